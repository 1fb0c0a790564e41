/*
 * Runs upgrade services through afterExecuteSqlWithResult against the ER database, after seeding
 * its tables with raw SQL. Results are read back with rows(), which joins each row's column values
 * with commas, so a null column reads "null". The tests cover filling cost company on stakeholder
 * and account change bills and copying fee-standard expense items. They also cover filling
 * repayment entries' source bills from links, computing trip plan days in two modes, and adding
 * permission items to roles.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.mservice.PlatformTestBase;
import kd.fi.er.mservice.upgrade.permission.ErEntityOperatePermissionUpgrade3;

class UpgradeServicesTest extends PlatformTestBase {

    private static UpgradeResult run(IUpgradeService service) {
        // Every service runs with the same fixed arguments. Tests compare the result's log text
        // and success flag.
        return service.afterExecuteSqlWithResult("1.0", "1", "er", "er_schema.sql");
    }

    private static void sql(String sql, Object... params) {
        DB.execute(ER, sql, params);
    }

    /** Each row's values joined by ",". */
    private static List<String> rows(String sql) {
        // Column indexes start at 1, and String.valueOf turns SQL null into "null".
        return DB.query(ER, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(String.join(",", values));
            }
            return rows;
        });
    }

    private static void bill(String table, long id, String billno, long costCompany) {
        sql("INSERT INTO " + table + " (fid, fbillno, fcostcompanyid) VALUES (?, ?, ?)", id, billno, costCompany);
    }

    @Test
    void costCompanyComesFromTheSourceBillOfEachChangeBill() {
        bill("t_er_dailyloanbill", 100, "L1", 501);
        bill("t_er_reqbill", 101, "R1", 502);
        bill("t_er_prepaybill", 102, "P1", 503);
        bill("t_er_nreqbill", 103, "N1", 504);
        bill("t_er_reqbill", 105, "L1", 505);
        String stake = "INSERT INTO t_er_stakeholderdetail (fentryid, fid, foribillno, foribilltype) VALUES (?, ?, ?, ?)";
        String acc = "INSERT INTO t_er_originalentry (fentryid, fid, fsourcebillno, fsourcebilltype) VALUES (?, ?, ?, ?)";
        Object[][] stakeBills = {{1, "L1", "er_dailyloanbill", 0}, {2, "R1", "er_tripreqbill", 0},
                {3, "X1", "er_unknownbill", 0}, {4, "L9", "er_dailyloanbill", 0}, {5, "L1", "er_dailyloanbill", 77},
                {6, "L1", "er_tripreqbill", 0}};
        for (Object[] b : stakeBills) {
            bill("t_er_stakeholderbill", (Integer) b[0], "S" + b[0], (Integer) b[3]);
            sql(stake, 10 + (Integer) b[0], b[0], b[1], b[2]);
        }
        bill("t_er_accountchangebill", 1, "A1", 0);
        sql(acc, 11, 1, "P1", "er_prepaybill");
        bill("t_er_accountchangebill", 2, "A2", 0);
        sql(acc, 12, 2, "N1", "er_tripreqbill_inter");

        UpgradeResult result = run(new UpgradeCostCompany2AccAndStakeChange());

        // unknown source type (3) and unknown number (4) stay 0; a bill that has a company (5) keeps it;
        // the same number under two source types (1, 6) gives each its own type's company
        assertEquals(Arrays.asList("1,501", "2,502", "3,0", "4,0", "5,77", "6,505"),
                rows("SELECT fid, fcostcompanyid FROM t_er_stakeholderbill ORDER BY fid"));
        assertEquals(Arrays.asList("1,503", "2,504"), rows("SELECT fid, fcostcompanyid FROM t_er_accountchangebill ORDER BY fid"));
        assertEquals("success", result.getLog());
        assertTrue(result.isSuccess());
    }

    @Test
    void feeStandardExpenseItemsAreCopiedOnce() {
        String fee = "INSERT INTO t_er_fee_standard (fid, fexpenseitem) VALUES (?, ?)";
        sql(fee, 1, 11);
        sql(fee, 2, 0);
        sql(fee, 3, 13);

        run(new UpgradeFeeStandardExpenseitems());
        String read = "SELECT fid, fbasedataid FROM t_er_fee_expenseitems ORDER BY fid";
        assertEquals(Arrays.asList("1,11", "3,13"), rows(read));
        assertEquals(Arrays.asList("2"), rows("SELECT COUNT(DISTINCT fpkid) FROM t_er_fee_expenseitems"));

        sql(fee, 4, 14);
        run(new UpgradeFeeStandardExpenseitems());
        assertEquals(Arrays.asList("1,11", "3,13"), rows(read));
    }

    @Test
    void repaymentEntriesGetTheirLinkedSourceBill() {
        // The log strings are matched as they stand. With no repayment data the service reports
        // nothing to update. With entries but no links it reports failure and changes no row.
        assertEquals("don't have update history data", run(new UpgradeRepayMentHistorytData()).getLog());

        sql("INSERT INTO t_er_repaymentbill (fid, fbillno) VALUES (?, ?)", 1, "RP1");
        String entry = "INSERT INTO t_er_repaymententry (fentryid, fid) VALUES (?, ?)";
        for (int id = 11; id <= 13; id++) {
            sql(entry, id, 1);
        }
        sql("INSERT INTO t_er_repaymententry (fentryid, fid, fsourcebillno) VALUES (?, ?, ?)", 14, 1, "DONE");
        String read = "SELECT fentryid, fsrcbilltype, fsourcebillid, fsourcebillno, fsourceentryid FROM t_er_repaymententry ORDER BY fentryid";
        List<String> before = rows(read);
        assertEquals("don't hava up relation updata fail", run(new UpgradeRepayMentHistorytData()).getLog());
        assertEquals(before, rows(read));

        // Entry 11 is linked to a loan bill and 12 to a trip request bill read from t_er_reqbill.
        // Entry 14 gets a link even though it already has a source number.
        bill("t_er_dailyloanbill", 100, "L1", 0);
        bill("t_er_reqbill", 200, "R1", 0);
        link("er_dailyloanbill", 100L, 1001L, "er_repaymentbill", 1L, 11L);
        link("er_tripreqbill", 200L, 2001L, "er_repaymentbill", 1L, 12L);
        link("er_dailyloanbill", 100L, 1002L, "er_repaymentbill", 1L, 14L);

        assertEquals("updata success", run(new UpgradeRepayMentHistorytData()).getLog());
        // 13 has no link, 14 was filled already
        assertEquals(Arrays.asList("11,er_dailyloanbill,100,L1,1001", "12,er_tripreqbill,200,R1,2001",
                before.get(2), before.get(3)), rows(read));
    }

    /**
     * Bill 1 has two back-to-back rows and bill 2 has two overlapping rows. Bill 2 also has one
     * row missing a start and one missing an end. Bill 3 has no rows and ends at 0.
     */
    private static void seedTrips(String distinct) {
        sql("INSERT INTO t_er_stdconfig (fkey, fvalue) VALUES (?, ?)", "tripreqbill_days_distinct", distinct);
        for (int id = 1; id <= 3; id++) {
            bill("t_er_nreqbill", id, "T" + id, 0);
        }
        String trip = "INSERT INTO t_er_nreqtripentry (fentryid, fid, fseq, fstartdate, fenddate) VALUES (?, ?, ?, ?, ?)";
        sql(trip, 11, 1, 1, day(1), day(2));
        sql(trip, 12, 1, 2, day(2), day(3));
        sql(trip, 21, 2, 1, day(1), day(3));
        sql(trip, 22, 2, 2, null, day(9));
        sql(trip, 23, 2, 3, day(2), day(4));
        sql(trip, 24, 2, 4, day(20), null);
    }

    /**
     * Day number d of one fixed month, zero-padded to two digits.
     */
    private static Date day(int d) {
        return Date.valueOf(String.format("2024-01-%02d", d));
    }

    private static List<String> planDays() {
        return rows("SELECT fid, FPlanDays FROM t_er_nreqbill ORDER BY fid");
    }

    @Test
    void distinctModeCountsSharedDaysOnce() {
        seedTrips("true");
        UpgradeResult result = run(new UpgradeTripreqbillInterServiceImpl());
        // 1-2 and 2-3 Jan give 3; 1-3 and 2-4 Jan give 4; the rows missing a date are skipped
        assertEquals(Arrays.asList("1,3", "2,4", "3,0"), planDays());
        assertTrue(result.getLog().endsWith("upgrade data: 2"), result.getLog());
    }

    @Test
    void plainModeJoinsBackToBackRowsAndSumsTheRest() {
        seedTrips("false");
        run(new UpgradeTripreqbillInterServiceImpl());
        // 1-2 and 2-3 Jan join to 1-3 (3); 1-3 and 2-4 Jan are summed (6)
        assertEquals(Arrays.asList("1,3", "2,6", "3,0"), planDays());
    }

    private static void grant(long role, String entity, String item) {
        DynamicObject grant = newObj("perm_roleperm");
        grant.set("roleid", role);
        grant.set("entity", entity);
        grant.set("permitem", item);
        save(grant);
    }

    @Test
    void roleWithTheOldItemGainsTheNewItems() {
        String old = "47150e89000000ac";
        grant(1, "er_tripreimbursebill", old);
        grant(2, "er_tripreimbursebill", "4730fc9e000000ac");

        UpgradeResult result = run(new ErEntityOperatePermissionUpgrade3());

        List<String> grants = all("perm_roleperm").stream()
                .map(g -> g.getLong("roleid") + "," + g.getString("entity") + "," + g.getString("permitem"))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("1,er_tripreimbursebill,17TO5VW4HVEX", "1,er_tripreimbursebill,31JUMEK1OK1F",
                "1,er_tripreimbursebill,3KAZSJDMB405", "1,er_tripreimbursebill," + old,
                "2,er_tripreimbursebill,4730fc9e000000ac"), grants);
        assertEquals("update end", result.getLog());
    }
}
