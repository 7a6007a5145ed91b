/*
 * Builds one wizard page that edits a web application module's settings: category, a per-language
 * title table, timeout, expert flags, trace level, portlet IDs, a parameter delimiter and a list
 * of load balancer URLs. initializePanel runs the four create methods, which build every widget
 * and keep it in a field, so every later prepare, validate and save method depends on
 * initializePanel having run first. In new mode only default title rows are added. In edit and
 * view mode setFields fills the widgets from the module model. savePanel writes some plain model
 * properties plus a "WebProperties" text in java.util.Properties format, and that text carries the
 * title table as a Table/Row/Column XML fragment, written by getPortletTitleAsXml and read back by
 * setPortletTitle.
 */
package com.velnonex.ibis.plugins.webapplication.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Wizard panel for configuring a web application.
 *
 */
public class WebApplicationConfigurationPanel extends ModuleEditorWizardBasePanel {

	private static final String TRACE_LEVEL_FATAL = "fatal";
	private static final String TRACE_LEVEL_INFO = "info";
	private static final String TRACE_LEVEL_DEBUG = "debug";
	/**
	 * The order matters: index 1 of this array is "info", which createAdditionalConfigurationPanel
	 * selects as the default.
	 */
	private static final String[] TRACE_LEVEL = { TRACE_LEVEL_FATAL, TRACE_LEVEL_INFO, TRACE_LEVEL_DEBUG };
	/**
	 * The empty entry lets the user choose no postfix, and the combo is editable, so other
	 * delimiters can also be typed in.
	 */
	private static final String[] PARAMETER_DELIMITER = { "", "," };
	/**
	 * Shown as the initial timeout text, and used by setFields when the model has no
	 * WebAppTimeout.
	 */
	private static final int DEFAULT_TIMEOUT = 3600;
	/**
	 * The only preset category; because the category combo is editable, other values can still be
	 * entered and saved.
	 */
	private static final String DEFAULT_CATEGORY = "velnonex";
	private static final String[] CATEGORIES = { DEFAULT_CATEGORY };

	private final IBISTracer Tracer = IBISTracer.getTracer(WebApplicationConfigurationPanel.class);

	/**
	 * These widget fields stay null until the create methods called from initializePanel assign
	 * them.
	 */
	private IBISJComboBox fCmbCategory;
	private IBISJTextField fTxtTimeout;
	private IBISJCheckBox fCkbJSR168;
	private IBISJCheckBox fCkbUseCSS;
	private IBISJCheckBox fCkbUseJavaScript;
	private IBISJCheckBox fCkbUseJSCon;
	private IBISJCheckBox fCkbNoFormCache;
	private IBISJComboBox fCmbTraceLevel;
	private IBISJTextField fTxtPortletID;
	private IBISJTextField fTxtPortletTarget;
	private IBISJComboBox fCmbParameterDelimiter;
	private CrumbPane fCrumbLoadBalancer;
	private WebApplicationTitleTable fTblTitle;

	/**
	 * Creates a new {@link WebApplicationConfigurationPanel}.
	 */
	public WebApplicationConfigurationPanel() {
		setTitle(getLangString("WebAppMainTitle"));
	}

	@Override
	public String getDescription() {
		return getLangString("WebAppMainDescription");
	}

	@Override
	protected void initializePanel() {
		DialogPanel panel = new DialogPanel();
		panel.addAsRow(createBaseConfigurationPanel());
		panel.addAsRow(createAdditionalConfigurationPanel());
		panel.addAsRow(createInterPortletCommunicationPanel());
		panel.addAsRow(createPortletConfigurationPanel());
		addScrollable(panel);
	}

	/*
	 * Creates the dialog group panel containing the basic portlet configuration setup.
	 */
	private DialogGroupPanel createBaseConfigurationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebAppProperties"));

		// Editable, so a category that is not in CATEGORIES can be typed and is then saved through
		// getSelectedItemString.
		this.fCmbCategory = (IBISJComboBox) IBISComponentFactory.createComboBox(CATEGORIES).withName("Category");
		this.fCmbCategory.setEditable(true);

		this.fTblTitle = new WebApplicationTitleTable();
		this.fTblTitle.setTableHeader(null);

