/*
 * Grouping node, not itself a module, that collects one user's modules; it shows a localized
 * prefix plus the user name and persists its path as a prefixed user key.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.ui.PersistablePathEnabledTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class UserModulesTreeNode extends ModuleTreeNode implements PersistablePathEnabledTreeNode {

    public UserModulesTreeNode(String user) {
        super(user, "", "", "", null);
    }

    @Override
    public boolean isModule() {
        return false;
    }

    @Override
    public String getPersistablePathValue() {
        // The key for user "sales" is "UMTN:sales", which cannot clash with the group key
        // "UGMTN:sales".
        return "UMTN:" + this.user;
    }

    @Override
    public String toString() {
        return BasePanel.getLangString("ModuleFromUser") + this.user;
    }
}
