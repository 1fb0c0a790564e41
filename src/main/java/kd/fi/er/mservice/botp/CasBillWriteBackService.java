/*
 * Writes cashier receipt (cas_recbill) events back to the repayment bills (er_repaymentbill) they
 * came from, for the receivingrec (receive) and cancelrec (cancel receipt) operations passed in a
 * parameter map. The main execute finds source repayment bills through BOTP tracking, updates each
 * bill's status and its receipt entry tables, saves them, and records before/after snapshots as
 * PayLogBo entries that writeLog persists into er_caswblog. When tracking finds no source bill, it
 * falls back to the source ids stored on the first receipt entry, which covers pull-up receipts
 * marked by an e_sourcebillentryid of -1. The DtxResponse overload is the eventual-consistency
 * entry point and runs the same logic with sharding set to true, so clearing receipt link fields
 * is left to the coordinated service.
 */
package kd.fi.er.mservice.botp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.RepaymentAssociateUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.bill.ICasBillWriteBackService;

/**
 * 出纳提供： 收款单反写 CAS_RECBILL op（customparams）: 1、receivingrec 收款 2、cancelrec 收款撤销
 * 
 */
public class CasBillWriteBackService extends EventualConsistencyService implements ICasBillWriteBackService {

    private static Log logger = LogFactory.getLog(CasBillWriteBackService.class);

    /**
     * Entry for plain calls: shardingDatabase is false, so on cancel this method also clears
     * receipt source-link fields itself.
     */
    @Override
    public Map<String, Object> execute(Object param) {
        return this.execute(param, false);
    }

