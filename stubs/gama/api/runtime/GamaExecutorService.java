// Stand-in of the model engine: the number of threads the simulations of a batch run on.
package gama.api.runtime;

import java.util.concurrent.atomic.AtomicInteger;

/** The settings of the engine's executor. */
public final class GamaExecutorService {

	/** The number of threads of a batch exploration, by default the number of processors. */
	public static final AtomicInteger THREADS_NUMBER = new AtomicInteger(Runtime.getRuntime().availableProcessors());

}
