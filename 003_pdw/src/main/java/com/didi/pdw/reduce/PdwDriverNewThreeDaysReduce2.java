/*
 * For each key, this reducer counts the values tagged "temp" and buffers the rest. It then writes
 * each buffered row with that count divided by the row's field at index 4 appended. For example, 3
 * temp values and a field of "12" append 0.250.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwDriverNewThreeDaysReduce2 extends Reducer<Text,Text,Text, NullWritable> {
    private Text outKey = new Text();
    private Text value = new Text();

    private static final String SEPARATOR = "||";

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context)
            throws IOException, InterruptedException {
        long complainedDriverCnt = 0;

        List<String> list = new ArrayList<String>();
        for(Text val : values){
            String[] strs = val.toString().split("\\|\\|", 2);
            if (key.toString().equals("10000||0")) {
                System.out.println(complainedDriverCnt);
            }
            if (strs[0].equals("temp")) {
                // The count covers the whole key, so every buffered row is divided into the same
                // numerator.
                complainedDriverCnt++;
                continue;
            }
            list.add(val.toString());
        }


        DecimalFormat df = new DecimalFormat("0.000");
        for(String item : list){
            // Only index 4 is read; the limit of 16 leaves anything after the fifteenth separator
            // inside the last element.
            String[] strs = item.split("\\|\\|", 16);
            int denominator = 0;
            if (strs[4] == null || strs[4].equals("")) {
                denominator = 0;
            } else {
                denominator = Integer.parseInt(strs[4]);
            }
            if (denominator != 0) {
                outKey.set(item + SEPARATOR + df.format((double)complainedDriverCnt / denominator));
            } else {
                // An empty or zero denominator appends the double literal, which prints as "0.0"
                // instead of the three-decimal form.
                outKey.set(item + SEPARATOR + 0.0);
            }
            context.write(outKey, NullWritable.get());
        }
    }
}
