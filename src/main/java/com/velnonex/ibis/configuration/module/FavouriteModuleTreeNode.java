/*
 * A module tree node that always reports itself as a module and fills in its version children only
 * when first expanded. loadChildren marks the node as loaded, then asks VersioningClient for the
 * module's versions and inserts one version node for each through the tree's ModuleTreeModel. When
 * versioning is licensed, it also adds a tag node under each version for every one of its tags.
 * reloadChildren empties the node so that the next load fetches again, while
 * reloadAlreadyLoadedChildren fetches again at once, but only if children were already loaded.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.LazyTreeNode;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;

import javax.swing.JTree;

/**
 * Favourite module tree node whose version children are loaded lazily.
 *
 */
public class FavouriteModuleTreeNode extends ModuleTreeNode  implements LazyTreeNode {

    /**
     * Log output is tagged with ServerModuleTreeNode's class, not this one.
     */
    private static IBISTracer Tracer = IBISTracer.getTracer(ServerModuleTreeNode.class);
    /**
     * The flag is set before fetching, so repeated loadChildren calls do nothing until a reload
     * clears it.
     */
    private boolean childsAlreadyLoaded = false;

    public FavouriteModuleTreeNode(String user, String userGroup, String pluginGroup,
            String pluginName, ModuleData module) {
        super(user, userGroup, pluginGroup, pluginName, module);
    }

    @Override
	public boolean isModule() {
        return true;
    }

	public boolean isChildrenAlreadyLoaded() {
        return this.childsAlreadyLoaded;
    }

	public void reloadChildren(JTree moduleTree) {
        this.childsAlreadyLoaded = false;
        removeAllChildren();
    }

	public void reloadAlreadyLoadedChildren(JTree moduleTree) {
        if (this.childsAlreadyLoaded) {
            this.childsAlreadyLoaded = false;
            removeAllChildren();
            loadChildren(moduleTree);
        }
    }

    @Override
	public void loadChildren(JTree moduleTree) {
        if (!this.childsAlreadyLoaded) {
            this.childsAlreadyLoaded = true;
            addChildren(moduleTree);
        }
    }

    @Override
	public boolean isLeaf() {
        // Before loading, the node reports that it is not a leaf so it can be expanded; once
        // loaded, a module with no versions becomes a leaf.
        return this.childsAlreadyLoaded ? super.isLeaf() : false;
    }

    @Override
    public int getChildCount() {
        return super.getChildCount();
    }

    private void addChildren(JTree moduleTree) {
        Tracer.debug("addChildren()");
        ArrayList<VersionData> versionsData = VersioningClient.getModuleVersionDatas(this.getModuleData());
        // A null result leaves the node childless yet still marked as loaded.
        if (versionsData != null) {
            // The cast requires the JTree's model to be a ModuleTreeModel.
            ModuleTreeModel treeModel = (ModuleTreeModel) moduleTree.getModel();
            for (VersionData versionData : versionsData) {
                ModuleVersionTreeNode versionTreeNode = new ModuleVersionTreeNode(this, versionData);
                treeModel.insertNodeInto(versionTreeNode, this);
                if (versionData.hasTags() && CurrentUser.hasVersioningLicensed()) {
                    ArrayList<String> tagNames = versionData.getTags();
                    for (String tagName: tagNames) {
                        ModuleTagTreeNode tagTreeNode = new ModuleTagTreeNode(this, tagName);
                        treeModel.insertNodeInto(tagTreeNode, versionTreeNode);
                    }
                }
            }
        }
    }
}
