/*
 * A Swing panel that gathers test input for an assignment run: a data stream edited in an XML tree
 * or text view, and workflow variable values edited in a table, both held in one
 * AssignmentExecutionData returned by getData. The data stream is mirrored into a temp file whose
 * name is a fresh GUID under the user's tmp directory. Tree edits, debounced text edits, file
 * opens and repository loads all write into that file and then fire TEST_DATA_PROPERTY. Variables
 * come from the first stored test result, from workflow defaults plus IS* system values, or from
 * the clipboard. The disableDataStreamChangedHandling flag stops edits from being written back
 * while a file is being opened; a text edit or loadFrom clears it again.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.DeferredTextComponentUpdateNotifier;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTextArea;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntry;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsFileWorkerThread;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.DataStreamWrapper;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.query.GUIDGenerator;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.io.XMLWriter;

public class TestModeInputDataPanel extends IBISJPanel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(TestModeInputDataPanel.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Fired with null old and new values; PropertyChangeSupport only skips equal non-null pairs,
	 * so listeners are notified on every fire.
	 */
	public final static String TEST_DATA_PROPERTY = "TestModePanel.TestData";

	private AssignmentParams assignmentParams;

	private final boolean disableDataStreamPanel;
	private final boolean disableVariablesPanel;

	/**
	 * Shared with callers through getData; its data stream wraps the temp file, and its workflow
	 * system properties are the map the variable table edits.
	 */
	private final AssignmentExecutionData testData;

	protected String dataStreamTempFileName;

	/**
	 * While true, handleDataStreamChanged neither writes the temp file nor fires, so content read
	 * during a file open does not overwrite the bytes just copied there.
	 */
	protected boolean disableDataStreamChangedHandling = false;

	private final boolean isBPDPattren;

	protected TestModeInputDataXmlPanelWithVariables testDataPanel;

	/**
	 * Notified only when variable definitions change; a change to values alone fires
	 * TEST_DATA_PROPERTY instead.
	 */
	private final transient List<AssignmentParams.AssignmentParamsChangedListener> paramsChangedListeners = new ArrayList<>();

	public TestModeInputDataPanel(AssignmentParams assignmentParams) {
		this(assignmentParams, false, false);
	}

	public TestModeInputDataPanel(AssignmentParams assignmentParams, boolean disableDataStreamPanel, boolean disableVariablesPanel) {
		this(new AssignmentExecutionData(), assignmentParams, disableDataStreamPanel, disableVariablesPanel, false);
	}

	/**
	 * The order matters: the empty temp file and its wrapper exist before initPanel; initPanel
	 * builds testDataPanel, which loadTestResultEntry needs; reloadVariablesTable runs last, so
	 * defaults are only filled when the downloaded result brought no variables.
	 */
	public TestModeInputDataPanel(AssignmentExecutionData initialExecutionData, AssignmentParams assignmentParams, boolean disableDataStreamPanel, boolean disableVariablesPanel,
			boolean isBPDPattren) {
		super(new BorderLayout());
		this.assignmentParams = assignmentParams;
		this.disableDataStreamPanel = disableDataStreamPanel;
		this.disableVariablesPanel = disableVariablesPanel;
		this.isBPDPattren = isBPDPattren;
		// No separator is added, so the GUID is appended directly to the directory string.
		dataStreamTempFileName = WorkSpace.getDirectoryUserTmp() + GUIDGenerator.createGUIDUnformatted();
		// Creates or truncates the file to empty UTF-8, so it exists before the file-based data
		// stream wrapper points at it.
		IBISFileHandler.writeStringToFile(dataStreamTempFileName, "", StandardCharsets.UTF_8.name());
		testData = initialExecutionData;
		testData.setDataStream(DataStreamWrapper.DataStreamWrapperFactory.createFileBasedInstance(dataStreamTempFileName));
		testData.setModuleProperties(assignmentParams.getModuleProperties());
		testData.setWorkflowSystemProperties(new IBISPropertyHandler());
		initPanel();
		// Only the first stored test result entry is loaded, and data stream loading is allowed.
		if (assignmentParams.getTestResultEntries() != null && !assignmentParams.getTestResultEntries().isEmpty()) {
			loadTestResultEntry(assignmentParams.getTestResultEntries().get(0), false);
		}
		reloadVariablesTable();
	}

	/**
	 * Only swaps the reference; the table and testData's module properties stay as they were until
	 * the caller reloads.
	 */
	public void setAssignmentParams(AssignmentParams newAssignmentParams) {
		this.assignmentParams = newAssignmentParams;
	}

	/**
	 * The given file is overwritten with an empty string, so any content it held is lost before
	 * testData is pointed at it.
	 */
	public void updateDataStreamFile(String dataStreamTempFileName) {
		this.dataStreamTempFileName = dataStreamTempFileName;
		IBISFileHandler.writeStringToFile(dataStreamTempFileName, "", StandardCharsets.UTF_8.name());
		testData.setDataStream(DataStreamWrapper.DataStreamWrapperFactory.createFileBasedInstance(dataStreamTempFileName));
	}

	/**
	 * When the download thread comes back null, nothing is changed. With loadOnlyVariables set, or
	 * the stream panel disabled, only variables are taken.
	 */
	private void loadTestResultEntry(TestResultEntry testResultEntry, boolean loadOnlyVariables) {
		final TestResultsFileWorkerThread finishedDownloadThread = TestResultsFileWorkerThread.downloadAndSaveLocalWithWorkerDialog(
				this, testResultEntry.getFileName(), CurrentUser.getName(), "TestResult", true, CurrentUser.getUsedAdditionalUserGroup());
		if (finishedDownloadThread == null) {
			return;
		}

		if (!loadOnlyVariables && !disableDataStreamPanel
				&& StringUtil.isSet(finishedDownloadThread.getLocalDataStreamFilePath())) {
			File dataStreamFile = new File(finishedDownloadThread.getLocalDataStreamFilePath());
			// Goes through the overridden open, which copies the downloaded file into the temp
			// file rather than editing it in place.
			testDataPanel.getXmlPanel().open(dataStreamFile.getAbsolutePath());
		}
		if (!disableVariablesPanel && StringUtil.isSet(finishedDownloadThread.getLocalVariablesFilePath())) {
			final IBISPropertyHandler testResultVariables = new IBISPropertyHandler(
					finishedDownloadThread.getLocalVariablesFilePath());
			// Cleared first, so variables missing from the test result do not keep earlier values.
			testData.getWorkflowSystemProperties().clear();
			testData.getWorkflowSystemProperties().setProperties(testResultVariables);
		}
	}

	public AssignmentExecutionData getData() {
		return testData;
	}

	public void addAssignmentParamsChangedListener(AssignmentParams.AssignmentParamsChangedListener listener) {
		paramsChangedListeners.add(listener);
	}

	protected void fireVariablesChanged() {
		for (AssignmentParams.AssignmentParamsChangedListener listener : paramsChangedListeners) {
			listener.variablesChanged();
		}
	}

	void handleVariableDataChanged() {
		firePropertyChange(TestModeInputDataPanel.TEST_DATA_PROPERTY, null, null);
	}

	/**
	 * Writes first and notifies second, so listeners that read testData's data stream see the new
	 * content.
	 */
	void handleDataStreamChanged() {
		if (!disableDataStreamChangedHandling) {
			writeDataStreamPanelContentToFile();
			firePropertyChange(TestModeInputDataPanel.TEST_DATA_PROPERTY, null, null);
		}
	}

	private void initPanel() {
		// Set around construction of the XML panel so that change events raised while it is built
		// do not write the temp file.
		disableDataStreamChangedHandling = true;

		testDataPanel = new TestModeInputDataXmlPanelWithVariables(assignmentParams.isLocalMode());
		add(testDataPanel, BorderLayout.CENTER);

		disableDataStreamChangedHandling = false;
	}

	public XmlPanelWithVariables getTestDataPanel() {
		return testDataPanel;
	}

	/**
	 * Returns early when the variables panel is disabled, has no table, or there are no variable
	 * definitions. Both include flags reach initialize as true.
	 */
	public void reloadVariablesTable() {
		if (disableVariablesPanel || testDataPanel.getVariableInstanceTable() == null || assignmentParams.getVariables() == null) {
			return;
		}

		boolean includeUndefinedValues = true;
		if (assignmentParams.getWorkflow() != null) {
			includeUndefinedValues = true;
		}

		initVariableDefaultValues();

		boolean includeVarsWithNoValue = true;

		testDataPanel.getVariableInstanceTable().initialize(
				assignmentParams.getVariables(),
				assignmentParams.getAllSchemas(),
				testData.getWorkflowSystemProperties(),
				includeVarsWithNoValue,
				includeUndefinedValues
		);

		// The split pane is only adjusted while the panel is visible.
		if (isVisible()) {
			showHideVariablesPanel();
		}

		testDataPanel.getVariableInstanceTable().revalidate();
	}

	/**
	 * Does nothing once any property exists, so values from a test result or earlier edits are
	 * never replaced by defaults. Only WorkflowVariableDefinition entries with a default
	 * contribute, and a copy of each default is stored.
	 */
	private void initVariableDefaultValues() {
		if (!testData.getWorkflowSystemProperties().isEmpty()) {
			return;
		}
		for (VariableDefinition varDef : assignmentParams.getVariables().getVariableDefinitionsList()) {
			if (varDef instanceof WorkflowVariableDefinition) {
				WorkflowVariableDefinition wfVarDef = (WorkflowVariableDefinition) varDef;
				if (wfVarDef.getDefaultValue() != null) {
					testData.getWorkflowSystemProperties().setProperty(wfVarDef.getDefaultValue().copy());
				}
			}
		}
		// add name of the workflow as a system variable, in case one is available
		if (assignmentParams.getWorkflow() != null) {
			String workflowName = assignmentParams.getWorkflow().getName();
			testData.getWorkflowSystemProperties().setProperty("ISWorkflowName", workflowName);
		}
		// Milliseconds since the epoch at the moment defaults are filled, stored as a long and not
		// refreshed on later reloads.
		long currentTimeString = System.currentTimeMillis();
		testData.getWorkflowSystemProperties().setProperty("ISCurrentTime", currentTimeString);
		String moduleName = (assignmentParams.getModuleName());
		testData.getWorkflowSystemProperties().setProperty("ISModuleName", moduleName);

		String moduleId = assignmentParams.getModuleID();
		testData.getWorkflowSystemProperties().setProperty("ISModuleId", moduleId);

		// Process ids are stored as the fixed string "0"; the local strings built here are not
		// used.
		String processId = String.valueOf(0);
		testData.getWorkflowSystemProperties().setProperty("ISProcessId", "0");

		String userName = CurrentUser.getName();
		testData.getWorkflowSystemProperties().setProperty("ISUserName", userName);

		testData.getWorkflowSystemProperties().setProperty("ISServerName",
				ServerConfiguration.getServerName());

		String globalProcessId = String.valueOf(0);
		testData.getWorkflowSystemProperties().setProperty("ISGlobalProcessId", "0");

		// ISNodeName takes the first known cluster node. For example, nodes [a, b] give "a", and
		// an empty list leaves the literal "NodeName".
		StringListProperty knownNodes = ServerConfiguration
				.getProperty(ServerConfiguration.CLUSTER_KNOWNNODES);
		String nodeName = "NodeName";
		if (!knownNodes.isEmpty()) {
			nodeName = knownNodes.get(0);
		}
		testData.getWorkflowSystemProperties().setProperty("ISNodeName", nodeName);

	}

	/**
	 * A divider at or beyond the maximum location counts as hidden. A hidden pane is toggled when
	 * variables exist, and a shown one when there are none. A missing split pane or a divider at 1
	 * leaves it alone.
	 */
	private void showHideVariablesPanel() {
		if (disableVariablesPanel) {
			return;
		}
		if (testDataPanel.getSplitPane() == null || testDataPanel.getSplitPane().getDividerLocation() == 1) {
			return;
		}
		boolean currentlyHidden = testDataPanel.getSplitPane().getDividerLocation() >= testDataPanel.getSplitPane().getMaximumDividerLocation();
		if (currentlyHidden && !assignmentParams.getVariables().isEmpty()) {
			ComponentUtils.clickSplitPaneButton(testDataPanel.getSplitPane(), false);
		} else if (!currentlyHidden && assignmentParams.getVariables().isEmpty()) {
			ComponentUtils.clickSplitPaneButton(testDataPanel.getSplitPane(), true);
		}
	}

	/**
	 * Failures are shown in an error dialog and not rethrown; the temp file then keeps its
	 * previous content.
	 */
	void copyToDataStreamTempFile(String fileName) {
		try {
			IBISFileHandler.copyFile(fileName, dataStreamTempFileName);
		} catch (VelnonexException e) {
			IBISMessage.getInstance().showErrorStackTrace(e);
		}
	}

	/**
	 * Points the XML panel at the temp file before writing, so later saves from the panel land
	 * there as well.
	 */
	private void writeDataStreamPanelContentToFile() {
		if (disableDataStreamPanel || testDataPanel.getXmlPanel() == null) {
			return;
		}
		testDataPanel.getXmlPanel().setFileName(dataStreamTempFileName);
		Document document = null;
		// In tree view the parsed document is always used; in text view it is used only when the
		// text has no parse error.
		if (!testDataPanel.getXmlPanel().getView().equals("text")
				|| ((XmlTextArea) testDataPanel.getXmlPanel().getTextComponent()).getXmlParsingError() == null) {
			document = testDataPanel.getXmlPanel().getDocument();
		}
		// Well-formed XML is written through documentToFile. Otherwise the raw text is written,
		// for example unparseable text "abc" typed in the text view is written as is, in the
		// assignment encoding.
		if (document != null && document.getRootElement() != null) {
			XmlUtilUI.documentToFile(document, dataStreamTempFileName, true);
		} else {
			String encoding = getInputMsgEncodingAsExpectedInAssignments();
			FileUtil.writeToFile(new File(dataStreamTempFileName), testDataPanel.getXmlPanel().getData("text/plain").toString(), encoding);
		}

	}

	/**
	 * The first INPUT_DATASTREAM assignment with a non-empty content encoding decides. If none has
	 * one, including when there are no assignments, UTF-8 is used.
	 */
	private String getInputMsgEncodingAsExpectedInAssignments() {
		for (I_SingleAssignment assignment : assignmentParams.getAssignments().getAssignmentList()) {
			if (assignment.getFromType() == I_SingleAssignment.From.Type.INPUT_DATASTREAM) {
				String contentEncoding = ((FromInputDataStream) assignment.getFrom()).getContentEncoding();
				if (StringUtil.isSet(contentEncoding)) {
					return contentEncoding;
				}
			}
		}
		return StandardCharsets.UTF_8.name();
	}

	/**
	 * A failed delete is only traced; the field keeps the path either way.
	 */
	public void deleteDataStreamFile() {
		File tempFile = new File(dataStreamTempFileName);
		try {
			Files.delete(tempFile.toPath());
		} catch (IOException e) {
			Tracer.warn("Unable to delete :" + e.getMessage());
		}
	}

	class TestModeInputDataXmlPanelWithVariables extends XmlPanelWithVariables {

		private static final long serialVersionUID = 1L;

		/**
		 * Hides the disabled sub-panels before wiring the variable table listeners; the flags come
		 * from the outer panel, which sets them before initPanel.
		 */
		public TestModeInputDataXmlPanelWithVariables(boolean localMode) {
			super(true);
			hideDataStreamPanel(disableDataStreamPanel);
			hideVariablePanel(disableVariablesPanel);
			prepareVariablesTable(localMode);

		}

		/**
		 * Value changes only fire TEST_DATA_PROPERTY; definition changes also notify
		 * paramsChangedListeners. Defining undefined variables is allowed only in local mode.
		 */
		private void prepareVariablesTable(boolean localMode) {
			getVariableInstanceTable().addPropertyChangeListener("VariableInstanceTable.VariableValues",
					evt -> handleVariableDataChanged());
			getVariableInstanceTable().addPropertyChangeListener("VariableInstanceTable.VariableDefinitions", evt -> {
				fireVariablesChanged();
				handleVariableDataChanged();
			});
			getVariableInstanceTable().setEditable(true);
			getVariableInstanceTable().setAllowDefinitionOfUndefinedVariables(localMode);
		}

		@Override
		public void setVariables(IBISPropertyHandler variableValues) {
			// A null value set is ignored rather than clearing the variables; otherwise the new
			// values fully replace the old ones and the table is rebuilt.
			if (disableVariablesPanel || variableValues == null) {
				return;
			}
			testData.getWorkflowSystemProperties().clear();
			testData.getWorkflowSystemProperties().setProperties(variableValues);
			reloadVariablesTable();
		}

		@Override
		protected VariablesXmlPanel createXmlPanel(String title) {
			VariablesXmlPanel xmlPanel = new VariablesXmlPanel("", Colors.SOURCE_TREE, Colors.backgroundColor,
					Colors.SOURCE_TREE_BACKGROUND) {
				private static final long serialVersionUID = 1L;

				@Override
				public void setData(Object data, MimeTypes mimeTypes) {
					super.setData(data, mimeTypes);
				}

				// Both editors are set up, and the panel starts in tree view.
				@Override
				protected void defaults() {
					defaultTextEditor();
					defaultTreeEditor();
					setView("tree");
				}

				@Override
				public void open(String fileName) {
					// Stays set after the open, so events from parsing the file do not rewrite the
					// temp file; the next text edit or loadFrom clears it.
					disableDataStreamChangedHandling = true;
					super.open(fileName);
					if (StringUtil.isSet(fileName) && new File(fileName).exists()) {
						File file = new File(fileName);
						// A watch point file contributes its embedded data stream file; any other
						// existing file is copied byte for byte. A blank or missing name leaves
						// the temp file and file name untouched.
						if (WatchPointRepositoryUtil.isWatchPointFile(file)) {
							writeWPFContentToFile(file);
						} else if (StringUtil.isSet(fileName) && new File(fileName).exists()) {
							copyToDataStreamTempFile(fileName);
						}
						setFileName(dataStreamTempFileName);
						TestModeInputDataPanel.this.firePropertyChange(TEST_DATA_PROPERTY, null, null);
					}
				}

				// Outside the BPD pattern, switching to text view serializes the current
				// document's root element to the temp file as UTF-8. A null document is skipped;
				// any failure, such as non-Document data, is only logged.
				@Override
				public void setView(Object key) {
					super.setView(key);
					if (!isBPDPattren) {
						Object data = super.getData();
						if ("text".equals(key)) {
							if (data != null) {
								try {
									Document d = ((Document) data).getDocument();
									Writer writer = new StringWriter();
									new XMLWriter(writer).write(d.getRootElement());
									String text = writer.toString();
									InputStream textStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
									FileUtils.copyInputStreamToFile(textStream, new File(dataStreamTempFileName));
									setFileName(dataStreamTempFileName);
									TestModeInputDataPanel.this.firePropertyChange(TEST_DATA_PROPERTY, null, null);
								} catch (Exception e) {
									TestModeInputDataPanel.Tracer.log(e);
								}
							}
						}
					}
				}

				// In the BPD pattern loading is simply delegated. Otherwise _ioInBackground is
				// cleared and change handling is re-enabled before the loader runs, and the
				// loader's results are then read.
				@Override
				protected void loadFrom(XmlPanelLoader panelLoader) {
					if (isBPDPattren) {
						super.loadFrom(panelLoader);
					} else {
						_ioInBackground = false;
						disableDataStreamChangedHandling = false;
						super.loadFrom(panelLoader);
						boolean isRepositoryObject = panelLoader.getLastRepositoryObject() != null;
						if (isRepositoryObject) {
							// A repository .wpf contributes its data stream file; text-like
							// extensions are streamed raw into the temp file. For other repository
							// objects nothing is copied here, and the temp file holds what change
							// handling wrote during the load.
							if (panelLoader.getLastRepositoryObject().getName().endsWith(".wpf")) {
								try (WatchPointFile watchPointFile = new WatchPointFile(panelLoader.getLastRepositoryObject())) {
									File file = watchPointFile.getDataStreamFile();
									copyToDataStreamTempFile(file.toString());
								} catch (VelnonexException e) {
									TestModeInputDataPanel.Tracer.log(e);
								}
							} else if (panelLoader.getLastRepositoryObject().getName().endsWith(".txt")
									|| panelLoader.getLastRepositoryObject().getName().endsWith(".plain")
									|| panelLoader.getLastRepositoryObject().getName().endsWith(".json")
									|| panelLoader.getLastRepositoryObject().getName().endsWith(".css")
									|| panelLoader.getLastRepositoryObject().getName().endsWith(".html")
									|| panelLoader.getLastRepositoryObject().getName().endsWith(".js")) {
								try {
									InputStream is = GenericRepositoryAccess.getInstance().getInputStream(
											panelLoader.getLastRepositoryObject().getPath(), null);
									FileUtils.copyInputStreamToFile(is, new File(dataStreamTempFileName));
								} catch (IOException e) {
									TestModeInputDataPanel.Tracer.log(e);
								}
							}
							setFileName(dataStreamTempFileName);
							TestModeInputDataPanel.this.firePropertyChange(TEST_DATA_PROPERTY, null, null);
						} else if (panelLoader.getDocumentName().endsWith(".txt")
								|| panelLoader.getDocumentName().endsWith(".plain")
								|| panelLoader.getDocumentName().endsWith(".json")
								|| panelLoader.getDocumentName().endsWith(".css")
								|| panelLoader.getDocumentName().endsWith(".html")
								|| panelLoader.getDocumentName().endsWith(".js")) {
							copyToDataStreamTempFile(panelLoader.getDocumentName());
							setFileName(dataStreamTempFileName);
							TestModeInputDataPanel.this.firePropertyChange(TEST_DATA_PROPERTY, null, null);
						} else if (panelLoader.getDocumentName().endsWith(".wpf")) {
							File file = new File(panelLoader.getDocumentName());
							if (WatchPointRepositoryUtil.isWatchPointFile(file)) {
								writeWPFContentToFile(file);
								setFileName(dataStreamTempFileName);
								TestModeInputDataPanel.this.firePropertyChange(TEST_DATA_PROPERTY, null, null);
							}
						}
					}
				}

			};

			((XmlTree) xmlPanel.getActiveComponent()).getTreeModel().addTreeModelListener(new TreeModelListener() {
				// Any tree change, whether structure, insertion, removal or a node edit, rewrites
				// the whole temp file from the current document.
				@Override
				public void treeStructureChanged(TreeModelEvent e) {
					handleDataStreamChanged();
				}

				@Override
				public void treeNodesRemoved(TreeModelEvent e) {
					handleDataStreamChanged();
				}

				@Override
				public void treeNodesInserted(TreeModelEvent e) {
					handleDataStreamChanged();
				}

				@Override
				public void treeNodesChanged(TreeModelEvent e) {
					handleDataStreamChanged();
				}
			});
			// Typing clears the suppression flag before writing, so after an open the first text
			// edit turns write-back on again.
			DeferredTextComponentUpdateNotifier.installListener(xmlPanel.getTextComponent().getTextComponent(), e -> {
				disableDataStreamChangedHandling = false;
				handleDataStreamChanged();
			}, 300);

			// After an "open" action the title shows the localized source-file label with the
			// document name, and the tree's first row is expanded.
			xmlPanel.addActionListener(e -> {
				if (e.getActionCommand().equals("open")) {
					xmlPanel.setTitle(BasePanel.getLangString("XMLSourceFile") + ": " + xmlPanel.getDocumentName());
					xmlPanel.getTreeComponent().expandRow(0);
				}
			});
			return xmlPanel;
		}

		/**
		 * Variables come from the test result clipboard and go through setVariables, so they
		 * replace all current values.
		 */
		@Override
		protected void loadVariablesFromClipboard() {
			if (disableVariablesPanel) {
				return;
			}
			setVariables(TestResultsClipboard.getTestResultWorkflowVariables());
		}

		@Override
		protected void loadDataStreamFromClipboard() {
			if (disableDataStreamPanel) {
				return;
			}
			super.loadDataStreamFromClipboard();
		}

		/**
		 * Copies the watch point's embedded data stream file into the temp file; the
		 * WatchPointFile is closed after the copy, and errors are only logged.
		 */
		private void writeWPFContentToFile(File file) {
			try (WatchPointFile watchPointFile = new WatchPointFile(file)) {
				file = watchPointFile.getDataStreamFile();
				copyToDataStreamTempFile(file.toString());
			} catch (VelnonexException e) {
				TestModeInputDataPanel.Tracer.log(e);
			}
		}

	}

}
