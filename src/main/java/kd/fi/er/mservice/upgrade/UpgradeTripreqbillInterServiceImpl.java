/*
 * Recomputes the planned trip days of every travel request from its itinerary rows and writes the
 * totals back to t_er_nreqbill. A config flag read first picks the counting mode: merging
 * overlapping date ranges, or summing ranges while joining only back-to-back rows. The flag lives
 * in a RefObject because the anonymous handler must read a value set by an earlier handler, so the
 * config query has to run before the itinerary query.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeTripreqbillInterServiceImpl implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(UpgradeTripreqbillInterServiceImpl.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setLog("UpgradeTripReimSourseBillIDServiceImpl begin");

		RefObject<Boolean> distinct = new RefObject<>(Boolean.FALSE);

		// The flag becomes TRUE only when the config row exists with value 'true'. A missing row
		// leaves the non-merging mode.
		DB.query(DBRoute.of("er"), " select   fvalue  from t_er_stdconfig where fkey = 'tripreqbill_days_distinct' and fvalue = 'true' ", new ResultSetHandler() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				if (resultSet.next()) {
					distinct.setValue(Boolean.TRUE);
				}
				return null;
			}
		});
		// Ordering by fid then fseq keeps each request's rows contiguous, so one pass can group
		// them by watching fid change.
		DB.query(DBRoute.of("er"), " select  fid, fstartdate,fenddate  from t_er_nreqtripentry  order by fid, fseq ", new ResultSetHandler() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				List<Object[]> updateList = new LinkedList<>();
				List<Tuple<Date,Date>> dataList = new ArrayList<>(5);
				// It starts at 0 so the first row always counts as a change. The list is still
				// empty then, so nothing is emitted for id 0.
				Long lastId = 0L;
				while (resultSet.next()) {
					Long current = resultSet.getLong("fid");
					Date start = resultSet.getDate("fstartdate");
					Date end = resultSet.getDate("fenddate");
					// Rows missing either date are skipped and do not end the current group.
					if(start == null || end == null){
						continue;
					}
					if(!current.equals(lastId)){
						if(dataList.size() > 0){
							updateList.add(new Object[]{calPlanDays(distinct.getValue(),dataList),lastId});
						}
						dataList.clear();
					}
					dataList.add(Tuple.create(start,end));
					lastId = current;
				}
				// The last group has no following fid change, so it is flushed after the loop.
				if(dataList.size() > 0){
					updateList.add(new Object[]{calPlanDays(distinct.getValue(),dataList),lastId});
				}
				if (!updateList.isEmpty()) {
					DB.executeBatch(DBRoute.of("er"), "update t_er_nreqbill set  FPlanDays =  ? where  fid = ?", updateList);
					result.setLog("UpgradeTripReimSourseBillIDServiceImpl upgrade data: " + updateList.size());
				} else {
					result.setLog("UpgradeTripReimSourseBillIDServiceImpl upgrade data:0");
				}
				return null;
			}
		});
		return result;
	}

	/**
	 * Both modes count whole days inclusively, as the millisecond difference divided by 86 400 000
	 * plus one. A range from Jan 1 to Jan 3 counts 3.
	 */
	private int calPlanDays(Boolean distinct, List<Tuple<Date,Date>> tripEntrys){
		int result = 0;
		if(distinct){
			// 合并重叠时间计算天数,例如ab段2天，bc段2天，首尾同一天，共3天
			List<Tuple<Date, Date>> collect = tripEntrys.stream().sorted(Comparator.comparing(o -> o.item1)).collect(Collectors.toList());
			Date endDate = null;
			for (Tuple<Date, Date> item : collect) {
				Date  endate = getShortDate(item.item2);
				Date  startDate = getShortDate(item.item1);
				if(endDate == null){
					// 第一行无条件设置
					result += ((int)((endate.getTime()-startDate.getTime())/(1000*3600*24)) +1);
					endDate = endate;
					continue;
				}
				if(startDate.after(endDate)){
					result += ((int)((endate.getTime()-startDate.getTime())/(1000*3600*24)) +1);
					endDate = endate;
					continue;
				}
				// A row starting on the last counted end day skips that shared day. For example,
				// Jan 1–2 counts 2, then Jan 2–3 adds 1, for 3.
				if(startDate.equals(endDate)){
					result += ((int)((endate.getTime()-startDate.getTime())/(1000*3600*24)) );
					endDate = endate;
					continue;
				}
				if(startDate.before(endDate)){
					// An overlapping row adds only the days past the current end. A row lying
					// fully inside adds 0 and keeps the end unchanged.
					result += endDate.compareTo(endate) >= 0 ? 0 :((int)((endate.getTime()-endDate.getTime())/(1000*3600*24)) );
					endDate = endDate.compareTo(endate) >= 0 ? endDate : endate;
				}
			}
		}else {
			// 直接累计时间
			int rowSize = tripEntrys.size();
			int index = 0;
			while( index < rowSize){
				Date start = tripEntrys.get(index).item1;
				Date end = tripEntrys.get(index).item2;
				// 合并首尾相接的连续行程段
				while (index < rowSize-1 && tripEntrys.get(index + 1).item1.compareTo(tripEntrys.get(index).item2) == 0){
					index++;
					end = tripEntrys.get(index).item2;
				}
				index++;
				result += ((int)((end.getTime()-start.getTime())/(1000*3600*24))+1 );
			}
		}
		return result;
	}

	/**
	 * Strips the time of day by formatting to yyyy-MM-dd and parsing back. If that fails, the
	 * error is logged and the original date is returned.
	 */
	private static Date getShortDate(Date date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String format = sdf.format(date);
			Date parse = sdf.parse(format);
			return parse;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return date;
	}
}
