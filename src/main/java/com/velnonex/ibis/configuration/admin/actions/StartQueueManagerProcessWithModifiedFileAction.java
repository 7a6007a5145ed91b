/*
 * A start-with-file action that differs only in its name, which is passed already translated
 * because the parent uses its argument unchanged.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;

public abstract class StartQueueManagerProcessWithModifiedFileAction extends StartQueueManagerProcessWithFileAction {

    public StartQueueManagerProcessWithModifiedFileAction() {
        super(BasePanel.getLangString("StartProcessWithModifiedFile"));
    }

}
