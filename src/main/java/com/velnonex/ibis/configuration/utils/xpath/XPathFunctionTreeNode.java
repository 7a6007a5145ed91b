/*
 * Wraps one XPath function in a Swing tree node and lets it be dragged out of the tree. The node
 * holds an immutable XPathFunctionTreeNodeData, uses its detailed name as the user object and
 * shows its short display name through toString. The data renders the function's QName through
 * XmlUtil, followed by one of three bracketed parameter texts: short types, detailed parameters,
 * or bare commas used as drop text. The nested transferable hands out either the data object
 * itself or, for text flavors, that drop text.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.utils.XmlUtil;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.namespace.QName;

public class XPathFunctionTreeNode extends DefaultMutableTreeNode {

  private static final long serialVersionUID = 1L;
  private final XPathFunctionTreeNodeData nodeData;

  public XPathFunctionTreeNode(final QName functionQName, final int functionMinArity, final int functionMaxArity, final String functionParamsText, final String functionParamsDetailsText, final String functionDescription) {
    super();
    nodeData = new XPathFunctionTreeNodeData(functionQName, functionMinArity, functionMaxArity, functionParamsText, functionParamsDetailsText, functionDescription);
    // The user object gets the detailed parameter text, while toString below returns the short
    // display text, so the two differ whenever the two parameter texts differ.
    setUserObject(nodeData.getFunctionDetailedName());
  }

  public XPathFunctionTreeNodeData getNodeData() {
    return nodeData;
  }

  @Override
  public String toString() {
    return nodeData.toString();
  }

  /**
   * Immutable holder of everything shown for one function; it is Serializable so that it can
   * travel as drag-and-drop transfer data.
   */
  public static class XPathFunctionTreeNodeData implements Serializable {

    private static final long serialVersionUID = 1L;
    private final QName functionQName;
    /**
     * The extension tree builder passes the same value for min and max arity, since Java methods
     * have a fixed parameter count.
     */
    private final int functionMinArity;
    private final int functionMaxArity;
    private final String functionParamsText;
    private final String functionParamsDetailsText;
    private final String functionDescription;

    public XPathFunctionTreeNodeData(final QName functionQName, final int functionMinArity, final int functionMaxArity, final String functionParamsText, final String functionParamsDetailsText, final String functionDescription) {
      this.functionQName = functionQName;
      this.functionMinArity = functionMinArity;
      this.functionMaxArity = functionMaxArity;
      this.functionParamsText = functionParamsText;
      this.functionParamsDetailsText = functionParamsDetailsText;
      this.functionDescription = functionDescription;
    }

    public QName getFunctionQName() {
      return functionQName;
    }

    public String getFunctionDisplayName() {
      return XmlUtil.getQNameString(getFunctionQName()) + "(" + functionParamsText + ")";
    }

    public String getFunctionDetailedName() {
      return XmlUtil.getQNameString(getFunctionQName()) + "(" + functionParamsDetailsText + ")";
    }

    /**
     * Produces the text inserted on a drop: the name with empty argument slots, for example f(, ,
     * ) for arity three.
     */
    public String getFunctionOnDragName() {
      return XmlUtil.getQNameString(getFunctionQName()) + "(" + getFunctionParamsCommasText() + ")";
    }

    /**
     * These three overloads build the same texts as above but render the name through the given
     * namespace map.
     */
    public String getFunctionDisplayName(final Map<String, String> namespaces) {
      return XmlUtil.getQNameStringWithPrefixFromMap(getFunctionQName(), namespaces) + "(" + functionParamsText + ")";
    }

    public String getFunctionDetailedName(final Map<String, String> namespaces) {
      return XmlUtil.getQNameStringWithPrefixFromMap(getFunctionQName(), namespaces) + "(" + functionParamsDetailsText + ")";
    }

    public String getFunctionOnDragName(final Map<String, String> namespaces) {
      return XmlUtil.getQNameStringWithPrefixFromMap(getFunctionQName(), namespaces) + "(" + getFunctionParamsCommasText() + ")";
    }

    public int getFunctionMinArity() {
      return functionMinArity;
    }

    public int getFunctionMaxArity() {
      return functionMaxArity;
    }

    public String getFunctionDescription() {
      return functionDescription;
    }

    /**
     * Emits one separator fewer than the minimum arity: arity 3 gives ", , ", while arity 0 or 1
     * gives an empty string and so a plain "()".
     */
    private String getFunctionParamsCommasText() {
      final StringBuilder functionParamsCommasTextBuilder = new StringBuilder();
      for (int i = 1; i < functionMinArity; i += 1) {
        functionParamsCommasTextBuilder.append(", ");
      }
      return functionParamsCommasTextBuilder.toString();
    }

    @Override
    public String toString() {
      return getFunctionDisplayName();
    }

  }
  
  /**
   * Carries one function's data during a drag and offers two flavors, the custom object flavor and
   * plain text.
   */
  public static class XPathFunctionTreeNodeDataTransferable implements Transferable, ClipboardOwner {

    public final static String HUMAN_PRESENTABLE_NAME = "XPathFunctionTreeNodeData";

    protected final static DataFlavor XPATH_FUNCTION_TREENODE_FLAVOR = new DataFlavor(XPathFunctionTreeNode.class, HUMAN_PRESENTABLE_NAME);

    private final XPathFunctionTreeNodeData xPathFunctionTreeNode;

    public XPathFunctionTreeNodeDataTransferable(final XPathFunctionTreeNodeData xPathFunctionTreeNode) {
      this.xPathFunctionTreeNode = xPathFunctionTreeNode;
    }

    @Override
    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      // The match is on the human-presentable name only, so any flavor carrying that name receives
      // the data object, and this check runs before the text check.
      if (flavor.getHumanPresentableName().equals(HUMAN_PRESENTABLE_NAME)) {
        return this.xPathFunctionTreeNode;
      }
      // Text flavors receive the drop text, which has empty argument slots, rather than the
      // detailed signature.
      if (flavor.isFlavorTextType()) {
        return this.xPathFunctionTreeNode.getFunctionOnDragName();
      }
      throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      // The custom flavor is listed first so that drop targets that honour order prefer the object
      // over the string.
      return new DataFlavor[] { XPATH_FUNCTION_TREENODE_FLAVOR, DataFlavor.stringFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      return flavor.getHumanPresentableName().equals(HUMAN_PRESENTABLE_NAME) || flavor.isFlavorTextType();
    }

    /**
     * Nothing is held that needs releasing when the clipboard passes to another owner.
     */
    @Override
    public void lostOwnership(final Clipboard clipboard, final Transferable contents) {

    }

    /**
     * Returns the serialized-object data flavor used for the function node data.
     * 
     * @return the function node data flavor
     */
    public static DataFlavor getSerializedDataFlavor() {
      return XPATH_FUNCTION_TREENODE_FLAVOR;
    }

  }

}
