// Stand-in of the model engine: an experiment of a compiled model, with its simulations and its batch exploration.
package gama.api.kernel.species;

import gama.api.GAMA;
import gama.api.exceptions.GamaRuntimeException;
import gama.api.gaml.expressions.IExpression;
import gama.api.gaml.types.Cast;
import gama.api.kernel.simulation.IExperimentAgent;
import gama.api.kernel.simulation.ISimulationAgent;
import gama.api.runtime.GamaExecutorService;
import gama.api.runtime.scope.IScope;
import gama.api.ui.NullGuiHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An experiment of a compiled model. It is also its own experiment agent, since a model is compiled again for each
 * run.
 */
public final class ExperimentPlan implements IExperimentSpecies, IExperimentAgent {

	/** The default stop condition. */
	private static final IExpression FALSE = scope -> false;

	private final String name;
	private final boolean batch;
	private final IExpression until;
	private final int repeat;
	/** The text of the model's error statement, reported at each step, or null. */
	private final String error;
	private volatile IExpression stopCondition = FALSE;

	/** An experiment with its until: condition (or null), its number of simulations and its model's error. */
	public ExperimentPlan(final String name, final boolean batch, final IExpression until, final int repeat,
			final String error) {
		this.name = name;
		this.batch = batch;
		this.until = until;
		this.repeat = repeat;
		this.error = error;
	}

	@Override
	public String getName() { return name; }

	@Override
	public boolean isBatch() { return batch; }

	/** Does nothing: the stand-in has no display. */
	@Override
	public void setHeadless(final boolean headless) {}

	/** The until: condition, if any, becomes the stop condition of each simulation of the exploration. */
	@Override
	public void open() {
		if (until != null) { stopCondition = until; }
	}

	@Override
	public Controller getController() { return flag -> explore(); }

	/** The expression of the given facet: only until: is kept. */
	public IExpression getFacet(final String facet) { return "until".equals(facet) ? until : null; }

	/** Sets the condition that stops the run. */
	public void setStopCondition(final IExpression condition) { stopCondition = condition; }

	/** The agent of the experiment: the plan itself. */
	public IExperimentAgent getAgent() { return this; }

	/** A scope without simulation, in which the cycle is 0. */
	@Override
	public IScope getScope() { return () -> null; }

	@Override
	public IExpression getStopCondition() { return stopCondition; }

	/** A new simulation of this experiment, at cycle 0. */
	public Simulation createSimulation() { return new Simulation(); }

	/** Runs the repeat: simulations on the engine's threads, each until its stop condition or its first error. */
	private void explore() {
		// Closing the executor waits for all the simulations.
		try (ExecutorService executor = Executors.newFixedThreadPool(GamaExecutorService.THREADS_NUMBER.get())) {
			for (int i = 0; i < repeat; i++) {
				executor.execute(() -> {
					final Simulation simulation = createSimulation();
					final IScope scope = simulation.getScope();
					while (!Cast.asBool(scope, stopCondition.value(scope)) && simulation.step()) {}
				});
			}
		}
	}

	/** A simulation of the experiment: a cycle counter whose steps report the model's error, if any. */
	public final class Simulation implements ISimulationAgent {

		private final IScope scope = () -> this;
		private int cycle;

		@Override
		public IScope getScope() { return scope; }

		@Override
		public Integer getCycle(final IScope s) { return cycle; }

		/** Steps one cycle; false when the step reported a runtime error to the headless gui. */
		public boolean step() {
			// A step of a model takes time; without it, a run with no limit would write its outputs as fast as the disk goes.
			try {
				Thread.sleep(1);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			cycle++;
			if (error == null) { return true; }
			final NullGuiHandler gui = GAMA.getGui();
			// Reports are serialized: the simulations of a batch share the gui.
			synchronized (gui) {
				gui.runtimeError(scope, new GamaRuntimeException(error));
			}
			return false;
		}

	}

}
