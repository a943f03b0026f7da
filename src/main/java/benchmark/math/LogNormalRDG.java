/*
 * Draws lognormal variates with a given mean and squared coefficient of variation by
 * exponentiating a Box–Muller normal. The constructor sets σ² = ln(scv+1) and μ = ln(mean) − σ²/2,
 * which keeps the variates' mean at the requested value; for example, mean 1 and scv 1 give σ² ≈
 * 0.693 and μ ≈ −0.347.
 */
package benchmark.math;

public class LogNormalRDG extends ExponentialRDG {

	private static final long serialVersionUID = 1L;

	private static final double TWO_PI = 2.0 * Math.PI;
	
	private final double scv;
	private final double mu;
	private final double sigma;
	 
	private double u, v;
    private boolean createNormalVariates;
    
	public LogNormalRDG(double mean, double scv) {
		super(mean);
		this.scv = scv;
		
		double sigma2 = Math.log(scv + 1.0);
		
		this.sigma = Math.sqrt(sigma2);
		this.mu = Math.log(mean) - sigma2 / 2.0;
		
		this.u = -1.0;
		this.v = -1.0;
		this.createNormalVariates = true;
	}

	@Override
	public double generateDeviate() {
		double d = 0.0;
		
        if (createNormalVariates) {
            u = nextRandom();
            v = nextRandom();
           
            // The Box–Muller cosine form turns the two uniforms u and v into one standard normal
            // x.
            double x = Math.sqrt(-2.0 * Math.log(u)) * Math.cos(TWO_PI * v);
            d = Math.exp(mu + sigma * x);
        } else {
            double y =  Math.sqrt(-2.0 * Math.log(u)) * Math.sin(TWO_PI * v);
            d = Math.exp(mu + sigma * y);
            createNormalVariates = true;
        }

        return d;
	}
	

	@Override
	public double getScv() {
		return scv;
	}

	
}
