/*
 * Base for frames that only present information: validation always passes, no component gets
 * initial focus, and its button pane offers only OK, so pressing OK closes with the canceled flag
 * cleared.
 */
package com.velnonex.ibis.configuration.ui.frame;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;

/**
 * A dialog implementation for simply showing a text, content and a message.
 *
 */
public abstract class AbstractInfoFrame extends AbstractFrame {

    public AbstractInfoFrame(Frame owner) {
        // Non-modal; this superclass constructor takes busy and busy-hidden flags and, unlike the
        // two-argument ones, registers no owner focus listener.
        super(owner, false, false, true);
    }

    /**
     * Creates a dialog applying the given owner
     *
     * @param owner
     */
    public AbstractInfoFrame(Dialog owner) {
        super(owner, true);
    }

    public AbstractInfoFrame(Component parent) {
        this(parent, true);
    }

    public AbstractInfoFrame(Component parent, boolean isModal) {
        super(parent, isModal);
    }

    public AbstractInfoFrame(Frame owner, boolean isModal) {
        super(owner, isModal);
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return null;
    }

    @Override
    protected boolean validateDialog() {
        // Always true, so doOkAction closes at once with canceled set to false.
        return true;
    }

    @Override
    protected JComponent createButtonPane() {
        // Recreates okAction and okButton so getOkButton returns the button placed in this pane.
        okAction = new OkAction();
        okButton = IBISComponentFactory.createButton(okAction).withName(OK_BUTTON_COMPONENT_NAME);
        return new DialogButtonsPanel(okButton);
    }
}
