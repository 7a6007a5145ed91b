/*
 * Builds the wizard page that edits a RosettaNet connector's PIP settings as a tabbed pane of
 * sub-panels. The general tab is always at index 0, an output connector also gets a NoF tab at
 * index 1, and each specific PIP code gets its own tab after those. The mode-preparation methods
 * fill the tabs from the model's properties, and prepareComponents adds or drops the NoF tab when
 * the connector direction changes. Validation and saving walk every tab and delegate to each
 * I_RosettaNetConnectorPIPPanel, while the next wizard page depends on the connector direction.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.rosettanet.I_RosettaNetPropertyNames;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetSMIMEInputPanel;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetSMIMEOutputPanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wizard panel for configuring the PIPs of a RosettaNet connector.
 */
public class RosettaNetConnectorPIPPanel extends ModuleEditorWizardBasePanel implements I_RosettaNetPropertyNames {

	/**
	 * The delete button's enabled state is driven by the tab change listener, so it is only active
	 * while a specific PIP tab is selected.
	 */
	private IBISJButton btnNewPIP;
	private IBISJButton btnDeletePIP;
	
	/**
	 * Tab order matters: the general panel sits at 0, the NoF panel (if present) at 1, and
	 * specific PIP panels follow, which hasNoFPIPPanel and addNoFPIP rely on.
	 */
	private IBISJTabbedPane pipTabbedPane;

	public RosettaNetConnectorPIPPanel() {
		super();
		setTitle(getLangString("rn.title"));
	}
	
	@Override
	public String getDescription() {
		if (getModel().isOutputConnector()) {
			return getLangString("rn.head.text.output");
		} else {
			return getLangString("rn.head.text");
		}
	}
	
	@Override
	protected void initializePanel() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
		IBISJPanel  buttonPanel = createButtonPanel();
		IBISJPanel  tabbedPanePanel= createTabbedPanePanel();
		panel.add(buttonPanel, BorderLayout.NORTH);
		panel.add(tabbedPanePanel, BorderLayout.CENTER);
		
