// Stand-in for the platform: JSON through fastjson; a DynamicObject is written as its values.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj));
    }

    private static Object plain(Object obj) {
        if (obj instanceof DynamicObject) {
            return plain(((DynamicObject) obj).getValues());
        }
        if (obj instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) obj).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (obj instanceof Object[]) {
            obj = Arrays.asList((Object[]) obj);
        }
        if (obj instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) obj).forEach(v -> list.add(plain(v)));
            return list;
        }
        return obj;
    }
}
