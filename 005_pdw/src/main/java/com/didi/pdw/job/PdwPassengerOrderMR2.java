/*
 * Runs the same kind of pass as the output1 driver over the same input and input1 directories for
 * the chosen day. It maps lines with PdwPassengerOrderMapper2 but still reduces with
 * PdwPassengerOrderReduce1, and writes to the output2 directory. The day is resolved and stored in
 * the configuration, then used to build every path before the job is created and run. MR3 and MR4
 * read output2, so this driver must finish before them for the same day.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwPassengerOrderMapper2;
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

public class PdwPassengerOrderMR2
{
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException
	{
		Configuration conf=new Configuration();
		conf.addResource("configuration.xml");
		String customTime="";
		// A single argument wins. Otherwise the custom key is used, and if that is missing or
		// empty, the previous calendar day.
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
		// This must come before new Job, which copies conf when it is built.
		conf.set("customTime", customTime);
		Job job=new Job(conf,"pdw-PdwPassengerOrderMR2");
		job.setJarByClass(PdwPassengerOrderMR2.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwPassengerOrderMapper2.class);
		job.setReducerClass(PdwPassengerOrderReduce1.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		String input=conf.get("PdwPassengerOrderMR.input")+customTime;
		String input1=conf.get("PdwPassengerOrderMR.input1")+customTime;
		// Only the output key differs from the output1 driver's paths, and the day is appended
		// directly to each prefix.
		String output=conf.get("PdwPassengerOrderMR.output2")+customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileSystem fs=FileSystem.get(conf);
		// Clearing output2 first keeps a same-day rerun from failing on an existing directory.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// Five reducers, so output2 holds five part files.
		job.setNumReduceTasks(5);
		if(!job.waitForCompletion(true))
		{
			throw new IOException(job.getJobName()+" failed");
		}
	}
}
