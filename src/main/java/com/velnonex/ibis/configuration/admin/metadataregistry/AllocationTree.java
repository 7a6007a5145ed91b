/*
 * Shows, for each diagram object, the metadata names allocated to it as child nodes. Users add
 * allocations by dropping a serialized IBISProperty onto the tree: dragOver selects the row under
 * the cursor, and drop then reads that selection. updateMetadataAllocations rebuilds the tree from
 * a registry and an allocations map, and toMetadataAllocationProperty turns the tree back into
 * such a map. mergeAllocations combines a stored map with the tree's new-flagged entries.
 * modelStored clears those flags once the map has been stored.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeDownAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeUpAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This tree represents allocation information of metadata types. Within the
 * tree the diagram object nodes hold the allocated metadata types as children.
 */
public class AllocationTree extends AbstractBaseTree<DiagramObjectTreeNode> implements DropTargetListener {

  /** The tracer. */

  private static final IBISTracer Tracer = IBISTracer.getTracer(AllocationTree.class);

  /**
   * Created lazily by getDeleteSelectedNodesAction and reused on every later call, so each caller
   * shares one action instance.
   */
  private DeleteTreeNodesAction<DiagramObjectTreeNode> fDeleteAllocationAction;

  /**
   * Created on the first getMoveNodeDownAction call and then cached.
   */
  private MoveNodeDownAction<DiagramObjectTreeNode> fMoveAllocationDownAction;

  /**
   * Created on the first getMoveNodeUpAction call and then cached.
   */
  private MoveNodeUpAction<DiagramObjectTreeNode> fMoveAllocationUpAction;

  /**
   * Constructs a new instance.
   */
  public AllocationTree() {
    super(true, false, false, false);
    setTreeModel(new AllocationTreeModel());

    setCellRenderer(new AllocationTreeCellRenderer());
    // Discontiguous selection lets several allocation nodes under different diagram objects be
    // selected together for the delete and move actions.
    getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    // The tree is both the drop component and its own DropTargetListener, so the drag callbacks
    // below receive every drag over it.
    final DropTarget dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
    setDropTarget(dropTarget);
  }

  /**
   * Skips the append when the diagram object already has a child with the same object name, so a
   * name appears at most once per diagram object. For example, adding "Author" twice leaves a
   * single "Author" child.
   */
  public void addAllocation(final DiagramObjectTreeNode diagramObjectNode,
      final AllocationTreeNode allocation) {
    if (diagramObjectNode.allocationExists(allocation.getObjectName())) {
      return;
    }
    appendNode(diagramObjectNode, allocation);
  }

  /*
   * (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.
   * DropTargetDragEvent)
   */
  public void dragEnter(final DropTargetDragEvent event) {
    // Starts each drag with an empty selection, so drop only sees a row that dragOver actually
    // selected during this drag.
    clearSelection();
  }

  /*
   * (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
   */
  public void dragExit(final DropTargetEvent e) {
  }

  /*
   * (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.
   * DropTargetDragEvent)
   */
  public void dragOver(final DropTargetDragEvent e) {
    // Hit-tests the cursor position. Over empty space the path is null and the selection stays as
    // it is, which is empty after dragEnter.
    final TreePath path = getPathForLocation((int) e.getLocation().getX(), (int) e.getLocation().getY());
    if (path == null) {
      return;
    }
    clearSelection();
    setSelectionPath(path);

    // Collapsed nodes open while hovered, so the user can see the existing allocations under the
    // target.
    if (isCollapsed(path)) {
      expandPath(path);
    }
  }

  /*
   * (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
   */

