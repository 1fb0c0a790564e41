/*
 * Registers with the platform's upgrade service and, once an upgrade's SQL has run, hands the
 * permission helper a fixed mapping for the expense entities. The mapping pairs an old permission
 * item with a new permission item on the same entity, for the helper to append authorisations
 * from. afterExecuteSqlWithResult is the entry point: it writes log text into an UpgradeResult
 * around one call to checkingBillsProcessPermissionForPT. That method builds the whole table from
 * inline literals and this class's static identifier fields, then passes it in a single call to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. The table reads the static fields each time
 * it is built, so it sees any reassignment made before the call.
 */
package kd.fi.er.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Has no constructor logic and no instance state. Every field is static, so all instances share
 * the same values.
 */
public class ErEntityOperatePermissionUpgrade3  implements IUpgradeService {

    private static Log logger = LogFactory.getLog(ErEntityOperatePermissionUpgrade3.class);

    /**
     * Writes the static array rather than a per-instance copy. A call on any instance therefore
     * replaces existAppIDs for every instance and for the static method below. The array reference
     * is stored as given, so later changes to the caller's array are also seen here.
     */
    public void setExistAppIDs(String[] existAppIDs) {
        ErEntityOperatePermissionUpgrade3.existAppIDs = existAppIDs;
    }

    private static String[] newPermissionNumbers = new String[]{"QXX0148"};
    private static String[] er_applypaybill = new String[]{"QXX0014"};
    private static String[] er_withholdingbill = new String[]{"QXX0009", "QXX0010"};
    /**
     * Holds two application identifiers by default. It keeps them until setExistAppIDs assigns a
     * new array.
     */
    private static String[] existAppIDs = new String[]{"kdem", "em"};

    /**
     * These twelve-character strings, and the sixteen-character one at the end, are opaque
     * permission item identifiers. Each table row that names one of them by field uses its value,
     * in the fourth column or once in the second. Their text must match the identifiers the
     * permission service stores exactly.
     */
    private static String close="01L1OZ8JGMB3";
    /**
     * Supplies the new item for both er_dailyreimbursebill and er_tripreimbursebill, paired each
     * time with the same old item.
     */
    private static String withholding="3KAZSJDMB405";
    private static String unfrozen="/ZGH5XQLCQXT";
    private static String frozen="/ZGFVHPL=ML7";
    private static String generatevoucher="/LRTO/JV2TYZ";
    /**
     * Appears in the old-item column for er_dailyvehiclebill, the only row whose old item is not
     * "47150e89000000ac". Editing it changes which existing authorisation that row starts from.
     */
    private static String changedprojectower="1R76Z0N/QLYQ";
    /**
     * Used as the new item for three reimbursement entities: daily, trip and public.
     */
    private static String genbeforeshare="31JUMEK1OK1F";
    /**
     * Used once, as the new item paired with changedprojectower on er_dailyvehiclebill.
     */
    private static String batchaddprojectower="5BEBH4HZKZ6M";
    /**
     * Used once, as a third new item for er_tripreimbursebill alongside genbeforeshare and
     * withholding.
     */
    private static String expenseshare="17TO5VW4HVEX";
    /**
     * Used with updateconsign and the literal "4730fc9e000000ac" to give er_contractbill three new
     * items from one old item.
     */
    private static String docontractsign="5BF5Y85IGC2M";
    private static String updateconsign="5BF6+KUAQ7S1";
    /**
     * Used once, as the new item for er_repaymentbill.
     */
    private static String casrecbill="0MGZGQXNMV5H";
    /**
     * Shared by the travel-type bills and their checking bills: hotel, meal, vehicle, train and
     * plane. The five plain bills also get "4730fc9e000000ac"; the checking bills get only this
     * item.
     */
    private static String batchedit="0KSFSA+GGVOG";
    /**
     * Used with getbillinvoice as the two new items for er_checkingbill.
     */
    private static String invoicerequest="0R/YT/L+ODC7";
    private static String getbillinvoice="5EMQP54=5W5P";
    private static String importdts="5EN497BK9SYX";
    /**
     * Used as the new item for both er_reimburseamount and er_dept_reimctl.
     */
    private static String reimctladjust="5ETZCQT0HCEB";
    /**
     * Used with bdctrlchange and orgpermchange as a trio for most of the basic-data entities, such
     * as er_reimburselevel, er_triptype and er_image_tpl. er_triparea takes only bdctrlchange. A
     * new entity meant to match the others needs all three rows.
     */
    private static String individuation="/IN0GIK354+3";
    private static String bdctrlchange="0DYOW+U/0B9B";
    /**
     * Unlike the other fields, this value has the sixteen-character form of the inline literals.
     * It takes part in the same trio as individuation and bdctrlchange.
     */
    private static String orgpermchange="4730fc9f000000ac";

