/*
 * Keeps one clipboard slot on disk, made of up to three files in the user temp directory: test
 * results, workflow variables and a workflow. Every keep overload first calls clear, so files from
 * an earlier keep never mix with new ones, and then writes only the parts it was given. The exists
 * and get methods read the same fixed paths back, so a reader sees only what the last keep wrote.
 * No state is held in memory between calls; the files are the only shared state.
 */
package com.velnonex.ibis.configuration.utils.clipboard;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.dom4j.Document;

/**
 * Holds exactly one test result file and the corresponding workflow variable file
 * in a directory on the hard disk.
 */
public class TestResultsClipboard {

	private static final IBISTracer TRACER = IBISTracer.getTracer(TestResultsClipboard.class);

	/**
	 * The three paths are fixed when the class loads by appending a file name to the temp
	 * directory string, so that string must end with a separator for the files to land inside the
	 * directory.
	 */
	private static String clipBoardTestResultFilePath = WorkSpace.getDirectoryUserTmp()
			+ "clipboard.1.trf";
	private static String clipBoardTestResultWorkflowVariablesFilePath = WorkSpace
			.getDirectoryUserTmp()
			+ "clipboard.1.wv";
	private static String clipBoardTestResultWorkflow = WorkSpace
	.getDirectoryUserTmp()
	+ "clipboard.1.wf";

	private TestResultsClipboard() {
	}
	
	/**
	 * Passes a null workflow, so no workflow file is written.
	 */
	public static void keep(final InputStream localTestResults, final IBISPropertyHandler variables)
		throws VelnonexException {
		keep(localTestResults, variables, null);
	}
	
	public static void keep(final InputStream localTestResults, final IBISPropertyHandler variables, final I_Workflow workflow)
			throws VelnonexException {
		// Because clear runs first, a null variables argument leaves no variables file at all
		// rather than one left over from an earlier keep.
		clear();

		// localTestResults => clipBoardTestResultFilePath
		File testResultFile = new File(clipBoardTestResultFilePath);
		try {
			IBISFileHandler.writeStreamToFile(testResultFile, localTestResults);
		} catch (IOException e) {
			// The exception message is empty, so the wrapped IOException carries the only detail.
			throw new VelnonexException("", e);
		}
		
		if (variables != null) {
			// variables => clipBoardTestResultWorkflowVariablesFilePath
			XmlUtilUI.documentToFile(variables.getDocument(),
					clipBoardTestResultWorkflowVariablesFilePath, true);
		}
		
		// Does nothing when workflow is null.
		writeWorkflowToFile(workflow);
	}
	
	public static void keep(final String localTestResultFilePath,
			final String localWorkflowVariablesPath) throws VelnonexException {
		keep(localTestResultFilePath, localWorkflowVariablesPath, null);
	}
	
	public static void keep(final String localTestResultFilePath,
			final String localWorkflowVariablesPath, final I_Workflow workflow) throws VelnonexException {
		clear();

		TRACER.debug("keep(localTestResultFilePath=" + localTestResultFilePath
				+ ", localWorkflowVariablesPath=" + localWorkflowVariablesPath
				+ ")");

		// localTestResultFile => clipBoardTestResultFilePath
		File testResultFile = new File(clipBoardTestResultFilePath);
		// Unlike the stream overload, this one copies the variables file without checking the
		// argument for null.
		IBISFileHandler.copyFile(localTestResultFilePath, testResultFile
				.getAbsolutePath());

		// localWorkflowVariablesFile => clipBoardTestResultWorkflowVariablesFilePath
		File testResultWorkflowVariablesFile = new File(
				clipBoardTestResultWorkflowVariablesFilePath);
		IBISFileHandler.copyFile(localWorkflowVariablesPath,
				testResultWorkflowVariablesFile.getAbsolutePath());
		
		writeWorkflowToFile(workflow);
	}

