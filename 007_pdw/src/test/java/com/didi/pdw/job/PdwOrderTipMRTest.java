/*
 * Tests the tip job on one day's orders. Order lines carry status, tip and channel, and the area
 * list adds area 2 as a zero row. The expected rows give orders, successes and their rate per
 * platform, overall and in tip bands.
 */
package com.didi.pdw.job;

import org.junit.Test;

import com.didi.pdw.PdwJobTest;

public class PdwOrderTipMRTest extends PdwJobTest {

	private static String order(Object status, Object tip, Object channel) {
		// A 38-field line with status in field 4, tip in 11, channel in 31 and area 1 in 32.
		// Object arguments let any value be written.
		return line(38, 4, status, 11, tip, 31, channel, 32, 1);
	}

	@Test
	public void countsTipsBySizeAndSuccess() throws Exception {
		// Channel 101 is platform 1 and 48 platform 4; status 1-3 succeeds.
		write("pdwordertip.input", DAY, order(1, 0, 101), order(2, 5, 101), order(5, 10, 101),
				order(3, 20, 101), order(0, 3, 101), order(1, 5, 48), "1||short");
		// The blank line at the end of the list is skipped.
		write("pdwordertip.input1", "", "1||1", "2||1", "");

		PdwOrderTipMR.main(new String[] { DAY });

		String p = "0||2016-05-01||";
		// Five orders have a tip, and the ones with status 2, 3 and 1 succeed, which gives 3/5 =
		// 0.600. Platform 1 alone has 2/4 = 0.500.
		String all = "5||3||0.600||1||1||1.000||2||2||1.000||1||0||0.000||1||1||1.000";
		String one = "4||2||0.500||1||1||1.000||1||1||1.000||1||0||0.000||1||1||1.000";
		String four = "1||1||1.000||0||0||0.000||1||1||1.000||0||0||0.000||0||0||0.000";
		assertRows("pdwordertip.output", p + "1||0||" + all, p + "10000||0||" + all,
				p + "1||1||" + one, p + "10000||1||" + one, p + "1||4||" + four, p + "10000||4||" + four,
				p + "2||1||0||0||0.000||0||0||0.000||0||0||0.000||0||0||0.000||0||0||0.000");
	}
}
