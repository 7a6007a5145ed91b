/*
 * Hosts the password manager in a non-modal window: a PasswordManagerPanel in the centre and a
 * single OK button below. openModalDialog creates the instance, keeps it in a static field, shows
 * it and then sets a static open flag. Other code can read that dialog and flag through the static
 * getters. Both OK and closeDialog clear the flag before closing.
 */
package com.velnonex.ibis.configuration.utils.passwordmanager;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class PasswordManagerDialog extends AbstractDialog {

    private PasswordManagerPanel passwordManagerPanel;
    /**
     * Holds the instance made by the latest openModalDialog call; null before the first call and
     * never reset on close.
     */
    private static PasswordManagerDialog passwordManagerDialog = null;

    /**
     * Set true only in openModalDialog after the dialog is shown; cleared by closeDialog and
     * doOkAction.
     */
    private static boolean isPasswordManagerOpen = false;

    public static PasswordManagerDialog getPasswordManagerDialog() {
        return passwordManagerDialog;
    }

    public static void setIsPasswordManagerOpen(boolean value) {
        isPasswordManagerOpen = value;
    }

    public static boolean isIsPasswordManagerOpen() {
        return isPasswordManagerOpen;
    }

    public PasswordManagerDialog(Component parent) {
        super(parent);

        // The panes are added here directly, with the title to the north, the input in the centre
        // and the buttons to the south. With DO_NOTHING_ON_CLOSE, the window's close box does not
        // dispose the dialog by itself.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(titlePanel = createTitlePane(), BorderLayout.NORTH);
        getContentPane().add(inputPane = createInputPane(), BorderLayout.CENTER);
        getContentPane().add(createButtonPane(), BorderLayout.SOUTH);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setDialogTitle(getDialogTitle());
        showTitlePanelIfDescriptionIsSet();
        setPreferredSize(new Dimension(600, 700));
    }

    protected JComponent createButtonPane() {
        List<AbstractButton> buttons = createLeftSideButtons();
        return new DialogButtonsPanel(buttons.toArray(new AbstractButton[buttons.size()]));
    }

    /**
     * Builds only an OK button and stores it in the base class's okAction and okButton fields.
     */
    protected List<AbstractButton> createLeftSideButtons() {
        okAction = new AbstractDialog.OkAction();
        okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
        List<AbstractButton> buttons = new ArrayList<AbstractButton>(2);
        buttons.add(okButton);
        return buttons;
    }

    protected void closeDialog() {
        setIsPasswordManagerOpen(false);
        super.closeDialog();
    }

    protected JComponent createInputPane() {
        JPanel panel = new JPanel(new BorderLayout());
        Border panelBorder = BorderFactory.createEmptyBorder(0, 0, 15, 0);
        panel.setBorder(panelBorder);

        passwordManagerPanel = new PasswordManagerPanel();
        panel.add(passwordManagerPanel, BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected boolean validateDialog() {
        return false;
    }

    @Override
    protected void doOkAction() {
        setIsPasswordManagerOpen(false);
        super.closeDialog();
    }

    public static void openModalDialog(Component component) {
        passwordManagerDialog = new PasswordManagerDialog(component);
        // This 800 by 670 size is applied after the 600 by 700 preferred size set in the
        // constructor.
        passwordManagerDialog.setSize(new Dimension(800, 670));

        passwordManagerDialog.setLocationRelativeToOwner();
        // Non-modal, so setVisible returns immediately and the flag is set while the window is
        // still showing.
        passwordManagerDialog.setModal(false);
        passwordManagerDialog.setVisible(true);
        setIsPasswordManagerOpen(true);
    }

    protected String getDialogDescription() {
        return getLangString("PasswordManager.Panel.Description");
    }

    protected String getDialogTitle() {
        return getLangString("PasswordManager.Panel.Title");
    }

    protected JComponent getFirstFocusComponent() {
        return null;
    }

    public String getComponentName() {
        return "PasswordManager";
    }
}
