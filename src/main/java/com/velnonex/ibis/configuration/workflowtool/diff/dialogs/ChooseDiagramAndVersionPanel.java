/*
 * Wizard panel that picks what to compare: either a workflow node from a tree of diagrams and
 * versions, or a pair of timestamps. initializePanel builds the tree around the node given to the
 * constructor and expands the path to it. Only for a server workflow node does it add a checkbox
 * with date and time spinners that swaps the tree for timestamp input. validatePanel and savePanel
 * both branch on that checkbox. savePanel writes either two DateProperty values and ts.based=true,
 * or ts.based=false and the selected workflow, into the wizard model under the public keys.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.property.type.ObjectProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Panel to displays all available processes and their versions.
 */
public class ChooseDiagramAndVersionPanel extends ChooseObjectToComparePanel {

  /**
   * Keys under which savePanel stores its results in the wizard model; readers of the model use
   * the same constants.
   */
  public static final String PROPERTY_KEY_WORKFLOW = "wf";

  public static final String PROPERTY_KEY_TS_BASED = "ts.based";

  public static final String PROPERTY_KEY_TIMESTAMP_LEFT = "ts.left";

  public static final String PROPERTY_KEY_TIMESTAMP_RIGHT = "ts.right";

  private static final long serialVersionUID = 1L;

  /**
   * The spinners and the checkbox exist only when prepareDateTimePanel ran, that is, for a server
   * workflow node; otherwise they stay null.
   */
  private JSpinner dateSpinnerLeft;

  private JSpinner timeSpinnerLeft;

  private JSpinner dateSpinnerRight;

  private JSpinner timeSpinnerRight;

  private DiagramsAndWithVersionsTree diagramsAndVersionTree;

  /**
   * Must be non-null, because createDiagramTree dereferences it to choose the node to scroll to
   * and whether to show the timestamp controls.
   */
  private WorkflowTreeNode selectedWorkflowNode;

  private JCheckBox timestampBasedCb;

  /**
   * Creates the diagram-and-version-panel.
   * 
   * @param theSelectedNode
   *          node, that is selected when loading the tree
   */
  public ChooseDiagramAndVersionPanel(WorkflowTreeNode theSelectedNode) {
    super();
    selectedWorkflowNode = theSelectedNode;
  }

  @Override
  public final String getDescription() {
    return getLangString("diff.diagram.chooseDialog.description");
  }

  @Override
  public final void savePanel() {
    saveInternalPanel();

    // The null check covers panels without the timestamp controls; in that case the tree branch is
    // always taken.
    if (timestampBasedCb != null && timestampBasedCb.isSelected()) {
      getModel().setProperty(new DateProperty(PROPERTY_KEY_TIMESTAMP_LEFT, getDate(dateSpinnerLeft, timeSpinnerLeft)));
      getModel().setProperty(new DateProperty(PROPERTY_KEY_TIMESTAMP_RIGHT, getDate(dateSpinnerRight, timeSpinnerRight)));
      getModel().setProperty(new BooleanProperty(PROPERTY_KEY_TS_BASED, Boolean.valueOf(true)));
    } else {
      getModel().setProperty(new BooleanProperty(PROPERTY_KEY_TS_BASED, Boolean.valueOf(false)));

      // Needs a selected node with workflow data; validatePanel reports an error when none is
      // selected or when the selection carries no workflow data.
      WorkflowTreeNode selectedNode = diagramsAndVersionTree.getSelectedNode();
      getModel().setProperty(new ObjectProperty(PROPERTY_KEY_WORKFLOW, selectedNode.getWorkflow()));
    }
  }

  @Override
  public final WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();

    if (timestampBasedCb != null && timestampBasedCb.isSelected()) {
      // Time 1 is treated as the newer point and time 2 as the older, so time 1 earlier than time
      // 2 is an error; equal timestamps pass.
      Date newerDate = getDate(dateSpinnerLeft, timeSpinnerLeft);
      Date olderDate = getDate(dateSpinnerRight, timeSpinnerRight);

      if (newerDate.before(olderDate)) {
        errors.addError(getLangString("diff.errorMessage.diagram.timestamp.before"));
      }
    } else if (diagramsAndVersionTree.getSelectedNode() == null) {
      errors.addError(BasePanel.getLangString("diff.errorMessage.diagram.chooseDialog.NothingSelected"), this);
    } else if (!diagramsAndVersionTree.getSelectedNode().isNodeWithWorkflowData()) {
      errors.addError(BasePanel.getLangString("diff.errorMessage.diagram.chooseDialog.NothingSelected"), this);
    }

