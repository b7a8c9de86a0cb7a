// Stand-in of the model engine: what an expression is evaluated in.
package gama.api.runtime.scope;

import gama.api.kernel.simulation.ISimulationAgent;

/** The context of an evaluation. */
public interface IScope {

	/** The simulation of the scope, or null for the experiment's own scope. */
	ISimulationAgent getSimulation();

}
