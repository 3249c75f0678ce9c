/*
 * Maps two kinds of double-pipe-delimited lines to area-and-platform keys for the first job. Lines
 * from files whose path contains order_comment carry complaint fields. Each such line is written
 * under four keys: its area with its platform, its area with platform 0, area 10000 with its
 * platform, and area 10000 with platform 0. Lines from other files carry a daily count tagged
 * orderday-flag and are keyed by area and channel as given. The k and v Text objects are reused on
 * every call.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwOrderComplaintMapper extends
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
		// The path is lowercased, so the match ignores case, and the substring may appear anywhere
		// in the path.
		if (path.toLowerCase().contains("order_comment")) {
			// With a limit of 26, any further separators stay inside the last field. Lines with
			// fewer than 26 fields are printed and skipped.
			String[] fields = line.split("\\|\\|", 26);
			if (fields.length != 26) {
				System.out.println(line);
				return;
			}
			String channel = fields[23];
			String area = fields[24];
			String dcomplainttype = fields[15];
			String orderType = fields[2];
			String oid = fields[1];
			String dstatus = fields[17];
			String pcomplainttype = fields[9];
			// A non-numeric channel makes getPlatform throw, which fails the task attempt.
			String platform = getPlatform(channel);
			k.set(area + SEPARATOR + platform);
			v.set(dcomplainttype + SEPARATOR + orderType + SEPARATOR + oid
					+ SEPARATOR + dstatus + SEPARATOR + pcomplainttype);
			// Counts each complaint line once, although it is written four times.
			context.getCounter("records", "order_comment").increment(1);
			context.write(k, v);

			k.set(area + SEPARATOR + "0");
			v.set(dcomplainttype + SEPARATOR + orderType + SEPARATOR + oid
					+ SEPARATOR + dstatus + SEPARATOR + pcomplainttype);
			context.write(k, v);

			k.set("10000" + SEPARATOR + platform);
			v.set(dcomplainttype + SEPARATOR + orderType + SEPARATOR + oid
					+ SEPARATOR + dstatus + SEPARATOR + pcomplainttype);
			context.write(k, v);

			k.set("10000" + SEPARATOR + "0");
			v.set(dcomplainttype + SEPARATOR + orderType + SEPARATOR + oid
					+ SEPARATOR + dstatus + SEPARATOR + pcomplainttype);
			context.write(k, v);

		} else {
			// Assumes at least five fields. The channel goes into the key unmapped, unlike the
			// complaint branch.
			String[] fields = line.split("\\|\\|", 10);
			String area = fields[2];
			String channel = fields[3];
			String orderCnt = fields[4];
			k.set(area + SEPARATOR + channel);
			v.set("orderday-flag" + SEPARATOR + orderCnt);
			context.write(k, v);
		}
	}

	/**
	 * Maps a channel code to a platform string through ordered checks, so earlier tests win: 1105
	 * gives 4 even though it is at least 1000, 106 gives 4 rather than 1, and 12000 gives 8. Null,
	 * empty and any value not matched earlier give 2. The value is trimmed only after the empty
	 * check, so a value of only spaces throws NumberFormatException.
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
