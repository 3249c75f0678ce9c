/*
 * Reduces each key to one text row of tip statistics. It counts orders whose tip is above 0,
 * exactly 0, 5, 10 or 20, and for each group how many have status 1–3, then the ratio of the two.
 * The areachannel marker values are skipped, so a key fed only by markers still produces a row
 * with all counts zero.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwOrderTipReduce extends Reducer<Text, Text, Text, NullWritable>{
	
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

		long orderDayTipNum = 0;	//小费大于0全部订单数（流水）
		long orderDayTipSuccNum = 0;	//小费大于0成功订单
		double orderDayTipSuccRate = 0;
		
		long orderDayTip0YuanNum = 0;	//小费为0全部订单数（流水）
		long orderDayTip0YuanSuccNum = 0;	//小费为0成功订单
		double orderDayTip0YuanSuccRate = 0;
		
		long orderDayTip5YuanNum = 0;	//小费为5全部订单数（流水）
		long orderDayTip5YuanSuccNum = 0;	//小费为5成功订单
		double orderDayTip5YuanSuccRate = 0;
		
		long orderDayTip10YuanNum = 0;	//小费为10全部订单数（流水）
		long orderDayTip10YuanSuccNum = 0;	//小费为10成功订单
		double orderDayTip10YuanSuccRate = 0;
		
		long orderDayTip20YuanNum = 0;	//小费为20全部订单数（流水）
		long orderDayTip20YuanSuccNum = 0;	//小费为20成功订单
		double orderDayTip20YuanSuccRate = 0;
		
		for(Text val: values) {
			// Order values split into status and tip. A marker value splits into one element,
			// which is why strs[0] is tested before strs[1] is read.
			String[] strs = val.toString().split("\\|\\|", 2);
			//过滤area和channel
			if(!strs[0].equals("areachannel")) {
				
				String status = strs[0];
				
				int s = 0;
				if(status == null || status.equals("")) {
					s = 0;
				}else {
					// Non-numeric status or tip text throws NumberFormatException and fails the
					// task.
					s = Integer.parseInt(status);
				}
				
				String tip = strs[1];
				
				int t = 0;
				if(tip == null || tip.equals("")) {
					t = 0;
				}else {
					t = Integer.parseInt(tip);
				}
				
				// The tip-above-zero group overlaps the 5, 10 and 20 groups, so a tip of 10 is
				// counted both here and under t == 10.
				if(t > 0) {
					orderDayTipNum++;
				}

				// Only statuses 1, 2 and 3 count as success; 0, 4 and above do not.
				if(t >0 && s > 0 && s < 4) {
					orderDayTipSuccNum++;
				}
				
				if(t ==0) {
					orderDayTip0YuanNum++;
				}
				
				if(t ==0 && s > 0 && s < 4) {
					orderDayTip0YuanSuccNum++;
				}
				
				if(t == 5) {
					orderDayTip5YuanNum++;
				}
				
				if(t ==5 && s > 0 && s < 4) {
					orderDayTip5YuanSuccNum++;
				}
				
				if(t == 10) {
					orderDayTip10YuanNum++;
				}
				
				if(t ==10 && s > 0 && s < 4) {
					orderDayTip10YuanSuccNum++;
				}
				
				if(t == 20) {
					orderDayTip20YuanNum++;
				}
				
				if(t ==20 && s > 0 && s < 4) {
					orderDayTip20YuanSuccNum++;
				}
				
			}
		}
		
		// Each rate stays 0 when its group is empty, which avoids dividing by zero. Example: 4
		// orders with tip 10, 3 of them successful, give 0.75.
		if(orderDayTipNum != 0) {
			orderDayTipSuccRate =  (double)orderDayTipSuccNum/orderDayTipNum;
		}
		
		
		if(orderDayTip0YuanNum != 0) {
			orderDayTip0YuanSuccRate = (double)orderDayTip0YuanSuccNum/orderDayTip0YuanNum;
		}
		
		if(orderDayTip5YuanNum != 0) {
			orderDayTip5YuanSuccRate = (double)orderDayTip5YuanSuccNum/orderDayTip5YuanNum;
		}
		
		if(orderDayTip10YuanNum != 0) {
			orderDayTip10YuanSuccRate = (double)orderDayTip10YuanSuccNum/orderDayTip10YuanNum;
		}
				
		if(orderDayTip20YuanNum != 0) {
			orderDayTip20YuanSuccRate = (double)orderDayTip20YuanSuccNum/orderDayTip20YuanNum;
		}
		
		String statID = "0";
		String statDate = context.getConfiguration().get("customTime");
		// The driver's slash-separated day is rewritten with dashes for the output row.
		statDate= statDate.replaceAll("/", "-");
		
		// Rates print with exactly three decimals: 0.75 prints as 0.750, and 2/3 as 0.667.
		DecimalFormat df = new DecimalFormat("0.000");
		
		// The row is statID, date, the two-part key, then count, success count and rate for the
		// tip groups above 0, 0, 5, 10 and 20, all joined by "||".
		k.set(statID + SEPARATOR
			+ statDate + SEPARATOR
			+ key.toString() + SEPARATOR
			+ orderDayTipNum + SEPARATOR
			+ orderDayTipSuccNum + SEPARATOR
			+ df.format(orderDayTipSuccRate) + SEPARATOR
			
			+ orderDayTip0YuanNum + SEPARATOR
			+ orderDayTip0YuanSuccNum + SEPARATOR
			+ df.format(orderDayTip0YuanSuccRate) + SEPARATOR
			
			+ orderDayTip5YuanNum + SEPARATOR
			+ orderDayTip5YuanSuccNum + SEPARATOR
			+ df.format(orderDayTip5YuanSuccRate) + SEPARATOR
			
			+ orderDayTip10YuanNum + SEPARATOR
			+ orderDayTip10YuanSuccNum + SEPARATOR
			+ df.format(orderDayTip10YuanSuccRate) + SEPARATOR
			
			+ orderDayTip20YuanNum + SEPARATOR
			+ orderDayTip20YuanSuccNum + SEPARATOR
			+ df.format(orderDayTip20YuanSuccRate)
		);
	
		// With a NullWritable value, TextOutputFormat writes only the key text on each line.
		context.write(k, NullWritable.get());
	}
}
