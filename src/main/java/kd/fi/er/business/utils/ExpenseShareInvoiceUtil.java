/*
 * Invoice helpers for expense share bills.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExpenseShareInvoiceUtil {

    private ExpenseShareInvoiceUtil() {
    }

    /**
     * The serial number of each row of the share bill's invoice entry (shareinvoiceentry), in row
     * order.
     */
    public static List<String> getAllSerialNos(DynamicObject shareBill) {
        DynamicObjectCollection rows = shareBill.getDynamicObjectCollection("shareinvoiceentry");
        List<String> serialNos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            serialNos.add(row.getString("serialno"));
        }
        return serialNos;
    }
}
