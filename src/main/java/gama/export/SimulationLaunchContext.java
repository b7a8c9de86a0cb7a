package gama.export;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The launch settings of an extracted playable model.
 *
 * @param configuration
 *            the launcher settings stored in the package
 */
public record SimulationLaunchContext(LauncherConfiguration configuration) {

	/** Reads the launcher settings from the manifest of an extracted playable model. */
	public static SimulationLaunchContext fromPackage(final SimulationPackage.Extracted extracted) throws IOException {
		final Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(extracted.content().resolve(SimulationPackage.MANIFEST))) {
			properties.load(in);
		}
		return new SimulationLaunchContext(new LauncherConfiguration(properties.getProperty("launcher.title", ""),
				properties.getProperty("launcher.description", ""),
				Boolean.parseBoolean(properties.getProperty("launcher.showHome")),
				properties.getProperty("launcher.startupExperiment", ""),
				properties.getProperty("launcher.image", "")));
	}

}
