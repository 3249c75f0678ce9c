/*
 * Tests the driver-retention jobs. MR1 tags each driver found in the month of zipper rows with
 * retention labels. MR2 tags drivers with a source who were online this week. MR3 combines the tag
 * lists and the remaining inputs into one row of rates and counts per area and platform. Tags
 * carry the raw channel, and MR3's rows carry platforms 1 and 2. The @Before method creates every
 * dated folder from DAY back 30 days before it fills a few of them.
 */
package com.didi.pdw.job;

import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

import com.didi.pdw.PdwJobTest;

public class PdwDriverStayMRTest extends PdwJobTest {

	private static final String[] ARGS = { DAY };
	private static final String IN = "PdwDriverStay.input";

	/** A daily row of area 1 that ends on the day it begins. */
	private static String zipper(int did, int channel, String day, int mins, int strive, int answer, String regDate,
			String activeDate) {
		// A 26-field line whose begin and end date (fields 1 and 2) are both the given day, with
		// minutes in 15, strive in 17, answer in 18, reg date in 22 and active date in 24.
		return line(26, 1, day, 2, day, 3, channel, 4, 1, 5, did, 15, mins, 17, strive, 18, answer, 22, regDate, 24,
				activeDate);
	}

	private static String driver(int did, int channel, int source, String reportTime, String regDate,
			String activeDate) {
		// A 54-field line with report time in field 21, source in 29, reg date in 45 and active
		// date in 47.
		return line(54, 0, did, 16, 1, 21, reportTime, 23, channel, 24, 1, 29, source, 45, regDate, 47, activeDate);
	}

	@Before
	public void input() throws Exception {
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(df.parse(DAY));
		// The loop runs i from 0 to 30, which writes 31 folders from 2016/05/01 back to
		// 2016/04/01.
		for (int i = 0; i <= 30; i++) {
			// Each folder gets an empty data file. A later write for the same date replaces it,
			// because write() always targets dir/data.
			write(IN, df.format(cal.getTime()));
			cal.add(Calendar.DATE, -1);
		}
		// Channel 202 is platform 1, 101 platform 2. Driver 1 is online this week and the week
		// before, driver 2 only the week before, driver 3 this week with no minutes. The short lines
		// are skipped.
		write(IN, DAY, zipper(1, 202, "2016-05-01", 60, 2, 1, "2016-03-01", "2016-04-01"), "3||short");
		// Driver 1 has 30 minutes on 2016/04/20 and 60 on DAY, so it is online in both weeks.
		// Driver 2's 40 minutes fall only in the week before.
		write(IN, "2016/04/20", zipper(1, 202, "2016-04-20", 30, 0, 0, "2016-03-01", "2016-04-01"),
				zipper(2, 202, "2016-04-20", 40, 1, 0, "2016-04-10", "2016-04-10"));
		write(IN, "2016/04/30", zipper(3, 101, "2016-04-30", 0, 0, 0, "2016-04-28", "2016-04-30"));
		// Only driver 1 has a positive source; drivers 2 and 3 never reported.
		write("PdwDriverStay.input3", DAY, driver(1, 202, 2, "2016-04-30 10:00:00", "2016-03-01", "2016-04-01"),
				driver(2, 202, 0, "", "2016-04-10", "2016-04-10"),
				driver(3, 101, 1, "0000-00-00 00:00:00", "2016-04-28", "2016-04-30"), "4||short");
		write("PdwDriverStay.input4", DAY, line(46, 2, 1, 3, 1, 7, 1, 11, 1, 12, 1));
		write("PdwDriverStay.input5", DAY, line(9, 2, 1, 3, 1, 5, 4));
	}

