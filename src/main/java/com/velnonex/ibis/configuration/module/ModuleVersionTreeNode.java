/*
 * Tree node for one stored version of a module, hung below that module's node. The constructor
 * copies user, group and plugin data from the parent node, while the module data are fetched
 * lazily from ServerModules on the first getModuleData call, using the parent's module name and
 * this node's version. The owner name is taken from the parent, nodes sort by their VersionData,
 * and the label is the version plus a shortened check-in comment.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.tree.TreeNode;

public class ModuleVersionTreeNode extends ModuleTreeNode {

    private static IBISTracer Tracer = IBISTracer.getTracer(ModuleVersionTreeNode.class);

    public ModuleVersionTreeNode(ModuleTreeNode parentModuleTreeNode, VersionData moduleVersionData){
        super(moduleVersionData);
        this.user = parentModuleTreeNode.getUser();
        this.userGroup = parentModuleTreeNode.getUserGroup();
        this.pluginGroup = parentModuleTreeNode.getPluginGroup();
        this.pluginName = parentModuleTreeNode.getPluginName();

        // Cleared so that getModuleData loads the data for this version on its first call, by
        // which time the node must hang under a module node.
        this.moduleData = null;
    }

    @Override
    public boolean isModule(){
        return true;
    }

    @Override
    public ModuleData getModuleData(){
        // The loaded data are cached in moduleData, so the server lookup runs once per node.
        if(moduleData == null){
            // hole das übergeordnete modual des nodes
            ModuleTreeNode parentModuleTreeNode = (ModuleTreeNode)this.getParent();
            ModuleData parentModuleData = parentModuleTreeNode.getModuleData();

            // hole die versions
            VersionData moduleVersionData = getVersionData();

            moduleData = ServerModules.getInstance().getModuleData(parentModuleData.getModuleName(), moduleVersionData.getVersion());
        }

        return this.moduleData;
    }

    public VersionData getVersionData(){
        return (VersionData)getUserObject();
    }

    @Override
    public String getOwnerName() {
        TreeNode parentTreeNode = getParent();
        if (parentTreeNode instanceof ModuleTreeNode) {
            return ((ModuleTreeNode)parentTreeNode).getOwnerName();
        } else {
            return null;
        }
    }

    @Override
    public int compareTo(Object obj){
        if(obj instanceof ModuleVersionTreeNode){
            return getVersionData().compareTo(((ModuleVersionTreeNode)obj).getVersionData());
        }
        // Any other kind of node compares as equal.
        return 0;
    }

    @Override
    public String toString(){
        VersionData moduleVersionData = getVersionData();
        if (moduleVersionData == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(moduleVersionData.getVersion());
        String checkinComment = moduleVersionData.getTranslatedCheckinComment();
        if (StringUtil.isSet(checkinComment)) {
            // Comments longer than 20 characters are cut to their first 20 and end in "...", so
            // version 1.4 shows as "1.4 [first twenty chars...]".
            if (checkinComment.length() > 20) {
                checkinComment = checkinComment.substring(0, 20);
                checkinComment += "...";
            }
            result.append(" [").append(checkinComment).append("]");
        }
        return result.toString();
    }
}
