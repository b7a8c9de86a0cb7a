// Stand-in of the model engine: the agent of a running experiment.
package gama.api.kernel.simulation;

import gama.api.gaml.expressions.IExpression;
import gama.api.runtime.scope.IScope;

/** The agent of a running experiment. */
public interface IExperimentAgent {

	/** The scope of the experiment itself. */
	IScope getScope();

	/** The condition that stops the run when true. */
	IExpression getStopCondition();

}
