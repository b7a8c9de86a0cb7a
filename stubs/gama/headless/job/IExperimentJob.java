// Stand-in of the model engine: a headless job running one experiment.
package gama.headless.job;

/** A job running one experiment of a model. */
public interface IExperimentJob {

	/** The name of the experiment. */
	String getExperimentName();

	/** The debug output of a job while it runs; the stand-in has none. */
	record DebugStream(IExperimentJob job) implements AutoCloseable {

		@Override
		public void close() {}

	}

}
