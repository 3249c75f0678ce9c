/*
 * Reads three kinds of "||"-delimited input lines and picks a parser by substrings of the line's
 * file path. Area-channel lines are emitted once with an "areachannel" marker. Driver records are
 * reduced to a "driver-flag" value carrying two dates. Zipper records carry seven metrics. Driver
 * and zipper values are each written four times, under area||platform, area||0, 10000||platform
 * and 10000||0, so one reducer pass yields per-area, per-platform and combined rows. Any exception
 * on a line is printed and that line is dropped.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwDriverNewOneDayMapper extends
		Mapper<LongWritable, Text, Text, Text> {
	/**
	 * Reused for every write; each one is reset before context.write is called.
	 */
	private Text k = new Text();
	private Text v = new Text();

	private static final String SEPARATOR = "||";

	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		try {
			String line = value.toString();
			String path = ((FileSplit) context.getInputSplit()).getPath()
					.toString();

			String[] fields;

			// Path matching is case-insensitive, so a file's directory naming decides its parser.
			if (path.toLowerCase().contains("driver_area_channel")) {
				// Limit 2 keeps any further "||" inside the channel; a line with no separator
				// makes fields[1] throw, and the catch below drops it.
				fields = line.split("\\|\\|", 2);

				String area = fields[0];
				String channel = fields[1];
				k.set(area + SEPARATOR + channel);
				v.set("areachannel");
				context.write(k, v);
				return;
			} else if (!path.toLowerCase().contains("driverzipper")) {
				fields = line.split("\\|\\|", 54);
				// Lines with the wrong field count are only printed, not skipped; with fewer than
				// 48 fields the indexing below throws and the catch drops the line.
				if (fields.length != 54) {
					System.out.println(line);
				}

				String area = fields[24];
				String channel = fields[23];
				String checkDate = fields[46];
				String activeDate = fields[47];

				String platform = this.getPlatform(channel);
				k.set(area + SEPARATOR + platform);
				v.set("driver-flag" + SEPARATOR + checkDate + SEPARATOR
						+ activeDate);
				context.write(k, v);

				// The literal 0 fills the platform slot, so every record also falls into an
				// area-wide group regardless of channel.
				k.set(area + SEPARATOR + 0);
				v.set("driver-flag" + SEPARATOR + checkDate + SEPARATOR
						+ activeDate);
				context.write(k, v);

				k.set("10000" + SEPARATOR + platform);
				v.set("driver-flag" + SEPARATOR + checkDate + SEPARATOR
						+ activeDate);
				context.write(k, v);

				k.set("10000" + SEPARATOR + 0);
				v.set("driver-flag" + SEPARATOR + checkDate + SEPARATOR
						+ activeDate);
				context.write(k, v);

				return;
			}

			// Unlike the driver branch, a malformed zipper line is skipped silently.
			fields = line.split("\\|\\|", 26);
			if (fields.length != 26) {
				return;
			}

			String channel = fields[3];
			String area = fields[4];
			String onlineMins = fields[15];
			String checkDate = fields[23];
			String broadcastOrderCnt = fields[16];
			String striveOrderCnt = fields[17];
			String aboardOrderCnt = fields[19];
			String activeDate = fields[24];
			String beginDate = fields[1];

			String platform = this.getPlatform(channel);
			k.set(area + SEPARATOR + platform);
			// The reducer splits this value into seven parts by position, so this order must match
			// its reading order.
			v.set(onlineMins + SEPARATOR + checkDate + SEPARATOR
					+ broadcastOrderCnt + SEPARATOR + striveOrderCnt
					+ SEPARATOR + aboardOrderCnt + SEPARATOR + activeDate
					+ SEPARATOR + beginDate);
			context.write(k, v);

			k.set(area + SEPARATOR + 0);
			v.set(onlineMins + SEPARATOR + checkDate + SEPARATOR
					+ broadcastOrderCnt + SEPARATOR + striveOrderCnt
					+ SEPARATOR + aboardOrderCnt + SEPARATOR + activeDate
					+ SEPARATOR + beginDate);
			context.write(k, v);

			k.set("10000" + SEPARATOR + platform);
			v.set(onlineMins + SEPARATOR + checkDate + SEPARATOR
					+ broadcastOrderCnt + SEPARATOR + striveOrderCnt
					+ SEPARATOR + aboardOrderCnt + SEPARATOR + activeDate
					+ SEPARATOR + beginDate);
			context.write(k, v);

			k.set("10000" + SEPARATOR + 0);
			v.set(onlineMins + SEPARATOR + checkDate + SEPARATOR
					+ broadcastOrderCnt + SEPARATOR + striveOrderCnt
					+ SEPARATOR + aboardOrderCnt + SEPARATOR + activeDate
					+ SEPARATOR + beginDate);
			context.write(k, v);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a numeric channel to "1" for 202 through 204 inclusive and to "2" otherwise; " 203 "
	 * trims to 203 and gives "1", while null or empty gives "2". A non-numeric channel throws
	 * NumberFormatException up to map's catch, dropping the line.
	 */
	private String getPlatform(String channel) {
		if (channel == null || channel.equals("")) {
			return "2";
		}

		channel = channel.trim();
		int c = Integer.parseInt(channel);
		if (c >= 202 && c <= 204) {
			return "1";
		}
		return "2";
	}
}
