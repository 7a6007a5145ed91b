/*
 * Shows toolset profiles grouped under category nodes, backed by ToolsetProfilesTreeModel, with
 * append, edit, delete, cut and copy actions created lazily by their getters. Appending opens a
 * dialog, builds a ToolProfile in the selected category, registers it with ToolProfilesManager and
 * returns a node for it. Editing rewrites the display names of a custom profile. Deleting
 * unregisters each selected profile from the manager in the beforeDeletion hook. Edit needs a
 * custom profile node selected, while delete, cut and copy need every selected node to be a custom
 * profile node; the cell renderer picks the leaf icon from the profile type.
 */
package com.velnonex.ibis.configuration.profiles.toolset.tree;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullBPDToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullConstraintsDiagramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullOrganigramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullSystemDiagramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.tree.dialogs.EditToolsetProfileDialog;
import com.velnonex.ibis.configuration.profiles.toolset.tree.dialogs.NewToolsetProfileDialog;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CutTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTree;

public class ToolsetProfilesTree extends AbstractBaseTree<ToolsetProfileCategoryTreeNode> {

    /**
     * Language keys of the profile display-name maps.
     */
    public static final String LANGUAGE_MAP_KEY_DE = "de";
    public static final String LANGUAGE_MAP_KEY_EN = "en";

    /**
     * Each action field starts as null, is created on the first call to its getter and is reused
     * afterwards.
     */
    private AppendProfileAction fAppendProfileAction;
    private DeleteTreeNodesAction<ToolsetProfileCategoryTreeNode> fDeleteProfileAction;
    private EditTreeNodeAction<ToolsetProfileCategoryTreeNode> fEditProfileAction;
    private CutTreeNodesAction<ToolsetProfileCategoryTreeNode> fCutAction;
    private CopyTreeNodesAction<ToolsetProfileCategoryTreeNode> fCopyAction;

    /**
     * Creates a new profile in the category of the selected node; selecting a profile node means
     * its parent category.
     */
    class AppendProfileAction extends AppendTreeNodeAction<ToolsetProfileCategoryTreeNode> {

        @Override
        protected ToolsetProfileCategoryTreeNode createNewNode() throws VelnonexException {
            // Moves up from a profile node to its category, so the existing names passed to the
            // dialog come from that category's profiles.
            ToolsetProfileCategoryTreeNode node = ToolsetProfilesTree.this.getSelectedNode();
            if (node instanceof ToolsetProfileTreeNode) {
                node = (ToolsetProfileCategoryTreeNode) node.getParent();
            }
            NewToolsetProfileDialog dialog = new NewToolsetProfileDialog(ToolsetProfilesTree.this,
                    ToolsetProfilesTree.this.getProfileNames(node, null));
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
            // Returns null when canceled, before any profile is created or registered.
            if (dialog.isCanceled()) {
                return null;
            }
            // Resolves to the same category as above, through the getParentNode override.
            String category = getParentNode().getCategory();

            ToolProfilesManager.ToolProfile profile = new ToolProfilesManager.ToolProfile(category,
                    createProfileIdentifier(dialog.getEnglishProfileName(), category));
            Hashtable<String, String> profileNames = dialog.getProfileNames();
            Set<Map.Entry<String, String>> entries = profileNames.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                profile.addDisplayName(entry.getKey(), entry.getValue());
            }
            ToolProfilesManager.getInstance().addProfile(profile);
            return new ToolsetProfileTreeNode(profile);
        }

        private String createProfileIdentifier(String profileName, String type) {
            // For example, English name "My Tools" and type "BPD" give "tools_profile_bpd_my
            // tools_simple"; spaces are kept.
            return "tools_profile_" + type.toLowerCase() + "_" + profileName.toLowerCase() + "_simple";
        }

        @Override
        public AbstractBaseTree<ToolsetProfileCategoryTreeNode> getBaseTree() {
            return ToolsetProfilesTree.this;
        }

        @Override
        protected ToolsetProfileCategoryTreeNode getParentNode() {
            // With a category node selected, the base class decides the parent.
            ToolsetProfileCategoryTreeNode node = getBaseTree().getSelectedNode();
            if (node instanceof ToolsetProfileTreeNode) {
                return (ToolsetProfileCategoryTreeNode) node.getParent();
            }
            return super.getParentNode();
        }

