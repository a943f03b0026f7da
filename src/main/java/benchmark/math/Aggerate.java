/*
 * Tracks integer samples: the count, sum, minimum and maximum over all values, plus a block
 * average rebuilt every 10,000 values. addValue is synchronized so several threads can feed one
 * instance; getMean gives the all-time mean, while getAvg blends the last closed block with the
 * block still filling.
 */
package benchmark.math;

public class Aggerate {
	long aggerate,sum,avg,avgsum,avgcount;
	int max,min;
	
	public Aggerate(){
		reset();
	}
	
	public void reset(){
		aggerate=0;
		min=-1;
		max=-1;
		sum=0;
		avg=0;
		avgsum=0;
		avgcount=0;
	}
	
	@Override
	public String toString(){
		return "Agg: "+aggerate+" Min: "+min+" Max: "+max+" Sum: "+sum+" Mean (RT): "+this.getMean()+" Avg: "+this.getAvg();
		
	}
	
	public synchronized void addValue(int val){
		if (aggerate==0){
			min=val;
			max=val;
		}
		this.aggerate++;
		this.avgcount++;
		this.sum+=val;
		this.avgsum+=val;
		// Every 10,000th value closes a block: for example, 10,000 values summing to 5,000,000 set
		// avg to 500, and the block sums restart from zero.
		if (avgcount%10000==0){
			avg=avgsum/avgcount;
			avgsum=0;
			avgcount=0;
		}
		if (val<this.min){
			this.min=val;
		}else if(val>this.max){
			this.max=val;
		}
	}
	
	public int getMax(){
		return max;
	}
	
	public int getMin(){
		return min;
	}
	
	public long getMean(){
		if (aggerate>0){
			return (sum/aggerate);
		}else{
			return -1;
		}
	}
	
	public long getAvg(){
		if (avg==0){
			if (avgcount>0){
				return avgsum/avgcount;
			}else{
				return -1;
			}
		}else{
			if (avgcount>0){
				return (avg+avgsum/avgcount)/2;
			}else{
				return avg;
			}
		}
	}
}
