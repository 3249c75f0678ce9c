/*
 * Runs the first of three daily jobs. It works out a day string, reads two input directories under
 * that day through one mapper, which tells them apart by file path, and writes one output
 * directory under the output1 base. The third job reads that directory, so this job must finish
 * before the third one runs for the same day.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwOrderComplaintMapper;
import com.didi.pdw.reduce.PdwOrderComplaintReduce;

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

public class PdwOrderComplaintMR {
	public static void main(String[] args) throws IOException, ParseException,
			InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");

		// The day comes from a single argument, or else from the custom configuration key, or else
		// it is yesterday in year/month/day form. Appended to a base path, that form names a
		// nested directory for each day.
		String customTime = "";
		if(args !=null && args.length ==1){
			customTime = args[0];
		}else{
			customTime = conf.get("pdwordercomplaint.custom");
			if(customTime ==null || customTime.equals("")){
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			    Calendar cal = Calendar.getInstance();
		        cal.add(Calendar.DATE, -1);
		        customTime = df.format(cal.getTime());
			}
		}
		// This must be set before the job is built, because the Job takes its own copy of the
		// configuration when it is created.
		conf.set("customTime", customTime);
		

		Job job = new  Job(conf, "pdw-PdwOrderTipMR");
		job.setJarByClass(PdwOrderComplaintMR.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputKeyClass(Text.class);
		// With NullWritable values, TextOutputFormat writes each reducer key as a line on its own,
		// with no separator.
		job.setOutputValueClass(NullWritable.class);

		job.setMapperClass(PdwOrderComplaintMapper.class);
		job.setReducerClass(PdwOrderComplaintReduce.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class); 
		
		String input = conf.get("pdwordercomplaint.input")+customTime;
		String input1 = conf.get("pdwordercomplaint.input1")+customTime;
		String output = conf.get("pdwordercomplaint.output1")+customTime;
		
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		
	    FileSystem fs = FileSystem.get(conf);
      	// Deletes any previous output for the day, because FileOutputFormat refuses to start when
      	// the output directory already exists. Rerunning a day therefore replaces its result.
      	fs.delete(new Path(output));
      	FileOutputFormat.setOutputPath(job, new Path(output));
      	
		// A failed job surfaces as an exception from main, so whatever launched this process sees
		// the failure.
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}

}
