/*
 * Fills the receipt entry (recentry) of a repayment bill from cashier receipts (cas_recbill).
 */
package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RepaymentAssociateUtil {

    private RepaymentAssociateUtil() {
    }

    /**
     * Adds one recentry row per receipt, the receipt id taken from receiptIds at the same index.
     */
    public static void fillRecEntry(DynamicObjectCollection recEntry, List<Object> receipts, List<Long> receiptIds) {
        for (int i = 0; i < receipts.size(); i++) {
            DynamicObject receipt = (DynamicObject) receipts.get(i);
            DynamicObject row = recEntry.addNew();
            row.set("recbillid", receiptIds.get(i));// 收款单id
            row.set("recbillno", receipt.get("billno"));// 收款单号
            row.set("recbizdate", receipt.get("bizdate"));// 收款日期
            row.set("recamount", receipt.get("actrecamt"));// 实收金额
        }
    }
}