  public void drop(final DropTargetDropEvent event) {

    // The drop target comes from the selection set in dragOver, not from the drop location. With
    // no selection, the drop is rejected before any data is read.
    final TreePath selectionPath = getSelectionPath();
    if (selectionPath == null) {
      event.rejectDrop();
      return; // Nothing to do!
    }

    final Transferable tr = event.getTransferable();

    // check the flavor
    if (!event.isDataFlavorSupported(IBISPropertyTransferable.serializedDataFlavor)) {
      event.rejectDrop();
      return;
    }
    // The drop has to be accepted before the data is read. Every path after this ends with
    // dropComplete, reporting true or false.
    event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

    try {
      final IBISProperty prop = (IBISProperty) tr.getTransferData(IBISPropertyTransferable
          .getSerializedDataFlavor());
      DiagramObjectTreeNode selectedNode = getSelectedNode();
      // Dropping onto an allocation row targets that row's parent diagram object, so the new
      // allocation becomes a sibling rather than a child of an allocation.
      if (selectedNode instanceof AllocationTreeNode) {
        selectedNode = (DiagramObjectTreeNode) selectedNode.getParent();
      }
      // A name that is already allocated ends the drop as unsuccessful instead of adding a second
      // node.
      if (selectedNode.allocationExists(prop.getName())) {
        event.dropComplete(false);
        return;
      }
      // The node is flagged new, which lets mergeAllocations keep it and position it when a stored
      // configuration is merged in.
      addAllocation(selectedNode, new AllocationTreeNode(prop.getName(), true));
      event.dropComplete(true);
      treeDidChange();
      // selectionPath is still the hovered row, so this opens either the diagram object or the
      // allocation the drop landed on.
      if (isCollapsed(selectionPath)) {
        expandPath(selectionPath);
      }
    } catch (final UnsupportedFlavorException e) {
      // If the transfer data cannot be read, the error is logged and the drop is reported as
      // failed. The tree is left unchanged.
      Tracer.error("drop()", e);
      event.dropComplete(false);
    } catch (final IOException e) {
      Tracer.error("drop()", e);
      event.dropComplete(false);
    } 
  }

  /*
   * (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.
   * DropTargetDragEvent)
   */
  public void dropActionChanged(final DropTargetDragEvent e) {
  }

  /**
   * Collects only the direct AllocationTreeNode children of parent, in child order, and skips any
   * other child type. The caller gets a new list it may modify.
   */
  private List<AllocationTreeNode> getAllocationNodes(final DiagramObjectTreeNode parent) {
    final List<AllocationTreeNode> childs = new ArrayList<AllocationTreeNode>();
    final int cnt = parent.getChildCount();
    for (int i = 0; i < cnt; ++i) {
      final TreeNode child = parent.getChildAt(i);
      if (child instanceof AllocationTreeNode) {
        childs.add((AllocationTreeNode) child);
      }
    }
    return childs;
  }

