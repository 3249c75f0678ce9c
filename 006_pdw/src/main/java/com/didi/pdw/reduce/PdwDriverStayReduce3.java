/*
 * Reduces all tagged records for one city and driver-type key into a single report row of driver
 * retention, churn and never-reported metrics. The leading tag of each value decides how it is
 * parsed: driver profile rows ("dflag"), per-driver flag names ("temp"), online spans ("dzflag"),
 * an approved-driver total ("rflag"), or an untagged triple of counts. Day cutoffs taken from the
 * "customTime" job setting decide which profiles and spans fall in the week, two-week and month
 * windows. After the loop the counters become ratios and are written with the key as one
 * "||"-joined line.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/*
 * 留存----匹配司机报表
 * K:大key，city_id||is_strong，V行程信息    
 */
public class PdwDriverStayReduce3 extends Reducer<Text, Text, Text, NullWritable> {   
	/**
	 * Reused on every reduce call; the whole output row is held in this key, since the value
	 * written is always NullWritable.
	 */
	private Text outputKey = new Text();
	/**
	 * Joins output fields; inputs are split on the same two characters through the escaped regex.
	 */
	private static final String SEPARATOR = "||";
	@Override   
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		//上周活跃司机数
		long weekBeforeActiveDriver = 0;
		//一周前活跃留存司机数
		long weekBeforeActiveOnlineDriver = 0;
		//周活跃留存率
		double weekDriverStayRate = 0;
		//一月前活跃司机数
		long monthBeforeActiveDriver = 0;
		//月活跃留存司机数司机
		long monthBeforeActiveOnlineDriver = 0;
		//月活跃留存率
		double monthDriverStayRate = 0;
		//补贴上周活跃司机数
		long weekBeforeActiveBDDriver = 0;
		//补贴一周前活跃留存司机数司机
		long weekBeforeActiveOnlineBDDriver = 0;
		//补贴周留存率
		double weekBDDriverStayRate = 0;
		//自然周留存率
		double weekNatureDriverStayRate = 0;
		
		//2周前在线司机
		long theWeekBeforeThisWeekOnlineDriver = 0;
		//本周总在线司机数
		long thisWeekDriver = 0;
		//本周在线司机数
		long thisWeekOnlineDriver = 0;
		//2周内未在线司机数
		long twoWeeksNotOnlineDriver = 0;
		//本周总在线司机集合
		Set<String> thisWeekDriverset = new HashSet<String>();
		//周流失率
		double weekDriverRunoffRate = 0;
		//月流失率
		double monthDriverRunoffRate = 0;
		
		//司机同完成接单留存
		//结束日期为统计日的司机数
	    long dayDriverCnt = 0;
	    // Counted from "temp" records and used after the loop in the last-week online, strive and
	    // completed retention arithmetic.
	    long allDateFalseonlineMins = 0;
	    long allDateFalsestriveOrderCnt = 0;
	    long allDateFalseanswerOrderCnt = 0;
	    //最后7天中有在线司机
	    long onlineDriverCnt = 0;
	    //上周在线留存率
	    double lastweekOnlineDriverDayOnlineStayRate = 0;
	    //2周内在线司机总数
	    long theWeekBeforeThisWeekDriver = 0;
	    // A set, so a driver with several spans in the prior week counts once, by trimmed id.
	    Set<String> theWeekBeforeThisWeekDriverset = new HashSet<String>();
	    
