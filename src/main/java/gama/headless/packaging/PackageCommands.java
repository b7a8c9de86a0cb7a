package gama.headless.packaging;

import gama.api.GAMA;
import gama.api.compilation.GamlCompilationError;
import gama.api.constants.GamlFileExtension;
import gama.api.exceptions.GamaCompilationFailedException;
import gama.api.kernel.species.IExperimentSpecies;
import gama.api.kernel.species.IModelSpecies;
import gama.api.kernel.species.ISpecies;
import gama.api.runtime.GamaExecutorService;
import gama.export.ExportModels;
import gama.export.LauncherConfiguration;
import gama.export.ProjectArchive;
import gama.export.ProjectArchiveExporter;
import gama.export.SimulationLaunchContext;
import gama.export.SimulationPackage;
import gama.export.SimulationPackageExporter;
import gama.export.SimulationPackageManifest;
import gama.headless.common.Globals;
import gama.headless.job.ExperimentJob;
import gama.headless.job.IExperimentJob;
import gama.headless.job.PackageExperimentJob;
import gama.headless.runtime.SimulationRuntime;
import gama.headless.script.ExperimentationPlanFactory;
import gama.headless.xml.XMLWriter;

import gaml.compiler.validation.GamlModelBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * The headless-only archive commands handled by the {@code gama-headless} entry point:
 *
 * <ul>
 * <li>generate produces a playable model ({@code .gamx}) or a project archive ({@code .gamp}) from a source
 * project or model (its first argument is the source, its second the format-suffixed target);</li>
 * <li>validate checks an archive without any user interface (readable manifest, compatible runtime version,
 * required plugins available, every packaged model compiling, every packaged experiment existing);</li>
 * <li>run extracts the archive, installs its plugins in a temporary scope and runs the selected experiment
 * headless (a regular experiment until {@code -until-cycle} or its until: condition, a batch experiment until its
 * exploration is complete), then removes the temporary files unless {@code -output} is given.</li>
 * </ul>
 * <p>
 * A shutdown hook stops a running simulation and removes the temporary plugins and directories.
 */
public final class PackageCommands {

	/** Terminates the command successfully. */
	public static final int OK = 0;

	/** Terminates the command on a validation or execution failure. */
	public static final int FAILED = 1;

	/** Terminates the command on a usage error. */
	public static final int USAGE = 2;

	/** The temporary paths to remove on shutdown. */
	private static final Set<Path> TEMPORARY = ConcurrentHashMap.newKeySet();

	/** Stops the currently running simulation, or a no-op before/after the run phase. */
	private static volatile Runnable stopRunning = () -> {};

	/** The temporary plugin resolution scope currently installed, if any. */
	private static volatile TemporaryPlugins activePlugins;

