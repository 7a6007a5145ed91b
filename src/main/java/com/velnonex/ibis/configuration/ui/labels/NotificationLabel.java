/*
 * Label showing one status message at a time. Each show method sets the matching icon, text colour
 * and text, then makes the label visible. Information text uses black with its own icon. hideLabel
 * only hides the label and keeps the last icon and text.
 */
package com.velnonex.ibis.configuration.ui.labels;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Color;

import javax.swing.ImageIcon;

public class NotificationLabel extends IBISJLabel {

	//Colors for error and success messages
	private static final Color ERROR_MSG_COLOR = new Color(204, 0, 0);
	/**
	 * The icons are loaded once, through ImageServer, when the class is first initialized, and are
	 * shared by every instance.
	 */
	private static final Color SUCCESS_MSG_COLOR = new Color(70, 140, 0);
	
	//Icons for error, success and information messages
	private static final ImageIcon ICON_ERROR = ImageServer.getInstance().getImageIcon("16x16/colored/message-type_error_16.png");
	private static final ImageIcon ICON_SUCCESS = ImageServer.getInstance().getImageIcon("16x16/colored/message-type_success_16.png");
	private static final ImageIcon ICON_INFORMATION = ImageServer.getInstance().getImageIcon("16x16/colored/message-type_information-bubble_16.png");
	
	public NotificationLabel() {
		super();
	}

	public void showError(String errorMessage) {
		setIcon(ICON_ERROR);
		setForeground(ERROR_MSG_COLOR);
		setText(errorMessage);
		setVisible(true);
	}

	public void showSuccess(String successMessage) {
		setIcon(ICON_SUCCESS);
		setForeground(SUCCESS_MSG_COLOR);
		setText(successMessage);
		setVisible(true);
	}
	
	public void showInformation(String informationMessage) {
		setIcon(ICON_INFORMATION);
		setForeground(Color.black);
		setText(informationMessage);
		setVisible(true);
	}
	
	/**
	 * The text and icon are kept, so calling a show method again replaces them.
	 */
	public void hideLabel() {
		setVisible(false);
	}

	@Override
	public String getComponentName() {
		return "Notification";
	}
}
