/*
 * Configures and runs the third job. It combines the target day's outputs from the two earlier
 * jobs (PdwDriverStay.output and output1) with 31 days of the input prefix and single-day files
 * from input3, input4 and input5. PdwDriverStayMapper3 chooses how to parse each line from words
 * in its file path, so where a file lives decides which branch reads it. Because it consumes both
 * earlier outputs, this job must run after both have finished for the same day; results go to that
 * day's output2 directory.
 */
package com.didi.pdw.job;

import com.didi.pdw.mapper.PdwDriverStayMapper3;
import com.didi.pdw.reduce.PdwDriverStayReduce3;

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

public class PdwDriverStayMR3 {

	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException{
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        // Same day resolution as the other two jobs; passing the date explicitly keeps all three
        // jobs on one day.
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
		
        Job job = new Job(conf, "ODS-PdwDriverStayMR3");
		
	
        job.setJarByClass(PdwDriverStayMR3.class);
		
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
		
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);
		
        job.setMapperClass(PdwDriverStayMapper3.class);
        job.setReducerClass(PdwDriverStayReduce3.class);
		
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
		
        // These two paths are the outputs the first two jobs write for the same day.
        // FileInputFormat fails the job at submission if either path does not exist.
        String input = conf.get("PdwDriverStay.output") + customTime;
        String input1 = conf.get("PdwDriverStay.output1") + customTime;
        
        
        Calendar cal = Calendar.getInstance();
    	cal.setTime(df.parse(customTime));
    	// Thirty earlier days from the input prefix, plus the target day added below, form a
    	// 31-day window.
    	for (int i = 0;i<30;i++) {
    		cal.add(Calendar.DATE, -1);
    		String customTime1= df.format(cal.getTime());
    		String input2 = conf.get("PdwDriverStay.input") + customTime1;
    		FileInputFormat.addInputPath(job, new Path(input2));
    	}
        
        // This input2 is a new variable, because the loop's variable is out of scope here; it
        // holds the target day's path under the input prefix.
        String input2 = conf.get("PdwDriverStay.input") + customTime;
        String input3 = conf.get("PdwDriverStay.input3") + customTime;
        String input4 = conf.get("PdwDriverStay.input4") + customTime;
        String input5 = conf.get("PdwDriverStay.input5") + customTime;
        String output = conf.get("PdwDriverStay.output2") + customTime;
    	
        FileInputFormat.addInputPath(job,new Path(input));
        FileInputFormat.addInputPath(job,new Path(input1));
        FileInputFormat.addInputPath(job,new Path(input2));
        FileInputFormat.addInputPath(job,new Path(input3));
        FileInputFormat.addInputPath(job,new Path(input4));
        FileInputFormat.addInputPath(job,new Path(input5));
        
        // Clearing the output directory first allows a rerun for the same day.
        FileSystem fs = FileSystem.get(conf);
        fs.delete(new Path(output));
        
        FileOutputFormat.setOutputPath(job, new Path(output));
        // Ten reducers share the area||platform and area||channel keys the mapper emits.
        job.setNumReduceTasks(10);
        if (!job.waitForCompletion(true)) {
        	throw new IOException(job.getJobName() + " failed");
        }
		
		
	}
}
