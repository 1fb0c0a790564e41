/*
 * Chooses the invoice provider in use. The invoice cloud is the only provider, so its
 * service is always given.
 */
package kd.fi.er.business.invoicecloud.provider.service;

public class InvoiceSwitchService {

    private static final InvoiceCloudService INSTANCE = new InvoiceCloudService();

    private InvoiceSwitchService() {
    }

    public static InvoiceCloudService getInstanceService() {
        return INSTANCE;
    }
}
