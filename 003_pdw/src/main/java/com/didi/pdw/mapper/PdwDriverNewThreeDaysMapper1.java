/*
 * Prepares a join keyed by phone number between complaint rows and driver rows. Complaint rows
 * (paths containing "comment") with a positive complaint type, created on or after customTime
 * minus two days, emit the driver phone with a "comment" tag. All other rows are drivers whose
 * check date equals customTime minus three days; they emit msisdn mapped to area||channel.
 */
package com.didi.pdw.mapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwDriverNewThreeDaysMapper1 extends
		Mapper<LongWritable, Text, Text, Text> {

	private Text k = new Text();
	private Text v = new Text();

	private static final String SEPARATOR = "||";

	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {

		String line = value.toString();

		String path = ((FileSplit) context.getInputSplit()).getPath()
				.toString();

		String customTime = context.getConfiguration().get("customTime");

		String threeDays = "";
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();

		try {
			cal.setTime(df.parse(customTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// After moving back two days, threeDays holds customTime minus 2. One more day back makes
		// fourDays customTime minus 3, despite the names.
		cal.add(Calendar.DATE, -2);
		threeDays = df.format(cal.getTime()).replaceAll("/", "");
		cal.add(Calendar.DATE, -1);
		String fourDays = df.format(cal.getTime()).replaceAll("/", "");

		if (path.toLowerCase().contains("comment")) {

			// A limit of 26 never returns more than 26 fields, so the check below rejects only
			// lines with fewer.
			String[] arr = line.split("\\|\\|", 26);

			// Short lines are echoed to stdout and skipped.
			if (arr.length != 26) {

				System.out.println(line);
				return;

			}

			String area = arr[24];
			String channel = arr[23];
			String createtime = arr[25];
			// A row with an empty create time cannot be dated, so it is skipped.
			if (createtime.equals("")) {
				return;
			}
			String dphone = arr[4];
			String dcomplainttype = arr[15];

			int d = 0;
			if (dcomplainttype != null && !dcomplainttype.equals("")) {
				// Pipes are stripped before parsing. A null or empty type leaves d at 0, so that
				// row is not emitted.
				d = Integer.parseInt(dcomplainttype.replaceAll("\\|", ""));
			}
			if(d>0)
			{
				try {
					// The first ten characters (yyyy-MM-dd) become yyyyMMdd. A create time shorter
					// than ten characters throws inside this try, so the row is printed and
					// skipped.
					if (Integer.parseInt(createtime.substring(0, 10)
							.replaceAll("-", "")) >= Integer
							.parseInt(threeDays.replaceAll("/", ""))) {
						k.set(dphone);
						v.set("comment");
						context.write(k, v);

						context.getCounter("records", "comment").increment(1L);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		} else {
			// Driver rows: area is field 24, channel 23, check date 46 and phone 2.
			String[] arr2 = line.split("\\|\\|", 54);

			String area = arr2[24];
			String channel = arr2[23];
			String checkDate = arr2[46];
			String msisdn = arr2[2];

			if (checkDate.equals("")) {
				return;
			}
			// Only an exact match on that day counts; an earlier or later check date is ignored.
			if (Integer.parseInt(checkDate.replaceAll("-", "")) == Integer
					.parseInt(fourDays.replaceAll("/", ""))) {
				k.set(msisdn);
				// This value uses the raw channel, not the platform that getPlatform would return.
				v.set(area + SEPARATOR + channel);
				context.write(k, v);

				context.getCounter("records", "driver").increment(1L);
			}
		}
	}

	// channels 202-204 map to platform "1", everything else to "2"
	private String getPlatform(String channel) {
		// A null or empty channel gives "2"; for example, 203 gives "1" and 205 gives "2".
		if (channel == null || channel.equals("")) {
			return "2";
		}
		channel = channel.trim();

		int c = Integer.parseInt(channel);
		if (c >= 202 && c <= 204) {
			return "1";
		} else {
			return "2";
		}
	}

}
