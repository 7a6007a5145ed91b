/*
 * Builds the TagList for a selection of workflow tree nodes, using the first node's owner name as
 * the key into ServerTaglists. A lone selected workflow tag yields only that tag with its server
 * description. Any other selection combines the owner's list with getWorkflowTaglist for the
 * selected nodes through addToTagList, which also receives the revision setting.
 */
package com.velnonex.ibis.configuration.utils.tags;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.List;

/**
 * Utility class for workflow tree.
 *  
 */
public class WorkflowTagsUtil {

    private WorkflowTagsUtil() {
        //Empty constructor
    }

    public static TagList getTagList( List<WorkflowTreeNode> workflowTreeNodes ) {
        TagList tagList = new TagList();

        // Returns an empty TagList when versioning is not licensed or the selection is null or
        // empty.
        if ( CurrentUser.hasVersioningLicensed() && null != workflowTreeNodes && !workflowTreeNodes.isEmpty()) {

            if (isWorkflowTagSelected(workflowTreeNodes)) {
                tagList = new TagList();
                // isWorkflowTagSelected has checked for exactly one node reporting isWorkflowTag,
                // which the cast relies on.
                String tagName = ((WorkflowTagTreeNode) workflowTreeNodes.get(0)).getTagName();
                tagList.addTagName(tagName);

                TagList serverTagList = ServerTaglists.getInstance().getTaglist(getUserOrUserGroupName(workflowTreeNodes));
                tagList.addTagDescription(tagName, serverTagList.getDescriptionOfTag(tagName));
            }
            else {
                TagList userGroupTagList = ServerTaglists.getInstance().getTaglist(
                        getUserOrUserGroupName(workflowTreeNodes));
                TagList selectedNodeTags = ServerTaglists.getInstance().getWorkflowTaglist(
                        getUserOrUserGroupName(workflowTreeNodes), workflowTreeNodes);

                // A null owner list leaves the empty TagList in place.
                if (userGroupTagList != null) {
                    tagList = ServerTaglists.addToTagList(userGroupTagList, selectedNodeTags,
                            ServerConfiguration.isRevisionEnabled());
                }
            }
        }
        return tagList;
    }

    public static boolean isWorkflowTagSelected(List<WorkflowTreeNode> workflowTreeNodes) {
        return (1 == workflowTreeNodes.size()) && workflowTreeNodes.get(0).isWorkflowTag();
    }

    /**
     * Empty string for a null or empty list; getTagList calls this only after ruling both out.
     */
    private static String getUserOrUserGroupName(List<WorkflowTreeNode> workflowTreeNodes) {
        if (null != workflowTreeNodes && !workflowTreeNodes.isEmpty()) {
            return workflowTreeNodes.get(0).getOwnerName();
        }
        return "";
    }
}
