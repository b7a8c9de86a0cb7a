// Stand-in of the model engine: the suffixes of the model files.
package gama.api.constants;

/** Recognizes model files by their suffix. */
public final class GamlFileExtension {

	/** Whether the file name is a .gaml model. */
	public static boolean isGaml(final String fileName) { return fileName.endsWith(".gaml"); }

	/** Whether the file name is a .experiment model. */
	public static boolean isExperiment(final String fileName) { return fileName.endsWith(".experiment"); }

}
