/*
 * Drives the built program end to end on .gamp project archives. Before each test, project P is
 * written with two models and a .project that declares a linked folder whose target lies outside
 * the project, along with a plugin JAR. The tests check that packaging one model still archives
 * the whole project, that links are left out unless resolved, and how plugins are required,
 * included or supplied. They also cover validation of archives and legacy ZIPs, warnings included,
 * and running a chosen model and experiment.
 */
package gama.headless.packaging;

import static gama.headless.packaging.Headless.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of project archives (.gamp), run as a user runs them. */
class ProjectArchiveIT {

	@TempDir
	Path dir;

	@BeforeEach
	void project() throws IOException {
		// This is the target of the linked folder data, placed outside P.
		Headless.write(dir.resolve("outside/roads.csv"), "a,b\n");
		// main stops at cycle 4, while other has no limit. wrong.gaml lacks its closing brace, so
		// it does not compile.
		Headless.project(dir, "P", "models/m.gaml", "model m\nexperiment main until: cycle >= 4 { }\nexperiment other { }\n",
			"models/wrong.gaml", "model wrong\nexperiment e {\n");
		// A linked folder, declared in the .project, whose target lies outside the project.
		Headless.write(dir.resolve("P/.project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>P"
			+ "</name><linkedResources><link><name>data</name><type>2</type><location>" + dir.resolve("outside")
			+ "</location></link></linkedResources></projectDescription>\n");
		// A null requires gives the plugin no Require-Bundle header.
		Headless.plugin(dir.resolve("p.jar"), "my.plugin", "1.2.0", null);
	}

	/**
	 * Opens the archive as a ZIP file system just long enough to test whether one entry exists.
	 */
	private static boolean holds(final Path archive, final String entry) throws IOException {
		try (FileSystem zip = FileSystems.newFileSystem(archive)) { return Files.exists(zip.getPath(entry)); }
	}

	@Test
	void archivesTheWholeProjectAndLeavesLinksOutUnlessResolved() throws Exception {
		// Naming a model still archives the whole project. The 3 files are .project and the two
		// models, because the linked data folder is left out with a warning.
		final String out = run(dir, "-package", "P/models/m.gaml", "p.gamp").expect(0).out();
		assertTrue(out.contains("The whole project P is archived, not only m.gaml")
			&& out.contains("WARNING: Linked resource /P/data is left out") && out.contains("Project archive of P (3 files)"), out);
		assertTrue(holds(dir.resolve("p.gamp"), "workspace/P/.project") && !holds(dir.resolve("p.gamp"), "workspace/P/data"));
		// -resolve-links copies what the link points to under the link's name inside the project.
		run(dir, "-package", "P", "r.gamp", "-resolve-links").expect(0);
		assertTrue(holds(dir.resolve("r.gamp"), "workspace/P/data/roads.csv"));
		// -plugin alone only records the requirement. Adding -include-plugins also stores the JAR
		// as plugins/name_version.jar.
		assertTrue(run(dir, "-package", "P", "d.gamp", "-plugin", "p.jar").expect(0).out()
			.contains("Required plugin my.plugin 1.2.0 (not included)\n"));
		assertTrue(run(dir, "-package", "P", "i.gamp", "-plugin", "p.jar", "-include-plugins").expect(0).out()
			.contains("Required plugin my.plugin 1.2.0 (included)"));
		assertTrue(holds(dir.resolve("i.gamp"), "plugins/my.plugin_1.2.0.jar"));
	}

	@Test
	void validatesArchivesAndLegacyZipsWithWarnings() throws Exception {
		run(dir, "-package", "P", "p.gamp").expect(0);
		// In a .gamp a model that does not compile is only a warning: it is counted in the summary
		// and the exit code stays 0.
		final String out = run(dir, "-validate-package", "p.gamp").expect(0).out();
		assertTrue(out.contains("format: GAMA editable project archive (.gamp), version 1")
			&& out.contains("model P/models/m.gaml: compiles") && out.contains("WARNING: Model P/models/wrong.gaml does not compile")
			&& out.contains("VALID: p.gamp (1 warning(s))"), out);
		// A legacy project ZIP: the project directory zipped as it is.
		try (FileSystem zip = FileSystems.newFileSystem(dir.resolve("legacy.gamp"), java.util.Map.of("create", "true"))) {
			// Entries at the root with no workspace/ prefix and no manifest make a legacy ZIP, and
			// the 2 files are .project and m.gaml.
			Files.copy(dir.resolve("P/.project"), zip.getPath(".project"));
			Files.createDirectories(zip.getPath("models"));
			Files.copy(dir.resolve("P/models/m.gaml"), zip.getPath("models/m.gaml"));
		}
		assertTrue(run(dir, "-validate-package", "legacy.gamp").expect(0).out()
			.contains("format: legacy project ZIP (no GAMA manifest)\n  Legacy project ZIP of P (2 files)"));
		Files.writeString(dir.resolve("text.gamp"), "not a zip");
		assertTrue(run(dir, "-validate-package", "text.gamp").expect(1).err().contains("Not a ZIP file"));
		// A playable model renamed to .gamp is refused, and the message suggests restoring its
		// extension.
		run(dir, "-package", "P/models/m.gaml", "m.gamx").expect(0);
		Files.move(dir.resolve("m.gamx"), dir.resolve("m.gamp"));
		assertTrue(run(dir, "-validate-package", "m.gamp").expect(1).err().contains("rename it to .gamx"));
	}

	@Test
	void runsTheChosenModelAndExperiment() throws Exception {
		// Deleting wrong.gaml leaves m.gaml as the only model, so -experiment alone picks a model,
		// while a run without options stops at its two experiments.
		Files.delete(dir.resolve("P/models/wrong.gaml"));
		run(dir, "-package", "P", "p.gamp").expect(0);
		assertTrue(run(dir, "-run-package", "p.gamp", "-experiment", "main").expect(0).out()
			.contains("Experiment main stopped at cycle 4 after 4 step(s)"));
		// other has no until: condition, so -until-cycle 2 is what stops it.
		assertTrue(run(dir, "-run-package", "p.gamp", "-model", "P/models/m.gaml", "-experiment", "other", "-until-cycle", "2")
			.expect(0).out().contains("Experiment other stopped at cycle 2 after 2 step(s)"));
		assertTrue(run(dir, "-run-package", "p.gamp").expect(1).err().contains("P/models/m.gaml defines several experiments"));
		// A model path that leads outside the archive's workspace is reported as not contained.
		assertTrue(run(dir, "-run-package", "p.gamp", "-model", "../outside/m.gaml").expect(1).err()
			.contains("The project archive contains no model ../outside/m.gaml"));
		// The plugin is only required, not included or installed, so the run fails.
		run(dir, "-package", "P", "d.gamp", "-plugin", "p.jar").expect(0);
		assertTrue(run(dir, "-run-package", "d.gamp", "-experiment", "main").expect(1).err()
			.contains("Plugin my.plugin 1.2.0 is required but neither installed nor included"));
		// The failed runs leave nothing behind in TMPDIR either.
		assertFalse(Files.list(dir.resolve("tmp")).findAny().isPresent());
	}

	@Test
	void includedAndSuppliedPluginsAreInstalledForTheCommand() throws Exception {
		// The included plugin is installed for the validation only.
		run(dir, "-package", "P", "i.gamp", "-plugin", "p.jar", "-include-plugins").expect(0);
		assertTrue(run(dir, "-validate-package", "i.gamp").expect(0).out().contains("installed included plugin my.plugin 1.2.0"));
		run(dir, "-package", "P", "d.gamp", "-plugin", "p.jar").expect(0);
		// The supplied JAR satisfies the recorded requirement. The one warning left comes from
		// wrong.gaml, which this test keeps.
		final String out = run(dir, "-validate-package", "d.gamp", "-plugin", "p.jar").expect(0).out();
		assertTrue(out.contains("VALID: d.gamp (1 warning(s))") && !out.contains("neither installed nor included"), out);
	}

}
