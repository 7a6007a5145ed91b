/*
 * Builds an XSD schema editor out of a main element tree and a types tree that share one model,
 * plus a docked tool window with an Edit tab and a Source tab. The Edit tab holds form panels for
 * the selected node and its type, and the Source tab shows each one's XML definition in an
 * editable tree. Selecting in the main tree drives the types tree selection, the forms and the
 * source view, and selecting in the types tree drives the type form. Edits made in a source tree
 * reload the matching XSD tree model, and the shared _sourceListen flag stops those reloads and
 * the source refreshes from setting each other off. After each selection change the schema is
 * checked against the schema-for-schemas, which shows or hides an error banner.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManagerAuto;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.quickfind.TreeQuickFindAction;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TreeUtil;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.Validator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEditSupport;

import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;

/**
 * Data, search, clipboard and undo calls from the XmlPanelChild interface go straight to the main
 * XsdTree, and destruct releases the child trees and panels.
 */
public class XsdEditor extends ISToolWindowManagerAuto implements Destructible, XmlPanelChild {

  private static final long serialVersionUID = 1L;
 private static IBISTracer Tracer = IBISTracer.getTracer(XsdEditor.class);

  private XsdTree _tree;
  private XsdTypesTree _typesTree;

  /**
   * When true, setEditable keeps the types pane at half the split even in read-only mode instead
   * of collapsing it.
   */
  private boolean _alwaysShowTypes = false;
  /**
   * When true, isViewable also accepts WSDL content besides whatever the main tree accepts.
   */
  private boolean _couldShowWsdl = false;

  private ToolWindow _editAttributesWindow;
  
  private JPanel _elementAttributesPanel;
  private JPanel _typeAttributesPanel;
  /**
   * The form panel currently added to the element panel, kept so the next selection can remove it
   * before adding its own.
   */
  private JPanel _previousElementsEditPage;
  /**
   * The form panel last built for a type, kept so the next types selection can remove it from the
   * type panel.
   */
  private JPanel _previousTypesEditPage;
  private JPanel _metaErrorsAndTrees;

  private GradientDescriptionPanel _errorLabel;
  private JLabel _metaDataLabel;
  private RolloverButton _metaDataButton;

  private XsdDynamicDialog _elementAttributesDialog;
  private XsdDynamicDialog _typeAttributesDialog;
  private GradientDescriptionPanel  _elementAttributesDescription;
  private GradientDescriptionPanel  _typeAttributesDescription;
  private GradientDescriptionPanel  _mainDescription;

  private IBISJTabbedPane _tabbedEditPanes;
  private JPanel _types;
  private GradientDescriptionPanel _typesDescriptionPanel;

  private JSplitPane _nodeTypesSplitPane;
  
  /**
   * Shows the XML definition of the bit selected in the main tree; edits here reload the main tree
   * model.
   */
  private XmlTree _sourceNodesTree;
  private XmlTree _sourceTypesTree;
  /**
   * Cleared while a source tree is being reloaded or a reload runs in response to it, so model
   * events raised by that work are not handled as new user edits.
   */
  private boolean _sourceListen;

  /**
   * Reports a zero preferred size, so the surrounding layout sizes this panel from the space it
   * gives rather than from its content.
   */
  @Override
  public Dimension getPreferredSize() {
    return new Dimension(0, 0);
  }

  public void setAlwaysShowTypes(final boolean verbose) {
    this._alwaysShowTypes = verbose;
  }

  public void setViewWsdl(final boolean value) {
    this._couldShowWsdl = value;
  }

  public boolean isAlwaysShowTypes() {
    return _alwaysShowTypes;
  }

