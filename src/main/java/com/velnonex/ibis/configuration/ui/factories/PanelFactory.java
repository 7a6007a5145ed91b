package com.velnonex.ibis.configuration.ui.factories;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.TitlePanelWithGrayToWhiteGradient;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.border.Border;

/**
 * Static factory only; the private constructor blocks instances.
 */
public class PanelFactory {
	private PanelFactory() {}
	/**
	 * Creates a scrollable panel with an information component at the top.
	 * 
	 * @param componentName a non empty component name
	 * @param infoText a non empty info text
	 * @param componentToBeScrolled an non null component to be scrolled
	 * @return a new panel
	 */
	public static IBISJPanel createScrollableInfoPanel(String componentName, String infoText, Component componentToBeScrolled) {
		// The panel gets the given name before any children are added, so the name is set
		// whichever overload is called.
		IBISJPanel resultPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName(componentName);
		// The info title sits at the top, and the scrolled component fills the remaining space
		// below it.
		resultPanel.add(new TitlePanelWithGrayToWhiteGradient(infoText), BorderLayout.NORTH);
		resultPanel.add(ScrollPaneFactory.createStrippedScrollPane(componentToBeScrolled), BorderLayout.CENTER);
		return resultPanel;
	}
	
	/**
	 * Creates a scrollable panel with an information component at the top.
	 * 
	 * @param componentName a non empty component name
	 * @param infoText a non empty info text
	 * @param componentToBeScrolled an non null component to be scrolled
	 * @param border a null or non null border 
	 * @return a new panel
	 */
	public static IBISJPanel createScrollableInfoPanel(String componentName, String infoText, Component componentToBeScrolled, Border border) {
		IBISJPanel resultPanel = createScrollableInfoPanel(componentName, infoText, componentToBeScrolled);
		// Replaces whatever border the panel had; a null border is passed through unchanged.
		resultPanel.setBorder(border);
		return resultPanel;
	}

}
