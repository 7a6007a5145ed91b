/*
 * Builds the repository comparison view: a tree of compared repository paths beside a two-column
 * result table, inside a horizontal split pane. The tree is loaded once during construction from
 * the repository result string and the input data. Selecting a tree node fetches source objects
 * through RepositoryClient and target objects from the remote side. It then compares them with
 * CompareRepositoryUtil, stores the results on the node, and shows them in the table filtered by
 * the container's Same or Diff radio button.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareRepositoryUtil;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareFilterHelper;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareResultContainerPanel;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.dom4j.Document;
import org.dom4j.Element;

public class RepositoryComparePanel extends IBISJPanel{

	private static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryComparePanel.class);
	
	private final String repositoryResult;
	private CompareResultTable compareResultTable;
	private RepositoryCompareTree repositoryResultTree;
	private CompareResultContainerPanel compareResultContainer;
	private final CompareInputData compareInputData;

	/**
	 * All three arguments are stored before initializePanel runs, because building the tree and
	 * the table headings reads them.
	 */
	public RepositoryComparePanel(String repositoryResult, CompareResultContainerPanel compareResultContainer, CompareInputData compareInputData) {
		super(new BorderLayout());
		this.repositoryResult = repositoryResult;
		this.compareResultContainer = compareResultContainer;
		this.compareInputData = compareInputData;
		initializePanel();
	}

	private void initializePanel() {
		String name = "Repository";
		this.setComponentName(name);

		IBISJPanel treePanel = IBISComponentFactory.createPanel(new BorderLayout())
				.withName("ServerConfTree");
		IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout())
				.withName("ServerConfDetail");

		RepositoryCompareTreeListener treeListener = new RepositoryComparePanel.RepositoryCompareTreeListener();

		// load User Tree
		this.repositoryResultTree = new RepositoryCompareTree();
		try {
			// A load failure is only logged; the panel is still built around whatever the tree
			// holds.
			this.repositoryResultTree.loadUserTree(repositoryResult, compareInputData);
		} catch (VelnonexException e) {
			TRACER.error("Error during load User Tree:" + e);
		}
		this.repositoryResultTree.expandAll();
		// With single selection each event has one lead path, which is the only path the listener
		// reads.
		this.repositoryResultTree.setSingleSelection();

		TreeDecorator serverConfigTreeDec = new TreeDecorator(this.repositoryResultTree);
		treePanel.add(serverConfigTreeDec, BorderLayout.CENTER);
		this.repositoryResultTree.addTreeSelectionListener(treeListener);

		// load Table
		this.compareResultTable = new CompareResultTable();
		
		// With tag v2 and server prod, the columns read "(v2) Source" and "(HEAD) prod".
		String sourceHeading = "("+compareInputData.getSelectedTagName() +") Source";
		String targetHeading = "(HEAD) "+compareInputData.getServerName();
		CompareResultTableModel compareResultTableModel = new CompareResultTableModel(new String[] { sourceHeading, targetHeading });
		this.compareResultTable.setCompareInputData(compareInputData);
		this.compareResultTable.setModel(compareResultTableModel);
		
		// Row sorting is tied to the model created here, and the selection listener keeps reusing
		// this same model instance.
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(compareResultTableModel);
		this.compareResultTable.setRowSorter(sorter);

		TableDecorator tableDecorator = new TableDecorator(this.compareResultTable);
		tableDecorator.setMaxRows(19);
		tablePanel.add(tableDecorator);

		final JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(treePanel, tablePanel)
				.withName("Main");

		this.add(mainSplitPane);
		// Unless the first leaf under the root is the Attic node, that leaf is passed to
		// showTreeNode at startup. The cast requires it to be a RepositoryCompareTreeNode.
		if (!(this.repositoryResultTree.getRootNode().getFirstLeaf() instanceof AtticCompareTreeNode)) {
			this.repositoryResultTree.showTreeNode((RepositoryCompareTreeNode) this.repositoryResultTree.getRootNode().getFirstLeaf());
		}

	}

	public CompareResultTable getCompareResultTable() {
		return this.compareResultTable;
	}
	
	/**
	 * A node must be selected; the list returned is the unfiltered one the listener last stored on
	 * it.
	 */
	public List<CompareResult> getSelectedTreeData() {
		RepositoryCompareTreeNode selectedNode = this.repositoryResultTree.getSelectedNode();
		return selectedNode.getResults();
	}
	
	/**
	 * Recomputes the comparison on every selection change, so the table reflects both repositories
	 * at the moment of selection rather than at load time.
	 */
	private class RepositoryCompareTreeListener implements TreeSelectionListener {
		@Override
		public void valueChanged(TreeSelectionEvent e) {

			CompareResultTableModel model = (CompareResultTableModel) compareResultTable.getModel();

			RepositoryCompareTreeNode selectedNode = null;
			// The lead path is null when the selection is cleared; then nothing is fetched and the
			// table keeps its current rows.
			if (e.getNewLeadSelectionPath() != null) {
				selectedNode = (RepositoryCompareTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
			}
			if (selectedNode != null) {
				RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getInstance(), CurrentUser.getName(),
						CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
				List<CompareResult> compareResults = new ArrayList<>();
				try {
					List<RepositoryObject> localRepositoryObjectList = new ArrayList<RepositoryObject>();
					if (selectedNode.hasSourceData()) {
						// The tagged call is used when the node's tag is set and is not HEAD in
						// any letter case; otherwise the current objects at the compare path are
						// read. For tag v2 the tagged call runs, while for hEaD the plain one
						// does.
						if (StringUtil.isSet(selectedNode.getSourceTag()) && !"HEAD".equalsIgnoreCase(selectedNode.getSourceTag())) {
							localRepositoryObjectList = repositoryClient.getObjects(selectedNode.getComparePath(), null, selectedNode.getSourceTag(), true);
						} else
							localRepositoryObjectList = repositoryClient.getObjects(selectedNode.getComparePath());
					}

					List<RepositoryObject> targetRepositoryObjectList = new ArrayList<RepositoryObject>();
					if (selectedNode.hasTargetData()) {
						// Written into the shared input data just before the remote fetch that
						// reads it; the value then stays on that object for later users.
						compareInputData.setServiceEndPoint("/repository/files");
						String response = CompareRepositoryUtil.getTargetRepositoryObjects(compareInputData,
								selectedNode.getComparePath());
						Document doc = XmlUtil.parseTextAsDocumentThrowing(response);
						// Each Property child of the response root becomes one target
						// RepositoryObject; elements with other names are ignored.
						for (Element objectElement : doc.getRootElement().elements("Property")) {
							RepositoryObject object = (RepositoryObject) PropertyHelper.fromElement(objectElement);
							targetRepositoryObjectList.add(object);
						}
					}

					// A side without data contributes an empty list, so objects present on only
					// one side still reach the comparison.
					compareResults = CompareRepositoryUtil.getCompareRepositoryResult(localRepositoryObjectList,
							targetRepositoryObjectList, selectedNode.getSourceTag());
				} catch (VelnonexException ex) {
					// On failure compareResults stays the empty list created above, so the node
					// and table are cleared instead of keeping stale rows.
					TRACER.error("Unable to fetch repository Objects :" + ex);
				}
				// Save Result to selectedNode
				selectedNode.setResults(compareResults);

				List<CompareResult> result = selectedNode.getResults();
				// With neither radio selected the full list is shown; when both report selected,
				// the Diff filter applies because it runs last.
				if (compareResultContainer.getSameRadio().isSelected()) {
					result = new CompareFilterHelper().applyMainFilter(selectedNode.getResults(), CompareConstants.SAME);
				}
				if (compareResultContainer.getDiffRadio().isSelected()) {
					result = new CompareFilterHelper().applyMainFilter(selectedNode.getResults(), CompareConstants.DIFF);
				}

				model.setRows(result);
				compareResultTable.setModel(model);
			}
		}
	}
}
