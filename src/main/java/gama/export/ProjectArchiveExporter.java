package gama.export;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/** Plans and writes the editable project archive ({@code .gamp}) of a project, see {@link ProjectArchive}. */
public final class ProjectArchiveExporter {

	/**
	 * What an export archives: the files of the project, its linked resources (left out unless resolved), the
	 * plugins it declares by symbolic name, and the warnings about what is left out.
	 */
	public record Plan(IProject project, List<IFile> files, List<IResource> links, Map<String, Bundle> plugins,
			List<String> warnings) {

		/** Whether the archive requires plugins that are not part of this install. */
		public boolean hasExtraPlugins() { return !plugins.isEmpty(); }
	}

	private ProjectArchiveExporter() {}

	/**
	 * Lists the files of a project, .project included, and its linked resources, and finds the installed
	 * plugins named by {@code extraPluginNames}.
	 */
	public static Plan plan(final IProject project, final Set<String> extraPluginNames,
			final IProgressMonitor monitor) throws CoreException {
		final List<IFile> files = new ArrayList<>();
		final List<IResource> links = new ArrayList<>();
		final List<String> warnings = new ArrayList<>();
		project.accept(resource -> {
			if (monitor.isCanceled()) { throw new OperationCanceledException(); }
			// A linked resource points outside the project, so its content is not descended.
			if (resource.isLinked()) {
				links.add(resource);
				warnings.add("Linked resource " + resource.getFullPath()
					+ " is left out unless -resolve-links includes its target");
				return false;
			}
			if (resource instanceof final IFile file) { files.add(file); }
			return true;
		});
		final Map<String, Bundle> plugins = new LinkedHashMap<>();
		// They are installed and resolved for the command, so the platform knows them.
		for (final String name : extraPluginNames) { plugins.put(name, Platform.getBundle(name)); }
		return new Plan(project, files, links, plugins, warnings);
	}

	/**
	 * Writes the archive of a plan: its manifest, the project files under workspace/, the targets of the linked
	 * resources when {@code resolveLinks}, and the plugin JARs when {@code includePlugins}.
	 */
	public static void export(final Plan plan, final boolean resolveLinks, final boolean includePlugins,
			final Path target, final IProgressMonitor monitor) throws IOException {
		final List<String> requirements = new ArrayList<>();
		final Map<String, Path> jars = new LinkedHashMap<>();
		for (final Map.Entry<String, Bundle> plugin : plan.plugins().entrySet()) {
			final String version = plugin.getValue().getVersion().toString();
			final String artifact = "plugins/" + plugin.getKey() + "_" + version + ".jar";
			// Read back by ProjectArchive as name;version;artifact, the artifact empty when not included.
			requirements.add(plugin.getKey() + ";" + version + ";" + (includePlugins ? artifact : ""));
			// The location of a temporary plugin is "reference:" followed by the file URI of its JAR.
			if (includePlugins) {
				jars.put(artifact, Path.of(URI.create(plugin.getValue().getLocation().replaceFirst("^reference:", ""))));
			}
		}
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
			final Properties manifest = new Properties();
			manifest.setProperty("format", ProjectArchive.FORMAT);
			manifest.setProperty("projects", plan.project().getName());
			manifest.setProperty("plugins", String.join(",", requirements));
			zip.putNextEntry(new ZipEntry(ProjectArchive.MANIFEST));
			manifest.store(zip, "GAMA project archive");
			zip.closeEntry();
			for (final IFile file : plan.files()) {
				write(zip, "workspace" + file.getFullPath(), file.getLocation().toPath(), monitor);
			}
			if (resolveLinks) {
				for (final IResource link : plan.links()) {
					// The target's content takes the link's place: a linked file is one entry, the
					// files of a linked folder lie under the folder's workspace path.
					final Path location = link.getLocation().toPath();
					try (Stream<Path> walk = Files.walk(location)) {
						for (final Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
							final String relative = location.relativize(file).toString().replace(File.separatorChar, '/');
							write(zip, "workspace" + link.getFullPath() + (relative.isEmpty() ? "" : "/" + relative), file,
								monitor);
						}
					}
				}
			}
			for (final Map.Entry<String, Path> jar : jars.entrySet()) { write(zip, jar.getKey(), jar.getValue(), monitor); }
		}
	}

	private static void write(final ZipOutputStream zip, final String name, final Path file,
			final IProgressMonitor monitor) throws IOException {
		if (monitor.isCanceled()) { throw new OperationCanceledException(); }
		zip.putNextEntry(new ZipEntry(name));
		Files.copy(file, zip);
		zip.closeEntry();
	}

}
