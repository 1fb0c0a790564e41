/*
 * Abstract base for services that write payment, refund and re-note results from cash payment
 * bills (cas_paybill) and agent payment bills (cas_agentpaybill) back into source bills.
 * getValidateResult sorts the target entries by ascending amount and then calls the subclass's
 * writeBack for each pairing of entry and source bill, stopping at the first failure. Failures are
 * kept per target bill id in errorCollection. Repeat write-backs are guarded by er_caswriteback
 * records: checkCanWriteBack looks for a valid record of the current operation, and
 * saveWriteBackRecord stores a new record and invalidates the record of the opposite operation.
 * setOperateName must be called before sorting or record keeping, because both read operateName.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.mservice.botp.AgentpayBillSyncServiceImpl;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

/**
 * 单据反写抽象类
 **/
public abstract class AbstractWriteBackServcie {
    /**
     * One logger is shared by every subclass instance.
     */
    private static Log logger = LogFactory.getLog(AbstractWriteBackServcie.class);
    // 反写转换操作：例如支付成功/取消支付成功等
    private String operateName;

    // 源单据类型
    private String srcEntityName;

    // 反写业务错误信息：key-targetbillid
    private Map<String,Object> errorCollection;

    /**
     * Protected field keys that subclasses read from the bills.
     */
    protected static final String SOURCEPK = "sourcepk";
    protected static final String SOURCEBILLID = "sourcebillid";
    // 单据是否成功，0：未成功、1：成功
    protected static final String ISSUCCESS_AGENT = "e_issuccess";

    protected static final String ISSUCCESS =  "issuccess";
    /**
     * Operation names stored in er_caswriteback.operatetype. unvalid pairs payOrSync/cancelPay,
     * renote/cancelRenote and refund/cancelRefund as opposites.
     */
    public static final String operate_payOrSync = "payOrSync";
    public static final String operate_cancelPay = "cancelPay";
    public static final String operate_payValidate = "payValidate";
    public static final String operate_cancelPayValidate = "cancelPayValidate";
    public static final String operate_renote = "renote";
    public static final String operate_renoteValidate = "renoteValidate";

    public static final String operate_refund = "refund";
    public static final String operate_refundValidate = "refundValidate";

    protected static final String IS_REFUND = "e_isrefund";
    public static final String operate_cancelRefund = "cancelRefund";
    public static final String operate_cancelRefundValidate = "cancelRefundValidate";

    public static final String operate_cancelRenote = "cancelRenote";
    public static final String operate_cancelRnoteValidate = "cancelRenoteValidate";

    public static final String operate_chargeback = "chargeback";


