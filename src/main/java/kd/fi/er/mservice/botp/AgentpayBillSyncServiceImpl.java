/*
 * The cashier's entry for payment results (BusinessBillSynService). Each request is logged to
 * er_caswriteback_log, its operate value is translated into an operation name, and every cashier
 * bill in it is written back to the expense bills it was pushed from: per source entity the
 * matching write-back service validates and writes the bill's entries, and the base class saves
 * the result. Write-back records queued on the thread during a bill are saved after it. Failures
 * are collected per cashier bill id and returned as the OperationResult.
 */
package kd.fi.er.mservice.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;
import kd.fi.er.mservice.botp.writeback.ErCheckingpaybillWriteBackService;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

public class AgentpayBillSyncServiceImpl extends AbstractPayBillSynService {
    private static Log log = LogFactory.getLog(AgentpayBillSyncServiceImpl.class);

    private static final String CAS_PAYBILL = "cas_paybill";

    /**
     * 付款、取消付款及其校验：bills are cas_paybill or cas_agentpaybill objects.
     */
    @Override
    public OperationResult synPayBill(List<DynamicObject> bills, String operate) {
        String entity = bills == null || bills.isEmpty() ? null : bills.get(0).getDynamicObjectType().getName();
        String operateName = logRequest(operate, entity, bills);
        return writeBack(bills == null ? Collections.emptyList() : bills, operateName);
    }

    /**
     * 退款、退票及其取消：each refund pay info is written back as one cashier bill, its entries as
     * ErRefundEntryInfo.
     */
    @Override
    public OperationResult synRefundRenote(RefundRenoteOrCancelParam param, String operate) {
        List<RefundPayInfo> infos = param.getRefundPayInfos();
        String entity = infos == null || infos.isEmpty() ? null : infos.get(0).getEntity();
        String operateName = logRequest(operate, entity, param);
        Map<String, Object> errors = new HashMap<>(16);
        Set<ReimburseWriteTravelOrder> writeBackReimburseList = new HashSet<>(16);
        if (infos != null) {
            for (RefundPayInfo info : infos) {
                // 源单只取本付款单的来源
                RefundRenoteOrCancelParam single = new RefundRenoteOrCancelParam();
                single.setRefundPayInfos(Collections.singletonList(info));
                boolean casPay = CAS_PAYBILL.equals(info.getEntity());
                List<ErRefundEntryInfo> entries = new ArrayList<>(info.getEntryInfos().size());
                for (RefundEntryInfo entryInfo : info.getEntryInfos()) {
                    entries.add(new ErRefundEntryInfo(entryInfo, casPay, info.getRefundId()));
                }
                writeBackBill(operateName, info.getEntity(), info.getBillId(), getIdMap(single), entries, errors,
                        writeBackReimburseList);
            }
        }
        afterOperate(writeBackReimburseList);
        return getOperationResult(errors.isEmpty(), errors);
    }

    @Override
    protected OperationResult writeBack(List<?> bills, String operateName) {
        Map<String, Object> errors = new HashMap<>(16);
        Set<ReimburseWriteTravelOrder> writeBackReimburseList = new HashSet<>(16);
        for (Object obj : bills) {
            DynamicObject bill = (DynamicObject) obj;
            String entity = bill.getDynamicObjectType().getName();
            Long billId = (Long) bill.getPkValue();
            Map<String, HashSet<Long>> sourceIds = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{billId});
            // 付款单分录转为反写服务读取的Map，代发单分录原样传递
            Collection<?> entries = CAS_PAYBILL.equals(entity) ? getPayBillEntries(bill)
                    : bill.getDynamicObjectCollection("entry");
            writeBackBill(operateName, entity, billId, sourceIds, entries, errors, writeBackReimburseList);
        }
        afterOperate(writeBackReimburseList);
        return getOperationResult(errors.isEmpty(), errors);
    }

    /**
     * Logs the request and translates the operate value.
     */
    private String logRequest(String operate, String entity, Object param) {
        String operateName = getCasOpration(operate);
        log.info("出纳集成，operate：{}，operateName：{}，billtype：{}", operate, operateName, entity);
        saveWriteBackLog(operateName, entity, param);
        return operateName;
    }

    /**
     * Writes one cashier bill back to its sources, per source entity that has a write-back service.
     * A failure is recorded for the bill; the records queued on the thread are saved afterwards.
     */
    private void writeBackBill(String operateName, String entity, Long billId, Map<String, ? extends Set<Long>> sourceIds,
            Collection<?> entries, Map<String, Object> errors, Set<ReimburseWriteTravelOrder> writeBackReimburseList) {
        PayTargeBillType targeBillType = CAS_PAYBILL.equals(entity) ? PayTargeBillType.CAS_PAYBILL
                : PayTargeBillType.CAS_AGENTPAYBILL;
        try {
            for (String srcEntity : sourceIds.keySet()) {
                AbstractWriteBackServcie service = getWriteBackService(srcEntity);
                if (service == null) {
                    log.info("出纳集成，源单{}无反写服务，跳过", srcEntity);
                    continue;
                }
                DynamicObject[] sourceBills = BusinessDataServiceHelper.load(srcEntity, service.getSelectFileds(),
                        new QFilter[]{new QFilter("id", "in", sourceIds.get(srcEntity))});
                service.setOperateName(operateName);
                service.setSrcEntityName(srcEntity);
                boolean valid = service.getValidateResult(sourceBills, entries, billId);
                saveWriteBackResult(valid, service, sourceBills, errors, targeBillType, billId);
                // 已保存的差旅报销单，之后反写商旅订单报销状态
                if (valid && !TripReimWriteBackOrderUtil.onlyValidate(operateName)
                        && ErEntityTypeUtils.isTripReimburseBill(srcEntity)) {
                    for (DynamicObject sourceBill : sourceBills) {
                        ReimburseWriteTravelOrder travelOrder = new ReimburseWriteTravelOrder(srcEntity,
                                sourceBill.getPkValue(), sourceBill.getString("billstatus"), sourceBill);
                        writeBackReimburseList.add(travelOrder);
                    }
                }
            }
            List<DynamicObject> records = ERCASRECORDSTHREADLOCAL.get();
            if (records != null && !records.isEmpty()) {
                saveErcasRecord(operateName, entity, billId, records);
            }
        } catch (Exception e) {
            log.error("出纳集成，反写失败，目标单：{}", billId, e);
            errors.put(String.valueOf(billId), printStack(e));
        } finally {
            ERCASRECORDSTHREADLOCAL.remove();
        }
    }

    /**
     * The write-back service of a source entity, null when it has none.
     */
    private AbstractWriteBackServcie getWriteBackService(String srcEntity) {
        if (ErEntityTypeUtils.isCheckingpayBill(srcEntity)) {
            return new ErCheckingpaybillWriteBackService();
        }
        return null;
    }

    /**
     * 付款单分录：targetentrypk, sourceentrypk, amount and the bill's paydate (left out when the bill
     * has none, so the reader's default applies).
     */
    private List<Map<String, Object>> getPayBillEntries(DynamicObject bill) {
        List<Map<String, Object>> entries = new ArrayList<>();
        Object paydate = bill.get("paydate");
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            HashMap<String, Object> map = new HashMap<>(8);
            map.put("targetentrypk", (Long) entry.getPkValue());
            map.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
            map.put("amount", entry.getBigDecimal("e_actamt"));
            if (paydate != null) {
                map.put("paydate", paydate);
            }
            entries.add(map);
        }
        return entries;
    }
}
