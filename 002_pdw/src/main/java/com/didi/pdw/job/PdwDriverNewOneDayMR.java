/*
 * Configures and runs a single Hadoop MapReduce job for one day of driver data. The day comes from
 * the only command-line argument, else from a configuration key, else defaults to yesterday,
 * always in yyyy/MM/dd form. That day is stored in the job configuration as "customTime", where
 * the reducer reads it back. Three input paths and one output path are built from configured
 * prefixes, and the day is appended to all but one input. A failed job is turned into an
 * IOException so callers see a failure exit.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwDriverNewOneDayMapper;
import com.didi.pdw.reduce.PdwDriverNewOneDayReduce;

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

public class PdwDriverNewOneDayMR {
	public static void main(String[] args) throws IOException, ParseException,
			InterruptedException, ClassNotFoundException {

		Configuration conf = new Configuration();
		// Loads the input and output path prefixes, and the optional day override, from a
		// classpath resource.
		conf.addResource("configuration.xml");

		String customTime = "";
		// Only exactly one argument counts as a day; zero or several arguments fall through to the
		// configured or default day.
		if (args != null && args.length == 1) {
			// 通过main方法参数传入日期：格式为yyyy/MM/dd
			customTime = args[0];
		} else {
			customTime = conf.get("Log2OrdbroadcastMR.custom");
			if (customTime == null || customTime.equals("")) {
				// 默认系统时间的前一天
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				// Yesterday is measured from the local clock and formatted with slashes, matching
				// the form an argument must use.
				customTime = df.format(cal.getTime());
			}
		}
		// The reducer compares record dates against this value after turning its slashes into
		// hyphens, so the format set here must stay yyyy/MM/dd.
		conf.set("customTime", customTime);

		Job job = new Job(conf, "pdw-PdwDriverNewOneDayMR");

		job.setJarByClass(PdwDriverNewOneDayMR.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);

		job.setMapperClass(PdwDriverNewOneDayMapper.class);
		job.setReducerClass(PdwDriverNewOneDayReduce.class);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		// The day is appended straight onto the prefix, so a prefix ending in "/" yields a per-day
		// directory such as prefix + "yyyy/MM/dd".
		String input = conf.get("PdwDriverNewOneDay.input") + customTime;
		String input1 = conf.get("PdwDriverNewOneDay.input1") + customTime;
		// This input has no day suffix; the mapper tells the sources apart by substrings of the
		// file path rather than by which input was added.
		String input2 = conf.get("PdwDriverNewOneDay.input2");
		String output = conf.get("PdwDriverNewOneDay.output") + customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));

		FileSystem fs = FileSystem.get(conf);
		// Clears any earlier output for the same day so a rerun is not rejected by
		// FileOutputFormat's existing-directory check.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}
}
