package gama.headless.packaging;

import gama.api.GAMA;
import gama.api.ui.NullGuiHandler;

import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The {@code gama-headless} entry point: {@code -help} prints the usage, any other command line is an archive
 * command whose exit code the application returns to the shell.
 */
public final class HeadlessApplication implements IApplication {

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		final List<String> arguments = List
			.of((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
		try {
			if (arguments.contains("-help")) {
				System.out.println("gama-headless: generates, validates and runs model archives without a user interface");
				System.out.println(PackageCommand.help());
				return PackageCommands.OK;
			}
			// Headless initialization of the engine: runtime errors go to a gui handler without a display.
			return PackageCommands.execute(arguments, () -> GAMA.setHeadlessGui(new NullGuiHandler()));
		} finally {
			// Saved so that the next start does not have to recover the workspace.
			ResourcesPlugin.getWorkspace().save(true, null);
		}
	}

	@Override
	public void stop() {}

}
