// Stand-in for the platform: the in-memory store behind the ORM, one table of records per entity.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long lastId = 100000L;

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /**
     * Copies of the records that match every filter, in the order they were first saved.
     */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match = match && filter.test(obj);
            }
            if (match) {
                result.add(obj.copy());
            }
        }
        return result;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject obj = pk instanceof Number ? table(entity).get(((Number) pk).longValue()) : null;
        return obj == null ? null : obj.copy();
    }

    /**
     * Gives the object and its new entry rows their ids, then keeps a copy.
     */
    public static synchronized void put(DynamicObject obj) {
        giveId(obj);
        obj.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(DataStore::giveId));
        table(obj.getDynamicObjectType().getName()).put(((Number) obj.getPkValue()).longValue(), obj.copy());
    }

    private static void giveId(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || ((Number) pk).longValue() == 0L) {
            obj.set("id", nextId());
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
