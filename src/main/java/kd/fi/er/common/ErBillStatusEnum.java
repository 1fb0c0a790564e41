/*
 * Status of an expense bill (billstatus). toString() gives the letter that is stored in the field.
 */
package kd.fi.er.common;

public enum ErBillStatusEnum {
    // 暂存
    A,
    // 已提交
    B,
    // 审核中
    C,
    // 审核未通过
    D,
    // 审核通过
    E,
    // 等待付款
    F,
    // 已付款
    G
}
