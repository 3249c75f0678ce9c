/*
 * Builds one line of complaint metrics for each reduce key. Each value is either an orderday-flag
 * record holding the day's successful order count or a five-field complaint record. Complaint
 * records add trimmed order ids to several sets, so each order counts once per metric. After the
 * loop, set sizes become counts, two ratios are derived from them, and the line is written as the
 * output key with a null value.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwOrderComplaintReduce extends Reducer<Text, Text, Text, NullWritable> {

	/**
	 * Reused across reduce calls and overwritten by set before the single write, so each key
	 * yields exactly one output line.
	 */
	private Text outKey = new Text();
	private Text outValue = new Text();

	private static final String SEPARATOR = "||";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		// 今日成功单量、今日总投诉量、今日总投诉率（今日总投诉量/今日成功单量）、今日总成功单投诉量、今日乘客投诉量、
		// 今日司机投诉量、司乘双方投诉量、今日预约单投诉量、今日未核实投诉量、今日投诉反馈率（(今日总投诉量-今日未核实投诉量)/今日总投诉量）
		long orderComplainNum = 0;
		// Each metric gathers order ids in a set, so an order that appears in several complaint
		// records adds one to its count; the long beside each set is filled from the set's size
		// after the loop.
		Set<String> orderComplainNumSet = new HashSet<String>();
		long todayorderNum = 0;
		double orderComplainRate = 0;
		long orderRealComplainNum = 0;
		Set<String> orderRealComplainNumSet = new HashSet<String>();
		long orderRealPassengerComplainNum = 0;
		Set<String> orderRealPassengerComplainNumSet = new HashSet<String>();
		long orderRealDriverComplainNum = 0;
		Set<String> orderRealDriverComplainNumSet = new HashSet<String>();
		long orderRealPassengerDriverComplainNum = 0;
		Set<String> orderRealPassengerDriverComplainNumSet = new HashSet<String>();
		long orderPreComplainNum = 0;
		Set<String> orderPreComplainNumSet = new HashSet<String>();
		long orderComplainUncheckNum = 0;
		Set<String> orderComplainUncheckNumSet = new HashSet<String>();
		double orderComplainCheckRate = 0;
		// Values for one key arrive in no fixed order, so the flag record may come before or after
		// the complaint records; if more than one flag arrives, the last one read wins.
		for (Text val : values) {
			String[] strs = val.toString().split("\\|\\|", 2);
			if (strs[0].equals("orderday-flag")) {
				// A non-numeric count throws NumberFormatException and fails the task; an empty
				// count leaves zero, which keeps the complaint rate at zero.
				todayorderNum = (strs[1] != null && !strs[1].equals("")) ? Integer
						.parseInt(strs[1]) : 0;
				continue;
			}
			// Split again with limit 5 into driver complaint type, order type, order id, driver
			// status and passenger complaint type; a record with fewer fields throws
			// ArrayIndexOutOfBoundsException.
			strs = val.toString().split("\\|\\|", 5);
			String dcomplainttype = strs[0];
			String orderType = strs[1];
			String oid = strs[2];
			String dstatus = strs[3];
			String pcomplainttype = strs[4];
			// A type counts as a complaint only when it parses to a positive number, and empty
			// means zero; any single pipes left in the driver type are stripped before parsing.
			int dcomplainttypeI = (dcomplainttype != null && !dcomplainttype
					.equals("")) ? Integer.parseInt(dcomplainttype.replaceAll(
					"\\|", "")) : 0;
			int pcomplainttypeI = (pcomplainttype != null && !pcomplainttype
					.equals("")) ? Integer.parseInt(pcomplainttype) : 0;

			// 今日总投诉单量
			if (dcomplainttypeI > 0 || pcomplainttypeI > 0) {
				orderComplainNumSet.add(oid.trim());
				// 今日总成功单投诉量
				if ((orderType != null) && (orderType.trim().equals("0"))) {
					orderRealComplainNumSet.add(oid.trim());
				}
				// 今日预约单投诉量
				if ((orderType != null) && (orderType.trim().equals("1"))) {
					orderPreComplainNumSet.add(oid.trim());
				}
				// 今日未核实投诉量
				if ((dstatus != null) && (dstatus.trim().equals("0"))) {
					orderComplainUncheckNumSet.add(oid.trim());
				}
			}
			// 今日乘客投诉量
			if ((pcomplainttypeI > 0)
					&& ((orderType != null) && (orderType.trim().equals("0")))) {
				orderRealPassengerComplainNumSet.add(oid.trim());
			}
			// 今日司机投诉量
			if ((dcomplainttypeI > 0)
					&& ((orderType != null) && (orderType.trim().equals("0")))) {
				orderRealDriverComplainNumSet.add(oid.trim());
			}
			// 今日司乘双方投诉量
			if ((dcomplainttypeI > 0)
					&& (pcomplainttypeI > 0)
					&& ((orderType != null) && (orderType.trim().equals("0")))) {
				orderRealPassengerDriverComplainNumSet.add(oid.trim());
			}
		}
		orderComplainNum = orderComplainNumSet.size();
		// The guard keeps the rate at 0 instead of NaN or infinity when the count is missing; e.g.
		// 3 distinct complained orders over 200 successful orders gives 0.015.
		if (todayorderNum != 0) {
			orderComplainRate = (orderComplainNum / (double) todayorderNum);
		}
		orderRealComplainNum = orderRealComplainNumSet.size();
		orderRealPassengerComplainNum = orderRealPassengerComplainNumSet.size();
		orderRealDriverComplainNum = orderRealDriverComplainNumSet.size();
		orderRealPassengerDriverComplainNum = orderRealPassengerDriverComplainNumSet
				.size();
		orderPreComplainNum = orderPreComplainNumSet.size();
		orderComplainUncheckNum = orderComplainUncheckNumSet.size();
		if (orderComplainNum != 0) {
			// Unchecked ids are only added inside the complaint branch, so this share stays
			// between 0 and 1; e.g. 4 complained orders with 1 unchecked gives (4-1)/4 = 0.750.
			orderComplainCheckRate = ((orderComplainNum - orderComplainUncheckNum) / (double) orderComplainNum);
		}

		String statID = "0";
		// customTime must be set in the job configuration, or replaceAll throws
		// NullPointerException; slashes become dashes, so a/b/c is written as a-b-c.
		String statDate = context.getConfiguration().get("customTime");
		statDate = statDate.replaceAll("/", "-");

		// Rates are written with exactly three decimals, rounded in DecimalFormat's default
		// half-even mode.
		DecimalFormat df = new DecimalFormat("0.000");
		// Field order: stat id 0, date, reduce key, total complaints, total rate, success-order
		// complaints, passenger, driver, both sides, reservation, unchecked, check rate.
		outKey.set(new StringBuilder(statID).append(SEPARATOR)
				.append(statDate).append(SEPARATOR).append(key.toString())
				.append(SEPARATOR).append(orderComplainNum).append(SEPARATOR)
				.append(df.format(orderComplainRate)).append(SEPARATOR)
				.append(orderRealComplainNum).append(SEPARATOR)
				.append(orderRealPassengerComplainNum).append(SEPARATOR)
				.append(orderRealDriverComplainNum).append(SEPARATOR)
				.append(orderRealPassengerDriverComplainNum).append(SEPARATOR)
				.append(orderPreComplainNum).append(SEPARATOR)
				.append(orderComplainUncheckNum).append(SEPARATOR)
				.append(df.format(orderComplainCheckRate)).toString());

		context.write(outKey, NullWritable.get());
	}
}
