/*
 * Drives the built program end to end on .gamx playable models. Before each test, projects P and
 * Other are written, P is packaged, and the result is then validated or run, with checks on
 * printed text, exit codes and files. Model m imports lib.gaml and reads a CSV that lives in
 * Other, so packaging it needs -project Other unless missing data is allowed. The helpers make
 * altered copies of an archive through a ZIP file system, read its manifest.properties, and
 * package P with fixed arguments. Several tests end by checking that the runs left their temporary
 * directory empty.
 */
package gama.headless.packaging;

import static gama.headless.packaging.Headless.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of playable models (.gamx), run as a user runs them. */
class PlayableModelIT {

	/**
	 * This is also the working directory of every run and the parent of the tmp directory that
	 * Headless.command sets as TMPDIR.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void projects() throws IOException {
		// From P/models, ../../Other/roads.csv reaches the roads.csv of project Other. The
		// experiment main stops at cycle 7, and the batch experiment explore stops at cycle 3.
		// other.gaml declares a second main, so a bare "main" is ambiguous, and broken raises an
		// error on its first step.
		Headless.project(dir, "P", "models/m.gaml", """
			model m
			import "lib.gaml";
			global { file roads <- csv_file("../../Other/roads.csv"); }
			experiment main type: gui until: cycle >= 7 { }
			experiment explore type: batch until: cycle >= 3 repeat: 3 { }
			""", "models/lib.gaml", "model lib\n", "models/other.gaml", "model other\nexperiment main { }\n",
			"models/fails.gaml", "model fails\nexperiment broken { error \"no road found\"; }\n");
		Headless.project(dir, "Other", "roads.csv", "a,b\n");
	}

	/** The given entries of an archive, replaced, for archives that the program would not write. */
	private Path rewrite(final Path archive, final String name, final Map<String, String> entries) throws IOException {
		// The archive is copied first, so several altered variants can be made from one original
		// that stays untouched.
		final Path copy = Files.copy(archive, dir.resolve(name));
		// The jar: URI opens the copy as a writable ZIP file system. Writes are stored when it
		// closes, so the copy is only returned after the try block ends.
		try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + copy.toUri()), Map.of())) {
			for (final var entry : entries.entrySet()) { Files.writeString(zip.getPath(entry.getKey()), entry.getValue()); }
		}
		return copy;
	}

	/**
	 * Reads manifest.properties without extracting the archive.
	 */
	private Properties manifest(final Path archive) throws IOException {
		try (FileSystem zip = FileSystems.newFileSystem(archive)) {
			final Properties properties = new Properties();
			properties.load(Files.newBufferedReader(zip.getPath("manifest.properties")));
			return properties;
		}
	}

	/**
	 * Runs -package P p.gamx -project Other followed by the given options, and requires exit 0.
	 * Calling it again replaces p.gamx.
	 */
	private Path gamx(final String... options) throws Exception {
		final String[] arguments = new String[options.length + 5];
		System.arraycopy(new String[] { "-package", "P", "p.gamx", "-project", "Other" }, 0, arguments, 0, 5);
		System.arraycopy(options, 0, arguments, 5, options.length);
		run(dir, arguments).expect(0);
		return dir.resolve("p.gamx");
	}

	@Test
	void generatesEveryChosenExperimentOfAProjectWithItsSettings() throws Exception {
		// The image content is arbitrary, and the manifest stores it as launcher/icon.png.
		Files.writeString(dir.resolve("icon.png"), "png");
		// One experiment is given fully qualified and the other by its bare name explore, which is
		// unique. The output lists only the chosen experiments, marks the default one, and reports
		// the running GAMA, 0.0.0-SNAPSHOT, as the required runtime.
		final String out = run(dir, "-package", "P", "p.gamx", "-project", "Other", "-experiment", "main@P/models/m.gaml",
			"-experiment", "explore", "-default-experiment", "explore", "-title", "Roads", "-description", "About roads",
			"-image", "icon.png", "-id", "roads", "-version", "2.1.0", "-show-home").expect(0).out();
		assertTrue(out.contains("identifier roads, version 2.1.0, requires GAMA 0.0.0-SNAPSHOT or newer")
			&& out.contains("experiment main@P/models/m.gaml\n") && out.contains("experiment explore@P/models/m.gaml (default)")
			&& !out.contains("other.gaml"), out);
		final Properties manifest = manifest(dir.resolve("p.gamx"));
		assertEquals("Roads|About roads|true|launcher/icon.png", manifest.getProperty("launcher.title") + "|"
			+ manifest.getProperty("launcher.description") + "|" + manifest.getProperty("launcher.showHome") + "|"
			+ manifest.getProperty("launcher.image"));
		try (FileSystem zip = FileSystems.newFileSystem(dir.resolve("p.gamx"))) {
			// Both the data project Other and the imported lib.gaml are packed under workspace/.
			assertTrue(Files.exists(zip.getPath("workspace/Other/roads.csv")) && Files.exists(zip.getPath("workspace/P/models/lib.gaml")));
		}
		// A bare main matches two models, so packaging fails with exit 1. The list of candidates
		// is sorted by model path, and within m.gaml follows the declaration order: fails.gaml
		// first, then main and explore of m.gaml, then other.gaml.
		final String err = run(dir, "-package", "P", "q.gamx", "-project", "Other", "-experiment", "main").expect(1).err();
		assertTrue(err.contains("Several experiments match -experiment main; use name@Project/path/model.gaml. Available: "
			+ "broken@P/models/fails.gaml, main@P/models/m.gaml, explore@P/models/m.gaml, main@P/models/other.gaml"), err);
		assertTrue(run(dir, "-package", "P", "q.gamx", "-project", "Other", "-experiment", "nope").expect(1).err()
			.contains("No experiment matches -experiment nope. Available: "));
	}

	@Test
	void generatesTheExperimentsOfOneModel() throws Exception {
		// A single model file can be the source, and then only its own experiments are packaged.
		final String out = run(dir, "-package", "P/models/other.gaml", "o.gamx").expect(0).out();
		assertTrue(out.contains("experiment main@P/models/other.gaml") && !out.contains("m.gaml"), out);
	}

	@Test
	void missingDataIsRefusedUnlessAllowed() throws Exception {
		// Without -project Other the CSV cannot be found, which is an error whose message names
		// the flag. With -allow-missing-data the same problem becomes a warning and the exit code
		// is 0.
		final String err = run(dir, "-package", "P", "p.gamx").expect(1).err();
		assertTrue(err.contains("ERROR: Unable to find model data file /Other/roads.csv") && err.contains("-allow-missing-data"), err);
		assertTrue(run(dir, "-package", "P", "p.gamx", "-allow-missing-data").expect(0).out()
			.contains("WARNING: Unable to find model data file /Other/roads.csv"));
	}

	@Test
	void validatesAnArchiveAndSaysWhyOneIsInvalid() throws Exception {
		// Every experiment is packaged, and main is set as the default.
		final Path archive = gamx("-title", "Roads", "-default-experiment", "main@P/models/m.gaml");
		final String out = run(dir, "-validate-package", "p.gamx").expect(0).out();
		// Validation compiles each experiment and reports its type.
		assertTrue(out.contains("format: GAMA playable model (.gamx), version 1")
			&& out.contains("title: Roads, default experiment: main@P/models/m.gaml")
			&& out.contains("experiment explore@P/models/m.gaml: compiles (batch)") && out.contains("VALID: p.gamx"), out);
		// Each entry maps an archive name to the reason expected on stderr. The manifest rewrites
		// replace the whole file, and the bundle.1 entry names a plugin that is neither installed
		// nor embedded.
		Files.writeString(dir.resolve("text.gamx"), "not a zip");
		final Map<String, String> invalid = Map.of("text.gamx", "Not a ZIP file",
			rewrite(archive, "newer.gamx", Map.of("manifest.properties", "format=1\nid=x\nversion=1\nruntime=2099.1.0\n"))
				.getFileName().toString(), "requires GAMA 2099.1.0 or newer; this GAMA is 0.0.0-SNAPSHOT",
			rewrite(archive, "broken.gamx", Map.of("workspace/P/models/m.gaml", "model m\nexperiment main {\n"))
				.getFileName().toString(), "P/models/m.gaml:2: Unclosed {",
			rewrite(archive, "renamed.gamx", Map.of("workspace/P/models/m.gaml", "model m\nexperiment other { }\n"))
				.getFileName().toString(), "Experiment main is not defined in P/models/m.gaml",
			rewrite(archive, "plugin.gamx", Map.of("manifest.properties", "format=1\nid=x\nversion=1\nruntime=0.0.0\n"
				+ "bundle.1=absent.plugin,1.0.0,\n")).getFileName().toString(),
			"Plugin absent.plugin 1.0.0 is required but neither installed nor embedded");
		// Each invalid archive must exit 1, print INVALID on stdout, and give its reason on
		// stderr.
		for (final var entry : invalid.entrySet()) {
			final Headless.Result result = run(dir, "-validate-package", entry.getKey()).expect(1);
			assertTrue(result.err().contains(entry.getValue()) && result.out().contains("INVALID"), result.err());
		}
	}

	@Test
	void runsARegularExperimentUntilItsCycleOrItsCondition() throws Exception {
		gamx("-default-experiment", "main@P/models/m.gaml");
		// -until-cycle 5 overrides the until: limit of 7. -output keeps the extracted package
		// under out/package/workspace.
		assertTrue(run(dir, "-run-package", "p.gamx", "-experiment", "main", "-model", "P/models/m.gaml", "-until-cycle", "5",
			"-output", "out").expect(0).out().contains("Experiment main stopped at cycle 5 after 5 step(s)"));
		assertTrue(Files.isRegularFile(dir.resolve("out/package/workspace/P/models/m.gaml")));
		// With no options the run uses the default main and stops at its until: condition, at
		// cycle 7.
		assertTrue(run(dir, "-run-package", "p.gamx").expect(0).out()
			.contains("Experiment main stopped at cycle 7 after 7 step(s), because the until: condition"));
		// The error raised in the first step ends the run with exit 1 and is quoted in the
		// message.
		assertTrue(run(dir, "-run-package", "p.gamx", "-experiment", "broken").expect(1).err()
			.contains("ERROR: Experiment broken failed after 1 step(s): no road found"));
		// out already holds the package from the earlier run, so it is refused.
		assertTrue(run(dir, "-run-package", "p.gamx", "-model", "P/models/other.gaml", "-output", "out").expect(1).err()
			.contains("The output directory must be new or empty"));
		// Repackaged with no default experiment, so the run must be told which one to use. The
		// list again starts with broken@P/models/fails.gaml.
		gamx();
		assertTrue(run(dir, "-run-package", "p.gamx").expect(1).err().contains("The playable model has several experiments; "
			+ "choose one with -experiment name or name@Project/path/model.gaml. Available: broken@P/models/fails.gaml"));
		// TMPDIR is empty again after these runs, whether they succeeded or failed.
		assertFalse(Files.list(dir.resolve("tmp")).findAny().isPresent());
	}

	@Test
	void runsABatchExperimentToItsEnd() throws Exception {
		// explore is the only experiment packaged, so it is picked without -experiment. -hpc is
		// accepted for a batch experiment, while -until-cycle is refused for one.
		gamx("-experiment", "explore");
		assertTrue(run(dir, "-run-package", "p.gamx", "-hpc", "2").expect(0).out().contains("Batch experiment explore completed"));
		assertTrue(run(dir, "-run-package", "p.gamx", "-until-cycle", "3").expect(1).err()
			.contains("-until-cycle cannot be used with the batch experiment explore"));
	}

	@Test
	void pluginsAreEmbeddedAndInstalledForTheCommandOnly() throws Exception {
		// A null requires writes no Require-Bundle header.
		Headless.plugin(dir.resolve("p.jar"), "my.plugin", "1.2.0", null);
		// -plugin embeds the JAR, and the summary counts both the required plugins and the
		// embedded ones.
		assertTrue(run(dir, "-package", "P", "p.gamx", "-project", "Other", "-plugin", "p.jar").expect(0).out()
			.contains("1 required plugin(s), 1 embedded: my.plugin 1.2.0"));
		assertTrue(run(dir, "-validate-package", "p.gamx").expect(0).out().contains("installed embedded plugin my.plugin 1.2.0"));
		assertTrue(run(dir, "-run-package", "p.gamx", "-experiment", "main@P/models/m.gaml", "-until-cycle", "1").expect(0).out()
			.contains("installed embedded plugin my.plugin 1.2.0"));
		// The plugin supplied with -plugin stands for the embedded one, which is not installed again.
		run(dir, "-validate-package", "p.gamx", "-plugin", "p.jar").expect(0);
		// It also stands for a plugin that the playable model requires without embedding it.
		rewrite(dir.resolve("p.gamx"), "declared.gamx", Map.of("manifest.properties", "format=1\nid=x\nversion=1\nruntime=0.0.0\n"
			+ "bundle.1=my.plugin,1.2.0,\n"));
		run(dir, "-validate-package", "declared.gamx", "-plugin", "p.jar").expect(0);
		// needy.plugin requires a bundle that is absent, so resolving its dependencies fails.
		Headless.plugin(dir.resolve("needy.jar"), "needy.plugin", "1.0.0", "no.such.bundle");
		assertTrue(run(dir, "-validate-package", "p.gamx", "-plugin", "needy.jar").expect(1).err()
			.contains("Cannot resolve the dependencies of plugin(s) [needy.plugin]"));
		// The embedded JAR is replaced under the name of my.plugin 1.2.0, and the identity check
		// finds needy.plugin 1.0.0 instead.
		try (FileSystem zip = FileSystems.newFileSystem(dir.resolve("p.gamx"))) {
			Files.copy(dir.resolve("needy.jar"), zip.getPath("plugins/my.plugin_1.2.0.jar"), StandardCopyOption.REPLACE_EXISTING);
		}
		assertTrue(run(dir, "-validate-package", "p.gamx").expect(1).err()
			.contains("is not the plugin my.plugin 1.2.0 (it is needy.plugin 1.0.0)"));
	}

	@Test
	void anInterruptStopsARunWithoutLimitAndRemovesItsFiles() throws Exception {
		// Experiment e has no until: condition and the run gets no -until-cycle, so only the
		// interrupt ends it.
		Headless.project(dir, "F", "forever.gaml", "model forever\nexperiment e { }\n");
		run(dir, "-package", "F", "f.gamx").expect(0);
		// stderr is merged into stdout so the first printed line can be read from one stream.
		final Process process = Headless.command(dir, "-run-package", "f.gamx").redirectErrorStream(true).start();
		// Reading this line waits until the experiment has started before the interrupt is sent.
		assertTrue(process.inputReader().readLine().startsWith("Running experiment e of F/forever.gaml"));
		// Ctrl+C in a terminal sends SIGINT to the program.
		for (final ProcessHandle child : process.descendants().toList()) {
			// The signal goes to each descendant of the started process, not to the process
			// itself.
			new ProcessBuilder("kill", "-INT", String.valueOf(child.pid())).start().waitFor();
		}
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		// 130 is 128 plus SIGINT's number, 2, the shell convention for a program ended by that
		// signal.
		assertEquals(130, process.exitValue());
		assertFalse(Files.list(dir.resolve("tmp")).findAny().isPresent());
	}

}
