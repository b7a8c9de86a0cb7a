package gama.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/** Writes playable models ({@code .gamx}). */
public final class SimulationPackageExporter {

	/** The version of this GAMA, which the packages written here require. */
	static final String RUNTIME_VERSION = "0.0.0-SNAPSHOT";

	private SimulationPackageExporter() {}

	/**
	 * Writes a playable model: its manifest, the files of the models under {@code workspace/}, the plugin JARs under
	 * {@code plugins/} and the launcher image under {@code launcher/}.
	 */
	public static void export(final ExportModels models, final List<ExportModels.Experiment> experiments,
			final LauncherConfiguration launcher, final String id, final String version, final List<Path> pluginFiles,
			final Path target, final IProgressMonitor monitor) throws IOException {
		final Properties manifest = new Properties();
		manifest.setProperty("format", SimulationPackageManifest.FORMAT);
		manifest.setProperty("id", id);
		manifest.setProperty("version", version);
		manifest.setProperty("runtime", RUNTIME_VERSION);
		for (int i = 0; i < experiments.size(); i++) {
			manifest.setProperty("experiment." + (i + 1),
					experiments.get(i).name() + "@" + experiments.get(i).modelPath().replaceFirst("^/", ""));
		}
		// The entry names and the files they are read from, without duplicates.
		final Map<String, Path> entries = new LinkedHashMap<>();
		for (final IFile file : models.files()) {
			// Each involved project keeps its .project, so that workspace/<P> is a project.
			final IFile description = file.getProject().getFile(IProjectDescription.DESCRIPTION_FILE_NAME);
			entries.putIfAbsent("workspace" + description.getFullPath(), location(description));
			entries.putIfAbsent("workspace" + file.getFullPath(), location(file));
		}
		for (int i = 0; i < pluginFiles.size(); i++) {
			final SimulationPackageManifest.BundleRequirement plugin;
			try {
				plugin = SimulationPackageLauncher.identity(pluginFiles.get(i));
			} catch (final IOException e) {
				throw new IOException(pluginFiles.get(i) + " is not a plugin (" + e.getMessage() + ")", e);
			}
			manifest.setProperty("bundle." + (i + 1),
					plugin.symbolicName() + "," + plugin.version() + "," + plugin.artifact());
			entries.put(plugin.artifact(), pluginFiles.get(i));
		}
		String image = "";
		if (!launcher.image().isEmpty()) {
			final Path imageFile = Path.of(launcher.image());
			image = "launcher/" + imageFile.getFileName();
			entries.put(image, imageFile);
		}
		manifest.setProperty("launcher.title", launcher.title());
		manifest.setProperty("launcher.description", launcher.description());
		manifest.setProperty("launcher.showHome", Boolean.toString(launcher.showHome()));
		manifest.setProperty("launcher.startupExperiment", launcher.startupExperiment());
		manifest.setProperty("launcher.image", image);
		final SubMonitor progress = SubMonitor.convert(monitor, "Writing " + target.getFileName(), entries.size());
		Files.createDirectories(target.toAbsolutePath().getParent());
		try (OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(SimulationPackage.MANIFEST));
			// Since Java 18, the keys are stored sorted.
			manifest.store(zip, "GAMA playable model");
			for (final Map.Entry<String, Path> entry : entries.entrySet()) {
				progress.split(1);
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				Files.copy(entry.getValue(), zip);
			}
		}
	}

	/** The file of a workspace resource on disk. */
	private static Path location(final IFile file) {
		return file.getLocation().toFile().toPath();
	}

}
