/*
 * Checks the rules that the archive commands rest on by calling the manifest, launcher and project
 * archive classes directly on small files written into a fresh temporary directory. The helpers
 * build a bundle requirement, check a host runtime against a manifest that declares no bundles,
 * and write a ZIP from name and content pairs. The tests cover how versions compare, how
 * requirement names and versions are checked, whether a plugin JAR has the identity it claims, and
 * how a legacy project ZIP is told apart from an archive that carries a manifest.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the archive commands rest on: versions, plugin identity and archive kinds. */
class ArchiveRulesTest {

	/**
	 * JUnit gives each test a new directory, and both the zip helper and the plugin JAR test write
	 * into it.
	 */
	@TempDir
	Path dir;

	/**
	 * The third component is left empty because these tests depend only on the name and the
	 * version.
	 */
	private static SimulationPackageManifest.BundleRequirement requirement(final String name, final String version) {
		return new SimulationPackageManifest.BundleRequirement(name, version, "");
	}

	/**
	 * Only the runtime field varies, and the expected outcome is that requireRuntime throws
	 * IOException when the host is older than what is required.
	 */
	private static void requireRuntime(final String required, final String host) throws IOException {
		new SimulationPackageManifest("id", "1.0.0", required, List.of(), List.of()).requireRuntime(host);
	}

	/**
	 * The entries come in pairs of entry name and text, so ("a.txt", "a") writes one entry, a.txt,
	 * containing the single byte of "a".
	 */
	private Path zip(final String name, final String... entries) throws IOException {
		final Path file = dir.resolve(name);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes());
			}
		}
		return file;
	}

	@Test
	void aNewerRuntimeIsRefusedWhateverItsQualifier() throws IOException {
		// Equal snapshot versions pass, and 2024.9 is older than 2025.1.0. The host
		// 1.10.0.qualifier meets 1.10.0, so a qualifier on the host never makes it older.
		requireRuntime("0.0.0-SNAPSHOT", "0.0.0-SNAPSHOT");
		requireRuntime("2024.9", "2025.1.0");
		requireRuntime("1.10.0", "1.10.0.qualifier");
		// Versions compare as numbers, not as text, so 1.9.9 is older than 1.10.0 because 9 is
		// less than 10. A snapshot host 0.0.0 is refused against 2025.1.0, qualifier or not.
		assertThrows(IOException.class, () -> requireRuntime("1.10.0", "1.9.9"));
		assertThrows(IOException.class, () -> requireRuntime("2025.1.0", "0.0.0-SNAPSHOT"));
	}

	@Test
	void aRequirementAcceptsItsVersionOrANewerOne() {
		assertTrue(requirement("my.plugin", "1.2.0").accepts("1.2.0"));
		// A missing micro counts as lower, and the minor parts compare as numbers: 1.2 against
		// 1.10.0 gives 10 > 2, so the requirement is accepted.
		assertTrue(requirement("my.plugin", "1.2").accepts("1.10.0"));
		// Qualifiers break the tie when the numbers are equal: b is required, and the host's a is
		// older, so it is refused.
		assertFalse(requirement("my.plugin", "1.2.0.b").accepts("1.2.0.a"));
		// Names and versions are checked when the requirement is built: a name with a space, or a
		// non-numeric version segment, throws before accepts is ever called.
		assertThrows(IllegalArgumentException.class, () -> requirement("my plugin", "1.0.0"));
		assertThrows(IllegalArgumentException.class, () -> requirement("my.plugin", "1.x"));
	}

	@Test
	void aPluginJarMustBeThePluginItClaimsToBe() throws IOException {
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The symbolic name carries a directive after the semicolon. The call below passes, so
		// only the part before it is compared with the required name.
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "my.plugin;singleton:=true");
		manifest.getMainAttributes().putValue("Bundle-Version", "1.2.0");
		final Path jar = dir.resolve("p.jar");
		// The JAR holds nothing but its manifest, which is all that validatePlugin reads.
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {}
		SimulationPackageLauncher.validatePlugin(jar, requirement("my.plugin", "1.2"));
		// The message names the JAR path, the required identity, and the identity actually found.
		assertEquals(jar + " is not the plugin my.plugin 1.3.0 (it is my.plugin 1.2.0)", assertThrows(IOException.class,
			() -> SimulationPackageLauncher.validatePlugin(jar, requirement("my.plugin", "1.3.0"))).getMessage());
		assertThrows(IOException.class, () -> SimulationPackageLauncher.validatePlugin(jar, requirement("other", "1.2.0")));
		// A ZIP without a JAR manifest is refused, and the message says so instead of naming an
		// identity.
		assertTrue(assertThrows(IOException.class, () -> SimulationPackageLauncher
			.validatePlugin(zip("empty.jar", "a.txt", "a"), requirement("my.plugin", "1.2.0"))).getMessage()
			.endsWith("(it has no manifest)"));
	}

	@Test
	void aProjectZipIsLegacyAndAPlayableModelIsNoProjectArchive() throws IOException {
		// The project sits in folder Roads but its .project names it City, and notes.txt lies
		// outside the project folder. The expected description uses City and counts 2 files for
		// these three entries.
		final Path legacy = zip("legacy.gamp", "Roads/.project", "<projectDescription><name>City</name></projectDescription>",
			"Roads/models/m.gaml", "model m", "notes.txt", "outside any project");
		final ProjectArchive.Info info = ProjectArchive.inspect(legacy);
		assertTrue(info.legacy() && info.description().equals("Legacy project ZIP of City (2 files)"), info.description());
		// Extraction files the project under its declared name, City, not its folder name, below
		// project/workspace in the target. The supplier given always answers false.
		assertEquals(List.of("City"), List.copyOf(ProjectArchive.extract(legacy, dir.resolve("x"), () -> false).projects().keySet()));
		assertTrue(Files.isRegularFile(dir.resolve("x/project/workspace/City/models/m.gaml")));
		// An archive with manifest.properties and a workspace/ tree is a project archive, yet
		// inspect refuses it because it is not a legacy ZIP. A ZIP with no project in it is not a
		// project archive at all.
		final Path playable = zip("p.gamp", "manifest.properties", "format=1", "workspace/P/.project", "<name>P</name>");
		assertTrue(ProjectArchive.isProjectArchive(playable));
		assertThrows(IOException.class, () -> ProjectArchive.inspect(playable));
		assertFalse(ProjectArchive.isProjectArchive(zip("plain.zip", "a.txt", "a")));
	}

}
