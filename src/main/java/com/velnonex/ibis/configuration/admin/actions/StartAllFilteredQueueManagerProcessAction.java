/*
 * Asks the user to confirm before starting all filtered processes, then takes the same
 * resume-or-start branch as the parent's perform, which it replaces rather than calls. Its name
 * comes from the language key "StartAllFilteredProcess", which the parent constructor resolves.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract class StartAllFilteredQueueManagerProcessAction extends StartQueueManagerProcessAction{

    private static final IBISTracer Tracer = IBISTracer.getTracer(StartAllFilteredQueueManagerProcessAction.class);

    public StartAllFilteredQueueManagerProcessAction() {
        super("StartAllFilteredProcess");
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.admin.actions.StartQueueManagerProcessAction#perform(
     * java.awt.event.ActionEvent)
     */
    @Override
    public void perform(ActionEvent event){
        Tracer.debug("perform()");
        String message = getLangString("ConfirmationOfStartAll");
        String title = getLangString("StartAllProcess.Question.Title");
        Object []options = {getLangString("Yes"), getLangString("No")};

        // showOptionDialog returns the index of the clicked button, so 0 is the first option; it
        // returns -1 (CLOSED_OPTION) when the dialog is dismissed.
        int option = JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite,
                message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);

        // Only index 0, the "Yes" button, goes on; any other result returns without starting or resuming.
        if(option != 0){
            return;
        }


        // A selection of only suspended rows is resumed; any other selection is started.
        if(isOnlySuspendedRowsSelected()){
            resumeProcess();
        }else {
            startProcess();
        }
    }
}
