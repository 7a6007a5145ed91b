/*
 * Shows a qualifier XML document as an editable Swing tree, where the user can add qualifier List
 * elements and can cut, copy, paste, remove, expand and collapse nodes. The constructor installs a
 * QualifierTreeModel for the document and a QualifierTreeCellRenderer. The context menu is built
 * on the first right click and then cached, and that first build also registers the Ctrl+X, Ctrl+C
 * and Ctrl+V key bindings. createMenus replaces every key listener with one that sends shortcuts
 * to the same cut, copy, paste, remove, expand, collapse and addQualifier calls the menu uses. In
 * both the menu and the listener, the root only allows add, expand and collapse, and other nodes
 * only allow add and the edit commands.
 */
package com.velnonex.ibis.configuration.ruleeditor.qualifier;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * QualifierTree is an implementation of {@link XmlTree} that provides a usual
 * context menu with cut, copy and paste functionality for the
 * {@link QualifierTreeNode}s.<br>
 * 
 */
public class QualifierTree extends XmlTree {
  private static final IBISTracer TRACER = IBISTracer
      .getTracer(QualifierTree.class);

  /**
   * Language-string key that supplies the label of the add-qualifier menu item.
   */
  public static final String MENU_ADD_QUALIFIER = "QualifierTreeAddQualifier";

  private static final String MENU_SEPARATOR_TREE_QUALIFIER = "menu_separator_tree_qualifier";

    /**
     * Element and attribute names of the qualifier format, several paired with a one-letter
     * compact name; addQualifier builds its new List and Code elements from these.
     */
    public static final String ELEMENT_NAME_LIST= "List";
    public static final String ELEMENT_NAME_LIST_COMPACT = "l";
    public static final String ELEMENT_NAME_CODE = "Code";
    public static final String ELEMENT_NAME_CODE_COMPACT = "c";
    public static final String ELEMENT_NAME_RESTRICTIONS = "Restrictions";
    public static final String ELEMENT_NAME_RESTRICTIONS_COMPACT = "r";
    public static final String ELEMENT_NAME_RESTRICTIONELEMENT="Element";
    public static final String ELEMENT_NAME_RESTRICTIONSELEMENT_COMPACT = "e";
    public static final String ATTRIBUTE_NAME_ID= "id";
    public static final String ATTRIBUTE_NAME_NAME= "name";    
    public static final String ATTRIBUTE_NAME_DEF= "def";
    private static final String ATTRIBUTE_NAME_EXP= "exp";
    public static final String ATTRIBUTE_NAME_COMPACT = "compact";
    /**
     * Placeholder values written into every new qualifier by addQualifier.
     */
    private static final String ATTRIBUTE_VALUE_NEW_ID= "new_id";
    private static final String ATTRIBUTE_NAME_NEW_DEF= "new_def";
    private static final String ATTRIBUTE_NAME_NEW_NAME= "new_name";
    public static final String ATTRIBUTE_NAME_VALUE_COMPACT = "v";

    private static final String ICON_XML_ELEMENT = "16x16/colored/xml_element_16.png";
    private static final String ICON_XML_ELEMENT_GROUP = "16x16/colored/xml_element-group_16.png";
    private static final String ICON_XML_ATTRIBUTE = "16x16/colored/xml_attribute(2)_16.png";
    private static final String ICON_CUT = "16x16/colored/context-menu_mini-cut_16.png";
    private static final String ICON_PASTE = "16x16/colored/context-menu_mini-paste_16.png";
    private static final String ICON_COPY = "16x16/colored/context-menu_mini-copy_16.png";
    private static final String ICON_REMOVE = IconConstants.CONTEXT_MENU_DELETE_16;
    private static final String ICON_COLLAPSE = "16x16/colored/context-menu_collapse_16.png"; 
    private static final String ICON_EXPAND = "16x16/colored/context-menu_expand_16.png";
    
