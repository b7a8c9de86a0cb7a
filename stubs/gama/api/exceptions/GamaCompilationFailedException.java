// Stand-in of the model engine: a model that does not compile, with its errors as the message.
package gama.api.exceptions;

import gama.api.compilation.GamlCompilationError;

import java.util.List;
import java.util.stream.Collectors;

/** Thrown when a model does not compile. */
public class GamaCompilationFailedException extends Exception {

	/** A failure whose message lists the given errors, e.g. "line 3: Unexpected }". */
	public GamaCompilationFailedException(final List<GamlCompilationError> errors) {
		super(errors.stream().map(e -> "line " + e.location().line() + ": " + e.message())
				.collect(Collectors.joining("; ")));
	}

}
