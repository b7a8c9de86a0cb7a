package gama.headless.packaging;

import gama.api.exceptions.GamaRuntimeException;
import gama.api.runtime.scope.IScope;
import gama.api.ui.NullGuiHandler;

import java.util.function.Consumer;

/**
 * A headless gui handler that counts runtime errors (warnings excluded) and passes each of them to a listener.
 */
final class ErrorRecordingGui extends NullGuiHandler {

	private final Consumer<GamaRuntimeException> listener;
	private volatile int errors;

	ErrorRecordingGui(final Consumer<GamaRuntimeException> listener) {
		this.listener = listener;
	}

	@Override
	public void runtimeError(final IScope scope, final GamaRuntimeException error) {
		super.runtimeError(scope, error);
		// Null errors and warnings are neither counted nor passed to the listener; the parent
		// handler still receives them.
		if (error != null && !error.isWarning()) {
			errors++;
			listener.accept(error);
		}
	}

	int errors() { return errors; }

}
