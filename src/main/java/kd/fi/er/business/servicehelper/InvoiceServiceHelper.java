/*
 * Invoice helpers for bills open in a form model.
 */
package kd.fi.er.business.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;

public class InvoiceServiceHelper {

    private InvoiceServiceHelper() {
    }

    /**
     * The serial number of each row of the model's invoice entry (invoiceentry), in row order.
     */
    public static List<String> getAllSerialNos(IDataModel model) {
        return model.getDataEntity(true).getDynamicObjectCollection("invoiceentry").stream().map(row -> row.getString("serialno")).collect(Collectors.toList());
    }
}
