/*
 * Toolset action that opens the instant messaging dialog through a static call, labelled with the
 * localized "InstantMessaging" text and a fixed icon.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Action that opens the instant messages dialog
 */
public class ShowInstantMessagesAction extends AbstractToolsetAction {

    /**
     * Built once when the class loads, as a 16 by 16 image from the shared image server, so every
     * instance reuses the same icon.
     */
    private final static ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString((char) 0xf27a), 16, 16);

    public ShowInstantMessagesAction() {
        super(BasePanel.getLangString("InstantMessaging"), ICON);
    }

    @Override
    public void perform(ActionEvent e) {
        InstantMessagingDialog.open();
    }
}