    /**
     * Expects param to be a Map holding billType, operate and dataEntities; any billType other
     * than cas_recbill only builds the input log entry, and writeLog is called only inside the
     * cas_recbill branch. Always returns null.
     */
    @Override
    public Map<String, Object> execute(Object param, boolean shardingDatabase) {
        Map<String, Object> map = (Map<String, Object>)param;
        logger.info("出纳集成,收款单反写还款单,cas_recbill>>>>>>>>>writeback , shardingDatabase : {}, map : {}", shardingDatabase, map.toString());
        // Collects every log entry for this call; all of them are written together in one batch
        // after the repayment bills are saved.
        List<PayLogBo> logBoslist = Lists.newArrayList();
        Object billType = map.get("billType");
        // The whole parameter map is serialized into the INPUT log entry so the raw request can be
        // traced by its trace id; source and target ids are blank because no bill is known yet.
        String json = SerializationUtils.toJsonString(param);
        PayLogBo logBo = PayLogBo.build();
        logBo.traceId(RequestContext.get().getTraceId());
        logBo.sourceId("");
        logBo.targetId("");
        logBo.op((String)billType);
        logBo.payTargeBillType(PayTargeBillType.CAS_RECBILL);
        logBo.setp(PayLogEnum.INPUT);
        logBo.msg(json);
        logBoslist.add(logBo);
        if ("cas_recbill".equals(billType)) {// 收款单
            String operate = (String)map.get("operate");// 操作
            DynamicObject[] dataEntities = (DynamicObject[])map.get("dataEntities");// 单据

            // Primary keys of the incoming receipts; a null dataEntities array gives an empty id
            // array, so the tracker finds nothing and the fallback branch below finds no entries
            // and changes nothing.
            Long[] recbillIds = dataEntities == null ? new Long[]{} : Stream.of(dataEntities).map(v -> (Long)v.getPkValue()).collect(Collectors.toList()).toArray(new Long[]{});
            Set<Long> allSourceBillPs = new HashSet<>();// 还款单id
            // Source ids come back grouped by key; all groups are merged into one set, so a
            // repayment bill linked from several receipts is loaded and updated once.
            Map<String, HashSet<Long>> findSourceBills = BFTrackerServiceHelper.findSourceBills("cas_recbill", recbillIds);
            findSourceBills.values().stream().forEach(v -> allSourceBillPs.addAll(v));

            if (!allSourceBillPs.isEmpty()) {
                // Loaded with the full er_repaymentbill type so the entry collections and amount
                // fields used below are available for saving.
                DynamicObjectType dt = MetadataServiceHelper.getDataEntityType("er_repaymentbill");
                DynamicObject[] repaymentbills = BusinessDataServiceHelper.load(allSourceBillPs.toArray(), dt);
                // 更新还款单字段
                List<DynamicObject> saveList = new ArrayList<>();
                for (DynamicObject repaymentbill : repaymentbills) {
                    // 本次还款金额，应还款金额
                    BigDecimal localamt = getRecAmount(((Long)repaymentbill.getPkValue()));
                    // The same incoming receipt array is used for every repayment bill;
                    // updateReceiveEntrys filters entries by e_sourcebillid so each bill picks up
                    // only the lines that point at it.
                    DynamicObject[] casRecbill = (DynamicObject[])map.get("dataEntities");
                    if ("receivingrec".equals(operate)) {
                        // 分账前日志
                        PayLogBo logBobefore = PayLogBo.build();
                        logBobefore.traceId(RequestContext.get().getTraceId());
                        logBobefore.sourceId(repaymentbill.getPkValue());
                        logBobefore.targetId("888");
                        logBobefore.op(operate);
                        logBobefore.payTargeBillType(PayTargeBillType.CAS_RECBILL);
                        logBobefore.setp(PayLogEnum.ASSIGN_BILL_BEFORE);
                        logBobefore.msg(formatAccentryLog(repaymentbill));
                        logBoslist.add(logBobefore);
                        // 操作状态
                        if (localamt.compareTo(repaymentbill.getBigDecimal("approveamount")) == 0 && !ErBillStatusEnum.G.toString().equals(repaymentbill.get("billstatus"))) {
                            repaymentbill.set("billstatus", ErBillStatusEnum.G.toString());
                        }
                        // 收款单列表
                        this.updateReceiveEntrys(repaymentbill, casRecbill, true);

                        // Bills are collected here and saved in one batch after the loop.
                        saveList.add(repaymentbill);
                        //分账后 增加日志
                        for (DynamicObject casRecbillobj : casRecbill) {
                            PayLogBo logBoafter = PayLogBo.build();
                            logBoafter.traceId(RequestContext.get().getTraceId());
                            logBoafter.sourceId(repaymentbill.getPkValue());
                            logBoafter.targetId(casRecbillobj.get("id"));
                            logBoafter.op("receivingrec");
                            logBoafter.payTargeBillType(PayTargeBillType.CAS_RECBILL);
                            logBoafter.setp(PayLogEnum.ASSIGN_BILL_AFTER);
                            logBoafter.msg(formatAccentryLog(repaymentbill));
                            logBoslist.add(logBoafter);
                        }
                    } else if ("cancelrec".equals(operate)) {
                        // 分账前日志
                        PayLogBo logBobefore = PayLogBo.build();
                        // Cancel path: the bill is logged, set to status F regardless of the
                        // remaining received amount, and every row belonging to the incoming
                        // receipts is removed from both entry tables.
                        logBobefore.traceId(RequestContext.get().getTraceId());
                        logBobefore.sourceId(repaymentbill.getPkValue());
                        logBobefore.targetId("cancelrec888");
                        logBobefore.op(operate);
                        logBobefore.payTargeBillType(PayTargeBillType.CAS_RECBILL);
                        logBobefore.setp(PayLogEnum.ASSIGN_BILL_BEFORE);
                        logBobefore.msg(formatAccentryLog(repaymentbill));
                        logBoslist.add(logBobefore);
                        // 操作状态
                        repaymentbill.set("billstatus", "F");
                        // 收款单列表
                        this.updateReceiveEntrys(repaymentbill, casRecbill, false);

                        saveList.add(repaymentbill);
                        //分账后 增加日志
                        for (DynamicObject casRecbillobj : casRecbill) {
                            PayLogBo logBoAfter = PayLogBo.build();
                            logBoAfter.traceId(RequestContext.get().getTraceId());
                            logBoAfter.sourceId(repaymentbill.getPkValue());
                            logBoAfter.targetId(casRecbillobj.get("id"));
                            logBoAfter.op(operate);
                            logBoAfter.payTargeBillType(PayTargeBillType.CAS_RECBILL);
                            logBoAfter.setp(PayLogEnum.ASSIGN_BILL_AFTER);
                            logBoAfter.msg(formatAccentryLog(repaymentbill));
                            logBoslist.add(logBoAfter);
                        }
                    }
                }
                // 保存还款单
                if (!saveList.isEmpty()) {
                    // Saves all modified repayment bills in one call; the ids are logged only
                    // after the save returns.
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
                    logger.info("出纳集成,收款单反写还款单,saveListids : " + saveList.stream().map(v -> v.getLong("id")).collect(Collectors.toList()));
                } else {
                    logger.info("出纳集成,收款单反写还款单,saveList.size == 0");
                }
            }
            // Always true here because the INPUT entry was added first, so the batch is written
            // for every cas_recbill call, including calls with no source bill.
            if (logBoslist.size() > 0) {
                writeLog(logBoslist);
            }
            // 收款单子追还款单的id，没有追到还款单
            if (allSourceBillPs.isEmpty()) {
                // Fallback when tracking finds no repayment bill: the first receipt and its first
                // entry decide the case, with an e_sourcebillentryid of -1 marking a pull-up link
                // and e_sourcebillid holding the repayment bill id.
                DynamicObject[] dynamicObjects = (DynamicObject[])map.get("dataEntities");
                // Both stay 0 when there are no receipts or no entries, which skips the pull-up
                // handling below.
                long type = 0;
                long sourcebillId = 0;
                if (dynamicObjects!=null && dynamicObjects.length>0) {
                    DynamicObjectCollection entrys = dynamicObjects[0].getDynamicObjectCollection("entry");
                    if (!entrys.isEmpty()) {
                        // -1 为上拉
                        type = entrys.get(0).getLong("e_sourcebillentryid");
                        sourcebillId = entrys.get(0).getLong("e_sourcebillid");

                        // 清除 费用以及借款关联关系 (分库分表，交给协同服务进行处理)
                        if (!shardingDatabase && "cancelrec".equals(operate)) {
                            // On cancel without sharding, every entry of the first receipt has its
                            // source bill id, core bill number, core bill type and source entry id
                            // reset before the receipt is saved; type and sourcebillId were read
                            // first, so the repayment bill can still be found afterwards.
                            for (int i = 0; i < entrys.size(); i++) {
                                entrys.get(i).set("e_sourcebillid", 0);
                                entrys.get(i).set("e_corebillno", "");
                                entrys.get(i).set("e_corebilltype", "");
                                entrys.get(i).set("e_sourcebillentryid", 0);
                            }
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObjects[0]});
                        }
                    }
                }
                if (type == -1) {
                    // 查询对应还款单
                    logger.info("上拉场景： {}", sourcebillId);
                    // Loaded by the id read from the receipt entry; when no such repayment bill
                    // exists the result is null and neither operation changes anything.
                    DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingleFromCache(sourcebillId, "er_repaymentbill");
                    if ("cancelrec".equals(operate)) {// 对应还款撤销

                        // Cancel reverts the pull-up repayment bill: status A, link fields cleared
                        // on every receipt listed in recentry (when not sharded), receipt rows
                        // dropped, repayment amounts zeroed, and the unpaid total reset to the
                        // full amount.
                        if (dynamicObject != null) {
                            // 操作状态
                            dynamicObject.set("billstatus", ErBillStatusEnum.A.toString());

                            // 收款单分录
                            DynamicObjectCollection receiveEntrys =
                                dynamicObject.getDynamicObjectCollection("recentry");
                            // Only rows with a nonzero recbillid are removed afterwards, so rows
                            // without a receipt id stay in recentry.
                            if (!receiveEntrys.isEmpty()) {
                                // 清除商旅费用、出纳借款关联关系==>商旅重复
                                if (!shardingDatabase) {
                                    // Each receipt is loaded from cache by its recbillid; missing
                                    // receipts are skipped, and each receipt found with entries is
                                    // saved in its own call.
                                    for (int i = 0; i < receiveEntrys.size(); i++) {
                                        // 按收款单分录逐个查询收款单
                                        DynamicObject casbill = 
                                            BusinessDataServiceHelper.loadSingleFromCache(receiveEntrys.get(i).getLong("recbillid"),
                                                                                          "cas_recbill");
                                        if (casbill == null) {
                                            continue;
                                        }
                                        DynamicObjectCollection entrys = casbill.getDynamicObjectCollection("entry");
                                        if (!entrys.isEmpty()) {
                                            for (DynamicObject entry : entrys) {
                                                entry.set("e_sourcebillid", 0);
                                                entry.set("e_corebillno", "");
                                                entry.set("e_corebilltype", "");
                                                entry.set("e_sourcebillentryid", 0);
                                            }
                                            SaveServiceHelper.save(new DynamicObject[]{casbill});
                                        }
                                    }
                                }

                                // 删除全部"收款单分录"
                                receiveEntrys.removeIf(e -> e.getLong("recbillid") != 0L);
                            }
                            // 还款单金额清空
                            DynamicObjectCollection repaymententryCollectoin =
                                    dynamicObject.getDynamicObjectCollection("repaymententry");
                            // orirecamount and recamount are zeroed on every repayment entry, so
                            // no amount stays attributed to the cancelled receipts.
                            if (!repaymententryCollectoin.isEmpty()) {
                                for (int i = 0; i < repaymententryCollectoin.size(); i++) {
                                    repaymententryCollectoin.get(i).set("orirecamount", BigDecimal.ZERO);
                                    repaymententryCollectoin.get(i).set("recamount", BigDecimal.ZERO);
                                }
                            }
                            // 实还金额
                            dynamicObject.set("totalactrecamt", BigDecimal.ZERO);
                            // 未实还金额金额
                            BigDecimal totalnotactrecamt = dynamicObject.getBigDecimal("amount");
                            // With nothing received, the unpaid total equals the bill's amount;
                            // e.g. amount 800 gives totalactrecamt 0 and totalnotactrecamt 800.
                            dynamicObject.set("totalnotactrecamt", totalnotactrecamt);
                            // Saved only on cancel and only when the repayment bill was found.
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    } else if ("receivingrec".equals(operate) && dynamicObject != null) {
                        // 操作状态
                        if (dynamicObject.getBigDecimal("totalactrecamt").compareTo(dynamicObject.getBigDecimal("approveamount")) == 0
                            && !ErBillStatusEnum.G.toString().equals(dynamicObject.get("billstatus"))) {
                            // Receive on a pull-up bill compares the stored totalactrecamt with
                            // approveamount, unlike the tracked path, which sums D receipts; the
                            // bill is saved only when its status actually changes to G.
                            dynamicObject.set("billstatus", ErBillStatusEnum.G.toString());
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }

            }
        }
        // Callers get no result map from this service.
        return null;
    }

    /**
     * 获取实还金额，只取状态为 D 的收款单的汇总
     */
    private BigDecimal getRecAmount(Long rePaymentBillId){
        // Receipts are found downstream of the repayment bill through BOTP tracking and taken from
        // the cas_recbill key.
        Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills("er_repaymentbill", new Long[]{rePaymentBillId});
        HashSet<Long> targetBillIdSet = targetBillMap.get("cas_recbill");

        String  selectFields =
                "id,billstatus, localamt, entry.id, entry.e_actamt,entry.e_localamt, entry.e_sourcebillid," +
                        " payeracctbank,accountbank.id,accountcash.id,billno,bizdate,receivingtype,payeebank,accountbank," +
                        "currency,exchangerate,actrecamt,localamt,approveamount";
        QFilter qFilter = new QFilter("id", "in", targetBillIdSet);
        // Only receipts in status D count; receipts in any other state add nothing to the sum.
        qFilter.and("billstatus", "=", "D");
        DynamicObject[] cas = BusinessDataServiceHelper.load("cas_recbill",selectFields, new QFilter[] { qFilter });
        // Adds up each receipt's localamt; with no matching receipt the stream is empty and the
        // result is zero.
        BigDecimal localamt = Arrays.stream(cas).map(m->m.getBigDecimal("localamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        return localamt;

    }

    /**
     * For each incoming receipt, first removes recentrydetail rows whose casid matches that
     * receipt, so repeated callbacks replace rows rather than duplicate them. On update it adds
     * one detail row per receipt entry whose e_sourcebillid equals this bill's id and replaces the
     * receipt's recentry row; on cancel it only removes. Rows of other receipts are left
     * untouched.
     */
    private void updateReceiveEntrys(DynamicObject repaymentbill, DynamicObject[] casRecbills, boolean isUpdate) {
        // 处理收款单关联字段
        DynamicObjectCollection recEntryDetails = repaymentbill.getDynamicObjectCollection("recentrydetail");// 收款单分录
        for (DynamicObject receiveBill : casRecbills) {
            DynamicObjectCollection casEntryCollection = receiveBill.getDynamicObjectCollection("entry");
            if (isUpdate) {
                recEntryDetails.removeIf(e -> receiveBill.get("id").equals(e.get("casid")));// 删除行

                for (DynamicObject casEntry : casEntryCollection) {
                    // Entries pointing at a different repayment bill are skipped, so a receipt
                    // split across several bills adds only its own lines here.
                    if (casEntry.get("e_sourcebillid").equals(repaymentbill.getPkValue())) {
                        // "出纳收款单信息" 分录
                        DynamicObject recEntryDetail= recEntryDetails.addNew();
                        addReceiveEntryDetail(receiveBill, casEntry, recEntryDetail);
                    }
                }

                //还款单收款单分录
                this.removeReceiveEntry(repaymentbill,((Long)receiveBill.getPkValue()));
                this.addReceiveEntry(repaymentbill,receiveBill,((Long)receiveBill.getPkValue()));


            } else {
                recEntryDetails.removeIf(e -> receiveBill.get("id").equals(e.get("casid")));
                //还款单收款单分录
                this.removeReceiveEntry(repaymentbill,((Long)receiveBill.getPkValue()));
            }
        }
    }

    /**
     * Copies receipt header fields and the entry's actual and local amounts into one detail row;
     * casid records the receipt it came from and is the value later removals match on.
     */
    private void addReceiveEntryDetail(DynamicObject receiveBill, DynamicObject casEntry,
        DynamicObject recEntryDetail) {
        recEntryDetail.set("casbillno", receiveBill.get("billno"));// 单据编号
        recEntryDetail.set("casbizdate", receiveBill.get("bizdate"));// 单据日期
        recEntryDetail.set("casreceivingtype_id", ErCommonUtils.getPk(receiveBill.get("receivingtype")));// 对方类型
        recEntryDetail.set("cascurrency_id", ErCommonUtils.getPk(receiveBill.get("currency")));// 收款货币
        recEntryDetail.set("casexchangerate", receiveBill.get("exchangerate"));// 汇率
        recEntryDetail.set("caseactamt", casEntry.get("e_actamt"));// 收款单-分录-实收金额
        recEntryDetail.set("caselocalamt", casEntry.get("e_localamt"));// 收款单-分录-本位币金额
        recEntryDetail.set("casid", receiveBill.getPkValue());// 收款单id
        recEntryDetail.set("casentryid", casEntry.getPkValue());// 收款单-分录id
        recEntryDetail.set("cascashaccount_id", receiveBill.get("accountcash.id"));// 资金账户id
        recEntryDetail.set("casbankaccount_id", receiveBill.get("accountbank.id"));// 对方银行账户-银行账号id
        recEntryDetail.set("casbank", ErCommonUtils.getPk(receiveBill.get("payeebank")));// 对方银行
        // Account number and name come from the bank account when accountbank.id is set, otherwise
        // from the cash account; with neither, both fields are not set.
        if (receiveBill.get("accountbank.id") != null) {
            recEntryDetail.set("accountnumber", receiveBill.get("accountbank.number"));// 银行账号
            recEntryDetail.set("bankaccountname", receiveBill.getString("accountbank.name"));// 银行账号名称
        } else if (receiveBill.get("accountcash.id") != null) {
            recEntryDetail.set("accountnumber", receiveBill.get("accountcash.number"));// 银行账号
            recEntryDetail.set("bankaccountname", receiveBill.getString("accountcash.name"));// 银行账号名称
        }
    }

    /**
     * Does nothing when the bill is null or buildrelationway is "2"; otherwise
     * RepaymentAssociateUtil.fillRecEntry fills recentry from this single receipt and its id.
     */
    private void addReceiveEntry(DynamicObject repaymentbill,DynamicObject receiveBill,Long receiveBillId){
        //收单方式不为关联单据
        if (repaymentbill!=null && !"2".equals(repaymentbill.get("buildrelationway"))){
            DynamicObjectCollection receiveEntrys = repaymentbill.getDynamicObjectCollection("recentry");
            List<Object> receiveBillList = Lists.newArrayList(receiveBill);
            RepaymentAssociateUtil.fillRecEntry(receiveEntrys,receiveBillList, Collections.singletonList(receiveBillId));
        }
    }

    /**
     * Uses the same buildrelationway guard as addReceiveEntry, so rows are removed only where they
     * would have been added.
     */
    private void removeReceiveEntry(DynamicObject repaymentbill, Long receiveBillId){
        //收单方式不为关联单据
        if (repaymentbill!=null && !"2".equals(repaymentbill.get("buildrelationway"))){
            DynamicObjectCollection receiveEntrys = repaymentbill.getDynamicObjectCollection("recentry");
            receiveEntrys.removeIf(e -> receiveBillId.equals(e.getLong("recbillid"))); // 删除该收款单对应的"收款单分录"
        }
    }

    /**
     * Writes a single entry through the batch method.
     */
    public static void writeLog(PayLogBo payLogBo) {
        writeLog(Collections.singletonList(payLogBo));
    }

    public static void writeLog(List<PayLogBo> payLogBos) {
        // The current user is stamped on every entry on the calling thread; the insert is then
        // handed to ThreadService as an ER_LOG_TASK together with the current RequestContext.
        payLogBos.stream().forEach(m -> m.username(RequestContext.get().getUserName()));

        ThreadService.execute(() -> {
                // LogORM，不支持大字段
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("er_caswblog");
                List<DynamicObject> dyns = new ArrayList<>(payLogBos.size());
                for (PayLogBo payLogBo : payLogBos) {
                    DynamicObject d = new DynamicObject(type);
                    d.set("username", payLogBo.getUsername());
                    d.set("opname", payLogBo.getOp());
                    // 截取msg字段，保留部分日志内容，全部放到大字段中
                    d.set("msg", payLogBo.getMsg().substring(0, Math.min(20, payLogBo.getMsg().length())));
                    d.set("msg_tag", payLogBo.getMsg());
                    d.set("opdate", payLogBo.getTime());
                    d.set("traceid", payLogBo.getTraceId());
                    d.set("targetid", payLogBo.getTargetId());
                    d.set("sourceid", payLogBo.getSourceId());
                    // Enum values are stored by their codes.
                    d.set("targebilltype", payLogBo.getPayTargeBillType().getCode());// 收款单类型
                    d.set("setp", payLogBo.getSetp().getCode());
                    dyns.add(d);
                }
                LogORM logORM = LogORM.create();
                // All rows are inserted in one LogORM call.
                logORM.insert(dyns);
            }, TaskType.ER_LOG_TASK, RequestContext.get());
    }

    /**
     * Snapshot text for the before/after log entries; each field is written as name, colon and
     * value with no separator between fields, e.g. billstatus: Ftotalactrecamt:
     * 500totalnotactrecamt: 0.
     */
    private String formatAccentryLog(DynamicObject repaymentbill) {
        List list = new ArrayList();
        list.add("billstatus");
        list.add("totalactrecamt");
        list.add("totalnotactrecamt");
        return formaLog(repaymentbill, list);
    }

    private String formaLog(DynamicObject sourceBill, List<String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            sb.append(field).append(": ").append(sourceBill.get(field));
        }
        return sb.toString();
    }

    /**
     * Distributed-transaction entry: returns null for input that is not a CommonParam, otherwise
     * reads its "param" value and runs the map-based execute with shardingDatabase true.
     */
    @Override
    public DtxResponse execute(Object input, Object context) {
        logger.info("invoke cas writeback er");
        if (!(input instanceof CommonParam)) {
            return null;
        }
        Object param = ((CommonParam)input).get("param");

        // When the ErStdConfig value testwbscene is "true", throws a KdtxException before any bill
        // is touched.
        if ("true".equals(ErStdConfig.get("testwbscene"))) {
            throw new KdtxException("custom exception");
        }
        // Any exception is rethrown as a KdtxException that carries the original as its cause, so
        // the failure reaches the transaction framework.
        try {
            this.execute(param, true);
        } catch (Exception ex) {
            throw new KdtxException(ex.getMessage(), ex);
        }

        return null;
    }

}
