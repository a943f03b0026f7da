/*
 * Runs a whole load test inside its constructor, paced one second at a time. Each second it starts
 * ConnectionThread workers until the curve's target, plus any catch-up deficit, is met, then
 * starts a StatisticThread that reports and resets the per-second counters. The callbacks
 * addSuccess, addErrors and addTimeouts, and the thread counters, are synchronized on this object,
 * the same monitor StatisticThread holds while it reads and resets shared fields. init opens the
 * logs the loop and callbacks write to, so it runs first. After the test time ends, the
 * constructor waits for workers, closes the logs and prints a summary.
 */
package benchmark.thread;

import benchmark.graph.GnuPlot;
import benchmark.io.CheckMemcache;
import benchmark.io.LogWriter;
import benchmark.logic.Statistics;
import benchmark.main.RunTest;
import benchmark.math.Aggerate;
import benchmark.math.Dispersion;
import benchmark.math.ExponentialRDG;
import benchmark.math.SimpleCounter;
import benchmark.math.StandardDeviation;

public class CounterThread {

    public RunTest tester;

    // Timer variables    
    long timer_start     = 0;

    // Main counters
    long current_load    = 0;
    public Aggerate           aggerate;
    LogWriter                 response_log;
    LogWriter                 success_log;    
    LogWriter                 error_log;
    LogWriter load_log;
 

    public Statistics stats;

    /**
     * Raised by addThread and lowered by removeThread, but the main loop also overwrites it with
     * the JVM's active thread count after every second.
     */
    int  active_threads  = 0; // active threads

    /// Statistics section
    boolean   activated  = false;
    /**
     * Passed as the first constructor argument to both trace-selection Dispersion objects.
     */
    float     dispersion_interval = 0.5f;
    Dispersion dispersion_ar;
    Dispersion dispersion_timeout;
    Dispersion dispersion_random_low;
    Dispersion dispersion_random_high;
    Dispersion dispersion_response;
    /**
     * Holds the response times of successful requests in the current second; StatisticThread
     * prints its mean and deviation, then clears it.
     */
    StandardDeviation deviation_per_second = new StandardDeviation();
    public SimpleCounter counter = new SimpleCounter();
    CheckMemcache memcached;

    ExponentialRDG rdg;

    
    /**
     * Counts passes of the main loop, which the inner loop paces to about one per second.
     * StatisticThread uses it to fetch memcached stats every 60 steps and to advance the load
     * curve.
     */
    long steps;
    /**
     * Start of the second currently being filled, in ms since timer_start. After the first pass it
     * is always a multiple of 1000.
     */
    long prev_time;
    /**
     * The previous second's start. Starting at -1 makes the very first second count as new, so the
     * inner loop runs at once.
     */
    long old_prev_time;
    long prev_load;
    /**
     * The cumulative success count at the last statistics tick, so counter.success minus this
     * value is the number of successes in the current second.
     */
    long real_load;

    /**
     * Counts passes of the inner loop in the current second. It is printed in parentheses by
     * StatisticThread and reset there.
     */
    public long _debug_load = 0;
    /**
     * When the count reaches this cap, the inner loop only polls and createNewRequest refuses to
     * start threads. A warning is printed once the count passes 1500.
     */
    int  maximum_threads = 1600; // Maximum threads
    
    
    public void init()
    {

        aggerate = new Aggerate();        
        response_log = new LogWriter(tester.response);
        load_log = new LogWriter(tester.loadlog);
        success_log  = new LogWriter(tester.success);
        error_log    = new LogWriter(tester.error);

        
        stats = new Statistics();


       // Dispersion of the random trace selection
       dispersion_random_low  = new Dispersion(dispersion_interval, 2);
       dispersion_random_high = new Dispersion(dispersion_interval, 2);
       // Seeds the low and high dispersions with 0 and 100 before any trace is drawn.
       dispersion_random_low.add(0);
       dispersion_random_high.add(100);

		if (tester.mem != null) {		
			// Expects "host" or "host:port". A missing port, or one that is not a number, leaves
			// the default 11211.
			String[] tmp = tester.mem.split(":");
			String ip = tmp[0];
			int port = 11211;
			if (tmp.length > 1) {
				try {
					port = Integer.parseInt(tmp[1]);
				} catch (NumberFormatException e) {
					System.err.println("MemCached server port is not in right format, falling back to 11211 port");
				}
			}
			
			// Shares timer_start so memcached readings line up with the test's elapsed time; stats
			// are read here, every 60 steps, and once more at the end.
			memcached	= new CheckMemcache(ip, port,timer_start);						
            memcached.getStats();        	
		}
        
    }
    
 

