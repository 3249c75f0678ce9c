/*
 * Runs a MapReduce job that writes one day's text lines to the output2 directory. For day D it
 * reads input1 for D only and input2 for D, D-1 and D-2. The date is chosen as in the sibling
 * jobs: a lone argument, else the PdwDriverNewThreeDays.custom setting, else yesterday. It is
 * stored as customTime before the job is created.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwDriverNewThreeDaysMapper1;
import com.didi.pdw.reduce.PdwDriverNewThreeDaysReduce1;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class PdwDriverNewThreeDaysMR1 {
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		// Exactly one argument is used as the date; with any other count the configuration or
		// yesterday decides.
		if (args != null && args.length == 1) {
			customTime = args[0];
		} else {
			customTime = conf.get("PdwDriverNewThreeDays.custom");
			if (customTime == null || customTime.equals("")) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				customTime = df.format(cal.getTime());
			}
		}
		// Must precede the Job constructor, which takes its own copy of the configuration.
		conf.set("customTime", customTime);
		Job job = new Job(conf, "pdw-"
				+ PdwDriverNewThreeDaysMR1.class.getSimpleName());
		job.setJarByClass(PdwDriverNewThreeDaysMR1.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwDriverNewThreeDaysMapper1.class);
		job.setReducerClass(PdwDriverNewThreeDaysReduce1.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// Each path is the configured prefix with the date appended directly, with no separator
		// added.
		String input1 = conf.get("PdwDriverNewThreeDays.input1") + customTime;
		String input2 = conf.get("PdwDriverNewThreeDays.input2") + customTime;
		//输出路径
		String output = conf.get("PdwDriverNewThreeDays.output2") + customTime;

		// Both paths go to the one mapper class set above.
		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));

		Calendar cal = Calendar.getInstance();
		// The date must be in yyyy/MM/dd form, or ParseException stops main before anything is
		// submitted.
		cal.setTime(df.parse(customTime));
		// Two backward steps add input2 for D-1 and D-2, so input2 spans three days while input1
		// spans one.
		for (int i = 0; i < 2; i++) {
			cal.add(Calendar.DATE, -1);
			String customTime1 = df.format(cal.getTime());
			String input3 = conf.get("PdwDriverNewThreeDays.input2") + customTime1;
			FileInputFormat.addInputPath(job, new Path(input3));
		}

		FileSystem fs = FileSystem.get(conf);
		// Deletes the previous result for D, because an existing output directory would stop the
		// job.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// A failed job becomes an IOException after the blocking wait.
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}
}
