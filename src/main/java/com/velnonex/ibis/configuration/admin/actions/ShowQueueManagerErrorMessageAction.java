/*
 * Fetches the stored system log error message for one queue-manager entry from the server through
 * the blocking client, passing the current user's name, a composite key and the fixed property
 * name "systemLogErrorMessage". Subclasses supply the five key parts, but the key layout is fixed
 * here.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowErrorMessageAction;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Arrays;
import java.util.List;

public abstract class ShowQueueManagerErrorMessageAction extends ShowErrorMessageAction{

    @Override
    public String getErrorMessage() throws VelnonexException {
        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        return client.getObject(CurrentUser.getName(), getObjectName(), "systemLogErrorMessage");
    }


    private String getObjectName(){
        
        StringBuilder objectKey = new StringBuilder();
        // Layout is id@@@module@@@size@@@name@@@###file, so id "W", module "M", size "10", name
        // "N" and file "a.txt" give "W@@@M@@@10@@@N@@@###a.txt"; a null part is appended as the
        // text "null".
        objectKey.append(getWorkflowId()).append("@@@");
        objectKey.append(getModuleName()).append("@@@");
        objectKey.append(getFileSize()).append("@@@");
        objectKey.append(getWorkflowName()).append("@@@");
        objectKey.append("###");
        objectKey.append(getFileName());
        
        return objectKey.toString();
        
    }

    protected abstract String getWorkflowId();

    protected abstract String getModuleName();

    protected abstract String getFileSize();

    protected abstract String getFileName();

    protected abstract String getWorkflowName();


    /**
     * Statuses 4 and 11 are the ones the view-file action maps to error and retry data.
     */
    protected List<Integer> getPerformStatusList() {
        Integer [] list = {4, 11};
        return Arrays.asList(list);
    }

}
