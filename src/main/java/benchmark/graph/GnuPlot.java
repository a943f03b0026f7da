/*
 * Writes a gnuplot script that plots the response log's target load against its successes, the
 * success log's response times, and the low and high dispersion logs. It then runs gnuplot on the
 * script and waits for it to finish. The log names come from the RunTest fields, so gnuplot reads
 * them, and writes the images, relative to the working directory. A gnuplot that fails or can't be
 * started only prints a line to standard error.
 */
package benchmark.graph;

import benchmark.io.LogWriter;
import benchmark.main.RunTest;

import java.io.File;

/**
 * Draws the run's graphs: writes graphs.gnuplot beside the logs and runs gnuplot on it, which
 * makes load.png, response_time.png and dispersion.png.
 */
public class GnuPlot {

	public static final String SCRIPT = "graphs.gnuplot";

	public GnuPlot(RunTest tester) {
		LogWriter script = new LogWriter(SCRIPT);
		// The dispersion plot comes last because it changes xlabel, and set commands carry over to
		// every later plot; '' reuses the previous file, and every ::1 skips the success log's
		// first point.
		script.writeToFile("set terminal png size 800,600\nset xlabel 'time (s)'\n"
				+ "set output 'load.png'\nset ylabel 'requests a second'\n"
				+ "plot '" + tester.response + "' using 1:3 with lines title 'target load', '' using 1:4 with lines title 'successes'\n"
				+ "set output 'response_time.png'\nset ylabel 'response time (ms)'\n"
				+ "plot '" + tester.success + "' every ::1 using 1:2 with points title 'response time'\n"
				+ "set output 'dispersion.png'\nset xlabel 'bucket'\nset ylabel 'count'\n"
				+ "plot '" + tester.dispersion_low + "' using 1:2 with boxes title 'low', '"
				+ tester.dispersion_high + "' using 1:2 with boxes title 'high'");
		// PrintWriter buffers, so the script must be closed and flushed before gnuplot reads it,
		// or gnuplot may see a cut-off file.
		script.closeFile();
		String path = new File(SCRIPT).getAbsolutePath();
		try {
			// Output is merged and discarded so gnuplot can't block on a full pipe; waitFor blocks
			// until it exits.
			Process gnuplot = new ProcessBuilder("gnuplot", SCRIPT).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (gnuplot.waitFor() != 0) {
				System.err.println("gnuplot failed on " + path);
			}
		} catch (Exception e) {
			// Catches both the IOException when gnuplot is not on the path and the
			// InterruptedException from waitFor.
			System.err.println("gnuplot could not be run on " + path + ": " + e.getMessage());
		}
	}
}
