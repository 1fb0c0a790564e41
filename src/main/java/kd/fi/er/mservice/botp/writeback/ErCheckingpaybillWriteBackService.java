/*
 * Writes cash-side payment results back onto a travel payment application bill held in sourceBill,
 * choosing the update by the operation name that the base class reports. Payment, cancel payment,
 * refund or renote, and their cancel variants each recompute payamount, billstatus, paybillnum and
 * paydate from either the target cas_paybill or the refund entry info passed in. The
 * cancel-validate operations only check the bill and may reject the call. For the cash-return
 * operations it then confirms that the target bill links to this source bill and skips work
 * already recorded through checkCanWriteBack. It then records the write-back with
 * saveWriteBackRecord and sets paybillstatus on the checking bills of each business type found in
 * the source's entryentity.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 商旅付款申请单    反写的操作对象， 各个单据部分信息不相同，需要子逻辑处理
 *
 * </pre>
 *
 *
 */
public class ErCheckingpaybillWriteBackService extends AbstractWriteBackServcie{
    private static Log logger = LogFactory.getLog(ErCheckingpaybillWriteBackService.class);

    /**
     * Field list for the source bill, returned to the base class; writeBack reads totalamount_head
     * and sets payamount, billstatus and paybillwriteback among these.
     */
    @Override
    public String getSelectFileds() {
        return "id, billstatus, totalamount_head, payamount, modifytime," +
               "paybillwriteback, orderformid";
    }

