/*
 * Draws exponential variates with the given mean by inverse-transform sampling, −mean·ln(1−U). The
 * XORShiftRNG behind U is shared by all instances. The squared coefficient of variation is 1 and
 * the rate is 1/mean.
 */
package benchmark.math;

import org.uncommons.maths.random.XORShiftRNG;

public class ExponentialRDG {
	protected static final XORShiftRNG random 	= new XORShiftRNG();
	protected final 	 double        mean;

	public ExponentialRDG(double mean){
		this.mean = mean;
	}
	
	public final double getMean(){
		return mean;
	}
	
	public double getScv(){
		return 1.0;
	}
	
	public double generateDeviate(){
		return expD(mean);
	}
	
	protected final double expD(double mean){
		return - mean * Math.log(1 - nextRandom());
	}
	
	protected static final double nextRandom(){
		return random.nextDouble();
	}
	
	public final double getRate(){
		return 1/getMean();
	}

	
}
