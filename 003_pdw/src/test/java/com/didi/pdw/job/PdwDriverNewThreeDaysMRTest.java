package com.didi.pdw.job;

import org.junit.Before;
import org.junit.Test;

import com.didi.pdw.PdwJobTest;

public class PdwDriverNewThreeDaysMRTest extends PdwJobTest {

	private static final String P = "0||2016-05-01||";
	private static final String ONE = "2||0.500||0.500||0.000||1.000||0.000||0.000||2.000||4.000||2.000||2||1.000";
	private static final String TWO = "1||1.000||0.000||0.000||0.000||0.000||0.000||0.000||2.000||1.000||0||0.000";
	private static final String ALL = "3||0.667||0.333||0.000||0.667||0.000||0.000||1.500||3.500||1.750||2||0.667";
	private static final String NONE = "0||0.000||0.000||0.000||0.000||0.000||0.000||0.000||0.000||0.000||0||0.000";

	/** A daily row of area 1, checked on 2016-04-28, three days before DAY. */
	private static String zipper(int did, String beginDate, int channel, int mins, int broadcast, int strive,
			int answer, int aboard) {
		return line(26, 1, beginDate, 3, channel, 4, 1, 5, did, 15, mins, 16, broadcast, 17, strive, 18, answer,
				19, aboard, 23, "2016-04-28");
	}

	private static String complaint(int phone, int type, String createTime) {
		return line(26, 4, phone, 15, type, 23, 202, 24, 1, 25, createTime);
	}

	@Before
	public void input() throws Exception {
		String in = "PdwDriverNewThreeDays.input";
		// Driver 1 also has a row begun on the check day itself, before the window.
		write(in, "2016/04/28", zipper(1, "2016-04-28", 202, 50, 5, 5, 5, 5));
		write(in, "2016/04/29", zipper(1, "2016-04-29", 202, 60, 4, 2, 2, 1));
		write(in, "2016/04/30", zipper(1, "2016-04-30", 202, 30, 2, 1, 1, 0), zipper(3, "2016-04-30", 101, 20, 2, 1, 0, 0));
		// The last row has no check date.
		write(in, DAY, zipper(1, "2016-05-01", 202, 0, 0, 0, 0, 0), zipper(2, "2016-05-01", 202, 10, 6, 3, 3, 2),
				line(26, 1, "2016-05-01", 3, 202, 4, 1, 5, 4, 15, 99));
		// Channel 202 is platform 1, 101 platform 2; phone 444 was checked before the window.
		write("PdwDriverNewThreeDays.input1", DAY, line(54, 2, 111, 23, 202, 24, 1, 46, "2016-04-28"),
				line(54, 2, 222, 23, 202, 24, 1, 46, "2016-04-28"), line(54, 2, 333, 23, 101, 24, 1, 46, "2016-04-28"),
				line(54, 2, 444, 23, 202, 24, 1, 46, "2016-04-20"));
		write("PdwDriverNewThreeDays.input3", "", "1||1", "3||2");
		// Phone 222 has only a complaint from before the window and one without a driver type; the
		// short line is skipped.
		write("PdwDriverNewThreeDays.input2", "2016/04/29", complaint(333, 3, "2016-04-29 12:00:00"),
				complaint(222, 1, "2016-04-28 23:00:00"));
		write("PdwDriverNewThreeDays.input2", "2016/04/30", complaint(111, 1, "2016-04-30 10:00:00"));
		write("PdwDriverNewThreeDays.input2", DAY, complaint(111, 2, "2016-05-01 08:00:00"),
				complaint(222, 0, "2016-05-01 09:00:00"), complaint(444, 1, "2016-05-01 10:00:00"), "555||short");
	}

	@Test
	public void countsDaysOnlineAndWithOrdersPerDriver() throws Exception {
		PdwDriverNewThreeDayTempMR.main(new String[] { DAY });

		// onlinemins-r-00000 first, then aboardordercnt-r-00000.
		assertRows("PdwDriverNewThreeDays.output", "1||202||2", "1||202||1", "1||101||1", "1||202||1",
				"1||202||1", "1||101||0");
	}

	@Test
	public void measuresTheFirstThreeDaysPerPlatform() throws Exception {
		PdwDriverNewThreeDayTempMR.main(new String[] { DAY });
		PdwDriverNewThreeDaysMR.main(new String[] { DAY });

		assertRows("PdwDriverNewThreeDays.output1", P + "1||1||" + ONE, P + "10000||1||" + ONE, P + "1||2||" + TWO,
				P + "10000||2||" + TWO, P + "1||0||" + ALL, P + "10000||0||" + ALL, P + "3||2||" + NONE);
	}

	@Test
	public void keepsNewDriversWithARecentComplaint() throws Exception {
		PdwDriverNewThreeDaysMR1.main(new String[] { DAY });

		// Phone 111 has two complaints in the window, 333 one.
		assertRows("PdwDriverNewThreeDays.output2", "1||202||2", "1||101||1");
	}

	@Test
	public void addsTheComplainedShareOfNewDrivers() throws Exception {
		// Without a date argument every job takes the module's date setting.
		configure("PdwDriverNewThreeDays.custom", DAY);
		PdwDriverNewThreeDayTempMR.main(new String[0]);
		PdwDriverNewThreeDaysMR.main(new String[0]);
		PdwDriverNewThreeDaysMR1.main(new String[0]);
		PdwDriverNewThreeDaysMR2.main(new String[0]);

		assertRows("PdwDriverNewThreeDays.output3", P + "1||1||" + ONE + "||0.500", P + "10000||1||" + ONE + "||0.500",
				P + "1||2||" + TWO + "||1.000", P + "10000||2||" + TWO + "||1.000", P + "1||0||" + ALL + "||0.667",
				P + "10000||0||" + ALL + "||0.667", P + "3||2||" + NONE + "||0.0");
	}
}
