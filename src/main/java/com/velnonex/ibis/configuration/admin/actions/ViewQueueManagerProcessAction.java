/*
 * Shows details of the selected queue-manager process through the subclass's showDetails. Unlike
 * the other queue-manager actions, it extends AbstractToolsetAction, so it defines no status list
 * or right check.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;

public abstract class ViewQueueManagerProcessAction extends AbstractToolsetAction{

    public ViewQueueManagerProcessAction() {
        super(BasePanel.getLangString("ViewProcess"));
    }

    @Override
    public void perform(ActionEvent event){
        showDetails();
    }

    protected abstract void showDetails();
}
