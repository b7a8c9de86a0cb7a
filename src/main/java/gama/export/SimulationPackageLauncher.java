package gama.export;

import java.io.IOException;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import org.osgi.framework.Version;

/** The checks made before the plugins of a playable model are installed. */
public final class SimulationPackageLauncher {

	private SimulationPackageLauncher() {}

	/** Throws when a JAR is not the required plugin, with that exact symbolic name and version. */
	public static void validatePlugin(final Path jar, final SimulationPackageManifest.BundleRequirement requirement)
			throws IOException {
		final String expected = jar + " is not the plugin " + requirement.symbolicName() + " " + requirement.version();
		final SimulationPackageManifest.BundleRequirement actual;
		try {
			actual = identity(jar);
		} catch (final IOException e) {
			throw new IOException(expected + " (" + e.getMessage() + ")", e);
		}
		// 1.0 and 1.0.0 are the same OSGi version.
		if (!actual.symbolicName().equals(requirement.symbolicName())
				|| !Version.parseVersion(actual.version()).equals(Version.parseVersion(requirement.version()))) {
			throw new IOException(expected + " (it is " + actual.symbolicName() + " " + actual.version() + ")");
		}
	}

	/**
	 * The identity of a plugin JAR from the OSGi headers of its manifest, with its artifact path in a package,
	 * {@code plugins/<symbolicName>_<version>.jar}. The message of the exception says why it is not a plugin.
	 */
	static SimulationPackageManifest.BundleRequirement identity(final Path jar) throws IOException {
		final Manifest manifest;
		try (JarFile file = new JarFile(jar.toFile())) {
			manifest = file.getManifest();
		} catch (final ZipException e) {
			throw new IOException("it is not a JAR file", e);
		}
		if (manifest == null) { throw new IOException("it has no manifest"); }
		final Attributes headers = manifest.getMainAttributes();
		final String name = headers.getValue("Bundle-SymbolicName");
		final String version = headers.getValue("Bundle-Version");
		if (name == null || version == null) { throw new IOException("it has no OSGi identity"); }
		// Attributes such as ;singleton:=true are not part of the name.
		final String symbolicName = name.split(";", 2)[0].trim();
		try {
			return new SimulationPackageManifest.BundleRequirement(symbolicName, version.trim(),
					"plugins/" + symbolicName + "_" + version.trim() + ".jar");
		} catch (final IllegalArgumentException e) {
			throw new IOException("it has an invalid OSGi identity: " + e.getMessage(), e);
		}
	}

}
