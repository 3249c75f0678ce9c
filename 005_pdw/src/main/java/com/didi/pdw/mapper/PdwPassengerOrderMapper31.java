/*
 * Prepares two sources for a per-area join in PdwPassengerOrderReduce31. Files whose path contains
 * "passengerorder_tempa" are read as area||passcalls||passcallsuccs, the line layout
 * PdwPassengerOrderReduce3 writes, and are tagged flag1 with both counts. Every other file is
 * tagged flag2 with only its third field.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * 5.处理pdw.t_pb_ods_p_app_passenger_first_success_orderid_dailyaa: 同样Reducer的输出作为Mapper3的输入
 */
public class PdwPassengerOrderMapper31 extends Mapper<LongWritable, Text, Text, Text>{

	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		
		//统一输入为PdwPassengerOrderReduce3的输出
		String line = value.toString();
		FileSplit fileSplit = (FileSplit)context.getInputSplit();
		String name = fileSplit.getPath().toString();
		// There is no length check, so each row needs at least three fields; with limit 3 the
		// third element keeps any remaining separators.
		String[] splits = line.split("\\|\\|", 3);
			if(name.toLowerCase().contains("passengerorder_tempa")){
				//输入源: 预处理后的pdw.t_pb_mid_pdw_f_pas_order_da
				String area = splits[0];
				String passcalls = splits[1];
				String passcallsuccs = splits[2];
				k.set(area);
				v.set("flag1"+SEPARATOR+passcalls+SEPARATOR+passcallsuccs);
				context.write(k, v);
			}else{
				//输入源:  pdw.t_pb_ods_p_app_passenger_first_success_orderid_dailyaa
				String area = splits[0];
				String passcallsuccs = splits[2];
				k.set(area);
				v.set("flag2"+SEPARATOR+passcallsuccs);
				context.write(k, v);
		}
	}
}
