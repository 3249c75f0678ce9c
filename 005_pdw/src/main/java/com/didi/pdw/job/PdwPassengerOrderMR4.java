/*
 * Runs two jobs back to back with PdwPassengerOrderMapper4 and PdwPassengerOrderReduce4, each with
 * fifty reduce tasks. The day's output1 directory becomes output4, and after that succeeds,
 * output2 becomes output5. The second job is built from the same configuration after a reduce-side
 * heap option has been added to it. Both results feed the MR5 driver, and the inputs need the
 * output1 and output2 drivers to have run for the same day. A single flag carries success through
 * the chain, and one exception reports a failure of either job.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwPassengerOrderMapper4;
import com.didi.pdw.reduce.PdwPassengerOrderReduce4;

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

public class PdwPassengerOrderMR4
{
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException
	{
		Configuration conf=new Configuration();
		conf.addResource("configuration.xml");
		String customTime="";
		// One argument sets the day. Otherwise the custom key is used, and if that is null or
		// empty, yesterday as year/month/day.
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
		// Set before either Job exists, since each Job takes a copy of conf when it is built.
		conf.set("customTime", customTime);
		Job job=new Job(conf,"pdw-PdwPassengerOrderMR4");
		job.setJarByClass(PdwPassengerOrderMR4.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwPassengerOrderMapper4.class);
		job.setReducerClass(PdwPassengerOrderReduce4.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		String input=conf.get("PdwPassengerOrderMR.output1")+customTime;
		String output=conf.get("PdwPassengerOrderMR.output4")+customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileSystem fs=FileSystem.get(conf);
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// Fifty reducers split the result into fifty part files, against five in the output1 and
		// output2 drivers.
		job.setNumReduceTasks(50);
		boolean over=job.waitForCompletion(true);
		if(over)
		{
			String input1=conf.get("PdwPassengerOrderMR.output2")+customTime;
			String output1=conf.get("PdwPassengerOrderMR.output5")+customTime;
			// This is set on conf after the first Job was built, so only job1 gets the larger
			// reduce heap and the first job's copy is unchanged.
			conf.set("mapred.reduce.child.java.opts", "-Xmx10000m");
			Job job1=new Job(conf,"pdw-PdwPassengerOrderMR41");
			job1.setJarByClass(PdwPassengerOrderMR4.class);
			job1.setMapOutputKeyClass(Text.class);
			job1.setMapOutputValueClass(Text.class);
			job1.setOutputKeyClass(Text.class);
			job1.setOutputValueClass(NullWritable.class);
			job1.setMapperClass(PdwPassengerOrderMapper4.class);
			job1.setReducerClass(PdwPassengerOrderReduce4.class);
			job1.setInputFormatClass(TextInputFormat.class);
			job1.setOutputFormatClass(TextOutputFormat.class);
			FileInputFormat.addInputPath(job1, new Path(input1));
			// Removed only once the first job has succeeded, so an earlier output5 survives if the
			// output4 job fails.
			fs.delete(new Path(output1));
			FileOutputFormat.setOutputPath(job1, new Path(output1));
			job1.setNumReduceTasks(50);
			over=job1.waitForCompletion(true);
		}
		// over is false if the first job failed, or if the first passed and job1 failed.
		if(!over)
		{
			throw new IOException("pdw-PdwPassengerOrderMR4 failed");
		}
	}
}
