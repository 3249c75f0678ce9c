/*
 * Feeds the day's outputa and outputb directories, the two results of the MR3 driver, into one
 * job. It maps with PdwPassengerOrderMapper31, reduces with PdwPassengerOrderReduce31, and writes
 * key-only text lines to output3. The day is resolved and stored under customTime before the job
 * is created, so the tasks can read it. output3 is one of the inputs of the MR5 driver.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwPassengerOrderMapper31;
import com.didi.pdw.reduce.PdwPassengerOrderReduce31;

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

public class PdwPassengerOrderMR31 {
	
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException 
	{
		
		Configuration conf=new Configuration();
		conf.addResource("configuration.xml");
		String customTime="";
		// A single explicit argument overrides the custom key. A missing or empty key falls back
		// to yesterday.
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
		// Stored before new Job, so the job's copy of the configuration carries it.
		conf.set("customTime", customTime);
		
		
		Job job=new Job(conf,"pdw-PdwPassengerOrderMR33");
		job.setJarByClass(PdwPassengerOrderMR3.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwPassengerOrderMapper31.class);
		job.setReducerClass(PdwPassengerOrderReduce31.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		String input=conf.get("PdwPassengerOrderMR.outputa")+customTime;
		String input1=conf.get("PdwPassengerOrderMR.outputb")+customTime;
		String output=conf.get("PdwPassengerOrderMR.output3")+customTime;
		// Both directories go through the same mapper class and share one reduce phase.
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		
		FileSystem fs=FileSystem.get(conf);
		// Cleared so FileOutputFormat accepts the path on a rerun for the same day.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// No reducer count is set, so the cluster default applies. A failure raises an IOException
		// with the job name.
		if(!job.waitForCompletion(true))
		{
			throw new IOException(job.getJobName()+" failed");
		}
	}
	
	
}
