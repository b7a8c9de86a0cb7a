// Stand-in of the model engine: a runtime error of a simulation.
package gama.api.exceptions;

/** A runtime error raised while a simulation steps. */
public class GamaRuntimeException extends RuntimeException {

	/** A runtime error with the given text. */
	public GamaRuntimeException(final String message) { super(message); }

	/** Whether this is only a warning; the stand-in raises errors only. */
	public boolean isWarning() { return false; }

}
