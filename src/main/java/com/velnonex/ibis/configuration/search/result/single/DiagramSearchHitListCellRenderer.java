/*
 * Draws one diagram hit per list row: a 32 by 32 icon cell spanning two rows on the left, the hit
 * id as a bold dark blue line, and the hit text as a smaller line below it. A single instance is
 * reused for every row, and its labels are overwritten on each call.
 */
package com.velnonex.ibis.configuration.search.result.single;

import com.velnonex.ibis.configuration.search.result.data.SearchHitDataSet;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class DiagramSearchHitListCellRenderer extends JPanel implements ListCellRenderer {
	
	private String fComponentName = "DiagramSingleGlobalSearchResultItem";
	
	private IBISJLabel iconLabel;
	
	private IBISJLabel linkLabel;
	
	private IBISJLabel textLabel;
	
	private static final Color[] ROWCOLOR = { new Color(255, 255, 255), new Color(245, 245, 245) };
	
	public DiagramSearchHitListCellRenderer() {
		super();
		
		GridBagConstraints c = new GridBagConstraints();
		this.setLayout(new GridBagLayout());
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		
		this.iconLabel = IBISComponentFactory.createLabel().withName("icon");
		this.iconLabel.setPreferredSize(new Dimension(32, 32));
		this.iconLabel.setMinimumSize(new Dimension(32, 32));
		c.gridheight = 2;
		c.gridx = 0;
		c.weightx = 0;
		this.add(this.iconLabel, c);
		
		this.linkLabel = IBISComponentFactory.createLabel().withName("link");
		this.linkLabel.setForeground(Color.BLUE.darker());
		this.linkLabel.setFont(this.linkLabel.getFont().deriveFont(Font.BOLD));
		c.gridheight = 1;
		c.gridx = 1;
		// Only the text column grows with extra width; the icon column keeps its 32 pixels.
		c.weightx = 1;
		this.add(this.linkLabel, c);
		
		this.textLabel = IBISComponentFactory.createLabel().withName("link");
		// Derived from the bold link font, so the text stays bold at 85% of that size; 12pt gives
		// 10.2pt.
		this.textLabel.setFont(this.linkLabel.getFont().deriveFont(
				new Float(this.linkLabel.getFont().getSize2D() * 0.85).floatValue()));
		c.gridy = 1;
		c.gridx = 1;
		c.weightx = 1;
		this.add(this.textLabel, c);
	}

	
	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Even rows get white and odd rows a light gray, so index 3 uses ROWCOLOR[1].
		this.setBackground(ROWCOLOR[index % 2]);
		if(value instanceof SearchHitDataSet) {
			this.linkLabel.setText(((SearchHitDataSet)value).getId());
			this.textLabel.setText(((SearchHitDataSet)value).getText());
		}
		return this;
	}

}
