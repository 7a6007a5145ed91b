/*
 * Shows an XML Schema, or a schema converted from a WSDL, as a Swing tree backed by an
 * XsdTreeModel, and lets the user edit it through context menus, keys and drag and drop. setData
 * turns either an XsdDocument or a dom4j Document into a schema and installs a new model; getData
 * returns either the kept WSDL document or the model's schema definition. Actions built once in
 * init read the lead selection, ask for names through dialogs, build definitions with XsdXmlHelper
 * and XsdHelper, hand them to the model and then reselect the resulting node. search, next,
 * previous and getSearchCount share the found paths and a marked index. A drop opens a popup whose
 * entries are enabled from the categories of the dragged bit and the selected target bit.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.dialog.RequestValueDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TreeUtil;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.WsdlToSoapSchema;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdDocumentImpl;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Color;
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
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.StringReader;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEditSupport;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Tree component that also acts as its own drag source, drop target and XmlPanelChild. Most
 * behaviour depends on the current XsdTreeModel, which setModel and setData replace wholesale
 * rather than update.
 */
public class XsdTree extends AbstractBaseTree<XsdTreeNode> 
                                              implements DragGestureListener, 
                                                     DragSourceListener, 
                                                     DropTargetListener,
                                                     XmlPanelChild {

    /**
     * Used by setData to log a failed load before the exception is rethrown.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(XsdTree.class);
     
    /**
     * Keys for BasePanel.getLangString that give the localized menu labels; init looks up several
     * of them when it builds its actions.
     */
    public static final String MENU_CHANGE_TO_CHOICE = "XsdTreeChangeToChoice";
    public static final String MENU_CHANGE_TO_SEQUENCE = "XsdTreeChangeToSequence";
    public static final String MENU_CHANGE_TO_ALL = "XsdTreeChangeToAll";
    public static final String MENU_ADD_TOP_LEVEL_ELEMENT = "XsdAddTopLevelElement";
    public static final String MENU_CHANGE_TYPE_TOPLEVEL = "XsdChangeTypeToTopLevel";
    public static final String MENU_CHANGE_NODE_TOPLEVEL = "XsdChangeNodeToTopLevel";
    public static final String MENU_EDIT = "Edit";
    public static final String MENU_ADD_ENUM = "XsdTreeAddEnum";

    
    
    /**
     * Public pale RGB colors named after the three composition kinds.
     */
    public static final Color ALL = new Color(255, 225, 210);
    public static final Color CHOICE = new Color(225, 255, 225);
    public static final Color SEQUENCE = new Color(225, 240, 255);    

    /**
     * Document last given to setData, or the definition of the XsdDocument given to it. removeData
     * replaces it with an empty document, and getData falls back to it whenever the model has no
     * schema.
     */
    private Document _document;  
    /**
     * Handed to each XsdDocument that setData builds from a raw document, so it must be set before
     * setData to take effect; a passed-in XsdDocument keeps its own locator.
     */
    private XsdLocator _xsdLocator;
    /**
     * Non-null only while the tree is editable; setEditable creates and removes it so that drops
     * reach this tree only in that state.
     */
    private DropTarget _dropTarget;    
    /**
     * These menu parts are stored when getEditMenu or getViewMenu builds a popup, and
     * menuMouseClicked adjusts their visibility and enabled state on each later right click when
     * they are non-null.
     */
    protected JMenuItem _setRootMenuItem;
    protected JMenuItem _expandMenuItem;
    protected Component _viewSeperator;
    protected Component _editSeperator;

    /**
     * Passed to XsdHelper.createDocument when a schema is built from a raw document; setAllRoots
     * refreshes it from the current schema before reloading.
     */
    private URI _uri = null;
       
    /**
     * Paths returned by the last search, in the model's order; next and previous walk this list.
     */
    private List<TreePath> _foundNodes;
    /**
     * Index into _foundNodes of the hit currently shown; search resets it to 0, the first hit.
     */
    protected int _markedIndex;

    /**
     * Its selected state is what isAllRoots returns, and each createModel passes that to the new
     * XsdTreeModel, so changing it only takes effect once a model is rebuilt.
     */
    private JCheckBoxMenuItem _allRootsCheckBox = new JCheckBoxMenuItem();
    /**
     * Created in init; setModel keeps its check mark in step with the schema's xsi:type metadata
     * flag.
     */
    private JCheckBoxMenuItem _itemAlwaysGenerateXsiType;
    
    /**
     * Screen position of the last right click, used to place the name and value dialogs near the
     * popup menu.
     */
    protected Point _lastMousePosition;    
    
    
    /**
     * Actions created once in init and shared by every popup menu built afterwards, so their
     * enabled state carries over from one menu to the next.
     */
    protected Action _allRootsAction;
    protected Action _actionExpand;
    protected Action _actionAlwaysGenerateXsiType;
    protected Action _actionSetRoot;
    protected Action _actionExportWsdlToSchemas;
    protected Action _addElement;
    protected Action _addTopLevelElement;
    protected Action _edit;
    protected Action _addAttribute;
    protected Action _removeChild;
    protected Action _changeToChoice;
    protected Action _changeToAll;
    protected Action _changeToSequence;
    protected Action _changeTypeToToplevel;
    protected Action _changeElementToToplevel;
    protected Action _actionUp;
    protected Action _actionDown;
    protected Action _addFacet;
    private String _context;
                
    /**
     * True while the shown schema was converted from a WSDL document; isEditable then reports
     * false and getData returns wsdlDocument instead of the schema.
     */
    private boolean isInWsdlMode = false;
    /**
     * The WSDL document the current schema was converted from; setAllRoots reloads from it and
     * getData returns it, so the WSDL itself is what callers get back.
     */
    private Document wsdlDocument = null;
    

    /**
     * With init false no model, renderer, editor, actions or listeners are created; init is
     * protected so it can be run later. The four flags go to AbstractBaseTree unchanged.
     */
    protected XsdTree( boolean init ) {
        super( false, false, false, true );
        if( init ) {
        	init();
        }
    }
    
    /**
     * Builds a fully initialized tree with an empty schema model.
     */
    public XsdTree() {
  		this (true);
  	}
    
    // context that is handed over with dragged nodes
    public void setContext( String context ) {
    	_context = context;
    }

    public String getContext() {
    	return _context;
    }
    
    
    /**
     * Besides the base flag, adds or drops the DropTarget so drops are only received while
     * editable. The null checks stop a second DropTarget from being made when editable is set
     * twice in a row; init ends by calling this with true.
     */
    public void setEditable( boolean editable ) {
        super.setEditable( editable );
        
        if ( !editable ) {
            if( _dropTarget != null ) {
                _dropTarget.removeDropTargetListener( this );
                _dropTarget = null;
                // Passing null detaches the drop target from the component, so no further drop
                // events arrive.
                setDropTarget( _dropTarget );
            }
        }  else {
            if( _dropTarget == null ) {
                // This tree is both the component and the listener, and copy as well as move drops
                // are offered.
                _dropTarget = new DropTarget( this, DnDConstants.ACTION_COPY_OR_MOVE, this );
                setDropTarget( _dropTarget );
            }
        }
    }
    

    public boolean isEditable() {
        // WSDL mode forces read-only whatever the base flag says: getData returns the kept WSDL in
        // that mode, so edits to the converted schema would not reach the caller.
        return !isInWsdlMode && super.isEditable();
    }

    public boolean isInWsdlMode() {
        return isInWsdlMode;
    }
    
    /**
     * Copies both WSDL fields from another tree; the same WSDL document object is then shared by
     * the two trees.
     */
    public void adoptWsdlModeFromTree(XsdTree otherTree) {
    	this.isInWsdlMode = otherTree.isInWsdlMode;
    	this.wsdlDocument = otherTree.wsdlDocument;
    }
    
    protected boolean isAllRoots() {
        return _allRootsCheckBox.isSelected();
    }

    /**
     * The all-roots flag is only read when a model is created, so setting it reloads the current
     * content: in WSDL mode the kept WSDL is converted again, otherwise the current schema object
     * is handed back to setData, which reuses it without rebuilding it from XML.
     */
    protected void setAllRoots(boolean value) {
        _allRootsCheckBox.setSelected(value);
        if (isInWsdlMode) {
            setData(wsdlDocument, "application/wsdl+xml");
        } else {
            XsdTreeModel model = (XsdTreeModel) getModel();
            if (model != null) {
                // Taken from the schema before reloading so the location survives the reload.
                _uri = model.getSchema().getURI();
                setData(model.getSchema(), "application/x-xsd+xml");
            }
        }
    }

    protected XsdTreeModel getXsdTreeModel() {
        return (XsdTreeModel)getModel();
    }

    /**
     * After installing the model, syncs the xsi:type menu check mark; a null model or a model of
     * another type leaves the mark as it was, and a model without a schema clears it.
     */
    public void setModel(TreeModel newModel) {
        super.setModel(newModel);
        if (_itemAlwaysGenerateXsiType != null && newModel instanceof XsdTreeModel) {
            XsdDocument schema = ((XsdTreeModel)newModel).getSchema();
            _itemAlwaysGenerateXsiType.setState(schema != null && schema.getMetaData().isXsiTypeGeneration());
        }
    }    
        
    /**
     * Model over a fresh empty schema from XsdHelper; used by init and when setData receives null
     * data.
     */
    protected TreeModel createModel() {
        return new XsdTreeModel(XsdHelper.createDocument(), isAllRoots(), false);
    }

    /**
     * Wraps an existing schema; the current all-roots setting is applied and the last flag is
     * always false here.
     */
    protected TreeModel createModel(XsdDocument schema) {
        XsdTreeModel model = new XsdTreeModel(schema, isAllRoots(), false);
        return model;
    }

    /**
     * Asks the model's root-for-instance node, whose bit must be an XsdNode, for an instance
     * element. If that element already belongs to a document the same document is returned;
     * otherwise a new document is created around it.
     */
    public Document getInstance() {
        XsdTreeNode treeNode = ((XsdTreeModel)getModel()).getRootForInstance();
        Element root = (Element)((XsdNode)treeNode.getXsdBit()).getInstance();
        if (root.getDocument() != null) {
            return root.getDocument();
        }
        return DocumentHelper.createDocument(root);
    }

    
    /**
     * Asks for a name in a RequestValueDialog placed at the last right-click position, with an
     * NCName filter so only valid XML names are entered. Returns null when the dialog is canceled,
     * which every caller treats as "do nothing".
     */
    protected String requestName(String description) {
        RequestValueDialog dialog = new RequestValueDialog( _lastMousePosition, 
    			BasePanel.getLangString("XsdTreeRequestName"),
                    description,
                    BasePanel.getLangString("XsdTreeName"),
                    this,
                    XmlUtil.getNCNameFilter(BasePanel.getLangString("XmlTreeOnlyNCName")));
        if ( !dialog.isCanceled() ) {
            return dialog.getText();
        }
        return null;
    }
    
    /**
     * Same as requestName but without the NCName filter, because enumeration values need not be
     * XML names; returns null on cancel.
     */
    protected String requestValue(String description) {
        RequestValueDialog dialog = new RequestValueDialog( _lastMousePosition, 
                BasePanel.getLangString("XsdTreeRequestValue"),
                    description,
                    BasePanel.getLangString("XsdTreeValue"),
                    this);
        if (!dialog.isCanceled()) {
            return dialog.getText();
        }
        return null;
    }
    
    /**
     * Installs the empty model before the renderer and editor, creates every action, attaches the
     * mouse and key listeners, and ends with setEditable(true), which creates the drop target, so
     * the tree starts editable.
     */
    protected void init() {
        setShowsRootHandles( true );
        setRootVisible( false );
        setModel(createModel()); 
        XsdTreeCellRenderer cellRenderer = new XsdTreeCellRenderer();
        setCellRenderer( cellRenderer );
        setCellEditor( new XsdTreeCellEditor( this, cellRenderer));
        // Registers the drag gesture recognizer; setDrag does so only on its first call.
        setDrag( true );
                
        // A JCheckBoxMenuItem flips its selected state before firing its action, so isSelected
        // already holds the new value here.
        _allRootsAction = new AbstractAction( BasePanel.getLangString("XsdTreeAllRoots") ) { 
            public void actionPerformed( ActionEvent e ) {
                setAllRoots( _allRootsCheckBox.isSelected() );
            }
        };
        
        _allRootsCheckBox.setAction(_allRootsAction);
        
        // Recursively expands the selected node; expand ignores a null selection.
        _actionExpand = new AbstractAction(BasePanel.getLangString("XmlTreeExpand"), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_expand_16.png")) {
            public void actionPerformed( ActionEvent e ) {
                expand(getSelectedNode());
            }
        };
        
        // Flips the schema's xsi:type flag and installs a new model over the same schema, so the
        // view is rebuilt and setModel refreshes the check mark.
        _actionAlwaysGenerateXsiType = new AbstractAction( BasePanel.getLangString("XsdAlwaysXsiType") ) {
            public void actionPerformed( ActionEvent e ) {
                XsdDocument schema = ((XsdTreeModel)getModel()).getSchema();
                schema.getMetaData().setXsiTypeGeneration(!schema.getMetaData().isXsiTypeGeneration());
                setModel(createModel(schema));
            }
        };
        _itemAlwaysGenerateXsiType=new JCheckBoxMenuItem(_actionAlwaysGenerateXsiType);

        // Toggles whether the selected node is the root used by getInstance and searchByFullPath;
        // does nothing without a selection.
        _actionSetRoot = new AbstractAction(BasePanel.getLangString("XsdTreeSetRoot"), ImageServer.getInstance().getImageIcon("16x16/colored/xml_element_16.png")) {
            public void actionPerformed( ActionEvent e ) {
                XsdTreeNode node = getSelectedNode();
                if ( null != node ) {
                    ((XsdTreeModel)getModel()).toggleRootForInstance(node);
                }
            }
        };

        // Writes the model's schema, which is the converted schema in WSDL mode, to the chosen
        // file. Any dialog result other than CANCEL_OPTION goes ahead with the write.
        _actionExportWsdlToSchemas = new AbstractAction(BasePanel.getLangString("XsdTreeExportSchemaFromWSDL")) {
            public void actionPerformed(ActionEvent e) {
                XsdDocument xsdDocument = ((XsdTreeModel) getModel()).getSchema();
                IBISFileChooser fileChooser = new IBISFileChooser();
                if(fileChooser .showOpenDialog(null) != JFileChooser.CANCEL_OPTION) {
                    XsdHelper.write(xsdDocument, fileChooser.getSelectedFile());
                }
            }
        };

        // Adds a child element named by the user. menuMouseClicked enables this only when the
        // selected bit is an element node or a complex type, which is why the parent type is
        // either the selected complex type itself or the selected element's type.
        _addElement = new AbstractAction( BasePanel.getLangString("XmlTreeAddElement"), ImageServer.getInstance().getImageIcon("16x16/colored/xml_element_16.png")){
            public void actionPerformed( ActionEvent e ) {
                String value = requestName(BasePanel.getLangString("XsdTreeRequestElementNameDescription") );
                if ( null != value ) {
                    XsdBit selectedXsdBit = getSelectedNode().getXsdBit();  
                    // 1. create Xml definition
                    Element xmlDefinition = XsdXmlHelper.createElement( selectedXsdBit.getSchema(), value );
                    // 2. create XsdElement
                    // 3. add it to the selected bit
                    XsdType newElementParentBit = selectedXsdBit.getCategory()==XsdBit.COMPLEX_TYPE ? 
                            (XsdType) selectedXsdBit : ((XsdElement) selectedXsdBit).getType(); 
                    // The new element starts with the built-in string type, so it is complete
                    // before the user changes it.
                    XsdElement xsdElement = XsdHelper.createElement(newElementParentBit, xmlDefinition, selectedXsdBit.getSchema());
                    xsdElement.setType( XsdHelper.getBuildInType( "string" ) );
                    // The model may return null, in which case the tree is left as it was.
                    XsdTreeNode treeNode = getXsdTreeModel().addElement( getSelectedNode(), xsdElement );
                    if ( null != treeNode ) {
                        // 4. reinit treenode
                        getXsdTreeModel().nodeStructureChanged( getSelectedNode() );
      		            expand(getSelectedNode());
                        selectAndScrollTo(new TreePath(treeNode.getPath()));
                    }
                }
            }
         };
        
        // Adds a named top-level element. isNameAlreadyUsed shows an error and stops when the name
        // clashes with an existing named bit; the model returns the row of the new root, which is
        // then selected.
        _addTopLevelElement = new AbstractAction( BasePanel.getLangString("XsdAddTopLevelElement"), ImageServer.getInstance().getImageIcon("16x16/colored/xml_element-group_16.png")){
        	public void actionPerformed( ActionEvent e ) {
        		String value = requestName(BasePanel.getLangString("XsdTreeRequestElementNameDescription") );
        		if ( null != value && !isNameAlreadyUsed(value, false)) {
        			// 1. create Xml definition
        			Element xmlDefinition = XsdXmlHelper.createElement( getXsdTreeModel().getSchema(), value );
        			// 2. create XsdTopLevelElement
        			XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(xmlDefinition, getXsdTreeModel().getSchema());
        			xsdElement.setType( XsdHelper.getBuildInType( "string" ) );
        			int row = getXsdTreeModel().addRootElement(xsdElement);
        			setSelectionRow(row);
        		}
        	}
        };
         
        // Adds an attribute named by the user, typed as built-in string. The attribute's parent is
        // the derivation of either the selected type or the selected element's type, as the
        // assertion below describes.
        _addAttribute = new AbstractAction( BasePanel.getLangString("XmlTreeAddAttribute"), ImageServer.getInstance().getImageIcon("16x16/colored/xml_attribute_16.png")){
            public void actionPerformed( ActionEvent e ) {
                String value = requestName(BasePanel.getLangString("XsdTreeRequestAttributeNameDescription") );
                if ( null != value ) {
                    XsdBit selectedXsdBit = getSelectedNode().getXsdBit();
                    // 1. create Xml definition 
                    Element xmlDefinition = XsdXmlHelper.createAttribute( selectedXsdBit.getSchema(), value );
                    // 2. create XsdAttribute 
                    // Assertion: the node must either be a XsdType, 
                    // because we can only have attributes on xsd:choice, xsd:sequence, xsd:all (these are all derivated 
                    // from xsd:ComplexType) or an XsdElement
                    XsdBit newAttributeParentBit = selectedXsdBit instanceof XsdType ? ((XsdType)selectedXsdBit).getDerivation() : 
                                                                                        ((XsdElement)selectedXsdBit).getType().getDerivation(); 
                    XsdAttribute xsdAttribute = XsdHelper.createAttribute( newAttributeParentBit, xmlDefinition, selectedXsdBit.getSchema() );
                    xsdAttribute.setType( XsdHelper.getBuildInType( "string" ) );
                    // 3. add it to the selected bit
                    XsdTreeNode treeNode = getXsdTreeModel().addAttribute( getSelectedNode(), xsdAttribute );
                    // Moves the selection to the new attribute and scrolls it into view.
                    selectAndScrollTo(new TreePath(treeNode.getPath()));
                }
            }
         };
          
         // Goes through the overridden startEditingAtPath, so editing a reference opens its
         // top-level definition.
         _edit = new AbstractAction( BasePanel.getLangString("Edit"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT)){
            public void actionPerformed( ActionEvent e ) {
                startEditingAtPath( getSelectionPath() );
            }
         };
         
         // Same path as the Delete key: removeSelectedNode applies all the checks before anything
         // is removed.
         _removeChild = new AbstractAction( BasePanel.getLangString("XmlTreeRemove"), ImageServer.getInstance().getImageIcon("16x16/colored/cancel_16.png")){
            public void actionPerformed( ActionEvent e ) {
                removeSelectedNode();
            }
         };
          
         // One icon shared by the three composition-change actions.
         ImageIcon groupIcon = ImageServer.getInstance().getImageIcon("16x16/colored/xml_element-group_16.png");
         
         // Each composition action passes its own fixed code to the model's changeComposition for
         // the selected node; without a selection nothing happens.
         _changeToChoice = new AbstractAction( BasePanel.getLangString(MENU_CHANGE_TO_CHOICE), groupIcon ) {
            public void actionPerformed( ActionEvent e ) {
                if ( getSelectedNode() != null ) {
                    getXsdTreeModel().changeComposition( getSelectedNode(), 12 );
                }
            }
         };
         
         _changeToAll = new AbstractAction( BasePanel.getLangString(MENU_CHANGE_TO_ALL), groupIcon  ) {
            public void actionPerformed( ActionEvent e ) {
                if ( getSelectedNode() != null ) {
                    getXsdTreeModel().changeComposition( getSelectedNode(), 10 );
                }
            }
         };
          
         _changeToSequence = new AbstractAction( BasePanel.getLangString(MENU_CHANGE_TO_SEQUENCE), groupIcon  ) {
            public void actionPerformed( ActionEvent e ) {
                if ( getSelectedNode() != null ) {
                    getXsdTreeModel().changeComposition( getSelectedNode(), 11 );
                }
            }
         };
         
         // Turns the selected node's anonymous type into a named top-level type. The name is
         // checked with the type flag set, so only clashes with type names block it; getEditMenu
         // offers this only for non-built-in types that have no name.
         _changeTypeToToplevel = new AbstractAction( BasePanel.getLangString(MENU_CHANGE_TYPE_TOPLEVEL), 
                                                ImageServer.getInstance().getImageIcon( IconConstants.CONTEXT_MENU_ARROW_WEST )  ) {
            public void actionPerformed( ActionEvent e ) {
                String value = requestName(BasePanel.getLangString("XsdTreeRequestTopElementNameDescription") );
                if ( null != value && !isNameAlreadyUsed(value, true)) {
                    getXsdTreeModel().changeToTopLevelType( getSelectedNode(), value );
                } 
            }
         };
         
         // The element keeps its own name, so there is no dialog, only the duplicate check among
         // element names before the model moves it to top level.
         _changeElementToToplevel = new AbstractAction( BasePanel.getLangString(MENU_CHANGE_NODE_TOPLEVEL), 
               ImageServer.getInstance().getImageIcon( IconConstants.CONTEXT_MENU_ARROW_WEST )  ) {
           public void actionPerformed( ActionEvent e ) {
               if(!isNameAlreadyUsed(getSelectedNode().getXsdBit().getName(), false))
            	   getXsdTreeModel().changeToTopLevelElement( getSelectedNode() );
           }
        };     
         

         // isEnabled is overridden instead of stored, so the menu item asks getMoveableTreeNode
         // whenever Swing queries its state and follows the current selection.
         _actionUp = new AbstractAction( BasePanel.getLangString("XmlTreeUp"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH)) {
             public void actionPerformed( ActionEvent e ) {
                 moveUp();
             }
             public boolean isEnabled() {
                 return getMoveableTreeNode() != null;
             }
         };

         _actionDown = new AbstractAction( BasePanel.getLangString("XmlTreeDown"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH)) {
             public void actionPerformed( ActionEvent e ) {
                 moveDown();
             }

             public boolean isEnabled() {
                 return getMoveableTreeNode() != null;
             }
         };
          
         // Adds an enumeration facet with a value the user enters. The facet goes on the selected
         // bit when it is a type, otherwise on the type of the selected node; the new facet node
         // is then selected.
         _addFacet = new AbstractAction( BasePanel.getLangString(MENU_ADD_ENUM), ImageServer.getInstance().getImageIcon("16x16/colored/validation_karo_grey_16.png") ) {
             public void actionPerformed( ActionEvent e ) {
                 String value = requestValue(BasePanel.getLangString("XsdTreeRequestEnumDescription"));
                 if (null != value) {
                      XsdBit parent = getSelectedNode().getXsdBit();
                      XsdType typeBit = parent instanceof XsdType ? (XsdType)parent : ((XsdNode)parent).getType();
                      Element xmlDefinition = XsdXmlHelper.createEnumeration(parent.getSchema(), value);
                      XsdFacet xsdFacet = XsdHelper.createFacet(typeBit, xmlDefinition, parent.getSchema());
                      XsdTreeNode treeNode = getXsdTreeModel().addFacet(getSelectedNode(), xsdFacet);
                      selectAndScrollTo(new TreePath(treeNode.getPath()));
                 }
             }
            
             // Enabled only for a simple type, or for a node whose type is simple or built-in; a
             // selection without a bit disables it.
             @Override
             public boolean isEnabled() {
                 // check if bit is eligible for facet
                 XsdBit bit = getSelectedNode().getXsdBit();
                 if(bit == null)
                     return false;
                 
                 return bit.getCategory() == XsdBit.SIMPLE_TYPE
                     ||  XsdHelper.isNode(bit) && ((XsdNode)bit).getType().getCategory() == XsdBit.SIMPLE_TYPE 
                     ||  XsdHelper.isNode(bit) && ((XsdNode)bit).getType().getCategory() == XsdBit.BUILDIN_TYPE;
             }
         }; 
         
         // Every mouse click goes to menuMouseClicked, which itself reacts only to the right
         // button.
         MouseListener mouseListener = new MouseAdapter(){
        	 public void mouseClicked( MouseEvent evt ) {
        		 XsdTree.this.menuMouseClicked( evt );
             }
         };
        
         addMouseListener(mouseListener);
         
         // Keyboard shortcuts. getModifiersEx is compared with ==, so only the exact modifier is
         // matched: Ctrl+Shift+Right, for example, does nothing here. Alt+arrows, Insert and
         // Delete also require an editable tree.
         addKeyListener(new KeyAdapter() {
             public void keyPressed(KeyEvent e) {
                 int keyCode = e.getKeyCode();
                 
                 if(e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
                     if(keyCode == KeyEvent.VK_RIGHT) {
                         expand(getSelectedNode());
                         e.consume();
                     } else if(keyCode == KeyEvent.VK_LEFT) {
                         collapse(getSelectedNode());
                         e.consume();
                     } else if(keyCode == KeyEvent.VK_I) {
                     	XsdDocumentImpl schema = (XsdDocumentImpl) ((XsdTreeModel)getModel()).getSchema();
                    	Document resources = schema.debugStructure();
                    	if(resources != null) {
                    		XmlPanelDialog dialog = new XmlPanelDialog(resources);
                    		dialog.setVisible(true);
                    	}
                     }
                 } else if(e.getModifiersEx() == InputEvent.ALT_DOWN_MASK) {
                     if(keyCode == KeyEvent.VK_UP && isEditable()) {
                         moveUp();
                         e.consume();
                     } else if(keyCode == KeyEvent.VK_DOWN && isEditable()) {
                         moveDown();
                         e.consume();
                     }
                 } else if(keyCode == KeyEvent.VK_INSERT && isEditable()) {
                     startEditingAtPath(getSelectionPath());
                     e.consume();
                 } else if(keyCode == KeyEvent.VK_DELETE && isEditable()) {
                     // Unlike the other handled keys, Delete is not consumed, so other listeners
                     // still receive it.
                     removeSelectedNode();
                 }
             }
         });
         
         
         // Runs last so the drop target is created once everything else exists. With
         // invokesStopCellEditing true, an edit that is interrupted, for instance by selecting
         // another node, is committed rather than discarded.
         setEditable(true);
         setInvokesStopCellEditing(true);
        
    }

    /**
     * Looks the name up in two kinds of named bits of the schema, chosen by the type flag: one
     * pair for types and another for elements. On a clash it shows a localized error itself, so
     * callers just stop when it returns true.
     */
    protected boolean isNameAlreadyUsed(String name, boolean type) {
		boolean alreadyThere;
    	if(type) {
    		alreadyThere = (getXsdTreeModel().getSchema().getNamedBit(name, 5) != null
    						|| getXsdTreeModel().getSchema().getNamedBit(name, 4) != null);
    	} else {
    		alreadyThere = (getXsdTreeModel().getSchema().getNamedBit(name, 1) != null
    						|| getXsdTreeModel().getSchema().getNamedBit(name, 2) != null);    		
    	}
    	if (alreadyThere) {
    		IBISMessage.getInstance().showError(this, BasePanel.getLangString("XsdTreeDoubledElement"));
    	}
		return alreadyThere;
	}

	/**
	 * Removes the selection only when the tree is editable and the node is neither external nor a
	 * types root. A top-level bit that is still referenced is kept, and an information message is
	 * shown instead. Afterwards the row the node held is selected again, or the row above when the
	 * node was the last one: removing a leaf on row 4 of 5 rows leaves 4 rows, so row 3 is
	 * selected.
	 */
	private void removeSelectedNode() {
        XsdTreeNode treeNode = getSelectedNode();
        if (isEditable() && treeNode != null && !treeNode.isExternal()
            && !(treeNode instanceof XsdTypesTreeNodeRoot)) {
            XsdBit bit = treeNode.getXsdBit();
            if (bit instanceof XsdTopLevel && ((XsdTopLevel)bit).getReferences().size()>0) {
                IBISMessage.getInstance().showInformation(this, BasePanel.getLangString("XsdEditorHasReferences"));
            }else {
                int row = getRowForPath(new TreePath(treeNode.getPath()));
                getXsdTreeModel().remove(getSelectedNode());
                if (getRowCount()==row) {
                 row--;
                }
                setSelectionInterval(row, row);
            }
        }
    }

    /**
     * Null paths and types roots are ignored. A reference is never edited in place: editing starts
     * on the tree node of its top-level definition, and nothing happens when the model has no node
     * for it.
     */
    public void startEditingAtPath(TreePath path) {
       if (path==null)
       {
          return;
       }
       XsdTreeNode treeNode = (XsdTreeNode)path.getLastPathComponent();
       if (treeNode instanceof XsdTypesTreeNodeRoot) {
           return;
       }
       XsdBit bit = treeNode.getXsdBit();
       if (bit.isReference()) {
           XsdTreeNode topLevel = getXsdTreeModel().getTreeNode(((XsdReference)bit).getTopLevel());
           if (topLevel != null) {
               super.startEditingAtPath(new TreePath(topLevel.getPath()));
           }
       }else {
           super.startEditingAtPath(path);
       }
    }

    /**
     * External nodes and types roots cannot be edited; all other paths can, even references, which
     * startEditingAtPath redirects.
     */
    public boolean isPathEditable(TreePath path) {
        XsdTreeNode xsdTreeNode = (XsdTreeNode)path.getLastPathComponent();
        return !xsdTreeNode.isExternal() && !(xsdTreeNode instanceof XsdTypesTreeNodeRoot);
    }

    /**
     * Returns the selection unless it has no bit or its bit's category is one of two excluded
     * codes; both the move actions and their isEnabled checks depend on this.
     */
    private XsdTreeNode getMoveableTreeNode() {
        XsdTreeNode treeNode = getSelectedNode();
        if(treeNode != null && treeNode.getXsdBit() != null) {
            int category = treeNode.getXsdBit().getCategory();
            if(category != 0 && category != 2) {
                return treeNode;
            }
        }
        return null;
    }
    
    /**
     * The row is read before the move because the model changes rows. When the model reports
     * success the row above is selected: a node on row 7 leads to row 6 being selected.
     */
    private void moveUp() {
        XsdTreeNode treeNode = getMoveableTreeNode();
        if(treeNode != null) {
            int row = getRowForPath(new TreePath(treeNode.getPath()));
            if(getXsdTreeModel().moveTreeNode(treeNode, -1))
                selectAndScrollTo(getPathForRow(row-1));
        }
    }
    
    /**
     * Mirror of moveUp: on success the row below the old position is selected.
     */
    private void moveDown() {
        XsdTreeNode treeNode = getMoveableTreeNode();
        if(treeNode != null) {
            int row = getRowForPath(new TreePath(treeNode.getPath()));
            if(getXsdTreeModel().moveTreeNode(treeNode, 1))
                selectAndScrollTo(getPathForRow(row+1));
        }
    }

    /**
     * Works depth first from the last child to the first, collapsing each descendant before the
     * node itself. JTree keeps the expanded state of descendants when only a parent is collapsed,
     * so without this they would reopen expanded.
     */
    public void collapse( XsdTreeNode treeNode ) {
        List childs = treeNode.getChildList();
        for (int i=childs.size()-1; i>=0; i--) {
            XsdTreeNode child = (XsdTreeNode)childs.get(i);
            collapse(child);
            collapsePath(new TreePath(child.getPath()));
        }
        collapsePath( new TreePath( treeNode.getPath() ) );
    }
    
    /**
     * Expands the node and, recursively, every child that is not a facet child; facet children
     * themselves stay collapsed. A null node does nothing.
     */
    public void expand( XsdTreeNode treeNode ) {
        if ( null != treeNode ) {
            TreePath path = new TreePath( treeNode.getPath() );
            expandPath( path );
            Iterator i = treeNode.getChildList().iterator();
            while( i.hasNext() ) {
                XsdTreeNode child = (XsdTreeNode) i.next();
                if(! child.isFacetChilds())
                    expand ( child );
            }
        }
    }
    
    /**
     * A new popup is built on every right click. The add-top-level item appears only when the
     * runtime class is exactly XsdTree, not a subclass; without a selection it is the only entry.
     */
    protected JPopupMenu getEditMenu() {
        ISPopupMenu editMenu= new ISPopupMenu();
        XsdTreeNode treeNode = getSelectedNode();
        
        if (getClass()==XsdTree.class) {
            editMenu.add(_addTopLevelElement);
        } 
        if (treeNode != null) {
            XsdBit bit = treeNode.getXsdBit();
            editMenu.add(_addElement);
            editMenu.add(_addAttribute);
            editMenu.add(_addFacet);
            
            
            editMenu.add(_edit).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,0));
            editMenu.add(_removeChild).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
            editMenu.add(new JPopupMenu.Separator());
            editMenu.add(_changeToSequence);
            editMenu.add(_changeToChoice);
            // The type-related entries need an XsdNode. The separator is added when either entry
            // below could follow it.
            if (bit != null && XsdHelper.isNode(bit)) {
                XsdNode node = (XsdNode) getSelectedNode().getXsdBit();
                boolean isType = node.getType().getCategory() != XsdBit.BUILDIN_TYPE;
                if (isType || node.getParent() != null) editMenu.add(new JPopupMenu.Separator());
                // Only anonymous (unnamed), non-built-in types can be promoted to a named
                // top-level type.
                if (isType && node.getType().getName() == null) {
                    editMenu.add(_changeTypeToToplevel);
                }
                // Only nested nodes that are not references can be promoted to top-level elements.
                if (node.getParent() != null && !(node instanceof XsdReference)) {
                    editMenu.add(_changeElementToToplevel);
                }
            }


            _expandMenuItem = editMenu.add(_actionExpand);
            // Set-root is offered only for direct children of the root, the level
            // getRootForInstance works at.
            if(treeNode.getParent() == treeNode.getRoot()) {
                _setRootMenuItem = editMenu.add(_actionSetRoot);
            }

            _editSeperator = editMenu.add(new JPopupMenu.Separator());
            editMenu.add(_actionUp).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP,KeyEvent.ALT_DOWN_MASK));
            editMenu.add(_actionDown).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,KeyEvent.ALT_DOWN_MASK));
        }
        return editMenu;
    }

    /**
     * Read-only popup. The set-root entry appears under the same rule as in the edit menu, and the
     * view options (all roots, xsi:type) are always present.
     */
    protected JPopupMenu getViewMenu() {
        ISPopupMenu viewMenu= new ISPopupMenu();
        _expandMenuItem = viewMenu.add(_actionExpand);
        XsdTreeNode treeNode = getSelectedNode();
        if(treeNode != null && treeNode.getParent() == treeNode.getRoot()) {
            _setRootMenuItem = viewMenu.add(_actionSetRoot);
        }
        _viewSeperator = viewMenu.add(new JPopupMenu.Separator());
        viewMenu.add(_allRootsCheckBox);
        viewMenu.add(_itemAlwaysGenerateXsiType);
        return viewMenu;
    }

    /**
     * On a right click with a model: remembers the screen position for dialogs, selects the row
     * under the pointer when nothing is selected, updates the stored menu parts, then shows the
     * edit or view menu.
     */
    protected void menuMouseClicked( MouseEvent evt )  
    {
        if ( SwingUtilities.isRightMouseButton( evt ) && getModel() != null) {
            _lastMousePosition = evt.getPoint();
            SwingUtilities.convertPointToScreen( _lastMousePosition, this );
            if ( getSelectedNode() == null ) {
                setSelectionRow( getRowForLocation( evt.getX(), evt.getY() ) );
            }  
            XsdTreeNode node = getSelectedNode();
            if ( null != _viewSeperator ) {
              _viewSeperator.setVisible(node != null);    
            }
            if ( null != _editSeperator ) {
              _editSeperator.setVisible(node != null);    
            }
            if ( null != _expandMenuItem ) {
                _expandMenuItem.setVisible(node != null);
            }
            if ( null != _setRootMenuItem ) {
                _setRootMenuItem.setEnabled(node != null && node.getLevel() == 1);
            }
            JPopupMenu menu = isEditableMenu(node) ? getEditMenu() : getViewMenu();  
            ((XsdTreeCellEditor)getCellEditor()).stopCellEditingTimer();
            menu.show( evt.getComponent(), evt.getX(), evt.getY() );
            
            // setEnabled after show still reaches the visible items, because Swing menu items
            // follow their Action's property changes; add element and add attribute are only
            // active for element nodes and complex types.
            boolean doAdd = node != null && node.getXsdBit() != null && 
                            (node.getXsdBit().getCategory() == XsdBit.ELEMENT_NODE || node.getXsdBit().getCategory() == XsdBit.COMPLEX_TYPE);
            _addElement.setEnabled(doAdd);
            _addAttribute.setEnabled(doAdd);
        }
    }

    /**
     * Read-only trees get the view menu. With no node the edit menu is shown, which then holds
     * only the add-top-level entry; external nodes and the built-in types root get the view menu.
     */
    private boolean isEditableMenu(XsdTreeNode node) { 
        if (!isEditable()) {
            return false;
        }
        return node == null || ! ( node.isExternal() 
                                   || isBuiltInTypesTreeRootNode(node));
    }

    /**
     * Recognized by both its class and the literal name "built-in types", so other types roots
     * still get the edit menu.
     */
    private boolean isBuiltInTypesTreeRootNode(XsdTreeNode node) {
        return (node instanceof XsdTypesTreeNodeRoot && "built-in types".equals(node.getName()));
    }

   
    /**
     * "text/plain" runs a case-insensitive text search and any other MIME type is treated as an
     * XPath query. Each hit is expanded and all hits are selected together; the list is kept for
     * next, previous and getSearchCount.
     */
    public Object search(Object value, String mimeType) {
        _markedIndex = 0;
        XsdTreeModel model = (XsdTreeModel)getModel();
        if (null != model) {
            if (mimeType.equals("text/plain")) {
            	_foundNodes = model.searchTextCaseInsensitive(value.toString());
            } else {
            	_foundNodes = model.searchXPath(value.toString());            	
            }
            

            // expand all found nodes
            Iterator <TreePath> i = _foundNodes.iterator();
            while( i.hasNext() ) {
                TreePath path = i.next();
                expandPath( path );
            }
            
            setSelectionPaths(_foundNodes.toArray(new TreePath[] {}));
        }
        return _foundNodes;
     }
    
    /**
     * Tells the caller that getSearchCount can be called after a search.
     */
    public boolean isSearchCountAvailable() {
        return true;
    }

    /**
     * Returns {position of the current hit counting from 1, number of hits}: with 3 hits and
     * _markedIndex 0 the result is {1, 3}; with no hits it is {0, 0}.
     */
    public int[] getSearchCount() {
        int[] countStatus = {0, 0};
        int index = _markedIndex;
        index++;
        countStatus[0] = _foundNodes.isEmpty() ? 0 : index;
        countStatus[1] = _foundNodes.size();
        return countStatus;
    }


    public Object searchFrom(Object from, Object value, String mimeType) {
        return null;
    }
    
    /**
     * Walks the slash-separated names from the model's root for instance. A token equal to the
     * current node's name (its QName string for XsdNodes, the plain name otherwise) keeps the
     * node; otherwise the first child with that name becomes the current node, and a token that
     * matches nothing leaves it unchanged. For "a/b/c" from root a with a child b but no c, b is
     * expanded and selected.
     */
    public void searchByFullPath(String path) {
        XsdTreeModel model = (XsdTreeModel)getModel();
        XsdTreeNode node = model.getRootForInstance();
        if (null != node && null != path) {
            StringTokenizer tokenizer = new StringTokenizer(path, "/");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                XsdBit bit = node.getXsdBit();
                String name = bit instanceof XsdNode ? ((XsdNode)bit).getQName().toString() : bit.getName(); 
                if (!token.equals(name)) {
                    Iterator it = node.getChildList().iterator();
                    while (it.hasNext()) {
                        XsdTreeNode child = (XsdTreeNode)it.next();
                        bit = child.getXsdBit();
                        name = bit instanceof XsdNode ? ((XsdNode)bit).getQName().toString() : bit.getName();
                        if (token.equals(name)) {
                            node = child;
                            break;
                        }
                    }
                }
            }
            TreePath treePath = new TreePath(node.getPath());
            expandPath(treePath);
            selectAndScrollTo(treePath);
        }   
    }
    
    /**
     * Moves to the next hit and selects it; at the last hit it returns null and does not wrap.
     * With 3 hits and index 2, null is returned and the index stays 2.
     */
    public Object next() {
        TreePath path;
        if (_markedIndex + 1 < _foundNodes.size()) {
            _markedIndex++;
            path = _foundNodes.get(_markedIndex);
            selectAndScrollTo(path);
        } else {
            path = null;
        }
        return path;
     }

    /**
     * Moves to the previous hit; at the first hit it returns null and the index stays 0.
     */
    public Object previous() {
        TreePath path; 
        if (_markedIndex - 1 >= 0) {
            _markedIndex--;
            path = _foundNodes.get(_markedIndex);
            selectAndScrollTo(path);
        } else {
            path = null;
        }
        return path;
    }


    /**
     * Null is ignored, because getPathForRow returns null for rows that do not exist, for example
     * after moving the last node.
     */
    protected void selectAndScrollTo(TreePath path) { 
        if (path != null) {
            setSelectionPath(path);
            scrollPathToVisible(path);
        }
    }

    /**
     * Selects the tree node the model holds for a bit; bits without a node are ignored.
     */
    public void selectAndScrollTo(XsdBit bit) {
        XsdTreeNode treeNode = getXsdTreeModel().getTreeNode(bit);
        if (null != treeNode) { 
            selectAndScrollTo(new TreePath(treeNode.getPath()));
        }
    }


    public void setLocationURI(URI location) {
        _uri = location;
    }

    public URI getLocationURI() {
        return _uri;
    }


    /**
     * Uses the lead selection, so with several paths selected, for instance after search, only the
     * last-focused one counts; returns null without a selection.
     */
    public XsdTreeNode getSelectedNode() {
        TreePath path = getLeadSelectionPath();
        if (path == null) return null;
        return (XsdTreeNode)path.getLastPathComponent();
    }

    /**
     * Only the XSD and WSDL MIME types are handled; any other type is ignored and the current
     * model stays. The MIME type does not decide whether the data is converted: a Document whose
     * root is named "definitions" is converted from WSDL, any other Document is parsed as a schema
     * with _uri, and an XsdDocument is used as it is.
     */
    public void setData( Object data, String mimeType ) {
        if (mimeType.equals("application/x-xsd+xml") || mimeType.equals("application/wsdl+xml")) {
            
            // Both WSDL fields are cleared first, so every load that does not convert a WSDL
            // leaves WSDL mode.
            isInWsdlMode = false;
            wsdlDocument = null;
            if ( null != data ) {
                XsdDocument xsd = null;
                if (data instanceof XsdDocument) {
                    xsd = (XsdDocument) data;
                    _document = xsd.getXmlDefinition();
                } else {
                    _document = (Document) data;
                }
                try {
                    
                    // A document without a root element is rejected before the long-running
                    // indicator is switched on.
                    if (_document.getRootElement() == null) {
                        throw new RuntimeException(BasePanel.getLangString("XsdEditorNoRoot"));
                    }
                    
                    // Switched off again in the finally block, so a failed load does not leave the
                    // indicator on.
                    IBISConfigurationSuite.longRunner(true,true);
                    
                    if(xsd == null) {
                        
                        if(_document.getRootElement().getName().equals("definitions")) {
                            
                            xsd = new WsdlToSoapSchema(_document).convert();
                            isInWsdlMode = true;
                            wsdlDocument = _document;
                            
                        } else {
                            
                            xsd = XsdHelper.createDocument(_document, _uri);
                            
                        }
                        
                        // Only schemas built here get the locator; a passed-in XsdDocument is left
                        // unchanged.
                        xsd.setXsdLocator(_xsdLocator);
                        
                    }
                    
                    setModel(createModel(xsd));
                    
                } catch ( RuntimeException e ) {
                    TRACER.debug("setData",e);
                    // On failure the tree is left with no model and the exception goes back to the
                    // caller.
                    setModel(null);
                    throw e;
                } finally {
                    IBISConfigurationSuite.longRunner(false,true);
                }
            } else {
                // Null data shows a fresh empty schema instead of clearing the tree.
                setModel( createModel() );
            }
        }
    }
    
    /** Returns the WSDL or schema document, serialized to a String if
     * the given mimeType is "text/plain".
     * 
     * @param mimeType
     *                      describes the output format for the data
     * @return the content in the requested format
     */
    public Object getData(String mimeType) {
        Object result = null;
        
        // In WSDL mode the kept WSDL document is returned, or its serialized text for
        // "text/plain".
        if (isInWsdlMode) {
            if (mimeType.equals("text/plain")) {
                result = XmlUtil.serialize(wsdlDocument);
            } else {
                result = wsdlDocument;
            }
        } else {
            XsdTreeModel model = (XsdTreeModel)getModel();
            if (null != model) {
                XsdDocument xsd = model.getSchema();
                if (xsd != null) {
                    if (mimeType.equals("text/plain")) {
                        result = XmlUtil.serialize(xsd.getXmlDefinition());
                    } else {
                        result = xsd.getXmlDefinition();
                    }
                }
            }
        }
        // Used when there is no model or the model has no schema, for example after a failed
        // setData or after removeData, which leaves an empty document.
        if (null == result) {
            if (mimeType.equals("text/plain")) {
                result = XmlUtil.serialize(_document);
            } else {
                result = _document;
            }
        }
        return result;
    }

    
    /**
     * Takes effect on the next setData that builds a schema from a raw document.
     */
    public void setXsdLocator(XsdLocator xsdLocator) {
        _xsdLocator = xsdLocator;
    }
    

    /**
     * Clears the model and the WSDL state and swaps _document for an empty one, so getData's
     * fallback then returns an empty document.
     */
    public void removeData() {
        setModel(null);
        _uri = null;
        _document = DocumentHelper.createDocument();
        isInWsdlMode = false;
        wsdlDocument = null;
    }

    /**
     * Parses a minimal empty schema with qualified element and attribute forms and its target
     * namespace bound to the tns prefix. The MIME type is not consulted, and a parse failure
     * returns null.
     */
    public Object getInitData(String mimeType) {
        try {
            String content = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\" attributeFormDefault=\"qualified\" xmlns:tns=\"myTargetNamespace\" targetNamespace=\"myTargetNamespace\"/>";
            return XmlUtil.getDocument(new StringReader(content));  
        }catch (VelnonexException ex) {
            return null;
        }
    }

    /**
     * New content is exchanged as schema data by default.
     */
    public String getPreferredMimeType() {
        return "application/x-xsd+xml";
    }
    
    public void cut(){};
    
    public void copy(){};
    
    public void paste() {};

    /**
     * The tree itself is the Swing component placed in the panel.
     */
    public Component getComponent() {
        return this;
    }

    public void setHeader(JScrollPane scrollpane) {
        
    }

    public JButton[] getToolBarComponents() {
        return null;
    }

    public void setUndoSupport(UndoableEditSupport undoableEditSupport) {
        
    }

    /**
     * Only the XSD MIME type is checked; WSDL data is accepted by setData all the same.
     */
    public boolean isViewable(MimeTypes mimeTypes) {
        return mimeTypes.containsMimeType("application/x-xsd+xml");
    }
    
    
    /**
     * Checked on every recognized gesture; the recognizer itself is registered only once, in
     * setDrag.
     */
    private boolean _isDragOn = true;
    private DragSource _dragSource = null;
    
    /**
     * The flag can be changed at any time, but the gesture recognizer is created only on the first
     * call, so turning dragging off only makes dragGestureRecognized skip starting a drag.
     */
    public void setDrag(boolean drag) {
        _isDragOn = drag;
        if (_dragSource == null) {
            _dragSource = DragSource.getDefaultDragSource();
            _dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
        }
    }
    

    /**
     * Starts a drag of the selected node with the default cursor, carrying the node and this
     * tree's context in an XsdNodeTransferable. Any Throwable is shown to the user with its stack
     * trace instead of being passed on.
     */
    public void dragGestureRecognized(DragGestureEvent e) {
        if (_isDragOn){
            try{
                XsdTreeNode selectedNode = getSelectedNode();
                if ( null != selectedNode ) {    
                    e.startDrag(null, new XsdNodeTransferable( selectedNode, _context ), this);
                }
            } catch (Throwable t) {
            	IBISMessage.getInstance().showErrorStackTrace(t);
            }
        }
    }

    /**
     * The drag-source callbacks need no handling; the drop side drives what happens.
     */
    public void dragDropEnd(DragSourceDropEvent e) {}

    public void dragEnter(DragSourceDragEvent e) {}

    public void dragExit(DragSourceEvent e) {}

    public void dragOver(DragSourceDragEvent e) {}

    public void dropActionChanged(DragSourceDragEvent e) {}
    
    // DropTargetListener specific events.  
    public void dragEnter(DropTargetDragEvent dtde) {}
    
    /**
     * Selects the row under the pointer while dragging, with autoscroll near the edges, because
     * drop uses the current selection as the target.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        if (!isEditable()) {
            return;
        }
        Point point = dtde.getLocation();
        TreeUtil.autoscroll(this, point);
        int row = getRowForLocation(point.x, point.y);
        setSelectionRow(row);
    }
    
    public void dropActionChanged(DropTargetDragEvent dtde) {}
    
    public void dragExit(DropTargetEvent dte) {}
    
    /**
     * The target is whatever dragOver last selected; read-only trees, an empty selection and
     * external targets are rejected. The dragged tree node is read through the serialized flavor
     * and setBitOn offers the possible operations; any error is printed.
     */
    public void drop(DropTargetDropEvent dtde) {
        XsdTreeNode selectedNode = getSelectedNode();
        if (!isEditable() || selectedNode == null || selectedNode.isExternal()) {
            return;
        }
        
        try {
            XsdTreeNode dropedNode = (XsdTreeNode) dtde.getTransferable().getTransferData(XsdNodeTransferable.getSerializedXsdDataFlavor()); 	
            setBitOn (selectedNode.getXsdBit(), dropedNode.getXsdBit(), dtde.getLocation()); 
        } catch (Throwable e) {
        	e.printStackTrace();
        }    

    }
    
    /**
     * Sorts the pair of bits into cases from whether each is a node, its category and whether it
     * has a parent, then builds five actions enabled from those cases and shows them as a popup at
     * the drop point. Nothing changes until the user picks an entry.
     */
    public void setBitOn(final XsdBit targetBit, final XsdBit dropedBit, Point location) {
        
        boolean isTargetNode = XsdHelper.isNode(targetBit);
        boolean isDropedNode = XsdHelper.isNode(dropedBit);        
        // A type dropped on a node, except a complex type dropped on an attribute.
        boolean isTypeOnElement = !isDropedNode && isTargetNode && 
            (!(dropedBit.getCategory() == XsdBit.COMPLEX_TYPE 
                && targetBit.getCategory() == XsdBit.ATTRIBUTE_NODE))
            ; 

        // A type dropped on a type of the same category, or a simple or built-in type dropped on a
        // complex or simple type.
        boolean isTypeOnType = 
            !isDropedNode && !isTargetNode && 
                (targetBit.getCategory() == dropedBit.getCategory() ||
                 targetBit.getCategory() == XsdBit.COMPLEX_TYPE && dropedBit.getCategory() == XsdBit.SIMPLE_TYPE || 
                 targetBit.getCategory() == XsdBit.COMPLEX_TYPE && dropedBit.getCategory() == XsdBit.BUILDIN_TYPE || 
                 targetBit.getCategory() == XsdBit.SIMPLE_TYPE && dropedBit.getCategory() == XsdBit.SIMPLE_TYPE || 
                 targetBit.getCategory() == XsdBit.SIMPLE_TYPE && dropedBit.getCategory() == XsdBit.BUILDIN_TYPE);
        
        boolean isNodeOnNode = isDropedNode && isTargetNode;
        boolean isNodeOnType = isDropedNode && !isTargetNode;
        boolean isTargetAttr = XsdHelper.isAttribute(targetBit);
        // A bit without a parent counts as top level, for both the target and the dropped bit.
        boolean isTargetTop = targetBit.getParent() == null;
        boolean isDropedTop = dropedBit.getParent() == null;
        
       
        
        // The affected type is the target node's type, or the target itself when it is a type. The
        // user is asked to confirm unless that type is a local type that is not a reference, or a
        // built-in type, so named top-level types and references need a yes first.
        Action moveNodeAction = new AbstractAction(BasePanel.getLangString("XsdEditorMoveElement")) {
            public void actionPerformed( ActionEvent e ) {
                XsdType type = (isNodeOnNode ? ((XsdNode)targetBit).getType() : (XsdType)targetBit);
                if (type.getParent() != null && !type.isReference() || type.getCategory() == XsdBit.BUILDIN_TYPE ||
                    IBISMessage.getInstance().showQuestion(BasePanel.getLangString("XsdEditorMoveElementQuestion", type.getQName().toString())) == JOptionPane.YES_OPTION) {
                    XsdTreeNode treeNodeToMove = getXsdTreeModel().getTreeNode(dropedBit);
                    XsdTreeNode newParent = getXsdTreeModel().getTreeNode(targetBit);
                    XsdTreeNode treeNode = getXsdTreeModel().moveTreeNode(treeNodeToMove, newParent);
                    if (null != treeNode) {
                        selectAndScrollTo(new TreePath(treeNode.getPath()));
                    }
                }
            }
        };
        // Moving needs a dragged node that is not top level and a target that is not an attribute.
        moveNodeAction.setEnabled((isNodeOnNode || isNodeOnType) && !isDropedTop && !isTargetAttr);
        
        // Uses the same confirmation rule as moving, but copies the dragged node under the target
        // and selects the copy.
        Action copyNodeAction = new AbstractAction(BasePanel.getLangString("XsdEditorInsertElementCopy")) {
            public void actionPerformed( ActionEvent e ) {
                XsdType type = (isNodeOnNode ? ((XsdNode)targetBit).getType() : (XsdType)targetBit);
                if (type.getParent() != null && !type.isReference() || type.getCategory() == XsdBit.BUILDIN_TYPE ||
                    IBISMessage.getInstance().showQuestion(BasePanel.getLangString("XsdEditorInsertElementCopyQuestion", type.getQName().toString())) == JOptionPane.YES_OPTION) {
                    XsdTreeNode treeNode = getXsdTreeModel().copyTreeNode(
                                        getXsdTreeModel().getTreeNode(dropedBit),
                                        getXsdTreeModel().getTreeNode(targetBit));
                    if (null != treeNode) {
                        selectAndScrollTo(new TreePath(treeNode.getPath()));
                    }
                }
            }
        };
        // Unlike moving, a top-level node may be copied.
        copyNodeAction.setEnabled((isNodeOnNode || isNodeOnType) && !isTargetAttr);
        
        // Replaces the target node in its parent container with a reference to the dropped
        // top-level bit, building an attribute or an element reference to match the target's
        // category.
        Action refNodeAction = new AbstractAction(BasePanel.getLangString("XsdEditorUseAsRef")) {
            public void actionPerformed( ActionEvent e ) {
                XsdNode targetNode = (XsdNode)targetBit; 
                    
                //eventually add a new namespace
                checkNamespace(targetBit,  dropedBit);
                
                XsdReference ref;
                if (targetNode.getCategory()==XsdBit.ATTRIBUTE_NODE) {
                    Element attributeXmlElement = XsdXmlHelper.createLocalAttribute( targetBit.getSchema(), dropedBit.getName(), dropedBit.getSchema().getTargetNamespaceURI());
                    ref = XsdHelper.createAttributeReference( targetBit.getParent(), attributeXmlElement,  (XsdAttributeTopLevel) dropedBit);
                }else {
                    Element elementXmlElement = XsdXmlHelper.createLocalElement( targetBit.getSchema(), dropedBit.getName(), dropedBit.getSchema().getTargetNamespaceURI());
                    ref = XsdHelper.createElementReference( targetBit.getParent(), elementXmlElement, (XsdElementTopLevel) dropedBit);
                }
                // The index is taken before removal so that the reference takes the target's old
                // position.
                int idx = ((XsdContainer)targetBit.getParent()).getChildren().indexOf(targetBit);
                ((XsdContainer)targetBit.getParent()).removeChild(targetNode);
                ((XsdContainer)targetBit.getParent()).addChild( ref, idx);
            }
        };
        // Needs two nodes of the same category, a top-level dropped bit and a target that is not
        // top level, since the target must have a parent container.
        refNodeAction.setEnabled(isNodeOnNode && isDropedTop && dropedBit.getCategory() == targetBit.getCategory() && !isTargetTop);
        
        // Makes the dropped top-level type the base of the target type. An implicit complex type
        // is first given real content; an existing restriction gets the new base, otherwise a
        // complex type gets it on its extension, and a simple type without a restriction is left
        // unchanged.
        Action makeBaseTypeAction = new AbstractAction( BasePanel.getLangString("XsdEditorUseBase")) {
            public void actionPerformed( ActionEvent e ) {
                XsdType targetType = (XsdType)targetBit;
                getXsdTreeModel().getTreeNode(targetBit);
                //eventually add a new namespace
                checkNamespace(targetBit,  dropedBit);
                if(targetType.isImplicit()) {
                    ((XsdComplexType)targetType).setImplicitToRealContent();
                }
                XsdRestriction restriction= targetType.getRestriction();
                if (restriction==null &&  targetType.getCategory() == XsdBit.COMPLEX_TYPE) {
                    XsdComplexType complexType = (XsdComplexType) targetType;
                    XsdExtension extension = complexType.getExtension();
                    extension.setBase((XsdTypeTopLevel) dropedBit);
                    extension.reinitChildren();
                }else if (restriction!=null){
                   
                    restriction.setBase((XsdTypeTopLevel) dropedBit);
                    restriction.reinitChildren();
                }
            }
        };
        // Needs a type-on-type drop of a top-level type.
        makeBaseTypeAction.setEnabled(isTypeOnType && isDropedTop);
        
        // Sets the dropped type on the target node, rebuilds its tree node and reports a structure
        // change so the children of the new type are shown.
        Action setTypeOnNodeAction = new AbstractAction( BasePanel.getLangString("XsdEditorSetType") ) {
            public void actionPerformed( ActionEvent e ) {
                XsdNode targetNode = (XsdNode)targetBit; 
                XsdTreeNode targetTreeNode = getXsdTreeModel().getTreeNode(targetBit);
                //eventually add a new namespace
                checkNamespace(targetBit,  dropedBit);

                XsdType type = (XsdType)dropedBit;
                targetNode.setType(type);
                targetTreeNode.reinit();
                getXsdTreeModel().nodeStructureChanged(targetTreeNode);
            }
        };
        // Needs a type-on-node drop of a top-level type.
        setTypeOnNodeAction.setEnabled(isTypeOnElement && isDropedTop);
        
        ISPopupMenu menu = new ISPopupMenu();
        menu.add(copyNodeAction);
        menu.add(refNodeAction);
        menu.add(moveNodeAction);
        menu.add(new JSeparator());
        menu.add(makeBaseTypeAction);
        menu.add(setTypeOnNodeAction);
        menu.show(this, location.x, location.y);        
    }

    /**
     * When the dropped bit's schema has a non-empty target namespace that differs from the target
     * schema's, adds that namespace with the source schema's prefix to the model and returns the
     * prefix; otherwise returns "" and declares nothing.
     */
    private String checkNamespace(XsdBit targetBit, XsdBit dropedBit) {
        if (dropedBit.getSchema().getTargetNamespaceURI().length() > 0 &&
            !dropedBit.getSchema().getTargetNamespaceURI().equals(targetBit.getSchema().getTargetNamespaceURI())) {
                String targetNamespacePrefix = dropedBit.getSchema().getTargetNamespacePrefix();
                getXsdTreeModel().addNamespace(targetNamespacePrefix, dropedBit.getSchema().getTargetNamespaceURI());
                return targetNamespacePrefix;
        }
        return "";
    }
    
    /**
     * Declares the prefix on the root element of the given document and returns the same prefix.
     */
    private String addNamespace(String prefix, String uri, Document target) {
        Element root = target.getRootElement();
        
        root.addNamespace(prefix, uri);
        return prefix;
    }
    
	public AppendTreeNodeAction<XsdTreeNode> getAppendNodeAction() {
		return null;
	}

	public DeleteTreeNodesAction<XsdTreeNode> getDeleteSelectedNodesAction() {
		return null;
	}

	public EditTreeNodeAction<XsdTreeNode> getEditSelectedNodeAction() {
		return null;
	}

	/**
	 * Short name under which this component is identified.
	 */
	public String getComponentName() {
	    return "Xsd";
	}

    
}
