/*
 * A dialog for choosing which portal process roles a ConditionElement applies to. createInputPane
 * fetches all portal process roles and builds the role panel with the condition's current roles
 * selected. When the dialog is confirmed, the caller copies the selection back with storeConfig.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ConditionElement;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Dialog for configuring the portal roles of a condition
 *
 */
public class ConditionConfigDialog extends AbstractDialog{
    private static final IBISTracer TRACER = IBISTracer.getTracer(ConditionConfigDialog.class);

    /** The input pane */
    private ConditionPortalRolesPanel myPanel;

    private ConditionElement conditionElement;

    /**
     * createInputPane reads conditionElement, so it is assigned before buildDialog.
     */
    public ConditionConfigDialog(Frame owner , ConditionElement elem) {
        super(owner);
        this.conditionElement = elem;
        buildDialog();
    }

    /**
     * Needs createInputPane to have built myPanel; it writes the panel's current selection into
     * the given element, which may differ from the one shown.
     */
    public void storeConfig(ConditionElement elem){
        myPanel.storeConfig(elem);
    }

    @Override
    protected String getDialogTitle() {
        return BasePanel.getLangString("ChartDlgConditionConfigDialogTitle");
    }

    @Override
    protected String getDialogDescription() {
        return "";
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return myPanel;
    }

    @Override
    protected boolean validateDialog() {
        return myPanel.validateData();
    }

    @Override
    protected JComponent createInputPane() {
        // If the role lookup fails, the error is logged and the panel is built with this empty
        // list, so no roles can be chosen.
        List<String> portalRoles = new ArrayList<String>();
        try {
            portalRoles = PortalUtil.getPortalProcessRoles();
        } catch (VelnonexException ex) {
            TRACER.log(ex);
        }
        myPanel = new ConditionPortalRolesPanel(portalRoles , conditionElement);
        return myPanel;
    }

    @Override
    public String getComponentName() {
        return "ConditionPortalRolesDialog";
    }


}
