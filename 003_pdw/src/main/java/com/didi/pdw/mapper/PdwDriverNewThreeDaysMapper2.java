/*
 * Routes two inputs to one reducer. temp3 rows carry area, channel and complaint count; they are
 * tagged "temp" and written under area||platform, area||0, 10000||platform and 10000||0. All other
 * rows are passed through unchanged, keyed by area||channel.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwDriverNewThreeDaysMapper2 extends
		Mapper<LongWritable, Text, Text, Text> {

	private Text k = new Text();
	private Text v = new Text();

	private static final String SEPARATOR = "||";

	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {

		
		String line = value.toString();
		String path = ((FileSplit) context.getInputSplit()).getPath().toString();
		String customTime = context.getConfiguration().get("customTime");
		
		// temp3 rows are area||channel||complaints, written under the same four keys; v is set once
		// and reused for every write.
		if(path.toLowerCase().contains("temp3")){
			// A limit of 3 keeps any further "||" inside complaintCnt.
			String[] arr = line.split("\\|\\|",3);
			String area = arr[0];
			String channel = arr[1];
			String complaintCnt = arr[2];
			
			String platform = getPlatform(channel);
			
			k.set(area + SEPARATOR + platform);
			v.set("temp" + SEPARATOR + complaintCnt);
			
			context.write(k, v);
			
			k.set(area + SEPARATOR + "0");
			context.write(k, v);
			
			k.set("10000" + SEPARATOR + platform);
			context.write(k, v);
			
			k.set("10000" + SEPARATOR + "0");
			context.write(k, v);
			
		}else{
			// Only fields 2 and 3 are read; a limit of 16 stops splitting after that many fields.
			String[] arr = line.split("\\|\\|",16);
			String area = arr[2];
			String channel = arr[3];
			
			// This key uses the raw channel, not the platform code the temp3 branch uses.
			k.set(area + SEPARATOR + channel);
			// The unchanged input Text is written as the value, so the reducer receives the whole
			// original line.
			context.write(k, value);
			
			
		}
		
	}

	// channels 202-204 map to platform "1", everything else to "2"
	private String getPlatform(String channel) {
		// A null or empty channel gives "2" without parsing.
		if (channel == null || channel.equals("")) {
			return "2";
		}
		channel = channel.trim();

		// A trimmed channel of 202, 203 or 204 gives "1", and any other number gives "2".
		// Non-numeric text throws NumberFormatException.
		int c = Integer.parseInt(channel);
		if (c >= 202 && c <= 204) {
			return "1";
		} else {
			return "2";
		}
	}
}
