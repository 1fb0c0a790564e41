/*
 * Drives AgentpayBillSyncServiceImpl through pay, cancel pay, the validate operations, refund,
 * re-note and their cancels. The setup is a checking pay bill linked to a cas_paybill. Each test
 * checks the bill's amounts, status and pay date, the checking bills' paybillstatus, the
 * er_caswriteback records (as operatetype:recid:valid), the er_caswblog steps and the
 * OperationResult. bills() must run first: it sets cp, pay and entryId, which every op helper
 * reads. Further tests cover afterOperate's travel-order marking, saveErcasRecord's invalidation
 * and the shape of getOperationResult's errors.
 */
package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.refund.SourceBillInfo;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.mservice.PlatformTestBase;

class AgentpayBillSyncServiceImplTest extends PlatformTestBase {
    /**
     * A fixed pay date lets the tests compare the written-back date by equality.
     */
    private static final Date PAYDATE = new Date(1700000000000L);
    private final AgentpayBillSyncServiceImpl svc = new AgentpayBillSyncServiceImpl();
    private DynamicObject cp;
    private DynamicObject pay;
    /**
     * The key of the second pay entry (the 300 one), which the refund helpers target.
     */
    private Long entryId;

    // a checking pay bill (types 1 and 2), its checking bills, a cas_paybill of 300 + 500 for it (+100 for another bill)
    private void bills(String total) {
        // total becomes totalamount_head. The cp entries on the pay bill sum to 500 + 300 = 800,
        // so bills("800") pays exactly the total and bills("700") overpays it.
        cp = newObj("er_checkingpaybill");
        cp.set("billno", "CP-1");
        cp.set("billstatus", "E");
        // Equal to the pay bill's billno; the cancel-refund test changes it to trip the number
        // check.
        cp.set("paybillnum", "PAY-1");
        cp.set("totalamount_head", new BigDecimal(total));
        cp.getDynamicObjectCollection("entryentity").addNew().set("entry_operationtype", "1");
        cp.getDynamicObjectCollection("entryentity").addNew().set("entry_operationtype", "2");
        // Two checking bills point at cp through paybillid; their paybillstatus is the
        // write-back's side effect checked by chkStatus.
        save(cp);
        for (String entity : new String[]{"er_hotelcheckingbill", "er_planecheckingbill"}) {
            DynamicObject chk = newObj(entity);
            chk.set("paybillid", cp.getPkValue());
            save(chk);
        }
        pay = newObj("cas_paybill");
        pay.set("billno", "PAY-1");
        pay.set("paydate", PAYDATE);
        entry("500", cp.getPkValue());
        entry("300", cp.getPkValue());
        // This entry's source is another bill. A paid amount of 800 rather than 900 shows it is
        // not counted for cp.
        entry("100", 999L);
        save(pay);
        // Entries keep insertion order 500, 300, 100, so index 1 is the 300 entry.
        entryId = (Long) pay.getDynamicObjectCollection("entry").get(1).getPkValue();
        // A bill-level link with zero entry ids is enough for findSourceBills to return cp for the
        // pay bill.
        link("er_checkingpaybill", cp.getPkValue(), 0L, "cas_paybill", pay.getPkValue(), 0L);
    }

    private void entry(String amount, Object source) {
        DynamicObject e = pay.getDynamicObjectCollection("entry").addNew();
        e.set("e_actamt", new BigDecimal(amount));
        e.set("e_sourcebillid", source);
        // getPayBillEntries reads e_sourcebillentryid as sourceentrypk, so it carries the source
        // bill id here as well.
        e.set("e_sourcebillentryid", source);
    }

    private OperationResult payOp(CasWriteBackOperateEnum op) {
        // The raw cashier value is passed; the service translates it, for example PAY into
        // payOrSync.
        return svc.synPayBill(Collections.singletonList(pay), op.getValue());
    }

