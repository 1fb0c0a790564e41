// Stand-in for the platform: role grants of permission items, kept as perm_roleperm records.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {
    /**
     * Each row is {entity, old item, entity, new item, strategies}: every role granted the old item
     * on the first entity is granted the new item on the second, once.
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> rows, Object param) {
        for (Object[] row : rows) {
            for (DynamicObject grant : DataStore.query("perm_roleperm", new QFilter[]{
                    new QFilter("entity", "=", row[0]).and("permitem", "=", row[1])})) {
                QFilter granted = new QFilter("roleid", "=", grant.get("roleid")).and("entity", "=", row[2]).and("permitem", "=", row[3]);
                if (DataStore.query("perm_roleperm", new QFilter[]{granted}).isEmpty()) {
                    DynamicObject newGrant = new DynamicObject(EntityMetadataCache.getDataEntityType("perm_roleperm"));
                    newGrant.set("roleid", grant.get("roleid"));
                    newGrant.set("entity", row[2]);
                    newGrant.set("permitem", row[3]);
                    SaveServiceHelper.save(new DynamicObject[]{newGrant});
                }
            }
        }
    }
}
