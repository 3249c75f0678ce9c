/*
 * Sorts each input line by the path of the file it came from. Lines from a path containing
 * passenger_area_channel are split into area and channel and emitted once with the marker value
 * areachannel. Every other line must have 38 "||"-separated fields. Its status and tip are sent
 * under four keys: area with platform, area with "0", "10000" with platform, and "10000" with "0".
 * The reducer therefore gets each order once per key.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwOrderTipMapper extends Mapper<LongWritable, Text, Text, Text>{
	
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	
	@Override
	public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		
		String line = value.toString();
		String path = ((FileSplit)context.getInputSplit()).getPath().toString();
		
		if(path.toLowerCase().contains("passenger_area_channel")) {
			// A limit of 2 keeps any further "||" inside the channel part.
			String[] fields = line.split("\\|\\|", 2);
			if(fields.length != 2) {
				return;
			}
			String area = fields[0];
			String channel = fields[1];
			k.set(area + SEPARATOR + channel);
			v.set("areachannel");
			context.write(k, v);
		}else {
			// Because of the limit, extra separators stay in the last field, so only lines with
			// fewer than 38 fields are dropped.
			String[] fields = line.split("\\|\\|", 38);
			if(fields.length != 38) {
				context.getCounter("records", "length not invalid").increment(1);
				System.out.println(line);
				return;
			}else {
				String channel = fields[31];
				String area = fields[32];
				String status = fields[4];
				String tip = fields[11];
				
				String platform = getPlatform(channel);
				
				k.set(area + SEPARATOR + platform);
				v.set(status + SEPARATOR + tip);
				context.write(k, v);
				
				k.set(area + SEPARATOR + "0");
				v.set(status + SEPARATOR + tip);
				context.write(k, v);
				
				k.set("10000" + SEPARATOR + platform);
				v.set(status + SEPARATOR + tip);
				context.write(k, v);
				
				k.set("10000" + SEPARATOR + "0");
				v.set(status + SEPARATOR + tip);
				context.write(k, v);
				
			}
		}
	}
	/**
	 *获取平台（渠道号映射为平台编号）
	 */
	private String getPlatform(String channel) {
		// A blank channel maps to "2". A non-numeric channel makes parseInt throw and fails the
		// task.
		if(channel == null || channel.trim().equals("")) {
			channel = "2";
		}else {
			channel = channel.trim();
			
			int c = Integer.parseInt(channel);
			
			// Branch order matters: 106 and 1105 are caught here before the 101–111 range and the
			// 1000 threshold, and 1101/1102 before the thresholds. For example, 105 gives "1",
			// 1103 gives "7", 20000 gives "8" and 50 gives "2".
			if (c == 48 || c == 106 || c == 1105) {
				channel = "4";
			} else if (c >= 101 && c <= 111) {
				channel = "1";
			} else if (c >= 150 && c <= 151) {
				channel = "3";
			} else if (c == 1101) {
				channel = "5";
			} else if (c == 1102) {
				channel = "6";
			} else if ( c >= 10000 ) {
				channel = "8";
			} else if ( c >= 1000 ) {
				channel = "7";
			} else  {
				channel = "2";
			} 
			
		}
		return channel;
	}
}
