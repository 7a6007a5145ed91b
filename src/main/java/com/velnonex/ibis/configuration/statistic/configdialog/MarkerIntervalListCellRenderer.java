/*
 * Renders a marker interval list row as a colour swatch on the left and the interval's
 * default-language label on the right. One DefaultListCellRenderer supplies the selection colours
 * and text, and the component itself is returned as the cell.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.utils.charts.MarkerInterval;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List renderer to display interval-style with backgroundcolor and text
 * 
 * 
 */
public class MarkerIntervalListCellRenderer extends JComponent implements
		ListCellRenderer<MarkerInterval> {

	private DefaultListCellRenderer interval;
	private final JLabel preview;
	
	public MarkerIntervalListCellRenderer() {
		super();
		setLayout(new BorderLayout(15, 0));
		interval=new DefaultListCellRenderer();
		// The text gives the swatch a width. Because the foreground matches the background, the
		// letters vanish and a solid colour block is shown.
		preview=new IBISJLabel("rrrrr");
		preview.setOpaque(true);
		add(interval, BorderLayout.CENTER);
		add(preview, BorderLayout.WEST);
	}
	
	@Override
	public Component getListCellRendererComponent(JList list,
			MarkerInterval value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Reuses the default renderer so that selection and focus styling stay standard, then
		// overrides only its text.
		interval=(DefaultListCellRenderer)interval.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if(value!=null) {
			interval.setText(value.getLabel().getDefaultLanguageText());
			preview.setBackground(value.getBackgroundColor());
			preview.setForeground(value.getBackgroundColor());
		}	
		return this;
	}

}
