/*
 * Builds a histogram of samples in buckets of width 2·interval, on top of Average's mean and
 * bounds. add finds a sample's bucket and counts it there, keeping the lowest and highest bucket
 * index seen (minI, maxI) and the smallest and largest count reached (minD, maxD). cast divides
 * the counts from minI to maxI by the count in the mean's bucket, so that bucket becomes 1.
 * saveResults then writes the mean's bucket value and count to one file and each bucket's value
 * and count to another through LogWriter. compare updates the shared fields i and j and the bucket
 * bounds as a side effect.
 */
package benchmark.math;

import benchmark.io.LogWriter;

public class Dispersion extends Average{

	private double interval;
	private double [] counter;
	private int minI,maxI;
	private double minD,maxD,minCastD,maxCastD;
	private int i;
	private double j;
	private int size = 500000;
	private int variant;

	private boolean casted;

	public Dispersion(double Interval,int Variant){
		interval = Interval;
		variant = Variant;
		counter = new double[size];
		for(int f = 0; f < size; f++){
			counter[f]=0;
		}
		casted = false;
	}

	/**
	 * The bucket index is Value/(2·interval) truncated: with interval 5, the value 23 gives j 2.3
	 * and i 2, and it passes because 20 ≤ 23 < 30. A negative value truncates toward zero, fails
	 * the check and gives -1.
	 */
	private int compare(double Value){
		j = (Value/(2*interval));
		i = (int)j;
		if (Value >= 2*interval*i && Value < 2*interval*(i+1)){
			// add calls compare before super.add, so on the first sample this sees size 0 and
			// seeds both bucket bounds.
			if (super.size() == 0){
				minI = i;
				maxI = i;
			}else{
				maxI = (i>maxI) ? i : maxI;
				minI = (i<minI) ? i : minI;	
			}
			return i;
		}else{
			return -1;
		}
	}

	private double getValue(int Position){
		if (variant == 1){
			return (2*interval*Position);
		}else if (variant == 2){
			return (interval*(2*Position));
		}else if (variant == 3){
			return (2*interval*Position);
		}else{
			return (interval*(2*Position));
		}
	}

	/**
	 * This method casts the dispersion to the interval that the
	 * average response time belongs to.
	 * @return false, if an error occurred
	 */
	public boolean cast(){
		if(compare(super.mean())>counter.length){
			System.err.println("Casting mean value is bigger than array size");
			return false;
		}
		double weight = counter[compare(super.mean())];

		if (weight==0){
			casted = false;

			return false;
		}

		minCastD = getMinDisp() / weight;
		maxCastD = getMaxDisp() / weight;

		for (int k=minI;k<=maxI && k<size;k++){
			if(!Double.isNaN(counter[k])){
				counter[k] = counter[k] / weight;
			}
		}

		casted = true;

		return true;
	}

	public void saveResults(String mean_file, String result_file){

		LogWriter mean = new LogWriter(mean_file);
		mean.writeToFile(String.format("%.3f %.3f",printAvg(),counter[compare(super.mean())]));
		mean.closeFile();

		LogWriter results = new LogWriter(result_file);

		for (int i = minI;i<=maxI && i<size;i++) {
			results.writeToFile(String.format("%.3f %.3f",getValue(i),counter[i]));
		}
		results.closeFile();

	}

	@Override
	public void add(double Value){

		// Samples whose bucket lies at or past the array end are dropped before they reach the
		// mean or the bounds.
		if(compare(Value)>=counter.length){
			return;
		}

		super.add(Value);

		try{
			double val = ++counter[compare(Value)];
			if (super.size() == 1){
				minD = val;
				maxD = val;
			}else{
				maxD = (val>maxD) ? val : maxD;
				minD = (val<minD) ? val : minD;	
			}
		}catch(ArrayIndexOutOfBoundsException e){
			System.err.println(e.getLocalizedMessage());
		}

	}

	public double printAvg(){ 
		return getValue(compare(super.mean()));
	}

	public double getMinDisp(){ 
		return minD; 
	}

	public double getMaxDisp(){ 
		return maxD; 
	}

	public double getMinCastDisp(){
		if(isCasted()){
			return minCastD;
		}
		return minD;
	}

	public double getMaxCastDisp(){
		if(isCasted()){
			return maxCastD;
		}
		return maxD;

	}

	/**
	 * @return true, if the dispersion is associated to the interval that the average belongs to.
	 */
	public boolean isCasted(){
		return casted;
	}
}
