/*
 * Hosts a set of LazyTabbedPaneComponent tabs in one tabbed pane that is built only when the lazy
 * constructor runs, so every method that touches tabPane needs lazyConstructor to have run first.
 * Subclasses add tabs with addTabPane and then call prepareComponents, which restores the tab last
 * chosen, reloads it and only then starts listening for selection changes. Each later change
 * lazily refreshes the new tab and stores its class name in a WorkSpace property whose key the
 * subclass supplies. Before a switch away from a dirty tab, the user must choose to save, discard
 * or stay.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.admin.configuration.ServerConfigPanel;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.font.IconProvider;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import de.virtimo.FontAwesomeIcon;
import de.virtimo.IconCode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class LazyTabbedPanePanel extends LazyPanel implements I_SupportsHelp, ChangeListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LazyTabbedPanePanel.class);

	protected IBISJTabbedPane tabPane;

	/**
	 * Toolbar actions go to the selected tab, which handles Save and Refresh itself; with no tabs
	 * the event is dropped.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (existsTabPanes()) {
			getCurrentlySelectedTabPanel().actionPerformed(e);
		}
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		LazyTabbedPaneComponent selectedTab = getCurrentlySelectedTabPanel();
		selectedTab.lazyRefresh();
		saveSelectedTabbedPane();
	}

	public IBISJTabbedPane getTabbedPanel() {
		return tabPane;
	}

	/**
	 * Returns false only when the user cancels or closes the dialog, which vetoes the tab switch;
	 * on Yes the tab saves, and on No it is marked clean, with a ServerConfigPanel also reverting
	 * its details.
	 */
	boolean save(LazyTabbedPaneComponent tabToSave) {
		String question = BasePanel.getLangString("LazyTabbedPanePanel.Question.SaveChanges");
		int result = IBISMessage.getInstance().showQuestion(this, question,
				JOptionPane.YES_NO_CANCEL_OPTION);
		if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
			return false;
		} else if (result == JOptionPane.YES_OPTION) {
			tabToSave.save();
		} else if (result == JOptionPane.NO_OPTION) {
			// This case should be handled within the tab
			if (tabToSave instanceof ServerConfigPanel) {
				((ServerConfigPanel) tabToSave).revertConfigurationDetails();
			}
			tabToSave.setDirty(false);
		}
		// Always true, in case the user has been asked for.
		return true;
	}

	public void addTabPane(LazyTabbedPaneComponent panel) {
		if (panel.canAddTab()) {
			Icon iconTabTemp = loadTabIcon(panel);
			tabPane.addTab(panel.getTabPaneTitle(), iconTabTemp, panel, panel.getTabPaneTitle());
		}
	}

	private Icon loadTabIcon(LazyTabbedPaneComponent panel) {
		if (panel instanceof TabWithIcon) {
			Character iconFileName = ((TabWithIcon) panel).getTabIconFileName();
			IconCode iconCode = new FontAwesomeIcon(iconFileName);
			// Shows a 13 by 13 black glyph; an empty Optional leaves the tab without an icon.
			return IconProvider.getIcon(iconCode, 13, 13, Color.BLACK).orElse(null);
		} else {
			return null;
		}
	}

	@Override
	public String getHelpIdentifier() {
		if (existsTabPanes()) {
			return getCurrentlySelectedTabPanel().getHelpIdentifier();
		}
		return "";
	}

	private LazyTabbedPaneComponent getCurrentlySelectedTabPanel() {
		return (LazyTabbedPaneComponent) tabPane.getSelectedComponent();
	}

	@Override
	protected void lazyConstructor() {
		setLayout(new BorderLayout());
		tabPane = new IBISJTabbedPane() {
			@Override
			public boolean willSwitchToTab(int currentIndex, int targetIndex) {
				// The previous tab is found through the stored property rather than currentIndex,
				// which works because stateChanged stores each newly selected tab.
				LazyTabbedPaneComponent tab = LazyTabbedPanePanel.this.getLastSelectedTabbedPane();
				return tab == null || !tab.isDirty() || LazyTabbedPanePanel.this.save(tab);
			}

			@Override
			public String getComponentName() {
				return "Sub";
			}

		};
		add(tabPane, BorderLayout.CENTER);
	}

	public void prepareComponents() {
		if (existsTabPanes()) {
			reselectLastTabbedPane();
			getCurrentlySelectedTabPanel().reloadPanelData();
		}
		// The listener is added last so the reselection above does not already trigger a lazy
		// refresh and a store.
		tabPane.addChangeListener(this);
	}

	private void reselectLastTabbedPane() {
		if (StringUtil.isSet(getSelectedTabPaneProperty())) {
			LazyTabbedPaneComponent lastSelectedComponent = getLastSelectedTabbedPane();
			if (lastSelectedComponent != null) {
				tabPane.setSelectedComponent(lastSelectedComponent);
				return;
			}
		}
		if( existsTabPanes() ) {
			tabPane.setSelectedIndex(0);
		}
	}

	private boolean existsTabPanes() {
		return tabPane.getTabCount() > 0;
	}

	public abstract boolean willTabPanesBeAdded();

	/**
	 * Matches by class name, so if two tabs share a class the one at the lower index wins; returns
	 * null when nothing is stored or no tab matches.
	 */
	LazyTabbedPaneComponent getLastSelectedTabbedPane() {
		String savedTabbedPaneName = WorkSpace.getProperty(getSelectedTabPaneProperty());
		Tracer.debug("getLastSelectedTabbedPane(): tab name " + savedTabbedPaneName);
		if (StringUtil.isNotSet(savedTabbedPaneName)) {
			return null;
		}
		for (int i = 0; i < tabPane.getTabCount(); i++) {
			Component tabComponent = tabPane.getComponentAt(i);
			String name = tabComponent.getClass().getName();
			if (name.equals(savedTabbedPaneName)) {
				return (LazyTabbedPaneComponent) tabComponent;
			}
		}
		return null;
	}

	public void saveSelectedTabbedPane() {
		if (existsTabPanes()) {
			String selectedComponent = getCurrentlySelectedTabPanel().getClass().getName();
			if (StringUtil.isSet(getSelectedTabPaneProperty())) {
				WorkSpace.setProperty(getSelectedTabPaneProperty(), selectedComponent);
			}
		}
	}

	/**
	 * Should be overwritten!
	 */
	protected String getSelectedTabPaneProperty() {
		return "";
	}
}
