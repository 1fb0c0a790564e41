/*
 * Copies each fee standard's single expense item into the multi-value table t_er_fee_expenseitems,
 * one row for each fee standard whose fexpenseitem is not 0. The whole run is skipped when the
 * target table already holds any row, so rows are only ever added to an empty table. Otherwise one
 * query stores the source row count in countnum, which sizes the list and reserves that many ids.
 * A second query then builds the rows, which are inserted in a single batch.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 费用标准费用项目单选转多选升级
 * */
public class UpgradeFeeStandardExpenseitems implements IUpgradeService {
    /**
     * Written by the count handler and read by the row handler, so the count query must run before
     * the select.
     */
    private int countnum;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        //插入基础资料值至多基础资料表中 升级脚本

        UpgradeResult result = new UpgradeResult();
        result.setLog(ResManager.loadKDString("升级开始，将单选费用项目赋值到多选费用项目。", "UpgradeFeeStandardExpenseitems_0", "fi-er-mservice"));

        // 检查表中是否已存在数据
        String checkSql = "SELECT COUNT(*) AS countnum FROM t_er_fee_expenseitems";
        // A missing result row is read as 0, which lets the copy go ahead.
        int existingCount = DB.query(DBRoute.of("er"), checkSql, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()) {
                    return resultSet.getInt("countnum");
                }
                return 0;
            }
        });

        // 如果数据已存在，则跳过插入
        if (existingCount > 0) {
            result.setLog(ResManager.loadKDString("数据已存在，跳过插入操作。", "UpgradeFeeStandardExpenseitems_2", "fi-er-mservice"));
            return result;
        }

        //获取总数据条数
        String countSql = "select count(fid) as countnum from t_er_fee_standard where fexpenseitem != 0";
        DB.query(DBRoute.of("er"), countSql, new ResultSetHandler<Object>() {

            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                // The count query returns one row, so countnum is assigned once.
                while (resultSet.next()) {
                    countnum = resultSet.getInt("countnum");
                }
                return null;
            }
        });

        final List<Object[]> insertList = new ArrayList<>(countnum);
        DB.query(DBRoute.of("er"), "SELECT fid,fexpenseitem FROM t_er_fee_standard where fexpenseitem != 0",
                new ResultSetHandler<Object>() {
                    @Override
                    public Object handle(ResultSet resultSet) throws Exception {
                        int i = 0;
                        // Ids are reserved once, for countnum rows, before reading, and pkids[i]
                        // gives the i-th row its key. For example, three counted rows use pkids[0]
                        // to pkids[2].
                        long[] pkids = DB.genLongIds("t_er_fee_expenseitems", countnum);
                        while (resultSet.next()) {
                            Long fid = resultSet.getLong("fid");
                            Long fexpenseitemid = resultSet.getLong("fexpenseitem");
                            // Each row pairs a new fpkid with the fee standard id as fid and its
                            // expense item as fbasedataid.
                            insertList.add(new Object[]{pkids[i], fid, fexpenseitemid});

                            i++;
                        }

                        return null;
                    }
                });

        // When no fee standard has an expense item, the insert is skipped, but the end message is
        // still set.
        if (!insertList.isEmpty()) {
            String insertSql = "INSERT INTO t_er_fee_expenseitems (fpkid, fid, fbasedataid) values (?,?,?)";
            DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
        }

        result.setLog(ResManager.loadKDString("升级结束，将单选费用项目赋值到多选费用项目。", "UpgradeFeeStandardExpenseitems_1", "fi-er-mservice"));
        return result;
    }
}
