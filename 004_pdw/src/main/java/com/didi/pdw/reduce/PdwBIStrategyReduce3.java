/*
 * Joins strategy-"2" broadcast flags with strive records per oid||did key. When both are present,
 * each strive record becomes area||platform plus a_ride_real_order_strive_num for type "0" or
 * a_ride_pre_order_strive_num for type "1".
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwBIStrategyReduce3 extends Reducer<Text, Text, Text, NullWritable>{
	private Text k=new Text();
	private Text k1=new Text();
	private Text v=new Text();
	private static final String SEPARATOR = "||";


	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {		
		boolean f1=false;
		boolean f2=false;
		List<String> list=new ArrayList<String>();
		
		// Hadoop reuses the Text object between iterations, so each value is copied to a String
		// before it is kept.
		for(Text val:values){			
			String[] strs=val.toString().split("\\|\\|",2);		
			if(strs[0]!=null&&strs[0].equals("OrderBroadcast-flag")){
				f1=true;						
			}else{
				f2=true;
				list.add(val.toString());
			}		
			
		}

		if(f1&&f2){
			// Counted once per joined key, not per written line, so it can differ from the number
			// of output lines.
			context.getCounter("records", "join").increment(1);
			for(String s:list){
				String[] str=s.split("\\|\\|",3);
				if(str.length==3){
					if(str[2]!=null&&str[2].equals("0")){
					    k.set(str[0]+SEPARATOR+str[1]+SEPARATOR+"a_ride_real_order_strive_num");
				        context.write(k, NullWritable.get());
					}else if (str[2]!=null&&str[2].equals("1")){
						k.set(str[0]+SEPARATOR+str[1]+SEPARATOR+"a_ride_pre_order_strive_num");
				        context.write(k, NullWritable.get());
					}
				}
				
			}
			
			

		}
	}

}
