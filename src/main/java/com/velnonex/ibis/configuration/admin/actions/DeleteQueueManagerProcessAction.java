/*
 * Deletes one queue manager process, first asking how to handle a running one: delete now, wait,
 * or cancel. Subclasses supply the status lookup, the plain deletion and the stop-then-delete
 * step. Users limited to monitoring display cannot use the action.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract class DeleteQueueManagerProcessAction extends AbstractQueueManagerAction {

	public DeleteQueueManagerProcessAction(String deleteAction) {
		// deleteAction is a language key, so the label is localized.
		super(BasePanel.getLangString(deleteAction));
	}
	
	@Override
	public void perform(ActionEvent event) {
		int status = getProcessStatus();
		// status 3: process is running
		if (status == 3) {
	    	stopAndDeleteProcessWithNowOrWaitQuestion();
		} else {
	    	deleteProcess();
		}
	}

	
    private void stopAndDeleteProcessWithNowOrWaitQuestion() {
        String message = getLangString("DeleteProcess.Question.Text");
        String title = getLangString("DeleteProcess.Question.Title");
        Object[] options = {getLangString("DeleteProcess.Question.Option.DeleteNow"),
        		getLangString("DeleteProcess.Question.Option.Wait"),
        		getLangString("DeleteProcess.Question.Option.Cancel")};
        int n = JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite, message, title,
        	    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
        	    null, options, options[0]);
        // The answer is an index into options: 0 (YES_OPTION) is Delete now and passes true, and 1
        // (NO_OPTION) is Wait and passes false. Cancel (2) or closing the dialog (-1) does
        // nothing.
        if(n == JOptionPane.YES_OPTION) {
        	stopAndDeleteProcess(true);
        } else if(n == JOptionPane.NO_OPTION) {
        	stopAndDeleteProcess(false);
        }
    }
	
	protected abstract void deleteProcess();

	protected abstract void stopAndDeleteProcess(boolean goAheadAndKillTheProcess);

	protected abstract int getProcessStatus();

	@Override
	protected boolean hasRight() {
		return !isDisplayMonitoringOnly();
	}
	
}
