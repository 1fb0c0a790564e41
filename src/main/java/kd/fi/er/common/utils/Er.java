/*
 * Small helpers shared across the expense application.
 */
package kd.fi.er.common.utils;

import java.util.Collection;
import java.util.stream.Collectors;

public class Er {

    private Er() {
    }

    /**
     * The elements' string forms joined by the separator, e.g. [1, 2] and "," give "1,2"; an empty
     * collection gives "".
     */
    public static String join(Collection<?> values, String separator) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
