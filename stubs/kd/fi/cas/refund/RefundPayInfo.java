// Stand-in for the cashier application: one refunded or re-noted payment bill.
package kd.fi.cas.refund;

import java.util.ArrayList;
import java.util.List;

public class RefundPayInfo {
    // cas_paybill or cas_agentpaybill
    private String entity;
    private Long billId;
    // the refund record's id
    private Long refundId;
    private List<RefundEntryInfo> entryInfos = new ArrayList<>();

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getRefundId() {
        return refundId;
    }

    public void setRefundId(Long refundId) {
        this.refundId = refundId;
    }

    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<RefundEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
