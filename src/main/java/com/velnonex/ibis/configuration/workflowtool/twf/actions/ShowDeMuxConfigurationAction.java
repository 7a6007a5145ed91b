/*
 * Opens the demultiplexer dialog for the module at the source end of a selected connection line in
 * a technical workflow diagram. perform derives the module's variables in scope, a handler built
 * from the result of its properties' copy(), and all transitions leaving that module. It passes
 * these, together with the selected line, to the dialog. Nothing the dialog returns is written
 * back here.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerViewDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class ShowDeMuxConfigurationAction extends AbstractToolsetAction {

    private static IBISTracer Tracer = IBISTracer.getTracer(ShowDeMuxConfigurationAction.class);

    private DrawPanelTechnicalWorkflowBase drawSurface;

    private ConnectionLine selectedConnectionLine;

    public ShowDeMuxConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
        this.drawSurface = drawSurface;
        this.selectedConnectionLine = connectionLine;
        setName(getLangString("ViewDemux"));
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {

        // With no surface or no line there is nothing to show; the values are logged at info level
        // and the action ends.
        if (this.drawSurface == null || this.selectedConnectionLine == null) {
            Tracer.info("One of the following values is null. drawSurface=" + this.drawSurface + ", selectedConnectionLine="
                + this.selectedConnectionLine);
            return;
        }

        // set demultiplexer that has the selected demultiplexerTransition
        final TechnicalWorkflowModule demux = (TechnicalWorkflowModule) this.selectedConnectionLine.getSource();

        // get demux draw element value
        final TechnicalWorkflowDrawElementValue demuxValue = (TechnicalWorkflowDrawElementValue) demux.getDrawElementValue();

        // Variables are resolved for the current tree node's workflow as seen from the demux
        // module.
        final I_Workflow currentWorkflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
        final CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow,
            this.drawSurface, demux);

        // The dialog receives a new handler instance rather than the one held by the module's
        // value.
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(demuxValue.getProperties().copy());

        // create list of configurable connection lines
        final ArrayList<ModuleTransition> allConfigurableConnectionLines = this.drawSurface.getModuleTransitionsWithSource(demux);

        final DeMultiplexerViewDialog dialog = new DeMultiplexerViewDialog(this.drawSurface, demux, propertyHandler,
            this.selectedConnectionLine, allConfigurableConnectionLines, currentVariableDefinitions);
        dialog.setDialogTitle(getLangString("DeMultiplexerEditorPanelTitle"));
        dialog.setDialogDescription(getLangString("DeMultiplexerEditorPanelInfoViewText"));
        // Dialog size and position are remembered under DeMuxViewBounds.
        dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.DeMuxViewBounds);
        dialog.saveAndShowFrame();
    }
}
