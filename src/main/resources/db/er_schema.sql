-- Tables that the upgrade services read and write (the platform runs this before afterExecuteSqlWithResult).
CREATE TABLE t_er_stdconfig (fkey VARCHAR(100) PRIMARY KEY, fvalue VARCHAR(255));
CREATE TABLE t_er_fee_standard (fid BIGINT PRIMARY KEY, fexpenseitem BIGINT DEFAULT 0);
CREATE TABLE t_er_fee_expenseitems (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_er_repaymentbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50));
CREATE TABLE t_er_repaymententry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fsrcbilltype VARCHAR(50) DEFAULT ' ', fsourcebillid BIGINT DEFAULT 0, fsourcebillno VARCHAR(50) DEFAULT ' ', fsourceentryid BIGINT DEFAULT 0);
CREATE TABLE t_er_nreqtripentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fstartdate DATE, fenddate DATE);
CREATE TABLE t_er_stakeholderdetail (fentryid BIGINT PRIMARY KEY, fid BIGINT, foribillno VARCHAR(50), foribilltype VARCHAR(50));
CREATE TABLE t_er_originalentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fsourcebillno VARCHAR(50), fsourcebilltype VARCHAR(50));
-- bill headers with their cost company
CREATE TABLE t_er_stakeholderbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_accountchangebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_dailyapplybill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_dailyloanbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_reqbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_applyprojectbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_costestimatebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_prepaybill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_contractbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_withholdingbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_pubreimbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_dailyreimbursebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_reimbursebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_dailyvehiclebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_cgrid_tripreimburse (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_billingpool (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_applypaybill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0);
CREATE TABLE t_er_nreqbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fcostcompanyid BIGINT DEFAULT 0, FPlanDays INT DEFAULT 0);
