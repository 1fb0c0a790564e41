// Plays the platform's part for one run: sets the request context, runs the schema SQL on the
// stand-in database, records a few bills and their links, and calls one entry of each area.

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.mservice.bill.ErTripServiceImpl;
import kd.fi.er.mservice.botp.AgentpayBillSyncServiceImpl;
import kd.fi.er.mservice.botp.CasBillWriteBackService;
import kd.fi.er.mservice.invoice.ShowInvoiceOrAttachmentServiceImpl;
import kd.fi.er.mservice.upgrade.UpgradeFeeStandardExpenseitems;

/**
 * Runs each area once in a fixed order, and each section saves the bills its call reads before
 * making that call.
 */
public class PlatformExample {
    public static void main(String[] args) throws Exception {
        // The request context is set before any database or service call below.
        RequestContext.set(new RequestContext("trace-example", "demo"));
        DBRoute er = DBRoute.of("er");
        // The schema script creates the tables on the "er" route before any bill is saved, loaded
        // or inserted.
        DB.execute(er, "RUNSCRIPT FROM 'classpath:/db/er_schema.sql'");

        // travel sync
        Map<String, String> orders = new HashMap<>();
        // The map carries the same two keys that TripAINotifyHandler builds: "service" naming the
        // platform and "data" as a JSON array string.
        orders.put("service", "demo-trip");
        // Business type "1" is the hotel type in TripServiceImpl's table, so this order belongs in
        // er_hotelbill under order number H-1.
        orders.put("data", "[{\"orderno\":\"H-1\",\"businesstype\":\"1\",\"amount\":320.5}]");
        new ErTripServiceImpl().synOrderFromTrip(orders);
        // Loads every er_hotelbill with no filter and prints the first; index 0 fails when no
        // hotel bill was stored.
        System.out.println("travel sync: er_hotelbill " + BusinessDataServiceHelper.load("er_hotelbill", "id", new kd.bos.orm.query.QFilter[0])[0].getValues());

        // invoice page
        DynamicObject cfg = newBill("er_bd_kdinvoicecloudcfgct");
        // Org 9001 equals the reimbursement's costcompany, so
        // KingdeeInvoiceCloudConfig.getCostCompanyId gives 9001 and getConfig finds this record
        // with invoice org 77.
        cfg.set("org", 9001L);
        cfg.set("invoiceorgid", 77L);
        cfg.set("taxregnum", "91330000TAX");
        DynamicObject reimbursement = newBill("er_dailyreimbursebill");
        // DR-1 is the value that APIHelper.getBillNoCachedInCloud returns for this bill.
        reimbursement.set("billno", "DR-1");
        reimbursement.set("costcompany", 9001L);
        save(cfg, reimbursement);
        FormView view = new FormView(reimbursement);
        // The view is registered under "page-1", the same id that showDeleteAttachment is given
        // below.
        SessionManager.getCurrent().addView("page-1", view);
        new ShowInvoiceOrAttachmentServiceImpl().showDeleteAttachment("page-1", null);
        // get(0) needs at least one shown form; its id and custom parameters are the ones set by
        // InvoiceCloudService.showForm.
        System.out.println("invoice page: " + view.getShownForms().get(0).getFormId() + " " + view.getShownForms().get(0).getCustomParams());

        // receipt write-back
        DynamicObject repayment = newBill("er_repaymentbill");
        repayment.set("billstatus", "E");
        repayment.set("approveamount", new BigDecimal("500"));
        // Saved first so its primary key exists for the receipt entry's e_sourcebillid and for the
        // link.
        save(repayment);
        DynamicObject receipt = newBill("cas_recbill");
        receipt.set("billno", "REC-1");
        receipt.set("billstatus", "D");
        // 500 matches the repayment's approveamount and the entry's e_actamt.
        receipt.set("localamt", new BigDecimal("500"));
        DynamicObject recEntry = receipt.getDynamicObjectCollection("entry").addNew();
        recEntry.set("e_actamt", new BigDecimal("500"));
        // Points the receipt row back to the repayment bill by its key.
        recEntry.set("e_sourcebillid", repayment.getPkValue());
        save(receipt);
        // Linked only after both bills are saved, because link reads both primary keys.
        link("er_repaymentbill", repayment, "cas_recbill", receipt);
        Map<String, Object> param = new HashMap<>();
        param.put("billType", "cas_recbill");
        param.put("operate", "receivingrec");
        param.put("dataEntities", new DynamicObject[]{receipt});
        new CasBillWriteBackService().execute(param);
        // Reloads the repayment by key to read what the write-back stored, not the in-memory
        // object.
        DynamicObject repaid = BusinessDataServiceHelper.loadSingle(repayment.getPkValue(), "er_repaymentbill", "id");
        // The recentry row count shows how many receipt rows were added;
        // RepaymentAssociateUtil.fillRecEntry adds one row per receipt.
        System.out.println("receipt write-back: billstatus " + repaid.get("billstatus") + ", recentry " + repaid.getDynamicObjectCollection("recentry").size());

        // payment write-back
        DynamicObject checkingPay = newBill("er_checkingpaybill");
        checkingPay.set("billno", "CP-1");
        checkingPay.set("billstatus", "E");
        checkingPay.set("totalamount_head", new BigDecimal("800"));
        // One entryentity row with operation type "1".
        checkingPay.getDynamicObjectCollection("entryentity").addNew().set("entry_operationtype", "1");
        save(checkingPay);
        DynamicObject payBill = newBill("cas_paybill");
        payBill.set("billno", "PAY-1");
        payBill.set("paydate", new Date());
        DynamicObject payEntry = payBill.getDynamicObjectCollection("entry").addNew();
        payEntry.set("e_actamt", new BigDecimal("800"));
        payEntry.set("e_sourcebillid", checkingPay.getPkValue());
        // Both the source bill id and the source entry id hold the checking pay bill's key.
        payEntry.set("e_sourcebillentryid", checkingPay.getPkValue());
        save(payBill);
        link("er_checkingpaybill", checkingPay, "cas_paybill", payBill);
        // The single pay bill is passed with the PAY write-back operate value.
        OperationResult result = new AgentpayBillSyncServiceImpl().synPayBill(Collections.singletonList(payBill), CasWriteBackOperateEnum.PAY.getValue());
        DynamicObject paid = BusinessDataServiceHelper.loadSingle(checkingPay.getPkValue(), "er_checkingpaybill", "id");
        System.out.println("payment write-back: success " + result.isSuccess() + ", billstatus " + paid.get("billstatus") + ", payamount " + paid.get("payamount"));

        // upgrade
        DB.execute(er, "INSERT INTO t_er_fee_standard (fid, fexpenseitem) VALUES (?, ?)", 1L, 11L);
        DB.execute(er, "INSERT INTO t_er_fee_standard (fid, fexpenseitem) VALUES (?, ?)", 2L, 0L);
        UpgradeResult upgrade = new UpgradeFeeStandardExpenseitems().afterExecuteSqlWithResult("1.0", "1", "er", "er_schema.sql");
        // Counts the rows in t_er_fee_expenseitems after the upgrade; 0 when the query gives no
        // row.
        int rows = DB.query(er, "SELECT COUNT(*) FROM t_er_fee_expenseitems", rs -> rs.next() ? rs.getInt(1) : 0);
        System.out.println("upgrade: " + upgrade.getLog() + " rows " + rows);
    }

    /**
     * Builds an empty bill of the entity's type from metadata; it is stored only when passed to
     * save.
     */
    private static DynamicObject newBill(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Varargs, so one call saves several bills together.
     */
    private static void save(DynamicObject... bills) {
        SaveServiceHelper.save(bills);
    }

    // the platform records a link when it pushes the target bill from the source bill
    private static void link(String sourceEntity, DynamicObject source, String targetEntity, DynamicObject target) {
        DynamicObject link = newBill("botp_link");
        link.set("sentity", sourceEntity);
        link.set("sbillid", source.getPkValue());
        link.set("tentity", targetEntity);
        link.set("tbillid", target.getPkValue());
        save(link);
    }
}
