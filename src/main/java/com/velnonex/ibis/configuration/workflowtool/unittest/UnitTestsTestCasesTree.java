/*
 * Shows the workflow's test cases as a Swing tree under a hidden root, where start point and break
 * point nodes point back to their owning test case info node. Every action is an anonymous
 * subclass created on first use and kept in a field, and it hands this tree back through
 * getUnitTestTree or getBaseTree. The editable flag chosen at construction decides which getters
 * return an action and which return null. Adding nodes changes the root directly, so callers
 * reload the model afterwards. Moving nodes calls saveTreeModelToWorkflow, which rebuilds the
 * workflow's test case list in tree order and persists each entry again.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.configuration.IBISSystemProperties;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeDownAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeUpAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.AddExistingTestCaseFromRepositoryAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.AddTestCaseAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.CopyTestCasesAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.DeleteTestCaseAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.EditTestCaseAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.SetTestPointsInDiagramAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.ShowValidationResult;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.StartTestCasesAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.TakeOverTestPointsFromDiagramAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.actions.ViewTestCaseConfigurationAction;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DropMode;

public class UnitTestsTestCasesTree extends AbstractBaseTree<UnitTestsTestCasesTreeNode> {

	/**
	 * Supplies the current workflow that the tree stores into, read by storeNewTestCase and
	 * saveTreeModelToWorkflow.
	 */
	private UnitTestsToolPane unitTestsToolPane = null;

	/**
	 * Each action field stays null until its getter first builds it. Later calls return the same
	 * instance, so key bindings, menus and enabling all refer to one object.
	 */
	private SetTestPointsInDiagramAction setTestPointsInDiagramAction = null;
	private AddTestCaseAction addTestCaseAction = null;
	private ViewTestCaseConfigurationAction viewAction = null;
	private EditTreeNodeAction<UnitTestsTestCasesTreeNode> editAction = null;
	private DeleteTreeNodesAction<UnitTestsTestCasesTreeNode> deleteAction = null;
	private TakeOverTestPointsFromDiagramAction takeOverTestPointsFromDiagramAction = null;
	private StartTestCasesAction runTestCasesAction = null;
	private ShowValidationResult showValidationResult = null;
	private MoveNodeDownAction<UnitTestsTestCasesTreeNode> moveTestCaseDownAction = null;
	private MoveNodeUpAction<UnitTestsTestCasesTreeNode> moveTestCaseUpAction = null;
	private AddExistingTestCaseFromRepositoryAction addExistingTestCaseAction = null;
	private CopyTestCasesAction copyAction = null;

	/**
	 * Set once in the constructor. When true, only the append, delete, edit and take-over getters
	 * yield actions; when false, only the view getter does.
	 */
	private boolean isTreeEditable = false;

	/**
	 * The model is installed first, because the later setup calls and every add method work on its
	 * root.
	 */
	public UnitTestsTestCasesTree(UnitTestsToolPane unitTestsToolPane, boolean editable) {
		super(editable, editable, false, false);

		setTreeModel(new UnitTestsTestCasesTreeModel());
		this.unitTestsToolPane = unitTestsToolPane;
		this.isTreeEditable = editable;
		// The root is hidden, so its direct children, the test case info nodes, appear as the
		// top-level rows.
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new UnitTestsTestCasesTreeNodeRenderer());
		setMultipleIntervalSelection();

		// Only editable trees accept drops, with ON_OR_INSERT allowing drops both onto and between
		// rows. Dragging out of this tree stays off in both modes.
		if (editable) {
			setDragEnabled(false);
			setDropMode(DropMode.ON_OR_INSERT);
			setTransferHandler(new UnitTestsTestCasesTreeTransferHandler());
		}
	}

	@Override
	public void registerKeyBindings() {
		// Depending on the mode, either getViewAction or getTakeOverTestPointsFromDiagramAction
		// returns null here, and that value is passed on as it is.
		super.registerKeyBindings();

		registerKeyBinding(getSetTestPointsInDiagramAction());
		registerKeyBinding(getStartTestCasesAction());
		registerKeyBinding(getViewAction());
		registerKeyBinding(getShowValidationResult());
		registerKeyBinding(getTakeOverTestPointsFromDiagramAction());
	}

	/**
	 * Maps each selected node, including start and break point nodes, to its test case info node.
	 * The HashSet collapses repeats, so selecting a test case together with its break point yields
	 * that test case once. For example, a break point under the case at index 2 plus the case at
	 * index 0 gives [case0, case2].
	 */
	public List<UnitTestsTestCasesTreeNode> getSelectedTestCases() {
		Set<UnitTestsTestCasesTreeNode> testCaseSet = new HashSet<>();
		List<UnitTestsTestCasesTreeNode> selectedNodes = getSelectedNodes();
		for (UnitTestsTestCasesTreeNode selectedNode : selectedNodes) {
			testCaseSet.add(getNodeWithTestCaseInfoFromNode(selectedNode));
		}
		UnitTestsTestCasesTreeNode[] testCaseList = testCaseSet.toArray(new UnitTestsTestCasesTreeNode[testCaseSet.size()]);

		//sort
		Arrays.sort(testCaseList, new Comparator<UnitTestsTestCasesTreeNode>() {
			@Override
			public int compare(UnitTestsTestCasesTreeNode node1, UnitTestsTestCasesTreeNode node2) {
				// Orders by position within each node's own parent, as reported by the tree model.
				// Positions are small non-negative indices, so subtracting them cannot overflow.
				int idxNode1 = getTreeModel().getIndexOfChild(node1.getParent(), node1);
				int idxNode2 = getTreeModel().getIndexOfChild(node2.getParent(), node2);
				return idxNode1 - idxNode2;
			}
		});

		// Arrays.asList returns a fixed-size list backed by the sorted array, so callers cannot
		// add to it or remove from it.
		return Arrays.asList(testCaseList);
	}

	@Override
	protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
		// getAddExistingTestCaseAction yields null unless UI debug mode is set.
		popupMenu.addActionMenuItem(getStartTestCasesAction());
		popupMenu.addActionMenuItem(getAddExistingTestCaseAction());
	}
	
	@Override
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
		popupMenu.addSeparator();
		popupMenu.addActionMenuItem(getTakeOverTestPointsFromDiagramAction());
		popupMenu.addActionMenuItem(getSetTestPointsInDiagramAction());
		popupMenu.addActionMenuItem(getShowValidationResult());
	}
	
	private AddExistingTestCaseFromRepositoryAction getAddExistingTestCaseAction() {
		// The debug-mode property is checked on every call while the field is still null. The
		// action is therefore created on the first call made while the mode is active.
		if (addExistingTestCaseAction == null && IBISSystemProperties.isActivateUIDebugModeSet()) {
			addExistingTestCaseAction = new AddExistingTestCaseFromRepositoryAction() {
				protected UnitTestsTestCasesTree getUnitTestTree() {
					return UnitTestsTestCasesTree.this;
				}
			};
		}
		return addExistingTestCaseAction;
	}

	private ShowValidationResult getShowValidationResult() {
		if (showValidationResult == null) {
			showValidationResult = new ShowValidationResult() {
				@Override
				public UnitTestsTestCasesTree getUnitTestTree() {
					return UnitTestsTestCasesTree.this;
				}
			};
		}

		return showValidationResult;
	}

	private StartTestCasesAction getStartTestCasesAction() {
		if (runTestCasesAction == null) {
			runTestCasesAction = new StartTestCasesAction() {
				@Override
				public UnitTestsTestCasesTree getUnitTestTree() {
					return UnitTestsTestCasesTree.this;
				}
			};
		}

		return runTestCasesAction;
	}
	
	/**
	 * Read-only trees get no take-over action. This is the reverse of getViewAction, so each mode
	 * has exactly one of the two.
	 */
	private TakeOverTestPointsFromDiagramAction getTakeOverTestPointsFromDiagramAction() {
		if (!isTreeEditable) {
			return null;
		}

		if (takeOverTestPointsFromDiagramAction == null) {
			takeOverTestPointsFromDiagramAction = new TakeOverTestPointsFromDiagramAction() {
				@Override
				public UnitTestsTestCasesTree getUnitTestTree() {
					return UnitTestsTestCasesTree.this;
				}
			};
		}

		return takeOverTestPointsFromDiagramAction;
	}

	private ViewTestCaseConfigurationAction getViewAction() {
		// Editable trees return null here because getEditSelectedNodeAction hands out
		// EditTestCaseAction instead. Read-only trees use this view action for both the key
		// binding and the edit request.
		if (isTreeEditable) {
			return  null;
		}

		if (viewAction == null) {
			viewAction = new ViewTestCaseConfigurationAction() {
				@Override
				public UnitTestsTestCasesTree getUnitTestTree() {
					return UnitTestsTestCasesTree.this;
				}
			};
		}

		return viewAction;
	}

	private SetTestPointsInDiagramAction getSetTestPointsInDiagramAction() {
		if (setTestPointsInDiagramAction == null) {
			setTestPointsInDiagramAction = new SetTestPointsInDiagramAction() {
				@Override
				public UnitTestsTestCasesTree getUnitTestTree() {
					return UnitTestsTestCasesTree.this;
				}
			};
		}

		return setTestPointsInDiagramAction;
	}

	public UnitTestsToolPane getUnitTestsToolPane() {
		return unitTestsToolPane;
	}

	/**
	 * For a given repository uid the test case info node shall be found selected
	 * @param repositoryUIDofTestCase
	 */
	public void selectTestCaseInfoNode(String repositoryUIDofTestCase) {
		// Does nothing unless StringUtil.isSet accepts the UID. The equals call below is made on
		// this argument, so a test case without a repository UUID does not throw.
		if (StringUtil.isSet(repositoryUIDofTestCase)) {
			UnitTestsTestCasesTreeNode testCaseInfoNode = (UnitTestsTestCasesTreeNode) TreeUtil.getNode(this, new TreeNodeProcessor<UnitTestsTestCasesTreeNode>() {

				@Override
				public boolean accepts(UnitTestsTestCasesTreeNode treeNode) {
					UnitTestsTestCasesTreeNode unitTestsTestCasesTreeNode = treeNode;

					if (unitTestsTestCasesTreeNode.isTestCaseInfoNode() && repositoryUIDofTestCase.equals(unitTestsTestCasesTreeNode.getTestCaseInfo().getRepositoryUUID())) {
						return true;
					}

					return false;
				}
			});

			// With no match, the current selection and scroll position stay unchanged.
			if (testCaseInfoNode != null) {
				showTreeNode(testCaseInfoNode);
			}
		}
	}

	/**
	 * Store the newly created testcase to the database
	 * 
	 * @param testCaseInfo
	 */
	public void storeNewTestCase(TestCaseInfo testCaseInfo) {
		// Stamps the workflow's UID and name onto the test case before persisting, so the stored
		// record carries its owning workflow.
		I_Workflow workflow = getUnitTestsToolPane().getWorkflow();

		UnitTestTestCase testCase = testCaseInfo.getTestCase();
		testCase.setWorkflowUID(workflow.getUId());
		testCase.setWorkflowName(workflow.getName());

		// The info joins the workflow's list only when persist reports success. In
		// saveTreeModelToWorkflow this means a test case whose persist fails is left out of the
		// rebuilt list.
		if (testCaseInfo.persist()) {
			I_Workflow currentWorkflow = getUnitTestsToolPane().getWorkflow();
			currentWorkflow.getTestCaseInfos().add(testCaseInfo);
		}
	}
	
	

	/**
	 * Adds a new {@link com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo} to the component
	 *
	 * @param testCaseInfo
	 */
	public void addToTree(TestCaseInfo testCaseInfo) {
		// addTestCaseInfo changes the root without firing model events, so the model is reloaded
		// before the new node is revealed and expanded.
		UnitTestsTestCasesTreeNode addedTreeNode = addTestCaseInfo(testCaseInfo);

		getTreeModel().reload();
		showTreeNode(addedTreeNode);
		expand(addedTreeNode);
	}

	/**
	 * adds a new {@link com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo} to the tree
	 * @param testCaseInfo
	 * @return added UnitTestsTestCasesTreeNode
	 */
	public UnitTestsTestCasesTreeNode addTestCaseInfo(TestCaseInfo testCaseInfo) {
		// Always appends after the current last top-level node.
		return addTestCaseInfo(getRootNode(), testCaseInfo);
	}

	/**
	 * Adds given TestcaseInfo to the root node. If the given node is the root, the new node is appended,
	 * otherwise it is inserted after the given node.
	 * 
	 * @param node root node or node after which the new node is inserted
	 * @param testCaseInfo
	 * @return added UnitTestsTestCasesTreeNode
	 */
	public UnitTestsTestCasesTreeNode addTestCaseInfo(UnitTestsTestCasesTreeNode node, TestCaseInfo testCaseInfo) {
		// For the root the new node is appended. For any other node it goes right after that node
		// among the root's children, so a node at index 1 puts the new one at index 2.
		if (node.isRoot()) {
			UnitTestsTestCasesTreeNode nodeToAdd = new UnitTestsTestCasesTreeNode(testCaseInfo);
			node.add(nodeToAdd);
			return nodeToAdd;
		}

		// A node that is not a direct child of the root gets -1 from getIndex under the TreeNode
		// contract. The index then becomes 0, and the clamp below inserts at the front.
		int idx = getRootNode().getIndex(node);
		return addTestCaseInfo(idx + 1, testCaseInfo);
	}

	/**
	 * Adds a new {@link com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo} to the tree at the specified
	 * index position
	 *
	 * @param idx of the new {@link com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo}
	 * @param testCaseInfo to add
	 * @return added TestCaseInfo node
	 */
	public UnitTestsTestCasesTreeNode addTestCaseInfo(int idx, TestCaseInfo testCaseInfo) {
		int index = idx;
		// Negative indexes are clamped to 0, and any index at or past the child count appends.
		// With 3 children, idx 5 appends a fourth child and idx 1 inserts before the current
		// second child. No model event is fired here.
		if (index <= 0) {
			index = 0;
		}

		UnitTestsTestCasesTreeNode nodeToAdd = new UnitTestsTestCasesTreeNode(testCaseInfo);
		if (index >= getRootNode().getChildCount()) {
			getRootNode().add(nodeToAdd);
		}
		else {
			getRootNode().insert(nodeToAdd, index);
		}

		return nodeToAdd;
	}

	public void reset() {
		// Reload is needed because removeAllChildren on the root does not notify the view.
		getRootNode().removeAllChildren();
		getTreeModel().reload();
	}

	/**
	 * Returns the node for this unit tests tree, which stores the accompanying
	 * {@link TestCaseInfo}.<br>
	 * Is the given <i>testCaseTreeNode</i> a node, containing a {@link TestCaseInfo}
	 * it will be returned.
	 * If it is a start point or break point node, the node holding the accompanying
	 * {@link TestCaseInfo} is returned.<br>
	 * If <i>testCaseTreeNode</i> is null the return value is null
	 *
	 * @param testCaseTreeNode
	 * @return
	 */
	public UnitTestsTestCasesTreeNode getNodeWithTestCaseInfoFromNode(UnitTestsTestCasesTreeNode testCaseTreeNode) {
		// Nodes that are neither start nor break point nodes, including the root, are returned
		// unchanged.
		if (testCaseTreeNode == null) {
			return null;
		}

		if (testCaseTreeNode.isStartPointNode() || testCaseTreeNode.isBreakPointNode()) {
			return testCaseTreeNode.getTestCaseInfoNode();
		}
		else {
			return testCaseTreeNode;
		}
	}
	
	/**
	 * Matches by identity (==), so a copied TestCaseInfo with the same content is not found.
	 * Returns whatever TreeUtil.getNode yields when nothing matches.
	 */
	public UnitTestsTestCasesTreeNode getUnitTestCasesTreeNode(final TestCaseInfo testCaseInfo) {
		return (UnitTestsTestCasesTreeNode) TreeUtil.getNode(this, new TreeNodeProcessor<UnitTestsTestCasesTreeNode>() {
			@Override
			public boolean accepts(UnitTestsTestCasesTreeNode treeNode) {
				UnitTestsTestCasesTreeNode unitTestsTestCasesTreeNode = treeNode;
				
				return (unitTestsTestCasesTreeNode.isTestCaseInfoNode() 
					&& unitTestsTestCasesTreeNode.getTestCaseInfo() == testCaseInfo);
			}
		});
	}
	
	/**
	 * Entries marked deleted stay in the workflow list, and every other entry is removed and then
	 * re-added in tree order. For example, a list [A, B(deleted), C] with tree order C, A becomes
	 * [B, C, A]. Removing first is what keeps the re-added entries from being duplicated.
	 */
	public void saveTreeModelToWorkflow() {
		UnitTestsTestCasesTreeNode root = getRootNode();

		//remove all not deleted entries, they are added again in tree order below
		getUnitTestsToolPane().getWorkflow().getTestCaseInfos().removeIf(node -> !node.isDeleted());

		// Only direct children of the root are visited, and each one found is persisted again
		// through storeNewTestCase.
		for (int i = 0; i < root.getChildCount(); i++) {
			UnitTestsTestCasesTreeNode testCaseNode = (UnitTestsTestCasesTreeNode) root.getChildAt(i);
			if (testCaseNode.isTestCaseInfoNode()) {
				storeNewTestCase(testCaseNode.getTestCaseInfo());
			}
		}
	}

	@Override
	public AppendTreeNodeAction<UnitTestsTestCasesTreeNode> getAppendNodeAction() {
		// Read-only trees offer no append action.
		if (isTreeEditable) {
			if (addTestCaseAction == null) {
				addTestCaseAction = new AddTestCaseAction() {
					public UnitTestsTestCasesTree getUnitTestTree() {
						return UnitTestsTestCasesTree.this;
					}
				};
			}

			return addTestCaseAction;
		}

		return null;
	}

	@Override
	public DeleteTreeNodesAction<UnitTestsTestCasesTreeNode> getDeleteSelectedNodesAction() {
		// Deletion is only available in editable trees and uses the DeleteTestCaseAction subclass.
		if (isTreeEditable) {
			if (deleteAction == null) {
				deleteAction = new DeleteTestCaseAction() {

					@Override
					public UnitTestsTestCasesTree getUnitTestTree() {
						return UnitTestsTestCasesTree.this;
					}
				};
			}

			return deleteAction;
		}

		return null;
	}

	@Override
	public EditTreeNodeAction<UnitTestsTestCasesTreeNode> getEditSelectedNodeAction() {
		if (isTreeEditable) {
			if (editAction == null) {
				editAction = new EditTestCaseAction() {
					@Override
					public UnitTestsTestCasesTree getUnitTestTree() {
						return UnitTestsTestCasesTree.this;
					}
				};
			}

			return editAction;
		}

		// A read-only tree hands back the view action in place of an edit action.
		return getViewAction();
	}
	
	/**
	 * Available in both modes.
	 */
	@Override
	public CopyTestCasesAction getCopyAction() {
		if (copyAction == null) {
			copyAction = new CopyTestCasesAction() {
				@Override
				protected UnitTestsTestCasesTree getUnitTestsTestCasesTree() {
					return UnitTestsTestCasesTree.this;
				}
			};
		}

		return copyAction;
	}

	@Override
	public void setTreeActionsEnabled() {
		super.setTreeActionsEnabled();
		setTreeActionEnabled(getSetTestPointsInDiagramAction());
		setTreeActionEnabled(getShowValidationResult());
		setTreeActionEnabled(getStartTestCasesAction());
		// One of these last two getters returns null depending on the mode.
		setTreeActionEnabled(getTakeOverTestPointsFromDiagramAction());
		setTreeActionEnabled(getViewAction());
	}

	@Override
	public MoveNodeDownAction<UnitTestsTestCasesTreeNode> getMoveNodeDownAction() {
		if (moveTestCaseDownAction == null) {
			moveTestCaseDownAction = new MoveNodeDownAction<UnitTestsTestCasesTreeNode>() {

				@Override
				public AbstractBaseTree<UnitTestsTestCasesTreeNode> getBaseTree() {
					return UnitTestsTestCasesTree.this;
				}

				@Override
				public boolean canPerform() {
					// Allowed only for a non-empty selection that TestCaseUtil accepts as test
					// case infos only or break points only.
					if (super.canPerform() && UnitTestsTestCasesTree.this.getSelectedNodeCount() > 0) {
						List<UnitTestsTestCasesTreeNode> nodes = UnitTestsTestCasesTree.this.getSelectedNodes();
						return TestCaseUtil.isTestCaseInfosOnly(nodes) || TestCaseUtil.isBreakPointsOnly(nodes);
					}
					else {
						return false;
					}
				}

				@Override
				protected void moveDown(List<UnitTestsTestCasesTreeNode> nodes) {
					// The order is written back to the workflow after every move. Each top-level
					// test case is therefore persisted again.
					super.moveDown(nodes);
					UnitTestsTestCasesTree.this.saveTreeModelToWorkflow();
				}
			};
		}

		return moveTestCaseDownAction;
	}

	@Override
	public MoveNodeUpAction<UnitTestsTestCasesTreeNode> getMoveNodeUpAction() {
		if (moveTestCaseUpAction == null) {

			moveTestCaseUpAction = new MoveNodeUpAction<UnitTestsTestCasesTreeNode>() {

				@Override
				public AbstractBaseTree<UnitTestsTestCasesTreeNode> getBaseTree() {
					return UnitTestsTestCasesTree.this;
				}

				@Override
				public boolean canPerform() {
					// Same base check as moving down. Break points additionally may not move up
					// past a start point that sits directly before them.
					if (super.canPerform() && UnitTestsTestCasesTree.this.getSelectedNodeCount() > 0) {
						List<UnitTestsTestCasesTreeNode> nodes = UnitTestsTestCasesTree.this.getSelectedNodes();
						if (TestCaseUtil.isBreakPointsOnly(nodes)) {
							return !isPreviousSiblingAStartPoint(nodes);
						}
						else {
							//only if test case infos selected
							return TestCaseUtil.isTestCaseInfosOnly(nodes);
						}
					}
					else {
						return false;
					}
				}

				/**
				 * Checks if the sibling node before the topmost of the given nodes is a start point node
				 *
				 * @param nodes selected nodes to move up
				 * @return true if the previous sibling is a StartPoint, else false
				 */
				private boolean isPreviousSiblingAStartPoint(List<UnitTestsTestCasesTreeNode> nodes) {
					// Finds the smallest index among the selected nodes within their parents. For
					// selected indices 3 and 5, child 2 is inspected. When the smallest index is
					// 0, there is no previous sibling and the result is false.
					int minIndex = -1;
					for (UnitTestsTestCasesTreeNode node : nodes) {
						int index = node.getParent().getIndex(node);
						if (minIndex == -1) {
							minIndex = index;
						}
						else {
							if (index < minIndex) {
								minIndex = index;
							}
						}
					}

					if (minIndex > 0) {
						// The sibling is looked up under the first selected node's parent. The
						// result is therefore meaningful when all selected break points share that
						// parent.
						UnitTestsTestCasesTreeNode node = (UnitTestsTestCasesTreeNode) nodes.get(0).getParent().getChildAt(minIndex - 1);
						return node.isStartPointNode();
					}

					return false;
				}

				@Override
				protected void moveUp(List<UnitTestsTestCasesTreeNode> nodesToMoveUp) {
					// The workflow is saved after the base class has reordered the nodes, so the
					// stored order matches the tree.
					super.moveUp(nodesToMoveUp);
					UnitTestsTestCasesTree.this.saveTreeModelToWorkflow();
				}
			};
		}

		return moveTestCaseUpAction;
	}

	@Override
	public String getComponentName() {
		return "UnitTestsTestCases";
	}
}
