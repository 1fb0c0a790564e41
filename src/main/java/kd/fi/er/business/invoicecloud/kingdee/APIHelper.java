/*
 * Helpers for calls to the invoice cloud.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;

public class APIHelper {

    private APIHelper() {
    }

    /**
     * The number the invoice cloud knows the bill by: its bill number.
     */
    public static String getBillNoCachedInCloud(DynamicObject bill) {
        return bill.getString("billno");
    }
}