    return errors;
  }

  /**
   * Builds the grouped tree panel, expands and scrolls to the folder or workflow that matches the
   * initial node, and adds the timestamp controls for server nodes.
   */
  private Component createDiagramTree() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("diff.diagram.chooseDialog.title"),
        new BorderLayout(5, 5));
    diagramsAndVersionTree =
        new DiagramsAndWithVersionsTree(getLangString("WorkflowFromUser")
            + CurrentUser.getName(), selectedWorkflowNode);
    JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(diagramsAndVersionTree);

    // show diagram in folder tree
    TreeNode scrollToNode = null;
    // A version node scrolls to its parent workflow. A workflow-data node whose parent also
    // carries workflow data scrolls to its grandparent. Any other node scrolls to itself.
    if (selectedWorkflowNode.isWorkflowVersion() && selectedWorkflowNode.getParent() != null) {
      scrollToNode = selectedWorkflowNode.getParent();
    } else if (selectedWorkflowNode.isNodeWithWorkflowData() && selectedWorkflowNode.getParent() != null &&
        selectedWorkflowNode.getParent().getParent() != null &&
        ((WorkflowTreeNode) selectedWorkflowNode.getParent()).isNodeWithWorkflowData()) {
      scrollToNode = selectedWorkflowNode.getParent().getParent();
    } else {
      scrollToNode = selectedWorkflowNode;
    }

    // The lookup is by the node's toString text; when no node matches, the tree is left collapsed
    // without error.
    WorkflowTreeNode node = diagramsAndVersionTree.getWorkflowOrFolderNode(scrollToNode.toString());
    if (node != null) {
      TreePath path = TreeUtil.getTreePath(node);
      diagramsAndVersionTree.expandPath(path);
      diagramsAndVersionTree.scrollPathToVisible(path);
    }

    // only show date and time if process is from the server
    panel.add(scrollPane, BorderLayout.CENTER);
    if (selectedWorkflowNode instanceof ServerWorkflowTreeNode) {
      panel.add(prepareDateTimePanel(), BorderLayout.SOUTH);
    }
    return panel;
  }

  /**
   * Combines the calendar day from the date spinner with the hour and minute from the time
   * spinner, in the default time zone.
   */
  private Date getDate(JSpinner dateSpinner, JSpinner timeSpinner) {
    GregorianCalendar dGC = new GregorianCalendar();
    dGC.setTime((Date) dateSpinner.getModel().getValue());

    GregorianCalendar tGC = new GregorianCalendar();
    tGC.setTime((Date) timeSpinner.getModel().getValue());

    // The five-argument constructor zeroes seconds and milliseconds, so a day D with a time of
    // 14:37:52 yields D at 14:37:00.
    GregorianCalendar gc =
        new GregorianCalendar(dGC.get(GregorianCalendar.YEAR), dGC.get(GregorianCalendar.MONTH), dGC
            .get(GregorianCalendar.DATE), tGC.get(GregorianCalendar.HOUR_OF_DAY), tGC.get(GregorianCalendar.MINUTE));

    return gc.getTime();
  }

  private JPanel prepareDateTimePanel() {
    JPanel panel = new JPanel(new RowLayout());
    // Each spinner starts at the current time with no bounds; date spinners step by day, time
    // spinners by minute.
    dateSpinnerLeft = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH));
    dateSpinnerLeft.setEditor(new JSpinner.DateEditor(dateSpinnerLeft, "dd.MM.yyyy"));
    // All four spinners start disabled and are enabled only while the checkbox is selected.
    dateSpinnerLeft.setEnabled(false);

    dateSpinnerRight = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH));
    dateSpinnerRight.setEditor(new JSpinner.DateEditor(dateSpinnerRight, "dd.MM.yyyy"));
    dateSpinnerRight.setEnabled(false);

    timeSpinnerLeft = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE));
    timeSpinnerLeft.setEditor(new JSpinner.DateEditor(timeSpinnerLeft, "HH:mm:ss"));
    timeSpinnerLeft.setEnabled(false);

    timeSpinnerRight = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE));
    timeSpinnerRight.setEditor(new JSpinner.DateEditor(timeSpinnerRight, "HH:mm:ss"));
    timeSpinnerRight.setEnabled(false);

    JPanel dateTimePanelLeft = new JPanel(new BorderLayout());
    dateTimePanelLeft.add(DialogPanel.createBoxLayoutPanel(new Component[] {
        new JLabel(getLangString("diff.diagram.time") + " 1:"), dateSpinnerLeft, timeSpinnerLeft }), BorderLayout.WEST);

    JPanel dateTimePanelRight = new JPanel(new BorderLayout());
    dateTimePanelRight.add(DialogPanel.createBoxLayoutPanel(new Component[] {
        new JLabel(getLangString("diff.diagram.time") + " 2:"), dateSpinnerRight, timeSpinnerRight }),
        BorderLayout.WEST);

    timestampBasedCb = new JCheckBox(getLangString("diff.diagram.timestamp.description"));
    // Keeps the two input modes exclusive: checking enables the spinners and disables the tree,
    // unchecking does the reverse.
    timestampBasedCb.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent theE) {
        if (timestampBasedCb.isSelected()) {
          timeSpinnerLeft.setEnabled(true);
          timeSpinnerRight.setEnabled(true);
          dateSpinnerLeft.setEnabled(true);
          dateSpinnerRight.setEnabled(true);
          diagramsAndVersionTree.setEnabled(false);
        } else {
          timeSpinnerLeft.setEnabled(false);
          timeSpinnerRight.setEnabled(false);
          dateSpinnerLeft.setEnabled(false);
          dateSpinnerRight.setEnabled(false);
          diagramsAndVersionTree.setEnabled(true);
        }
      }
    });

    panel.add(timestampBasedCb, "fill");
    panel.add(dateTimePanelLeft, "fix");
    panel.add(dateTimePanelRight, "fix");

    return panel;
  }

  @Override
  protected void prepareComponents() {
  }

  @Override
  protected final void initializePanel() {
    // Places the tree panel, including the timestamp controls when present, in the center of the
    // main panel.
    initMainPanel().add(createDiagramTree(), BorderLayout.CENTER);
  }
}
