/*
 * Reads one key's records of online minutes, order counts and dates, sums them over day windows
 * that end at the customTime setting, and writes area||channel||tag lines. reduce first turns
 * customTime into four cutoff days. One pass over the values then adds each record's numbers to
 * counters and its area||channel pair to the set kept with each counter. After the pass, each set
 * is written under its tag when its counter passes that tag's test. Sets drop duplicates, so one
 * key writes a pair at most once per tag.
 */
package com.didi.pdw.reduce;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Groups each key's records into date windows that end at customTime and writes one
 * "area||channel||tag" line per driver that qualifies for a tag.
 */
public class PdwDriverStayReduce1 extends Reducer<Text, Text, Text, NullWritable> {

    /**
     * One output Text reused for every write; it is set again just before each write.
     */
    private Text k = new Text();
    /**
     * Joins the parts of each output line; the input split uses the same two bars as an escaped
     * regex, since | is a regex operator.
     */
    private static final String SEPARATOR = "||";

    //对每个单独的key进行处理，将其相加
    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

        // Each counter is paired with the set declared after it: the counter sums a number over
        // every record of this key that passes one window test, and the set gathers the
        // area||channel pairs of those records.
        long weekBeforeActiveOnlineDriverCount = 0;

        Set<String> weekBeforeActiveOnlineDriverlist = new HashSet<String>();

        long monthBeforeActiveOnlineDriverCount = 0;

        Set<String> monthBeforeActiveOnlineDriverlist = new HashSet<String>();

        long theWeekBeforeThisWeekOnlineDriverCount = 0;

        Set<String> theWeekBeforeThisWeekOnlineDriverlist = new HashSet<String>();

        long thisWeekOnlineDriverCount = 0;

        Set<String> thisWeekOnlineDriverlist = new HashSet<String>();

        long twoWeeksNotOnlineDriverCount = 0;

        Set<String> twoWeeksNotOnlineDriverlist = new HashSet<String>();

        long allDateFalseonlineMinsCount = 0;

        Set<String> allDateFalseonlineMinslist = new HashSet<String>();

        long allDateFalsestriveOrderCntCount = 0;

        Set<String> allDateFalsestriveOrderCntlist = new HashSet<String>();

        long allDateFalseanswerOrderCntCount = 0;

        Set<String> allDateFalseanswerOrderCntlist = new HashSet<String>();

        long weekNoReportDriverCntCount = 0;

        Set<String> weekNoReportDriverCntlist = new HashSet<String>();

        long monthNoReportDriverCntCount = 0;

        Set<String> monthNoReportDriverCntlist = new HashSet<String>();

        long day3DayNoReportDriverCntCount = 0;

        Set<String> day3DayNoReportDriverCntlist = new HashSet<String>();

        long day3DayNoOrderStriveDriverCntCount = 0;

        Set<String> day3DayNoOrderStriveDriverCntlist = new HashSet<String>();

        long day3DayNoOrderSuccDriverCntCount = 0;

        Set<String> day3DayNoOrderSuccDriverCntlist = new HashSet<String>();

        // Counts sums strive orders and Counto sums online minutes, over the same records that
        // fill the set below, so the tag can need time online with no orders.
        long twoWeeksOnlineAndNoOrderStriveDriverCntCounts = 0;

        long twoWeeksOnlineAndNoOrderStriveDriverCntCounto = 0;

        Set<String> twoWeeksOnlineAndNoOrderStriveDriverCntlist = new HashSet<String>();

        // Counta sums answered orders and Counto sums online minutes for the answered-order tag,
        // filled from the same records as the strive pair above.
        long twoWeeksOnlineAndNoOrderSuccDriverCntCounta = 0;

        long twoWeeksOnlineAndNoOrderSuccDriverCntCounto = 0;

        Set<String> twoWeeksOnlineAndNoOrderSuccDriverCntlist = new HashSet<String>();

        // Read as yyyy/MM/dd by df, and later compared as text with beginDate after its dashes
        // become slashes.
        String customTime = context.getConfiguration().get("customTime");

        DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        // 获得一个日历
        Calendar calweek = Calendar.getInstance();
        Calendar calmonth = Calendar.getInstance();
        Calendar calweek2 = Calendar.getInstance();
        Calendar calday3 = Calendar.getInstance();
        // Cutoffs are held as yyyyMMdd text, so Integer.parseInt gives numbers whose order matches
        // calendar order, the 14th of a month being smaller than the 15th and larger than any day
        // of the month before.
        String weekd = "";
        String monthd = "";
        String week2d = "";
        String day3 = "";
        try {
            // 把customTime赋给日历
            calweek.setTime(df.parse(customTime));
            // Going back 6 days makes a 7-day window that includes customTime: for customTime on
            // the 20th, weekd is the 14th.
            calweek.add(Calendar.DATE, -6);
            weekd = df.format(calweek.getTime()).replaceAll("/", "");

            // Each calendar starts again from customTime, so the offsets do not add up; going back
            // 29 days makes a 30-day window, and Calendar.add rolls the month, so the 20th gives
            // the 21st of a 30-day month before.
            calmonth.setTime(df.parse(customTime));
            calmonth.add(Calendar.DATE, -29);
            monthd = df.format(calmonth.getTime()).replaceAll("/", "");

            calweek2.setTime(df.parse(customTime));
            // Going back 13 days makes a 14-day window: the 20th gives week2d the 7th, so the week
            // before weekd runs from the 7th to the 13th.
            calweek2.add(Calendar.DATE, -13);
            week2d = df.format(calweek2.getTime()).replaceAll("/", "");

            calday3.setTime(df.parse(customTime));
            // Going back 2 days makes a 3-day window: the 20th gives day3 the 18th.
            calday3.add(Calendar.DATE, -2);
            day3 = df.format(calday3.getTime()).replaceAll("/", "");

        } catch (ParseException e) {
            e.printStackTrace();
        }


