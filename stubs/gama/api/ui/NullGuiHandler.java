// Stand-in of the model engine: a headless gui that ignores what it is told.
package gama.api.ui;

import gama.api.exceptions.GamaRuntimeException;
import gama.api.runtime.scope.IScope;

/** A gui without display. */
public class NullGuiHandler {

	/** Receives a runtime error of a simulation; ignored here. */
	public void runtimeError(final IScope scope, final GamaRuntimeException g) {}

}
