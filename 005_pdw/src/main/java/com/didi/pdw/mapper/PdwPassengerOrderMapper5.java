/*
 * Tags four sources by file path and keys them all by area for the final join in
 * PdwPassengerOrderReduce5. Paths containing temp3, temp4 and temp5 get the tags temp1-flag,
 * temp2-flag and temp3-flag, and all other files get temp4-flag. Because the tag names do not
 * follow the path names, a change here must be matched in the reducer's tag checks.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * 所有数据的拼接
 */
public class PdwPassengerOrderMapper5 extends Mapper<LongWritable, Text, Text, Text>{
	
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		//处理Reducer3和Reducer4的数据
		String line = value.toString();
		FileSplit fileSplit = (FileSplit)context.getInputSplit();
		String name = fileSplit.getPath().toString();
		String[] strs = line.split("\\|\\|", 5);
			// Paths are tested in this order, so a path containing both temp3 and temp4 is read as
			// temp3.
			if(name.toLowerCase().contains("temp3")){
				//输入源: 预处理后的pdw.t_pb_mid_pdw_f_pas_order_da
				String area = strs[0];
				String passcalls = strs[1];
				String passcallsuccs = strs[2];
				// A temp3 row needs at least four fields, matching the
				// area||passcalls||passcallsuccs||prepasscallsuccs line that
				// PdwPassengerOrderReduce31 writes.
				String prepasscallsuccs = strs[3]; 
				k.set(area);
				v.set("temp1-flag"+SEPARATOR+passcalls+SEPARATOR+passcallsuccs+SEPARATOR+prepasscallsuccs);
			}else if(name.toLowerCase().contains("temp4")){
				String area = strs[0];
				String need_num = strs[1];
				String need_succ_num = strs[2];
				String new_pass_call_times = strs[3];
				// strs[4] holds the rest of the line; a temp4 row has the five fields key, need,
				// need successes, new call times and first successes that PdwPassengerOrderReduce4
				// writes.
				String first_succ_num = strs[4];
				k.set(area);
				v.set("temp2-flag"+SEPARATOR+need_num+SEPARATOR+need_succ_num+SEPARATOR+new_pass_call_times+SEPARATOR+first_succ_num);
			}else if(name.toLowerCase().contains("temp5")){
				String area = strs[0];
				String need_num = strs[1];
				String need_succ_num = strs[2];
				k.set(area);
				v.set("temp3-flag"+SEPARATOR+need_num+SEPARATOR+need_succ_num);
			}else{
				//输入源: pdw.t_pb_mid_pdw_f_pas_order_da和t_pb_mid_pdw_f_pas_passengerregis_da拼接后的数据，即PdwPassengerOrderReduce2的结果 
				// Yesterday's rows of PdwPassengerOrderReduce6: 0||date||area||0||..., history need at
				// 16 and history success at 17.
				String[] splits = line.split("\\|\\|", 19);
				String area = splits[2];
				// Rows for area 10000 return before the write, so that area gets no history
				// values.
				if(area.equals("10000")){
					return;
				}
				// Fields 16 and 17 line up with hisneed_num and hisneed_succ_num in the row layout
				// PdwPassengerOrderReduce5 writes, so feeding its output back here carries the
				// running totals forward.
				String need_num = splits[16];
				String need_succ_num = splits[17];
				k.set(area);
				v.set("temp4-flag"+SEPARATOR+need_num+SEPARATOR+need_succ_num);
		}
		// A single write serves all branches, using whatever k and v the branch that ran has set.
		context.write(k, v);
	}
}
