/*
 * Gives the data access object of an expense entity.
 */
package kd.fi.er.business.dao.factory;

import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.impl.ErDaoImpl;

public class ErDaoFactory {

    private ErDaoFactory() {
    }

    public static IErDao getInstance(String entity) {
        return new ErDaoImpl(entity);
    }
}
