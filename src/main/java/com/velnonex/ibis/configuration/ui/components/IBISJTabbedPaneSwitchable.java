/*
 * Tabbed pane that, before leaving a tab showing a ConfigurationPanel with a dirty tab, asks the
 * user whether to save. Yes saves, No discards the edits, and Cancel or closing the dialog keeps
 * the current tab. The parent's setSelectedIndex calls willSwitchToTab, and a false result blocks
 * the switch.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.admin.ConfigurationPanel;
import com.velnonex.ibis.configuration.admin.configuration.ServerConfigPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Extends the {@link IBISJTabbedPane} with the handling of lazy tabbed panels.
 */
public class IBISJTabbedPaneSwitchable extends IBISJTabbedPane implements
		I_IBISComponent {

	public IBISJTabbedPaneSwitchable(final int top, final int tabLayoutPolicy) {
		super(top, tabLayoutPolicy);
	}

	@Override
	public boolean willSwitchToTab(final int currentIndex,
			final int targetIndex) {
		// The selected component is still the tab being left, because the parent only switches
		// after this hook returns true; the indexes themselves are not used.
		final Component comp = getSelectedComponent();
		if (comp instanceof ConfigurationPanel) {
			final ConfigurationPanel panel = (ConfigurationPanel) comp;
			return willSwitchConfigurationPanelTab(panel);
		}
		return true;
	}

	private boolean willSwitchConfigurationPanelTab(
			final ConfigurationPanel panel) {
		final LazyTabbedPaneComponent tab = panel.getDirtyTab();
		if (tab == null) {
			return true;
		}
		final String question = BasePanel
				.getLangString("LazyTabbedPanePanel.Question.SaveChanges");
		final int result = IBISMessage.getInstance().showQuestion(this,
				question, JOptionPane.YES_NO_CANCEL_OPTION);
		// Cancel and closing the dialog both veto the switch without touching the dirty tab.
		if (result == JOptionPane.CANCEL_OPTION
				|| result == JOptionPane.CLOSED_OPTION) {
			return false;
		}
		saveTabContent(tab, result);
		return true;
	}

	private void saveTabContent(final LazyTabbedPaneComponent tab,
			final int result) {
		if (result == JOptionPane.YES_OPTION) {
			tab.save();
		}
		// Only ServerConfigPanel tabs have their details reverted, but every dirty tab has its
		// dirty flag cleared, so discarded edits no longer mark it dirty.
		if (result == JOptionPane.NO_OPTION) {
			if (tab instanceof ServerConfigPanel) {
				((ServerConfigPanel) tab).revertConfigurationDetails();
			}
			tab.setDirty(false);
		}
	}
}
