package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.PanelFactory;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xpath.XPathNodeUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import net.sf.saxon.type.ItemType;

import org.dom4j.Document;

/**
 * The panel for the XPath structure navigator
 */
public class XPathStructurePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private final static IBISTracer Tracer = IBISTracer.getTracer(XPathAssistantDialog.class);

  private XPathStructureTree xPathStructureTree;

  private JTextArea selectedNodeXPathArea;

  private JTextArea selectedNodeContextXPathArea;

  private JTextField selectedNodeField;

  private JTextField selectedNodeTypeField;

  private XPathResultPanel selectedNodeXPathResultPanel;

  /**
   * The XPathAssistantDialog this panel is embedded in
   */
  private final XPathAssistantDialog parentDialog;

  /**
   * Listeners are notified in registration order. A listener added twice is called twice, because
   * the list does not check for duplicates.
   */
  private List<XPathStructureTreeSelectionListener> xPathStructureTreeSelectionListeners = new ArrayList<>();

  /**
   * {@code true} if the XPathStructureTreeSelectionListeners should not be
   * notified of selection changes in the XPathStructureTree; used while the
   * node corresponding to a caret position is selected
   */
  private boolean disableStructureTreeSelectionListeners;

  /**
   * "Constructor"
   *
   * @param parentDialog The XPathAssistantDialog the panel is embedded in
   */
  public XPathStructurePanel(XPathAssistantDialog parentDialog) {
    super(new BorderLayout());
    this.parentDialog = parentDialog;
    initPanel();
  }

  /**
   * Initializes the tree and the detail panel
   */
  private void initPanel() {

    xPathStructureTree = new XPathStructureTree();
    // Events that arrive before createBottomPanel has created the detail fields are ignored
    // through the null check on selectedNodeXPathArea. The panel is cleared first, so a selection
    // whose last path element is not an XPathStructureTreeNode leaves it empty.
    xPathStructureTree.addTreeSelectionListener(new TreeSelectionListener() {

      @Override
      public void valueChanged(TreeSelectionEvent e) {
        if ((e != null) && (selectedNodeXPathArea != null)) {
          clearSelectedNodePanel();

          XPathStructureTreeNode selectedNode = getSelectedNode();
          if (selectedNode != null) {

            updateSelectedNodePanel(selectedNode);

            // The detail panel is updated even while listeners are suppressed. Only the registered
            // listeners are skipped, so a selection made from the caret position is not reported
            // back to them.
            if (!disableStructureTreeSelectionListeners) {
              for (XPathStructureTreeSelectionListener listener : xPathStructureTreeSelectionListeners) {
                listener.valueChanged(new XPathStructureTreeSelectionEvent(selectedNode));
              }
            }
          }
        }
      }
    });

    IBISJPanel scrollXPathStructureTree = PanelFactory.createScrollableInfoPanel("XPathStructure", //$NON-NLS-1$
        BasePanel.getLangString("XPathStructureTree.XPathStructure"), xPathStructureTree);

    JSplitPane xPathStructureSplitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(scrollXPathStructureTree, createBottomPanel())
        .withName("xPathStructure");
    // The tree receives 60% of any extra height and the detail panel receives 40%.
    xPathStructureSplitPane.setResizeWeight(0.6);
    add(xPathStructureSplitPane, BorderLayout.CENTER);
  }

  /**
   *
   * @return The currently selected XPathStructureTreeNode, or {@code null}
   *         if none selected
   */
  XPathStructureTreeNode getSelectedNode() {
    TreePath path = xPathStructureTree.getSelectionPath();
    if (path != null) {
      Object[] pathElements = path.getPath();

      // Only the last path element counts. A plain DefaultMutableTreeNode, such as the empty root
      // used after a parse failure, yields null.
      Object lastNodeInPath = pathElements[pathElements.length - 1];
      if (lastNodeInPath instanceof XPathStructureTreeNode) {
        return (XPathStructureTreeNode) lastNodeInPath;
      }
    }
    return null;
  }

  /**
   * Creates the bottom panel showing the details of the selected node
   *
   * @return The bottom panel
   */
  private JPanel createBottomPanel() {
    JPanel bottomPanel = new JPanel(new BorderLayout());
    // The minimum height of 250 stops the split pane divider from squeezing the detail panel below
    // that height.
    bottomPanel.setMinimumSize(new Dimension(10, 250));
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    DialogPanel bottomTopPanel = new DialogPanel();

    selectedNodeField = new JTextField();
    selectedNodeField.setEditable(false);

    selectedNodeTypeField = new JTextField();
    selectedNodeTypeField.setEditable(false);

    selectedNodeXPathArea = new JTextArea(3, 80);
    selectedNodeXPathArea.setLineWrap(true);
    selectedNodeXPathArea.setEditable(false);

    selectedNodeContextXPathArea = new JTextArea(2, 80);
    selectedNodeContextXPathArea.setLineWrap(true);
    selectedNodeContextXPathArea.setEditable(false);

    bottomTopPanel.addAsRow("XPathStructureTree.XPathStructure.SelectedNode", selectedNodeField); //$NON-NLS-1$
    bottomTopPanel.addAsRow("XPathStructureTree.XPathStructure.SelectedNodeType", selectedNodeTypeField); //$NON-NLS-1$
    bottomTopPanel.addAsRow(createPanelWithNorthAndCenterComponents(new JLabel(
        BasePanel.getLangString("XPathStructureTree.XPathStructure.SelectedNodeXPath")), //$NON-NLS-1$
        ScrollPaneFactory.createScrollPane(selectedNodeXPathArea)));
    bottomTopPanel.addAsRow(createPanelWithNorthAndCenterComponents(new JLabel(
        BasePanel.getLangString("XPathStructureTree.XPathStructure.SelectedNodeContextXPath")), //$NON-NLS-1$
        ScrollPaneFactory.createScrollPane(selectedNodeContextXPathArea)));

    selectedNodeXPathResultPanel = new XPathResultPanel();

    JLabel resultLabel = new JLabel(BasePanel.getLangString("XPathAssistantDialog.Field.Result")); //$NON-NLS-1$
    resultLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    selectedNodeXPathResultPanel.add(resultLabel, BorderLayout.NORTH);

    bottomPanel.add(bottomTopPanel, BorderLayout.NORTH);
    bottomPanel.add(selectedNodeXPathResultPanel, BorderLayout.CENTER);

    return bottomPanel;
  }

  /**
   * Creates a panel containing the given center component in
   * BorderLayout.CENTER and the given north component in
   * BorderLayout.NORTH
   *
   * @param northComponent The north component
   * @param centerComponent The center component
   * @return JPanel panel with the given components
   */
  private JPanel createPanelWithNorthAndCenterComponents(JComponent northComponent, JComponent centerComponent) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(northComponent, BorderLayout.NORTH);
    panel.add(centerComponent, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Add a XPathStructureTreeSelectionListener
   *
   * @param listener The listener to add
   */
  public void addXPathStructureTreeSelectionListener(XPathStructureTreeSelectionListener listener) {
    this.xPathStructureTreeSelectionListeners.add(listener);
  }

  /**
   *
   * @return the {@link XPathStructureTree}
   */
  public XPathStructureTree getXPathStructureTree() {
    return xPathStructureTree;
  }

  /**
   * (Re)-builds the XPathStructureTree with the nodes which represent the given
   * XPath expression
   *
   * @param xPath The XPath expression for which the tree should be built
   */
  public void buildTree(String xPath) {
    xPathStructureTree.buildTree(xPath);
  }

  /**
   *
   * @return The XPath expression of the root node of the XPathStructureTree,
   *         or the empty string if the tree has no such root node
   */
  public String getCurrentXPath() {
    // After a parse failure the root is a plain DefaultMutableTreeNode, so the result is "".
    Object root = xPathStructureTree.getModel().getRoot();

    if ((root != null) && (root instanceof XPathStructureTreeNode)) {
      return ((XPathStructureTreeNode) root).getXPathWithoutContext();
    }

    return ""; //$NON-NLS-1$
  }

  void clearSelectedNodePanel() {
    selectedNodeField.setText(""); //$NON-NLS-1$
    selectedNodeTypeField.setText(""); //$NON-NLS-1$
    selectedNodeXPathArea.setText(""); //$NON-NLS-1$
    selectedNodeContextXPathArea.setText(""); //$NON-NLS-1$
    selectedNodeXPathResultPanel.clearResultPanel();
  }

  /**
   * Re-evaluates the detail panel for the current selection, and clears it when nothing is
   * selected.
   */
  public void updateSelectedNodePanel() {
    updateSelectedNodePanel(getSelectedNode());
  }

  /**
   * Update the selectedNodePanel with the data from the given
   * XPathStructureTreeNode
   *
   * @param structureNode The node for which the data should be shown in the
   *          detail panel
   */
  void updateSelectedNodePanel(XPathStructureTreeNode structureNode) {
    if (structureNode == null) {
      clearSelectedNodePanel();
      return;
    }
    selectedNodeField.setText(structureNode.toString());
    // The type is computed with the dialog's current namespaces, so it can change whenever the
    // namespaces change.
    ItemType xPathNodeType = XPathNodeUtil.getXPathNodeType(structureNode.getXPathNode(), parentDialog.getNamespaces());
    selectedNodeTypeField.setText(xPathNodeType.toString());

    selectedNodeXPathArea.setText(structureNode.getXPathWithoutContext());
    selectedNodeContextXPathArea.setText(structureNode.getContextXPath());

    // The previous result is cleared first, so a node that is not evaluated never shows a stale
    // result.
    selectedNodeXPathResultPanel.clearResultPanel();
    if (nodeXPathPartIsExecutable(structureNode)) {
      // evaluateXPath reads the text areas rather than the node, so it must run only after they
      // have been filled above.
      evaluateXPath();
    } else {
      selectedNodeXPathResultPanel.showText(""); //$NON-NLS-1$
    }
  }

  /**
   * Nodes of the parser node types 35, 36 and 72 are not evaluated on their own
   */
  private boolean nodeXPathPartIsExecutable(XPathStructureTreeNode structureNode) {
    XPathNode xPathNode = structureNode.getXPathNode();

    // Nodes of these types show an empty result instead of being evaluated.
    if ((xPathNode.getNodeTypeId() == 35) ||
        (xPathNode.getNodeTypeId() == 36) ||
        (xPathNode.getNodeTypeId() == 72)) {
      return false;
    }

    return true;
  }

  private void evaluateXPath() {
    // A node that unparses to "" is not evaluated.
    if (selectedNodeXPathArea.getText().isEmpty()) {
      selectedNodeXPathResultPanel.showText(""); //$NON-NLS-1$
      return;
    }

    Document doc = parentDialog.getSrcDocumentForXPathEvaluation();
    // A null dialog context becomes "", so the joins below never produce "null/...".
    String parentDialogXPathContext = (parentDialog.getContextForXPathEvaluation() != null)
        ? parentDialog.getContextForXPathEvaluation() : ""; //$NON-NLS-1$

    String contextXPath = selectedNodeContextXPathArea.getText();
    // Resolving the context: if it is empty, the dialog context is used. If it is relative, it is
    // appended to the dialog context with "/", for example "/order" and "item" give "/order/item",
    // and "" and "item" give "/item". A context starting with "/" or "$" is used unchanged.
    if (contextXPath.isEmpty()) {
      contextXPath = parentDialogXPathContext;
    } else if (!contextXPath.startsWith("/") && !contextXPath.startsWith("$")) { //$NON-NLS-1$ //$NON-NLS-2$
      contextXPath = parentDialogXPathContext + "/" + contextXPath; //$NON-NLS-1$
    }

    try {
      XPathResult xPathResult = new XPathResult(doc, parentDialog.getNamespaces(), selectedNodeXPathArea.getText(),
          parentDialog.getVariableValues(), parentDialog.getXPathVersion(), contextXPath);

      selectedNodeXPathResultPanel.showXPathResult(xPathResult);
    } catch (VelnonexException e) {
      String message = e.getShortMessage();
      // This is matched on the exception text. In XSLT mode, an error about XSLT functions is
      // replaced by a localized hint, and any other message is shown as is.
      if (parentDialog.isXSLTMode() && message.contains("function in a non-XSLT context")) { //$NON-NLS-1$
        message = BasePanel.getLangString("XPathAssistantDialog.NoResultAvailable.XSLTFunctionsUsed"); //$NON-NLS-1$
      }
      selectedNodeXPathResultPanel.showText(message);
    }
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
  public void selectNodeCorrespondingToCaretPosition(int line, int col) {
    Tracer.debug("selectNodeCorrespondingToCaretPosition() line: " + line + "; col: " + col); //$NON-NLS-1$ //$NON-NLS-2$

    // JTree fires selection events synchronously, so every event caused by the call below sees the
    // flag set.
    disableStructureTreeSelectionListeners = true;
    xPathStructureTree.selectNodeCorrespondingToXPathPosition(line, col);
    disableStructureTreeSelectionListeners = false;
  }

  /**
   * Listener for selection changes in the XPath structure tree
   */
  public interface XPathStructureTreeSelectionListener {

    /**
     * Called whenever the XPathStructureTree selection changes
     *
     * @param event The selection event
     */
    public void valueChanged(XPathStructureTreeSelectionEvent event);
  }

  /**
   * Represents a "change in the selection" of the XPathStructureTree
   */
  public static class XPathStructureTreeSelectionEvent {

    /**
     * The getters convert the parser's 1-based positions to 0-based ones. The begin line, begin
     * column and end line are reduced by one, but the end column is not. With 0-based begin
     * columns, the end column therefore points just past the last character. For example, 1-based
     * columns 3 to 5 give 2 and 5, matching substring(2, 5).
     */
    private final XPathStructureTreeNode node;

    /**
     * "Constructor"
     *
     * @param node The (newly) selected node in the XPathStructureTree
     */
    public XPathStructureTreeSelectionEvent(XPathStructureTreeNode node) {
      this.node = node;
    }

    /**
     *
     * @return The (newly) selected node in the XPathStructureTree
     */
    public XPathStructureTreeNode getNode() {
      return node;
    }

    /**
     *
     * @return XPathNode.jjtGetFirstToken().beginLine - 1
     */
    public int getFirstTokenBeginLine() {
      return node.getXPathNode().jjtGetFirstToken().beginLine - 1;
    }

    /**
     *
     * @return XPathNode.jjtGetFirstToken().beginColumn - 1
     */
    public int getFirstTokenBeginColumn() {
      return node.getXPathNode().jjtGetFirstToken().beginColumn - 1;
    }

    /**
     *
     * @return XPathNode.jjtGetLastToken().endLine - 1
     */
    public int getLastTokenEndLine() {
      return node.getXPathNode().jjtGetLastToken().endLine - 1;
    }

    /**
     *
     * @return XPathNode.jjtGetLastToken().endColumn
     */
    public int getLastTokenEndColumn() {
      return node.getXPathNode().jjtGetLastToken().endColumn;
    }
  }
}
