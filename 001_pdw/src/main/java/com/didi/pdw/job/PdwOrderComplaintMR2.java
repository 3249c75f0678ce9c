/*
 * Runs the third daily job. It combines the outputs of the first two jobs with the raw input
 * directory for the day and writes the result under the output base. It can only run after both
 * earlier jobs have finished, and it must be given the same day string, because their output1 and
 * output2 directories are its first two inputs. The mapper chooses how to parse each line from its
 * file path.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwOrderComplaintMapper2;
import com.didi.pdw.reduce.PdwOrderComplaintReduce2;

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

public class PdwOrderComplaintMR2 {
	public static void main(String[] args) throws IOException, ParseException,
			InterruptedException, ClassNotFoundException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");

		// Resolves the day in the same way as the other two jobs; a different day here would point
		// at other outputs from the earlier jobs.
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
		// Must come before new Job, which snapshots the configuration.
		conf.set("customTime", customTime);
		

		Job job = new  Job(conf, "pdw-PdwOrderTipMR");
		job.setJarByClass(PdwOrderComplaintMR2.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);

		job.setMapperClass(PdwOrderComplaintMapper2.class);
		job.setReducerClass(PdwOrderComplaintReduce2.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class); 
		
		// These two paths are the output directories of the first and second jobs for this day.
		String input1 = conf.get("pdwordercomplaint.output1")+customTime;
		String input2 = conf.get("pdwordercomplaint.output2")+customTime;
		String input3 = conf.get("pdwordercomplaint.input")+customTime;
		
		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));
		FileInputFormat.addInputPath(job, new Path(input3));
		
		// The output base is separate from the three input bases, so deleting it does not touch
		// any input.
		String output = conf.get("pdwordercomplaint.output")+customTime;
		
	    FileSystem fs = FileSystem.get(conf);
      	// Clears an existing result, because FileOutputFormat rejects an output directory that
      	// already exists.
      	fs.delete(new Path(output));
      	FileOutputFormat.setOutputPath(job, new Path(output));
      	
		// Turns a failed job into an IOException thrown from main.
		if (!job.waitForCompletion(true)) {
			throw new IOException(job.getJobName() + " failed");
		}
	}

}