    /**
     * The context menu and its items stay null until getContextMenu first builds them on a right
     * click; menuMouseClicked only touches the items after that build.
     */
    private ISPopupMenu contextMenu = null;
    private IBISJMenuItem menuItemCut = null;
    private IBISJMenuItem menuItemCopy = null;
    private IBISJMenuItem menuItemPaste = null;
    private IBISJMenuItem menuItemRemove = null;
    private IBISJMenuItem menuItemExpand = null;
    private IBISJMenuItem menuItemCollapse = null;
    private IBISJMenuItem menuItemAddQualifier;

    /**
     * Creates the QualifierTree instance for the specified document with the
     * given colors.
     * 
     * @param name
     *            the tree name
     * @param document
     *            the document
     * @param foreground
     *            the foreground color
     * @param background
     *            the background color
     * @param secondBackground
     *            the color for each second tree line
     */
    public QualifierTree(String name, Document document, Color foreground, Color background,
        Color secondBackground) {
      super(name, null, null);
      // The group icon marks nodes that have children, the element icon marks leaves and the
      // attribute icon marks attribute nodes; the renderer replaces null colors with black, white
      // and the plain background.
      QualifierTreeCellRenderer rend = new QualifierTreeCellRenderer(
          foreground, background, secondBackground, ImageServer.getInstance()
              .getImageIcon(ICON_XML_ELEMENT_GROUP), ImageServer.getInstance()
              .getImageIcon(ICON_XML_ELEMENT),ImageServer.getInstance()
          .getImageIcon(ICON_XML_ATTRIBUTE));
      super.setModel(new QualifierTreeModel(document));
      super.setCellRenderer(rend);
      // A null color leaves the tree's own color unchanged here, while the renderer still applies
      // its own defaults to the rows.
      if (background != null) {
        super.setBackground(background);
      }
      if (foreground != null) {
        super.setForeground(foreground);
      }
    }