    /**
     * recId becomes the record's recid. amount may be null, which makes the write-back throw.
     * refunded is the entry's refunded total, from which the paid amount is derived.
     */
    private OperationResult refundOp(CasWriteBackOperateEnum op, long recId, String amount, String refunded) {
        SourceBillInfo src = new SourceBillInfo();
        src.setSourceEntity("er_checkingpaybill");
        src.setSourcePk((Long) cp.getPkValue());
        // The source entry key is cp's own key, matching how the pay entries point at cp.
        src.setSourceEntryPks(Collections.singletonList((Long) cp.getPkValue()));
        RefundEntryInfo e = new RefundEntryInfo();
        e.setTargetEntryPk(entryId);
        e.setTargetBillNo("PAY-1");
        e.setAmount(amount == null ? null : new BigDecimal(amount));
        e.setEntryRefundedAmt(new BigDecimal(refunded));
        e.setPaydate(PAYDATE);
        e.setSourceInfos(Collections.singletonList(src));
        RefundPayInfo info = new RefundPayInfo();
        info.setEntity("cas_paybill");
        info.setBillId((Long) pay.getPkValue());
        info.setRefundId(recId);
        info.setEntryInfos(Collections.singletonList(e));
        RefundRenoteOrCancelParam param = new RefundRenoteOrCancelParam();
        param.setRefundPayInfos(Collections.singletonList(info));
        return svc.synRefundRenote(param, op.getValue());
    }

    private DynamicObject bill() {
        return reload(cp);
    }

    /**
     * Per the assertions, both read "1" after a pay and "0" after a cancel, a refund or a failed
     * pay.
     */
    private List<String> chkStatus() {
        return Arrays.asList(all("er_hotelcheckingbill").get(0).getString("paybillstatus"),
                all("er_planecheckingbill").get(0).getString("paybillstatus"));
    }

    private List<String> records() {
        return records("cas_paybill");
    }

    /**
     * Each record becomes operatetype:recid:valid; for example "payOrSync:0:1" is a pay record
     * with recid 0 that is still valid.
     */
    private List<String> records(String billtype) {
        return all("er_caswriteback").stream().filter(r -> billtype.equals(r.getString("billtype"))).map(r -> r.getString("operatetype") + ":" + r.getLong("recid") + ":"
                + r.getString("valid")).collect(Collectors.toList());
    }

    /**
     * Asserts a failure carrying exactly one validate result with exactly one error info, and
     * returns that info.
     */
    private static OperateErrorInfo onlyError(OperationResult result) {
        assertFalse(result.isSuccess());
        List<ValidateResult> errors = result.getValidateResult().getValidateErrors();
        assertEquals(1, errors.size());
        assertEquals(1, errors.get(0).getAllErrorInfo().size());
        return errors.get(0).getAllErrorInfo().get(0);
    }

    @Test
    void payWritesPaidAmountStatusRecordAndLogsOnce() {
        bills("800");
        assertTrue(payOp(CasWriteBackOperateEnum.PAY).isSuccess());
        DynamicObject paid = bill();
        // 500 + 300 = 800 is written as payamount, and the status becomes G (paid).
        assertEquals(0, new BigDecimal("800").compareTo(paid.getBigDecimal("payamount")));
        assertEquals("G", paid.getString("billstatus"));
        assertEquals(PAYDATE, paid.get("paydate"));
        assertEquals(Arrays.asList("1", "1"), chkStatus());
        assertEquals(Collections.singletonList("payOrSync:0:1"), records());
        DynamicObject rec = all("er_caswriteback").get(0);
        assertEquals("cas_paybill", rec.getString("billtype"));
        assertEquals(pay.getPkValue(), rec.get("targetbillid"));
        assertEquals(entryId, rec.get("targetentryid"));
        List<DynamicObject> logs = all("er_caswblog");
        // Only the save and invoke steps are logged for a pay: one row each, both tied to cp as
        // source and the pay bill as target.
        assertEquals(Arrays.asList("save", "invoke"), logs.stream().map(l -> l.getString("setp")).collect(Collectors.toList()));
        for (DynamicObject l : logs) {
            assertEquals("payOrSync", l.getString("opname"));
            assertEquals(cp.getPkValue(), l.get("sourceid"));
            assertEquals(pay.getPkValue(), l.get("targetid"));
            assertEquals("cas_paybill", l.getString("targebilltype"));
            assertEquals("trace-1", l.getString("traceid"));
            assertEquals("tester", l.getString("username"));
        }
        assertEquals("payOrSync", all("er_caswriteback_log").get(0).getString("operatetype"));

        // Repeating the pay adds no record and changes no amount, so a second pay of the same bill
        // is idempotent.
        assertTrue(payOp(CasWriteBackOperateEnum.PAY).isSuccess());
        DynamicObject again = bill();
        assertEquals(Collections.singletonList("payOrSync:0:1"), records());
        assertEquals(0, paid.getBigDecimal("payamount").compareTo(again.getBigDecimal("payamount")));
        assertEquals("G", again.getString("billstatus"));
        assertEquals(PAYDATE, again.get("paydate"));
    }

