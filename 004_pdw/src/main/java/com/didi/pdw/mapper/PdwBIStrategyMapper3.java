/*
 * Emits join inputs keyed by oid||did for strategy "2". Orderstrive lines become
 * area||platform||type values. Other lines become an "OrderBroadcast-flag||2" value only when
 * field 7 is "2", which is the shape PdwBIStrategyReduce3 joins. The "records" counters track how
 * many of each kind were written.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

//抽取Vulcan-strategy-data-{2}
public class PdwBIStrategyMapper3 extends Mapper<LongWritable, Text, Text, Text>{
	private Text k=new Text();
	private Text v=new Text();
	private static final String SEPARATOR = "||";
	

	@Override	
	public void map(LongWritable key,Text value,Context context) throws IOException,InterruptedException{				
			String line=value.toString();
			String path=((FileSplit) context.getInputSplit()).getPath().toString();
			if(path.toLowerCase().contains("orderstrive")){
				// Fields 2 to 6 are channel, area, oid, did and type; fields 0 and 1 are not used.
				String[] arr=line.split("\\|\\|",7);
				String channel=arr[2];
				String area=arr[3];
				String oid=arr[4];
				String did=arr[5];
				String type=arr[6];				
				String platform=getPlatform(channel);
				k.set(oid+SEPARATOR+did);
				v.set(area+SEPARATOR+platform+SEPARATOR+type);
				context.getCounter("records", "orderstrive").increment(1);
				context.write(k, v);					
				
			}else{
				String[] arr=line.split("\\|\\|",9);
				String oid=arr[4];
				String did=arr[5];	
				String strategyId=arr[7];
											
				// Lines with any other strategy value write nothing and leave the counter
				// untouched.
				if(strategyId!=null&&strategyId.equals("2")){
				    k.set(oid+SEPARATOR+did);
			        v.set("OrderBroadcast-flag"+SEPARATOR+strategyId); 
			        context.write(k, v);
			        context.getCounter("records", "orderbroadcast").increment(1);
				}
				
			}	
				
											
	}
	/**
	 * Returns platform codes "1" to "8" as text; e.g. "48" gives "4", "1102" gives "6", "5000"
	 * gives "7", and non-numeric text throws NumberFormatException.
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
