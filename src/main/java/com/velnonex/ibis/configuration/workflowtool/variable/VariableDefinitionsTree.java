/*
 * Shows variable definitions in a Swing tree where each variable node carries the schema part of
 * its type, resolved against the given schemas, and lets the user drag a variable or a node inside
 * its type out as a copy. One constructor lists all variables under a hidden root; the other shows
 * a single variable as the visible root. pathIndexForVariableNode records which path position then
 * holds the variable node, and dragGestureRecognized relies on it. A drag from inside a type
 * carries the node's element path and the namespaces in scope at its XML element, and for message
 * types the path's first step selects the part variable.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.dom4j.Element;

/**
 * Tree for displaying variable definitions
 */
public class VariableDefinitionsTree extends AbstractBaseTree<XsdTreeNode> implements
    DragGestureListener, DragSourceListener {

  private static final long serialVersionUID = 1L;
  private static final IBISTracer Tracer = IBISTracer.getTracer(VariableDefinitionsTree.class);
  /**
   * These are the label choices for VariableTreeNode: variable name followed by type name, or the
   * type name alone.
   */
  public static final int ROOTNODE_USE_VARIABLENAME = 0;
  public static final int ROOTNODE_USE_TYPENAME = 1;
  
  /**
   * VariableDefinitions to display
   */
  private final VariableDefinitions variables;
  
  /**
   * list of schema wrappers for looking up the variable's types.
   */
  private final List<SchemaWrapper> allSchemas;
  
  /**
   * index of the variable node within a tree path
   */
  private final int pathIndexForVariableNode;
  
  /**
   * the root node str option
   */
  private final int nameOptionForRootNode;

  /**
   * initializes the tree model
   * 
   * @param variables            variableDefinitions that should be displayed in the tree.
   * @param allSchemas           list of schema documents used for resolving types
   */
  public VariableDefinitionsTree(VariableDefinitions variables, List<SchemaWrapper> allSchemas) {
    // The fields are set before buildTree because building the nodes reads variables, allSchemas
    // and nameOptionForRootNode; init runs after the model exists.
    super(false, false);
    this.variables = variables;
    this.allSchemas = allSchemas;
    nameOptionForRootNode = ROOTNODE_USE_VARIABLENAME;
    // Under the hidden root, the variable node is the second path element.
    pathIndexForVariableNode = 1;
    buildTree();
    init();
  }

  /**
   * initializes the tree model.<br>
   * given a variable: will create a tree with the variable as root
   *
   * @param variableDefinition   variableDefinition that should be displayed in the tree.
   * @param variables            variableDefinitions that might be referred by the first one.
   * @param allSchemas           list of schema documents used for resolving types
   */
  public VariableDefinitionsTree(VariableDefinition variableDefinition, VariableDefinitions variables, List<SchemaWrapper> allSchemas, int nameOptionForRootNode) {
    super(false, false);
    this.variables   = variables;
    this.allSchemas = allSchemas;
    this.nameOptionForRootNode = nameOptionForRootNode;
    // Here the variable itself is the root, so it is the first path element.
    pathIndexForVariableNode = 0;
    buildTree(variableDefinition);
    init();
  }
  
  private final void init() {
    // Turns off Swing's built-in drag handling, so drags go through the copy-only gesture
    // recognizer registered next, with this tree as listener.
    setDragEnabled(false);

    DragSource dragSource = DragSource.getDefaultDragSource();
    dragSource.createDefaultDragGestureRecognizer(this,
                    DnDConstants.ACTION_COPY, this);
    
    setSingleSelection();
    
    TreeCellRenderer cellRenderer = new XsdTreeCellRenderer() {

      private static final long serialVersionUID = 1L;

      /**
       * {@inheritDoc}
       */
      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value,
          boolean sel, boolean expanded, boolean leaf,
          int row, boolean hasFocus) {

        //here we add an icon indicating the node type
        JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel,
          expanded, leaf, row, hasFocus);

        // Only variable nodes get a kind icon. Schema type and schema element kinds use the part
        // icons when the type is a MessagePartType, message kinds use the message icon, and
        // anything else keeps the icon set by XsdTreeCellRenderer.
        if (value instanceof VariableTreeNode) {
          VariableTreeNode variableTreeNode = (VariableTreeNode) value;
          VariableDefinition variableDefinition = variableTreeNode.getVariable();
          if (variableDefinition.getVariableType().isOfSchemaTypeKind()) {
            label.setIcon((variableDefinition.getVariableType() instanceof MessagePartType)? VariableDefinitionsTable.PART_TYPE_ICON :
              VariableDefinitionsTable.TYPE_ICON);
          } else if (variableDefinition.getVariableType().isOfSchemaElementKind()) {
            label.setIcon((variableDefinition.getVariableType() instanceof MessagePartType)? VariableDefinitionsTable.PART_ELEMENT_ICON :
              VariableDefinitionsTable.ELEMENT_ICON);
          } else if (variableDefinition.getVariableType().isOfMessageKind()) {
            label.setIcon(VariableDefinitionsTable.MESSAGE_ICON);
          }
        }
        
        return label;
      }
    };
    setCellRenderer(cellRenderer);
  }

  /**
   * Builds the tree with all variables below an invisible root.
   */
  private final void buildTree() {

    XsdTreeNode root = new VariablesRootTreeNode();

    List<VariableDefinition> variablesList = variables.getVariableDefinitionsList();
    // Top-level variables are listed in case-insensitive name order.
    Collections.sort(variablesList, VariableDefinition.CASE_INSENSITIVE_ORDER);
    for (VariableDefinition var : variablesList) {
      // Every variable node here uses the name option, which this constructor fixes to variable
      // name plus type.
      root.add(new VariableTreeNode(var, allSchemas,nameOptionForRootNode));
    }

    setTreeModel(new AbstractBaseTreeModel<XsdTreeNode>(root) {
      @Override
      protected Class<XsdTreeNode> getNodeClass() {
        return XsdTreeNode.class;
      }
    });

    // The root has no content of its own; root handles stay on so each top-level variable can be
    // expanded.
    setRootVisible(false);
    setShowsRootHandles(true);
  }

  /**
   * Builds the tree with a given variableDefinition as root.
   */
  private final void buildTree(VariableDefinition variableDefinition) {

    // The single variable becomes the visible root, and its label follows the caller's name
    // option.
    XsdTreeNode root = new VariableTreeNode(variableDefinition, allSchemas,nameOptionForRootNode);

    setTreeModel(new AbstractBaseTreeModel<XsdTreeNode>(root) {
      @Override
      protected Class<XsdTreeNode> getNodeClass() {
        return XsdTreeNode.class;
      }
    });

    setRootVisible(true);
    setShowsRootHandles(true);
  }

  /**
   * starts dragging the variable or the selected node of its type.
   */
  @Override
  public void dragGestureRecognized(DragGestureEvent dge) {
    Point dragPt = dge.getDragOrigin();
    TreePath path = getPathForLocation(dragPt.x, dragPt.y);
    // A drag starting outside any row has no path and is ignored.
    if (null == path) {
      return;
    }
    Object[] pathElements = path.getPath();
    // The element at pathIndexForVariableNode is cast to the variable node; any element beyond it
    // is a node inside the variable's type.
    if (pathElements.length >= pathIndexForVariableNode+1) {
      VariableDefinition variableDefinition = ((VariableTreeNode) pathElements[pathIndexForVariableNode]).getVariable();
      if (pathElements.length > pathIndexForVariableNode+1) {
        // The last path element is the dragged node. A node whose schema part is not an XsdNode
        // starts no drag.
        XsdTreeNode selectedXsdElementNode = (XsdTreeNode) pathElements[pathElements.length-1];
        if (selectedXsdElementNode.getXsdBit() instanceof XsdNode) {
          String xPath = null;
          xPath = XsdHelper.getElementPath((XsdNode) selectedXsdElementNode.getXsdBit());
          //determine the xml element node belonging to the selected node in the xsd tree
          Element xmlElement;
          // For an attribute, the parent element of its XML node gives the namespace context; for
          // anything else the XML node itself is cast to Element.
          if (selectedXsdElementNode.getXsdBit() instanceof XsdAttribute) {
            xmlElement = selectedXsdElementNode.getXmlNode().getParent();
          } else {
            xmlElement = (Element) selectedXsdElementNode.getXmlNode();
          }
          //determine xPath namespaces in the context of the selected xml element node
          Map<String,String> xPathNamespaces = XmlUtil.getNamespaces(xmlElement);
          // For a message-typed variable whose path has at least two slashes, the first step after
          // "/message" names a message part. Example: variable "order" and path
          // "/message/header/id" give part "header", variable "order.header" and path "/id".
          if (variableDefinition.getVariableType().isOfMessageKind() &&
              xPath != null && xPath.length() > 0 &&
              xPath.indexOf('/') != xPath.lastIndexOf('/')) {
            xPath = xPath.replaceAll("^/message", "");
            Pattern pattern = Pattern.compile("^/([^/]+)");
            Matcher matcher = pattern.matcher(xPath);
            if (matcher.find()) {
              String partName = matcher.group(1);
              variableDefinition = variables.getVariableDefinition(
                variableDefinition.getName() + "." + partName);
              //remove the match
              xPath = xPath.replaceAll("^/[^/]+", "");
            } else {
              // If no step is found, the original variable is kept and the path keeps its stripped
              // form; only a warning is logged.
              Tracer.warn("unexpected xpath: " + xPath);
            }
          }
          // The transferable carries the possibly switched variable, the schema part of its type,
          // the relative path and the namespace map.
          dge.startDrag(DragSource.DefaultCopyDrop, 
              new VariableDefinitionTransferable(variableDefinition, 
                  variableDefinition.getVariableType().getXsdBit(allSchemas),
                  xPath, xPathNamespaces), this);
        }
      } else {
        // Dragging the variable node itself sends the variable and its type's schema part without
        // any path.
        dge.startDrag(DragSource.DefaultCopyDrop, 
            new VariableDefinitionTransferable(variableDefinition, 
              variableDefinition.getVariableType().getXsdBit(allSchemas)), this);
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void dragEnter(DragSourceDragEvent dsde) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dragOver(DragSourceDragEvent dsde) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dropActionChanged(DragSourceDragEvent dsde) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dragExit(DragSourceEvent dse) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dragDropEnd(DragSourceDropEvent dsde) {
  }
  
  
  /**
   * Tree node wrapping a variable definition.
   */
  private static class VariableTreeNode extends XsdTreeNode {
    private static final long serialVersionUID = 1L;
    
    /**
     * The label text is computed once in the constructor and returned by toString.
     */
    private VariableDefinition variableDefinition;
    private String nodeName;
    
    
    public VariableTreeNode(VariableDefinition variableDefinition, List<SchemaWrapper> allSchemas, int nameOptionForRootNode) {
      this.variableDefinition = variableDefinition;
      // With ROOTNODE_USE_VARIABLENAME the label is the name, two spaces, then the qualified type
      // name; any other option value gives the type name alone.
      if (nameOptionForRootNode == ROOTNODE_USE_VARIABLENAME) {
        this.nodeName = variableDefinition.getName() + "  " + XmlUtil.getQNameString(variableDefinition.getVariableType().getTypeName());
      } else {
        this.nodeName = XmlUtil.getQNameString(variableDefinition.getVariableType().getTypeName());
      }
             
      this._onlyNameOutput = false;
      this._deep = true;
      // Resolving the type against allSchemas here gives the node the schema part that getXsdBit
      // returns, which the drag code checks for XsdNode.
      _xsdBit =  variableDefinition.getVariableType().getXsdBit(allSchemas);
    }

    public VariableDefinition getVariable() {
      return variableDefinition;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      return nodeName;
    }
    
  }

  /**
   * Objects of this type represent the invisible root node of the tree.
   */
  private static class VariablesRootTreeNode extends XsdTreeNode {
    private static final long serialVersionUID = 1L;

    public VariablesRootTreeNode() {
      // The hidden root has no schema part; buildTree adds its children explicitly.
      _xsdBit = null;
      _onlyNameOutput = false;
      _deep = true;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public AppendTreeNodeAction<XsdTreeNode> getAppendNodeAction() {
    // Returning null for the append, delete and edit actions leaves the tree without node editing
    // actions.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DeleteTreeNodesAction<XsdTreeNode> getDeleteSelectedNodesAction() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EditTreeNodeAction<XsdTreeNode> getEditSelectedNodeAction() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getComponentName() {
    return "VariableDefinitions";
  }
}
