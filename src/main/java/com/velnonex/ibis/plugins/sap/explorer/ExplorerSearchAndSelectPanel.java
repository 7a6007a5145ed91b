package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.table.ISTable;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.sap.base.PropertyNames;
import com.velnonex.ibis.plugins.sap.base.RfcFunction;
import com.velnonex.ibis.plugins.sap.base.RfcFunctionCollection;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * 
 * Wizard panel in which the user enters a function name and/or function group,
 * searches the repository for matching {@link RfcFunction}s and selects one.
 * 
 */
public class ExplorerSearchAndSelectPanel extends DefaultWizardBasePanel
		implements PropertyNames {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(ExplorerSearchAndSelectPanel.class);

	/**
	 * These names serve both as component names and as property keys in the request sent to the
	 * server.
	 */
	private static final String FUNCTION_NAME = "FunctionName";
	private static final String FUNCTION_GROUP = "FunctionGroup";

	private IBISJTextField functionNameText;
	private IBISJTextField functionGroupText;
	private IBISJButton searchButton;
	private JTable searchResultTable;
	private SearchResultTableModel searchResultTableModel;
	private IBISJRadioButton requestTemplateRadioButton;

	public ExplorerSearchAndSelectPanel() {
		setTitle(getLangString("BapiExplorer.Selection.title"));
		setDescription(getLangString("BapiExplorer.Selection.description"));
	}

	@Override
	protected void initializePanel() {
		IBISJPanel wizardPanel = new IBISJPanel(new BorderLayout());
		wizardPanel.add(createSearchPanel(), BorderLayout.NORTH);
		wizardPanel.add(createSearchResultsPanel(), BorderLayout.CENTER);
		wizardPanel.add(createKindOfXmlTemplatePanel(), BorderLayout.SOUTH);

		// center the panel
		addCentered(wizardPanel);

	}

	/**
	 * @return Creates the search input panel.
	 */
	private IBISJPanel createSearchPanel() {
		// * Function name text field
		functionNameText = IBISComponentFactory.createTextField("")
				.withName(FUNCTION_NAME);
		functionNameText.setEditable(true);
		functionNameText.addKeyListener(new SearchKeyListner());

		// * Function group text field
		functionGroupText = IBISComponentFactory.createTextField()
				.withName(FUNCTION_GROUP);
		functionGroupText.setEditable(true);
		functionGroupText.addKeyListener(new SearchKeyListner());

		// * search start button
		searchButton = IBISComponentFactory.createButton(new SearchAction())
				.withName("Search");

		// * search panel
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("BapiExplorer.Selection.search.title"));
		panel.addAsRow("BapiExplorer.Selection.search.functionname",
				functionNameText);
		panel.addAsRow("BapiExplorer.Selection.search.functiongroup",
				functionGroupText);
		panel.add(searchButton);
		return panel;
	}

	/**
	 * @return Creates the search results panel.
	 */
	private IBISJPanel createSearchResultsPanel() {
		// * search result table
		searchResultTableModel = new SearchResultTableModel();
		// The override gives the table a fixed component name.
		searchResultTable = new ISTable(searchResultTableModel) {

			public String getComponentName() {
				return "SearchResult";
			}

		};
		searchResultTable.setGridColor(TableColors.getGridColor());
		// Single selection, so createXmlTemplate reads exactly one selected row.
		searchResultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Columns are found by their header names, so the width order follows myColumnNames.
		searchResultTable.getColumn(searchResultTableModel.myColumnNames[0])
				.setPreferredWidth(200);
		searchResultTable.getColumn(searchResultTableModel.myColumnNames[1])
				.setPreferredWidth(80);
		searchResultTable.getColumn(searchResultTableModel.myColumnNames[2])
				.setPreferredWidth(250);

		// * table row sorter
		TableRowSorter<TableModel> searchResultTableSorter = new TableRowSorter<TableModel>(
				searchResultTableModel);
		// Sorting uses only one column at a time.
		searchResultTableSorter.setMaxSortKeys(1);
		searchResultTable.setRowSorter(searchResultTableSorter);

		// * search results panel
		IBISJPanel panel = new DialogGroupPanel(
				getLangString("BapiExplorer.Selection.table.title"),
				new BorderLayout());
		panel.add(new JScrollPane(searchResultTable), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * @return Creates a panel where you can choose the XML template type.
	 */
	private IBISJPanel createKindOfXmlTemplatePanel() {
		ButtonGroup kindOfTemplateButtonGroup = new ButtonGroup();

		requestTemplateRadioButton = IBISComponentFactory.createRadioButton(
				getLangString("BapiExplorer.Selection.kindOfXmlTemplate.request"), true)
				.withName("RequestTemplate");
		kindOfTemplateButtonGroup.add(requestTemplateRadioButton);

		IBISJRadioButton responseTemplateRadioButton = IBISComponentFactory
				.createRadioButton(getLangString("BapiExplorer.Selection.kindOfXmlTemplate.response"))
				.withName("ResponseTemplate");
		kindOfTemplateButtonGroup.add(responseTemplateRadioButton);

		IBISJPanel kindOfButtonPanel = new IBISJPanel();
		kindOfButtonPanel.add(requestTemplateRadioButton, BorderLayout.WEST);
		kindOfButtonPanel.add(responseTemplateRadioButton, BorderLayout.EAST);

		// kindOfXmlTemplate panel
		IBISJPanel panel = new DialogGroupPanel(
				getLangString("BapiExplorer.Selection.kindOfXmlTemplate.title"));
		panel.setLayout(new BorderLayout());

		// add the panels to the kindOfXmlTemplatePanel
		panel.add(BorderLayout.WEST, kindOfButtonPanel);

		return panel;
	}

	@Override
	protected void prepareComponents() {
		// Another step raises this flag to drop results from an earlier search. The flag is then
		// cleared, so coming back to this panel keeps the table.
		if (this.getModel().getBoolProperty("RESET_SELECTION")) {
			// The table model does not exist until initializePanel has run.
			if (searchResultTableModel != null) {
				searchResultTableModel.removeAllRows();
			}

			this.getModel().setProperty("RESET_SELECTION", false);
		}
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		// The empty-table check comes before the selection check, so each case gets its own
		// message. Returning null means valid. savePanel relies on this to find a selected row.
		if (searchResultTableModel.getRowCount() <= 0) {
			errors
					.addError(getLangString("BapiExplorer.Selection.search.nosearch"));
			return errors;
		}

		if (searchResultTable.getSelectedRowCount() == 0) {
			errors
					.addError(getLangString("BapiExplorer.Selection.search.noselection"));
			return errors;
		}

		return null;
	}

	@Override
	public void savePanel() {
		// set the created XML template
		String xmlTemplate = null;
		// A failure is logged and shown but does not stop saving.
		try {
			xmlTemplate = createXmlTemplate(this.getModel());
		} catch (Exception ex) {
			// logging
			Tracer.error("Could not create the xml template!", ex);

			// show the error message
			IBISMessage.getInstance().showErrorStackTrace(ex);
		}

		// XMLTemplate is always stored as a string, empty on failure or when no template was
		// produced.
		if (xmlTemplate == null) {
			xmlTemplate = "";
		}

		getModel().setProperty("XMLTemplate", xmlTemplate);
	}

	@Override
	public void setNextPanel() {
		getSequenceManager().setNext("SearchAndSelectPanel", "GeneratePanel");
	}

	/**
	 * Starts the search when Enter is pressed in one of the search fields.
	 */
	private class SearchKeyListner extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter is consumed so the field does not handle it any further; it only triggers
				// the search button.
				e.consume();
				searchButton.doClick();
			}
		}
	}

	/**
	 * This is the performed action, if you start a {@link RfcFunction} search.
	 * All input parameter (function name, function group) are requested from
	 * the repository. The results are displayed in the searchResultTableModel
	 */
	private class SearchAction extends AbstractAction {

		public SearchAction() {
			super(getLangString("BapiExplorer.Selection.search.button"));
		}

		public void actionPerformed(ActionEvent e) {
			// get input parameter
			String functionName = functionNameText.getText().trim();
			String functionGroup = functionGroupText.getText().trim();

			// check the input
			if (StringUtil.isNotSet(functionName)
					&& StringUtil.isNotSet(functionGroup)) {
				IBISMessage
						.getInstance()
						.showWarning(
								getLangString("BapiExplorer.Selection.search.missinginput"));
				return;
			}
			// try the search
			searchResultTableModel.removeAllRows();
			try {
				RfcFunctionCollection results = getSearchResults(
						getModel(), functionName, functionGroup);
				// A missing client gives an empty collection, which ends up here as "nothing
				// found".
				if (results == null || results.size() == 0) {
					IBISMessage
							.getInstance()
							.showWarning(
									getLangString("BapiExplorer.Selection.search.nobapisfound"));
					return;
				}

				searchResultTableModel.fill(results);
			} catch (Exception ex) {
				IBISMessage.getInstance().showErrorByKey(
						getLangString("BapiExplorer.Selection.search.searcherror"),
						ex);
			}
		}

		/**
		 * Searches on the repository for {@link RfcFunction}s, specified by the
		 * function name and function group.
		 * 
		 * @param propertyHandler
		 *            the property handler
		 * @param functionName
		 *            a function name
		 * @param functionGroup
		 *            a function group name
		 * @return all {@link RfcFunction}s for the specified input parameter
		 */
		private RfcFunctionCollection getSearchResults(
				final IBISPropertyHandler propertyHandler,
				final String functionName, final String functionGroup)
				throws VelnonexException {

			// Without a client, no request is sent and an empty collection is returned.
			I_IBISClientInterface client = IBISClient.getBlockingInstance();
			if (client != null) {

				// 1. create the whole Map-Object which should be send to the
				// server
				IBISPropertyHandler ph = new IBISPropertyHandler();
				setSapCommonProperties(propertyHandler, ph);
				ph.setProperty(FUNCTION_NAME, functionName);
				ph.setProperty(FUNCTION_GROUP, functionGroup);

				// delegate the search to the Server
				String searchResult = client.getObject(CurrentUser.getName(), ph
						.saveToString(), "sapSearchFunction");

				XStream xstream = createXStream();
				// The server reply is XML, read with the restricted XStream from createXStream.
				return (RfcFunctionCollection) xstream.fromXML(searchResult);
			}
			return new RfcFunctionCollection();
		}

	}

	/**
	 * Creates the XML template for the specified {@link RfcFunction}. The
	 * function by which the template is created, is searched for in the
	 * repository.
	 * 
	 * @param propertyHandler
	 *            the property handler
	 * @return the xml template, created for the specified {@link RfcFunction}
	 */
	private String createXmlTemplate(final IBISPropertyHandler propertyHandler)
			throws Exception {

		// get the selected row and search for the function
		RfcFunction rfcFunction = searchResultTableModel
				.getRfcFunction(searchResultTable
						.convertRowIndexToModel(searchResultTable
								.getSelectedRow()));
		// The selected row is a view index; the row sorter can reorder rows, so it is converted to
		// a model index first. The found function is then replaced by the full details from the
		// server.
		rfcFunction = introspectRfcFunction(propertyHandler, rfcFunction);
		// The radio button decides between a request and a response template.
		if (this.requestTemplateRadioButton.isSelected()) {
			// the user wants a request template
			return XmlTemplateGenerator.createRequestXmlTemplate(rfcFunction);
		}
		// the user wants a response template
		return XmlTemplateGenerator.createResponseXmlTemplate(rfcFunction);
	}

	/**
	 * Searches on the repository for all necessary function values, such as
	 * parameter and structures.
	 * 
	 * @param propertyHandler
	 *            the property handler
	 * @param rfcFunction
	 *            a {@link RfcFunction} object to determine all describing
	 *            values
	 * @return a {@link RfcFunction} with all necessary values
	 */
	private RfcFunction introspectRfcFunction(
			final IBISPropertyHandler propertyHandler,
			final RfcFunction rfcFunction) throws VelnonexException {

		// Without a client, this method returns null instead of the function details.
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		if (client != null) {
			// 1. create the whole Map-Object which should be send to the
			// server
			IBISPropertyHandler ph = new IBISPropertyHandler();
			setSapCommonProperties(propertyHandler, ph);
			ph.setProperty(FUNCTION_NAME, rfcFunction.getName());
			ph.setProperty(FUNCTION_GROUP, rfcFunction.getGroup());
			ph.setProperty("FunctionShortDescription", rfcFunction
					.getShortDescription());
			ph.setProperty("FunctionLanguage", rfcFunction.getLanguage());

			String detailsResult = client.getObject(CurrentUser.getName(), ph
					.saveToString(), "sapFunctionDetails");
			// The check avoids building the string concatenation when debug output is off.
			if (Tracer.isDebugEnabled()) {
				Tracer
						.debug("ExplorerSearchAndSelectPanel.introspectRfcFunction() server Result: "
								+ detailsResult);
			}

			XStream xstream = createXStream();
			return (RfcFunction) xstream.fromXML(detailsResult);
		}
		return null;
	}

	/**
	 * @return an XStream instance that reads the SAP plugin types together
	 *         with primitives, strings, arrays and collections.
	 */
	private static XStream createXStream() {
		// NONE first removes every permission. Only the types added below can then be read: null,
		// primitives, arrays, String, any Collection or Map, and classes under
		// com.velnonex.ibis.plugins.sap and its subpackages. Any other type in the reply makes
		// fromXML fail.
		XStream xstream = new XStream(new Dom4JDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { "com.velnonex.ibis.plugins.sap.**" });
		return xstream;
	}

	/**
	 * Copies the SAP connection and logon properties from propertyHandler
	 * into ph.
	 * 
	 * @param propertyHandler
	 * @param ph
	 */
	private void setSapCommonProperties(
			final IBISPropertyHandler propertyHandler,
			final IBISPropertyHandler ph) {

		// Direct logon sends host and system number. Otherwise the message-server settings and
		// group are sent instead.
		if (isDirectLogin(propertyHandler)) {
			ph.setProperty("HostName", propertyHandler.getProperty("HostName"));
			ph.setProperty("SystemNumber", propertyHandler
					.getProperty("SystemNumber"));
		} else {
			ph.setProperty("MessageServerHostName", propertyHandler
					.getProperty("MessageServerHostName"));
			ph.setProperty("MessageServerSystemNumber", propertyHandler
					.getProperty("MessageServerSystemNumber"));
			ph.setProperty("GroupName", propertyHandler
					.getProperty("GroupName"));
			ph.setProperty("SystemID", propertyHandler
					.getProperty("SystemID"));
		}

		// These properties, including user and password, are copied in both logon modes.
		ph.setProperty("LogonMode", propertyHandler.getProperty("LogonMode"));
		ph.setProperty("SAPRouter", propertyHandler.getProperty("SAPRouter"));
		ph.setProperty("ClientNumber", propertyHandler.getProperty("ClientNumber"));
		ph.setProperty("User", propertyHandler.getProperty("User"));
		ph.setProperty("Password", propertyHandler.getProperty("Password"));
		ph.setProperty("Language", propertyHandler.getProperty("Language"));
	}

	/**
	 * Gets the value for LogonMode from the IBISPropertyHandler and checks if
	 * it is equal to DIRECT_LOGON
	 * 
	 * @param propertyHandler
	 * @return true if the value is "DIRECT_LOGON" or not set, false otherwise
	 */
	private static boolean isDirectLogin(IBISPropertyHandler propertyHandler) {
		// A missing LogonMode counts as direct logon. The comparison ignores case, so
		// "direct_logon" matches as well.
		return propertyHandler.getProperty("LogonMode", "DIRECT_LOGON")
				.equalsIgnoreCase("DIRECT_LOGON");
	}

	@Override
	public String getComponentName() {
		return "SAPSearchAndSelectExplorer";
	}
}