		this.fTxtTimeout = IBISComponentFactory.createTextField(String.valueOf(DEFAULT_TIMEOUT)).withName("Timeout");
		// Read-only, so the value changes only through the period dialog, which keeps the text
		// numeric for the Long.valueOf call below.
		this.fTxtTimeout.setEditable(false);
		BrowsableTextComponent browseTimeout = new BrowsableTextComponent(this.fTxtTimeout, "...", new AbstractToolsetAction() {

			@Override
			public void perform(ActionEvent e) throws VelnonexException {
				DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(WebApplicationConfigurationPanel.this);
				// Parses the current text; a non-numeric WebAppTimeout loaded from the model would
				// raise NumberFormatException here.
				dialog.setValue(Long.valueOf(fTxtTimeout.getText()));
				dialog.pack();
				dialog.pack();

				dialog.setLocationRelativeToOwner();
				dialog.setVisible(true);
				// A cancelled dialog leaves the previous timeout text untouched.
				if (dialog.isCanceled()) {
					return;
				}
				fTxtTimeout.setText(String.valueOf(dialog.getValue()));
			}
		});

		panel.addAsRow("WebAppCategory", this.fCmbCategory);
		// The empty toolbar override gives the table no row actions, so rows come only from
		// setDefaultPortletTitle or setPortletTitle, and the user can edit only existing cells.
		panel.addAsRow("WebAppDefaultTitle", new TableDecorator(this.fTblTitle, 7) {

			@Override
			public void addActionsToToolBar(IBISJToolBar toolBar) {
				// NOOP
			}
		});
		panel.addAsRow("WebApplicationConfigurationPanel.TimeoutSec", browseTimeout);

