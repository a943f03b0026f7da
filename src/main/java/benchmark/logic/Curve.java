package benchmark.logic;

import java.util.List;

/**
 * The load curve: the shape of the load, one value a line, scaled so that its largest value gives
 * the peak number of requests a second. Each value holds for seconds_between_loads seconds.
 */
public class Curve {

	private final double[] values;
	private double max;
	private final long peak;
	private final int seconds_between_loads;
	private int position = -1;

	public Curve(List<String> lines, long peak, int seconds_between_loads) {
		values = new double[lines.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Double.parseDouble(lines.get(i));
			max = Math.max(max, values[i]);
		}
		this.peak = peak;
		this.seconds_between_loads = seconds_between_loads;
	}

	/**
	 * Steps to the next value, after the last one back to the first, and gives its load.
	 */
	public long getNextLoad() {
		position = (position + 1) % values.length;
		return Math.round(getNormalizedLoad());
	}

	public double getNormalizedLoad() {
		return values[position] / max * peak;
	}

	public double getCurrentLoad() {
		return values[position];
	}

	public int getSecondsBetweenLoads() {
		return seconds_between_loads;
	}
}