    /**
     * Appends a separator and the Expand and Collapse items, both acting on the selected node;
     * menuMouseClicked sets their enabled state directly each time the menu opens.
     */
    private void addExpandTreeMenuItems(ISPopupMenu menu) {
      AbstractAction actionExpand = new AbstractAction(BasePanel
          .getLangString("XmlTreeExpand"), ImageServer.getInstance()
          .getImageIcon(ICON_EXPAND)) {
        
            public void actionPerformed(ActionEvent event) {
              expand(getSelectedNode());
            }
  
            public boolean isEnabled() {
              XmlProcessingTreeNode node = getSelectedNode();
              return node != null
                  && node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
            }
          };
  
      // initialize menu item expand
      menuItemExpand = new IBISJMenuItem(actionExpand);
      // The key listener from createMenus handles Ctrl+Right itself and expands only when the root
      // is selected.
      menuItemExpand.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
          InputEvent.CTRL_MASK));
      
      
      AbstractAction actionCollapse = new AbstractAction(BasePanel
              .getLangString("XmlTreeCollapse"), ImageServer.getInstance()
              .getImageIcon(ICON_COLLAPSE)) {

            public void actionPerformed(ActionEvent e) {
              collapse(getSelectedNode());
            }

            public boolean isEnabled() {
              XmlProcessingTreeNode node = getSelectedNode();
              return node != null
                  && node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
            }
          };

      // initialize menu item collapse
      menuItemCollapse = new IBISJMenuItem(actionCollapse);
      menuItemCollapse.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
          InputEvent.CTRL_MASK));

      menu.addSeparator();
      menu.add(menuItemExpand);
      menu.add(menuItemCollapse);

    }

    /**
     * Builds a List element with id "new_id" and name "new_name" holding one Code element with def
     * "new_def" and an empty exp. It appends this as the last child of the root node's first
     * child. Nothing happens unless the model root wraps a document node that has a child, which
     * a document without a root element lacks.
     */
    private void addQualifier() {
        Element listElement = DocumentHelper.createElement(ELEMENT_NAME_LIST);
        listElement.addAttribute(ATTRIBUTE_NAME_ID,ATTRIBUTE_VALUE_NEW_ID);
        listElement.addAttribute(ATTRIBUTE_NAME_NAME,ATTRIBUTE_NAME_NEW_NAME);
        Element code = DocumentHelper.createElement(ELEMENT_NAME_CODE);
        code.addText("");
        code.addAttribute(ATTRIBUTE_NAME_DEF, ATTRIBUTE_NAME_NEW_DEF);
        code.addAttribute(ATTRIBUTE_NAME_EXP, "");
        listElement.add(code);
        XmlProcessingTreeNode parent = ((QualifierTreeNode) this.getModel().getRoot());
        if (parent.getXmlNode().getNodeType() == Node.DOCUMENT_NODE && parent.getChildCount() > 0) {
          XmlProcessingTreeNode user = ((QualifierTreeNode)parent.getChildAt(0));
          // Index -1 appends the new List as the last child; the last argument is false here,
          // while paste passes the source node's isDistinct value.
          XmlProcessingTreeNode ret = getTreeModel().addXmlNode(
              listElement, user, -1, false);
          selectAndScrollTo(new TreePath(ret.getPath()));
        }
      }

    /**
     * Starts the menu with a separator and the add-qualifier item; menuMouseClicked enables this
     * item for every node, so a qualifier can be added whatever is selected.
     */
    private void addQualifierTreeMenuItems(JPopupMenu menu) {
		menu.addSeparator();
    	AbstractAction actionQualifier = new AbstractAction(BasePanel
        .getLangString(MENU_ADD_QUALIFIER), ImageServer.getInstance()
        .getImageIcon(ICON_XML_ELEMENT)) {
              public void actionPerformed(ActionEvent event) {
                addQualifier();
              }
    	};
    	menuItemAddQualifier = new IBISJMenuItem(actionQualifier);
    	// Alt+Q is also handled by the key listener in createMenus, even when nothing is selected.
    	menuItemAddQualifier.setAccelerator(KeyStroke.getKeyStroke(
        KeyEvent.VK_Q, InputEvent.ALT_MASK));
	addMenuItem(menu, "XmlTreeAddText", menuItemAddQualifier);	    	
    }
    
    /**
     * Adds Copy, Cut, Paste and Remove after a separator and binds Ctrl+X, Ctrl+C and Ctrl+V in
     * the WHEN_FOCUSED input map to the same actions; because getContextMenu calls this lazily,
     * those bindings exist only once the context menu has been built.
     */
    private void addTreeEditTreeMenuItems(ISPopupMenu menu) {

      AbstractAction actionCut = new AbstractAction(BasePanel
          .getLangString("Cut"), ImageServer.getInstance().getImageIcon(
          ICON_CUT)) {
        public void actionPerformed(ActionEvent event) {
          cut();
        }
      };
      menuItemCut = new IBISJMenuItem(actionCut);
      menuItemCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
          InputEvent.CTRL_MASK));

      // The boxed key code serves as the action-map key; Swing runs key listeners before key
      // bindings and skips the bindings when a listener consumed the event, so for a non-root node
      // the createMenus listener handles Ctrl+X first.
      getInputMap(WHEN_FOCUSED).put(
          KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK),
          KeyEvent.VK_X);
      getActionMap().put(KeyEvent.VK_X, actionCut);

      AbstractAction actionCopy = new AbstractAction(BasePanel
          .getLangString("Copy"), ImageServer.getInstance().getImageIcon(
          ICON_COPY)) {
        public void actionPerformed(ActionEvent e) {
          copy();
        }
      };
      menuItemCopy = new IBISJMenuItem(actionCopy);
      menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
          InputEvent.CTRL_MASK));

      getInputMap(WHEN_FOCUSED).put(
          KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
          KeyEvent.VK_C);
      getActionMap().put(KeyEvent.VK_C, actionCopy);

      AbstractAction actionPaste = new AbstractAction(BasePanel
          .getLangString("Paste"), ImageServer.getInstance().getImageIcon(
          ICON_PASTE)) {
        public void actionPerformed(ActionEvent e) {
          paste();
        }

        // Paste is offered only when the selected node is an element; paste itself inserts under
        // the selection's parent, not under the selection.
        public boolean isEnabled() {
          XmlProcessingTreeNode node = getSelectedNode();
          return node != null && node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
        }
      };
      menuItemPaste = new IBISJMenuItem(actionPaste);
      menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
          InputEvent.CTRL_MASK));

      getInputMap(WHEN_FOCUSED).put(
          KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),
          KeyEvent.VK_V);
      getActionMap().put(KeyEvent.VK_V, actionPaste);

      AbstractAction actionRemove = new AbstractAction(BasePanel
          .getLangString("XmlTreeRemove"), ImageServer.getInstance()
          .getImageIcon(ICON_REMOVE)) {
        public void actionPerformed(ActionEvent e) {
          remove();
        }
      };
      // Remove gets no accelerator; the Delete key is handled by the key listener in createMenus.
      menuItemRemove = new IBISJMenuItem(actionRemove);

      menu.addSeparator();
      menu.add(menuItemCopy);
      menu.add(menuItemCut);
      menu.add(menuItemPaste);
      menu.add(menuItemRemove);
    }
    
   
    /**
     * Lets the superclass build its menus, then removes every key listener registered on the tree
     * at that moment, including any added by the superclass or the look and feel, and installs one
     * listener in their place.
     */
    protected void createMenus() {
      super.createMenus(); 
      
      KeyListener[] keyListernerList = getKeyListeners();
      for (KeyListener element : keyListernerList) {
          removeKeyListener(element);
      }

      addKeyListener (new KeyAdapter() {
          public void keyPressed(KeyEvent event) {
            int keyCode = event.getKeyCode();
            // The modifiers must equal Ctrl alone, so Ctrl+Shift+X is not treated as cut; none of
            // these Ctrl shortcuts run without a selection.
            if (event.getModifiers() == InputEvent.CTRL_MASK && getSelectedNode() != null) {
                if (keyCode == KeyEvent.VK_RIGHT) {
                    // Keyboard expand and collapse act only on the root; for any other node the
                    // event is left unconsumed.
                    if (getSelectedNode().isRoot()) {
                      expand(getSelectedNode());
                      event.consume();
                    }
                  
                } else if (keyCode == KeyEvent.VK_LEFT) {
                    if (getSelectedNode().isRoot()) {
                      collapse(getSelectedNode());
                      event.consume();
                    }
                  
                } else if (keyCode == KeyEvent.VK_X) {
                    // The clipboard keys skip the root, which matches the menu items that are
                    // disabled for it.
                    if (!getSelectedNode().isRoot()) {
                      cut();
                      event.consume();
                    }
                  
                } else if (keyCode == KeyEvent.VK_C) {
                    if (!getSelectedNode().isRoot()) {
                      copy();
                      event.consume();
                    }
                  
                } else if (keyCode == KeyEvent.VK_V) {
                    if (!getSelectedNode().isRoot()){
                      paste();
                      event.consume();
                    }
                  
                }
            } else if (event.getModifiers() == InputEvent.ALT_MASK) {
                // Alt+Q needs no selection, because addQualifier always targets the document's
                // root element.
                if (keyCode == KeyEvent.VK_Q) {
                    addQualifier();
                    event.consume();
                }
            } else if (keyCode == KeyEvent.VK_DELETE) {
                if(getSelectedNode() != null && !getSelectedNode().isRoot()) {
                remove();
                event.consume();
                }
            }
          }
        });

    }
    
    /**
     * @param xmlNode XMLNode to wrap by TreeNode 
     * @return the QualifierTreeNode wrapping passed XMLNode
     */    
    public XmlProcessingTreeNode createTreeNode(final Node xmlNode) {
      // The node is logged only when it is non-null but is wrapped either way; the wrapper copies
      // the model's attributes-as-rows, values-as-rows and distinct flags.
      if (xmlNode != null)
          TRACER.debug("createTreeNode(): " + xmlNode.getName());
      
      QualifierTreeNode ret = new QualifierTreeNode(xmlNode);
      ret.setAttributesAsRows(getTreeModel().isAttributesAsRows());
      ret.setValuesAsRows(getTreeModel().isValuesAsRows());
      ret.setDistinct(getTreeModel().isDistinct());
      
      return ret;
    }

    /**
     * Builds the menu once and caches it; the items come in this order, each group after a
     * separator: add-qualifier, then copy, cut, paste and remove, then expand and collapse.
     */
    private JPopupMenu getContextMenu() {    	
        if (contextMenu == null) {
            ISPopupMenu menu = new ISPopupMenu();
            addQualifierTreeMenuItems(menu);
            addTreeEditTreeMenuItems(menu);
            addExpandTreeMenuItems(menu);
            contextMenu = menu;
        }
        return contextMenu;
    }  

    /*
     * Called when a mouse button is pressed and then released in the tree.
     */
    protected void menuMouseClicked(MouseEvent event) {
      if (SwingUtilities.isRightMouseButton(event)) {
        // With zero or one row selected, a right click moves the selection to the row under the
        // pointer; a selection of several rows is kept as it is.
        if (getSelectionCount() <= 1) {
          setSelectionRow(getRowForLocation(event.getX(), event.getY()));
        }
        if (getSelectionCount() > 0) {
          JPopupMenu menu = getContextMenu();
          if (menu != null) {
              // The root allows only add, expand and collapse, and every other node allows add and
              // the edit items but not expand or collapse; both branches set every item, so no
              // state from the previously clicked node carries over.
              if (getSelectedNode().isRoot()) {
                  menuItemCopy.setEnabled(false);
                  menuItemCut.setEnabled(false);
                  menuItemPaste.setEnabled(false);
                  menuItemRemove.setEnabled(false);
                  menuItemAddQualifier.setEnabled(true);
                  menuItemCollapse.setEnabled(true);
                  menuItemExpand.setEnabled(true);
                } else {
                  menuItemCopy.setEnabled(true);
                  menuItemCut.setEnabled(true);
                  menuItemPaste.setEnabled(true);
                  menuItemRemove.setEnabled(true);
                  menuItemAddQualifier.setEnabled(true);
                  menuItemCollapse.setEnabled(false);
                  menuItemExpand.setEnabled(false);
                }
              menu.show(event.getComponent(), event.getX(), event.getY());
            }
          }
        }
      }
    
    /**
     * With a non-root node selected, the target becomes its parent, so pasted copies are appended
     * as the parent's last children; with the root selected they go directly under the root.
     */
    public void paste() {      
        XmlProcessingTreeNode selected = getSelectedNode();
        if (selected != null && !selected.isRoot())
        selected = (XmlProcessingTreeNode) selected.getParent();
 
        // Needs exactly one selected node; each clipboard node is cloned and each paste is
        // selected in turn. Example: with a List selected and two Lists on the clipboard, both
        // clones are appended after the last List in the root element, and the second one ends up
        // selected.
        if (getSelectionCount() == 1 && !_clipBoardNodes.isEmpty()) {
          for (TreePath clipBoardNode : _clipBoardNodes) {
            XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) clipBoardNode
                .getLastPathComponent();
            XmlProcessingTreeNode pasted = getTreeModel().addXmlNode(
                (Node) treeNode.getXmlNode().clone(), selected, -1,
                treeNode.isDistinct());
            selectAndScrollTo(new TreePath(pasted.getPath()));
          }
        } else if (getTreeModel().getDocument().getDocument().getRootElement() == null
            && !_clipBoardNodes.isEmpty()) 
              {
               XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) _clipBoardNodes
                  .get(0).getLastPathComponent();
               if (treeNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
                  getTreeModel().setDocument(
                      DocumentHelper.createDocument((Element) treeNode
                          .getXmlNode().clone()));
                      }
               }
          else  Toolkit.getDefaultToolkit().beep(); 
      }
  }