        //循环取出每个key对应的I/O
        for (Text val : values) {
            // Limit 9 caps the split at nine fields, so any further || stays inside reg_date; a
            // value with fewer than nine fields makes strs[8] throw
            // ArrayIndexOutOfBoundsException.
            String[] strs = val.toString().split("\\|\\|", 9);
            //strs:'onlineMins||area||channel||active_date||begin_date||end_date||order_strive_cnt||order_succ_cnt||reg_date'

            String beginDate = strs[4];
            // Dates are read with dashes; removing them gives the same yyyyMMdd form as the
            // cutoffs.
            String endDate = strs[5];
            String regDate = strs[8];
            String activeDate = strs[3];

            // An empty numeric field counts as zero; a non-numeric one throws
            // NumberFormatException out of reduce.
            int onlineMins = (strs[0] == null || strs[0].equals("") ? 0 : Integer.parseInt(strs[0]));
            int striveOrderCnt = (strs[6] == null || strs[6].equals("") ? 0 : Integer.parseInt(strs[6]));
            int answerOrderCnt = (strs[7] == null || strs[7].equals("") ? 0 : Integer.parseInt(strs[7]));

            // Only a lower bound is tested, so every begin date on or after weekd counts,
            // including dates after customTime.
            if (Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(weekd)) {
                thisWeekOnlineDriverCount += onlineMins;
                thisWeekOnlineDriverlist.add(strs[1] + SEPARATOR + strs[2]);

                weekNoReportDriverCntCount += onlineMins;
                weekNoReportDriverCntlist.add(strs[1] + SEPARATOR + strs[2]);

                // The active-date test adds drivers already active before the window; an empty
                // active date skips it, and && keeps parseInt from seeing the empty string.
                if (!activeDate.equals("") && Integer.parseInt(activeDate.replaceAll("-", "")) < Integer.parseInt(weekd)) {
                    weekBeforeActiveOnlineDriverCount += onlineMins;
                    weekBeforeActiveOnlineDriverlist.add(strs[1] + SEPARATOR + strs[2]);
                }

            }
            // Same tests as the week block, over the 30-day window from monthd.
            if (Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(monthd)) {
                monthNoReportDriverCntCount += onlineMins;
                monthNoReportDriverCntlist.add(strs[1] + SEPARATOR + strs[2]);

                if (!activeDate.equals("") && Integer.parseInt(activeDate.replaceAll("-", "")) < Integer.parseInt(monthd)) {
                    monthBeforeActiveOnlineDriverCount += onlineMins;
                    monthBeforeActiveOnlineDriverlist.add(strs[1] + SEPARATOR + strs[2]);
                }

            }
            // Every record starting in the 14-day window lands here, and the tag is written only
            // when these minutes total zero.
            if (Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(week2d)) {
                twoWeeksNotOnlineDriverCount += onlineMins;
                twoWeeksNotOnlineDriverlist.add(strs[1] + SEPARATOR + strs[2]);
            }
            // The record starts inside the 14-day window and ends before the week cutoff,
            // which is the earlier week of the two.
            if (Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(week2d) &&
                    Integer.parseInt(endDate.replaceAll("-", "")) < Integer.parseInt(weekd)) {
                theWeekBeforeThisWeekOnlineDriverCount += onlineMins;
                theWeekBeforeThisWeekOnlineDriverlist.add(strs[1] + SEPARATOR + strs[2]);


                allDateFalseonlineMinsCount += onlineMins;
                allDateFalseonlineMinslist.add(strs[1] + SEPARATOR + strs[2]);

                allDateFalsestriveOrderCntCount += striveOrderCnt;
                allDateFalsestriveOrderCntlist.add(strs[1] + SEPARATOR + strs[2]);

                allDateFalseanswerOrderCntCount += answerOrderCnt;
                allDateFalseanswerOrderCntlist.add(strs[1] + SEPARATOR + strs[2]);
            } else if (customTime.equals(beginDate.replaceAll("-", "/"))) {
                allDateFalseonlineMinsCount += onlineMins;
                allDateFalseonlineMinslist.add(strs[1] + SEPARATOR + strs[2]);

                allDateFalsestriveOrderCntCount += striveOrderCnt;
                allDateFalsestriveOrderCntlist.add(strs[1] + SEPARATOR + strs[2]);

                allDateFalseanswerOrderCntCount += answerOrderCnt;
                allDateFalseanswerOrderCntlist.add(strs[1] + SEPARATOR + strs[2]);
            }
            // The three-day totals only take drivers registered before day3, so a driver
            // registered within those three days is not judged on them; an empty reg_date skips
            // the record.
            if (Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(day3)) {
                if (!regDate.equals("") && Integer.parseInt(regDate.replaceAll("-", "")) < Integer.parseInt(day3)) {
                    day3DayNoReportDriverCntCount += onlineMins;
                    day3DayNoReportDriverCntlist.add(strs[1] + SEPARATOR + strs[2]);

                    day3DayNoOrderStriveDriverCntCount += striveOrderCnt;
                    day3DayNoOrderStriveDriverCntlist.add(strs[1] + SEPARATOR + strs[2]);

                    day3DayNoOrderSuccDriverCntCount += answerOrderCnt;
                    day3DayNoOrderSuccDriverCntlist.add(strs[1] + SEPARATOR + strs[2]);
                }

            }
            // Same 14-day test as above, kept only for drivers active before week2d; these records
            // feed the paired counters.
            if (Integer.parseInt(beginDate.replaceAll("-", "")) >= Integer.parseInt(week2d)) {
                if (!activeDate.equals("")) {
                    if (Integer.parseInt(activeDate.replaceAll("-", "")) < Integer.parseInt(week2d)) {
                        twoWeeksOnlineAndNoOrderStriveDriverCntCounts += striveOrderCnt;
                        twoWeeksOnlineAndNoOrderStriveDriverCntCounto += onlineMins;
                        twoWeeksOnlineAndNoOrderStriveDriverCntlist.add(strs[1] + SEPARATOR + strs[2]);

                        twoWeeksOnlineAndNoOrderSuccDriverCntCounta += answerOrderCnt;
                        twoWeeksOnlineAndNoOrderSuccDriverCntCounto += onlineMins;
                        twoWeeksOnlineAndNoOrderSuccDriverCntlist.add(strs[1] + SEPARATOR + strs[2]);
                    }


                }


            }


        }

        // Each set holds distinct area||channel pairs, but the counts are summed over
        // every value of this key. Either every driver in a set is written or none is.
        for (String driver : weekBeforeActiveOnlineDriverlist) {
            if (weekBeforeActiveOnlineDriverCount > 0) {
                k.set(driver + SEPARATOR + "weekBeforeActiveOnlineDriver");
                context.write(k, NullWritable.get());
            }
        }

        for (String driver1 : monthBeforeActiveOnlineDriverlist) {
            if (monthBeforeActiveOnlineDriverCount > 0) {
                k.set(driver1 + SEPARATOR + "monthBeforeActiveOnlineDriver");
                context.write(k, NullWritable.get());
            }
        }

