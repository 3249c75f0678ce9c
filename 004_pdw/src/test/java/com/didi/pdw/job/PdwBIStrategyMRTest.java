/*
 * Tests the five strategy jobs. MR1, MR2 and MR3 each join strive lines from input with broadcast
 * lines from input1 on a different broadcast strategy, and write area||platform||metric lines. MR4
 * merges the three outputs and keeps duplicates. MR5 counts them per platform, with the area list
 * in input2 adding zero rows. merge() runs the first four jobs in the order that MR5 needs.
 */
package com.didi.pdw.job;

import org.junit.Before;
import org.junit.Test;

import com.didi.pdw.PdwJobTest;

public class PdwBIStrategyMRTest extends PdwJobTest {

	private static final String NORMAL_REAL = "1||1||normal_real_order_strive_num";
	private static final String NORMAL_PRE = "1||1||normal_pre_order_strive_num";
	private static final String B_PRE = "1||1||b_ride_pre_order_strive_num";
	private static final String A_REAL = "1||4||a_ride_real_order_strive_num";
	private static final String A_PRE = "1||4||a_ride_pre_order_strive_num";

	private static String strive(int channel, int oid, int did, int type) {
		// A 7-field strive line with channel in field 2, area 1 in 3, oid in 4, did in 5 and order
		// type in 6.
		return line(7, 2, channel, 3, 1, 4, oid, 5, did, 6, type);
	}

	private static String broadcast(int channel, int oid, int did, int strategy, int type) {
		// A 9-field broadcast line with the broadcast strategy in field 7 and the order type in 8.
		return line(9, 2, channel, 3, 1, 4, oid, 5, did, 7, strategy, 8, type);
	}

	@Before
	public void input() throws Exception {
		// Channel 101 is platform 1, 48 platform 4; order 10 was never broadcast.
		write("PdwBIStrategy.input", DAY, strive(101, 1, 7, 0), strive(101, 2, 7, 1), strive(101, 3, 8, 1),
				strive(48, 4, 9, 0), strive(48, 5, 9, 1), strive(101, 10, 7, 0), strive(101, 11, 7, 0));
		write("PdwBIStrategy.input1", DAY, broadcast(101, 1, 7, 0, 0), broadcast(101, 2, 7, 0, 1),
				broadcast(101, 3, 8, 1, 1), broadcast(48, 4, 9, 2, 0), broadcast(48, 5, 9, 2, 1),
				broadcast(101, 6, 8, 0, 0), broadcast(101, 7, 8, 1, 0), broadcast(101, 11, 7, 0, 0));
		// The blank line at the end of the list is skipped.
		write("PdwBIStrategy.input2", "", "1||1", "2||1", "");
	}

	private static void merge() throws Exception {
		PdwBIStrategyMR1.main(new String[] { DAY });
		PdwBIStrategyMR2.main(new String[] { DAY });
		PdwBIStrategyMR3.main(new String[] { DAY });
		PdwBIStrategyMR4.main(new String[] { DAY });
	}

	@Test
	public void joinsStrivesWithNormalBroadcasts() throws Exception {
		PdwBIStrategyMR1.main(new String[] { DAY });

		// Orders 1 and 11 (type 0) and order 2 (type 1) meet strategy-0 broadcasts, which gives
		// two real lines and one pre line. Order 10 has no broadcast, and order 3's broadcast uses
		// strategy 1.
		assertRows("PdwBIStrategy.output", NORMAL_REAL, NORMAL_REAL, NORMAL_PRE);
	}

	@Test
	public void joinsPreOrderStrivesWithStrategyOneBroadcasts() throws Exception {
		PdwBIStrategyMR2.main(new String[] { DAY });

		// Order 3 is the only strive of type 1 whose broadcast has strategy 1. Order 7's
		// strategy-1 broadcast has no strive.
		assertRows("PdwBIStrategy.output1", B_PRE);
	}

	@Test
	public void joinsStrivesWithStrategyTwoBroadcasts() throws Exception {
		PdwBIStrategyMR3.main(new String[] { DAY });

		// Orders 4 and 5 on channel 48 meet strategy-2 broadcasts, so both lines carry platform 4.
		assertRows("PdwBIStrategy.output2", A_REAL, A_PRE);
	}

	@Test
	public void mergesTheThreeStrategiesKeepingEveryLine() throws Exception {
		merge();

		// Both NORMAL_REAL lines survive the merge because PdwBIStrategyReduce4 writes one line
		// per value.
		assertRows("PdwBIStrategy.output3", NORMAL_REAL, NORMAL_REAL, NORMAL_PRE, B_PRE, A_REAL, A_PRE);
	}

	@Test
	public void countsStrivesUnderTheirOwnPlatform() throws Exception {
		merge();
		PdwBIStrategyMR5.main(new String[] { DAY });

		String p = "0||2016-05-01||";
		String one = "2||3||2||0.667||0||0||0.000||0||0.000||1||1||1.000||0||0||0.000||0||0.000||1||1||1.000||1||0.500";
		String four = "1||0||0||0.000||1||1||1.000||1||1.000||0||0||0.000||1||1||1.000||1||1.000||0||0||0.000||0||0.000";
		String all = "3||3||2||0.667||1||1||1.000||1||0.333||1||1||1.000||1||1||1.000||1||0.333||1||1||1.000||1||0.333";
		// Area 2 appears only in the area list, so it gets a zero row under platform 1.
		assertRows("PdwBIStrategy.output4", p + "1||1||" + one, p + "10000||1||" + one, p + "1||4||" + four,
				p + "10000||4||" + four, p + "1||0||" + all, p + "10000||0||" + all,
				p + "2||1||0||0||0||0.000||0||0||0.000||0||0.000||0||0||0.000||0||0||0.000||0||0.000||0||0||0.000||0||0.000");
	}
}
