/*
 * A Swing dialog that shows a qualifier XML document as a tree beside a QualifierEditorPanel and
 * lets the user edit the selected entry. Whenever the tree selection changes, the panel first
 * saves its pending data, then loads the newly selected node, or nothing for the document root,
 * and the shared table model receives the dialog's element path as its restriction ID. Confirming
 * the dialog saves the panel once more. Callers then read the chosen id through
 * getSelectedQualifier and the restriction state through hasRestrictions and
 * getDetachedRestrictions.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.ruleeditor.qualifier.QualifierEditorPanel;
import com.velnonex.ibis.configuration.ruleeditor.qualifier.QualifierListTableModel;
import com.velnonex.ibis.configuration.ruleeditor.qualifier.QualifierTree;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * dialog to view and edit qualifier for Rules
 *
 */
public class RuleQualifierDialog
    extends AbstractDialog {

  /**
   * Used only to log, at debug level, failures while selecting a qualifier in the tree.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(RuleQualifierDialog.
      class);


  /**
   * Initial position in pixels of the split-pane divider, which sets how wide the tree side
   * starts; it is read each time createInputPane runs.
   */
  public static int DIVIDER_LOCATION = 240;
  /**
   * 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes; it is applied to the shared
   * ToolTipManager, so it affects tooltips outside this dialog as well.
   */
  public static int DISMISS_DELAY = 20 * 60 * 1000;

  private Document _qualifierDoc = null;
  private QualifierTree _qualifierTree = null;
  private QualifierEditorPanel _editorPanel = null;
  /**
   * Passed unchanged as the restriction ID on every selection, whether the root or a child node is
   * selected.
   */
  private String _elementPath = null;


  public RuleQualifierDialog(Component owner, Document qualifierDoc,
                             String selectedQualifier, String elementPath) {
    super(owner);
    this._qualifierDoc = qualifierDoc;
    this._elementPath = elementPath;
    // The tree is assigned only in createInputPane, and the selection on the last line of the
    // constructor needs that tree to exist.
    buildDialog();
    setPreferredSize(new Dimension(640, 480));
    setSelectedQualifier(selectedQualifier);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getDialogTitle() {
    return getLangString("EDIQualifierTitle2");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getDialogDescription() {
    return getLangString("EDIQualifierText");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JComponent getFirstFocusComponent() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean validateDialog() {
    // Saves edits to the node that is still selected, because the listener saves only when the
    // selection changes; the dialog always accepts.
    this._editorPanel.saveData();
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JComponent createInputPane() {
    _qualifierTree = new QualifierTree("qua", this._qualifierDoc,
                                       new Color(0, 90, 60), Color.white,
                                       new Color(240, 255, 240));
    _qualifierTree.setShowsRootHandles(true);

    _editorPanel = new QualifierEditorPanel(_qualifierTree);

    _qualifierTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

      @Override
      public void valueChanged(TreeSelectionEvent e) {
          // Saving before loading keeps the edits made to the previously selected node; this also
          // runs when the selection is cleared.
          _editorPanel.saveData();
          TreePath path = e.getNewLeadSelectionPath();
          // The path is null when the selection is cleared; the panel then keeps whatever it
          // showed before.
          if (path != null) {
              XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) path.getLastPathComponent();
            if (treeNode != null) {
              // The root element has no editable data, so the panel is emptied; both branches set
              // the same restriction ID.
              if (((Element) treeNode.getXmlNode()).isRootElement()) {
                _editorPanel.setData(null);
                ((QualifierListTableModel) _editorPanel.
                 getQualifierListTable().getModel()).setRestrictionID(
                     _elementPath);
              }
              else {
                _editorPanel.setData(treeNode.getXmlNode());
                ((QualifierListTableModel) _editorPanel.
                 getQualifierListTable().getModel()).setRestrictionID(
                     _elementPath);
              }
            }
          }
        }
      });

    JSplitPane splitPane = (JSplitPane) IBISComponentFactory.
        createHorizontalSplitPane(ScrollPaneFactory.createScrollPane(_qualifierTree),
                                  _editorPanel).withName("Split");
    splitPane.setDividerLocation(DIVIDER_LOCATION);
    splitPane.setBorder(new EmptyBorder(5, 5, 5, 5));
    return splitPane;
  }

  /**
   * returns the id of the selected qualifier
   * @return String the selected value
   */
  public String getSelectedQualifier() {
    XmlProcessingTreeNode node =
        (XmlProcessingTreeNode) _qualifierTree.getLastSelectedPathComponent();
    // With nothing selected the result is "", while a node without an id attribute yields null
    // from dom4j.
    if (node == null) {
      return "";
    }
    return ( (Element) node.getXmlNode()).attributeValue("id");
  }

  /**
   *sets the selected value
   */
  public void setSelectedQualifier(String qualifier) {
    // The root is selected first, so it stays selected when the qualifier is unset or the lookup
    // throws. Errors from the lookup are only logged.
    selectQualifierRootNode();
    try {
      selectQualifierTreeNode(qualifier);
    }
    catch (Throwable t) {
      if (RuleQualifierDialog.Tracer.isDebugEnabled()) {
        RuleQualifierDialog.Tracer.debug(
            "setSelectedQualifier(): cannot select value", t);
      }
    }
  }

  /**
   *sets the selected qualifier
   */
  private void selectQualifierTreeNode(String qualifier) {
    if (!StringUtil.isSet(qualifier)) {
      return;
    }
    // A qualifier written as a'b"c contains both quote kinds, so the code builds
    // /Qualifier/List[@id=concat('a',"'",'b"c')]. For a plain id X it builds [@id='X'].
    String path = "/Qualifier/List";
    // An unset qualifier returns above, so the root selected beforehand stays selected.
    if (StringUtil.isSet(qualifier)) {
      // quote the id so that it cannot change the expression
      String literal = qualifier.indexOf('\'') < 0 ? "'" + qualifier + "'"
          : qualifier.indexOf('"') < 0 ? "\"" + qualifier + "\""
          : "concat('" + qualifier.replace("'", "',\"'\",'") + "')";
      path += "[@id=" + literal + "]";
    }
    XPath _xPath = DocumentHelper.createXPath(path);
    // Uses the same search call as the root selection, so a matching List element replaces the
    // root selection.
    _qualifierTree.searchXPath(null, _xPath, true);
  }

  private void selectQualifierRootNode() {
    try {
      XPath _xPath = DocumentHelper.createXPath("/Qualifier");
      _qualifierTree.searchXPath(null, _xPath, true);
    }
    catch (Throwable t) {
      if (RuleQualifierDialog.Tracer.isDebugEnabled()) {
        RuleQualifierDialog.Tracer.debug(
            "setSelectedQualifier(): cannot select value", t);
      }
    }
  }

  /**
   * @return whether the qualifier list table model has restrictions
   */
  public boolean hasRestrictions(){
    // Reads the same table model whose restriction ID the selection listener sets.
    QualifierListTableModel model = (QualifierListTableModel) _editorPanel.getQualifierListTable().getModel();
    return model.hasRestrictions();

  }

  /**
   * @return the detached restrictions of the qualifier list table model
   */
  public ArrayList<String> getDetachedRestrictions(){
    QualifierListTableModel model = (QualifierListTableModel) _editorPanel.getQualifierListTable().getModel();
    return model.getDetachedRestrictions();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setVisible(boolean b) {
    super.setVisible(b);
    // The tooltip delay is set after every show or hide, not only when the dialog opens.
    ToolTipManager.sharedInstance().setDismissDelay(DISMISS_DELAY);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getComponentName() {
    // A fixed name for this component, independent of the dialog's title.
    return "RuleQualifier";
  }

}