  /**
   * Gets all allocation nodes which represent the specified metadataName.
   */
  public List<AllocationTreeNode> getAllocationNodes(final String metadataName) {
    // Searches the whole tree rather than one parent, so the same metadata name allocated to
    // several diagram objects yields one node per object.
    final List<AllocationTreeNode> allocations = new Vector<AllocationTreeNode>();
    // same Enumeration as in depth first but with different ordering.
    final Enumeration<TreeNode> allocationTreeNodes = getRootNode()
        .breadthFirstEnumeration();
    while (allocationTreeNodes.hasMoreElements()) {
      // Every enumerated node, the root included, is cast to DiagramObjectTreeNode before the
      // AllocationTreeNode test.
      final DiagramObjectTreeNode treeNode = (DiagramObjectTreeNode) allocationTreeNodes.nextElement();
      if (treeNode instanceof AllocationTreeNode) {
        final AllocationTreeNode allocationTreeNode = (AllocationTreeNode) treeNode;
        if (allocationTreeNode.getObjectName().equals(metadataName)) {
          allocations.add(allocationTreeNode);
        }
      }
    }
    return allocations;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree#getAppendNodeAction
   * ()
   */
  @Override
  public AppendTreeNodeAction<DiagramObjectTreeNode> getAppendNodeAction() {
    // allocation can only be created via DnD.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree#getComponentName()
   */
  @Override
  public String getComponentName() {
    return "Allocation";
  }

  /*
   * (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree#
   * getDeleteSelectedNodesAction()
   */
  @Override
  public DeleteTreeNodesAction<DiagramObjectTreeNode> getDeleteSelectedNodesAction() {
    // The anonymous subclass binds the delete action to this tree through getAllocationTree.
    if (fDeleteAllocationAction == null) {
      fDeleteAllocationAction = new DeleteAllocationAction() {
        @Override
        public AllocationTree getAllocationTree() {
          return AllocationTree.this;
        }
      };
    }
    return fDeleteAllocationAction;
  }

  @Override
  public EditTreeNodeAction<DiagramObjectTreeNode> getEditSelectedNodeAction() {
    // allocation cant be edited.
    return null;
  }

  /**
   * For each diagram object, allocation children are replaced by the source entries whose names
   * exist in the registry table. New-flagged entries from the tree's previous state are then
   * reinserted, each directly after its predecessor in that previous state.
   */
  void mergeAllocations(final MapProperty allocationsSource, final RegistryTable registryTable) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("mergeAllocations");
    }
    // The snapshot has to be taken before the loop deletes nodes, because the reinsertion step
    // below reads the previous order and new flags from it.
    final MapProperty currAllocationConfig = toMetadataAllocationProperty();
    try {
      for (final String diagramObjectName : MetadataManagerHelper.getDiagramObjectNames()) {
        final DiagramObjectTreeNode diagramObjectNode = DiagramObjectTreeNodeFactory
            .getInstance(diagramObjectName);
        // If get returns null, this default is replaced by null, and the null check before the
        // reinsertion loop covers that case.
        ListProperty currentAllocations = new ListProperty();
        try {
          currentAllocations = (ListProperty) currAllocationConfig.get(diagramObjectName);
        } catch (final ClassCastException ex) {
          // do nothing
        }
        // A missing entry or one of the wrong type is treated as an empty list. The diagram object
        // then keeps only its reinserted new allocations.
        ListProperty newAllocations = null;
        try {
          newAllocations = (ListProperty) allocationsSource.get(diagramObjectName);
        } catch (final ClassCastException ex) {
          Tracer.warn("Invalid property type (must be ListProperty) of " + diagramObjectName, ex);
        }
        if (newAllocations == null) {
          newAllocations = new ListProperty();
        }
        // delete all old allocations.
        // the new stored allocation file determines which allocations to show.
        final List<AllocationTreeNode> allocationNodes = getAllocationNodes(diagramObjectNode);
        for (final AllocationTreeNode node : allocationNodes) {
          getTreeModel().deleteNode(node);
        }

        // add all new allocations which exists in new config.
        for (int i = 0; i < newAllocations.size(); i++) {
          final String propertyName = newAllocations.get(i).getName();
          // Names the registry table model does not contain are dropped, and added nodes are not
          // flagged new.
          if (registryTable.getTM().containsProperty(propertyName)) {
            final AllocationTreeNode newChild = new AllocationTreeNode(propertyName, false);
            appendNode(diagramObjectNode, newChild);
          }
        }
        // add currently registered allocations for each object.
        // reference of list: all new allocations.
        if (currentAllocations != null) {
          for (int i = 0; i < currentAllocations.size(); i++) {
            final IBISProperty alloc = currentAllocations.get(i);
            if (alloc.isNew()) {
              // Trace: previous [A, B(new), C], source [A, C]. The children become A, C. At i=1,
              // B's predecessor A is at index 0, so B goes to index 1, giving A, B, C.
              if (i == 0) {
                // curr-index == 0 -> no more allocations before this one
                // possible, just append.
                final AllocationTreeNode newChild = new AllocationTreeNode(alloc.getName(), true);
                appendNode(diagramObjectNode, newChild);
              } else {
                // allocation has some allocations before it.
                // try insert after last curr-allocation in new-config.
                final int lastPreIndex = getAllocationChildIndex(diagramObjectNode,
                    currentAllocations.get(i - 1).getName());
                // The predecessor was not kept by the source, so the allocation is appended.
                // addAllocation skips it if the name is already present.
                if (lastPreIndex == -1) {
                  // last pre allocation doesnt exist anymore, just append.
                  addAllocation(diagramObjectNode, new AllocationTreeNode(alloc.getName(), true));
                } else {
                  final AllocationTreeNode newChild = new AllocationTreeNode(alloc.getName(), true);
                  // lastPreIndex is a position among all children, as returned by parent.getIndex,
                  // so the insert lands right after the predecessor even when other node types are
                  // present.
                  getTreeModel().appendNode(diagramObjectNode, newChild, lastPreIndex + 1);
                }
              }
            }
          }
        }
      }
    } catch (final Exception ex) {
      // Any failure is only logged. Diagram objects already processed stay merged and the
      // remaining ones are not touched.
      Tracer.log(ex);
    }
  }

