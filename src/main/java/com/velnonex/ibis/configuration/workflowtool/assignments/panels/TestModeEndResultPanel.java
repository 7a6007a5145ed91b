package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultValue;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.DataStreamWrapper;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.dom4j.Document;

/**
 * Panel that shows the variable instances and data stream content at the end of the assignments testmode.<br><br>
 *
 * The panel can be initialized with the test result of the module data assignments.<br>
 * If an exception occurred during testing, it's summary is shown.<br>
 * Otherwise, the variable instances and data stream content is displayed as XML.<br>
 */
public class TestModeEndResultPanel extends IBISJPanel {

	private static final long serialVersionUID = 1L;

	private static final String XMLPANEL_CARD = "XMLPanel";
	private static final String INFOPANEL_CARD = "InfoPanel";

	private final AssignmentParams assignmentParams;
	private final boolean disableDataStreamPanel;

	private IBISJTextArea infoPanelTopTextArea;
	private IBISJTextArea infoPanelErrorTextArea;
	protected TestModeEndResultXmlPanelWithVariables testDataPanel;
	private CardLayoutPanel contentPanel;


	public TestModeEndResultPanel(AssignmentParams assignmentParams, boolean disableDataStreamPanel) {
		super(new BorderLayout());
		this.assignmentParams = assignmentParams;
		this.disableDataStreamPanel = disableDataStreamPanel;

		// The fields must be set before initPanel runs, because the inner panel's constructor
		// reads disableDataStreamPanel from this instance.
		initPanel();
		// Until showResult is called, the info card tells the user that test mode is off.
		setResultUnavailableBecauseTestModeDisabled();
	}

