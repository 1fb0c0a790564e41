/*
 * Tests the two entries of ShowInvoiceOrAttachmentServiceImpl, showDeleteAttachment and
 * getShowInvoiceParamter, which work on the view registered under page id "page-1". Each test
 * saves invoice cloud config for org 9 (invoice org 77, tax number TAX-1) and saves a bill. It
 * registers the bill in a PC or mobile view, calls an entry, and checks either the first form the
 * view opened and its custom params, or the notification shown instead. In every case that does
 * not throw, the entry returns an empty map.
 */
package kd.fi.er.mservice.invoice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.er.mservice.PlatformTestBase;

class ShowInvoiceOrAttachmentServiceImplTest extends PlatformTestBase {
    /**
     * Package prefix that every expected pluginName starts with.
     */
    private static final String P = "kd.fi.er.formplugin.invoicecloud.v2.";
    private final ShowInvoiceOrAttachmentServiceImpl svc = new ShowInvoiceOrAttachmentServiceImpl();

    private static void cfg(long org) {
        DynamicObject c = newObj("er_bd_kdinvoicecloudcfgct");
        c.set("org", org);
        c.set("invoiceorgid", 77L);
        c.set("taxregnum", "TAX-1");
        save(c);
    }

    /**
     * A null company leaves costcompany unset, which gives the unsupported-bill case. billno is
     * set only on entities that have that property. Share bills keep serial numbers in
     * shareinvoiceentry and the other bills in invoiceentry.
     */
    private static DynamicObject bill(String entity, Long company, String... serials) {
        DynamicObject b = newObj(entity);
        if (company != null) {
            b.set("costcompany", company);
        }
        if (b.getDynamicObjectType().getProperty("billno") != null) {
            b.set("billno", "B-1");
        }
        String entry = "er_sharebill".equals(entity) ? "shareinvoiceentry" : "invoiceentry";
        for (String s : serials) {
            b.getDynamicObjectCollection(entry).addNew().set("serialno", s);
        }
        return save(b);
    }

    private static FormView open(DynamicObject b, boolean mobile) {
        // A mobile view makes the entries report isPC or isPc as false.
        FormView v = mobile ? new MobileFormView(b) : new FormView(b);
        SessionManager.getCurrent().addView("page-1", v);
        return v;
    }

    // runs the entry and gives the page it opened, or null with none opened
    private Map<String, Object> run(FormView v, boolean list) {
        // list picks the invoice-list entry, otherwise the delete-attachment entry. Each expects
        // its own form id.
        assertTrue((list ? svc.getShowInvoiceParamter("page-1", null) : svc.showDeleteAttachment("page-1", null)).isEmpty());
        if (v.getShownForms().isEmpty()) {
            return null;
        }
        FormShowParameter f = v.getShownForms().get(0);
        assertEquals(list ? "er_invoicecloud_invoicelist" : "er_invoicecloud_delattach", f.getFormId());
        return f.getCustomParams();
    }

    @Test
    void deleteAttachmentOpensThePageWithItsParameters() {
        cfg(9L);
        FormView v = open(bill("er_dailyreimbursebill", 9L), false);
        Map<String, Object> p = run(v, false);
        assertEquals("B-1", p.get("billId"));
        assertEquals(77L, p.get("invoiceOrgId"));
        assertEquals("TAX-1", p.get("taxRegNum"));
        assertEquals(P + "ImportInvoiceForDailyReimPCPlugin", p.get("pluginName"));
        assertEquals("delete_attach_callback_key", p.get("fireKey"));
        assertEquals("A", p.get("billStatus"));
        assertEquals("er_dailyreimbursebill", p.get("entityId"));
        assertEquals(true, p.get("isPC"));
        assertTrue(v.getNotifications().isEmpty());
    }

    @Test
    void callbackNameFollowsBillKindAndClient() {
        cfg(9L);
        // Columns are entity, billkind or null, "m" for a mobile view or "" for PC, and the
        // expected plugin suffix. For trip bills on mobile, billkind 1 picks the grid plugin and 2
        // the plain one. Loan bills fall back to the attachment plugins.
        String[][] cases = {
                {"er_dailyreimbursebill", null, "m", "ImportInvoiceForDailyReimMobPlugin"},
                {"er_publicreimbursebill", null, "", "pubreim.ImportInvoiceForPubReimPCPlugin"},
                {"er_publicreimbursebill", null, "m", "pubreim.ImportInvoiceForPubReimMobPlugin"},
                {"er_tripreimbursebill", "1", "m", "mob.ImportInvoiceForTripReimGridMobPlugin"},
                {"er_tripreimbursebill", "2", "m", "ImportInvoiceForTripReimMobPlugin"},
                {"er_tripreimbursebill", "1", "", "ImportInvoiceForTripReimPCPlugin"},
                {"er_checkingpaybill", null, "", "tripbusi.ImportInvoiceForCheckingPayBillPlugin"},
                {"er_dailyloanbill", null, "", "ImportAttachmentPlugin"},
                {"er_dailyloanbill", null, "m", "ImportAttachmentMobPlugin"}};
        for (String[] c : cases) {
            DynamicObject b = bill(c[0], 9L);
            if (c[1] != null) {
                b.set("billkind", c[1]);
            }
            Map<String, Object> p = run(open(b, !c[2].isEmpty()), false);
            assertEquals(P + c[3], p.get("pluginName"), c[0]);
            assertEquals(c[2].isEmpty(), p.get("isPC"), c[0]);
        }
    }

    @Test
    void invoiceListOpensWithTheSerialNumbers() {
        cfg(9L);
        Map<String, Object> p = run(open(bill("er_dailyreimbursebill", 9L, "S1", "S2"), false), true);
        assertEquals(Arrays.asList("S1", "S2"), p.get("serialNos"));
        assertEquals(true, p.get("isPc"));
        assertEquals(77L, p.get("invoiceOrgId"));
        p = run(open(bill("er_sharebill", 9L, "S9"), true), true);
        assertEquals(Arrays.asList("S9"), p.get("serialNos"));
        assertEquals(false, p.get("isPc"));
    }

    @Test
    void refusalsShowTheErrorAndOpenNothing() {
        cfg(9L);
        String noCfg = "当前组织未启用发票云，请先配置发票云。", noData = "暂无发票附件数据。";
        Object[][] cases = {
                {bill("er_dailyreimbursebill", null), false, "当前单据不支持该操作。"},
                {bill("er_dailyreimbursebill", 8L), false, noCfg},
                {bill("er_dailyreimbursebill", 8L, "S1"), true, noCfg},
                {bill("er_sharebill", 9L), true, noData},
                {bill("er_dailyloanbill", 9L), true, noData}};
        for (Object[] c : cases) {
            FormView v = open((DynamicObject) c[0], false);
            assertNull(run(v, (Boolean) c[1]), (String) c[2]);
            assertEquals(Arrays.asList(c[2]), v.getNotifications());
        }
        FormView v = open(bill("er_checkingpaybill", 9L), true);
        assertThrows(KDBizException.class, () -> svc.showDeleteAttachment("page-1", null));
        assertTrue(v.getShownForms().isEmpty());
    }
}