    @Override
    protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
        Long start = System.currentTimeMillis();
        logger.info("商旅付款申请单循环开始");
        String operate = this.getOperateName();
        // The payOrSync operation is matched by its literal name, while the other operations are
        // matched by enum values.
        if ("payOrSync".equals(operate)) {
            String select = "id, actpayamt, billstatus,entry.e_actamt,entry.e_sourcebillid";
            // Loads the target cas_paybill from cache with per-entry actual amounts and source
            // bill ids, so the amount paid against this source can be summed.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(targetPkId, "cas_paybill", select);
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
            // A null source pk is read as 0 before it is used as the lookup key below.
            Long billid =  Long.parseLong(null == sourceBill.getPkValue() ? "0" : sourceBill.getPkValue().toString());
            if (entry != null && entry.size() > 0) {
                // Only entries pointing at this source bill are summed, so the map holds at most
                // this bill's key. For example, entries of 300 and 200 for source 100 give 500,
                // and a null e_actamt counts as 0.
                Map<Long, BigDecimal> sourAmoutMap = new HashMap<>(8);
                for (int i = 0; i < entry.size(); i++) {
                        DynamicObject en = entry.get(i);
                        Object e_sourcebillid = en.get("e_sourcebillid");
                        if (e_sourcebillid != null){
                            logger.info("entry sourceBillId:{}",e_sourcebillid);
                            Long sourceBillId = Long.valueOf(e_sourcebillid.toString());
                            logger.info("Line 43 origin sourceBillId:{}", sourceBill.getPkValue());
                            // Long.equals matches only when getPkValue() is itself a Long with the
                            // same value, so a pk of another type never matches.
                            if (sourceBillId.equals(sourceBill.getPkValue())){
                                logger.info("Line 45 origin sourceBillId:{}", sourceBill.getPkValue());
                                String e_actamt = en.get("e_actamt") == null ? "0" : en.get("e_actamt").toString();
                                if (sourAmoutMap.containsKey(sourceBillId)){
                                    sourAmoutMap.put(sourceBillId, sourAmoutMap.get(sourceBillId).add(new BigDecimal(e_actamt)));
                                } else {
                                    sourAmoutMap.put(sourceBillId, new BigDecimal(e_actamt));
                                }
                            }
                        }
                }
                // A missing key counts as zero paid for the comparison.
                BigDecimal amount = sourAmoutMap.get(billid) == null ? BigDecimal.ZERO : sourAmoutMap.get(billid);
                // Rejects when the summed paid amount exceeds the bill total: with
                // totalamount_head 400 and a sum of 500 the error is recorded and nothing is
                // written, while 500 against 500 stores 500 as payamount.
                if (sourceBill.getBigDecimal("totalamount_head").compareTo(amount) < 0) {
                    logger.info("付款处理已付金额：{}，应付金额：{}", sourceBill.getBigDecimal("totalamount_head") , amount);
                    this.addErrorCode(String.valueOf(targetPkId), ResManager.loadKDString("该笔付款关联的付款申请单已付金额大于应付金额。","ErCheckingpaybillWriteBackService_01","fi-er-mservice", new Object[0]));
                    return false;
                } else {
                    sourceBill.set("payamount", sourAmoutMap.get(billid));
                }
            }
            // Status G marks the bill paid. When the target info is a HashMap, paydate is taken
            // from it, or is the current time if absent; for other types paydate is left as is.
            sourceBill.set("billstatus", "G");
            if (tarBillEntryInfo instanceof HashMap) {
                HashMap<String, Object> dataMap = (HashMap<String, Object>) tarBillEntryInfo;
                sourceBill.set("paydate", dataMap.getOrDefault("paydate", new Date()));
            }
        } else if (CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
            // Cancel payment resets the bill to zero paid, status F and an empty paydate.
            sourceBill.set("payamount", BigDecimal.ZERO);
            sourceBill.set("billstatus", "F");
            sourceBill.set("paydate", "");
        } else if (CasWriteBackOperateEnum.REFUND.getValue().equals(operate)
                || CasWriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
            BigDecimal actpayAmount;
            BigDecimal refundingAmount;
            // Outside the mode tested by isXkModeType, a refund entry info supplies the amounts
            // directly; in that mode, or for other info types, they are read from the target
            // payment bill.
            if (!ErCommonUtils.isXkModeType() && tarBillEntryInfo instanceof ErRefundEntryInfo) {
                ErRefundEntryInfo refundEntryInfo = (ErRefundEntryInfo) tarBillEntryInfo;
                RefundEntryInfo tarBillEntry = refundEntryInfo.getRefundEntryInfo();
                actpayAmount = tarBillEntry.getAmount();
                refundingAmount = tarBillEntry.getEntryRefundedAmt();
            } else {
                // 从付款单读取实付金额与各分录退款金额
                String paybillAlias = "cas_paybill";
                String paybillSelectField = "actpayamt,entry,entry.e_refundamt";
                QFilter paybillFilter = new QFilter("id", "=", targetPkId);
                QFilter[] paybillFilters = new QFilter[]{paybillFilter};
                DynamicObject cas_paybill = BusinessDataServiceHelper.loadSingle(paybillAlias, paybillSelectField,
                        paybillFilters);
                actpayAmount = cas_paybill.getBigDecimal("actpayamt");
                // Sums refund amounts across all payment bill entries, so a bill with no entries
                // yields 0.
                refundingAmount = cas_paybill.getDynamicObjectCollection("entry").stream().map(r -> r.getBigDecimal("e_refundamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
            // Net paid after refunds: 1000 paid and 400 refunded leaves 600 and status F, while
            // 1000 refunded leaves 0, status E and paybillnum cleared.
            BigDecimal paybillWriteBackAmount = actpayAmount.subtract(refundingAmount);
            sourceBill.set("payamount", paybillWriteBackAmount);
            sourceBill.set("paybillwriteback", paybillWriteBackAmount);
            if (paybillWriteBackAmount.compareTo(BigDecimal.ZERO) > 0) {
                sourceBill.set("billstatus", "F");
                sourceBill.set("paydate", "");
            } else {
                sourceBill.set("billstatus", "E");
                sourceBill.set("paybillnum", null);
                sourceBill.set("paydate", "");
            }
        } else if (CasWriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate)
                || CasWriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)) {
            // Blocks cancelling a refund once the source bill names a different payment bill
            // number than the refunded one, meaning a new payment was started. Other target info
            // types pass without a check.
            if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
                ErRefundEntryInfo refundEntryInfo = (ErRefundEntryInfo) tarBillEntryInfo;
                RefundEntryInfo tarBillEntry = refundEntryInfo.getRefundEntryInfo();
                if (!StringUtils.equals(sourceBill.getString("paybillnum"), tarBillEntry.getTargetBillNo())) {
                    addErrorCode(String.valueOf(targetPkId),
                            String.format(
                                    ResManager.loadKDString("业务单据“%1$s”已重新发起付款，不允许取消退款退票。" ,"ErCheckingpaybillWriteBackService_02","fi-er-mservice", new Object[0]),
                                    sourceBill.getString("billno")));
                    return false;
                }
            }
        } else if (CasWriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)
                || CasWriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
            if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
                ErRefundEntryInfo refundEntryInfo = (ErRefundEntryInfo) tarBillEntryInfo;
                RefundEntryInfo tarBillEntry = refundEntryInfo.getRefundEntryInfo();
                BigDecimal actpayAmount = tarBillEntry.getAmount();
                BigDecimal refundingAmount = tarBillEntry.getEntryRefundedAmt();
                // Restores the net paid amount. Equal to the total (for example 1000 paid, 0
                // refunded, total 1000) gives status G with the payment bill number and date.
                // Strictly between zero and the total gives F with no paydate. Zero, or above the
                // total, leaves status, number and date unchanged.
                BigDecimal paybillWriteBackAmount = actpayAmount.subtract(refundingAmount);
                sourceBill.set("payamount", paybillWriteBackAmount);
                sourceBill.set("paybillwriteback", paybillWriteBackAmount);
                BigDecimal totalamount_head = sourceBill.getBigDecimal("totalamount_head");
                if (paybillWriteBackAmount.compareTo(totalamount_head) == 0) {
                    sourceBill.set("billstatus", "G");
                    sourceBill.set("paybillnum", tarBillEntry.getTargetBillNo());
                    sourceBill.set("paydate", tarBillEntry.getPaydate());
                } else if (paybillWriteBackAmount.compareTo(BigDecimal.ZERO) > 0
                        && paybillWriteBackAmount.compareTo(totalamount_head) < 0) {
                    sourceBill.set("billstatus", "F");
                    sourceBill.set("paybillnum", tarBillEntry.getTargetBillNo());
                    sourceBill.set("paydate", "");
                }
            }
        }
        // 出纳返回信息，并且是反写
        if (Arrays.asList("payOrSync", "cancelPay", "renote", "refund", "cancelRefund", "cancelRenote")
                .contains(operate)) {
            // 传入的源单分录PkId
            Object srcEntryMapPkId = null;
            // Works out the source entry pk from whichever shape the target info has: a
            // DynamicObject entry, the first source of the first refund source info, or otherwise
            // a Map read by sourceentrypk.
            if (tarBillEntryInfo instanceof DynamicObject) {
                DynamicObject tarBillEntry = (DynamicObject) tarBillEntryInfo;
                srcEntryMapPkId = tarBillEntry.get("sourceentryid");
            } else if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
                ErRefundEntryInfo tarBillEntry = (ErRefundEntryInfo) tarBillEntryInfo;
                srcEntryMapPkId =
                        tarBillEntry.getRefundEntryInfo().getSourceInfos().get(0)
                                .getSourceEntryPks().toArray()[0];
            } else {
                Map<String, Object> tarBillEntry = (Map<String, Object>) tarBillEntryInfo;
                srcEntryMapPkId = tarBillEntry.get("sourceentrypk");
            }
            // 根据下游单据查找源单id，校验是否存在关联关系，（根据反写字段关联找出来的源单会有可能查找不到的）
            String select = "id,entry.e_sourcebillid";
            // Reloads the payment bill without the cache to check that at least one entry names
            // this source bill as its source; if none does, the write-back fails.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(targetPkId, "cas_paybill", select);
            // 取下游单据分录，按源单id匹配
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
            boolean match = false;
            if (entrys != null && entrys.size() > 0) {
                match = entrys.stream().anyMatch(m -> Objects.equals(m.get("e_sourcebillid"), sourceBill.getPkValue()));
            }
            if (!match) {
                this.addErrorCode(String.valueOf(targetPkId),
                        ResManager.loadKDString("未找到源单，或传递参数对应的下游分录不正确。" ,"AbstractWriteBackServcie_0","fi-er-mservice", new Object[0]));
                return false;
            }
            // 校验传递参数的分录id, 是否是  源单分录上面配置的反写字段id
            if (!Objects.equals(sourceBill.getPkValue(), srcEntryMapPkId)) {
                logger.info("出纳集成,商旅付款申请单，源单id和传入的参数源单id不匹配");
                return true;
            }
            // 校验该反写操作，是否已经执行过
            boolean check = this.checkCanWriteBack(this.getBillType(tarBillEntryInfo), (Long) targetPkId,
                    this.getEntryId(tarBillEntryInfo), this.getRecId(tarBillEntryInfo));
            if (!check) {
                logger.info("出纳集成,已经反写过，不再反写，目标单：{}， 分录：{} ", targetPkId,
                        SerializationUtils.toJsonString(tarBillEntryInfo));
                return true;
            }
            // 保存反写记录
            this.saveWriteBackRecord(this.getBillType(tarBillEntryInfo), (Long) targetPkId,
                    this.getEntryId(tarBillEntryInfo), this.getRecId(tarBillEntryInfo));
            // 按业务类型更新对应对账单的付款状态
            String orderformid = "";
            // Groups source entries by business type, so each checking bill entity is updated once
            // per type rather than once per entry.
            DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("entryentity");
            if (null != entryentity && !entryentity.isEmpty()) {
                Map<String, List<DynamicObject>> foperationtypeMap = entryentity.parallelStream().collect(Collectors.groupingBy((entry1) -> {
                    return entry1.getString("entry_operationtype");
                }, Collectors.toList()));
                Iterator<Map.Entry<String, List<DynamicObject>>> iterator = foperationtypeMap.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry<String, List<DynamicObject>> next = iterator.next();
                    // 业务类型：酒店、机票、用车、火车、用餐
                    String foperationtype = next.getKey();
                    // Maps each business type code to the entity name of its checking bill, which
                    // selects the DAO used for the update.
                    switch (foperationtype) {
                        case "1":
                            orderformid="er_hotelcheckingbill";
                            break;
                        case "2":
                            orderformid="er_planecheckingbill";
                            break;
                        case "3":
                            orderformid="er_vehiclecheckingbill";
                            break;
                        case "4":
                            orderformid="er_traincheckingbill";
                            break;
                        case "5":
                            orderformid="er_mealcheckingbill";
                            break;
                    }
                    if (StringUtils.isNotEmpty(orderformid)) {
                        IErDao CheckingBillDao = ErDaoFactory.getInstance(orderformid);
                        QFilter filter = new QFilter("paybillid", "=", sourceBill.getPkValue());
                        // Every checking bill linked to this source through paybillid gets
                        // paybillstatus 1 when the bill ended in status G, and 0 otherwise, so a
                        // refund or a cancel resets it.
                        CheckingBillDao.update("paybillstatus", "G".equals(sourceBill.getString("billstatus")) ? "1" : "0", filter);
                    }
                }
                logger.info("商旅付款申请单循环结束，耗时： {}", System.currentTimeMillis() - start);
                // Returns here only when entryentity had rows; an empty or missing entryentity
                // falls through to the final return true without updating any checking bill.
                return true;
            }
        }
        return true;
    }

}