	@Test
	public void tagsEachDriverByRetention() throws Exception {
		PdwDriverStayMR1.main(ARGS);

		assertRows("PdwDriverStay.output", "1||202||weekBeforeActiveOnlineDriver", "1||202||monthBeforeActiveOnlineDriver",
				"1||202||theWeekBeforeThisWeekOnlineDriver", "1||202||thisWeekOnlineDriver",
				"1||202||theWeekBeforeThisWeekOnlineDriver", "1||202||allDateFalseanswerOrderCnt",
				"1||202||twoWeeksOnlineAndNoOrderSuccDriverCnt", "1||101||twoWeeksNotOnlineDriver",
				"1||101||weekNoReportDriverCnt", "1||101||monthNoReportDriverCnt", "1||101||day3DayNoReportDriverCnt",
				"1||101||day3DayNoOrderStriveDriverCnt", "1||101||day3DayNoOrderSuccDriverCnt");
	}

	@Test
	public void tagsEachRowByTheDatesItHas() throws Exception {
		// Driver 4 is online on the first day of this week alone; drivers 5 and 6 have no active
		// date, driver 7 no reg date.
		write(IN, "2016/04/25", zipper(4, 4, "2016-04-25", 10, 1, 1, "2016-03-01", "2016-04-01"));
		// Each write here replaces that date's data file from @Before, so drivers 1, 2 and 3 drop
		// out and the expected tags name only channels 4 to 7.
		write(IN, DAY, zipper(5, 5, "2016-05-01", 10, 0, 1, "2016-03-01", ""));
		write(IN, "2016/04/20", zipper(6, 6, "2016-04-20", 10, 0, 1, "2016-03-01", ""));
		write(IN, "2016/04/30", zipper(7, 7, "2016-04-30", 10, 0, 1, "", "2016-04-10"));

		PdwDriverStayMR1.main(ARGS);

		assertRows("PdwDriverStay.output", "1||4||thisWeekOnlineDriver", "1||4||weekBeforeActiveOnlineDriver",
				"1||4||monthBeforeActiveOnlineDriver", "1||5||thisWeekOnlineDriver", "1||5||allDateFalsestriveOrderCnt",
				"1||5||day3DayNoOrderStriveDriverCnt", "1||6||theWeekBeforeThisWeekOnlineDriver",
				"1||6||allDateFalsestriveOrderCnt", "1||7||thisWeekOnlineDriver", "1||7||weekBeforeActiveOnlineDriver",
				"1||7||twoWeeksOnlineAndNoOrderStriveDriverCnt");
	}

	@Test
	public void tagsDriversWithASourceOnlineThisWeek() throws Exception {
		PdwDriverStayMR2.main(ARGS);

		assertRows("PdwDriverStay.output1", "1||202||weekBeforeActiveOnlineBDDriver");
	}

	@Test
	public void measuresRetentionPerPlatform() throws Exception {
		PdwDriverStayMR1.main(ARGS);
		PdwDriverStayMR2.main(ARGS);
		PdwDriverStayMR3.main(ARGS);

		String p = "0||2016-05-01||";
		String two = "0.000||0.000||0.000||0.000||0.000||0.000||0.000||0.000||0.000||1||1||0.000||1||1||1||1||1||0||0";
		String all = "0.500||1.000||1.000||0.000||0.000||0.000||0.500||0.500||1.000||2||2||0.000||1||1||1||1||1||0||1";
		assertRows("PdwDriverStay.output2",
				p + "1||1||0.500||1.000||1.000||0.000||0.000||0.000||1.000||1.000||1.500||1||1||0.250||0||0||0||0||0||0||1",
				p + "10000||1||0.500||1.000||1.000||0.000||0.000||0.000||0.500||0.500||1.000||1||1||0.000||0||0||0||0||0||0||1",
				p + "1||2||" + two, p + "10000||2||" + two, p + "1||0||" + all, p + "10000||0||" + all);
	}

	@Test
	public void failsWhenAJobFails() throws Exception {
		writeDamaged(IN, DAY);

		// Only the zipper input for DAY is damaged, and the test expects MR1 to surface the
		// failure as an IOException.
		assertThrows(IOException.class, () -> PdwDriverStayMR1.main(ARGS));
	}
}
