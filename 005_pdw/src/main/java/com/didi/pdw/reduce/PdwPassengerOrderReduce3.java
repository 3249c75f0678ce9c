/*
 * Sums the call counts of the orders under each area key and counts how many of them succeeded. It
 * writes one line, area||passcalls||passcallsuccs.
 */
package com.didi.pdw.reduce;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * 2.1 pdw.t_pb_mid_pdw_f_pas_order_da和pdw.t_pb_mid_pdw_f_pas_passengerregis_da拼接
 * Mapper3的输出直接作为Reducer3的输入
 */
public class PdwPassengerOrderReduce3 extends Reducer<Text, Text, Text, NullWritable>{
	
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		
		long passcalls = 0;
		long passcallsuccs = 0;
		for(Text val : values){
			String[] strs = val.toString().split("\\|\\|", 3);
			// Empty fields count as zero; other non-numeric text, or a driver id beyond int range,
			// throws NumberFormatException and fails the task.
			long callCount=strs[0].equals("")?0:Long.parseLong(strs[0]);
			int status=strs[1].equals("")?0:Integer.parseInt(strs[1]);
			int driverid=strs[2].equals("")?0:Integer.parseInt(strs[2]);
			passcalls += callCount;
			// Here success means status 1 to 4 with a driver id above zero; for example, values
			// 2||3||7 and 1||0||0 give passcalls 3 and passcallsuccs 1.
			if(status > 0 && status < 5 && driverid > 0){
				passcallsuccs++;
			}
		}
		k.set(key.toString()+SEPARATOR+passcalls+SEPARATOR+passcallsuccs);
		context.write(k, NullWritable.get());
	}
}
