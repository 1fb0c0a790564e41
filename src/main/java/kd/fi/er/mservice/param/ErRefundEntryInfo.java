/*
 * A refunded or re-noted payment entry as the write-back services read it: the cashier's entry
 * info, whether it comes from a cas_paybill, and the id of the refund record.
 */
package kd.fi.er.mservice.param;

import kd.fi.cas.refund.RefundEntryInfo;

public class ErRefundEntryInfo {
    private final RefundEntryInfo refundEntryInfo;
    // 退款的付款单是否为 cas_paybill（否则为 cas_agentpaybill）
    private final boolean casPay;
    // 退款记录id
    private final Long recId;

    public ErRefundEntryInfo(RefundEntryInfo refundEntryInfo, boolean casPay, Long recId) {
        this.refundEntryInfo = refundEntryInfo;
        this.casPay = casPay;
        this.recId = recId;
    }

    public RefundEntryInfo getRefundEntryInfo() {
        return refundEntryInfo;
    }

    public boolean isCasPay() {
        return casPay;
    }

    public Long getRecId() {
        return recId;
    }
}
