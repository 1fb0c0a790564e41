/*
 * Backfills the cost company on account change and stakeholder change bills whose fcostcompanyid
 * is 0, taking it from the source bill named in each bill's entry. For each header and entry table
 * pair, upgradeData first reads the bills with their source bill numbers and types, then groups
 * the numbers by source type. It then looks up cost companies in each type's table in
 * parameterised batches and writes matching values back with batched updates. Both passes run in
 * order on the er route. A query failure marks the shared result unsuccessful and rethrows, which
 * also prevents the second pass.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量回填er_accountchangebill、er_stakeholderchangebill中为空的费用承担公司
 */
public class UpgradeCostCompany2AccAndStakeChange implements IUpgradeService {
    /**
     * Number of collected update rows at which updateDB is called inside the loop.
     */
    private static int max = 1000;
    /**
     * Largest number of bill numbers, and so of '?' placeholders, in one IN query against a source
     * table.
     */
    private static int batchsize = 200;
    private static Log logger = LogFactory.getLog(UpgradeCostCompany2AccAndStakeChange.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        logger.info("update er_stakeholderchangebill start");
        // 更新er_stakeholderchangebill
        upgradeData(result, "t_er_stakeholderbill", "t_er_stakeholderdetail", "er_stakeholderchangebill", "a.fid as id,b.foribillno as sourcebillno,b.foribilltype as sourcebilltype");
        // 更新er_accountchangebill
        logger.info("update er_accountchangebill start");
        upgradeData(result, "t_er_accountchangebill", "t_er_originalentry", "er_accountchangebill", "a.fid as id,b.fsourcebillno as sourcebillno,b.fsourcebilltype as sourcebilltype");
        // Set only when both passes return normally, because an exception thrown by either pass
        // skips this line.
        result.setLog("success");
        return result;
    }

    /**
     * Runs only the account change pass with a fresh result, so its success flag and error info go
     * nowhere.
     */
    public static void test() {
        upgradeData(new UpgradeResult(), "t_er_accountchangebill", "t_er_originalentry", "er_accountchangebill", "a.fid as id,b.fsourcebillno as sourcebillno,b.fsourcebilltype as sourcebilltype");
    }

