/*
 * Selects driver rows whose check date is exactly three days before the job's customTime setting
 * and whose begin date is later than that day. For each row kept, it emits the driver id (field 5)
 * as key and area||channel||aboardOrderCnt||onlineMins as value.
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

public class PdwDriverNewThreeDayTempMapper extends
		Mapper<LongWritable, Text, Text, Text> {

	private Text k = new Text();
	private Text v = new Text();

	private static final String SEPARATOR = "||";

	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {

		String line = value.toString();
		// split takes a regex, so the pipes are escaped. A limit of 26 keeps any extra "||" inside
		// the last field. Rows need at least 24 fields, or reading arr[23] throws.
		String[] arr = line.split("\\|\\|", 26);

		String channel = arr[3];
		String area = arr[4];
		String onlineMins = arr[15];
		String checkDate = arr[23];
		String did = arr[5];
		String aboardOrderCnt = arr[19];
		String beginDate = arr[1];
		
		
		// customTime is parsed with the yyyy/MM/dd pattern below and is read again for every
		// record.
		String customTime = context.getConfiguration().get("customTime");
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");  
		Calendar cal = Calendar.getInstance();

		// A row with an empty check date is dropped before any date work is done.
		if (checkDate.equals("")) {
			return;

		} else {

			try {
				cal.setTime(df.parse(customTime));
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}  
			

			// Calendar.add moves back three calendar days and rolls over month and year
			// boundaries.
			cal.add(Calendar.DATE, -3);
		}

		// Removing the slashes gives an eight-digit yyyyMMdd string. Once dashes are stripped from
		// beginDate and checkDate, it can be compared with them as an integer or as text.
		String threeDays = df.format(cal.getTime()).replaceAll("/", "");

		// keep drivers that began after the reference day and were checked exactly on it
		if (Integer.parseInt(beginDate.trim().replaceAll("-", ""))> Integer.parseInt(threeDays.trim())
				&& (checkDate.trim() .replaceAll("-", "")).equals(threeDays.trim())) {

			context.getCounter("records", "valid").increment(1L);
			k.set(did);
			v.set(area + SEPARATOR + channel + SEPARATOR + aboardOrderCnt
					+ SEPARATOR + onlineMins);

			context.write(k, v);
		}
	}

}
