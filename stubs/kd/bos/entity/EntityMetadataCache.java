// Stand-in for the platform: entity types read from the classpath resources metadata/<entity>.json.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    // a table id is the position of its entity in this list, plus one
    private static final List<String> TABLES = new ArrayList<>();

    public static synchronized DynamicObjectType getDataEntityType(String name) {
        DynamicObjectType type = TYPES.get(name);
        if (type == null) {
            JSONObject json = JSON.parseObject(read("/metadata/" + name + ".json"));
            Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                entries.forEach((key, fields) -> entryTypes.put(key, new DynamicObjectType(key, defaults((JSONObject) fields), new HashMap<>())));
            }
            type = new DynamicObjectType(name, defaults(json.getJSONObject("fields")), entryTypes);
            TYPES.put(name, type);
        }
        return type;
    }

    public static synchronized TableDefine loadTableDefine(Long tableId) {
        return new TableDefine(TABLES.get(tableId.intValue() - 1));
    }

    /**
     * Table ids here are handed out as 1, 2, 3 in the order entities are first asked for, so they
     * change with call order, while the platform's ids do not.
     */
    public static synchronized Long getTableId(String entity) {
        if (!TABLES.contains(entity)) {
            TABLES.add(entity);
        }
        return (long) TABLES.indexOf(entity) + 1;
    }

    private static Map<String, Object> defaults(JSONObject fields) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        if (fields != null) {
            // integral defaults are kept as Long, as ids and counts are
            fields.forEach((field, value) -> defaults.put(field, value instanceof Integer ? Long.valueOf((Integer) value) : value));
        }
        return defaults;
    }

    private static String read(String resource) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata " + resource);
            }
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
