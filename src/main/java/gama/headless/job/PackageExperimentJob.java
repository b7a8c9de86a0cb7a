package gama.headless.job;

import gama.api.exceptions.GamaCompilationFailedException;
import gama.api.gaml.expressions.IExpression;
import gama.api.gaml.types.Cast;
import gama.api.kernel.simulation.IExperimentAgent;
import gama.api.kernel.simulation.ISimulationAgent;
import gama.api.runtime.scope.IScope;

import java.io.IOException;

/**
 * Runs one experiment of a package headlessly, step by step, until it is interrupted, reaches a given cycle, its
 * {@code until:} condition becomes true or a failure is recorded.
 */
public final class PackageExperimentJob extends ExperimentJob {

	/**
	 * A negative value means no cycle limit; the run then goes on until another stop reason.
	 */
	private final long untilCycle;
	private volatile Throwable failure;
	private volatile long executed;
	private volatile long cycle;
	private volatile String stopReason = "";
	
	public PackageExperimentJob(final ExperimentJob job, final long untilCycle) {
		super(job);
		this.untilCycle = untilCycle;
		// The stop of this run is decided in play, from untilCycle, interruption and the until:
		// condition.
		setFinalStep(-1L);
	}
	
	/**
	 * The {@code until:} facet of the experiment, if any, becomes the stop condition of the run.
	 */
	@Override
	public void loadAndBuild() throws InstantiationException, IllegalAccessException, ClassNotFoundException,
	IOException, GamaCompilationFailedException {
		super.loadAndBuild();
		final IExpression until = simulator.getExperimentPlan().getFacet("until");
		if (until != null) { simulator.getExperimentPlan().setStopCondition(until); }
	}

	/**
	 * Records a failure; only the first one is kept, and the run stops at once.
	 */
	public void fail(final Throwable t) {
		if (failure == null) { failure = t; }
	}
	
	@Override
	public void run() {
		try (IExperimentJob.DebugStream debug = new IExperimentJob.DebugStream(this)) {
			loadAndBuild();
			playAndDispose();
		} catch (final Exception | LinkageError e) {
			fail(e);
		}
	}
	
	@Override
	public void play() {
		if (outputFile != null) { outputFile.writeSimulationHeader(this); }
		try {
			// A failure recorded by fail, from this thread or another, ends the loop before the
			// next step.
			while (failure == null) {
				if (simulator.isInterrupted()) {
					stopReason = "the experiment was interrupted";
					return;
				}
				final ISimulationAgent sim = simulator.getSimulation();
				final IExperimentAgent exp = simulator.getExperimentPlan().getAgent();
				final IScope scope = sim == null ? exp.getScope() : sim.getScope();
				// Before a simulation exists, the number of steps executed here is used as the
				// cycle.
				cycle = sim == null ? executed : sim.getCycle(scope).intValue();
				// The cycle is checked before stepping: untilCycle 0 runs no step, and untilCycle
				// 5 stops once the simulation is at cycle 5.
				if (untilCycle >= 0 && cycle >= untilCycle) {
					stopReason = "it reached cycle " + untilCycle;
					return;
				}
				if (Cast.asBool(scope, exp.getStopCondition().value(scope))) {
					stopReason = "the until: condition of the experiment is true";
					return;
				}
				doStep();
				executed++;
			}
		} catch (final RuntimeException e) {
			fail(e);
		}
	}
	
	public Throwable getFailure() { return failure; }
	
	public long getExecutedSteps() { return executed; }
	
	public long getCycle() { return cycle; }
	
	public String getStopReason() { return stopReason; }
	
}
