/*
 * Builds the TagList for a selection of module tree nodes, looked up through ServerTaglists under
 * the owner name of the first node. A lone selected module tag yields just that tag and its server
 * description. Any other selection merges the owner's server list with the selected nodes' tags
 * through ServerTaglists.addToTagList, passing whether revisions are enabled.
 */
package com.velnonex.ibis.configuration.utils.tags;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.List;

/**
 * Utility class for module tree.
 *  
 */
public class ModuleTagsUtil {

    ModuleTagsUtil() {
        //Empty constructor
    }

    public static TagList getTagList( List<ModuleTreeNode> moduleTreeNodes ) {
        TagList tagList = new TagList();

        // Without a versioning licence, or with a null or empty selection, the fresh empty TagList
        // is returned.
        if ( CurrentUser.hasVersioningLicensed() && null != moduleTreeNodes && !moduleTreeNodes.isEmpty()) {

            if (isModuleTagSelected(moduleTreeNodes)) {
                tagList = new TagList();
                // The cast is covered by isModuleTagSelected, which requires exactly one node that
                // reports ismoduleTag.
                String tagName = ((ModuleTagTreeNode) moduleTreeNodes.get(0)).getTagname();
                tagList.addTagName(tagName);

                TagList serverTagList = ServerTaglists.getInstance()
                        .getTaglist(getModuleNodeTagList(moduleTreeNodes));
                tagList.addTagDescription(tagName, serverTagList.getDescriptionOfTag(tagName));
            }
            else {
                TagList userGroupTagList = ServerTaglists.getInstance().getTaglist(getModuleNodeTagList(moduleTreeNodes));
                TagList selectedModuleNodeTags = ServerTaglists.getInstance().getModuleNodeTagList(moduleTreeNodes);

                // When the server has no list for the owner, the empty TagList is kept.
                if (userGroupTagList != null) {
                    tagList = ServerTaglists.addToTagList(userGroupTagList, selectedModuleNodeTags,
                            ServerConfiguration.isRevisionEnabled());
                }
            }
        }
        return tagList;
    }

    public static boolean isModuleTagSelected(List<ModuleTreeNode> moduleTreeNodes) {
        return (1 == moduleTreeNodes.size()) && moduleTreeNodes.get(0).ismoduleTag();
    }

    private static String getModuleNodeTagList(List<ModuleTreeNode> moduleTreeNodes) {
        if (!moduleTreeNodes.isEmpty()) {
            return moduleTreeNodes.get(0).getOwnerName();
        }
        return "";
    }
}
