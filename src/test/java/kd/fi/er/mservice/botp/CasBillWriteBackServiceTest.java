/*
 * Tests how cash receipt bills write back to repayment bills through
 * CasBillWriteBackService.execute, which takes a map of billType, operate and dataEntities. The
 * helpers save a repayment bill in status E and receipts whose entry rows point at source bill
 * ids, and can link a receipt to a bill. Each test runs receivingrec or cancelrec, then reloads
 * the bill to check its billstatus, its recentry and recentrydetail rows, its amounts and the
 * er_caswblog log rows. The DTX test also switches the testwbscene config row between calls, so
 * its steps must run in the order shown.
 */
package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.fi.er.mservice.PlatformTestBase;

class CasBillWriteBackServiceTest extends PlatformTestBase {

    /**
     * Saves a repayment bill with amount 800 and status E, so a test can see a move to G, F or A.
     * totalnotactrecamt is 800 minus totalActRec, so "400" leaves 400 and "500" leaves 300.
     */
    private static DynamicObject repayment(String approve, String totalActRec) {
        DynamicObject bill = newObj("er_repaymentbill");
        bill.set("billstatus", "E");
        bill.set("approveamount", new BigDecimal(approve));
        bill.set("amount", new BigDecimal("800"));
        bill.set("totalactrecamt", new BigDecimal(totalActRec));
        bill.set("totalnotactrecamt", new BigDecimal("800").subtract(new BigDecimal(totalActRec)));
        return save(bill);
    }

    /**
     * Adds one entry row per sourceId, and each row carries the full header amount. The bill
     * number is "REC-" plus the amount, so two receipts with the same amount share a number.
     * Pull-up tests pass -1 as the entry id and linked receipts pass 0.
     */
    private static DynamicObject receipt(String status, String amount, long sourceEntryId, Object... sourceIds) {
        DynamicObject rec = newObj("cas_recbill");
        rec.set("billno", "REC-" + amount);
        rec.set("billstatus", status);
        rec.set("localamt", new BigDecimal(amount));
        rec.set("actrecamt", new BigDecimal(amount));
        for (Object sourceId : sourceIds) {
            DynamicObject entry = rec.getDynamicObjectCollection("entry").addNew();
            entry.set("e_actamt", new BigDecimal(amount));
            entry.set("e_sourcebillid", sourceId);
            entry.set("e_sourcebillentryid", sourceEntryId);
            entry.set("e_corebillno", "RB-1");
            entry.set("e_corebilltype", "er_repaymentbill");
        }
        return save(rec);
    }

    /**
     * Receipts made here are counted toward the bill's received total. A receipt saved with
     * receipt() alone is not counted.
     */
    private static DynamicObject linked(DynamicObject bill, String status, String amount, Object... sourceIds) {
        DynamicObject rec = receipt(status, amount, 0L, sourceIds);
        link("er_repaymentbill", bill.getPkValue(), 0L, "cas_recbill", rec.getPkValue(), 0L);
        return rec;
    }

    private static Map<String, Object> param(String billType, String operate, DynamicObject... receipts) {
        Map<String, Object> map = new HashMap<>();
        map.put("billType", billType);
        map.put("operate", operate);
        map.put("dataEntities", receipts);
        return map;
    }

    /**
     * The single-argument execute must return null on every run.
     */
    private static void run(String operate, DynamicObject... receipts) {
        assertNull(new CasBillWriteBackService().execute(param("cas_recbill", operate, receipts)));
    }