    @Test
    void payAboveTotalFailsForThePaybillAndLeavesBillUnchanged() {
        bills("700");
        // 800 paid against a total of 700 fails for the pay bill. The bill keeps status E with no
        // amount or date, and no record or log row is saved.
        OperateErrorInfo error = onlyError(payOp(CasWriteBackOperateEnum.PAY));
        assertEquals(pay.getPkValue(), error.getPkValue());
        assertEquals("该笔付款关联的付款申请单已付金额大于应付金额。", error.getMessage());
        DynamicObject b = bill();
        assertEquals("E", b.getString("billstatus"));
        assertNull(b.get("payamount"));
        assertNull(b.get("paydate"));
        assertEquals(Arrays.asList("0", "0"), chkStatus());
        assertTrue(all("er_caswriteback").isEmpty());
        assertTrue(all("er_caswblog").isEmpty());
    }

    @Test
    void cancelPayResetsBillAndInvalidatesBothRecords() {
        bills("800");
        payOp(CasWriteBackOperateEnum.PAY);
        // Cancel pay sets payamount to 0 and status F. It turns the pay record invalid and stores
        // its own record as invalid too.
        assertTrue(payOp(CasWriteBackOperateEnum.CANCELPAY).isSuccess());
        DynamicObject b = bill();
        assertEquals(0, BigDecimal.ZERO.compareTo(b.getBigDecimal("payamount")));
        assertEquals("F", b.getString("billstatus"));
        assertEquals(Arrays.asList("0", "0"), chkStatus());
        assertEquals(Arrays.asList("payOrSync:0:0", "cancelPay:0:0"), records());

        // Paying again adds a fresh valid record; the invalidated ones stay.
        payOp(CasWriteBackOperateEnum.PAY);
        assertEquals("G", bill().getString("billstatus"));
        assertEquals(Arrays.asList("payOrSync:0:0", "cancelPay:0:0", "payOrSync:0:1"), records());
        assertEquals(Arrays.asList("1", "1"), chkStatus());
    }

    @Test
    void payValidateOperationsSucceedWithoutSaving() {
        bills("800");
        // Validate operations report success with no errors yet save nothing; modifytime staying
        // null shows the bill itself was never saved.
        for (CasWriteBackOperateEnum op : new CasWriteBackOperateEnum[]{CasWriteBackOperateEnum.PAYVALIDATE,
                CasWriteBackOperateEnum.CANCELPAYVALIDATE}) {
            OperationResult result = payOp(op);
            assertTrue(result.isSuccess(), op.name());
            assertTrue(result.getValidateResult().getValidateErrors().isEmpty());
        }
        DynamicObject b = bill();
        assertEquals("E", b.getString("billstatus"));
        assertNull(b.get("payamount"));
        assertNull(b.get("modifytime"));
        assertTrue(all("er_caswriteback").isEmpty());
        assertTrue(all("er_caswblog").isEmpty());
    }

