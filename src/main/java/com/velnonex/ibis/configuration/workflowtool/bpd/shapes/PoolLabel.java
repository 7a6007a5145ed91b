/*
 * A Swing label for a pool title that resizes itself to its text each time the text is set. Its UI
 * can be switched between a VerticalLabelUI created with false and the label's own default UI. The
 * width is measured from the Graphics when one is available and from FontMetrics alone when it is
 * not.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.VerticalLabelUI;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.plaf.LabelUI;

public class PoolLabel extends JLabel {
	/**
	 * The field named horizontalUI holds a VerticalLabelUI built with false, while verticalUI
	 * keeps the UI the label had at construction.
	 */
	private LabelUI horizontalUI = new VerticalLabelUI(false);
	private LabelUI verticalUI = getUI();
	
	public PoolLabel() {
		setForeground(Color.black);
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.TOP);	
		setFont(FontsCache.getDefaultFont());
	}
	
	public void setHorizontalUI() {
		setUI(horizontalUI);
	}
	 
	public void setVerticalUI() {
		setUI(verticalUI);
	}

	@Override
	public void setText(String labelText) {
		// getGraphics returns null while the label is not displayable, in which case the width
		// falls back to FontMetrics.stringWidth.
		setText(getGraphics(), labelText);
	}
	
	public void setText(Graphics g, String labelText) {
		super.setText(labelText);
		updateLabelSize(g, labelText);
	}
	
	private void updateLabelSize(Graphics g, String labelText) {
		// Unset text shrinks the label to 0x0; set text is measured as a single row.
		if (StringUtil.isSet(labelText)) {
			FontMetrics fm = getFontMetrics(getFont());
			String[] rows = new String[]{labelText};			
			setSize(computeLabelWidth(g, fm, rows), computeLabelHeight(fm, rows));
		}
		else
			setSize(0, 0);
	}
	
	private static int computeLabelWidth(Graphics g, FontMetrics fm, String[] labelTextRows) {
		int width = 0;
		
		// Without Graphics the width is stringWidth plus 2, for example 30 gives 32; with Graphics
		// it is the rounded string bounds width plus 1.
		for (int i = 0, c = labelTextRows.length; i < c; i++) {
			if (g == null)
				width = Math.max(width, 2 + fm.stringWidth(labelTextRows[i]));
			else
				width = Math.max(width, 1 + (int)Math.round(fm.getStringBounds(labelTextRows[i], g).getWidth()));
		}
		
		return width;
	}
	
	private static int computeLabelHeight(FontMetrics fm, String[] labelTextRows) {
		// One row gives exactly the font's line height.
		return fm.getHeight() * labelTextRows.length;
	}
}
