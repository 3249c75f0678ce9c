/*
 * Configures and runs the second MapReduce job for a target day. It reads that day's files from
 * two configured prefixes, plus the previous seven days from the first prefix, maps them with
 * PdwDriverStayMapper2 and writes to that day's PdwDriverStay.output1 directory. The resolved day
 * is stored as customTime, and the mapper reads it back to compute its six-day cutoff.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwDriverStayMapper2;
import com.didi.pdw.reduce.PdwDriverStayReduce2;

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

public class PdwDriverStayMR2 {

	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException{
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        // Date resolution matches the first job: a single argument wins, then
        // PdwDriverStay.custom, then yesterday, all in yyyy/MM/dd form.
        if ( args != null && args.length == 1 ) {
        	customTime = args[0];
        } else {
        	customTime = conf.get("PdwDriverStay.custom");
        	if (customTime == null|| customTime.equals("")) {
        		Calendar cal = Calendar.getInstance();
        		cal.add(Calendar.DATE, -1);
        		customTime = df.format(cal.getTime());
        	}
        } 
        // PdwDriverStayMapper2 parses this value in every map call with the same yyyy/MM/dd
        // pattern, so the format must match.
        conf.set("customTime", customTime);
		
        Job job = new Job(conf, "ODS-PdwDriverStayMR2");
		
	
        job.setJarByClass(PdwDriverStayMR2.class);
		
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
		
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);
		
        job.setMapperClass(PdwDriverStayMapper2.class);
        job.setReducerClass(PdwDriverStayReduce2.class);
		
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
		
        String input = conf.get("PdwDriverStay.input") + customTime;
        // The input3 files are read only for the target day. The mapper tells them apart from the
        // other inputs only by whether the file path contains driverzipper.
        String input1 = conf.get("PdwDriverStay.input3") + customTime;
    	
        Calendar cal = Calendar.getInstance();
    	cal.setTime(df.parse(customTime));
    	// Adds the seven days before the target day, so the input prefix contributes eight days in
    	// all.
    	for (int i = 0;i<7;i++) {
    		cal.add(Calendar.DATE, -1);
    		String customTime1= df.format(cal.getTime());
    		String input2 = conf.get("PdwDriverStay.input") + customTime1;
    		FileInputFormat.addInputPath(job, new Path(input2));
    	}
        String output = conf.get("PdwDriverStay.output1") + customTime;
    
        FileInputFormat.addInputPath(job,new Path(input));
        FileInputFormat.addInputPath(job,new Path(input1));
        
        // Deleting the day's output first lets the job be rerun without Hadoop refusing an
        // existing output directory.
        FileSystem fs = FileSystem.get(conf);
        fs.delete(new Path(output));
        
        FileOutputFormat.setOutputPath(job, new Path(output));
        job.setNumReduceTasks(10);
        // A failed job surfaces as an IOException that carries the job name.
        if (!job.waitForCompletion(true)) {
        	throw new IOException(job.getJobName() + " failed");
        }
		
		
	}
}
