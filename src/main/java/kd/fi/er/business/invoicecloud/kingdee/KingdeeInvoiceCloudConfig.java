/*
 * Reads the invoice-cloud configuration: the cost-bearing company of a bill, and that
 * company's configuration record (er_bd_kdinvoicecloudcfgct).
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

public class KingdeeInvoiceCloudConfig {

    private static final String CFG_ENTITY = "er_bd_kdinvoicecloudcfgct";

    private KingdeeInvoiceCloudConfig() {
    }

    /**
     * The pk of the bill's costcompany, which holds the company object or its id. Null when the
     * bill's type has no such field or the field is empty or 0.
     */
    public static Long getCostCompanyId(DynamicObject bill) {
        if (bill == null || bill.getDynamicObjectType().getProperty("costcompany") == null) {
            return null;
        }
        Object company = bill.get("costcompany");
        if (company instanceof DynamicObject) {
            company = ((DynamicObject) company).getPkValue();
        }
        Long companyId = null;
        if (company instanceof Number) {
            companyId = ((Number) company).longValue();
        } else if (company != null && !company.toString().trim().isEmpty()) {
            companyId = Long.valueOf(company.toString().trim());
        }
        return companyId == null || companyId == 0L ? null : companyId;
    }

    /**
     * The configuration whose org is the company; null when the company is null or has none.
     */
    public static InvoiceCloudCfgBO getConfig(Long company) {
        if (company == null) {
            return null;
        }
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(CFG_ENTITY, "org,invoiceorgid,taxregnum",
                new QFilter[]{new QFilter("org", "=", company)});
        if (cfg == null) {
            return null;
        }
        return new InvoiceCloudCfgBO(cfg.getLong("invoiceorgid"), cfg.getString("taxregnum"));
    }
}
