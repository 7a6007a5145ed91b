/*
 * Shows the current user's local workflow diagrams as a tree and supplies the actions that work on
 * them: create, delete, rename, publish, compare, schema and type loading, metadata clearing,
 * variable migration, task-rule viewing and property editing. Each action is built by its getter
 * on first request and then cached in a field, so key bindings, context-menu builders and the base
 * tree all share one instance. Most of the anonymous subclasses either point the action back at
 * this tree or narrow canPerform to the current selection. The constructor subscribes to diagram
 * rename, diagram delete and group rename events. eventOccurred handles delete and group rename
 * itself and hands every other subject to the superclass.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.DiagramGroupRenamedEvent;
import com.velnonex.ibis.configuration.workflowtool.actions.LocalWorkflowDeleteAction;
import com.velnonex.ibis.configuration.workflowtool.actions.LocalWorkflowRenameAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowCreateAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowMigrateToNewVariablesAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowPropertiesEditAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowPublishAction;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowRemoveObsoleteMetadataAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.ConstraintsDiagramEditSchemaAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.LoadTypesFromSchemaAction;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.CompareDiagramWizardAction;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.TaskRulesViewAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Tree Component holding the local diagrams / workflows
 * 
 */
public class LocalWorkflowTree extends BaseWorkflowTree {

	private static final IBISTracer TRACER = IBISTracer.getTracer(LocalWorkflowTree.class);

	// ------- Actions -------
	private WorkflowCreateAction createWorkflowAction;
	/**
	 * Like createWorkflowAction above, each of these fields stays null until its getter creates
	 * the action. Inside this class every use goes through that getter.
	 */
	private LocalWorkflowDeleteAction deleteWorkflowAction;
	private CompareDiagramWizardAction compareWorkflowsAction;
	private WorkflowPublishAction publishWorkflowsAction;
	private WorkflowRemoveObsoleteMetadataAction clearMetaDataAction;
	private WorkflowMigrateToNewVariablesAction migrateTWFVariablesAction;
	private ConstraintsDiagramEditSchemaAction editDiagramSchemaAction;
	private WorkflowPropertiesEditAction editWorkflowAction;
	private LoadTypesFromSchemaAction loadTypesFromSchemaAction;
	private TaskRulesViewAction viewTaskRulesAction;
	private LocalWorkflowRenameAction renameWorkflowAction;

