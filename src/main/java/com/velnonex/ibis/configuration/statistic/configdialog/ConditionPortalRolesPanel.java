package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.workflowtool.dialogs.PortalProcessRolesPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ConditionElement;

import java.util.ArrayList;
import java.util.List;

public class ConditionPortalRolesPanel extends PortalProcessRolesPanel{
    static IBISTracer Tracer = IBISTracer.getTracer(ConditionPortalRolesPanel.class);

    private ConditionElement conditionElement;


    /**
     * Constructor for the panel
     * @param portalRoles
     * @param element
     */
    public ConditionPortalRolesPanel(List<String> portalRoles , ConditionElement element) {
        super(portalRoles);
        Tracer.log("PortalProcessRolesConfigPanel: ");
        // Any failure while initialising is only traced; the panel then shows no preselected
        // roles.
        try {
            this.conditionElement = element;
            init();
            initFields();
        } catch (Exception ex) {
            Tracer.log(ex);
        }
    }

    public boolean validateData() {
        return true;
    }

    /**
     * Initialize the elements (Already done)
     */
    private void init(){

    }

    /**
     * Set the roles of the condition as selected
     */
    private void initFields(){
        // Marks the condition's current roles as selected; needs a non-null element.
        setSelectedPortalProcessRoles(conditionElement.getPortalRoles());
    }

    /**
     * If user select OK the roles are stored in the ConditionElement
     * @param elem
     */
    public void storeConfig(ConditionElement elem){
        Tracer.log("storeConfig()");
        // The current selection is written to elem, replacing its roles; an empty selection gives
        // an empty list.
        ArrayList<String> roles = getSelectedPortalProcessRoles();
        for (String role : roles) {
            Tracer.log("Role:" + role);
        }
        elem.setPortalRoles(roles);
    }

}
