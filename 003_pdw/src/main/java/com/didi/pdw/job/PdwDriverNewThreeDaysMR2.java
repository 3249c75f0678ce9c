/*
 * Runs the last MapReduce job of this chain, reading one day's output2 and output1 directories and
 * writing the output3 directory for that day. Those inputs are where the two sibling jobs write
 * for the same date, so both must finish first. The date is chosen as in the other jobs, but it is
 * stored under the key custom, not customTime.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwDriverNewThreeDaysMapper2;
import com.didi.pdw.reduce.PdwDriverNewThreeDaysReduce2;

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

public class PdwDriverNewThreeDaysMR2 {
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		// Only a single argument is taken as the date; otherwise the configured value or yesterday
		// is used.
		if (args != null && args.length == 1) {
			customTime = args[0];
		} else {
			// The date is never parsed, so its format goes unchecked.
			customTime = conf.get("PdwDriverNewThreeDays.custom");
			if (customTime == null || customTime.equals("")) {
				// The formatter is built only on this fallback path, where it renders yesterday as
				// yyyy/MM/dd.
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				customTime = df.format(cal.getTime());
			}
		}
		// This job's key is custom, so customTime set by the other jobs is not present in this
		// configuration.
		conf.set("custom", customTime);
		Job job = new Job(conf, "pdw-"
				+ PdwDriverNewThreeDaysMR2.class.getSimpleName());
		job.setJarByClass(PdwDriverNewThreeDaysMR2.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwDriverNewThreeDaysMapper2.class);
		job.setReducerClass(PdwDriverNewThreeDaysReduce2.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// Reads the directory the MR1 job writes for this date; a missing path fails job
		// submission.
		String input2 = conf.get("PdwDriverNewThreeDays.output2") + customTime;
		// Reads the directory the three-days job writes for this date.
		String input1 = conf.get("PdwDriverNewThreeDays.output1") + customTime;
		//数据输出
		String output = conf.get("PdwDriverNewThreeDays.output3") + customTime;

		FileInputFormat.addInputPath(job, new Path(input2));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileSystem fs = FileSystem.get(conf);
		// Clears the earlier output3 result for this date so the output directory can be created
		// again.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// Waits with progress printed, and turns failure into an IOException.
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}
}
