// Stand-in of the model engine: writes the outputs of a run, one entry per step, to an XML file.
package gama.headless.xml;

import gama.headless.job.ExperimentJob;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

/** The XML file of the outputs of a run. */
public class XMLWriter {

	private final PrintWriter out;

	/** Creates the file at the given path. */
	public XMLWriter(final String path) throws IOException {
		out = new PrintWriter(Files.newBufferedWriter(Path.of(path)));
	}

	/** Opens the outputs of the given job. */
	public void writeSimulationHeader(final ExperimentJob job) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<Simulation id=\"" + job.getExperimentID() + "\" experiment=\"" + job.getExperimentName() + "\">");
	}

	/** Writes the outputs of a step: the cycle reached. */
	public void writeStep(final int cycle) { out.println("\t<Step cycle=\"" + cycle + "\"/>"); }

	/** Ends the outputs and closes the file. */
	public void close() {
		out.println("</Simulation>");
		out.close();
	}

}
