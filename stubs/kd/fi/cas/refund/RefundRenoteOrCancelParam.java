// Stand-in for the cashier application: the parameter of a refund, re-note or their cancel.
package kd.fi.cas.refund;

import java.util.ArrayList;
import java.util.List;

public class RefundRenoteOrCancelParam {
    // one per refunded or re-noted payment bill
    private List<RefundPayInfo> refundPayInfos = new ArrayList<>();

    public List<RefundPayInfo> getRefundPayInfos() {
        return refundPayInfos;
    }

    public void setRefundPayInfos(List<RefundPayInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
}
