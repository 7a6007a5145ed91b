/*
 * Wizard page for the database object connector's connection and module settings. It embeds a
 * shared database connection panel and adds a settings group: a plug-in id, a choice between
 * event-listener and archive-processing mode, and event table, archive table, file-count and
 * retention fields. prepareComponents fills these from the model and shows the mode-related fields
 * only for input connectors. savePanel writes them, plus the connection panel's properties, back
 * to the model. validatePanel checks the connection panel before its own fields.
 */
package com.velnonex.ibis.plugins.dbobject;

import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.db.DBConnectionPanel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class DBOConnectorModuleWizardPanel extends ConnectorWizardBasePanel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DBOConnectorModuleWizardPanel.class);

	/**
	 * Tests the configured database connection.
	 */
	private class MyTestCase extends TestCase {

		/**
		 * @param panel the wizard panel the test belongs to
		 */
		public MyTestCase(WizardBasePanel panel) {
			super(panel);

		}

		@Override
		public void runTest() throws Exception {
			// Relies on initializePanel having set fConnectionPanel; any exception from the
			// connection test propagates out of runTest.
			fConnectionPanel.testConnection();
		}
	}

	private DBConnectionPanel fConnectionPanel = null;

	private IBISJTextField fTxtPluginID = null;

	/**
	 * The two mode buttons share a ButtonGroup; only the archive button's state is saved, as
	 * ArchiveProcessingMode, and the listener button is restored as its inverse.
	 */
	private IBISJRadioButton rb_Eventlistsner = null;

	private IBISJRadioButton rb_ArchiveProcessor = null;

	private IBISJTextField eventTable = null;

	private IBISJTextField archiveEventtable = null;

	/**
	 * Retention in days, range 0 to 7300 (365*20), default 365; it is enabled in archive mode.
	 */
	private IBISJSpinner deleteOlderThan = null;

	/**
	 * Maximum file count, range 0 to 10000, default 64; validation rejects 0 in event-listener
	 * mode.
	 */
	private IBISJSpinner maxFileNumbers = null;

	/**
	 * create connection panel to database
	 * 
	 * @return the connection panel
	 */
	private DBConnectionPanel createConnectionPanel() {
		DBConnectionPanel panel = new DBConnectionPanel("DBOConnector");
		// Any failure while tailoring the connection panel is only traced, and the panel is
		// returned anyway.
		try {
			panel.hideOutputEncoding(true);
			panel.hideTrimOutputValues(true);

			ArrayList<String> exceptPresets = new ArrayList<String>();
			exceptPresets.add("CUSTOM");
			exceptPresets.add("MySQL");
			exceptPresets.add("Oracle");
			panel.removeAllPresetsExceptList(exceptPresets);


			JPanel connPoolPanel = new JPanel(new FlowLayout(
					FlowLayout.LEFT, 5, 5));
			panel.add(connPoolPanel, "South");

		} catch (Throwable t) {
			Tracer.log(t);
		}
		return panel;
	}

	/**
	 * Event-listener mode enables the event table and file count and disables retention; archive
	 * mode reverses those three, and the archive table stays enabled in both modes. Example:
	 * enableDisable(false) disables eventTable and maxFileNumbers and enables deleteOlderThan and
	 * archiveEventtable.
	 */
	private void enableDisable(boolean isEventListner) {
		eventTable.setEnabled(isEventListner);
		maxFileNumbers.setEnabled(isEventListner);

		archiveEventtable.setEnabled(true);
		deleteOlderThan.setEnabled(!isEventListner);

	}

	/**
	 * create module setting panel
	 * 
	 * @return the settings panel
	 */
	private JPanel createModuleSettingPanel() {
		JLabel lblPluginID = new JLabel(
				BasePanel.getLangString("DBConnectorPanelDBOSettingPluginID"));

		fTxtPluginID = IBISComponentFactory.createTextField("")
				.withName("PluginID");
		fTxtPluginID.setHint(getLangString("HintDBOConnectorIDNotSet"));
		fTxtPluginID.setMandatory(true);

		ButtonGroup listenerMode = new ButtonGroup();

		listenerMode.add(rb_Eventlistsner = IBISComponentFactory.createRadioButton("Event-Listener").withName("EventListener"));
		listenerMode.add(rb_ArchiveProcessor = IBISComponentFactory.createRadioButton(BasePanel.getLangString("DBConnectorPanelDBOSettingArchiveProcessingMode")).withName("ArchiveProcessor"));


		DialogGroupPanel panel = new DialogGroupPanel(
				BasePanel.getLangString("DBConnectorPanelDBOSettingSpecificDescription"));
		panel.addAsRow(lblPluginID, fTxtPluginID);

		panel.addAsRow(rb_Eventlistsner, rb_ArchiveProcessor);

		panel.addAsRow(new JLabel(BasePanel.getLangString("DBConnectorConfigModuleWizardPanelMaxFileNumber")),
				maxFileNumbers = IBISComponentFactory.createSpinner(new SpinnerNumberModel(64, 0, 10000, 1))
				.withName("MaxFileNumber"));

		panel.addAsRow(new JLabel(BasePanel.getLangString("DBConnectorConfigModuleWizardPanelMaxEventTable")), 
				eventTable = IBISComponentFactory.createTextField("")
				.withName("EventTable"));
		
		panel.addAsRow(new JLabel(BasePanel.getLangString("DBConnectorConfigModuleWizardPanelMaxArchiveEventTable")), 
				archiveEventtable = IBISComponentFactory.createTextField("")
				.withName("ArchiveEventTable"));
		
		
		panel.addAsRow(new JLabel(BasePanel.getLangString("DBConnectorConfigModuleWizardPanelMaxArchiveWindowsInDays")), deleteOlderThan = 
				IBISComponentFactory.createSpinner(new SpinnerNumberModel(365, 0, 365*20, 1))
				.withName("ArchiveWindowInDays"));
				
		eventTable.setHint(getLangString("Hint."+"DBConnectorConfigModuleWizardPanelMaxEventTable"));
		
		archiveEventtable.setHint(getLangString("Hint." +"DBConnectorConfigModuleWizardPanelMaxArchiveEventTable"));
		
		
		// Clicking either mode button reapplies the enable state at once, without waiting for a
		// save or reload.
		rb_Eventlistsner.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				enableDisable(true);
			}
		});
		
		rb_ArchiveProcessor.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				enableDisable(false);
			}
		});
		
		

		return panel;
	}

	@Override
	public String getDescription() {
		return BasePanel.getLangString("DBOConnectorModuleWizardPanelDescription");
	}

	@Override
	public TestCase getTestCase() {
		return new MyTestCase(this);
	}

	@Override
	public String getTitle() {
		return BasePanel.getLangString("DBOConnectorModuleWizardPanelTitle");
	}

	@Override
	protected void initializePanel() {
		JPanel contentPanel = new JPanel(new PropertyLayout(5, 5));
				
		fConnectionPanel = createConnectionPanel();
		contentPanel.add(fConnectionPanel, "FullRow");

		contentPanel.add(createModuleSettingPanel(), "FullRow");
		contentPanel.add(new TestConnectionPanel(this), "FullRow");

		addScrollable(contentPanel);
	}

	@Override
	protected void prepareComponents() {
		Tracer.debug("prepareComponents:");

		// The connection panel gets a DBConnectionModel built from this module's model; its
		// properties reach the module model only in savePanel.
		fConnectionPanel.setModel(new DBConnectionModel(getModel()));
		// output connectors are flagged as input connectors as well
		if (getModel().isOutputConnector()) {
			getModel().setProperty("OutputConnector", true);
			getModel().setProperty("InputConnector", true);

		}

		// Missing values fall back to these defaults: empty id, event-listener mode, 64 files,
		// tables IS_EVENTS and IS_EVENTS_ARCHIVE, and 365 days.
		fTxtPluginID.setText(getModel().getProperty("Plug-inID", ""));
		rb_ArchiveProcessor.setSelected(getModel().getBoolProperty("ArchiveProcessingMode", false));
		maxFileNumbers.setValue(getModel().getIntProperty("MaxFileNumbers", 64));

		rb_Eventlistsner.setSelected(!getModel().getBoolProperty("ArchiveProcessingMode", false));
		eventTable.setText(getModel().getProperty("EventTable", "IS_EVENTS"));
		archiveEventtable.setText(getModel().getProperty("ArchiveEventTable", "IS_EVENTS_ARCHIVE"));
		deleteOlderThan.setValue(getModel().getIntProperty("DeleteArchivedEventsOlderThanDays", 365));
		

		// These fields are hidden unless the module is an input connector; their labels are
		// created inline and stay visible.
		maxFileNumbers.setVisible(getModel().isInputConnector());
		rb_ArchiveProcessor.setVisible(getModel().isInputConnector());
		rb_Eventlistsner.setVisible(getModel().isInputConnector());
		eventTable.setVisible(getModel().isInputConnector());
		archiveEventtable.setVisible(getModel().isInputConnector());
		deleteOlderThan.setVisible(getModel().isInputConnector());
		
		
		// Must run after the selection is restored so that the enabled fields match the loaded
		// mode.
		enableDisable(rb_Eventlistsner.isSelected());

	}

	@Override
	public void prepareElementsForModeNew() {
		Tracer.debug("prepareElementsForModeNew:");
		// A new module starts with the connection panel's default properties copied into its
		// model.
		getModel().setProperties(fConnectionPanel.getDefaultModel()
				.getPropertyHandler());

	}

	@Override
	protected void disableComponentsInModeView() {
		super.disableComponentsInModeView();
		fConnectionPanel.setViewMode();
	}

	@Override
	public void savePanel() {
		getModel().setProperty("Plug-inID", fTxtPluginID.getText().trim());
		getModel().setProperty("ArchiveProcessingMode", rb_ArchiveProcessor.isSelected());
		
		getModel().setProperty("EventTable", eventTable.getText());
		getModel().setProperty("ArchiveEventTable", archiveEventtable.getText());
		// Both spinners use SpinnerNumberModel with Integer values and steps, so the Integer casts
		// hold.
		getModel().setProperty("DeleteArchivedEventsOlderThanDays", ((Integer) deleteOlderThan.getValue()).intValue());
		
		// The spinner count is stored only for an input connector in event-listener mode;
		// otherwise MaxFileNumbers is stored as the string 1.
		if(getModel().isInputConnector() && rb_Eventlistsner.isSelected()){
			getModel().setProperty("MaxFileNumbers", ((Integer) maxFileNumbers.getValue()).intValue());
		} else {
			getModel().setProperty("MaxFileNumbers", "1");
		}
		
		
		
		// Connection properties are merged into the module model last, after the module-specific
		// keys.
		DBConnectionModel connectionProperties = fConnectionPanel.getModel();
		getModel().setProperties(connectionProperties.getPropertyHandler());
		
	}

	/**
	 * The configuration file panel always follows this panel.
	 */
	@Override
	protected void setNextPanel() {

		 // Canonical names serve as sequence keys here, while the static query page uses getName;
		 // for top-level classes both give the same string.
		 String name = DBOConnectorModuleWizardPanel.class.getCanonicalName();
		 String link = DBOConnectorConfigModuleWizardPanel.class.getCanonicalName();
		 getSequenceManager().setNext(name, link);

	}

	@Override
	public WizardErrors validatePanel() {
		// Connection errors short-circuit: if the connection panel reports any, only those are
		// returned and the module settings are not checked.
		WizardErrors dbConnErr = fConnectionPanel.validatePanel();

		if (dbConnErr.existErrors())

		return dbConnErr;

		WizardErrors errors = new WizardErrors(getLangString("Error"));

		// Each check below adds to the same error set, so several problems are reported together.
		if (StringUtil.isNotSet(fTxtPluginID.getText())) {
			errors.addError(getLangString("DBOConnectorConfigModuleWizardPanelPluginIDNotSet"), fTxtPluginID);
		}
		
		if (getModel().isInputConnector() && rb_Eventlistsner.isSelected()){
			// Checked only in event-listener mode of an input connector, the same case in which
			// savePanel keeps the spinner value; within the spinner's range, only 0 is rejected.
			if (((Integer) maxFileNumbers.getValue()).intValue() < 1) {
				errors.addError(getLangString("DBOConnectorConfigModuleWizardPanel_InvalidMaxFileNumbers"), maxFileNumbers);
			}		
			
		}
		
		
		if (getModel().isInputConnector() && rb_ArchiveProcessor.isSelected()){
			// Applies only in archive mode of an input connector, and this error is added without
			// a component to focus.
			if (((Integer) deleteOlderThan.getValue()).intValue() < 0) {
				errors.addError(getLangString("DBOConnectorConfigModuleWizardPanel_InvalidDeleteOlderThan"));
			}		
			
		}
		


		return errors;
	}


}
