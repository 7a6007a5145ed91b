package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public abstract class StartQueueManagerProcessWithFileAction extends AbstractQueueManagerAction{

    /**
     * Creates the action with the default action name.
     */
    public StartQueueManagerProcessWithFileAction() {
        this(BasePanel.getLangString("StartProcessWithFile"));
    }

    /**
     * Creates the action with the given action name.
     * 
     * @param actionName name of this action
     */
    public StartQueueManagerProcessWithFileAction(String actionName) {
        super(actionName);
    }

    @Override
    public void perform(ActionEvent event){
        startProcessWithFile();
    }

    @Override
    protected boolean hasRight() {
        return !isDisplayMonitoringOnly();
    }

    @Override
    protected List<Integer> getPerformStatusList() {

        // Same statuses as the plain start action, except that 7 is left out.
        Integer [] list = {4, 11, 1};
        return Arrays.asList(list);
    }

    protected abstract void startProcessWithFile();


}
