/*
 * Opens invoice-cloud pages for an expense bill that is open in the current session. One entry
 * point shows the bill's attachments for deletion and the other shows its invoice list. Both find
 * the form view by page id, read its data entity, and resolve the cost-bearing company and its
 * invoice-cloud configuration, stopping with an error notification when either is missing. They
 * then build a parameter map and pass the view and map to the service from InvoiceSwitchService.
 * The deletion path also chooses a callback plugin class by bill type and by PC or mobile view.
 */
package kd.fi.er.mservice.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ExpenseShareInvoiceUtil;

public class ShowInvoiceOrAttachmentServiceImpl implements IShowInvoiceOrAttachmentService {
    private static Log log = LogFactory.getLog(ShowInvoiceOrAttachmentServiceImpl.class);

    /**
     * Returns an empty map on every path, and the bill argument is not read. Bill data comes from
     * the session view for pageId, and results reach the user only through that view. A
     * KDBizException from getCallbackClassName, raised for a checking-pay bill on mobile,
     * propagates to the caller once both configuration checks have passed.
     */
    public Map showDeleteAttachment(String pageId, DynamicObject bill) {
        Map map = new HashMap<>(2);
        IFormView billView = SessionManager.getCurrent().getView(pageId);
        // The same entity d feeds the cost company lookup, the cloud bill number and the billkind
        // check in getCallbackClassName.
        DynamicObject d = billView.getModel().getDataEntity(true);
        // 获取费用承担公司
        Long costCompany = KingdeeInvoiceCloudConfig.getCostCompanyId(d);
        // Without a cost company there is no configuration to look up, so the operation is refused
        // here before getConfig is called.
        if (costCompany == null) {
            billView.showErrorNotification(ResManager.loadKDString("当前单据不支持该操作。", "ShowInvoiceOrAttachmentServiceImpl_0", "fi-er-mservice"));
            return map;
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompany);
        if (config == null) {
            log.info("根据费用承担公司： {}未找到发票云配置", costCompany);
            billView.showErrorNotification(ResManager.loadKDString("当前组织未启用发票云，请先配置发票云。", "APIHelper_22", "fi-er-business"));
            return map;
        }
        // 业务实体id
        String entityId = d.getDynamicObjectType().getName();
        Map<String, Object> param = new HashMap<>();
        // billId is taken from APIHelper.getBillNoCachedInCloud(d), not from d's own id.
        param.put("billId", APIHelper.getBillNoCachedInCloud(d));
        param.put("invoiceOrgId", config.getInvoiceOrgId());
        param.put("taxRegNum", config.getTaxRegnum());
        // pluginName and fireKey tell the invoice-cloud page which plugin class to call back, and
        // with which key, when an attachment is deleted. The class depends on the bill type and
        // the client.
        param.put("pluginName", getCallbackClassName(billView, d, entityId));
        param.put("fireKey", "delete_attach_callback_key");
        param.put("billStatus", billView.getModel().getValue("billstatus"));
        param.put("entityId", entityId);
        // isPC is true for any view that is not an IMobileView.
        param.put("isPC", !(billView instanceof IMobileView));
        InvoiceSwitchService.getInstanceService().baseShowDeleteAttachment(billView, param);
        return map;
    }