  /**
   * Returns the child position of the allocation node with the given name, or -1.
   */
  private int getAllocationChildIndex(final DiagramObjectTreeNode parent, final String name) {
    // Returns the first match's index among all of parent's children, not its position within the
    // allocation-only list.
    for (final AllocationTreeNode child : getAllocationNodes(parent)) {
      if (child.getObjectName().equals(name)) {
        return parent.getIndex(child);
      }
    }
    return -1;
  }

  /**
   * Called after a store. Clearing the flags stops these allocations from being treated as unsaved
   * additions by a later mergeAllocations.
   */
  void modelStored() {
    final Enumeration<TreeNode> allocationTreeNodes = getRootNode()
        .breadthFirstEnumeration();
    // remove isNew-Flag from allocation trees nodes.
    while (allocationTreeNodes.hasMoreElements()) {
      final DiagramObjectTreeNode allocationTreeNode = (DiagramObjectTreeNode) allocationTreeNodes
          .nextElement();
      if (allocationTreeNode instanceof AllocationTreeNode) {
        ((AllocationTreeNode) allocationTreeNode).setNew(false);
      }
    }
  }

  /**
   * Builds up a MapProperty containing all allocation information. This Map is
   * used to store all allocation information.
   * 
   * @return the allocations per diagram object
   */
  MapProperty toMetadataAllocationProperty() {
    // Starts from a copy of the default allocations map and empties it, so the result holds only
    // the tree's entries.
    final MapProperty propertyRegistry = ServerConfiguration.MetadataAllocationsDefault.copy();
    propertyRegistry.clear();
    final List<String> diagramObjectNames = MetadataManagerHelper.getDiagramObjectNames();
    for (final String diagramObjectName : diagramObjectNames) {
      final List<AllocationTreeNode> allocations = getAllocationNodes(DiagramObjectTreeNodeFactory
          .getInstance(diagramObjectName));
      // Diagram objects with no allocations get no key at all. mergeAllocations and
      // updateMetadataAllocations read a missing key as no allocations.
      if (allocations.isEmpty()) {
        continue;
      }
      final ListProperty allocList = new ListProperty(diagramObjectName);
      for (final AllocationTreeNode allocation : allocations) {
        // Each allocation is stored as a property named after the metadata with an empty value.
        // Its new flag is carried along so mergeAllocations can tell unsaved additions apart.
        final StringProperty prop = new StringProperty(allocation.getObjectName(), "");
        prop.setNew(allocation.isNew());
        allocList.addProperty(prop);
      }
      propertyRegistry.setProperty(allocList);
    }
    return propertyRegistry;
  }