  /**
   * The listeners added here read _tree and _typesTree, which are created further down; they only
   * fire after construction, once those fields are set.
   */
  public XsdEditor() {
    super();
    this._tabbedEditPanes = IBISComponentFactory.createTabbedPane().withName("Editors");
    this._sourceNodesTree = new XmlTree("sourceNodes", null);
    this._sourceTypesTree = new XmlTree("sourceTypes", null);
    this._sourceListen = true;

    this._elementAttributesDescription = new GradientDescriptionPanel(BasePanel.getLangString("XsdEditorElementsDialogDescription"));
    this._elementAttributesPanel = new JPanel(new BorderLayout());
    this._elementAttributesPanel.add(this._elementAttributesDescription, BorderLayout.NORTH);

    this._typeAttributesDescription = new GradientDescriptionPanel(BasePanel.getLangString("XsdEditorTypesDialogDescription"));
    this._typeAttributesPanel = new JPanel(new BorderLayout());
    this._typeAttributesPanel.add(this._typeAttributesDescription, BorderLayout.NORTH);

    JPanel sourceNodesPanel = new JPanel(new BorderLayout());
    sourceNodesPanel.add(new GradientDescriptionPanel(BasePanel.getLangString("XsdEditorElementsSourceDescription")), BorderLayout.NORTH);
    sourceNodesPanel.add(this._sourceNodesTree, BorderLayout.CENTER);

    JPanel sourceTypesPanel = new JPanel(new BorderLayout());
    sourceTypesPanel.add(new GradientDescriptionPanel(BasePanel.getLangString("XsdEditorTypesSourceDescription")), BorderLayout.NORTH);
    sourceTypesPanel.add(this._sourceTypesTree, BorderLayout.CENTER);

    JSplitPane sourceSplitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(sourceNodesPanel, sourceTypesPanel).withName("Source");
    sourceSplitPane.setResizeWeight(.5);

    // Both source trees stay hidden until a non-external node or type is selected.
    this._sourceTypesTree.setVisible(false);
    this._sourceNodesTree.setVisible(false);

    this._sourceNodesTree.setRootVisible(true);
    this._sourceNodesTree.setEditable(true);
    // Any change in the source nodes tree reloads the main tree model and puts back its saved
    // expansion and selection state, with the flag cleared so the reload cannot set off another
    // round.
    this._sourceNodesTree.getTreeModel().addTreeModelListener(new TreeModelListener() {
      private void change() {
        if (_sourceListen) {
          try {
            XsdEditor.this._sourceListen = false;
            TreeState state = TreeUIUtil.saveTreeState(_tree);
            _tree.getXsdTreeModel().reload();

            TreeUIUtil.restoreTreeState(_tree, state);

            XsdEditor.this._sourceListen = true;
          }
          catch (Throwable t) {
            Tracer.log(t);
          }
        }
      }

      @Override
      public void treeNodesChanged(final TreeModelEvent e) {
        change();
      }

      @Override
      public void treeNodesInserted(final TreeModelEvent e) {
        change();
      }

      @Override
      public void treeNodesRemoved(final TreeModelEvent e) {
        change();
      }

      @Override
      public void treeStructureChanged(final TreeModelEvent e) {
        change();
      }
    });
    // Gives the source model the XSD schema-for-schemas as its schema, the same one
    // validateWithSchema checks against.
    this._sourceNodesTree.getTreeModel().setSchema(XsdHelper.getSchemaSchema());

    this._sourceTypesTree.setRootVisible(true);
    this._sourceTypesTree.setEditable(true);
    // Same pattern as the node source listener, but a change here reloads the types tree model.
    this._sourceTypesTree.getTreeModel().addTreeModelListener(new TreeModelListener() {
      private void change() {
        if (_sourceListen) {
          try {
            _sourceListen = false;
            TreeState state = TreeUIUtil.saveTreeState(_typesTree);
            _typesTree.getXsdTreeModel().reload();

            TreeUIUtil.restoreTreeState(_typesTree, state);
            _sourceListen = true;
          }
          catch (Throwable t) {
            Tracer.log(t);
          }
        }
      }

      @Override
      public void treeNodesChanged(final TreeModelEvent e) {
        change();
      }

      @Override
      public void treeNodesInserted(final TreeModelEvent e) {
        change();
      }

      @Override
      public void treeNodesRemoved(final TreeModelEvent e) {
        change();
      }

      @Override
      public void treeStructureChanged(final TreeModelEvent e) {
        change();
      }
    });
    this._sourceTypesTree.getTreeModel().setSchema(XsdHelper.getSchemaSchema());

    JSplitPane nodeAndTypeEdit = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(this._elementAttributesPanel, this._typeAttributesPanel).withName("NodeAndType");
    nodeAndTypeEdit.setResizeWeight(.5);

    this._tabbedEditPanes.addTab(BasePanel.getLangString("XsdEditorEdit"), nodeAndTypeEdit);
    this._tabbedEditPanes.addTab(BasePanel.getLangString("XsdEditorSource"), sourceSplitPane);

    // Source trees only update while they are showing, so switching to the Source tab pulls in the
    // current selections. Switching back to Edit rebuilds both forms through mainTreeChange and
    // typesTreeChange.
    this._tabbedEditPanes.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(final ChangeEvent e) {
        if (_tabbedEditPanes.getSelectedComponent() == sourceSplitPane) {
          XsdTreeNode treeNode = _tree.getSelectedNode();
          if ((treeNode != null) && (treeNode.getXsdBit() != null)) {
            sourceNodesTreeChange(treeNode.getXsdBit());
          }

          XsdTreeNode typesTreeNode = _typesTree.getSelectedNode();
          if ((typesTreeNode != null) && (typesTreeNode.getXsdBit() != null)) {
            sourceTypesTreeChange(typesTreeNode.getXsdBit());
          }
        }
        else {
          mainTreeChange();
          typesTreeChange();
        }
      }
    });

    this._tree = new XsdTree();
    TreeQuickFindAction treeQuickFindAction = new TreeQuickFindAction();
    treeQuickFindAction.registerKeyBoardEvents(_tree);
    this._tree.setBorder(BorderFactory.createEmptyBorder());
    // The types tree is built from the main tree, and setData later gives it the main tree's
    // model.
    this._typesTree = new XsdTypesTree(_tree);

    TreeQuickFindAction typesTreeQuickFindAction = new TreeQuickFindAction();
    typesTreeQuickFindAction.registerKeyBoardEvents(_typesTree);

    // construct edit panes
    this._elementAttributesDialog = new XsdDynamicDialog(_tree, _typesTree);
    this._typeAttributesDialog = new XsdDynamicDialog(_tree, _typesTree);

    // Every selection change in either tree rebuilds its forms and source view and then
    // revalidates the schema.
    this._tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(final TreeSelectionEvent e) {
        mainTreeChange();
      }
    });
    // type tree selection listener
    this._typesTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(final TreeSelectionEvent e) {
        typesTreeChange();
      }
    });

    this._types = new JPanel(new BorderLayout());
    this._typesDescriptionPanel = new GradientDescriptionPanel(BasePanel.getLangString("XsdEditorTypesPanelDescription"));
    this._types.add(this._typesDescriptionPanel, BorderLayout.NORTH);
    this._types.add(ScrollPaneFactory.createStrippedScrollPane(this._typesTree), BorderLayout.CENTER);
    this._types.add(ScrollPaneFactory.createStrippedScrollPane(this._typesTree), BorderLayout.CENTER);

    // The tab pane goes into a tool window docked on the right; setEditable activates or disables
    // this window.
    this._editAttributesWindow = addToolWindow("XsdEditorEdit", null, this._tabbedEditPanes, ToolWindowAnchor.RIGHT, 300);
    this._editAttributesWindow.setAggregateMode(true);

    JPanel mainContent = new JPanel(new BorderLayout());
    mainContent.add(ScrollPaneFactory.createStrippedScrollPane(_tree), BorderLayout.CENTER);
    this._mainDescription = new GradientDescriptionPanel(BasePanel.getLangString("XsdEditorElementsPanelDescription"));
    mainContent.add(this._mainDescription, BorderLayout.NORTH);

    this._nodeTypesSplitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(mainContent, this._types).withName("NodeTypes");
    this._nodeTypesSplitPane.setResizeWeight(.5);

    this._metaErrorsAndTrees = new JPanel(new BorderLayout());
    this._metaDataLabel = new JLabel();
    // Opens the schema metadata dialog at the label's screen position. If the user confirms, it
    // saves, reloads the tree through refresh, and updates the namespace label.
    this._metaDataButton = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT)) {
      @Override
      public void actionPerformed(final ActionEvent e) {
        if (_tree.getXsdTreeModel() != null) {
          XsdSchemaMetaDialog dialog = new XsdSchemaMetaDialog(XsdEditor.this, _tree.getXsdTreeModel().getSchema());
          dialog.pack();
          dialog.pack(); // both are needed, don't know why
          Point p = _metaDataLabel.getLocation();
          // The label location is taken relative to its parent, so it is converted to screen
          // coordinates before placing the dialog.
          SwingUtilities.convertPointToScreen(p, _metaErrorsAndTrees);
          dialog.setLocation(p);
          dialog.setVisible(true);
          if (!dialog.isCanceled()) {
            dialog.save();
            // refresh round-trips the document through getData and setData, so the trees pick up
            // the saved metadata.
            refresh();
            setSchemaMetaString();
          }
        }
      }
    }, "Metadata");
    this._metaDataButton.setToolTipText(BasePanel.getLangString("XsdEditorEditSchemaTitle"));
    this._metaDataLabel.setFont(this._metaDataLabel.getFont().deriveFont(8));
    this._metaDataButton.setBorder(null);
    JToolBar metaDataPanel = new JToolBar();
    metaDataPanel.setFloatable(false);
    metaDataPanel.add(this._metaDataLabel);
    metaDataPanel.addSeparator();
    metaDataPanel.add(this._metaDataButton);

    RolloverButton resetButton = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_REFRESH)) {
      @Override
      public void actionPerformed(final ActionEvent e) {
        refresh();
      }
    }, "Refresh");
    resetButton.setToolTipText(BasePanel.getLangString("XsdEditorRefreshView"));
    resetButton.setBorder(null);
    metaDataPanel.add(resetButton);

    this._metaErrorsAndTrees.add(this._nodeTypesSplitPane, BorderLayout.CENTER);
    this._metaErrorsAndTrees.add(metaDataPanel, BorderLayout.NORTH);

    // Red banner below the trees, hidden until validateWithSchema finds the schema invalid.
    this._errorLabel = new GradientDescriptionPanel(BasePanel.getLangString("XsdEditorSchemaContainsErrors"), 5, false);
    this._errorLabel.setStyle(12.0F, Color.red);
    this._errorLabel.setVisible(false);
    this._metaErrorsAndTrees.add(this._errorLabel, BorderLayout.SOUTH);

    setContent("XsdEditorElements", this._metaErrorsAndTrees);

    // Called last because it touches the tool window, the metadata button, the description panel
    // and the split pane, all created above.
    setEditable(true);
  }

  /**
   * Rebuilds the view by serialising the current document and loading it again, then puts back
   * expansion and selection. These are saved as row indexes, not as nodes, so they only land on
   * the same nodes when the rows keep their positions.
   */
  public void refresh() {
    // Save GUI stuff
    int[] selectedTreeRows = this._tree.getSelectionRows();
    int[] selectedTypesTreeRows = this._typesTree.getSelectionRows();
    Integer[] treeRows = TreeUtil.saveExpandedRows(this._tree);
    Integer[] typesTreeRows = TreeUtil.saveExpandedRows(this._typesTree);

    if (this._tree.getModel() != null) {
      // Refresh model
      setData(getData("application/x-xsd+xml"), "application/x-xsd+xml");
    }

    // Restore GUI
    TreeUtil.expandRows(this._tree, treeRows);
    TreeUtil.expandRows(this._typesTree, typesTreeRows);
    this._tree.setSelectionRows(selectedTreeRows);
    this._typesTree.setSelectionRows(selectedTypesTreeRows);
  }

  /**
   * Example: prefix "tns" and namespace "urn:a" give the label "targetNamespace: tns:urn:a". With
   * no model the label is blank, and a null schema or an empty namespace URI shows the
   * no-target-namespace text.
   */
  private void setSchemaMetaString() {
    String text = "";
    XsdTreeModel xsdTreeModel = getXsdTree().getXsdTreeModel();
    if (xsdTreeModel != null) {
      XsdDocument schema = xsdTreeModel.getSchema();
      if ((schema != null) && (schema.getTargetNamespaceURI().length() > 0)) {
        text = "<html><span style=white-space:nowrap><b>targetNamespace:</b> " + schema.getTargetNamespacePrefix() + ":" + schema.getTargetNamespaceURI() + "</span></html>";
      }
      else {
        text = "<html><span style=white-space:nowrap><b>targetNamespace</b> " + BasePanel.getLangString("XsdEditorNoTargetNS");
      }
    }
    this._metaDataLabel.setText(text);
  }

  /**
   * A missing model counts as valid and hides the banner. Validation messages are collected in a
   * buffer and only logged at debug level. VelnonexException is rethrown unchecked.
   */
  private void validateWithSchema() {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try {
      XsdTreeModel treeModel = getXsdTree().getXsdTreeModel();
      boolean valid = treeModel == null || Validator.validate(treeModel.getSchema().getXmlDefinition(), byteArrayOutputStream, XsdHelper.getSchemaSchema());
      if (!valid) {
        this._errorLabel.setVisible(true);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("validateWithSchema() schemaErrors: " + byteArrayOutputStream.toString());
        }
      }
      else {
        this._errorLabel.setVisible(false);
      }
    }
    catch (VelnonexException e) {
      throw new RuntimeException(e);
    }
  }

  private void typesTreeChange() {
    Tracer.info("typesTreeChange()");
    TreePath treePath = this._typesTree.getSelectionPath();
    if (treePath != null) {
      try {
        // The node's own form is built first through editNode, before the bit is swapped for its
        // type.
        XsdTreeNode treeNode = (XsdTreeNode) treePath.getLastPathComponent();
        if (treeNode != null) {
          XsdBit xsdBit = treeNode.getXsdBit();
          editNode(treeNode);
          // For an element or attribute, the main selection is cleared and the bit becomes its
          // type. A referenced type is resolved to its top-level declaration and dropped if it
          // belongs to a different schema document.
          if (XsdHelper.isNode(xsdBit)) {
            this._tree.getSelectionModel().clearSelection();
            xsdBit = ((XsdNode) xsdBit).getType();
            if (xsdBit instanceof XsdReference) {
              xsdBit = ((XsdReference) xsdBit).getTopLevel();
              if (xsdBit.getSchema() != treeNode.getXsdBit().getSchema()) {
                xsdBit = null;
              }
            }
          }
          // The old type form is always removed, even when no type form is built below.
          if (this._previousTypesEditPage != null) {
            this._typeAttributesPanel.remove(this._previousTypesEditPage);
            this._typeAttributesPanel.repaint();
            this._previousTypesEditPage = null;
          }
          // Only types get a form. A built-in type gets a form and a "not changeable" description,
          // but that form is never added to the panel.
          if (xsdBit != null && XsdHelper.isType(xsdBit)) {
            this._previousTypesEditPage = this._typeAttributesDialog.showForm(treeNode, xsdBit);
            String name = xsdBit.getQName().toString();
            // category 3: built-in type
            if (xsdBit.getCategory() == XsdBit.BUILDIN_TYPE) {
              this._typeAttributesDescription.setDescription( BasePanel.getLangString("XsdEditorBuildinTypesNotChangeable", name));
            }
            else {
              this._typeAttributesDescription.setDescription(BasePanel.getLangString("XsdEditorEditType", name));
              this._typeAttributesPanel.add(this._previousTypesEditPage, BorderLayout.CENTER);
              this._typeAttributesPanel.repaint();
            }
            // External nodes keep the source types tree hidden.
            this._sourceTypesTree.setVisible(!treeNode.isExternal());
            sourceTypesTreeChange(xsdBit);
          }
          // The window title is only updated while the type panel is on screen.
          if (this._typeAttributesPanel.isShowing()) {
            setEditPaneTitle(xsdBit);
          }
        }
      }
      catch (Throwable t) {
        Tracer.log(t);
      }
    }
    validateWithSchema();
  }

  /**
   * Does nothing unless the flag is set and the tree is showing. Expanded paths are saved, the
   * document is replaced, and the paths are expanded again. Built-in types are loaded read-only
   * and without a schema.
   */
  private void sourceTypesTreeChange(final XsdBit xsdBit) {
    if (this._sourceListen && this._sourceTypesTree.isShowing()) {
      this._sourceListen = false;
      TreePath[] paths = TreeUIUtil.getExpandedTreePaths(_sourceTypesTree);
      boolean notBuildIn = xsdBit.getCategory() != XsdBit.BUILDIN_TYPE;
      this._sourceTypesTree.setEditable(notBuildIn);
      this._sourceTypesTree.getTreeModel().setSchema(notBuildIn ? XsdHelper.getSchemaSchema() : null);
      this._sourceTypesTree.getTreeModel().setDocument(xsdBit.getXmlDefinition());
      TreeUIUtil.makeTreePathsVisible(_sourceTypesTree, paths);
      this._sourceListen = true;
    }
  }

  /**
   * Same guard and expansion handling as sourceTypesTreeChange, but the node source tree is always
   * left editable and keeps its schema.
   */
  private void sourceNodesTreeChange(final XsdBit xsdBit) {
    if (this._sourceListen && this._sourceNodesTree.isShowing()) {
      this._sourceListen = false;
      TreePath[] paths = TreeUIUtil.getExpandedTreePaths(_sourceNodesTree);
      this._sourceNodesTree.getTreeModel().setDocument(xsdBit.getXmlDefinition());
      TreeUIUtil.makeTreePathsVisible(_sourceNodesTree, paths);
      this._sourceListen = true;
    }
  }

  /**
   * Does nothing for a read-only editor apart from validating. An element or attribute selects its
   * referenced top-level type in the types tree and updates the node source. A facet updates only
   * the source. Any other bit clears the types selection. The type and node forms are then
   * rebuilt.
   */
  private void mainTreeChange() {
    Tracer.info("mainTreeChange()");
    if (isEditable()) {
      try {
        TreePath treePath = this._tree.getSelectionPath();
        if (treePath != null) {
          XsdTreeNode treeNode = (XsdTreeNode) treePath.getLastPathComponent();
          if (treeNode != null) {
            XsdBit xsdBit = treeNode.getXsdBit();
            // categories 1 and 2: element and attribute
            if (xsdBit != null && (xsdBit.getCategory() == XsdBit.ELEMENT_NODE || xsdBit.getCategory() == XsdBit.ATTRIBUTE_NODE)) {
              XsdType type = ((XsdNode) xsdBit).getType();
              if (type != null && type.isReference()) {
                this._typesTree.selectAndScrollTo(((XsdTypeReference) type).getTopLevel());
              }
              this._sourceNodesTree.setVisible(!treeNode.isExternal());
              sourceNodesTreeChange(xsdBit);
            }
            else if (xsdBit != null && xsdBit.getCategory() == XsdBit.FACET) {
              sourceNodesTreeChange(xsdBit);
            }
            else {
              // Passing a null path clears the types tree selection, so the type form falls back
              // to its empty state.
              this._typesTree.selectAndScrollTo((TreePath) null);
            }
            typesTreeChange();
            editNode(treeNode);
          }
        }
        else {
          // With nothing selected, the source view is hidden and the element form is taken out.
          this._sourceNodesTree.setVisible(false);
          removePreviousElementsEditPageFromElementAttributesPanel();
        }
      }
      catch (Throwable t) {
        Tracer.log(t);
      }
    }
    validateWithSchema();
  }

  private void removePreviousElementsEditPageFromElementAttributesPanel() {
    if (this._previousElementsEditPage != null) {
      this._elementAttributesPanel.remove(this._previousElementsEditPage);
    }
    this._elementAttributesPanel.repaint();
  }

  /**
   * Replaces the element form. Only bits that XsdHelper counts as nodes get a form. The
   * description names an element or an attribute by its qualified name, and any other node gets a
   * generic text.
   */
  private void editNode(final XsdTreeNode treeNode) {
    XsdBit xsdBit = treeNode.getXsdBit();
    if (this._previousElementsEditPage != null) {
      this._elementAttributesPanel.remove(this._previousElementsEditPage);
      this._elementAttributesPanel.repaint();
      this._previousElementsEditPage = null;
    }
    if (XsdHelper.isNode(xsdBit)) {
      this._previousElementsEditPage = this._elementAttributesDialog.showForm(treeNode, xsdBit);
      String name = xsdBit.getQName().toString();
      if (xsdBit.getCategory() == XsdBit.ELEMENT_NODE) {
        this._elementAttributesDescription.setDescription(BasePanel.getLangString("XsdEditorEditElement", name));
      }
      else if (xsdBit.getCategory() == XsdBit.ATTRIBUTE_NODE) {
        this._elementAttributesDescription.setDescription(BasePanel.getLangString("XsdEditorEditAttribute", name));
      }
      else {
        this._elementAttributesDescription.setDescription(BasePanel.getLangString("XsdEditorEditNode"));
      }
      this._elementAttributesPanel.add(this._previousElementsEditPage, BorderLayout.CENTER);
      this._elementAttributesPanel.repaint();
      if (this._elementAttributesPanel.isShowing()) {
        setEditPaneTitle(xsdBit);
      }
    }
  }

  /**
   * Example: an element "a:order" whose type is named "a:OrderType" gives "Element: a:order  Type:
   * a:OrderType". An anonymous type leaves only the element part. When there is no type at all,
   * the title is not changed.
   */
  private void setEditPaneTitle(final XsdBit bit) {
    StringBuilder title = new StringBuilder();
    XsdType type = null;
    if (bit instanceof XsdNode) {
      title.append("Element: ").append(bit.getQName().toString()).append("  ");
      type = ((XsdNode) bit).getType();
    }
    else if (bit instanceof XsdType) {
      type = (XsdType) bit;
    }
    if (type != null) {
      if (type.getName() != null) {
        title.append("Type: " + type.getQName().toString());
      }
      this._editAttributesWindow.setTitle(title.toString());
    }
  }

  public XsdTree getXsdTree() {
    return this._tree;
  }

  public XsdTypesTree getXsdTypesTree(){
      return this._typesTree;
  }

  /**
   * Clears the previous document first, then loads into the main tree and hands the same model to
   * the types tree, so both show one schema.
   */
  @Override
  public void setData(final Object data, final String mimeType) {
    removeData();

    this._tree.setData(data, mimeType);
    this._typesTree.setModel(this._tree.getModel());
    this._typesTree.adoptWsdlModeFromTree(_tree);

    // Only structural changes trigger a full refresh; changes to node values are left to the trees
    // themselves.
    TreeModelListener refreshLinstener = new TreeModelListener() {
      @Override
      public void treeNodesChanged(final TreeModelEvent e) {
      }

      @Override
      public void treeNodesInserted(final TreeModelEvent e) {
      }

      @Override
      public void treeNodesRemoved(final TreeModelEvent e) {
      }

      @Override
      public void treeStructureChanged(final TreeModelEvent e) {
        refresh();
      }
    };

    // When loading gives no XSD model, no listener is added and the label and banner are not
    // updated.
    if (this._tree.getXsdTreeModel() != null) {
      this._tree.getXsdTreeModel().addTreeModelListener(refreshLinstener);
      this._typesTree.getXsdTreeModel().addTreeModelListener(refreshLinstener);
      setSchemaMetaString();
      validateWithSchema();
      validate();
    }
  }

  /**
   * Searching and stepping through matches only cover the main tree.
   */
  @Override
  public Object search(final Object value, final String mimeType) {
    return this._tree.search(value, mimeType);
  }

  @Override
  public boolean isSearchCountAvailable(){
      return true;
  }

  @Override
  public Object searchFrom(final Object from, final Object value, final String mimeType) {
    return this._tree.searchFrom(from, value, mimeType);
  }

  @Override
  public Object next() {
    return this._tree.next();
  }

  @Override
  public Object previous() {
    return this._tree.previous();
  }

  @Override
  public Object getData(final String mimeType) {
    return this._tree.getData(mimeType);
  }

  /**
   * The location URI is saved and restored around removeData, so a document reloaded through
   * refresh keeps its location. The types tree is then given the main tree's model again.
   */
  @Override
  public void removeData() {
    URI uri = this._tree.getLocationURI();
    this._tree.removeData();
    this._tree.setLocationURI(uri);
    this._typesTree.setModel(this._tree.getModel());

    this._sourceNodesTree.setVisible(false);
    this._sourceTypesTree.setVisible(false);

    // The form panels are taken out of the layout, but their fields still point to them until the
    // next selection replaces them.
    if (this._previousElementsEditPage != null) {
      this._elementAttributesPanel.remove(this._previousElementsEditPage);
      this._elementAttributesPanel.repaint();
    }
    if (this._previousTypesEditPage != null) {
      this._typeAttributesPanel.remove(this._previousTypesEditPage);
      this._typeAttributesPanel.repaint();
    }
  }

  @Override
  public Object getInitData(final String mimeType) {
    return this._tree.getInitData(mimeType);
  }

  @Override
  public String getPreferredMimeType() {
    return "application/x-xsd+xml";
  }

  @Override
  public void cut() {
    this._tree.cut();
  }

  @Override
  public void copy() {
    this._tree.copy();
  }

  @Override
  public void paste() {
    this._tree.paste();
  }

  /**
   * Read-only mode hides the metadata button and the types description and makes the edit window
   * unavailable. A divider at 1.0 gives the whole split to the element tree, unless
   * _alwaysShowTypes is set.
   */
  @Override
  public void setEditable(final boolean editable) {
    this._tree.setEditable(editable);
    this._typesTree.setEditable(editable);
    this._typesDescriptionPanel.setVisible(editable);
    if (editable) {
        this._editAttributesWindow.setActive(true);
      this._metaDataButton.setVisible(true);
    }
    else {
        this._editAttributesWindow.setAvailable(false);
      this._metaDataButton.setVisible(false);
    }
    validate();
    if (editable || this._alwaysShowTypes) {
      this._nodeTypesSplitPane.setDividerLocation(0.5);
    }
    else {
      this._nodeTypesSplitPane.setDividerLocation(1.0);
    }
    this._tree.setAllRoots(editable);
  }

  @Override
  public boolean isEditable() {
    return this._tree.isEditable();
  }

  @Override
  public Component getComponent() {
    return this;
  }

  @Override
  public void setHeader(final JScrollPane scrollpane) {
  }

  @Override
  public JButton[] getToolBarComponents() {
    return null;
  }

  @Override
  public void setUndoSupport(final UndoableEditSupport undoableEditSupport) {
    this._tree.setUndoSupport(undoableEditSupport);
  }

  /**
   * WSDL content is accepted only when setViewWsdl(true) was called; otherwise the main tree
   * decides alone.
   */
  @Override
  public boolean isViewable(final MimeTypes mimeTypes) {
    boolean isViewable = this._tree.isViewable(mimeTypes);
    if (this._couldShowWsdl) {
      return isViewable || mimeTypes.containsMimeType("application/wsdl+xml");
    }
    return isViewable;
  }

  /**
   * Releases both source trees, both XSD trees, the tab pane and the types panel through
   * Destructor.
   */
  @Override
  public void destruct() {
    Destructor.destruct(this._sourceNodesTree);
    Destructor.destruct(this._sourceTypesTree);
    Destructor.destruct(this._typesTree);
    Destructor.destruct(this._tree);
    Destructor.destruct(this._tabbedEditPanes);
    Destructor.destruct(this._types);
  }

}
