/*
 * Reducer that, for each key, writes every incoming "||"-delimited record back out with blank
 * counts turned into 0, while adding those counts into running totals. After the loop it writes
 * one extra summary record for the key. That record has id "0", the date from the "customTime"
 * setting, area "10000" and channel "0", and its four rates are recomputed from the totals. All
 * output is carried in the key, with NullWritable values.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * 
 * description：合并结果汇总reduce
 *
 */
public class PdwPassengerOrderReduce6  extends Reducer<Text, Text, Text, NullWritable> {
	/**
	 * Reused for every write of this reducer, both per-record lines and the summary line.
	 */
	private Text k=new Text();
	private Text v=new Text();
	/**
	 * Joined as a literal string, while the split below needs the regex form "\\|\\|" because | is
	 * a regex metacharacter.
	 */
	private static final String SEPARATOR = "||";
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		long totayneed_succ_num_t = 0;
		long todayneed_num_t = 0;
		long first_succ_num_t=0;
		long preneed_succ_num_t = 0;
		long preneed_num_t = 0;
		long totalneed_succ_num_t = 0;
		long totalneed_num_t = 0;
		long new_pass_call_times_t = 0;
		long passcallsuccs_t = 0;
		long prepasscallsuccs_t = 0;
		long hisneed_num_t =0;
		long hisneed_succ_num_t = 0;

		long totayneed_succ_num = 0;
		long todayneed_num = 0;
		long first_succ_num=0;
		long preneed_succ_num = 0;
		long preneed_num = 0;
		long totalneed_succ_num = 0;
		long totalneed_num = 0;
		long new_pass_call_times = 0;
		long passcallsuccs = 0;
		long prepasscallsuccs = 0;
		
		long hisneed_num =0;
		long hisneed_succ_num = 0;
		
		double todayneedrate_t = 0;
		double preneedrate_t = 0;
		double totalneedrate_t = 0;
		double first_succ_rate_t=0;
		for (Text val : values) {
			// The limit of 20 keeps trailing empty fields, so strs[19] exists even when the last
			// fields are blank; a record with fewer than 20 fields throws
			// ArrayIndexOutOfBoundsException.
			String[] strs = val.toString().split("\\|\\|",20);
			String statid = strs[0];
			String statdate = strs[1];
			String area = strs[2];
			String channel=strs[3];
			// Blank counts become 0; any other non-integer text, or a value beyond int range,
			// throws NumberFormatException.
			new_pass_call_times = strs[4].equals("") ? 0 : Integer.parseInt(strs[4]);
			passcallsuccs = strs[5].equals("") ? 0 : Integer.parseInt(strs[5]);
			todayneed_num = strs[6].equals("") ? 0 : Integer.parseInt(strs[6]);
			totayneed_succ_num = strs[7].equals("") ? 0 : Integer.parseInt(strs[7]);
			String todayneedrate = strs[8];
			prepasscallsuccs = strs[9].equals("") ? 0 : Integer.parseInt(strs[9]);
			preneed_num = strs[10].equals("") ? 0 : Integer.parseInt(strs[10]);
			preneed_succ_num = strs[11].equals("") ? 0 : Integer.parseInt(strs[11]);
			String preneedrate = strs[12];
			totalneed_num = strs[13].equals("") ? 0 : Integer.parseInt(strs[13]);
			totalneed_succ_num = strs[14].equals("") ? 0 : Integer.parseInt(strs[14]);
			String totalneedrate = strs[15];
			hisneed_num =strs[16].equals("") ? 0 : Integer.parseInt(strs[16]);// 历史有需求的人数
			hisneed_succ_num = strs[17].equals("") ? 0 : Integer.parseInt(strs[17]);// 历史有需求并被接的人数
			String first_succ_rate = strs[18];
			// 首呼接通数
			first_succ_num = strs[19].equals("") ? 0 : Integer.parseInt(strs[19]);
		
				// Writes fields 0 to 18 in input order with the rate strings copied unchanged, so
				// field 19 (first_succ_num) only feeds the totals.
				k.set(statid+SEPARATOR+statdate+SEPARATOR+area+SEPARATOR+channel+SEPARATOR+
						new_pass_call_times+SEPARATOR
						+passcallsuccs+SEPARATOR+todayneed_num+SEPARATOR+totayneed_succ_num+SEPARATOR+todayneedrate+SEPARATOR+
						prepasscallsuccs+SEPARATOR
						+preneed_num+SEPARATOR+preneed_succ_num+SEPARATOR+preneedrate
						+SEPARATOR+totalneed_num+SEPARATOR+totalneed_succ_num+SEPARATOR+totalneedrate
						+SEPARATOR + hisneed_num + SEPARATOR + hisneed_succ_num +SEPARATOR
						+first_succ_rate);
				context.write(k, NullWritable.get()); 
				
				
				// Totals are long, so sums over many int-sized counts do not overflow.
				totayneed_succ_num_t+=totayneed_succ_num;
				todayneed_num_t+=todayneed_num;
				first_succ_num_t+=first_succ_num;
				
				preneed_succ_num_t+=preneed_succ_num;
				preneed_num_t+=preneed_num;
				totalneed_succ_num_t+=totalneed_succ_num;
				totalneed_num_t+=totalneed_num;
				new_pass_call_times_t+=new_pass_call_times;
				passcallsuccs_t+=passcallsuccs;
				prepasscallsuccs_t+=prepasscallsuccs;
				hisneed_num_t +=hisneed_num;
				hisneed_succ_num_t+=hisneed_succ_num;
				
			
		}
		DecimalFormat df=new DecimalFormat("0.00");
		// A zero denominator leaves the rate at 0, printed as "0.00"; e.g. 3 successes of 4 needs
		// give "0.75", and 1 first-call success gives "0.25", since both rates divide by
		// todayneed_num_t.
		if(todayneed_num_t != 0) {
			todayneedrate_t = (double)totayneed_succ_num_t/todayneed_num_t;
			first_succ_rate_t = (double)first_succ_num_t/todayneed_num_t;
		}
		
		if(preneed_num_t != 0) {
			preneedrate_t = (double)preneed_succ_num_t/preneed_num_t;
		}
		
		if(totalneed_num_t != 0) {
			totalneedrate_t = (double)totalneed_succ_num_t/totalneed_num_t;
		}
		// Needs "customTime" set in the job configuration, otherwise get returns null and
		// replaceAll throws; slashes become dashes.
		String t = context.getConfiguration().get("customTime").replaceAll("/", "-");
		// Summary line keeps the same 19-field layout as the per-record lines, with rates
		// formatted to two decimals.
		k.set("0"+SEPARATOR+t+SEPARATOR+"10000"+SEPARATOR+"0"+SEPARATOR+
				new_pass_call_times_t+SEPARATOR
				+passcallsuccs_t+SEPARATOR+todayneed_num_t+SEPARATOR+totayneed_succ_num_t+SEPARATOR+df.format(todayneedrate_t)+SEPARATOR+
				prepasscallsuccs_t+SEPARATOR
				+preneed_num_t+SEPARATOR+preneed_succ_num_t+SEPARATOR+df.format(preneedrate_t)
				+SEPARATOR+totalneed_num_t+SEPARATOR+totalneed_succ_num_t+SEPARATOR+df.format(totalneedrate_t)
				+SEPARATOR + hisneed_num_t + SEPARATOR + hisneed_succ_num_t +SEPARATOR
				+df.format(first_succ_rate_t));
		context.write(k, NullWritable.get());
	}
	
}
