package benchmark.logic;

/**
 * Sums of the per-second loads since the start, which CounterThread.writeLog divides by the
 * seconds since time.
 */
public class Statistics {
	public long load_response, load_current, load_marked, squid_hits;
	public long time = System.currentTimeMillis();
}
