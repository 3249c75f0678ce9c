/*
 * For each key, this reducer counts the records tagged "comment" and keeps every other record as
 * it came. Each kept record is written with that count appended. For example, two comment records
 * and rows R1 and R2 produce "R1||2" and "R2||2".
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwDriverNewThreeDaysReduce1 extends Reducer<Text,Text,Text, NullWritable> {

	private Text outKey = new Text();
	private Text value = new Text();
	private static final String SEPARATOR = "||";
	
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {

		long count = 0l;
		// All non-comment records are buffered in memory, because the count is known only after
		// the whole iteration.
		List<String> list = new ArrayList<String>();
		boolean cFlag = false;
		boolean dFlag = false;
       for(Text val : values){
    	   String[] strs = val.toString().split("\\|\\|", 2);
			// A "comment" record is never written; the rows carry the number of them.
			if (strs[0].equals("comment")) {
				cFlag = true;
				count++;
				continue;
			}
    	   dFlag = true;
   		   list.add(val.toString());
       }

		// A key that has only comment records or only other rows writes nothing.
		if (cFlag && dFlag) {
			for(String item : list){
				outKey.set(item + SEPARATOR + count);
				context.write(outKey, NullWritable.get());
			}
		}
	}
}
