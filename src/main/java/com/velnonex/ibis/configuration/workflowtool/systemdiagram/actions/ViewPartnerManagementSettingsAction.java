/*
 * Shows the partner management settings stored on a system diagram communication cloud in a view
 * dialog. The constructor keeps the draw surface and the cloud. perform reads the cloud's value;
 * only when settings exist for it does it build a settings model and open the dialog, and
 * otherwise it shows an information message.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.ViewPartnerManagementSettingsDialog;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

/**
 * action to show partner management settings for a communication cloud
 * 
 * 
 */
public class ViewPartnerManagementSettingsAction extends AbstractToolsetAction {

	/**
	 * instance of the drawsurface on which the cloud lies the settings are
	 * stored
	 */
	private DrawSurface drawSurface = null;
	/**
	 * partner element of which the partner management settings are shown
	 */
	private CommunicationCloud communicationCloud = null;

	/**
	 * 
	 * @param drawSurface
	 * @param partnerElement
	 */
	public ViewPartnerManagementSettingsAction(DrawSurface drawSurface,
			CommunicationCloud partnerElement) {
		super();
		this.drawSurface = drawSurface;
		this.communicationCloud = partnerElement;
		// The menu label is taken from a language key.
		setName(getLangString("SystemDiagram.partnermanagement.view.menu"));
	}

	public void perform(ActionEvent e) throws VelnonexException {
		// The cloud's value is cast to SystemDiagramDrawElementValue because both the settings
		// check and the settings model take that type.
		SystemDiagramDrawElementValue drawElementValue = (SystemDiagramDrawElementValue) this.communicationCloud
				.getDrawElementValue();

		// Without stored settings, no dialog is built and the user only sees the no-settings
		// message.
		if (PartnerManagementSettings.existSettings(drawElementValue)) {
			PartnerManagementSettings partnerManagementSettings = new PartnerManagementSettings(
					drawElementValue);

			// The dialog receives the draw surface along with the settings model built from the
			// cloud's value.
			ViewPartnerManagementSettingsDialog dialog = new ViewPartnerManagementSettingsDialog(
					drawSurface, partnerManagementSettings);

			// The size is fixed at 850 by 750 pixels before the dialog is placed relative to its
			// owner and shown.
			dialog.setSize(new Dimension(850, 750));
			dialog.setLocationRelativeToOwner();
			dialog.setVisible(true);
		} else {
			IBISMessage.getInstance().showInformation(
					getLangString("SystemDiagram.partnermanagement.noSettings"));
		}
	}

}// end of class ViewPartnerManagementSettingsAction
