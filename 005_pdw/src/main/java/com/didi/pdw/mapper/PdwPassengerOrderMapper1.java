/*
 * Tags each input row by the path of its file, for a reduce-side join on passenger id.
 * Registration rows whose creation time contains the job's customTime date emit the id with a
 * "passenger-flag" marker. Order rows that pass the office and status filters emit the id with the
 * whole order line. PdwPassengerOrderReduce1 then keeps an id's orders only if a marker also
 * arrived for it.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * pdw.t_pb_mid_pdw_f_pas_order_custom_da 
 * @category
 * Mapper类处理第一个目录pdw.t_pb_mid_pdw_f_pas_order_da和pdw.t_pb_mid_pdw_f_pas_passengerregis_da
 * 找出指定时间第一次下单的用户
 * @category
 * 附加其他条件:
 * 1.只过滤有效订单 2.Office_Id!=1官方，100后台批量导入
 */
public class PdwPassengerOrderMapper1 extends Mapper<LongWritable, Text, Text, Text>{
	
	/**
	 * Reused across map calls; the key and value are reset before each write.
	 */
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
		// Any path containing "passenger", in any letter case, is read as registration rows; every
		// other file is read as order rows.
		if(name.toLowerCase().contains("passenger")){
			//文件一: pdw.t_pb_mid_pdw_f_pas_passengerregis_da
			String[] splits = line.split("\\|\\|", 24);
			// With limit 24 the last element holds the rest of the line, so only rows with fewer
			// than 24 fields are rejected.
			if(splits.length != 24)
			{
				System.out.println(line);
				context.getCounter("records", "Passenger length invalid").increment(1);
				return;
			}
			//指定时间, job在hadoop运行时通过参数传入
			Configuration conf = context.getConfiguration();
			// customTime must be set in the job configuration, or replaceAll throws on null;
			// slashes become dashes so the date can match the dashed time in field 8 as a
			// substring.
			String customTime = conf.get("customTime");
			customTime = customTime.replaceAll("/", "-");
			
			String createTime = splits[8];
			if(createTime == null || createTime.equals("")) {
				return;
			}
			if(!createTime.contains(customTime)){
				return;
			}
			String pid = splits[0];
			k.set(pid);
			v.set("passenger-flag");
			context.write(k, v);
		}else{
			//文件二: pdw.t_pb_mid_pdw_f_pas_order_da
			String[] splits = line.split("\\|\\|", 38);
			// Same limit rule: 38 or more fields pass, and the 38th element holds any extra
			// separators.
			if(splits.length != 38)
			{
				context.getCounter("records", "length not invalid").increment(1);
				System.out.println(line);
				return;
			}
			//数据的筛选条件  or.Office_Id!=1 and or.Office_Id!=100 and or.Creator_Id!=100
			String officeId = splits[31];
			String orderStatus = splits[4];
			// Drops orders whose field 31 is "1" or "100", or whose field 4 is "100"; every other
			// order is keyed by the passenger id in field 1.
			if(officeId.equals("1")||officeId.equals("100")||orderStatus.equals("100")){
				return;
			}
			String pid = splits[1];
			k.set(pid);
			context.getCounter("records", "order").increment(1);
			context.write(k, value);
		}
	}
}
