/*
 * Checks the statistics helpers with small hand-worked samples and the random deviate generators
 * with a large sample.
 */
package benchmark.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class MathTest {

	@Test
	public void averageAndCov() {
		Cov cov = new Cov();
		// The loop's assertion expects getCov2 to be 1 after each 3 is added.
		for (int i = 0; i < 5; i++) {
			cov.add(3);
			assertEquals(1, cov.getCov2(), 0);
			cov.add(1);
		}
		// Five 3s and five 1s: the mean is 2, the sum 20 and the range 3-1 = 2. Every deviation is
		// ±1, so the variance is 10/10 = 1, with n and not n-1 as the divisor. Then cov2 = 1/2² =
		// 0.25.
		assertEquals(2, cov.mean(), 0);
		assertEquals(20, cov.sum(), 0);
		assertEquals(1, cov.getMin(), 0);
		assertEquals(3, cov.getMax(), 0);
		assertEquals(2, cov.getRange(), 0);
		assertEquals(1, cov.getVariance(), 1e-9);
		assertEquals(0.25, cov.getCov2(), 1e-9);
		assertEquals(1, cov.getStdDev(), 1e-9);
	}

	@Test
	public void dispersionBucketsCastAndSavedResults() throws Exception {
		// The expected files put values in buckets ten wide: 3 in 0, both 13s in 10 and 23 in 20.
		// Counts are divided by the largest, 2, giving 0.5, 1 and 0.5.
		Dispersion dispersion = new Dispersion(5, 2);
		for (double value : new double[]{23, 3, 13, 13}) {
			dispersion.add(value);
		}
		assertEquals(10, dispersion.printAvg(), 0);
		assertTrue(dispersion.cast());
		dispersion.saveResults("dispersion_test_mean.log", "dispersion_test.log");
		assertEquals(List.of("10.000 1.000"), Files.readAllLines(Paths.get("dispersion_test_mean.log")));
		assertEquals(List.of("0.000 0.500", "10.000 1.000", "20.000 0.500"), Files.readAllLines(Paths.get("dispersion_test.log")));
		Dispersion empty_mean_bucket = new Dispersion(5, 2);
		empty_mean_bucket.add(3);
		empty_mean_bucket.add(23);
		// 3 and 23 have mean 13, whose bucket 10 holds no value, so cast is expected to fail.
		assertFalse(empty_mean_bucket.cast());
		Dispersion past_last_bucket = new Dispersion(5, 2);
		past_last_bucket.add(3);
		past_last_bucket.add(5000000); // bucket 500000, one past the last, is dropped
		assertTrue(past_last_bucket.cast());
	}

	@Test
	public void aggerateRunningAndBlockMeans() {
		Aggerate aggerate = new Aggerate();
		// An empty Aggerate reports -1 for min, max and avg.
		assertEquals(-1, aggerate.getMin());
		assertEquals(-1, aggerate.getMax());
		assertEquals(-1, aggerate.getAvg());
		aggerate.addValue(5);
		aggerate.addValue(3);
		aggerate.addValue(10);
		assertEquals(3, aggerate.getMin());
		assertEquals(10, aggerate.getMax());
		// (5+3+10)/3 = 6.
		assertEquals(6, aggerate.getMean());
		Aggerate blocks = new Aggerate();
		for (int i = 0; i < 10000; i++) {
			blocks.addValue(250);
		}
		assertEquals(250, blocks.getAvg());
		blocks.addValue(50);
		// 150 = (250+50)/2: getAvg averages a block mean of 250 for the first 10000 values with 50
		// for the one after, where the overall mean would be near 250.
		assertEquals(150, blocks.getAvg());
	}

	@Test
	public void standardDeviation() {
		StandardDeviation deviation = new StandardDeviation();
		deviation.addValue(2);
		// One value gives no sample deviation, so -1.
		assertEquals(-1, deviation.getSampleStdDev(), 0);
		deviation.addValue(4);
		// 2 and 4 have mean 3 and squared deviations summing to 2: sample √(2/1), population
		// √(2/2) = 1.
		assertEquals(Math.sqrt(2), deviation.getSampleStdDev(), 1e-9);
		assertEquals(1, deviation.getPopulationStdDev(), 1e-9);
		deviation.clearValues();
		assertEquals(-1, deviation.getPopulationStdDev(), 0);
	}

	@Test
	public void randomDeviatesHaveTheirMeanAndScv() {
		ExponentialRDG[] generators = {new ExponentialRDG(5), new LogNormalRDG(5, 0.5)};
		// LogNormalRDG is used through the ExponentialRDG type.
		for (ExponentialRDG generator : generators) {
			Cov sample = new Cov();
			for (int i = 0; i < 200000; i++) {
				sample.add(generator.generateDeviate());
			}
			// 200000 draws keep the mean within 0.25 of 5 and cov2 within 10% of getScv; the rate
			// is 1/5 = 0.2.
			assertEquals(5, sample.mean(), 0.25);
			assertEquals(generator.getScv(), sample.getCov2(), 0.1 * generator.getScv());
			assertEquals(0.2, generator.getRate(), 1e-12);
		}
	}
}