    /**
     * Uses the same session lookup and configuration check as showDeleteAttachment, then collects
     * invoice serial numbers and opens the invoice list. Returns an empty map on every path.
     */
    @Override
    public Map getShowInvoiceParamter(String pageId, DynamicObject bill) {
        Map map = new HashMap<>(2);
        IFormView billView = SessionManager.getCurrent().getView(pageId);
        DynamicObject d = billView.getModel().getDataEntity(true);
        // 获取费用承担公司
        Long costCompany = KingdeeInvoiceCloudConfig.getCostCompanyId(d);
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompany);
        if (config == null) {
            log.info("根据费用承担公司： {}未找到发票云配置", costCompany);
            billView.showErrorNotification(ResManager.loadKDString("当前组织未启用发票云，请先配置发票云。", "APIHelper_22", "fi-er-business"));
            return map;
        }
        // Starts empty, so a bill that has neither an invoice entry nor a share bill type sends an
        // empty serialNos list.
        List<String> serialNos = new ArrayList<>(0);
        DynamicObjectType type = d.getDynamicObjectType();
        // 有发票分录时取发票流水号
        if (type.getProperty("invoiceentry") != null) {
            serialNos = InvoiceServiceHelper.getAllSerialNos(billView.getModel());
        }
        // 分摊单
        if (ErEntityTypeUtils.isShareBill(type.getName())) {
            // For share bills, the serial numbers come from ExpenseShareInvoiceUtil and replace
            // any read from an invoice entry. Copying them into a new ArrayList gives a List
            // whatever collection the helper returns.
            serialNos = new ArrayList<>(ExpenseShareInvoiceUtil.getAllSerialNos(d));
            if (serialNos.isEmpty()) {
                // An empty share bill is refused only when it has an invoiceattachinfo entry with
                // no rows. Without that property, the list still opens with no serial numbers.
                if (type.getProperty("invoiceattachinfo") != null && d.getDynamicObjectCollection("invoiceattachinfo").size() == 0) {
                    billView.showErrorNotification(ResManager.loadKDString("暂无发票附件数据。", "ImportAttachmentPlugin_1", "fi-er-business"));
                    return map;
                }
            }
        } else {
            // 校验发票和附件分录是否存在
            if (type.getProperty("invoiceentry") == null && type.getProperty("invoiceattachinfo") != null && d.getDynamicObjectCollection("invoiceattachinfo").size() == 0) {
                // Reached only for non-share bills with no invoice entry and an empty attachment
                // entry. A bill that has an invoice entry always opens, even with no serial
                // numbers.
                billView.showErrorNotification(ResManager.loadKDString("暂无发票附件数据。", "ImportAttachmentPlugin_1", "fi-er-business"));
                return map;
            }
        }
        Map<String, Object> param = new HashMap<>();
        // The client flag key here is isPc. The list service also receives the serial numbers and
        // the invoice organisation.
        param.put("isPc", !(billView instanceof IMobileView));
        param.put("serialNos", serialNos);
        param.put("invoiceOrgId", config.getInvoiceOrgId());
        InvoiceSwitchService.getInstanceService().baseShowInvoiceList(billView, param);
        return map;
    }

    /**
     * 获取删除附件对应的回调类名
     */
    private String getCallbackClassName(IFormView billView, DynamicObject d, String entityId) {
        // Checks the client type first, then the ErEntityTypeUtils tests in order, so the first
        // matching bill kind decides the name. Entities that match nothing fall back to the
        // generic attachment plugin for that client.
        String callBackName;
        // 获取回调监听类名
        if (billView instanceof IMobileView) {
            if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                // 日常费用报销单
                callBackName = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin";
            } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                // 对公费用报销单
                callBackName = "kd.fi.er.formplugin.invoicecloud.v2.pubreim.ImportInvoiceForPubReimMobPlugin";
            } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                // 差旅费用报销单，单据类型不同回调类不同
                String billKind = d.getString("billkind");
                // Only a billkind equal to "1" selects the grid plugin. Any other value, including
                // null, uses the standard trip plugin.
                if ("1".equals(billKind)) {
                    callBackName = "kd.fi.er.formplugin.invoicecloud.v2.mob.ImportInvoiceForTripReimGridMobPlugin";
                } else {
                    callBackName = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimMobPlugin";
                }
            } else if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
                // Checking-pay bills have no mobile callback, so the request is stopped with an
                // exception instead of returning a name. On PC they get their own plugin.
                log.error("暂不支持的操作， {}", entityId);
                throw new KDBizException(ResManager.loadKDString("当前单据不支持该操作。", "ShowInvoiceOrAttachmentServiceImpl_0", "fi-er-mservice"));
            } else {
                // 其他单据走默认类名
                callBackName = "kd.fi.er.formplugin.invoicecloud.v2.ImportAttachmentMobPlugin";
            }
        } else {
            // PC
            if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                // 日常费用报销单
                callBackName = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin";
            } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                // 对公费用报销单
                callBackName = "kd.fi.er.formplugin.invoicecloud.v2.pubreim.ImportInvoiceForPubReimPCPlugin";
            } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                // 差旅费用报销单
                callBackName = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimPCPlugin";
            } else if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
                callBackName = "kd.fi.er.formplugin.invoicecloud.v2.tripbusi.ImportInvoiceForCheckingPayBillPlugin";
            } else {
                // 其他单据走默认类名
                callBackName = "kd.fi.er.formplugin.invoicecloud.v2.ImportAttachmentPlugin";
            }
        }
        // Logs the chosen name with the form id, using an empty string when the view has no show
        // parameter.
        log.error("删除附件对应的回调类名， formId： {}， entityId：{}， callBackName：{} ", billView.getFormShowParameter() == null ? "" : billView.getFormShowParameter().getFormId(), entityId, callBackName);
        return callBackName;
    }
}
