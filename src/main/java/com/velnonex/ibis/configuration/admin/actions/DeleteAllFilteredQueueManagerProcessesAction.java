/*
 * Deletes all queue manager processes after a Yes/No confirmation. The deletion itself is left to
 * subclasses through deleteAll, and users limited to monitoring display cannot use the action.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public abstract class DeleteAllFilteredQueueManagerProcessesAction extends AbstractQueueManagerAction {

	public DeleteAllFilteredQueueManagerProcessesAction() {
	    super(BasePanel.getLangString("DeleteAllMenu") + "...");
	}
	
	@Override
	public void perform(ActionEvent event) {
        String message = getLangString("ConfirmationOfDeletingAll");
        String title = getLangString("DeleteProcess.Question.Title");
        Object[] options = {getLangString("Yes"), getLangString("No")};
        int n = JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite, message, title,
        	    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        	    null, options, options[0]);
        // Index 0 is the Yes option; No (1) or closing the dialog (-1) deletes nothing.
        if (n==0) {
        	deleteAll();
        }
	}

    /**
     * 
     * @return perform status list
     */
    @Override
    protected List<Integer> getPerformStatusList() {
    	// A fixed list of eight status codes in this order; Arrays.asList returns a fixed-size
    	// list backed by the array, so callers cannot add or remove entries.
    	Integer[] list = {1, 5, 11, 4, 7, 3, 2, 0};
    	return Arrays.asList(list);
    }
	
    protected abstract void deleteAll();

	@Override
	protected boolean hasRight() {
		return !isDisplayMonitoringOnly();
	}
}
