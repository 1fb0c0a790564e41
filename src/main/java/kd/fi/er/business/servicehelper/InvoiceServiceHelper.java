/*
 * Invoice helpers for bills open in a form model.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class InvoiceServiceHelper {

    private InvoiceServiceHelper() {
    }

    /**
     * The serial number of each row of the model's invoice entry (invoiceentry), in row order.
     */
    public static List<String> getAllSerialNos(IDataModel model) {
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        List<String> serialNos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            serialNos.add(row.getString("serialno"));
        }
        return serialNos;
    }
}
