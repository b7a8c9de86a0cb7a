// Stand-in of the model engine: the executor that runs the headless jobs.
package gama.headless.runtime;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs jobs on a fixed number of threads, one by default. */
public class SimulationRuntime extends ThreadPoolExecutor {

	/** A runtime on one thread. */
	public SimulationRuntime() {
		// The queue is unbounded, so only the core threads run: the maximum only has to stay above them.
		super(1, Integer.MAX_VALUE, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
	}

	/** Sets the number of threads that run the jobs. */
	public void setNumberOfThreads(final int threads) { setCorePoolSize(threads); }

}