	/**
	 * Wraps the single workflow as a free workflow in a new DefaultWorkflows container;
	 * getTestResultWorkflow reads that container back and takes its first entry, so one workflow
	 * makes the round trip.
	 */
	private static void writeWorkflowToFile(I_Workflow workflow) throws VelnonexException {
		if (workflow != null) {
			File testResultWorkflow = new File(clipBoardTestResultWorkflow);
			DefaultWorkflows workflows = new DefaultWorkflows();
			workflows.addFreeWorkflow(workflow);
			DefaultWorkflowsWriter workflowWriter = new DefaultWorkflowsWriter();
			workflowWriter.write(workflows, testResultWorkflow);
		}
	}

	/**
	 * Writes text content into the clipboard.
	 * @param textContent the text to store
	 */
	public static void keep(final String textContent) {
		// clear also deletes the variables and workflow files, so storing text drops any workflow
		// context.
		clear();
		if (textContent != null) {
			// A null text leaves the clipboard completely empty.
			FileUtil.writeToFile(getTestResultFile(), textContent);
		}
	}
	
	/**
	 * Writes XML content into the clipboard and shows a success message if it was written.
	 * @param documentContent the document to store
	 */
	public static void keep(final Document documentContent) {
		clear();
		if (documentContent != null) {
			// The success message appears only when documentToFile returns true; a failed write
			// shows nothing here.
			boolean result = XmlUtilUI.documentToFile(documentContent, clipBoardTestResultFilePath, true);
			if (result) {
				IBISMessage.getInstance().showSuccess(BasePanel.getLangString("SaveClipSuccessMessage"));
			}
		}
	}
	
	public static void keep(final IBISPropertyHandler variables) {
		// The test result file is deleted here, so existsTestResultFile is false after keeping
		// only variables.
		clear();
		if (variables != null) {
			XmlUtilUI.documentToFile(variables.getDocument(),
					clipBoardTestResultWorkflowVariablesFilePath, true);
		}
	}

	public static void clear() {
		TRACER.debug("clear()");

		IBISFileHandler.deleteFile(clipBoardTestResultFilePath);
		IBISFileHandler.deleteFile(clipBoardTestResultWorkflowVariablesFilePath);
		IBISFileHandler.deleteFile(clipBoardTestResultWorkflow);
	}

	public static boolean existsTestResultFile() {
		File file = getTestResultFile();
		// A file that exists but cannot be read counts as absent.
		return (file.exists() && file.canRead());
	}

	public static File getTestResultFile() {
		return new File(clipBoardTestResultFilePath);
	}

	public static boolean existsTestResultWorkflowVariables() {
		File file = getTestResultWorkflowVariablesFile();
		return (file.exists() && file.canRead());
	}

	public static File getTestResultWorkflowVariablesFile() {
		return new File(clipBoardTestResultWorkflowVariablesFilePath);
	}

	/**
	 * Returns null when the file is missing or unreadable, and callers must handle that.
	 */
	public static IBISPropertyHandler getTestResultWorkflowVariables() {
		if (existsTestResultWorkflowVariables()) {
			return new IBISPropertyHandler(
					clipBoardTestResultWorkflowVariablesFilePath);
		}
		return null;
	}
	
	public static File getTestResultWorkflowFile() {
		return new File(clipBoardTestResultWorkflow);
	}
	
	public static boolean existsTestResultWorkflow() {
		File file = getTestResultWorkflowFile();
		return (file.exists() && file.canRead());
	}
	
	public static I_Workflow getTestResultWorkflow() {
		I_Workflow workflow = null;
		if (existsTestResultWorkflow()) {
			DefaultWorkflowsReader workflowReader = new DefaultWorkflowsReader();
			try {
				Collection<I_Workflow> workflows = workflowReader.read(getTestResultWorkflowFile()).getWorkflows();
				if (workflows != null && !workflows.isEmpty()) {
					workflow = workflows.iterator().next();
				}
			} catch (VelnonexException e) {
				// Read errors are only traced, so a corrupt workflow file yields null just like a
				// missing one.
				TRACER.debug(e);
			}
		}
		return workflow;
	}

}
