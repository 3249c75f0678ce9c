package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

//合并strategy-{normal,b,a}
public class PdwBIStrategyMapper4 extends Mapper<LongWritable, Text, Text, Text>{
	private Text k=new Text();
	private Text v=new Text();
	private static final String SEPARATOR = "||";

	/**
	 * Reads the area||platform||metric_name lines of PdwBIStrategyReduce1, 2 and 3, keyed by
	 * area||platform with the metric name as value.
	 */
	@Override
	public void map(LongWritable key,Text value,Context context) throws IOException,InterruptedException{
			String line=value.toString();
			String[] arr=line.split("\\|\\|",3);
			String area=arr[0];
			String platform=arr[1];
			String zb=arr[2];
			k.set(area+SEPARATOR+platform);
			v.set(zb);
			context.write(k, v);
	}

}
