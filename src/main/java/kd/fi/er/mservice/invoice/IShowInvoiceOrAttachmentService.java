/*
 * Microservice entry that opens invoice-cloud pages for a bill open in the current session.
 * ShowInvoiceOrAttachmentServiceImpl implements it.
 */
package kd.fi.er.mservice.invoice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IShowInvoiceOrAttachmentService {

    /** Opens the attachment-deletion page in the view registered under pageId. */
    Map showDeleteAttachment(String pageId, DynamicObject bill);

    /** Opens the invoice-list page in the view registered under pageId. */
    Map getShowInvoiceParamter(String pageId, DynamicObject bill);
}
