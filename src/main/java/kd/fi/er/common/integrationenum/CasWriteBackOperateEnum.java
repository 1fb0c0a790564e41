/*
 * Operate values that the cashier passes with a payment, refund or re-note result. Every value but
 * PAY's is also the operation name that the write-back services work with; PAY's operation name
 * is "payOrSync".
 */
package kd.fi.er.common.integrationenum;

public enum CasWriteBackOperateEnum {
    // 付款
    PAY("pay"),
    // 取消付款
    CANCELPAY("cancelPay"),
    // 退款
    REFUND("refund"),
    REFUNDVALIDATE("refundValidate"),
    // 退票
    RENOTE("renote"),
    RENOTEVALIDATE("renoteValidate"),
    PAYVALIDATE("payValidate"),
    CANCELPAYVALIDATE("cancelPayValidate"),
    // 取消退款
    CANCELREFUND("cancelRefund"),
    CANCELREFUNDVALIDATE("cancelRefundValidate"),
    // 取消退票
    CANCELRENOTE("cancelRenote"),
    CANCELRENOTEVALIDATE("cancelRenoteValidate"),
    // 退单
    CHARGEBACK("chargeback");

    private final String value;

    CasWriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose value is the given one, null when none is.
     */
    public static CasWriteBackOperateEnum getWriteOperateEnumByValue(String value) {
        for (CasWriteBackOperateEnum operateEnum : values()) {
            if (operateEnum.value.equals(value)) {
                return operateEnum;
            }
        }
        return null;
    }
}
