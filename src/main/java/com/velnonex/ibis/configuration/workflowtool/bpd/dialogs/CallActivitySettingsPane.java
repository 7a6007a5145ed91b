/*
 * Supplies the call-activity tab of the module-specific pane, with one checkbox for using BPD lane
 * settings and an explanatory label. The outer pane builds the layout and passes setUIFieldsFrom
 * and setUIFieldsTo on to a private inner group panel. When loading, the inner panel disables the
 * checkbox and shows the label if the current surface is a non-executable BPD surface.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNCallActivity;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class CallActivitySettingsPane extends ModuleSpecificPane<BPMNCallActivity>{

	private static final long serialVersionUID = 1L;
	private AdditionalCallActivitySettingsComponent  additionalCallActivitySettingsComponent;

	public CallActivitySettingsPane() {
		setBorder(AbstractDialog.INPUT_PANE_BORDER);
		this.setLayout(new BorderLayout());
		additionalCallActivitySettingsComponent = new AdditionalCallActivitySettingsComponent();
		JPanel contentPanel= new JPanel(new RowLayout());
		contentPanel.add(additionalCallActivitySettingsComponent);
		add(contentPanel, BorderLayout.CENTER);
	}


	@Override
	public boolean shouldBeAddedWithScrollPane() {
		return true;
	}


	@Override
	public String getTabNameKey() {
		return "BPDCallActivitySettings.TabName";
	}


	/**
	 * The inner class is non-static so it can read the enclosing pane's draw surface when loading
	 * values.
	 */
	private class AdditionalCallActivitySettingsComponent extends DialogGroupPanel{

		private static final long serialVersionUID = 1L;
		private IBISJCheckBox bpdCallActivityUseLaneCheckBox;
		private IBISJLabel bpdCommentForUseLaneLabel;

		public AdditionalCallActivitySettingsComponent() {
			super(BasePanel.getLangString("BPD.AdditionalTaskSettings.Title"));

			bpdCallActivityUseLaneCheckBox =
				
					IBISComponentFactory.createCheckBox(getLangString("BPD2BPD.Link.Checkbox.CallActivityUseLane"))
						.withName("BPDCallActivityUseLane");

			addAsRow(bpdCallActivityUseLaneCheckBox);

			bpdCommentForUseLaneLabel =
				
					IBISComponentFactory.createLabel(getLangString("BPD2BPD.Link.Label.CommentActivityUseLane"))
					.withName("BPDCommentActivityUseLane");

			addAsRow(bpdCommentForUseLaneLabel);
		}


		public void setUIFieldsFrom(BPMNCallActivity moduleSpecificDataObject) {
			// The stored value is shown first, so a disabled checkbox still displays it, and
			// setUIFieldsTo writes it back unchanged.
			bpdCallActivityUseLaneCheckBox.setSelected(moduleSpecificDataObject.isUseBPDLaneSettings());
			// The branch runs only for a BPDBaseDrawSurface. For any other or missing surface, the
			// checkbox and label keep their current state.
			if(CallActivitySettingsPane.this.getDrawSurface() != null && CallActivitySettingsPane.this.getDrawSurface() instanceof BPDBaseDrawSurface){
				BPDBaseDrawSurface surface = (BPDBaseDrawSurface)CallActivitySettingsPane.this.getDrawSurface();	
				// This code only ever disables the checkbox. On an executable surface it hides the
				// label but never calls setEnabled(true).
				if(!surface.isExecutableBPD()){
					bpdCallActivityUseLaneCheckBox.setEnabled(false);
					bpdCommentForUseLaneLabel.setVisible(true);
				} else {
					bpdCommentForUseLaneLabel.setVisible(false);
				}
			}

		}

		public void setUIFieldsTo(BPMNCallActivity moduleSpecificDataObject) {
			// The selection is written back whether or not the checkbox is enabled.
			moduleSpecificDataObject.setUseBPDLaneSettings(bpdCallActivityUseLaneCheckBox.isSelected());
		}

	}

	@Override
	public void setUIFieldsFrom(BPMNCallActivity moduleSpecificDataObject) {
		additionalCallActivitySettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	}

	@Override
	public void setUIFieldsTo(BPMNCallActivity moduleSpecificDataObject) {
		additionalCallActivitySettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	}

}