	private void initPanel() {
		contentPanel = new CardLayoutPanel();

		testDataPanel = new TestModeEndResultXmlPanelWithVariables(assignmentParams.isLocalMode());
		add(testDataPanel, BorderLayout.CENTER);

		contentPanel.addCard(testDataPanel, XMLPANEL_CARD);

		IBISJPanel infoPanel = new IBISJPanel(new RowLayout());
		infoPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));

		infoPanelTopTextArea = IBISComponentFactory.createTextArea().withName("Info");
		infoPanelTopTextArea.setEditable(false);
		infoPanelTopTextArea.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		infoPanelTopTextArea.setBackground(contentPanel.getBackground());
		infoPanelTopTextArea.setLineWrap(true);
		infoPanelTopTextArea.setWrapStyleWord(true);

		infoPanelErrorTextArea = IBISComponentFactory.createTextArea().withName("ErrorInfo");
		infoPanelErrorTextArea.setEditable(false);
		infoPanelErrorTextArea.setBorder(BorderFactory.createEtchedBorder());
		infoPanelErrorTextArea.setBackground(contentPanel.getBackground());
		infoPanelErrorTextArea.setLineWrap(true);
		infoPanelErrorTextArea.setWrapStyleWord(true);
		infoPanelErrorTextArea.setForeground(Color.RED);

		infoPanel.add(infoPanelTopTextArea, BorderLayout.NORTH);
		infoPanel.add(infoPanelErrorTextArea, BorderLayout.CENTER);

		contentPanel.addCard(new JScrollPane(infoPanel), INFOPANEL_CARD);

		// BorderLayout holds one component per region, so contentPanel takes the CENTER slot, and
		// the XML panel is reached through its card.
		add(contentPanel, BorderLayout.CENTER);
	}


	/**
	 * Shows an information, that the result is unavailable because test mode was disabled.
	 */
	public void setResultUnavailableBecauseTestModeDisabled() {
		infoPanelTopTextArea.setText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.TestModeEndResult.ResultUnavailable.TestModeInactive"));
		// The error area is hidden here, and showException makes it visible again.
		infoPanelErrorTextArea.setVisible(false);
		clearSelectionOnTextAreas();

		contentPanel.showCard(INFOPANEL_CARD);
	}

	/**
	 * Shows the variable instances and data stream content contained in the provided test result.
	 *
	 * @param testResultValue
	 * 	the test result of the module data assignments, that contains all relevant information for displaying the
	 * 	variable instances and data stream content
	 */
	public void showResult(AssignmentTestResultValue testResultValue) {
		// A source exception takes precedence, so if both sides failed, only the source exception
		// is shown.
		if (testResultValue.containsSourceException() || testResultValue.containsTargetException()) {
			if (testResultValue.containsSourceException()) {
				showException(testResultValue.getSourceException());
			}
			else if (testResultValue.containsTargetException()) {
				showException(testResultValue.getTargetException());
			}
			// Clears the XML view so that a previous run's data stream is not kept behind the info
			// card.
			testDataPanel.getXmlPanel().clear();
			contentPanel.showCard(INFOPANEL_CARD);
		}
		else {
			AssignmentExecutionData executionData = testResultValue.getTargetData();
			showVariableContent(executionData);
			// The encoding only matters if the data stream cannot be read as an XML document.
			showDataStreamContent(executionData.getDataStream(), getDataStreamEncoding());
			contentPanel.showCard(XMLPANEL_CARD);
		}
	}

	private void showVariableContent(AssignmentExecutionData executionData) {
		boolean includeUndefinedValues = true;
		if (assignmentParams.getWorkflow() != null) {
			includeUndefinedValues = true;
		}

		testDataPanel.getVariableInstanceTable().initialize(assignmentParams.getVariables(), assignmentParams.getAllSchemas(), executionData.getWorkflowSystemProperties(),
				true, includeUndefinedValues);
	}

	private String getDataStreamEncoding() {
		List<I_SingleAssignment> assignmentList = assignmentParams.getAssignments().getAssignmentList();

		// Try to get the latest encoding set on an input datastream (from the assignments)
		for (int i = assignmentList.size()-1; i >= 0; i--) {
			I_SingleAssignment assignment = assignmentList.get(i);
			if (assignment.getToType() == I_SingleAssignment.To.Type.INPUT_DATASTREAM) {
				// The cast holds because the target type was just checked to be INPUT_DATASTREAM.
				String contentEncoding = ((ToInputDataStream)assignment.getTo()).getContentEncoding();
				if (StringUtil.isSet(contentEncoding)) {
					return contentEncoding;
				}
			}
		}

		// Try to get the latest encoding set on an input datastream source (from the assignments)
		for (int i = assignmentList.size()-1; i >= 0; i--) {
			I_SingleAssignment assignment = assignmentList.get(i);
			if (assignment.getFromType() == I_SingleAssignment.From.Type.INPUT_DATASTREAM) {
				// The cast holds because the source type was just checked to be INPUT_DATASTREAM.
				String contentEncoding = ((FromInputDataStream)assignment.getFrom()).getContentEncoding();
				if (StringUtil.isSet(contentEncoding)) {
					return contentEncoding;
				}
			}
		}

		// When no encoding was found, we expect the data stream to contain a string and the used encoding is undefined and
		// data could be messed up, so let's take at least something usable
		return "UTF-8";
	}

	private void showDataStreamContent(DataStreamWrapper dataStream, String encoding) {
 		// An empty stream clears the view, so old content does not stay visible.
 		if (dataStream.isEmpty() == false) {
 			Document documentValue = null;
 			try {
 				documentValue = dataStream.getDocumentValue();
 			} catch (VelnonexException e) {
 			}
 			//XML Content
 			if (documentValue != null) {
 				testDataPanel.getXmlPanel().setDocument(documentValue);
 			}
 			//arbitrary content
 			else {
 				try {
					testDataPanel.getXmlPanel().setData(dataStream.getStringValue(encoding), MimeTypes.textMimeType);
				} catch (Exception e) {
				}
 			}
 		}
 		else {
 			testDataPanel.getXmlPanel().clear();
 		}
	}

	private void showException(VelnonexException exception) {
		infoPanelTopTextArea.setText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.TestModeEndResult.ResultUnavailable.ErrorInAssignments"));
		infoPanelErrorTextArea.setText(exception.getShortMessage());
		infoPanelErrorTextArea.setVisible(true);
		clearSelectionOnTextAreas();
	}

	/**
	 * Collapses any selection to position 0 in both areas after their text has been replaced.
	 */
	private void clearSelectionOnTextAreas() {
		infoPanelTopTextArea.setSelectionStart(0);
		infoPanelTopTextArea.setSelectionEnd(0);
		infoPanelErrorTextArea.setSelectionStart(0);
		infoPanelErrorTextArea.setSelectionEnd(0);
	}


	class TestModeEndResultXmlPanelWithVariables extends XmlPanelWithVariables {

		private static final long serialVersionUID = 1L;

		public TestModeEndResultXmlPanelWithVariables(boolean localMode) {
			super(false);

			// A non-static inner class, so it can read the outer panel's disableDataStreamPanel
			// flag.
			hideDataStreamPanel(disableDataStreamPanel);
			// Every editing and loading entry point is turned off because the view only displays
			// the test result.
			getXmlPanel().setEditable(false);
			getXmlPanel().setNeuItemEnable(false);
			getXmlPanel().setEditableItemEnable(false);
			getXmlPanel().setOpenItemEnable(false);
			getXmlPanel().setGenerateSchemaTemplateItemEnable(false);
			getXmlPanel().setPreferredView("text/plain", "text");
			getVariableInstanceTable().setEditable(false);
			// Undefined variables can be defined only in local mode.
			getVariableInstanceTable().setAllowDefinitionOfUndefinedVariables(localMode);
		}

		@Override
		protected VariablesXmlPanel createXmlPanel(String title){
			return new VariablesXmlPanel("", Colors.SOURCE_TREE, Colors.backgroundColor, Colors.SOURCE_TREE_BACKGROUND){
				@Override
				protected void defaults(){
					defaultTextEditor(); // please overwrite if you have own editor
					defaultTreeEditor(); // please overwrite if you have own editor
					// The tree view is shown by default, although the panel prefers the text view
					// for text/plain data.
					setView("tree"); // show the main view by default
				}
			};
		}

		@Override
		protected JButton createButtonOpenFromRepository() {
			return null;
		}

		@Override
		protected JButton createButtonOpenFromFile() {
			return null;
		}

		@Override
		protected JButton createButtonPasteFromClipboard() {
			return null;
		}

	}

}
