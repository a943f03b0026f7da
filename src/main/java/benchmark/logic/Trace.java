package benchmark.logic;

import benchmark.math.Dispersion;

import java.util.List;
import java.util.Random;

/**
 * The page paths to request: a high and a low trace, each taken in file order and started again
 * after its last path. share percent of the requests come from the high trace.
 */
public class Trace {

	private final List<String> high, low;
	private final int share;
	private long highcount, lowcount;
	private final Random random = new Random();

	public Trace(List<String> high, List<String> low, int share) {
		this.high = high;
		this.low = low;
		this.share = share;
	}

	/**
	 * Draws r in [0,100): from 100-share up it takes the high trace and adds r to high, below it
	 * the low trace and adds r to low.
	 * @return the path and its type, "high" or "low"
	 */
	public String[] getNextTrace(Dispersion low_dispersion, Dispersion high_dispersion) {
		double r = random.nextDouble() * 100;
		if (r >= 100 - share) {
			high_dispersion.add(r);
			return new String[]{high.get((int) (highcount++ % high.size())), "high"};
		}
		low_dispersion.add(r);
		return new String[]{low.get((int) (lowcount++ % low.size())), "low"};
	}

	public long getHighcount() {
		return highcount;
	}

	public long getLowcount() {
		return lowcount;
	}

	public long getSum() {
		return highcount + lowcount;
	}
}