  /**
   * Updates the tree with the given registry and allocationsProperty.
   * 
   * @param registry the metadata-registry
   * @param allocationsProperty the allocations
   * @param fromServer true if the configuration has been loaded from server.
   *        Used to set the new-tag in allocation nodes.
   */
  void updateMetadataAllocations(final MapProperty registry, final MapProperty allocationsProperty,
      final boolean fromServer) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateMetadataAllocations");
    }
    // reset tree.
    getTreeModel().deleteAllNodes();
    ((AllocationTreeModel) getTreeModel()).buildTree();

    // now load tree gui with new allocation-data:
    final List<String> diagramObjectNames = MetadataManagerHelper.getDiagramObjectNames();
    for (final String diagramObjectName : diagramObjectNames) {
      final DiagramObjectTreeNode diagramObjectNode = DiagramObjectTreeNodeFactory
          .getInstance(diagramObjectName);
      try {
        final ListProperty diagramObjectAllocations = (ListProperty) allocationsProperty
            .get(diagramObjectName);
        if (diagramObjectAllocations != null) {
          for (int i = 0; i < diagramObjectAllocations.size(); i++) {
            final String allocationPropertyName = diagramObjectAllocations.get(i).getName();
            // Only names present in the registry are allocated. An unknown name instead removes
            // every node with that name anywhere in the tree, including nodes added for diagram
            // objects handled earlier.
            if (registry.containsProperty(allocationPropertyName)) {
              if (!diagramObjectNode.allocationExists(allocationPropertyName)) {
                // Data loaded from the server is marked as stored (not new). Any other source
                // marks it as new, so it counts as an unsaved addition.
                addAllocation(diagramObjectNode, new AllocationTreeNode(allocationPropertyName, !fromServer));
              }
            } else {
              // remove all existing allocation
              // (there can be more then one node, since more then one object can
              // reference the same metadata element)
              final List<AllocationTreeNode> allocationNodes = getAllocationNodes(allocationPropertyName);
              for (final AllocationTreeNode allocationTreeNode : allocationNodes) {
                getTreeModel().deleteNode(allocationTreeNode);
              }
            }
          }
        }
      } catch (final ClassCastException ex) {
        // An entry of the wrong type skips only this diagram object, and the loop continues with
        // the next one.
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("Invalid property type (must be ListProperty) of " + diagramObjectName);
        }
      }
    }
    // Leaves every diagram object expanded, so all allocations are visible after a reload.
    expandAll();
  }

  /*
   * (non-Javadoc)
   * @see
   * com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree#getMoveNodeDownAction
   * ()
   */
  @Override
  public MoveNodeDownAction<DiagramObjectTreeNode> getMoveNodeDownAction() {
    if (fMoveAllocationDownAction == null) {
      fMoveAllocationDownAction = new MoveNodeDownAction<DiagramObjectTreeNode>() {
        @Override
        public AbstractBaseTree<DiagramObjectTreeNode> getBaseTree() {
          return AllocationTree.this;
        }

        @Override
        public boolean canPerform() {
          // Moving is allowed only when every selected node is an allocation, so these actions
          // never reorder diagram object nodes.
          return super.canPerform()
              && AllocationTree.this.onlyAllocationNodesSelected(AllocationTree.this.getSelectedNodes());
        }
      };
    }
    return fMoveAllocationDownAction;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree#getMoveNodeUpAction()
   */
  @Override
  public MoveNodeUpAction<DiagramObjectTreeNode> getMoveNodeUpAction() {
    if (fMoveAllocationUpAction == null) {
      fMoveAllocationUpAction = new MoveNodeUpAction<DiagramObjectTreeNode>() {
        @Override
        public AbstractBaseTree<DiagramObjectTreeNode> getBaseTree() {
          return AllocationTree.this;
        }

        @Override
        public boolean canPerform() {
          // Same restriction as the move-down action: a selection containing any diagram object
          // node disables moving up.
          return super.canPerform()
              && AllocationTree.this.onlyAllocationNodesSelected(AllocationTree.this.getSelectedNodes());
        }
      };
    }
    return fMoveAllocationUpAction;
  }

  /**
   * Checks whether the given list of tree-nodes only consists of
   * {@link AllocationTreeNode}s or not.<br>
   * 
   * @param selectedNodes the nodes to check
   * @return <b>true</b>: the list is not empty and only consists of
   *         AllocationTreeNodes!<br>
   *         <b>false</b> otherwise
   */
  protected boolean onlyAllocationNodesSelected(final List<DiagramObjectTreeNode> selectedNodes) {
    // A null or empty selection counts as not allocation-only, which keeps both move actions
    // disabled when nothing is selected.
    if (selectedNodes == null || selectedNodes.isEmpty()) {
      return false;
    }
    for (final DiagramObjectTreeNode selectedNode : selectedNodes) {
      if (!(selectedNode instanceof AllocationTreeNode)) {
        return false;
      }
    }
    return true;
  }
}
