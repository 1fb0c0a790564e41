/*
 * One company's invoice-cloud configuration: the organisation the invoice cloud knows it by and
 * its tax registration number.
 */
package kd.fi.er.business.invoicecloud.cache.model;

public class InvoiceCloudCfgBO {

    private final Long invoiceOrgId;
    private final String taxRegnum;

    public InvoiceCloudCfgBO(Long invoiceOrgId, String taxRegnum) {
        this.invoiceOrgId = invoiceOrgId;
        this.taxRegnum = taxRegnum;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }
}
