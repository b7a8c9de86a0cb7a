// Stand-in of the model engine: a job that compiles a model, builds one experiment and steps its simulation.
package gama.headless.job;

import gama.api.compilation.GamlCompilationError;
import gama.api.exceptions.GamaCompilationFailedException;
import gama.api.kernel.simulation.ISimulationAgent;
import gama.api.kernel.species.ExperimentPlan;
import gama.api.kernel.species.IModelSpecies;
import gama.headless.xml.XMLWriter;

import gaml.compiler.validation.GamlModelBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs one experiment of a model: one simulation, step by step, up to its final step. */
public class ExperimentJob implements IExperimentJob, Runnable {

	private static final AtomicInteger IDS = new AtomicInteger();

	private final String modelPath;
	private final String experimentName;
	private final String experimentID;
	/** A negative value means no limit. */
	private long finalStep = -1;
	/** The loaded experiment, set by loadAndBuild. */
	Simulator simulator;
	/** Where the outputs of each step go, or null. */
	XMLWriter outputFile;

	/** The loaded experiment: its plan (with its agent) and its simulation. */
	record Simulator(ExperimentPlan plan, ExperimentPlan.Simulation simulation) {

		ExperimentPlan getExperimentPlan() { return plan; }

		ISimulationAgent getSimulation() { return simulation; }

		/** The run stops when its thread is interrupted. */
		boolean isInterrupted() { return Thread.currentThread().isInterrupted(); }

	}

	/** A job for the named experiment of the model at the given path. */
	public ExperimentJob(final String modelPath, final String experimentName) {
		this.modelPath = modelPath;
		this.experimentName = experimentName;
		experimentID = String.valueOf(IDS.incrementAndGet());
	}

	/** A copy of the job, with its identifier, not yet loaded. */
	public ExperimentJob(final ExperimentJob job) {
		modelPath = job.modelPath;
		experimentName = job.experimentName;
		experimentID = job.experimentID;
		finalStep = job.finalStep;
	}

	/** Sets the cycle at which play stops; negative for no limit. */
	public void setFinalStep(final long step) { finalStep = step; }

	/** Sets where the outputs of each step are written. */
	public void setBufferedWriter(final XMLWriter writer) { outputFile = writer; }

	/** The identifier of the job. */
	public String getExperimentID() { return experimentID; }

	@Override
	public String getExperimentName() { return experimentName; }

	/** Compiles the model again and builds the experiment with its agent and its simulation. */
	public void loadAndBuild() throws InstantiationException, IllegalAccessException, ClassNotFoundException,
			IOException, GamaCompilationFailedException {
		final List<GamlCompilationError> errors = new ArrayList<>();
		final IModelSpecies model = GamlModelBuilder.getInstance().compile(new File(modelPath), errors, null);
		if (model == null) { throw new GamaCompilationFailedException(errors); }
		final ExperimentPlan plan = (ExperimentPlan) model.getExperiment(experimentName);
		simulator = new Simulator(plan, plan.createSimulation());
	}

	/** Steps the simulation until its final step or an interruption. */
	public void play() {
		if (outputFile != null) { outputFile.writeSimulationHeader(this); }
		while ((finalStep < 0 || cycle() < finalStep) && !simulator.isInterrupted()) { doStep(); }
	}

	/** Steps the simulation by one cycle and writes the outputs of the step. */
	public void doStep() {
		simulator.simulation().step();
		if (outputFile != null) { outputFile.writeStep(cycle()); }
	}

	/** Plays, then closes the outputs. */
	public void playAndDispose() {
		try {
			play();
		} finally {
			if (outputFile != null) { outputFile.close(); }
		}
	}

	/** Loads, builds and plays the experiment. */
	@Override
	public void run() {
		try {
			loadAndBuild();
			playAndDispose();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private int cycle() {
		final ISimulationAgent simulation = simulator.simulation();
		return simulation.getCycle(simulation.getScope());
	}

}
