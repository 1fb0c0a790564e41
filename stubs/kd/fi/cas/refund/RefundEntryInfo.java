// Stand-in for the cashier application: one refunded entry of a payment bill.
package kd.fi.cas.refund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RefundEntryInfo {
    private Long targetEntryPk;
    private String targetBillNo;
    private BigDecimal amount;
    private BigDecimal entryRefundedAmt;
    private Date paydate;
    private List<SourceBillInfo> sourceInfos = new ArrayList<>();

    public Long getTargetEntryPk() {
        return targetEntryPk;
    }

    public void setTargetEntryPk(Long targetEntryPk) {
        this.targetEntryPk = targetEntryPk;
    }

    public String getTargetBillNo() {
        return targetBillNo;
    }

    public void setTargetBillNo(String targetBillNo) {
        this.targetBillNo = targetBillNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getEntryRefundedAmt() {
        return entryRefundedAmt;
    }

    public void setEntryRefundedAmt(BigDecimal entryRefundedAmt) {
        this.entryRefundedAmt = entryRefundedAmt;
    }

    public Date getPaydate() {
        return paydate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public List<SourceBillInfo> getSourceInfos() {
        return sourceInfos;
    }

    public void setSourceInfos(List<SourceBillInfo> sourceInfos) {
        this.sourceInfos = sourceInfos;
    }
}
