/*
 * Re-keys 26-field records by the trimmed value of field 5 and carries nine of the fields as a
 * ||-joined value, so the reducer receives all rows for one id under a single key.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class PdwDriverStayMapper1 extends Mapper<LongWritable, Text, Text, Text> {

	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	
	@Override
	public void map(LongWritable key, Text value,Context context) throws IOException, InterruptedException {
			
		String line = value.toString();
		// With a limit of 26, any extra separators stay inside the last field, so only lines with
		// fewer than 26 fields are rejected; those are printed and counted under records/length
		// not valid.
		String[] fields = line.split("\\|\\|",26);
		if (fields.length != 26) {
			System.out.println(line);
			context.getCounter("records","length not valid").increment(1L);
			return;
		}
		String did = fields[5];
		String onlineMins = fields[15];
		String area = fields[4];
		String channel = fields[3];
		String activeDate = fields [24];
		String beginDate = fields[1];
		String endDate = fields[2];
		String striveOrderCnt = fields[17];
		String answerOrderCnt = fields[18];
		String regDate = fields[22];

		// Trimming puts ids that differ only by surrounding spaces under one key. The value order
		// is onlineMins, area, channel, activeDate, beginDate, endDate, striveOrderCnt,
		// answerOrderCnt, regDate.
		k.set(did.trim());
		v.set(new StringBuilder(onlineMins).append(SEPARATOR).append(area).append(SEPARATOR).append(channel).append(SEPARATOR).append(activeDate).append(SEPARATOR).append(beginDate)
				.append(SEPARATOR).append(endDate).append(SEPARATOR).append(striveOrderCnt).append(SEPARATOR).append(answerOrderCnt).append(SEPARATOR).append(regDate).toString());
		context.write(k, v);

	}
}
