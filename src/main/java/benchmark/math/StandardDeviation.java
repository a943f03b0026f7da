package benchmark.math;

import java.util.ArrayList;

/**
 * Keeps every sample in memory so the deviation can be computed in a second pass over the mean.
 */
public class StandardDeviation {
	
	long sum=0,aggerate=0;
	
	ArrayList<Long> numbers = new ArrayList<Long>();
	
	public StandardDeviation(){
		sum=0;
		aggerate=0;
	}
	
	public void addValue(long ms){
		sum+=ms;
		aggerate++;
		numbers.add(ms);
	}
	
	public double getMean(){
		// With no samples this is 0/0 and returns NaN.
		return (double)sum/(double)aggerate;
	}
	
	double getSumOfDeviations(){
		double sum = 0;
		double avg=getMean();
		for (int i=0;i<numbers.size();i++){
			sum+=Math.pow(numbers.get(i)-avg,2);
		}
		return sum;
	}
	
	double getRootAverage(boolean isPopulation){
		if (isPopulation){
			return getSumOfDeviations()/(double)aggerate;
		}else{
			// Sample variance divides by n-1. For example, 2 and 4 give 2/1 = 2, and a standard
			// deviation of about 1.414.
			return getSumOfDeviations()/(double)(aggerate-1);
		}
	}
	
	/**
	 * Gives Standard Deviation for the whole population
	 * @return standard deviation for whole population, e.g. 0 if there is no deviation, or -1 if no value has been added.
	 */
	double getPopulationStdDev(){
		if (aggerate<1) return -1;
		return Math.sqrt(getRootAverage(true));
	}
	
	/**
	 * Gives Standard Deviation of the sample
	 * @return the sample standard deviation, or -1 if fewer than 2 values have been added
	 */
	public double getSampleStdDev(){
		if (aggerate<2) return -1;
		return Math.sqrt(getRootAverage(false));
	}
	
	/**
	 * Empties both the stored samples and the totals.
	 */
	public void clearValues(){
		sum=0;
		aggerate=0;
		numbers.clear();
	}
	
}
