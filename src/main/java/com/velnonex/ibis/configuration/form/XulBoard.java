/*
 * Hosts a design-mode Form that renders the Form element of a script document and turns mouse,
 * keyboard, popup-menu and drag-and-drop gestures into edits of that document. Every edit goes
 * through scriptTreeModel on the dom4j elements, after which rebuildForm discards and rebuilds the
 * whole Swing form from formElement and reports to actionListener with one of the ACTION_* ids.
 * Swing components and XML elements are linked only through the _xulid attribute that
 * deepAddIdAttributes stamps: form.getByName maps an id to a component, and an XPath on @_xulid
 * maps a component back to its element. The mouse listeners and the drop target share the hover
 * pair (activeComponent, activeComponentElement), the selection pair, the active panel and a set
 * of drag fields. dragEnter fills the drag fields, dragOver and dragExit read them, and drop
 * resets them.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.form.convert.XsdToFormDialog;
import com.velnonex.ibis.configuration.ui.ISCursor;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeTable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlNodeTransferable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.query.GUIDGenerator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * BoardPanel 
 * Diese Komponente enthaelt die zusammengesetzte Form (XUL, Swing)
 */ 
public class XulBoard extends JPanel
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(XulBoard.class);

	/**
	 * These strings are parsed by KeyStroke.getKeyStroke and used twice: as popup menu
	 * accelerators and as keys in the board's input and action maps, so the shortcut and the menu
	 * entry stay the same.
	 */
	private static final String KEY_ALT_R = "alt R";
	private static final String KEY_ALT_SHIFT_R = "alt shift R";
	private static final String KEY_ALT_C = "alt C";
	private static final String KEY_ALT_SHIFT_C = "alt shift C";
	
	// border type.
	//<Group name="m_name" orientation="horizontal">
	static final int LEFT	= 0;		// <Group name="m_name" orientation="horizontal">->|<-OldComponent
	static final int TOP	= 1;		// <Group name="m_name" orientation="vertical"> - OldComponent
	static final int RIGHT	= 2;		// Old<-|<Group name="m_name" orientation="horizontal">
	static final int BOTTOM	= 3;		// <Group name="m_name" orientation="vertical"> - OldComponent
	static final int ALL	= 4;		// <Group name="m_name">OldComponent</Group>
	/**
	 * Values of mouseAction, separate from the border types above. mouseMoved picks one from the
	 * pointer's distance to the lower-right edges, mouseDragged resizes only when the value is not
	 * MOVE, and mouseReleased treats every value >= RESIZE as a finished resize.
	 */
	static final int MOVE	= 1;
	static final int RESIZE	= 2;
	static final int RESIZE_X = 3;
	static final int RESIZE_Y = 4;
	
	/**
	 * getUniqueID pre-increments the counter, so the first id handed out after a reset to 1 is
	 * "x2", then "x3" and so on.
	 */
	private static final int XULID_START = 1;
	private static final String XULID_PREFIX = "x";

	// constants for painting the component borders
	static final Color BORDER_COLOR_HOOVER	 = Color.red;
	/**
	 * borderColor switches between these two during a drag: the hover colour for a XUL tree node
	 * and the data colour for a data node. drop sets it back to the hover colour.
	 */
	static final Color BORDER_COLOR_DATA	 = Color.blue;	
	static final Color BORDER_COLOR_SELECTED = Color.magenta;
	static final Color BORDER_GENERATED_CONTENT = Color.orange;
	static final Color BORDER_CONSTRAINT_CONTENT_DISABLED = Color.cyan;
	static final Color BORDER_CONSTRAINT_CONTENT_HIDDEN = Color.green;
	
	static final int BORDER_WIDTH_HOOVER = 1;
	static final int BORDER_WIDTH_SELECTED = 1;
	
	/** space to outline the component. */
	static final int BORDER_OUTLINE = 5;
	static final int BORDER_MOTION_OUTLINE = 5;
	
	/** callback action: rebuild form	*/
	public static final int ACTION_REBUILD = 0;
	/** callback action: panel removed		*/
	public static final int ACTION_PANEL_REMOVED = 1;
	/** callback action: panel changed		*/
	public static final int ACTION_PANEL_CHANGED = 2;
	/** callback action: tree node selected	*/
	public static final int ACTION_TREE_SELECT	 = 3;
	
	/**
	 * Snap step passed to AbsoluteLayoutDesignPanel when a component is resized or moved inside an
	 * absolute layout.
	 */
	public static final int GRID_SIZE = 5;
	/** define the prefix of imported xsd elements*/
	public static final String XSD_CONVERTED_GROUP_PREFIX ="XSD_";
	/** search for groups with one child, wich is also a group, hence unnessasary*/
	public static final String GROUP_UNNESSASARY_XPATH = "//Group[count(*)=1][Group]"
			+"[(@orientation and count(attribute::*[not(name()='_xulid')])=1)"
			+" or count(attribute::*[not(name()='_xulid')])=0]";
	/** search for empty groups, hence unnessarsary */
	public static final String GROUP_EMPTY_XPATH = "//Group[count(*)=0]"
			+"[(@orientation and count(attribute::*[not(name()='_xulid')])=1)"
			+" or count(attribute::*[not(name()='_xulid')])=0]";
	/** find the Group that is an ancestor (or self) of current node.
	 * e.g. the Group that this component is in */
	private static final String ANCESTOR_OR_SELF_GROUP = "ancestor-or-self::Group[1]";
	/**
	 * Panel and Column counterparts of ANCESTOR_OR_SELF_GROUP. Each finds the nearest enclosing
	 * element of that name, or the element itself. removeRow, insertColumn and removeColumn fall
	 * back to the Panel query when no Group encloses the active element.
	 */
	private static final String ANCESTOR_OR_SELF_PANEL = "ancestor-or-self::Panel[1]";
	private static final String ANCESTOR_OR_SELF_COLUMN = "ancestor-or-self::Column[1]";
	
	private static final String GROUP = "Group";
	private static final String PANEL = "Panel";
	private static final String REQUEST = "Request";
	private static final String COLUMN = "Column";
	private static final String HORIZONTAL = "horizontal";
	private static final String ORIENTATION = "orientation";
	private static final String VERTICAL = "vertical";
	private static final String WIDGET = "Widget";
	/**
	 * Static, so every XulBoard shares it. The constructor resets it to XULID_START, and ids
	 * already in a document are left alone unless deepAddIdAttributes is forced.
	 */
	private static int nameCounter = XULID_START;
	private Form form;
	private Document xul;
	private Element activeComponentElement; // dom element underneath mouse cursor
	/**
	 * The Form element of the current script. setXulDocument and buildForm set it, and when it is
	 * null the form is cleared and nothing is shown.
	 */
	private Element formElement;
	/**
	 * The Panel currently shown in the design form. setPanel and setSelectedComponent change it,
	 * and removeActiveComponent rebuilds with its id.
	 */
	private Element activePanelElement;
	private Element selectedComponentElement; // element the user has explicitly selected 
	
	/**
	 * Pairs the component that carries the XUL name (its _xulid) with the wrapper actually shown
	 * and outlined, for example a JTable and its JScrollPane. It also remembers the wrapper's
	 * enabled state so it can be enabled for a moment and then restored.
	 */
	class XulComponent {
		
		/**
		 * Captured each time the view component is set, and restored by resetEnableState after
		 * tempEnable.
		 */
		private boolean enabled = false;
		/**
		 * True only for instances built by getActiveComponent. dragEnter resolves dragComponent
		 * through getActiveComponent only while it is still a plain instance from a reset.
		 */
		private boolean isModified = false;
		private Component xulCompo; // "original" component
		private JComponent viewComponent; // last selected component (before the "original" was selected)

		public XulComponent() {}
		public XulComponent(boolean modified) { isModified = modified; }
		
		boolean isModified() { return isModified; }
		void setComponent(Component c) { xulCompo = c; }
		Component getComponent() { return xulCompo; }
		JComponent getViewComponent() { return viewComponent; }
		
		void setViewComponent(JComponent c) {
			viewComponent = c;
			enabled = viewComponent.isEnabled();
		}
		
		boolean isEqualView() { return viewComponent == xulCompo; }
		
		void setBoth(JComponent c) {
			xulCompo = c;
			viewComponent = c;
			enabled = viewComponent.isEnabled();
		}
		
		/**
		 * Moves both references one level up to the parent of the current component. The cast
		 * assumes that parent is a JComponent. dragEnter uses it when the hover target is a
		 * placeholder.
		 */
		void setBothToParent() {
			xulCompo = viewComponent = (JComponent)xulCompo.getParent();
			enabled = viewComponent.isEnabled();
		}
		
		void tempEnable() { viewComponent.setEnabled(true); }
		
		void resetEnableState() { viewComponent.setEnabled(enabled); }
		
		/**
		 * For a scroll pane the visible viewport size is returned, so the resize hot zones in
		 * mouseMoved line up with what the user sees rather than with the full inner view.
		 */
		Dimension getSizeForSizing() {
			if(viewComponent instanceof JScrollPane) {
				JScrollPane c = (JScrollPane)viewComponent;
				return c.getViewport().getSize();
			}
			return xulCompo.getBounds().getSize();
		}
		
		/**
		 * drop and dragOver use these to keep a dragged component from being dropped onto itself
		 * or into one of its own children.
		 */
		boolean isOnSelf(Component c) {
			return (c == xulCompo) || (c == viewComponent);
		}

		boolean isAncestor(Component c) {
			return ComponentUtils.isAncestor(c, xulCompo) || 
				   ComponentUtils.isAncestor(c, viewComponent); 
		}
	}
	
	// Components
	/** the component the mouse is currently hooving over.
	 * This might not be the current form component eg panel which has been selected!*/
	private XulComponent activeComponent = new XulComponent();
	/**
	 * The view component of the last selection. removeActiveComponent acts on it and clears it
	 * afterwards.
	 */
	private JComponent selectedComponent;

	
	private final Document xulDescription;
	private int activeBorderType;
	private Color borderColor = BORDER_COLOR_HOOVER;
	private String theme;
	private final XulPropertySheet componentPropertiesPanel;
	private final ISPopupMenu popupMenu = new ISPopupMenu();
	private IBISJMenuItem verticalCenterAlignItem;
	private IBISJMenuItem removeUnusedGroupsItem;
	private IBISJMenuItem insertRowItem;
	private IBISJMenuItem insertColumnItem;
	private IBISJMenuItem removeRowItem;
	private IBISJMenuItem removeColumnItem;
	private final JSeparator menuSeparator1;
	private final JSeparator menuSeparator2;
	/**
	 * Receives ActionEvents whose id is one of the ACTION_* constants. The source is either the
	 * xul document or a _xulid string.
	 */
	private final ActionListener actionListener;
	/**
	 * All changes to the script document are made through this model, often bracketed by
	 * start/stopUndoableTransaction.
	 */
	private final XmlTreeModel scriptTreeModel;

	/**
	 * Set for the whole of xulDrop, including its early returns, and readable through
	 * isDataInChange.
	 */
	private boolean dataChangeInProgress = false;
	private final XulDesignBorders borders = new XulDesignBorders();
	private int mouseAction = MOVE;
	private XulComponent mouseComponent = new XulComponent();
	/**
	 * Default size until the first resize drag. setSize replaces it with the dragged size, or with
	 * the grid-snapped size in an absolute layout, and mouseReleased applies it.
	 */
	private Dimension mouseSize = new Dimension(60, 30);
	private boolean mouseDrag = false;
	/**
	 * Set in mousePressed only from the Ctrl bit. When it is true, dragEnter skips the
	 * absolute-layout placement.
	 */
	private boolean mouseCtrlShift = false;
	private final int gridSize = GRID_SIZE;
	private final Action useImportedForm;
	/**
	 * One drop target is shared by the board and reinstalled after every rebuildForm.
	 */
	XulDropTarget xulDropTarget = new XulDropTarget();
	private XsdToFormDialog formDialog;
	/**
	 * Name of the group before an XSD re-import. useImportedForm drops the map entry stored under
	 * it once the group has been renamed.
	 */
	private String oldXsdGroupName;
	/** NAME -> xsd convert information*/
	private Map<String, Document> xsdConversionProperties;
	private final ISXslTreeTable treeTable;
	
	/**
	 * BoardPanel constructor.
	 */
	public XulBoard(ISXslTreeTable treeTable, XmlTreeModel treeModel,
			 Document script, Document xulDescription,
			 XulPropertySheet propertiesPanel, 
			 String theme, ActionListener actionListener)
	{
		super();
		this.setBorder(BorderFactory.createEmptyBorder());
		this.scriptTreeModel = treeModel;
		this.actionListener = actionListener;
		this.treeTable = treeTable;
		
		form = new Form();
		form.setDesignMode(true);
		this.theme = theme;

		componentPropertiesPanel = propertiesPanel;
		this.xulDescription = xulDescription;
		// setXulDocument may rebuild the form, notify actionListener and fill the property sheet,
		// so those fields are assigned first. Resetting the shared counter makes new ids start
		// again at x2, while elements that already carry _xulid keep theirs because force is false
		// there.
		nameCounter = XULID_START;
		setXulDocument(script);

		
		form.addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				// While no button is held, entering a component makes it the hover target. During
				// a drag the previous target is kept.
				if (!mouseDrag)
				{
					activeComponent = getActiveComponent((JComponent)e.getSource());
					if (!(activeComponent.getComponent() instanceof PlaceholderComponent)) {
						// The resize target is resolved again from the hover pair's wrapper, so
						// sizing always works on the outer component, for example the scroll pane
						// around a table.
						mouseComponent = getActiveComponent(activeComponent.getViewComponent());
						
						// Only named components carry a _xulid, so only they can be mapped to an
						// element.
						if (activeComponent.getComponent().getName() != null) {
						    // 64 is the extended modifier mask of the shift key
						    if (e.getModifiersEx() == 64) {
								markGroup(e);
						        }
							}
						}				
				}
				mouseComponent.tempEnable(); // content inside disabled components will get mouse events
			}

			public void mouseExited(MouseEvent e)
			{
				// A drag keeps its resize mode when the pointer leaves the component, so the
				// resize still finishes in mouseReleased.
				if (!mouseDrag) {
					mouseAction = MOVE;
				}
				mouseComponent.resetEnableState();
			}
			
			public void mousePressed(MouseEvent e)
			{
				mouseDrag = true;
				final int mask = InputEvent.CTRL_DOWN_MASK;
				// True only when the Ctrl bit is set; the other modifier bits are ignored by the
				// mask.
				mouseCtrlShift = (e.getModifiersEx() & mask) == mask;
				
				// DnD performed outside XulBoard so mouseReleased() wont be called
				// and XulBoard.drop() neither (e.g. if component is dragged on treetable/properties!)
				// so call markGroup() here
				markGroup(e);
				// Dragging through XulComponentDnD is enabled only when the press is not on a
				// resize edge, so a press on the edge resizes and does not start a move.
				XulComponentDnD.setEnabled(mouseAction == MOVE);
			}

			public void mouseReleased(MouseEvent e)
			{
				mouseDrag = false;
				if (mouseComponent.getComponent() != null) {
					// The width and height written to the element come from the hover pair's view
					// component and go to activeComponentElement, which markGroup set on the
					// press. Example: a corner drag to 120x40 writes width="120" and height="40"
					// as one undoable step.
					if (mouseAction >= RESIZE) {
						mouseComponent.getComponent().setSize(mouseSize);
						if (mouseAction == RESIZE) {
							scriptTreeModel.startUndoableTransaction();
							setWidthFromActiveComponent();
							setHeightFromActiveComponent();
							scriptTreeModel.stopUndoableTransaction();
						} else if (mouseAction == RESIZE_X){
							// A horizontal-only resize writes only the width, except inside an
							// absolute layout, where both sizes are written. RESIZE_Y below
							// mirrors this.
							setWidthFromActiveComponent();
							if (mouseComponent.getComponent().getParent() instanceof AbsoluteLayoutDesignPanel) {
								setHeightFromActiveComponent();
							}
						} else if (mouseAction == RESIZE_Y){
							setHeightFromActiveComponent();
							if (mouseComponent.getComponent().getParent() instanceof AbsoluteLayoutDesignPanel) {
								setWidthFromActiveComponent();
							}
						}
					}
				}
			}
			
			// Resolves the element under the mouse and announces its _xulid with
			// ACTION_TREE_SELECT. On a right click on an enabled board it opens the popup menu,
			// then makes the element the selection.
			private void markGroup(MouseEvent e) {
				activeComponentElement = getComponentElement(activeComponent.getComponent());
				if (activeComponentElement != null) {
					actionListener.actionPerformed(new ActionEvent(activeComponentElement.attributeValue("_xulid"),
							ACTION_TREE_SELECT, "selection"));
					
					if (SwingUtilities.isRightMouseButton(e) && isEnabled()) {
						showPopUpMenu(e);			
					} 
					setActiveComponentSelected();
				}	
			}
		});
		
		form.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e) {
				if (mouseComponent != null) {
					// The cursor is reset on every move and set again only when the pointer is
					// inside a resize band.
					mouseComponent.getComponent().setCursor(ISCursor.DEFAULT_CURSOR);
					mouseAction = MOVE;
					final Point p = e.getPoint();
					Dimension cSize = mouseComponent.getSizeForSizing();
					JComponent c = (JComponent)mouseComponent.getComponent();
					// Resize zones exist only while Shift is held, or always for components placed
					// in an absolute layout.
					if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK 
							|| mouseComponent.getViewComponent().getParent() instanceof AbsoluteLayoutDesignPanel) {
						if (isEnabled()) {
							// The bands are 4 pixels wide inside the edges because both
							// comparisons are strict. Example: for a 100x40 component, x from 96
							// to 99 together with y from 36 to 39 gives RESIZE; x alone in that
							// range gives RESIZE_X.
							if ((p.x > (cSize.width - 5)) && (p.x < cSize.width) && 
								(p.y > (cSize.height - 5)) && (p.y < cSize.height)) {
								c.setCursor(ISCursor.SE_SHAPING_CURSOR);
								mouseAction = RESIZE;
								TRACER.debug("RESIZE");
							} else if ((p.x > (cSize.width - 5)) && (p.x < cSize.width)) {
								c.setCursor(ISCursor.E_SHAPING_CURSOR);
								mouseAction = RESIZE_X;
								TRACER.debug("RESIZE_X");
							} else if ((p.y > (cSize.height - 5)) && (p.y < cSize.height)) {
								c.setCursor(ISCursor.S_SHAPING_CURSOR);
								mouseAction = RESIZE_Y;
								TRACER.debug("RESIZE_Y");
							} else {
								TRACER.debug("RESIZE_NO");
							}
						} 
					}
				}
			}

			public void mouseDragged(MouseEvent e) {
				if (mouseComponent != null && mouseAction != MOVE) {
					Point p = e.getPoint();
					// Pointer coordinates are relative to the pressed component, so the new size
					// is simply the pointer position. RESIZE_Y keeps the current width and
					// RESIZE_X keeps the current height.
					if (mouseAction == RESIZE_Y) {
						setSize(mouseComponent.getViewComponent().getWidth(), p.y);
					} else if (mouseAction == RESIZE_X) {
						setSize(p.x, mouseComponent.getViewComponent().getHeight());
					} else {
						setSize(p.x, p.y);
					}
				}
			}
			
			// Sets preferred, minimum, maximum and actual size together, so that whichever of them
			// the parent layout reads gives the dragged size. In an absolute layout the size is
			// snapped to GRID_SIZE, and that snapped size is what mouseReleased applies.
			private void setSize(int x, int y) {
				TRACER.debug("setSize("+x+","+y+")");
				mouseSize = new Dimension(x, y);
				mouseComponent.getViewComponent().setPreferredSize(mouseSize);
				mouseComponent.getViewComponent().setMinimumSize(mouseSize);
				mouseComponent.getViewComponent().setMaximumSize(mouseSize);
				mouseComponent.getViewComponent().setSize(mouseSize);
				if (mouseComponent.getViewComponent().getParent() instanceof AbsoluteLayoutDesignPanel) {
					mouseSize = ((AbsoluteLayoutDesignPanel)mouseComponent.getViewComponent().getParent()).
						setVisualSize(mouseComponent.getViewComponent().getBounds(),GRID_SIZE).getSize();
				}
			}
		});

		Action actionRemove = new AbstractAction(BasePanel.getLangString("XmlTreeRemove"),
				ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16))
		{
			public void actionPerformed(ActionEvent e) { removeActiveComponent(); }
		};
		IBISJMenuItem menuRemove = new IBISJMenuItem(actionRemove);
		// The same Delete key is also bound in the input map below, so it works both from the menu
		// and while a child of the board has focus.
		menuRemove.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		
		Action actionVerticalCenterAlign = new AbstractAction(BasePanel.getLangString("XulVerticalCenterAlign"))
		{
			public void actionPerformed(ActionEvent e) { verticalCenterAlign(); }
		};
		verticalCenterAlignItem = new IBISJMenuItem(actionVerticalCenterAlign);
		
		Action actionRemoveUnusedGroups = new AbstractAction(BasePanel.getLangString("XulRemoveUnusedGroups"))
		{
			public void actionPerformed(ActionEvent e) { removeUnusedGroups();}
		};
		removeUnusedGroupsItem = new IBISJMenuItem(actionRemoveUnusedGroups);
		
		useImportedForm = new AbstractAction(BasePanel.getLangString("Ok"),
				ImageServer.getInstance().getImageIcon("16x16/colored/submit_16.png")) {
			/**use the imported form*/
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// The modal dialog runs this before its constructor returns, so the dialog is the OK button's window.
				formDialog = (XsdToFormDialog) SwingUtilities.getWindowAncestor((Component) actionEvent.getSource());
				// A null top element means the dialog produced nothing, and the group is left
				// unchanged.
				Element top = formDialog.getTopElement();
				if (top != null) {
					//remove top element from imported document
					Element elementToAdd = (Element) top.detach();
					deepAddIdAttributes(elementToAdd, true);
					// addBase is the group that importFromSchema stored in activeComponentElement.
					// Its existing children are removed first as one undoable step.
					Element addBase = activeComponentElement;
					scriptTreeModel.startUndoableTransaction();
					Iterator<Element> childs = addBase.elementIterator();
					while(childs.hasNext()) {
						scriptTreeModel.removeXmlNode(childs.next());
					}
					scriptTreeModel.stopUndoableTransaction();

					scriptTreeModel.addXmlNode(elementToAdd, addBase, -1);
					formDialog.dispose();
					// The group is renamed to the XSD_ prefix, a GUID, "|" and the converter URI,
					// and the converter's properties are stored under that new name. A later
					// importFromSchema on the same group then finds the previous settings.
					// Example: "XSD_" + guid + "|" + uri.
					xsdConversionProperties.remove(oldXsdGroupName);
					String name = XSD_CONVERTED_GROUP_PREFIX 
								  + GUIDGenerator.createGUIDUnformatted()
								  +"|"+formDialog.getConverter().getURI();
					scriptTreeModel.changeOrAddAttribute(activeComponentElement,"name", name);
					xsdConversionProperties.put(name, formDialog.getConverter().getProperties());
					// The Form sits two levels below the root. It receives genericClient="true"
					// only when that attribute is absent, so repeated imports do not add it twice.
					Element formEle = (Element)scriptTreeModel.getDocument().selectSingleNode("/*/*/Form");
					if(formEle != null && formEle.attribute("genericClient") == null) {
						Attribute genericClient = DocumentHelper.createAttribute(null, "genericClient", "true");
						scriptTreeModel.addXmlNode(genericClient, formEle, 0);
					}
				}
			}
		};
		
		Action insertRowAction = new AbstractAction(BasePanel.getLangString("XulInsertGroupRow"))
		{
			public void actionPerformed(ActionEvent e) { insertRow(); }
		};
		insertRowItem = new IBISJMenuItem(insertRowAction);
		insertRowItem.setAccelerator(KeyStroke.getKeyStroke(KEY_ALT_R));
		
		Action removeRowAction = new AbstractAction(BasePanel.getLangString("XulRemoveGroupRow"))
		{
			public void actionPerformed(ActionEvent e) { removeRow(); }
		};
		removeRowItem = new IBISJMenuItem(removeRowAction);
		removeRowItem.setAccelerator(KeyStroke.getKeyStroke(KEY_ALT_SHIFT_R));	
		
		Action insertColumnAction = new AbstractAction(BasePanel.getLangString("XulInsertGroupColumn"))
		{
			public void actionPerformed(ActionEvent e) { insertColumn(); }
		};
		insertColumnItem = new IBISJMenuItem(insertColumnAction);
		insertColumnItem.setAccelerator(KeyStroke.getKeyStroke(KEY_ALT_C));
		
		Action removeColumnAction = new AbstractAction(BasePanel.getLangString("XulRemoveGroupColumn"))
		{
			public void actionPerformed(ActionEvent e) { removeColumn(); }
		};
		removeColumnItem = new IBISJMenuItem(removeColumnAction);
		removeColumnItem.setAccelerator(KeyStroke.getKeyStroke(KEY_ALT_SHIFT_C));	
		
		// Menu order: remove, cleanup and alignment first, then the row items and the column
		// items, each block behind a separator that showPopUpMenu shows or hides.
		popupMenu.add(menuRemove);
		popupMenu.add(removeUnusedGroupsItem);		
		popupMenu.add(verticalCenterAlignItem);
		menuSeparator1 = new JPopupMenu.Separator();
		popupMenu.add(menuSeparator1);
		popupMenu.add(insertRowItem);
		popupMenu.add(removeRowItem);
		menuSeparator2 = new JSeparator();
		popupMenu.add(menuSeparator2);
		popupMenu.add(insertColumnItem);
		popupMenu.add(removeColumnItem);
		
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the shortcuts fire while any component inside
		// the board has focus. The KeyStroke objects themselves serve as the action-map keys.
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "Delete");
		getActionMap().put("Delete", actionRemove);
		KeyStroke addRow = KeyStroke.getKeyStroke(KEY_ALT_R);
	    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(addRow, addRow);	    
		getActionMap().put(addRow, insertRowAction);	
		KeyStroke removeRow = KeyStroke.getKeyStroke(KEY_ALT_SHIFT_R);
	    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(removeRow, removeRow);	    
		getActionMap().put(removeRow, removeRowAction);
		KeyStroke addColumn = KeyStroke.getKeyStroke(KEY_ALT_C);
	    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(addColumn, addColumn);	    
		getActionMap().put(addColumn, insertColumnAction);
		KeyStroke removeColumn = KeyStroke.getKeyStroke(KEY_ALT_SHIFT_C);
	    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(removeColumn, removeColumn);	    
		getActionMap().put(removeColumn, removeColumnAction);
	}

	/**
	 *  <code>importFromSchema</code> imports into
	 *  the given group a tree of elements which are defined
	 *  in a given xsd file
	 */
	public void importFromSchema(Element group) {
		// Stored so that useImportedForm, which runs while the dialog is open, knows which group
		// to fill. prefs is null for a group that has never been converted.
		activeComponentElement = group;
		oldXsdGroupName = group.attributeValue("name");
		Document prefs = xsdConversionProperties.get(oldXsdGroupName);
		try {
			// The assignment completes only after the modal dialog closes. useImportedForm has
			// already set formDialog from the OK button's window by then.
			formDialog = new XsdToFormDialog(this, useImportedForm, prefs);
		} catch (Exception t) {
			IBISMessage.getInstance().showErrorStackTrace(t);
		}

	}
	/**
	 * getForm
	 */
	public Form getForm() {
		return form;
	}

	/** group name -> xsd conversion properties */
	public Map<String, Document> getXsdConversionProperties() {
		return xsdConversionProperties;
	}
	/** group name -> xsd conversion properties */
	public void setXsdConversionProperties(Map<String, Document> properties) {
		xsdConversionProperties = properties;
	}
	
	/**
	 * Inserts a copy of the currently selected row into a group panel.
	 */
	private void insertRow() {
		// The unique path is saved before the edit so that the same position can be selected again
		// once the rebuild has replaced every component.
		final String path = activeComponentElement.getUniquePath();
		final Element row = (Element) activeComponentElement
				.selectSingleNode("ancestor-or-self::Row[1]");
		// The copy still carries the original _xulid values, so after insertion it gets fresh ids
		// with force.
		final Element newRow = row.createCopy();

		final XmlProcessingTreeNode rowTreeNode = scriptTreeModel
				.getTreeNode(row);
		final Element rowParent = row.getParent();
		// The copy is inserted directly after the original row's tree node. Because of that, the
		// saved path of the original component still resolves to the same element afterwards.
		scriptTreeModel.addXmlNode(newRow, rowParent, rowTreeNode.getParent()
				.getIndex(rowTreeNode) + 1);
		deepAddIdAttributes(newRow, true);

		rebuildForm(newRow.attributeValue("_xulid"), true);

		setSelectedComponent((Element) xul.selectSingleNode(path));
	}

	/**
	 * Removes a row from the currently selected group panel.
	 */
	private void removeRow() {
		// Unique paths are position based, so after the row is removed the saved path may resolve
		// to the element that moved into that position, or to nothing when the last row was
		// removed. Selection is then skipped.
		final String path = activeComponentElement.getUniquePath();
		Element group = (Element) activeComponentElement
				.selectSingleNode(ANCESTOR_OR_SELF_GROUP);
		if (group == null) {
			group = (Element) activeComponentElement
					.selectSingleNode(ANCESTOR_OR_SELF_PANEL);
		}
		final Element row = (Element) activeComponentElement
				.selectSingleNode("ancestor-or-self::Row[1]");

		scriptTreeModel.removeXmlNode(row);
		// The rebuild is announced with the id of the enclosing Group, or of the Panel when there
		// is no Group.
		rebuildForm(group.attributeValue("_xulid"), true);

		final Element toSelect = (Element) xul.selectSingleNode(path);
		if (toSelect != null) {
			setSelectedComponent(toSelect);
		}
	}

	/**
	 * Inserts a copy of the currently selected column into a group panel.
	 */
	private void insertColumn() {
		final String path = activeComponentElement.getUniquePath();
		Element group = (Element) activeComponentElement
				.selectSingleNode(ANCESTOR_OR_SELF_GROUP);
		if (group == null) {
			group = (Element) activeComponentElement
					.selectSingleNode(ANCESTOR_OR_SELF_PANEL);
		}
		final Element column = (Element) activeComponentElement
				.selectSingleNode(ANCESTOR_OR_SELF_COLUMN);
		final XmlProcessingTreeNode columnTreeNode = scriptTreeModel
				.getTreeNode(column);
		// The column's position inside its row. Each child of the group is treated as a row, and
		// the child at that position is copied and inserted right after it. Example: rows A,B,C
		// with B active (index 1) give each row a copy of B at index 2.
		final int columnIndex = columnTreeNode.getParent().getIndex(
				columnTreeNode);

		final List<Element> childs = XsltUtil.getChildList(group);
		scriptTreeModel.startUndoableTransaction();
		for (Element row : childs) {
			Element newColumn = XsltUtil.getChildList(row).get(columnIndex)
					.createCopy();
			scriptTreeModel.addXmlNode(newColumn, row, columnIndex + 1);
		}
		scriptTreeModel.stopUndoableTransaction();
		// With force, every element in the group is renumbered, not only the copies, so previous
		// ids are no longer valid. That is why reselection goes through the saved path.
		deepAddIdAttributes(group, true);

		rebuildForm(group.attributeValue("_xulid"), true);

		setSelectedComponent((Element) xul.selectSingleNode(path));
	}

	/**
	 * Removes a column from the currently selected group panel.
	 */
	private void removeColumn() {
		final String path = activeComponentElement.getUniquePath();
		Element group = (Element) activeComponentElement
				.selectSingleNode(ANCESTOR_OR_SELF_GROUP);
		if (group == null) {
			group = (Element) activeComponentElement
					.selectSingleNode(ANCESTOR_OR_SELF_PANEL);
		}
		final Element column = (Element) activeComponentElement
				.selectSingleNode(ANCESTOR_OR_SELF_COLUMN);
		final XmlProcessingTreeNode columnTreeNode = scriptTreeModel
				.getTreeNode(column);
		final int columnIndex = columnTreeNode.getParent().getIndex(
				columnTreeNode);

		// Removes the child at the active column's position from every row of the group, as one
		// undoable step.
		final List<Element> list = XsltUtil.getChildList(group);
		scriptTreeModel.startUndoableTransaction();
		for (Element row : list) {
			scriptTreeModel.removeXmlNode((Node) XsltUtil.getChildList(row).get(
					columnIndex));
		}
		scriptTreeModel.stopUndoableTransaction();
		deepAddIdAttributes(group, true);
		rebuildForm(group.attributeValue("_xulid"), true);

		final Element toSelect = (Element) xul.selectSingleNode(path);
		if (toSelect != null) {
			setSelectedComponent(toSelect);
		}
	}
	
	/**
	 * Do search for Group-Elements which are not neccessary (has only one Child
	 * which is also of type group). Replace the group with the child.
	 * Empty groups are removed as well.
	 */
	private void removeUnusedGroups() {
        scriptTreeModel.startUndoableTransaction();
        int groups = 0;
        // Because the XPath starts with "//", it is evaluated from the document root, so groups
        // anywhere in the document match and not only those below the active element. A match is a
        // Group whose single child is a Group and whose only attribute besides _xulid is
        // orientation, or which has no other attribute.
        List<Node> emptyGroups = activeComponentElement
        	.selectNodes(GROUP_UNNESSASARY_XPATH);
        if(!emptyGroups.isEmpty()) {
            groups += emptyGroups.size();
            
            for (Iterator<Node> iterator = emptyGroups.iterator(); iterator
                    .hasNext();) {
                Element group = (Element) iterator.next();
                // The single child is moved to the redundant group's position in its parent, and
                // the group is then removed. Example: Panel > Group(orientation) > Group(name="a")
                // becomes Panel > Group(name="a").
                Element child = group.elements().get(0);
                
                XmlProcessingTreeNode unusedGroup = scriptTreeModel.getTreeNode(group);
                XmlProcessingTreeNode parent = scriptTreeModel.getTreeNode(group.getParent());
                XmlProcessingTreeNode nodeToMove = scriptTreeModel.getTreeNode(child);
                
                scriptTreeModel.removeNodeFromParentWithUndo(nodeToMove);
                scriptTreeModel.insertNodeIntoWithUndo(nodeToMove, parent, parent.getIndex(unusedGroup));
                scriptTreeModel.removeNodeFromParentWithUndo(unusedGroup);
                
            }
        }
        // Run after the collapsing step. It removes Groups with no child elements that have at
        // most an orientation attribute besides _xulid, and the count shown to the user adds both
        // passes.
        emptyGroups = activeComponentElement.selectNodes(GROUP_EMPTY_XPATH);
        if(!emptyGroups.isEmpty()) {
            groups += emptyGroups.size();
            for (Iterator<Node> iterator = emptyGroups.iterator(); iterator
                    .hasNext();) {
                Element group = (Element) iterator.next();
                scriptTreeModel.removeXmlNode(group);
            }
        }
        scriptTreeModel.stopUndoableTransaction();
        IBISMessage.getInstance().showInformation(groups + " " 
        		+ BasePanel.getLangString("XulCountGroupsDeleted"));
	}
	
	private void verticalCenterAlign() {
		Element group;
		// A Group is aligned itself; any other element aligns its parent's children.
		if (GROUP.equals(activeComponentElement.getName())) {
			group = activeComponentElement;
		} else {
			group = activeComponentElement.getParent();
		}
		scriptTreeModel.startUndoableTransaction();
		doVerticalCenterAlign(group);
		scriptTreeModel.stopUndoableTransaction();
	}
	
	/**
	 * loop for all XUL components:
	 * remove the "valign" attribute if exists and set to "center"
	 */
	private void doVerticalCenterAlign(Element parent) {
		// Every unprefixed child gets valign="center", replacing an existing value. Prefixed
		// children such as XSL elements are not changed but are descended into, so XUL elements
		// wrapped in them are aligned too. Deeper unprefixed levels are not touched.
		final Iterator<Element> i = parent.elementIterator();
		while (i.hasNext()) {
			Element child = i.next();
			if (child.getNamespacePrefix().length() != 0) { // prefixed (e.g. XSL) element: descend into it
				doVerticalCenterAlign(child);
			} else {
				Attribute attribute = child.attribute("valign");
				if (attribute != null) {
					scriptTreeModel.removeXmlNode(attribute);
				}
				attribute = DocumentHelper.createAttribute(child, "valign", "center");
				scriptTreeModel.addXmlNode(attribute, child, 0);
			}
		}
	}

	/**
	 * removeActiveComponent
	 */
	private void removeActiveComponent()
	{
		// Placeholders stand for empty slots and cannot be removed.
		if ((selectedComponent != null) && !(selectedComponent 
				instanceof PlaceholderComponent))
		{
			Element element = getComponentElement(selectedComponent);
			// A Panel can be removed only while Request has more than one child element. Otherwise
			// the board beeps. Panels also need a confirmation first.
			if (element != null && (!element.getName().equals(PANEL)
					|| (formElement.element(REQUEST).elements().size() > 1))) {
				final String path = element.getParent().getUniquePath();
				if (element.getName().equals(PANEL)) {
					final int result = IBISMessage.getInstance()
							.showQuestion(BasePanel.getLangString("XulRequestPanelRemove"));
					if (result != JOptionPane.YES_OPTION) {
						return;
					}
				}
			
				removeNode(element);
				// The selection is cleared before the rebuild, so rebuildForm does not try to
				// select the removed element again.
				selectedComponentElement = null;
				rebuildForm(activePanelElement.attributeValue("_xulid"), true);
				
				final Element toSelect = (Element) xul.selectSingleNode(path);
				if (toSelect != null) {
					setSelectedComponent(toSelect);
				}
				// ACTION_PANEL_REMOVED is sent for every removed component, not only for panels,
				// with the element's name as the command.
				actionListener.actionPerformed(
					new ActionEvent(xul, ACTION_PANEL_REMOVED, 
					element.attributeValue("name")));
			} 
			else
			{
				Toolkit.getDefaultToolkit().beep();
			}
			selectedComponent = null;
		}
	}
	
	/**
	 * isDataInChange returns if data is in change
	 * 
	 */
	public boolean isDataInChange() {
		return dataChangeInProgress;
	}
	
	/** setDataInChange sets the data change for control
	 *	@param value: Boolean
	 */
	public void setDataInChange(boolean value) {
		dataChangeInProgress = value;
	}
	
	/**
	 * setXulDocument sets the new xul document
	 * 
	 * @param script
	 */
	public void setXulDocument(Document script)
	{
		xul = script;
		try	{
			// The xsl prefix must resolve in the document. Any exception here is treated the same
			// as a missing Form.
			formElement = (Element) xul.selectSingleNode("//xsl:template/Form");
		} catch (Exception t) {
			formElement = null;
		}
		
		if (formElement == null) {
			form.removeForm();
			return;
		}
		
		selectedComponentElement = null;
		// Only elements without an id receive one, so ids already in the loaded script survive.
		deepAddIdAttributes(formElement, false);
		// With a null name, setPanel picks the start panel and rebuilds without notifying the
		// listener.
		setPanel(null);
	}

	/**
	 * addPanel adds a panel to the xul document
	 * 
	 * @param name
	 */
	public void addPanel(String name) {
		// The Panel template for the current theme is copied from the component description. The
		// theme value is inserted directly into the XPath string.
		final Element panel = ((Element) xulDescription
				.selectSingleNode("/wd:XulComponentDescription/wd:Components[@theme='"
					+ theme + "']/Panel")).createCopy();
		cleanInternalAttributes(panel);
		panel.addAttribute("name", name);
		
		final Element request = formElement.element("Request");
		// The first panel added to an empty Request becomes the start panel.
		if (request.elements("Panel").isEmpty()) {
			panel.addAttribute("start", "true");	
		}
		addNode(request, panel);
		deepAddIdAttributes(request, false);
		
		// Passing the name makes setPanel show the new panel and announce the rebuild.
		setPanel(name);
	}

	private void showPopUpMenu(MouseEvent e) {
		// The popup is placed in the board's coordinates, whichever component received the click.
		Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), this);
		Element parent = XulFactoryUtil.getParent(activeComponentElement, 1);
		String activeName = activeComponentElement.getName();
		String parentName = parent.getName();
		Element group;
		if (activeName.equals(GROUP)) {
			group = activeComponentElement;
		} else if (parentName.equals(GROUP)) {
			group = parent;
		} else {
			group = null;
		}
		// Vertical centring is offered only for a horizontal Group, either the clicked element or
		// its parent.
		verticalCenterAlignItem.setVisible(group != null 
				&& HORIZONTAL.equals(group.attributeValue(ORIENTATION)));
		
		boolean alreadyInGeneratedGroup = 
		    activeComponentElement.selectSingleNode(
		        "ancestor::*[starts-with(@name,'"+XSD_CONVERTED_GROUP_PREFIX+"')]") != null;
		
		String firstParentName = XulFactoryUtil.getParent(parent,1).getName();
		Element secondParent = XulFactoryUtil.getParent(parent,2);
		String secondParentName = secondParent!= null? secondParent.getName():"";
		// The row and column items are shown only when the element sits in a grid: its parent is a
		// Row under a Group or Panel, or a Column whose second-level ancestor is a Group or Panel.
		boolean isGroupTableLayout = (parentName.equals("Row") && 
				((firstParentName.equals(GROUP) 
				|| firstParentName.equals(PANEL)))
		        || parentName.equals(COLUMN) &&((secondParentName.equals(GROUP)
				|| secondParentName.equals(PANEL))));
		boolean isMoreThanOneRow = XulFactoryUtil.getParent(parent,1).elements("Row").size()>1;
		boolean isMoreThanOneColumn = false;
		Element row = XulFactoryUtil.getParent(parent,1).element("Row");
		if (row!=null && row.elements(COLUMN).size()>1) {
			isMoreThanOneColumn = true;
		}
		menuSeparator1.setVisible(isGroupTableLayout);
		insertColumnItem.setVisible(isGroupTableLayout);
		insertRowItem.setVisible(isGroupTableLayout);
		// The second separator is visible exactly when at least one of the two remove items below
		// it is visible.
		menuSeparator2.setVisible((isMoreThanOneColumn||isMoreThanOneRow) && isGroupTableLayout);
		removeColumnItem.setVisible(isGroupTableLayout && isMoreThanOneColumn);
		removeRowItem.setVisible(isGroupTableLayout && isMoreThanOneRow);
        popupMenu.show(this, p.x, p.y);
	}
	
	/**
	 * setPanel shows the given panel if exists, otherwise the first panel
	 * 
	 * @param name
	 */
	public void setPanel(String name)
	{
		// The fallbacks are the named panel, then the panel marked start="true", then the first
		// Panel. The document check discards an activePanelElement left over from a previously
		// loaded script.
		if (name!=null)
			activePanelElement = (Element) formElement.element(REQUEST).selectSingleNode(".//Panel[@name=\'"+name+"\']");

		if (activePanelElement==null || activePanelElement.getDocument()!=formElement.getDocument())
			activePanelElement = (Element) formElement.element(REQUEST).selectSingleNode(".//Panel[@start=\'true\']");

		if (activePanelElement==null || activePanelElement.getDocument()!=formElement.getDocument())
			activePanelElement = (Element) formElement.element(REQUEST).selectSingleNode(".//Panel");

		if (activePanelElement != null) {
			form.setDesignPanel(activePanelElement.attributeValue("name"));
			final String xulId = activePanelElement.attributeValue("_xulid");
			// for showing request on clicking in designpanel
			rebuildForm(xulId, name != null);
			activeComponent.setViewComponent((JComponent)form.getByName(xulId));
			componentPropertiesPanel.showValues(activePanelElement);
		}
	}
	
	/**
	 * setTheme sets the theme of the xul document
	 */
	public void setTheme(String theme)
	{
		this.theme = theme;
		// Only an empty active panel is replaced by a fresh copy from the new theme's template,
		// keeping its name. A panel with content keeps its old look.
		if (activePanelElement.elements().isEmpty())
		{
			final String name = activePanelElement.attributeValue("name");
			removeNode(activePanelElement);
			addPanel(name);
		}
	}

	/**
	 * getXulDocument returns the xul document
	 * 
	 * @return
	 */
	public Document getXulDocument()
	{
		return xul;
	}
	
	/**
	 * getComponentElement
	 * get the element of a component by its unique id
	 * 
	 * @param component
	 * @return
	 */
	private Element getComponentElement(Component component) {
		// Placeholders carry their element directly. Other components are first mapped to the
		// component that holds the name: a combo box instead of its inner parts, the view instead
		// of a scroll pane, and the separator instead of its panel.
		if (component instanceof PlaceholderComponent)
			return ((PlaceholderComponent)component).getElement();
		
		if (component.getParent() instanceof JComboBox) {
			component = component.getParent();
		} else if (component instanceof JScrollPane) {
			component = ((JScrollPane)component).getViewport().getView();
		} else if (component instanceof ComponentFactory.SeparatorPanel) {
			component = ((ComponentFactory.SeparatorPanel)component).getSeparator();
		}
		final String id = component.getName();
		// Ids stamped here always start with "x", so a component without a name finds no element
		// and null is returned.
		return (Element) xul.selectSingleNode("//*[@_xulid=\'"+id + "\']");
	}

	/**
	 * setSelectedComponent
	 * set component with unique id selected
	 * 
	 * @param componentElement
	 */
	public void setSelectedComponent(Element componentElement) {
		String xulId = componentElement.attributeValue("_xulid");
		// Elements without a _xulid, such as XSL elements, cannot be shown and are ignored.
		if (xulId != null) {
			try {
				activeComponentElement = componentElement;
				Element panelElement = (Element) componentElement.selectSingleNode("ancestor-or-self::Panel");
				if (panelElement != null) {
					String panelName = panelElement.attributeValue("name");
					// When the element is on another panel, that panel becomes the design panel,
					// the listener gets ACTION_PANEL_CHANGED, and the form is rebuilt without an
					// ACTION_REBUILD event.
					if (!panelName.equals(activePanelElement.attributeValue("name"))) {
						activePanelElement = panelElement;
						form.setDesignPanel(panelName);
						actionListener.actionPerformed(new ActionEvent(
							xul, ACTION_PANEL_CHANGED, panelName));
						rebuildForm(xulId, false);
					}
				}
				activeComponent = getActiveComponent((JComponent)form.getByName(xulId)); 
				JComponent activeViewComponent = activeComponent.getViewComponent();
				// Scrolls the panel so that the selected wrapper is visible, converting its bounds
				// from its parent into the panel's coordinates.
				form.getActivePanel().scrollRectToVisible(SwingUtilities.convertRectangle(activeViewComponent.getParent(), activeViewComponent.getBounds(), form.getActivePanel()));
				setActiveComponentSelected();
			} catch (Exception e) {
				// If the component cannot be found in the built form, the element's properties are
				// still shown.
				componentPropertiesPanel.showValues(activeComponentElement);
			}
		}
	}
	
	/**
	 * 
	 * setActiveComponentSelected
	 *
	 */
	private void setActiveComponentSelected() {
		// Copies the hover pair into the selection: property sheet, selected component and
		// element, and the selection outline.
		componentPropertiesPanel.showValues(activeComponentElement);
		selectedComponent = activeComponent.getViewComponent();
		selectedComponentElement = activeComponentElement; 
		borders.setComponentSelected(selectedComponent);
	}
	
	/**
	 * isHorizontal
	 */
	private boolean isHorizontal(Element component)
	{
		String orientation = component.attributeValue(ORIENTATION);
		return (orientation!=null && orientation.equals(HORIZONTAL));
	}
	
	/**
	 * buildForm
	 */
	public void buildForm() {
		// Walks root > template > Form by element names, without the namespace-aware XPath that
		// setXulDocument uses.
		formElement = xul.getRootElement().element("template").element("Form");
		if (formElement != null) {
			rebuildForm(null, true);
		} else {
			form.removeForm();
		}	
	}

	/**
	 * rebuildForm
	 */
	private void rebuildForm(String changedElementID, boolean fireAction) {
		Point viewPosition = null;
		
		// The viewport position of the active panel is saved before the form is torn down and
		// restored afterwards, so a rebuild does not scroll the view back to the top.
		JComponent panel = form.getActivePanel();
		if (panel != null && panel.getParent() instanceof JViewport) {
			viewPosition = ((JViewport)panel.getParent()).getViewPosition();
		}
		form.setDesignDropTarget(this);
		form.removeForm();
		form.showForm(this, formElement);
		validate();
		// showForm creates all new components, so the board's drop target is installed again after
		// every rebuild.
		setDropTarget(getXulDropTarget());
		if (fireAction) {
			actionListener.actionPerformed(new ActionEvent(xul, ACTION_REBUILD, changedElementID));
		}
		// The previous selection is looked up again by _xulid in the new form. If the element has
		// gone, the failure is only traced.
		if (selectedComponentElement != null) {
			try {
				activeComponent.setViewComponent((JComponent)form.getByName(selectedComponentElement.attributeValue("_xulid")));
				activeComponentElement = selectedComponentElement;
				setActiveComponentSelected();
			} catch (Exception t) {
				TRACER.debug(t);
			}
		}
		panel = form.getActivePanel();
		if (panel != null && viewPosition != null && panel.getParent() instanceof JViewport) {
			((JViewport)panel.getParent()).setViewPosition(viewPosition);
		}
		if(panel != null) {
			panel.getParent().validate();
		}
	}
	
	/**
	 * Maps the Swing component under the mouse to its XUL pair. Example: a JTable inside a
	 * JScrollPane gives the table as the named component and the scroll pane, two parents up, as
	 * the view to outline and resize. Text areas, lists and trees get the same treatment, and a
	 * table header resolves to its table.
	 */
	private XulComponent getActiveComponent(JComponent component) {
		XulComponent xulComponent = new XulComponent(true);
		
		if (component instanceof JTable || component instanceof JTree) 
		{
		    xulComponent.setComponent(component);
		    xulComponent.setViewComponent((JComponent)component.getParent().getParent());
		    TRACER.debug("active Component: JTable");
		} 
		else if (component instanceof AbsoluteLayoutDesignPanel) 
		{
			xulComponent.setComponent(component);
			if (component.getParent() instanceof JViewport) {
				xulComponent.setViewComponent((JComponent)component.getParent().getParent());
			} else {
				xulComponent.setViewComponent(component);
			}
		} 
		else if (component.getParent() instanceof JComboBox) {
		    xulComponent.setBoth((JComponent)component.getParent());
		    TRACER.debug("active Component: JComboBox");
		}
		else if (component instanceof JViewport)
		{ 
		    xulComponent.setComponent(((JViewport)component).getView());
		    xulComponent.setViewComponent((JComponent)component.getParent());
		    TRACER.debug("active Component: JViewport");
		}
		else if (component instanceof JTextArea || component instanceof JList)
		{ 
		    xulComponent.setComponent(component);
		    xulComponent.setViewComponent((JComponent)component.getParent().getParent());
		    TRACER.debug("active Component: JTextArea or JList");
		}
		else if (component instanceof JTableHeader)
		{ 
		    xulComponent.setComponent(((JTableHeader)component).getTable());
		    xulComponent.setViewComponent((JComponent)((JTableHeader)component).getTable().getParent().getParent());
		    TRACER.debug("active Component: JTableHeader");
		} 
		else if (component instanceof JScrollPane) {
			xulComponent.setComponent(((JScrollPane)component).getViewport().getView());
			xulComponent.setViewComponent(component);
			TRACER.debug("active Component: JScrollPane");
		} else if ( component instanceof JLabel && ((JLabel)component).getText().equals("[empty]")) {
			xulComponent.setBoth((JComponent)component.getParent());
			TRACER.debug("active Component: JLabel [empty]");
		}
		else
		{
			xulComponent.setBoth(component);
			TRACER.debug("active Component: normal");
		}
		
		return xulComponent;
	}

	private void dataDrop(XmlProcessingTreeNode treeNode) {
		// The dropped-on element is selected in the tree table before the mapping, so the table
		// shows the target.
		treeTable.getXmlTree().setSelectionPath(new TreePath(scriptTreeModel.getTreeNode(activeComponentElement).getPath()));

		Point p = activeComponent.getViewComponent().getLocationOnScreen();
		Attribute label = activeComponentElement.attribute("label");
		// A labelled component that is not a Group asks whether the label should take the node's
		// name or its value. A Column maps onto its level-1 parent, and everything else maps onto
		// the element itself.
		if (label != null && !activeComponentElement.getName().equals(GROUP)) {
			SwingUtilities.convertPointFromScreen(p, this);
			requestNameOrValueMenu(treeNode, label, p);
		} else  {
			if (activeComponentElement.getName().equals(COLUMN)) {
				SwingUtilities.convertPointFromScreen(p, treeTable);
				treeTable.mapSourceOnTarget(treeNode, XulFactoryUtil.getParent(activeComponentElement, 1), p, false, false);
			} else {
				SwingUtilities.convertPointFromScreen(p, treeTable);
				treeTable.mapSourceOnTarget(treeNode, activeComponentElement, p, false, false);
			}
		}
	}

	/**
	 * The two entries differ only in the last argument to mapSourceOnTarget: true maps the name,
	 * false maps the value.
	 */
	private void requestNameOrValueMenu(final XmlProcessingTreeNode source, final Node target, final Point location) {
		ISPopupMenu nameOrValueMenu = new ISPopupMenu();
		nameOrValueMenu.add(new AbstractAction(BasePanel.getLangString("XulChooseNameForDataDrop"))
		{
			public void actionPerformed(ActionEvent e)
			{
				treeTable.mapSourceOnTarget(source, target, location, false, true);
			}
		});
		nameOrValueMenu.add(new AbstractAction(BasePanel.getLangString("XulChooseValueForDataDrop"))
		{
			public void actionPerformed(ActionEvent e)
			{
				treeTable.mapSourceOnTarget(source, target, location, false, false);
			}
		});
		nameOrValueMenu.show(this, location.x, location.y);
	}

	/**
	 * Remove "internal, temporary" attributes 
	 * @param element
	 * @return possibly a copy of the given element
	 */
	static Element cleanInternalAttributes(Element element)
	{
		// A copy is made only when __icon is present, so such an element is left unchanged.
		// Without __icon, the other "__" attributes are removed from the given element in place.
		// The loop runs backwards so that detaching does not shift the indexes still to be
		// visited.
		if (element.attribute("__icon") != null) {
			element = element.createCopy();
		}
		List<Attribute> internAttributes = element.attributes();
		for (int i = internAttributes.size()-1; i >= 0; i--) {
			Attribute intern = internAttributes.get(i);
			if (intern.getName().startsWith("__")) {
				intern.detach();
			}
		}
		return element;
	}
	
	
	/**
	 * xulDrop
	 */
	private void xulDrop(int dropAction, XmlProcessingTreeNode treeNode) {
		boolean copy = false;
		// Every return path below stops the undo transaction and clears the change flag again.
		dataChangeInProgress = true;
		scriptTreeModel.startUndoableTransaction();
		activeComponent = dragComponent;
	
		Element elementToAdd = (Element)treeNode.getXmlNode();
		elementToAdd = cleanInternalAttributes(elementToAdd);
		
		// When a column from a group is dragged, add the whole group!
		if (COLUMN.equals(elementToAdd.getName())) {
			if (dropAction == MOVE || 
					elementToAdd.getParent().getParent() != activeComponentElement.getParent().getParent()) {
				elementToAdd = (Element) treeNode.getXmlNode().getParent().getParent().clone();
			} else {
				scriptTreeModel.stopUndoableTransaction();
				dataChangeInProgress = false;
				return; // drop on himself, don't change 
			}
		}
		// check move to himself
		if (dropAction != MOVE && treeNode.getXmlNode() == activeComponentElement 
				&& !copy
				&& activeComponent.getComponent().getParent().getLayout() != null) {
			scriptTreeModel.stopUndoableTransaction();
			dataChangeInProgress = false;
			return;
		}
		
		final String id = elementToAdd.attributeValue("_xulid");
		// An element with a _xulid already exists in the form. A move removes the original unless
		// it is the drop target, and any other action counts as a copy, so fresh ids are forced.
		// Elements without an id receive new ones.
		if (id != null)	{
			final Element movedNode = (Element) xul.selectSingleNode("//*[@_xulid=\'" + id + "\']");
			if (dropAction == DnDConstants.ACTION_MOVE) {
				if (treeNode.getXmlNode() != activeComponentElement) { // drop on himself
					removeNode(movedNode);
				}
			} else {
				copy = true;
			}
		}
		
		// The copy detaches the element from its source tree. Missing names and item ids are then
		// generated before insertion.
		elementToAdd = elementToAdd.createCopy();
		checkNameAttribute(elementToAdd);
		checkItemidAttribute(elementToAdd);
		deepAddIdAttributes(elementToAdd, copy);
		if (activeBorderType == ALL) {
			addNode(activeComponentElement, elementToAdd);
		} else {
			Element parent = activeComponentElement.getParent();
			List<Element> parentList = parent.elements();
			
			// if another orientation must be used, then a new group has to be inserted
			boolean vertical = parent.attributeValue(ORIENTATION,"vertical").equals("vertical");
			// A side that does not match the parent's orientation needs a new Group of the other
			// orientation at the target's index, with the target moved into it. Example: a RIGHT
			// drop in a vertical parent wraps the target in a horizontal Group, and the new
			// element lands after the target inside it.
			if (((activeBorderType == LEFT) || (activeBorderType == RIGHT)) && vertical || 
					((activeBorderType == TOP) || (activeBorderType == BOTTOM)) && !vertical) {
			    Element group = DocumentHelper.createElement(GROUP);
			    group.addAttribute(ORIENTATION, !vertical?VERTICAL:HORIZONTAL);
			    deepAddIdAttributes(group, false);
			    final int i = parentList.indexOf(activeComponentElement);
				addNode(parent, group ,i);
				scriptTreeModel.moveXmlNode(activeComponentElement, group , -1);
			}
			// Parent and index are read again because the wrapping above may have moved the target
			// into a new group.
			parent = activeComponentElement.getParent();
			parentList = parent.elements();
			
			final int index = parentList.indexOf(activeComponentElement);
			if ((activeBorderType == LEFT) || (activeBorderType == TOP)) {
				addNode(parent, elementToAdd, index);
			} else {
				// When the target is the last child, the new element is appended rather than
				// inserted at an index one past the end.
				if (index+1 == parentList.size()) {
					addNode(parent, elementToAdd);
				}
				else {
					addNode(parent, elementToAdd, index+1);
				}
			}
		}
		
		if (isAbsolute) {
			((AbsoluteLayoutDesignPanel)dragTargetComponent).disableDesignMode();
			// In an absolute layout, a LINK drop keeps the dragged component's bounds, and other
			// drops use the panel's snapped visual rectangle. Only x and y are written.
			if (dropAction == DnDConstants.ACTION_LINK) {
				setBoundsFromComponent(dragComponent.getViewComponent().getBounds(), elementToAdd);
			} else {
				setBoundsFromComponent(((AbsoluteLayoutDesignPanel)dragTargetComponent).
					getVisualRect(), elementToAdd);
			}
		}
		rebuildForm(elementToAdd.attributeValue("_xulid"), true);
		componentPropertiesPanel.showValues(elementToAdd);
		// The transaction is closed only after the rebuild, so the whole drop is one undoable
		// step.
		scriptTreeModel.stopUndoableTransaction();
		dataChangeInProgress = false;
	}

	/**
	 * set x and y attributes of a component from its boundings
	 */
	private void setBoundsFromComponent(Rectangle bounds, Element element) {
		scriptTreeModel.changeOrAddAttribute(element, "x",
				Integer.toString(bounds.x));
		scriptTreeModel.changeOrAddAttribute(element, "y",
				Integer.toString(bounds.y));
	}
	
	/**
	 * set width attribute of a component from the width of its corresponding JComponent
	 */
	private void setWidthFromActiveComponent() {
		// The width and height come from the view component, so a scrolled component stores the
		// scroll pane's size.
		scriptTreeModel.changeOrAddAttribute(activeComponentElement, "width",
			Integer.toString(activeComponent.getViewComponent().getWidth()));
	}
	
	/**
	 * set height attribute of a component from the height of its corresponding JComponent
	 */
	private void setHeightFromActiveComponent() {
		scriptTreeModel.changeOrAddAttribute(activeComponentElement, "height",
			Integer.toString(activeComponent.getViewComponent().getHeight()));
	}
	
	/**
	 * checkNameAttribute
	 */
	private void checkNameAttribute(Element element) {
		// Only a missing or empty name is filled in. A typed Widget gets type_hashCode. The listed
		// element names, including an untyped Widget, get elementName_hashCode. Example: a
		// TextField with hashCode 12345 becomes "TextField_12345", and other elements stay
		// unnamed.
		if (element.attributeValue("name", "").length() == 0) {
			final String name = element.getName();
			TRACER.debug("Element name is : "+name);
			if ((name.equals(WIDGET))
			&& (StringUtil.isSet(element.attributeValue("type")))) {
				element.addAttribute("name", element.attributeValue("type")+"_"+element.hashCode());
			} else if (name.equals("CheckBox")
					|| name.equals("RadioButton")
					|| name.equals("TextField")
					|| name.equals("FileField")
					|| name.equals("PasswordField")
					|| name.equals("TextArea")
					|| name.equals("ComboBox")
					|| name.equals("List")
					|| name.equals("Tree")
					|| name.equals("Table")
					|| name.equals(WIDGET)
					|| name.equals("Button")
					|| name.equals("Label")
					|| name.equals(GROUP)
					|| name.equals("Filler")
					|| name.equals("Web")
					|| name.equals("Image")
					|| name.equals("Separator")) {
				element.addAttribute("name", name+"_"+element.hashCode());
			}
		}		
	}

	/**
	 * checkItemidAttribute
	 */	
	private void checkItemidAttribute(Element element) {
		// Only typed Widgets receive a generated itemId, built from type and hashCode in the same
		// way as the name.
		if (element.attributeValue("itemId", "").length()==0)
		{
			final String name = element.getName();
			if ((name.equals(WIDGET))
				&&(StringUtil.isSet(element.attributeValue("type"))))
				{
				element.addAttribute("itemId",element.attributeValue("type")+"_"+element.hashCode());
			}
		}		
	}

	/**
	 * addNode
	 */
	private XmlProcessingTreeNode addNode(Element parent, Node toAdd) {
		// Appends after every existing child.
		return scriptTreeModel.addXmlNodeAtEnd(toAdd, parent);
	}

	private void addNode(Element parent, Node toAdd, int index) {
		// The element position is shifted by the parent's attribute count minus one before it
		// reaches the model. Example: index 0 in a Group with orientation and _xulid becomes 1.
		index += parent.attributeCount() - 1;
		scriptTreeModel.addXmlNode(toAdd, parent, index);
	}

	/**
	 * removeNode
	 */
	private void removeNode(Node toRemove) {
		scriptTreeModel.removeXmlNode(toRemove);
	}

	/**
	 * getUniqueID
	 */
	private static String getUniqueID() {
		return XULID_PREFIX+(++nameCounter);
	}

	/**
	 * deepAddIdAttributes
	 */
	public static void deepAddIdAttributes(Element elementToAddIds, boolean force) {
		// Children are numbered before their parent, last child first, and XSL-namespace elements
		// get no id although their children do. Example: with the counter at 1, Group(A, B) gives
		// B=x2, A=x3, Group=x4. force overwrites existing ids.
		final List<Element> list = elementToAddIds.elements();
		for (int i=list.size()-1; i >= 0; i--) {
			final Element e = list.get(i);
			deepAddIdAttributes(e, force);
		}
		if ((force || elementToAddIds.attribute("_xulid") == null) && ! XsltUtil.isXslNamespace(elementToAddIds)) { 
			elementToAddIds.addAttribute("_xulid", getUniqueID());
		}
	}
	
	/**
	 * deepRemoveIdAttributes
	 */
	public static void deepRemoveIdAttributes(Element element) {
		// A null element is accepted. Children are cleaned before the element itself.
		if (element != null)	{
			final List<Element> list = element.elements();
			for (int i=list.size()-1; i >= 0; i--)	{
				final Element e = list.get(i);
				deepRemoveIdAttributes(e);
			}
			
			final List<Attribute> attributes = element.attributes();
			for (int i=0; i < attributes.size(); i++) {
				final Attribute attribute = attributes.get(i);
				if (attribute.getName().equals("_xulid")) {
					element.remove(attribute);
				}
			}
		}
	}

	/**
	 * getXulDropTarget
	 */
	public DropTarget getXulDropTarget() {
		return xulDropTarget;
	}
	
	/**
	 * getXulDropTarget
	 * Note that the returned DropTarget is not added to the form!
	 */
	public DropTarget getXulDropTargetInstance() {
		// A new instance still works on the board's shared drag fields, because those fields
		// belong to XulBoard, not to the target.
		return new XulDropTarget();
	}
	/**
	 * markComponent
	 */
	public void markComponent(Point location, boolean isXulTreeNode) {
		// The parent is found through the component that contains the view. Within BORDER_OUTLINE
		// pixels of an edge, the side is chosen in the order left, top, right, bottom. Example: a
		// 100x40 field at (97,20) gives RIGHT. In the middle, a group gets ALL, and other
		// components get RIGHT or BOTTOM according to the parent's orientation.
		Element parent = getComponentElement(activeComponent.getViewComponent().getParent());
		if (parent != null && isXulTreeNode) {
			boolean horizontal = isHorizontal(parent);
			Rectangle cRect = activeComponent.getViewComponent().getBounds();
			TRACER.debug("rect    : "+cRect);
			TRACER.debug("location: "+location);
			if (location.x <= BORDER_OUTLINE) {
				activeBorderType = LEFT;
			} else if (location.y <= BORDER_OUTLINE) {
				activeBorderType = TOP;
			} else if (cRect.width - location.x <= BORDER_OUTLINE) {
				activeBorderType = RIGHT;
			} else if (cRect.height - location.y <= BORDER_OUTLINE) {
				activeBorderType = BOTTOM;
			} else {
				if (activeComponent.getComponent() instanceof XulGroup 
						&& !(activeComponent.getComponent() instanceof Box.Filler)) {
					activeBorderType = ALL;
				} else {
					activeBorderType = horizontal ? RIGHT : BOTTOM;
				}
			}
		} else {
			// Data drops, and components whose parent has no element, always mark the whole
			// component.
			activeBorderType = ALL;
		}
		borders.setComponentActive(activeComponent.getViewComponent(), activeBorderType, borderColor);
	}

	/**
	 * Drag state shared by every XulDropTarget. dragEnter fills it, dragOver and dragExit read it,
	 * and drop resets it.
	 */
	private XulComponent dragComponent = new XulComponent();
	private Component dragTargetComponent;
	private Container dragStartContainer;
	private int dragComponentInParentIndex;
	private boolean isAbsolute = false;
	private boolean isXulTreeNode = false;

	private class XulDropTarget extends DropTarget {

		public XulDropTarget() {}

		/**
		 * mouseRolledOver
		 */
		public synchronized void dragOver(DropTargetDragEvent dtde)	{
			TRACER.debug("dragOver()");
			// A disabled board accepts no drag feedback.
			if (!isEnabled())
				return;

			if (isXulTreeNode && dragComponent.isOnSelf(dragTargetComponent))
				return;

			try	{
				Point location = SwingUtilities.convertPoint(dtde.getDropTargetContext().getComponent(), dtde.getLocation(), XulBoard.this);
				JComponent component;
				
				// In an absolute layout the dragged component follows the pointer, centred on it,
				// and its position is snapped to GRID_SIZE.
				if (isAbsolute && dragTargetComponent != null && dragTargetComponent instanceof AbsoluteLayoutDesignPanel) {
					AbsoluteLayoutDesignPanel absolutePanel = (AbsoluteLayoutDesignPanel)dragTargetComponent;
					Point convertedLocation = SwingUtilities.convertPoint(XulBoard.this, location, absolutePanel);
					Component c = dragComponent.getViewComponent();
					c.setLocation(convertedLocation.x - (c.getWidth() / 2),
							convertedLocation.y - (c.getHeight() / 2));
					absolutePanel.setVisualLocation(c.getBounds(), GRID_SIZE);
				}

				if (isAbsolute) {
					component = (JComponent)dragTargetComponent;
				} else {
					component = (JComponent)SwingUtilities.getDeepestComponentAt(XulBoard.this, location.x, location.y);
				}
				activeComponent = getActiveComponent(component);
				
				// The location is converted into the hovered component's coordinates, because
				// markComponent measures edge distances from that component's origin.
				location = SwingUtilities.convertPoint(dragTargetComponent, dtde.getLocation(), component);
				// Placeholders always take the whole drop, because they stand for an empty slot.
				if (activeComponent.getComponent() instanceof PlaceholderComponent) {
					activeBorderType = ALL;
					borders.setComponentActive(activeComponent.getViewComponent(), activeBorderType, borderColor);
					return;
				}

				if (activeComponent.getComponent().getName() == null) {
					return;
				} else {
					borderColor = isXulTreeNode ? BORDER_COLOR_HOOVER : BORDER_COLOR_DATA;
					markComponent(location, isXulTreeNode);
				}
			} catch (Exception t) {
				// Failures reject the drag and are rethrown.
				dtde.rejectDrag();
				TRACER.debug(t);
				throw new RuntimeException(t);
			}			
		}

		/** 
		 * mouseEntered
		 */
		public synchronized void dragEnter(DropTargetDragEvent dtde) {
			TRACER.debug("dragEnter()"+"-start");
			Point location = SwingUtilities.convertPoint(dtde.getDropTargetContext().getComponent(), dtde.getLocation(), XulBoard.this);
			// Only the first flavour's presentable name is checked. Anything other than a XUL tree
			// node skips the setup below and is handled later as a data drop.
			isXulTreeNode = dtde.getCurrentDataFlavors()[0].getHumanPresentableName().equals("XulTreeNode");
			if (isXulTreeNode ) {
    			try {
    				XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode)dtde.getTransferable().getTransferData(XulNodeTransferable.getSerializedDataFlavor());
    				Element element = (Element) treeNode.getXmlNode();
    				String xulId = element.attributeValue("_xulid");    				
    				
    				// An element with a _xulid is already on the form, so its Swing component is
    				// looked up. A new element has no component yet.
    				if (xulId != null) {
						dragComponent.setComponent(form.getByName(xulId)); 
						if (!dragComponent.isModified()) {
							dragComponent = getActiveComponent((JComponent) dragComponent.getComponent());
						}
	    			} else {
	    				dragComponent.setComponent(null);
	    			}
					dragTargetComponent = dtde.getDropTargetContext().getComponent();
					// The drop target is replaced by the named half of its XUL pair, so the
					// absolute-layout checks see the design panel itself.
					dragTargetComponent = getActiveComponent((JComponent) dragTargetComponent).getComponent();
					if (activeComponent.getComponent() instanceof PlaceholderComponent) {
    					dragComponent.setBothToParent();
    				}
					
					if (!mouseCtrlShift && isXulTreeNode && (dragTargetComponent instanceof AbsoluteLayoutDesignPanel)) {
    					location = SwingUtilities.convertPoint(XulBoard.this, location, dragTargetComponent);
    					if (dragComponent.getComponent() != null) {
	    					if (dragComponent.isOnSelf(dragTargetComponent)) {
	    						return;
	    					}
	    					// The component's index in its original container is recorded so that
	    					// dragExit can put it back in the same place.
	    					dragStartContainer = dragComponent.getViewComponent().getParent();
	    					dragComponentInParentIndex = 0;
	    					for( Component c : dragStartContainer.getComponents()) {
	        					if( c == dragComponent.getViewComponent() ) {
	        						break;
	        					}
	        					dragComponentInParentIndex++;
	        				}
	    					dragStartContainer.remove(dragComponent.getComponent());
	    					dragStartContainer.repaint();
    					} else {
    						((AbsoluteLayoutDesignPanel)dragTargetComponent).setLayout(null);
    						JComponent createdComponenet = (JComponent) form.createXulComponent(element, (Container) dragTargetComponent);
    						dragComponent = getActiveComponent(createdComponenet);  
    						Rectangle r = createdComponenet.getBounds();
    						// A freshly created component with no size, or a separator, is given
    						// 60x30 so that it is visible while being dragged.
    						if (r.getHeight() == 0 || r.getWidth() == 0 || createdComponenet instanceof ComponentFactory.SeparatorPanel) {
    							createdComponenet.setBounds(r.x, r.y, 60, 30);
    						}
    					}
    					TRACER.debug("target: "+ dragTargetComponent.getClass().getName()+" hash: "+(dragTargetComponent.hashCode()));
    					TRACER.debug("drag: "+ dragComponent.getViewComponent().getClass().getName()+" hash: "+(dragComponent.hashCode()));
    					((AbsoluteLayoutDesignPanel)dragTargetComponent).add(dragComponent.getViewComponent());
						// The moving component's drop targets are cleared so that it does not
						// receive drag events meant for the panel under it.
						dragComponent.getComponent().setDropTarget(null);
    					dragComponent.getViewComponent().setDropTarget(null);
    					isAbsolute = true;
                    } else {
                        isAbsolute = false;
                    }
                } catch (Exception e) {
    				dtde.rejectDrag();
    				TRACER.debug(e);
    				throw new RuntimeException(e);
                }
			}
		}

		/**
		 * mouseExited
		 */
		public synchronized void dragExit(DropTargetEvent dte)
		{
			TRACER.debug("dragExit()");
			// Leaving an absolute layout takes the preview out of the panel and returns an
			// existing component to its original container at the saved index.
			if (isAbsolute) {
				((AbsoluteLayoutDesignPanel)dragTargetComponent).remove(dragComponent.getViewComponent());
				((AbsoluteLayoutDesignPanel)dragTargetComponent).disableDesignMode();
				if (dragStartContainer != null) {
					dragStartContainer.add(dragComponent.getViewComponent(), dragComponentInParentIndex);
					dragStartContainer.validate();
				}
			}
		}

		/**
		 * drop
		 */
		public synchronized void drop(DropTargetDropEvent dtde)
		{
			TRACER.debug("drop()");
			// A XUL node dropped with an action other than MOVE onto a non-group inside the
			// dragged component is rejected.
			if (isXulTreeNode && dtde.getDropAction() != MOVE
					&& !(dragTargetComponent instanceof XulGroup)
					&& dragComponent.isAncestor(dragTargetComponent)) {
				dtde.rejectDrop();
			} else {
				try	{
					// The element comes from the hover pair last set by dragOver, not from the
					// drop location.
					Element element = getComponentElement(activeComponent.getComponent());
					if (element != null) {
						try	{
							activeComponentElement = element;
							if (dtde.getTransferable().isDataFlavorSupported(XulNodeTransferable.getSerializedDataFlavor())) {
								final XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode)dtde.getTransferable().getTransferData(XulNodeTransferable.getSerializedDataFlavor());
								xulDrop(dtde.getDropAction(), treeNode);
							} else if (dtde.getTransferable().isDataFlavorSupported(XmlNodeTransferable.getSerializedDataFlavor())) {
								final XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode)dtde.getTransferable().getTransferData(XmlNodeTransferable.getSerializedDataFlavor());
								dataDrop(treeNode);
							}
							borderColor = BORDER_COLOR_HOOVER;
						} catch (UnsupportedFlavorException | IOException e) {
							TRACER.debug(e);
						}
					}
				} catch (Exception t) {
					dtde.rejectDrop();
					TRACER.debug(t);
					throw new RuntimeException(t);
				}					
				// The drop is accepted only after the edit has succeeded. Failures above reject it
				// and rethrow.
				dtde.acceptDrop(dtde.getDropAction());
			}
			
			dragComponent = new XulComponent();
			dragStartContainer = null;
			dragTargetComponent = null;
			isAbsolute = false;
			// mouseDrag is cleared here because a drag that ends on the board may not produce a
			// mouseReleased event.
			mouseDrag = false;
		}
	}
}
