/*
 * Parses the command line into a RunTest. Its public fields then carry the settings, the curve,
 * the trace and the log names to CounterThread and GnuPlot. main checks that the required options
 * are present, reads the curve file and both trace files with readLines, builds the Curve and the
 * Trace, and hands the filled RunTest to a new CounterThread. Any failure before that point prints
 * a message and returns without starting a run.
 */
package benchmark.main;

import benchmark.logic.Curve;
import benchmark.logic.Trace;
import benchmark.thread.CounterThread;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The start: reads the options, the load curve and the traces, and runs the load test.
 */
public class RunTest {

	static final String USAGE = "Usage: java -jar benchmark-1.0.jar -u URL -c CURVE_FILE -l PEAK -H HIGH_TRACE -L LOW_TRACE [options]\n"
			+ "  -u URL        system under test, scheme and host only, e.g. http://127.0.0.1\n"
			+ "  -p PORT       its port (80)\n"
			+ "  -t SECONDS    length of the test (60)\n"
			+ "  -o MS         timeout of a request in milliseconds (2000)\n"
			+ "  -c FILE       load curve, one number a line\n"
			+ "  -l PEAK       requests a second at the curve's largest value\n"
			+ "  -b SECONDS    seconds each curve value holds (1)\n"
			+ "  -H FILE       high trace, one page path a line\n"
			+ "  -L FILE       low trace, one page path a line\n"
			+ "  -s PERCENT    share of requests from the high trace (50)\n"
			+ "  -m HOST[:PORT] memcached server to poll for hit ratios\n"
			+ "  -r            one request a thread, 5 ms apart\n"
			+ "  -k            catch up: requests missed in one second are added to the next";

	public String sut, mem;
	public int port = 80, timeout = 2000, time = 60;
	public boolean userdg, catchup;
	public long highload;
	public Curve curve;
	public Trace trace;
	public String response = "response.log", loadlog = "load.log", success = "success.log", error = "error.log",
			dispersion_high_mean = "dispersion_high_mean.log", dispersion_high = "dispersion_high.log",
			dispersion_low_mean = "dispersion_low_mean.log", dispersion_low = "dispersion_low.log";

	public static void main(String[] args) {
		RunTest tester = new RunTest();
		String curve_file = null, high_file = null, low_file = null;
		// -1 marks that -l was not given; the check below rejects it and any other negative peak,
		// but -l 0 passes.
		long peak = -1;
		int seconds = 1, share = 50;
		boolean parsed = true;
		try {
			// Each option that takes a value reads args[++i]. A missing value at the end throws
			// ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException; both,
			// like an unknown option, reach the catch. An option given twice keeps its last value.
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
					case "-u": tester.sut = args[++i]; break;
					case "-p": tester.port = Integer.parseInt(args[++i]); break;
					case "-t": tester.time = Integer.parseInt(args[++i]); break;
					case "-o": tester.timeout = Integer.parseInt(args[++i]); break;
					case "-c": curve_file = args[++i]; break;
					case "-l": peak = Long.parseLong(args[++i]); break;
					case "-b": seconds = Integer.parseInt(args[++i]); break;
					case "-H": high_file = args[++i]; break;
					case "-L": low_file = args[++i]; break;
					case "-s": share = Integer.parseInt(args[++i]); break;
					case "-m": tester.mem = args[++i]; break;
					case "-r": tester.userdg = true; break;
					case "-k": tester.catchup = true; break;
					default: throw new IllegalArgumentException(args[i]);
				}
			}
		} catch (RuntimeException e) {
			parsed = false;
		}
		// seconds must be at least 1 because it is how long each curve value holds.
		if (!parsed || tester.sut == null || curve_file == null || peak < 0 || seconds < 1
				|| high_file == null || low_file == null) {
			System.err.println(USAGE);
			return;
		}
		// All three files are read before the check, so each unreadable one prints its own line.
		List<String> curve = readLines(curve_file), high = readLines(high_file), low = readLines(low_file);
		if (curve == null || high == null || low == null) {
			return;
		}
		try {
			// Curve parses every line with Double.parseDouble, so a single non-numeric line
			// rejects the whole file.
			tester.curve = new Curve(curve, peak, seconds);
		} catch (NumberFormatException e) {
			System.err.println("Not a load curve: " + curve_file);
			return;
		}
		tester.trace = new Trace(high, low, share);
		new CounterThread(tester);
	}

	/**
	 * @return the file's lines that are not blank, trimmed, or null after printing the file's
	 * name when it can't be read or has none
	 */
	static List<String> readLines(String file) {
		try {
			// Each line is trimmed and blank lines are dropped: " 3 ", "", "5" gives ["3", "5"]. A
			// file with only blanks therefore gets the same message as one that can't be read.
			List<String> lines = Files.readAllLines(Paths.get(file)).stream().map(String::trim)
					.filter(line -> !line.isEmpty()).collect(Collectors.toList());
			if (!lines.isEmpty()) {
				return lines;
			}
		} catch (IOException e) {
		}
		System.err.println("Cannot read " + file);
		return null;
	}
}
