// Stand-in of the model engine: an error found while compiling a model, with its line.
package gama.api.compilation;

/** A compilation error: its message and where it lies. */
public record GamlCompilationError(String message, Location location) {

	/** A line of the model file, from 1. */
	public record Location(int line) {}

	/** Whether this is an error; the stand-in reports errors only. */
	public boolean isError() { return true; }

}