		return panel;
	}

	/*
	 * Creates the dialog group panel containing the advanced configuration setup.
	 */
	private DialogGroupPanel createAdditionalConfigurationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebAppExpertMode"));

		this.fCkbJSR168 = IBISComponentFactory.createCheckBox(getLangString("WebAppUsePortalCss")).withName("JSR168");
		this.fCkbUseCSS = IBISComponentFactory.createCheckBox(getLangString("WebAppIncludeCss")).withName("CSS");
		this.fCkbUseJavaScript = IBISComponentFactory.createCheckBox(getLangString("WebAppIncludeScript")).withName("JavaScript");
		this.fCkbUseJSCon = IBISComponentFactory.createCheckBox(getLangString("WebAppIncludeJsCon")).withName("JSCon");
		this.fCkbNoFormCache = IBISComponentFactory.createCheckBox(getLangString("WebAppFormTransient")).withName("NoFormCache");
		// These true defaults apply to new modules; in edit mode setServletParameters overwrites
		// them and uses false for any missing key.
		this.fCkbJSR168.setSelected(true);
		this.fCkbUseCSS.setSelected(true);
		this.fCkbUseJavaScript.setSelected(true);

		this.fCmbTraceLevel = (IBISJComboBox) IBISComponentFactory.createComboBox(TRACE_LEVEL).withName("TraceLevel");
		// Selects "info" from TRACE_LEVEL as the default log level.
		this.fCmbTraceLevel.setSelectedIndex(1);

		panel.addAsRow(this.fCkbJSR168);
		panel.addAsRow(this.fCkbUseCSS);
		panel.addAsRow(this.fCkbUseJavaScript);
		panel.addAsRow(this.fCkbUseJSCon);
		panel.addAsRow(this.fCkbNoFormCache);
		panel.addAsRow("WebAppLogLevel", this.fCmbTraceLevel);
		return panel;
	}

	/*
	 * Creates the dialog group panel containing the inter-portlet communication setup.
	 */
	private DialogGroupPanel createInterPortletCommunicationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebApplicationConfigurationPanel.PortletCommunication.Title"));
		this.fTxtPortletID = IBISComponentFactory.createTextField().withName("PortletID");
		// The mandatory flag matches the only check in validatePanel, which rejects an empty
		// portlet ID.
		this.fTxtPortletID.setMandatory(true);
		this.fTxtPortletTarget = IBISComponentFactory.createTextField().withName("PortletTarget");

		panel.addAsRow("WebApplicationConfigurationPanel.PortletCommunication.PortletID",
			this.fTxtPortletID, "WebApplicationConfigurationPanel.PortletCommunication.PortletIDToolTip");
		this.fTxtPortletID.setHint("MyPortletInstance");
		panel.addAsRow("WebApplicationConfigurationPanel.PortletCommunication.PortletTarget", this.fTxtPortletTarget);

		return panel;
	}

	/*
	 * Creates the dialog group panel containing the portlet configuration setup.
	 */
	private DialogGroupPanel createPortletConfigurationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebApplicationConfigurationPanel.PortletConfiguration.Title"));
		this.fCmbParameterDelimiter = (IBISJComboBox) IBISComponentFactory.createComboBox(PARAMETER_DELIMITER).withName("ParameterDelimiter");
		this.fCmbParameterDelimiter.setEditable(true);

		IBISJPanel loadBalancerPanel = new IBISJPanel(new BorderLayout(5, 5));
		this.fCrumbLoadBalancer = new CrumbPane(false);
		this.fCrumbLoadBalancer.setPreferredSize(new Dimension(400, 130));
		this.fCrumbLoadBalancer.setMinimumSize(new Dimension(400, 130));

		// Declared final because the anonymous listener below captures it.
		final IBISJTextField txtBalancerURL = IBISComponentFactory.createTextField().withName("LoadBalancerURL");
		txtBalancerURL.setHint(getLangString("HintISServerURL"));

		final IBISJButton btnAddBalancer = IBISComponentFactory.createButton("+").withName("AddBalancer");

		btnAddBalancer.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String balancerURL = txtBalancerURL.getText();
				// Empty input is ignored silently, with no warning.
				if (StringUtil.isSet(balancerURL)) {
					try {
						// only checks the URL syntax
						new URL(balancerURL);
						// Only a URL that parses is added as a crumb, and the input is cleared; on
						// failure the text stays so the user can correct it.
						fCrumbLoadBalancer.addCrumb(balancerURL);
						txtBalancerURL.setText("");
					} catch (MalformedURLException ex) {
						IBISMessage.getInstance().showWarning(WebApplicationConfigurationPanel.this, getLangString("WebApplicationConfigurationPanel.Warning.URLSyntax"));
						ComponentUtils.requestFocus(txtBalancerURL);
					}
				}
			}
		});

		IBISJPanel inputPanel = DialogPanel.createRow(new DlgCellFilled(txtBalancerURL), new DlgCellSmallButton(btnAddBalancer));

		loadBalancerPanel.add(this.fCrumbLoadBalancer, BorderLayout.CENTER);
		loadBalancerPanel.add(inputPanel, BorderLayout.SOUTH);

		panel.addAsRow("WebAppActionUrlPostfix", new DlgCellFixed(this.fCmbParameterDelimiter));
		panel.addAsRow("WebAppRoundRobin", new DlgCellFilled(loadBalancerPanel));

		return panel;
	}

	@Override
	protected void prepareComponents() {
		// The JsCon flag is kept as a plain model property, not inside WebProperties, so it is
		// restored here in every mode.
		this.fCkbUseJSCon.setSelected(getModel().getBoolProperty("WebAppIncludeJsCon", false));
	}

	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		// A new module has no stored titles, so both default rows take the module name.
		setDefaultPortletTitle();
	}

	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		super.prepareElementsForModeView();
		setFields();
	}

	private void setFields() {
		this.fTxtTimeout.setText(getModel().getProperty("WebAppTimeout", DEFAULT_TIMEOUT));
		this.fCkbNoFormCache.setSelected(getModel().getBoolProperty("WebAppFormTransient", false));
		this.fCmbCategory.setSelectedItem(getModel().getProperty("WebAppDefaultCategory", DEFAULT_CATEGORY));

		// Without WebProperties, the checkboxes, trace level and portlet fields keep the defaults
		// set when they were created; only the title rows are filled.
		if (getModel().containsProperty("WebProperties")) {
			setServletParameters(getModel().getProperty("WebProperties"));
		} else {
			setDefaultPortletTitle();
		}
	}

	/*
	 * Reads the given properties data and sets the panel fields based on it.
	 */
	private void setServletParameters(String webProperties) {
		ByteArrayInputStream bais = null;
		try {
			final Properties properties = new Properties();
			bais = new ByteArrayInputStream(webProperties.getBytes("UTF-8"));
			properties.load(bais);

			try {
				final String portletTitleDocument = properties.getProperty("defaultTitle", "");
				// A title that cannot be parsed is only traced at debug level and does not abort
				// loading the other fields.
				if (StringUtil.isSet(portletTitleDocument)) {
					setPortletTitle(XmlUtil.getDocument(new StringReader(portletTitleDocument)));
				}
			} catch (VelnonexException e) {
				if (this.Tracer.isDebugEnabled()) {
					this.Tracer.debug("Error while parsing portlet title structure!", e);
				}
			}
			// Whether parsing failed, the root was not Table, or no row was valid, an empty table
			// falls back to the de/en default rows.
			if (this.fTblTitle.getModel().getRowCount() == 0) {
				setDefaultPortletTitle();
			}

			// A missing key reads as false, so stored properties without usePortalCss clear a box
			// that new modules start with checked.
			this.fCkbJSR168.setSelected(properties.getProperty("usePortalCss", "false").equals("true"));
			this.fCkbUseCSS.setSelected(properties.getProperty("includeCss", "false").equals("true"));
			this.fCkbUseJavaScript.setSelected(properties.getProperty("includeScript", "false").equals("true"));
			// A missing logLevel falls back to "fatal", not to the "info" default that new modules
			// get.
			this.fCmbTraceLevel.setSelectedItem(properties.getProperty("logLevel", TRACE_LEVEL_FATAL));
			this.fTxtPortletID.setText(properties.getProperty("isportletid", ""));
			this.fTxtPortletTarget.setText(properties.getProperty("istargetid", ""));
			this.fCmbParameterDelimiter.setSelectedItem(properties.getProperty("actionUrlPostfix", ""));

			List<String> loadBalanceList = StringUtil.deserializeList(properties.getProperty("roundRobin", ""), ' ');
			for (String loadBalance : loadBalanceList) {
				this.fCrumbLoadBalancer.addCrumb(loadBalance);
			}
		} catch (IOException e) {
			IBISMessage.getInstance().showErrorStackTrace(e);
		} finally {
			// Closes the stream on both the success path and the error path.
			IBISPluginStreamUtils.close(bais);
		}
	}

	@Override
	public WizardErrors validatePanel() {
		// The portlet ID is the only required input on this page.
		final WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		if (StringUtil.isNotSet(this.fTxtPortletID.getText())) {
			errors.addError(getLangString("WebApplicationConfigurationPanel.Error.PortletIDMissing"), this.fTxtPortletID);
		}

		return errors;
	}

	@Override
	public void savePanel() {
		// The timeout is saved as the field text, which the dialog keeps as a plain number.
		getModel().setProperty("WebAppTimeout", this.fTxtTimeout.getText());
		getModel().setProperty("WebAppFormTransient", String.valueOf(this.fCkbNoFormCache.isSelected()));
		getModel().setProperty("WebAppDefaultCategory", this.fCmbCategory.getSelectedItemString());
		// These three values are fixed and are written on every save, whatever the user entered.
		getModel().setProperty(new PasswordProperty("Password", DEFAULT_CATEGORY));
		getModel().setProperty("WebAppAutomaticLogin", "true");
		getModel().setProperty("deploymentNeeded", "false");
		getModel().setProperty("WebAppIncludeJsCon", String.valueOf(this.fCkbUseJSCon.isSelected()));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The empty comment still makes store write a comment line and a timestamp line; load
			// skips both when the text is read back.
			getServletParameters().store(baos, "");
			getModel().setProperty("WebProperties", baos.toString("UTF-8"));
		} catch (IOException e) {
			IBISMessage.getInstance().showErrorStackTrace(e);
		} finally {
			IBISPluginStreamUtils.close(baos);
		}
	}

	/*
	 * Retrieves the panel settings as properties to write them into the module model.
	 */
	private Properties getServletParameters() {
		Properties properties = new Properties();

		// The title XML is stored as a single property value; store escapes any line breaks, so it
		// survives as one entry.
		properties.setProperty("defaultTitle", getPortletTitleAsXml());
		properties.setProperty("usePortalCss", String.valueOf(this.fCkbJSR168.isSelected()));
		// usePortalUser and actionUrl have no widgets and are always written with fixed values.
		properties.setProperty("usePortalUser", "true");
		properties.setProperty("includeCss", String.valueOf(this.fCkbUseCSS.isSelected()));
		properties.setProperty("includeScript", String.valueOf(this.fCkbUseJavaScript.isSelected()));
		properties.setProperty("actionUrl", "");
		properties.setProperty("actionUrlPostfix", this.fCmbParameterDelimiter.getSelectedItemString());
		properties.setProperty("istargetid", this.fTxtPortletTarget.getText());
		properties.setProperty("isportletid", this.fTxtPortletID.getText());
		// This is the reverse of the deserializeList call in setServletParameters, using the same
		// space delimiter.
		properties.setProperty("roundRobin", StringUtil.serializeList(this.fCrumbLoadBalancer.getCrumbNames(), ' '));
		properties.setProperty("logLevel", this.fCmbTraceLevel.getSelectedItemString());

		MapProperty portalServerConfig = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault);
		// The log directory comes from the default portal server configuration, not from this
		// panel.
		String logDirectory = portalServerConfig.get(ServerConfiguration.PortalLogsDir).getStringValue();
		// The name is joined without adding a separator, so the directory value must end with one;
		// for example "/logs/" and module "Shop" give "/logs/Shop.log".
		properties.setProperty("logFile", logDirectory + getModuleName() + ".log");

		return properties;
	}

	/*
	 * Sets the default language specific titles for the portlet table.
	 */
	private void setDefaultPortletTitle() {
		WebApplicationTitleTableModel model = (WebApplicationTitleTableModel) this.fTblTitle.getModel();
		// Both default rows use the module name as their title.
		String moduleName = getModel().getProperty("module_name");

		// Rows are appended and existing ones are never cleared, so each load path calls this at
		// most once, and only when the table is empty.
		model.appendRow(new WebApplicationTitleTableRow("de", moduleName));
		model.appendRow(new WebApplicationTitleTableRow("en", moduleName));
	}

	/*
	 * Creates an xml fragment containing the language table for the portlet title.
	 */
	private String getPortletTitleAsXml() {
		// The output looks like <Table><Row id="0"><Column id="0">de</Column><Column
		// id="1">Shop</Column></Row>…</Table>, with one Row per table row.
		Element rootElement = DocumentHelper.createElement("Table");
		List<WebApplicationTitleTableRow> titleRows = ((WebApplicationTitleTableModel) this.fTblTitle.getModel()).getRows();

		for (int i = 0; i < titleRows.size(); i++) {
			WebApplicationTitleTableRow titleRow = titleRows.get(i);
			// The row id is just the list index; setPortletTitle does not read it back.
			Element rowElement = rootElement.addElement("Row").addAttribute("id", String.valueOf(i));
			rowElement.addElement("Column").addAttribute("id", "0").setText(titleRow.getKey());
			rowElement.addElement("Column").addAttribute("id", "1").setText(titleRow.getValue());
		}

		return DocumentHelper.createDocument(rootElement).asXML();
	}

	/*
	 * Reads the given xml document and sets the language table based on this document.
	 */
	private void setPortletTitle(Document titleDocument) {
		// A missing document or root leaves the table unchanged, and the caller then adds the
		// default rows.
		if (titleDocument == null || titleDocument.getRootElement() == null) {
			return;
		}

		Element rootElement = titleDocument.getRootElement();
		// A root with any other name is ignored entirely, with no rows added.
		if (rootElement.getName().equals("Table")) {
			List<Element> rows = rootElement.elements("Row");
			if (rows == null || rows.isEmpty()) {
				return;
			}

			WebApplicationTitleTableModel model = (WebApplicationTitleTableModel) this.fTblTitle.getModel();
			for (Element row : rows) {
				List<Element> columns = row.elements("Column");
				// Rows that do not have exactly two Column children are skipped, and the remaining
				// rows are still loaded.
				if (columns == null || columns.size() != 2) {
					continue;
				}
				String key = "", value = "";
				// The first column's id decides the order; if it is not "0", the columns are
				// swapped, so <Column id="1">Shop</Column><Column id="0">de</Column> still gives
				// key "de" and value "Shop".
				String id0 = columns.get(0).attributeValue("id");
				if (id0.equals("0")) {
					key = columns.get(0).getText();
					value = columns.get(1).getText();
				} else {
					key = columns.get(1).getText();
					value = columns.get(0).getText();
				}
				model.appendRow(new WebApplicationTitleTableRow(key, value));
			}
		}
	}

	@Override
	protected void setNextPanel() {
		// Registers the internal resources panel as the wizard step that follows this one.
		getSequenceManager().setNext(WebApplicationConfigurationPanel.class.getName(), WebApplicationInternalResourcesPanel.class.getName());
	}
}
