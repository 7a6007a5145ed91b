/*
 * Context-menu action that saves one styleable element's current style as the server-wide default
 * for its style identifier. It runs only after the user's right is checked and the user confirms.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class SaveStyleAsServerDefaultAction extends AbstractToolsetAction {

	private DrawSurface drawSurface;
	private StyleableDrawElement drawElement;
	
	public SaveStyleAsServerDefaultAction(DrawSurface drawSurface, StyleableDrawElement drawElement) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.setName(getLangString("StyleableDrawElement.menu.format.SaveStyleAsServerDefault"));
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Users without this right get only an information message. No question is shown and
		// nothing is saved.
		if (CurrentUser.hasUseRight("save_format_as_standard_on_server")){
			int result = IBISMessage.getInstance().showQuestion(drawSurface,
					getLangString("StyleableDrawElement.SaveStyleAsServerDefault.question"));
			// Any answer other than yes leaves the server defaults unchanged.
			if (result == JOptionPane.YES_OPTION){
				StyleableDrawElementUtil.saveAsServerDefaults(drawElement);
			}
		}else{
			IBISMessage.getInstance().showInformation(getLangString("save_format_as_standard_on_server.NoRights"));
		}
	}
}//SaveStyleAsServerDefaultAction
