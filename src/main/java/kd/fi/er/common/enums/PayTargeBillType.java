/*
 * The cashier bill a write-back comes from (er_caswblog.targebilltype, stored by code).
 */
package kd.fi.er.common.enums;

public enum PayTargeBillType {
    // 收款单
    CAS_RECBILL("cas_recbill"),
    // 付款单
    CAS_PAYBILL("cas_paybill"),
    // 代发单
    CAS_AGENTPAYBILL("cas_agentpaybill");

    private final String code;

    PayTargeBillType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
