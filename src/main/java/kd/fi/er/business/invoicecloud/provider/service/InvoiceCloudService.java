/*
 * The invoice-cloud provider's pages. Each entry opens one page of the provider in the bill's
 * view, with the given map as the page's custom parameters; what the page does is the invoice
 * cloud's part.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class InvoiceCloudService {

    // 删除附件页面
    private static final String DELETE_ATTACHMENT_FORM = "er_invoicecloud_delattach";
    // 发票列表页面
    private static final String INVOICE_LIST_FORM = "er_invoicecloud_invoicelist";

    /** Opens the attachment-deletion page. */
    public void baseShowDeleteAttachment(IFormView view, Map<String, Object> params) {
        showForm(view, DELETE_ATTACHMENT_FORM, params);
    }

    /** Opens the invoice-list page. */
    public void baseShowInvoiceList(IFormView view, Map<String, Object> params) {
        showForm(view, INVOICE_LIST_FORM, params);
    }

    private static void showForm(IFormView view, String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        view.showForm(parameter);
    }
}
