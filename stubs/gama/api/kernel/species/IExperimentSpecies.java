// Stand-in of the model engine: an experiment of a compiled model, run headless by its controller.
package gama.api.kernel.species;

/** An experiment of a compiled model. */
public interface IExperimentSpecies extends ISpecies {

	/** Whether this is a batch experiment. */
	boolean isBatch();

	/** Sets whether the experiment runs without display. */
	void setHeadless(boolean headless);

	/** Opens the experiment before it runs. */
	void open();

	/** The controller that runs the opened experiment. */
	Controller getController();

	/** Runs an opened experiment. */
	interface Controller {

		/** Runs the experiment: a batch experiment runs its whole exploration before returning. */
		void processStart(boolean flag);

	}

}
