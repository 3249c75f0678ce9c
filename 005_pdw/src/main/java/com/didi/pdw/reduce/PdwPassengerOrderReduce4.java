/*
 * Counts demands and successes over all passengers under one reduce key. Orders are grouped by
 * passenger id and walked in ascending numeric order id. A lone order is one demand. In a longer
 * series, an order placed within ten minutes and under 1000 metres of the previous one is folded
 * into it rather than counted anew. The result, key||need||need successes||new call times||first
 * successes, is what PdwPassengerOrderMapper5 reads from temp4 paths.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwPassengerOrderReduce4 extends Reducer<Text, Text, Text, NullWritable>{
	
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	double PI = 3.14159265;
	double EARTH_RADIUS = 6378137; //赤道半径 单位：米
	/**
	 * Converts degrees to radians for the distance formula; EARTH_RADIUS is in metres, so
	 * distances come out in metres.
	 */
	double RAD = PI / 180.0;
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		
		Map<String,Set<String>> map = new HashMap<>();
		long need_num = 0 ;
		long need_succ_num = 0;
		long new_pass_call_times = 0;
		long first_succ_num = 0;
		for(Text val : values){
			// Each value is a full order row: order id 0, passenger id 1, driver id 3, status 4,
			// longitude 6, latitude 7, creation time 18.
			String[] strs = val.toString().split("\\|\\|", 38);
			String pid = strs[1];
			String createtime = strs[18];
			String lat = strs[7];
			String lng = strs[6];
			String status = strs[4];
			String driverid = strs[3];
			String oid = strs[0];
			
			if(map.get(pid) == null){
				Comparator<String> com1 = new Comparator<String>() {
					
					@Override
					public int compare(String o1, String o2) {
						// Orders compare by their leading order id as an integer, with empty as 0;
						// the TreeSet treats equal ids as one element, so a repeated id is kept
						// once.
						String s1 = o1.split("\\|\\|", 6)[0];
						String s2 = o2.split("\\|\\|", 6)[0];
						int i1 = s1.equals("")?0:Integer.parseInt(s1);
						int i2 = s2.equals("")?0:Integer.parseInt(s2);
						if(i1 > i2){
							return 1;
						}else if(i1 == i2){
							return 0;
						}else{
							return -1;
						}
				}
				};
					Set<String> set = new TreeSet<>(com1);
					set.add(oid+SEPARATOR+createtime+SEPARATOR+lat+SEPARATOR+lng+SEPARATOR+status+SEPARATOR+driverid);
					map.put(pid, set);
			}else{
					Set<String> set = map.get(pid);
					set.add(oid+SEPARATOR+createtime+SEPARATOR+lat+SEPARATOR+lng+SEPARATOR+status+SEPARATOR+driverid);
					map.put(pid, set);
			}
		}
		for(Map.Entry<String, Set<String>> entry : map.entrySet()){
			String pid = entry.getKey();
			Set<String> value = entry.getValue();
			if((value != null)&&(value.size() == 1)){
				//该用户当天只下单一次:他就是新客户
				String[] ss = new String[1];
				value.toArray(ss);
				need_num+=1;
				String[] strs = ss[0].split("\\|\\|", 6);
				int status=strs[4].equals("")?0:Integer.parseInt(strs[4]);
				int driverid=strs[5].equals("")?0:Integer.parseInt(strs[5]);
				// This success test is used throughout: status 1 to 3, or status 4 with a driver
				// id above zero.
				if((status > 0 && status<4) || (status == 4 && driverid > 0 )){
					//当前订单成功接驾
					need_succ_num+=1;
					first_succ_num+=1;
				}
				new_pass_call_times+=1;
			}else if((value != null)&&(value.size() > 1)){
				//当天下单多次, 注意有序
				String createtime = "2000-01-01 00:00:00";
				double lat = 0.0;
				double lng = 0.0;
				String passenger_last_order_time = "";
				String passenger_last_succ_order_time = "";
				String mark = "";
				DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The walk follows ascending order id, not creation time, so a later id with an
				// earlier time gives a negative gap, which counts as under ten minutes.
				for(String s : value){
					String[] strs = s.split("\\|\\|", 6);
					String createtime1 = strs[1];
					double lat1 = strs[2].equals("")?0:Double.parseDouble(strs[2]);
					double lng1 = strs[3].equals("")?0:Double.parseDouble(strs[3]);
					int status=strs[4].equals("")?0:Integer.parseInt(strs[4]);
					int driverid=strs[5].equals("")?0:Integer.parseInt(strs[5]);
					// An empty last-order time means this order opens a new series: either the
					// day's first order or the one after a folded order.
					if(!passenger_last_order_time.equals("")){
						//2.不是新客户：
						try {
							Date d1 = df.parse(createtime);
									
							DateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.MINUTE, 10);//取10分钟后时间
							d1 = cal.getTime();
							Date d2 = df.parse(createtime1);
							// The previous and current creation times are compared in
							// milliseconds; 08:00:00 then 08:05:00 on the same day gives 300000,
							// under the 600000 limit.
							if((dateformat.parse(createtime1).getTime() - dateformat.parse(createtime).getTime()) < 10*60*1000){
								//与上一个订单时间差小于十分钟
								//计算两订单的距离,是否小于1km
								 double radLat1 = lat1 * RAD;
								 	double radLat2 = lat * RAD;
								    double a = radLat1 - radLat2;
								    double b = (lng1 - lng) * RAD;
								    // This is the haversine distance in radians, scaled by the
								    // earth radius; a latitude gap of 0.005 degrees at equal
								    // longitude comes to about 557 m.
								    double s1 = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
								     Math.cos(radLat1) * Math.cos(radLat2)* Math.pow(Math.sin(b / 2), 2)));
								    s1 = s1 * EARTH_RADIUS;
								    s1 = Math.round(s1 * 10000) / 10000;
								    int z = (int)s1;
								    // A quick, nearby reorder is folded into the previous demand,
								    // so need_num does not grow. need_succ_num rises only if this
								    // order succeeded and the previous one did not. For example, a
								    // failed order at 08:00 and a successful one five minutes and
								    // 300 m later give need 1, need successes 1 and first
								    // successes 0.
								    if(s1 < 1000){
								    	//距离小于1KM(废单)
								    	if( ((status > 0 && status<4) || (status == 4 && driverid > 0 ))){
								    		//如果是废单,同时后一个订单是成功订单,那passenger_last_order_time是之前用户的时间而不是中间废单的时间
										    if(passenger_last_succ_order_time.equals("")){
										    	//废单的上一个订单是失败单的情况
										    	need_succ_num+=1;
										    }
								    	}
								    	// mark clears both last-order times at the end of this
								    	// iteration, so the next order opens a new series whatever
								    	// its timing.
								    	mark = "1";
								    }else{
								    	//距离大于一公里
								    	new_pass_call_times+=1;
								    	need_num+=1;
								    	if( ((status > 0 && status<4) || (status == 4 && driverid > 0 ))){
											    need_succ_num+=1;
											    first_succ_num+=1;
								    	}
								    }
							}else{
								//与上一个订单时间差大于十分钟
								new_pass_call_times+=1;
							    	need_num+=1;
							    	if( ((status > 0 && status<4) || (status == 4 && driverid > 0 ))){
							    		need_succ_num+=1;
										first_succ_num+=1;
							    	}
							    }
						} catch (ParseException e) {
							// An unparsable time adds to no counter, but the state below still
							// takes this order's time as the next comparison base.
							e.printStackTrace();
						}
					}else{
						//客户当天第一次来叫车,必然是主叫量
							need_num+=1;
					    	new_pass_call_times+=1;
					    	
						if( ((status > 0 && status<4) || (status == 4 && driverid > 0 ))){
							    need_succ_num+=1;
							    first_succ_num+=1;
						}
					}
					// This state carries to the passenger's next order: its time, its position,
					// and whether it succeeded.
					createtime = createtime1;
					lat = lat1;
					lng = lng1;
					passenger_last_order_time = createtime1;
					if( ((status > 0 && status<4) || (status == 4 && driverid > 0 ))){
						passenger_last_succ_order_time = createtime1;
					}else{
						passenger_last_succ_order_time = "";
					}
					if(mark.equals("1")){
						passenger_last_order_time = "";
						passenger_last_succ_order_time = "";
						mark = "";
					}
				}
			}
		}
		k.set(key.toString()+SEPARATOR+need_num+SEPARATOR+need_succ_num+SEPARATOR+new_pass_call_times+SEPARATOR+first_succ_num);
		context.write(k, NullWritable.get());
	}
}