	/** On shutdown, stops a running simulation and removes the temporary plugins and directories. */
	static {
		// The order matters: a running simulation is stopped before its temporary plugins are
		// closed, and the temporary directories it writes to are removed last. The hook runs on
		// every exit, including after a normal return, when stopRunning is back to a no-op.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			stopRunning.run();
			final TemporaryPlugins plugins = activePlugins;
			if (plugins != null) { plugins.close(); }
			TEMPORARY.forEach(PackageCommands::delete);
		}, "Archive command cleanup"));
	}

	/** The parsed command line. */
	private final PackageCommand command;

	/** The initialization of the GAMA core services, run before any GAML compilation. */
	private final Runnable initializeGama;

	/** The manager of the temporary plugin resolution scope. */
	private final TemporaryPlugins plugins;

	/** The errors of the current command. */
	private final List<String> errors = new ArrayList<>();

	/** The warnings of the current command. */
	private final List<String> warnings = new ArrayList<>();

	private PackageCommands(final PackageCommand command, final Runnable initializeGama,
			final TemporaryPlugins plugins) {
		this.command = command;
		this.initializeGama = initializeGama;
		this.plugins = plugins;
	}

	/**
	 * Executes a parsed archive command and returns the process exit code.
	 *
	 * @param arguments
	 *            the archive command line
	 * @param initializeGama
	 *            the initialization of the GAMA core services, run before any GAML compilation
	 * @return {@link #OK}, {@link #FAILED} or {@link #USAGE}
	 */
	public static int execute(final List<String> arguments, final Runnable initializeGama) {
		final PackageCommand command;
		try {
			command = PackageCommand.parse(arguments);
		} catch (final IllegalArgumentException e) {
			error(e.getMessage());
			error("Run gama-headless -help for the usage of the archive commands.");
			return USAGE;
		}
		// Remove the temporary plugin files left by previous runs before resolving.
		TemporaryPlugins.removeLeftovers();
		try (final TemporaryPlugins plugins = new TemporaryPlugins()) {
			// Published so that the shutdown hook can close the scope if the JVM exits during the
			// command.
			activePlugins = plugins;
			final PackageCommands commands = new PackageCommands(command, initializeGama, plugins);
			return switch (command.kind()) {
				case GENERATE -> commands.generate();
				case VALIDATE -> commands.validate();
				case RUN -> commands.run();
			};
		} catch (final IOException | CoreException | OperationCanceledException | IllegalArgumentException e) {
			error(message(e));
			return FAILED;
		} catch (final RuntimeException | LinkageError e) {
			error("Unexpected failure: " + message(e));
			e.printStackTrace();
			return FAILED;
		}
	}

	// === generate ===================================================================================

	/** Generates the requested {@code .gamx} or {@code .gamp} target from the positional source. */
	private int generate() throws IOException, CoreException {
		// Two positional arguments are read. An unknown target suffix makes orElseThrow throw
		// NoSuchElementException, which execute reports as an unexpected failure.
		final Path source = Path.of(command.positional().get(0)).toAbsolutePath().normalize();
		final Path target = Path.of(command.positional().get(1)).toAbsolutePath().normalize();
		final PackageCommand.Format format = PackageCommand.Format.of(target.getFileName().toString()).orElseThrow();
		if (!Files.exists(source)) { throw new IOException("The source does not exist: " + source); }
		// The source is either a project directory or a single model of a project.
		final Path selectedModel = Files.isDirectory(source) ? null : source;
		if (selectedModel != null && !GamlFileExtension.isGaml(selectedModel.toString()) &&
				!GamlFileExtension.isExperiment(selectedModel.toString())) {
			throw new IOException("The source must be a project directory or a .gaml/.experiment model: " + source);
		}
		final Path projectDir = selectedModel == null ? source : WorkspaceProjects.projectDirectoryOf(selectedModel);
		// The plugins requested with -plugin are resolved before GAMA is initialized.
		installRequestedPlugins();
		plugins.resolve();
		initializeGama.run();
		try (final WorkspaceProjects projects = new WorkspaceProjects()) {
			final IProject project = projects.register(projectDir);
			for (final String otherProject : command.all("-project")) { projects.register(Path.of(otherProject)); }
			if (format == PackageCommand.Format.GAMX) {
				generateGamx(
						selectedModel == null ? ExportModels.modelFiles(project)
								: List.of(project.getFile(
										IPath.fromOSString(projectDir.relativize(selectedModel).toString())
												.makeRelative())),
						target);
			} else {
				if (selectedModel != null) {
					info("The whole project " + project.getName() + " is archived, not only "
							+ selectedModel.getFileName());
				}
				generateGamp(project, target);
			}
		}
		return OK;
	}

	/** Exports the selected experiments of the given models as a playable model. */
	private void generateGamx(final List<IFile> files, final Path target) throws IOException, CoreException {
		final ExportModels models;
		try {
			// Missing data files are accepted, with warnings, only with -allow-missing-data.
			// Passing null makes discovery fail with an IOException.
			models = ExportModels.discover(files, command.has("-allow-missing-data") ? warnings -> {
				warnings.forEach(PackageCommands::warning);
				return true;
			} : null);
		} catch (final IOException e) {
			// The hint is added only when the message starts with this exact text.
			if (e.getMessage() != null && e.getMessage().startsWith("Unable to find model data file")) {
				throw new IOException(e.getMessage() + "\nUse -allow-missing-data if these files are only used "
						+ "in branches that are never executed.", e);
			}
			throw e;
		}
		final List<ExportModels.Experiment> experiments = new ArrayList<>();
		if (command.all("-experiment").isEmpty()) {
			experiments.addAll(models.experiments());
		} else {
			for (final String selection : command.all("-experiment")) {
				final ExportModels.Experiment experiment = select(models.experiments(), selection, "-experiment");
				// Two selections naming the same experiment, e.g. "exp" and "exp@P/m.gaml", add it
				// once, in the order of the first selection.
				if (!experiments.contains(experiment)) { experiments.add(experiment); }
			}
		}
		String defaultExperiment = "";
		if (command.has("-default-experiment")) {
			// The default experiment must be one of the exported experiments, not just any
			// experiment discovered.
			final ExportModels.Experiment experiment = select(experiments, command.value("-default-experiment"),
					"-default-experiment");
			// For example "exp@P/models/m.gaml", without a leading slash. It is compared with the
			// manifest selections when printing the summary.
			defaultExperiment = experiment.name() + "@" + experiment.modelPath().replaceFirst("^/", "");
		}
		String image = "";
		if (command.has("-image")) {
			final Path imageFile = Path.of(command.value("-image")).toAbsolutePath().normalize();
			if (!Files.isRegularFile(imageFile)) { throw new IOException("The image does not exist: " + imageFile); }
			image = imageFile.toString();
		}
		SimulationPackageExporter.export(models, experiments,
				new LauncherConfiguration(
						command.has("-title") ? command.value("-title") : models.defaultTitle(),
						command.has("-description") ? command.value("-description") : models.defaultDescription(),
						command.has("-show-home"), defaultExperiment, image),
				command.has("-id") ? command.value("-id") : "simulation." + UUID.randomUUID(),
				command.has("-version") ? command.value("-version") : "1.0.0", List.copyOf(plugins.files().values()),
				target, new NullProgressMonitor());
		// The summary is read back from the written archive, not from the export arguments.
		final SimulationPackageManifest manifest = SimulationPackage.inspect(target);
		info("Playable model written to " + target + " (" + Files.size(target) + " bytes)");
		info("  identifier " + manifest.id() + ", version " + manifest.version() + ", requires GAMA "
				+ manifest.runtimeVersion() + " or newer");
		for (final SimulationPackageManifest.Experiment experiment : manifest.experiments()) {
			info("  experiment " + experiment.selection() + (experiment.selection().equals(defaultExperiment)
					? " (default)" : ""));
		}
		printBundles(manifest.bundles());
	}

	/** Plans and exports an editable GAMA project archive. */
	private void generateGamp(final IProject project, final Path target) throws IOException, CoreException {
		final NullProgressMonitor monitor = new NullProgressMonitor();
		// The plan receives the symbolic names of the temporary plugins, the playable export
		// receives their files.
		final ProjectArchiveExporter.Plan plan = ProjectArchiveExporter.plan(project, plugins.files().keySet(),
				monitor);
		plan.warnings().forEach(PackageCommands::warning);
		if (!command.has("-include-plugins") && plan.hasExtraPlugins()) {
			info("Required non-standard plugins are declared but not embedded; "
					+ "use -include-plugins to embed them");
		}
		ProjectArchiveExporter.export(plan, command.has("-resolve-links"), command.has("-include-plugins"), target,
				monitor);
		final ProjectArchive.Info archiveInfo = ProjectArchive.inspect(target);
		info("Project archive written to " + target + " (" + Files.size(target) + " bytes)");
		info("  " + archiveInfo.description().replace("\n", "\n  "));
	}

	/** Selects exactly one experiment by simple name or fully qualified selection. */
	private static ExportModels.Experiment select(final List<ExportModels.Experiment> experiments,
			final String selection, final String option) throws IOException {
		// Three forms match: "exp", "exp@P/m.gaml" and "exp@/P/m.gaml".
		final List<ExportModels.Experiment> matches = experiments.stream().filter(experiment -> {
			final String modelPath = experiment.modelPath().replaceFirst("^/", "");
			return selection.equals(experiment.name()) ||
					selection.equals(experiment.name() + "@" + modelPath) ||
					selection.equals(experiment.name() + "@/" + modelPath);
		}).toList();
		// A simple name shared by experiments of several models is ambiguous and must be
		// qualified.
		if (matches.size() == 1) { return matches.getFirst(); }
		final String available = experiments.stream().map(experiment -> experiment.name() + "@"
				+ experiment.modelPath().replaceFirst("^/", "")).collect(Collectors.joining(", "));
		throw new IOException((matches.isEmpty() ? "No experiment matches " : "Several experiments match ") + option
				+ " " + selection + (matches.isEmpty() ? "" : "; use name@Project/path/model.gaml") + ". Available: "
				+ available);
	}

	// === validate ===================================================================================

	/** Validates the archive given as the positional argument, headless. */
	private int validate() throws IOException {
		final Path archive = existingArchive();
		final PackageCommand.Format format = format(archive);
		// The extraction directory is removed when the validation ends.
		final Path workDir = Files.createTempDirectory("gama-package-validation-");
		temporary(workDir);
		try {
			info("Validating " + archive);
			if (format == PackageCommand.Format.GAMX) {
				validateGamx(archive, workDir);
			} else {
				validateGamp(archive, workDir);
			}
		} finally {
			delete(workDir);
		}
		// Warnings and errors are printed together at the end, after the extraction directory is
		// removed.
		warnings.forEach(PackageCommands::warning);
		errors.forEach(PackageCommands::error);
		if (!errors.isEmpty()) {
			info("INVALID: " + errors.size() + " problem(s) in " + archive.getFileName());
			return FAILED;
		}
		info("VALID: " + archive.getFileName() + (warnings.isEmpty() ? ""
			: " (" + warnings.size() + " warning(s))"));
		return OK;
	}

	private void validateGamx(final Path archive, final Path workDir) throws IOException {
		// Structure, format version and required runtime version.
		final SimulationPackageManifest manifest;
		try {
			manifest = SimulationPackage.inspect(archive);
		} catch (final IOException e) {
			errors.add("Invalid playable model: " + message(e) + oldPlayableHint(archive));
			return;
		}
		info("  format: GAMA playable model (.gamx), version 1");
		info("  identifier " + manifest.id() + ", version " + manifest.version());
		info("  requires GAMA " + manifest.runtimeVersion() + " or newer (host: 0.0.0-SNAPSHOT)");
		try {
			// A runtime version mismatch is recorded, but the content is still inspected and
			// reported. The recorded error then stops the validation before plugins are resolved.
			manifest.requireRuntime("0.0.0-SNAPSHOT");
		} catch (final IOException e) {
			errors.add(message(e));
		}
		// Archive content and launch properties.
		final SimulationPackage.Extracted extracted;
		try {
			extracted = SimulationPackage.extract(archive, workDir, manifest.runtimeVersion());
			final SimulationLaunchContext context = SimulationLaunchContext.fromPackage(extracted);
			info("  title: " + context.configuration().title()
				+ (context.configuration().startupExperiment().isBlank() ? ""
					: ", default experiment: " + context.configuration().startupExperiment()));
		} catch (final IOException e) {
			errors.add("Invalid playable model content: " + message(e));
			return;
		}
		printBundles(manifest.bundles());
		// Required plugins: embedded or already installed in this GAMA.
		installRequestedPlugins();
		installGamxPlugins(manifest, extracted.content());
		if (!resolvePlugins()) { return; }
		// Compile every packaged model with the real runtime and check each packaged experiment exists.
		initializeGama.run();
		for (final SimulationPackageManifest.Experiment experiment : manifest.experiments()) {
			final IModelSpecies species = compile(extracted.workspace().resolve(experiment.model()),
					experiment.model(), errors);
			// The compilation error is already recorded in errors.
			if (species == null) { continue; }
			try {
				final IExperimentSpecies experimentSpecies = species.getExperiment(experiment.name());
				if (experimentSpecies == null) {
					errors.add("Experiment " + experiment.name() + " is not defined in " + experiment.model());
				} else {
					info("  experiment " + experiment.selection() + ": compiles"
						+ (experimentSpecies.isBatch() ? " (batch)" : ""));
				}
			} finally {
				species.dispose();
			}
		}
	}

	/**
	 * Unlike a playable model, problems here are only warnings: missing or too old plugins and
	 * models that fail to compile. A project archive with such problems is still reported VALID.
	 * Only an unreadable archive or a failed plugin installation is an error.
	 */
	private void validateGamp(final Path archive, final Path workDir) throws IOException {
		// A legacy project ZIP without a GAMA manifest is still accepted.
		final ProjectArchive.Info archiveInfo;
		try {
			archiveInfo = ProjectArchive.inspect(archive);
		} catch (final IOException e) {
			errors.add("Invalid project archive: " + message(e) + oldPlayableHint(archive));
			return;
		}
		info("  format: " + (archiveInfo.legacy() ? "legacy project ZIP (no GAMA manifest)"
			: "GAMA editable project archive (.gamp), version 1"));
		info("  " + archiveInfo.description().replace("\n", "\n  "));
		final ProjectArchive.Extracted extracted;
		try {
			extracted = ProjectArchive.extract(archive, workDir, () -> false);
		} catch (final IOException e) {
			errors.add("Invalid project archive content: " + message(e));
			return;
		}
		// Required plugins: included in the archive or already installed in this GAMA.
		installRequestedPlugins();
		installGampPlugins(archiveInfo, extracted.directory(), warnings);
		if (!resolvePlugins()) { return; }
		// Compile every .gaml and .experiment model of every included project with the real runtime.
		initializeGama.run();
		for (final Map.Entry<String, Path> project : extracted.projects().entrySet()) {
			for (final Path modelFile : modelFiles(project.getValue())) {
				final String modelName = project.getKey() + "/" + project.getValue().relativize(modelFile)
					.toString().replace(File.separatorChar, '/');
				final IModelSpecies species = compile(modelFile, modelName, warnings);
				if (species != null) {
					info("  model " + modelName + ": compiles");
					species.dispose();
				}
			}
		}
	}

	// === run ========================================================================================

	/**
	 * Extracts the archive, installs its plugins and runs the selected experiment headless. Unless
	 * {@code -output} is given, the extracted files are removed when the command ends.
	 */
	private int run() throws IOException {
		final Path archive = existingArchive();
		final PackageCommand.Format format = format(archive);

		final boolean retain = command.has("-output");
		// Only a temporary directory is registered for the shutdown hook. A directory given with
		// -output is kept even on interrupt.
		final Path outputDir = retain ? outputDirectory(Path.of(command.value("-output")))
				: temporary(Files.createTempDirectory("gama-package-run-"));
		try {
			final Path packageDir = outputDir.resolve("package");
			final Path modelPath;
			final String experimentName;
			if (format == PackageCommand.Format.GAMX) {
				final SimulationPackage.Extracted extracted = SimulationPackage.extract(archive, outputDir,
						"0.0.0-SNAPSHOT");
				// Extracted content is moved to outputDir/package. runExperiment derives the model
				// label relative to this "package" directory, and the launch context is reopened
				// from the new location.
				Files.move(extracted.content(), packageDir);
				final SimulationLaunchContext context = SimulationLaunchContext
						.fromPackage(SimulationPackage.Extracted.open(packageDir));
				final SimulationPackageManifest.Experiment experiment = selectPackagedExperiment(
						extracted.manifest(), context.configuration());
				// Experiment model paths in the manifest are relative to package/workspace.
				modelPath = packageDir.resolve("workspace").resolve(experiment.model());
				experimentName = experiment.name();
				// Plugins are installed only after the experiment is selected, so a wrong
				// selection fails before anything is installed.
				installRequestedPlugins();
				installGamxPlugins(extracted.manifest(), packageDir);
			} else {
				final ProjectArchive.Info archiveInfo = ProjectArchive.inspect(archive);
				final ProjectArchive.Extracted extracted = ProjectArchive.extract(archive, outputDir, () -> false);
				Files.move(extracted.directory(), packageDir);
				modelPath = selectArchivedModel(packageDir, extracted.projects().keySet());
				// A project archive has no packaged experiment: runExperiment uses -experiment or
				// the model's only experiment.
				experimentName = null;
				installRequestedPlugins();
				// In a run, unlike in validate, plugin problems of a project archive are errors
				// and stop the run.
				installGampPlugins(archiveInfo, packageDir, errors);
			}
			// Plugin errors are printed here. Other failures propagate as exceptions to execute.
			if (!resolvePlugins()) {
				errors.forEach(PackageCommands::error);
				return FAILED;
			}
			initializeGama.run();
			return runExperiment(modelPath, experimentName, outputDir);
		} finally {
			// Runs on every exit path, including FAILED and exceptions. Outputs written by the
			// experiment are deleted with the extraction unless -output was given.
			if (retain) {
				info("Extracted archive and outputs kept in " + outputDir);
			} else {
				delete(outputDir);
			}
		}
	}

	/** Selects the only matching experiment of a playable model, considering its default experiment. */
	private SimulationPackageManifest.Experiment selectPackagedExperiment(
			final SimulationPackageManifest manifest, final LauncherConfiguration configuration) throws IOException {
		// Filters apply in order: -model, then -experiment by simple name or full selection, then
		// the default experiment only while several candidates remain and no -experiment was
		// given. For example, if -model keeps two experiments and neither is the default, the
		// default filter leaves none, and the result is the "No experiment" error.
		List<SimulationPackageManifest.Experiment> candidates = manifest.experiments();
		if (command.has("-model")) {
			final String model = normalizedModel(command.value("-model"));
			candidates = candidates.stream().filter(experiment -> experiment.model().equals(model)).toList();
		}
		if (command.has("-experiment")) {
			final String selection = command.value("-experiment");
			candidates = candidates.stream().filter(experiment -> experiment.name().equals(selection)
					|| experiment.selection().equals(selection)).toList();
		}
		if (candidates.size() > 1 && !command.has("-experiment")
				&& !configuration.startupExperiment().isBlank()) {
			candidates = candidates.stream().filter(experiment -> experiment.selection()
					.equals(configuration.startupExperiment())).toList();
		}
		if (candidates.size() == 1) { return candidates.getFirst(); }
		final String available = manifest.experiments().stream()
				.map(SimulationPackageManifest.Experiment::selection).collect(Collectors.joining(", "));
		throw new IOException((candidates.isEmpty() ? "No experiment of the playable model matches the selection"
				: "The playable model has several experiments; choose one with -experiment name or "
						+ "name@Project/path/model.gaml") + ". Available: " + available);
	}

	/** Selects the only model of an extracted project archive that is run. */
	private Path selectArchivedModel(final Path packageDir, final Set<String> projectNames) throws IOException {
		final Path workspace = packageDir.resolve("workspace");
		if (command.has("-model")) {
			final String model = normalizedModel(command.value("-model"));
			final Path candidate = workspace.resolve(model).normalize();
			// After normalize, a path such as "../x.gaml" that leaves the workspace fails the
			// startsWith check. The first segment must be an extracted project, e.g. "P" for
			// "P/models/m.gaml".
			if (candidate.startsWith(workspace) && Files.isRegularFile(candidate) &&
					projectNames.contains(model.split("/", 2)[0])) {
				return candidate;
			}
			throw new IOException("The project archive contains no model " + model);
		}
		final List<Path> models = new ArrayList<>();
		for (final String projectName : projectNames) { models.addAll(modelFiles(workspace.resolve(projectName))); }
		if (models.size() == 1) { return models.getFirst(); }
		throw new IOException((models.isEmpty() ? "The project archive contains no model"
				: "The project archive contains several models; choose one with -model "
						+ "Project/path/model.gaml")
				+ (models.isEmpty() ? "" : ". Available: "
						+ models.stream().map(model -> workspace.relativize(model).toString()
								.replace(File.separatorChar, '/')).collect(Collectors.joining(", "))));
	}

	/**
	 * Compiles the selected model, resolves the requested experiment and runs it: a batch experiment
	 * directly, any other one with {@link #runSimulation}. The model is disposed unless a batch experiment ran.
	 */
	private int runExperiment(final Path modelFile, final String experimentName, final Path outputDir)
			throws IOException {
		// For example, outputDir/package/workspace/P/m.gaml gives the label "P/m.gaml".
		final String modelLabel = outputDir.resolve("package").relativize(modelFile).toString()
			.replace(File.separatorChar, '/').replaceFirst("^workspace/", "");
		final List<String> compileErrors = new ArrayList<>();
		final IModelSpecies species = compile(modelFile, modelLabel, compileErrors);
		if (species == null) {
			compileErrors.forEach(PackageCommands::error);
			return FAILED;
		}
		boolean batch = false;
		final Integer hpc = command.has("-hpc") ? Integer.valueOf((int) command.integer("-hpc")) : null;
		final String name;
		try {
			// The experiment is the packaged one, the one given with -experiment, or the only one of the model.
			final List<IExperimentSpecies> experiments = new ArrayList<>();
			species.getExperiments().forEach(experiments::add);
			// A packaged experiment takes precedence. For a playable model, -experiment was
			// already applied when the experiment was selected.
			final String selected = experimentName != null ? experimentName : command.value("-experiment");
			final IExperimentSpecies experiment;
			if (selected != null) {
				experiment = species.getExperiment(selected);
				if (experiment == null) { throw new IOException("Experiment " + selected + " is not defined in "
					+ modelLabel + ". Available: " + names(experiments)); }
			} else if (experiments.size() == 1) {
				experiment = experiments.getFirst();
			} else {
				throw new IOException(modelLabel + " defines " + (experiments.isEmpty() ? "no experiment"
					: "several experiments; choose one with -experiment. Available: " + names(experiments)));
			}
			name = experiment.getName();
			batch = experiment.isBatch();
			// A batch experiment ends only when its exploration is complete, so a cycle limit is
			// refused.
			if (batch && command.has("-until-cycle")) {
				throw new IOException("-until-cycle cannot be used with the batch experiment " + name
						+ ", which runs until its exploration is complete");
			}
			if (batch) {
				// A batch experiment runs headless until its exploration is complete.
				info("Running batch experiment " + name + " of " + modelLabel);
				// The thread count is set globally on GamaExecutorService before the experiment
				// opens.
				if (hpc != null) { GamaExecutorService.THREADS_NUMBER.set(hpc); }
				final AtomicReference<Throwable> firstError = new AtomicReference<>();
				// compareAndSet keeps only the first runtime error for the message, while
				// gui.errors() counts all of them.
				final ErrorRecordingGui gui = new ErrorRecordingGui(e -> firstError.compareAndSet(null, e));
				GAMA.setHeadlessGui(gui);
				experiment.setHeadless(true);
				experiment.open();
				GAMA.getControllers().add(experiment.getController());
				experiment.getController().processStart(false);
				// The errors are counted as soon as processStart(false) returns, and the
				// experiment is then reported as completed.
				if (gui.errors() > 0) {
					error("Batch experiment " + name + " completed with " + gui.errors()
						+ " runtime error(s); first: " + message(firstError.get()));
					return FAILED;
				}
				info("Batch experiment " + name + " completed");
				return OK;
			}
		} finally {
			// A model whose batch experiment ran is not disposed: its experiment was opened on it
			// and its controller was added to GAMA's controllers.
			if (!batch) { species.dispose(); }
		}
		// runSimulation compiles the model again through ExperimentationPlanFactory. The species
		// compiled above only served to select and check the experiment.
		return runSimulation(modelFile, modelLabel, name, outputDir, hpc);
	}

	/**
	 * Runs the selected experiment headless with the default simulation engine until the requested
	 * cycle, or until its until: condition is true, or forever until interrupted with Ctrl+C.
	 */
	private int runSimulation(final Path modelFile, final String modelLabel, final String experimentName,
			final Path outputDir, final Integer hpc) throws IOException {
		// -1 means no cycle limit: the job stops on the until: condition or an interrupt.
		final long untilCycle = command.has("-until-cycle") ? command.integer("-until-cycle") : -1;
		// Outputs and snapshots are written to the output directory.
		Globals.OUTPUT_PATH = outputDir.toString();
		Globals.IMAGES_PATH = Files.createDirectories(outputDir.resolve("snapshot")).toString();
		final List<IExperimentJob> jobs;
		try {
			jobs = ExperimentationPlanFactory.buildExperiment(modelFile.toString(), null, hpc);
		} catch (final GamaCompilationFailedException e) {
			throw new IOException("Unable to compile " + modelLabel + ": " + message(e), e);
		}
		// The first job whose name matches is used. A job of another type would make this cast
		// fail.
		final ExperimentJob experimentJob = (ExperimentJob) jobs.stream()
			.filter(job -> job.getExperimentName().equals(experimentName)).findFirst()
			.orElseThrow(() -> new IOException("Unable to prepare experiment " + experimentName));
		final PackageExperimentJob job = new PackageExperimentJob(experimentJob, untilCycle);
		job.setBufferedWriter(new XMLWriter(
				outputDir.resolve("simulation-outputs-" + job.getExperimentID() + ".xml").toString()));
		info("Running experiment " + experimentName + " of " + modelLabel + (untilCycle < 0
			? " until its until: condition is true (or forever; interrupt with Ctrl+C)"
			: " until cycle " + untilCycle));
		// Any runtime error reported by the headless GUI fails the job, which then stops with that
		// failure.
		GAMA.setHeadlessGui(new ErrorRecordingGui(job::fail));
		final SimulationRuntime runtime = new SimulationRuntime();
		// Without -hpc the simulation runs on a single thread.
		runtime.setNumberOfThreads(hpc == null ? 1 : hpc);
		// Installed before the job starts so that an interrupt during the run fails the job and
		// waits up to 3 seconds for the runtime to stop, before the hook removes plugins and
		// files.
		stopRunning = () -> {
			job.fail(new IOException("The run was interrupted"));
			try {
				runtime.awaitTermination(3, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};
		runtime.execute(job);
		// No other job is submitted. The loop polls every 100 ms until the single job ends.
		runtime.shutdown();
		try {
			while (!runtime.awaitTermination(100, TimeUnit.MILLISECONDS)) {}
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while running " + experimentName, e);
		}
		// Once the run has ended, the shutdown hook has nothing to stop.
		stopRunning = () -> {};
		if (job.getFailure() != null) {
			error("Experiment " + experimentName + " failed after " + job.getExecutedSteps() + " step(s): "
				+ message(job.getFailure()));
			return FAILED;
		}
		info("Experiment " + experimentName + " stopped at cycle " + job.getCycle() + " after "
			+ job.getExecutedSteps() + " step(s), because " + job.getStopReason());
		return OK;
	}

	// === shared helpers =============================================================================

	/** Installs the plugins requested on the command line into the temporary plugin scope. */
	private void installRequestedPlugins() throws IOException {
		for (final String plugin : command.all("-plugin")) {
			info("  installed plugin "
				+ plugins.install(Path.of(plugin).toAbsolutePath().normalize(), null).getFileName()
				+ " for this command");
		}
	}

	/**
	 * Installs the embedded plugins of a playable model and verifies the non-embedded ones against
	 * the plugins installed in this GAMA: an installed plugin must satisfy the requested version and
	 * can never be replaced by an embedded one.
	 */
	private void installGamxPlugins(final SimulationPackageManifest manifest, final Path source) throws IOException {
		for (final SimulationPackageManifest.BundleRequirement requirement : manifest.bundles()) {
			final Bundle bundle = Platform.getBundle(requirement.symbolicName());
			// Four cases for each requirement: not installed and not embedded is an error; not
			// installed but embedded installs the artifact; installed but embedded is an error;
			// installed and not embedded is checked against the required version. A plugin already
			// supplied with -plugin under the same symbolic name skips both the version check and
			// the replacement error.
			if (bundle == null || plugins.files().containsKey(requirement.symbolicName())) {
				if (!plugins.files().containsKey(requirement.symbolicName())) {
					if (requirement.artifact().isEmpty()) {
						errors.add("Plugin " + requirement.symbolicName() + " " + requirement.version()
							+ " is required but neither installed nor embedded (use -plugin to supply it)");
					} else {
						try {
							plugins.install(source.resolve(requirement.artifact()), requirement);
							info("  installed embedded plugin " + requirement.symbolicName() + " "
								+ requirement.version());
						} catch (final IOException e) { errors.add(message(e)); }
					}
				}
			} else if (requirement.artifact().isEmpty()) {
				if (!requirement.accepts(bundle.getVersion().toString())) {
					errors.add("Plugin " + requirement.symbolicName() + " " + requirement.version()
						+ " or newer is required; this GAMA provides " + bundle.getVersion());
				}
			} else {
				errors.add("The playable model embeds " + requirement.symbolicName()
					+ ", which is already installed: an installed plugin cannot be replaced");
			}
		}
	}

	/** Installs the included plugins of a project archive or checks them against the installed ones. */
	private void installGampPlugins(final ProjectArchive.Info archiveInfo, final Path source,
			final List<String> messages) {
		for (final SimulationPackageManifest.BundleRequirement requirement : archiveInfo.plugins()) {
			// A plugin supplied with -plugin is installed but not yet resolved, so the platform does not find it.
			if (plugins.files().containsKey(requirement.symbolicName())) { continue; }
			final Bundle bundle = Platform.getBundle(requirement.symbolicName());
			if (bundle == null) {
				if (requirement.artifact().isEmpty()) {
					messages.add("Plugin " + requirement.symbolicName() + " " + requirement.version()
						+ " is required but neither installed nor included (use -plugin to supply it)");
				} else {
					try {
						plugins.install(source.resolve(requirement.artifact()), requirement);
						info("  installed included plugin " + requirement.symbolicName() + " "
							+ requirement.version());
					} catch (final IOException e) { errors.add(message(e)); }
				}
			} else if (new Version(requirement.version()).compareTo(bundle.getVersion()) > 0) {
				messages.add("Plugin " + requirement.symbolicName() + " " + requirement.version()
					+ " or newer is required; this GAMA provides " + bundle.getVersion());
			}
		}
	}

	/** Resolves the temporary plugin scope and records errors, returning whether it is resolved. */
	private boolean resolvePlugins() {
		// Any error recorded earlier skips resolution. This includes a runtime version mismatch or
		// an unreadable content, not only plugin problems, so models are compiled only when
		// nothing failed before.
		if (!errors.isEmpty()) { return false; }
		try {
			plugins.resolve();
			return true;
		} catch (final IOException e) {
			errors.add(message(e));
			return false;
		}
	}

	/** Compiles a model with the real runtime, returning the dispose-able model or null on error. */
	private static IModelSpecies compile(final Path modelFile, final String modelName,
			final List<? super String> messages) {
		final List<GamlCompilationError> diagnostics = new ArrayList<>();
		try {
			final IModelSpecies model = GamlModelBuilder.getInstance().compile(modelFile.toFile(), diagnostics, null);
			if (model != null) { return model; }
		} catch (final IOException e) {
			// An unreadable file gives no diagnostics, so the I/O error is the reason.
			messages.add("Model " + modelName + " does not compile: " + message(e));
			return null;
		} catch (final GamaCompilationFailedException e) {
			// The diagnostics list carries the detailed errors.
		}
		// Only errors are listed, with the line appended when it is positive, e.g. "P/m.gaml:12:
		// message".
		final List<String> problems = diagnostics.stream().filter(GamlCompilationError::isError)
			.map(diagnostic -> modelName
				+ (diagnostic.location() == null || diagnostic.location().line() <= 0 ? ""
					: ":" + diagnostic.location().line())
				+ ": " + diagnostic.message())
			.toList();
		messages.add("Model " + modelName + " does not compile"
			+ (problems.isEmpty() ? "" : ":\n    " + String.join("\n    ", problems)));
		return null;
	}

	/** Lists the .gaml and .experiment model files of a directory, in a deterministic order. */
	private static List<Path> modelFiles(final Path dir) throws IOException {
		// Sorting makes both the single-model choice and the listings independent of the file
		// system order.
		try (Stream<Path> stream = Files.walk(dir)) {
			return stream.filter(Files::isRegularFile).filter(file -> {
				final String name = file.getFileName().toString();
				return GamlFileExtension.isGaml(name) || GamlFileExtension.isExperiment(name);
			}).sorted().toList();
		}
	}

	/** Resolves and checks the archive path given as the positional argument of a command. */
	private Path existingArchive() throws IOException {
		final Path archive = Path.of(command.positional().getFirst()).toAbsolutePath().normalize();
		if (!Files.isRegularFile(archive)) { throw new IOException("The archive does not exist: " + archive); }
		return archive;
	}

	/** Identifies an archive format, from its suffix when known, otherwise from its manifest entry. */
	static PackageCommand.Format format(final Path archive) throws IOException {
		final Optional<PackageCommand.Format> format = PackageCommand.Format.of(
				archive.getFileName().toString());
		if (format.isPresent()) { return format.get(); }
		// manifest.properties is checked first, so an archive with both entries is treated as a
		// playable model.
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			if (zip.getEntry("manifest.properties") != null) { return PackageCommand.Format.GAMX; }
			if (zip.getEntry("gama-project.properties") != null) { return PackageCommand.Format.GAMP; }
		} catch (final IOException e) {
			throw new IOException("Not a GAMA archive (not a ZIP file): " + archive, e);
		}
		throw new IOException("Not a GAMA archive (no .gamx or .gamp manifest): " + archive);
	}

	/** A hint when a project archive looks like a playable model written by an older GAMA. */
	private static String oldPlayableHint(final Path archive) {
		try {
			// The hint is given only for an archive accepted as a project archive that has a
			// playable manifest and no project manifest.
			if (!ProjectArchive.isProjectArchive(archive)) { return ""; }
			try (ZipFile zip = new ZipFile(archive.toFile())) {
				if (zip.getEntry("manifest.properties") != null
						&& zip.getEntry("gama-project.properties") == null) {
					return "\nThis looks like a playable model written by an older GAMA: rename it to .gamx";
				}
			}
		} catch (final IOException e) { /* the main error already reports the invalid archive */ }
		return "";
	}

	/** Prepares the extraction directory of a run: absent or empty. */
	private static Path outputDirectory(final Path output) throws IOException {
		final Path absolute = output.toAbsolutePath().normalize();
		// An existing empty directory is accepted, and a missing one is created with its parents.
		if (Files.exists(absolute)) {
			if (!Files.isDirectory(absolute)) { throw new IOException("The output is not a directory: " + absolute); }
			try (Stream<Path> content = Files.list(absolute)) {
				if (content.findAny().isPresent()) {
					throw new IOException("The output directory must be new or empty: " + absolute);
				}
			}
		}
		return Files.createDirectories(absolute);
	}

	/** Normalizes a -model selection to a workspace-relative path. */
	private static String normalizedModel(final String model) {
		// For example, "\workspace\P\m.gaml" becomes "/workspace/P/m.gaml", then
		// "workspace/P/m.gaml", then "P/m.gaml".
		return model.replace('\\', '/').replaceFirst("^/", "").replaceFirst("^workspace/", "");
	}

	/** The comma-separated experiment names, for an error message. */
	private static String names(final List<IExperimentSpecies> experiments) {
		return experiments.stream().map(ISpecies::getName).collect(Collectors.joining(", "));
	}

	/** Prints the required plugins of a package, counting the embedded ones. */
	private static void printBundles(final List<SimulationPackageManifest.BundleRequirement> bundles) {
		final List<SimulationPackageManifest.BundleRequirement> embedded = bundles.stream()
				.filter(bundle -> !bundle.artifact().isEmpty()).toList();
		info("  " + bundles.size() + " required plugin(s), " + embedded.size() + " embedded"
				+ (embedded.isEmpty() ? "" : ": " + embedded.stream()
						.map(b -> b.symbolicName() + " " + b.version()).collect(Collectors.joining(", "))));
	}

	// === cleanup accounting =========================================================================

	/** Registers a temporary path to remove on shutdown or when the command ends. */
	static Path temporary(final Path path) {
		TEMPORARY.add(path);
		return path;
	}

	/** Recursively deletes a registered temporary path tree, reporting (not throwing) failures. */
	static synchronized void delete(final Path path) {
		if (Files.exists(path)) {
			try (Stream<Path> stream = Files.walk(path)) {
				for (final Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
					Files.deleteIfExists(entry);
				}
			} catch (final IOException e) {
				warning("Unable to delete " + path + ": " + message(e));
			}
		}
		// The path is unregistered even when deletion failed, so the shutdown hook does not retry
		// it.
		TEMPORARY.remove(path);
	}

	/**
	 * Falls back to the exception's class name when the message is null or blank.
	 */
	private static String message(final Throwable e) {
		return e.getMessage() == null || e.getMessage().isBlank() ? e.getClass().getSimpleName() : e.getMessage();
	}

	/** Reports information on stdout. */
	private static void info(final String message) {
		System.out.println(message);
	}

	/** Reports a warning on stdout. */
	private static void warning(final String message) {
		System.out.println("WARNING: " + message);
	}

	/** Reports an error on stderr. */
	private static void error(final String message) {
		System.err.println("ERROR: " + message);
	}

}
