package com.didi.pdw.reduce;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwBIStrategyReduce4 extends Reducer<Text, Text, Text, NullWritable>{
	private Text k=new Text();
	private static final String SEPARATOR = "||";

	/**
	 * Writes area||platform||metric_name once per value, duplicates kept, because
	 * PdwBIStrategyReduce5 counts one strive per line.
	 */
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		for(Text val:values){
			k.set(key.toString()+SEPARATOR+val.toString());
			context.write(k, NullWritable.get());
		}
	}

}