	/**
	 * Multiple-interval selection lets users select several nodes at once. Rename and load-types
	 * check getSelectedNodeCount() == 1, so they stay disabled while more than one node is
	 * selected.
	 */
	public LocalWorkflowTree(String treeName) {
		super(treeName);
		TRACER.debug("LocalWorkflowTree(treeName=" + treeName + ")");
		setMultipleIntervalSelection();
		// The handler acts only on a left click with a count of two or more, with exactly one node
		// selected and Ctrl held down. Any other click passes through to the tree's normal
		// handling.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Open server version of workflow on "CTRL+Double Click".
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2) {
					if (getSelectedNodeCount() == 1) {
						if (e.isControlDown()) {
							// Consuming the event marks the click as handled, so later listeners
							// that check isConsumed can ignore it.
							e.consume();
							WorkflowTreeNode workflowTreeNode = getSelectedNode();
							if (workflowTreeNode.isWorkflow()) {
								// A workflow with status new has no server version to show. This
								// includes workflows reset to new by a DIAGRAM_DELETED_EVENT.
								if (!workflowTreeNode.getWorkflow().isNew()) {
									// The action runs at once with a null ActionEvent instead of
									// being triggered from a menu or key binding.
									new ShowAnotherWorkflowAction(workflowTreeNode.getWorkflow(), null, null, null, true)
											.actionPerformed(null);
								}
							}
						}
					}
				}
			}
		});
		// The three subjects arrive in eventOccurred. DIAGRAM_RENAMED_EVENT has no case of its own
		// there, so the default branch passes it to the superclass.
		ObservationManager.register("DIAGRAM_RENAMED_EVENT", this);
		ObservationManager.register("DIAGRAM_DELETED_EVENT", this);
		ObservationManager.register("DIAGRAM_GROUP_RENAMED_EVENT", this);
	}

	/**
	 * The superclass bindings are registered first. Each getter call below also creates its action
	 * if it does not exist yet.
	 */
	@Override
	public void registerKeyBindings() {
		super.registerKeyBindings();
		registerKeyBinding(getClearMetadataAction());
		registerKeyBinding(getCompareWorkflowsAction());
		registerKeyBinding(getCompareWorkflowsAction());
		registerKeyBinding(getEditDiagramSchemaAction());
		registerKeyBinding(getEditWorkflowPropertiesAction());
		registerKeyBinding(getRenameWorkflowAction());
		registerKeyBinding(getLoadTypesFromSchemaAction());
		registerKeyBinding(getMigrateTWFVariablesAction());
		registerKeyBinding(getPublishWorkflowsAction());
		registerKeyBinding(getViewTaskRulesAction());
	}

	@Override
	public String getComponentName() {
		return "LocalWorkflows";
	}

	@Override
	public void showDetailsForSelectedNode(WorkflowTreeNode selectedNode) {
		// requestFocus puts keyboard focus back on the tree after the panel shows the workflow, so
		// this tree's key bindings keep working.
		BasePanel.getWorkflowPanel().showWorkflow(selectedNode, false, true, true, null);
		requestFocus();
	}

	@Override
	public void eventOccurred(String subject, Object object) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
		}
		switch (subject) {
			// The payload must be the deleted diagram's name as a String; any other payload is
			// ignored. The local copy stays in the tree, but its status is forced to new so it
			// counts as unpublished again. nodeChanged then tells the model's listeners to redraw
			// that row.
			case "DIAGRAM_DELETED_EVENT":
				if (object instanceof String diagramName) {
					final WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(diagramName);
					if (null != workflowTreeNode) {
						final I_Workflow workflow = workflowTreeNode.getWorkflow();
						if (null != workflow) {
							workflow.setStatusForced("new");
							getTreeModel().nodeChanged(workflowTreeNode);
						}
					}
				}
				break;
			// Both groups are looked up under the current user with an empty user group and the
			// event's folder type. If the old name does not resolve to a WorkflowGroupTreeNode,
			// nothing is moved, sorted or saved.
			case "DIAGRAM_GROUP_RENAMED_EVENT":
				if (object instanceof DiagramGroupRenamedEvent diagramGroupRenamedEvent) {
					final WorkflowTreeNode existingOldLocalWorkflowTreeNode =
							getWorkflowTreeNodeByBaseData(
									CurrentUser.getName(),
									"",
									diagramGroupRenamedEvent.getFolderType(),
									diagramGroupRenamedEvent.getOldDiagramGroupName());
					if (existingOldLocalWorkflowTreeNode instanceof WorkflowGroupTreeNode existingOldLocalWorkflowGroupTreeNode) {
						final WorkflowTreeNode parentOfGroupTreeNodes = (WorkflowTreeNode) existingOldLocalWorkflowGroupTreeNode.getParent();
						final WorkflowTreeNode existingNewLocalWorkflowTreeNode =
								getWorkflowTreeNodeByBaseData(
										CurrentUser.getName(),
										"",
										diagramGroupRenamedEvent.getFolderType(),
										diagramGroupRenamedEvent.getNewDiagramGroupName());
						// A group with the new name already exists, so the two groups are merged
						// instead of renamed.
						if (existingNewLocalWorkflowTreeNode instanceof WorkflowGroupTreeNode existingNewLocalWorkflowGroupTreeNode) {
							// Entfernen aller DiagrammBäume, die zur alten Gruppe gehören
							// und in die neue Gruppe verschieben
							for (int i = existingOldLocalWorkflowGroupTreeNode.getChildCount() - 1; i > -1; i--) {
								final WorkflowTreeNode localWorkflowTreeNodeOfGroup = (WorkflowTreeNode) existingOldLocalWorkflowGroupTreeNode.getChildAt(i);
								existingOldLocalWorkflowGroupTreeNode.remove(localWorkflowTreeNodeOfGroup);
								localWorkflowTreeNodeOfGroup.getWorkflow().setGroup(existingNewLocalWorkflowGroupTreeNode.getWorkflowGroup());
								getTM().insertNodeInto(localWorkflowTreeNodeOfGroup, existingNewLocalWorkflowGroupTreeNode);
							}
							// entfernen der alten Gruppe
							parentOfGroupTreeNodes.remove(existingOldLocalWorkflowGroupTreeNode);
						} else {
							// keine neue Gruppe gefunden, also alte Gruppe umbenennen ...
							existingOldLocalWorkflowGroupTreeNode.getWorkflowGroup().setName(diagramGroupRenamedEvent.getNewDiagramGroupName());
							// The group object is renamed in place. refreshData updates the node
							// from it, and every child stays under the same node for the check
							// below.
							existingOldLocalWorkflowGroupTreeNode.refreshData();
							// Konsistenzprüfung
							if (existingOldLocalWorkflowGroupTreeNode.getChildCount() > 0) {
								I_WorkflowGroup additionalWorkflowGroup = null;
								WorkflowGroupTreeNode additionalWorkflowGroupTreeNode = null;
								// Each child is matched by workflow name against the server tree.
								// The loop again counts down, because some children may be removed
								// from this node.
								for (int i = existingOldLocalWorkflowGroupTreeNode.getChildCount() - 1; i > -1; i--) {
									final WorkflowTreeNode localWorkflowTreeNodeOfGroup = (WorkflowTreeNode) existingOldLocalWorkflowGroupTreeNode.getChildAt(i);
									// Prüfen auf gleichen Besitzer
									final WorkflowTreeNode serverWorkflowTreeNode = BasePanel.getWorkflowPanel()
											.getServerWorkflowTree()
											.getWorkflowTreeNode(localWorkflowTreeNodeOfGroup.getWorkflow().getName());
									if (null != serverWorkflowTreeNode) {
										// Example: group A is renamed to B and holds x and y. The
										// server owner of x equals the event owner, but the owner
										// of y differs. x stays in B, and y moves to a new group
										// node named A under the same parent.
										if (!serverWorkflowTreeNode.getOwner().equals(diagramGroupRenamedEvent.getOwner())) {
											// anderer Besitzer: unter dem alten Gruppennamen in einer zusätzlichen Gruppe ablegen
											if (null == additionalWorkflowGroup) {
												// Both the extra group and its node are created only
												// once, for the first child with a different owner.
												// The group takes its type from that child's server
												// workflow, and later mismatching children join the
												// same node.
												additionalWorkflowGroup = new DefaultWorkflowGroup(diagramGroupRenamedEvent.getOldDiagramGroupName(), serverWorkflowTreeNode.getWorkflow().getType());
											}
											if (null == additionalWorkflowGroupTreeNode) {
												additionalWorkflowGroupTreeNode =
														new WorkflowGroupTreeNode(
																CurrentUser.getName(),
																"",
																additionalWorkflowGroup,
																diagramGroupRenamedEvent.getFolderType());
												getTM().insertNodeInto(additionalWorkflowGroupTreeNode, parentOfGroupTreeNodes);
											}
											existingOldLocalWorkflowGroupTreeNode.remove(localWorkflowTreeNodeOfGroup);
											localWorkflowTreeNodeOfGroup.getWorkflow().setGroup(additionalWorkflowGroup);
											getTM().insertNodeInto(localWorkflowTreeNodeOfGroup, additionalWorkflowGroupTreeNode);
										} else {
											// identischer Besitzer ...
											localWorkflowTreeNodeOfGroup.getWorkflow().setGroup(existingOldLocalWorkflowGroupTreeNode.getWorkflowGroup());
										}
									} else {
										// ACHTUNG: Workflow auf dem Server fehlt komplett, bleibt in der umbenannten Gruppe ...
										localWorkflowTreeNodeOfGroup.getWorkflow().setGroup(existingOldLocalWorkflowGroupTreeNode.getWorkflowGroup());
									}
								}
							}
						}
						// die geänderten Knoten in Alphabetische Reihenfolge bringen
						sortChildren(new TreePath(parentOfGroupTreeNodes));
						// alle lokalen Workflows speichern
						BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);
					}
				}
				break;
			default:
				super.eventOccurred(subject, object);
		}

	}

	@Override
	public AppendTreeNodeAction<WorkflowTreeNode> getAppendNodeAction() {
		// The create action is allowed only when a node is selected. If the node has no folder
		// type, it is enough that the user can edit any workflow type at all. Otherwise, or if no
		// type is editable, the user must be able to edit the node's folder type at some level.
		if (null == createWorkflowAction) {
			createWorkflowAction = new WorkflowCreateAction(this) {
				@Override
				public boolean canPerform() {
					WorkflowTreeNode selectedLocalNode = getBaseTree().getSelectedNode();
					if (null != selectedLocalNode) {
						String type = selectedLocalNode.getFolderType();
						if (StringUtil.isNotSet(type) && LocalWorkflowTree.this.canEditAnyWorkflowType()) {
							return true;
						}
						return LocalWorkflowTree.this.canUserEditWorkflowOfTypeOnAnyHierarchicalLevel(type);
					}
					return false;
				}

			};
		}
		return createWorkflowAction;
	}

	@Override
	public DeleteTreeNodesAction<WorkflowTreeNode> getDeleteSelectedNodesAction() {
		// The delete action is tied to this tree by overriding getBaseTree.
		if (null == deleteWorkflowAction) {
			deleteWorkflowAction = new LocalWorkflowDeleteAction() {
				@Override
				public AbstractBaseTree<WorkflowTreeNode> getBaseTree() {
					return LocalWorkflowTree.this;
				}
			};
		}
		return deleteWorkflowAction;
	}

	private LocalWorkflowRenameAction getRenameWorkflowAction() {
		// Renaming is allowed only for exactly one selected diagram node that is not protected,
		// and only if the base action also agrees. For a protected diagram, canPerform shows an
		// information message every time it is evaluated, in addition to returning false.
		if (null == renameWorkflowAction) {
			renameWorkflowAction = new LocalWorkflowRenameAction() {
				@Override
				public boolean canPerform() {
					final WorkflowTreeNode node = getWorkflowTreeNode();
					if (null != node) {
						if (LocalWorkflowTree.this.isDiagramNode(node)) {
							if (node.getWorkflow().isProtected()) {
								IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedDiagram.NoRenaming"));
								return false;
							}
							if (LocalWorkflowTree.this.getSelectedNodeCount() == 1) {
								return super.canPerform();
							}
						}
					}
					return false;
				}

				// The node to rename is always the tree's current selection, which is the node
				// canPerform inspects above.
				@Override
				public WorkflowTreeNode getWorkflowTreeNode() {
					return LocalWorkflowTree.this.getSelectedNode();
				}
			};
		}
		return renameWorkflowAction;
	}

	@Override
	public EditTreeNodeAction<WorkflowTreeNode> getEditSelectedNodeAction() {
		// This tree offers no edit action.
		return null;
	}

	/**
	 * Items appear in call order. Publish is added with addActionMenuItem, and the others go
	 * through addOrNotActionMenuItem.
	 */
	@Override
	protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
		popupMenu.addActionMenuItem(getPublishWorkflowsAction());
		popupMenu.addOrNotActionMenuItem(getEditDiagramSchemaAction());
		popupMenu.addOrNotActionMenuItem(getRenameWorkflowAction());
		popupMenu.addOrNotActionMenuItem(getLoadTypesFromSchemaAction());
		popupMenu.addOrNotActionMenuItem(getCompareWorkflowsAction());
		popupMenu.addOrNotActionMenuItem(getMigrateTWFVariablesAction());
		popupMenu.addOrNotActionMenuItem(getViewTaskRulesAction());
	}

	@Override
	protected void appendDeleteActionsToContextMenu(ISPopupMenu popupMenu) {
		// canUseClearing() is passed as the extra condition for the clear-metadata item. Both
		// getter calls return the same cached action.
		popupMenu.addOrNotActionMenuItem(getClearMetadataAction(), getClearMetadataAction().canUseClearing());
	}

	@Override
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
		popupMenu.addSeparator();
		popupMenu.addActionMenuItem(getEditWorkflowPropertiesAction());
	}

	/**
	 * Any node that reports isWorkflow() counts as a diagram here; group and folder nodes do not.
	 */
	private boolean isDiagramNode(WorkflowTreeNode node) {
		return node.isWorkflow();
	}

	/**
	 * The properties action reads its target tree from this instance. This getter is public, as is
	 * the publish getter, so they can be reached from outside the class.
	 */
	public WorkflowPropertiesEditAction getEditWorkflowPropertiesAction() {
		if (editWorkflowAction == null) {
			editWorkflowAction = new WorkflowPropertiesEditAction() {
				@Override
				public BaseWorkflowTree getWorkflowTree() {
					return LocalWorkflowTree.this;
				}
			};
		}
		return editWorkflowAction;
	}

	private TaskRulesViewAction getViewTaskRulesAction() {
		if (viewTaskRulesAction == null) {
			viewTaskRulesAction = new TaskRulesViewAction(this);
		}
		return viewTaskRulesAction;
	}

	private LoadTypesFromSchemaAction getLoadTypesFromSchemaAction() {
		if (loadTypesFromSchemaAction == null) {
			// Loading types needs the base permission, exactly one selected node, and that node
			// must be a resource diagram. The types are loaded into the workflow panel's resource
			// diagram editor.
			loadTypesFromSchemaAction = new LoadTypesFromSchemaAction() {
				@Override
				public boolean canPerform() {
					if (super.canPerform() && LocalWorkflowTree.this.getSelectedNodeCount() == 1) {
						return BaseWorkflowTree.isResourceDiagram(getSelectedWorkflowTreeNode());
					}
					return false;
				}

				@Override
				public ConstraintsDiagramEdit getDrawSurface() {
					return BasePanel.getWorkflowPanel().getDrawPanelResourceDiagramEdit();
				}

				@Override
				public WorkflowTreeNode getSelectedWorkflowTreeNode() {
					return LocalWorkflowTree.this.getSelectedNode();
				}
			};
		}
		return loadTypesFromSchemaAction;
	}

	private ConstraintsDiagramEditSchemaAction getEditDiagramSchemaAction() {
		if (editDiagramSchemaAction == null) {
			// The schema-edit, migration and clear-metadata actions below all take their target
			// tree from this instance through getWorkflowTree.
			editDiagramSchemaAction = new ConstraintsDiagramEditSchemaAction() {
				@Override
				public BaseWorkflowTree getWorkflowTree() {
					return LocalWorkflowTree.this;
				}
			};
		}
		return editDiagramSchemaAction;
	}

	private WorkflowMigrateToNewVariablesAction getMigrateTWFVariablesAction() {
		if (migrateTWFVariablesAction == null) {
			migrateTWFVariablesAction = new WorkflowMigrateToNewVariablesAction() {
				@Override
				public BaseWorkflowTree getWorkflowTree() {
					return LocalWorkflowTree.this;
				}
			};
		}
		return migrateTWFVariablesAction;
	}

	private WorkflowRemoveObsoleteMetadataAction getClearMetadataAction() {
		if (clearMetaDataAction == null) {
			clearMetaDataAction = new WorkflowRemoveObsoleteMetadataAction() {

				@Override
				public BaseWorkflowTree getWorkflowTree() {
					return LocalWorkflowTree.this;
				}
			};
		}
		return clearMetaDataAction;
	}

	public WorkflowPublishAction getPublishWorkflowsAction() {
		if (publishWorkflowsAction == null) {
			// Publishing is also blocked while any server view wizard or server edit wizard is
			// open, meaning both maps must be empty.
			publishWorkflowsAction = new WorkflowPublishAction() {

				@Override
				public BaseWorkflowTree getWorkflowTree() {
					return LocalWorkflowTree.this;
				}

				@Override
				public boolean canPerform() {
					return super.canPerform() &&
							BasePanel.getOpenServerViewWizardMap().isEmpty() &&
							BasePanel.getOpenServerEditWizardMap().isEmpty();
				}
			};
		}
		return publishWorkflowsAction;
	}

	private CompareDiagramWizardAction getCompareWorkflowsAction() {
		if (compareWorkflowsAction == null) {
			// isLocalCompare returning true marks this compare action as working on the local
			// tree.
			compareWorkflowsAction = new CompareDiagramWizardAction(this) {
				@Override
				public boolean isLocalCompare() {
					return true;
				}
			};
		}
		return compareWorkflowsAction;
	}

	/**
	 * Compares all Workflowtypes against User, UserGroupe, SuperUserGroup
	 *
	 * @return true in case User is allowd to edit in any of the possibilities
	 */
	private boolean canEditAnyWorkflowType() {
		// The loop stops at the first type that passes. If ALL_TYPES is empty, the result is
		// false.
		for (int i = 0; i < I_Workflow.ALL_TYPES.length; i++) {
			String type = I_Workflow.ALL_TYPES[i];
			if (canUserEditWorkflowOfTypeOnAnyHierarchicalLevel(type)) {
				return true;
			}
		}
		return false;
	}

	private boolean canUserEditWorkflowOfTypeOnAnyHierarchicalLevel(String type) {
		// The permission levels are checked in this order: super user group, user group, then
		// user. The first grant returns true.
		if (CurrentUser.canEditWorkflowsInHisSuperUserGroup(type)) {
			return true;
		}
		if (CurrentUser.canEditWorkflowsInHisUserGroup(type)) {
			return true;
		}
		return CurrentUser.canEditWorkflowsInHisUser(type);
	}

}
