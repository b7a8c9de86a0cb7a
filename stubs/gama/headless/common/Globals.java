// Stand-in of the model engine: where the headless runs write their outputs.
package gama.headless.common;

/** The output locations of the headless runs. */
public final class Globals {

	/** The directory of the outputs. */
	public static String OUTPUT_PATH;

	/** The directory of the snapshots. */
	public static String IMAGES_PATH;

}
