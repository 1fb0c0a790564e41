/*
 * Steps of a cashier write-back that are logged into er_caswblog (field setp, stored by code).
 */
package kd.fi.er.common.enums;

public enum PayLogEnum {
    // 入参
    INPUT("input"),
    // 保存源单
    SAVE("save"),
    // 保存后处理
    INVOKE("invoke"),
    // 分账前
    ASSIGN_BILL_BEFORE("assign_bill_before"),
    // 分账后
    ASSIGN_BILL_AFTER("assign_bill_after");

    private final String code;

    PayLogEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
