/*
 * Starts the built program through Headless.run in a temporary directory and checks what it prints
 * and the exit code it returns: 0 for -help, and 2 for a command line it refuses.
 */
package gama.headless.packaging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built program starts, prints its usage and refuses a bad command line. */
class CommandLineIT {

	@TempDir
	Path dir;

	@Test
	void helpPrintsTheUsageOfTheArchiveCommands() throws Exception {
		final String out = Headless.run(dir, "-help").expect(0).out();
		assertTrue(out.contains("-package [source]") && out.contains("-validate-package [archive]")
			&& out.contains("-run-package [archive]"), out);
	}

	@Test
	void aBadCommandLineIsRefusedAsAUsageError() throws Exception {
		// Exit code 2 sets usage errors apart from failed commands, which the other integration
		// tests expect to return 1. The message also points the user to -help.
		final String err = Headless.run(dir, "-package", "src", "out.zip").expect(2).err();
		assertTrue(err.contains("ERROR: The output of -package must end with .gamx")
			&& err.contains("ERROR: Run gama-headless -help"), err);
	}

}
