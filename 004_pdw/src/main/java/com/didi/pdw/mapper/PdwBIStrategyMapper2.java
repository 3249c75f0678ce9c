/*
 * Prepares a reduce-side join keyed by oid||did. Lines from paths containing "orderstrive" give
 * area||platform||type values. Other lines give an "OrderBroadcast-flag||1" value only when field
 * 7 is "1". Both branches tally their emitted records in the "records" counter group.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

//抽取Vulcan-strategy-data-{0,1}
public class PdwBIStrategyMapper2 extends Mapper<LongWritable, Text, Text, Text>{
	/**
	 * Reused for every output; each write serializes their current contents, so setting them again
	 * per record is enough.
	 */
	private Text k=new Text();
	private Text v=new Text();
	private static final String SEPARATOR = "||";
	

	@Override	
	public void map(LongWritable key,Text value,Context context) throws IOException,InterruptedException{				
			String line=value.toString();
			String path=((FileSplit) context.getInputSplit()).getPath().toString();
			if(path.toLowerCase().contains("orderstrive")){
				String[] arr=line.split("\\|\\|",7);
				String channel=arr[2];
				String area=arr[3];
				String oid=arr[4];
				String did=arr[5];
				String type=arr[6];
				String platform=getPlatform(channel);
				k.set(oid+SEPARATOR+did);
				v.set(area+SEPARATOR+platform+SEPARATOR+type);
				context.write(k, v);
				context.getCounter("records", "orderstrive").increment(1);
				
			}else{
				// Broadcast lines need at least eight fields; limit 9 keeps trailing separators
				// inside the last field.
				String[] arr=line.split("\\|\\|",9);
				String oid=arr[4];
				String did=arr[5];	
				String strategyId=arr[7];
											
				if(strategyId!=null&&strategyId.equals("1")){
				    k.set(oid+SEPARATOR+did);
			        v.set("OrderBroadcast-flag"+SEPARATOR+strategyId);
			        context.write(k, v);
	                context.getCounter("records", "OrderBroadcast").increment(1);				 							
				}
				
			}	
				
											
	}
	private String getPlatform(String channel) {
		if (channel != null && !channel.equals("")) {
			channel = channel.trim();
			int c = Integer.parseInt(channel);
			// First match wins: 1105 returns "4" despite being over 1000, 1101 gives "5", "150"
			// gives "3" and "999" falls through to "2".
			if (c == 48 || c == 106 || c == 1105) {
				return "4";
			} else if (c >= 101 && c <= 111) {
				return "1";
			} else if (c >= 150 && c <= 151) {
				return "3";
			} else if (c == 1101) {
				return "5";
			} else if (c == 1102) {
				return "6";
			} else if (c >= 10000) {
				return "8";
			} else if (c >= 1000) {
				return "7";
			} else {
				return "2";
			}
		} else {
			return "2";
		}

	}

}