    /**
     * The constructor never returns until the test is over and the summary is printed, so the
     * caller blocks for the full tester.time seconds plus the drain wait.
     */
    public CounterThread(RunTest tester) {

        this.tester = tester;
        
        timer_start = System.currentTimeMillis();

        init();

        // The first call to the curve sets the target request count for the opening second.
        tester.highload = tester.curve.getNextLoad();

        if (tester.userdg) {
        	// Built with the milliseconds per request at the target rate; a target of 50 gives
        	// 1000.0 / 50 = 20.0.
        	rdg = new ExponentialRDG(1000.0 / tester.highload);
        }


        // Write the start timestamp to the success log
        success_log.writeToFile(String.valueOf(System.currentTimeMillis()));  


        
        prev_time     = System.currentTimeMillis() - timer_start;
        prev_load     = 0;
        real_load     = 0;
        old_prev_time = -1;
        steps = 0;

        // MAIN TEST LOOP
        while (true) {            

            try { 

                long diff = System.currentTimeMillis() - timer_start;
                
                long interval = 5;

                if (!tester.userdg) {                
                	// Spreads thread starts over the first 900 ms of the second, using half the
                	// target because each thread carries two traces in this mode. With no time
                	// used yet and a target of 100: floor(900 / (100/2 + 1)) - 1 = floor(17.6) - 1
                	// = 16 ms between starts.
                	interval = (long)Math.floor(((900 - (diff - prev_time)) / (double)(tester.highload / 2 + 1))-1);
           		} 

                if (active_threads < 0) {
                    active_threads=0;
                }

                if (prev_time <= old_prev_time) {
                    System.out.println("INTER: "+interval+" DIFF: "+diff);
                }

                if (active_threads > (maximum_threads - 100)) {
                    System.err.println("[ERR] There are too many threads opened! Maximum active threads allowed is "+ maximum_threads +". Currently: " + active_threads);
                }
                
                long start = System.currentTimeMillis();

                long left_side = prev_time + 1000;
                long right_side = System.currentTimeMillis() - timer_start;

                int interval_list_i = 0;

                // Runs only when a new second has begun, and stops once the clock reaches
                // prev_time + 1000.
                while (prev_time > old_prev_time && prev_time + 1000 > System.currentTimeMillis() - timer_start) {

                    _debug_load++;

                    // When the target for this second, with any catch-up, is reached or the
                    // thread cap is hit, it polls every 10 ms.
                    if (current_load >= tester.highload + counter.missing
                        || active_threads == maximum_threads) {

                            Thread.sleep(10);

                    } else {

                            createNewRequest();

                            long wait = System.currentTimeMillis();



                            // After 900 ms of the pass the spacing wait is skipped, so any
                            // remaining requests are fired back to back before the second ends.
                            if (System.currentTimeMillis() - start < 900) {
                                while (System.currentTimeMillis() - wait <= interval) {
                                    Thread.sleep(1);
                                }
                            }

                       }

                }
                


                try {
                    // Replaces the count kept by addThread/removeThread with the JVM's live thread
                    // count less two.
                    active_threads = Thread.activeCount() - 2;
                } catch (Exception e) {


                }

                steps ++;     
 

                // Starts at most one statistics tick per pass, and only when the second just
                // filled differs from the one before.
                if (old_prev_time != prev_time) {
                    StatisticThread st = new StatisticThread(this);
                    st.start();    
                }

                old_prev_time = prev_time;
                prev_time = System.currentTimeMillis() - timer_start;
                // Floors the elapsed time to the start of its second; elapsed 3,457 ms gives
                // prev_time 3,000.
                prev_time = prev_time - (prev_time % 1000);


                // A gap larger than 1000 ms means a whole second passed with no requests issued,
                // so the parameters are dumped to stderr.
                if (old_prev_time < (prev_time - 1000)) {
                    System.err.println("System is not able to generate needed load, error occured, following parameters are used:");
                    System.err.println(
                     "OLD_PREV_TIME:" + old_prev_time + " PREV_TIME:" + prev_time +" SIDES:" + left_side +">"+right_side + " THREADS:" + active_threads + " START:"+(System.currentTimeMillis() - timer_start)
                    );
                }

                // Stop when the test time is over

                if (System.currentTimeMillis() > timer_start + tester.time*1000) {
                    break;
                }

            // Sleeping in the main loop can be interrupted - catch it and go on
            } catch (InterruptedException e) {

            }
       }

       System.out.println("Testing has ended, shutting down requests");

       long stopper = System.currentTimeMillis();
       int k = 0;

       // Gives running workers up to the request timeout plus 2 s to finish, polling every 100 ms
       // and printing every tenth poll, about once a second.
       while (active_threads > 0 && (System.currentTimeMillis() - stopper < tester.timeout + 2000)) {

            if (k % 10 == 0)
                System.out.println("Waiting for the end, active threads: "+active_threads);

            k++;

            try {

                Thread.sleep(100); // wait for 100ms

            } catch (InterruptedException e) {

                System.err.println("Cannot sleep: "+e);

            }
        }

        response_log.closeFile();
        success_log.closeFile();
        error_log.closeFile();
        load_log.closeFile();

        if (tester.mem != null) {
        	memcached.getStats();
        	memcached.closeFile();        	
        }



       // Each dispersion is cast before its results are saved to the mean and data paths from the
       // tester.
       dispersion_random_high.cast();        

       dispersion_random_low.cast();      

       dispersion_random_high.saveResults(tester.dispersion_high_mean, tester.dispersion_high);        
       dispersion_random_low.saveResults(tester.dispersion_low_mean, tester.dispersion_low);

       long timer_end = (System.currentTimeMillis() - timer_start);

       // Throughput over the whole run: 5,000 successes in 50,000 ms gives 5000 / 50.0 = 100
       // requests per second.
       float rps = (float)(counter.success / (timer_end / 1000.0));

       // Successes as a percentage of all hits counted by SimpleCounter.
       System.out.printf("  Success rate         : %3.2f%%\n", ((float)counter.success / (float)counter.getAllHits())*100);       

       System.out.printf("  Requests per second  : %5.3f\n", rps);
       System.out.printf("  Successful requests  : %d\n", (counter.success));       
       System.out.printf("  Requests failed      : %d\n", (counter.errors + counter.timeouts));


       System.out.printf("  Squid hits           : %d/%d (%3.2f%%)\n", counter.squid_hit, counter.success, ((float)counter.squid_hit / (float)counter.success) * 100);
       // Derived as the reciprocal of throughput, not from measured response times; 100 rps prints
       // 0.010 s.
       System.out.printf("  Average request time : %1.3f s\n", 1.0f / rps);


       if (tester.mem != null) {

        	double tmp[] = memcached.getHitRatio();       
       		// Uses element 0 as hits and element 2 as the total from getHitRatio.
       		System.out.printf("  Hit ratio (hits/total): %d/%d %3.2f%%\n", (int)tmp[0], (int)tmp[2], (tmp[0] / tmp[2])*100.0);    	

       }

       System.out.printf("  Overall time         : %1.3f s\n", timer_end / 1000.0 );
       System.out.printf("  High/low load/perc.  : %d/%d %3.2f %3.2f\n", tester.trace.getHighcount(),tester.trace.getLowcount(), ((float)tester.trace.getHighcount() / tester.trace.getSum())*100.0, ((float)tester.trace.getLowcount() / tester.trace.getSum())*100.0);


       System.out.println(aggerate);

       GnuPlot gp = new GnuPlot(tester);


    }




