package gama.export;

/**
 * The launcher settings of a playable model.
 *
 * @param title
 *            the title shown to the user
 * @param description
 *            the description shown to the user
 * @param showHome
 *            whether the home screen is shown before the experiment starts
 * @param startupExperiment
 *            the default experiment as {@code name@Project/path/model.gaml}, or "" if none
 * @param image
 *            the image file when exporting, its path inside the package when read back, or "" if none
 */
public record LauncherConfiguration(String title, String description, boolean showHome, String startupExperiment,
		String image) {}