	    //最后7天内有抢单行为
	    long striveOrderDriverCnt = 0;
	    //最后7天内有完成单行为
	    long striveOrderSuccDriverCnt = 0;
	    //上周抢单留存率
	    double lastweekOrderStriveDriverDayOnlineStayRate = 0;
	    //上周完成单留存率
	    double lastweekOrderSuccDriverDayOnlineStayRate = 0;
	    //汇总产品指标
	    long reportIsNullDriverCnt = 0;
	    //本月新增司机中匹配GO未成功次数
	    long monthNoReportRegThisMonthDriverCnt = 0;
	    //司机注册数
	    long driverApprovedNum = 0;
	    //新增司机匹配转化率
	    double reportIsNullDriverRate = 0;
	    //离线监控指标
	    long weekNoReportDriverCnt = 0;
	    long monthNoReportDriverCnt = 0;
	    //3天内一直没有成功匹配GO司机数
	    long day3DayNoReportDriverCnt = 0;
	    //3天内一直没有抢单司机数
	    long day3DayNoOrderStriveDriverCnt = 0;
	    //3天内一直没有完成抢单司机数
	    long day3DayNoOrderSuccDriverCnt = 0;
	    //2周内一直有在线的没有抢单
	    long twoWeeksOnlineAndNoOrderStriveDriverCnt = 0;
	    //2周内一直有在线的没有完成
	    long twoWeeksOnlineAndNoOrderSuccDriverCnt = 0;
	    
		//统计时间
		String customTime = context.getConfiguration().get("customTime");
		// customTime must be in yyyy/MM/dd form; it is parsed once for each cutoff below.
		DateFormat df=new SimpleDateFormat("yyyy/MM/dd");
		Calendar calweek = Calendar.getInstance();
		Calendar calmonth = Calendar.getInstance();
		Calendar calweek2 = Calendar.getInstance();
		Calendar calday3 = Calendar.getInstance();
		
		String weekd = "";
		String monthd = "";
		String week2d = "";
		String day3 = "";
		