    /**
     * Adds this second's successes, requests started and target into running totals that writeLog
     * divides by elapsed time.
     */
    void addStatistics(long real_load) {        
        stats.load_response   += real_load;
        stats.load_current    += current_load;
        stats.load_marked += tester.highload;
    }

    // Log the values
    public void writeLog()
    {

        // Seconds since stats.time, used to turn the accumulated totals into per-second rates.
        float time_diff = (float)((System.currentTimeMillis() - stats.time) / 1000.0);

        load_log.writeToFile(
                       String.format("%.3f %.3f %.3f %.3f %.3f", 
                                            (System.currentTimeMillis() - timer_start) / 1000.0,                                            
                                             stats.load_current / time_diff,                                             
                                             stats.load_marked / time_diff,                                     
                                             stats.load_response / time_diff,                                             
                                             stats.squid_hits / time_diff,                                                  
                                             tester.curve.getCurrentLoad() * time_diff)                                             
                     );
    }



	/**
	 * Appends one tab-separated line per second: elapsed seconds, requests started, target,
	 * successes this second, cumulative errors, timeouts, successes and cache hits, active
	 * threads, the curve's load, and this second's cache-hit ratio. When both per-second counts
	 * are zero, the float division writes NaN instead of throwing.
	 */
	void writeResponse(long real_load) {

        // Append new log
        response_log.writeToFile(
                            String.format("%.3f", ((System.currentTimeMillis() - timer_start) / 1000.0))
                                    + "\t" +
                                    current_load
                                    + "\t" +
                                    tester.highload
                                    + "\t" +
                                    (counter.success - real_load)
                                    + "\t" +
                                    counter.errors
                                    + "\t" +
                                    counter.timeouts
                                    + "\t" +
                                    counter.success
                                    + "\t" +
                                    counter.squid_hit
                                    + "\t" +
                                    active_threads
                                    + "\t" +
                                    tester.curve.getCurrentLoad()
                                    + "\t" +                                
                                    ((float)counter.squid_hits_second / (float)counter.responses_one_second)          

        );
	}


