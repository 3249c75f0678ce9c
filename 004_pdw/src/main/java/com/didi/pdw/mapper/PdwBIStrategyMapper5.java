/*
 * Fans each record out to aggregation keys for a per-area, per-platform report. Lines from a
 * passenger_area_channel path emit an area||channel key tagged "areachannel". Temp lines, which
 * are join output shaped area||platform||metric, and all other broadcast lines write the same
 * value under four keys: area||platform, area||0, 10000||platform and 10000||0. One record
 * therefore feeds the area detail, the area total, the nationwide detail and the nationwide total.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

//抽取Vulcan-strategy-{area_id,listenAcceptLog}
//抽取PASSENGER.PASSENGER_AREA_CHANNEL
public class PdwBIStrategyMapper5 extends Mapper<LongWritable, Text, Text, Text>{
	private Text k=new Text();
	private Text v=new Text();
	private static final String SEPARATOR = "||";
	

	@Override	
	public void map(LongWritable key,Text value,Context context) throws IOException,InterruptedException{				
			String line=value.toString();
			String path=((FileSplit) context.getInputSplit()).getPath().toString();
			// The passenger_area_channel test runs first, so a path containing both it and "temp"
			// is read as area-channel data.
			if(path.toLowerCase().contains("passenger_area_channel")){
		        String[] arr=line.split("\\|\\|",2);
				// Lines without a "||" separator are skipped instead of failing the task.
				if(arr.length!=2){
					return;
				}
				String area=arr[0];
				String channel=arr[1];
				k.set(area+SEPARATOR+channel);
				v.set("areachannel");
				context.write(k, v);					
				
			}else if(path.toLowerCase().contains("temp")){
				String[] arr=line.split("\\|\\|",3);
				// The second field is already a platform, mapped by PdwBIStrategyMapper1, 2 or 3.
				String platform=arr[1];
				String area=arr[0];
				String zb=arr[2];
				
				//按platform计算地区指标
				k.set(area+SEPARATOR+platform);
				v.set("temp"+SEPARATOR+zb);
				context.write(k, v);	
				
				//按platform计算地区总指标
				k.set(area+SEPARATOR+"0");
				v.set("temp"+SEPARATOR+zb);
				context.write(k, v);
				
				//按platform计算全国指标
				k.set("10000"+SEPARATOR+platform);
				v.set("temp"+SEPARATOR+zb);
				context.write(k, v);	
				
				//按platform计算全国总指标
				k.set("10000"+SEPARATOR+"0");
				v.set("temp"+SEPARATOR+zb);
				context.write(k, v);
				
			}else{
				// Broadcast lines use field 2 as channel, 3 as area, 5 as did, 7 as strategyId and
				// 8 as type. Every line is written whatever its strategy, and the reducer sorts
				// out the combinations.
				String[] arr=line.split("\\|\\|",9);
				String area=arr[3];
				String channel=arr[2];
				String type=arr[8];	
				String did=arr[5];	
				String strategyId=arr[7];				
				String platform=getPlatform(channel);								

				context.getCounter("records", "valid broadcast").increment(1);
				
				// 按platform计算地区指标
				k.set(area+SEPARATOR+platform);
				v.set(type+SEPARATOR+strategyId+SEPARATOR+did);
				context.write(k, v);
				// 按platform计算地区总指标
				k.set(area+SEPARATOR+0);
				v.set(type+SEPARATOR+strategyId+SEPARATOR+did);
				context.write(k, v);
				// 按platform计算全国指标
				k.set(10000+SEPARATOR+platform);
				v.set(type+SEPARATOR+strategyId+SEPARATOR+did);
				context.write(k, v);
				// 按platform计算全国总指标
				k.set(10000+SEPARATOR+0);
				v.set(type+SEPARATOR+strategyId+SEPARATOR+did);
				context.write(k, v);
			}	
				
											
	}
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
