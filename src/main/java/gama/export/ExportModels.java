package gama.export;

import gama.api.compilation.GamlCompilationError;
import gama.api.constants.GamlFileExtension;
import gama.api.exceptions.GamaCompilationFailedException;
import gama.api.kernel.species.IModelSpecies;

import gaml.compiler.validation.GamlModelBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/** The models to export as a playable model, with their experiments and the files they need. */
public final class ExportModels {

	/**
	 * An experiment of an exported model.
	 *
	 * @param name
	 *            the experiment name
	 * @param modelPath
	 *            the workspace path of its model, e.g. {@code /P/models/m.gaml}
	 */
	public record Experiment(String name, String modelPath) {}

	/** A double-quoted string of the model text. */
	private static final Pattern QUOTED = Pattern.compile("\"([^\"\\r\\n]*)\"");

	/** A relative file path: no whitespace, no scheme or leading slash, and a file extension. */
	private static final Pattern RELATIVE_FILE = Pattern.compile("[^/\\s:][^\\s:]*\\.[A-Za-z]\\w*");

	private final List<IFile> models;

	private final List<Experiment> experiments;

	/** The models, the models they import and their data files, in discovery order. */
	private final Set<IFile> files;

	private ExportModels(final List<IFile> models, final List<Experiment> experiments, final Set<IFile> files) {
		this.models = models;
		this.experiments = experiments;
		this.files = files;
	}

	/** Every .gaml and .experiment file of a project, ordered by path. */
	public static List<IFile> modelFiles(final IProject project) throws CoreException {
		final List<IFile> files = new ArrayList<>();
		project.accept(resource -> {
			if (resource instanceof final IFile file && isModel(file.getName())) { files.add(file); }
			return true;
		});
		files.sort(Comparator.comparing(file -> file.getFullPath().toString()));
		return files;
	}

	/**
	 * Compiles the models, collects their experiments and the files to package. Missing data files are passed to
	 * {@code missingData}, which returns whether to go on; without it they fail the discovery.
	 */
	public static ExportModels discover(final List<IFile> models, final Predicate<List<String>> missingData)
			throws IOException {
		final List<Experiment> experiments = new ArrayList<>();
		for (final IFile model : models) {
			final List<GamlCompilationError> errors = new ArrayList<>();
			IModelSpecies species = null;
			try {
				species = GamlModelBuilder.getInstance().compile(model.getLocation().toFile(), errors, null);
			} catch (final GamaCompilationFailedException e) {
				// The errors list describes the failure.
			}
			if (species == null) { throw new IOException(notCompiling(model, errors)); }
			try {
				species.getExperiments().forEach(experiment -> experiments
						.add(new Experiment(experiment.getName(), model.getFullPath().toString())));
			} finally {
				species.dispose();
			}
		}
		// Each model, given or imported, is scanned once for the files it names.
		final Set<IFile> files = new LinkedHashSet<>(models);
		final Set<String> missing = new LinkedHashSet<>();
		final Deque<IFile> pending = new ArrayDeque<>(models);
		while (!pending.isEmpty()) {
			final IFile model = pending.poll();
			final Matcher quoted = QUOTED.matcher(
					new String(Files.readAllBytes(model.getLocation().toFile().toPath()), StandardCharsets.UTF_8));
			while (quoted.find()) {
				final String reference = quoted.group(1);
				if (!RELATIVE_FILE.matcher(reference).matches()) { continue; }
				// Relative to the model's folder; ".." segments may reach another project.
				final IPath path = model.getParent().getFullPath().append(reference);
				final IFile file = path.segmentCount() < 2 ? null : model.getWorkspace().getRoot().getFile(path);
				if (file == null || !file.exists()) {
					missing.add("Unable to find model data file " + path + " (\"" + reference + "\" in "
							+ model.getFullPath() + ")");
				} else if (files.add(file) && isModel(file.getName())) {
					pending.add(file);
				}
			}
		}
		if (!missing.isEmpty() && (missingData == null || !missingData.test(List.copyOf(missing)))) {
			throw new IOException(String.join("\n", missing));
		}
		return new ExportModels(List.copyOf(models), List.copyOf(experiments), files);
	}

	/** The experiments of the given models, in model and file order. */
	public List<Experiment> experiments() {
		return experiments;
	}

	/** The name of the first model, without its extension. */
	public String defaultTitle() {
		return models.isEmpty() ? "" : models.getFirst().getFullPath().removeFileExtension().lastSegment();
	}

	/** A description naming the exported models. */
	public String defaultDescription() {
		return "Playable model of " + models.stream().map(model -> model.getFullPath().makeRelative().toString())
				.collect(Collectors.joining(", "));
	}

	/** The files to package: the models, the models they import and their data files. */
	Set<IFile> files() {
		return files;
	}

	private static boolean isModel(final String name) {
		return GamlFileExtension.isGaml(name) || GamlFileExtension.isExperiment(name);
	}

	/** The compilation failure of a model, with its errors and their lines. */
	private static String notCompiling(final IFile model, final List<GamlCompilationError> errors) {
		final String name = model.getFullPath().makeRelative().toString();
		return "Model " + name + " does not compile" + errors.stream().filter(GamlCompilationError::isError)
				.map(error -> "\n    " + name + (error.location() == null || error.location().line() <= 0 ? ""
						: ":" + error.location().line()) + ": " + error.message())
				.collect(Collectors.joining());
	}

}
