/*
 * Turns every value grouped under one area||platform key into a single "||"-joined output row of
 * counts and rates for the configured day. Area-channel markers are skipped. Three-part
 * "driver-flag" values count registrations and active drivers by date. All other values are
 * seven-part metric records, counted only when their begin and active dates both equal the day.
 * Ratios are computed after the loop with zero-denominator guards, then formatted to three
 * decimals.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwDriverNewOneDayReduce extends
		Reducer<Text, Text, Text, NullWritable> {

	private Text k = new Text();
	private Text v = new Text();

	private static final String SEPARATOR = "||";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		long todayRegCnt = 0;
		long todayOnlineCnt = 0;
		double onlineRate = 0;
		long onlineCnt = 0;
		long totalonlineMins = 0;
		long onlineAvgOnlineMins = 0;
		long online3HoursCnt = 0;
		double online3HoursRate = 0;
		double onlineLess3HoursRate = 0;
		long totalOrderBroadcastCnt = 0;
		double avgOrderBroadcastCnt = 0;
		long orderBroadcastDriverCnt = 0;
		double orderBroadcastDriverRate = 0;
		long orderStriveDriverCnt = 0;
		long totalorderStriveDriverCnt = 0;
		double driverAvgOrderStriveCnt = 0;
		double orderStriveDriverRate = 0;
		long totalorderSuccDriverCnt = 0;
		long orderSuccDriverCnt = 0;
		double driverAvgOrderSuccCnt = 0;
		double orderSuccDriverRate = 0;
		long total = 0;
		long sumaboardOrderCnt = 0;
		long sumstriveOrderCnt = 0;
		long sumbroadcastOrderCnt = 0;

		// Set by the job driver; if it is absent, replaceAll on null throws and the task fails.
		String customTime = context.getConfiguration().get("customTime");
		// Turns yyyy/MM/dd into yyyy-MM-dd so it can be compared with the date fields inside the
		// values.
		customTime = customTime.replaceAll("/", "-");
		String[] strs = null;
		for (Text val : values) {
			// Limit 3 is only for recognising the flag form; a seven-part metric value also splits
			// into three with onlineMins first, so it reaches the else branch and is re-split with
			// limit 7.
			strs = val.toString().split("\\|\\|", 3);
			if (strs[0].equals("areachannel")) {
				continue;
			} else {
				if (strs.length == 3 && strs[0].equals("driver-flag")) {
					String checkDate = strs[1];
					String activeDate = strs[2];

					// Registered-today counts only drivers checked on the day, and only those
					// drivers count toward the matching online-today count.
					if (checkDate != null && checkDate.equals(customTime)) {
						todayRegCnt++;
						if (activeDate != null && activeDate.equals(customTime)) {
							todayOnlineCnt++;
						}
					}
					// Counted apart from registration, so it includes every driver active on the
					// day whatever their check date.
					if (activeDate != null && activeDate.equals(customTime)) {
						onlineCnt++;
					}
				} else {
					strs = val.toString().split("\\|\\|", 7);
					String onlineMins = strs[0];
					String checkDate = strs[1];
					String broadcastOrderCnt = strs[2];
					String striveOrderCnt = strs[3];
					String aboardOrderCnt = strs[4];
					String activeDate = strs[5];
					String beginDate = strs[6];

					// Both dates must equal the day; other metric records add to no total.
					if (beginDate != null && beginDate.equals(customTime)
							&& activeDate != null
							&& activeDate.equals(customTime)) {
						total++;
						int m = 0;
						if (onlineMins != null && !onlineMins.equals("")) {
							// There is no catch here, so a non-numeric count throws out of reduce
							// and fails the task.
							m = Integer.parseInt(onlineMins);
						}
						totalonlineMins += m;
						// Strictly over 180 minutes; exactly 180 counts toward the
						// under-three-hours share.
						if (m > 180) {
							online3HoursCnt++;
						}

						int b = 0;
						if (broadcastOrderCnt != null
								&& !broadcastOrderCnt.equals("")) {
							b = Integer.parseInt(broadcastOrderCnt);
						}
						totalOrderBroadcastCnt += b;
						if (b > 0) {
							// Only positive counts add here, so the driver count means drivers
							// with at least one broadcast.
							sumbroadcastOrderCnt += b;
							orderBroadcastDriverCnt++;
						}

						int s = 0;
						if (striveOrderCnt != null
								&& !striveOrderCnt.equals("")) {
							s = Integer.parseInt(striveOrderCnt);
						}
						totalorderStriveDriverCnt += s;
						if (s > 0) {
							sumstriveOrderCnt += s;
							orderStriveDriverCnt++;
						}

						int a = 0;
						if (aboardOrderCnt != null
								&& !aboardOrderCnt.equals("")) {
							a = Integer.parseInt(aboardOrderCnt);
						}
						totalorderSuccDriverCnt += a;
						if (a > 0) {
							sumaboardOrderCnt += a;
							orderSuccDriverCnt++;
						}
					}
				}
			}
		}

		if (todayRegCnt != 0) {
			// For example, 3 active out of 4 registered gives 0.75, printed as 0.750.
			onlineRate = todayOnlineCnt / (double) todayRegCnt;
		}
		if (onlineCnt != 0) {
			// Minutes come from metric records but the divisor comes from flag records; long
			// division truncates, so 500 minutes over 3 drivers gives 166.
			onlineAvgOnlineMins = totalonlineMins / onlineCnt;
			online3HoursRate = online3HoursCnt / (double) onlineCnt;
			orderStriveDriverRate = orderStriveDriverCnt
					/ (double) onlineCnt;
			orderSuccDriverRate = orderSuccDriverCnt
					/ (double) onlineCnt;
		}
		// Computed outside the guard, so a key with no active drivers reports 1.000 here.
		onlineLess3HoursRate = 1 - online3HoursRate;
		if (todayOnlineCnt != 0) {
			// Divided by drivers both registered and active today, not by onlineCnt.
			orderBroadcastDriverRate = orderBroadcastDriverCnt
					/ (double) todayOnlineCnt;
		}
		if (total != 0) {
			// These averages are per qualifying metric record, so total is the divisor rather than
			// onlineCnt.
			driverAvgOrderSuccCnt = sumaboardOrderCnt / (double) total;
			driverAvgOrderStriveCnt = sumstriveOrderCnt
					/ (double) total;
			avgOrderBroadcastCnt = sumbroadcastOrderCnt
					/ (double) total;
		}

		String statId = "0";
		// Rounds ratios to three places, so 2/3 prints as 0.667.
		DecimalFormat df = new DecimalFormat("0.000");
		// The whole row is the key; with a NullWritable value, TextOutputFormat writes just this
		// text per line.
		k.set(statId + SEPARATOR + customTime + SEPARATOR + key.toString()
				+ SEPARATOR + df.format(onlineRate) + SEPARATOR + onlineCnt
				+ SEPARATOR + onlineAvgOnlineMins + SEPARATOR
				+ df.format(online3HoursRate) + SEPARATOR
				+ df.format(onlineLess3HoursRate) + SEPARATOR
				+ df.format(avgOrderBroadcastCnt) + SEPARATOR
				+ orderBroadcastDriverCnt + SEPARATOR
				+ df.format(orderBroadcastDriverRate) + SEPARATOR
				+ df.format(driverAvgOrderStriveCnt) + SEPARATOR
				+ orderStriveDriverCnt + SEPARATOR
				+ df.format(orderStriveDriverRate) + SEPARATOR
				+ df.format(driverAvgOrderSuccCnt) + SEPARATOR
				+ orderSuccDriverCnt + SEPARATOR
				+ df.format(orderSuccDriverRate));
		context.write(k, NullWritable.get());
	}
}
