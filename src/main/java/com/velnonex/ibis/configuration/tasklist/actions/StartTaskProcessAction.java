/*
 * Runs the current form or web application task, bound to F5. perform transforms either in the
 * XulCreator or in the XSLT mapper panel, depending on which one the subclass reports as selected.
 * Subclasses also supply the task model that decides whether the action is usable.
 */
package com.velnonex.ibis.configuration.tasklist.actions;

import com.velnonex.ibis.configuration.form.XulCreator;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanel;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class StartTaskProcessAction extends AbstractToolsetAction {

    private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf04b'), 16, 16);

    private final XulCreator xulCreator;
    private final XsltMapperPanel xsltMapperPanel;

    protected StartTaskProcessAction(XulCreator xulCreator, XsltMapperPanel xsltMapperPanel) {
        super(BasePanel.getLangString("XsltRun"), ICON);
        // F5 with no modifier keys triggers the action.
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        this.xulCreator = xulCreator;
        this.xsltMapperPanel = xsltMapperPanel;
    }

    @Override
    public boolean canUseAction() {
        // Both the base condition and the task kind must allow it, so other kinds of task leave
        // the action unusable.
        return super.canUseAction() && isFormTask();
    }

    private boolean isFormTask() {
        TaskGeneratorModel model = getTaskGeneratorModel();
        return model.isFormTask() || model.isWebAppTask();
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        if (isXulCreatorSelected()) {
            // Passes true and the top parent frame of the XulCreator. The preview action calls the
            // same method with false.
            xulCreator.transform(true, ComponentUtils.getTopParentFrame(xulCreator));
        } else {
            xsltMapperPanel.transformUI();
        }
    }

    protected abstract boolean isXulCreatorSelected();

    protected abstract TaskGeneratorModel getTaskGeneratorModel();
}
