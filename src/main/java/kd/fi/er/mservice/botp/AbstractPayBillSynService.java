/*
 * Base class for services that write cashier payment results back to expense and travel bills. It
 * maps CasWriteBackOperateEnum values to operation names and turns per-bill error maps into an
 * OperationResult. It saves write-back results and runs the write-back service's hooks around that
 * save, logging each step asynchronously to er_caswblog. It records er_caswriteback entries and
 * invalidates the stored entries of the reverse operation. It also updates reimbursement status on
 * travel orders and sends applier messages. Subclasses supply writeBack. The inherited
 * eventual-consistency execute entry point is refused.
 */
package kd.fi.er.mservice.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.bill.BusinessBillSynService;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

public abstract class AbstractPayBillSynService extends EventualConsistencyService implements BusinessBillSynService {
    protected static final String OPERATE = "operate";

    protected static final String SOURCEPK = "sourcepk";

    protected static final String TARGETPK = "targetpk";

    /**
     * Because this ThreadLocal is public and static, each thread has one slot that every subclass
     * and outside caller share.
     */
    public static ThreadLocal<List<DynamicObject>> ERCASRECORDSTHREADLOCAL = new ThreadLocal<List<DynamicObject>>();

    private static Log log = LogFactory.getLog(AbstractPayBillSynService.class);

    /**
     * Translates a write-back operation enum into the operation name used throughout this class.
     * For example, PAY gives "payOrSync" and CANCELPAYVALIDATE gives "cancelPayValidate". A null
     * enum, or any constant not listed, falls through and returns null.
     */
    protected  String getCasOpration(CasWriteBackOperateEnum operateEnum){
        String result = null;
        if(operateEnum != null){
            switch (operateEnum){
                case PAY:
                    result = "payOrSync";
                    break;
                case CANCELPAY:
                    result = "cancelPay";
                    break;
                case REFUND:
                    result = "refund";
                    break;
                case REFUNDVALIDATE:
                    result = "refundValidate";
                    break;
                case RENOTE:
                    result = "renote";
                    break;
                case RENOTEVALIDATE:
                    result = "renoteValidate";
                    break;
                case PAYVALIDATE:
                    result = "payValidate";
                    break;
                case CANCELPAYVALIDATE:
                    result = "cancelPayValidate";
                    break;
                case CANCELREFUND:
                    result = "cancelRefund";
                    break;
                case CANCELREFUNDVALIDATE:
                    result = "cancelRefundValidate";
                    break;
                case CANCELRENOTE:
                    result = "cancelRenote";
                    break;
                case CANCELRENOTEVALIDATE:
                    result = "cancelRenoteValidate";
                    break;
                case CHARGEBACK:
                    result = "chargeback";
                    break;
            }

        }
        return result;
    }


