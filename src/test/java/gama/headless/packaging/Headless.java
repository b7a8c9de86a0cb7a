package gama.headless.packaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Runs the built {@code gama-headless} as a user does, on the small projects and plugins that the tests make. */
final class Headless {

	/** What a run printed and returned. */
	record Result(int exit, String out, String err) {

		/** Fails with what was printed when the exit code is not the expected one. */
		Result expect(final int code) {
			assertEquals(code, exit, () -> "stdout:\n" + out + "\nstderr:\n" + err);
			return this;
		}
	}

	/** The program with its arguments, run in {@code dir} with its temporary files in {@code dir/tmp}. */
	static ProcessBuilder command(final Path dir, final String... arguments) throws IOException {
		final List<String> command = new ArrayList<>(List.of(Path.of("target/gama-headless").toAbsolutePath().toString()));
		command.addAll(List.of(arguments));
		final ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile());
		builder.environment().put("TMPDIR", Files.createDirectories(dir.resolve("tmp")).toString());
		return builder;
	}

	static Result run(final Path dir, final String... arguments) throws IOException, InterruptedException {
		final Path out = Files.createTempFile("gama-it-", ".out"), err = Files.createTempFile("gama-it-", ".err");
		try {
			final int exit = command(dir, arguments).redirectOutput(out.toFile()).redirectError(err.toFile()).start()
				.waitFor();
			return new Result(exit, Files.readString(out), Files.readString(err));
		} finally {
			Files.delete(out);
			Files.delete(err);
		}
	}

	/** A project directory {@code dir/name} with a {@code .project} and the given files, as path and text pairs. */
	static Path project(final Path dir, final String name, final String... files) throws IOException {
		final Path root = dir.resolve(name);
		write(root.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>"
			+ name + "</name></projectDescription>\n");
		for (int i = 0; i < files.length; i += 2) { write(root.resolve(files[i]), files[i + 1]); }
		return root;
	}

	static Path write(final Path file, final String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/** A plugin JAR with the given OSGi identity and, unless null, a Require-Bundle header. */
	static Path plugin(final Path file, final String name, final String version, final String requires)
	throws IOException {
		final Manifest manifest = new Manifest();
		final Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", name);
		main.putValue("Bundle-Version", version);
		if (requires != null) { main.putValue("Require-Bundle", requires); }
		try (OutputStream jar = new JarOutputStream(Files.newOutputStream(file), manifest)) {}
		return file;
	}

}
