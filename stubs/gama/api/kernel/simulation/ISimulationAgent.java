// Stand-in of the model engine: a running simulation.
package gama.api.kernel.simulation;

import gama.api.runtime.scope.IScope;

/** A running simulation. */
public interface ISimulationAgent {

	/** The scope of the simulation, in which its cycle is read. */
	IScope getScope();

	/** The number of steps done. */
	Integer getCycle(IScope scope);

}