    protected  String getCasOpration(String operate){
        // The raw value is first resolved to an enum, so the result is null whenever that lookup
        // yields null.
        CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operate);
        return getCasOpration(operateEnum);

    }

    /**
     * 增加其他业务实现的操作
     *
     * @param bills
     * @param operateName
     * @return 操作结果
     */
    protected abstract OperationResult writeBack(List<?> bills, String operateName);

    /**
     * @param isSuccess 操作结果
     * @param errCollection 错误集合
     * @return kd.bos.entity.operate.result.OperationResult
     */
    protected OperationResult getOperationResult(boolean isSuccess, Map<String, Object> errCollection) {
        // On success, or when the error map is empty, the validate collection stays empty.
        // Otherwise it holds one ValidateResult with one error entry per map entry.
        ValidateResultCollection validateResults = new ValidateResultCollection();
        // Every key must read as a long because it becomes the error's primary key. A key such as
        // "abc" makes Long.valueOf throw NumberFormatException.
        if (!isSuccess && errCollection.size() > 0) {
            Iterator iterator = errCollection.entrySet().iterator();
            ValidateResult validateResult = new ValidateResult();
            List<OperateErrorInfo> operateErrors = new ArrayList<>(2);
            String firstError = "";
            while (iterator.hasNext()) {
                Map.Entry  errEntry  = (Map.Entry) iterator.next();
                // The first non-empty value met while iterating becomes the summary message, so
                // the map's iteration order decides which error is shown first.
                if(StringUtils.isEmpty(firstError)){
                    firstError = String.valueOf(errEntry.getValue());
                }
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setPkValue(Long.valueOf(String.valueOf( errEntry.getKey())));
                operateErrorInfo.setTitle(ResManager.loadKDString("失败", "AbstractPayBillSynService_0", "fi-er-mservice", new Object[0]));
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.valueOf( errEntry.getValue()));
                operateErrors.add(operateErrorInfo);
            }

            validateResult.setAllErrorInfo(operateErrors);
            validateResult.setSuccess(isSuccess);
            validateResult.setMessage(firstError);
            // The single ValidateResult is registered under an empty key.
            validateResults.addValidateError("", validateResult);
        }
        OperationResult operationResult = new OperationResult();
        operationResult.setValidateResult(validateResults);
        operationResult.setSuccess(isSuccess);

        return operationResult;
    }

    /**
     * 标准单据保存反写结果（报销单等）
     * @param isSynWriteBack
     * @param synBackService
     * @param sourceBills
     * @param errorCodeCollection
     * @param targeBillType
     * @param targetPk
     */
    protected final void saveWriteBackResult(boolean isSynWriteBack, AbstractWriteBackServcie synBackService,
        DynamicObject[] sourceBills, Map<String, Object> errorCodeCollection, PayTargeBillType targeBillType,
        Object targetPk) {

        //根据是否下游单据是否全部生成下游付款业务单据,判断源单是否需要反写结果
        log.info("出纳集成，isSynWriteBack： {}, operateName: {}", isSynWriteBack, synBackService.getOperateName());
        // Bills are written back only when the caller reports that all downstream bills exist and
        // the operation is not validate-only. Validate-only runs leave the source bills untouched.
        if (isSynWriteBack && !TripReimWriteBackOrderUtil.onlyValidate(synBackService.getOperateName())) {
            log.info("出纳集成,符合反写条件，保存反写结果->条件:"+isSynWriteBack);
            //保存反写结果
            synBackService.beforeSaveWriteBackResult(sourceBills);
            // modifytime is stamped before either save path, so saved bills carry the write-back
            // time.
            Arrays.stream(sourceBills).forEach(e -> e.set("modifytime",new Date()));
            // When the write-back service takes over saving, this base save and its SAVE log entry
            // are skipped, and only afterSaveWriteBackResult runs.
            if(!synBackService.needOverrideAfterSaveWriteBackResult()){
                log.info("出纳集成,执行save操作前");
                SaveServiceHelper.save(sourceBills);
                // The log uses sourceBills[0] as its source id, so the array must hold at least
                // one bill.
                PayLogBo logBo =   PayLogBo.build().traceId(RequestContext.get().getTraceId())
                        .sourceId(sourceBills[0].getPkValue())
                        .targetId(targetPk).op(synBackService.getOperateName())
                        .payTargeBillType(targeBillType)
                        .setp(PayLogEnum.SAVE)
                        .msg(Boolean.TRUE.toString());
                writeLog(logBo);
                log.info("出纳集成,执行save操作后");
            }
            log.info("出纳集成,执行afterSaveWriteBackResult操作前");
            String msg = "";
            // The exception is rethrown after its message is captured. The finally block therefore
            // logs an INVOKE step on both outcomes, carrying either that message or "true".
            try {
                synBackService.afterSaveWriteBackResult(sourceBills);
            }catch (Exception e){
                msg = e.getMessage();
                throw e;
            }finally {
                PayLogBo logBo =   PayLogBo.build().traceId(RequestContext.get().getTraceId())
                        .sourceId(sourceBills[0].getPkValue())
                        .targetId(targetPk).op(synBackService.getOperateName())
                        .payTargeBillType(targeBillType)
                        .setp(PayLogEnum.INVOKE)
                        .msg(StringUtils.isNotEmpty(msg) ? msg : Boolean.TRUE.toString());
                writeLog(logBo);
            }

            log.info("出纳集成,执行afterSaveWriteBackResult操作后");
        } else if (!isSynWriteBack && synBackService.getErrorCollection() != null) {
            log.info("出纳集成，最终反写未入库");
            errorCodeCollection.putAll(synBackService.getErrorCollection());
        }
        log.info("出纳集成,输出全部错误信息： {}",SerializationUtils.toJsonString(synBackService.getErrorCollection()));
    }

    /**
     * 当前是否为仅校验操作
     * @param operateName
     * @return
     */
    private boolean isOnlyValidate(String operateName){
        boolean isOnlyValidate = false;
        CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
        if(CasWriteBackOperateEnum.CANCELPAYVALIDATE == operateEnum
                || CasWriteBackOperateEnum.PAYVALIDATE == operateEnum ){
            isOnlyValidate = true;
        }
        return isOnlyValidate;
    }

    /**
     * 出纳集成，记录操作日志
     */
    void saveWriteBackLog(String operatetype,String  targetBillType, Object param){
        //记录日志
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("er_caswriteback_log");
        DynamicObject object = new DynamicObject(dynamicObjectType);
        object.set("operatetype",operatetype);
        object.set("billtype",targetBillType);
        object.set("createtime",new Date());
        String paramJson = SerializationUtils.toJsonString(param);
        // requestparam keeps only the first 20 characters of the JSON, while requestparam_tag
        // keeps the whole text.
        object.set("requestparam",paramJson.substring(0,Math.min(20, paramJson.length())));
        object.set("requestparam_tag",paramJson);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }



    public static void writeLog(PayLogBo payLogBo) {
        writeLog(Collections.singletonList(payLogBo));

    }

    public static void writeLog(List<PayLogBo> payLogBos) {
        // The user name is read from the calling thread's RequestContext before the work is handed
        // to another thread.
        payLogBos.stream().forEach(m -> m.username(RequestContext.get().getUserName()));
        // The rows are built and inserted through LogORM as an ER_LOG_TASK on another thread, so
        // the caller does not wait for the insert. The request context is passed along with the
        // task.
        ThreadService.execute(() -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("er_caswblog");
            List<DynamicObject> dyns = new ArrayList<>(payLogBos.size());
            for (PayLogBo payLogBo : payLogBos) {
                DynamicObject d = new DynamicObject(type);
                d.set("username", payLogBo.getUsername());
                d.set("opname", payLogBo.getOp());
                // msg keeps at most the first 20 characters; a 25-character message stores its
                // first 20. msg_tag always gets the full text.
                d.set("msg", payLogBo.getMsg().substring(0, Math.min(20, payLogBo.getMsg().length())));
                d.set("msg_tag", payLogBo.getMsg());
                d.set("opdate", payLogBo.getTime());
                d.set("traceid", payLogBo.getTraceId());
                d.set("targetid", payLogBo.getTargetId());
                d.set("sourceid", payLogBo.getSourceId());
                d.set("targebilltype", payLogBo.getPayTargeBillType().getCode());
                d.set("setp", payLogBo.getSetp().getCode());
                dyns.add(d);
            }
            LogORM logORM = LogORM.create();
            logORM.insert(dyns);
        },TaskType.ER_LOG_TASK, RequestContext.get());
    }

    /**
     * The result is the exception message followed by one CRLF-ended line per stack frame. Each
     * line joins the class name, method name and line number with no separator.
     */
    protected String printStack(Exception ex){
        StringBuilder sb = new StringBuilder();
        sb.append(ex.getMessage()).append("\r\n");
        StackTraceElement[] stackTraceElements = ex.getStackTrace();
        int size = stackTraceElements.length;
        for (int m = 0; m < size; m++) {
            StackTraceElement s = stackTraceElements[m];
            sb.append(s.getClassName()).append(s.getMethodName()).
                    append(s.getLineNumber()).append("\r\n");

        }
        return sb.toString();
    }

    /**
     * 反写操作
     * @param writeBackReimburseList
     */
    void afterOperate(Set<ReimburseWriteTravelOrder> writeBackReimburseList){
        if(writeBackReimburseList.size() == 0){
            return;
        }
        //反写报销状态
        for(ReimburseWriteTravelOrder travelOrder : writeBackReimburseList){
            // A bill in status "G" sets reimbursement status "C" on its travel order; any other
            // status sets "B".
            TripReimWriteBackOrderUtil.reimburseStatus(travelOrder.getEntityId(),travelOrder.getId(),
                    "G".equals(travelOrder.getBillStatus()) ? "C" : "B");
        }
        // Bills are grouped by entity type name, and that name is passed as the entity key when
        // messaging.
        Map<String, List<DynamicObject>> bilMap = writeBackReimburseList.stream().map(m -> m.getBill())
                .collect(Collectors.groupingBy(m -> m.getDynamicObjectType().getName()));
        for (Map.Entry<String, List<DynamicObject>> entry : bilMap.entrySet()) {
            List<DynamicObject> list  = entry.getValue();
            for (DynamicObject sourceBill : list) {
                DynamicProperty property = sourceBill.getDynamicObjectType().getProperty("billstatus");
                // Only bills whose type has a billstatus property and whose status equals G,
                // ignoring case, trigger an "er_cas_pay" message to the "applier".
                if(property != null  && sourceBill.getString("billstatus").equalsIgnoreCase(ErBillStatusEnum.G.toString())){
                    ErMessageServiceHelper.sendMessage(new DynamicObject[]{sourceBill}, entry.getKey(),
                            "applier","er_cas_pay");
                }

            }
        }
    }



    Map<String, Set<Long>> getIdMap(RefundRenoteOrCancelParam param) {
        // Collects source primary keys per source entity across every refund pay info, entry and
        // source info, and the set removes duplicates. For example, sources (A,1), (A,1) and (B,2)
        // give {A=[1], B=[2]}.
        Map<String, Set<Long>> sourceIds = new HashMap<>(16);
        param.getRefundPayInfos().stream().forEach(m
            -> m.getEntryInfos().forEach(n
            -> n.getSourceInfos().stream().forEach(x -> {
            Set<Long>  set = sourceIds.get(x.getSourceEntity());
            if(set == null){
                set = new HashSet<>(16);
                sourceIds.put(x.getSourceEntity(),set);
            }
            set.add(x.getSourcePk());
        })));
        return sourceIds;
    }

    @Override
    public DtxResponse execute(Object input, Object context) {
        // Always throws, so this class never serves the eventual-consistency execute call.
        throw new KDBizException("unsupported operation");
    }


    void saveErcasRecord(String operateName, String targetBillType, Object targetId, List<DynamicObject> records) {
        //当前操作对应的反向操作，其有效记录需置为失效
        String matchOperate = "";
        // Each pay, renote and refund operation is paired with its reverse. Any other operation,
        // including the validate ones, leaves matchOperate empty.
        if ("payOrSync".equals(operateName)) {
            matchOperate = "cancelPay";
        } else if ("cancelPay".equals(operateName)) {
            matchOperate = "payOrSync";
        } else if ("renote".equals(operateName)) {
            matchOperate = "cancelRenote";
        } else if ("cancelRenote".equals(operateName)) {
            matchOperate = "renote";
        } else if ("refund".equals(operateName)) {
            matchOperate = "cancelRefund";
        } else if ("cancelRefund".equals(operateName)) {
            matchOperate = "refund";
        }
        String finalMatchOperate = matchOperate;
        // Loads, from the cache, only the currently valid records (valid "1") of this target bill
        // and bill type.
        QFilter[] qFilters = new QFilter[] {new QFilter("targetbillid","=",targetId)
                ,new QFilter("billtype","=",targetBillType),new QFilter("valid","=","1")};
        Map<Object, DynamicObject> map =
                BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("er_caswriteback"), qFilters);
        DynamicObject[] dynsFromSys = null;
        if (map != null) {
            dynsFromSys = map.values().toArray(new DynamicObject[0]);
        }
        List<DynamicObject> updates = new ArrayList<>(records.size());
        for (DynamicObject obj : records) {
            // For each new record, the first stored record of the reverse operation with the same
            // targetentryid and recid is taken. Both it and the new record become invalid (valid
            // "0"), so a pay followed by its cancel leaves neither one active.
            DynamicObject o = Arrays.stream(dynsFromSys)
                    .filter(m -> finalMatchOperate.equals(m.getString("operatetype"))
                        && Objects.equals(obj.getLong("targetentryid"), m.getLong("targetentryid"))
                        && Objects.equals(obj.getLong("recid"), m.getLong("recid"))
                    ).findFirst().orElse(null);
            if (o != null) {
                o.set("valid", "0");
                obj.set("valid", "0");
                updates.add(o);
            }
        }
        try {
            //分批保存
            final int batch = 3000;
            // Ceiling division splits saving into batches of 3000. For example, 7000 records give
            // 3 batches: 0-3000, 3000-6000 and 6000-7000.
            int size = (records.size() + batch - 1) / batch;
            for (int i = 0; i < size; i++) {
                int from = i * batch;
                int to = batch * (i + 1);
                to = to > records.size() ? records.size() : to;
                SaveServiceHelper.save(records.subList(from, to).toArray(new DynamicObject[0]));
            }
            size = (updates.size() + batch - 1) / batch;
            for (int i = 0; i < size; i++) {
                int from = i * batch;
                int to = batch * (i + 1);
                to = to > updates.size() ? updates.size() : to;
                // The invalidated stored records go through update rather than save, using the
                // same batch size.
                SaveServiceHelper.update(updates.subList(from, to).toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // Any save or update failure is logged as a warning and rethrown, so the caller
            // reports it. Batches after the failing one are not attempted.
            log.warn(e.getMessage(), e);
            throw e;
        }
    }
}
