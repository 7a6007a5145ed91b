/*
 * Panel that stacks a warning strip above an information strip, each on a full row of a
 * PropertyLayout with 5 pixel spacing; each setter writes to one strip and then invalidates and
 * repaints.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.panels.TopBarInformationPanel;
import com.velnonex.ibis.configuration.ui.panels.TopBarWarningPanel;
import com.velnonex.ibis.utils.StringUtil;

public class ModuleTopBarPanel extends IBISJPanel
{	
	private final TopBarWarningPanel warningContentPanel = new TopBarWarningPanel();  
	private final TopBarInformationPanel informationContentPanel = new TopBarInformationPanel();
	
	public ModuleTopBarPanel()
	{
		super(new PropertyLayout(5,5));
		
		add(warningContentPanel, "FullRow");
		add(informationContentPanel, "FullRow");		
	}

	@Override
	public String getComponentName()
	{
		return "TopBar";
	}
	
	public void setInformation(String text)
	{
		// Text that StringUtil.isNotSet rejects is replaced by an empty string, which clears the
		// strip.
		if (StringUtil.isNotSet(text))
		{
			informationContentPanel.setText("");
		}
		else
		{
			informationContentPanel.setText(text);
		}
		
		// invalidate only marks the layout as stale, so the new size is applied on the next
		// validation pass; repaint redraws the text.
		this.invalidate();
		this.repaint();
	}
	
	public void setWarning(String text)
	{
		if (StringUtil.isNotSet(text))
		{
			warningContentPanel.setText("");
		}
		else
		{
			warningContentPanel.setText(text);
		}
		
		this.invalidate();
		this.repaint();
	}
}