    @Test
    void refundAndRenoteWritePaidLessRefunded() {
        bills("800");
        // Refunding 200 of 800 writes 800 − 200 = 600 to both payamount and paybillwriteback, with
        // status F; the pay bill number is kept.
        assertTrue(refundOp(CasWriteBackOperateEnum.REFUND, 1L, "800", "200").isSuccess());
        DynamicObject b = bill();
        assertEquals(0, new BigDecimal("600").compareTo(b.getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal("600").compareTo(b.getBigDecimal("paybillwriteback")));
        assertEquals("F", b.getString("billstatus"));
        assertEquals("PAY-1", b.getString("paybillnum"));
        assertEquals(Arrays.asList("0", "0"), chkStatus());

        // A re-note with 800 refunded leaves 800 − 800 = 0. The bill returns to E and its pay bill
        // number is cleared.
        assertTrue(refundOp(CasWriteBackOperateEnum.RENOTE, 2L, "800", "800").isSuccess());
        b = bill();
        assertEquals(0, BigDecimal.ZERO.compareTo(b.getBigDecimal("payamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(b.getBigDecimal("paybillwriteback")));
        assertEquals("E", b.getString("billstatus"));
        assertNull(b.get("paybillnum"));
        assertEquals(Arrays.asList("refund:1:1", "renote:2:1"), records());

        // in xk mode the amounts come from the cas_paybill: actpayamt less the entries' refunds
        DB.execute(ER, "INSERT INTO t_er_stdconfig (fkey, fvalue) VALUES (?, ?)", "xkmodetype", "true");
        pay.set("actpayamt", new BigDecimal("800"));
        pay.getDynamicObjectCollection("entry").get(0).set("e_refundamt", new BigDecimal("100"));
        save(pay);
        refundOp(CasWriteBackOperateEnum.REFUND, 3L, "1", "1");
        assertEquals(0, new BigDecimal("700").compareTo(bill().getBigDecimal("payamount")));
    }

    @Test
    void cancelRefundIsValidatedAgainstPaybillNumberAndRestoresPayment() {
        bills("800");
        refundOp(CasWriteBackOperateEnum.REFUND, 1L, "800", "800");
        DynamicObject b = bill();
        b.set("paybillnum", "PAY-2");
        save(b);
        // The bill's pay bill number no longer matches the cas_paybill's billno, so the
        // cancel-refund validation fails for the pay bill.
        OperateErrorInfo error = onlyError(refundOp(CasWriteBackOperateEnum.CANCELREFUNDVALIDATE, 1L, "800", "0"));
        assertEquals(pay.getPkValue(), error.getPkValue());
        assertEquals("业务单据“CP-1”已重新发起付款，不允许取消退款退票。", error.getMessage());
        b.set("paybillnum", "PAY-1");
        save(b);
        // With the number restored, validation passes but saves nothing, and the status stays E.
        assertTrue(refundOp(CasWriteBackOperateEnum.CANCELREFUNDVALIDATE, 1L, "800", "0").isSuccess());
        assertEquals("E", bill().getString("billstatus"));

        // Cancelling a refund with 0 refunded restores 800 paid, status G, the pay bill number and
        // the pay date.
        assertTrue(refundOp(CasWriteBackOperateEnum.CANCELREFUND, 1L, "800", "0").isSuccess());
        b = bill();
        assertEquals(0, new BigDecimal("800").compareTo(b.getBigDecimal("payamount")));
        assertEquals("G", b.getString("billstatus"));
        assertEquals("PAY-1", b.getString("paybillnum"));
        assertEquals(PAYDATE, b.get("paydate"));
        assertEquals(Arrays.asList("1", "1"), chkStatus());

        // With 300 still refunded, 800 − 300 = 500 is below the total of 800, so the status is F
        // and the pay date is emptied.
        refundOp(CasWriteBackOperateEnum.CANCELREFUND, 2L, "800", "300");
        b = bill();
        assertEquals(0, new BigDecimal("500").compareTo(b.getBigDecimal("payamount")));
        assertEquals("F", b.getString("billstatus"));
        assertEquals("", b.get("paydate"));
    }

    @Test
    void executeIsRefusedAndEachCashierValueMapsToItsOperation() {
        // The generic execute is refused by this service.
        assertThrows(KDBizException.class, () -> svc.execute(new Object(), new Object()));
        for (CasWriteBackOperateEnum op : CasWriteBackOperateEnum.values()) {
            // Every cashier value maps to itself except PAY, which maps to payOrSync. payOrSync
            // itself and null are not cashier values and give null.
            String expected = op == CasWriteBackOperateEnum.PAY ? "payOrSync" : op.getValue();
            assertEquals(expected, svc.getCasOpration(op.getValue()), op.name());
        }
        assertNull(svc.getCasOpration("payOrSync"));
        assertNull(svc.getCasOpration((String) null));
    }

    @Test
    void afterOperateMarksTravelOrdersAndMessagesApplierOfPaidBill() {
        DynamicObject paid = reimbursement("G", 7L);
        DynamicObject open = reimbursement("E", 8L);
        Set<ReimburseWriteTravelOrder> list = new HashSet<>();
        for (DynamicObject r : new DynamicObject[]{paid, open}) {
            list.add(new ReimburseWriteTravelOrder("er_tripreimbursebill", r.getPkValue(), r.getString("billstatus"), r));
        }
        // The paid (G) reimbursement's hotel order gets reimbursestatus C and the other gets B.
        // Only the paid bill's applier (7) gets a message, tagged er_cas_pay.
        svc.afterOperate(list);
        Map<String, String> status = all("er_hotelbill").stream()
                .collect(Collectors.toMap(o -> o.getString("orderno"), o -> o.getString("reimbursestatus")));
        assertEquals("C", status.get("O-" + paid.getPkValue()));
        assertEquals("B", status.get("O-" + open.getPkValue()));
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals(Collections.singletonList(7L), sent.get(0).getUserIds());
        assertEquals("er_tripreimbursebill", sent.get(0).getEntityNumber());
        assertEquals(paid.getPkValue(), sent.get(0).getBizDataId());
        assertEquals("er_cas_pay", sent.get(0).getTag());
    }

    /**
     * Saves a trip reimbursement with the given status and applier, plus a hotel order numbered
     * "O-" + its key, linked as its source.
     */
    private DynamicObject reimbursement(String status, Long applier) {
        DynamicObject r = newObj("er_tripreimbursebill");
        r.set("billstatus", status);
        r.set("applier", applier);
        save(r);
        DynamicObject order = newObj("er_hotelbill");
        order.set("orderno", "O-" + r.getPkValue());
        save(order);
        link("er_hotelbill", order.getPkValue(), 0L, "er_tripreimbursebill", r.getPkValue(), 0L);
        return r;
    }

    @Test
    void recordsAreIdempotentPerRefundRecordAndInvalidatedByTheReverse() {
        bills("800");
        refundOp(CasWriteBackOperateEnum.REFUND, 1L, "800", "200");
        // The same refund record id twice yields one record, while a new id adds a second one.
        refundOp(CasWriteBackOperateEnum.REFUND, 1L, "800", "200");
        refundOp(CasWriteBackOperateEnum.REFUND, 2L, "800", "300");
        assertEquals(Arrays.asList("refund:1:1", "refund:2:1"), records());
        // Cancelling refund 1 invalidates only refund:1 and stores its own record as invalid;
        // refund:2 is untouched.
        refundOp(CasWriteBackOperateEnum.CANCELREFUND, 1L, "800", "0");
        assertEquals(Arrays.asList("refund:1:0", "refund:2:1", "cancelRefund:1:0"), records());
        // Refunding record 1 again adds a new valid record beside the invalidated one.
        refundOp(CasWriteBackOperateEnum.REFUND, 1L, "800", "200");
        assertEquals(Arrays.asList("refund:1:0", "refund:2:1", "cancelRefund:1:0", "refund:1:1"), records());

        // records queued on the thread: the stored reverse of the same entry and the new one turn invalid
        save(record("payOrSync", 5L));
        List<DynamicObject> queued = new ArrayList<>(Arrays.asList(record("cancelPay", 5L), record("cancelPay", 6L)));
        // The stored payOrSync for entry 5 is reversed by the queued cancelPay on entry 5, so both
        // end up invalid. The cancelPay on entry 6 has nothing to reverse and stays valid.
        svc.saveErcasRecord("cancelPay", "cas_agentpaybill", 4242L, queued);
        assertEquals(Arrays.asList("payOrSync:0:0", "cancelPay:0:0", "cancelPay:0:1"), records("cas_agentpaybill"));
    }

    /**
     * Builds an unsaved cas_agentpaybill record for target bill 4242 with recid 0.
     */
    private DynamicObject record(String op, Long entry) {
        DynamicObject r = newObj("er_caswriteback");
        r.set("operatetype", op);
        r.set("billtype", "cas_agentpaybill");
        r.set("targetbillid", 4242L);
        r.set("targetentryid", entry);
        r.set("recid", 0L);
        return r;
    }

    @Test
    void operationResultCarriesOneErrorPerBill() {
        // Insertion order is kept so the expected order of error infos holds.
        Map<String, Object> errors = new LinkedHashMap<>();
        errors.put("11", "first");
        errors.put("12", "second");
        // Bill-id keys become Long primary keys, one error info per bill, and the result's message
        // is the first error's. Passing true yields no validate errors even though the map is
        // non-empty.
        OperationResult result = svc.getOperationResult(false, errors);
        assertFalse(result.isSuccess());
        ValidateResult v = result.getValidateResult().getValidateErrors().get(0);
        assertEquals("first", v.getMessage());
        assertEquals(Arrays.asList(11L, 12L), v.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList("first", "second"), v.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
        assertTrue(svc.getOperationResult(true, errors).getValidateResult().getValidateErrors().isEmpty());

        // a write-back that throws is recorded for its paybill with the stack
        bills("800");
        // A null amount makes the write-back throw. The error for the pay bill carries the stack
        // trace, the bill stays E, and no record is saved.
        OperateErrorInfo error = onlyError(refundOp(CasWriteBackOperateEnum.REFUND, 1L, null, "0"));
        assertEquals(pay.getPkValue(), error.getPkValue());
        assertTrue(error.getMessage().contains("ErCheckingpaybillWriteBackServicewriteBack"), error.getMessage());
        assertEquals("E", bill().getString("billstatus"));
        assertTrue(all("er_caswriteback").isEmpty());
    }
}
