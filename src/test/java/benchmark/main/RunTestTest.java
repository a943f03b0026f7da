/*
 * Runs RunTest.main end to end with its output captured, then inspects the logs and images it
 * leaves in the working directory. One run checks the logs, the summary and the graphs. Another
 * checks the -k catch-up. A third checks that bad arguments print the usage and start nothing.
 */
package benchmark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Runs against stubs/start's stand-in wiki on 127.0.0.1:18080 and its memcached on 11211.
 */
public class RunTestTest {

	/**
	 * Prefix of the example curve and trace files, under the directory named by the basedir system
	 * property.
	 */
	static final String EXAMPLE = System.getProperty("basedir") + "/example/";

	/**
	 * Both standard streams go into one buffer so that messages to either can be matched. The
	 * finally block restores them even when main throws, so later tests still print normally.
	 */
	static String run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			RunTest.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Paths.get(file));
	}

	@Test
	public void loadTestRunWritesLogsSummaryAndGraphs() throws Exception {
		String printed = run("-u", "http://127.0.0.1", "-p", "18080", "-t", "3", "-o", "500", "-c", EXAMPLE + "curve.txt",
				"-l", "20", "-H", EXAMPLE + "high.txt", "-L", EXAMPLE + "low.txt", "-m", "127.0.0.1:11211");
		assertTrue(printed, printed.contains("Successful requests"));
		// (?s) lets .* span lines, and [1-9]\d* requires at least one get counted by memcached.
		assertTrue(printed, printed.matches("(?s).*Hit ratio \\(hits/total\\): \\d+/[1-9]\\d*.*"));
		List<String> success = lines("success.log");
		assertTrue(success.stream().anyMatch(line -> line.contains("-200-") && line.contains(" high ")));
		assertTrue(success.stream().anyMatch(line -> line.contains("-200-") && line.contains(" low ")));
		assertTrue(lines("error.log").stream().anyMatch(line -> line.contains("-404-") && line.contains("No_such_page")));
		// The bounds leave a second of slack either way around -t 3.
		int seconds = lines("response.log").size();
		assertTrue("response lines: " + seconds, seconds >= 2 && seconds <= 4);
		assertTrue(lines("memcached.log").size() >= 2);
		for (String file : new String[]{"dispersion_low.log", "dispersion_high_mean.log", "graphs.gnuplot", "load.png",
				"response_time.png", "dispersion.png"}) {
			assertTrue(file, new File(file).length() > 0);
		}
	}

	@Test
	public void catchUpAddsTheMissedRequestsToTheNextSecond() throws Exception {
		// 2000 a second can't be sent 5 ms apart; with -k the shortfall goes out in the second
		// second, whose own target is 20.
		Files.write(Paths.get("catchup_curve.txt"), List.of("100", "1", "1"));
		run("-u", "http://127.0.0.1", "-p", "18080", "-t", "2", "-o", "500", "-c", "catchup_curve.txt", "-l", "2000",
				"-H", EXAMPLE + "high.txt", "-L", EXAMPLE + "low.txt", "-r", "-k");
		// Tab-separated fields: index 2 is the second's target and index 1 what was sent; more
		// than 40 sent against a target of 20 shows the carried-over shortfall.
		String[] second = lines("response.log").get(1).split("\t");
		assertEquals("20", second[2]);
		assertTrue("sent " + second[1], Long.parseLong(second[1]) > 40);
		// a load that is met each second carries nothing over
		Files.write(Paths.get("catchup_curve.txt"), List.of("1"));
		run("-u", "http://127.0.0.1", "-p", "18080", "-t", "3", "-c", "catchup_curve.txt", "-l", "5",
				"-H", EXAMPLE + "high.txt", "-L", EXAMPLE + "low.txt", "-k");
		for (String line : lines("response.log")) {
			assertTrue(line, Long.parseLong(line.split("\t")[1]) < 10);
		}
	}

	@Test
	public void badArgumentsPrintUsageAndRunNothing() {
		// -u is missing.
		assertTrue(run(withFiles("-l", "5")).startsWith("Usage"));
		// x is not a long.
		assertTrue(run(withFiles("-u", "http://127.0.0.1", "-l", "x")).startsWith("Usage"));
		// -q is unknown.
		assertTrue(run(withFiles("-u", "http://127.0.0.1", "-l", "5", "-q")).startsWith("Usage"));
		// This -L comes after the example's and wins, so only that file fails; the output must be
		// exactly this one line, proving nothing else was printed or run.
		assertEquals("Cannot read no_such_trace\n", run(withFiles("-u", "http://127.0.0.1", "-l", "5", "-L", "no_such_trace")));
	}

	/**
	 * The example's curve and traces, then the options, where an option given later wins.
	 */
	static String[] withFiles(String... options) {
		// An ArrayList, because List.of returns an immutable list and addAll would throw on it.
		List<String> args = new ArrayList<>(List.of("-c", EXAMPLE + "curve.txt", "-H", EXAMPLE + "high.txt", "-L", EXAMPLE + "low.txt"));
		args.addAll(List.of(options));
		return args.toArray(new String[0]);
	}
}
