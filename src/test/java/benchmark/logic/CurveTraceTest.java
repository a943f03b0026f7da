/*
 * Checks that Curve scales its values to the peak and starts again after the last one. Also checks
 * that Trace splits requests between its high and low paths by share.
 */
package benchmark.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import benchmark.math.Dispersion;

import java.util.List;

import org.junit.Test;

public class CurveTraceTest {

	@Test
	public void curveIsScaledToThePeakAndStartsAgainAfterTheLastValue() {
		// The largest value is 4 and the peak 20, so 1, 2 and 4 give 1/4*20 = 5, 10 and 20.
		Curve curve = new Curve(List.of("1", "2", "4"), 20, 3);
		assertEquals(5, curve.getNextLoad());
		assertEquals(10, curve.getNextLoad());
		assertEquals(20, curve.getNextLoad());
		assertEquals(4.0, curve.getCurrentLoad(), 0);
		// After the third value the position wraps back to the first.
		assertEquals(5, curve.getNextLoad());
		assertEquals(5.0, curve.getNormalizedLoad(), 0);
	}

	@Test
	public void traceSplitsByShareAndCountsEachSide() {
		Dispersion low = new Dispersion(0.5, 2), high = new Dispersion(0.5, 2);
		// With share 0 the high test r >= 100 never holds, because r < 100, so every request is
		// low and /l1, /l2 repeat in order.
		Trace onlyLow = new Trace(List.of("/h"), List.of("/l1", "/l2"), 0);
		assertArrayEquals(new String[]{"/l1", "low"}, onlyLow.getNextTrace(low, high));
		assertArrayEquals(new String[]{"/l2", "low"}, onlyLow.getNextTrace(low, high));
		assertArrayEquals(new String[]{"/l1", "low"}, onlyLow.getNextTrace(low, high));
		assertEquals(3, low.size());
		assertEquals(0, high.size());
		// With share 100 the test is r >= 0, which every draw meets.
		Trace onlyHigh = new Trace(List.of("/h"), List.of("/l1"), 100);
		for (int i = 0; i < 100; i++) {
			assertEquals("high", onlyHigh.getNextTrace(low, high)[1]);
		}
		assertEquals(100, high.size());
		Trace half = new Trace(List.of("/h"), List.of("/l"), 50);
		Dispersion low_half = new Dispersion(0.5, 2), high_half = new Dispersion(0.5, 2);
		for (int i = 0; i < 1000; i++) {
			half.getNextTrace(low_half, high_half);
		}
		assertEquals(1000, half.getSum());
		assertEquals(half.getHighcount(), high_half.size());
		// Random, so about half within a tolerance of 100.
		assertEquals(500, half.getLowcount(), 100);
		// Values added on each side come from their half of [0,100): high from 50 up, low below
		// 50.
		assertTrue(high_half.getMin() >= 50 && low_half.getMax() < 50);
	}
}
