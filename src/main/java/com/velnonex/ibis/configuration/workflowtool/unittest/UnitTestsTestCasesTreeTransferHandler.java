/*
 * Moves and copies unit test tree nodes by drag-and-drop or paste. createTransferable packs the
 * selected nodes. canImport accepts only when the tree is enabled, the flavor matches, the current
 * selection holds only test case nodes, and the target is the root or a test case node. importData
 * computes an insert index and replaces an unsuitable target with its parent. It then passes each
 * node to the model's importNode at consecutive indexes, refreshes the tree, and expands and
 * selects the results. After a MOVE, exportDone removes the originals, refreshes the tree and
 * reselects the moved nodes by name. Each refresh reloads the model, writes it back to the
 * workflow and restores the expansion state.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class UnitTestsTestCasesTreeTransferHandler extends TransferHandler {

  private static final IBISTracer Tracer = IBISTracer
			.getTracer(UnitTestsTestCasesTreeTransferHandler.class);

  @Override
  public boolean canImport(TransferSupport support) {
    UnitTestsTestCasesTree tree = (UnitTestsTestCasesTree) support.getComponent();
    // A disabled tree rejects every import, whatever the data.
    if (tree.isEnabled() && support.isDataFlavorSupported(UnitTestTreeTransferable.getDataFlavour())) {
      return canTransferNodeToTarget(support);
    }
    return false;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    UnitTestsTestCasesTree tree = (UnitTestsTestCasesTree) c;

    List<UnitTestsTestCasesTreeNode> nodes = tree.getSelectedNodes();
    if (nodes.isEmpty()) {
      // With no selection no transfer starts, and exportDone returns at once on the null data.
      return null;
    }
    return new UnitTestTreeTransferable(nodes);

  }

  @Override
  protected void exportDone(JComponent source, Transferable data, int action) {

    if (data == null) {
      return;
    }

    UnitTestsTestCasesTree tree = (UnitTestsTestCasesTree) source;

    try {
      // COPY leaves the source nodes in place; only MOVE removes them.
      if (action == TransferHandler.MOVE) {
        List<UnitTestsTestCasesTreeNode> nodes = getTransferredNodes(data);
        for (UnitTestsTestCasesTreeNode node : nodes) {
          if (node.isTestCaseInfoNode()) {
            // Only test case nodes that are still attached are removed through the model.
            if (!(node.getParent() == null)) {
              tree.getTreeModel().removeNodeFromParent(node);
            }
          }
          else if (node.isBreakPointNode()) {
            UnitTestsTestCasesTreeNode parentNode = (UnitTestsTestCasesTreeNode) node.getParent();
            // Only the test case's breakpoint list changes; the breakpoint's tree node is not
            // detached here.
            parentNode.getTestCaseInfo().getTestCase().getBreakPoints().remove(node.getBreakPoint());
          }
        }
        refreshUnitTestTree(tree);

        List<String> nodeNames = getTransferredNodeNames(data);
        // Nodes are found again by their toString text: the test case name or the fixed point
        // label.
        TreeUIUtil.selectAndScrollTo(tree, TreeUtil.getNodes(tree, nodeNames));
      }
    } catch (UnsupportedFlavorException e) {
      Tracer.warn("exportDone()", e);
    } catch (IOException e) {
      Tracer.warn("exportDone()", e);
    }

  }

  @Override
  public int getSourceActions(JComponent tree) {
    if (tree instanceof UnitTestsTestCasesTree) {
      // Both move and copy are offered, and the actual action arrives later in exportDone.
      return MOVE | COPY;
    }
    return NONE;
  }

  private UnitTestsTestCasesTreeNode getTargetTreeNode(TransferHandler.TransferSupport support) {
    TreePath targetTreePath = getTreePath(support);
    if (targetTreePath == null) {
      return null;
    }
    return (UnitTestsTestCasesTreeNode) targetTreePath.getLastPathComponent();
  }

  private TreePath getTreePath(TransferHandler.TransferSupport support) {
    // A drop uses the path under the mouse; a paste uses the current selection.
    if (support.isDrop()) {
      JTree.DropLocation targetTreeLocation = (JTree.DropLocation) support.getDropLocation();
      return targetTreeLocation.getPath();
    }
    return getTree(support).getSelectionPath();
  }

  @Override
  public boolean importData(TransferSupport support) {
    if (!canImport(support)) {
      return false;
    }

    try {
      List<UnitTestsTestCasesTreeNode> nodesToTransfer = getTransferredNodes(support.getTransferable());
      UnitTestsTestCasesTreeNode targetNode = getTargetTreeNode(support);
      // Stays 0 when there is no target node.
      int idx = 0;
      if (null != targetNode) {
        idx = getSelectedNodeIndex(support, nodesToTransfer, targetNode);
      }

      // if dropping onto wrong targetNode we can repair this by
      // replacing targetNode by its parentNode
      if (null != targetNode && !isImportOnCorrectTargetNode(nodesToTransfer, targetNode)) {
        // For example, a test case dropped onto a test case node belongs only under the root. The
        // target becomes the node's parent, and idx already points just after the dropped-on node.
        UnitTestsTestCasesTreeNode parentNode = (UnitTestsTestCasesTreeNode) targetNode.getParent();
        targetNode = parentNode;
      }
      UnitTestsTestCasesTree tree = getTree(support);
      List<UnitTestsTestCasesTreeNode> nodesToSelect = new ArrayList<UnitTestsTestCasesTreeNode>(nodesToTransfer.size());

      for (UnitTestsTestCasesTreeNode node : nodesToTransfer) {
        // Indexes rise by one per node, so the dragged order is kept; a start index of 3 gives 3,
        // 4 and 5. A null result from importNode is simply not selected.
        UnitTestsTestCasesTreeNode nodeToSelect = ((UnitTestsTestCasesTreeModel) tree.getTreeModel()).importNode(
            targetNode, node, idx++);

        if (nodeToSelect != null) {
          nodesToSelect.add(nodeToSelect);
        }

      }
      // The refresh comes first so that expanding and selecting act on the reloaded tree.
      refreshUnitTestTree(tree);
      TreeUIUtil.expand(tree, nodesToSelect);
      TreeUIUtil.selectAndScrollTo(tree, nodesToSelect);

      return true;
    } catch (UnsupportedFlavorException e) {
      Tracer.warn("importData()", e);
    } catch (IOException e) {
      Tracer.warn("importData()", e);
    }

    return false;
  }

  private int getSelectedNodeIndex(TransferHandler.TransferSupport support,
      List<UnitTestsTestCasesTreeNode> nodesToTransfer, UnitTestsTestCasesTreeNode targetNode) {
    if (isImportOnCorrectTargetNode(nodesToTransfer, targetNode)) {
      // On a proper target, the index comes from the drop location, or for a paste it is the end
      // of the children.
      return getTargetTreeNodeIndex(support);
    }
    UnitTestsTestCasesTreeNode parentNode = (UnitTestsTestCasesTreeNode) targetNode.getParent();

    // On an unsuitable target, the nodes go right after it among its siblings.
    return getNextChildIndexFromParent(parentNode, targetNode);
  }

  private UnitTestsTestCasesTree getTree(TransferHandler.TransferSupport support) {
    return (UnitTestsTestCasesTree) support.getComponent();
  }

  private boolean canTransferNodeToTarget(TransferHandler.TransferSupport support) {
    if (isOnlyTestCaseInfoNodeSource(support)) {
      // One or more TestCaseInfo nodes are dropped onto a TestCaseInfo node
      // or onto the root node, which is transferable
      return isRootNodeOrTestCaseInfoNodeTarget(support);
    }
    else {
      return false;
    }
  }

  private boolean isImportOnCorrectTargetNode(List<UnitTestsTestCasesTreeNode> nodesToTransfer,
      UnitTestsTestCasesTreeNode targetNode) {
    if (TestCaseUtil.isTestCaseInfosOnly(nodesToTransfer)) {
      // Test cases belong only under the root, and breakpoints only under a test case; a mixed
      // list matches neither.
      return targetNode.isRoot();
    }
    else if (TestCaseUtil.isBreakPointsOnly(nodesToTransfer)) {
      return targetNode.isTestCaseInfoNode();
    }
    else {
      return false;
    }
  }

  private int getNextChildIndexFromParent(UnitTestsTestCasesTreeNode parentNode, UnitTestsTestCasesTreeNode targetNode) {
    try {
      // If the target is not a child, getIndex returns -1 and this gives 0. If the lookup throws,
      // the nodes are appended after the parent's last child.
      return parentNode.getIndex(targetNode) + 1;
    } catch (Throwable t) {
      Tracer.error("getChildIndexFromParent()", t);
      return parentNode.getChildCount();
    }
  }

  private int getTargetTreeNodeIndex(TransferHandler.TransferSupport support) {
    if (support.isDrop()) {
      JTree.DropLocation targetTreeLocation = (JTree.DropLocation) support.getDropLocation();
      // JTree reports -1 here when the drop lands on the node itself rather than between its
      // children.
      return targetTreeLocation.getChildIndex();
    }
    UnitTestsTestCasesTreeNode targetNode = getTargetTreeNode(support);
    // A paste appends after the existing children. On a test case node, getChildCount also
    // triggers the lazy child build.
    return null != targetNode ? targetNode.getChildCount() : 0;
  }

  private boolean isOnlyTestCaseInfoNodeSource(TransferHandler.TransferSupport support) {
    UnitTestsTestCasesTree tree = getTree(support);
    // The check looks at this tree's current selection, not at the transferred data.
    List<UnitTestsTestCasesTreeNode> nodeList = tree.getSelectedNodes();

    return TestCaseUtil.isTestCaseInfosOnly(nodeList);

  }

  private boolean isRootNodeOrTestCaseInfoNodeTarget(TransferHandler.TransferSupport support) {
    UnitTestsTestCasesTreeNode node = getTargetTreeNode(support);
    if (node == null) {
      return false;
    }
    return node.isRoot() || node.isTestCaseInfoNode();
  }

  private void refreshUnitTestTree(UnitTestsTestCasesTree tree) {
    // Reloading the model can collapse the tree, so the expansion state is saved before the reload
    // and restored after it.
    TreeState state = TreeUIUtil.saveTreeState(tree);
    tree.getTreeModel().reload();
    tree.saveTreeModelToWorkflow();
    TreeUIUtil.restoreTreeState(tree, state);

    // When nothing is selected after the restore, showTreeNode is called.
    if (tree.getSelectedNodeCount() == 0) {
      tree.showTreeNode();
    }
  }

  @SuppressWarnings("unchecked")
  private List<UnitTestsTestCasesTreeNode> getTransferredNodes(Transferable transferable)
      throws UnsupportedFlavorException, IOException {
    if (transferable == null) {
      // A missing transferable is turned into an IOException, which both callers catch and trace.
      throw new IOException("Transferable is not set!");
    }
    return (List<UnitTestsTestCasesTreeNode>) transferable
        .getTransferData(UnitTestTreeTransferable.getDataFlavour());
  }

  private List<String> getTransferredNodeNames(Transferable data) throws UnsupportedFlavorException, IOException {
    List<UnitTestsTestCasesTreeNode> nodes = getTransferredNodes(data);
    List<String> nodeNames = new Vector<String>(nodes.size());
    for (UnitTestsTestCasesTreeNode node : nodes) {
      nodeNames.add(node.toString());
    }
    return nodeNames;

  }
}
