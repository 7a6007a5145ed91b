/*
 * Builds the settings tab for a message artifact, made of a single group with an "initiating"
 * check box. The pane's setUIFieldsFrom and setUIFieldsTo delegate to that group, which copies the
 * message's initiating flag into the box and back. Unlike the event tabs, the border is set on the
 * pane itself and there is no scroll pane, because the content is one row.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class MessageSettingsPane extends ModuleSpecificPane<BPMNMessage>
{
	/**
	 * This is the only group on the tab, and the pane's from/to methods forward to it.
	 */
	private CommonMessageSettingsComponent commonSettingsComponent;
	
	public MessageSettingsPane()
	{
		setBorder(AbstractDialog.INPUT_PANE_BORDER);
		setLayout( new BorderLayout() );
		
		JPanel contentPanel = new JPanel(new RowLayout());
		contentPanel.add(commonSettingsComponent = new CommonMessageSettingsComponent());
		
		add(contentPanel, BorderLayout.CENTER);
	}
	
	@Override
	public String getTabNameKey()
	{
		return "BPDMessageSettings.TabName";
	}

	@Override
	public void setUIFieldsFrom(BPMNMessage moduleSpecificDataObject)
	{
		commonSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	}

	@Override
	public void setUIFieldsTo(BPMNMessage moduleSpecificDataObject)
	{
		commonSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	}

	private class CommonMessageSettingsComponent extends DialogGroupPanel
	{
		/**
		 * The box is created in the field initializer, before the constructor adds it as the
		 * group's only row.
		 */
		private IBISJCheckBox isInitiatingCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("BPD.CommonMessageSettings.IsInitiating"))
				.withName("Initiating");
		
		public CommonMessageSettingsComponent()
		{
			super( BasePanel.getLangString( "BPD.CommonMessageSettings.Title" ) );
			
			addAsRow(isInitiatingCB);
		}
		
		public void setUIFieldsFrom(BPMNMessage moduleSpecificDataObject)
		{
			isInitiatingCB.setSelected(moduleSpecificDataObject.isInitiating());
		}
		
		public void setUIFieldsTo(BPMNMessage moduleSpecificDataObject)
		{
			// The flag is always overwritten from the box, so every write replaces the message's
			// previous value.
			moduleSpecificDataObject.setInitiating(isInitiatingCB.isSelected());
		}
	}
}
