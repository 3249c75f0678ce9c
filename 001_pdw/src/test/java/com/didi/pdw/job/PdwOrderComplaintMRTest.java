/*
 * Tests the three order-complaint jobs for DAY. The first counts complaints per area and platform
 * from input1 and the daily counts. The second keeps complaints of orders with status 1 to 3. The
 * third writes the first job's rows with one more rate column. The @Before method writes all three
 * inputs for each test. The third test runs the jobs in order because each later job reads the
 * earlier outputs.
 */
package com.didi.pdw.job;

import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import com.didi.pdw.PdwJobTest;

public class PdwOrderComplaintMRTest extends PdwJobTest {

	/**
	 * Every expected summary row starts with a leading 0 and DAY written with dashes.
	 */
	private static final String P = "0||2016-05-01||";

	private static String complaint(int oid, int orderType, int ptype, int dtype, int checked, int channel) {
		// Builds a 26-field line with oid in field 1, order type in 2, ptype in 9, dtype in 15,
		// checked in 17 and channel in 23. Unlisted fields stay empty because line() fills them
		// with "".
		return line(26, 1, oid, 2, orderType, 9, ptype, 15, dtype, 17, checked, 23, channel, 24, 1);
	}

	@Before
	public void input() throws Exception {
		// Channel 101 is platform 1 and 48 platform 4; oid 14 carries no complaint type, oid 16 no
		// order. The short line is skipped.
		write("pdwordercomplaint.input1", DAY, complaint(11, 0, 1, 0, 1, 101), complaint(12, 0, 1, 2, 0, 101),
				complaint(13, 1, 0, 1, 1, 48), complaint(14, 0, 0, 0, 0, 101), complaint(16, 0, 2, 0, 1, 48),
				"17||0||short");
		// Daily counts of area 1, platforms 1, 4 and all: orders at 4, successes at 6.
		write("pdwordercomplaint.input", DAY, line(10, 2, 1, 3, 1, 4, 100, 6, 50), line(10, 2, 1, 3, 4, 4, 50, 6, 25),
				line(10, 2, 1, 3, 0, 4, 200, 6, 100));
		// Order 12 has a status outside 1-3, order 15 no complaint.
		write("pdwordercomplaint.input2", DAY, line(38, 0, 11, 4, 1), line(38, 0, 12, 4, 5),
				line(38, 0, 13, 4, 3), line(38, 0, 14, 4, 2), line(38, 0, 15, 4, 1));
	}

	@Test
	public void countsComplaintsPerAreaAndPlatform() throws Exception {
		PdwOrderComplaintMR.main(new String[] { DAY });

		// The rate is complaints over daily orders: platform 1 has 2/100 = 0.020, platform 4 has
		// 2/50 = 0.040, and the all-platform row has 4/200 = 0.020.
		assertRows("pdwordercomplaint.output1", P + "1||1||2||0.020||2||2||1||1||0||1||0.500",
				P + "1||4||2||0.040||1||1||0||0||1||0||1.000", P + "1||0||4||0.020||3||3||1||1||1||1||0.750",
				P + "10000||1||2||0.000||2||2||1||1||0||1||0.500",
				P + "10000||4||2||0.000||1||1||0||0||1||0||1.000",
				P + "10000||0||4||0.000||3||3||1||1||1||1||0.750");
	}

	@Test
	public void keepsComplaintsOfOrdersWithStatusOneToThree() throws Exception {
		PdwOrderComplaintMR1.main(new String[] { DAY });

		// Only orders 11 and 13 remain. Order 12's status 5 is out of range, 14 has no complaint
		// type, 15 no complaint and 16 no order row.
		assertRows("pdwordercomplaint.output2", "1||1||11", "1||4||13");
	}

	@Test
	public void addsComplaintRateOfSuccessfulOrders() throws Exception {
		// Without a date argument every job takes the module's date setting.
		configure("pdwordercomplaint.custom", DAY);
		// MR1 and MR2 must run before MR2 reads their outputs.
		PdwOrderComplaintMR.main(new String[0]);
		PdwOrderComplaintMR1.main(new String[0]);
		PdwOrderComplaintMR2.main(new String[0]);

		// The new last column divides the complaints that MR1 kept by the successes in field 6:
		// platform 1 gives 1/50 = 0.020, platform 4 gives 1/25 = 0.040, and all platforms give
		// 2/100 = 0.020.
		assertRows("pdwordercomplaint.output", P + "1||1||2||0.020||2||2||1||1||0||1||0.500||0.020",
				P + "1||4||2||0.040||1||1||0||0||1||0||1.000||0.040",
				P + "1||0||4||0.020||3||3||1||1||1||1||0.750||0.020",
				P + "10000||1||2||0.000||2||2||1||1||0||1||0.500||0.000",
				P + "10000||4||2||0.000||1||1||0||0||1||0||1.000||0.000",
				P + "10000||0||4||0.000||3||3||1||1||1||1||0.750||0.000");
	}

	@Test
	public void failsWhenAJobFails() throws Exception {
		// Only input1 is damaged, yet the test expects both jobs to report the unreadable gzip as
		// an IOException.
		writeDamaged("pdwordercomplaint.input1", DAY);

		assertThrows(IOException.class, () -> PdwOrderComplaintMR.main(new String[] { DAY }));
		assertThrows(IOException.class, () -> PdwOrderComplaintMR1.main(new String[] { DAY }));
	}
}