    /**
     * Ignores all four arguments, so the same table is applied whatever version, iteration,
     * database key or SQL file triggered the call. Only the log text is set on the result here.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Written before the permission call. Any exception from that call is not caught, so it
        // propagates out and this result is never returned.
        result.setLog("update begin");
        // Runs synchronously. The result is returned only after the permission helper has finished
        // with the whole table.
        checkingBillsProcessPermissionForPT();
        result.setLog("update end");
        // Every normal return carries the same result, whether or not the helper changed any
        // authorisation; its outcome is not inspected.
        return result;
    }
    /**
     * Builds the mapping as rows of five elements and hands it over in one call. Every row shown
     * repeats its entity in the first and third positions, so each grant stays within one entity.
     * The fifth element is always a one-element Long array holding
     * PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID. For example, the er_reimburselevel rows pair
     * old item "47150e89000000ac" with the values of individuation, bdctrlchange and
     * orgpermchange, making three separate rows. The rows are typed only as Object[], so a wrong
     * element type or order compiles cleanly and surfaces only inside the helper. Arrays.asList
     * gives a fixed-size list backed by the array, so rows can be replaced but not added or
     * removed.
     */
    public static void checkingBillsProcessPermissionForPT() {
        // 【元数据标识，旧权限项，元数据标识，新权限项，权限策略(Long数组)】
        List<Object[]> oldEntPerItem2Neweplist = Arrays.asList(new Object[][]
                {

                        {"er_dailyapplybill","47150e89000000ac","er_dailyapplybill","4730fc9f000003ae",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_dailyreimbursebill","47150e89000000ac","er_dailyreimbursebill",genbeforeshare,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_dailyreimbursebill","47150e89000000ac","er_dailyreimbursebill",withholding,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_dailyvehiclebill",changedprojectower,"er_dailyvehiclebill",batchaddprojectower,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripreqbill","47150e89000000ac","er_tripreqbill","4730fc9f000003ae",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripreimbursebill","47150e89000000ac","er_tripreimbursebill",genbeforeshare,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripreimbursebill","47150e89000000ac","er_tripreimbursebill",withholding,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripreimbursebill","47150e89000000ac","er_tripreimbursebill",expenseshare,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_publicreimbursebill","47150e89000000ac","er_publicreimbursebill",genbeforeshare,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_contractbill","47150e89000000ac","er_contractbill",docontractsign,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_contractbill","47150e89000000ac","er_contractbill",updateconsign,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_contractbill","47150e89000000ac","er_contractbill","4730fc9e000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_prepaybill","47150e89000000ac","er_prepaybill","4730fc9e000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_repaymentbill","47150e89000000ac","er_repaymentbill",casrecbill,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_hotelbill","47150e89000000ac","er_hotelbill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_hotelbill","47150e89000000ac","er_hotelbill","4730fc9e000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_mealbill","47150e89000000ac","er_mealbill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_mealbill","47150e89000000ac","er_mealbill","4730fc9e000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_vehiclebill","47150e89000000ac","er_vehiclebill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_vehiclebill","47150e89000000ac","er_vehiclebill","4730fc9e000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_trainbill","47150e89000000ac","er_trainbill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_trainbill","47150e89000000ac","er_trainbill","4730fc9e000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_planebill","47150e89000000ac","er_planebill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_planebill","47150e89000000ac","er_planebill","4730fc9e000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_vehiclecheckingbill","47150e89000000ac","er_vehiclecheckingbill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_traincheckingbill","47150e89000000ac","er_traincheckingbill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_planecheckingbill","47150e89000000ac","er_planecheckingbill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_mealcheckingbill","47150e89000000ac","er_mealcheckingbill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_hotelcheckingbill","47150e89000000ac","er_hotelcheckingbill",batchedit,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_checkingpaybill","47150e89000000ac","er_checkingpaybill","47156aff000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_checkingbill","47150e89000000ac","er_checkingbill",invoicerequest,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_checkingbill","47150e89000000ac","er_checkingbill",getbillinvoice,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_withholdingbill","47150e89000000ac","er_withholdingbill","4715e1f1000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},




                        {"er_reimburseamount","47150e89000000ac","er_reimburseamount",reimctladjust,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_dept_reimctl","47150e89000000ac","er_dept_reimctl",reimctladjust,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_invoiceasynclog","47150e89000000ac","er_invoiceasynclog","4715e1f1000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_reimburselevel","47150e89000000ac","er_reimburselevel",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_reimburselevel","47150e89000000ac","er_reimburselevel",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_reimburselevel","47150e89000000ac","er_reimburselevel",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_triparea","47150e89000000ac","er_triparea",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripstand_accmodation","47150e89000000ac","er_tripstand_accmodation",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripstand_accmodation","47150e89000000ac","er_tripstand_accmodation",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripstand_accmodation","47150e89000000ac","er_tripstand_accmodation",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_amountfreed","47150e89000000ac","er_amountfreed",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_amountfreed","47150e89000000ac","er_amountfreed",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                                {"er_amountfreed","47150e89000000ac","er_amountfreed",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},

                        {"er_triptype","47150e89000000ac","er_triptype",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_triptype","47150e89000000ac","er_triptype",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_triptype","47150e89000000ac","er_triptype",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripexpenseitem","47150e89000000ac","er_tripexpenseitem",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripexpenseitem","47150e89000000ac","er_tripexpenseitem",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripexpenseitem","47150e89000000ac","er_tripexpenseitem",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_reimbursetips","47150e89000000ac","er_reimbursetips",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_reimbursetips","47150e89000000ac","er_reimbursetips",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_reimbursetips","47150e89000000ac","er_reimbursetips",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_withholdingtype","47150e89000000ac","er_withholdingtype","80513208000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_expense_fundflow","47150e89000000ac","er_rel_expense_fundflow",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_expense_fundflow","47150e89000000ac","er_rel_expense_fundflow",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_expense_fundflow","47150e89000000ac","er_rel_expense_fundflow",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_expense_ratetype","47150e89000000ac","er_rel_expense_ratetype",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_expense_ratetype","47150e89000000ac","er_rel_expense_ratetype",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_expense_ratetype","47150e89000000ac","er_rel_expense_ratetype",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_tripitem_ratetype","47150e89000000ac","er_rel_tripitem_ratetype",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_tripitem_ratetype","47150e89000000ac","er_rel_tripitem_ratetype",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_rel_tripitem_ratetype","47150e89000000ac","er_rel_tripitem_ratetype",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_image_tpl","47150e89000000ac","er_image_tpl",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_image_tpl","47150e89000000ac","er_image_tpl",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_image_tpl","47150e89000000ac","er_image_tpl",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripcontrolsettings","47150e89000000ac","er_tripcontrolsettings",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripcontrolsettings","47150e89000000ac","er_tripcontrolsettings",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_tripcontrolsettings","47150e89000000ac","er_tripcontrolsettings",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},

                        {"er_standard","47150e89000000ac","er_standard","80513208000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_standard","47150e89000000ac","er_standard","80513209000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_bill_setting","47150e89000000ac","er_bill_setting","80513208000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_bill_setting","47150e89000000ac","er_bill_setting","80513209000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_expenseitemedit","47150e89000000ac","er_expenseitemedit","80513209000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_expenseitemedit","47150e89000000ac","er_expenseitemedit",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_expenseitemedit","47150e89000000ac","er_expenseitemedit",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_expenseitemedit","47150e89000000ac","er_expenseitemedit",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_bd_kdinvoicecloudcfgct","47150e89000000ac","er_bd_kdinvoicecloudcfgct",bdctrlchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_bd_kdinvoicecloudcfgct","47150e89000000ac","er_bd_kdinvoicecloudcfgct",orgpermchange,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_bd_kdinvoicecloudcfgct","47150e89000000ac","er_bd_kdinvoicecloudcfgct",individuation,new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_bd_billingpoolcfg","47150e89000000ac","er_bd_billingpoolcfg","80513209000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        {"er_bd_billingpoolcfg","47150e89000000ac","er_bd_billingpoolcfg","80513209000000ac",new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},



                });
        // Passes the complete table in one call, with null as the second argument. Any result or
        // exception comes straight from the helper, because nothing here catches or checks it.
        PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2Neweplist, null);

    }

}
