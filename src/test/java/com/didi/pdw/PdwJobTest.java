package com.didi.pdw;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.junit.Before;

/**
 * Base of the job tests, shared by every module: the tests run in target/run, read their paths
 * from the module's own configuration.xml and start each job through its main.
 */
public abstract class PdwJobTest {

	protected static final String DAY = "2016/05/01";
	protected final Configuration conf = new Configuration(false);

	@Before
	public void clean() {
		conf.addResource("configuration.xml");
		FileUtil.fullyDelete(new File("pdw"));
	}

	/** A line of n "||"-separated fields: each index in pairs is followed by its value, the rest are empty. */
	protected static String line(int n, Object... pairs) {
		String[] fields = new String[n];
		Arrays.fill(fields, "");
		for (int i = 0; i < pairs.length; i += 2) {
			fields[(Integer) pairs[i]] = String.valueOf(pairs[i + 1]);
		}
		return String.join("||", fields);
	}

	/** Writes the lines into the folder of the configured path with the date appended. */
	protected void write(String key, String date, String... lines) throws IOException {
		File dir = new File(conf.get(key) + date);
		dir.mkdirs();
		Files.write(new File(dir, "data").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/** Asserts the lines of every output file of the configured path for DAY, in any order. */
	protected void assertRows(String key, String... rows) throws IOException {
		List<String> actual = new ArrayList<String>();
		for (File f : new File(conf.get(key) + DAY).listFiles()) {
			if (!f.getName().startsWith("_") && !f.getName().startsWith(".")) {
				actual.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			}
		}
		List<String> expected = new ArrayList<String>(Arrays.asList(rows));
		Collections.sort(expected);
		Collections.sort(actual);
		assertEquals(expected, actual);
	}
}
