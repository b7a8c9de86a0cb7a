package gama.headless.packaging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * The GAMA projects registered in the workspace for an operation. Already present projects are kept; the ones
 * created here are unregistered on closing.
 */
final class WorkspaceProjects implements AutoCloseable {

	private final List<IProject> created = new ArrayList<>();

	/** The closest directory containing a {@code .project} file, going up from {@code model}. */
	static Path projectDirectoryOf(final Path model) throws IOException {
		// The search starts at the model's parent directory and stops at the file system root.
		for (Path dir = model.getParent(); dir != null; dir = dir.getParent()) {
			if (Files.isRegularFile(dir.resolve(IProjectDescription.DESCRIPTION_FILE_NAME))) return dir;
		}
		throw new IOException("The model is not in a GAMA project (no " + IProjectDescription.DESCRIPTION_FILE_NAME
			+ " file in its directories): " + model);
	}

	/**
	 * Registers the project rooted at {@code directory} in the workspace and refreshes its content. The project
	 * name comes from its {@code .project}; an already present project at the same location is kept as is.
	 */
	IProject register(final Path directory) throws IOException, CoreException {
		// Absolute and normalized, so the comparisons with workspace locations use the same form.
		final Path root = directory.toAbsolutePath().normalize();
		if (!Files.isRegularFile(root.resolve(IProjectDescription.DESCRIPTION_FILE_NAME)))
			throw new IOException("Not a GAMA project (no " + IProjectDescription.DESCRIPTION_FILE_NAME + " file): " + root);
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace
			.loadProjectDescription(IPath.fromOSString(root.resolve(IProjectDescription.DESCRIPTION_FILE_NAME).toString()));
		// The workspace name comes from the .project file, not from the directory name.
		final IProject project = workspace.getRoot().getProject(description.getName());
		if (project.exists()) {
			// A project with the same name must be the same directory
			if (project.getLocation() == null || !Files.isSameFile(project.getLocation().toFile().toPath(), root)) {
				throw new IOException("Another project named " + project.getName()
					+ " is already registered in the workspace, at " + project.getLocation());
			}
			if (!project.isOpen()) { project.open(null); }
		} else {
			// No explicit location when the project sits at its default place in the workspace
			final IPath location = IPath.fromOSString(root.toString());
			// With the workspace at /ws, a project named Models in /ws/Models gets no location;
			// anywhere else its directory is stored.
			description.setLocation(workspace.getRoot().getLocation().append(project.getName()).equals(location)
				? null
				: location);
			final IStatus status = workspace.validateProjectLocation(project, description.getLocation());
			if (!status.isOK()) throw new IOException("Cannot use the project at " + root + ": " + status.getMessage());
			project.create(description, null);
			// Only projects created here are recorded, so close never unregisters a project that
			// was already present.
			created.add(project);
			project.open(null);
		}
		// Refreshed in both cases so that files changed on disk are seen by the workspace.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	/**
	 * Unregisters the projects created by the operation, in reverse order; their files on disk are kept.
	 */
	@Override
	public void close() {
		for (final IProject project : created.reversed()) {
			try {
				// deleteContent false keeps the files; force true unregisters even when the
				// workspace is out of sync with the disk.
				project.delete(false, true, null);
			} catch (final CoreException e) {
				System.err.println("Unable to unregister project " + project.getName() + ": " + e.getMessage());
			}
		}
		created.clear();
	}

}
