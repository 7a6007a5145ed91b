/*
 * Asks how to stop all filtered processes and passes the answer to the subclass's suspendProcess:
 * true means stop now, false means wait. It mirrors the single-process stop action but shows the
 * StopAllProcess question text and its own action name.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public abstract class StopAllFilteredQueueManagerProcessAction extends AbstractQueueManagerAction{
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(StopAllFilteredQueueManagerProcessAction.class);

    public StopAllFilteredQueueManagerProcessAction() {
        super(BasePanel.getLangString("StopAllFilteredProcess"));
    }
    
    @Override
    public void perform(ActionEvent event){
        Tracer.debug("perform()");
        Object []options = {
                getLangString("StopProcess.Question.Option.StopNow"), 
                getLangString("StopProcess.Question.Option.Wait"),
                getLangString("StopProcess.Question.Option.Cancel")};

        // DEFAULT_OPTION with a custom options array shows the three given buttons. The return
        // value is the clicked index, or -1 if the dialog is closed.
        int option = JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite,
                getLangString("StopAllProcess.Question.Text"), getLangString("StopProcess.Question.Title"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);


        // Only 0 and 1 act; Cancel (2) and a closed dialog (-1) fall through, and nothing is
        // suspended.
        if(option == 0){ // Stop now
            suspendProcess(true);
        }else if(option == 1){ // Wait before stopping
            suspendProcess(false);
        }
    }

    @Override
    protected boolean hasRight() {
        return !isDisplayMonitoringOnly();
    }

    @Override
    protected List<Integer> getPerformStatusList() {

        Integer [] list = {3, 5};
        return Arrays.asList(list);
    }
    
    
    protected abstract void suspendProcess(boolean stopNow);
}
