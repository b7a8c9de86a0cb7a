package gama.headless.packaging;

import gama.export.SimulationPackageLauncher;
import gama.export.SimulationPackageManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Plugins installed for the duration of a single command, from copies in a temporary directory, and uninstalled
 * when closed.
 */
public final class TemporaryPlugins implements AutoCloseable {

	/**
	 * Prefix of the temporary directories the plugins are copied to; the locations containing it identify the
	 * leftovers of a run that did not close, see {@link #removeLeftovers()}.
	 */
	static final String DIRECTORY_PREFIX = "gama-headless-plugins-";

	private final BundleContext context;

	/** created on the first plugin only */
	private Path directory;

	private final Map<String, Bundle> bundles = new LinkedHashMap<>();

	private final Map<String, Path> files = new LinkedHashMap<>();

	private boolean resolved;

	public TemporaryPlugins() {
		this.context = FrameworkUtil.getBundle(TemporaryPlugins.class).getBundleContext();
	}

	/**
	 * Uninstalls the plugins left installed by a previous run that was not closed, recognised by the
	 * {@linkplain #DIRECTORY_PREFIX prefix} of their location.
	 */
	public static void removeLeftovers() {
		final Bundle self = FrameworkUtil.getBundle(TemporaryPlugins.class);
		if (self == null || self.getBundleContext() == null) return;
		for (final Bundle bundle : self.getBundleContext().getBundles()) {
			// The slash makes the prefix match only at the start of a path segment, where the
			// temporary directory name begins with it.
			if (bundle.getLocation().contains("/" + DIRECTORY_PREFIX)) {
				try {
					bundle.uninstall();
				} catch (final BundleException | IllegalStateException e) {
					System.err.println(
						"Unable to remove the leftover plugin " + bundle.getLocation() + ": " + e);
				}
			}
		}
	}

	/**
	 * Installs a temporary plugin. A plugin already present in the platform, or already installed here, cannot be
	 * replaced.
	 */
	public Path install(final Path file, final SimulationPackageManifest.BundleRequirement declared)
	throws IOException {
		// Every install must come before resolve, which wires the installed set once.
		if (resolved) throw new IllegalStateException("Plugins must all be installed before being resolved");
		if (!Files.isRegularFile(file)) throw new IOException("Plugin JAR not found: " + file);
		// A declared requirement, when given, names the plugin instead of the OSGi headers of its
		// JAR.
		final var id = declared != null ? declared : identity(file);
		final String name = id.symbolicName();
		final var registered = Platform.getBundle(name);
		// Duplicates are detected by symbolic name only, whatever the version.
		if (registered != null || bundles.containsKey(name)) throw new IOException(
			"Plugin " + name + " is already installed"
				+ (registered == null ? "" : " (version " + registered.getVersion() + ")")
				+ "; an installed plugin cannot be replaced");
		if (directory == null) { directory = Files.createTempDirectory(DIRECTORY_PREFIX); }
		// The copy is named after symbolic name and version, e.g. my.plugin_1.2.0.jar.
		final Path copy = directory.resolve(name + "_" + id.version() + ".jar");
		Files.copy(file, copy);
		// Validation runs on the copy; a requirement without an artifact path gets plugins/
		// followed by the copy's file name.
		SimulationPackageLauncher.validatePlugin(copy,
			new SimulationPackageManifest.BundleRequirement(name, id.version(),
				id.artifact().isEmpty() ? "plugins/" + copy.getFileName() : id.artifact()));
		try {
			// A reference: location makes the framework read the JAR in place, so the copy must
			// outlive the bundle; close uninstalls before deleting the directory.
			bundles.put(name, context.installBundle("reference:" + copy.toUri().toASCIIString()));
		} catch (final BundleException e) {
			throw new IOException("Unable to install plugin " + name + ": " + e.getMessage(), e);
		}
		// Recorded only once installation succeeded.
		files.put(name, copy);
		return copy;
	}

	/**
	 * The identity of a plugin JAR, read from the OSGi headers of its MANIFEST.
	 */
	static SimulationPackageManifest.BundleRequirement identity(final Path file) throws IOException {
		try (JarFile jar = new JarFile(file.toFile())) {
			final Manifest manifest = jar.getManifest();
			if (manifest == null) throw new IOException("Not a plugin (no manifest): " + file);
			final String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			final String version = manifest.getMainAttributes().getValue("Bundle-Version");
			if (name == null || version == null)
				throw new IOException("Not a plugin (no OSGi identity): " + file);
			try {
				// Attributes after ';' in Bundle-SymbolicName, such as singleton:=true, are
				// dropped from the name and the artifact path.
				return new SimulationPackageManifest.BundleRequirement(name.split(";", 2)[0].trim(),
					version.trim(), "plugins/" + name.split(";", 2)[0].trim() + ".jar");
			} catch (final IllegalArgumentException invalid) {
				throw new IOException("Invalid plugin identity in " + file + ": " + invalid.getMessage(),
					invalid);
			}
		}
	}

	/**
	 * Resolves all the installed plugins together; no plugin can be installed afterwards.
	 */
	public void resolve() throws IOException {
		// Set first, so installs are refused afterwards even when there is nothing to resolve or
		// resolution fails.
		resolved = true;
		if (bundles.isEmpty()) return;
		// The plugins must be resolved before gama.core is active
		final Bundle gama = Platform.getBundle("gama.core");
		if (gama != null && gama.getState() == Bundle.ACTIVE) throw new IOException(
			"Plugins must be installed before GAMA is initialized");
		// Bundle 0 is the OSGi system bundle, through which the framework wiring is reached.
		final FrameworkWiring wiring = context.getBundle(Constants.SYSTEM_BUNDLE_ID).adapt(FrameworkWiring.class);
		if (!wiring.resolveBundles(bundles.values())) {
			// Bundles still INSTALLED after the attempt are the ones that could not be resolved.
			final var missing = bundles.values().stream().filter(b -> b.getState() == Bundle.INSTALLED)
				.map(Bundle::getSymbolicName).toList();
			throw new IOException("Cannot resolve the dependencies of plugin(s) " + missing
				+ ": they require bundles that this GAMA does not provide");
		}
	}

	public Map<String, Path> files() { return Collections.unmodifiableMap(files); }

	public boolean isEmpty() { return bundles.isEmpty(); }

	@Override
	public synchronized void close() {
		// Uninstalls in the reverse order of installation
		final var order = new ArrayList<>(bundles.values());
		Collections.reverse(order);
		for (final Bundle bundle : order) {
			try {
				bundle.uninstall();
			} catch (final BundleException | IllegalStateException e) {
				System.err.println("Unable to uninstall plugin " + bundle.getSymbolicName() + ": " + e);
			}
		}
		// Cleared even when an uninstall failed, so a second close uninstalls nothing.
		bundles.clear();
		if (directory != null) { PackageCommands.delete(directory); }
		directory = null;
	}

}
