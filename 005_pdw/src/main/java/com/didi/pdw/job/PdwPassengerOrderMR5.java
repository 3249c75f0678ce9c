/*
 * Combines four directories into output7 with PdwPassengerOrderMapper5 and
 * PdwPassengerOrderReduce5: output3, output4 and output5 of the chosen day, plus output6 of the
 * day before. The day is resolved once and stored in the configuration for the tasks. It is then
 * parsed back to work out the previous day for the fourth path. This driver therefore runs after
 * the MR31 and MR4 drivers for the same day, and MR6 reads its output7.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwPassengerOrderMapper5;
import com.didi.pdw.reduce.PdwPassengerOrderReduce5;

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

public class PdwPassengerOrderMR5
{
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException
	{
		Configuration conf=new Configuration();
		conf.addResource("configuration.xml");
		String customTime="";
		// Created outside the branch because it is needed both for the fallback day and for
		// parsing customTime below.
		DateFormat df=new SimpleDateFormat("yyyy/MM/dd");
		if(args!=null&&args.length==1)
		{
			customTime=args[0];
		}
		else
		{
			customTime=conf.get("PdwPassengerOrderMR.custom");
			if(customTime==null||customTime.equals(""))
			{
				Calendar cal=Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, -1);
				customTime=df.format(cal.getTime());
			}
		}
		conf.set("customTime", customTime);
		Job job=new Job(conf,"pdw-PdwPassengerOrderMR5");
		job.setJarByClass(PdwPassengerOrderMR5.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwPassengerOrderMapper5.class);
		job.setReducerClass(PdwPassengerOrderReduce5.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// the day before customTime, used for the output6 input
		Calendar cal=Calendar.getInstance();
		// customTime must be in year/month/day form with slashes. If the start of the argument or
		// custom key does not parse in that form, parse throws a ParseException, which main passes
		// out.
		cal.setTime(df.parse(customTime));
		// Calendar rolls across boundaries. The first day of a month gives the last day of the
		// month before, and the first of January gives the last day of the previous year.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		String customTime_1=df.format(cal.getTime());
		String input=conf.get("PdwPassengerOrderMR.output3")+customTime;
		String input1=conf.get("PdwPassengerOrderMR.output4")+customTime;
		String input2=conf.get("PdwPassengerOrderMR.output5")+customTime;
		String input3=conf.get("PdwPassengerOrderMR.output6")+customTime_1;
		String output=conf.get("PdwPassengerOrderMR.output7")+customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));
		FileInputFormat.addInputPath(job, new Path(input3));
		FileSystem fs=FileSystem.get(conf);
		// Cleared so the output path is accepted when the same day is rerun.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// No reducer count is set, so the cluster default is used. A failure raises an IOException
		// with the job name.
		if(!job.waitForCompletion(true))
		{
			throw new IOException(job.getJobName()+" failed");
		}
	}
}
