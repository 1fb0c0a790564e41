/*
 * Invoice helpers for expense share bills.
 */
package kd.fi.er.business.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class ExpenseShareInvoiceUtil {

    private ExpenseShareInvoiceUtil() {
    }

    /**
     * The serial number of each row of the share bill's invoice entry (shareinvoiceentry), in row
     * order.
     */
    public static List<String> getAllSerialNos(DynamicObject shareBill) {
        return shareBill.getDynamicObjectCollection("shareinvoiceentry").stream().map(row -> row.getString("serialno")).collect(Collectors.toList());
    }
}
