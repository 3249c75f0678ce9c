/*
 * Configures and runs a MapReduce job over line-oriented daily text directories, covering a target
 * day and the 30 days before it, and writes the results under that day's output directory. The
 * target day is resolved first and stored in the configuration as customTime, where the tasks can
 * read it. The job blocks until it finishes and throws if it fails.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwDriverStayMapper1;
import com.didi.pdw.reduce.PdwDriverStayReduce1;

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

public class PdwDriverStayMR1 {

	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException{
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        // The date comes from a single command-line argument, then from the PdwDriverStay.custom
        // setting, and otherwise defaults to yesterday; any other argument count falls through to
        // the setting. It must be in yyyy/MM/dd form because df parses it below.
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
        conf.set("customTime", customTime);
		
        Job job = new Job(conf, "ODS-PdwDriverStayMR1");
		
	
        job.setJarByClass(PdwDriverStayMR1.class);
		
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
		
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);
		
        job.setMapperClass(PdwDriverStayMapper1.class);
        job.setReducerClass(PdwDriverStayReduce1.class);
		
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
		
        // The date text, slashes included, is appended directly to the configured prefix, so each
        // day maps to its own path.
        String input = conf.get("PdwDriverStay.input") + customTime;
    	
        Calendar cal = Calendar.getInstance();
    	cal.setTime(df.parse(customTime));
    	// Each pass steps back one day before formatting, which adds the 30 days before the target
    	// day; with the target path added below, 31 daily inputs feed the job.
    	for (int i = 0;i<30;i++) {
    		cal.add(Calendar.DATE, -1);
    		String customTime1= df.format(cal.getTime());
    		String input1 = conf.get("PdwDriverStay.input") + customTime1;
    		FileInputFormat.addInputPath(job, new Path(input1));
    	}
        String output = conf.get("PdwDriverStay.output") + customTime;
    
        FileInputFormat.addInputPath(job,new Path(input));
        
        // Removing any earlier output for the same day lets the job be rerun, since
        // FileOutputFormat rejects an output directory that already exists.
        FileSystem fs = FileSystem.get(conf);
        fs.delete(new Path(output));
        
        FileOutputFormat.setOutputPath(job, new Path(output));
        job.setNumReduceTasks(10);
        // waitForCompletion(true) blocks and prints progress; a false result becomes an
        // IOException naming the job.
        if (!job.waitForCompletion(true)) {
        	throw new IOException(job.getJobName() + " failed");
        }
		
		
	}
}
