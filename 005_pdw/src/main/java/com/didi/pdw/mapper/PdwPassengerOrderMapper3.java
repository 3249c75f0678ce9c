/*
 * Cuts each joined order row of at least 38 fields down to its area in field 32. The value is call
 * count||status||driver id from fields 14, 4 and 3, the order in which PdwPassengerOrderReduce3
 * parses it.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class PdwPassengerOrderMapper3 extends Mapper<LongWritable, Text, Text, Text>{

	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		//输入为PdwPassengerOrderReduce1的数据
		String line = value.toString();
			//pdw.t_pb_mid_pdw_f_pas_order_da和t_pb_mid_pdw_f_pas_passengerregis_da拼接 
			String[] splits = line.split("\\|\\|", 38);
			// Rows with fewer than 38 fields are counted, printed and skipped, so they add nothing
			// to any area.
			if(splits.length != 38)
			{
				context.getCounter("records", "length not invalid").increment(1);
				System.out.println(line);
				return;
			}
			String area = splits[32];
			String callCount = splits[14];
			String status = splits[4];
			String driverid = splits[3];
			k.set(area);
			v.set(callCount+SEPARATOR+status+SEPARATOR+driverid);
			context.write(k, v);
	}
}
