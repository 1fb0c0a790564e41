// Stand-in for the platform: log records go into the same in-memory store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }
}
