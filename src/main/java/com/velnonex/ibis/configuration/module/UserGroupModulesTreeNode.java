/*
 * Grouping node, not itself a module, that collects the modules of one user group; it shows a
 * localized prefix plus the group name and persists its tree path as a prefixed group key.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.ui.PersistablePathEnabledTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class UserGroupModulesTreeNode extends ModuleTreeNode implements PersistablePathEnabledTreeNode {

    public UserGroupModulesTreeNode(String userGroup) {
        super("", userGroup, "", "", null);
    }

    @Override
    public boolean isModule() {
        return false;
    }

    @Override
    public String getPersistablePathValue() {
        // The prefix keeps group keys apart from user keys, e.g. group "sales" gives
        // "UGMTN:sales".
        return "UGMTN:" + this.userGroup;
    }

    @Override
    public String toString() {
        return BasePanel.getLangString("ModuleFromGroup") + this.userGroup;
    }
}
