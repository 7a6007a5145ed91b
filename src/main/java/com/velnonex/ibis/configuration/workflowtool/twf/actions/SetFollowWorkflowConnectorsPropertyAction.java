/*
 * Stores a fixed string under the FollowWorkflowConnectors workspace option. Each instance carries
 * its own label key and value, so several instances can serve as alternative choices for that one
 * option.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class SetFollowWorkflowConnectorsPropertyAction extends AbstractToolsetAction {

    @SuppressWarnings("unused")
    private static IBISTracer Tracer = IBISTracer.getTracer(SetFollowWorkflowConnectorsPropertyAction.class);

    private String property;

    public SetFollowWorkflowConnectorsPropertyAction(String i18nLabel, String property) {
        this.property = property;
        setName(getLangString(i18nLabel));
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {

        // Overwrites any earlier value of the option; the action event itself is not read.
        WorkSpace.setStringProperty(WorkbenchDiagramDesignerOptions.FollowWorkflowConnectors, property);
    }
}
