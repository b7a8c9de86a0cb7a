// Stand-in of the model engine: a named species of a compiled model.
package gama.api.kernel.species;

/** A species of a compiled model. */
public interface ISpecies {

	/** The name of the species. */
	String getName();

}
