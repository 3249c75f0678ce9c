/*
 * Merges, per area, the flag1 counts with the flag2 figure into
 * area||passcalls||passcallsuccs||prepasscallsuccs. A field whose tag never arrives stays an empty
 * string. If a tag arrives more than once, the last value read wins.
 */
package com.didi.pdw.reduce;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * 加入pdw.t_pb_ods_p_app_passenger_first_success_orderid_dailyaa
 */
public class PdwPassengerOrderReduce31 extends Reducer<Text, Text, Text, NullWritable>{
	
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		String passcalls = "";
		String passcallsuccs = "";
		String prepasscallsuccs = "";
		for(Text val : values){
				String[] strs = val.toString().split("\\|\\|", 3);
				if(strs[0].equals("flag1")){
					passcalls = strs[1];
					passcallsuccs = strs[2];
					continue;
				}
				// Any value not tagged flag1 is taken as the flag2 figure from its second element.
				prepasscallsuccs = strs[1];
	
		}
		k.set(key.toString()+SEPARATOR+passcalls+SEPARATOR+passcallsuccs+SEPARATOR+prepasscallsuccs);
		context.write(k, NullWritable.get());
	}
}
