/*
 * Responds to tab selection changes in the result panel by making the compare panel for the
 * selected category the next wizard step. A map from localized tab names to compare configurations
 * is built once in the constructor, and each configuration holds its own compare panel instance
 * that is reused on every selection. On a change, the selected tab's component name is looked up.
 * A matching compare panel receives its lists from the shared CompareResultDO, is added to the
 * wizard and set as next, and its REST path is passed to the compare wizard panel. An empty
 * selection or an unknown tab name disables Next.
 */
package com.velnonex.ibis.configuration.compare.wizard.panel;

import com.google.common.collect.ImmutableMap;
import com.velnonex.ibis.configuration.compare.CompareResultDO;
import com.velnonex.ibis.configuration.deploy.edi.EDIRulesCompareWizardPanel;
import com.velnonex.ibis.configuration.deploy.keymanager.KeyManagerCompareWizardPanel;
import com.velnonex.ibis.configuration.deploy.library.LibraryCompareWizardPanel;
import com.velnonex.ibis.configuration.deploy.license.LicenseCompareWizardPanel;
import com.velnonex.ibis.configuration.deploy.report.ReportCompareWizardPanel;
import com.velnonex.ibis.configuration.deploy.serverconfig.ServerConfigCompareWizardPanel;
import com.velnonex.ibis.configuration.deploy.wizardpanel.CompareSystemWizardPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.wizard.Wizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardSequenceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CompareTabChangeListener implements ChangeListener {

	private static final String LICENSE_PANEL_COMPARE = "LicensePanelCompare";
	private static final String KEY_PANEL_COMPARE = "KeyPanelCompare";
	private static final String EDI_PANEL_COMPARE = "EDIPanelCompare";
	private static final String LIBRARY_PANEL_COMPARE = "LibraryPanelCompare";
	private static final String REPORT_PANEL_COMPARE = "ReportPanelCompare";
	private static final String SERVER_CONFIG_PANEL_COMPARE = "ServerConfigPanelCompare";

	private final Wizard wizard;
	private final WizardSequenceManager  wizardSequenceManager;
	private final IBISJTabbedPane tabbedPane;
	private final CompareWizardPanel  compareWizardPanel;
	private final ImmutableMap<String, ComparePanelConfiguration> panelMapper;
	private final CompareResultDO compareResultDO;

	private final CompareResultContainerPanel compareResultPanel;

	public CompareTabChangeListener(CompareWizardPanel compareWizardPanel, CompareResultContainerPanel compareResultPanel) {
		this.compareResultPanel = compareResultPanel;
		// The wizard, sequence manager, tabbed pane and result object are captured once, so the
		// result panel must already have them when this listener is built.
		this.wizard = this.compareResultPanel.getWizard();
		this.wizardSequenceManager = this.compareResultPanel.getSequenceManager();
		this.tabbedPane = this.compareResultPanel.getTabbedPane();
		this.compareWizardPanel = compareWizardPanel;
		this.panelMapper = configurePanelMapper();
		this.compareResultDO = this.compareResultPanel.getCompareResultDO();
	}

	/**
	 * Keys are the localized texts, so a tab only matches if its panel's component name equals the
	 * same localized string.
	 */
	private ImmutableMap<String, ComparePanelConfiguration> configurePanelMapper() {
		// Configure the mapper having the mapping between the selected component and the respective compare configuration
		Map<String, ComparePanelConfiguration> mapper = new HashMap<>();
		// Each entry holds the result panel's name, a compare panel name, a REST path and a
		// compare panel created here once.
		mapper.put(BasePanel.getLangString("Deploy.License"),
				new ComparePanelConfiguration(compareResultPanel.getComponentName(), LICENSE_PANEL_COMPARE, "/ibis/rest/license", new LicenseCompareWizardPanel()));
		mapper.put(BasePanel.getLangString("Deploy.Library"),
				new ComparePanelConfiguration(compareResultPanel.getComponentName(), LIBRARY_PANEL_COMPARE, "/ibis/rest/libraries", new LibraryCompareWizardPanel(false)));
		mapper.put(BasePanel.getLangString("Deploy.EDIRules"),
				new ComparePanelConfiguration(compareResultPanel.getComponentName(), EDI_PANEL_COMPARE, "/ibis/rest/edirules", new EDIRulesCompareWizardPanel()));
		mapper.put(BasePanel.getLangString("KeyManager"),
				new ComparePanelConfiguration(compareResultPanel.getComponentName(), KEY_PANEL_COMPARE, "/ibis/rest/keys", new KeyManagerCompareWizardPanel()));
		mapper.put(BasePanel.getLangString("ServerConfiguration"),
				new ComparePanelConfiguration(compareResultPanel.getComponentName(), SERVER_CONFIG_PANEL_COMPARE, "/ibis/rest/configurations", new ServerConfigCompareWizardPanel()));
		mapper.put(BasePanel.getLangString("GlobalSearch.Reports"),
				new ComparePanelConfiguration(compareResultPanel.getComponentName(), REPORT_PANEL_COMPARE, "/ibis/rest/report/detail", new ReportCompareWizardPanel()));
		// If two keys resolve to the same localized text, the later put replaces the earlier one
		// before the immutable copy is taken.
		return ImmutableMap.copyOf(mapper);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Returns null when the pane has no tabs, for example after removeAllTab clears it before
		// new results arrive.
		Component selectedTabComponent = tabbedPane.getSelectedComponent();
		ComparePanelConfiguration comparePanelMapper=null;
		if(selectedTabComponent != null){
			// Back and Next are shown and Next enabled before the lookup; the unknown-name branch
			// below then disables Next again.
			wizard.getNavigator().getBackButton().setVisible(true);
			wizard.getNavigator().getNextButton().setVisible(true);
			wizard.getNavigator().getNextButton().setEnabled(true);
			// Every tab component must be an IBISJPanel, otherwise this cast throws.
			String selectedTabPanelName = ((IBISJPanel)selectedTabComponent).getComponentName();

			if(panelMapper.containsKey(selectedTabPanelName)){
				 comparePanelMapper = panelMapper.get(selectedTabPanelName);
				if(comparePanelMapper != null) {
					CompareSystemWizardPanel compareSystemWizardPanel = comparePanelMapper.getCompareSystemWizardPanel();
					// The compare panel is given the current result lists before it is registered,
					// so it shows the data for this comparison.
					setCompareResultDOToDeploy(compareSystemWizardPanel);
					wizard.addPanel(comparePanelMapper.getComparePanel(),compareSystemWizardPanel);
					// Makes the compare panel the step after the result panel, so Next leads to
					// the category of the selected tab.
					wizardSequenceManager.setNext(comparePanelMapper.getCompareWizard(),comparePanelMapper.getComparePanel());
					// savePanel in the result panel later reads this path into
					// RemoteSystemDetails; for example, selecting the license tab yields
					// "/ibis/rest/license".
					compareWizardPanel.setRestEndPoint(comparePanelMapper.getCompareEndPoint());
				}
			} else{
				// Back stays visible here; only Next is disabled for a tab without a compare
				// configuration.
				wizard.getNavigator().getNextButton().setEnabled(false);
			}
		}else{
			// Disable the next button if no tab component is selected
			wizard.getNavigator().getNextButton().setEnabled(false);
		}
	}

	/* Set the compare result Do for the respective deploy panel */
	private void setCompareResultDOToDeploy(CompareSystemWizardPanel compareSystemWizardPanel) {
		// Exactly one branch applies per panel type; the report panel also gets the compare user
		// and scope, and a panel of any other type receives nothing.
		if (compareSystemWizardPanel instanceof LicenseCompareWizardPanel) {
			((LicenseCompareWizardPanel) compareSystemWizardPanel).setListCompareResult(compareResultDO.getLicenseCompareResults());
		} else if (compareSystemWizardPanel instanceof LibraryCompareWizardPanel) {
			((LibraryCompareWizardPanel) compareSystemWizardPanel).setLibraryCompareResult(compareResultDO.getLibraryCompareResults());
		} else if (compareSystemWizardPanel instanceof ServerConfigCompareWizardPanel) {
			((ServerConfigCompareWizardPanel) compareSystemWizardPanel).setServerConfCompareResult(compareResultDO.getServerConfCompareResults());
		} else if (compareSystemWizardPanel instanceof EDIRulesCompareWizardPanel) {
			((EDIRulesCompareWizardPanel) compareSystemWizardPanel).setEdiRuleCompareResult(compareResultDO.getEdiRuleCompareResults());
		} else if (compareSystemWizardPanel instanceof KeyManagerCompareWizardPanel) {
			((KeyManagerCompareWizardPanel) compareSystemWizardPanel).setKeyManagerCompareResult(compareResultDO.getKeyManagerCompareResults());
		} else if (compareSystemWizardPanel instanceof ReportCompareWizardPanel) {
			((ReportCompareWizardPanel) compareSystemWizardPanel).setReportCompareResult(compareResultDO.getReportCompareResults());
			((ReportCompareWizardPanel) compareSystemWizardPanel).setReportCompareUser(compareResultDO.getCompareUser());
			((ReportCompareWizardPanel) compareSystemWizardPanel).setReportCompareScope(compareResultDO.getScope());
		}
	}
}
