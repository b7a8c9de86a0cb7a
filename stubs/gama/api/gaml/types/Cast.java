// Stand-in of the model engine: the conversion of values.
package gama.api.gaml.types;

import gama.api.runtime.scope.IScope;

/** Converts values between types. */
public final class Cast {

	/** The value as a boolean: only true is true. */
	public static boolean asBool(final IScope scope, final Object value) { return Boolean.TRUE.equals(value); }

}
