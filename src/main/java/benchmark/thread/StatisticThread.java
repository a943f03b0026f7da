/*
 * Runs one per-second statistics tick for a CounterThread, taking its monitor so that worker
 * callbacks cannot change counters mid-tick. It prints a status line and the response log row,
 * snapshots the success count, clears per-second counters, and may advance the load curve. It then
 * sets the next target and adjusts the catch-up deficit before zeroing the started-request count.
 */
package benchmark.thread;

import benchmark.math.ExponentialRDG;

public class StatisticThread extends Thread {

	CounterThread threadCounter;

	StatisticThread(CounterThread tc ) {
		threadCounter = tc;
	}

	public void run() {
	   // Shares the monitor used by addSuccess, addErrors and addTimeouts, so the snapshot and
	   // resets below happen together.
	   synchronized (threadCounter) {    

	      if (threadCounter.steps % 60 == 0)
            if (threadCounter.memcached != null)
                threadCounter.memcached.getStats();

		System.out.println("["+String.format("%.3f", ((System.currentTimeMillis() - threadCounter.timer_start) / 1000.0))+"] C: "+threadCounter.current_load+"("+(threadCounter._debug_load)+") M: "+threadCounter.tester.highload+
			" R: "+(threadCounter.counter.success - threadCounter.real_load)+
			" E: "+threadCounter.counter.errors+
			" T: "+ (threadCounter.counter.timeouts)+
			" SUC: "+threadCounter.counter.success+"("+threadCounter.counter.squid_hit+")"+
			" TS: "+(threadCounter.active_threads)+
			" >1SEC (suc): "+threadCounter.counter.over_one_second+
			" "+String.format("%.3f", (float)threadCounter.counter.over_one_second / (float)(threadCounter.counter.success - threadCounter.real_load)*100.0)  +
			" AVG: "+ threadCounter.aggerate.getAvg()+
			" STDA: "+String.format("%.2f",threadCounter. deviation_per_second.getMean())+
			" STD: "+ String.format("%.3f",threadCounter.deviation_per_second.getSampleStdDev()));

		threadCounter.addStatistics(threadCounter.counter.success - threadCounter.real_load);
		threadCounter.writeResponse(threadCounter.real_load);	


		// Saves the cumulative success count so the next second's successes can be found by
		// subtraction.
		threadCounter.real_load = threadCounter.counter.success;

		threadCounter.counter.resetSeconds();

		threadCounter.counter.over_one_second = 0;
		threadCounter.counter.squid_hits_second = 0;

		threadCounter._debug_load = 0;

		// Every getSecondsBetweenLoads steps, writes the load log and moves the curve to its next
		// load.
		if ((threadCounter.steps % threadCounter.tester.curve.getSecondsBetweenLoads()) == 0) {
			threadCounter.writeLog();
            threadCounter.tester.curve.getNextLoad();

            if (threadCounter.tester.userdg) {
        		threadCounter.rdg = new ExponentialRDG(1000.0 / Math.round(threadCounter.tester.curve.getNormalizedLoad()));
        	}

        }

        threadCounter.deviation_per_second.clearValues();

        threadCounter.prev_load = threadCounter.tester.highload;

        // The next second's target is the curve's normalized load, rounded; prev_load keeps the
        // target of the second that just ended.
        threadCounter.tester.highload = Math.round(threadCounter.tester.curve.getNormalizedLoad());

          // Catch up

        if (threadCounter.tester.catchup) {

            // Catch up last threads!

            // The second that ended is compared with its own target, prev_load.
            if (threadCounter.current_load < threadCounter.prev_load) {
            	// A shortfall adds to missing, which raises the next second's limit. A target of
            	// 100 with only 90 started adds 10, so the limit becomes 110; an excess of 5 later
            	// subtracts 5.
            	threadCounter.counter.missing += threadCounter.prev_load - threadCounter.current_load;
           	}

	            if (threadCounter.current_load > threadCounter.prev_load) {
            	threadCounter.counter.missing -= threadCounter.current_load - threadCounter.prev_load;
           	}	
        }

		// Reset last, after the catch-up comparison has used this second's count.
		threadCounter.current_load = 0;


    }
	}



}
