package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * This class passes the day's rows of PdwPassengerOrderReduce5 through unchanged under their date
 * field, so PdwPassengerOrderReduce6 sees every area of the day in one call and adds the total.
 */
public class PdwPassengerOrderMapper6 extends Mapper<LongWritable, Text, Text, Text>{

	private Text k = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		//输入为PdwPassengerOrderReduce5的数据
		String line = value.toString();
		String[] strs = line.split("\\|\\|", 3);
		String statdate = strs[1];
		k.set(statdate);
		context.write(k, value);
	}
}
