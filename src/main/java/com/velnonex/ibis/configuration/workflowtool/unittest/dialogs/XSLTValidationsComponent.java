/*
 * Manages a list of XSLT validation rows for a unit-test breakpoint, converting between
 * UnitTestBreakPointXSLTValidation models and XSLTValidationComponent rows in the conditions
 * panel. setXSLTValidations rebuilds the rows from models, and getXSLTValidations reads them back
 * into new models in panel order. Each new row starts with fInitialXSLTScript and gets a delete
 * listener that removes that row. Every child of the conditions panel is cast to
 * XSLTValidationComponent, so only rows made by createConditionComponent may be placed there.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointXSLTValidation;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

public class XSLTValidationsComponent extends SchemaValidationsComponent {

    /**
     * Returned by getEventName to name the modification event raised by this list.
     */
    public static final String EVENT_XSLT_MODIFICATION = "XSLTValidationModification";

    /**
     * Starting script for rows created later; changing it does not touch existing rows.
     */
    private String fInitialXSLTScript = "";

    public XSLTValidationsComponent(DrawPanelTechnicalWorkflowBase aDrawSurface, DrawElement aDrawElement,
            VariableDefinitions variableDefinitions) {
        super(aDrawSurface, aDrawElement, variableDefinitions);
    }

    private void addConditionComponent(UnitTestBreakPointXSLTValidation xsltValidation) {
        final XSLTValidationComponent comp;
        comp = (XSLTValidationComponent) createConditionComponent();
        // Flags are copied only when true, so a false flag leaves the new row's own defaults in
        // place.
        if (xsltValidation.getUseDataStream()) {
            comp.setUseDataStream(xsltValidation.getUseDataStream());
            comp.setXPath(xsltValidation.getXPath());
        }
        if (xsltValidation.getUseVariable()) {
            comp.setUseVariable(xsltValidation.getUseVariable());
            comp.setVariableName(xsltValidation.getVariableName());
        }
        // The stored script always replaces the initial script the row was built with, even when
        // it is empty.
        comp.setXSLTScript(xsltValidation.getXsltScript());
        // Calls the overload that takes a component, which puts the built row into the panel.
        addConditionComponent(comp);
    }

    @Override
    protected String getEventName() {
        return EVENT_XSLT_MODIFICATION;
    }

    @Override
    public SchemaValidationComponent createConditionComponent() {
        final XSLTValidationComponent comp;
        comp = new XSLTValidationComponent(getDrawSurface(), getDrawElement(), fInitialXSLTScript, getVariableDefinitions());
        // Each row's delete button is bound to that row alone through the captured final
        // reference.
        comp.getDeleteConditionButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeConditionComponent(comp);
            }
        });
        return comp;
    }

    @Override
    protected void removeConditionComponent(SchemaValidationComponent cond) {
        super.removeConditionComponent(cond);
        // Layout is refreshed after removal so the panel shrinks instead of leaving a gap where
        // the row was.
        invalidate();
        revalidate();
        repaint();
    }

    public List<UnitTestBreakPointXSLTValidation> getXSLTValidations() {
        List<UnitTestBreakPointXSLTValidation> xsltScriptList = new Vector<>();

        JPanel panel = getConditionComponentsPanel();
        XSLTValidationComponent comp;
        // Reads rows in panel order, so the returned list matches what the user sees from top to
        // bottom.
        for (int x = 0; x < getConditionComponentsPanel().getComponentCount(); x++) {
            comp = (XSLTValidationComponent) panel.getComponent(x);
            UnitTestBreakPointXSLTValidation validation = new UnitTestBreakPointXSLTValidation();
            // Same rule in the other direction: a false flag leaves the new model's default
            // untouched.
            if (comp.getUseDataStream()) {
                validation.setUseDataStream(comp.getUseDataStream());
                validation.setXPath(comp.getXPath());
            }
            if (comp.getUseVariable()) {
                validation.setUseVariable(comp.getUseVariable());
                validation.setVariableName(comp.getVariableName());
            }
            validation.setXSLTScript(comp.getXSLTScript());
            xsltScriptList.add(validation);
        }
        return xsltScriptList;
    }

    public void setXSLTScript(String initialXSLTScript) {
        fInitialXSLTScript = initialXSLTScript;
    }

    public void setXSLTValidations(List<UnitTestBreakPointXSLTValidation> xsltValidations) {
        // A null or empty list returns early and keeps the current rows, so passing an empty list
        // does not clear the panel.
        if (xsltValidations == null || xsltValidations.isEmpty()) {
            return;
        }
        // Existing rows are removed first, so models are not added on top of them.
        clearComponents();

        for (UnitTestBreakPointXSLTValidation xsltValidation : xsltValidations) {
            addConditionComponent(xsltValidation);
        }
    }

    @Override
    public boolean validateComponent() {
        XSLTValidationComponent comp;
        JPanel panel = getConditionComponentsPanel();
        // Stops at the first invalid row, which has already shown its own error and taken focus;
        // an empty panel counts as valid.
        for (int x = 0; x < panel.getComponentCount(); x++) {
            comp = (XSLTValidationComponent) panel.getComponent(x);
            if (!comp.validateComponent()) {
                return false;
            }
        }

        return true;
    }
}
