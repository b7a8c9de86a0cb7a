// Stand-in of the model engine: a compiled expression.
package gama.api.gaml.expressions;

import gama.api.runtime.scope.IScope;

/** A compiled expression. */
public interface IExpression {

	/** The value of the expression in the given scope. */
	Object value(IScope scope);

}
