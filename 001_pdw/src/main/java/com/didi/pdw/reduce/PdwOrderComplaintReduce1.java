/*
 * Writes a key's complaint records only when an order-flag record arrived for the same key,
 * joining complaints to orders. Records are buffered in memory because the flag may arrive after
 * them.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwOrderComplaintReduce1 extends Reducer<Text, Text, Text, NullWritable> {

	private Text outKey = new Text();
	private Text outValue = new Text();

	private static final String SEPARATOR = "||";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		List<String> list = new ArrayList<String>();
		boolean commentFlag = false;
		boolean orderFlag = false;
		// Every non-flag value must contain ||, or str[1] throws ArrayIndexOutOfBoundsException;
		// duplicate records are kept, and each one is written.
		for (Text val : values) {
			String[] str = val.toString().split("\\|\\|", 2);
			if (str[0].equals("order-flag")) {
				orderFlag = true;
				continue;
			}
			list.add(str[0] + SEPARATOR + str[1]);
			commentFlag = true;
		}
		// 只有同时存在投诉记录和订单标记时才输出
		if (commentFlag && orderFlag) {
			for (String s : list) {
				// The reduce key is appended at the end, so value a||b under key k becomes
				// a||b||k.
				outKey.set(new StringBuilder(s).append(SEPARATOR)
						.append(key.toString()).toString());
				context.write(outKey, NullWritable.get());
			}
		}

	}
}
