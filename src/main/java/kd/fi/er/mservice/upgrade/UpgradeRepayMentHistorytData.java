/*
 * Fills in the source-bill fields of repayment bill entries whose source bill number is still the
 * single-space value, using the document-link tracker as the source of truth. Steps run in a fixed
 * order: collect matching entry ids, load each entry's upstream link nodes, build one five-slot
 * update row per source link, then look up the source bill numbers. Only after that is each row
 * completed and batch-written. Each step that finds nothing ends the run early with a log message
 * and no database change.
 */
package kd.fi.er.mservice.upgrade;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UpgradeRepayMentHistorytData implements IUpgradeService {

    /**
     * Tags each DataSet query as the caller (the ALGO key), so the queries are traceable to this
     * upgrade.
     */
    private static final String ALGO = UpgradeRepayMentHistorytData.class.getName();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                   String sqlFileName) {
        // One route, the "er" database, serves every read and the final update, so all tables must
        // live there.
        DBRoute dbRoute = DBRoute.of("er");
        UpgradeResult result = new UpgradeResult();
        result.setLog("start update repmentBill history data");
        StringBuilder sb = new StringBuilder();
        //1.获取分录的All entryId
        sb.append(" select t2.FEntryID entryId ");
        sb.append(" from t_er_repaymentbill t1 ");
        sb.append(" inner join t_er_repaymententry t2 on t1.fid=t2.fid ");
        // Only entries still holding the single-space source bill number are picked up, so a rerun
        // skips rows already filled.
        sb.append(" where t2.fsourcebillno=' '");
        List entryIdList = new LinkedList<>();
        DataSet ds = DB.queryDataSet(ALGO, dbRoute, sb.toString());
        try {
            while (ds.hasNext()){
                Row row = ds.next();
                entryIdList.add(row.get("entryId"));
            }
        }finally {
            if (ds != null) {
                    ds.close();
            }
        }
        if(entryIdList.size() == 0) {
            result.setLog("don't have update history data");
            return result;
        }
        // The tracker call takes an id array, so the collected ids are copied into a Long[] of
        // exactly their count.
        Long[] entryId = new Long[entryIdList.size()];
        entryIdList.toArray(entryId);
        //2.以entryId数据，获取还款单分录的上游关系
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes("er_repaymentbill",
                "repaymententry", entryId);
        // With no link data at all there is nothing to fill, so the upgrade ends without writing.
        if(bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() == 0) {
            result.setLog("don't hava up relation updata fail");
            return result;
        }
        Set<Long> loanBillIds = new HashSet<>();
        Set<Long> reqBillIds = new HashSet<>();
        List<Object[]> updateParamsList = new LinkedList<>();
        //3.遍历上游节点，获取必要字段，源单entryId
        for (BFRowLinkUpNode upNode : bfRowLinkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = upNode.getSNodes();
            BFRowId rowId = upNode.getRowId();
            Long downEntryId = rowId.getEntryId();
            // Source nodes are keyed by source row id, so each value is one distinct upstream row
            // of this repayment entry.
            Collection<BFRowLinkUpNode> values = sNodes.values();
            if (values.isEmpty()) {
                //没有上游，数据异常，跳过本条数据的更新，并记录日志
                result.setLog("don't hava up relation updata fail");
                continue;
            } else {
                for (BFRowLinkUpNode node : values) {
                    // Slots follow the UPDATE's parameter order: bill type, bill id, bill number,
                    // source entry id, target entry id. Slot 2 stays empty until the bill number
                    // is found in step 4.
                    Object[] updateObjectParam = new Object[5];
                    BFRowId up = node.getRowId();
                    //源单id
                    Long billId = up.getBillId();
                    TableDefine tableDefine = EntityMetadataCache.loadTableDefine(up.getMainTableId());
                    //源单类型
                    updateObjectParam[0] = tableDefine.getEntityNumber();
                    updateObjectParam[1] = billId;
                    //源单分录id
                    updateObjectParam[3] = up.getEntryId();
                    //还款单分录id
                    updateObjectParam[4] = downEntryId;
                    // A row lacking any of the four known slots is dropped. Only rows that pass
                    // add their bill id to a lookup set.
                    if (updateObjectParam[0] != null && updateObjectParam[1] != null && updateObjectParam[3] != null && updateObjectParam[4] != null) {
                        updateParamsList.add(updateObjectParam);
                        // Trip request bills are looked up in T_ER_ReqBill, every other source
                        // type in t_er_dailyloanbill.
                        if (StringUtils.equals("er_tripreqbill", tableDefine.getEntityNumber())) {
                            reqBillIds.add(billId);
                        }else {
                            loanBillIds.add(billId);
                        }
                    }
                }
            }
        }
        //4.根据申请单id、借款单id查询单据编号
        Map<Long, String> loanBillIdToNumber = new HashMap<>(loanBillIds.size());
        Map<Long, String> reqBillIdToNumber = new HashMap<>(reqBillIds.size());
        if (!reqBillIds.isEmpty()) {
            sb = new StringBuilder();
            // The id set is joined into a single IN list, so one query returns all request bill
            // numbers.
            sb.append("select fid,fbillno from T_ER_ReqBill where fid in (").append(StringUtils.join(reqBillIds, ",")).append(")");
            DataSet ds1 = DB.queryDataSet(ALGO, dbRoute, sb.toString());
            try {
                while (ds1.hasNext()){
                    Row row = ds1.next();
                    reqBillIdToNumber.put(row.getLong("fid"), row.getString("fbillno"));
                }
            }finally {
                if (ds1 != null) {
                    ds1.close();
                }
            }
        }
        if (!loanBillIds.isEmpty()) {
            sb = new StringBuilder();
            sb.append("select fid,fbillno from t_er_dailyloanbill where fid in (").append(StringUtils.join(loanBillIds, ",")).append(")");
            DataSet ds1 = DB.queryDataSet(ALGO, dbRoute, sb.toString());
            try {
                while (ds1.hasNext()){
                    Row row = ds1.next();
                    loanBillIdToNumber.put(row.getLong("fid"), row.getString("fbillno"));
                }
            }finally {
                if (ds1 != null) {
                    ds1.close();
                }
            }
        }
        //5.更新源单number
        List<Object[]> paramList = new LinkedList<>();
        for (int i = 0; i < updateParamsList.size(); i++) {
            Object[] param = updateParamsList.get(i);
            // The loan map is checked first, then the request map. For example, bill id 1001 found
            // only in T_ER_ReqBill gets that number. A row whose id is in neither map is left out
            // of the update.
            String billNumber = loanBillIdToNumber.get(param[1]);
            if (billNumber == null){
                billNumber = reqBillIdToNumber.get(param[1]);
            }
            if (billNumber != null) {
                param[2] = billNumber;
                paramList.add(param);
            }
        }
        if(paramList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        }
        // Every parameter row is written by entry id. An entry linked to several source rows
        // yields several rows with the same fentryid, applied in list order.
        DB.executeBatch(DBRoute.of("er"), "update t_er_repaymententry set fsrcbilltype=?,fsourcebillid=?, fsourcebillno=?,fsourceentryid=? where fentryid=?", paramList);
        result.setLog("updata success");
        return result;
    }

}
