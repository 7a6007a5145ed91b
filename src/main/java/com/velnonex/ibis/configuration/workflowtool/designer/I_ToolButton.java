/*
 * Declares the display options of a tool button: icon and label visibility, label alignment and
 * size, tooltip, and foreground color.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Color;

public interface I_ToolButton {
	public void showIcon(boolean show);

	public void showLabel(boolean show);

	public void setLabelAlignment(String alignment);
	
	public void setLabelSize(float s);

	public void showToolTip(boolean show);

	public void setForeground(Color fg);

}
