/*
 * Builds one output row per area from the tagged values of PdwPassengerOrderMapper5, adding
 * two-decimal rates and cumulative history totals. A missing tag leaves its numbers at zero, and a
 * repeated tag is overwritten by the last value read. The row starts with 0, the customTime date
 * and the area. Fields 16 and 17 carry the updated history totals that PdwPassengerOrderMapper5
 * reads back from rows of this layout.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * 所有数据的拼接
 * This class joins the four tagged sources for each area into one row with success rates.
 */
public class PdwPassengerOrderReduce5 extends Reducer<Text, Text, Text, NullWritable>{

	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
	
		long passcalls = 0;
		long passcallsuccs = 0;
		long todayneed_num = 0;
		long totayneed_succ_num = 0;
		long preneed_num = 0;
		long preneed_succ_num = 0;
		long hisneed_num = 0;
		long hisneed_succ_num = 0;
		long new_pass_call_times = 0;
		long first_succ_num = 0; //当日第一单成功量
		long prepasscallsuccs = 0;
		for (Text val : values) {
			System.out.println(val.toString());
			// Limit 4 is enough for temp1, temp3 and temp4 values; temp2 has four numbers after
			// its tag, so it is split again with limit 5.
			String[] strs = val.toString().split("\\|\\|", 4);
			if (strs[0].equals("temp1-flag")) {
				passcalls = strs[1].equals("") ? 0 : Long.parseLong(strs[1]);
				passcallsuccs = strs[2].equals("") ? 0 : Long
						.parseLong(strs[2]);
				prepasscallsuccs = strs[3].equals("") ? 0 : Long
						.parseLong(strs[3]);
			} else if (strs[0].equals("temp2-flag")) {
				strs = val.toString().split("\\|\\|", 5);
				todayneed_num = strs[1].equals("") ? 0 : Long
						.parseLong(strs[1]);
				totayneed_succ_num = strs[2].equals("") ? 0 : Long
						.parseLong(strs[2]);
				new_pass_call_times = strs[3].equals("") ? 0 : Long
						.parseLong(strs[3]);
				first_succ_num = strs[4].equals("") ? 0 : Long
						.parseLong(strs[4]);
			} else if (strs[0].equals("temp3-flag")) {
				preneed_num = strs[1].equals("") ? 0 : Long
						.parseLong(strs[1]);
				preneed_succ_num = strs[2].equals("") ? 0 : Long
						.parseLong(strs[2]);
			} else if (strs[0].equals("temp4-flag")) {
				hisneed_num = strs[1].equals("") ? 0 : Long
						.parseLong(strs[1]);
				hisneed_succ_num = strs[2].equals("") ? 0 : Long
						.parseLong(strs[2]);
			}
		}

		double todayneedrate = 0;
		double preneedrate = 0;
		double totalneedrate = 0;
		double first_succ_rate = 0;
		// Rates print with two decimals; for example, 9/14 = 0.642857 becomes 0.64.
		DecimalFormat df = new DecimalFormat("0.00");
		// Totals add today's figures to the pre figures from temp3-flag; today's need 10 with 6
		// successes plus pre need 4 with 3 successes give 14 and 9.
		long totalneed_num = todayneed_num + preneed_num;
		long totalneed_succ_num = totayneed_succ_num + preneed_succ_num;
		// Each rate is computed only when its denominator is non-zero and otherwise stays 0;
		// first_succ_rate also divides by today's need count.
		if(todayneed_num != 0){
			todayneedrate = (double)totayneed_succ_num / todayneed_num;
			first_succ_rate = (double)first_succ_num/todayneed_num;
		}
		if(preneed_num != 0){
			preneedrate = (double)preneed_succ_num / preneed_num;
		}
		if(totalneed_num != 0){
			totalneedrate = (double)totalneed_succ_num / totalneed_num;
		}
		// History grows by the total: a prior 100 needs and 60 successes plus the 14 and 9 above
		// become 114 and 69.
		hisneed_num += totalneed_num;
		hisneed_succ_num += totalneed_succ_num;
		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.DATE,-1);
		SimpleDateFormat simpledateformat=new SimpleDateFormat("yyyy-MM-dd");
		Configuration conf = context.getConfiguration();
		// customTime must be set for this reducer as well; its slashes become dashes in the date
		// field.
		String t = conf.get("customTime");
		t = t.replaceAll("/", "-");
		// Twenty fields: 0, date, area, 0, new call times, passcallsuccs; today's need, successes
		// and rate; prepasscallsuccs; pre need, successes and rate; total need, successes and
		// rate; history need and successes; first success rate and count.
		k.set("0"+SEPARATOR+t+SEPARATOR+key.toString()+SEPARATOR+"0"+SEPARATOR+new_pass_call_times+SEPARATOR+passcallsuccs
									+SEPARATOR+todayneed_num+SEPARATOR+totayneed_succ_num+SEPARATOR+df.format(todayneedrate)
									+SEPARATOR+prepasscallsuccs+SEPARATOR+preneed_num+SEPARATOR+preneed_succ_num+SEPARATOR+df.format(preneedrate)
									+SEPARATOR+totalneed_num+SEPARATOR+totalneed_succ_num+SEPARATOR+df.format(totalneedrate)
									+SEPARATOR+hisneed_num+SEPARATOR+hisneed_succ_num+SEPARATOR+df.format(first_succ_rate)+SEPARATOR+first_succ_num);
		context.write(k, NullWritable.get());
	}
}
