/*
 * Shows the wizard's current path as a flat list under a hidden root and turns a user's click on
 * an entry into a navigator call that moves forward or back. If the navigator refuses a forward
 * move, the previous selection is put back. updateNavigationPath rebuilds the whole model from a
 * list of WizardPathComponent, selects the current panel and appends a "..." node when the path
 * does not end at the final panel. The disableTreeSelectionListener flag keeps these programmatic
 * selection changes from being treated as user navigation.
 */
package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class WizardNavigationTree extends JTree implements WizardNavigationComponent, I_IBISComponent {

  private static final long serialVersionUID = 1L;
  private String componentName = "WizardNavigationTree";

  private final Wizard wizard;

  /**
   * Set to true around each programmatic setSelectionPath call, so that the listener does not call
   * nodeSelectionChanged again and start a second navigation.
   */
  boolean disableTreeSelectionListener = false;

  public WizardNavigationTree(Wizard wizard) {
    this.wizard = wizard;
    setEditable(false);
    setRootVisible(false);
    setShowsRootHandles(true);
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent e) {
        if(!disableTreeSelectionListener) {
          nodeSelectionChanged(e.getNewLeadSelectionPath(), e.getOldLeadSelectionPath());
        }
      }
    });

    // The renderer drops icons and adds 10 pixels of vertical and 2 of horizontal padding; the
    // border is only set when none exists, because one renderer instance is reused for every cell.
    setCellRenderer(new BaseTreeCellRenderer() {
      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        setIcon(null);
        if(getBorder() == null) {
          setBorder(BorderFactory.createEmptyBorder(10, 2, 10, 2));
        }
        return this;
      }
    });
  }

  protected Wizard getWizard() {
    return wizard;
  }

  /**
   * A cleared selection is undone. Clicking "..." asks for the next panel. Clicking a path entry
   * compares row indexes, because rows follow the path order built in updateTreeInternal: old row
   * 1 and new row 3 mean a forward jump to that panel's name. Only a refused forward move restores
   * the old row; a backward move is not checked, and an equal row or a missing old path does
   * nothing.
   */
  protected void nodeSelectionChanged(TreePath selectionPath, TreePath oldSelectionPath) {
    if(selectionPath == null || selectionPath.getLastPathComponent() == null) {
      restoreOldSelectionPath(oldSelectionPath);
    }
    else {
      DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
      if(selectedNode instanceof UnknownNextPanelNode) {
        if(!wizard.getNavigator().goToNextPanel()) {
          restoreOldSelectionPath(oldSelectionPath);
        }
      }
      else if(selectedNode instanceof WizardPathComponentTreeNode && oldSelectionPath != null) {
        String panelNameToSelect = ((WizardPathComponentTreeNode) selectedNode).getPathComponent().getPanelName();
        int selectedNodeRowIndex = getRowForPath(selectionPath);
        int oldSelectedNodeRowIndex = getRowForPath(oldSelectionPath);
        if(selectedNodeRowIndex > oldSelectedNodeRowIndex) {
          if(!wizard.getNavigator().goToOneOfTheNextPanels(panelNameToSelect)) {
            restoreOldSelectionPath(oldSelectionPath);
          }
        }
        // otherwise go to previous panel
        else if(selectedNodeRowIndex < oldSelectedNodeRowIndex) {
          wizard.getNavigator().goToOneOfThePreviousPanels(panelNameToSelect);
        }
      }
    }
  }

  /**
   * The flag stops the restore from firing this method again; a null old path clears the
   * selection.
   */
  protected final void restoreOldSelectionPath(TreePath oldSelectionPath) {
    disableTreeSelectionListener = true;
    setSelectionPath(oldSelectionPath);
    disableTreeSelectionListener = false;
  }

  @Override
  public void updateNavigationPath(List<WizardPathComponent> currentPath) {
    // setRoot and setSelectionPath both fire selection events, so without the flag, rebuilding the
    // tree would ask the navigator to move to the panel it is already on.
    disableTreeSelectionListener = true;
    updateTreeInternal(currentPath);
    disableTreeSelectionListener = false;
  }

  /**
   * A new root is built on each call, so the previous nodes and selection are discarded. If
   * several entries are marked current, the last one is selected. An empty list leaves an empty
   * tree with no selection and no "..." node.
   */
  protected void updateTreeInternal(List<WizardPathComponent> currentPath) {
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    DefaultMutableTreeNode currentPanelNode = null;
    for(WizardPathComponent pathComponent : currentPath) {
      WizardPathComponentTreeNode createdNode = new WizardPathComponentTreeNode(pathComponent);
      rootNode.add(createdNode);
      if(pathComponent.isCurrent()) {
        currentPanelNode = createdNode;
      }
    }
    if(currentPath.size() > 0 && !currentPath.get(currentPath.size() - 1).isLast()) {
      rootNode.add(new UnknownNextPanelNode("..."));
    }

    ((DefaultTreeModel) this.getModel()).setRoot(rootNode);

    if(currentPanelNode != null) {
      setSelectionPath(new TreePath(currentPanelNode.getPath()));
    }
  }

  @Override
  public String getComponentName() {
    return componentName;
  }

  @Override
  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  /**
   * The user object is the panel name, but toString returns the display text that the tree shows.
   * That text is computed once: the panel title for a WizardBasePanel, otherwise the component's
   * simple class name.
   */
  public static class WizardPathComponentTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private final WizardPathComponent pathComponent;
    private final String nodeNameToDisplay;

    public WizardPathComponentTreeNode(WizardPathComponent pathComponent) {
      super(pathComponent.getPanelName());
      this.pathComponent = pathComponent;
      if(pathComponent.getComponent() instanceof WizardBasePanel) {
        this.nodeNameToDisplay = ((WizardBasePanel) pathComponent.getComponent()).getTitle();
      }
      else {
        this.nodeNameToDisplay = getPathComponent().getComponent().getClass().getSimpleName();
      }
    }

    public WizardPathComponent getPathComponent() {
      return pathComponent;
    }

    @Override
    public String toString() {
      return nodeNameToDisplay;
    }

  }

  /**
   * Only the node's type is checked in nodeSelectionChanged; its text is just what the tree
   * displays.
   */
  public static class UnknownNextPanelNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    public UnknownNextPanelNode(String userObject) {
      super(userObject);
    }

  }


}
