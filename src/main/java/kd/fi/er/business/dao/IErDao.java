/*
 * Data access to the records of one expense entity.
 */
package kd.fi.er.business.dao;

import kd.bos.orm.query.QFilter;

public interface IErDao {

    /**
     * Sets the field to the value on every record that the filter matches, and saves them.
     */
    void update(String field, Object value, QFilter filter);
}
