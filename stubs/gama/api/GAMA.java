// Stand-in of the model engine: the headless gui that runtime errors go to, and the open experiments' controllers.
package gama.api;

import gama.api.kernel.species.IExperimentSpecies;
import gama.api.ui.NullGuiHandler;

import java.util.ArrayList;
import java.util.List;

/** The global state of the engine. */
public final class GAMA {

	private static volatile NullGuiHandler gui = new NullGuiHandler();

	private static final List<IExperimentSpecies.Controller> CONTROLLERS = new ArrayList<>();

	/** Sets the gui that receives the runtime errors of the simulations. */
	public static void setHeadlessGui(final NullGuiHandler headlessGui) { gui = headlessGui; }

	/** The gui that receives the runtime errors of the simulations. */
	public static NullGuiHandler getGui() { return gui; }

	/** The controllers of the open experiments. */
	public static List<IExperimentSpecies.Controller> getControllers() { return CONTROLLERS; }

}
