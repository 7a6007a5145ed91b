/*
 * Module editor panel for modules that have nothing to edit. It shows a titled frame holding a
 * local toolbar, a bold heading and a wrapping message, all taken from language strings.
 * initialize builds these components and must run before initializeToolBar and
 * refreshPanelAfterLoadingProperties, because both use the local toolbar and title border it
 * creates. Saving does nothing and returns null, and the panel is not shown in the module editor
 * wizard.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel;
import com.velnonex.ibis.configuration.ui.border.GradientTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;

public abstract class IBISNoPropertiesPanel extends AbstractIBISModuleEditorClientPluginPanel {
	private static final IBISTracer TRACER = IBISTracer.getTracer(IBISNoPropertiesPanel.class);

	private GradientTitledBorder titleBorder;

	private IBISJToolBar localToolBar;

	@Override
	public String getPluginName() {
		return getLangString("ModuleEditor");
	}

	@Override
	public String getImageName() {
		return "";
	}


	@Override
	public void initialize() {
		TRACER.debug("initialize()");
		// Starts with an empty title; refreshPanelAfterLoadingProperties later sets it to the
		// module name.
		titleBorder = new GradientTitledBorder("");

		setLayout(new BorderLayout(5, 10));
		setBackground(Colors.backgroundColor);
		// Outer 5-pixel empty margin, then the titled gradient border, then 10 pixels of inner
		// padding on the top and left only.
		setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), new CompoundBorder(titleBorder, BorderFactory.createEmptyBorder(10, 10, 0, 0))));

		final IBISJLabel title = new IBISJLabel(getLangString("NoProperties2EditTitle"));
		// The heading is bold, at the font manager's larger size for the argument 3.
		title.setFont(title.getFont().deriveFont(Font.BOLD, new FontManager().getLargerFontSize(3)));

		localToolBar = IBISComponentFactory.createToolBar().withName("Toolbar");

		final IBISJPanel panel = new IBISJPanel(new BorderLayout());
		panel.add(localToolBar, BorderLayout.NORTH);
		panel.add(title, BorderLayout.SOUTH);
		add(panel, BorderLayout.NORTH);

		final IBISWrappingLabel message = new IBISWrappingLabel(getLangString("NoProperties2EditMessage"));
		message.setVerticalAlignment(SwingConstants.TOP);

		add(message, BorderLayout.CENTER);
	}

	@Override
	public void initializeToolBar(IBISJToolBar toolBar) {
		addStandardToolBarItems(this, toolBar);
		// Clears the local toolbar before re-adding the standard items, so calling this more than
		// once does not leave duplicate items.
		localToolBar.removeAll();
		addStandardLocalToolBarItems(localToolBar);
	}

	@Override
	public void initializeServerSideToolBar(IBISJToolBar toolBar) {
		addStandardServerSideToolBarItems(this, toolBar);
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

	@Override
	public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar, boolean isInEditMode) {
		// Nothing to do
	}

	@Override
	public ModuleErrors save() {
		// There are no properties to check, so no errors object is produced.
		return null;
	}

	@Override
	public void refreshPanelAfterLoadingProperties() {
		// Requires initialize to have run, because the title border is created there.
		titleBorder.setTitle(getModuleName());
	}

	@Override
	public void preparePropertiesBeforeSaving() {
		// Nothing to do
	}
}
