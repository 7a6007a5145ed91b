package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNodeRenderer;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xpath.parser.ParseException;
import com.velnonex.ibis.utils.xpath.parser.XPath;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;

import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Displays the structure of a parsed XPath expression in a tree
 */
public class XPathStructureTree extends AbstractBaseTree<DefaultMutableTreeNode> {

  private static final long serialVersionUID = 1L;

  private final static IBISTracer Tracer = IBISTracer.getTracer(XPathStructureTree.class);

  private final XPathStructureTreeBuilder xPathStructureTreeBuilder = new XPathStructureTreeBuilder();

  /**
   * "Constructor"
   */
  public XPathStructureTree() {
    super(false, false);

    setDragEnabled(false);
    // The root node stands for the whole expression and stays hidden, so its children appear as
    // the top rows, each with a handle.
    setRootVisible(false);
    setShowsRootHandles(true);

    setCellRenderer(new RepositoryTreeNodeRenderer());

    setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));

    setTreeModel(null);
  }

  @Override
  public AppendTreeNodeAction<DefaultMutableTreeNode> getAppendNodeAction() {
    // None of the three actions is offered, so the structure changes only through buildTree.
    return null;
  }

  @Override
  public DeleteTreeNodesAction<DefaultMutableTreeNode> getDeleteSelectedNodesAction() {
    return null;
  }

  @Override
  public EditTreeNodeAction<DefaultMutableTreeNode> getEditSelectedNodeAction() {
    return null;
  }

  @Override
  public String getComponentName() {
    return "XPathStructure"; //$NON-NLS-1$
  }

  private static XPathNode parseXPath(String xPath) {
    XPath parser = new XPath(new StringReader(xPath));
    XPathNode tree = null;
    // A parse error is only logged at debug level and yields null. Invalid input therefore
    // produces an empty tree rather than an exception.
    try {
      tree = parser.XPath2();
    } catch (ParseException e) {
      Tracer.debug(e);
    }
    return tree;
  }

  /**
   * (Re)-builds the XPathStructureTree with the nodes which represent the given
   * XPath expression
   *
   * @param xPath The XPath expression for which the tree should be built
   */
  public void buildTree(String xPath) {
    // The selection is captured before the model is replaced and set again afterwards.
    TreePath[] selectionPaths = getSelectionPaths();

    setTreeModel(buildTreeModel(parseXPath(xPath)));

    setSelectionPaths(selectionPaths);
  }

  private AbstractBaseTreeModel<DefaultMutableTreeNode> buildTreeModel(XPathNode xPathNode) {
    // This empty root is not an XPathStructureTreeNode. As a result, getCurrentXPath returns "",
    // caret lookups clear the selection, and getSelectedNode returns null.
    if (xPathNode == null) {
      DefaultMutableTreeNode root = new DefaultMutableTreeNode();
      return new AbstractBaseTreeModel<DefaultMutableTreeNode>(root) {

        @Override
        protected Class<DefaultMutableTreeNode> getNodeClass() {
          return DefaultMutableTreeNode.class;
        }
      };
    }

    return xPathStructureTreeBuilder.buildTreeModel(xPathNode);
  }

  /**
   * Selects a tree node corresponding to the given XPath position: the selected
   * node is the node from the tree whose token ranges are "closest" to the given
   * position
   * 
   * @param line The line (0-based) for which to find a corresponding node in the
   *          tree
   * @param col The column (0-based) for which to find a corresponding node in the
   *          tree
   */
  public void selectNodeCorrespondingToXPathPosition(int line, int col) {
    Object root = getModel().getRoot();

    if ((root != null) && (root instanceof XPathStructureTreeNode)) {
      selectNodeCorrespondingToXPathPosition((XPathStructureTreeNode) root, line, col);
    } else {
      clearSelection();
    }
  }

  /**
   * Selects the "most specific" child node corresponding to the given XPath
   * position, if parentNode contains any child which contains the given
   * line/column. Is used to "traverse down the tree" until there is no further
   * child-node containing the given line/column in its token range
   *
   * @param parentNode A parent node whose child nodes should be tested
   * @param line The line (0-based) for which to find a corresponding node as a
   *          child of parentNode
   * @param col The column (0-based) for which to find a corresponding node as a
   *          child of parentNode
   */
  private void selectNodeCorrespondingToXPathPosition(XPathStructureTreeNode parentNode, int line, int col) {
    // The search descends through the first child whose token range contains the position. Later
    // siblings are never tried, even when that child is rejected by shouldSelectChildNode. The
    // deepest node reached is then shown.
    boolean childFound = false;
    for (int i = 0; i < parentNode.getChildCount(); i++) {
      XPathStructureTreeNode childNode = (XPathStructureTreeNode) parentNode.getChildAt(i);

      if (!positionIsInsideNodeTokenRange(childNode.getXPathNode(), line, col)) {
        continue;
      }

      if (shouldSelectChildNode(childNode)) {
        childFound = true;
        selectNodeCorrespondingToXPathPosition(childNode, line, col);
      }
      // The loop stops at the first containing child, whether or not the search descended into it.
      break;
    }

    if (!childFound) {
      showTreeNode(parentNode);
    }
  }

  /**
   * Children of a node of parser node type 25 are only selected if they are of
   * node type 35
   *
   * @param childNode The node to check
   * @return {@code false} if childNode should not be selected, {@code true}
   *         otherwise
   */
  private boolean shouldSelectChildNode(XPathStructureTreeNode childNode) {
    // Under a parent of type 25, the search descends only into a child of type 35. Otherwise the
    // parent itself stays selected.
    if (childNode.getParent() != null) {
      if (childNode.getParent() instanceof XPathStructureTreeNode) {
        XPathStructureTreeNode childParentNode = (XPathStructureTreeNode) childNode.getParent();

        if ((childParentNode.getXPathNode().getNodeTypeId() == 25) &&
            (childNode.getXPathNode().getNodeTypeId() != 35)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * @param childNode The node to check
   * @param line The line (0-based) to check if it is within the range of tokens
   *          represented by childNode
   * @param col The column (0-based) to check if it is within the range of tokens
   *          represented by childNode
   * @return {@code true} if the given line/column is within the range of tokens
   *         represented by childNode, {@code false} otherwise
   */
  private boolean positionIsInsideNodeTokenRange(XPathNode childNode, int line, int col) {
    // Only the line is converted to 1-based. The column is compared directly with the 1-based
    // token columns. For example, a one-line node spanning columns 3 to 5 matches col 3, 4 and 5,
    // but not 2.
    line++;

    int firstTokenBeginLine = childNode.jjtGetFirstToken().beginLine;
    int firstTokenBeginColumn = childNode.jjtGetFirstToken().beginColumn;
    int lastTokenEndColumn = childNode.jjtGetLastToken().endColumn;
    int lastTokenEndLine = childNode.jjtGetLastToken().endLine;

    if ((line >= firstTokenBeginLine) && (line <= lastTokenEndLine)) {
      if (firstTokenBeginLine == lastTokenEndLine) { // for child nodes which start and end in the same line
        return ((line == firstTokenBeginLine) && (col >= firstTokenBeginColumn) && (col <= lastTokenEndColumn));
      }

      // For a node spanning several lines, the first line is bounded only by the begin column and
      // the last line only by the end column. Any line in between always matches.
      if (line == firstTokenBeginLine) { // for child nodes spanning multiple lines
        return (col >= firstTokenBeginColumn);
      }

      if (line == lastTokenEndLine) {
        return (col <= lastTokenEndColumn);
      }

      return true;
    }

    return false;
  }
}
