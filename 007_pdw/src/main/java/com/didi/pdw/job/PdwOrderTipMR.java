/*
 * Runs one MapReduce job over a single day's data. The day string comes from the one command-line
 * argument if exactly one is given, otherwise from the Log2OrdbroadcastMR.custom setting,
 * otherwise yesterday's date as yyyy/MM/dd. It is stored as customTime for the reducer and
 * appended to the dated input and output base paths. A second, undated input is added and any
 * earlier output is deleted before the job runs.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwOrderTipMapper;
import com.didi.pdw.reduce.PdwOrderTipReduce;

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

public class PdwOrderTipMR {
	
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();	
		conf.addResource("configuration.xml");

		String customTime = "";
		// Exactly one argument is required; with zero or several, the argument list is ignored.
		if(args!= null && args.length == 1) {
			customTime = args[0];
		}else{
			customTime = conf.get("Log2OrdbroadcastMR.custom");
			if(customTime == null || customTime.equals("")) {
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				// Stepping the calendar back one day before formatting yields yesterday's date.
				cal.add(Calendar.DAY_OF_MONTH, -1);	
				customTime = df.format(cal.getTime());
			}
		}
		// The reducer reads customTime to stamp every output row, so it must be set before the Job
		// copies this configuration.
		conf.set("customTime", customTime);
		
		Job job = new Job(conf, "pdw-PdwOrderTipMR");
		job.setJarByClass(PdwOrderTipMR.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		
		job.setMapperClass(PdwOrderTipMapper.class);
		job.setReducerClass(PdwOrderTipReduce.class);
		
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		//add input path
		String input = conf.get("pdwordertip.input")+customTime;
		// This path gets no day suffix, so the same location is read on every run.
		String input1 = conf.get("pdwordertip.input1");
		String output = conf.get("pdwordertip.output")+customTime;
		
		FileInputFormat.addInputPath(job, new Path(input));
		//input
		FileInputFormat.addInputPath(job, new Path(input1));
		FileSystem fs = FileSystem.get(conf);
		// Hadoop rejects an existing output directory, so removing it first lets a day be rerun.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		
		// A false result turns into an exception, so a failed job cannot look like a normal
		// return.
		if(!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}
}
