/*
 * A reimbursement bill written back by the cashier, whose travel orders get its reimbursement
 * status afterwards.
 */
package kd.fi.er.business.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class ReimburseWriteTravelOrder {
    private final String entityId;
    private final Object id;
    private final String billStatus;
    private final DynamicObject bill;

    public ReimburseWriteTravelOrder(String entityId, Object id, String billStatus, DynamicObject bill) {
        this.entityId = entityId;
        this.id = id;
        this.billStatus = billStatus;
        this.bill = bill;
    }

    public String getEntityId() {
        return entityId;
    }

    public Object getId() {
        return id;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public DynamicObject getBill() {
        return bill;
    }
}