    /**
     * Joins two maps through the source bill type and number: idbillnoMap maps bill id to
     * "type|number", and costCompanyBillnoMap maps "type|number" to cost company. Only bills whose
     * source bill is found get an update.
     */
    private static void upgradeData(UpgradeResult result, String tableName, String entrytableName, String entityName, String selectFields) {
        // The left join yields one row per entry. A bill with several entries appears several
        // times, and a bill with no entry appears once with null source fields.
        String sql = String.format(
                "select %s from %s as a left join %s as b on b.fid=a.fid " +
                        "where a.fcostcompanyid = 0 ", selectFields, tableName, entrytableName);
        // 单据id和源单编号
        Map<Long, String> idbillnoMap = new HashMap<>();
        // 源单类型和源单编号集合
        Map<String, Set<String>> typebillnoMap = new HashMap<>();
        // try-with-resources closes the DataSet even when the catch block rethrows.
        try (DataSet queryDataSet = DB.queryDataSet("fi.upgrade.reimburse.AccAndStakeChange1", DBRoute.of("er"), sql);) {
            while (queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Long billid = next.getLong("id");
                // Only the first row read for each bill is used. Later entry rows of the same bill
                // are skipped, so each bill contributes exactly one source number.
                if (!idbillnoMap.containsKey(billid)) {
                    String sourcebillno = next.getString("sourcebillno");
                    String sourcebilltype = next.getString("sourcebilltype");
                    // A row with an empty source type still goes into idbillnoMap, but its number
                    // is not queried, so such a bill is left at 0.
                    if (StringUtils.isNotEmpty(sourcebilltype)) {
                        if (typebillnoMap.containsKey(sourcebilltype)) {
                            typebillnoMap.get(sourcebilltype).add(sourcebillno);
                        } else {
                            Set<String> billnoList = new HashSet<String>();
                            billnoList.add(sourcebillno);
                            typebillnoMap.put(sourcebilltype, billnoList);
                        }
                    }
                    idbillnoMap.put(next.getLong("id"), sourcebilltype + "|" + sourcebillno);
                }
            }
            logger.info("query idbillnoMap size:{},query typebillnoMap size:{}", idbillnoMap.size(), typebillnoMap.size());
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(entityName + ":" + e.getMessage());
            logger.error(e.getMessage());
            throw e;
        }
        // index only makes each DataSet name unique per source type, and it advances for skipped
        // types too.
        int index = 0;
        Map<String, Long> costCompanyBillnoMap = new HashMap<String, Long>();
        for (Map.Entry<String, Set<String>> entry : typebillnoMap.entrySet()) {
            Set<String> billnos = entry.getValue();
            if (billnos == null || billnos.isEmpty()) {
                index++;
                continue;
            }
            String srctableName = getBillTableByEntity(entry.getKey());
            // Types that getBillTableByEntity does not map give an empty table name, and their
            // numbers are never looked up.
            if (StringUtils.isNotEmpty(srctableName)) {
                String sql1 = "select fbillno as billno, fcostcompanyid as costcompanyid from " + srctableName + " where  fbillno in (%s) ";
                List<String> billnoLists = billnos.stream().collect(Collectors.toList());
                int start = 0;
                while (start < billnoLists.size()) {
                    // With 450 numbers and batchsize 200, the slices are 0-200, 200-400 and
                    // 400-450, and the last query has 50 placeholders.
                    int end = Math.min(start + batchsize, billnoLists.size());
                    List<String> batchs = billnoLists.subList(start, end);
                    // 单据编号以参数方式传入
                    String query = String.format(sql1, String.join(",", Collections.nCopies(batchs.size(), "?")));
                    // Appending index and start gives every batch query its own DataSet name.
                    try (DataSet queryDataSet = DB.queryDataSet("fi.upgrade.reimburse.AccAndStakeChange1" + index + start, DBRoute.of("er"), query, batchs.toArray());) {
                        while (queryDataSet.hasNext()) {
                            Row next = queryDataSet.next();
                            String billno = next.getString("billno");
                            Long costcompanyid = next.getLong("costcompanyid");
                            costCompanyBillnoMap.put(entry.getKey() + "|" + billno, costcompanyid);
                        }
                    } catch (Exception e) {
                        result.setSuccess(false);
                        result.setErrorInfo(entityName + ":" + e.getMessage());
                        logger.error(e.getMessage());
                        throw e;
                    }
                    start = end;
                }
            }
            index++;
        }
        logger.info("query costCompanyBillnoMap size:{}", costCompanyBillnoMap.size());
        int count = 0;
        List<Object[]> params = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, String> entry : idbillnoMap.entrySet()) {
            // Bills whose source bill got no cost company are left at 0.
            if (costCompanyBillnoMap.containsKey(entry.getValue())) {
                Long costCompanyid = costCompanyBillnoMap.get(entry.getValue());
                // Parameter order matches the update statement: cost company first, then bill id.
                Object[] objects = new Object[]{costCompanyid, entry.getKey()};
                params.add(objects);
                // count is tested before it is incremented, so the first flush happens at 1001
                // collected rows and each later one after 1000 more.
                if (count == max) {
                    updateDB(params, tableName);
                    count = 0;
                }
                count++;
            }
        }
        // Writes whatever remains after the loop, and updateDB does nothing when the list is
        // empty.
        updateDB(params, tableName);
    }

    private static void updateDB(List<Object[]> params, String tableName) {
        String sql = String.format("update %s set  fcostcompanyid = ? where fid = ?", tableName);
        // params is cleared after the batch, so the caller keeps appending to the same list. An
        // empty list runs no statement at all.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), sql, params);
            logger.info("executeBatch  size:{}", params.size());
            params.clear();
        }
    }

    private static String getBillTableByEntity(String entryKey) {
        // Maps a source entity number to its header table. Any other key yields "", which
        // upgradeData treats as nothing to look up.
        switch (entryKey) {
            case "er_dailyapplybill":
                return "t_er_dailyapplybill";
            case "er_dailyloanbill":
                return "t_er_dailyloanbill";
            case "er_tripreqbill":
                return "t_er_reqbill";
            case "er_applyprojectbill":
                return "t_er_applyprojectbill";
            case "er_costestimatebill":
                return "t_er_costestimatebill";
            case "er_prepaybill":
                return "t_er_prepaybill";
            case "er_contractbill":
                return "t_er_contractbill";
            case "er_withholdingbill":
                return "t_er_withholdingbill";
            case "er_publicreimbursebill":
                return "t_er_pubreimbill";
            case "er_dailyreimbursebill":
                return "t_er_dailyreimbursebill";
            case "er_tripreimbursebill":
                return "t_er_reimbursebill";
            case "er_dailyvehiclebill":
                return "t_er_dailyvehiclebill";
            case "er_tripreimburse_cardgrid":
                return "t_er_cgrid_tripreimburse";
            case "er_tripreqbill_inter":
                return "t_er_nreqbill";
            case "er_billingpool":
                return "t_er_billingpool";
            case "er_applypaybill":
                return "t_er_applypaybill";
            default:
                return "";
        }
    }
}
