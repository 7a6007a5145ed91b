/*
 * Shows a WSDL definition as a Swing tree of bindings, binding operations, inputs, outputs, faults
 * and message parts, and lets the user add or delete them from right-click popup menus. Data comes
 * in through setData, either as a WSDLDefinition or as a dom4j Document that is parsed into one,
 * and rebuildTree then asks the WSDLTreeModel to build nodes from it. Each add or delete method
 * first changes the WSDLDefinition and then inserts or removes the matching node in the model,
 * which keeps the two in step. Editability lives in a private flag, while JTree's own editable
 * property stays false. Search hits are kept as a list of paths that next and previous walk
 * through an index. Nested renderers draw a dotted red underline under nodes that carry validation
 * errors.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabelUI;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.net.URI;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.UndoableEditSupport;
import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Fault;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.dom4j.Document;

public class WSDLTree extends JTree implements XmlPanelChild {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer TRACER = IBISTracer.getTracer(WSDLTree.class);

    /**
     * Definition being shown and edited. It is null when nothing is loaded, when a parse failed or
     * when the data had another mime type. Every add and delete method writes through it.
     */
    private WSDLDefinition wsdlDefinition;
    /**
     * Keeps the raw Document given to setData only while no definition could be built from it, so
     * getData can still hand the text back. setData clears it as soon as a definition exists.
     */
    private Document wsdlDocumentBak;

    /**
     * Position in foundNodes of the current search hit. search resets it to 0, and next and
     * previous move it by one, but only while the new index stays inside the list.
     */
    private int markedIndex = 0;
    /**
     * Paths found by the last search. It stays null until search first assigns it, and
     * getSearchCount reads it without a null check, so search has to run before the count is asked
     * for.
     */
    private List<TreePath> foundNodes;

    /**
     * One listener shared by the Cut, Copy and Paste items of every popup. It registers itself
     * with the keyboard focus manager when it is created, and finalize unregisters it.
     */
    private final TransferActionListener transferActionListener = new TransferActionListener();

    /**
     * Built once in the constructor but attached only while the tree is editable, so right-click
     * popups appear only in that state.
     */
    private final MouseListener defaultMouseListener;

    /**
     * One popup per node kind, all built once in createPopupMenus. showPopupMenu picks the popup
     * from the type of the clicked node.
     */
    private ISPopupMenu bindingPopup;
    private ISPopupMenu bindingOperationPopup;
    private ISPopupMenu bindingInputPopup;
    private ISPopupMenu bindingOutputPopup;
    private ISPopupMenu bindingFaultPopup;
    private ISPopupMenu partPopup;

    /**
     * expandAction and collapseAction are reassigned by every addStandardMenuItems call, so these
     * fields end up holding the pair made for the last popup built, the part popup. The
     * constructor binds Ctrl+Right and Ctrl+Left to that pair, and every pair runs the same code.
     */
    private Action expandAction;
    private Action addOperationAction;
    private Action addInputAction;
    private Action addOutputAction;
    private Action addFaultAction;
    private Action addPartAction;
    private Action collapseAction;

    /**
     * Shared by the Delete item of every popup and by the Delete key binding. showPopupMenu
     * enables or disables it for the clicked node before each popup is shown.
     */
    private Action deleteAction;


    /**
     * Value reported by isEditable. It is kept apart from JTree's editable property, which
     * setEditable always forces to false so that cells are never edited in place.
     */
    private boolean wsdlTreeEditable;

    /**
     * Locators handed to the definition when setData parses a Document. When a WSDLDefinition is
     * passed directly, setData copies that definition's own locators into these fields instead.
     */
    private WSDLLocator wsdlLocator;
    private XsdLocator externalXsdLocator;

    /**
     * Base URI put on the definition before a Document is parsed in setData. clear resets it to
     * null.
     */
    private URI locationURI;

    /**
     * Create new WSDLTree
     */
    public WSDLTree() {
        // getWSDLTreeModel casts getModel() to WSDLTreeModel, so the tree relies on keeping this
        // model type.
        super(new WSDLTreeModel());
        // Calls JTree's setter directly and skips the override, so no listeners or key bindings
        // are added and wsdlTreeEditable stays false until setEditable is called.
        super.setEditable(false);
        setRootVisible(true);
        setShowsRootHandles(true);

        // Has to run before the key bindings below. It creates expandAction, collapseAction and
        // deleteAction, which those bindings and setEditable read.
        createPopupMenus();

        // Handles right clicks by first selecting the row under the pointer, because the add and
        // delete methods read getSelectionPath and must see the clicked node. It then shows that
        // node's popup. A click on empty space gives a null path, and then nothing happens.
        defaultMouseListener = new MouseAdapter() {
            /**
             * <p>
             * inherited.</p>
             *
             * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                    final TreePath path = getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        setSelectionPath(path);
                        showPopupMenu(path.getLastPathComponent(), e.getX(), e.getY());
                    }
                }
            }
        };

        setCellRenderer(new WSDLTreeCellRenderer());

        // Without this registration the tree shows no tooltips, so the renderer's per-node lists
        // of validation errors would never appear.
        ToolTipManager.sharedInstance().registerComponent(this);
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT);
        // Drag and drop go through WSDLTreeTransferHandler, and so do the TransferHandler cut,
        // copy and paste actions that setEditable binds, because those actions call the transfer
        // handler of their source component.
        setTransferHandler(new WSDLTreeTransferHandler());
        // Single selection keeps each add or delete on one node. search later switches the tree to
        // discontiguous selection so it can mark all hits at once.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // add default actions
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK), expandAction
                .getValue(Action.NAME));
        getActionMap().put(expandAction.getValue(Action.NAME), expandAction);
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK), collapseAction.getValue(
            Action.NAME));
        getActionMap().put(collapseAction.getValue(Action.NAME), collapseAction);

        // The WS-I Basic Profile check exists only when the WSI_HOME system property is set, and
        // it is bound to Ctrl+T. It takes the binding above the selected node, runs the check on
        // that binding's QName, and opens the report in an XMLEditorDialog that is searched for
        // failureDetail elements. Nothing happens when there is no definition, no selection, no
        // binding in the path or no report.
        if (System.getProperty("WSI_HOME") != null) {
            final Action wsiBPCheckAction = new AbstractAction("WS-I Basic Profile Test") {

                    private static final long serialVersionUID = 1L;

                    public void actionPerformed(final ActionEvent e) {
                        if ((wsdlDefinition != null) && (getSelectionPath() != null)) {
                            final WSDLElementNode wsdlElementNode =
                                TreeUtil.getNodeInPath(getSelectionPath(), WSDLElementNode.class);
                            final Binding binding = wsdlElementNode.getWsdlElementInPath(Binding.class);
                            if (binding != null) {
                                final Document reportDoc =
                                    WSDLDefinitionUtil.performWsiBPBindingCheck(wsdlDefinition, binding.getQName());
                                if (reportDoc != null) {
                                    XMLEditorDialog
                                        .openDialog(WSDLTree.this,
                                            reportDoc).searchXPath("//*[name()='failureDetail']");
                                }
                            }
                        }
                    }

                };
            getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK), wsiBPCheckAction.getValue(Action.NAME));
            getActionMap().put(wsiBPCheckAction.getValue(Action.NAME), wsiBPCheckAction);
        }
    }

    /**
     * Unregisters the shared transfer listener from the global keyboard focus manager. This runs
     * only if the garbage collector finalizes the tree, and until then the focus manager keeps a
     * reference to the listener.
     */
    protected void finalize() throws Throwable {
        transferActionListener.removePermanentFocusOwnerListener();
        super.finalize();
    }

    /**
     * set a resolver for imported WSDL documents
     * @param wsdlLocator the locator
     */
    public void setWSDLLocator(final WSDLLocator wsdlLocator) {
        // Only the next setData call with a Document passes this locator on to the definition. A
        // definition that is already loaded keeps its own locator.
        this.wsdlLocator = wsdlLocator;
    }

    /**
     * set a resolver for external xsd documents
     * @param xsdLocator the locator
     */
    public void setExternalXsdLocator(final XsdLocator xsdLocator) {
        this.externalXsdLocator = xsdLocator;
    }

    /**
     * Drops the definition and the base URI and empties the model. The locators and any backup
     * document are left as they are.
     */
    public void clear() {
        this.wsdlDefinition = null;
        this.locationURI = null;
        getWSDLTreeModel().setRoot(null);
    }

    /**
     * rebuild model tree for current definition
     */
    public void rebuildTree() {
        // Remembers the first selected row by its index, because rebuilding replaces the node
        // objects and an old path would no longer match. The index is restored only if that row
        // still exists. For example, if row 5 was selected and the rebuilt tree has only 4 rows,
        // nothing ends up selected.
        int selectedRow = -1;
        if ((getSelectionRows() != null) && (getSelectionRows().length > 0)) {
            selectedRow = getSelectionRows()[0];
        }

        getWSDLTreeModel().buildFromWSDLDefinition(wsdlDefinition);

        if ((selectedRow != -1) && (getRowCount() > selectedRow)) {
            this.setSelectionRow(selectedRow);
        }

    }

    /**
     * expand all WSDL element nodes starting at the root row
     */
    public void expandAllWSDLElementNodes() {
        // Starts at row 0, the root. The cast assumes the root is a WSDLElementNode. An empty tree
        // gives a null path, and then nothing happens.
        final TreePath path = getPathForRow(0);
        if (path != null) {
            expandWSDLElementNode((WSDLElementNode) path.getLastPathComponent());
        }
    }

    /**
     * expand all elements for node
     * @param node node to expand
     */
    @SuppressWarnings("unchecked")
    public void expandWSDLElementNode(final WSDLElementNode node) {
        // Expands depth first. Children that are not WSDLElementNodes, such as XSD nodes, are
        // neither expanded nor descended into.
        expandPath(new TreePath(node.getPath()));
        if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChildAt(i) instanceof WSDLElementNode) {
                    final WSDLElementNode childNode = (WSDLElementNode) node.getChildAt(i);
                    expandWSDLElementNode(childNode);
                }
            }
        }
    }

    /**
     * @param flag <code>true</code> for editable
     *
     * @see javax.swing.JTree#setEditable(boolean)
     */
    @Override
    public void setEditable(boolean flag) {
        TRACER.debug("setWSDLTreeEditable " + flag);
        if (flag) {
            // Turning editing on attaches the popup listener and binds the TransferHandler cut,
            // copy and paste actions and the Delete key. Turning it off removes the same entries
            // by the same names.
            addMouseListener(defaultMouseListener);

            // set cut and paste actions
            getActionMap().put(TransferHandler.getCutAction().getValue(Action.NAME), TransferHandler.getCutAction());
            getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME),
                TransferHandler.getCopyAction());
            getActionMap().put(TransferHandler.getPasteAction().getValue(Action.NAME),
                TransferHandler.getPasteAction());

            getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), deleteAction.getValue(Action.NAME));
            getActionMap().put(deleteAction.getValue(Action.NAME), deleteAction);
        } else {
            removeMouseListener(defaultMouseListener);
            getActionMap().remove(TransferHandler.getCutAction().getValue(Action.NAME));
            getActionMap().remove(TransferHandler.getCopyAction().getValue(Action.NAME));
            getActionMap().remove(TransferHandler.getPasteAction().getValue(Action.NAME));
            getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            getActionMap().remove(deleteAction.getValue(Action.NAME));
        }
        wsdlTreeEditable = flag;

        // JTree is always told false, so a double click never starts a cell editor. Edits happen
        // only through popups, keys and drag and drop.
        super.setEditable(false);
    }

    /**
     * <p>
     * inherited.</p>
     *
     * @see javax.swing.JTree#isEditable()
     */
    @Override
    public boolean isEditable() {
        return this.wsdlTreeEditable;
    }

    /**
     * Builds all actions and popups once. Each popup gets its node-specific items followed by the
     * standard expand, collapse, clipboard and delete items from addStandardMenuItems.
     */
    private void createPopupMenus() {

        // Delete action shared by every popup and by the Delete key. It deletes whatever node is
        // selected when it fires.
        deleteAction =
                new AbstractAction(BasePanel.getLangString("Delete"), ImageServer.getInstance().getImageIcon(
                    IconConstants.CONTEXT_MENU_DELETE_16)) {
                    private static final long serialVersionUID = 1L;

                    public void actionPerformed(final ActionEvent e) {
                        deleteNode();
                    }
                };

        final Action addBindingAction =
            new AbstractAction(BasePanel.getLangString("WSDLTree.AddBinding")) {

                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e) {
                    addBinding();
                }
            };
            addBindingAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf( KeyEvent.VK_B));

        /** the pop up menu for definition node */
        final ISPopupMenu definitionPopup = new ISPopupMenu();
        IBISJMenuItem menuItem = new IBISJMenuItem(addBindingAction);
        definitionPopup.add(menuItem);

        addStandardMenuItems(definitionPopup);

        // Binding popup menu
        addOperationAction =
            new AbstractAction(BasePanel.getLangString("WSDLTree.AddOperation")) {

                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e) {
                    addOperation();
                }
            };
            addOperationAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_O));

        // Binding popup: add operation plus the standard items. showPopupMenu turns add operation
        // off for bindings that come from an imported WSDL.
        this.bindingPopup = new ISPopupMenu();
        menuItem = new IBISJMenuItem(addOperationAction);
        this.bindingPopup.add(menuItem);

        addStandardMenuItems(this.bindingPopup);

        // Binding Operation popup menu

        addInputAction =
            new AbstractAction(BasePanel.getLangString("WSDLTree.AddInput"), ImageServer.getInstance().getImageIcon(
                "14x14/colored/context-menu_input-message_14.png")) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e) {
                    addInput();
                }
            };
            addInputAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_I));
        addOutputAction =
            new AbstractAction(BasePanel.getLangString("WSDLTree.AddOutput"), ImageServer.getInstance().getImageIcon(
                "14x14/colored/context-menu_output-message_14.png")) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e) {
                    addOutput();
                }
            };
            addOutputAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_O));
        addFaultAction =
            new AbstractAction(BasePanel.getLangString("WSDLTree.AddFault"), ImageServer.getInstance().getImageIcon(
                "14x14/colored/context-menu_output-fault-message_14.png")) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e) {
                    addFault();
                }
            };
            addFaultAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_F));


        // Operation popup. showPopupMenu enables add input and add output only when the operation
        // lacks one, and add fault only for document-style bindings.
        this.bindingOperationPopup = new ISPopupMenu();
        menuItem = new IBISJMenuItem(addInputAction);
        this.bindingOperationPopup.add(menuItem);
        menuItem = new IBISJMenuItem(addOutputAction);
        this.bindingOperationPopup.add(menuItem);
        menuItem = new IBISJMenuItem(addFaultAction);
        this.bindingOperationPopup.add(menuItem);
        addStandardMenuItems(this.bindingOperationPopup);

        // Part popup menu
        addPartAction =
            new AbstractAction(BasePanel.getLangString("WSDLTree.AddMessagePart"), ImageServer.getInstance()
                .getImageIcon("14x14/colored/message-part_14.png")) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e) {
                    addPart();
                }
            };
            addPartAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_T));

        // addPartAction is shared by the input, output and fault popups. Because showPopupMenu
        // resets its enabled state before each show, the state always matches the node that was
        // clicked.
        this.bindingInputPopup = new ISPopupMenu();
        menuItem = new IBISJMenuItem(addPartAction);
        this.bindingInputPopup.add(menuItem);
        addStandardMenuItems(this.bindingInputPopup);

        this.bindingOutputPopup = new ISPopupMenu();
        menuItem = new IBISJMenuItem(addPartAction);
        this.bindingOutputPopup.add(menuItem);
        addStandardMenuItems(this.bindingOutputPopup);

        this.bindingFaultPopup = new ISPopupMenu();
        menuItem = new IBISJMenuItem(addPartAction);
        this.bindingFaultPopup.add(menuItem);
        addStandardMenuItems(this.bindingFaultPopup);

        // Part node popup menu
        this.partPopup = new ISPopupMenu();
        addStandardMenuItems(this.partPopup);
    }

    /**
     * standard menu items (expand, ...)
     * @param popupMenu ppopup menu to add component to
     */
    private void addStandardMenuItems(final ISPopupMenu popupMenu) {
        // Each call makes a fresh expand and collapse pair that acts on the lead selection, and
        // overwrites the fields with it.
        popupMenu.addSeparator();

        expandAction =
            new AbstractAction(BasePanel.getLangString("XmlTreeExpand")) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e) {
                    TreeUIUtil.expand(WSDLTree.this, new TreePath((getSelectedNode()).getPath()));
                }

            };

        final IBISJMenuItem expandActionMenuItem = new IBISJMenuItem(expandAction);
        expandActionMenuItem.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_expand_16.png"));
        expandActionMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK));
        popupMenu.add(expandActionMenuItem);

        collapseAction =
            new AbstractAction(BasePanel.getLangString("XmlTreeCollapse")) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent e) {
                    TreeUIUtil.collapse(WSDLTree.this, new TreePath((getSelectedNode()).getPath()));
                }

            };

            final IBISJMenuItem collapseActionMenuItem = new IBISJMenuItem(collapseAction);
            collapseActionMenuItem.setIcon(ImageServer.getInstance().getImageIcon(
                "16x16/colored/context-menu_collapse_16.png"));
            collapseActionMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK));
            popupMenu.add(collapseActionMenuItem);


        popupMenu.addSeparator();

        // The clipboard items carry no Action of their own. Their action command is the name of
        // the matching TransferHandler action, and the shared TransferActionListener runs the
        // action with that name from the focused component's action map. So they work only while
        // the focus owner has those names mapped, which for this tree means only while it is
        // editable.
        IBISJMenuItem menuItem = new IBISJMenuItem(BasePanel.getLangString("Cut"));
        menuItem.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png"));
        menuItem.setActionCommand((String) TransferHandler.getCutAction().getValue(Action.NAME));
        menuItem.addActionListener(transferActionListener);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK));
        menuItem.setMnemonic(KeyEvent.VK_T);
        popupMenu.add(menuItem);

        menuItem = new IBISJMenuItem(BasePanel.getLangString("Copy"));
        menuItem.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"));
        menuItem.setActionCommand((String) TransferHandler.getCopyAction().getValue(Action.NAME));
        menuItem.addActionListener(transferActionListener);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
        menuItem.setMnemonic(KeyEvent.VK_C);
        popupMenu.add(menuItem);

        menuItem = new IBISJMenuItem(BasePanel.getLangString("Paste"));
        menuItem.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"));
        menuItem.setActionCommand((String) TransferHandler.getPasteAction().getValue(Action.NAME));
        menuItem.addActionListener(transferActionListener);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));
        menuItem.setMnemonic(KeyEvent.VK_P);
        popupMenu.add(menuItem);

        popupMenu.addSeparator();

        // The same deleteAction instance sits in every popup, so enabling it for one node affects
        // them all until the next popup is shown.
        menuItem = new IBISJMenuItem(deleteAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        popupMenu.add(menuItem);
    }

    /**
     * Returns the last node of the lead selection path, or null when nothing is selected. Callers
     * that cast or dereference the result need a selection first.
     */
    public DefaultMutableTreeNode getSelectedNode() {
        final TreePath path = getLeadSelectionPath();
        if (path == null) {
            return null;
        } else {
            return (DefaultMutableTreeNode) path.getLastPathComponent();
        }
    }

    void addPortType() {

    }

    void addBinding() {

    }

    void addOperation() {
        // Uses the BindingNode found in the selection path. Nothing happens unless the tree is
        // editable and such a node exists.
        final BindingNode bindingNode = TreeUtil.getNodeInPath(getSelectionPath(), BindingNode.class);

        if (isEditable() && (bindingNode != null)) {
            final NewBindingOperationDialog dialog =
                new NewBindingOperationDialog(this, bindingNode.getWsdlElement());
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeTo(dialog);
            dialog.setVisible(true);
            // The result is read right after setVisible(true), so this code depends on the dialog
            // blocking until the user closes it.
            if (!dialog.isCanceled()) {
                final String operationName = dialog.getOperationName();

                // The new operation copies its SOAP version, style and default element use from
                // its binding, so it matches the binding's existing operations.
                final String soapVersion = bindingNode.getSoapVersion();
                final String bindingStyle = bindingNode.getBindingStyle();
                final String elementUse = bindingNode.getDefaultElementUse();
                try {
                    final BindingOperation newBindingOperation =
                        bindingNode.getWsdlDefinition().addOperation(
                            bindingNode.getWsdlElement(),
                            operationName,
                            dialog.isRequestResponse(),
                            soapVersion,
                            bindingStyle,
                            elementUse);
                    // The tree node is added only after the definition accepted the operation. A
                    // VelnonexException skips the tree change and shows the detailed error, so
                    // tree and definition stay in step.
                    final BindingOperationNode newNode =
                        getWSDLTreeModel().addBindingOperation(this.wsdlDefinition, bindingNode, newBindingOperation);
                    this.expandPath(new TreePath(newNode.getPath()));
                } catch (final VelnonexException e) {
                    IBISMessage.getInstance().showError(
                        this,
                        BasePanel.getLangString("WSDLTree.AddOperation.Error"),
                        e.getDetailedMessage());
                }
            }
        }
    }

    void addInput() {
        // Acts only when the selected WSDL node is itself a binding operation. There is no
        // isEditable check here, but the popup that calls this is reachable only while the tree is
        // editable.
        final WSDLElementNode wsdlElementNode = TreeUtil.getNodeInPath(getSelectionPath(), WSDLElementNode.class);

        if (wsdlElementNode instanceof BindingOperationNode) {
            final Binding binding = wsdlElementNode.getWsdlElementInPath(Binding.class);
            final BindingNode bindingNode = wsdlElementNode.getWsdlElementNodeInPath(BindingNode.class);
            final BindingOperation bindingOperation = wsdlElementNode.getWsdlElementInPath(BindingOperation.class);

            // Adds an input only if the operation has none, the same rule showPopupMenu uses when
            // it enables the action.
            if (bindingOperation.getBindingInput() == null) {
                final BindingInput newBindingInput =
                    this.wsdlDefinition.addBindingInput(
                        binding,
                        bindingOperation,
                        bindingNode.getDefaultElementUse());
                final BindingInputNode newNode = new BindingInputNode(this.wsdlDefinition, newBindingInput);
                // The new node is appended as the last child and its parent is expanded so the
                // user can see it.
                this.getWSDLTreeModel().insertNodeInto(newNode, wsdlElementNode, wsdlElementNode.getChildCount());
                this.expandPath(new TreePath(wsdlElementNode.getPath()));
            }
        }
    }

    void addOutput() {
        final WSDLElementNode wsdlElementNode = TreeUtil.getNodeInPath(getSelectionPath(), WSDLElementNode.class);

        if (wsdlElementNode instanceof BindingOperationNode) {
            final Binding binding = wsdlElementNode.getWsdlElementInPath(Binding.class);
            final BindingNode bindingNode = wsdlElementNode.getWsdlElementNodeInPath(BindingNode.class);
            final BindingOperation bindingOperation = wsdlElementNode.getWsdlElementInPath(BindingOperation.class);

            // Mirrors addInput: an output is created only when none exists, and it takes the
            // binding's default element use.
            if (bindingOperation.getBindingOutput() == null) {
                final BindingOutput newBindingOutput =
                    this.wsdlDefinition.addBindingOutput(
                        binding,
                        bindingOperation,
                        bindingNode.getDefaultElementUse());
                final BindingOutputNode newNode = new BindingOutputNode(this.wsdlDefinition, newBindingOutput);
                this.getWSDLTreeModel().insertNodeInto(newNode, wsdlElementNode, wsdlElementNode.getChildCount());
                this.expandPath(new TreePath(wsdlElementNode.getPath()));
            }
        }
    }

    void addFault() {
        final WSDLElementNode wsdlElementNode = TreeUtil.getNodeInPath(getSelectionPath(), WSDLElementNode.class);

        if (wsdlElementNode instanceof BindingOperationNode) {
            final Binding binding = wsdlElementNode.getWsdlElementInPath(Binding.class);
            final BindingNode bindingNode = wsdlElementNode.getWsdlElementNodeInPath(BindingNode.class);
            final BindingOperation bindingOperation = wsdlElementNode.getWsdlElementInPath(BindingOperation.class);

            // Asks for the fault name. A name that already exists on the binding operation is
            // ignored, and so is a null result from addBindingFault, which leaves the tree
            // unchanged.
            final NewFaultDialog dialog = new NewFaultDialog(this, bindingOperation);
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeTo(dialog);
            dialog.setVisible(true);
            if (!dialog.isCanceled()) {

                final String faultName = dialog.getFaultName();
                if (bindingOperation.getBindingFault(faultName) == null) {
                    final BindingFault newBindingFault =
                        this.wsdlDefinition.addBindingFault(binding, bindingOperation, faultName, bindingNode
                            .getDefaultElementUse());

                    if (newBindingFault != null) {
                        final BindingFaultNode newNode = new BindingFaultNode(wsdlDefinition, newBindingFault);
                        this.getWSDLTreeModel().insertNodeInto(newNode, wsdlElementNode, wsdlElementNode.getChildCount());
                        this.expandPath(new TreePath(wsdlElementNode.getPath()));
                    }
                }
            }
        }
    }

    /**
     * Chooses the message from the kind of the selected node, input, output or fault. The chosen
     * helper opens a dialog and returns the new part, or null when the user cancels.
     */
    void addPart() {
        TRACER.debug("add Part");
        Part newPart = null;
        QName messageName = null;
        final WSDLElementNode wsdlElementNode = TreeUtil.getNodeInPath(getSelectionPath(), WSDLElementNode.class);
        final BindingNode bindingNode = wsdlElementNode.getWsdlElementNodeInPath(BindingNode.class);
        final Binding binding = wsdlElementNode.getWsdlElementInPath(Binding.class);
        final BindingOperation bindingOperation = wsdlElementNode.getWsdlElementInPath(BindingOperation.class);

        if (wsdlElementNode instanceof BindingInputNode) {

            newPart =
                addInputMessagePart(
                    this,
                    this.wsdlDefinition,
                    binding,
                    bindingOperation,
                    bindingNode.getDefaultElementUse());
            // The message QName is read after the part was added. Below it is passed to
            // fireMessagePartsAddedRemoved so the model can report the change for that message.
            messageName = bindingOperation.getOperation().getInput().getMessage().getQName();
        } else if (wsdlElementNode instanceof BindingOutputNode) {
            newPart =
                addOutputMessagePart(
                    this,
                    this.wsdlDefinition,
                    binding,
                    bindingOperation,
                    bindingNode.getDefaultElementUse());
            messageName = bindingOperation.getOperation().getOutput().getMessage().getQName();
        } else if (wsdlElementNode instanceof BindingFaultNode) {
            final BindingFaultNode bindingFaultNode = (BindingFaultNode) wsdlElementNode;
            final Fault fault = bindingFaultNode.getFault();
            // Here a fault message may hold at most one part. If its message already has parts,
            // only an information message is shown and newPart stays null. For example, a fault
            // message with 1 part gives the message and no new node.
            if ((fault != null)
                && fault.getMessage() != null
                && fault.getMessage().getParts() != null
                && fault.getMessage().getParts().size() != 0) {
                IBISMessage.getInstance().showInformation(
                    BasePanel.getLangString("WSDLTree.AddMessagePart.ErrorAddFaultPart"));

            } else {
                final String faultName = bindingFaultNode.getFault().getName();
                newPart =
                    addFaultMessagePart(
                        this,
                        this.wsdlDefinition,
                        binding,
                        bindingOperation,
                        faultName,
                        bindingNode.getDefaultElementUse());
                messageName = bindingFaultNode.getFault().getMessage().getQName();
            }
        }

        // newPart is null after a cancel or a refused fault part, and then neither the tree nor
        // the model listeners are touched.
        if (newPart != null) {
            final PartNode partNode = new PartNode(this.wsdlDefinition, newPart);
            getWSDLTreeModel().insertNodeInto(partNode, wsdlElementNode, wsdlElementNode.getChildCount());
            this.expandPath(new TreePath(wsdlElementNode.getPath()));

            getWSDLTreeModel().fireMessagePartsAddedRemoved(messageName);
        }
    }

    /**
     * @param parent the parent of dialog
     * @param wsdlDefinition the WSDL definition
     * @param binding the binding of part
     * @param bindingOperation the binding operation of part
     * @param defaultElementUse the default element use
     *
     * @return the new part;
     */
    private static Part addInputMessagePart(
            final Component parent,
            final WSDLDefinition wsdlDefinition,
            final Binding binding,
            final BindingOperation bindingOperation,
            final String defaultElementUse) {
        // Opens the input part dialog for the operation's binding input. The part name, XSD type
        // and the choice to put the part in the SOAP header are then handed to the definition.
        final NewMessagePartDialog dialog =
            NewMessagePartDialog.openInputPartDialog(
                parent,
                wsdlDefinition,
                binding,
                bindingOperation,
                bindingOperation.getBindingInput());
        if (!dialog.isCanceled()) {
            final String partName = dialog.getPartName();
            final XsdBit partType = dialog.getPartType();
            final boolean putInSOAPHeader = dialog.isHeaderPart();
            return wsdlDefinition.addBindingInputMessagePart(
                binding,
                bindingOperation,
                partName,
                partType,
                putInSOAPHeader,
                defaultElementUse);
        }
        return null;
    }

    private static Part addOutputMessagePart(
            final Component parent,
            final WSDLDefinition wsdlDefinition,
            final Binding binding,
            final BindingOperation bindingOperation,
            final String defaultElementUse) {
        // Same flow as addInputMessagePart but for the binding output.
        final NewMessagePartDialog dialog =
            NewMessagePartDialog.openOutputPartDialog(
                parent,
                wsdlDefinition,
                binding,
                bindingOperation,
                bindingOperation.getBindingOutput());
        if (!dialog.isCanceled()) {
            final String partName = dialog.getPartName();
            final XsdBit partType = dialog.getPartType();
            final boolean putInSOAPHeader = dialog.isHeaderPart();
            return wsdlDefinition.addBindingOutputMessagePart(
                binding,
                bindingOperation,
                partName,
                partType,
                putInSOAPHeader,
                defaultElementUse);
        }
        return null;
    }

    private static Part addFaultMessagePart(
            final Component parent,
            final WSDLDefinition wsdlDefinition,
            final Binding binding,
            final BindingOperation bindingOperation,
            final String faultName,
            final String defaultElementUse) {

        // Same flow for the named fault. No SOAP header choice is read here, so fault parts always
        // go through addBindingFaultMessagePart with only a name and a type.
        final NewMessagePartDialog dialog =
            NewMessagePartDialog.openFaultPartDialog(
                parent,
                wsdlDefinition,
                binding,
                bindingOperation,
                bindingOperation.getBindingFault(faultName));
        if (!dialog.isCanceled()) {
            final String partName = dialog.getPartName();
            final XsdBit partType = dialog.getPartType();
            return wsdlDefinition.addBindingFaultMessagePart(
                binding,
                bindingOperation,
                faultName,
                partName,
                partType,
                defaultElementUse);
        }
        return null;
    }

    /**
     * delete selected node of tree
     */
    void deleteNode() {
        TRACER.debug("delete node");
        // Returns early without a selection. A selection that holds no WSDLElementNode matches
        // none of the branches below, so nothing is removed.
        final TreePath selectionPath = getSelectionPath();
        if (selectionPath == null) {
            return;
        }

        final WSDLElementNode wsdlElementNode = TreeUtil.getNodeInPath(selectionPath, WSDLElementNode.class);
        // Nodes from an imported WSDL are never deleted. The Delete key bypasses the popup's
        // disabled action, so this check is what stops such deletes.
        if ((wsdlElementNode != null) && wsdlElementNode.isDefinedInImportedWSDL()) {
            return;
        }

        if ((wsdlElementNode instanceof BindingNode) || (wsdlElementNode instanceof PortTypeNode)) {
            // top-level nodes (port type or binding) are not deleted
        } else if (wsdlElementNode instanceof BindingOperationNode) {
            final BindingOperationNode bindingOperationNode = (BindingOperationNode) wsdlElementNode;
            final Binding binding = wsdlElementNode.getWsdlElementInPath(Binding.class);
            final BindingOperation bindingOperation = bindingOperationNode.getWsdlElement();
            this.wsdlDefinition.removeBindingOperation(binding, bindingOperation);
            getWSDLTreeModel().removeNodeFromParent(bindingOperationNode);
        } else if (wsdlElementNode instanceof BindingInputNode) {
            final BindingOperation bindingOperation = wsdlElementNode.getWsdlElementInPath(BindingOperation.class);
            this.wsdlDefinition.removeBindingOperationInput(bindingOperation);
            getWSDLTreeModel().removeNodeFromParent(wsdlElementNode);
        } else if (wsdlElementNode instanceof BindingOutputNode) {
            final BindingOperation bindingOperation = wsdlElementNode.getWsdlElementInPath(BindingOperation.class);
            this.wsdlDefinition.removeBindingOperationOutput(bindingOperation);
            getWSDLTreeModel().removeNodeFromParent(wsdlElementNode);
        } else if (wsdlElementNode instanceof BindingFaultNode) {
            final BindingFaultNode bindingFaultNode = (BindingFaultNode) wsdlElementNode;
            final BindingOperation bindingOperation = wsdlElementNode.getWsdlElementInPath(BindingOperation.class);
            this.wsdlDefinition.removeBindingOperationFault(bindingOperation, bindingFaultNode
                .getWsdlElement().getName());
            getWSDLTreeModel().removeNodeFromParent(wsdlElementNode);
        } else if (wsdlElementNode instanceof PartNode) {
            final int result =
                IBISMessage.getInstance().showQuestion(BasePanel.getLangString("WSDLTree.PartNode.Delete"));
            // Only a YES answer goes on to delete the part. Any other return value from the
            // question, also closing it, cancels.
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
            // delete message part
            final String partName = ((PartNode) wsdlElementNode).getWsdlElement().getName();
            QName messageName = null;
            // The parent node decides which message the part is removed from. messageName is set
            // only when that message exists, and listeners are notified only in that case.
            if (wsdlElementNode.getParent() instanceof BindingInputNode) {
                final BindingInputNode bindingInputNode = (BindingInputNode) wsdlElementNode.getParent();
                if (bindingInputNode.getInput().getMessage() != null)
                    messageName = bindingInputNode.getInput().getMessage().getQName();
                this.wsdlDefinition.removeBindingInputMessagePart(bindingInputNode.getWsdlElement(),
                    bindingInputNode.getInput(), partName);
            } else if (wsdlElementNode.getParent() instanceof BindingOutputNode) {
                final BindingOutputNode bindingOutputNode = (BindingOutputNode) wsdlElementNode.getParent();
                if (bindingOutputNode.getOutput().getMessage() != null)
                    messageName = bindingOutputNode.getOutput().getMessage().getQName();
                this.wsdlDefinition.removeBindingOutputMessagePart(bindingOutputNode.getWsdlElement(),
                    bindingOutputNode.getOutput(), partName);
            } else if (wsdlElementNode.getParent() instanceof BindingFaultNode) {
                final BindingFaultNode bindingFaultNode = (BindingFaultNode) wsdlElementNode.getParent();
                if (bindingFaultNode.getFault().getMessage() != null)
                    messageName = bindingFaultNode.getFault().getMessage().getQName();
                this.wsdlDefinition.removeFaultMessagePart(bindingFaultNode.getFault(),
                    partName);
            }

            getWSDLTreeModel().removeNodeFromParent(wsdlElementNode);
            if (messageName != null) {
                getWSDLTreeModel().fireMessagePartsAddedRemoved(messageName);
            }

        }
    }

    /**
     * open popup menu for passed tree node
     * @param node node for popup menu
     * @param x location
     * @param y location
     */
    void showPopupMenu(final Object node, final int x, final int y) {
        // Only WSDLElementNodes get a popup. The delete action and each add action are enabled or
        // disabled for the clicked node before the popup is shown, because the action instances
        // are shared.
        if (node instanceof WSDLElementNode) {
            final WSDLElementNode wsdlElementNode = (WSDLElementNode) node;

            final boolean definedInImportedWSDL = wsdlElementNode.isDefinedInImportedWSDL();
            this.deleteAction.setEnabled(!definedInImportedWSDL);

            if (node instanceof BindingNode) {
                this.addOperationAction.setEnabled(!definedInImportedWSDL);
                this.bindingPopup.show(this, x, y);
            } else if (wsdlElementNode instanceof BindingOperationNode) {
                final BindingOperation bindingOperation = wsdlElementNode.getWsdlElementInPath(BindingOperation.class);
                this.addInputAction.setEnabled(
                    (bindingOperation.getBindingInput() == null)
                        && !definedInImportedWSDL);
                this.addOutputAction.setEnabled(
                    (bindingOperation.getBindingOutput() == null)
                        && !definedInImportedWSDL);
                final BindingNode bindingNode = wsdlElementNode.getWsdlElementNodeInPath(BindingNode.class);
                // Faults can be added only under document-style bindings, and never to bindings
                // from an imported WSDL.
                this.addFaultAction.setEnabled(("document".equals(bindingNode.getBindingStyle()) && !definedInImportedWSDL));

                this.bindingOperationPopup.show(this, x, y);
            } else if (wsdlElementNode instanceof BindingInputNode) {
                this.addPartAction.setEnabled(!definedInImportedWSDL);

                this.bindingInputPopup.show(this, x, y);
            } else if (wsdlElementNode instanceof BindingOutputNode) {
                final BindingNode bindingNode = wsdlElementNode.getWsdlElementNodeInPath(BindingNode.class);
                // For RPC-style bindings the output node decides whether another SOAP body part is
                // allowed. Other styles allow parts freely unless the binding is imported.
                if ("rpc".equals(bindingNode.getBindingStyle())) {
                    // only one message part in RPC style for output
                    final BindingOutputNode bindingOutputNode = (BindingOutputNode) wsdlElementNode;
                    this.addPartAction.setEnabled(bindingOutputNode.isFurtherSOAPBodyPartAllowed() && !definedInImportedWSDL);
                } else {
                    this.addPartAction.setEnabled(!definedInImportedWSDL);
                }

                this.bindingOutputPopup.show(this, x, y);
            } else if (wsdlElementNode instanceof BindingFaultNode) {
                final BindingFaultNode bindingFaultNode = (BindingFaultNode) wsdlElementNode;

                final Fault fault = bindingFaultNode.getFault();
                // A fault accepts a part only while its message is missing, has no part list or
                // has an empty one, the same rule addPart enforces.
                final boolean allowAddPart =
                    (fault.getMessage() == null)
                        || (fault.getMessage().getParts() == null)
                        || fault.getMessage().getParts().isEmpty();

                this.addPartAction.setEnabled(allowAddPart && !definedInImportedWSDL);
                this.bindingFaultPopup.show(this, x, y);
            } else if (wsdlElementNode instanceof PartNode) {
                this.partPopup.show(this, x, y);
            }
        }
    }

    public WSDLTreeModel getWSDLTreeModel() {
        return (WSDLTreeModel) getModel();
    }

    public void copy() {
        TransferHandler.getCopyAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    public void cut() {
        TransferHandler.getCutAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    public Component getComponent() {
        return this;
    }

    /**
     * "text/plain" gives the definition serialized to an XML string, and any other mime type gives
     * the Document itself. Without a definition the backup document is used instead, or null when
     * there is none.
     */
    public Object getData(String mimeType) {
        Object result = null;
        if (this.wsdlDefinition != null) {
            if (mimeType.equals("text/plain")) {
                result = this.wsdlDefinition.asXML();
            } else {
                result = this.wsdlDefinition.getWSDLDocument();
            }
        } else {
            if (mimeType.equals("text/plain")) {
                result = (this.wsdlDocumentBak != null) ? this.wsdlDocumentBak.asXML() : null;
            } else {
                result = this.wsdlDocumentBak;
            }
        }
        return result;
    }

    public Object getInitData(String mimeType) {
        try {
            // Ignores mimeType and always builds a new empty wsdl:definitions document. It returns
            // null only if parsing that fixed text fails.
            return XmlUtil.getDocument(new StringReader("<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'/>"));
        } catch (VelnonexException e) {
            return null;
        }
    }

    public String getPreferredMimeType() {
        return "application/wsdl+xml";
    }

    public boolean isViewable(MimeTypes mimeTypes) {
        return mimeTypes.containsMimeType("application/wsdl+xml");
    }

    public Object next() {
        TreePath path = null;
        // Moves to the next hit only if one exists and returns its path. For example, with 3 hits
        // and markedIndex 2 it returns null and leaves the index unchanged.
        if ((this.foundNodes != null) && (this.markedIndex + 1 < this.foundNodes.size())) {
            path = this.foundNodes.get(++this.markedIndex);
            selectAndScrollTo(path);
        }
        return path;
    }

    public void paste() {
        TransferHandler.getPasteAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    public Object previous() {
        TreePath path = null;
        // Moves back one hit, stopping at index 0, where it returns null.
        if ((this.foundNodes != null) && (this.markedIndex - 1 >= 0)) {
            path = this.foundNodes.get(--this.markedIndex);
            selectAndScrollTo(path);
        }
        return path;
    }

    /**
     * select and scroll to treepath
     * @param path tree path to scroll to and select
     */
    protected void selectAndScrollTo(TreePath path) {
        if (path != null) {
            setSelectionPath(path);
            scrollPathToVisible(path);
        }
    }

    public void removeData() {
        clear();
    }

    @SuppressWarnings("unchecked")
	public Object search(Object value, String mimeType) {
        // The index is reset before the blank-value check, so a blank search keeps the old
        // foundNodes but points back at the first hit.
        this.markedIndex = 0;
        WSDLTreeModel model = (WSDLTreeModel) getModel();
        if (model != null) {
            if (value.toString().trim().length() == 0) {
                return null;
            }
            // "text/plain" searches node text case-insensitively, and any other mime type treats
            // the value as an XPath expression.
            if (mimeType.equals("text/plain")) {
                this.foundNodes = model.searchTextCaseInsensitive(value.toString());
            } else {
                this.foundNodes = model.searchXPath(value.toString());
            }
            // Every hit is expanded so it is visible. The first hit is then selected and scrolled
            // to, and finally all hits are selected together as marks. The discontiguous selection
            // mode stays in force after the search.
            for (TreePath path : this.foundNodes) {
                expandPath(path);
            }
            if (!this.foundNodes.isEmpty()) {
                selectAndScrollTo( new TreePath(this.foundNodes.get(0).getPath()));
            }
            // mark nodes
            getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            this.setSelectionPaths(this.foundNodes.toArray(new TreePath[0]));
        }
        return this.foundNodes;
    }

    public int[] getSearchCount() {
        // Returns {current position counted from 1, total hits}. For example, markedIndex 0 with 4
        // hits gives {1, 4}, and no hits give {0, 0}.
        final int[] countStatus = { 0, 0 };
        int index = this.markedIndex;
        index++;
        countStatus[0] = (this.foundNodes.isEmpty()) ? 0 : index;
        countStatus[1] = this.foundNodes.size();
        return countStatus;
    }

    public boolean isSearchCountAvailable() {
        return true;
    }

    public Object searchFrom(Object from, Object value, String mimeType) {
        // Searching from a given position is not supported and always returns null.
        return null;
    }

    /**
     * Set Model for WSDL Tree
     *
     * @param wsdlDefinition
     *            the WSDL Model
     */
    public void setWSDLDefinition(WSDLDefinition wsdlDefinition) {
        setData(wsdlDefinition, "application/wsdl+xml");
    }

    public void setData(Object data, String mimeType) {
        // The backup is set from the incoming data before anything else, so it survives a failed
        // parse. It is dropped at the end if a definition was built.
        this.wsdlDocumentBak = (data instanceof Document) ? (Document)data : null;
        // Only "application/wsdl+xml" is handled. Any other mime type, or data that is neither a
        // WSDLDefinition nor a Document, leaves no definition loaded and shows an empty rebuild.
        if (mimeType.equals("application/wsdl+xml")) {
            // A ready-made definition is taken over as it is, and its own locators are copied into
            // this tree's fields.
            if (data instanceof WSDLDefinition) {
                this.wsdlDefinition = (WSDLDefinition) data;
                setWSDLLocator(this.wsdlDefinition.getWSDLLocator());
                setExternalXsdLocator(this.wsdlDefinition.getXsdLocator().getExternalXsdLocator());
            } else if (data instanceof Document) {
                try {
                	// An existing definition object is refilled rather than replaced. Locators and
                	// the base URI are set before setDocument so that the parse sees them.
                	if (this.wsdlDefinition == null) {
                        this.wsdlDefinition = new WSDLDefinitionImpl();
                	}
                    this.wsdlDefinition.setWSDLLocator(this.wsdlLocator);
                    this.wsdlDefinition.getXsdLocator().setExternalXsdLocator(this.externalXsdLocator);
                    if (this.locationURI != null) {
                    	this.wsdlDefinition.getDefinition().setDocumentBaseURI(this.locationURI.toString());
                    }
                    this.wsdlDefinition.setDocument((Document)data);
                } catch (final WSDLException e) {
                    IBISMessage.getInstance().showWarning(this, BasePanel.getLangString("WSDLTree.Error.WSDLParsingErrors",
                            e.getMessage()));
                    TRACER.warn("error creating WSDLDefinition", e);
                    this.wsdlDefinition = null;
                }
            } else {
                this.wsdlDefinition = null;
            }
        } else {
            this.wsdlDefinition = null;
        }
        if (this.wsdlDefinition != null) {
            this.wsdlDocumentBak = null;
        }
        // Rebuilds the tree in every case, including an empty rebuild when no definition is
        // loaded.
        rebuildTree();
    }

    /**
     * set the baseURI of the wsdl document
     * @param locationURI the base URI
     */
    public void setLocationURI(final URI locationURI) {
        // Takes effect only on the next setData call with a Document.
        this.locationURI = locationURI;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#setUndoSupport(javax.swing.undo.UndoableEditSupport)
     */
    public void setUndoSupport(UndoableEditSupport undoableEditSupport) {
        // do nothing
    }

    public void addWSDLChangeListener(final WSDLChangeListener wsdlChangeListener) {
        // Listeners are kept by the model, which is where node changes are made and reported.
        getWSDLTreeModel().addWSDLChangeListener(wsdlChangeListener);
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#setHeader(javax.swing.JScrollPane)
     */
    public void setHeader(JScrollPane scrollpane) { // do nothing

    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild#getToolBarComponents()
     */
    public JButton[] getToolBarComponents() {
        // Returns null rather than an empty array when there are no toolbar buttons.
        return null;
    }

    /**
     * forwards cut, copy and paste menu commands to the current permanent focus owner
     */
    private static class TransferActionListener implements ActionListener, PropertyChangeListener {

        /**
         * Permanent focus owner as reported by the focus manager. It is null whenever focus moves
         * to something that is not a JComponent.
         */
        private JComponent focusOwner = null;

        /**
         * Registration happens in the constructor, so every listener created is attached to the
         * global focus manager until removePermanentFocusOwnerListener is called.
         */
        public TransferActionListener() {
            super();
            addPermanentFocusOwnerListener();
        }

        /**
         * register as property change listener
         */
        private void addPermanentFocusOwnerListener() {
            final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            manager.addPropertyChangeListener("permanentFocusOwner", this);
        }

        /**
         * unregister from property change listener
         */
        public void removePermanentFocusOwnerListener() {
            final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            manager.removePropertyChangeListener("permanentFocusOwner", this);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        public void propertyChange(final PropertyChangeEvent e) {
            final Object o = e.getNewValue();
            if (o instanceof JComponent) {
                focusOwner = (JComponent) o;
            } else {
                focusOwner = null;
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(final ActionEvent e) {
            // Looks up the action under the menu item's command name in the focused component's
            // action map and runs it with that component as source, so the TransferHandler action
            // acts on the component that has focus. If no component has focus or the name is not
            // mapped, nothing happens.
            if (focusOwner == null) {
                return;
            }
            final String action = e.getActionCommand();
            final Action a = focusOwner.getActionMap().get(action);
            if (a != null) {
                a.actionPerformed(new ActionEvent(focusOwner, ActionEvent.ACTION_PERFORMED, null));
            }
        }
    }

    /**
     * Renders XSD nodes with the XSD renderer and greys those that are not WSDL nodes. All other
     * nodes use the base renderer. WSDL nodes with validation errors get an HTML tooltip listing
     * the errors and a red dotted underline.
     */
    private static class WSDLTreeCellRenderer extends BaseTreeCellRenderer {

        private static final long serialVersionUID = 1L;

        /** renderer for XsdTreeNode */
        private final XsdTreeCellRenderer xsdTreeCellRenderer = new WSDLXsdTreeCellRenderer();

        /**
         * A 1-pixel stroke with butt caps and dash length 1, which draws a dotted line.
         */
        private final Stroke underlineStroke = new BasicStroke(1,
                /*
                 * end cap no cap
                 */BasicStroke.CAP_BUTT,
                /* line join */BasicStroke.JOIN_MITER, 1,
                /* dash */new float[] { 1 }, 1);

        private boolean containsError = false;

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object,
         *      boolean, boolean, boolean, int, boolean)
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            JLabel c;
            // The same renderer instance paints every cell, so the error flag and the tooltip are
            // reset on each call, and an earlier cell's errors cannot carry over.
            this.containsError = false;
            if (value instanceof XsdTreeNode) {
                c = (JLabel) this.xsdTreeCellRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
                        row, hasFocus);
                if (!(value instanceof WSDLElementNode)) {
                    c.setForeground(Color.GRAY);
                }
            } else {
                c = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
                        hasFocus);
            }
            c.setToolTipText(null);
            if (value instanceof WSDLElementNode) {
                final WSDLElementNode node = (WSDLElementNode) value;
                if (!node.getValidationErrors().isEmpty()) {
                    this.containsError = true;
                    // Builds HTML with one list item per validation error, for example
                    // "<html>Errors: <li>a</li><li>b</li></html>", where "Errors" stands for the
                    // localized label.
                    final StringBuilder toolTipText = new StringBuilder("<html>"
                            + BasePanel.getLangString("WSDLTree.Errors") + ": ");

                    for (String errorText : node.getValidationErrors()) {
                        toolTipText.append("<li>").append(errorText).append("</li>");
                    }

                    toolTipText.append("</html>");

                    c.setToolTipText(toolTipText.toString());
                }

                // A node's default icon overrides the icon chosen by the delegate renderer.
                if (node.getDefaultIcon() != null) {
                    c.setIcon(node.getDefaultIcon());
                }
            }

            // The XSD renderer returns its own label, so this renderer's paintComponent never
            // draws for XSD nodes. The error flag is passed to that label instead, and its UI
            // draws the underline.
            if (c instanceof MultiColorLabelWithStroke) {
                ((MultiColorLabelWithStroke) c).setShowStroke(this.containsError);
            }

            return c;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws the underline under the text, 2 pixels above the bottom edge. It starts after
            // the icon and gap, or at 0 without an icon. For example, a 16-pixel icon, a 4-pixel
            // gap, a 60-pixel-wide text and a height of 20 give a line from (20,18) to (80,18).
            // The old stroke is put back before the normal painting.
            if (this.containsError) {
                final Graphics2D g2 = (Graphics2D) g;
                final Stroke oldStroke = g2.getStroke();
                g2.setStroke(this.underlineStroke);

                final FontMetrics fm = getFontMetrics(getFont());
                final int x = (getIcon() == null) ? 0 : getIcon().getIconWidth() + getIconTextGap();
                final int y = getHeight() - 2;
                g.setColor(Color.red);
                g.drawLine(x, y, x + fm.stringWidth(getText()), y);

                g2.setStroke(oldStroke);
            }

            super.paintComponent(g);
        }

    }

    private static class WSDLXsdTreeCellRenderer extends XsdTreeCellRenderer {

        private static final long serialVersionUID = 1L;

        public WSDLXsdTreeCellRenderer() {
            // Replaces the inherited label with one that can draw the error underline, which
            // getTreeCellRendererComponent switches on and off per cell.
            this._renderer = new MultiColorLabelWithStroke();
        }
    }

    private static class MultiColorLabelWithStroke extends MultiColorLabel {

        private static final long serialVersionUID = 1L;

        /**
         * Read by MultiColorLabelWithStrokeUI on each paint. The outer renderer sets it before
         * each cell is painted.
         */
        private boolean showStroke = false;

        public MultiColorLabelWithStroke() {
            super();
            // Installs the UI that draws the underline. The UI's cast to MultiColorLabelWithStroke
            // depends on this pairing.
            setUI(new MultiColorLabelWithStrokeUI());
        }

        public void setShowStroke(final boolean showStroke) {
            this.showStroke = showStroke;
        }

        public boolean isShowStroke() {
            return this.showStroke;
        }
    }

    private static class MultiColorLabelWithStrokeUI extends MultiColorLabelUI {
        private final Stroke underlineStroke = new BasicStroke(1,
                /*
                 * end cap no cap
                 */BasicStroke.CAP_BUTT,
                /* line join */BasicStroke.JOIN_MITER, 1,
                /* dash */new float[] { 1 }, 1);

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.plaf.basic.BasicLabelUI#paintEnabledText(javax.swing.JLabel, java.awt.Graphics, java.lang.String,
         *      int, int)
         */
        @Override
        protected void paintEnabledText(JLabel l, Graphics g, String s, int tX, int tY) {
            // The text is painted first and the dotted red line after it, using the same geometry
            // as WSDLTreeCellRenderer.paintComponent. The original stroke is restored afterwards.
            super.paintEnabledText(l, g, s, tX, tY);
            if (((MultiColorLabelWithStroke) l).isShowStroke()) {
                final Graphics2D g2 = (Graphics2D) g;
                final Stroke oldStroke = g2.getStroke();
                g2.setStroke(this.underlineStroke);

                final FontMetrics fm = l.getFontMetrics(l.getFont());
                final int x = (l.getIcon() == null) ? 0 : l.getIcon().getIconWidth() + l.getIconTextGap();
                final int y = l.getHeight() - 2;
                g.setColor(Color.red);
                g.drawLine(x, y, x + fm.stringWidth(l.getText()), y);

                g2.setStroke(oldStroke);
            }
        }

    }

    /**
     * Non-modal dialog that shows a document in an XmlPanel and is disposed when closed.
     */
    public static class XMLEditorDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private final XmlPanel xmlPanel;

        /**
         * @param owner the owner frame
         */
        public XMLEditorDialog(Frame owner) {
            super(owner, "", false);
            this.xmlPanel = new XmlPanel("XML Editor");
            init();
        }

        /**
         * @param owner the owner dialog
         */
        public XMLEditorDialog(Dialog owner) {
            super(owner, "", false);
            this.xmlPanel = new XmlPanel("XML Editor");
            init();
        }

        private void init() {
            setLayout(new BorderLayout());
            add(this.xmlPanel, BorderLayout.CENTER);

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }

        /**
         * The owner is the parent itself when that is a Dialog or a Frame, and otherwise the
         * nearest Frame ancestor. The dialog is placed relative to the parent, and then the fixed
         * 750x550 size replaces the packed size. The returned instance lets the caller run a
         * search on it.
         */
        public static XMLEditorDialog openDialog(final Component parent, final Document document) {
            XMLEditorDialog instance = null;
            if (parent instanceof Dialog) {
                instance = new XMLEditorDialog((Dialog) parent);
            } else if (parent instanceof Frame) {
                instance = new XMLEditorDialog((Frame) parent);
            } else {
                // pick parent frame
                instance =
                    new XMLEditorDialog((Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent));
            }
            instance.getXmlPanel().setDocument(document);
            instance.pack();
            instance.pack();
            instance.setLocationRelativeTo(parent);
            instance.setSize(750, 550);
            instance.setVisible(true);
            return instance;
        }

        public XmlPanel getXmlPanel() {
            return this.xmlPanel;
        }

        public void searchXPath(final String text) {
            // The text is passed with mime type "text/xml", so the panel treats it as an XPath
            // query rather than plain text.
            this.xmlPanel.search(text, "text/xml");
        }

    }
}
