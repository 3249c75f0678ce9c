/*
 * Runs two jobs in sequence, both with PdwPassengerOrderMapper3 and PdwPassengerOrderReduce3. The
 * first turns the day's output1 directory into outputa, and only if it succeeds does the second
 * turn output2 into outputb. Both jobs share one configuration holding customTime and one
 * FileSystem handle, and a single flag records whether the chain got through. Its inputs come from
 * the output1 and output2 drivers, so those must have run for the same day, and MR31 later reads
 * both outputa and outputb.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwPassengerOrderMapper3;
import com.didi.pdw.reduce.PdwPassengerOrderReduce3;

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

public class PdwPassengerOrderMR3 {

	public static void main(String[] args) throws IOException,ParseException, InterruptedException, ClassNotFoundException 
	{
		
		Configuration conf=new Configuration();
		conf.addResource("configuration.xml");
		String customTime="";
		// The day comes from a lone argument, else the custom key, else yesterday formatted as
		// year/month/day with slashes.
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
		// Each Job copies conf when it is built, so this value reaches both jobs only because it
		// is set before either one exists.
		conf.set("customTime", customTime);
		Job job=new Job(conf,"pdw-PdwPassengerOrderMR3");
		job.setJarByClass(PdwPassengerOrderMR3.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setMapperClass(PdwPassengerOrderMapper3.class);
		job.setReducerClass(PdwPassengerOrderReduce3.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		String input=conf.get("PdwPassengerOrderMR.output1")+customTime;
		// No reducer count is set in this driver, so both jobs use the cluster default.
		String output=conf.get("PdwPassengerOrderMR.outputa")+customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileSystem fs=FileSystem.get(conf);
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		// over holds the first job's result. It is overwritten by the second job's result only
		// when the first job succeeded.
		boolean over=job.waitForCompletion(true);
		if(over)
		{
			// same mapper/reducer, applied to the output2 data
			Job job1=new Job(conf,"pdw-PdwPassengerOrderMR31");
			job1.setJarByClass(PdwPassengerOrderMR3.class);
			job1.setMapOutputKeyClass(Text.class);
			job1.setMapOutputValueClass(Text.class);
			job1.setOutputKeyClass(Text.class);
			job1.setOutputValueClass(NullWritable.class);
			job1.setMapperClass(PdwPassengerOrderMapper3.class);
			job1.setReducerClass(PdwPassengerOrderReduce3.class);
			job1.setInputFormatClass(TextInputFormat.class);
			job1.setOutputFormatClass(TextOutputFormat.class);
			String input1=conf.get("PdwPassengerOrderMR.output2")+customTime;
			String output1=conf.get("PdwPassengerOrderMR.outputb")+customTime;
			FileInputFormat.addInputPath(job1, new Path(input1));
			// This delete runs only after the first job has passed, so a failed first job leaves
			// any earlier outputb untouched.
			fs.delete(new Path(output1));
			FileOutputFormat.setOutputPath(job1, new Path(output1));
			over=job1.waitForCompletion(true);
		}
		// A failure of either job ends here with the same fixed message, so the message does not
		// say which job failed.
		if(!over)
		{
			throw new IOException("pdw-PdwPassengerOrderMR3 failed");
		}
		
	}
	
}
