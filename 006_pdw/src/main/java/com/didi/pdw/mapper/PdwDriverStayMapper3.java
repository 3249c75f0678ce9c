/*
 * Reshapes five kinds of lines, chosen by words in the input file path, into one key space for the
 * reducer. Daily counts and approval totals are keyed by area and the raw channel. Driverzipper,
 * temp and the remaining 54-field records instead convert the channel with getPlatform and are
 * written four times, so the same value also lands under area||0, 10000||platform and 10000||0.
 * Each value starts with a tag (dzflag, rflag, temp or dflag, and none for driverday) that tells
 * the reducer which source it came from.
 */
package com.didi.pdw.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class PdwDriverStayMapper3 extends Mapper<LongWritable, Text, Text, Text>{

	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	
	@Override
	public void map(LongWritable key, Text value,Context context) throws IOException, InterruptedException {
			
		String line = value.toString();
		String path = ((FileSplit)context.getInputSplit()).getPath().toString();
		
		// The path tests run in this order on the lowercased path. A path containing several of
		// the words goes to the first branch that matches, and a path matching none is read as a
		// 54-field record.
		if (path.toLowerCase().contains("driverday")) {
			String[] fields = line.split("\\|\\|", 46);
			if (fields.length != 46) {
				return;
			}
			context.getCounter("records", "driverday").increment(1L);
			String onlineDriverCnt = fields[7];
			String striveOrderDriverCnt = fields[11];
			String striveOrderSuccDriverCnt = fields[12];
			String area = fields[2];
			String channel = fields[3];
			// driverday rows are keyed by the raw channel, not by getPlatform, and their value has
			// no tag: onlineDriverCnt, striveOrderDriverCnt, striveOrderSuccDriverCnt.
			k.set(new StringBuilder(area).append(SEPARATOR).append(channel).toString());
			v.set(new StringBuilder(onlineDriverCnt).append(SEPARATOR).append(striveOrderDriverCnt).append(SEPARATOR).append(striveOrderSuccDriverCnt).toString());
			
			context.getCounter("records", "driverday").increment(1L);
			context.write(k, v);
		}
		else if (path.toLowerCase().contains("driverzipper")) {
			String[] fields = line.split("\\|\\|",26);
			if (fields.length != 26) {
				context.getCounter("records", "length invalid").increment(1L);
				return;
			}
			String area = fields[4];
			String channel = fields[3];
			String did = fields[5];
			String beginDate = fields[1];
			String endDate = fields[2];
			try{
				// getPlatform runs before any write, so a non-numeric channel throws into the
				// catch below and the record emits nothing. A successful record yields four writes
				// of the same dzflag||did||beginDate||endDate value.
				String platform = getPlatform(channel);
				k.set(new StringBuilder(area).append(SEPARATOR).append(platform).toString());
				v.set(new StringBuilder("dzflag").append(SEPARATOR).append(did).append(SEPARATOR).append(beginDate).append(SEPARATOR).append(endDate).toString());
				context.write(k, v);
				// Writing the same value under area||0 gathers this area's records from both
				// platform values under one key.
				k.set(new StringBuilder(area).append(SEPARATOR).append("0").toString());
				v.set(new StringBuilder("dzflag").append(SEPARATOR).append(did).append(SEPARATOR).append(beginDate).append(SEPARATOR).append(endDate).toString());
				context.write(k, v);
				// The fixed area key 10000 gathers every area for this platform, and 10000||0
				// below gathers every record.
				k.set(new StringBuilder("10000").append(SEPARATOR).append(platform).toString());
				v.set(new StringBuilder("dzflag").append(SEPARATOR).append(did).append(SEPARATOR).append(beginDate).append(SEPARATOR).append(endDate).toString());
				context.write(k, v);
				k.set(new StringBuilder("10000").append(SEPARATOR).append("0").toString());
				v.set(new StringBuilder("dzflag").append(SEPARATOR).append(did).append(SEPARATOR).append(beginDate).append(SEPARATOR).append(endDate).toString());
				context.write(k, v);
				context.getCounter("records", "driverzipper").increment(1L);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else if (path.toLowerCase().contains("drivertotalreg")) {
			String[] fields = line.split("\\|\\|", 9);
			if (fields.length != 9) {
				return;
			}
			String area = fields[2];
			String channel = fields[3];
			String driverApprovedNum = fields[5];		
			// Approval totals are keyed by the raw channel and written once, unlike the branches
			// that are written four times.
			k.set(new StringBuilder(area).append(SEPARATOR).append(channel).toString());
			v.set(new StringBuilder("rflag").append(SEPARATOR).append(driverApprovedNum).toString());	
			context.write(k, v);
			context.getCounter("records", "drivertotalreg").increment(1L);
		}
		else if (path.toLowerCase().contains("temp")) {
			// A limit of 3 leaves the rest of the line in zb, so zb may itself contain separators.
			String[] fields = line.split("\\|\\|", 3);
			String area = fields[0];
			String channel = fields[1];
			String zb = fields[2];
			try{
				// As in the driverzipper branch, a channel that cannot be parsed stops the record
				// before its first write.
				String platform = getPlatform(channel);
				k.set(new StringBuilder(area).append(SEPARATOR).append(platform).toString());
				v.set(new StringBuilder("temp").append(SEPARATOR).append(zb).toString());
				context.write(k, v);
				context.getCounter("records", "tempzb").increment(1L);
				k.set(new StringBuilder(area).append(SEPARATOR).append("0").toString());
				v.set(new StringBuilder("temp").append(SEPARATOR).append(zb).toString());
				context.write(k, v);
				k.set(new StringBuilder("10000").append(SEPARATOR).append(platform).toString());
				v.set(new StringBuilder("temp").append(SEPARATOR).append(zb).toString());
				context.write(k, v);
				k.set(new StringBuilder("10000").append(SEPARATOR).append("0").toString());
				v.set(new StringBuilder("temp").append(SEPARATOR).append(zb).toString());
				context.write(k, v);	
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// All other files are read as 54-field records; shorter lines are dropped without a
			// counter.
			String[] fields = line.split("\\|\\|", 54);
			if (fields.length != 54) {
				return;
			}
			String area = fields[24];
			String channel = fields[23];
			String activeDate = fields[47];
			String source = fields[29];
			String reportTime = fields[21];
			String status = fields[16];
			String regDate = fields[45];
			
			try{
				String platform = getPlatform(channel);
				k.set(new StringBuilder(area).append(SEPARATOR).append(platform).toString());
				// After the dflag tag the value holds activeDate, source, reportTime, status and
				// regDate, passed through unparsed for the reducer.
				v.set(new StringBuilder("dflag").append(SEPARATOR).append(activeDate).append(SEPARATOR).append(source).append(SEPARATOR).append(reportTime).append(SEPARATOR).append(status).append(SEPARATOR).append(regDate).toString());
				context.write(k, v);
				context.getCounter("records", "driver").increment(1L);
				k.set(new StringBuilder(area).append(SEPARATOR).append("0").toString());
				v.set(new StringBuilder("dflag").append(SEPARATOR).append(activeDate).append(SEPARATOR).append(source).append(SEPARATOR).append(reportTime).append(SEPARATOR).append(status).append(SEPARATOR).append(regDate).toString());
				context.write(k, v);
				k.set(new StringBuilder("10000").append(SEPARATOR).append(platform).toString());
				v.set(new StringBuilder("dflag").append(SEPARATOR).append(activeDate).append(SEPARATOR).append(source).append(SEPARATOR).append(reportTime).append(SEPARATOR).append(status).append(SEPARATOR).append(regDate).toString());
				context.write(k, v);
				k.set(new StringBuilder("10000").append(SEPARATOR).append("0").toString());
				v.set(new StringBuilder("dflag").append(SEPARATOR).append(activeDate).append(SEPARATOR).append(source).append(SEPARATOR).append(reportTime).append(SEPARATOR).append(status).append(SEPARATOR).append(regDate).toString());
				context.write(k, v);

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
}
	
	// channels 202-204 map to platform "1", everything else to "2"
	private String getPlatform(String channel){
		// Null or empty channels go to platform 2 without being parsed.
		if(channel != null && !channel.equals("")){
			channel = channel.trim();
			// The channel is trimmed before parsing, so " 203 " gives 1 and 205 gives 2.
			// Non-numeric text throws NumberFormatException back to map, whose catch skips that
			// record.
			int c = Integer.parseInt(channel);
			if((c >= 202 && c <= 204))
				return "1";
			else
				return "2";
		}else{
			return "2";
		}
	}
	
}
