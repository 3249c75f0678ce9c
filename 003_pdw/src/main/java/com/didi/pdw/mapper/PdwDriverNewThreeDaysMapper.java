/*
 * Tags lines from several datasets by their file path so that a reducer can join them under a
 * shared key. driver_area_channel lines emit area||channel with a fixed marker. Zipper,
 * online-minutes, aboard-order and all other (driver) lines each write the same value four times:
 * under area||platform, area||0, 10000||platform and 10000||0. Each value starts with a dataset
 * tag, except zipper values. Any exception while handling a line is printed and ends that line's
 * processing, but writes already made stay in the output.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwDriverNewThreeDaysMapper extends
		Mapper<LongWritable, Text, Text, Text> {

	/**
	 * k and v are reused across writes and records; each branch sets them again before every
	 * write.
	 */
	private Text k = new Text();
	private Text v = new Text();

	private static final String SEPARATOR = "||";

	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {

		try {
			String line = value.toString();
			// Path substrings are tested case-insensitively in order, so a path containing two
			// markers goes to the first branch that matches.
			String path = ((FileSplit) context.getInputSplit()).getPath()
					.toString();

			if (path.toLowerCase().contains("driver_area_channel")) {
				// A limit of 2 puts everything after the first "||" into channel.
				String[] arr = line.split("\\|\\|", 2);

				String area = arr[0];
				String channel = arr[1];
				
				// This key uses the raw channel, unlike the other branches, which key on the
				// derived platform.
				k.set(area + SEPARATOR + channel);
				v.set("areachannel");
				context.write(k, v);

			} else if (path.toLowerCase().contains("driverzipper")) {
				// In zipper rows, field 1 is the begin date, 3 the channel, 4 the area, 5 the
				// driver id, 15 to 19 the minutes and order counts, 23 the check date and 24 the
				// active date.
				String[] arr = line.split("\\|\\|", 26);

				String channel = arr[3];
				String area = arr[4];
				String onlineMins = arr[15];
				String checkDate = arr[23];
				String broadcastOrderCnt = arr[16];
				String striveOrderCnt = arr[17];
				String aboardOrderCnt = arr[19];
				String activeDate = arr[24];
				String beginDate = arr[1];
				String answerOrderCnt = arr[18];
				String did = arr[5];

				// A channel that is not numeric throws here, so the whole line is dropped by the
				// catch at the end.
				String platform = getPlatform(channel);

				// each record is emitted per area/platform, per area over all
				// platforms ("0"), and for all areas ("10000")
				k.set(area + SEPARATOR + platform);
				// The value has nine fields in this order, and unlike the other branches it has no
				// leading tag.
				v.set(onlineMins + SEPARATOR + checkDate + SEPARATOR
						+ broadcastOrderCnt + SEPARATOR + striveOrderCnt
						+ SEPARATOR + aboardOrderCnt + SEPARATOR + activeDate
						+ SEPARATOR + beginDate + SEPARATOR + answerOrderCnt
						+ SEPARATOR + did);
				context.write(k, v);
				
				// Each counter is incremented once per input line, not once per write.
				context.getCounter("records", "zipper").increment(1L);

				k.set(area + SEPARATOR + "0");
				v.set(onlineMins + SEPARATOR + checkDate + SEPARATOR
						+ broadcastOrderCnt + SEPARATOR + striveOrderCnt
						+ SEPARATOR + aboardOrderCnt + SEPARATOR + activeDate
						+ SEPARATOR + beginDate + SEPARATOR + answerOrderCnt
						+ SEPARATOR + did);
				context.write(k, v);

				k.set("10000" + SEPARATOR + platform);
				v.set(onlineMins + SEPARATOR + checkDate + SEPARATOR
						+ broadcastOrderCnt + SEPARATOR + striveOrderCnt
						+ SEPARATOR + aboardOrderCnt + SEPARATOR + activeDate
						+ SEPARATOR + beginDate + SEPARATOR + answerOrderCnt
						+ SEPARATOR + did);
				context.write(k, v);

				k.set("10000" + SEPARATOR + "0");
				v.set(onlineMins + SEPARATOR + checkDate + SEPARATOR
						+ broadcastOrderCnt + SEPARATOR + striveOrderCnt
						+ SEPARATOR + aboardOrderCnt + SEPARATOR + activeDate
						+ SEPARATOR + beginDate + SEPARATOR + answerOrderCnt
						+ SEPARATOR + did);
				context.write(k, v);

			} else if (path.toLowerCase().contains("onlinemins")) {

				// Lines are area||channel||count; a limit of 3 keeps any further "||" inside cnt.
				String[] arr = line.split("\\|\\|", 3);

				String area = arr[0];
				String channel = arr[1];
				String cnt = arr[2];

				String platform = getPlatform(channel);

				k.set(area + SEPARATOR + platform);
				// The "onlinemins-flag" tag marks where this value came from once the datasets are
				// merged under one key.
				v.set("onlinemins-flag" + SEPARATOR + cnt);
				context.write(k, v);

				context.getCounter("records", "onlinemins").increment(1L);

				k.set(area + SEPARATOR + "0");
				v.set("onlinemins-flag" + SEPARATOR + cnt);
				context.write(k, v);

				k.set("10000" + SEPARATOR + platform);
				v.set("onlinemins-flag" + SEPARATOR + cnt);
				context.write(k, v);

				k.set("10000" + SEPARATOR + "0");
				v.set("onlinemins-flag" + SEPARATOR + cnt);
				context.write(k, v);

			}

			else if (path.toLowerCase().contains("aboardordercnt")) {

				// This uses the same three-field layout as the online-minutes input, tagged
				// "aboardordercnt-flag".
				String[] arr = line.split("\\|\\|", 3);

				String area = arr[0];
				String channel = arr[1];
				String cnt = arr[2];

				String platform = getPlatform(channel);

				k.set(area + SEPARATOR + platform);
				v.set("aboardordercnt-flag" + SEPARATOR + cnt);
				context.write(k, v);

				context.getCounter("records", "aboardordercnt").increment(1L);

				k.set(area + SEPARATOR + "0");
				v.set("aboardordercnt-flag" + SEPARATOR + cnt);
				context.write(k, v);

				k.set("10000" + SEPARATOR + platform);
				v.set("aboardordercnt-flag" + SEPARATOR + cnt);
				context.write(k, v);

				k.set("10000" + SEPARATOR + "0");
				v.set("aboardordercnt-flag" + SEPARATOR + cnt);
				context.write(k, v);

			}

			else {

				// Any other path is treated as a driver table: channel is field 23, area is 24,
				// check date is 46 and active date is 47, so at least 48 fields are needed.
				String[] arr2 = line.split("\\|\\|", 54);

				String area = arr2[24];
				String channel = arr2[23];
				String checkDate = arr2[46];
				String activeDate = arr2[47];

				String platform = getPlatform(channel);

				k.set(area + SEPARATOR + platform);
				v.set("driver-flag" + SEPARATOR + checkDate + SEPARATOR
						+ activeDate);
				context.write(k, v);

				context.getCounter("records", "driver").increment(1L);

				k.set(area + SEPARATOR + "0");
				v.set("driver-flag" + SEPARATOR + checkDate + SEPARATOR
						+ activeDate);

				context.write(k, v);

				k.set("10000" + SEPARATOR + platform);
				v.set("driver-flag" + SEPARATOR + checkDate + SEPARATOR
						+ activeDate);
				context.write(k, v);

				k.set("10000" + SEPARATOR + "0");
				v.set("driver-flag" + SEPARATOR + checkDate + SEPARATOR
						+ activeDate);
				context.write(k, v);

			}

		} catch (Exception e) {

			// The exception is only printed, so the job continues with the next line.
			e.printStackTrace();

		}
	}

	// channels 202-204 map to platform "1", everything else to "2"
	private String getPlatform(String channel) {
		// A null or empty channel gives platform "2" without parsing.
		if (channel == null || channel.equals("")) {
			return "2";
		}
		channel = channel.trim();

		// For example, " 203 " trims to 203 and gives "1", while 201 or 205 gives "2". Non-numeric
		// text throws NumberFormatException.
		int c = Integer.parseInt(channel);
		if (c >= 202 && c <= 204) {
			return "1";
		} else {
			return "2";
		}
	}
}
