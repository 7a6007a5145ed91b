/*
 * Swing tree for the server module repository, offering context-menu and key-bound actions to
 * edit, activate, tag, compare, deploy, export and migrate modules. Most actions are built lazily
 * by a getter and cached in a field, and their anonymous subclasses read this tree's selection
 * when they run, so one instance serves every later selection. The constructor installs the
 * selection model, routes double clicks and Enter through handle, and subscribes to module and tag
 * events via ObservationManager. Module children are loaded when a node is about to expand, and
 * clicks on a selected module never toggle expansion.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.actions.CompareTargetModuleAction;
import com.velnonex.ibis.configuration.module.actions.ExportTaskTextsAction;
import com.velnonex.ibis.configuration.module.actions.ImportTaskTextsAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCreateAction;
import com.velnonex.ibis.configuration.module.actions.ModuleDeployAction;
import com.velnonex.ibis.configuration.module.actions.ModuleExportAction;
import com.velnonex.ibis.configuration.module.actions.ModuleImportAction;
import com.velnonex.ibis.configuration.module.actions.ModuleSchedulerViewAction;
import com.velnonex.ibis.configuration.module.actions.ModuleTaggingAction;
import com.velnonex.ibis.configuration.module.actions.ModuleTaggingWithVersionAction;
import com.velnonex.ibis.configuration.module.actions.ServerMigrationToSaxonAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleActivateAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleAddFavouriteAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleCopyAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleDeActivateAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleDeleteAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleEditAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleMoveAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleRenameAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleShowVersionInfoAction;
import com.velnonex.ibis.configuration.module.actions.ShowTechnicalModuleSettingsAction;
import com.velnonex.ibis.configuration.module.actions.UnlockCheckedOutModuleAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.ExpandAllAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.CompareModuleWizardAction;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

/**
 * Tree to display the server module repository
 */
public class ServerModuleTree extends BaseModuleTree implements TreeWillExpandListener {

	/**
	 * Action cache: each field stays null until its getter first runs. The favourites fields are
	 * the exception, because their getters overwrite them on every call.
	 */
	private AppendTreeNodeAction<ModuleTreeNode> createModuleAction;
	private DeleteTreeNodesAction<ModuleTreeNode> deleteServerModulesAction;
	private EditTreeNodeAction<ModuleTreeNode> editModuleTreeNodeAction;
	private AddFavouritesAction<ModuleTreeNode> addFavouritesAction;
	private AddFavouritesAction<ModuleTreeNode> addFavouritesListAction;
	private AddFavouritesAction<ModuleTreeNode> removeFavouritesListAction;
	private UnlockCheckedOutModuleAction unlockModulesAction;
	private ShowTechnicalModuleSettingsAction showModulePropertiesAction;
	private CompareModuleWizardAction compareModulesAction;
	private ModuleExportAction exportModuleAction;
	private ModuleDeployAction deployModuleAction;
	private ServerModuleActivateAction activateServerModulesAction;
	private ServerModuleDeActivateAction deActivateServerModulesAction;
	private ServerModuleShowVersionInfoAction showModuleVersionInfoAction;
	private CopyTreeNodesAction<ModuleTreeNode> copyModuleAction;
	private ModuleTaggingWithVersionAction moveTagAction;
	private ModuleSchedulerViewAction showModuleSchedulerAction;
	private ServerModuleRenameAction renameModuleAction;
	private ModuleTaggingAction tagModuleAction;
	private ExpandAllAction<ModuleTreeNode> expandAllAction;
	private ServerModuleMoveAction moveModuleAction;
	private CompareTargetModuleAction compareModuleWithPEAction;
	private ServerMigrationToSaxonAction serverMigrationToSaxonAction;

