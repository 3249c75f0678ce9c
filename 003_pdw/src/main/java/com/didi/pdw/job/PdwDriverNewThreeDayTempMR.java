/*
 * Builds and runs one Hadoop MapReduce job over text input for a target day and the three days
 * before it, writing text lines under a per-day output directory. The day comes from a lone
 * argument, else the PdwDriverNewThreeDays.custom setting, else yesterday. It is stored as
 * customTime before the job is built. Two named outputs are registered beside the default output.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwDriverNewThreeDayTempMapper;
import com.didi.pdw.reduce.PdwDriverNewThreeDayTempReduce;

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
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class PdwDriverNewThreeDayTempMR {
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		// Only exactly one argument is taken as the date; zero or several arguments fall back to
		// the configuration.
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
		// Set before the Job is created, because the job works from its own copy of the
		// configuration.
		conf.set("customTime", customTime);
		Job job = new Job(conf, "pdw-PdwDriverNewOneDayTempMR");
		job.setJarByClass(PdwDriverNewThreeDayTempMR.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwDriverNewThreeDayTempMapper.class);
		job.setReducerClass(PdwDriverNewThreeDayTempReduce.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// The date is appended straight onto the configured prefix, so any separator has to end
		// the prefix.
		String input = conf.get("PdwDriverNewThreeDays.input") + customTime;
		String output = conf.get("PdwDriverNewThreeDays.output") + customTime;

		FileInputFormat.addInputPath(job, new Path(input));
		//获取当前时间 的前三天时间
		Calendar cal = Calendar.getInstance();
		// Parsing uses yyyy/MM/dd, so a date in another layout throws ParseException here and no
		// job is submitted.
		cal.setTime(df.parse(customTime));
		// Each pass steps back one day, adding inputs for D-1, D-2 and D-3, and Calendar carries
		// over month and year ends.
		for (int i = 0; i < 3; i++) {
			cal.add(Calendar.DATE, -1);
			String customTime1 = df.format(cal.getTime());
			String input1 = conf.get("PdwDriverNewThreeDays.input") + customTime1;
			FileInputFormat.addInputPath(job, new Path(input1));
		}

		FileSystem fs = FileSystem.get(conf);
		// Clears earlier output for this date, since the job will not start while its output
		// directory exists.
		fs.delete(new Path(output));
		// Files written through these names land in the same output directory as the default
		// output, prefixed by the name.
		MultipleOutputs.addNamedOutput(job, "onlinemins", TextOutputFormat.class, Text.class, NullWritable.class);
		MultipleOutputs.addNamedOutput(job, "aboardordercnt", TextOutputFormat.class, Text.class, NullWritable.class);
		FileOutputFormat.setOutputPath(job, new Path(output));
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}
}
