// Stand-in for the platform: a filter of "=" and "in" conditions, all of which must hold.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        and(field, op, value);
    }

    public QFilter and(String field, String op, Object value) {
        conditions.add(new Object[]{field, op, value});
        return this;
    }

    public boolean test(DynamicObject obj) {
        for (Object[] condition : conditions) {
            Object actual = obj.get((String) condition[0]);
            Object value = condition[2];
            if ("in".equals(condition[1])) {
                Collection<?> values = value == null ? Collections.emptyList()
                        : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                if (values.stream().noneMatch(v -> same(actual, v))) {
                    return false;
                }
            } else if ("=".equals(condition[1])) {
                if (!same(actual, value)) {
                    return false;
                }
            } else {
                // The platform's QFilter also takes operators such as ">", "<" and "like"; this
                // stub throws for any operator but "=" and "in".
                throw new UnsupportedOperationException(String.valueOf(condition[1]));
            }
        }
        return true;
    }

    private static boolean same(Object actual, Object value) {
        // a reference field compares by the referenced object's id; numbers compare by value
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (actual instanceof Number && value instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString())) == 0;
        }
        return Objects.equals(actual, value);
    }
}
