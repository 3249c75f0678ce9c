package com.didi.pdw;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.junit.After;
import org.junit.Before;

/**
 * Base of the job tests, shared by every module: the tests run in target/run, read their paths
 * from the module's own configuration.xml and start each job through its main.
 */
public abstract class PdwJobTest {

	protected static final String DAY = "2016/05/01";
	protected final Configuration conf = new Configuration(false);
	private final ClassLoader loader = Thread.currentThread().getContextClassLoader();

	@Before
	public void clean() {
		conf.addResource("configuration.xml");
		FileUtil.fullyDelete(new File("pdw"));
	}

	@After
	public void restore() {
		Thread.currentThread().setContextClassLoader(loader);
	}

	/** Jobs started from now on read a copy of configuration.xml that sets the key to the value. */
	protected void configure(String key, String value) throws IOException {
		Configuration c = new Configuration(conf);
		c.set(key, value);
		File file = new File("configured.xml");
		try (OutputStream out = new FileOutputStream(file)) {
			c.writeXml(out);
		}
		final URL url = file.toURI().toURL();
		Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
			@Override
			public URL getResource(String name) {
				return name.equals("configuration.xml") ? url : super.getResource(name);
			}
		});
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

	/** Writes a file that is named as gzip but is not one, so the task that reads it fails. */
	protected void writeDamaged(String key, String date) throws IOException {
		File dir = new File(conf.get(key) + date);
		dir.mkdirs();
		Files.write(new File(dir, "data.gz").toPath(), "1||1".getBytes(StandardCharsets.UTF_8));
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
