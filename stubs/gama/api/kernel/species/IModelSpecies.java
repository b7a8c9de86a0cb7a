// Stand-in of the model engine: a compiled model and its experiments.
package gama.api.kernel.species;

import java.util.List;

/** A compiled model. */
public interface IModelSpecies extends ISpecies {

	/** The experiment of the given name, or null. */
	IExperimentSpecies getExperiment(String name);

	/** The experiments, in the order of the file. */
	List<IExperimentSpecies> getExperiments();

	/** Releases the model. */
	void dispose();

}
