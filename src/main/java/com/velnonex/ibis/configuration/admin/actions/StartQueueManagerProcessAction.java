/*
 * Base action for starting a queue-manager process. perform resumes when only suspended rows are
 * selected and starts otherwise, and subclasses provide both operations and the selection check.
 * hasRight is false when the display is monitoring-only.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public abstract class StartQueueManagerProcessAction extends AbstractQueueManagerAction{

    private static final IBISTracer Tracer = IBISTracer.getTracer(StartQueueManagerProcessAction.class);

    public StartQueueManagerProcessAction() {
        super(BasePanel.getLangString("StartProcessMenu"));
    }

    /**
     * Takes a language key, not display text, and resolves it here before passing it to the
     * parent.
     */
    public StartQueueManagerProcessAction(String keyString) {
        super(BasePanel.getLangString(keyString));
    }

    @Override
    public void perform(ActionEvent event){
        if(isOnlySuspendedRowsSelected()){
            resumeProcess();
        }else {
            startProcess();
        }
    }

    @Override
    protected List<Integer> getPerformStatusList() {

        Integer [] list = {4, 11, 1, 7};
        return Arrays.asList(list);
    }

    @Override
    protected boolean hasRight() {
        return !isDisplayMonitoringOnly();
    }


    protected abstract void startProcess();

    protected abstract boolean isOnlySuspendedRowsSelected();


    protected abstract void resumeProcess();

}
