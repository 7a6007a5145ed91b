package com.velnonex.ibis.configuration.compare.tree.edi;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;

import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeSelectionModel;

/*
 * Creates EDI Rules Tree.
 * Two types of Trees will be shown to the user one for comparison other for deployment 
 */
public class EDIRuleCompareTree extends EDIRuleCheckboxTree
{

    private final transient Map<String, List<CompareResult>> ediRule;

    /*
     * Creates the Tree Model without checkboxes.
     * The root node is shown only if isComparison is false.
     */
    public EDIRuleCompareTree(final Map<String, List<CompareResult>> ediRule, final boolean isComparison)
    {
        // The panel uses this constructor only for comparison, so there the root stays hidden.
        super(false, false, false, !isComparison); //EDI Rules Root should be rendered if we are showing the tree for deployment purpose.
        this.ediRule = ediRule;
        // The no-argument model gives a root node with a null name.
        setTreeModel(new EDICompareTreeModel());
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.setCellRenderer(new EDITreeNodeRenderer());
        buildEDICompareTree();
    }

    /*
     * Creates the Tree Model with an "EDI Rules" root and checkboxes, used for deployment
     */
    public EDIRuleCompareTree(final Map<String, List<CompareResult>> ediRule)
    {
        super(false, false, false);
        this.ediRule = ediRule;
        setTreeModel(new EDICompareTreeModel("EDI Rules"));
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.setCellRenderer(new EDITreeNodeCheckboxRenderer());
        buildEDICompareTree();
    }

    /*
     * Builds the Rules tree from underlying ediRule map, one node per entry
     */
    private void buildEDICompareTree()
    {
        // A null map leaves only the root node in the tree.
        if (ediRule != null)
        {
            // Each node is added directly under the root and gets no child nodes. Its results are
            // stored on the node itself, so each node is a leaf. Nodes appear in the map's
            // iteration order.
            for (Map.Entry<String, List<CompareResult>> edi : ediRule.entrySet())
            {
                String parentNodeName = edi.getKey();
                EDICompareTreeNode parentNode = new EDICompareTreeNode(parentNodeName);
                List<CompareResult> value = edi.getValue();
                addChildren(parentNode, value);
                appendNode(parentNode);
            }

        }

    }

    /*
     * Attaches the compare results to the node
     */
    private void addChildren(final EDICompareTreeNode parentNode,final List<CompareResult> info)
    {
        parentNode.setResults(info);
    }

    /**
     * The favourites actions are typed on ModuleTreeNode. This tree offers none of them and none
     * of the edit actions; all of these methods return null.
     */
    @Override
    public AddFavouritesAction<ModuleTreeNode> getAddFavouritesAction()
    {

        return null;
    }

    @Override
    public AddFavouritesAction<ModuleTreeNode> getAddFavouritesListAction()
    {

        return null;
    }

    @Override
    public AddFavouritesAction<ModuleTreeNode> getRemoveFavouritesListAction()
    {

        return null;
    }

    @Override
    public AppendTreeNodeAction<EDICompareTreeNode> getAppendNodeAction()
    {

        return null;
    }

    @Override
    public DeleteTreeNodesAction<EDICompareTreeNode> getDeleteSelectedNodesAction()
    {

        return null;
    }

    @Override
    public EditTreeNodeAction<EDICompareTreeNode> getEditSelectedNodeAction()
    {

        return null;
    }

    /**
     * Returns the map given to the constructor. The panel reads it to build the existing-rules
     * mapping.
     */
    public Map<String, List<CompareResult>> getEdiRule() {
        return ediRule;
    }

}
