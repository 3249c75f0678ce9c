/*
 * Selects records relative to a cutoff six days before the job's customTime and handles two record
 * layouts, told apart by the input path. Lines from driverzipper paths have 26 fields and emit
 * onlineMins, area and channel; all other lines have 54 fields and emit a dflag marker when source
 * is positive. Both kinds are keyed by the did field, so the reducer receives an id's data and its
 * marker under one key.
 */
package com.didi.pdw.mapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwDriverStayMapper2 extends Mapper<LongWritable, Text, Text, Text> {

	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	
	@Override
	public void map(LongWritable key, Text value,Context context) throws IOException, InterruptedException {
			
		String line = value.toString();
		String path = ((FileSplit)context.getInputSplit()).getPath().toString();
		int s;
		
		String customTime = context.getConfiguration().get("customTime");
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar calweek = Calendar.getInstance();
		try {
			calweek.setTime(df.parse(customTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// weekd is the cutoff as eight digits: for a customTime day D in yyyy/MM/dd, the code
		// takes D minus six days, formats it and removes the slashes, giving yyyyMMdd. It then
		// compares as an integer against dashed dates stripped the same way.
		calweek.add(Calendar.DATE, -6);
		String weekd = df.format(calweek.getTime()).replaceAll("/", "");
		if (path.toLowerCase().contains("driverzipper")) {
			String[] fields = line.split("\\|\\|",26);
			if (fields.length != 26) {
				return;
			}
			String did = fields[5];
			String onlineMins = fields[15];
			String area = fields[4];
			String channel = fields[3];
			String activeDate = fields[24];
			String beginDate = fields[1];
			// Empty activeDate values are skipped. Any other non-numeric date makes
			// Integer.parseInt throw, and nothing here catches it.
			if (activeDate.equals("")) 
				return;
			// Keeps only rows whose activeDate falls before the cutoff while beginDate is on or
			// after it.
			if ((Integer.parseInt(activeDate.replaceAll("-", "")) < Integer.parseInt(weekd)) && (Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(weekd))) {
				k.set(did);
				context.getCounter("records", "valid driverzipper").increment(1L);
				v.set(new StringBuilder(onlineMins).append(SEPARATOR).append(area).append(SEPARATOR).append(channel).toString());
				System.out.println(onlineMins);
				context.write(k, v);
			}
		}else {
			String[] fields = line.split("\\|\\|",54);
			if (fields.length != 54) {
				return;
			}
			String did = fields[0];
			String source = fields[29];
			String activeDate = fields[47];
			if (activeDate.equals("")) 
				return;
			// A missing source counts as 0, so it never passes the s>0 test below.
			if (source == null || source.equals(""))
				s = 0;
			else
				s = Integer.parseInt(source);
			context.getCounter("records", "valid driver1").increment(1L);
		
			// Only records with a positive source and an activeDate before the cutoff receive the
			// dflag marker.
			if ((s>0) && (Integer.parseInt(activeDate.replaceAll("-", ""))<Integer.parseInt(weekd))) {
				k.set(did);
				v.set("dflag");
				context.getCounter("records", "valid driver").increment(1L);
				context.write(k, v);
			}
		}
		
	}
	
}
