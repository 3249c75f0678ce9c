/*
 * Builds and runs a MapReduce job that joins several per-day text sources into the output1
 * directory for one day. For day D it reads input and input1 for D, the output directory that the
 * three-day temp job writes for D, and a fixed undated input3 path. It also reads input for D-1
 * and D-2. Date selection matches the temp job, and the date is stored under customTime.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwDriverNewThreeDaysMapper;
import com.didi.pdw.reduce.PdwDriverNewThreeDaysReduce;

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

public class PdwDriverNewThreeDaysMR {
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		// Exactly one argument overrides the date; any other count uses the configured value or
		// yesterday.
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
		// Stored before the Job is built so it is part of the job's own copy of the configuration.
		conf.set("customTime", customTime);
		Job job = new Job(conf, "pdw-"
				+ PdwDriverNewThreeDaysMR.class.getSimpleName());
		job.setJarByClass(PdwDriverNewThreeDaysMR.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwDriverNewThreeDaysMapper.class);
		job.setReducerClass(PdwDriverNewThreeDaysReduce.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		String input = conf.get("PdwDriverNewThreeDays.input") + customTime;
		String input1 = conf.get("PdwDriverNewThreeDays.input1") + customTime;
		// This is the same key and date as the temp job's output, so that job must have finished
		// for D; a missing input path fails submission.
		String input2 = conf.get("PdwDriverNewThreeDays.output") + customTime;
		// No date is appended, so every run reads this same path.
		String input4 = conf.get("PdwDriverNewThreeDays.input3");
		String output = conf.get("PdwDriverNewThreeDays.output1") + customTime;

		// All paths feed the single mapper class set above, and no input gets its own mapper.
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));
		FileInputFormat.addInputPath(job, new Path(input4));

		Calendar cal = Calendar.getInstance();
		// Requires the yyyy/MM/dd layout; otherwise ParseException ends main before submission.
		cal.setTime(df.parse(customTime));
		// Two steps back add D-1 and D-2, so the input source covers three days in all.
		for (int i = 0; i < 2; i++) {
			cal.add(Calendar.DATE, -1);
			String customTime1 = df.format(cal.getTime());
			String input3 = conf.get("PdwDriverNewThreeDays.input") + customTime1;
			FileInputFormat.addInputPath(job, new Path(input3));
		}

		FileSystem fs = FileSystem.get(conf);
		// Removes any earlier result for D so the job can create its output directory again.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// Blocks with progress printed, and turns a failed job into an IOException.
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}
}
