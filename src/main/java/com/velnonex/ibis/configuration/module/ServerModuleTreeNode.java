/*
 * A tree node for one server module whose children are loaded lazily: the first loadChildren call
 * asks the versioning client for the module's versions, then adds one version node per entry, with
 * tag nodes under each version. The childsAlreadyLoaded flag makes loading happen at most once
 * until a reload clears it. reloadChildren empties the node and leaves refetching to the next
 * load. reloadAlreadyLoadedChildren refetches at once, but only if the node was already loaded.
 * Until loading, isLeaf reports false so the tree still offers to expand the node.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.LazyTreeNode;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

public class ServerModuleTreeNode extends ModuleTreeNode implements LazyTreeNode {

    private static IBISTracer Tracer = IBISTracer.getTracer(ServerModuleTreeNode.class);
    /**
     * True from the moment loading starts until a reload resets it; it stays true even if the
     * fetch adds nothing.
     */
    private boolean childsAlreadyLoaded = false;

    public ServerModuleTreeNode(String user, String userGroup, String pluginGroup, String pluginName, ModuleData module) {
        super(user, userGroup, pluginGroup, pluginName, module);
    }

    @Override
    public boolean isModule() {
        return true;
    }

    public boolean isChildrenAlreadyLoaded() {
        return childsAlreadyLoaded;
    }

    public void reloadChildren(JTree moduleTree) {
        childsAlreadyLoaded = false;
        // Children are removed before the model is notified, so listeners see the emptied
        // structure.
        removeAllChildren();
        // Only a DefaultTreeModel is told about the change; with any other model the view is not
        // refreshed here.
        if (moduleTree.getModel() instanceof DefaultTreeModel) {
            ((DefaultTreeModel) moduleTree.getModel()).nodeStructureChanged(this);
        }
    }

    public void reloadAlreadyLoadedChildren(JTree moduleTree) {
        // A node that was never expanded is left alone, so it does not fetch versions that nobody
        // asked for.
        if (childsAlreadyLoaded) {
            childsAlreadyLoaded = false;
            removeAllChildren();
            if (moduleTree.getModel() instanceof DefaultTreeModel) {
                ((DefaultTreeModel) moduleTree.getModel()).nodeStructureChanged(this);
            }
            loadChildren(moduleTree);
        }
    }

    @Override
    public void loadChildren(JTree moduleTree) {
        if (!childsAlreadyLoaded) {
            // The flag is set before fetching, so if addChildren throws, the node stays empty
            // until a reload clears the flag.
            childsAlreadyLoaded = true;
            addChildren(moduleTree);
        }
    }

    @Override
    public boolean isLeaf() {
        // Before loading, false keeps the expand handle visible; after loading, a module with no
        // versions becomes a leaf.
        return childsAlreadyLoaded ? super.isLeaf() : false;
    }

    @Override
    public int getChildCount() {
        return super.getChildCount();
    }

    private void addChildren(JTree moduleTree) {
        Tracer.debug("addChildren()");
        ArrayList<VersionData> versionsData = VersioningClient.getModuleVersionDatas(getModuleData());
        // A null result adds no children, yet the node still counts as loaded.
        if (versionsData != null) {
            // The cast requires the tree's model to be a ModuleTreeModel; any other model throws
            // ClassCastException.
            ModuleTreeModel treeModel = (ModuleTreeModel) moduleTree.getModel();
            for (VersionData versionData : versionsData) {
                ModuleVersionTreeNode versionTreeNode = new ModuleVersionTreeNode(this, versionData);
                treeModel.insertNodeInto(versionTreeNode, this);
                // Tag nodes are added only when the version has tags and the current user has
                // versioning licensed.
                if (versionData.hasTags() && CurrentUser.hasVersioningLicensed()) {
                    ArrayList<String> tagNames = versionData.getTags();
                    for (String tagName : tagNames) {
                        ModuleTagTreeNode tagTreeNode = new ModuleTagTreeNode(this, tagName);
                        treeModel.insertNodeInto(tagTreeNode, versionTreeNode);
                    }
                }
            }
        }
    }
}
