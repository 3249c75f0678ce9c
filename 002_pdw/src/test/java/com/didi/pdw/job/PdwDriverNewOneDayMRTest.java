/*
 * Tests the job that measures one day's drivers per platform. It reads driver rows from input,
 * daily zipper rows from input1 and the area list from input2. It writes one row per area and
 * platform, and areas listed without data get a zero row. The second test damages the driver input
 * and expects main to throw.
 */
package com.didi.pdw.job;

import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

import com.didi.pdw.PdwJobTest;

public class PdwDriverNewOneDayMRTest extends PdwJobTest {

	private static String driver(int channel, String checkDate, String activeDate) {
		// A 54-field line with channel in field 23, a 1 in 24, check date in 46 and active date in
		// 47.
		return line(54, 23, channel, 24, 1, 46, checkDate, 47, activeDate);
	}

	private static String zipper(String beginDate, int channel, int mins, int broadcast, int strive, int aboard) {
		return line(26, 1, beginDate, 3, channel, 4, 1, 15, mins, 16, broadcast, 17, strive, 19, aboard, 24,
				"2016-05-01");
	}

	@Test
	public void measuresDriversOfTheDayPerPlatform() throws Exception {
		// Channels 202-204 are platform 1, any other platform 2.
		write("PdwDriverNewOneDay.input", DAY, driver(202, "2016-05-01", "2016-05-01"),
				driver(202, "2016-05-01", "2016-04-30"), driver(101, "2016-04-20", "2016-05-01"));
		// The zipper row begun on 2016-04-30 and the short line do not count.
		write("PdwDriverNewOneDay.input1", DAY, zipper("2016-05-01", 202, 200, 10, 4, 2),
				zipper("2016-05-01", 203, 100, 0, 2, 0), zipper("2016-04-30", 202, 300, 9, 9, 9),
				zipper("2016-05-01", 101, 50, 3, 0, 1), "1||2016-05-01");
		// The area list is written with an empty date, so it sits directly under the configured
		// path rather than in a dated folder.
		write("PdwDriverNewOneDay.input2", "", "1||1", "2||2");

		PdwDriverNewOneDayMR.main(new String[] { DAY });

		String p = "0||2016-05-01||";
		String one = "0.500||1||300||1.000||0.000||5.000||1||1.000||3.000||2||2.000||1.000||1||1.000";
		String two = "0.000||1||50||0.000||1.000||3.000||1||0.000||0.000||0||0.000||1.000||1||1.000";
		// The third field is minutes per driver: platform 1 has 200 + 100 = 300 for one driver,
		// platform 2 has 50, and all platforms have 350 over 2 drivers, which is 175.
		String all = "0.500||2||175||0.500||0.500||4.333||2||2.000||2.000||2||1.000||1.000||2||1.000";
		assertRows("PdwDriverNewOneDay.output", p + "1||1||" + one, p + "10000||1||" + one, p + "1||2||" + two,
				p + "10000||2||" + two, p + "1||0||" + all, p + "10000||0||" + all,
				p + "2||2||0.000||0||0||0.000||1.000||0.000||0||0.000||0.000||0||0.000||0.000||0||0.000");
	}

	@Test
	public void failsWhenTheJobFails() throws Exception {
		writeDamaged("PdwDriverNewOneDay.input", DAY);
		// The other inputs are written empty so that the damaged driver input is the only cause of
		// the failure.
		write("PdwDriverNewOneDay.input1", DAY);
		write("PdwDriverNewOneDay.input2", "");

		assertThrows(IOException.class, () -> PdwDriverNewOneDayMR.main(new String[] { DAY }));
	}
}
