/*
 * Joins strategy-"1" broadcast flags with strive records per oid||did key. When both exist, it
 * writes area||platform||b_ride_pre_order_strive_num for each strive record of type "1". Two such
 * records under one key give two identical lines, and each is counted later.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwBIStrategyReduce2 extends Reducer<Text, Text, Text, NullWritable>{
	private Text k=new Text();
	private Text k1=new Text();
	private Text v=new Text();
	private static final String SEPARATOR = "||";


	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {		
		boolean f1=false;
		boolean f2=false;
		List<String> list=new ArrayList<String>();
		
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
			for(String s:list){
				String[] str=s.split("\\|\\|",3);
				// Type "0" records are ignored, so this join yields only the pre-order metric.
				if(str.length==3&&(str[2]!=null&&str[2].equals("1"))){					
					    k.set(str[0]+SEPARATOR+str[1]+SEPARATOR+"b_ride_pre_order_strive_num");
				        context.write(k, NullWritable.get());					
				}				
			}

		}
	}

}
