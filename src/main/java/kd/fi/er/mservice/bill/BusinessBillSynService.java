/*
 * The cashier's entry for payment results: pay, cancel pay, refund, re-note, their cancels and
 * the validate operations, written back to the expense bills the payment bills came from.
 */
package kd.fi.er.mservice.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

public interface BusinessBillSynService {

    /**
     * 付款、取消付款及其校验
     * @param bills the cashier's bills, cas_paybill or cas_agentpaybill
     * @param operate the cashier's operate value (CasWriteBackOperateEnum)
     */
    OperationResult synPayBill(List<DynamicObject> bills, String operate);

    /**
     * 退款、退票、取消退款、取消退票及其校验
     * @param param the refunded or re-noted payment bills
     * @param operate the cashier's operate value (CasWriteBackOperateEnum)
     */
    OperationResult synRefundRenote(RefundRenoteOrCancelParam param, String operate);
}
