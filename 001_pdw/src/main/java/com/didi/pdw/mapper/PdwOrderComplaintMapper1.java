/*
 * Maps lines for the second job to order-id keys, so that complaint and order lines for the same
 * order reach one reduce call. Complaint lines come from paths containing order_comment. One is
 * written, with area and platform as its value, only when either complaint type parses above zero.
 * Other lines are written with the order-flag tag only when their status field is 1, 2 or 3.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwOrderComplaintMapper1 extends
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
		if (path.toLowerCase().contains("order_comment")) {
			String[] fields = line.split("\\|\\|", 26);
			// Lines with fewer than 26 fields are dropped without any output.
			if (fields.length != 26) {
				return;
			}
			String channel = fields[23];
			String area = fields[24];
			String dcomplainttype = fields[15];
			String oid = fields[1];
			String pcomplainttype = fields[9];
			// This call sits outside the try, so a non-numeric channel fails the task rather than
			// skipping the line.
			String platform = getPlatform(channel);
			// An empty complaint type counts as 0. A non-numeric one throws inside the try, its
			// stack trace is printed, and the line writes nothing.
			try {
				int dcomplainttypeI = 0;

				if (dcomplainttype != null && !dcomplainttype.equals("")) {
					dcomplainttypeI = Integer.parseInt(dcomplainttype);
				}
				int pcomplainttypeI = 0;
				if (pcomplainttype != null && !pcomplainttype.equals("")) {
					pcomplainttypeI = Integer.parseInt(pcomplainttype);
				}
				// For example, a driver type of 0 and a passenger type of 3 is written, while both
				// 0 or both empty is not.
				if (dcomplainttypeI > 0 || pcomplainttypeI > 0) {
					k.set(oid);
					v.set(area + SEPARATOR + platform);
					context.getCounter("records", "order_comment").increment(1);
					context.write(k, v);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			

		} else {
			// The order id is field 0 and the status is field 4. This branch has no try, so a
			// non-numeric status fails the task.
			String[] fields = line.split("\\|\\|", 38);
			String oid = fields[0];
			String status = fields[4];
			int statusI = 0;
			if (status != null && !status.equals("")) {
				statusI = Integer.parseInt(status);
			}
			System.out.println(statusI);

			// An empty status counts as 0 and is excluded, as is any value of 4 or more.
			if (statusI > 0 && statusI< 4) {

				k.set(oid);
				v.set("order-flag");
				context.getCounter("records", "order").increment(1);
				context.write(k, v);
			}
		}
	}

	/**
	 * Uses ordered checks: 150 and 151 give 3, 1101 gives 5, 1102 gives 6, and codes from 1000 to
	 * 9999 not matched earlier give 7.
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
