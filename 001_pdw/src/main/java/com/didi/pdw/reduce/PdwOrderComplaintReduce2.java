/*
 * Appends one rate for each key to every buffered record: the number of distinct temp2flag ids
 * divided by the orderday-flag count. All other values are held in memory, because the rate is
 * only known after the last value has been read.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwOrderComplaintReduce2 extends Reducer<Text, Text, Text, NullWritable> {

	private Text outKey = new Text();
	private Text outValue = new Text();

	private static final String SEPARATOR = "||";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		
		List<String> list = new ArrayList<String>();
		Set<String> set = new HashSet<String>();
		long orderSuccCnt = 0;
		double orderSuccComplainRate = 0;

		if (key.toString().equals("10000||0"))
		    System.out.println("0");
		for (Text val : values) {
			String[] str = val.toString().split("\\|\\|", 2);
			if (str[0].equals("orderday-flag")) {
				orderSuccCnt = (str[1] != null && !str[1].equals("")) ? Integer
						.parseInt(str[1]) : 0;
				continue;
			}
			if (str[0].equals("temp2flag")) {
				// Ids are trimmed and deduplicated, so repeats of the same id count once toward
				// the rate.
				set.add(str[1].trim());
				continue;
			}
			list.add(val.toString());
		}
		// A zero or absent count leaves the rate at 0; e.g. 2 distinct ids over 50 orders gives
		// 0.040.
		if (orderSuccCnt != 0) {
			orderSuccComplainRate = set.size() / (double) orderSuccCnt;
		}
		for (String s : list) {
			DecimalFormat df = new DecimalFormat("0.000");
			// Each output is the whole original value followed by ||rate; flag records are never
			// written, and a key with only flag records writes nothing.
			outKey.set(new StringBuilder(s).append(SEPARATOR)
					.append(df.format(orderSuccComplainRate)).toString());
			context.write(outKey, NullWritable.get());
		}

	}
}