        @Override
        public boolean canPerform() {
            // Enabled as soon as any node is selected.
            if (getBaseTree() == null) {
                return false;
            }
            if (getBaseTree().getSelectedNodeCount() == 0) {
                return false;
            }
            return true;
        }

    }

    /**
     * Lets the user rename a custom profile in each language through a dialog.
     */
    class EditProfileAction extends EditTreeNodeAction<ToolsetProfileCategoryTreeNode> {

        @Override
        public void editNode(ToolsetProfileCategoryTreeNode nodeToEdit) throws VelnonexException {

            // The dialog gets the English names of the sibling profiles, with the edited node
            // excluded.
            EditToolsetProfileDialog editDialog = new EditToolsetProfileDialog(ToolsetProfilesTree.this,
                    ToolsetProfilesTree.this.getProfileNamesExcludeNode(nodeToEdit));
            // The cast relies on canPerform, which enables editing only for a selected
            // ToolsetProfileTreeNode.
            editDialog.setDisplayNames(((ToolsetProfileTreeNode) nodeToEdit).getProfile().getDisplayNames());
            editDialog.pack();
            editDialog.pack();
            editDialog.setLocationRelativeToOwner();
            editDialog.setVisible(true);
            if (editDialog.isCanceled()) {
                return;
            }
            // Each name returned by the dialog is written back through addDisplayName, keyed by
            // language.
            Hashtable<String, String> profileNames = editDialog.getProfileNames();
            Set<Map.Entry<String, String>> entries = profileNames.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                ((ToolsetProfileTreeNode) nodeToEdit).getProfile().addDisplayName(entry.getKey(), entry.getValue());
            }

        }

        @Override
        public AbstractBaseTree<ToolsetProfileCategoryTreeNode> getBaseTree() {
            return ToolsetProfilesTree.this;
        }

        @Override
        public boolean canPerform() {
            if (super.canPerform() && ToolsetProfilesTree.this.getSelectedNode() instanceof ToolsetProfileTreeNode) {
                // Only custom profiles can be edited.
                return ((ToolsetProfileTreeNode) ToolsetProfilesTree.this.getSelectedNode()).getProfile().isCustomProfile();
            }
            return false;
        }

    }

    class DeleteProfileAction extends DeleteTreeNodesAction<ToolsetProfileCategoryTreeNode> {

        @Override
        public void beforeDeletion(List<ToolsetProfileCategoryTreeNode> selectedNodes) {
            // Unregisters each selected profile from the manager; category nodes in the selection
            // are skipped.
            for (ToolsetProfileCategoryTreeNode node : selectedNodes) {
                if (node instanceof ToolsetProfileTreeNode) {
                    ToolProfilesManager.getInstance().removeProfile(((ToolsetProfileTreeNode) node).getProfile());
                }
            }
        }

        @Override
        public AbstractBaseTree<ToolsetProfileCategoryTreeNode> getBaseTree() {
            return ToolsetProfilesTree.this;
        }

        @Override
        public boolean canPerform() {
            if (super.canPerform()) {
                // Every selected node is checked, not only the node returned by getSelectedNode.
                return ToolsetProfilesTree.this.containsOnlyCustomProfiles(ToolsetProfilesTree.this.getSelectedNodes());
            }
            return false;
        }

    }

    public ToolsetProfilesTree() {
        super(true, false, false, false);
        // The model is installed before the renderer, which draws the nodes it supplies.
        setModel(new ToolsetProfilesTreeModel());
        setCellRenderer(new BaseTreeCellRenderer() {

            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean isLeaf,
                    int row, boolean focus) {
                // Sets the leaf icon from the profile type before delegating, so super draws the
                // row with it. The type checks run in the order BPD, constraints diagram,
                // organigram and system diagram.
                if (value instanceof ToolsetProfileTreeNode) {
                    ToolsetProfileTreeNode node = (ToolsetProfileTreeNode) value;
                    if (node.getProfile() != null) {
                        String type = node.getProfile().getType();
                        if (FullBPDToolsPane.isBPDType(type)) {
                            setLeafIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_bpd_active_16.png"));
                        }
                        else if (FullConstraintsDiagramToolsPane.isConstraintsDiagramType(type)) {
                            setLeafIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_bod_active_16.png"));
                        }
                        else if (FullOrganigramToolsPane.isOrganigramType(type)) {
                            setLeafIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_org_active_16.png"));
                        }
                        else if (FullSystemDiagramToolsPane.isSystemDiagramType(type)) {
                            setLeafIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_system-diagram_active_16.png"));
                        }
                    }
                }
                return super.getTreeCellRendererComponent(tree, value, sel, expanded, isLeaf, row, focus);
            }
        });
    }

    /**
     * Ignores null and appends the profile directly under its type's category node, which the
     * model creates if it is missing.
     */
    public void addProfile(ToolProfilesManager.ToolProfile profile) {
        if (profile == null) {
            return;
        }
        ToolsetProfileCategoryTreeNode node = ((ToolsetProfilesTreeModel) getTreeModel()).getCategoryNode(profile.getType());
        node.add(new ToolsetProfileTreeNode(profile));
    }

    @Override
    public AppendTreeNodeAction<ToolsetProfileCategoryTreeNode> getAppendNodeAction() {
        if (fAppendProfileAction == null) {
            fAppendProfileAction = new AppendProfileAction();
        }
        return fAppendProfileAction;
    }

    @Override
    public EditTreeNodeAction<ToolsetProfileCategoryTreeNode> getEditSelectedNodeAction() {
        if (fEditProfileAction == null) {
            fEditProfileAction = new EditProfileAction();
        }
        return fEditProfileAction;
    }

    @Override
    public DeleteTreeNodesAction<ToolsetProfileCategoryTreeNode> getDeleteSelectedNodesAction() {
        if (fDeleteProfileAction == null) {
            fDeleteProfileAction = new DeleteProfileAction();
        }
        return fDeleteProfileAction;
    }

    @Override
    public CutTreeNodesAction<ToolsetProfileCategoryTreeNode> getCutAction() {
        if (fCutAction == null) {
            fCutAction = new CutTreeNodesAction<ToolsetProfileCategoryTreeNode>() {

                @Override
                public AbstractBaseTree<ToolsetProfileCategoryTreeNode> getBaseTree() {
                    return ToolsetProfilesTree.this;
                }

                @Override
                public boolean canPerform() {
                    if (super.canPerform()) {
                        return ToolsetProfilesTree.this.containsOnlyCustomProfiles(ToolsetProfilesTree.this.getSelectedNodes());
                    }
                    return false;
                }
            };
        }
        return fCutAction;
    }

    @Override
    public CopyTreeNodesAction<ToolsetProfileCategoryTreeNode> getCopyAction() {
        if (fCopyAction == null) {
            fCopyAction = new CopyTreeNodesAction<ToolsetProfileCategoryTreeNode>() {

                @Override
                public AbstractBaseTree<ToolsetProfileCategoryTreeNode> getBaseTree() {
                    return ToolsetProfilesTree.this;
                }

                @Override
                public boolean canPerform() {
                    if (super.canPerform()) {
                        return ToolsetProfilesTree.this.containsOnlyCustomProfiles(ToolsetProfilesTree.this.getSelectedNodes());
                    }
                    return false;
                }
            };
        }
        return fCopyAction;
    }

    /**
     * Returns false for null or empty input, or as soon as one node is a category node or holds a
     * non-custom profile. For example, two custom profile nodes give true, and adding a category
     * node to them gives false.
     */
    boolean containsOnlyCustomProfiles(List<ToolsetProfileCategoryTreeNode> nodes) {
        if ((nodes == null) || nodes.isEmpty()) {
            return false;
        }
        for (ToolsetProfileCategoryTreeNode node : nodes) {
            if (!(node instanceof ToolsetProfileTreeNode)) {
                return false;
            }
            if (!((ToolsetProfileTreeNode) node).getProfile().isCustomProfile()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getComponentName() {
        // Fixed name that identifies this tree component.
        return "ToolsetProfiles";
    }

    /**
     * Collects the English display names of the child profiles of node, skipping nodeToExclude; a
     * null exclusion keeps every child. For example, children A, B and C with B excluded give
     * [A.en, C.en].
     */
    protected List<String> getProfileNames(ToolsetProfileCategoryTreeNode node, ToolsetProfileCategoryTreeNode nodeToExclude) {
        List<String> profileNameList = new Vector<String>(node.getChildCount());
        for (int i = 0; i < node.getChildCount(); i++) {
            ToolsetProfileTreeNode child = (ToolsetProfileTreeNode) node.getChildAt(i);
            if (!child.equals(nodeToExclude)) {
                profileNameList.add(child.getProfile().getDisplayNames().get("en"));
            }
        }
        return profileNameList;
    }

    List<String> getProfileNamesExcludeNode(ToolsetProfileCategoryTreeNode node) {
        // Uses the node's parent category, so the list holds the names of the node's siblings
        // only.
        ToolsetProfileCategoryTreeNode parent = (ToolsetProfileCategoryTreeNode) node.getParent();
        return getProfileNames(parent, node);
    }

}