		// On a parse failure the trace is printed and the cutoffs keep their empty initial values.
		try {
			//一周前日期
			calweek.setTime(df.parse(customTime));
			// Going back six days makes the week window seven days including the statistic day;
			// the month cutoff goes back 29 for thirty days, the two-week one 13 for fourteen.
			calweek.add(Calendar.DATE, - 6);
			// Removing the slashes gives fixed-width yyyyMMdd digits, so comparing two of them as
			// integers follows date order.
			weekd = df.format(calweek.getTime()).replaceAll("/", "");

			//一月前日期
			calmonth.setTime(df.parse(customTime));
			calmonth.add(Calendar.DATE, - 29);
			monthd = df.format(calmonth.getTime()).replaceAll("/", "");
			
			//2周前日期
			calweek2.setTime(df.parse(customTime));
			calweek2.add(Calendar.DATE, - 13);
			week2d = df.format(calweek2.getTime()).replaceAll("/", "");
			
			//3天前日期
			calday3.setTime(df.parse(customTime));
			calday3.add(Calendar.DATE, - 2);
			day3 = df.format(calday3.getTime()).replaceAll("/", "");		
		} catch (ParseException e) {
			e.printStackTrace();
		}
		for(Text val : values){
			// A limit of 2 splits off only the tag; each branch re-splits with its own limit so
			// its last field keeps any further separators.
			String[]strs=val.toString().split("\\|\\|", 2);
			if(strs[0].equals("dflag")){ //司机基本信息
				strs=val.toString().split("\\|\\|", 6);
				//司机激活日期
				String activeDate = strs[1];
				//司机最后上报时间
				String reportTime = strs[3];
				String status = strs[4];
				String regDate = strs[5];
				//司机状态
				if((reportTime == null || reportTime.equals("") || reportTime.equals("0000-00-00 00:00:00")) && status != null && status.equals("1")){
					reportIsNullDriverCnt ++;
					//无注册日期的司机不再参与激活统计
					if(regDate.equals("")){
						// This continue skips the rest of the record, so such a driver is also
						// left out of the activation counts below.
						continue;
					}
					//本月新增司机中匹配GO未成功次数
					if(Integer.parseInt(regDate.replaceAll("-", "")) >= Integer.parseInt(monthd)){
						// Registration dates arrive as yyyy-MM-dd; with the dashes removed, one on
						// or after the month cutoff falls inside the thirty-day window.
						monthNoReportRegThisMonthDriverCnt ++;
					}
				}			
				if(activeDate.equals("")){
					continue;
				}
				//算上周激活数
				String source = strs[2];
				// An empty source reads as 0; a positive value puts the driver in the subsidized
				// group, and everyone else forms the natural group.
				int sourceNum = 0;
				if(source != null && !source.equals("")){
					sourceNum = Integer.parseInt(source);
				}else{
					sourceNum = 0;
				}
				
				// Strictly before the week cutoff means activated before the seven-day window, so
				// the driver is in the base of the weekly retention rate.
				if(Integer.parseInt(activeDate.replaceAll("-", "")) < Integer.parseInt(weekd)){
					//一周前
					weekBeforeActiveDriver ++;
					if(sourceNum > 0){
						weekBeforeActiveBDDriver ++;
					}
				}
				// The same test against the month cutoff builds the base of the monthly rate, with
				// no subsidy split.
				if(Integer.parseInt(activeDate.replaceAll("-", "")) < Integer.parseInt(monthd)){
					monthBeforeActiveDriver ++;
				}
			} else if(strs[0].equals("temp")){ 
				// Each "temp" record adds one to the counter its name matches; a name that matches
				// none is ignored.
				String statName = strs[1];
				if(statName.equals("weekBeforeActiveOnlineDriver")){
					weekBeforeActiveOnlineDriver ++;
				}
				if(statName.equals("monthBeforeActiveOnlineDriver")){
					monthBeforeActiveOnlineDriver ++;
				}
				if(statName.equals("weekBeforeActiveOnlineBDDriver")){
					weekBeforeActiveOnlineBDDriver ++;
				}
				if(statName.equals("theWeekBeforeThisWeekOnlineDriver")){
					theWeekBeforeThisWeekOnlineDriver ++;
				}
				if(statName.equals("thisWeekOnlineDriver")){
					thisWeekOnlineDriver ++;
				}
				if(statName.equals("twoWeeksNotOnlineDriver")){
					twoWeeksNotOnlineDriver ++;
				}
				//7日内司机同完成接单留存率
				//7日内7天司机均不在线的司机数
				if(statName.equals("allDateFalseonlineMins")){
					allDateFalseonlineMins ++;
				}
				//7日内7天司机均没有抢单的司机数
				if(statName.equals("allDateFalsestriveOrderCnt")){
					allDateFalsestriveOrderCnt ++;
				}
				//7日内7天司机均没有完成单的司机数
				if(statName.equals("allDateFalseanswerOrderCnt")){
					allDateFalseanswerOrderCnt ++;
				}
				//离线监控指标
			    
			    if(statName.equals("weekNoReportDriverCnt")){
			    	weekNoReportDriverCnt ++;
			    }
			    if(statName.equals("monthNoReportDriverCnt")){
			    	monthNoReportDriverCnt ++;
			    }
			    if(statName.equals("day3DayNoReportDriverCnt")){
			    	day3DayNoReportDriverCnt ++;
			    }
			    if(statName.equals("day3DayNoOrderStriveDriverCnt")){
			    	day3DayNoOrderStriveDriverCnt ++;
			    }
			    if(statName.equals("day3DayNoOrderSuccDriverCnt")){
			    	day3DayNoOrderSuccDriverCnt ++;
			    }
			    if(statName.equals("twoWeeksOnlineAndNoOrderStriveDriverCnt")){
			    	twoWeeksOnlineAndNoOrderStriveDriverCnt ++;
			    }
			    if(statName.equals("twoWeeksOnlineAndNoOrderSuccDriverCnt")){
			    	twoWeeksOnlineAndNoOrderSuccDriverCnt ++;
			    }
			} else if(strs[0].equals("dzflag")){
				strs=val.toString().split("\\|\\|", 4);
				String did = strs[1];
				String beginDate = strs[2];
				String endDate = strs[3];
				// The end date is compared with the statistic day rewritten with dashes, so both
				// must be yyyy-MM-dd.
				if(endDate.equals(customTime.replaceAll("/", "-"))){
					dayDriverCnt ++;
				}
				// Spans starting inside the seven-day window put the driver in this week's
				// distinct set, whose size is the weekly total.
				if(Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(weekd)){
					thisWeekDriverset.add(did.trim());
				}
				// Spans starting from 13 to 7 days back, the week before the window, land here.
				if(Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(week2d) 
						&& Integer.parseInt(beginDate.replaceAll("-", "")) < Integer.parseInt(weekd)){
					theWeekBeforeThisWeekDriverset.add(did.trim());
				}
			} else if(strs[0].equals("rflag")){
				// Each "rflag" record overwrites the total, so only the last one seen counts.
				driverApprovedNum = (strs[1] != null && !strs[1].equals("")) ? Integer.parseInt(strs[1]) : 0;
			}else {
				// Untagged values carry online, strive and completed counts in that order; later
				// ones overwrite earlier ones, and empty fields read as 0.
				strs=val.toString().split("\\|\\|", 3);
				onlineDriverCnt = (strs[0] != null && !strs[0].equals("")) ? Integer.parseInt(strs[0]) : 0;
				striveOrderDriverCnt = ((strs[1]) != null && !strs[1].equals("")) ? Integer.parseInt(strs[1]): 0;
				striveOrderSuccDriverCnt = (strs[2]) != null && !strs[2].equals("") ? Integer.parseInt(strs[2]) : 0;
			}
		}
		//计算周、月留存
		if(weekBeforeActiveDriver != 0){
			// Each rate stays 0 when its denominator is 0; for example, 150 retained of 200
			// activated gives 0.75.
			weekDriverStayRate = weekBeforeActiveOnlineDriver / (double)weekBeforeActiveDriver; 
		}
		if(monthBeforeActiveDriver != 0){
			monthDriverStayRate = monthBeforeActiveOnlineDriver / (double)monthBeforeActiveDriver; 
		}
		//计算补贴留存
		if(weekBeforeActiveBDDriver != 0){
			weekBDDriverStayRate = weekBeforeActiveOnlineBDDriver / (double)weekBeforeActiveBDDriver; 
		}
		// Natural means not subsidized: with 200 active, 50 subsidized, 150 online and 40
		// subsidized online, the rate is 110 / 150, about 0.733.
		if((weekBeforeActiveDriver  - weekBeforeActiveBDDriver) != 0){
			weekNatureDriverStayRate = (weekBeforeActiveOnlineDriver  - weekBeforeActiveOnlineBDDriver) / (double)(weekBeforeActiveDriver  - weekBeforeActiveBDDriver); 
		}
		//计算周\月流失
		thisWeekDriver = thisWeekDriverset.size();
		// Drivers seen this week, minus those flagged online this week and those offline for two
		// weeks, form the weekly churn numerator.
		long theWeekBeforeThisWeekNotOnlineDriver = thisWeekDriver  - thisWeekOnlineDriver - twoWeeksNotOnlineDriver;
		// Drivers whose span ends on the statistic day, less the online count and those offline on
		// all seven days, are the ones not online.
		long lastweekOnlineDriverDayNotOnlineCnt = dayDriverCnt - onlineDriverCnt - allDateFalseonlineMins;
		// Taking those from the prior-week online count leaves the numerator of the day-online
		// retention rate.
		long lastweekOnlineDriverDayOnlineCnt = theWeekBeforeThisWeekOnlineDriver - lastweekOnlineDriverDayNotOnlineCnt;
		// Prints intermediate counts for this one key to standard output; the result row is
		// unaffected.
		if(key.toString().equals("10000||0")){
			System.out.println(thisWeekDriver);
			System.out.println(theWeekBeforeThisWeekOnlineDriver+"--"+thisWeekDriver+"--"+thisWeekOnlineDriver+"--"+twoWeeksNotOnlineDriver);
		}
		// Both rates share this denominator, so both stay 0 when no prior-week online drivers were
		// flagged.
		if(theWeekBeforeThisWeekOnlineDriver != 0){
			weekDriverRunoffRate = theWeekBeforeThisWeekNotOnlineDriver / (double)theWeekBeforeThisWeekOnlineDriver; 
			lastweekOnlineDriverDayOnlineStayRate = lastweekOnlineDriverDayOnlineCnt / (double)theWeekBeforeThisWeekOnlineDriver; 
		}
		//司机同完成接单留存
		//上周抢单留存
		theWeekBeforeThisWeekDriver = theWeekBeforeThisWeekDriverset.size();
		// Same pattern as the online case, using strive counts against the distinct prior-week
		// driver set; the completed-order case below mirrors it.
		long lastweekStriveDriverDayNotStriveCnt = dayDriverCnt - striveOrderDriverCnt - allDateFalsestriveOrderCnt;
		long theWeekBeforeThisWeekStriveDriver = theWeekBeforeThisWeekDriver - lastweekStriveDriverDayNotStriveCnt;
		//上周完成单留存
		long lastweekAnswerDriverDayNotAnswerCnt = dayDriverCnt - striveOrderSuccDriverCnt - allDateFalseanswerOrderCnt;
		long lastweekAnswerDriverDayAnswerCnt = theWeekBeforeThisWeekDriver - lastweekAnswerDriverDayNotAnswerCnt;
		if(theWeekBeforeThisWeekDriver != 0){
			lastweekOrderStriveDriverDayOnlineStayRate = theWeekBeforeThisWeekStriveDriver / (double)theWeekBeforeThisWeekDriver;
			lastweekOrderSuccDriverDayOnlineStayRate = lastweekAnswerDriverDayAnswerCnt / (double)theWeekBeforeThisWeekDriver;
		}
		
