/*
 * Exposes a maximum, a minimum and their difference; Average implements it.
 */
package benchmark.math;

public interface Range {
	public double getMax();
	public double getMin();
	public double getRange();
}
