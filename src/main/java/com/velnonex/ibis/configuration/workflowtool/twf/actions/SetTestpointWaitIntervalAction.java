/*
 * Sets the workspace's EventPointWaitInterval option to the integer given at construction, with
 * the menu label taken from the given language key.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.event.ActionEvent;

public class SetTestpointWaitIntervalAction extends AbstractToolsetAction {

    @SuppressWarnings("unused")
    private static IBISTracer Tracer = IBISTracer.getTracer(SetTestpointWaitIntervalAction.class);

    private int value;

    public SetTestpointWaitIntervalAction(String i18n, int value) {
        super(BasePanel.getLangString(i18n));
        this.value = value;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // A new property is created on each run under the option's name and replaces the stored
        // value; the action event is not read.
        WorkSpace.setProperty(new IntegerProperty(SystemUserOptions.EventPointWaitInterval.getName(), Integer.valueOf(value)));
    }

}