		//司机注册转化率
		if(driverApprovedNum != 0){
			// Never-reported drivers over approved drivers; 30 of 120 gives 0.25.
			reportIsNullDriverRate = reportIsNullDriverCnt / (double)driverApprovedNum; 
		}
		
		// The row starts with a fixed "0", then the statistic day in yyyy-MM-dd, then the incoming
		// key.
		String statId = "0";
		String statDate = customTime.replaceAll("/", "-");
		// Three decimals with DecimalFormat's default half-even rounding, so 0.7333 prints as
		// 0.733 and 0 as 0.000; counts are appended as plain integers.
		DecimalFormat   df1=new   DecimalFormat("0.000");   
		outputKey.set(new StringBuilder(statId).append(SEPARATOR)
				.append(statDate).append(SEPARATOR)			
				.append(key.toString()).append(SEPARATOR)
				.append(df1.format(weekDriverStayRate)).append(SEPARATOR)
				.append(df1.format(monthDriverStayRate)).append(SEPARATOR)
				.append(df1.format(weekBDDriverStayRate)).append(SEPARATOR)
				.append(df1.format(weekNatureDriverStayRate)).append(SEPARATOR)
				.append(df1.format(weekDriverRunoffRate)).append(SEPARATOR)
				.append(df1.format(monthDriverRunoffRate)).append(SEPARATOR)
				.append(df1.format(lastweekOnlineDriverDayOnlineStayRate)).append(SEPARATOR)
				.append(df1.format(lastweekOrderStriveDriverDayOnlineStayRate)).append(SEPARATOR)
				.append(df1.format(lastweekOrderSuccDriverDayOnlineStayRate)).append(SEPARATOR)
				.append(reportIsNullDriverCnt).append(SEPARATOR)
				.append(monthNoReportRegThisMonthDriverCnt).append(SEPARATOR)
				.append(df1.format(reportIsNullDriverRate)).append(SEPARATOR)
				.append(weekNoReportDriverCnt).append(SEPARATOR) 			
				.append(monthNoReportDriverCnt).append(SEPARATOR) 			
				.append(day3DayNoReportDriverCnt).append(SEPARATOR) 			
				.append(day3DayNoOrderStriveDriverCnt).append(SEPARATOR) 	
				.append(day3DayNoOrderSuccDriverCnt).append(SEPARATOR) 		
				.append(twoWeeksOnlineAndNoOrderStriveDriverCnt).append(SEPARATOR) 		
				.append(twoWeeksOnlineAndNoOrderSuccDriverCnt).toString());

		// Exactly one row is written per key.
		context.write(outputKey, NullWritable.get());
	}
}
