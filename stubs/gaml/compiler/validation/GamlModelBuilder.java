// Stand-in of the model engine: compiles a model file from its model, import, experiment and error statements.
package gaml.compiler.validation;

import gama.api.compilation.GamlCompilationError;
import gama.api.exceptions.GamaCompilationFailedException;
import gama.api.gaml.expressions.IExpression;
import gama.api.kernel.simulation.ISimulationAgent;
import gama.api.kernel.species.ExperimentPlan;
import gama.api.kernel.species.IExperimentSpecies;
import gama.api.kernel.species.IModelSpecies;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Compiles model files. */
public final class GamlModelBuilder {

	private static final GamlModelBuilder INSTANCE = new GamlModelBuilder();

	/** Comments, quoted strings, words and single signs. */
	private static final Pattern TOKEN = Pattern.compile("//[^\\n]*|/\\*.*?\\*/|\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\""
			+ "|'[^'\\\\]*+(?:\\\\.[^'\\\\]*+)*+'|\\w+|\\S", Pattern.DOTALL);

	/** The until: conditions understood, written without spaces: the cycle compared with an integer, or a constant. */
	private static final Pattern UNTIL = Pattern.compile("cycle(=|!=|<|<=|>|>=)(-?\\d{1,9})|true|false");

	private record Token(String text, int line) {

		boolean isName() { return text.matches("[A-Za-z_]\\w*"); }

		boolean isString() { return text.length() > 1 && (text.charAt(0) == '"' || text.charAt(0) == '\''); }

		String unquoted() { return isString() ? text.substring(1, text.length() - 1) : text; }

	}

	private record Model(String name, List<IExperimentSpecies> experiments) implements IModelSpecies {

		@Override
		public String getName() { return name; }

		@Override
		public IExperimentSpecies getExperiment(final String experiment) {
			return experiments.stream().filter(e -> e.getName().equals(experiment)).findFirst().orElse(null);
		}

		@Override
		public List<IExperimentSpecies> getExperiments() { return experiments; }

		/** Does nothing: a compiled model holds no resource. */
		@Override
		public void dispose() {}

	}

	private GamlModelBuilder() {}

	/** The builder. */
	public static GamlModelBuilder getInstance() { return INSTANCE; }

	/**
	 * Compiles a .gaml or .experiment file: its first statement {@code model NAME}, its {@code import "path"}
	 * (relative to the file), its {@code experiment NAME} with their type:, until: and repeat: facets, and its braces;
	 * other statements are free text, except {@code error "text";}, which each step reports. Returns null and adds
	 * the errors to the list when the file does not compile. The options are not used.
	 */
	public IModelSpecies compile(final File file, final List<GamlCompilationError> errors,
			final Map<String, Object> options) throws IOException, GamaCompilationFailedException {
		final List<Token> tokens = tokens(Files.readString(file.toPath()));
		final List<GamlCompilationError> found = new ArrayList<>();
		if (tokens.size() < 2 || !tokens.get(0).text().equals("model") || !tokens.get(1).isName()) {
			found.add(error("The first statement must be: model NAME", tokens.isEmpty() ? 1 : tokens.get(0).line()));
		}
		final List<Token> braces = new ArrayList<>();
		final List<Integer> experimentStarts = new ArrayList<>();
		String runtimeError = null;
		boolean atStart = true;
		for (int i = 0; i < tokens.size(); i++) {
			final Token token = tokens.get(i);
			final Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
			final boolean start = atStart;
			atStart = ";{}".contains(token.text());
			switch (token.text()) {
				case "{" -> braces.add(token);
				case "}" -> {
					if (braces.isEmpty()) { found.add(error("Unexpected }", token.line())); } else { braces.removeLast(); }
				}
				// The model and import statements need no ';': the next statement starts after them.
				case "model" -> {
					if (i == 0) { i++; atStart = true; }
				}
				case "import" -> {
					if (start) {
						// A path that is not quoted is not found either.
						final String path = next == null ? "" : next.text();
						if (next == null || !next.isString()
								|| !Files.exists(file.toPath().resolveSibling(next.unquoted()))) {
							found.add(error("Imported file not found: " + path, token.line()));
						}
						i++;
						atStart = true;
					}
				}
				case "experiment" -> {
					if (start) { experimentStarts.add(i); }
				}
				case "error" -> {
					if (start && runtimeError == null && next != null && next.isString()) {
						runtimeError = next.unquoted();
					}
				}
				default -> {}
			}
		}
		if (!braces.isEmpty()) { found.add(error("Unclosed {", braces.getLast().line())); }
		// The experiments are built last: they carry the error statement, wherever it lies.
		final List<IExperimentSpecies> experiments = new ArrayList<>();
		for (final int i : experimentStarts) { experiments.add(experiment(tokens, i, runtimeError, found)); }
		if (!found.isEmpty()) {
			found.sort(Comparator.comparingInt(e -> e.location().line()));
			errors.addAll(found);
			return null;
		}
		return new Model(tokens.get(1).text(), experiments);
	}