		addCentered(panel);
	}

	private IBISJPanel createButtonPanel() {
		IBISJPanel panel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
		
		btnNewPIP = IBISComponentFactory.createButton(getLangString("rn.newButton")).withName("NewPip");
		btnNewPIP.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new tab starts with an empty PIP name, so it gets the default title; it
				// receives defaults before preparePanel reads the model, and is then selected so
				// the user edits it at once.
				RosettaNetConnectorPIPSpecificPanel pipPanel = addSpecificPIP("");
				pipPanel.setNewDefaults();
				pipPanel.preparePanel(getModel());
				pipTabbedPane.setSelectedComponent(pipPanel);
			}
		});
		
		btnDeletePIP = IBISComponentFactory.createButton(getLangString("rn.deleteButton")).withName("DeletePip");
		btnDeletePIP.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing changes unless the user answers yes.
				final int result = IBISMessage.getInstance().showQuestion(getLangString("rn.pip.delete"), getLangString("rn.pip.delete.title"));					
				if (result == JOptionPane.YES_OPTION) {
					// The cast relies on the change listener having disabled this button on the
					// general and NoF tabs, so only a specific panel can be selected here.
					final String pipCode = ((RosettaNetConnectorPIPSpecificPanel) pipTabbedPane.getSelectedComponent()).getPipCode();
					// The PIP's settings are removed from the model by its code before the tab
					// itself is removed, while the selected panel can still be read.
					RosettaNetConnectorPIPSpecificPanel.deletePIPSettings(getModel(), pipCode);
					pipTabbedPane.remove(pipTabbedPane.getSelectedIndex());
				}
			}	
			
		});
		
		panel.add(btnNewPIP);
		panel.add(btnDeletePIP);
		
		return panel;
	}

	private IBISJPanel createTabbedPanePanel() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
		
		pipTabbedPane = IBISComponentFactory.createTabbedPane().withName("RosettaNetConnectorSettings");
		pipTabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Component selectedTab = pipTabbedPane.getSelectedComponent();
				// Deletion is allowed for any tab except the general and NoF panels.
				boolean enable = !(selectedTab instanceof RosettaNetConnectorPIPGeneralPanel) && !(selectedTab instanceof RosettaNetConnectorPIPNoFPanel);
				btnDeletePIP.setEnabled(enable);
			}
		});
		// Added first, the general panel lands at index 0.
		addGeneralPIP();
		
		panel.add(pipTabbedPane, BorderLayout.CENTER);
		
		return panel;
	}

	private void addGeneralPIP() {
		pipTabbedPane.add(getLangString("rn.pipConfiguration.defaultTabbedPane"), new RosettaNetConnectorPIPGeneralPanel());
	}
	
	private RosettaNetConnectorPIPSpecificPanel addSpecificPIP(String pipName) {
		final RosettaNetConnectorPIPSpecificPanel pipPanel = new RosettaNetConnectorPIPSpecificPanel(pipName);
		pipPanel.getPipCodeField().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Temporary focus loss is ignored, and an empty code keeps the old title; for
				// example, typing 3A4 and tabbing away renames the tab to 3A4.
				if (!e.isTemporary() && StringUtil.isSet(pipPanel.getPipCode())) {
					pipTabbedPane.setTitleAt(pipTabbedPane.indexOfComponent(pipPanel), pipPanel.getPipCode());
				}
			}		
				
			});
		String tabTitle = pipName;
		// An empty or unset name, as from the New button, falls back to the localized default
		// title.
		if (StringUtil.isNotSet(pipName)) {
			tabTitle = getLangString("rn.tabbedPane.defaultName");
		}
		pipTabbedPane.add(tabTitle, pipPanel);
		return pipPanel;
	}
	
	/**
	 * adds a new RosettaNetConnectorPIPNoFPanel panel as the second tab
	 * 
	 * @return the added panel
	 */
	private RosettaNetConnectorPIPNoFPanel addNoFPIP() {
			RosettaNetConnectorPIPNoFPanel nofPipPanel = new RosettaNetConnectorPIPNoFPanel();
		
			// Inserted directly after the general tab, at the index that hasNoFPIPPanel inspects.
			pipTabbedPane.add(nofPipPanel, 1);
		
			pipTabbedPane.setTitleAt(1, getLangString("rn.pipConfiguration.NoF.Pane"));
			
			return nofPipPanel;
	}

	@Override
	protected void prepareComponents() {
		// If the connector became an output connector, the missing NoF tab is created and filled
		// from defaults and then from the model.
		if (getModel().isOutputConnector() && !hasNoFPIPPanel()) {
			RosettaNetConnectorPIPNoFPanel nofPanel = addNoFPIP();
			nofPanel.setNewDefaults();
			nofPanel.setFields(getModel());
		}
		// For an input connector any NoF tab at index 1 is dropped.
		if (getModel().isInputConnector() && hasNoFPIPPanel()) {
			pipTabbedPane.remove(1);
		}
		for (int i = 0; i < pipTabbedPane.getTabCount(); i++) {
			Component tab = pipTabbedPane.getComponentAt(i);
			if (tab instanceof I_RosettaNetConnectorPIPPanel) {
				((I_RosettaNetConnectorPIPPanel) tab).preparePanel(getModel());
			}			
		}
		// The general tab is selected each time the page is shown.
		pipTabbedPane.setSelectedIndex(0);
	}
	
	/**
	 * @return true if this panel has a RosettaNetConnectorPIPNoFPanel panel
	 */
	private boolean hasNoFPIPPanel() {
		// Only index 1 is checked, so a NoF panel anywhere else would not be found.
		if (pipTabbedPane.getTabCount() > 1) {
			return pipTabbedPane.getComponentAt(1) instanceof RosettaNetConnectorPIPNoFPanel;
		}
		return false;
	}

	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		// New output connectors get the NoF tab before defaults are applied, so it receives
		// defaults too.
		if (getModel().isOutputConnector()) {
			addNoFPIP();
		}
		for (int i = 0; i < pipTabbedPane.getTabCount(); i++) {
			Component tab = pipTabbedPane.getComponentAt(i);
			if (tab instanceof I_RosettaNetConnectorPIPPanel) {
				((I_RosettaNetConnectorPIPPanel) tab).setNewDefaults();
			}
		}
	}

	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
		if (getModel().isOutputConnector()) {
			addNoFPIP();
		}
		// Fills the existing tabs and creates one tab per stored specific PIP.
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		super.prepareElementsForModeView();
		// View mode only fills the tabs and adds specific PIP tabs; it inserts no NoF tab itself.
		setFields();
	}
	
	private void setFields() {
		// Existing tabs are filled first, then a specific tab is appended and filled for each PIP
		// code found in the model.
		for (int i = 0; i < pipTabbedPane.getTabCount(); i++) {
			Component tab = pipTabbedPane.getComponentAt(i);
			if (tab instanceof I_RosettaNetConnectorPIPPanel) {
				((I_RosettaNetConnectorPIPPanel) tab).setFields(getModel());
			}
		}
		List<String> pipPanelNames = getPipPanels(getModel());
		for (String pipPanelName: pipPanelNames) {
			RosettaNetConnectorPIPSpecificPanel pipPanel = addSpecificPIP(pipPanelName);
			pipPanel.setFields(getModel());
		}
		
	}
	
	private List<String> getPipPanels(ModulePropertyHandler handler) {
		List<String> pipNames = new ArrayList<String>();
		List<IBISProperty> properties = handler.getPropertyList();
		for (IBISProperty ibisProperty : properties) {
			if (isSpecificPipNameProperty(ibisProperty)) {
				// The value is cast to String, and property order decides the tab order.
				pipNames.add((String) ibisProperty.getValue());
			}
		}
		return pipNames;
		
	}
	
	private boolean isSpecificPipNameProperty(IBISProperty property) {
		// A name such as PIP_Code.3A4 counts as a specific PIP, while PIP_Code.0A1 and non-string
		// properties are excluded.
		if ((property instanceof StringProperty) && property.getName().startsWith("PIP_Code")) {
			return !property.getName().endsWith(".0A1");
		}
		return false;
	}

	@Override
	public WizardErrors validatePanel() {
		List<String> pipCodes = new ArrayList<String>();
		for (int i = 0; i < pipTabbedPane.getTabCount(); i++) {
			Component tab = pipTabbedPane.getComponentAt(i);
			// Each tab starts with its own empty error list, so errors never carry over between
			// tabs.
			WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
			if (tab instanceof I_RosettaNetConnectorPIPPanel) {
				WizardErrors panelErrors = ((I_RosettaNetConnectorPIPPanel) tab).validatePanel(); 
				if (panelErrors != null) {
					// A non-null result from the sub-panel replaces the fresh list.
					errors = panelErrors;
				}
			}
			if (tab instanceof RosettaNetConnectorPIPSpecificPanel) {
				String pipCode = ((RosettaNetConnectorPIPSpecificPanel) tab).getPipCode();
				// Codes are compared across specific tabs in order; if two tabs both hold 3A4, the
				// first is recorded and the second gets the duplicate error.
				if (pipCodes.contains(pipCode)) {
					errors.addError(getLangString("rn.validate.pipPanel.dublicatePipCodeUse", new String[]{pipCode}));
				} else {
					pipCodes.add(pipCode);
				}
			}
			// Validation stops at the first tab with errors and selects it so the user sees the
			// problem; returning null means every tab passed.
			if (errors.existErrors()) {
				pipTabbedPane.setSelectedIndex(i);
				return errors;
			}
		}
		return null;
	}

	@Override
	public void savePanel() {
		// Each sub-panel writes its own settings into the shared model.
		for (int i = 0; i < pipTabbedPane.getTabCount(); i++) {
			Component tab = pipTabbedPane.getComponentAt(i);
			if (tab instanceof I_RosettaNetConnectorPIPPanel) {
				((I_RosettaNetConnectorPIPPanel) tab).savePanel(getModel());
			}
		}
	}
	
	
	@Override
	protected void setNextPanel() {
		// Input connectors continue to the S/MIME input page, all others to the S/MIME output
		// page.
		if (getModel().isInputConnector()) {
			getSequenceManager().setNext(RosettaNetConnectorPIPPanel.class.getName(), RosettaNetSMIMEInputPanel.class.getName());
		} else {
			getSequenceManager().setNext(RosettaNetConnectorPIPPanel.class.getName(), RosettaNetSMIMEOutputPanel.class.getName());
		}
	}
}
