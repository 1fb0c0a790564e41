/*
 * Data access through the platform's business data services, for any entity.
 */
package kd.fi.er.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;

/**
 * The entity name is fixed per instance, and ErDaoFactory makes a new instance for each call.
 */
public class ErDaoImpl implements IErDao {
    private final String entity;

    public ErDaoImpl(String entity) {
        this.entity = entity;
    }

    @Override
    public void update(String field, Object value, QFilter filter) {
        // Only id and the one named field are loaded, so each record saved back carries just those
        // properties.
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id," + field, new QFilter[]{filter});
        for (DynamicObject record : records) {
            record.set(field, value);
        }
        // Every matched record is saved in a single call after all of them are set.
        SaveServiceHelper.save(records);
    }
}