	/** The tokens of a model text, without comments, each with its line. */
	private static List<Token> tokens(final String text) {
		final List<Token> tokens = new ArrayList<>();
		final Matcher matcher = TOKEN.matcher(text);
		int line = 1;
		int counted = 0;
		while (matcher.find()) {
			line += (int) text.substring(counted, matcher.start()).chars().filter(c -> c == '\n').count();
			counted = matcher.start();
			if (!matcher.group().startsWith("//") && !matcher.group().startsWith("/*")) {
				tokens.add(new Token(matcher.group(), line));
			}
		}
		return tokens;
	}

	/** Reads the experiment statement at the given token: its name and its facets, up to its block or its end. */
	private static ExperimentPlan experiment(final List<Token> tokens, final int start, final String runtimeError,
			final List<GamlCompilationError> found) {
		final Token name = start + 1 < tokens.size() ? tokens.get(start + 1) : null;
		if (name == null || !name.isName() && !name.isString()) {
			found.add(error("experiment needs a name", tokens.get(start).line()));
			return null;
		}
		// A word followed by ':' starts a facet; the tokens up to the next one make its value, without spaces.
		final Map<String, Token> facets = new HashMap<>();
		String facet = null;
		for (int i = start + 2; i < tokens.size() && !"{;".contains(tokens.get(i).text()); i++) {
			final Token token = tokens.get(i);
			if (token.isName() && i + 1 < tokens.size() && tokens.get(i + 1).text().equals(":")) {
				facet = token.text();
				facets.put(facet, new Token("", token.line()));
				i++;
			} else if (facet != null) {
				facets.merge(facet, token, (value, t) -> new Token(value.text() + t.text(), value.line()));
			}
		}
		final String type = facet(facets, "type", "gui|batch", found);
		final String until = facet(facets, "until", UNTIL.pattern(), found);
		final String repeat = facet(facets, "repeat", "[1-9]\\d{0,8}", found);
		return new ExperimentPlan(name.unquoted(), "batch".equals(type), until == null ? null : condition(until),
				repeat == null ? 1 : Integer.parseInt(repeat), runtimeError);
	}

	/** The value of a facet, or null when it is absent or, with an error, when it does not match the pattern. */
	private static String facet(final Map<String, Token> facets, final String name, final String pattern,
			final List<GamlCompilationError> found) {
		final Token value = facets.get(name);
		if (value == null || value.text().matches(pattern)) { return value == null ? null : value.text(); }
		found.add(error("Invalid " + name + ": facet: " + value.text(), value.line()));
		return null;
	}

	/** The expression of a valid until: condition: true, false or a comparison of the cycle. */
	private static IExpression condition(final String text) {
		final Matcher matcher = UNTIL.matcher(text);
		if (!matcher.matches() || matcher.group(1) == null) {
			final boolean constant = text.equals("true");
			return scope -> constant;
		}
		final String operator = matcher.group(1);
		final int value = Integer.parseInt(matcher.group(2));
		return scope -> {
			final ISimulationAgent simulation = scope.getSimulation();
			// The experiment's own scope has no simulation: its cycle is 0.
			final int cycle = simulation == null ? 0 : simulation.getCycle(scope);
			return switch (operator) {
				case "=" -> cycle == value;
				case "!=" -> cycle != value;
				case "<" -> cycle < value;
				case "<=" -> cycle <= value;
				case ">" -> cycle > value;
				default -> cycle >= value;
			};
		};
	}

	private static GamlCompilationError error(final String message, final int line) {
		return new GamlCompilationError(message, new GamlCompilationError.Location(line));
	}

}