    /**
     * Reloads first, so the values come from the saved bill in stored row order.
     */
    private static List<Object> col(DynamicObject obj, String entry, String field) {
        return reload(obj).getDynamicObjectCollection(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static List<Object> logs(String field) {
        return all("er_caswblog").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Receipt a has two entries, one pointing at the bill and one at 99. Only the entry that
     * points at the bill gives a detail row. Running a a second time replaces its rows, so b's
     * rows come first and a's come after. Each run logs "input" with an empty sourceid and then
     * "assign_bill_before". It then logs one "assign_bill_after" per receipt, whose targetid is
     * that receipt. The first run adds four log rows (a, b) and the second adds three (a). The
     * field name setp is used as it stands.
     */
    @Test
    void receivingWritesRowsStatusAndLogAndReplacesOnRepeat() {
        DynamicObject bill = repayment("500", "0");
        DynamicObject a = linked(bill, "D", "300", bill.getPkValue(), 99L);
        DynamicObject b = linked(bill, "D", "200", bill.getPkValue());
        run("receivingrec", a, b);
        run("receivingrec", a);

        // 300 + 200 equals the approve amount of 500, so the bill reaches G.
        assertEquals("G", reload(bill).get("billstatus"));
        Object aId = a.getPkValue(), bId = b.getPkValue();
        Object aEntry = a.getDynamicObjectCollection("entry").get(0).getPkValue();
        assertEquals(Arrays.asList(bId, aId), col(bill, "recentrydetail", "casid"));
        assertEquals(aEntry, col(bill, "recentrydetail", "casentryid").get(1));
        assertEquals(Arrays.asList(bId, aId), col(bill, "recentry", "recbillid"));
        assertEquals(Arrays.asList("REC-200", "REC-300"), col(bill, "recentry", "recbillno"));
        assertEquals(Arrays.asList("input", "assign_bill_before", "assign_bill_after", "assign_bill_after",
                "input", "assign_bill_before", "assign_bill_after"), logs("setp"));
        assertEquals(Arrays.asList("", bill.getPkValue(), bill.getPkValue(), bill.getPkValue(), "", bill.getPkValue(),
                bill.getPkValue()), logs("sourceid"));
        List<Object> targets = logs("targetid");
        assertEquals(Arrays.asList(aId, bId, aId), Arrays.asList(targets.get(2), targets.get(3), targets.get(6)));
        assertEquals(Arrays.asList("trace-1"), logs("traceid").stream().distinct().collect(Collectors.toList()));
        assertEquals(Arrays.asList("tester"), logs("username").stream().distinct().collect(Collectors.toList()));
    }

    @Test
    void statusGOnlyWhenLinkedDReceiptsAddUpToApproveAmount() {
        DynamicObject bill = repayment("500", "0");
        DynamicObject a = linked(bill, "D", "300", bill.getPkValue());
        DynamicObject b = linked(bill, "C", "200", bill.getPkValue());
        receipt("D", "200", 0L, bill.getPkValue()); // not linked: not counted
        run("receivingrec", a, b);
        assertEquals("E", reload(bill).get("billstatus"));

        b.set("billstatus", "D");
        save(b);
        run("receivingrec", b);
        assertEquals("G", reload(bill).get("billstatus"));

        DynamicObject over = repayment("500", "0");
        run("receivingrec", linked(over, "D", "300", over.getPkValue()), linked(over, "D", "300", over.getPkValue()));
        assertEquals("E", reload(over).get("billstatus"));
    }

    @Test
    void cancelSetsFAndRemovesThatReceiptsRows() {
        DynamicObject bill = repayment("500", "0");
        DynamicObject a = linked(bill, "D", "300", bill.getPkValue());
        DynamicObject b = linked(bill, "D", "200", bill.getPkValue());
        run("receivingrec", a, b);
        run("cancelrec", a);

        assertEquals("F", reload(bill).get("billstatus"));
        assertEquals(Arrays.asList(b.getPkValue()), col(bill, "recentrydetail", "casid"));
        assertEquals(Arrays.asList(b.getPkValue()), col(bill, "recentry", "recbillid"));
    }

    // a pull-up repayment bill: its recentry lists another receipt and a row without one
    private static DynamicObject pullUpBill(DynamicObject listed) {
        // The bill is fully received (500 of 800), so the revert below must bring totalactrecamt
        // back to 0 and totalnotactrecamt back to 800.
        DynamicObject bill = repayment("500", "500");
        bill.getDynamicObjectCollection("recentry").addNew().set("recbillid", listed.getPkValue());
        bill.getDynamicObjectCollection("recentry").addNew().set("recbillno", "manual");
        DynamicObject entry = bill.getDynamicObjectCollection("repaymententry").addNew();
        entry.set("orirecamount", new BigDecimal("500"));
        entry.set("recamount", new BigDecimal("500"));
        return save(bill);
    }

    private static void assertLinkFields(DynamicObject rec, long sourceId, long sourceEntryId, String coreBillNo) {
        // Checks only the first entry row of the reloaded receipt.
        DynamicObject entry = reload(rec).getDynamicObjectCollection("entry").get(0);
        assertEquals(sourceId, entry.getLong("e_sourcebillid"));
        assertEquals(sourceEntryId, entry.getLong("e_sourcebillentryid"));
        assertEquals(coreBillNo, entry.get("e_corebillno"));
    }

    @Test
    void pullUpCancelRevertsBillAndReceiveSetsGOnlyAtApproveAmount() {
        DynamicObject listed = receipt("D", "400", -1L, 1L);
        DynamicObject bill = pullUpBill(listed);
        long id = (Long) bill.getPkValue();
        DynamicObject rec = receipt("D", "500", -1L, id);
        run("cancelrec", rec);

        DynamicObject saved = reload(bill);
        assertEquals("A", saved.get("billstatus"));
        assertEquals(Arrays.asList(0L), col(bill, "recentry", "recbillid"));
        assertEquals(BigDecimal.ZERO, saved.getDynamicObjectCollection("repaymententry").get(0).get("orirecamount"));
        assertEquals(BigDecimal.ZERO, saved.getDynamicObjectCollection("repaymententry").get(0).get("recamount"));
        assertEquals(BigDecimal.ZERO, saved.get("totalactrecamt"));
        assertEquals(new BigDecimal("800"), saved.get("totalnotactrecamt"));
        assertLinkFields(rec, 0L, 0L, "");
        assertLinkFields(listed, 0L, 0L, "");

        DynamicObject receiving = repayment("500", "400");
        DynamicObject pulled = receipt("D", "100", -1L, receiving.getPkValue());
        run("receivingrec", pulled);
        assertEquals("E", reload(receiving).get("billstatus"));
        receiving = reload(receiving);
        receiving.set("totalactrecamt", new BigDecimal("500"));
        save(receiving);
        run("receivingrec", pulled);
        assertEquals("G", reload(receiving).get("billstatus"));
        assertLinkFields(pulled, (Long) receiving.getPkValue(), -1L, "RB-1");
    }

    @Test
    void dtxEntryRunsShardedRefusesOtherInputAndThrowsInTestScene() {
        DynamicObject listed = receipt("D", "400", -1L, 1L);
        DynamicObject bill = pullUpBill(listed);
        long id = (Long) bill.getPkValue();
        DynamicObject rec = receipt("D", "500", -1L, id);
        CommonParam input = new CommonParam();
        input.put("param", param("cas_recbill", "cancelrec", rec));
        CasBillWriteBackService service = new CasBillWriteBackService();

        assertNull(service.execute(param("cas_recbill", "cancelrec", rec), null));
        DB.execute(ER, "INSERT INTO t_er_stdconfig (fkey, fvalue) VALUES (?, ?)", "testwbscene", "true");
        assertThrows(KdtxException.class, () -> service.execute(input, null));
        assertEquals("E", reload(bill).get("billstatus"));
        assertEquals(2, col(bill, "recentry", "recbillid").size());

        DB.execute(ER, "UPDATE t_er_stdconfig SET fvalue = ? WHERE fkey = ?", "false", "testwbscene");
        assertNull(service.execute(input, null));
        assertEquals("A", reload(bill).get("billstatus"));
        assertEquals(Arrays.asList(0L), col(bill, "recentry", "recbillid"));
        assertLinkFields(rec, id, -1L, "RB-1");
        assertLinkFields(listed, 1L, -1L, "RB-1");
    }

    @Test
    void otherBillTypeChangesNoBill() {
        DynamicObject bill = repayment("500", "0");
        DynamicObject a = linked(bill, "D", "500", bill.getPkValue());
        new CasBillWriteBackService().execute(param("cas_paybill", "receivingrec", a));
        DynamicObject saved = reload(bill);
        assertEquals("E", saved.get("billstatus"));
        assertEquals(0, saved.getDynamicObjectCollection("recentry").size() + saved.getDynamicObjectCollection("recentrydetail").size());
    }
}
