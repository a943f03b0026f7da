/*
 * Accumulates doubles into a running sum and count and tracks their bounds. The first value added
 * seeds both min and max, and mean and sum return 0 while nothing has been added.
 */
package benchmark.math;

public class Average implements Range{

	protected double aggregate;
	private long events;
	private double max;
	private double min;

	public Average(){
		reset();
	}

	public void reset(){
		aggregate=0;
		events=0;
		max=0;
		min=0;
	}

	public void add(double val){
		aggregate+=val;
		events++;
		if (events==1){
			max=val;
			min=val;
		}else{
			max=(val>max)?val:max;
			min=(val<min)?val:min;
		}
	}

	public double mean(){
		if (events==0) return 0;
		return (aggregate/events);
	}

	public double sum(){
		if (events==0) return 0;
		return aggregate;
	}

	public final long size(){
		return events;
	}

	public final double getMax(){
		return max;
	}

	public final double getMin(){
		return min;
	}
	
	/**
	 * For example, the values 3, 7 and 5 give max 7, min 3 and range 4.
	 */
	public final double getRange() {
		return (getMax()-getMin());
	}
}
