/*
 * Joins marker values with online-minute records per key: a key is written only when it has a
 * value that is exactly dflag and at least one other value, and then only if the records' minutes
 * sum above zero, tagging each distinct area||channel pair. The records/join counter counts keys
 * that have both.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class PdwDriverStayReduce2 extends Reducer<Text, Text, Text, NullWritable> {
    private Text k = new Text();
    private static final String SEPARATOR = "||";

    //对每个单独的key进行处理
    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

        boolean hasDflag = false;
        boolean hasRecord = false;
        long sum = 0;
        //循环取出每个key对应的I/O
        Set<String> list = new HashSet<String>();

        for (Text val : values) {
            //值恰好为'dflag'的项只作标记，设置hasDflag=true
            if (val.toString().split("\\|\\|", 3).length == 1 && val.toString().split("\\|\\|", 3)[0].equals("dflag")) {
                hasDflag = true;
            } else {
                hasRecord = true;
                // Limit 3 keeps any further "||" inside the channel.
                String[] strs = val.toString().split("\\|\\|", 3);
                //strs:'onlineMins||area||channel'

                int onlineMins = (strs[0] == null || strs[0].equals("") ? 0 : Integer.parseInt(strs[0]));
                sum += onlineMins;
                list.add(strs[1] + SEPARATOR + strs[2]);

            }
        }
        if (hasDflag && hasRecord) {
            //某个key同时有dflag和记录的时候，计数器值+1
            context.getCounter("records", "join").increment(1);

            // A total of zero writes nothing, though the join counter has already been raised for
            // this key.
            if (sum > 0) {
                for (String driver : list) {
                    k.set(driver + SEPARATOR + "weekBeforeActiveOnlineBDDriver");
                    context.write(k, NullWritable.get());
                }
            }

        }
    }
}
