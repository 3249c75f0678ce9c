/*
 * Tags rows for the same passenger-id join as PdwPassengerOrderMapper1, with one test turned
 * around. A registration row emits its marker only when its creation time does not contain the
 * customTime date. The join then keeps the orders of passengers registered on other days. Order
 * rows are filtered and keyed exactly as in the first mapper.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwPassengerOrderMapper2 extends Mapper<LongWritable, Text, Text, Text>{
	
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {
		//输入为t_pb_mid_userregister和t_pb_mid_order两个拼接数据
		String line = value.toString();
		FileSplit fileSplit = (FileSplit)context.getInputSplit();
		String name = fileSplit.getPath().toString();
		// The source is chosen by path: a "passenger" substring in any letter case means
		// registration rows, and anything else means order rows.
		if(name.toLowerCase().contains("passenger")){
			//文件一: pdw.t_pb_mid_pdw_f_pas_passengerregis_da
			String[] splits = line.split("\\|\\|", 24);
			// Rows with fewer than 24 fields are printed, counted and skipped; longer rows pass
			// with the remainder in the last element.
			if(splits.length != 24)
			{
				System.out.println(line);
				context.getCounter("records", "Passenger length invalid").increment(1);
				return;
			}
			//指定时间, job在hadoop运行时通过参数传入
			Configuration conf = context.getConfiguration();
			String customTime = conf.get("customTime");
			// customTime is required here too; slashes become dashes before the substring test on
			// field 8.
			customTime = customTime.replaceAll("/", "-");
			
			String createTime = splits[8];
			// Rows with an empty creation time emit no marker, so they count as neither today's
			// nor other days' registrations.
			if(createTime == null || createTime.equals("")) {
				return;
			}
			// A match on the target date returns without a marker.
			if(createTime.contains(customTime)){
				return;
			}
			String pid = splits[0];
			k.set(pid);
			v.set("passenger-flag");
			context.write(k, v);
		}else{
			//文件二: pdw.t_pb_mid_pdw_f_pas_order_da
			String[] splits = line.split("\\|\\|", 38);
			if(splits.length != 38)
			{
				context.getCounter("records", "length not invalid").increment(1);
				System.out.println(line);
				return;
			}
			//数据的筛选条件  or.Office_Id!=1 and or.Office_Id!=100 and or.Creator_Id!=100
			String officeId = splits[31];
			String orderStatus = splits[4];
			if(officeId.equals("1")||officeId.equals("100")||orderStatus.equals("100")){
				return;
			}
			String pid = splits[1];
			k.set(pid);
			context.write(k, value);
			context.getCounter("records", "order").increment(1);
		}
	}
}
