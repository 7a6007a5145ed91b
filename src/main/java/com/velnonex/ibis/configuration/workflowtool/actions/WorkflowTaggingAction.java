/*
 * Tags the nodes selected in the server workflow tree on the versioning server. Each selected node
 * becomes one string whose fields are joined by "###", and the nodes are joined by "@@@".
 * VersioningClient.createTag receives this string with a tagging type chosen from the node kind
 * and a kind of tagging ("VERSION", "HEAD" or "DATE_<millis>"). createDialog picks a plain
 * TaggingDialog for a single workflow version and a HEAD-or-date dialog otherwise. Both dialogs
 * build the shared ckbKeepExistingModuleTagsUntouched checkbox, show it when the entered tag
 * already exists and technical workflows are involved, and add owner and diagram data to the
 * tag-name generator document. A dialog must have created the checkbox before tagging or name
 * checks run, because those steps read it.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.TaggingDialog;
import com.velnonex.ibis.configuration.versioning.TaggingWithHEADOrDateDialog;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.UserGroupWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.dom4j.Document;
import org.dom4j.Element;

public class WorkflowTaggingAction extends AbstractTaggingWithHEADOrDateAction{
    
    private final ServerWorkflowTree workflowTree;
    /**
     * Assigned in either dialog's createTagPanel and null until then. Each new dialog replaces it,
     * and its value only counts while it is visible.
     */
    private IBISJCheckBox ckbKeepExistingModuleTagsUntouched;

    public WorkflowTaggingAction (ServerWorkflowTree workflowTree) {
        
        this.workflowTree = workflowTree;
    }
    
    
    private ServerWorkflowTree getWorkflowTree () {
        return workflowTree;
    }
    
    
    @Override
    public boolean canPerform () {
    	// Holds the toString of each non-group parent already seen, so that two selected nodes
    	// under the same parent are rejected.
    	final Set<String> workflowVersionFromDifferentDiagram = new HashSet<>();
        // An empty selection disables tagging.
        if ( super.canPerform() && getWorkflowTree().getSelectedNodeCount() > 0) {
            final List<WorkflowTreeNode> selectedNodes = getWorkflowTree().getSelectedNodes ();
            
            for ( WorkflowTreeNode selectedNode : selectedNodes ) {
                // One null node, one node without management rights or one tag node disables the
                // whole action.
                if ( canNotSetTag (selectedNode) ) {
                    return false;
                }
                
                if (!(selectedNode instanceof WorkflowGroupTreeNode)) {
                	final TreeNode selectedNodeParent = selectedNode.getParent();
                	// Nodes without a parent, and nodes directly under a group node, skip the
                	// duplicate check; for example, a second node whose parent prints as "Order"
                	// returns false.
                	if (null != selectedNodeParent && !(selectedNodeParent instanceof WorkflowGroupTreeNode)) {
                		if (!workflowVersionFromDifferentDiagram.contains(selectedNodeParent.toString())) {
                			workflowVersionFromDifferentDiagram.add(selectedNodeParent.toString());         	
                		} else {
                			return false;
                		}	
                	}	
                }
            }
            
            // This is reached only after the structural checks pass; the "tag_create" right is
            // then checked against all selected nodes.
            return CurrentUser.hasVersioningUseRight ("tag_create", selectedNodes);
        } else {
            return false;
        }
    }
    
    
    private boolean canNotSetTag (WorkflowTreeNode node) {
        if(node == null) {
            return true;
        }
        // True when the user lacks management rights for the node or the node is itself a tag,
        // since a tag cannot be tagged again.
        return ! BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node) || node instanceof WorkflowTagTreeNode;
    }

    @Override
    public void doTagResourceDate (final String tagName, final Date taggingDate) throws VelnonexException {
        // The date is encoded as epoch milliseconds; for example, a date 1000 ms after the epoch
        // gives "DATE_1000".
        String kindOfTagging = "DATE_" + taggingDate.getTime();
        doTagResource (tagName, kindOfTagging);
    }
    
    
    @Override
    public void doTagResourceHEAD (final String tagName) throws VelnonexException {
        String kindOfTagging = "HEAD";
        doTagResource (tagName, kindOfTagging);
    }
    
    @Override
    public void doTagResource (final String tagName) throws VelnonexException {
        String kindOfTagging = "VERSION";
        doTagResource (tagName, kindOfTagging);
    }
    
    
    /**
     * taggingType is overwritten for each node, so the last node's kind is sent. Any workflow
     * version node forces kindOfTagging to "VERSION" whatever HEAD or date was requested. An empty
     * selection sends an empty element string and an empty type.
     */
    private void doTagResource(String tagName, String kindOfTagging) throws VelnonexException {
        String taggingType = "";
        final ArrayList<String> elements = new ArrayList<String>();
        
        for (WorkflowTreeNode workflowTreeNode : getWorkflowTree().getSelectedNodes ()) {
            if (workflowTreeNode.isWorkflowVersion ()) {
                // For example, workflow "Order" at version "3" gives "Order###3".
                elements.add (workflowTreeNode.getWorkflow ().getName () + "###" + workflowTreeNode.getVersion ());
                taggingType = "tag_workflow";
                kindOfTagging = "VERSION";
            } else if (workflowTreeNode.isWorkflow ()) {
                elements.add (workflowTreeNode.getWorkflow ().getName ());
                taggingType = "tag_workflow";
            } else if (workflowTreeNode.isWorkflowTypeFolder ()) {
                if (workflowTreeNode.getOwner().isUser()) {
                    elements.add (workflowTreeNode.getFolderType()+"###"+ workflowTreeNode.getUser ());
                    taggingType = "tag_user_workflowtype";
                } else {
                    elements.add (workflowTreeNode.getFolderType()+"###"+ workflowTreeNode.getUserGroup ());
                    taggingType = "tag_usergroup_workflowtype";
                }
            } else if (workflowTreeNode.isWorkflowGroupFolder ()) {
                if (workflowTreeNode.getOwner().isUser()) {
                    // Group folders add the folder name in front: name###type###owner.
                    elements.add (workflowTreeNode.getFolderName ()+"###"+workflowTreeNode.getFolderType()+"###"+ workflowTreeNode.getUser ());
                    taggingType = "tag_user_workflowgroup";
                } else {
                    elements.add (workflowTreeNode.getFolderName ()+"###"+workflowTreeNode.getFolderType()+"###"+ workflowTreeNode.getUserGroup ());
                    taggingType = "tag_usergroup_workflowgroup";
                }
            } else {
                // Any other node is treated as an owner node and tagged by its user or user-group
                // name alone.
                if (workflowTreeNode.getOwner().isUser()) {
                    elements.add (workflowTreeNode.getUser ());
                    taggingType = "tag_user";
                } else {
                    elements.add (workflowTreeNode.getUserGroup ());
                    taggingType = "tag_usergroup";
                }
            }
        }
        
        // tag on server
        String taggingElements = StringUtil.implode("@@@", elements);
        // For example, elements ["A", "B###2"] are sent as "A@@@B###2".
        createTagOnServer (tagName, kindOfTagging, taggingType, taggingElements);
        
        // update event worker thread
        IBISEventWorkerThread.getInstance ().getEventsImmediately();
    }

    
    private void createTagOnServer (String tagName, String kindOfTagging, String taggingType, String taggingElements) throws VelnonexException{
        // The description is passed only when it is set; otherwise the overload without a
        // description is used.
        if ( StringUtil.isSet( getTagNameDescription() ) ) {
            VersioningClient.createTag (taggingElements, taggingType, tagName, getTagNameDescription(), kindOfTagging, getKeepExistingModuleTagsUntouched() );
        } else {
            VersioningClient.createTag (taggingElements, taggingType, tagName, kindOfTagging, getKeepExistingModuleTagsUntouched() );
        }
    }


    @Override
    public boolean canEditTagName () {
        return true;
    }    
    
    
    String getUserOrUserGroupName() {
        // Uses only the first selected node, and throws IndexOutOfBoundsException on an empty
        // selection.
        return getWorkflowTree().getSelectedNodes().get(0).getOwnerName();
    }

    
    @Override
    protected TagList getTagList() {
        // The tag list of the first selected node's owner; the HEAD-or-date dialog may use a
        // merged list instead.
        return ServerTaglists.getInstance().getTaglist (getUserOrUserGroupName());
    }
    
       
    private boolean isTaggingWorkflowVersion() {
    	// Exactly one node must be selected, and it must be a workflow version.
    	return getWorkflowTree().getSelectedNodes().size() == 1 && getWorkflowTree().getSelectedNodes().get(0).isWorkflowVersion();
    }



    @Override
    protected TaggingDialog createDialog() {
     // tagging version is different from tagging workflow
        // since tagging version can't be combined.
        // This should only happen when workflowTree consists of only one node and it is a workflow version
        if (isTaggingWorkflowVersion ()) {
            return createTaggingVersionDialog();
        } else {
            
            return createTaggingHeadOrVersionDialog ();
        }
    }

    /**
     * dialog to tag a workflow version
     * @return
     */
    private TaggingDialog createTaggingVersionDialog () {
        // Anonymous subclass that adds the keep-tags checkbox, live tag-name checks and generator
        // data to the base dialog.
        return new TaggingDialog(BasePanel.myIBISConfigurationSuite, getTagList()) {
            
        	@Override
        	protected DialogGroupPanel createTagPanel() {
        		final DialogGroupPanel panel = super.createTagPanel();
        		// Writes the shared field, so getKeepExistingModuleTagsUntouched and the
        		// visibility checks see this dialog's checkbox.
        		ckbKeepExistingModuleTagsUntouched = IBISComponentFactory.createCheckBox (getLangString("Tagging.CreateTag.dialog.KeepExistingModuleTags"))
                    .withName ("KeepExistingModuleTags");
        		// Starts hidden; only showCheckboxIfTagNameExists can make it visible.
        		ckbKeepExistingModuleTagsUntouched.setVisible (false);
        		panel.addAsRow(ckbKeepExistingModuleTagsUntouched);
        		
        		return panel;
        	};
        	
        	@Override
        	protected BrowsableTextComponent createBrowsableComponent(IBISJTextField txtTagNameField) {
        		BrowsableTextComponent browsableTagNameComp = super.createBrowsableComponent(txtTagNameField);
        		// Every name from getTagNames is rechecked on each key, and the last name checked
        		// decides visibility.
        		txtTagNameField.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped (KeyEvent e) {
                        // check later, once the typed key has been applied to the text field
                        SwingUtilities.invokeLater (()->showCheckboxIfOneTagNameExists (getTagNames()));
                    }
                });
        		
        		return browsableTagNameComp;
        	}
        	
        	@Override
            protected void setSelectedTagName(String tagName) {
                super.setSelectedTagName (tagName);
                // Picking a tag from the list updates the checkbox just like typing does.
                showCheckboxIfTagNameExists (tagName);
            }

            @Override
            protected Document getTagNameGeneratorDocument() {
                final Document doc = super.getTagNameGeneratorDocument();
                // Owner and diagram elements are added before the document is handed back to the
                // generator.
                setWorkflowInformationToGeneratorDocument ( doc );
                
                return doc;
            }
        };
    }

    
    
    
    /** 
     * dialog to tag a workflow (head, version or datewise)
     * @return
     */
    @SuppressWarnings ("deprecation")
    private TaggingDialog createTaggingHeadOrVersionDialog () {
        // When owners differ across a multi-selection, the dialog gets the merged tag list so that
        // all owners' tags are offered.
        return new TaggingWithHEADOrDateDialog(BasePanel.myIBISConfigurationSuite, getTagListForSelectedNodes()) {
        	
        	
        	@Override
        	protected DialogGroupPanel createTagPanel() {
        		final DialogGroupPanel panel = super.createTagPanel();
        		// This is the same checkbox setup as the version dialog, so later reads of the
        		// field work with either dialog.
        		ckbKeepExistingModuleTagsUntouched = IBISComponentFactory.createCheckBox (getLangString("Tagging.CreateTag.dialog.KeepExistingModuleTags"))
                    .withName ("KeepExistingModuleTags");
        		ckbKeepExistingModuleTagsUntouched.setVisible (false);
        		panel.addAsRow(ckbKeepExistingModuleTagsUntouched);
        		
        		return panel;
        	};
        	
        	@Override
        	protected BrowsableTextComponent createBrowsableComponent(IBISJTextField txtTagNameField) {
        		BrowsableTextComponent browsableTagNameComp = super.createBrowsableComponent(txtTagNameField);
        		txtTagNameField.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped (KeyEvent event) {
                        // check later, once the typed key has been applied to the text field
                        SwingUtilities.invokeLater (()->showCheckboxIfOneTagNameExists (getTagNames()));
                    }
                });
        		
        		return browsableTagNameComp;
        	}
        	
        	@Override
        	protected void setSelectedTagName(String tagName) {
        	    super.setSelectedTagName (tagName);
        	    showCheckboxIfTagNameExists (tagName);
        	}
        	
        	@Override
        	protected Document getTagNameGeneratorDocument() {
        		final Document doc = super.getTagNameGeneratorDocument();
        		setWorkflowInformationToGeneratorDocument ( doc );
        		
        		return doc;
        	}
        };
    }
    
    
    
    private TagList getTagListForSelectedNodes() {
        final List<WorkflowTreeNode> workflowTreeNodes = getWorkflowTree().getSelectedNodes();
        // A merged list is built only for more than one node with differing owners; otherwise the
        // first owner's list is used.
        if (workflowTreeNodes.size () > 1 && checkIfNodeOwnerIsDifferent(workflowTreeNodes)) {
            final TagList tagList = new TagList();
            for (WorkflowTreeNode node : workflowTreeNodes) {
                // Fetched once per node, so an owner appearing several times is merged several
                // times.
                TagList userTagList = ServerTaglists.getInstance ().getTaglist (node.getOwnerName ());
                tagList.addTagNames (userTagList.getTagNames());
                // putAll lets a later owner's description or release state replace an earlier one
                // for the same tag name.
                tagList.getTagDescriptions ().putAll (userTagList.getTagDescriptions ());
                tagList.getTagReleaseStates ().putAll (userTagList.getTagReleaseStates ());
                
            }
            return tagList;
        } else {
            return getTagList();
        }
    }

    
    private boolean checkIfNodeOwnerIsDifferent(List<WorkflowTreeNode> workflowTreeNodes) {
        // Only neighbours are compared, and any change between two adjacent entries returns true;
        // for example, ["a","a","b"] returns true at index 1. An empty list gives a bound of -1,
        // so the result is false. A null owner name at an index before the last throws
        // NullPointerException.
        for (int index = 0; index < (workflowTreeNodes.size () - 1); index++) {
            if (!workflowTreeNodes.get (index).getOwnerName ().equals (workflowTreeNodes.get (index + 1).getOwnerName ())) {
                return true;
            }
        }
        
        return false;
    }

    
    private void setWorkflowInformationToGeneratorDocument(Document doc) {
        // Nothing is added when the document or its root is missing.
        if (doc != null && doc.getRootElement() != null) {
            final Element rootElement = doc.getRootElement ();
            
            // Entries come from a HashMap, so the order of the owner elements is unspecified.
            final Map<String, List<WorkflowTreeNode>> diagramsToTag = getDiagramsToTagByOwnerName ();
            final Set<Map.Entry<String, List<WorkflowTreeNode>>> entries = diagramsToTag.entrySet ();
            
            for (Map.Entry<String, List<WorkflowTreeNode>> entry : entries) {
                String ownerName = entry.getKey ();
                // An owner with an unset name gets no element, and none of its diagrams are
                // written.
                if (StringUtil.isSet(ownerName)) {
                    final Element ownerElement = rootElement.addElement("UserOrGroupName");
                    ownerElement.setText (ownerName);
                    
                    List<WorkflowTreeNode> value = entry.getValue ();
                    for (WorkflowTreeNode diagramNode : value) {
                        // Owner-only nodes such as user or group nodes produce no Diagram element.
                        if (diagramNode.isWorkflowVersion () || diagramNode.isWorkflow () || diagramNode.isWorkflowGroupFolder () || diagramNode.isWorkflowTypeFolder ()) {
                            final Element diagramElement = ownerElement.addElement("Diagram");
                            
                            if (diagramNode.isWorkflow () || diagramNode.isWorkflowVersion ()) {
                                I_Workflow diagram = diagramNode.getWorkflow ();
                                
                                // Workflows and versions carry name, type and group name, and
                                // version nodes also carry their version.
                                diagramElement.addAttribute ("name", diagram.getName());
                                diagramElement.addAttribute ("type", diagram.getType());
                                diagramElement.addAttribute ("group", diagram.getGroup().getName());
                                
                                if (diagramNode.isWorkflowVersion ()) {
                                    diagramElement.addAttribute ("version", diagramNode.getVersion ());
                                }
                            } else if (diagramNode.isWorkflowGroupFolder () || diagramNode.isWorkflowTypeFolder ()) {
                                // Only group folders get a type; both folder kinds put the folder
                                // name in "group".
                                if (diagramNode.isWorkflowGroupFolder ()) {
                                    diagramElement.addAttribute ("type", diagramNode.getFolderType ());
                                }
                                diagramElement.addAttribute ("group", diagramNode.getFolderName());
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Groups the selected nodes by owner name and keeps selection order within each list; a null
     * owner name becomes a HashMap key like any other.
     */
    private Map<String, List<WorkflowTreeNode>> getDiagramsToTagByOwnerName() {
        final Map<String, List<WorkflowTreeNode>> diagramsToTag = new HashMap<>();
        List<WorkflowTreeNode> diagramNodes = getWorkflowTree().getSelectedNodes();
        List<WorkflowTreeNode> diagramList = null;
        
        for (WorkflowTreeNode diagramNode : diagramNodes) {
            diagramList = diagramsToTag.get(diagramNode.getOwnerName ());
            if (diagramList == null) {
                diagramList = new ArrayList<>();
            }
            diagramList.add (diagramNode);
            diagramsToTag.put (diagramNode.getOwnerName (), diagramList);
        }
        
        return diagramsToTag;
    }


    void showCheckboxIfOneTagNameExists (List<String> tagNames) {
        // Each call sets visibility again, so the last name in the list decides whether the
        // checkbox is shown.
        for (String tagName : tagNames) {
            showCheckboxIfTagNameExists (tagName);
        }
    }


    void showCheckboxIfTagNameExists (String tagName) {
        // Checks against getTagList, the first owner's list, and not the merged list. When there
        // is no list or no technical selection, visibility stays as it was.
        if (getTagList() != null) {
            if(isWorkflowWithModulesSelected()) {
                final boolean isExistingTag = getTagList().containsTag(tagName);
                ckbKeepExistingModuleTagsUntouched.setVisible (isExistingTag);
            }
        }
    }
    
    private boolean isWorkflowWithModulesSelected() {
        // Returns true as soon as one selected node qualifies.
        for (WorkflowTreeNode treeNode : getWorkflowTree().getSelectedNodes()) {
            if (isTechnicalWorkflowTreeNodeSelected(treeNode)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTechnicalWorkflowTreeNodeSelected(WorkflowTreeNode treeNode) {
        if (treeNode instanceof WorkflowTagTreeNode 
                || treeNode instanceof WorkflowVersionTreeNode 
                || treeNode instanceof ServerWorkflowTreeNode) {
            // Tag, version and workflow nodes are judged by their workflow's type.
            I_Workflow workflow = treeNode.getWorkflow();
            return isTechnicalWorkflow(workflow);
            
        } else if (treeNode instanceof WorkflowGroupTreeNode) {
            // A group folder defers to its parent node, and a missing parent counts as not
            // technical.
            WorkflowTreeNode parentNode = (WorkflowTreeNode)treeNode.getParent();
            if(parentNode == null) {
                return false;
            }
            return isTechnicalWorkflowTreeNodeSelected(parentNode);
            
        } else if (treeNode instanceof WorkflowTypeTreeNode) {
            // A type folder qualifies when its name matches the localized technical-workflows
            // folder name.
            return isTechnicalWorkflowType(treeNode);
        
        } else if (treeNode instanceof UserGroupWorkflowTreeNode) {
            // A user-group node always counts, so its checkbox can appear whatever it contains.
            return true;
            
        } else {
            return false;

        }
    }
    
    private boolean isTechnicalWorkflowType(WorkflowTreeNode treeNode) {
        return isWorkflowType(treeNode, WorkflowTypeTreeNode.DIRNAME_TECHNICAL_WORKFLOWS);
    }

    private boolean isWorkflowType(WorkflowTreeNode treeNode, String type) {
        // The comparison is with the localized label, so it depends on the active language
        // strings.
        return treeNode.getFolderName().equals(BasePanel.getLangString(type));
    }
    
    private boolean isWorkflowType(I_Workflow workflow, String workflowType) {
        // A null workflow or an unset type counts as not matching.
        if(workflow == null || StringUtil.isNotSet(workflowType)) {
            return false;
        }
        return workflow.getType().equals(workflowType);
    }
    
    private boolean isTechnicalWorkflow(I_Workflow workflow) {
        return isWorkflowType(workflow, "technical");
    }
        
    private boolean getKeepExistingModuleTagsUntouched() {
        // The selection is ignored while the checkbox is hidden. This throws NullPointerException
        // if no dialog has created the checkbox yet.
        return ckbKeepExistingModuleTagsUntouched.isVisible () && ckbKeepExistingModuleTagsUntouched.isSelected ();
    }
}
