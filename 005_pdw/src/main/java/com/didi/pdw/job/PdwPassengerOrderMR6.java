/*
 * Reads the chosen day's output7 directory, written by the MR5 driver, through
 * PdwPassengerOrderMapper6 and PdwPassengerOrderReduce6, and writes output8 for the same day. The
 * day is chosen and stored under customTime before the job is created, then appended to both path
 * prefixes.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwPassengerOrderMapper6;
import com.didi.pdw.reduce.PdwPassengerOrderReduce6;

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

public class PdwPassengerOrderMR6
{
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException
	{
		Configuration conf=new Configuration();
		conf.addResource("configuration.xml");
		String customTime="";
		// A single argument sets the day. Otherwise the custom key is used, falling back to
		// yesterday when that key is null or empty.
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
		// This must come before new Job, which copies conf.
		conf.set("customTime", customTime);
		Job job=new Job(conf,"pdw-PdwPassengerOrderMR6");
		job.setJarByClass(PdwPassengerOrderMR5.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwPassengerOrderMapper6.class);
		job.setReducerClass(PdwPassengerOrderReduce6.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// Both prefixes get the day appended directly, so each configured prefix needs its own
		// trailing slash.
		String input=conf.get("PdwPassengerOrderMR.output7")+customTime;
		String output=conf.get("PdwPassengerOrderMR.output8")+customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileSystem fs=FileSystem.get(conf);
		// Removes the previous output8 for this day so FileOutputFormat accepts the path.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// Without a reducer count the cluster default applies. A failed run becomes an IOException
		// with the job name.
		if(!job.waitForCompletion(true))
		{
			throw new IOException(job.getJobName()+" failed");
		}
	}
}
