/*
 * Shows a module's scheduler settings read-only in the module editor wizard. perform looks up a
 * ModulePropertyHandler for the module's data through ServerModules. It builds a VIEW-mode wizard
 * whose only panel is a SchedulerPanel and opens it as a frame. If no handler is found, nothing is
 * shown.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.SchedulerPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ShowModuleSchedulerAction extends AbstractToolsetAction{
    private static final IBISTracer Tracer = IBISTracer.getTracer(ShowModuleSchedulerAction.class);
    private final TechnicalWorkflowModule technicalWorkflowModule;

    public ShowModuleSchedulerAction(final TechnicalWorkflowModule pTechnicalWorkflowModule) {
        super(BasePanel.getLangString("ShowSchedulerProperties"));
        // The module is fixed when the action is created, and perform always works on it.
        technicalWorkflowModule = pTechnicalWorkflowModule;
    }

    @Override
    public void perform(final ActionEvent pEvent) throws VelnonexException {
        Tracer.debug("Performing Show Module Scheduler Action for event : " + pEvent);

        // The cast requires the module's draw value to be a TechnicalWorkflowDrawElementValue,
        // otherwise perform throws ClassCastException.
        final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) this.technicalWorkflowModule.getDrawElementValue();

        final ModuleData moduleData = drawElementValue.getModuleData();
        final ModulePropertyHandler modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(moduleData);

        // A missing handler ends the action silently, with only the debug trace above.
        if (null != modulePropertyHandler) {
            final ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(modulePropertyHandler, WizardMode.VIEW);
            moduleEditorWizard.setShowWizardTitlePanel(true);
            moduleEditorWizard.addPanel(
                    "SchedulerPanel",
                    new SchedulerPanel());
            
            // The position is set to the first panel before showing, so the wizard opens on the
            // scheduler panel it just added.
            moduleEditorWizard.setFirst();
            moduleEditorWizard.showAsFrame(getLangString("EditScheduler"), true);
        }
    }
}
