/*
 * This reducer merges several tagged record kinds for one key into a single summary line about
 * newly started drivers. It uses the day three days before the configured customTime as a
 * reference day. "driver-flag" records checked on that day form the driver count, which is the
 * denominator for the day-1/2/3 online and order rates. "onlinemins-flag" and
 * "aboardordercnt-flag" records carry the day number that is tallied. Untagged 9-field rows whose
 * first-online date is after the reference day and whose check date equals it feed the per-day
 * averages and the distinct count of drivers with orders. The results are written as one
 * "||"-joined line formatted to three decimals.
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

public class PdwDriverNewThreeDaysReduce extends Reducer<Text,Text,Text, NullWritable> {
	
	private Text outKey = new Text();
	private Text value = new Text();
	private static final String SEPARATOR = "||";
	
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		long driverCnt = 0l; //司机个数
		long online1DayCnt = 0l; //首次上线第1天在线人数
		double online1DayRate = 0.0D; //首次上线第1天在线率
		long online2DayCnt = 0l; //首次上线第2天在线数
		double online2DayRate = 0.0D; //首次上线第2天在线率
		long online3DayCnt = 0l; //首次上线第3天在线数
		double online3DayRate = 0.0D; //首次上线第3天在线率
		long aboardOrder1DayCnt = 0l; //首次上线第1天接单人数
		double orderSucc1DayRate = 0.0D; //首次上线第1天接单率
		long aboardOrder2DayCnt = 0l; //首次上线第2天接单人数
		double orderSucc2DayRate = 0.0D; //首次上线第2天接单率
		long aboardOrder3DayCnt = 0l; //首次上线第3天接单人数
		double orderSucc3DayRate = 0.0D; //首次上线第3天接单率
		long onlineDay = 0l; //司机在线总天数
		long answerOrderCntsum = 0l;
		double avgOrderSuccCntPerDay = 0.0D; //人均每天接单数
		long broadcastOrderCntsum = 0l;
		double avgOrderBroadcastCntPerDay = 0.0D; //人均每天广播量
		long striveOrderCntsum = 0l;
		double avgOrderStriveCntPerDay = 0.0D; //人均每天抢单量
		long orderSuccDriverCnt = 0l; //完单司机数
		double orderSuccDriverRate = 0.0D; //完单司机率
		
		//customTime
		String customTime = context.getConfiguration().get("customTime");
		//截止到前3天
		String threeDays = "";
		// customTime must use the yyyy/MM/dd form, because it is parsed with this pattern.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
        
        try {       
        	cal.setTime(df.parse(customTime));
            cal.add(Calendar.DATE, -3);
            // The reference day is stored as eight digits (yyyyMMdd), so it can be compared with
            // dash-stripped dates and compared numerically below.
            threeDays = df.format(cal.getTime()).replaceAll("/", "");
        } catch (ParseException e) {
            e.printStackTrace();
        }

		//去重
		Set<String> set = new HashSet<String>();

		for(Text val : values){
			String[] strs = val.toString().split("\\|\\|", 4);

			// Records are sorted by their first field: the three tags are handled and skipped, and
			// any other first field marks a detail row parsed further down.
			if(strs[0].equals("areachannel")) {
				continue;
			} else if (strs[0] != null && strs[0].equals("onlinemins-flag")) { //在线人数
				// The record is split again with limit 2, so the whole remainder must be exactly
				// "1", "2" or "3" to be counted.
				strs = val.toString().split("\\|\\|", 2);
				String cnt = strs[1];
				if(cnt.equals("1")){ //首次上线第1天在线率
					online1DayCnt = online1DayCnt + 1;
				}
				if(cnt.equals("2")){ //首次上线第2天在线率
					online2DayCnt = online2DayCnt + 1;
				}
				if(cnt.equals("3")){ //首次上线第3天在线率
					online3DayCnt = online3DayCnt + 1;
				}
				continue;
			} else if (strs[0] != null &&strs[0].equals("aboardordercnt-flag")) { //接单人数
				strs = val.toString().split("\\|\\|", 2);
				String cnt = strs[1];
				if(cnt.equals("1")){ //首次上线第1天接单人数
					aboardOrder1DayCnt = aboardOrder1DayCnt + 1;
				}
				if(cnt.equals("2")){ //首次上线第2天接单人数
					aboardOrder2DayCnt = aboardOrder2DayCnt + 1;
				}
				if(cnt.equals("3")){ //首次上线第3天接单人数
					aboardOrder3DayCnt = aboardOrder3DayCnt + 1;
				}
				continue;
			} else if (strs[0] != null && strs[0].equals("driver-flag")) { //活跃司机数
				strs = val.toString().split("\\|\\|", 3);
				String checkDate = strs[1];
				String activeDate = strs[2];

				// Removing dashes lets a yyyy-MM-dd check date match the yyyyMMdd reference day.
				if (checkDate.trim().replaceAll("-", "").equals(threeDays)) {
					driverCnt++;
				}
				continue;
			}

			strs = val.toString().split("\\|\\|", 9);
			// An empty online-minutes field becomes "0", so it parses and does not add to
			// onlineDay.
			String onlineMins = strs[0].equals("") ? "0" : strs[0]; //在线时长
			String checkDate = strs[1]; //上线日期
			String broadcastOrderCnt = strs[2]; //广播次数
			String striveOrderCnt = strs[3]; //抢单次数
			String aboardOrderCnt = strs[4]; //接单数
			String activeDate = strs[5]; //最近活跃日期
			String beginDate = strs[6]; //首次上线时间
			String answerOrderCnt = strs[7]; //应答次数
			String did = strs[8]; //司机id

			//只统计首次上线时间晚于customTime前三天的
			if (Integer.parseInt(beginDate.trim().replaceAll("-", "")) > Integer.parseInt(threeDays.trim())) {
				if (checkDate.trim().replaceAll("-", "").equals(threeDays.trim())) { //上线日期等于customTime前三天
					// onlineDay counts only rows with positive minutes, while the sums below also
					// take in qualifying rows with zero minutes.
					if (Integer.parseInt(onlineMins) > 0) { //在线时长大于0
						onlineDay++;
					}
					//应答数
					int answerOrderNum = 0;
					if (answerOrderCnt == null || answerOrderCnt.equals("")) {
						answerOrderNum = 0;
					} else {
						answerOrderNum = Integer.parseInt(answerOrderCnt);
					}
					answerOrderCntsum = answerOrderCntsum + answerOrderNum;

					//广播单数
					int broadcastOrderNum = 0;
					if (broadcastOrderCnt == null || broadcastOrderCnt.equals("")) {
						broadcastOrderNum = 0;
					} else {
						broadcastOrderNum = Integer.parseInt(broadcastOrderCnt);
					}
					broadcastOrderCntsum = broadcastOrderCntsum + broadcastOrderNum;

					//抢单数
					int striveOrderNum = 0;
					if (striveOrderCnt == null || striveOrderCnt.equals("")) {
						striveOrderNum = 0;
					} else {
						striveOrderNum = Integer.parseInt(striveOrderCnt);
					}
					striveOrderCntsum = striveOrderCntsum + striveOrderNum;

					//接单数
					int aboardOrderNum = 0;
					if (aboardOrderCnt == null || aboardOrderCnt.equals("")) {
						aboardOrderNum = 0;
					} else {
						aboardOrderNum = Integer.parseInt(aboardOrderCnt);
					}

					//计算完单司机数
					if (aboardOrderNum > 0) {
						// Collecting ids in a set counts a driver with orders once, even if
						// several rows qualify.
						set.add(did);
					}
				}
			}
		}
		orderSuccDriverCnt = set.size();
		// With no drivers counted, all rates stay 0.0 instead of dividing by zero. For example, 3
		// day-1 online records over driverCnt=4 give 0.750.
		if (driverCnt != 0) {
			//在线率
			online1DayRate = (double) online1DayCnt / driverCnt;
			online2DayRate = (double) online2DayCnt / driverCnt;
			online3DayRate = (double) online3DayCnt / driverCnt;
			//接单率
			orderSucc1DayRate = (double) aboardOrder1DayCnt / driverCnt;
			orderSucc2DayRate = (double) aboardOrder2DayCnt / driverCnt;
			orderSucc3DayRate = (double) aboardOrder3DayCnt / driverCnt;
			//完单司机率
			orderSuccDriverRate = (double) orderSuccDriverCnt / driverCnt;
		}
		if (onlineDay != 0) {
			// The average-per-day figure is taken from the answer count sum, not from
			// aboardOrderCnt. For example, 10 answers over onlineDay=4 give 2.500.
			avgOrderSuccCntPerDay = (double) answerOrderCntsum / onlineDay;
			avgOrderBroadcastCntPerDay = (double) broadcastOrderCntsum / onlineDay;
			avgOrderStriveCntPerDay = (double) striveOrderCntsum / onlineDay;
		}
		String statId = "0";
		String statDate = customTime.replaceAll("/", "-");

		DecimalFormat df1 = new DecimalFormat("0.000");

		// The fields are statId, statDate, the key, driverCnt, three online rates, three order
		// rates, three per-day averages, the completed-driver count and its rate.
		outKey.set(statId + SEPARATOR + statDate + SEPARATOR + key.toString() + SEPARATOR + driverCnt + SEPARATOR + df1.format(online1DayRate)
				+ SEPARATOR + df1.format(online2DayRate) + SEPARATOR + df1.format(online3DayRate)
				+ SEPARATOR + df1.format(orderSucc1DayRate) + SEPARATOR + df1.format(orderSucc2DayRate)
				+ SEPARATOR + df1.format(orderSucc3DayRate) + SEPARATOR + df1.format(avgOrderSuccCntPerDay)
				+ SEPARATOR + df1.format(avgOrderBroadcastCntPerDay)+ SEPARATOR + df1.format(avgOrderStriveCntPerDay)
				+ SEPARATOR + orderSuccDriverCnt+ SEPARATOR + df1.format(orderSuccDriverRate));
		context.write(outKey, NullWritable.get());
	}
}
