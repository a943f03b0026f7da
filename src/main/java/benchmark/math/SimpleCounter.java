/*
 * Holds public counters of request outcomes and per-second figures. reset zeroes every field,
 * resetSeconds zeroes only the four per-second ones, and getAllHits adds successes, errors and
 * timeouts.
 */
package benchmark.math;

public class SimpleCounter {
	public int threads=0;
	public long errors,success,timeouts,over_one_second, squid_hits_second,
	missing,squid_hit,response_one_second, responses_one_second;
	
	public SimpleCounter(){
		reset();
	}
	
	public void reset(){
		threads=0;
		errors=0;
		success=0;
		timeouts=0;
		missing=0;
		squid_hit=0;
		resetSeconds();
	}
	
	public void resetSeconds(){
		over_one_second = 0;
		squid_hits_second = 0;
		response_one_second=0;
		responses_one_second=0;
	}
	
	public long getAllHits(){
		return success+errors+timeouts;
	}
}
