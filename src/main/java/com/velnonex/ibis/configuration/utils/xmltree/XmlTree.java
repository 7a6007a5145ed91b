/*
 * Shows a dom4j document as a Swing tree and lets the user edit it, routing every structural
 * change (add, move, promote, demote, remove, paste, drop, comment conversion) through an
 * XmlTreeModel, often inside one undoable transaction. createMenus, run from the constructor,
 * builds the popup menus, shortcuts and mouse handling, and getCurrentPopupMenu re-evaluates each
 * action's isEnabled from the selection just before a menu shows. Searches fill the marked list
 * and markedIndex, which next, previous and getSearchCount walk. During drag and drop, dragOver
 * records the hovered row and band, and doDrop reads them to insert before, after or inside a
 * node. Clipboard lists and the last search value are static and shared by all trees.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TreeUtil;
import com.velnonex.ibis.configuration.utils.istreetable.ISXmlTreeTable;
import com.velnonex.ibis.configuration.utils.options.MultilineEditOption;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEditSupport;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * Tree component to display XML documents.
 */
public class XmlTree extends JTree implements DragGestureListener,
		DropTargetListener, DragSourceListener, XmlPanelChild {

	/**
	 * The {@link IBISTracer} of this class.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(XmlTree.class);

	/**
	 * Each MENU_ constant is a key for BasePanel.getLangString, which turns it into a menu label.
	 * addMenuItem matches a position against those translated labels, so these keys also name
	 * insert positions for extra items.
	 */
	public static final String MENU_UP = "XmlTreeUp";
	public static final String MENU_DOWN = "XmlTreeDown";
	public static final String MENU_PROMOTE = "XmlTreePromote";
	public static final String MENU_DEMOTE = "XmlTreeDemote";
	public static final String MENU_EXPAND = "XmlTreeExpand";
	public static final String MENU_COLLAPSE = "XmlTreeCollapse";
	public static final String MENU_ADD_ELEMENT = "XmlTreeAddElement";
	public static final String MENU_ADD_ATTRIBUTE = "XmlTreeAddAttribute";
	public static final String MENU_ADD_NAMESPACE = "XmlTreeAddNamespace";
	public static final String MENU_ADD_COMMENT = "XmlTreeAddComment";
	public static final String MENU_ADD_TEXT = "XmlTreeAddText";
	public static final String MENU_ADD_CDATA = "XmlTreeAddCDATA";
	public static final String MENU_EDIT = "XmlTreeEdit";
	public static final String MENU_EDIT_MULTILINE = "XmlTreeMultilineEdit";
	public static final String MENU_MULTILINE = "XmlTreeMultilineView";
	public static final String MENU_REMOVE = "XmlTreeRemove";
	public static final String MENU_CUT = "Cut";
	public static final String MENU_COPY = "Copy";
	public static final String MENU_PASTE = "Paste";
	public static final String MENU_ATTRIBUTES_AS_ROWS = "XmlTreeAttributesAsRows";
	public static final String MENU_VALUES_AS_ROWS = "XmlTreeValuesAsRows";
	public static final String MENU_NODE2COMMENT = "XmlTreeNode2Comment";
	public static final String MENU_COMMENT2NODE = "XmlTreeComment2Node";
	public static final String MENU_SEARCH_NEW_NODES = "XmlTreeSearchNewNodes";
	public static final String MENU_SEARCH_MODIFIED_NODES = "XmlTreeSearchModifiedNodes";

	/**
	 * Component names given to the three separators of the edit menu.
	 */
	public static final String MENU_SEPARATOR_TREE_NAVIGATE = "MenuTreeNavigateSeparator";
	public static final String MENU_SEPARATOR_XML_EDIT = "MenuXMLEditSeparator";
	public static final String MENU_SEPARATOR_TREE_EDIT = "MenuTreeEditSeparator";

	/**
	 * Initial name and value given to new elements, attributes, namespaces, text and CDATA nodes.
	 * The cell editor opened right after creation lets the user overwrite them.
	 */
	public static final String NO_NAME = "name";
	public static final String NO_VALUE = "value";
	/**
	 * Delay in milliseconds that the pointer must rest on one row during a drag before dnDExpand
	 * opens it. setDrop passes it to initDnDExpandTimer.
	 */
	private static final int DND_EXPAND_TIME = 1000;

	/**
	 * Cap on how many hits searchTextReturnsSearchStatus adds to the selection. Because the
	 * constructor turns on setExpandsSelectedPaths, every selected hit also gets its ancestors
	 * expanded. With 800 hits, marked keeps all 800, but only the first 500 are selected and
	 * revealed.
	 */
	private static final int MAX_NODES_TO_EXPAND_ON_FIND = 500;

	/**
	 * Read by dragGestureRecognized. setDrag(false) only clears this flag; the gesture recognizer
	 * stays registered.
	 */
	private boolean isDragOn = false;
	/**
	 * Set once the first user action is added to viewMenu, so addViewPopupAction inserts its
	 * separator a single time. isEditActionAdded does the same for editMenu.
	 */
	private boolean isViewActionAdded = false;
	private boolean isEditActionAdded = false;

	/**
	 * Drop target (<b>target</b> of <em>DnD</em> operation).
	 */
	private DropTarget dropTarget = null;

	/**
	 * Drag source (<b>source</b> of <em>DnD</em> operation).
	 */
	private DragSource dragSource = null;

	/**
	 * Static, so a search in one tree changes the value that next, previous and markNodes compare
	 * against in every other tree. Only search() assigns it.
	 */
	private static String searchValue;

	/**
	 * Kept in step with JTree's model by setModel(XmlTreeModel). Nearly all methods here
	 * dereference it without a null check, so it must be set before they run.
	 */
	private XmlTreeModel model;

	/**
	 * Static and shared by all instances: the paths of the nodes last cut or copied. paste reads
	 * isDistinct from the node at each path and, for an empty document, uses the live node behind
	 * the first path.
	 */
	protected static List<TreePath> _clipBoardNodes = new ArrayList<TreePath>();

	/**
	 * Detached clones taken at copy time, matched by index with _clipBoardNodes. Later edits of
	 * the source document therefore do not change what is pasted into elements.
	 */
	private static final List<Node> _clipBoardData = new ArrayList<Node>();

	/**
	 * Passed to the model whenever setXml loads a document.
	 */
	private URI uri = null;

	/**
	 * Handed to every XmlNodeTransferable created when a drag starts here.
	 */
	private String context;

	/**
	 * One-shot timer built by initDnDExpandTimer, which setDrop calls. getDnDTimer returns null
	 * until setDrop has run once.
	 */
	private Timer timerHover;

	/**
	 * _doHover turns true 200 ms after a drag enters (see dragEnter) and enables autoscrolling in
	 * dragOver and expanding in dnDExpand. _scrollTimerActive marks that the 200 ms timer is still
	 * pending, so dragEnter starts no second one. dragExit, drop and mouseExited reset both.
	 */
	public boolean _doHover = false;
	public boolean _scrollTimerActive = false;

	/**
	 * Last row hovered during a drag operation.
	 */
	protected int lastRow = -1;

	/**
	 * Shown by getCurrentPopupMenu when nodes are selected and the tree is editable. viewMenu
	 * covers the same case when read-only; pasteMenu is used when nothing is selected and the
	 * editable document has no root element.
	 */
	private ISPopupMenu editMenu;

	private ISPopupMenu viewMenu;

	private ISPopupMenu pasteMenu;

	/**
	 * These check boxes mirror the model's valuesAsRows and attributesAsRows flags. setModel,
	 * setXml and the read-only branch of setEditable resync them from the model, and toggling them
	 * writes back to the model.
	 */
	private IBISJCheckBoxMenuItem valuesAsRowsCheckBox;

	private IBISJCheckBoxMenuItem attributesAsRowsCheckBox;

	/**
	 * Paths of the current search hits, walked by next and previous through markedIndex;
	 * findNextFromActual expects them in ascending row order. markNodes stores the caller's list
	 * itself here, so a later markReset clears that caller's list too.
	 */
	private List<TreePath> marked = new LinkedList<TreePath>();

	/**
	 * Zero-based position of the current hit within marked. markReset sets it to 0 and
	 * findNextFromActual sets it to the chosen hit.
	 */
	private int markedIndex;

	/**
	 * Snapshot of expanded nodes as XPath strings, kept between setXml or setEditable calls so the
	 * expansion can be reapplied to new content.
	 */
	private List<String> expandedNodes;

	/**
	 * Node-age lists taken from the model before a document swap or mode change and handed back
	 * after it.
	 */
	private List<String> newNodes;

	private List<String> editedNodes;

	/**
	 * When false, setXml neither saves nor restores expanded nodes.
	 */
	private boolean automaticRememberExpands = true;

	/**
	 * When false, setXml leaves the model's new and edited node lists alone; the setter also
	 * switches the model's node-age handling.
	 */
	private boolean markNewAndEditedNodes = true;

	/**
	 * The cell renderer of the tree.
	 */
	private XmlTreeCellRenderer xmlTreeCellRenderer;

	/**
	 * Band of the hovered row during a drag: -1 for the top 3 pixels, 1 for the bottom 3, 0 for
	 * the center. doDrop treats -1 and 1 as insert before or after the selected node, and 0 as
	 * insert into it.
	 */
	private int lastDragPositionInElement;

	/**
	 * Last row doDragOver selected, so the selection changes only when the pointer reaches a
	 * different row.
	 */
	private int lastSelectedDragRow;

	/**
	 * Created on first use and then reused, so each opening replaces its text and location while
	 * the size stays.
	 */
	protected XmlPanelDialog multilineDialog;

	/**
	 * Constructor with arguments.
	 * 
	 * @param node
	 *            Node of the XML to show.
	 */
	public XmlTree(String name, Branch node) {
		// Passes no colors, so the renderer gets nulls and the tree keeps the look-and-feel
		// colors.
		this(name, node, null, null, null);
	}

	public XmlTree(String name, Branch node, Color fontColor,
			Color nonEditableBackgroundColor, Color editableBackgroundColor) {
		// A model is built only for a non-null node. With null, the delegated constructor calls
		// setXml(null) and starts with an empty document. The colors are applied to the tree
		// afterwards because this(...) must be the first statement.
		this(name, node != null ? new XmlTreeModel(node) : null,
				new XmlTreeCellRenderer(fontColor,
						nonEditableBackgroundColor,
						editableBackgroundColor, null,
						null));

		// Only the non-editable background is set on the tree itself; the editable one is only
		// passed to the renderer.
		if (nonEditableBackgroundColor != null) {
			super.setBackground(nonEditableBackgroundColor);
		}
		if (fontColor != null) {
			super.setForeground(fontColor);
		}
	}

	/**
	 * Constructor with model.
	 * 
	 * @param model
	 *            The model to display in this tree.
	 */
	public XmlTree(String name, XmlTreeModel model, XmlTreeCellRenderer renderer) {
		// createMenus must run first: setModel and setXml both write to attributesAsRowsCheckBox
		// and valuesAsRowsCheckBox, which it creates. With no model, setXml(null) finds
		// getTreeModel() null and installs a new XmlTreeModel over an empty document.
		createMenus();
		if (model == null) {
			setXml(null);
		} else {
			setModel(model);
		}
		setName(name);
		// With the root hidden, row 0 is a child of the model root. expandAll, collapseAll and
		// searchNodes rely on that.
		setRootVisible(false);
		setShowsRootHandles(true);

		setCellRenderer(renderer);
		// The editor and the tree share one renderer instance.
		setCellEditor(new XmlTreeCellEditor(this, renderer));

		setAutoscrolls(true);
		setScrollsOnExpand(true);
		setExpandsSelectedPaths(true);
		// Edits are committed rather than discarded when editing is interrupted, for example by a
		// selection change.
		setInvokesStopCellEditing(true);

		// Tooltips in a JTree only appear once the tree is registered with the ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public XmlTreeCellRenderer getXmlTreeCellRenderer() {
		return xmlTreeCellRenderer;
	}

	public XmlTreeCellEditor getXmlTreeCellEditor() {
		// Assumes the editor set in the constructor; any other editor type gives a
		// ClassCastException.
		return (XmlTreeCellEditor) getCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellRenderer(TreeCellRenderer cellRenderer) {
		super.setCellRenderer(cellRenderer);
		// Only an XmlTreeCellRenderer is remembered. With any other renderer the field keeps its
		// previous value, which the drag-and-drop code still uses.
		if (cellRenderer instanceof XmlTreeCellRenderer) {
			xmlTreeCellRenderer = (XmlTreeCellRenderer) cellRenderer;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Component getComponent() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHeader(JScrollPane scrollPane) {
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	public JButton[] getToolBarComponents() {
		// null means this child contributes no toolbar buttons.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUndoSupport(UndoableEditSupport undo) {
		// Undo support lives in the model, so the model must exist first.
		getTreeModel().setUndoSupport(undo);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isViewable(MimeTypes types) {
		// The same four XML MIME types that getData and setData treat as documents.
		return types.containsMimeType("text/xml")
				|| types.containsMimeType("application/x-xsd+xml")
				|| types.containsMimeType("application/wsdl+xml")
				|| types.containsMimeType("application/xslt+xml");
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUI() {
		super.updateUI();
		// The popup menus are not in the component hierarchy while hidden, so a look-and-feel
		// change reaches them only through these calls. markNodes also calls updateUI to refresh
		// the display after marking.
		if (editMenu != null) {
			SwingUtilities.updateComponentTreeUI(editMenu);
		}
		if (viewMenu != null) {
			SwingUtilities.updateComponentTreeUI(viewMenu);
		}
	}

	/**
	 * Sets this tree to be editable or not.
	 *
	 * @param isEditable
	 *            <code>true</code> if editable, <code>false</code> if not.
	 */
	public void setEditable(boolean isEditable) {
		// Expansion and the new and edited node lists are captured before the row-layout flags
		// change and reapplied at the end, so the view survives the switch. getExpandedNodesXPaths
		// stores its result in expandedNodes, which the last line reads.
		getExpandedNodesXPaths();
		newNodes = model.getNodeAgeNew();
		editedNodes = model.getNodeAgeEdited();

		super.setEditable(isEditable);
		// Editable mode turns both row flags on, read-only mode turns both off.
		model.setAttributesAsRows(isEditable);
		model.setValuesAsRows(isEditable);

		if (isEditable) {
			// Drop is tied to edit mode. Dragging is switched on for editing but left unchanged
			// when editing ends, so a read-only tree can stay a drag source.
			setDrop(true);
			setDrag(true);
		} else {
			setDrop(false);
			// Only this branch resyncs the check boxes with the new flags.
			attributesAsRowsCheckBox.setSelected(model.isAttributesAsRows());
			valuesAsRowsCheckBox.setSelected(model.isValuesAsRows());
		}
		model.setNodeAgeEdited(editedNodes);
		model.setNodeAgeNew(newNodes);
		setExpandedNodesXPaths(expandedNodes);
	}

	/**
	 * Creates the context menus and key bindings.
	 */
	protected void createMenus() {
		// create and initialize popup menus
		Action actionUp = new AbstractAction(
				BasePanel.getLangString(MENU_UP),
				ImageServer.getInstance().getImageIcon(
						IconConstants.CONTEXT_MENU_ARROW_NORTH)) {

			public void actionPerformed(ActionEvent e) {
				moveUp();
			}

			// updateMenu polls each action's isEnabled right before a popup is shown, so
			// availability follows the selection at that moment. keyListener calls the same
			// methods without that check, so each method guards itself.
			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null && node.getPreviousSibling() != null;
			}
		};
		IBISJMenuItem menuUp = new IBISJMenuItem(actionUp);
		// Alt+Up is also handled directly by keyListener below while the tree is editable.
		menuUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
				InputEvent.ALT_DOWN_MASK));

		Action actionDown = new AbstractAction(
				BasePanel.getLangString(MENU_DOWN),
				ImageServer.getInstance().getImageIcon(
						IconConstants.CONTEXT_MENU_ARROW_SOUTH)) {

			public void actionPerformed(ActionEvent e) {
				moveDown();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null && node.getNextSibling() != null;
			}
		};
		IBISJMenuItem menuDown = new IBISJMenuItem(actionDown);
		menuDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
				InputEvent.ALT_DOWN_MASK));

		Action actionPromote = new AbstractAction(
				BasePanel.getLangString(MENU_PROMOTE),
				ImageServer.getInstance().getImageIcon(
						IconConstants.CONTEXT_MENU_ARROW_WEST)) {

			public void actionPerformed(ActionEvent e) {
				promote();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode treeNode = getSelectedNode();
				boolean result = true;
				// Disabled without a selection, for a node with no tree parent, or for an XML node
				// with no XML parent.
				if (treeNode == null || treeNode.getParent() == null || treeNode
						.getXmlNode().getParent() == null) {
					result = false;
				} else {
					Node node = treeNode.getXmlNode();
					Element parent = node.getParent();
					// A node may have no document reference of its own; the root is then taken
					// from the parent's document. Promotion is refused for the root element and
					// for attributes whose parent is the root.
					Node root = node.getDocument() != null ? node.getDocument().getRootElement() : parent.getDocument().getRootElement();
							if (node.getNodeType() == Node.ATTRIBUTE_NODE && parent == root
									|| node == root) {
								result = false;
							}
				}
				return result;
			}
		};
		IBISJMenuItem menuPromote = new IBISJMenuItem(actionPromote);
		menuPromote.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
				InputEvent.ALT_DOWN_MASK));

		Action actionDemote = new AbstractAction(
				BasePanel.getLangString(MENU_DEMOTE),
				ImageServer.getInstance().getImageIcon(
						IconConstants.CONTEXT_MENU_ARROW_EAST)) {

			public void actionPerformed(ActionEvent e) {
				demote();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				if (node != null) {
					// Mirrors isDemotable: the previous sibling must be an element because demote
					// makes it the new parent.
					XmlProcessingTreeNode prevSibling = (XmlProcessingTreeNode) node
							.getPreviousSibling();
					return prevSibling != null
							&& prevSibling.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
				}
				return false;
			}
		};
		IBISJMenuItem menuDemote = new IBISJMenuItem(actionDemote);
		menuDemote.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
				InputEvent.ALT_DOWN_MASK));

		Action actionExpand = new AbstractAction(
				BasePanel.getLangString(MENU_EXPAND),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/context-menu_expand_16.png")) {

			public void actionPerformed(ActionEvent e) {
				expand(getSelectedNode());
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
			}
		};
		IBISJMenuItem menuExpand = new IBISJMenuItem(actionExpand);
		menuExpand.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
				InputEvent.CTRL_DOWN_MASK));
		// Expand and collapse are each wrapped in two menu items because a Swing component sits in
		// only one menu, and both editMenu and viewMenu offer them.
		IBISJMenuItem viewMenuExpand = new IBISJMenuItem(actionExpand);
		viewMenuExpand.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
				InputEvent.CTRL_DOWN_MASK));

		Action actionCollapse = new AbstractAction(
				BasePanel.getLangString(MENU_COLLAPSE),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/context-menu_collapse_16.png")) {

			public void actionPerformed(ActionEvent e) {
				collapse(getSelectedNode());
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
			}
		};
		IBISJMenuItem menuCollapse = new IBISJMenuItem(actionCollapse);
		menuCollapse.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
				InputEvent.CTRL_DOWN_MASK));
		IBISJMenuItem viewMenuCollapse = new IBISJMenuItem(actionCollapse);
		viewMenuCollapse.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
				InputEvent.CTRL_DOWN_MASK));

		Action actionAddElement = new AbstractAction(
				BasePanel.getLangString(MENU_ADD_ELEMENT),
				ImageServer.getInstance().getImageIcon(
						"16x16/xml_element_16.png")) {

			public void actionPerformed(ActionEvent e) {
				addElement();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				// Enabled on an empty document with nothing selected, so a first root element can
				// be created, or when an element is selected.
				return (node == null && model != null && ((XmlTreeNode) model
						.getRoot()).getChildCount() == 0)
						|| (node != null && node.getXmlNode().getNodeType() == Node.ELEMENT_NODE);
			}
		};
		IBISJMenuItem menuAddElement = new IBISJMenuItem(actionAddElement);
		IBISJMenuItem pasteAddElement = new IBISJMenuItem(actionAddElement);
		menuAddElement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
				InputEvent.ALT_DOWN_MASK));
		pasteAddElement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
				InputEvent.ALT_DOWN_MASK));

		Action actionAddAttribute = new AbstractAction(
				BasePanel.getLangString(MENU_ADD_ATTRIBUTE),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/xml_attribute_16.png")) {

			public void actionPerformed(ActionEvent e) {
				addAttribute();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
			}
		};
		IBISJMenuItem menuAddAttribute = new IBISJMenuItem(actionAddAttribute);
		menuAddAttribute.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
				InputEvent.ALT_DOWN_MASK));

		Action actionAddNamespace = new AbstractAction(
				BasePanel.getLangString(MENU_ADD_NAMESPACE),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/xml_namespace_16.png")) {

			public void actionPerformed(ActionEvent e) {
				addNamespace();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
			}
		};
		IBISJMenuItem menuAddNamespace = new IBISJMenuItem(actionAddNamespace);
		menuAddNamespace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				InputEvent.ALT_DOWN_MASK));

		Action actionAddComment = new AbstractAction(
				BasePanel.getLangString(MENU_ADD_COMMENT),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/xml_comment_16.png")) {

			public void actionPerformed(ActionEvent e) {
				addComment();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
			}
		};
		IBISJMenuItem menuAddComment = new IBISJMenuItem(actionAddComment);
		menuAddComment.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				InputEvent.ALT_DOWN_MASK));

		Action actionAddText = new AbstractAction(
				BasePanel.getLangString(MENU_ADD_TEXT),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/xml_text_16.png")) {

			public void actionPerformed(ActionEvent e) {
				addText();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
			}
		};
		IBISJMenuItem menuAddText = new IBISJMenuItem(actionAddText);
		menuAddText.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
				InputEvent.ALT_DOWN_MASK));

		Action actionAddCDATA = new AbstractAction(
				BasePanel.getLangString(MENU_ADD_CDATA),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/xml_cdata_16.png")) {

			public void actionPerformed(ActionEvent e) {
				addCDATA();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
			}
		};
		IBISJMenuItem menuAddCDATA = new IBISJMenuItem(actionAddCDATA);
		menuAddCDATA.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
				InputEvent.ALT_DOWN_MASK));

		Action actionEdit = new AbstractAction(
				BasePanel.getLangString(MENU_EDIT),
				ImageServer.getInstance().getImageIcon(
						IconConstants.CONTEXT_MENU_EDIT)) {

			public void actionPerformed(ActionEvent e) {
				// There is no isEnabled override, so updateMenu always enables Edit; editMenu only
				// appears when something is selected.
				startEditingAtPath(getSelectionPath());
			}
		};
		IBISJMenuItem menuEdit = new IBISJMenuItem(actionEdit);
		menuEdit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));

		Action actionMultilineEdit = new AbstractAction(
				BasePanel.getLangString(MENU_EDIT_MULTILINE),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/context-menu_edit-multiline_16.png")) {

			public void actionPerformed(ActionEvent e) {
				multilineViewEdit(false);
			}
		};
		IBISJMenuItem menuMultilineEdit = new IBISJMenuItem(actionMultilineEdit);
		menuMultilineEdit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
				InputEvent.ALT_DOWN_MASK));

		Action actionMultiline = new AbstractAction(
				BasePanel.getLangString(MENU_MULTILINE),
				ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT)) {

			public void actionPerformed(ActionEvent e) {
				multilineViewEdit(true);
			}
		};
		IBISJMenuItem menuMultiline = new IBISJMenuItem(actionMultiline);
		// Same shortcut as the multiline edit item, but this item lives only in viewMenu and the
		// other only in editMenu.
		menuMultiline.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
				InputEvent.ALT_DOWN_MASK));

		Action actionRemove = new AbstractAction(
				BasePanel.getLangString(MENU_REMOVE),
				ImageServer.getInstance().getImageIcon(
						IconConstants.CONTEXT_MENU_DELETE_16)) {

			public void actionPerformed(ActionEvent e) {
				remove();
			}
		};
		IBISJMenuItem menuRemove = new IBISJMenuItem(actionRemove);
		menuRemove.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

		Action actionCut = new AbstractAction(
				BasePanel.getLangString(MENU_CUT),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/context-menu_mini-cut_16.png")) {

			public void actionPerformed(ActionEvent e) {
				// The Ctrl+X binding below is active in read-only mode too, so cut checks
				// editability itself. Paste does the same; copy works in both modes.
				if (isEditable()) {
					cut();
				}
			}
		};
		IBISJMenuItem menuCut = new IBISJMenuItem(actionCut);
		menuCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				InputEvent.CTRL_DOWN_MASK));
		// The Integer key code doubles as the action-map key. Entries in the component's own maps
		// take precedence over the look-and-feel's tree bindings for the same stroke.
		getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK),
				KeyEvent.VK_X);
		getActionMap().put(KeyEvent.VK_X, actionCut);

		Action actionCopy = new AbstractAction(
				BasePanel.getLangString(MENU_COPY),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/context-menu_mini-copy_16.png")) {

			public void actionPerformed(ActionEvent e) {
				copy();
			}
		};
		IBISJMenuItem menuCopy = new IBISJMenuItem(actionCopy);
		menuCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				InputEvent.CTRL_DOWN_MASK));
		IBISJMenuItem viewMenuCopy = new IBISJMenuItem(actionCopy);
		viewMenuCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				InputEvent.CTRL_DOWN_MASK));
		getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
				KeyEvent.VK_C);
		getActionMap().put(KeyEvent.VK_C, actionCopy);

		Action actionPaste = new AbstractAction(
				BasePanel.getLangString(MENU_PASTE),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/context-menu_mini-paste_16.png")) {

			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					paste();
				}
			}

			// Same rule as adding an element, since paste inserts under the selected element or
			// starts an empty document.
			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return (node == null && model != null && ((XmlTreeNode) model
						.getRoot()).getChildCount() == 0)
						|| (node != null && node.getXmlNode().getNodeType() == Node.ELEMENT_NODE);
			}
		};

		IBISJMenuItem menuPaste = new IBISJMenuItem(actionPaste);
		IBISJMenuItem pastePaste = new IBISJMenuItem(actionPaste);
		menuPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
				InputEvent.CTRL_DOWN_MASK));
		pastePaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
				InputEvent.CTRL_DOWN_MASK));
		getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK),
				KeyEvent.VK_V);
		getActionMap().put(KeyEvent.VK_V, actionPaste);

		attributesAsRowsCheckBox = new IBISJCheckBoxMenuItem(
				new AbstractAction(BasePanel
						.getLangString(MENU_ATTRIBUTES_AS_ROWS)) {

					@Override
					public void actionPerformed(ActionEvent e) {
						// A check box menu item has already toggled its state when the action
						// fires, so isSelected is the new value.
						model.setAttributesAsRows(attributesAsRowsCheckBox
								.isSelected());
					}
				});

		valuesAsRowsCheckBox = new IBISJCheckBoxMenuItem(new AbstractAction(
				BasePanel.getLangString(MENU_VALUES_AS_ROWS)) {

					@Override
					public void actionPerformed(ActionEvent e) {
						model.setValuesAsRows(valuesAsRowsCheckBox
								.isSelected());
					}
				});

		Action actionNodeToComment = new AbstractAction(
				BasePanel.getLangString(MENU_NODE2COMMENT)) {

			public void actionPerformed(ActionEvent e) {
				nodeToComment();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
			}
		};
		IBISJMenuItem menuNodeToComment = new IBISJMenuItem(actionNodeToComment);
		menuNodeToComment.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK));

		Action actionCommentToNode = new AbstractAction(
				BasePanel.getLangString(MENU_COMMENT2NODE)) {

			public void actionPerformed(ActionEvent e) {
				commentToNode();
			}

			public boolean isEnabled() {
				XmlProcessingTreeNode node = getSelectedNode();
				return node != null
						&& node.getXmlNode().getNodeType() == Node.COMMENT_NODE;
			}
		};
		IBISJMenuItem menuCommentToNode = new IBISJMenuItem(actionCommentToNode);
		menuCommentToNode.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.ALT_DOWN_MASK));

		Action actionSearchNewNodes = new AbstractAction(
				BasePanel.getLangString(MENU_SEARCH_NEW_NODES)) {

			public void actionPerformed(ActionEvent e) {
				// Takes the nodes the model reports as new; markNodes makes this list the marked
				// list for next and previous. findNextFromActual sets markedIndex to the first hit
				// at or below the current selection, but its return value is not used, so the
				// selection does not move. markNodes only flags a node whose text contains the
				// last search value.
				List<TreePath> normalizedTreePaths = new ArrayList<TreePath>();
				for (XmlProcessingTreeNode xmlNode : model
						.getNodeAgeNewNodes()) {
					normalizedTreePaths
							.add(new TreePath(xmlNode.getPath()));
				}
				markNodes(normalizedTreePaths);
				TreePath[] normalizedPaths = marked.toArray(new TreePath[0]);
				findNextFromActual(normalizedPaths);
			}
		};
		IBISJMenuItem menuSearchNewNodes = new IBISJMenuItem(actionSearchNewNodes);

		Action actionSearchModifiedNodes = new AbstractAction(
				BasePanel.getLangString(MENU_SEARCH_MODIFIED_NODES)) {

			public void actionPerformed(ActionEvent e) {
				// Same as the new-nodes action, for the nodes the model reports as edited.
				List<TreePath> normalizedTreePaths = new ArrayList<TreePath>();
				for (XmlProcessingTreeNode xmlNode : model
						.getNodeAgeEditedNodes()) {
					normalizedTreePaths
							.add(new TreePath(xmlNode.getPath()));
				}
				markNodes(normalizedTreePaths);
				TreePath[] normalizedPaths = marked.toArray(new TreePath[0]);
				findNextFromActual(normalizedPaths);
			}
		};
		IBISJMenuItem menuSearchModifiedNodes = new IBISJMenuItem(
				actionSearchModifiedNodes);

		// separators
		JSeparator treeNavigateSeparator = new JSeparator();
		treeNavigateSeparator.setName(MENU_SEPARATOR_TREE_NAVIGATE);
		JSeparator xmlEditSeparator = new JSeparator();
		xmlEditSeparator.setName(MENU_SEPARATOR_XML_EDIT);
		JSeparator treeEditSeparator = new JSeparator();
		treeEditSeparator.setName(MENU_SEPARATOR_TREE_EDIT);

		// The order here fixes the order of the edit menu; addMenuItem can later insert items in
		// front of a named entry.
		editMenu = new ISPopupMenu();
		editMenu.add(menuUp);
		editMenu.add(menuDown);
		editMenu.add(menuPromote);
		editMenu.add(menuDemote);
		editMenu.add(menuExpand);
		editMenu.add(menuCollapse);
		editMenu.add(treeNavigateSeparator);
		editMenu.add(menuAddElement);
		editMenu.add(menuAddAttribute);
		editMenu.add(menuAddNamespace);
		editMenu.add(menuAddComment);
		editMenu.add(menuAddText);
		editMenu.add(menuAddCDATA);
		editMenu.add(xmlEditSeparator);
		editMenu.add(menuEdit);
		editMenu.add(menuMultilineEdit);
		editMenu.add(menuRemove);
		editMenu.add(treeEditSeparator);
		editMenu.add(menuCut);
		editMenu.add(menuCopy);
		editMenu.add(menuPaste);

		// updateMenu recurses into JMenu children, so the Tools items get their enabled state
		// refreshed as well.
		ISMenu toolsMenu = new ISMenu("Tools");
		toolsMenu.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/empty_16.png"));
		editMenu.add(toolsMenu);
		toolsMenu.add(menuNodeToComment);
		toolsMenu.add(menuCommentToNode);
		toolsMenu.add(menuSearchNewNodes);
		toolsMenu.add(menuSearchModifiedNodes);

		// Offered when the editable document has no root element.
		pasteMenu = new ISPopupMenu();
		pasteMenu.add(pastePaste);
		pasteMenu.add(pasteAddElement);

		// Read-only menu: copy, expand, collapse and the view-only multiline dialog.
		viewMenu = new ISPopupMenu();
		viewMenu.add(viewMenuCopy);
		viewMenu.add(viewMenuExpand);
		viewMenu.add(viewMenuCollapse);
		viewMenu.add(new JSeparator());
		viewMenu.add(menuMultiline);

		MouseAdapter mouseListener = new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// A double click on a text row whose element text spans several lines opens the
				// multiline dialog instead; stopEditing then ends any inline editing the same
				// click started.
				if (e.getClickCount() > 1) {
					if (multilineTextEdit(getSelectedNode())) {
						stopEditing();
					}
				}
				// Every click passes here, but only right clicks show a menu.
				menuMouseClicked(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the tree cancels the hover state, so autoscroll and auto-expand stop.
				XmlTree.this._doHover = false;
				XmlTree.this._scrollTimerActive = false;
			}
		};
		addMouseListener(mouseListener);

		KeyAdapter keyListener = new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				// The modifiers must equal Ctrl exactly, so Ctrl+Shift+Right is not caught. Expand
				// and collapse also work in read-only mode; every other shortcut below needs an
				// editable tree. Consuming the event keeps the tree's own key bindings for the
				// same key from also running.
				if (e.getModifiers() == InputEvent.CTRL_MASK) {
					if (keyCode == KeyEvent.VK_RIGHT) {
						expand(getSelectedNode());
						e.consume();
					} else if (keyCode == KeyEvent.VK_LEFT) {
						collapse(getSelectedNode());
						e.consume();
					}
				} else if (isEditable()) {

					if (e.getModifiers() == InputEvent.ALT_MASK) {
						if (keyCode == KeyEvent.VK_UP) {
							moveUp();
							e.consume();
						} else if (keyCode == KeyEvent.VK_DOWN) {
							moveDown();
							e.consume();
						} else if (keyCode == KeyEvent.VK_LEFT) {
							promote();
							e.consume();
						} else if (keyCode == KeyEvent.VK_RIGHT) {
							demote();
							e.consume();
						} else if (keyCode == KeyEvent.VK_E) {
							addElement();
							e.consume();
						} else if (keyCode == KeyEvent.VK_A) {
							addAttribute();
							e.consume();
						} else if (keyCode == KeyEvent.VK_T) {
							addText();
							e.consume();
						} else if (keyCode == KeyEvent.VK_D) {
							addCDATA();
							e.consume();
						} else if (keyCode == KeyEvent.VK_S) {
							addNamespace();
							e.consume();
						} else if (keyCode == KeyEvent.VK_C) {
							addComment();
							e.consume();
						} else if (keyCode == KeyEvent.VK_INSERT) {
							multilineViewEdit(false);
							e.consume();
						} else if (keyCode == KeyEvent.VK_MINUS
								|| keyCode == KeyEvent.VK_SUBTRACT) {
							// Both the main minus key and the keypad subtract key convert to a
							// comment; plus and keypad add convert back.
							nodeToComment();
							e.consume();
						} else if (keyCode == KeyEvent.VK_PLUS
								|| keyCode == KeyEvent.VK_ADD) {
							commentToNode();
							e.consume();
						}
					} else {
						// Delete and Insert without modifiers. Insert starts editing only when a
						// node is selected.
						if (keyCode == KeyEvent.VK_DELETE) {
							remove();
							e.consume();
						} else if (keyCode == KeyEvent.VK_INSERT) {
							XmlProcessingTreeNode treeNode = getSelectedNode();
							if (treeNode != null) {
								startEditingAtPath(new TreePath(treeNode.getPath()));
							}
							e.consume();
						}
					}
				}
			}
		};
		addKeyListener(keyListener);
	}

	/**
	 * Sets the context for which this tree works. It is passed to the
	 * transferables of drag operations.
	 *
	 * @param context
	 *            The context to work on.
	 */
	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * Returns the context for which this tree works.
	 *
	 * @return The context for which this tree executes.
	 */
	public String getContext() {
		return context;
	}

	/**
	 * Returns a list of XPath expressions for every node that is expanded.
	 *
	 * @return The XPath expressions of the expanded nodes.
	 */
	public List<String> getExpandedNodesXPaths() {
		// Also stores the list in expandedNodes, which setEditable reapplies.
		expandedNodes = TreeUtil.saveExpandedXPaths(this);
		return expandedNodes;
	}

	/**
	 * Returns a list of XPath expressions for every node that is expanded.
	 *
	 * @param maxExpandedNodes
	 *            Maximal number of nodes that are returned.
	 * @return The XPath expressions of the expanded nodes.
	 */
	public List<String> getExpandedNodesXPaths(int maxExpandedNodes) {
		expandedNodes = TreeUtil.saveExpandedXPaths(this);
		// subList is a view over the stored list, not a copy. With 10 expanded nodes and a maximum
		// of 4, the first 4 are returned while expandedNodes still holds all 10.
		if (expandedNodes.size() > maxExpandedNodes) {
			return expandedNodes.subList(0, maxExpandedNodes);
		} else {
			return expandedNodes;
		}
	}

	public void setExpandedNodesXPaths(List<String> newExpandedNodes) {
		// The list is kept by reference and later reused by setXml.
		expandedNodes = newExpandedNodes;
		TreeUtil.expandXPaths(this, expandedNodes);
	}

	/**
	 * Converts the selected element nodes into comment nodes. If the
	 * serialized node contains "--" or cannot be stored as a comment, it is
	 * encoded and prefixed with the element name and " - ".
	 *
	 * The root element and selected nodes that are not element nodes are left
	 * unchanged.
	 */
	private void nodeToComment() {

		// All conversions run in one undoable transaction. The selected rows are restored in
		// finally because inserting and removing rows changes the selection.
		TreePath[] selectedPaths = getSelectionPaths();
		if (selectedPaths != null) {
			model.startUndoableTransaction();
			int[] selRows = getSelectionRows();
			try {
				List<TreePath> selectedPathList = TreeUtil
						.normalizeHierarchy(selectedPaths);
				for (TreePath path : selectedPathList) {
					XmlTreeNode treeNode = (XmlTreeNode) path
							.getLastPathComponent();
					Node xmlNode = treeNode.getXmlNode();
					if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {

						Document doc = treeNode.getXmlNode().getDocument();
						// The document's declared encoding, or UTF-8 if none, turns the text into
						// bytes for Encoder.
						String encoding = (doc.getXMLEncoding() != null) ? doc
								.getXMLEncoding() : "UTF-8";

						// The root element is never converted.
						if (xmlNode != doc.getRootElement()) {
							String strNode = XmlUtil.serialize(xmlNode);
							// "--" is not allowed in comment text, so the
							// serialized node is encoded.
							if (strNode.contains("--")) {
								// Example: an element named item whose markup contains "--"
								// becomes the comment "item - " followed by the encoded bytes.
								// commentToNode decodes the part after " - ".
								try {
									strNode = new String(Encoder
											.encode(strNode.getBytes(encoding)));

									strNode = xmlNode.getName() + " - "
											+ strNode;
								} catch (UnsupportedEncodingException e) {
									// An unsupported encoding ends the whole method. Conversions
									// already done stay, and finally still closes the transaction.
									return;
								}
							}

							// The comment goes in at the element's own index, pushing the element
							// one place down. Removing the element afterwards leaves the comment
							// exactly where the element was.
							int index = treeNode.getParent().getIndex(treeNode);
							try {
								model.addXmlNode(
										DocumentHelper.createComment(strNode),
										(XmlProcessingTreeNode) treeNode
												.getParent(), index, false);
							} catch (Throwable e) {
								// If the model rejects the text, the method retries once with the
								// encoded and prefixed form.
								try {
									strNode = new String(Encoder
											.encode(strNode.getBytes(encoding)));
									strNode = xmlNode.getName() + " - "
											+ strNode;
								} catch (UnsupportedEncodingException ee) {
									return;
								}

								model.addXmlNode(
										DocumentHelper.createComment(strNode),
										(XmlProcessingTreeNode) treeNode
												.getParent(), index, false);
							}

							model.removeNodeFromParentWithUndo(treeNode);
						}
					}
				} // foreach selectedNodes list
			} finally {
				model.stopUndoableTransaction();
				setSelectionRows(selRows);
			}
		} // if (selectedPaths)
	}

	/**
	 * Converts the selected comment nodes back into element nodes.
	 *
	 * If the comment text is no well-formed XML, the part after " - " is
	 * decoded as written by <code>nodeToComment()</code>.
	 */
	private void commentToNode() {

		TreePath[] selectedPaths = getSelectionPaths();
		if (selectedPaths != null) {
			model.startUndoableTransaction();
			int[] selRows = getSelectionRows();
			try {
				List<TreePath> selectedPathList = TreeUtil
						.normalizeHierarchy(selectedPaths);
				for (TreePath path : selectedPathList) {
					XmlTreeNode treeNode = (XmlTreeNode) path
							.getLastPathComponent();
					Node xmlNode = treeNode.getXmlNode();

					if (xmlNode.getNodeType() == Node.COMMENT_NODE) {

						// A comment not attached to a document ends the whole method, as does an
						// empty comment or an unsupported encoding below.
						if (xmlNode.getDocument() == null) {
							return;
						}

						Document doc = treeNode.getXmlNode().getDocument();
						String encoding = (doc.getXMLEncoding() != null) ? doc
								.getXMLEncoding() : "UTF-8";

						byte[] data = null;
						byte[] commentText = null;
						try {
							if (xmlNode.getText().isEmpty()) {
								return;
							}

							// data holds the whole text and commentText the part after the first "
							// - ". Example: "item - ABC" gives index 4 plus 3, so commentText is
							// "ABC". Without " - ", indexOf returns -1 and the slice starts at
							// index 2.
							data = xmlNode.getText().getBytes(encoding);
							commentText = xmlNode
									.getText()
									.substring(
											xmlNode.getText().indexOf(" - ")
													+ 3).getBytes(encoding);

						} catch (UnsupportedEncodingException e) {
							return;
						}

						// As in nodeToComment, the restored element takes the comment's index
						// before the comment is removed.
						int index = treeNode.getParent().getIndex(treeNode);
						Node child = null;
						try {
							// First the whole comment text is parsed as XML, which handles
							// comments written without encoding. If that throws VelnonexException,
							// the slice after " - " is decoded and parsed instead. If that also
							// fails, the tree beeps and the method returns.
							child = XmlUtil.getDocument(
									new InputStreamReader(
											new ByteArrayInputStream(data),
											encoding)).getRootElement();
						} catch (UnsupportedEncodingException e) {
							return;
						} catch (VelnonexException e) {
							data = Encoder.decode(commentText);
							try {
								child = XmlUtil.getDocument(
										new InputStreamReader(
												new ByteArrayInputStream(data),
												encoding)).getRootElement();
							} catch (Exception ee) {
								Toolkit.getDefaultToolkit().beep();
								return;
							}
						}

						model.addXmlNode(child,
								(XmlProcessingTreeNode) treeNode.getParent(),
								index, false);

						model.removeNodeFromParentWithUndo(treeNode);

					} else {
						// In case a non comment nodes was selected a beep is
						// expected, as in other places too
						Toolkit.getDefaultToolkit().beep();
					}
				} // foreach selectedNodes list
			} finally {
				model.stopUndoableTransaction();
				setSelectionRows(selRows);
			}
		} // if (selectedPaths)
	}

	/**
	 * Selects the given path and starts editing the value.
	 *
	 * @param path
	 *            The path to select and edit.
	 */
	private void selectAndStartEditing(TreePath path) {
		// A null path is ignored.
		if (path != null) {
			selectAndScrollTo(path);
			startEditingAtPath(path);
		}
	}

	public void selectAndScrollTo(TreePath path) {
		TreeUtil.selectAndScrollTo(this, path);
	}

	/**
	 * Scrolls to the first marked item.
	 *
	 */
	public void scrollToMarked() {
		// Always scrolls to the first entry, not to the one at markedIndex.
		if (!marked.isEmpty()) {
			TreePath path = marked.get(0);
			scrollPathToVisible(path);
		}
	}

	/**
	 * Starts an editing session on the given path.
	 *
	 * @param path
	 *            The path to edit.
	 */
	@Override
	public void startEditingAtPath(TreePath path) {
		// path must be non-null. Text rows whose element text has line breaks go to the dialog;
		// every other row uses the inline editor.
		if (!multilineTextEdit((XmlProcessingTreeNode) path.getLastPathComponent())) {
			super.startEditingAtPath(path);
		}
	}

	/**
	 * Multi line text editing.
	 *
	 * @param treeNode
	 *            The node to edit.
	 * @return <code>true</code> if the multi line dialog was used.
	 */
	private boolean multilineTextEdit(XmlProcessingTreeNode treeNode) {
		if (treeNode != null) {

			// 10 is the line feed character. The check covers the whole text of the parent
			// element, not just this node. After trim no line break can sit at index 0, so "> 0"
			// finds any line break in non-blank text.
			Node node = treeNode.getXmlNode();

			// check if is text of element and contains line breaks
			if (node.getNodeType() == Node.TEXT_NODE
					&& node.getParent().getText().trim().indexOf(10) > 0) {
				// The selection becomes a one-component path holding only the parent node.
				// multilineViewEdit reads its last component, so the dialog edits the element's
				// text.
				setSelectionPath(new TreePath(treeNode.getParent()));
				multilineViewEdit(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens a multi line view/edit dialog.
	 *
	 * @param isReadOnly
	 *            <code>true</code> if the node test value is readable only,
	 *            this affects the title of the dialog and the availability of
	 *            the cancel button
	 *
	 */
	protected void multilineViewEdit(boolean isReadOnly) {

		// Nothing happens without a selection.
		if(getSelectionPath() == null) return;
		XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) getSelectionPath()
				.getLastPathComponent();
		Node node = treeNode.getXmlNode();

		Point p = getPoint();

		// get stored dialog bounds or default one
		DialogBounds db = new DialogBounds(
				MultilineEditOption.Bounds);
		// The screen point p and a 400 by 300 size are passed to DialogBounds, which supplies the
		// dialog's position and size.
		Point l = db.getLocation(p.x, p.y);
		Dimension d = db.getSize(400, 300);

		// The dialog is created on first use; later openings only move it and replace its text.
		if (multilineDialog == null) {
			multilineDialog = new XmlPanelDialog(l, d,
					node.getText(), false, false);
			multilineDialog.setTitle(BasePanel
					.getLangString(MENU_EDIT_MULTILINE));
		} else {
			multilineDialog.setLocation(l);
			multilineDialog.setText(node.getText());
		}

		setDialogTitlesAndReadOnly(isReadOnly);
		// The lines after this read the dialog's result as soon as setVisible returns, then save
		// its bounds for the next opening.
		multilineDialog.setVisible(true);

		// set focus on tree
		ComponentUtils.requestFocusForComponentAndParentWindow(XmlTree.this);

		// store multiline dialog bounds
		db.keepFrom(multilineDialog);

		// Read-only viewing also passes through updateInputToNode.
		updateInputToNode(treeNode, node);
	}

	/**
	 * @return The screen location used to place the multi line dialog.
	 */
	private Point getPoint() {
		Point p;
		// Inside a scroll pane, the viewport's parent is the JScrollPane, so its screen position
		// places the dialog over the visible area. Otherwise the tree's own location is converted.
		if (getParent() != null && getParent().getParent() != null
				&& getParent().getParent() instanceof JScrollPane) {
			p = getParent().getParent().getLocationOnScreen();
		} else {
			p = this.getLocation();
			SwingUtilities.convertPointToScreen(p, this);
		}
		return p;
	}

	/**
	 * Stores the text of the multi line dialog in the node unless the dialog
	 * was canceled.
	 */
	private void updateInputToNode(final XmlProcessingTreeNode treeNode,
			final Node node) {
		if (!multilineDialog.isCanceled()) {

			// set the new value of node
			String value = multilineDialog.getText();
			// The model applies the new text to the node behind the selected row.
			model.changeTextOfNode(treeNode, value);

			// if element refresh all children that are text or CDATA nodes
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// For an element, its text and CDATA child rows are reported as changed, so they
				// repaint with the new content.
				treeNode.getChildList().forEach(aChild -> {
							XmlProcessingTreeNode child = (XmlProcessingTreeNode) aChild;
							if (child.getXmlNode().getNodeType() == Node.TEXT_NODE
									|| child.getXmlNode().getNodeType() == Node.CDATA_SECTION_NODE) {
								model.nodeChanged(child);
							}
				});
			}// end if element
		} // end if !isCancel
	}

	protected void setDialogTitlesAndReadOnly(boolean isReadOnly) {
		// set title to view or edit mode
		if (isReadOnly) {
			multilineDialog.setTitle(BasePanel.getLangString(MENU_MULTILINE));
		} else {
			multilineDialog.setTitle(BasePanel.getLangString(MENU_EDIT_MULTILINE));
		}
		// Read-only mode hides the cancel button.
		multilineDialog.setReadOnly(isReadOnly);
		multilineDialog.setCancelButtonVisible(!isReadOnly);
	}

	public XmlPanelDialog getMultilineDialog() {
		if (multilineDialog == null) {
			// Created at (0,0) when nobody has opened it yet; multilineViewEdit then reuses this
			// instance.
			multilineDialog =
					new XmlPanelDialog(new Point(0, 0), new DialogBounds(
							MultilineEditOption.Bounds).getSize(400, 300), "", false, false);
		}
		return multilineDialog;
	}

	protected boolean useNamespaceOnElementCreation(Namespace namespace) {
		// Returning false makes addElement create new child elements without the parent's
		// namespace.
		return true;
	}

	/**
	 * Adds a new element after the selected node.
	 */
	protected void addElement() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		// Without a selection, the element goes to index 0 under the hidden root. The menu only
		// enables this for an empty document, but Alt+E reaches it directly.
		if (treeNode == null) {
			XmlProcessingTreeNode newNode = new XmlTreeNode(DocumentHelper
					.createElement(NO_NAME));

			model.insertNodeIntoWithUndo(newNode, (XmlProcessingTreeNode) model
					.getRoot(), 0);

			selectAndStartEditing(new TreePath(newNode.getPath()));
		} else if (treeNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
			// By default the new child uses the selected element's namespace, so it shares that
			// URI and prefix.
			Namespace namespace = ((Element)treeNode.getXmlNode()).getQName()
					.getNamespace();
			XmlProcessingTreeNode newNode;
			if (useNamespaceOnElementCreation(namespace)) {
				newNode = model.addXmlNode(DocumentHelper
						.createElement(new QName(NO_NAME, namespace)), treeNode, -1,
						false);
			} else {
				newNode = model.addXmlNode(DocumentHelper
						.createElement(NO_NAME), treeNode, -1, false);
			}
			selectAndStartEditing(new TreePath(newNode.getPath()));
		}
	}

	/**
	 * Adds a new attribute to the selected element node.
	 */
	protected void addAttribute() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (treeNode == null) {
			return;
		}
		if (treeNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
			// The attribute is created with the selected element as owner and then registered
			// through the model, which makes it a row.
			XmlProcessingTreeNode newNode = model.addXmlNode(DocumentHelper
					.createAttribute((Element) treeNode.getXmlNode(), NO_NAME,
							NO_VALUE), treeNode, -1, false);
			selectAndStartEditing(new TreePath(newNode.getPath()));
		}
	}

	/**
	 * Adds a new namespace to the selected element node.
	 */
	protected void addNamespace() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (treeNode == null) {
			return;
		}
		if (treeNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
			XmlProcessingTreeNode newNode = model.addXmlNode(DocumentHelper
					.createNamespace(NO_NAME, NO_VALUE), treeNode, -1, false);
			selectAndStartEditing(new TreePath(newNode.getPath()));
		}
	}

	/**
	 * Adds a new comment to the selected element node.
	 */
	protected void addComment() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (treeNode == null) {
			return;
		}
		if (treeNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
			// If the element has non-blank text but no text row yet, that text is first moved into
			// a text child marked with setIsParentTextNodeCreated, so the new comment follows it.
			// Example: <a>hi</a> yields a text child "hi" followed by an empty comment, which
			// opens in the editor.
			String value = treeNode.getXmlNode().getText().trim();
			if (value.length() != 0) {
				boolean found = false;
				if (!treeNode.getChildList().isEmpty()) {
					for (Object o : treeNode.getChildList()) {
						XmlProcessingTreeNode child = (XmlProcessingTreeNode) o;
						Node xmlNode = child.getXmlNode();
						if (xmlNode.getNodeType() == Node.TEXT_NODE) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					treeNode.getXmlNode().setText("");
					model.addXmlNode(DocumentHelper.createText(value), treeNode,
							-1, false);
					treeNode.setIsParentTextNodeCreated(true);
				}
			}
			XmlProcessingTreeNode newNode = model.addXmlNode(DocumentHelper
					.createComment(""), treeNode, -1, false);
			selectAndStartEditing(new TreePath(newNode.getPath()));
		}
	}

	/**
	 * Adds a new text to the selected element node.
	 */
	protected void addText() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (treeNode == null) {
			return;
		}

		Node parentAddTextNode = treeNode.getXmlNode();
		String parentNodeText = parentAddTextNode.getText().trim();
		boolean isTextNodePresent = false;
		// The textNodeCreated flag is recomputed from the current children on every call.
		if (treeNode.getChildCount() != 0) {

			for (Object o : treeNode.getChildList()) {
				XmlProcessingTreeNode child = (XmlProcessingTreeNode) o;
				Node xmlNode = child.getXmlNode();
				if (xmlNode.getNodeType() == Node.TEXT_NODE) {
					isTextNodePresent = true;
					break;
				}
			}
			treeNode.setTextNodeCreated(isTextNodePresent);
		} else {
			treeNode.setTextNodeCreated(false);
		}

		// Existing text is split out into its own text child marked as the initial text node;
		// remove() clears the parent flag when that child is deleted. Example: <a>hi</a> becomes a
		// text child "hi" plus a new text child "value", which opens in the editor.
		if ((parentAddTextNode.getNodeType() == Node.ELEMENT_NODE)
				&& parentNodeText.length() != 0
				&& !treeNode.isTextNodeCreated()) {
			parentAddTextNode.setText("");
			XmlProcessingTreeNode newNode = model.addXmlNode(DocumentHelper
					.createText(parentNodeText), treeNode, -1, false);

			treeNode.setTextNodeCreated(true);

			treeNode.setIsParentTextNodeCreated(true);
			newNode.setIsInitialTextNode(true);

		}

		if (treeNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
			XmlProcessingTreeNode newNode = model.addXmlNode(DocumentHelper
					.createText(NO_VALUE), treeNode, -1, false);
			selectAndStartEditing(new TreePath(newNode.getPath()));
		}
	}

	/**
	 * Adds a new CDATA to the selected element node.
	 */
	protected void addCDATA() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (treeNode == null) {
			return;
		}
		if (treeNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
			XmlProcessingTreeNode newNode = model.addXmlNode(DocumentHelper
					.createCDATA(NO_VALUE), treeNode, -1, false);
			selectAndStartEditing(new TreePath(newNode.getPath()));
		}
	}

	/**
	 * Inserts a new user defined action into the view popup-menu. A separating
	 * line is inserted before the first added user defined action.
	 *
	 * @param action
	 *            The <code>Action</code> to add to the popup menu.
	 * @return The added menu item.
	 */
	public JMenuItem addViewPopupAction(Action action) {
		if (!isViewActionAdded) {
			viewMenu.addSeparator();
			isViewActionAdded = true;
		}
		return viewMenu.add(action);
	}

	/**
	 * Inserts a new user defined action into the edit popup-menu. A separating
	 * line is inserted before the first added user defined action.
	 *
	 * @param action
	 *            The <code>Action</code> to add to the popup menu.
	 * @return The added menu item.
	 */
	public JMenuItem addEditPopupAction(Action action) {
		if (!isEditActionAdded) {
			editMenu.addSeparator();
			isEditActionAdded = true;
		}
		return editMenu.add(action);
	}

	/**
	 * Store the selected nodes in the clip board.
	 */
	private void selectionToClipboard() {
		// Clears the clipboard for every tree, since both lists are static.
		_clipBoardNodes.clear();
		_clipBoardData.clear();

		TreePath[] selectionPaths = getSelectionPaths();
		for (int i = 0; selectionPaths != null && i < selectionPaths.length; i++) {
			_clipBoardNodes.add(selectionPaths[i]);
			// Cloned and detached, so the stored copy has no parent in the source document.
			Node copy = (Node) (((XmlProcessingTreeNode) selectionPaths[i]
					.getLastPathComponent()).getXmlNode()).clone();
			_clipBoardData.add(copy.detach());
		}
	}

	/**
	 * Cuts the selection.
	 */
	public void cut() {
		selectionToClipboard();
		remove();
	}

	/**
	 * Copies the selection to the clipboard.
	 */
	public void copy() {
		selectionToClipboard();
		// _clipBoardNodes is replaced by its normalized form, and that form becomes the selection.
		_clipBoardNodes = TreeUtil.normalizeHierarchy(_clipBoardNodes);
		setSelectionPaths(_clipBoardNodes.toArray(new TreePath[0]));
	}

	/**
	 * Inserts the clipboard after the selection.
	 */
	public void paste() {
		XmlProcessingTreeNode selectedNode = getSelectedNode();
		// Pasting into content needs exactly one selected element. Each stored copy is cloned
		// again, so one clipboard can be pasted repeatedly; each new node is selected in turn,
		// leaving the last one selected.
		if ((getSelectionCount() == 1) && !_clipBoardNodes.isEmpty()) {
			if (selectedNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
				for (int i = 0; i < _clipBoardNodes.size(); i++) {

					XmlProcessingTreeNode n = (XmlProcessingTreeNode) _clipBoardNodes
							.get(i).getLastPathComponent();
					XmlProcessingTreeNode newNode = model.addXmlNode(
							(Node) _clipBoardData.get(i).clone(), selectedNode,
							-1, n.isDistinct());
					selectAndScrollTo(new TreePath(newNode.getPath()));
				}
			}
		} else {
			// On a document with no root, a clone of the element behind the first stored path, as
			// it is now, becomes the new root element. Any other case beeps.
			if (getTreeModel().getDocument().getDocument().getRootElement() == null
					&& !_clipBoardNodes.isEmpty()) {
				XmlProcessingTreeNode n = (XmlProcessingTreeNode) _clipBoardNodes
						.get(0).getLastPathComponent();
				if (n.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
					getTreeModel().setDocument(DocumentHelper
							.createDocument((Element) n.getXmlNode().clone()));
				}
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	/**
	 * Moves the current selected node up.
	 */
	public void moveUp() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (treeNode == null) {
			return;
		}
		XmlProcessingTreeNode parentNode = (XmlProcessingTreeNode) treeNode.getParent();
		int index = treeNode.getParent().getIndex(treeNode);
		if (index > 0) {
			XmlProcessingTreeNode prevSibling = ((XmlProcessingTreeNode) parentNode
					.getChildAt(index - 1));
			Node prev = prevSibling.getXmlNode();
			// A node may pass over an attribute or namespace row only if it is itself an attribute
			// or namespace, which keeps those rows ahead of other children. Example: with children
			// [attribute, namespace, element], the element at index 2 stays put, while the
			// namespace at index 1 can move to 0.
			if ((prev.getNodeType() != Node.ATTRIBUTE_NODE && prev
					.getNodeType() != Node.NAMESPACE_NODE)
					|| treeNode.getXmlNode().getNodeType() == Node.ATTRIBUTE_NODE
					|| treeNode.getXmlNode().getNodeType() == Node.NAMESPACE_NODE) {
				index--;
				model.moveNodeTo(treeNode, parentNode, index);
				selectAndScrollTo(new TreePath(treeNode.getPath()));
			}
		}
	}

	/**
	 * Moves the current selected node down.
	 */
	public void moveDown() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (treeNode == null) {
			return;
		}
		XmlProcessingTreeNode parentNode = (XmlProcessingTreeNode) treeNode.getParent();
		int index = treeNode.getParent().getIndex(treeNode);
		// Moves down by one whenever a next sibling exists, whatever its type. Example: index 1 of
		// 3 children moves to 2; index 2 stays.
		if (index + 1 < parentNode.getChildCount()) {
			index++;
			model.moveNodeTo(treeNode, parentNode, index);
			selectAndScrollTo(new TreePath(treeNode.getPath()));
		}
	}

	/**
	 * Checks if a given node is demotable.
	 *
	 * @param node
	 *            The node to be checked.
	 * @return <code>true</code> if the node is demotable and <code>false</code>
	 *         otherwise.
	 */
	public boolean isDemotable(XmlProcessingTreeNode node) {
		if (node == null) {
			return false;
		}
		// The previous sibling must be an element because demote makes it the new parent.
		XmlProcessingTreeNode prev = (XmlProcessingTreeNode) node.getPreviousSibling();
		return prev != null && prev.getXmlNode().getNodeType() == Node.ELEMENT_NODE;
	}

	/**
	 * Checks if a given node is promotable
	 *
	 * @param node
	 *            The noded to be checked.
	 * @return <code>true</code> if the node is promotable and <code>false</code>
	 *         otherwise.
	 */
	public boolean isPromotable(XmlProcessingTreeNode node) {

		if (node == null)
			return false;

		// A comment only needs an XML parent. Other nodes need a tree parent that is not the tree
		// root and does not stand for the document.
		if (node.getXmlNode() != null
				&& node.getXmlNode().getNodeType() == Node.COMMENT_NODE) {
			return node.getXmlNode().getParent() != null;
		}

		return node.getParent() != null
				&& !((XmlProcessingTreeNode) node.getParent()).isRoot()
				&& ((XmlProcessingTreeNode) node.getParent()).getXmlNode()
				.getNodeType() != Node.DOCUMENT_NODE;
	}

	/**
	 * Demote the current selected node.
	 */
	public void demote() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (isDemotable(treeNode)) {
			// The namespace check and the move run inside one transaction. If the user declines
			// the warning, nothing moves, but the transaction is still closed and the node
			// reselected.
			model.startUndoableTransaction();
			XmlProcessingTreeNode newNode = (XmlProcessingTreeNode) treeNode
					.getPreviousSibling();
			boolean movableWithoutWarning = isNodeMovableWithoutNamespaceWarning(
					treeNode, newNode);
			boolean moveApproved = true;
			if (!movableWithoutWarning) {
				moveApproved = displayWarning();
			}
			if (newNode != null && moveApproved) {
				// The node is appended as the last child of its former previous sibling.
				int index = newNode.getChildCount();
				model.removeNodeFromParentWithUndo(treeNode, movableWithoutWarning);
				model.insertNodeIntoWithUndo(treeNode, newNode, index);
			}
			selectAndScrollTo(new TreePath(treeNode.getPath()));
			model.stopUndoableTransaction();
		}
	}

	private boolean displayWarning() {

        // Only a YES answer approves the move; any other result of the question counts as no.
        return IBISMessage
                .getInstance()
                .showQuestion(this, BasePanel.getLangString(
                                "XML.MoveNamespaceDeclaration")
                ) == JOptionPane.YES_OPTION;
	}

	/**
	 * Returns true if the node is no namespace node, stays below its parent, or
	 * if moving it does not lose a namespace prefix used elsewhere.
	 */
	private boolean isNodeMovableWithoutNamespaceWarning(
			XmlProcessingTreeNode nodeToMove, XmlProcessingTreeNode newParent) {
		Node xmlNode = nodeToMove.getXmlNode();
		// With no target there is nothing to lose.
		if (newParent == null) {
			return true;
		}
		//is node no namespace node?
		if (xmlNode.getNodeType() != Node.NAMESPACE_NODE ) {
			return true;
		}

		//OR is namespace node moved in the tree and not to another element
		if (nodeToMove.getParent().equals(newParent)) {
			return true;
		}

		//OR does no other element have the same prefix beside the newParent
		if (namespacePrefixLoss(nodeToMove, newParent)) {
			return false;
		}

		return true;
	}

	private boolean namespacePrefixLoss(XmlProcessingTreeNode namespaceNode, XmlProcessingTreeNode newParent) {
		if (namespaceNode.getXmlNode().getNodeType() != Node.NAMESPACE_NODE ||
				namespaceNode.getParent() == null) {
			return false;
		}
		//does new parent set namespace?
		if (isNodeInSameHierachy(namespaceNode.getXmlNode(), newParent.getXmlNode())) {
			return false;
		}
		//is prefix used somewhere else in the document?
		Enumeration<? extends TreeNode> children = namespaceNode.getParent().children();
		while (children.hasMoreElements()) {
			XmlProcessingTreeNode el = (XmlProcessingTreeNode) children.nextElement();
			if (!el.equals(newParent) && !el.equals(namespaceNode)) {
				XmlProcessingTreeNode elementInNamespace = isNamespacePrefixUsed(el, ((Namespace)namespaceNode.getXmlNode()).getPrefix());
				if (elementInNamespace != null) {
					return !isNodeInSameHierachy(elementInNamespace.getXmlNode(), newParent.getXmlNode());
				}
			}
		}
		return false;
	}

	private boolean isNodeInSameHierachy(Node theNode, Node theParent) {
		Node tmpNode = theNode;
		// Walks up the XML parents of theNode and returns true when theParent is one of them or
		// theNode itself. Example: for a/b/c, theNode c and theParent a give true.
		while(tmpNode.getParent() != null) {
			if (tmpNode.getParent() != null && tmpNode.getParent().equals(theParent)) {
				return true;
			}
			tmpNode = tmpNode.getParent();
		}
		return theNode.equals(theParent);
	}

	/**
	 * Depth-first search. Returns theNode itself if it uses the prefix, otherwise the first
	 * descendant element that does; non-element tree nodes and their subtrees are skipped. Returns
	 * null when nothing matches.
	 */
	private XmlProcessingTreeNode isNamespacePrefixUsed(XmlProcessingTreeNode theNode, String prefix) {
		if (!(theNode.getXmlNode() instanceof Element)) {
			return null;
		}
		Element el = (Element) theNode.getXmlNode();
		if (prefix.equals(el.getNamespacePrefix())) {
			return theNode;
		}
		Enumeration<? extends TreeNode> children = theNode.children();
		while (children.hasMoreElements()) {
			Object treeNodeObject = children.nextElement();
			if (!(treeNodeObject instanceof XmlProcessingTreeNode)) {
				continue;
			}
			XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) treeNodeObject;
			Node theXmlNode = treeNode.getXmlNode();
			if (!(theXmlNode instanceof Element)) {
				continue;
			}
			if (prefix.equals(((Element) theXmlNode).getNamespacePrefix())) {
				return treeNode;
			}
			XmlProcessingTreeNode usedAtElement = isNamespacePrefixUsed(treeNode, prefix);
			if (usedAtElement != null) {
				return usedAtElement;
			}
		}
		return null;
	}

	/**
	 * Promotes the current selected node.
	 */
	public void promote() {
		XmlProcessingTreeNode treeNode = getSelectedNode();
		if (isPromotable(treeNode)) {
			model.startUndoableTransaction();
			XmlProcessingTreeNode parentNode = (XmlProcessingTreeNode) treeNode.getParent();
			XmlProcessingTreeNode newNode = (XmlProcessingTreeNode) parentNode.getParent();
			int index;
			// Non-attribute nodes land right after their former parent in the grandparent.
			// Attributes land after the grandparent's existing attributes, e.g. at index 2 when it
			// has 2; the grandparent's XML node is cast to Element for this.
			if (treeNode.getXmlNode().getNodeType() != Node.ATTRIBUTE_NODE) {
				index = newNode.getIndex(parentNode) + 1;
			} else {
				index = ((Element) newNode.getXmlNode()).attributeCount();
			}
			// Unlike demote, promote shows no namespace warning.
			model.removeNodeFromParentWithUndo(treeNode, true);
			model.insertNodeIntoWithUndo(treeNode, newNode, index);
			selectAndScrollTo(new TreePath(treeNode.getPath()));
			model.stopUndoableTransaction();
		}
	}

	/**
	 * Removes the current selected node.
	 */
	public void remove() {

		int index = -1;

		XmlProcessingTreeNode parent = null;

		// Now iterate all selected nodes and remove them
		// beginning with the last element of selection list.
		// This maintains consistent indizes.
		TreePath[] selections = getSelectionPaths();
		if (selections != null) {

			// After the loop, parent and index belong to the first selected path, which is the
			// last one removed.
			for (int i = selections.length - 1; i >= 0; i--) {

				XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) selections[i]
						.getLastPathComponent();

				if (treeNode != null) {
					parent = (XmlProcessingTreeNode) treeNode.getParent();
					if (parent != null) {

						index = treeNode.getParent().getIndex(treeNode);
						model.removeNodeFromParentWithUndo(treeNode);
						// Deleting the text child split out by addText clears the parent's flag.
						if (treeNode.isInitialTextNode()) {
							parent.setIsParentTextNodeCreated(false);
						}
					}
				}
			}

			if (selections.length > 0 && parent != null) {
				int count = parent.getChildCount();

				// An emptied parent also resets textNodeCreated, so the next addText or addComment
				// splits its text again.
				if (count == 0) {
					parent.setIsParentTextNodeCreated(false);

					parent.setTextNodeCreated(false);
				}

				if (count > 0) {
					// Selection goes to the child now at the removed index, or to the one before
					// it if the index is past the end, or to the parent if no child is left.
					// Example: removing index 2 of 3 children leaves 2, and since 2 > 1, child 1
					// is selected.
					if (index <= count - 1) {
						selectAndScrollTo(new TreePath((
								(XmlProcessingTreeNode) parent.getChildAt(index))
								.getPath()));
					} else {
						selectAndScrollTo(new TreePath((
								(XmlProcessingTreeNode) parent.getChildAt(index - 1))
								.getPath()));
					}
				} else {
					selectAndScrollTo(new TreePath(parent.getPath()));
				}
			}
		}

	}

	/**
	 * Displays the popup-menu and selects the row below the mouse. <br>
	 * Cell editing is stopped before the menu appears.
	 */
	protected void menuMouseClicked(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {

			// don't change selection if multiple nodes are already selected,
			// like for CUT AND COPY operations.
			if (getSelectionCount() <= 1) {
				// The row under the pointer is selected before the menu is chosen, so the menu and
				// its enabled states match that row.
				setSelectionRow(getRowForLocation(e.getX(), e.getY()));
			}

			JPopupMenu menu = getCurrentPopupMenu();
			if (menu != null) {
				getXmlTreeCellEditor().stopCellEditingTimer();
				menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public JPopupMenu getCurrentPopupMenu() {

		JPopupMenu menu;
		// With a selection: the edit menu if editable, the view menu otherwise. Without a
		// selection: the paste menu only for an editable document with no root element, otherwise
		// no menu.
		if (getSelectionCount() > 0) {
			if (isEditable()) {
				menu = editMenu;
			} else {
				menu = viewMenu;
			}
		} else if (getTreeModel().getDocument().getDocument()
				.getRootElement() == null && isEditable()) {
			menu = pasteMenu;
		} else {
			menu = null;
		}
		if (menu != null) {
			// Every item's enabled state is recomputed right before the menu is returned.
			updateMenu(menu.getSubElements());
		}
		return menu;
	}

	/**
	 * Updates the menu enability by the current selected element.
	 *
	 * @param menuElements
	 *            Sub menu elements
	 */
	private void updateMenu(MenuElement[] menuElements) {
		for (MenuElement m : menuElements) {
			if (m instanceof JMenuItem) {
				JMenuItem item = (JMenuItem) m;
				// Items whose action has no isEnabled override, such as the two check boxes, stay
				// enabled because AbstractAction is enabled by default.
				if (item.getAction() != null) {
					item.setEnabled(item.getAction().isEnabled());
				}
			}
			if (m instanceof JMenu) {
				// Recurses so that submenus such as Tools are refreshed too.
				updateMenu(((JMenu) m).getPopupMenu().getSubElements());
			}
		}
	}

	/**
	 * Sets or set not this component to be a drop target.
	 *
	 * @param isDrop
	 *            <code>true</code> for drop include, <code>false</code> for
	 *            excluded drop.
	 */
	public void setDrop(boolean isDrop) {
		// Disabling removes this tree as listener and clears the component's drop target; enabling
		// twice still creates only one DropTarget. Each call then replaces timerHover with a new
		// timer, so drag events always find one.
		if (!isDrop) {
			if (dropTarget != null) {
				dropTarget.removeDropTargetListener(this);
				dropTarget = null;
				setDropTarget(dropTarget);
			}
		} else {
			if (dropTarget == null) {
				dropTarget = new DropTarget(this,
						DnDConstants.ACTION_COPY_OR_MOVE, this);
				setDropTarget(dropTarget);
			}
		}
		// initialize expand time
		initDnDExpandTimer(DND_EXPAND_TIME);
	}

	/**
	 * Returns whether this tree is a drop target.
	 *
	 * @return <code>true</code> if setDrop(true) was called,
	 *         <code>false</code> otherwise.
	 */
	public boolean isDrop() {
		return (dropTarget != null);
	}

	/**
	 * Sets or set not this component to be a drag source.
	 *
	 * @param isDrag
	 *            <code>true</code> for drag include, <code>false</code> for
	 *            excluded drag.
	 */
	public void setDrag(boolean isDrag) {

		isDragOn = isDrag;

		// The gesture recognizer is registered only once; later calls only change isDragOn.
		if (dragSource == null) {

			dragSource = DragSource.getDefaultDragSource();

			dragSource.createDefaultDragGestureRecognizer(this,
					DnDConstants.ACTION_COPY_OR_MOVE, this);
		}
	}

	/**
	 * Returns whether dragging from this tree is enabled.
	 *
	 * @return <code>true</code> if setDrag(true) was called,
	 *         <code>false</code> otherwise.
	 */
	public boolean isDrag() {
		return isDragOn;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getData(String mimeType) {
		// For the XML types the model's own Document object is returned, not a serialized form.
		// Other types get the serialized text.
		if (mimeType.equals("text/xml")
				|| mimeType.equals("application/xslt+xml")
				|| mimeType.equals("application/x-xsd+xml")
				|| mimeType.equals("application/wsdl+xml")) {
			return model.getDocument().getDocument();
		} else {
			return XmlUtil.serialize(model.getDocument().getDocument());
		}
	}

	public void removeData() {
		// Replaces the content with an empty document.
		setXml(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getInitData(String mimeType) {
		// Every MIME type starts from a new empty document.
		return DocumentHelper.createDocument();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPreferredMimeType() {
		return "text/xml";
	}

	/**
	 * Sets the given object as data.
	 *
	 * @param data
	 *            The data to set.
	 */
	public void setData(Object data, String mimetype) {
		// Other MIME types are ignored; for the XML types, data must be a Document.
		if (mimetype.equals("text/xml")
				|| mimetype.equals("application/xslt+xml")
				|| mimetype.equals("application/x-xsd+xml")
				|| mimetype.equals("application/wsdl+xml")) {
			setXml((Document) data);
		}
	}

	public void setLocationURI(URI uri) {
		this.uri = uri;
	}

	public URI getLocationURI() {
		return uri;
	}

	public void setAutomaticRememberExpands(boolean b) {
		automaticRememberExpands = b;
	}

	public boolean isAutomaticRememberExpands() {
		return automaticRememberExpands;
	}

	public void setMarkNewAndEditedNodes(boolean b) {
		this.markNewAndEditedNodes = b;
		// model must already be set.
		model.setNodeAgehandling(b);
	}

	public boolean isMarkNewAndEditedNodes() {
		return markNewAndEditedNodes;
	}

	public void setXml(Document xml) {
		// State is saved only when the current document has content, so after setXml(null) the
		// last saved lists survive and are reapplied to the next real document. Example: expand
		// some nodes, call setXml(null), then setXml(doc), and the earlier XPaths are expanded in
		// doc.
		boolean isData = (xml != null);
		// remember the state of the current document
		if (getTreeModel() != null
				&& getTreeModel().getDocument() != null
				&& getTreeModel().getDocument().content().isEmpty() == false) {
			if (markNewAndEditedNodes) {
				editedNodes = model.getNodeAgeEdited();
				newNodes = model.getNodeAgeNew();
			}

			if (automaticRememberExpands) {
				expandedNodes = TreeUtil.saveExpandedXPaths(this);
			}
		}

		if (!isData) {
			// null loads an empty document and skips the restore step below.
			xml = DocumentHelper.createDocument();
		}

		XmlTreeModel treeModel = getTreeModel();
		// An existing model is reused through setDocument, so listeners registered on it stay.
		// Only the constructor path reaches the new-model branch.
		if (treeModel != null) {
			treeModel.setDocument(xml, getLocationURI());
			attributesAsRowsCheckBox.setSelected(model.isAttributesAsRows());
			valuesAsRowsCheckBox.setSelected(model.isValuesAsRows());
		} else {
			setModel(new XmlTreeModel(xml, getLocationURI()));
		}

		// restore the remembered state for the new data
		if (isData) {
			if (markNewAndEditedNodes) {
				if (newNodes != null) {
					model.setNodeAgeNew(newNodes);
				}
				if (editedNodes != null) {
					model.setNodeAgeEdited(editedNodes);
				}
			}

			if (automaticRememberExpands && expandedNodes != null) {
				TreeUtil.expandXPaths(this, expandedNodes);
			}
		}
	}

	public Document getXml() {
		// Casts the result of getData's text/xml branch.
		return (Document) getData("text/xml");
	}

	/**
	 * This overloads JTree.setModel(TreeModel) rather than overriding it. A call through a
	 * TreeModel-typed reference updates JTree but leaves model and the check boxes unchanged. Each
	 * call adds one more selection listener to the given model.
	 */
	public void setModel(XmlTreeModel model) {
		super.setModel(model);
		this.model = model;
		attributesAsRowsCheckBox.setSelected(model.isAttributesAsRows());
		valuesAsRowsCheckBox.setSelected(model.isValuesAsRows());

		// scroll to and select nodes selected through the model
		model.addSelectionListener(
				selectedNode -> {
					TreePath selectedTreePath = new TreePath(selectedNode.getPath());
					selectAndScrollTo(selectedTreePath);
				}
		);
	}

	/**
	 * Returns the model.
	 *
	 * @return The model as an {@link XmlTreeModel}.
	 */
	public XmlTreeModel getTreeModel() {
		return model;
	}

	/**
	 * Returns the selected node.
	 *
	 * @return The selected {@link XmlProcessingTreeNode}.
	 */
	public XmlProcessingTreeNode getSelectedNode() {

		// Uses the lead path, so with several rows selected this is the most recently selected
		// one.
		TreePath path = getLeadSelectionPath();
		if (path == null) {
			return null;
		}
		return (XmlProcessingTreeNode) path
				.getLastPathComponent();
	}

	/**
	 * Returns the node at given row. If the row is negative,
	 * <code>null</code> will be returned.
	 *
	 * @param row
	 *            The row.
	 *
	 * @return The node found at the given row.
	 */
	public XmlProcessingTreeNode getNodeAt(int row) {
		// Negative rows, such as -1 from getRowForLocation outside any row, give null.
		if (row < 0) {
			return null;
		}
		return (XmlProcessingTreeNode) getPathForRow(
				row).getLastPathComponent();
	}

	/**
	 * Expands the complete tree.
	 */
	public void expandAll() {
		// Starts from the node at row 0 only; other top-level nodes are not walked.
		TreePath path = getPathForRow(0);
		if (path != null) {
			expand((XmlProcessingTreeNode) path.getLastPathComponent());
		}
	}

	/**
	 * Expands the given node and its children recursively.
	 *
	 * @param theNode
	 *            The node to expand.
	 */
	public void expand(XmlProcessingTreeNode theNode) {
		if (theNode != null) {
			// Each node is expanded before its children, recursing through the whole subtree.
			this.expandPath(new TreePath(theNode.getPath()));
			for (Object o : theNode.getChildList()) {
				XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) o;
				expand(treeNode);
			}
		}
	}

	/**
	 * Collapses the complete tree.
	 */
	public void collapseAll() {
		TreePath path = getPathForRow(0);
		if (path != null) {
			collapse((XmlProcessingTreeNode) path.getLastPathComponent());
		}
	}

	/**
	 * Collapses the given node and its children recursively.
	 *
	 * @param theNode
	 *            The node to collapse.
	 */
	public void collapse(XmlProcessingTreeNode theNode) {
		if (theNode == null) {
			return;
		}
		List childs = theNode.getChildList();
		// Children are collapsed last to first and bottom-up before the node itself. JTree keeps
		// the expanded state of descendants under a collapsed node, so collapsing them first means
		// reopening the node shows them closed.
		for (int i = childs.size() - 1; i >= 0; i--) {
			XmlProcessingTreeNode child = (XmlProcessingTreeNode) childs.get(i);
			collapse(child);
			collapsePath(new TreePath(child.getPath()));
		}
		collapsePath(new TreePath(theNode.getPath()));
	}

	public Object search(Object value, String type) {

		// Set before branching, so next, previous and markNodes use this text even after an XPath
		// search.
		searchValue = value.toString();

		String message = ("XmlTree.search(): Search value=" + searchValue
				+ "; MIME Type=" + type);
		TRACER.debugf(message);

		// Start finding from selected row
		if (type.equals("text/plain")) {
			// text/plain runs a case-insensitive text search. Any other type is treated as XPath,
			// given either as a string or as a compiled XPath.
			return searchTextReturnsSearchStatus(-1, value.toString(), false);
		} else {
			if (value instanceof String) {
				return searchXPath(null, (String) value, true);
			} else {
				return searchXPath(null, (XPath) value, true);
			}
		}
	}

	public Object searchFrom(Object from, Object data, String type) {
		if (type.equals("text/plain")) {
			// The text branch ignores from and returns null. The XPath branch resolves from as an
			// XPath on the document; a non-matching from leaves the context null, which means the
			// whole document.
			searchText(-1, data.toString(), false);
			return null;
		} else {
			if (data instanceof String) {
				return searchXPath(getXml().selectSingleNode(from.toString()),
						(String) data, true);
			} else {
				return searchXPath(getXml().selectSingleNode(from.toString()),
						(XPath) data, true);
			}
		}
	}

	private boolean ifTextExistsInSearchTree(TreePath path) {
		XmlTreeNode xmlTreeNode = (XmlTreeNode) path.getLastPathComponent();
		String searchResultNodeValue = xmlTreeNode.getTextForNode(true, null);
		String searchResultNodeXML = xmlTreeNode.getXmlNode().asXML();
		// True when the search value contains the node's display text, or when the node's XML
		// contains the search value, both case-insensitive. Example: with search value "foo bar",
		// a node whose text is "foo" matches through the first test.
		return (searchResultNodeValue != null && searchValue.toLowerCase()
				.contains(searchResultNodeValue.toLowerCase()))
				|| (searchResultNodeXML != null && searchResultNodeXML
				.toLowerCase().contains(searchValue.toLowerCase()));
	}

	public Object next() {
		// Re-flags the marked nodes against the current searchValue, then advances markedIndex
		// past entries that do not match and selects the first one that does.
		markNodes(marked);
		TreePath path = null;

		// move to the next marked node that matches the search value
		while (markedIndex + 1 < marked.size()) {

			path = marked.get(++markedIndex);

			if (searchValue != null && ifTextExistsInSearchTree(path)) {
				selectAndScrollTo(path);
				break;
			}

		}

		if (markedIndex + 1 > marked.size())
			path = null;
		return path;
	}

	public Object previous() {
		// Same as next, stepping backwards.
		markNodes(marked);
		TreePath path = null;

		// move to the previous marked node that matches the search value
		while (markedIndex - 1 >= 0) {

			path = marked.get(--markedIndex);

			if (searchValue != null && ifTextExistsInSearchTree(path)) {
				selectAndScrollTo(path);
				break;
			}

		}

		if (markedIndex - 1 <= 0)
			path = null;
		return path;
	}

	/**
	 * Searches <code>value</code> in every node starting from node specified by
	 * <code>start</code> (parameter 'fromIndex').
	 *
	 * @param start
	 *            Row index to start from, -1 for actual row
	 * @param value
	 *            Value to search
	 * @param isExactSearch
	 *            <code>true</code> for exact comparison <code>false</code> for
	 *            case insensitive comparison
	 */
	public void searchText(int start, String value, boolean isExactSearch) {
		// Discards the found flag.
		searchTextReturnsSearchStatus(start, value, isExactSearch);
	}

	/**
	 * Searches <code>value</code> in every node and marks the found nodes.
	 *
	 * @return <code>true</code> if at least one node was found.
	 */
	public boolean searchTextReturnsSearchStatus(int start, String value,
			boolean isExactSearch) {
		TRACER.debugf("XmlTree.searchTextReturnsSearchStatus(): " + "start=" + start
				+ "; value=" + value + "; isExactSearch=" + isExactSearch);

		// Old marks are cleared before the empty-value check, so searching for "" clears the
		// previous result and returns false.
		requestFocus();
		markReset();
		if (value.length() == 0) {
			return false;
		}
		// The selection is cleared before findNextFromActual, which therefore starts at row 0. It
		// returns the first hit in a visible row, or the first hit if none is visible.
		getSelectionModel().clearSelection();
		// marked takes the model's result list. markNodes below flags those nodes against the
		// static searchValue, which only search() sets, not against value.
		marked = model.searchTextCaseInsensitive(value, isExactSearch);
		TreePath[] normalizedPaths = marked.toArray(new TreePath[0]);

		XmlTreeNode toSelect = findNextFromActual(normalizedPaths);
		markNodes(marked);
		if (toSelect != null) {
			selectAndScrollTo(new TreePath(toSelect.getPath()));
		}

		// Selecting hits also expands their ancestors, so at most MAX_NODES_TO_EXPAND_ON_FIND of
		// them are selected.
		if (normalizedPaths.length < MAX_NODES_TO_EXPAND_ON_FIND) {
			addSelectionPaths(normalizedPaths);
		} else {
			TreePath bit[] = new TreePath[MAX_NODES_TO_EXPAND_ON_FIND];
			System.arraycopy(normalizedPaths, 0, bit, 0,
					MAX_NODES_TO_EXPAND_ON_FIND);
			addSelectionPaths(bit);
		}

		if (TRACER.isDebugEnabled()) {
			if (marked.isEmpty()) {
				TRACER.debug("XmlTree.searchTextReturnsSearchStatus():'" + value
						+ "' not found.");
			} else {
				TRACER.debug("XmlTree.searchTextReturnsSearchStatus():'" + value
						+ "' found(" + marked.size() + " occurrences).");
			}
		}

		return !marked.isEmpty();
	}

	/**
	 * Searches the given XPath expression.
	 *
	 * @param context
	 *            The node to search from, <code>null</code> for the document.
	 * @param xpath
	 *            The XPath expression.
	 */
	public TreePath[] searchXPath(Node context, String xpath,
			boolean shouldExpandTree) {
		XmlProcessingTreeNode treeNode = getSelectedNode();

		XPath xpathObj;
		if (treeNode != null) {
			// With a selection, the expression is compiled through the selected node; otherwise
			// through DocumentHelper.
			xpathObj = treeNode.getXmlNode().createXPath(xpath);
		} else {
			xpathObj = DocumentHelper.createXPath(xpath);
		}
		return searchXPath(context, xpathObj, shouldExpandTree);
	}

	public TreePath[] searchXPath(Node context, XPath xpath,
			boolean shouldExpandTree) {

		requestFocus();
		markReset();
		getSelectionModel().clearSelection();
		// markReset empties marked, and searchNodes then fills it with one path per hit. With
		// shouldExpandTree false, the paths are only returned and the selection stays cleared.
		searchNodes(context, xpath, marked);
		TreePath[] normalizedPaths = marked.toArray(new TreePath[0]);

		if (shouldExpandTree) {
			XmlTreeNode toSelect = findNextFromActual(normalizedPaths);
			markNodes(marked);
			if (toSelect != null) {
				selectAndScrollTo(new TreePath(toSelect.getPath()));
			}
			addSelectionPaths(normalizedPaths);
		}
		return normalizedPaths;
	}

	/**
	 * Finds the next node in order to the given foundPaths from actual selected
	 * node.<br>
	 * If the actual selected node is already greater then the greatest foundNode
	 * or nothing selected then the first foundNote will be returned.
	 *
	 * @param  foundPaths
	 *            All nodes which were found for any search.
	 * @return Returns Node to select or <code>null</code> if for
	 *  <code>foundPaths</code> was nothing found.
	 */
	public XmlTreeNode findNextFromActual(TreePath[] foundPaths) {
		XmlTreeNode selectNode = null;
		int actualRow;
		// The first entry of the selection rows is the reference row, or 0 when nothing is
		// selected.
		int[] rows = getSelectionRows();
		if (rows != null && rows.length > 0) {
			actualRow = rows[0];
		} else {
			actualRow = 0;
		}

		int index = 0;
		// Skips hits above the reference row, which assumes foundPaths is ordered by row. Hits
		// inside collapsed nodes have row -1 and are always skipped. Example: reference row 5 and
		// hit rows [2, -1, 7, 9] give index 2, the hit at row 7.
		while (index < foundPaths.length
				&& getRowForPath(foundPaths[index]) < actualRow) {
			index++;
		}

		// check if at least one value found
		if (index < foundPaths.length) {
			markedIndex = index;
			selectNode = (XmlTreeNode) foundPaths[index]
					.getLastPathComponent();
		}
		// When every hit is above the reference row, the first hit is returned and markedIndex is
		// left as it was.
		if (selectNode == null && foundPaths.length > 0) {
			selectNode = (XmlTreeNode) foundPaths[0].getLastPathComponent();
		}

		return selectNode;
	}

	/**
	 * Reset former marked nodes and clear the marked TreePath list.
	 */
	public void markReset() {
		for (TreePath treePath : marked) {
			XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) treePath
					.getLastPathComponent();
			// Only nodes still flagged are cleared, and each is reported to the model so its row
			// repaints.
			if (treeNode.isMarked()) {

				treeNode.setMarked(false);
				model.nodeChanged(treeNode);
			}
		}
		marked.clear();
		markedIndex = 0;
	}

	/**
	 * Marks all nodes in <code>nodes</code>.
	 *
	 * @param nodes
	 *            List of {@link TreePath}'s of nodes which have to be marked.
	 */
	public void markNodes(List<TreePath> nodes) {
		// The argument list itself becomes marked. If the thread is interrupted, the loop stops
		// early, leaving the rest unflagged and skipping the final refresh.
		marked = nodes;
		for (TreePath path : nodes) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) path
					.getLastPathComponent();
			String searchResultNodeValue = treeNode.getTextForNode(true, null);
			treeNode.setMarked(searchResultNodeValue != null
					&& searchValue != null && searchResultNodeValue
					.toLowerCase().contains(searchValue.toLowerCase()));
		}
		updateUI();
	}

	public int[] getSearchCount() {
		int index = markedIndex;
		index++;// linear counting (markedIndex starts with 0)
		// Returns the one-based position and the total. Example: markedIndex 1 with 3 hits gives
		// {2, 3}; an empty list gives {0, 0}.
		return new int[] { marked.isEmpty() ? 0 : index, marked.size() };
	}

	public boolean isSearchCountAvailable() {
		return true;
	}

	/**
	 * Searches <code>xpath</code> and collects all nodes related to the search in
	 * <code>foundNodes</code>.
	 *
	 * @param xpath
	 *            Path to search.
	 * @param foundNodes
	 *            Collection to collect the found nodes.
	 * @return Returns <code>true</code> if the search was interrupted.
	 */
	public boolean searchNodes(Node context, XPath xpath,
			Collection<TreePath> foundNodes) {
		boolean interrupted = false;
		try {
			if (context == null) {
				// A null context searches the whole document.
				context = getXml();
			}
			List<Node> selectNodes = xpath.selectNodes(context);
			for (Iterator<Node> i = selectNodes.iterator(); i.hasNext()
					&& !interrupted; ) {
				Node node = i.next();
				if (node instanceof Node) {
					// For each hit, the tree is walked down from the hidden root, the parent of
					// row 0, following at each step the child whose XML node is the next entry of
					// the array from XmlUtil.getPath. A hit with no row of its own, such as an
					// attribute not shown as a row, maps to its nearest matched ancestor.
					Node[] path = XmlUtil.getPath(node);
					XmlProcessingTreeNode root = (XmlProcessingTreeNode) getNodeAt(0).getParent();
					for (int i1 = 0; i1 < path.length && !interrupted; ++i1) {
						for (Iterator children = root
								.getChildList().iterator(); children
								.hasNext() && !interrupted; ) {
							XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) children
									.next();
							if (treeNode.getXmlNode() == path[i1]) {
								root = treeNode;
							} else {
								// Thread.interrupted clears the interrupt flag as it reads it. The
								// check only runs on children that do not match.
								if (Thread.interrupted()) {
									interrupted = true;
								}
							}
						}
					}
					foundNodes.add(new TreePath(root.getPath()));
				}
			}
		} catch (Throwable e) {
			// Any error is caught and logged at info level, including getNodeAt(0) returning null
			// on an empty tree. Hits added before the error stay in foundNodes.
			TRACER.info(e);
		}
		return interrupted;
	}

	public void resetCounter() {

		XmlTreeNode root = (XmlTreeNode) model.getRoot();
		// Clears the tail of every node from the model root down, then repaints.
		resetNodeAndChildsCounter(root);
		repaint();
	}

	protected void resetNodeAndChildsCounter(XmlTreeNode node) {
		node.setTail(null);
		for (Object o : node.getChildList()) {
			XmlTreeNode treeNode = (XmlTreeNode) o;
			resetNodeAndChildsCounter(treeNode);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragEnter(DropTargetDragEvent event) {

		// Ignored while hovering is active or the delay timer is pending. Otherwise a one-shot 200
		// ms timer turns on _doHover, which dragOver needs before it autoscrolls.
		if (_doHover || _scrollTimerActive) {
			return;
		}

		_scrollTimerActive = true;

		Timer t = new Timer(200, e -> {
			_doHover = true;
			_scrollTimerActive = false;
		});

		t.setRepeats(false);
		t.start();
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragExit(DropTargetEvent event) {
		_doHover = false;
		_scrollTimerActive = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dropActionChanged(DropTargetDragEvent event) {
		// no need to react on this issue
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragOver(DropTargetDragEvent event) {
		Point p = event.getLocation();

		// Autoscroll only starts after the 200 ms delay set up in dragEnter.
		if (_doHover) {
			// Scroll tree vertically,
			// selected Row not recognized every time
			TreeUtil.autoscroll(this, p);
		}

		int row = getRowForLocation(p.x, p.y);
		doDragOver(row, p);
	}

	/**
	 * @param row Actual selected row.
	 * @param point Actual mouse point.
	 * @return <code>true</code> if the tree was repainted.
	 */
	public boolean doDragOver(int row, Point point) {
		boolean expand = false;
		// With no row under the pointer, nothing changes and false is returned.
		if (row > -1) {
			// Moving to a new row restarts the DND_EXPAND_TIME timer, so a row opens only after
			// the pointer rests on it that long. Drop events only arrive after setDrop(true),
			// which creates the timer.
			if (row != lastRow) {
				// restart timer
				getDnDTimer().restart();
				lastRow = row;
			}

			TreePath path = getPathForRow(row);

			Rectangle rowBounds = getPathBounds(path);
			Dimension dim = rowBounds.getSize();
			int h = dim.height;
			// Example: a row at y 40 with height 20 gives a top band below 43 and a bottom band
			// above 57. A point at y 41 yields -1, y 50 yields 0 and y 58 yields 1.
			int offset = 3; // border height in pixels
			int offsetTopBottom = rowBounds.y + offset;
			int offsetBottom = rowBounds.y + h - offset;

			XmlProcessingTreeNode node = (XmlProcessingTreeNode) path
					.getLastPathComponent();

			// Top border
			int dnDPosition;
			if (point.y < offsetTopBottom) {
				dnDPosition = -1;
			} else if (point.y > offsetBottom) {
				// Bottom border
				dnDPosition = 1;
			} else {
				// Center row
				dnDPosition = 0;
			}
			// The renderer receives the node and band so it can draw the drop indicator.
			xmlTreeCellRenderer.setDnDStuff(node, dnDPosition);

			// Repaints only when the band changes, and reports that by returning true.
			if (dnDPosition != lastDragPositionInElement) {
				lastDragPositionInElement = dnDPosition;
				repaint();
				expand = true;
			}
			if (row != lastSelectedDragRow) {
				lastSelectedDragRow = row;
				// The hovered row becomes the selection, which doDrop and dnDExpand read as the
				// drop target.
				setSelectionRow(row);
			}
		}
		return expand;
	}

	protected XmlProcessingTreeNode getDropedTreeNode(Transferable data)
			throws UnsupportedFlavorException, IOException {
		// A transferable without XmlNodeTransferable's serialized flavor throws
		// UnsupportedFlavorException.
		return (XmlProcessingTreeNode) data
				.getTransferData(XmlNodeTransferable.getSerializedDataFlavor());
	}

	/**
	 * {@inheritDoc}
	 */
	public void drop(DropTargetDropEvent event) {

		// The drop indicator is cleared first, whatever the outcome.
		xmlTreeCellRenderer.setDnDStuff(null, 0);

		XmlProcessingTreeNode dropedNode = null;

		try {

			XmlProcessingTreeNode node = getDropedTreeNode(event.getTransferable());

			dropedNode = doDrop(node, event.getDropAction());

			// The drop is accepted only when doDrop inserted a node; any exception rejects it.
			if (dropedNode != null) {
				event.acceptDrop(event.getDropAction());
			} else {
				event.rejectDrop();
			}

		} catch (Exception ex) {
			event.rejectDrop();
		}

		event.dropComplete(true);
		if (dropedNode != null) {
			TreePath tp = new TreePath(dropedNode.getPath());
			setSelectionPath(tp);
			scrollPathToVisible(tp);
		}
		// The hover flags are reset so the next drag starts with the delay again.
		_doHover = false;
		_scrollTimerActive = false;
	}

	/**
	 * Inserts a copy of the dropped node at the selected node.
	 *
	 * @param node
	 *            The dropped node.
	 * @param dndAction
	 *            The drop action.
	 * @return The inserted node or <code>null</code>.
	 */
	public XmlProcessingTreeNode doDrop(XmlProcessingTreeNode node, int dndAction) {
		model.startUndoableTransaction();

		int appendIndex = -1;

		XmlProcessingTreeNode newParentNode = null;

		// Stops the pending expand so the target row does not open after the drop.
		getDnDTimer().stop();

		XmlProcessingTreeNode selectedNode = getSelectedNode();

		//check for namespace move warning if node is namespace
		boolean movableWithoutWarning = false;
		boolean moveApproved = true;
		// Only namespace nodes get the prefix check. Declining the warning closes the transaction
		// and returns null, so drop() rejects the drop.
		if (node.getXmlNode().getNodeType() == Node.NAMESPACE_NODE ) {
			movableWithoutWarning = isNodeMovableWithoutNamespaceWarning(node, selectedNode);
			if (!movableWithoutWarning) {
				moveApproved = displayWarning();
			}

			if (!moveApproved) {
				model.stopUndoableTransaction();
				return null;
			}
		}

		// drop before or after the selected node
		if (lastDragPositionInElement != 0) {
			// Example: with the selected node at index 3, the bottom band gives appendIndex 4
			// under its parent and the top band gives 3. The center band keeps the selected node
			// as parent with appendIndex -1.
			appendIndex = selectedNode.getParent().getIndex(selectedNode);
			if (lastDragPositionInElement > 0) {
				appendIndex++;
			}
			selectedNode = (XmlProcessingTreeNode) selectedNode
					.getParent();
		}

		// The target must be an element. Unless the action is a copy (value 1,
		// DnDConstants.ACTION_COPY), the target must not lie inside the dragged node;
		// isNodeAncestor also counts the node itself.
		if (selectedNode != null
				&& (!selectedNode.isNodeAncestor(node) || dndAction == 1)
				&& selectedNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
			// receive copy and remove it

			Node xmlNode = node.getXmlNode();
			Node clone = (Node) xmlNode.clone();

			// The clone is detached so it has no parent when the model adds it.
			clone.detach();
			newParentNode = model.addXmlNode(clone, selectedNode, appendIndex,
					node.isDistinct());

			// The original is removed only for a move (value 2, ACTION_MOVE) within the same
			// document after a successful insert. Drops into another document keep the source.
			if (node.getParent() != null
					&& selectedNode.getParent() != null) {
				Document nodeDoc = ((XmlProcessingTreeNode) node.getParent()).getXmlNode().getDocument();
				Document selectedNodeDoc = ((XmlProcessingTreeNode) selectedNode.getParent()).getXmlNode().getDocument();
				//newParentNode is not null -> no error on insertion
				if (newParentNode != null
						&& nodeDoc == selectedNodeDoc //document has the same id -> drop node in its original document (no copy to other tree)
						&& dndAction == 2) {          //and it is really a move and not a copy
					model.removeNodeFromParentWithUndo(node, movableWithoutWarning);
				}
			}

		} else {
			// Dropping an element on an empty tree replaces the document. A document's root
			// element brings a clone of its whole document; any other element becomes the root of
			// a new document.
			if (((XmlTreeNode) model.getRoot()).getChildCount() == 0
					&& node.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node.getXmlNode();
				if (element.getDocument() != null && element == element.getDocument().getRootElement()) {
					setXml((Document) element.getDocument().clone());
				} else {
					setXml(DocumentHelper.createDocument(element.createCopy()));
				}
			}
		}

		model.stopUndoableTransaction();

		return newParentNode;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragGestureRecognized(DragGestureEvent e) {
		// Dragging starts only when enabled and something is selected, and the lead node and
		// context travel in the transferable. An InvalidDnDOperationException from startDrag,
		// thrown for example when a drag is already under way, is ignored.
		try {
			if (isDragOn) {
				XmlProcessingTreeNode xmlNode = getSelectedNode();
				if (xmlNode != null) {
					e.startDrag(DragSource.DefaultMoveDrop,
							new XmlNodeTransferable(xmlNode, context), this);
				}
			}
		} catch (InvalidDnDOperationException ex) {
			// nothing to do -> no reason to handle this error
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragDropEnd(DragSourceDropEvent e) {
		// Clears the indicator on the source side when the drag ends.
		xmlTreeCellRenderer.setDnDStuff(null, 0);
		repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragEnter(DragSourceDragEvent e) {
		DragSourceContext dsc = e.getDragSourceContext();
		// Starts with the no-drop cursor; dragOver sets the real one.
		dsc.setCursor(DragSource.DefaultCopyNoDrop);
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragExit(DragSourceEvent e) {
		DragSourceContext dsc = e.getDragSourceContext();
		dsc.setCursor(DragSource.DefaultCopyNoDrop);
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragOver(DragSourceDragEvent e) {
		DragSourceContext dsc = e.getDragSourceContext();
		// Ctrl forces the copy cursor and Shift the move cursor. Otherwise the cursor depends on
		// what lies under the pointer.
		if ((e.getGestureModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {// CTRL
																								   // -
																								   // COPY
			dsc.setCursor(DragSource.DefaultCopyDrop);
		} else if ((e.getGestureModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {// SHIFT
																										// -
																										// MOVE
			dsc.setCursor(DragSource.DefaultMoveDrop);
		} else {
			XmlTree target = null;
			XmlTree source = null;
			Component component = dsc.getComponent();

			// Logic to automatically move on two components within the same
			// window

			Point p = e.getLocation();
			// getLocation gives screen coordinates, which are converted to this window's content
			// pane to find the deepest component under the pointer. Only components in this tree's
			// window are found.
			SwingUtilities.convertPointFromScreen(p, getRootPane()
					.getContentPane());
			Component tmp = SwingUtilities.getDeepestComponentAt(getRootPane()
					.getContentPane(), p.x, p.y);

			if (tmp instanceof ISXmlTreeTable) {
				p = e.getLocation();
				SwingUtilities.convertPointFromScreen(p, tmp);
				// Over an ISXmlTreeTable, any column other than index 2 gets the copy cursor;
				// column 2 is treated as that table's tree.
				if (((ISXmlTreeTable) tmp).columnAtPoint(p) != 2) {
					dsc.setCursor(DragSource.DefaultCopyDrop);
					return;
				} else {
					tmp = ((ISXmlTreeTable) tmp).getXmlTree();
				}
			}

			// The source tree is the drag origin, either a tree or the tree inside an
			// ISXmlTreeTable.
			if (component instanceof ISXmlTreeTable) {
				source = ((ISXmlTreeTable) component).getXmlTree();
			} else if (component instanceof XmlTree) {
				source = (XmlTree) component;
			}

			if (source != null) {
				target = (tmp instanceof XmlTree) ? (XmlTree) tmp : null;
				boolean changedCursor = false;
				if (target != null) {
					TreeCellRenderer treeCellRenderer = target
							.getCellRenderer();

					if (treeCellRenderer instanceof XmlTreeCellRenderer) {

						XmlTreeCellRenderer renderer = (XmlTreeCellRenderer) treeCellRenderer;
						XmlProcessingTreeNode selectedNode = target
								.getSelectedNode();
						// disable drops on text nodes or drops with no changes
						if (selectedNode != null) {
							Node xmlNode = selectedNode.getXmlNode();
							XmlProcessingTreeNode draggedNode = null;

							try {
								draggedNode = getDropedTreeNode(e
										.getDragSourceContext()
										.getTransferable());
							} catch (Exception ex) {
								// dragged node not available
							}

							// The no-drop cursor appears when the target's selected node is not an
							// element and the pointer is in the center band, or when the selected
							// node is the dragged node or lies inside it. The target's selection
							// follows the pointer through doDragOver.
							if ((xmlNode.getNodeType() != Node.ELEMENT_NODE && renderer
									.getDnDPosition() == 0)
									||
									// no drop onto the dragged node or its
									// descendants
									(draggedNode != null && (selectedNode
											.isNodeAncestor(draggedNode) || selectedNode == draggedNode))) {
								changedCursor = true;
								dsc.setCursor(DragSource.DefaultMoveNoDrop);
							}
						} // if (selectedNode != null)

					} // if (treeCellRenderer instanceof XmlTreeCellRenderer)
				} // if (target != null)

				if (!changedCursor) {
					// Otherwise the same tree shows the move cursor and a different tree the copy
					// cursor.
					if (target == source) {
						dsc.setCursor(DragSource.DefaultMoveDrop);
					} else {
						dsc.setCursor(DragSource.DefaultCopyDrop);
					}
				}
			}// end if tree source
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dropActionChanged(DragSourceDragEvent e) {
		// no need to react on this issue
	}

	public Timer getDnDTimer() {
		// null until setDrop has been called.
		return timerHover;
	}

	/**
	 * Creates the timer that expands the hovered node during drag and drop.
	 *
	 * @param interval
	 *            The delay in milliseconds.
	 */
	protected void initDnDExpandTimer(int interval) {
		// One-shot, so each restart expands at most once.
		timerHover = new Timer(interval, e -> dnDExpand());

		timerHover.setRepeats(false);
	}

	/**
	 * Expands actual selected node if possible.
	 */
	protected void dnDExpand() {
		// Acts only after the hover delay and only for exactly one selected, collapsed node.
		// setSelectionPath after expanding keeps that node selected.
		if (_doHover) {
			if (getSelectedNode() != null) {
				TreePath path = new TreePath(getSelectedNode().getPath());

				// prevent multiple selection during drag and drop
				if (getSelectionCount() == 1 && !isExpanded(path)) {
					expandPath(path);
					setSelectionPath(path);
				}
			}
		}
	}

	protected void addMenuItem(JPopupMenu popupMenu, String position,
			JMenuItem newItem) {
		// A null menu is ignored. position is a language key: newItem is inserted in front of the
		// first top-level item whose label equals its translation, or appended when nothing
		// matches or position is null. The index counts all components, separators included, which
		// is what insert expects; items inside the Tools submenu are not searched.
		if (popupMenu != null) {
			if (position != null) {
				Component[] comp = popupMenu.getComponents();
				boolean successful = false;

				for (int i = 0; i < comp.length; i++) {
					Component c = comp[i];
					if (c instanceof JMenuItem) {
						JMenuItem item = (JMenuItem) c;
						String text = item.getText();
						if (text.equals(BasePanel
								.getLangString(position))) {
							popupMenu.insert(newItem, i);
							successful = true;
							break;
						}
					}
				}
				if (!successful) {
					popupMenu.add(newItem);
				}
			} else {
				popupMenu.add(newItem);
			}
		}
	}
}
