/*
 * Common helpers of the expense business layer.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ErCommonUtils {

    private ErCommonUtils() {
    }

    /**
     * The primary key of a data entity (for example a base-data reference); any other value,
     * including null, is returned as it is.
     */
    public static Object getPk(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /**
     * 是否信科模式：true only when the er standard config xkmodetype is "true".
     */
    public static boolean isXkModeType() {
        return "true".equals(ErStdConfig.get("xkmodetype"));
    }
}
