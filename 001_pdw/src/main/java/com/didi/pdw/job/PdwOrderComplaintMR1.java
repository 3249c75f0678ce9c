/*
 * Runs the second daily job. It is built like the first, with its own mapper and reducer. It reads
 * the input2 and input1 directories for the day and writes under the output2 base. It does not
 * read the first job's output, but the third job reads this output, so it must finish before that
 * job runs for the same day.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwOrderComplaintMapper1;
import com.didi.pdw.reduce.PdwOrderComplaintReduce1;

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

public class PdwOrderComplaintMR1 {
	public static void main(String[] args) throws IOException, ParseException,
			InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");

		// A single argument overrides the day. Otherwise the custom key is used, or yesterday in
		// year/month/day form.
		String customTime = "";
		if (args != null && args.length == 1) {
			customTime = args[0];
		} else {
			customTime = conf.get("pdwordercomplaint.custom");
			if (customTime == null || customTime.equals("")) {
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				customTime = df.format(cal.getTime());
			}
		}
		// Set before the Job is constructed, because the Job copies the configuration at that
		// point.
		conf.set("customTime", customTime);

		Job job = new Job(conf, "pdw-PdwOrderTipMR");
		job.setJarByClass(PdwOrderComplaintMR1.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);

		job.setMapperClass(PdwOrderComplaintMapper1.class);
		job.setReducerClass(PdwOrderComplaintReduce1.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		// The input1 directory is also read by the first job, so both jobs see the same source for
		// the day.
		String input1 = conf.get("pdwordercomplaint.input2")+customTime;
		String input2 = conf.get("pdwordercomplaint.input1")+customTime;
		String output = conf.get("pdwordercomplaint.output2")+customTime;
		

		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));
		FileSystem fs = FileSystem.get(conf);
		// Removes the previous result for the day so the output directory can be created again.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));

		// Throws when the job fails, so the caller can stop before running the third job.
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}

}
