/*
 * Wraps one module editor plugin in a panel: the plugin, which must itself be a Swing component,
 * fills the centre of a BorderLayout, and a vertical, non-floatable tool bar is built for it. The
 * plugin fills the tool bar itself, and the bar appears at the west edge only when the plugin
 * added items.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class ModuleEditorPluginContainerPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so Java serialization of the panel does not carry the plugin along.
	 */
	private final transient I_IBISModuleEditorPlugin plugin;
	private final boolean toolBarEditable;

	public ModuleEditorPluginContainerPanel(I_IBISModuleEditorPlugin plugin, boolean toolBarEditable) {
		this.plugin = plugin;
		this.toolBarEditable = toolBarEditable;
		initPanel();
	}

	private void initPanel() {
		setLayout(new BorderLayout());
		// The cast means a plugin that is not a Component fails here with a ClassCastException.
		add((Component) this.plugin, BorderLayout.CENTER);
		IBISJToolBar activePluginToolBar = IBISComponentFactory.createToolBar(JToolBar.VERTICAL).withName("ActivePlugin");
		activePluginToolBar.setFloatable(false);
		activePluginToolBar.add(Box.createRigidArea(new Dimension(5, 5)));
		// The editable flag is only passed on; the plugin decides what it adds and how it reacts
		// to the flag.
		this.plugin.initializeToolBarInModuleEditorWizard(activePluginToolBar, this.toolBarEditable);
		// the rigid area is always present; only show the tool bar if the plugin added something
		if (activePluginToolBar.getComponentCount() > 1) {
			add(activePluginToolBar, BorderLayout.WEST);
		}
	}

	public I_IBISModuleEditorPlugin getPlugin() {
		return this.plugin;
	}
}