        for (String driver2 : theWeekBeforeThisWeekOnlineDriverlist) {
            if (theWeekBeforeThisWeekOnlineDriverCount > 0) {
                k.set(driver2 + SEPARATOR + "theWeekBeforeThisWeekOnlineDriver");
                context.write(k, NullWritable.get());
            }
        }

        for (String driver3 : thisWeekOnlineDriverlist) {
            if (thisWeekOnlineDriverCount > 0) {
                k.set(driver3 + SEPARATOR + "thisWeekOnlineDriver");
                context.write(k, NullWritable.get());
            }
        }

        for (String driver5 : twoWeeksNotOnlineDriverlist) {
            // From here the tags mark no activity, so the test is a total of exactly zero; a key
            // with no record in the window has an empty set and writes nothing.
            if (twoWeeksNotOnlineDriverCount == 0) {
                k.set(driver5 + SEPARATOR + "twoWeeksNotOnlineDriver");
                context.write(k, NullWritable.get());
            }
        }

        // The three allDateFalse tags share records but test different totals: 30 minutes, 0
        // strive and 2 answered orders write only allDateFalsestriveOrderCnt.
        for (String driver6 : allDateFalseonlineMinslist) {
            if (allDateFalseonlineMinsCount == 0) {
                k.set(driver6 + SEPARATOR + "allDateFalseonlineMins");
                context.write(k, NullWritable.get());
            }
        }

        for (String driver7 : allDateFalsestriveOrderCntlist) {
            if (allDateFalsestriveOrderCntCount == 0) {
                k.set(driver7 + SEPARATOR + "allDateFalsestriveOrderCnt");
                context.write(k, NullWritable.get());
            }
        }

        for (String driver8 : allDateFalseanswerOrderCntlist) {
            if (allDateFalseanswerOrderCntCount == 0) {
                k.set(driver8 + SEPARATOR + "allDateFalseanswerOrderCnt");
                context.write(k, NullWritable.get());
            }
        }

        for (String driver9 : weekNoReportDriverCntlist) {
            if (weekNoReportDriverCntCount == 0) {
                k.set(driver9 + SEPARATOR + "weekNoReportDriverCnt");
                context.write(k, NullWritable.get());
            }
        }
        for (String driver10 : monthNoReportDriverCntlist) {
            if (monthNoReportDriverCntCount == 0) {
                k.set(driver10 + SEPARATOR + "monthNoReportDriverCnt");
                context.write(k, NullWritable.get());
            }
        }
        for (String driver11 : day3DayNoReportDriverCntlist) {
            if (day3DayNoReportDriverCntCount == 0) {
                k.set(driver11 + SEPARATOR + "day3DayNoReportDriverCnt");
                context.write(k, NullWritable.get());
            }
        }
        for (String driver12 : day3DayNoOrderStriveDriverCntlist) {
            if (day3DayNoOrderStriveDriverCntCount == 0) {
                k.set(driver12 + SEPARATOR + "day3DayNoOrderStriveDriverCnt");
                context.write(k, NullWritable.get());
            }
        }
        for (String driver13 : day3DayNoOrderSuccDriverCntlist) {
            if (day3DayNoOrderSuccDriverCntCount == 0) {
                k.set(driver13 + SEPARATOR + "day3DayNoOrderSuccDriverCnt");
                context.write(k, NullWritable.get());
            }
        }
        for (String driver14 : twoWeeksOnlineAndNoOrderStriveDriverCntlist) {
            // Needs time online but no strive order: 45 minutes and 0 strive orders write the tag,
            // while 0 minutes writes nothing even with 0 orders.
            if (twoWeeksOnlineAndNoOrderStriveDriverCntCounts == 0 && twoWeeksOnlineAndNoOrderStriveDriverCntCounto > 0) {
                k.set(driver14 + SEPARATOR + "twoWeeksOnlineAndNoOrderStriveDriverCnt");
                context.write(k, NullWritable.get());
            }
        }
        for (String driver15 : twoWeeksOnlineAndNoOrderSuccDriverCntlist) {
            // Same test as above, with answered orders in place of strive orders.
            if (twoWeeksOnlineAndNoOrderSuccDriverCntCounta == 0 && twoWeeksOnlineAndNoOrderSuccDriverCntCounto > 0) {
                k.set(driver15 + SEPARATOR + "twoWeeksOnlineAndNoOrderSuccDriverCnt");
                context.write(k, NullWritable.get());
            }
        }


    }
}