	public ServerModuleTree() {
		setSelectionModel(new ModuleTreeSelectionModel());
		// The tree listens to itself so treeWillExpand can load a module's children before the
		// node opens.
		addTreeWillExpandListener(this);
		// Refreshes the delete action's label on every selection change. The cast holds because
		// this class's getDeleteSelectedNodesAction always creates a ServerModuleDeleteAction.
		addTreeSelectionListener(e -> {
            if (getDeleteSelectedNodesAction() != null) {
                ((ServerModuleDeleteAction) getDeleteSelectedNodesAction()).updateActionName();
            }
        });
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click count of two or more qualifies, so a triple click also reaches handle.
				// Without Alt or Ctrl held, handle does nothing.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2) {
					handle(e, getSelectedNode());
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter takes the same route as a double click and has no effect here without a
				// modifier.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					handle(e, getSelectedNode());
				}
			}
		});
		// we want events
		ObservationManager.register("MODULE_ADDED", this);
		ObservationManager.register("MODULE_UPDATED", this);
		ObservationManager.register("SERVER_MODULE_DELETED", this);
		ObservationManager.register("SERVER_MODULE_RENAMED", this);
		ObservationManager.register("SERVER_MODULE_MOVED", this);
		// Tag events are observed as well, since nodes in this tree are identified by module name
		// plus tag name, as the lookup in handle shows.
		ObservationManager.register("MODULE_TAG_CREATED_EVENT", this);
		ObservationManager.register("MODULE_TAG_MOVED_EVENT", this);
		ObservationManager.register("MODULE_TAG_DELETED_EVENT", this);
		ObservationManager.register("MODULE_TAG_MODIFIED_EVENT", this);
		ObservationManager.register("REPOSITORY_TAG_CREATED_EVENT", this);
		ObservationManager.register("REPOSITORY_TAG_DELETED_EVENT", this);
		ObservationManager.register("REPOSITORY_TAG_RENAMED_EVENT", this);
	}
	

	@Override
	public void registerKeyBindings() {
		// Parent bindings come first. Each getter below creates its action if needed, so the
		// bindings exist before any context menu has been opened.
		super.registerKeyBindings();
		registerKeyBinding(getActivateModulesAction());
		registerKeyBinding(getDeActivateModulesAction());
		registerKeyBinding(getCompareModulesAction());
		registerKeyBinding(getMoveTagAction());
		registerKeyBinding(getRenameModuleAction());
		registerKeyBinding(getShowModulePropertiesAction());
		registerKeyBinding(getShowModuleSchedulerAction());
		registerKeyBinding(getShowModuleVersionInformationAction());
		registerKeyBinding(getTagModuleAction());
		registerKeyBinding(getMoveModuleAction());
		registerKeyBinding(getCompareTargetModuleAction());
	}

	//currently not a double click action to open a new module window
	@Override
	public void doDoubleClickAction(MouseEvent evt) {
	}

	/**
	 * With Alt held and versioning licensed, this looks up the owner's tag list and shows the node
	 * for the same module under the active tag. For example, module Orders with active tag Release
	 * yields the node identified by (Orders, Release), and nothing happens if no such node exists.
	 * With Ctrl held it runs the edit action. Either branch consumes the event so the default
	 * handling does not also run.
	 */
	private void handle(InputEvent e, ModuleTreeNode moduleNode) {
		if (e.isAltDown()) {
			e.consume();
			if (CurrentUser.hasVersioningLicensed()) {
				TagList tagList = ServerTaglists.getInstance().getTaglist(moduleNode.getOwnerName());
				// Without an active tag name there is no target node, so the Alt gesture is
				// silently ignored.
				if (tagList.isActiveTagNameSet()) {
					ModuleTreeNode taggedModuleNode = getModuleTreeNode(new ModuleIdentifier(moduleNode.getModuleData().getModuleName(), tagList.getActiveTagName()));
					if (taggedModuleNode != null) {
						showTreeNode(taggedModuleNode);
					}
				}
			}
		} else if (e.isControlDown()) {
	        e.consume();
			// The edit action is invoked directly with a null ActionEvent, so its code must not
			// rely on the event.
			getEditSelectedNodeAction().actionPerformed(null);
		}
	}

    @Override
    public void showDetailsForSelectedNode(ModuleTreeNode selectedNode) {
        // The shared editor panel is left alone while this tree is not on screen. Otherwise the
        // panel is updated and focus returns to the tree so keyboard navigation keeps working.
        if (this.isShowing()) {
            BasePanel.getModuleEditorPanel().showServerModuleDetails(selectedNode);
            this.requestFocusInWindow();
        }
    }

    @Override
    protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
		super.appendEditActionsToContextMenu(popupMenu);
		// Each of these entries goes through addOrNotActionMenuItem, so the menu decides per
		// action whether it appears.
		popupMenu.addOrNotActionMenuItem(getUnlockDiagramsAction());
		popupMenu.addOrNotActionMenuItem(getRenameModuleAction());
		popupMenu.addOrNotActionMenuItem(getActivateModulesAction());
		popupMenu.addOrNotActionMenuItem(getDeActivateModulesAction());
		popupMenu.addOrNotActionMenuItem(getServerMigrationToSaxonAction());
	}

	/**
	 * {@inheritDoc}
	 *
	 * Add some Actions that are specific to the Module tree to a popup menu
	 *
	 */
	@Override
	protected void appendImportExportActionsToContextMenu(ISPopupMenu popupMenu) {
		super.appendImportExportActionsToContextMenu(popupMenu);
		popupMenu.addSeparator();
		// The import submenu creates new action objects each time the popup is assembled. The
		// export submenu reuses the cached module export action and adds a fresh task-text export
		// action.
		addImportMenu(popupMenu);
		addExportMenu(popupMenu);
		// Added with addActionMenuItem, unlike the two compare entries after it.
		popupMenu.addActionMenuItem(getDeployModuleAction());
		popupMenu.addOrNotActionMenuItem(getCompareModulesAction());
		popupMenu.addOrNotActionMenuItem(getCompareTargetModuleAction());
	}

	private void addImportMenu(ISPopupMenu menu) {
		ISMenu importMenu = menu.addMenu(BasePanel.getLangString("WorkflowImportMenu.Top"));
		importMenu.addActionMenuItem(new ModuleImportAction());
		importMenu.addSeparator();
		importMenu.addActionMenuItem(new ImportTaskTextsAction());
	}

	private void addExportMenu(ISPopupMenu menu) {
		ISMenu exportMenu = menu.addMenu(BasePanel.getLangString("WorkflowExportMenu.Top"));
		exportMenu.addActionMenuItem(getExportModuleAction());
		exportMenu.addSeparator();
		exportMenu.addActionMenuItem(new ExportTaskTextsAction());
	}

	@Override
	protected void appendCopyPasteActionsToContextMenu(ISPopupMenu popupMenu) {
		super.appendCopyPasteActionsToContextMenu(popupMenu);
		popupMenu.addOrNotActionMenuItem(getMoveModuleAction());
	}

	@Override
	protected void appendVersionActionsToContextMenu(ISPopupMenu popupMenu) {
		super.appendVersionActionsToContextMenu(popupMenu);
		// The separator and both tag entries are added only when at least one tag action is
		// usable, so an empty section never appears.
		if (getMoveTagAction().canUseAction() || getTagModuleAction().canUseAction()) {
			popupMenu.addSeparator();
			popupMenu.addOrNotActionMenuItem(getMoveTagAction());
			popupMenu.addOrNotActionMenuItem(getTagModuleAction());
		}
	}

	@Override
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
		super.appendOtherActionsToContextMenu(popupMenu);
		// Same pattern as the tag section: the separator and the three info entries appear only if
		// at least one of them can be used.
		if (getShowModuleVersionInformationAction().canUseAction() || getShowModulePropertiesAction().canUseAction() || getShowModuleSchedulerAction().canUseAction()) {
			popupMenu.addSeparator();
			popupMenu.addOrNotActionMenuItem(getShowModuleSchedulerAction());
			popupMenu.addOrNotActionMenuItem(getShowModuleVersionInformationAction());
			popupMenu.addOrNotActionMenuItem(getShowModulePropertiesAction());
		}
	}

    @Override
    public ExpandAllAction<ModuleTreeNode> getExpandAllAction() {
        if (expandAllAction == null) {
            // The expand processor returns true only for nodes that are not modules, so expand-all
            // treats folders and module nodes differently.
            expandAllAction = new ExpandAllAction<ModuleTreeNode>(this) {
                @Override
                protected TreeNodeProcessor<ModuleTreeNode> getExpandProcessor() {
                    return treeNode -> !treeNode.isModule();
                }
            };
        }
        return expandAllAction;
    }

	public ServerModuleMoveAction getMoveModuleAction() {
		if (moveModuleAction == null) {
			moveModuleAction = new ServerModuleMoveAction(this);
		}
		return moveModuleAction;
	}

	private ModuleSchedulerViewAction getShowModuleSchedulerAction() {
		if (showModuleSchedulerAction == null) {
			showModuleSchedulerAction = new ModuleSchedulerViewAction(this);
		}
		return showModuleSchedulerAction;
	}

	private ServerModuleShowVersionInfoAction getShowModuleVersionInformationAction() {
		if (showModuleVersionInfoAction == null) {
			showModuleVersionInfoAction = new ServerModuleShowVersionInfoAction(this);
		}
		return showModuleVersionInfoAction;
	}

	ServerModuleActivateAction getActivateModulesAction() {
		if (activateServerModulesAction == null) {
			// Activate and deactivate both take the tree's whole current selection at run time,
			// not a list captured when the action was built.
			activateServerModulesAction = new ServerModuleActivateAction(this) {

				@Override
				public List<ModuleTreeNode> getModuleTreeNodes() {
					return ServerModuleTree.this.getSelectedNodes();
				}
			};
		}
		return activateServerModulesAction;
	}

	ServerModuleDeActivateAction getDeActivateModulesAction() {
		if (deActivateServerModulesAction == null) {
			deActivateServerModulesAction = new ServerModuleDeActivateAction(this) {

				@Override
				public List<ModuleTreeNode> getModuleTreeNodes() {
					return ServerModuleTree.this.getSelectedNodes();
				}
			};
		}
		return deActivateServerModulesAction;
	}


	private CompareModuleWizardAction getCompareModulesAction() {
		if (compareModulesAction == null) {
			compareModulesAction = new CompareModuleWizardAction(this) {

				@Override
				public boolean canPerform() {
					if(super.canPerform()) {
						// Passes only after the parent check succeeds and only with exactly one or
						// two selected nodes; zero, three or more disable the action.
						return getModuleTree().getSelectedNodeCount() == 1 || getModuleTree().getSelectedNodeCount() == 2;
					}
					else {
						return false;
					}
				}				
			};
		}
		return compareModulesAction;
	}

	@Override
	public AppendTreeNodeAction<ModuleTreeNode> getAppendNodeAction() {
		if (createModuleAction == null) {
			createModuleAction = new LocalModuleCreateAction(this) {

				@Override
				public boolean canUseAction() {
					// Creating requires exactly one selected node, and ModuleHelper must grant the
					// current user create rights for that node.
					if (super.canUseAction() && ServerModuleTree.this.getSelectedNodeCount() == 1) {
						ModuleTreeNode selectedNode = ServerModuleTree.this.getSelectedNode();
						return ModuleHelper.hasCurrentUserCreateRightsFor(selectedNode);
					} else {
						return false;
					}
				}
			};
		}
		return createModuleAction;
	}

	@Override
	public EditTreeNodeAction<ModuleTreeNode> getEditSelectedNodeAction() {
		if (editModuleTreeNodeAction == null) {
			editModuleTreeNodeAction = new ServerModuleEditAction(this, false);
		}
		return editModuleTreeNodeAction;
	}

	@Override
	public DeleteTreeNodesAction<ModuleTreeNode> getDeleteSelectedNodesAction() {
		if (deleteServerModulesAction == null) {
			deleteServerModulesAction = new ServerModuleDeleteAction(this);
		}
		return deleteServerModulesAction;
	}

	@Override
	public AddFavouritesAction<ModuleTreeNode> getAddFavouritesAction() {
		// Unlike the cached getters, this one builds a new action on every call, because the
		// action's state comes from the first selected node's favourite flag. It returns null with
		// no selection or when that node has no module data, so callers must handle null.
		int nodeCount = getSelectedNodeCount();
		if (nodeCount < 1) {
			return null;
		} else {
			ModuleData moduleData = getSelectedNodes().get(0).getModuleData();
			if (moduleData != null) {
				// The first node's flag sets the mode for the whole selection. For example,
				// selecting a favourite and then a non-favourite builds the action with true, and
				// it still acts on both nodes.
				addFavouritesAction = new ServerModuleAddFavouriteAction(this, moduleData.isFavourite()){
					@Override
					public List<ModuleTreeNode> getModuleTreeNodes() {
						return ServerModuleTree.this.getSelectedNodes();
					}
				};
				return addFavouritesAction;
			} else {
				return null;
			}
		}
	}

	@Override
	public CopyTreeNodesAction<ModuleTreeNode> getCopyAction() {
		if (copyModuleAction == null) {
			// The copy action learns its tree only through getBaseTree, which always answers with
			// this instance.
			copyModuleAction = new ServerModuleCopyAction() {
				@Override
				public AbstractBaseTree<ModuleTreeNode> getBaseTree() {
					return ServerModuleTree.this;
				}
			};
		}
		return copyModuleAction;
	}

	public ShowTechnicalModuleSettingsAction getShowModulePropertiesAction() {
		if (showModulePropertiesAction == null) {
			showModulePropertiesAction = new ShowTechnicalModuleSettingsAction() {

				@Override
				public boolean canPerform() {
					// Enabled only for a single selected module node. Folders and multiple
					// selections are rejected before the parent's check runs.
					if (ServerModuleTree.this.getSelectedNodeCount() == 1 && ServerModuleTree.this.getSelectedNode().isModule()) {
						return super.canPerform();
					} else {
						return false;
					}
				}

				@Override
				public ModuleData getSelectedModuleData() {
					// Returns null for zero or several selected nodes, matching the
					// single-selection rule in canPerform.
					if (ServerModuleTree.this.getSelectedNodeCount() == 1) {
						return ServerModuleTree.this.getSelectedNode().getModuleData();
					} else {
						return null;
					}
				}
			};
		}
		return showModulePropertiesAction;
	}

	public ModuleDeployAction getDeployModuleAction() {
		if(deployModuleAction == null) {
			deployModuleAction = new ModuleDeployAction() {

				@Override
				public List<ModuleTreeNode> getSelectedModuleNodes() {
					// Deploy, export, target comparison and migration pass the selection through
					// ModuleHelper.getModuleNodes. Activate, rename and favourites use the raw
					// selection instead.
					return ModuleHelper.getModuleNodes(ServerModuleTree.this.getSelectedNodes());
				}};
		}
		return deployModuleAction;
	}

	public ModuleExportAction getExportModuleAction() {
		if(exportModuleAction == null) {
			exportModuleAction = new ModuleExportAction() {

				@Override
				public List<ModuleTreeNode> getSelectedModuleNodes() {
					return ModuleHelper.getModuleNodes(ServerModuleTree.this.getSelectedNodes());
				}
			};
		}
		return exportModuleAction;
	}

	private ModuleTaggingWithVersionAction getMoveTagAction() {
		if (moveTagAction == null) {
			moveTagAction = new ModuleTaggingWithVersionAction() {
				@Override
				public BaseModuleTree getModuleTree() {
					return ServerModuleTree.this;
				}
			};
		}
		return moveTagAction;
	}

	private ServerModuleRenameAction getRenameModuleAction() {
		if (renameModuleAction == null) {
			renameModuleAction = new ServerModuleRenameAction() {
				@Override
				public List<ModuleTreeNode> getModuleTreeNodes() {
					return ServerModuleTree.this.getSelectedNodes();
				}
			};
		}
		return renameModuleAction;
	}

	private ModuleTaggingAction getTagModuleAction() {
		if (tagModuleAction == null) {
			tagModuleAction = new ModuleTaggingAction() {
				@Override
				public BaseModuleTree getModuleTree() {
					return ServerModuleTree.this;
				}
			};
		}
		return tagModuleAction;
	}

	private UnlockCheckedOutModuleAction getUnlockDiagramsAction() {
		if (unlockModulesAction == null) {
			unlockModulesAction = new UnlockCheckedOutModuleAction() {
				@Override
				public ServerModuleTree getModuleTree() {
					// The unlock action is typed to this class, so it can use server-tree members
					// directly.
					return ServerModuleTree.this;
				}
			};
		}
		return unlockModulesAction;
	}

	private CompareTargetModuleAction getCompareTargetModuleAction() {
		if (null == compareModuleWithPEAction) {
			compareModuleWithPEAction = new CompareTargetModuleAction() {
				@Override
				public List<ModuleTreeNode> getSelectedTreeNodes() {
					return ModuleHelper.getModuleNodes(ServerModuleTree.this.getSelectedNodes());
				}
				@Override
				public ModuleTreeNode getSelectedTreeNode() {
					// Supplies both the list form and the single-node form of the selection, so
					// the action can pick whichever it needs.
					return ServerModuleTree.this.getSelectedNode();
				}
			};
		}
		return compareModuleWithPEAction;
	}
	
	private ServerMigrationToSaxonAction getServerMigrationToSaxonAction() {
		if (null == serverMigrationToSaxonAction) {
			serverMigrationToSaxonAction = new ServerMigrationToSaxonAction() {
				@Override
				public ServerModuleTreeNode getSelectedServerModuleTreeNode() {
					ModuleTreeNode selectedNode = ServerModuleTree.this.getSelectedNode();
					// Returns null when the selection is not a ServerModuleTreeNode, so the
					// migration action must cope with a null node.
					return selectedNode instanceof ServerModuleTreeNode ? (ServerModuleTreeNode) selectedNode : null;
				}
				@Override
				public ServerModuleTree getServerModuleTree() {
					return ServerModuleTree.this;
				}
				@Override
				public List<ModuleTreeNode> getSelectedModuleNodes() {
					return ModuleHelper.getModuleNodes(ServerModuleTree.this.getSelectedNodes());
				}
			};
		}
		return serverMigrationToSaxonAction;
	}
	
    // load the children as soon as the node expands
    @Override
    public void treeWillExpand(TreeExpansionEvent event) {
        // we should always have only one path to expand!
        ModuleTreeNode nodeToExpand = (ModuleTreeNode) event.getPath().getLastPathComponent();
        // Only server module nodes load children lazily on expansion; other nodes expand with the
        // children they already hold.
        if (nodeToExpand.isModule() && nodeToExpand instanceof ServerModuleTreeNode) {
            ((ServerModuleTreeNode) nodeToExpand).loadChildren(this);
        }
    }

    //always approve the event so the node can be collapsed
    @Override
    public void treeWillCollapse(TreeExpansionEvent event) {
    }
    
    @Override
	public int getToggleClickCount() {
        // The lead selection decides the click count for the whole tree. With a module selected
        // the result is -1, which no click count matches, so clicks never toggle it. With a folder
        // selected or nothing selected, the inherited toggleClickCount applies.
        TreePath path = getLeadSelectionPath();
        if (path == null) { // if not selected return the default value
            return toggleClickCount;
        } else { // if a node is selected return what makes sense
            final ModuleTreeNode selectedNode = (ModuleTreeNode) path.getLastPathComponent();
            return selectedNode.isModule() ? -1 : toggleClickCount;
        }
    }

	@Override
	public String getComponentName() {
		return "ServerModules";
	}
	
	@Override
	public AddFavouritesAction<ModuleTreeNode> getAddFavouritesListAction() {
			// A new action is built on each call and passed false, while the remove variant below
			// passes true. Both act on the full current selection.
			addFavouritesListAction = new ServerModuleAddFavouriteAction(this, false){
				@Override
				public List<ModuleTreeNode> getModuleTreeNodes() {
					return ServerModuleTree.this.getSelectedNodes();
				}
			};
		return addFavouritesListAction;
	}
	
	@Override
	public AddFavouritesAction<ModuleTreeNode> getRemoveFavouritesListAction() {
			removeFavouritesListAction = new ServerModuleAddFavouriteAction(this, true){
				@Override
				public List<ModuleTreeNode> getModuleTreeNodes() {
					return ServerModuleTree.this.getSelectedNodes();
				}
			};
		return removeFavouritesListAction;
	}

}
