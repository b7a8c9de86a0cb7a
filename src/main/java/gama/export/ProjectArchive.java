package gama.export;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * An editable project archive ({@code .gamp}): a ZIP with {@link #MANIFEST} at its root, the projects under
 * {@code workspace/<Project>/} and the included plugins at their artifact path. A plain ZIP of project
 * directories (a legacy project ZIP) is read too.
 */
public final class ProjectArchive {

	/** The root entry that makes a ZIP a project archive. */
	static final String MANIFEST = "gama-project.properties";

	/** The only format version written and read. */
	static final String FORMAT = "1";

	/** The first name element of a .project file is the project name; the later ones name builders. */
	private static final Pattern PROJECT_NAME = Pattern.compile("<name>\\s*([^<]*?)\\s*</name>");

	/** What {@link #inspect} reads from an archive. */
	public record Info(String description, boolean legacy, List<SimulationPackageManifest.BundleRequirement> plugins) {}

	/** An extracted archive: its directory, and each project name with its directory under directory/workspace. */
	public record Extracted(Path directory, Map<String, Path> projects) {}

	/** The projects of an archive, as ZIP entry prefix to project name (in a stable order), and its plugins. */
	private record Layout(boolean legacy, Map<String, String> roots,
			List<SimulationPackageManifest.BundleRequirement> plugins) {}

	private ProjectArchive() {}

	/** Reads the description of an archive, failing when it is not a project archive of a known format. */
	public static Info inspect(final Path archive) throws IOException {
		try (ZipFile zip = open(archive)) {
			final Layout layout = layout(zip, archive);
			final long files = zip.stream().filter(e -> !e.isDirectory() && root(layout, e.getName()) != null).count();
			final StringBuilder description = new StringBuilder(layout.legacy() ? "Legacy project ZIP of "
				: "Project archive of ").append(String.join(", ", layout.roots().values()))
				.append(" (").append(files).append(files == 1 ? " file)" : " files)");
			for (final SimulationPackageManifest.BundleRequirement plugin : layout.plugins()) {
				description.append("\nRequired plugin ").append(plugin.symbolicName()).append(' ')
					.append(plugin.version()).append(plugin.artifact().isEmpty() ? " (not included)" : " (included)");
			}
			return new Info(description.toString(), layout.legacy(), layout.plugins());
		}
	}

	/**
	 * Extracts an archive into a new subdirectory of {@code dir}, with the projects under its workspace/ and the
	 * included plugins at their artifact path; a legacy ZIP is laid out the same way.
	 */
	public static Extracted extract(final Path archive, final Path dir, final BooleanSupplier cancelled)
			throws IOException {
		// Not named "package": a run moves this directory to dir/package.
		final Path directory = Files.createDirectories(dir.resolve("project"));
		try (ZipFile zip = open(archive)) {
			final Layout layout = layout(zip, archive);
			for (final ZipEntry entry : Collections.list(zip.entries())) {
				if (cancelled.getAsBoolean()) { throw new OperationCanceledException(); }
				String name = entry.getName();
				if (layout.legacy()) {
					// A legacy entry is moved from its project directory to workspace/<name>/; the
					// entries outside any project are left out.
					final String root = root(layout, name);
					if (root == null) { continue; }
					name = "workspace/" + layout.roots().get(root) + "/" + name.substring(root.length());
				}
				SimulationPackage.extract(zip, entry, directory.resolve(name));
			}
			final Map<String, Path> projects = new LinkedHashMap<>();
			layout.roots().values().forEach(project -> projects.put(project,
				directory.resolve("workspace").resolve(project)));
			return new Extracted(directory, projects);
		}
	}

	/** Whether a file is a readable ZIP holding a project manifest or a .project. */
	public static boolean isProjectArchive(final Path archive) {
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			return zip.getEntry(MANIFEST) != null || zip.stream().anyMatch(ProjectArchive::isProjectFile);
		} catch (final IOException e) {
			return false;
		}
	}

	private static ZipFile open(final Path archive) throws IOException {
		try {
			return new ZipFile(archive.toFile());
		} catch (final IOException e) {
			throw new IOException("Not a ZIP file: " + archive, e);
		}
	}

	private static boolean isProjectFile(final ZipEntry entry) {
		return !entry.isDirectory() && (entry.getName().equals(".project") || entry.getName().endsWith("/.project"));
	}

	/** Reads the projects and plugins of an archive, from its manifest or, for a legacy ZIP, its .project files. */
	private static Layout layout(final ZipFile zip, final Path archive) throws IOException {
		final ZipEntry manifest = zip.getEntry(MANIFEST);
		if (manifest != null) {
			final Properties properties = new Properties();
			try (InputStream in = zip.getInputStream(manifest)) { properties.load(in); }
			if (!FORMAT.equals(properties.getProperty("format"))) {
				throw new IOException("Unsupported project archive format version " + properties.getProperty("format"));
			}
			final Map<String, String> roots = new LinkedHashMap<>();
			for (final String project : list(properties.getProperty("projects"))) {
				roots.put("workspace/" + project + "/", project);
			}
			// Each plugin is written as name;version;artifact, with an empty artifact when not included.
			final List<SimulationPackageManifest.BundleRequirement> plugins = new ArrayList<>();
			for (final String plugin : list(properties.getProperty("plugins"))) {
				final String[] parts = plugin.split(";", -1);
				try {
					plugins.add(new SimulationPackageManifest.BundleRequirement(parts[0], parts.length > 1 ? parts[1] : "",
						parts.length > 2 ? parts[2] : ""));
				} catch (final IllegalArgumentException e) {
					throw new IOException("Invalid plugin requirement " + plugin + ": " + e.getMessage(), e);
				}
			}
			return new Layout(false, roots, plugins);
		}
		// A playable model also holds workspace/<P>/.project: without this check it would pass as a legacy ZIP.
		if (zip.getEntry("manifest.properties") != null) {
			throw new IOException("A playable model (manifest.properties and no " + MANIFEST + "), not a project archive: "
				+ archive);
		}
		final Map<String, String> roots = new TreeMap<>();
		for (final ZipEntry entry : zip.stream().filter(ProjectArchive::isProjectFile).toList()) {
			final String root = entry.getName().substring(0, entry.getName().length() - ".project".length());
			final Matcher matcher;
			try (InputStream in = zip.getInputStream(entry)) {
				matcher = PROJECT_NAME.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// Without a name element, the directory name (or the archive name for the ZIP root) is used.
			final String fallback = root.isEmpty() ? archive.getFileName().toString().replaceFirst("\\.[^.]*$", "")
				: Path.of(root).getFileName().toString();
			roots.put(root, matcher.find() && !matcher.group(1).isEmpty() ? matcher.group(1) : fallback);
		}
		if (roots.isEmpty()) {
			throw new IOException("Not a project archive (no " + MANIFEST + " and no .project): " + archive);
		}
		return new Layout(true, roots, List.of());
	}

	/** The comma-separated values of a manifest property. */
	private static List<String> list(final String value) {
		return value == null ? List.of()
			: Arrays.stream(value.split(",")).map(String::trim).filter(item -> !item.isEmpty()).toList();
	}

	/** The longest project prefix of an entry name, so that an entry of a nested project goes to that project. */
	private static String root(final Layout layout, final String name) {
		return layout.roots().keySet().stream().filter(name::startsWith)
			.max(Comparator.comparingInt(String::length)).orElse(null);
	}

}