    /**
     * These are the only two values getBillType returns. They are also stored as billtype in
     * write-back records.
     */
    protected static final String casPayBill = "cas_paybill";
    protected static final String casAgentPayBill = "cas_agentpaybill";

    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String entryName) {
        this.srcEntityName = entryName;
    }

    /**
     * The map is created on first use, so getErrorCollection returns null until an error is added.
     * A second error for the same id is joined with ";". For example, "e1" and then "e2" are
     * stored as "e1;e2".
     */
    protected void addErrorCode(String targetBillId, Object errorCode) {
        if (this.errorCollection == null) {
            this.errorCollection = new HashMap<>();
        }
        // 相同id追加
        errorCode = this.errorCollection.get(targetBillId)==null?errorCode:this.errorCollection.get(targetBillId)+";"+errorCode;
        this.errorCollection.put(targetBillId, errorCode);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String,Object> getErrorCollection() {
        return errorCollection;
    }

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    /**
     * 反写
     * @param sourceBills 源单（上游单据）
     * @param tarBillEntryCollction 目标单（下游单据）需要被反写的分录
     * @param targetBillId 目标单据id
     */
    public boolean getValidateResult(DynamicObject[] sourceBills, Collection tarBillEntryCollction,Object targetBillId) {
        // sourceBills and the collection must be non-null. An empty one records error _0 for the
        // target bill and returns false before any write-back runs.
        if(sourceBills.length <= 0 || tarBillEntryCollction.size() <= 0){
            this.addErrorCode(String.valueOf(targetBillId),ResManager.loadKDString("未找到源单，或传递参数对应的下游分录不正确。", "AbstractWriteBackServcie_0", "fi-er-mservice", new Object[0]));
            return false;
        }
        // This check comes before the List branch, so a DynamicObjectCollection always takes this
        // path, which has no source-entry matching.
        if(tarBillEntryCollction instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection)tarBillEntryCollction).sort(new ComparatorByAmount());
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) tarBillEntryCollction;
            Iterator iterator = dynamicObjectCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject tarBillEntry = (DynamicObject) iterator.next();
                for (DynamicObject sourceBill : sourceBills) {
                    // Every entry is paired with every source bill. The first false return stops
                    // everything, but write-backs already done on earlier pairs are not reverted
                    // here.
                    if (!writeBack(sourceBill, tarBillEntry, targetBillId))
                        return false;
                }
            }
            return true;
        } else if(tarBillEntryCollction instanceof List){
            ((List)tarBillEntryCollction).sort(new ComparatorByAmount());
            // Reset for each entry. It becomes true only when a source bill's pk equals the
            // entry's source entry id.
            boolean mathEntityId;
            for (Iterator iterator = tarBillEntryCollction.iterator(); iterator.hasNext(); ) {
                mathEntityId = false;
                Object tarBillEntry = iterator.next();
                for (DynamicObject sourceBill : sourceBills) {
                    // For a checking-pay source written back to cas_paybill, only the source bill
                    // referenced by the entry is written. Each kind of entry keeps that reference
                    // in a different place: the "sourceentryid" field, the first pk of the first
                    // source info, or the map key "sourceentrypk".
                    if(ErEntityTypeUtils.isCheckingpayBill(this.srcEntityName) && "cas_paybill".equals(getBillType(tarBillEntry))){
                        Object srcEntryMapPkId = null;
                        if(tarBillEntry instanceof DynamicObject){
                            srcEntryMapPkId = ((DynamicObject) tarBillEntry).get("sourceentryid");
                        } else if(tarBillEntry instanceof ErRefundEntryInfo){
                            srcEntryMapPkId = ((ErRefundEntryInfo) tarBillEntry).getRefundEntryInfo().getSourceInfos().get(0).getSourceEntryPks().toArray()[0];
                        } else {
                            srcEntryMapPkId = ((Map) tarBillEntry).get("sourceentrypk");
                        }

                        if (Objects.equals(srcEntryMapPkId,sourceBill.getPkValue())) {
                            mathEntityId = true;
                        } else {
                            // A source bill that does not match is skipped without calling
                            // writeBack.
                            continue;
                        }

                    }
                    if (!writeBack(sourceBill, tarBillEntry, targetBillId))
                        return false;
                }
                // Once a checking-pay entry matched a source bill, the method returns true without
                // visiting the remaining entries. With sorted entries [A, B], if A matches then B
                // is never written back.
                if(ErEntityTypeUtils.isCheckingpayBill(this.srcEntityName) && "cas_paybill".equals(getBillType(tarBillEntry)) && mathEntityId){
                    logger.info("商旅付款申请单反写结束");
                    return true;
                }
            }
            return true;
        } else{
            // Collection types other than DynamicObjectCollection or List are rejected with error
            // _1.
            this.addErrorCode(String.valueOf(targetBillId),ResManager.loadKDString("参数解析不正确。", "AbstractWriteBackServcie_1", "fi-er-mservice", new Object[0]));
            return false;
        }
    }

    /**
     * Returning false aborts getValidateResult for the whole target bill.
     */
    protected abstract boolean writeBack(DynamicObject sourceBill,Object tarBillEntryInfo,Object targetBillId);

    /**
     * Implemented by each subclass. This class never calls it.
     */
    public abstract String getSelectFileds();

    // 保存单据前业务处理
    public void beforeSaveWriteBackResult(DynamicObject[] sourceBills) {
    }

    // 保存单据后业务处理
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
    }

    /**
     * 按金额升序排序
     */
    class ComparatorByAmount implements Comparator {
        /**
         * A Map entry is compared on "amount" and a DynamicObject on "e_amount". Both arguments
         * are assumed to be the same kind as o1.
         */
        @Override
        public int compare(Object o1, Object o2) {
            // Any other element type, such as ErRefundEntryInfo, leaves both values null and
            // compares as equal.
            BigDecimal b1 = null, b2 = null;
            if(o1 instanceof Map){
                b1 = (BigDecimal)((Map) o1).get("amount");
                b2 = (BigDecimal)((Map) o2).get("amount");
            } else if(o1 instanceof DynamicObject){
                b1 = ((DynamicObject) o1).getBigDecimal("e_amount");
                b2 = ((DynamicObject) o2).getBigDecimal("e_amount");
            }
            // A missing amount on either side makes the pair compare as equal instead of throwing.
            if(b1==null || b2==null) return 0;
            // Both branches sort ascending, so the order never depends on the operation.
            // operateName must be non-null here, or a NullPointerException is thrown once both
            // amounts are present.
            if(AbstractWriteBackServcie.this.operateName.equals(operate_payOrSync) || AbstractWriteBackServcie.this.operateName.equals(operate_payValidate))
                return b1.compareTo(b2);
            else
                return b1.compareTo(b2);
        }
    }

    /**
     * 追加反写记录-单体
     */
    void saveWriteBackRecord(String targetBillType, Long targetBillId, Long entryId,Long recid){
        // Valid records are loaded before the new record is saved, so the result cannot contain
        // the new record.
        DynamicObject[] o = this.getIdempotent(targetBillType,targetBillId,entryId,recid);
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("er_caswriteback");
        DynamicObject d = new DynamicObject(dynamicObjectType);
        d.set("operatetype",this.getOperateName());
        d.set("billtype",targetBillType);
        d.set("targetbillid",targetBillId);
        d.set("targetentryid",entryId);
        d.set("recid",recid);
        d.set("createtime",new Date());
        logger.info("operatetype : {}, billtype:  {}, targetbillid:  {}, targetentryid:  {}, recid: {}",this.getOperateName(),targetBillType,targetBillId,entryId,recid);
        // The record is persisted immediately, unlike in addWriteBackRecord.
        //save的记录行
        DynamicObject[] n = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{d});
        // Example: for cancelPay, an existing valid payOrSync record for the same bill, entry and
        // recid is set invalid together with the new record. A later payOrSync then finds no valid
        // record and passes checkCanWriteBack again.
        unvalid(o, n[0]);

    }

    /**
     * 仅追加
     * @param targetBillType 下游单据类型
     * @param targetBillId 下游单据id
     * @param entryId 下游单据分录id
     * @param recid 上游单据分录id
     */
    void addWriteBackRecord(String targetBillType, Long targetBillId, Long entryId,Long recid, int size){
        // Builds the same record as saveWriteBackRecord, but does no idempotency lookup,
        // invalidation or save.
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("er_caswriteback");
        DynamicObject d = new DynamicObject(dynamicObjectType);
        d.set("operatetype",this.getOperateName());
        d.set("billtype",targetBillType);
        d.set("targetbillid",targetBillId);
        d.set("targetentryid",entryId);
        d.set("recid",recid);
        d.set("createtime",new Date());
        logger.info("operatetype : {}, billtype:  {}, targetbillid:  {}, targetentryid:  {}, recid: {}",this.getOperateName(),targetBillType,targetBillId,entryId,recid);
        // The record is queued on a per-thread list held by AgentpayBillSyncServiceImpl. size is
        // only the initial capacity when this thread has no list yet.
        List<DynamicObject> records = AgentpayBillSyncServiceImpl.ERCASRECORDSTHREADLOCAL.get();
        if(records == null){
            records = new ArrayList<>(size);
            AgentpayBillSyncServiceImpl.ERCASRECORDSTHREADLOCAL.set(records);
        }
        records.add(d);
    }

    /**
     * 幂等：判断是否可能重复反写
     * @param targetBillType 下游单据类型
     * @param targetBillId 下游单据id
     * @param entryId 下游单据分录id
     * @param recid 上游单据分录id
     * @return true 可写
     */
    boolean checkCanWriteBack(String targetBillType, Long targetBillId, Long entryId, Long recid){
        //反写前校验走这里
        if(TripReimWriteBackOrderUtil.onlyValidate(this.getOperateName())){
            // Validate-only operations never write back, so they skip the record lookup.
            return true;
        }
        DynamicObject[] o = this.getIdempotent(targetBillType,targetBillId,entryId,recid);
        // A null result, which happens only when the loaded map is null, means no earlier
        // write-back and allows it.
        if (null == o) {
            return true;
        } else {
            // A valid record of this same operation means the write-back was already done, so the
            // method returns false. Valid records of other operations do not block it.
            boolean match = Arrays.stream(o).anyMatch(m -> this.getOperateName().equals(m.getString("operatetype")));
            if (match){
                return false;
            } else {
                logger.error(String.format("operatetype: %s, targetbillid: %s, targetentryid: %s ,recid: %s, 已反写",this.getOperateName(), targetBillId, entryId, recid));
                return true;
            }
        }
    }

    /**
     * 获取反写记录
     * @param targetBillType 下游单据类型
     * @param targetBillId 下游单据id
     * @param entryId 下游单据分录id
     * @param recid 上游单据分录id
     */
    private DynamicObject[] getIdempotent(String targetBillType, Long targetBillId, Long entryId, Long recid) {
        // All five conditions must hold. Only records whose valid flag is "1" count, so records
        // marked invalid by unvalid are ignored.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("targetbillid", "=", targetBillId),
                new QFilter("targetentryid", "=", entryId),
                new QFilter("billtype", "=", targetBillType),
                new QFilter("recid", "=", recid),
                new QFilter("valid", "=", "1")//指定为有效的
        };
        Map map = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("er_caswriteback"), qFilters);
        DynamicObject[] o = null;
        if (null != map) {
            // An empty map gives an empty array, not null. checkCanWriteBack then finds no match
            // and allows the write-back.
            o = (DynamicObject[]) map.values().toArray(new DynamicObject[0]);
        }
        return o;
    }

    /**
     * A DynamicObject entry is always treated as an agent payment bill entry. An ErRefundEntryInfo
     * uses its isCasPay flag. Anything else, such as a Map, counts as a payment bill entry.
     */
    String getBillType(Object tarBillEntryInfo){
        if(tarBillEntryInfo instanceof DynamicObject)
            return casAgentPayBill;
        else if(tarBillEntryInfo instanceof ErRefundEntryInfo) {
            return ((ErRefundEntryInfo)tarBillEntryInfo).isCasPay()?casPayBill:casAgentPayBill;
        } else
            return casPayBill;
    }

    /**
     * Maps getBillType onto the enum. Any value other than casPayBill becomes CAS_AGENTPAYBILL.
     */
    PayTargeBillType getBillTypeEnum(Object tarBillEntryInfo){
        if(casPayBill.equals(getBillType(tarBillEntryInfo)))
            return PayTargeBillType.CAS_PAYBILL;
        else
            return PayTargeBillType.CAS_AGENTPAYBILL;
    }

    /**
     * Each entry kind supplies the target entry pk from a different place. A Map must hold a Long
     * under "targetentrypk", or the cast fails.
     */
    Long getEntryId(Object tarBillEntryInfo){
        if(tarBillEntryInfo instanceof DynamicObject)
            return (Long)(((DynamicObject)tarBillEntryInfo).getPkValue());
        else if(tarBillEntryInfo instanceof ErRefundEntryInfo)
            return ((ErRefundEntryInfo)tarBillEntryInfo).getRefundEntryInfo().getTargetEntryPk();
        else
            return (Long)((Map)tarBillEntryInfo).get("targetentrypk");
    }

    /**
     * Only refund entries carry a recid. All other entries use 0, so their records match one
     * another on recid.
     */
    Long getRecId(Object tarBillEntryInfo){
        if(tarBillEntryInfo instanceof ErRefundEntryInfo)
            return ((ErRefundEntryInfo)tarBillEntryInfo).getRecId();
        else
            return 0L;
    }

    /**
     * 在付款后，是否复写afterSaveWriteBackResult方法写单据状态,默认不复写
     */
    public boolean needOverrideAfterSaveWriteBackResult() {
        // The default is false. Subclasses that write bill status in afterSaveWriteBackResult
        // override this to return true.
        return false;
    }

    private void unvalid(DynamicObject[] o, DynamicObject n) {
        // With nothing loaded, there is no opposite record to invalidate and the new record is
        // left as saved.
        if (null == o) {
            return;
        }
        // For operations without an opposite, such as the validate operations or chargeback,
        // matchOperate stays empty, so only a record with an empty operatetype could match.
        String matchOperate = "";
        if (operate_payOrSync.equals(this.getOperateName())) {
            matchOperate = operate_cancelPay;
        } else if (operate_cancelPay.equals(this.getOperateName())) {
            matchOperate = operate_payOrSync;
        } else if (operate_renote.equals(this.getOperateName())) {
            matchOperate = operate_cancelRenote;
        } else if (operate_cancelRenote.equals(this.getOperateName())) {
            matchOperate = operate_renote;
        } else if (operate_refund.equals(this.getOperateName())) {
            matchOperate = operate_cancelRefund;
        } else if (operate_cancelRefund.equals(this.getOperateName())) {
            matchOperate = operate_refund;
        }
        String finalMatchOperate = matchOperate;
        // Only the first matching record is invalidated, even if several valid ones exist.
        DynamicObject o0 = Arrays.stream(o).filter(m -> finalMatchOperate.equals(m.getString("operatetype"))).findFirst().orElse(null);
        if (o0 != null) {
            o0.set("valid", "0");
            n.set("valid", "0");
            // The old record and the new record are updated together in one call.
            SaveServiceHelper.update(new DynamicObject[]{o0, n});
        }


    }


}
