/*
 * Builds and runs one MapReduce pass over the two day-stamped directories named by the input and
 * input1 keys, using PdwPassengerOrderMapper1 and PdwPassengerOrderReduce1, and writes key-only
 * text lines to the output1 directory for the same day. The day string is chosen first and stored
 * in the configuration for the tasks. Every path is then built from it, the old output is removed,
 * and the job is run to completion. The MR3 and MR4 drivers later read output1.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwPassengerOrderMapper1;
import com.didi.pdw.reduce.PdwPassengerOrderReduce1;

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

public class PdwPassengerOrderMR1
{
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException
	{
		Configuration conf=new Configuration();
		conf.addResource("configuration.xml");
		String customTime="";
		// Exactly one argument is taken as the day. With no arguments, or with two or more, the
		// custom key is used instead. If that key is absent or empty, the day becomes yesterday by
		// the local clock, written as year/month/day with slashes.
		if(args!=null&&args.length==1)
		{
			customTime=args[0];
		}
		else
		{
			customTime=conf.get("PdwPassengerOrderMR.custom");
			if(customTime==null||customTime.equals(""))
			{
				DateFormat df=new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal=Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, -1);
				customTime=df.format(cal.getTime());
			}
		}
		// This must be set before the Job is built, because the Job takes its own copy of conf and
		// later changes would not reach the tasks.
		conf.set("customTime", customTime);
		Job job=new Job(conf,"PdwPassengerOrderMR1");
		job.setJarByClass(PdwPassengerOrderMR1.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwPassengerOrderMapper1.class);
		job.setReducerClass(PdwPassengerOrderReduce1.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// The prefix and the day are joined with no separator, so the configured prefix must end
		// with its own slash.
		String input=conf.get("PdwPassengerOrderMR.input")+customTime;
		String input1=conf.get("PdwPassengerOrderMR.input1")+customTime;
		String output=conf.get("PdwPassengerOrderMR.output1")+customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileSystem fs=FileSystem.get(conf);
		// FileOutputFormat refuses an output directory that already exists, so a rerun for the
		// same day clears it first.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// Five reduce tasks give five part files in output1.
		job.setNumReduceTasks(5);
		// waitForCompletion blocks and prints progress; a failed job turns into an IOException
		// carrying the job name.
		if(!job.waitForCompletion(true))
		{
			throw new IOException(job.getJobName()+" failed");
		}
	}
}
