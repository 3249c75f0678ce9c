/*
 * Runs the second daily job. It feeds the same two dated inputs as PdwBIStrategyMR1 through
 * PdwBIStrategyMapper2 and PdwBIStrategyReduce2, and writes under the PdwBIStrategy.output1 prefix
 * plus the day. PdwBIStrategyMR4 consumes that directory.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwBIStrategyMapper2;
import com.didi.pdw.reduce.PdwBIStrategyReduce2;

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

public class PdwBIStrategyMR2 {

	public static void main(String[] args) throws IOException, ParseException,
			InterruptedException, ClassNotFoundException {

		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		// One argument names the day. Otherwise the configured PdwBIStrategy.custom value is used,
		// and if that is missing or empty, yesterday as yyyy/MM/dd.
		if (args == null || args.length != 1) {
			customTime = conf.get("PdwBIStrategy.custom");
			if (customTime == null || customTime.equals("")) {
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				customTime = df.format(cal.getTime());
			}
		} else {
			customTime = args[0];
		}
		// Tasks read the chosen day back from this configuration key.
		conf.set("customTime", customTime);
		Job job = new Job(conf, "pdw-PdwBIStrategyMR2");
		job.setJarByClass(PdwBIStrategyMR2.class);
		// set the output class of mapper
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		// set the output class of reducer
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		// set mapper and reducer class
		job.setMapperClass(PdwBIStrategyMapper2.class);
		job.setReducerClass(PdwBIStrategyReduce2.class);
		// set the input / output format
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// set job input/output path
		String input = conf.get("PdwBIStrategy.input") + customTime;
		String input1 = conf.get("PdwBIStrategy.input1") + customTime;
		// The inputs match MR1's, but this output prefix is separate, so both jobs' results for
		// the day sit side by side.
		String output = conf.get("PdwBIStrategy.output1") + customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileSystem fs = FileSystem.get(conf);
		// Deleting first lets the same day be rerun without FileOutputFormat refusing the existing
		// directory.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// Ten reduce tasks split the map output by key, and each writes its own part file in the
		// output directory.
		job.setNumReduceTasks(10);
		// A failed job is turned into an IOException thrown out of main.
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}

	}
}
