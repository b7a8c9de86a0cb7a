/*
 * Turns a list of command-line tokens into an immutable record for one of three package commands.
 * kindOf finds the single command token, and parse sorts every other token into value options,
 * flags or positional arguments, using per-kind tables of allowed options. It then checks the
 * positional count and the rules specific to each kind. The record's accessors read the parsed
 * maps, and help returns the usage text.
 */
package gama.headless.packaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The parsed form of a package command: an archive generation, an archive validation, or the run of one
 * experiment of an archive.
 */
public record PackageCommand(PackageCommand.Kind kind, List<String> positional, Map<String, List<String>> values,
	Set<String> flags) {

	/** What is requested. {@code arity} is the number of positional arguments it expects. */
	public enum Kind {
		/**
		 * GENERATE takes two positional arguments, the source and the output archive; VALIDATE and
		 * RUN take only the archive.
		 */
		GENERATE("-package", 2, "<source> <output.gamx|output.gamp>"), VALIDATE("-validate-package", 1, "<archive.gamx|archive.gamp>"), RUN("-run-package", 1,
			"<archive.gamx|archive.gamp>");

		/**
		 * The exact token that selects this kind: kindOf looks for it, and parse skips it wherever
		 * it appears in the list.
		 */
		public final String option;

		/**
		 * Compared with the number of positional arguments left once parsing ends; on a mismatch
		 * the error message quotes usage.
		 */
		final int arity;

		final String usage;

		Kind(final String option, final int arity, final String usage) {
			this.option = option;
			this.arity = arity;
			this.usage = usage;
		}
	}

	/**
	 * The archive formats: {@code .gamx} for a playable model, {@code .gamp} for a project archive.
	 */
	public enum Format {
		GAMX(".gamx"), GAMP(".gamp");

		public final String extension;

		Format(final String extension) {
			this.extension = extension;
		}

		/**
		 * Matching ignores case, using Locale.ROOT, so "Model.GAMX" gives GAMX; a path with
		 * neither suffix gives empty.
		 */
		public static Optional<Format> of(final String path) {
			final String name = path.toLowerCase(Locale.ROOT);
			for (final Format f : values()) { if (name.endsWith(f.extension)) return Optional.of(f); }
			return Optional.empty();
		}
	}
	
	/**
	 * The same token can mean different things per kind: -experiment is a repeatable value for
	 * GENERATE, a single value for RUN, and an unknown option for VALIDATE.
	 */
	public static final String PLUGIN = "-plugin", PROJECT = "-project", EXPERIMENT = "-experiment",
		MODEL = "-model", DEFAULT_EXPERIMENT = "-default-experiment", TITLE = "-title",
		DESCRIPTION = "-description", IMAGE = "-image", ID = "-id", VERSION = "-version",
		UNTIL_CYCLE = "-until-cycle", OUTPUT = "-output", THREADS = "-hpc",
		ALLOW_MISSING_DATA = "-allow-missing-data", SHOW_HOME = "-show-home",
		RESOLVE_LINKS = "-resolve-links", INCLUDE_PLUGINS = "-include-plugins", VERBOSE = "-v";

	/** the options which can be given several times */
	private static final Map<Kind, Set<String>> REPEATABLE = Map.of(
		Kind.GENERATE, Set.of(PLUGIN, PROJECT, EXPERIMENT), Kind.VALIDATE, Set.of(PLUGIN), Kind.RUN,
		Set.of(PLUGIN));

	/** the options requiring a value */
	private static final Map<Kind, Set<String>> VALUE_OPTIONS = Map.of(
		Kind.GENERATE, Set.of(PLUGIN, PROJECT, EXPERIMENT, DEFAULT_EXPERIMENT, TITLE, DESCRIPTION,
			IMAGE, ID, VERSION),
		Kind.VALIDATE, Set.of(PLUGIN), Kind.RUN,
		Set.of(PLUGIN, EXPERIMENT, MODEL, UNTIL_CYCLE, OUTPUT, THREADS));

	/** the options toggling a behaviour */
	private static final Map<Kind, Set<String>> FLAG_OPTIONS = Map.of(
		Kind.GENERATE, Set.of(ALLOW_MISSING_DATA, SHOW_HOME, RESOLVE_LINKS, INCLUDE_PLUGINS, VERBOSE),
		Kind.VALIDATE, Set.of(VERBOSE), Kind.RUN, Set.of(VERBOSE));

	/** The generation options which only apply to a {@code .gamx}. */
	static final Set<String> GAMX_ONLY = Set.of(PROJECT, EXPERIMENT, DEFAULT_EXPERIMENT, TITLE,
		DESCRIPTION, IMAGE, ID, VERSION, ALLOW_MISSING_DATA, SHOW_HOME);

	/** The generation options which only apply to a {@code .gamp}. */
	static final Set<String> GAMP_ONLY = Set.of(RESOLVE_LINKS, INCLUDE_PLUGINS);

	/**
	 * Copies every input so the record cannot be changed through the mutable lists and maps that
	 * parse builds; values is copied entry by entry in its original order, and flags keep their
	 * insertion order too.
	 */
	public PackageCommand(final Kind kind, List<String> positional,
		Map<String, List<String>> values, Set<String> flags) {
		positional = List.copyOf(positional);
		final Map<String, List<String>> copy = new LinkedHashMap<>();
		values.forEach((k, v) -> copy.put(k, List.copyOf(v)));
		values = Collections.unmodifiableMap(copy);
		flags = Collections.unmodifiableSet(new LinkedHashSet<>(flags));
		this.kind = kind;
		this.positional = positional;
		this.values = values;
		this.flags = flags;
	}

	/** The package command present in the list of options, {@code empty} if there is none. */
	public static Optional<Kind> kindOf(final List<String> options) {
		// Every kind is checked, so two command tokens are caught: "-run-package -package" fails
		// with "-package and -run-package cannot be combined", named in declaration order.
		Kind kind = null;
		for (final Kind k : Kind.values()) {
			if (options.contains(k.option)) {
				if (kind != null) throw new IllegalArgumentException(
					kind.option + " and " + k.option + " cannot be combined");
				kind = k;
			}
		}
		return Optional.ofNullable(kind);
	}

	/** Parses a package command from the command line options. */
	public static PackageCommand parse(final List<String> options) {
		final Kind kind = kindOf(options).orElseThrow(
			() -> new IllegalArgumentException("No package command in the arguments"));
		final var valueOptions = VALUE_OPTIONS.get(kind);
		final var flagOptions = FLAG_OPTIONS.get(kind);
		final var positional = new ArrayList<String>();
		final var values = new LinkedHashMap<String, List<String>>();
		final var flags = new LinkedHashSet<String>();
		for (int i = 0; i < options.size(); i++) {
			final String option = options.get(i);
			// The command token may sit anywhere in the list, even after the positional arguments.
			if (option.equals(kind.option)) {
				continue;
			}
			if (valueOptions.contains(option)) {
				// The next token is taken as the value even when it starts with "-": "-title -v"
				// sets the title to "-v" rather than the verbose flag. A missing or blank next
				// token is rejected.
				if (i + 1 >= options.size() || options.get(i + 1).isBlank()) {
					throw new IllegalArgumentException(option + " requires a value");
				}
				final String value = options.get(++i);
				final var list = values.computeIfAbsent(option, o -> new ArrayList<>());
				// computeIfAbsent has already created the list, so it is non-empty only on a
				// second occurrence; that is an error unless the option is repeatable for this
				// kind.
				if (!list.isEmpty() && !REPEATABLE.get(kind).contains(option)) {
					throw new IllegalArgumentException(option + " can only be given once");
				}
				list.add(value);
			} else if (flagOptions.contains(option)) {
				flags.add(option);
			} else if (option.startsWith("-") && option.length() > 1) {
				throw new IllegalArgumentException("Unknown option for " + kind.option + ": " + option);
			} else {
				positional.add(option);
			}
		}
		// Checked only after the loop, so every option error is reported before a count error.
		if (positional.size() != kind.arity) { throw new IllegalArgumentException(
			kind.option + " expects " + kind.usage + ", got "
				+ (positional.isEmpty() ? "nothing" : String.join(" ", positional))); }
		final PackageCommand command = new PackageCommand(kind, positional, values, flags);
		if (kind == Kind.GENERATE) { command.checkGenerateOptions(); }
		if (kind == Kind.RUN) {
			// Checking for non-negative values first means a non-numeric -hpc fails with "expects
			// an integer" before the zero check below. -until-cycle 0 is accepted, while -hpc
			// needs at least 1.
			command.nonNegative(UNTIL_CYCLE);
			command.nonNegative(THREADS);
			if (command.has(THREADS) && command.integer(THREADS) == 0) {
				throw new IllegalArgumentException(THREADS + " must be at least 1");
			}
		}
		return command;
	}

	/**
	 * The format follows the extension of the output; an option which does not apply to that format is rejected
	 * rather than silently ignored.
	 */
	private void checkGenerateOptions() {
		// Index 1 is the output path, which exists because the arity of 2 was checked before this
		// is called.
		final Format format = Format.of(positional.get(1)).orElseThrow(() -> new IllegalArgumentException(
			"The output of " + kind.option + " must end with " + Format.GAMX.extension
				+ " (playable model) or " + Format.GAMP.extension
				+ " (project archive): " + positional.get(1)));
		// The options exclusive to the other format are rejected: writing x.gamp with -title fails
		// with "-title cannot be used to generate a .gamp". -plugin and -v appear in neither set,
		// so they are accepted for both formats.
		for (final String option : format == Format.GAMX ? GAMP_ONLY : GAMX_ONLY) {
			if (has(option)) { throw new IllegalArgumentException(
				option + " cannot be used to generate a " + format.extension); }
		}
	}

	/**
	 * Covers both kinds of option, since a flag lives only in flags and a value option only in
	 * values.
	 */
	public boolean has(final String option) {
		return flags.contains(option) || values.containsKey(option);
	}

	public String value(final String option) {
		final var list = values.get(option);
		// Only the first value is returned, which for a non-repeatable option is the only one;
		// repeatable options need all. Returns null when the option is absent.
		return list == null ? null : list.getFirst();
	}

	public List<String> all(final String option) {
		// An absent option yields an empty list rather than null.
		return values.getOrDefault(option, List.of());
	}

	public long integer(final String option) {
		try {
			// When the option is absent, value gives null and parseLong throws, so the message
			// reads "expects an integer, got null"; callers such as nonNegative check has first.
			return Long.parseLong(value(option));
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(option + " expects an integer, got " + value(option));
		}
	}

	private void nonNegative(final String option) {
		// Does nothing when the option is absent; otherwise a value like "-3" fails here and "abc"
		// fails inside integer.
		if (has(option) && integer(option) < 0) { throw new IllegalArgumentException(
			option + " must be positive or zero, got " + value(option)); }
	}

	public static String help() {
		// Apart from the three command tokens taken from Kind, the text is written out by hand, so
		// it does not follow changes to the option tables.
		return "\n\t=== GAMA archives (.gamx playable models, .gamp project archives) ===\n\t\t" + Kind.GENERATE.option
			+ " [source] [output.gamx|output.gamp] [options]\n"
			+ "\t\t                              -- generate an archive from a project directory or from a model file in a project;\n"
			+ "\t\t                              -- the format follows the extension of the output\n"
			+ "\t\t    -plugin [file.jar]        -- install a plugin for this command, declare/embed it (repeatable)\n"
			+ "\t\t    .gamx: -experiment [name|name@Project/model.gaml] (repeatable; default: all)\n"
			+ "\t\t           -default-experiment [name|name@Project/model.gaml]  -show-home\n"
			+ "\t\t           -title [text]  -description [text]  -image [file]  -id [id]  -version [x.y.z]\n"
			+ "\t\t           -project [dir]    -- register another project used by the models (repeatable)\n"
			+ "\t\t           -allow-missing-data -- export even if referenced data files are missing\n"
			+ "\t\t    .gamp: -resolve-links     -- include the targets of linked resources\n"
			+ "\t\t           -include-plugins   -- embed the required non-standard plugins\n\t\t"
			+ Kind.VALIDATE.option
			+ " [archive] [-plugin file.jar]\n"
			+ "\t\t                              -- check the layout, manifest, plugins, host compatibility and models of an archive\n\t\t"
			+ Kind.RUN.option
			+ " [archive] [options]\n"
			+ "\t\t                              -- run one experiment of an archive; its plugins are installed for the run only\n"
			+ "\t\t    -experiment [name|name@Project/model.gaml]  -model [Project/model.gaml]\n"
			+ "\t\t    -until-cycle [N]          -- stop when the simulation reaches cycle N; default: until it stops\n"
			+ "\t\t    -output [dir]             -- keep the extracted archive and outputs in this new or empty directory\n"
			+ "\t\t    -hpc [threads]  -plugin [file.jar]";
	}

}
