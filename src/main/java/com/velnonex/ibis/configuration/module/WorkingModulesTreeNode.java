/*
 * Non-module folder node for one user's working directory; it keeps its localized label in the
 * plugin group field and shows that field as its text.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class WorkingModulesTreeNode extends ModuleTreeNode {

    public WorkingModulesTreeNode(String userName) {
        super(userName, "", BasePanel.getLangString("WorkingDirectory"), "", null);
    }

    @Override
    public boolean isModule() {
        return false;
    }

    @Override
    public String toString() {
        return pluginGroup;
    }
}
