package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * This class keys the joined order lines from PdwPassengerOrderReduce1 by the area in field 32;
 * PdwPassengerOrderReduce4 reads each value as a whole order line.
 */
public class PdwPassengerOrderMapper4 extends Mapper<LongWritable, Text, Text, Text>{

	private Text k = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		//输入为PdwPassengerOrderReduce1的数据
		String line = value.toString();
			String[] splits = line.split("\\|\\|", 38);
			if(splits.length != 38)
			{
				context.getCounter("records", "length not invalid").increment(1);
				System.out.println(line);
				return;
			}
			String area = splits[32];
			k.set(area);
			context.write(k, value);
	}
}
