/*
 * Builds the main header panel, with a logo and a product name label on the west side and an
 * initially empty, transparent toolbar on the east side. Callers reach the toolbar through
 * getToolbar to fill it, and call showToolbar to make it visible and laid out.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.VirtimoColors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;

/**
 * Main toolbar panel with item to display the VELNONEX logo and product name.
 * 
 */
public class IBISMainToolBarPanel extends IBISJPanel {

	private final IBISJToolBar toolBar;
	
	public IBISMainToolBarPanel() {
		super(new BorderLayout());
		// Padding of 8 pixels at the top, bottom and right, and none at the left.
		setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 8));
		setOpaque(true);
		
		toolBar = createToolbar();
		add(toolBar, BorderLayout.EAST);
		add(createLogoIconPanel(), BorderLayout.WEST);
	}
	
	private Component createLogoIconPanel() {
		IBISJLabel logo = new IBISJLabel(getVirtimoLogoWithHeight(24));
		logo.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		
		IBISJLabel productName = new IBISJLabel("VELNONEX");
		productName.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
		productName.setFontSize(32.f);
		productName.setForeground(VirtimoColors.PRIMARY_ORANGE);
		
		IBISJPanel logoIconPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		logoIconPanel.add(logo);
		logoIconPanel.add(productName);
		return logoIconPanel;
	}
	
	/**
	 * The width keeps the fixed 3824 by 500 aspect ratio; for height 24 it is 3824 * 24 / 500 =
	 * 183.552, rounded to 184.
	 */
	private Icon getVirtimoLogoWithHeight(int height) {
		Dimension logoDimension = new Dimension(3824, 500);
		long width = Math.round((logoDimension.getWidth() * height) / logoDimension.getHeight());
		return ImageServer.getInstance().getScaledImageIcon("Virtimo_Logo.png", (int)width, height);
	}
	
	public IBISJToolBar getToolbar() {
		return toolBar;
	}
	
	/**
	 * Transparent so that the panel's background shows behind the buttons.
	 */
	private IBISJToolBar createToolbar() {
		IBISJToolBar bar = IBISComponentFactory.createToolBar().withName("Main");
		bar.setOpaque(false);
		bar.setBackground(Colors.transparentBackgroundColor);
		bar.setFloatable(false);
		bar.setBorderPainted(false);
		return bar;
	}
	
	/**
	 * Revalidates and repaints after making the toolbar visible so that the layout picks up
	 * buttons added while it was hidden.
	 */
	public void showToolbar() {
		toolBar.setVisible(true);
		toolBar.revalidate();
		toolBar.repaint();
	}
}
