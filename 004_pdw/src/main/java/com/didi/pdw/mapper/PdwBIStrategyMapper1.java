/*
 * Pairs order-strive lines with strategy-"0" broadcast lines under one shared oid||did key so a
 * reducer can join them. Lines from a path containing "orderstrive" yield area||platform||type
 * values. Other lines are emitted as an "OrderBroadcast-flag" value only when field 7 is "0".
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

//抽取passenger vulcan
public class PdwBIStrategyMapper1 extends Mapper<LongWritable, Text, Text, Text>{
	
	private Text k=new Text();
	private Text v=new Text();
	private static final String SEPARATOR = "||";
	

	@Override	
	public void map(LongWritable key,Text value,Context context) throws IOException,InterruptedException{				
			String line=value.toString();
			// The file path, not the line content, decides how a line is parsed.
			String path=((FileSplit) context.getInputSplit()).getPath().toString();
			if(path.toLowerCase().contains("orderstrive")){
				// Needs at least seven "||" fields; the limit keeps any extra separators inside
				// the type field.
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
				
			}else{
				String[] arr=line.split("\\|\\|",9);
				String oid=arr[4];
				String did=arr[5];	
				String strategyId=arr[7];
											
				// Only strategy "0" passes, so the join keeps just strive records whose key was
				// also broadcast under that strategy.
				if(strategyId!=null&&strategyId.equals("0")){
				    k.set(oid+SEPARATOR+did);
			        v.set("OrderBroadcast-flag"+SEPARATOR+strategyId);
			        context.write(k, v);
				 							
				}
				
			}	
				
											
	}
		
	/**
	 * Checks run top to bottom, so 106 and 1105 return "4" before their ranges are reached; e.g.
	 * "105" gives "1", "1200" gives "7", null or empty gives "2".
	 */
	private String getPlatform(String channel) {
		if (channel != null && !channel.equals("")) {
			channel = channel.trim();
			int c = Integer.parseInt(channel);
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
