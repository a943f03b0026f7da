/*
 * Extends Average with a running sum of squares to give the squared coefficient of variation
 * n·Σx²/(Σx)² − 1, its root, the variance and the standard deviation; getCov2 reports 1 below 10
 * samples.
 */
package benchmark.math;

public class Cov extends Average{
	
	private double sumOfSquares = 0;
	
	@Override
	public void add(double value){
		super.add(value);
		sumOfSquares+=(value*value);
			
	}
	
	public double getCov2(){
		if(size()<10){
			return 1;
		}
		return((size()*sumOfSquares)/(aggregate*aggregate)-1);
	}
	
	public double getCov(){
		return Math.sqrt(getCov2());
	}
	
	public double getVariance(){
		long population = super.size();
		return(sumOfSquares/population-(mean()*mean()));
	}
	
	public double getStdDev(){
		return(getCov()*mean());
	}	
}
