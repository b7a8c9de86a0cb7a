package gama.export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * The content of the {@code manifest.properties} of a playable model.
 *
 * @param id
 *            the identifier of the playable model
 * @param version
 *            the version of the playable model
 * @param runtimeVersion
 *            the oldest GAMA version able to run it
 * @param experiments
 *            the packaged experiments
 * @param bundles
 *            the required plugins, embedded or not
 */
public record SimulationPackageManifest(String id, String version, String runtimeVersion,
		List<Experiment> experiments, List<BundleRequirement> bundles) {

	/** The only format version of the manifest. */
	static final String FORMAT = "1";

	/**
	 * A packaged experiment.
	 *
	 * @param name
	 *            the experiment name
	 * @param model
	 *            its model, relative to the packaged workspace, e.g. {@code P/models/m.gaml}
	 */
	public record Experiment(String name, String model) {

		/** The experiment as {@code name@P/models/m.gaml}. */
		public String selection() {
			return name + "@" + model;
		}

	}

	/**
	 * A required plugin.
	 *
	 * @param symbolicName
	 *            its OSGi symbolic name
	 * @param version
	 *            the required (minimal) OSGi version
	 * @param artifact
	 *            the path of the embedded JAR inside the package, or "" when the plugin is not embedded
	 */
	public record BundleRequirement(String symbolicName, String version, String artifact) {

		/** Dot-separated tokens of letters, digits, '_' and '-'. */
		private static final Pattern SYMBOLIC_NAME = Pattern.compile("[\\w-]+(\\.[\\w-]+)*");

		/** Checks the identity: throws IllegalArgumentException when it is invalid. */
		public BundleRequirement {
			if (symbolicName == null || !SYMBOLIC_NAME.matcher(symbolicName).matches()) {
				throw new IllegalArgumentException("Invalid plugin symbolic name: " + symbolicName);
			}
			if (version == null || version.isBlank()) {
				throw new IllegalArgumentException("No version for plugin " + symbolicName);
			}
			// Throws IllegalArgumentException on an invalid OSGi version.
			Version.parseVersion(version);
			if (artifact == null) { throw new IllegalArgumentException("No artifact for plugin " + symbolicName); }
		}

		/** Whether an installed version satisfies this requirement, i.e. is not older. */
		public boolean accepts(final String installedVersion) {
			return Version.parseVersion(installedVersion).compareTo(Version.parseVersion(version)) >= 0;
		}

	}

	/** Refuses to run on a host older than the required runtime version. */
	public void requireRuntime(final String hostVersion) throws IOException {
		if (Arrays.compare(release(runtimeVersion), release(hostVersion)) > 0) {
			throw new IOException("This playable model requires GAMA " + runtimeVersion + " or newer; this GAMA is "
					+ hostVersion);
		}
	}

	/** The numeric major.minor.micro of a version such as 0.0.0-SNAPSHOT, missing parts being 0. */
	private static int[] release(final String version) {
		// The qualifier, after '-' or as a fourth '.' part, does not order versions here.
		final String[] parts = version.split("-", 2)[0].split("\\.");
		final int[] release = new int[3];
		for (int i = 0; i < release.length && i < parts.length && parts[i].matches("\\d{1,9}"); i++) {
			release[i] = Integer.parseInt(parts[i]);
		}
		return release;
	}

	/** Reads the manifest properties, throwing on a missing key, another format or an invalid entry. */
	static SimulationPackageManifest read(final Properties properties) throws IOException {
		final String format = required(properties, "format");
		if (!FORMAT.equals(format)) {
			throw new IOException("Unsupported playable model format version " + format + " (supported: " + FORMAT
					+ ")");
		}
		// Lists are stored as numbered keys, from 1 up to the first missing number.
		final List<Experiment> experiments = new ArrayList<>();
		for (int i = 1; properties.containsKey("experiment." + i); i++) {
			final String[] selection = properties.getProperty("experiment." + i).split("@", 2);
			if (selection.length < 2 || selection[0].isBlank() || selection[1].isBlank()) {
				throw new IOException("Invalid experiment." + i + " in the manifest (expected name@Project/model.gaml)");
			}
			experiments.add(new Experiment(selection[0], selection[1]));
		}
		final List<BundleRequirement> bundles = new ArrayList<>();
		for (int i = 1; properties.containsKey("bundle." + i); i++) {
			// name,version,artifact with an empty artifact when the plugin is not embedded
			final String[] parts = properties.getProperty("bundle." + i).split(",", -1);
			try {
				bundles.add(new BundleRequirement(parts[0], parts.length > 1 ? parts[1] : null,
						parts.length > 2 ? parts[2] : ""));
			} catch (final IllegalArgumentException e) {
				throw new IOException("Invalid plugin requirement bundle." + i + ": " + e.getMessage(), e);
			}
		}
		return new SimulationPackageManifest(required(properties, "id"), required(properties, "version"),
				required(properties, "runtime"), List.copyOf(experiments), List.copyOf(bundles));
	}

	/** The value of a mandatory key. */
	private static String required(final Properties properties, final String key) throws IOException {
		final String value = properties.getProperty(key);
		if (value == null || value.isBlank()) { throw new IOException("The manifest has no " + key); }
		return value;
	}

}
