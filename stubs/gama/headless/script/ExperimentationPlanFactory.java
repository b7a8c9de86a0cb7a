// Stand-in of the model engine: compiles a model into one job per experiment.
package gama.headless.script;

import gama.api.compilation.GamlCompilationError;
import gama.api.exceptions.GamaCompilationFailedException;
import gama.api.kernel.species.IModelSpecies;
import gama.headless.job.ExperimentJob;
import gama.headless.job.IExperimentJob;

import gaml.compiler.validation.GamlModelBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Builds the jobs of a model. */
public final class ExperimentationPlanFactory {

	/**
	 * Compiles the model and returns one job per experiment, in the order of the file. The options go to the
	 * compiler; the number of threads is not used, each job running one simulation.
	 */
	public static List<IExperimentJob> buildExperiment(final String modelPath, final Map<String, Object> options,
			final Integer threads) throws IOException, GamaCompilationFailedException {
		final List<GamlCompilationError> errors = new ArrayList<>();
		final IModelSpecies model = GamlModelBuilder.getInstance().compile(new File(modelPath), errors, options);
		if (model == null) { throw new GamaCompilationFailedException(errors); }
		return model.getExperiments().stream()
				.map(experiment -> (IExperimentJob) new ExperimentJob(modelPath, experiment.getName())).toList();
	}

}
