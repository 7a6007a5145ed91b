/*
 * Asks whether to stop the selected process at once or after waiting, and forwards that choice to
 * suspendProcess as a boolean. Its perform statuses are 3 and 5. hasRight refuses when the display
 * is monitoring-only.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public abstract class StopQueueManagerProcessAction extends AbstractQueueManagerAction {
    
    public StopQueueManagerProcessAction() {
        super(BasePanel.getLangString("StopProcessMenu"));
    }
    
    @Override
    public void perform(ActionEvent event){
        
        Object []options = {
                getLangString("StopProcess.Question.Option.StopNow"), 
                getLangString("StopProcess.Question.Option.Wait"),
                getLangString("StopProcess.Question.Option.Cancel")};

        // Returns the chosen button index: 0 for stop now, 1 for wait, 2 for cancel, or -1 when
        // the dialog is closed without a choice.
        int option = JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite,
                getLangString("StopProcess.Question.Text"), getLangString("StopProcess.Question.Title"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);


        // Cancel and a closed dialog match neither branch, so suspendProcess is not called.
        if(option == 0){ // Stop now
            suspendProcess(true);
        }else if(option == 1){ // Wait before stopping
            suspendProcess(false);
        }
    }

    @Override
    protected boolean hasRight() {
        if(isDisplayMonitoringOnly()){
            return false;
        }
        return true;
    }

    @Override
    protected List<Integer> getPerformStatusList() {
        
        Integer [] list = {3, 5};
        return Arrays.asList(list);
    }
    
    
    protected abstract void suspendProcess(boolean stopNow);
}
