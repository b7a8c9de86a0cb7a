package gama.export;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Reading and extracting a playable model ({@code .gamx}). */
public final class SimulationPackage {

	/** The manifest entry, at the root of the archive. */
	static final String MANIFEST = "manifest.properties";

	private SimulationPackage() {}

	/**
	 * An extracted playable model.
	 *
	 * @param content
	 *            the directory holding the extracted entries
	 * @param workspace
	 *            the packaged workspace, {@code content/workspace}
	 * @param manifest
	 *            the manifest of the package
	 */
	public record Extracted(Path content, Path workspace, SimulationPackageManifest manifest) {

		/** Opens a playable model already extracted in a directory. */
		public static Extracted open(final Path content) throws IOException {
			try (InputStream in = Files.newInputStream(content.resolve(MANIFEST))) {
				return new Extracted(content, content.resolve("workspace"), read(in));
			}
		}

	}

	/** Reads the manifest of a playable model, throwing when the archive is not a valid one. */
	public static SimulationPackageManifest inspect(final Path archive) throws IOException {
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			final ZipEntry entry = zip.getEntry(MANIFEST);
			if (entry == null) { throw new IOException("No " + MANIFEST + " in " + archive); }
			try (InputStream in = zip.getInputStream(entry)) {
				return read(in);
			}
		} catch (final ZipException e) {
			throw new IOException("Not a ZIP file: " + archive, e);
		}
	}

	/**
	 * Checks a playable model against the host version and extracts it into a new {@code content} subdirectory of
	 * {@code dir}.
	 */
	public static Extracted extract(final Path archive, final Path dir, final String hostVersion) throws IOException {
		final SimulationPackageManifest manifest = inspect(archive);
		manifest.requireRuntime(hostVersion);
		final Path content = Files.createDirectories(dir.resolve("content")).toAbsolutePath().normalize();
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			for (final ZipEntry entry : zip.stream().toList()) { extract(zip, entry, content.resolve(entry.getName())); }
		}
		return new Extracted(content, content.resolve("workspace"), manifest);
	}

	/** Writes an entry of an archive to the given path, creating its directories. */
	static void extract(final ZipFile zip, final ZipEntry entry, final Path target) throws IOException {
		if (entry.isDirectory()) {
			Files.createDirectories(target);
		} else {
			Files.createDirectories(target.getParent());
			try (InputStream in = zip.getInputStream(entry)) {
				Files.copy(in, target);
			}
		}
	}

	/** Reads manifest properties. */
	private static SimulationPackageManifest read(final InputStream in) throws IOException {
		final Properties properties = new Properties();
		properties.load(in);
		return SimulationPackageManifest.read(properties);
	}

}
