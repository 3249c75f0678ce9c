/*
 * Turns all records for one area||platform key into a single report row. Strive counts come from
 * "temp" values, one per joined strive record. Broadcast counts and distinct driver sets come from
 * type||strategyId||did values. A key that receives only "areachannel" values still gets a row,
 * with every metric at zero. After the loop the set sizes and ratios are computed, and one
 * ||-joined line is written with the statistic id, the customTime date and every metric.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwBIStrategyReduce5 extends Reducer<Text, Text, Text, NullWritable>{
	private Text k=new Text();
	private Text k1=new Text();
	private Text v=new Text();
	private static final String SEPARATOR = "||";


	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {		
		long total_listen_driver=0;  //总听单司机数
		Set<String> total_listen_driverset=new HashSet<String>();//设置中间变量存储总听单司机的ID
		
		long normal_real_order_broadcast_num=0;//实时普通订单播单量
		long normal_real_order_strive_num=0;//实时普通订单抢单量
		double normal_real_order_strive_rate=0;//实时普通订单抢单率
		
		long a_ride_real_order_broadcast_num=0;//实时a类快车订单播单量
		long a_ride_real_order_strive_num=0;//实时a类快车订单抢单量
		double a_ride_real_order_strive_rate=0;//实时a类快车订单抢单率
		long a_real_ride_listen_driver=0;//实时a类快车听单人数（兼顾普通订单）
		double a_real_ride_listen_driver_rate=0;//实时a类快车听单人数比率
		Set<String> a_real_ride_listen_driverset=new HashSet<String>();//设置中间变量存储a快车实时听单司机的ID
		
		long normal_pre_order_broadcast_num=0;//预约普通订单播单量
		long normal_pre_order_strive_num=0;//预约普通订单抢单量
		double normal_pre_order_strive_rate=0;//预约普通订单抢单率
		
		long a_ride_pre_order_broadcast_num=0;//预约a类快车订单播单量
		long a_ride_pre_order_strive_num=0;//预约a类快车订单抢单量
		double a_ride_pre_order_strive_rate=0;//预约a类快车订单抢单率
		long a_pre_ride_listen_driver=0;//预约a类快车听单人数（兼顾普通订单）
		double a_pre_ride_listen_driver_rate=0;//预约a类快车听单人数比率
		Set<String> a_pre_ride_listen_driverset=new HashSet<String>();//设置中间变量存储a快车预约听单司机的ID
		
		long b_ride_pre_order_broadcast_num=0;//预约b类快车订单播单量
		long b_ride_pre_order_strive_num=0;//预约b类快车订单抢单量
		double b_ride_pre_order_strive_rate=0;//预约b类快车订单抢单率
		long b_pre_ride_listen_driver=0;//预约b类快车听单人数（兼顾普通订单）
		double b_pre_ride_listen_driver_rate=0;//预约b类快车听单人数比率
		Set<String> b_pre_ride_listen_driverset=new HashSet<String>();//设置中间变量存储b快车预约听单司机的ID
		
		
		// Values arrive in no fixed order, so all counters are plain tallies and the rates wait
		// until the loop ends.
		for(Text val:values){			
			String[] strs=val.toString().split("\\|\\|",2);
			
			if(!strs[0].equals("areachannel")){
	           
	        	
				if(strs[0]!=null&&strs[0].equals("temp")){
					String zb=strs[1];
					// Each temp value adds one to the matching strive counter; an unknown metric
					// name adds nothing.
					if(zb.equals("normal_real_order_strive_num")){
						normal_real_order_strive_num=normal_real_order_strive_num+1;
					}
					if(zb.equals("a_ride_real_order_strive_num")){
						a_ride_real_order_strive_num=a_ride_real_order_strive_num+1;
					}
					if(zb.equals("normal_pre_order_strive_num")){
						normal_pre_order_strive_num=normal_pre_order_strive_num+1;
					}
					if(zb.equals("a_ride_pre_order_strive_num")){
						a_ride_pre_order_strive_num=a_ride_pre_order_strive_num+1;
					}
					if(zb.equals("b_ride_pre_order_strive_num")){
						b_ride_pre_order_strive_num=b_ride_pre_order_strive_num+1;
					}					
				}else{
					// Split again with limit 3 so that did keeps any trailing "||" text; values
					// without three fields are ignored.
					strs=val.toString().split("\\|\\|",3);
					if(strs.length==3){
					String type=strs[0];
					String strategyId=strs[1];
					String did=strs[2];
					
					// Every broadcast value adds its trimmed did to the overall set, even pairs
					// that feed no counter, such as strategy "1" with type "0".
					total_listen_driverset.add(did.trim());							
					
					// Broadcast counters are keyed by strategyId and type: 0/0 normal real, 2/0 a
					// real, 0/1 normal pre, 2/1 a pre, 1/1 b pre. Only the a and b cases also
					// record the driver.
					if(strategyId.equals("0")&&type.equals("0")){
					     normal_real_order_broadcast_num=normal_real_order_broadcast_num+1;
					}
					if(strategyId.equals("2")&&type.equals("0")){
						a_ride_real_order_broadcast_num=a_ride_real_order_broadcast_num+1;
						a_real_ride_listen_driverset.add(did.trim());
					}
					if(strategyId.equals("0")&&type.equals("1")){
						normal_pre_order_broadcast_num=normal_pre_order_broadcast_num+1;
					}
					if(strategyId.equals("2")&&type.equals("1")){
						a_ride_pre_order_broadcast_num=a_ride_pre_order_broadcast_num+1;
						a_pre_ride_listen_driverset.add(did.trim());
					}
					if(strategyId.equals("1")&&type.equals("1")){
						b_ride_pre_order_broadcast_num=b_ride_pre_order_broadcast_num+1;
						b_pre_ride_listen_driverset.add(did.trim());
					}															
					
				}
			}			
						
					
				
			}		
		}
		
		
		// Distinct drivers are counted, so a did seen in ten broadcasts counts once.
		total_listen_driver=total_listen_driverset.size();
		
		// Each rate stays 0 when its broadcast count is 0, which avoids division by zero; e.g. 1
		// strive over 4 broadcasts gives 0.25, printed as 0.250.
		if(normal_real_order_broadcast_num!=0){
			normal_real_order_strive_rate=(double)normal_real_order_strive_num/normal_real_order_broadcast_num;
		}
		if(a_ride_real_order_broadcast_num!=0){
			a_ride_real_order_strive_rate=(double)a_ride_real_order_strive_num/a_ride_real_order_broadcast_num;
		}
		
		a_real_ride_listen_driver=a_real_ride_listen_driverset.size();
		a_pre_ride_listen_driver=a_pre_ride_listen_driverset.size();
		b_pre_ride_listen_driver=b_pre_ride_listen_driverset.size();
		
		// All listen rates share the overall distinct-driver denominator; e.g. 2 a-real drivers
		// out of 5 gives 0.400.
		if(total_listen_driver!=0){
		    a_real_ride_listen_driver_rate=(double)a_real_ride_listen_driver/total_listen_driver;
		    a_pre_ride_listen_driver_rate=(double)a_pre_ride_listen_driver/total_listen_driver;
		    b_pre_ride_listen_driver_rate=(double)b_pre_ride_listen_driver/total_listen_driver;
		}
			   
		if(normal_pre_order_broadcast_num!=0){
			normal_pre_order_strive_rate=(double)normal_pre_order_strive_num/normal_pre_order_broadcast_num;
		}
		if(a_ride_pre_order_broadcast_num!=0){
            a_ride_pre_order_strive_rate=(double)a_ride_pre_order_strive_num/a_ride_pre_order_broadcast_num;
		}
		if(b_ride_pre_order_broadcast_num!=0){
            b_ride_pre_order_strive_rate=(double)b_ride_pre_order_strive_num/b_ride_pre_order_broadcast_num;
		}
		
		// customTime must be present in the job configuration; slashes in it become dashes.
		String statId="0";
		String statDate = context.getConfiguration().get("customTime").replaceAll("/", "-");
		// Pattern "0.000" prints three decimals with a leading zero; e.g. 0.3333 becomes 0.333.
		DecimalFormat df = new DecimalFormat("0.000");		
		// Column order after the key: first the total drivers. Then for normal real, a real,
		// normal pre, a pre and b pre come the broadcast count, the strive count and the rate. The
		// a and b groups also give the listening drivers and their rate.
		k.set(statId+SEPARATOR+statDate+SEPARATOR+key.toString()+SEPARATOR+total_listen_driver+SEPARATOR
				+normal_real_order_broadcast_num+SEPARATOR+normal_real_order_strive_num+SEPARATOR+df.format(normal_real_order_strive_rate)+SEPARATOR
						+a_ride_real_order_broadcast_num+SEPARATOR+a_ride_real_order_strive_num+SEPARATOR+df.format(a_ride_real_order_strive_rate)+SEPARATOR
								+a_real_ride_listen_driver+SEPARATOR+df.format(a_real_ride_listen_driver_rate)+SEPARATOR
										+normal_pre_order_broadcast_num+SEPARATOR
												+normal_pre_order_strive_num+SEPARATOR+df.format(normal_pre_order_strive_rate)+SEPARATOR
														+a_ride_pre_order_broadcast_num+SEPARATOR+a_ride_pre_order_strive_num+SEPARATOR
																+df.format(a_ride_pre_order_strive_rate)+SEPARATOR+a_pre_ride_listen_driver+SEPARATOR
																		+df.format(a_pre_ride_listen_driver_rate)+SEPARATOR+
																		+b_ride_pre_order_broadcast_num+SEPARATOR+b_ride_pre_order_strive_num+SEPARATOR
																				+df.format(b_ride_pre_order_strive_rate)+SEPARATOR+b_pre_ride_listen_driver
																				+SEPARATOR+df.format(b_pre_ride_listen_driver_rate));
		context.write(k, NullWritable.get());
			

	}

}
