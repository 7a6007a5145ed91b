/*
 * A progress bar that, from either constructor, paints its bar in a fixed orange over the shared
 * background color and keeps a component name apart from the Swing name.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.VirtimoColors;

import javax.swing.JProgressBar;

/**
 * Extends a {@link JProgressBar} by name and styling capabilities.
 */
public class IBISJProgressBar extends JProgressBar implements I_IBISComponent {

	private String componentName;

	public IBISJProgressBar() {
		this.init();
	}

	public IBISJProgressBar(int min, int max) {
		super(min, max);
		init();
	}

	/**
	 * Both constructors end here, so the colors are applied after the superclass has built the bar
	 * and its model.
	 */
	private void init() {
		this.setForeground(VirtimoColors.PRIMARY_ORANGE);
		this.setBackground(Colors.backgroundColor);
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public void setComponentName(final String componentName) {
		this.componentName = componentName;
	}
}
