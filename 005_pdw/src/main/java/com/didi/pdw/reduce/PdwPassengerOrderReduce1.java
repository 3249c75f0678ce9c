/*
 * Performs an inner join on passenger id. It buffers the order lines of a key and writes each one,
 * with a NullWritable value, only when a "passenger-flag" marker was also seen. Ids with only
 * orders, or only a marker, produce nothing.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwPassengerOrderReduce1 extends Reducer<Text, Text, Text, NullWritable> {
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		// f1 records a marker and f2 at least one order; duplicates of either change nothing. A
		// dropped key adds one to "not join", however many orders it had.
		boolean f1 = false;
		boolean f2 = false;
		List<String> list = new ArrayList<>();
		for (Text val : values) {
			String[] strs = val.toString().split("\\|\\|", 2);
			if (strs[0].equals("passenger-flag")) {
				f1 = true;
				continue;
			}
			f2 = true;
			list.add(val.toString());
		}

		//筛选条件
		if (f1 && f2) {
			for (String s : list) {
				k.set(s);
				context.write(k, NullWritable.get());
			}
		} else {
			//抛弃数据的相关计数
			context.getCounter("records", "not join").increment(1);
			return;
		}

	}
}
