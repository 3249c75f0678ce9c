/*
 * For each key, this reducer reads values shaped as area||channel||order count||online minutes and
 * counts how many have positive online minutes and how many have a positive order count. It also
 * collects the distinct area||channel pairs. It then writes one line per pair to each of the named
 * outputs "onlinemins" and "aboardordercnt", with the matching count appended. The outputs are
 * opened in setup and closed in cleanup, so every write happens between those two calls.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class PdwDriverNewThreeDayTempReduce extends Reducer<Text, Text, Text, NullWritable>{

    private Text onlineMinsKey = new Text();
    private Text aboardOrderCntKey = new Text();
    private Text value = new Text();

    private static final String SEPARATOR = "||";

    private MultipleOutputs<Text, NullWritable> mos;



    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        // Created once per task and shared by every reduce call; the named outputs written below
        // go through this object.
        mos = new MultipleOutputs<Text, NullWritable>(context);
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        // Closing the outputs here flushes their buffered lines; without this call the named
        // output files can be left incomplete.
        mos.close();
    }

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context)
            throws IOException, InterruptedException {

        // Both counts cover all values of the key, not each area||channel pair, so every pair
        // receives the same totals.
        long count = 0L;
        long count1 = 0L;
        //去重
        Set<String> list = new HashSet<String>();
       for(Text val : values){
           // The limit of 4 keeps any further "||" inside the last field instead of splitting it
           // again.
           String[] strs = val.toString().split("\\|\\|", 4);
           String area = strs[0];
           String channel = strs[1];
           String aboardOrderCnt = strs[2]; //接单量
           String onlineMins = strs[3]; //在线时长

           int onlineMinsNum = 0;
           // An empty field counts as zero minutes instead of being parsed.
           if (onlineMins == null || onlineMins.equals("")) {
               onlineMinsNum = 0;
           } else {
               onlineMinsNum = Integer.parseInt(onlineMins);
           }
           int aboardOrderNum = 0;
           if (aboardOrderCnt == null || aboardOrderCnt.equals("")) {
               aboardOrderNum = 0;
           } else {
               aboardOrderNum = Integer.parseInt(aboardOrderCnt);
           }
           if (onlineMinsNum > 0) {
               count = count + 1;
           }
           if(aboardOrderNum > 0){
               count1 = count1 + 1;
           }
           // The HashSet drops duplicate pairs. For example, the values "A||c||2||0",
           // "A||c||0||30" and "B||c||1||5" give count=2, count1=2 and the pairs A||c and B||c,
           // each written as "A||c||2".
           list.add(area + SEPARATOR + channel);
       }

        //输出在线，接单人数地市和渠道纬度
        for(String areaChannel : list) {
            onlineMinsKey.set(areaChannel + SEPARATOR + count);
            mos.write("onlinemins", onlineMinsKey, NullWritable.get());
            aboardOrderCntKey.set(areaChannel + SEPARATOR + count1);
            mos.write("aboardordercnt",aboardOrderCntKey, NullWritable.get());
        }
    }
}
