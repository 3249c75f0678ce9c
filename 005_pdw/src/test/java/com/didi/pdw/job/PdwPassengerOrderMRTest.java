/*
 * Tests the passenger-order pipeline step by step. MR1 and MR2 split orders by whether the
 * passenger registered on DAY. MR3 and MR31 count calls and successes per area. MR4 folds calls
 * that are close in time and place into demands. MR5 adds yesterday's history, and MR6 adds a
 * total row. The helper methods chain the jobs because each job reads the output folders of the
 * jobs before it.
 */
package com.didi.pdw.job;

import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import com.didi.pdw.PdwJobTest;

public class PdwPassengerOrderMRTest extends PdwJobTest {

	private static final String[] ARGS = { DAY };
	private static final String P = "0||2016-05-01||";
	// Passenger 1 registered on DAY: a failed call, then a successful one 5 minutes later and
	// about 90 m away.
	private static final String O1 = order(1, 1, 0, 5, "39.0", "116.0", 1, "10:00", 1);
	private static final String O2 = order(2, 1, 5, 1, "39.0", "116.001", 2, "10:05", 1);
	// Passenger 2: a failed call, then a successful one 5 minutes later and 11 km away.
	private static final String O3 = order(3, 2, 0, 6, "39.0", "116.0", 1, "11:00", 1);
	private static final String O4 = order(4, 2, 6, 2, "39.1", "116.0", 3, "11:05", 1);
	// Passenger 3: two successful calls 30 minutes apart in area 2.
	private static final String O6 = order(6, 3, 7, 4, "30.0", "120.0", 1, "12:00", 2);
	private static final String O7 = order(7, 3, 8, 3, "30.0", "120.0", 1, "12:30", 2);
	private static final String AREA1 = "1||0||1||1||1||1||1.00||1||2||1||0.50||3||2||0.67||13||9||0.00";
	private static final String AREA2 = "2||0||0||0||0||0||0.00||2||2||2||1.00||2||2||1.00||2||2||0.00";

	private static String order(int oid, int pid, int driver, int status, String lat, String lng, int calls,
			String time, int area) {
		// Longitude goes in field 6 before latitude in field 7, although the arguments list lat
		// first. Field 14 holds the call count and field 18 the time on 2016-05-01.
		return line(38, 0, oid, 1, pid, 3, driver, 4, status, 6, lng, 7, lat, 14, calls, 18, "2016-05-01 " + time
				+ ":00", 32, area);
	}

	@Before
	public void input() throws Exception {
		// Order 5 is dropped for office id 100.
		write("PdwPassengerOrderMR.input", DAY, O1, O2, O3, O4, line(38, 0, 5, 1, 2, 4, 1, 31, 100, 32, 1), O6, O7);
		// Passenger 1 registered on DAY and passengers 2 and 3 earlier, which sends O1 and O2 to
		// MR1 and the other orders to MR2.
		write("PdwPassengerOrderMR.input1", DAY, line(24, 0, 1, 8, "2016-05-01 08:00:00"),
				line(24, 0, 2, 8, "2016-04-01 09:00:00"), line(24, 0, 3, 8, "2016-03-01 09:00:00"));
		// Yesterday's final rows: area 1 and the total.
		write("PdwPassengerOrderMR.output6", "2016/04/30", line(19, 0, 0, 1, "2016-04-30", 2, 1, 3, 0, 16, 10, 17, 7),
				line(19, 0, 0, 1, "2016-04-30", 2, 10000, 3, 0, 16, 99, 17, 99));
	}

	private static void joinPassengers() throws Exception {
		PdwPassengerOrderMR1.main(ARGS);
		PdwPassengerOrderMR2.main(ARGS);
	}

	private static void countCalls() throws Exception {
		PdwPassengerOrderMR3.main(ARGS);
		PdwPassengerOrderMR31.main(ARGS);
	}

	private static void summarizeAreas() throws Exception {
		joinPassengers();
		countCalls();
		PdwPassengerOrderMR4.main(ARGS);
		PdwPassengerOrderMR5.main(ARGS);
	}

	@Test
	public void keepsOrdersOfPassengersRegisteredThatDay() throws Exception {
		PdwPassengerOrderMR1.main(ARGS);

		assertRows("PdwPassengerOrderMR.output1", O1, O2);
	}

	@Test
	public void keepsOrdersOfEarlierPassengers() throws Exception {
		PdwPassengerOrderMR2.main(ARGS);

		// Order 5 belongs to passenger 2 but is missing because of its office id.
		assertRows("PdwPassengerOrderMR.output2", O3, O4, O6, O7);
	}

	@Test
	public void sumsCallsAndSuccessesPerArea() throws Exception {
		joinPassengers();
		PdwPassengerOrderMR3.main(ARGS);

		// In area 1, new passengers made 1 + 2 calls with O2 the one success. Earlier passengers
		// made 1 + 3 calls in area 1 and 1 + 1 in area 2.
		assertRows("PdwPassengerOrderMR.outputa", "1||3||1");
		assertRows("PdwPassengerOrderMR.outputb", "1||4||1", "2||2||2");
	}

	@Test
	public void joinsNewAndEarlierPassengerCalls() throws Exception {
		joinPassengers();
		countCalls();

		// Area 2 has no new passengers, so its two new-passenger fields are empty rather than 0.
		assertRows("PdwPassengerOrderMR.output3", "1||3||1||1", "2||||||2");
	}

	@Test
	public void countsCallsCloseInTimeAndPlaceAsOneDemand() throws Exception {
		joinPassengers();
		PdwPassengerOrderMR4.main(ARGS);

		// O1 and O2, 5 minutes and about 90 m apart, are expected to fold into one demand. O3 and
		// O4, 11 km apart, stay separate.
		assertRows("PdwPassengerOrderMR.output4", "1||1||1||1||0");
		assertRows("PdwPassengerOrderMR.output5", "1||2||1||2||1", "2||2||2||2||2");
	}

	@Test
	public void addsYesterdaysHistoryPerArea() throws Exception {
		summarizeAreas();

		// Each area row here ends with an extra 0 field that the MR6 rows below do not carry.
		assertRows("PdwPassengerOrderMR.output7", P + AREA1 + "||0", P + AREA2 + "||0");
	}

	@Test
	public void addsTheTotalRow() throws Exception {
		summarizeAreas();
		PdwPassengerOrderMR6.main(ARGS);

		// The total adds the areas field by field, for example 1 + 2 = 3 and 2 + 2 = 4, which
		// gives 3/4 = 0.75. Likewise 3 + 2 = 5 and 2 + 2 = 4 give 4/5 = 0.80, and 13 + 2 = 15 and
		// 9 + 2 = 11.
		assertRows("PdwPassengerOrderMR.output8", P + AREA1, P + AREA2,
				P + "10000||0||1||1||1||1||1.00||3||4||3||0.75||5||4||0.80||15||11||0.00");
	}

	@Test
	public void failsWhenAJobFails() throws Exception {
		writeDamaged("PdwPassengerOrderMR.input", DAY);
		assertThrows(IOException.class, () -> PdwPassengerOrderMR1.main(ARGS));
		assertThrows(IOException.class, () -> PdwPassengerOrderMR2.main(ARGS));

		// Of the two jobs of MR4, the second fails.
		write("PdwPassengerOrderMR.output1", DAY);
		// An empty output1 lets the first job of MR4 read normally, so the exception can only come
		// from the damaged output2.
		writeDamaged("PdwPassengerOrderMR.output2", DAY);
		assertThrows(IOException.class, () -> PdwPassengerOrderMR4.main(ARGS));
	}
}
