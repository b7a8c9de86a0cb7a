/*
 * Calls PackageCommand.parse on argument lists, checking the IllegalArgumentException message for
 * each command line it must refuse, and checking the values, repeated options and positional
 * arguments it returns for one it accepts.
 */
package gama.headless.packaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules of the command line that the usage errors rest on. */
class PackageCommandTest {

	/**
	 * Returns the message of the exception that parse must throw, so a test fails if parse accepts
	 * the list.
	 */
	private static String refused(final String... options) {
		return assertThrows(IllegalArgumentException.class, () -> PackageCommand.parse(List.of(options)))
			.getMessage();
	}

	@Test
	void refusesCommandLinesThatNameNoSingleCommand() {
		// Positional arguments with no command option are refused, and so are two commands on one
		// command line.
		assertEquals("No package command in the arguments", refused("src", "out.gamx"));
		assertEquals("-package and -run-package cannot be combined", refused("-package", "-run-package", "a.gamx"));
		assertTrue(refused("-validate-package").startsWith("-validate-package expects"));
	}

	@Test
	void theOutputExtensionPicksTheFormatAndItsOptions() {
		// The output extension selects the format: .zip matches neither format, -resolve-links
		// belongs only to .gamp, and -title belongs only to .gamx.
		assertTrue(refused("-package", "src", "out.zip").startsWith("The output of -package must end with .gamx"));
		assertEquals("-resolve-links cannot be used to generate a .gamx",
			refused("-package", "src", "out.gamx", "-resolve-links"));
		assertEquals("-title cannot be used to generate a .gamp", refused("-package", "src", "OUT.GAMP", "-title", "t"));
		// The extension is matched without regard to case, so OUT.GAMP gives GAMP.
		assertEquals(PackageCommand.Format.GAMP, PackageCommand.Format.of("OUT.GAMP").orElseThrow());
	}

	@Test
	void valuesRepeatOnlyWhereAllowed() {
		assertEquals("-title can only be given once", refused("-package", "s", "o.gamx", "-title", "a", "-title", "b"));
		assertEquals("-title requires a value", refused("-package", "s", "o.gamx", "-title"));
		// Options may come before the command, and -experiment may repeat, keeping its values in
		// order. The "-x" that follows -title is taken as its value even though it looks like an
		// option, and positional() keeps s and o.gamx in order, leaving out option values.
		final PackageCommand command = PackageCommand
			.parse(List.of("-experiment", "a", "-package", "s", "-experiment", "b@P/m.gaml", "o.gamx", "-title", "-x"));
		assertEquals(List.of("a", "b@P/m.gaml"), command.all("-experiment"));
		assertEquals("-x", command.value("-title"));
		assertEquals(List.of("s", "o.gamx"), command.positional());
	}

	@Test
	void runNumbersAreChecked() {
		// -hpc accepts 1 or more, while -until-cycle accepts 0 but not -1. A non-integer is quoted
		// in the message, and options are checked against the command they follow.
		assertEquals("-hpc must be at least 1", refused("-run-package", "a.gamx", "-hpc", "0"));
		assertEquals("-until-cycle must be positive or zero, got -1", refused("-run-package", "a.gamx", "-until-cycle", "-1"));
		assertEquals("-hpc expects an integer, got x", refused("-run-package", "a.gamx", "-hpc", "x"));
		assertEquals("Unknown option for -validate-package: -title", refused("-validate-package", "a.gamx", "-title", "t"));
	}

}