    /**
     * Synchronized on the same monitor StatisticThread holds, so a tick never sees a half-updated
     * set of counters.
     */
    public synchronized void addSuccess(int last_response_code, String url, int last_response_size, int response_time, boolean squid_hit, String type) {

        // A response at or over the timeout is booked as a timeout instead, and none of the
        // success counters move.
        if (response_time >= tester.timeout) {
            addTimeouts(response_time, type);
            return;
        }

        deviation_per_second.addValue(response_time);

        aggerate.addValue(response_time);

        counter.success++;

        // Both per-second counters are raised; the plural one is the divisor of the cache-hit
        // ratio in writeResponse.
        counter.response_one_second++;
        counter.responses_one_second++;

        if (squid_hit) {

            counter.squid_hit++;
            stats.squid_hits++;

            counter.squid_hits_second++;

        }

        if (response_time >= 1000) {
            counter.over_one_second++;
        }


        // Logs the finish time, duration, code, size and computed start time. A 300 ms response
        // logged at 12.500 s shows a start of 12.200.
        success_log.writeToFile(
                       String.format("%.3f %d -%d- %d %f %s %s", 
                                            (System.currentTimeMillis() - timer_start) / 1000.0,
                                             response_time,
                                             last_response_code,
                                             last_response_size,
                                             (System.currentTimeMillis() - timer_start - response_time) / 1000.0,
                                             type,
                                             url)
                       );
    }

    /**
     * Counts the error and logs elapsed time, duration, response code, URL and type under the
     * shared monitor.
     */
    public synchronized void addErrors(int last_response_code, String url, int response_time, String type) {

        counter.errors++;

        error_log.writeToFile(
                       String.format("%.3f %d -%d- %s %s", 
                                            (System.currentTimeMillis() - timer_start) / 1000.0,
                                             response_time,
                                             last_response_code,
                                             url,
                                             type)
                       );
    }

    public synchronized void addThread()
    {
        active_threads++;
    }

    public synchronized void removeThread()
    {
        active_threads--;
    }

    /**
     * Counts a timeout in the same error log, with the literal "-timeout-" in place of a response
     * code.
     */
    public synchronized void addTimeouts(int response_time, String type) {

        counter.timeouts++;

        error_log.writeToFile(
                       String.format("%.3f %d -timeout- %s", 
                                            (System.currentTimeMillis() - timer_start) / 1000.0,
                                             response_time,
                                             type)
                       );
    }

    /**
     * Checks the same target and cap as the main loop, then starts one worker. current_load grows
     * by the number of traces handed to that worker.
     */
    public void createNewRequest() {

        if (current_load < tester.highload + counter.missing && active_threads < maximum_threads) {

            addThread();

            if (tester.userdg) {

                // In this mode every worker gets one trace, and the second slot is an empty pair.
                ConnectionThread thread = new ConnectionThread(this, tester.sut, tester.trace.getNextTrace(dispersion_random_low, dispersion_random_high), new String[]{"",""}, tester.port, tester.timeout);
                                
                thread.start();

                current_load += 1;

            } else 
            if (current_load + 1 < tester.highload) {

                // Pairs two traces while at least two requests remain below the target. With a
                // target of 10, a count of 8 starts a pair to reach 10, while a count of 9 falls
                // to the single-trace branch.
                ConnectionThread thread = new ConnectionThread(this, tester.sut, tester.trace.getNextTrace(dispersion_random_low, dispersion_random_high), tester.trace.getNextTrace(dispersion_random_low, dispersion_random_high), tester.port, tester.timeout);
                                
                thread.start();

                current_load += 2;

            } else {        
            
                // Handles the last slot below the target and any catch-up requests above it, one
                // trace each.
                ConnectionThread thread = new ConnectionThread(this, tester.sut, tester.trace.getNextTrace(dispersion_random_low, dispersion_random_high), new String[]{"",""}, tester.port, tester.timeout);
                                
                thread.start();

                current_load += 1;

            }
                        
        }

  
    }

}
