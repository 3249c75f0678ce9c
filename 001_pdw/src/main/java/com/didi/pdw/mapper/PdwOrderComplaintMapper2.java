/*
 * Maps the three inputs of the third job to area-and-platform keys, choosing the parse from each
 * split's path. Lines from order_comment_temp1 files pass through unchanged, keyed by their third
 * and fourth fields. Lines from order_comment_temp2 files carry area, platform and order id and
 * are written under the same four key combinations as the first job's mapper, tagged temp2flag.
 * Lines from any other file give a daily success count tagged orderday-flag.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwOrderComplaintMapper2 extends
		Mapper<LongWritable, Text, Text, Text> {
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";

	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		String line = value.toString();

		String path = ((FileSplit) context.getInputSplit()).getPath()
				.toString();
		// temp1 is tested first, and a path that matches neither name falls through to the
		// daily-count branch.
		if (path.toLowerCase().contains("order_comment_temp1")) {
			// Needs at least four fields. The original line is written as the value, so the
			// reducer receives every field.
			String[] fields = line.split("\\|\\|", 13);
			String area = fields[2];
			String platform = fields[3];
			k.set(area + SEPARATOR + platform);
			context.write(k, value);
		} else if (path.toLowerCase().contains("order_comment_temp2")) {
			// A limit of 3 keeps any further separators inside the order id.
			String[] fields = line.split("\\|\\|", 3);
			String area = fields[0];
			String platform = fields[1];
			String oid = fields[2];
			k.set(area + SEPARATOR + platform);
			v.set("temp2flag" + SEPARATOR + oid);
			context.write(k, v);
			k.set(area + SEPARATOR + "0");
			v.set("temp2flag" + SEPARATOR + oid);
			context.write(k, v);
			k.set("10000" + SEPARATOR + platform);
			v.set("temp2flag" + SEPARATOR + oid);
			context.write(k, v);
			k.set("10000" + SEPARATOR + "0");
			v.set("temp2flag" + SEPARATOR + oid);
			context.write(k, v);
		} else {
			// Reads the count from field 6, so the line needs at least seven fields.
			String[] fields = line.split("\\|\\|", 10);
			String area = fields[2];
			String channel = fields[3];
			String orderSuccCnt = fields[6];
			k.set(area + SEPARATOR + channel);
			v.set("orderday-flag" + SEPARATOR + orderSuccCnt);
			context.write(k, v);
		}
	}

	/**
	 * Ordered checks map a channel code to a platform string; for example, 105 gives 1 and 48
	 * gives 4.
	 */
	private String getPlatform(String channel) {
		if (channel == null || channel.equals("")) {
			return "2";
		}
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
	}

}
