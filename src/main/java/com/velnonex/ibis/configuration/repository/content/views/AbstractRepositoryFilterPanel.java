/*
 * Shows the repository objects stored under one tree node in a sortable table. When the detail
 * panel is enabled, it also shows a split area of tabs for details, versions and any extra tabs a
 * subclass adds. listObjects(node) records the node as current, fetches that folder's objects
 * through a RepositoryClient (filtered when getTreeFilter() returns one), and has the subclass
 * insert each row. It then restores the earlier selection and updates the title and status bar.
 * With the detail panel on, table selection changes reload whichever detail tab is showing, and
 * "repositoryobject_edit" events from either table re-list the edited object's parent folder.
 * Divider position and sort state go to and from WorkSpace through savePanel and restorePanel.
 */
package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.browser.I_RepositoryFileFilterPanelDoubleClickListener;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.RepositoryOptions;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Subclasses supply the table, title, tree filter and row insertion; panels print and compare by
 * getTitle(), so two panels with the same title compare as equal.
 */
public abstract class AbstractRepositoryFilterPanel extends JPanel implements Comparable<AbstractRepositoryFilterPanel>, PropertyChangeListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractRepositoryFilterPanel.class);

	/**
	 * Three pixels of empty padding on every side, shared by the overview panel and the detail
	 * panel.
	 */
	protected static final Border OVERVIEW_PANEL_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);

	/**
	 * Valid only because createDetailPanel adds the details tab first and the versions tab second;
	 * extra subclass tabs start at index 2.
	 */
	private static final int TAB_INDEX_DETAILS = 0;

	private static final int TAB_INDEX_VERSION = 1;

	/**
	 * Holds one listener at a time: setting a new one replaces the old, and it only fires in the
	 * mode without a detail panel.
	 */
	private I_RepositoryFileFilterPanelDoubleClickListener fDoubleClickListener = null;

	/**
	 * Folder the table currently shows; null means nothing is listed, and listObjects(Path)
	 * refuses to load unless its path matches this node.
	 */
	private RepositoryTreeNode fCurrentRepositoryTreeNode = null;

	/**
	 * Created only when the detail panel is visible; prepareComponents, restorePanel and savePanel
	 * touch it only in that case.
	 */
	private JSplitPane splitPane = null;
	
	private AbstractRepositoryFilterTable fFileListTable;
	/**
	 * Non-null only when the detail panel is visible, which is why setViewList and setEnabled test
	 * it first.
	 */
	private TableDecorator decorator;
	private IBISJComboBox<AbstractRepositoryFilterPanel> cmbFilters;
	/**
	 * Null when the detail panel is hidden, so updateStatusBar returns early then.
	 */
	private RepositoryFilterTableStatusBar fStatusBar;
	private RepositoryGradientTitlePanel fTitlePanel = null;
	/**
	 * Read by init() during construction, so the second constructor must assign it before calling
	 * init().
	 */
	private boolean fDetailPanelVisible = true;
	/**
	 * Built lazily by getDetailsTabbedPane; isDetailsTabSelected, isVersionTabSelected and
	 * selectVersions read it directly and so require that the detail panel was built.
	 */
	protected IBISJTabbedPane fDetailsTabbedPane = null;
	private AbstractTabPanel detailTab;
	private AbstractTabPanel versionTab;

	
	/**
	 * init() runs inside the constructor, so subclass overrides such as createOverviewTable
	 * execute before the subclass's own field initializers.
	 */
	public AbstractRepositoryFilterPanel() {
		super(new BorderLayout());
		init();
	}

	public AbstractRepositoryFilterPanel(boolean detailPanelVisible) {
		super(new BorderLayout());
		fDetailPanelVisible = detailPanelVisible;
		init();
	}
	
	/**
	 * Overwrite this method to create panels that are shown
	 * as an additional tab.
	 */
	protected void addAdditionalDetailTabContent(){
	}

	/**
	 * Use this method to add a panel as an additional tab in
	 * the details panel.
	 * @param title The title of the new tab.
	 * @param component The content to be displayed in the new tab.
	 */
	public void addDetailPanelTab(String title, AbstractTabPanel component) {
		// The first call creates the tabbed pane, which is how createDetailPanel gets a non-null
		// fDetailsTabbedPane.
		JTabbedPane details = getDetailsTabbedPane();
		details.addTab(title, component);
	}
	
	private JTabbedPane getDetailsTabbedPane() {
		if (fDetailsTabbedPane == null) {
			// The change listener makes a tab that was hidden during a selection change catch up:
			// refreshDetails and refreshVersions only reload the tab that is currently showing.
			fDetailsTabbedPane = IBISComponentFactory.createTabbedPane(JTabbedPane.TOP).withName("Details");
			fDetailsTabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					//tell the new component to perform an update
					final int idx = fDetailsTabbedPane.getSelectedIndex();
					// The pane reports -1 when it holds no tabs, so there is nothing to reload.
					if (idx == -1) {
						return;
					}
					// The cast holds for tabs added through addDetailPanelTab, which accepts only
					// AbstractTabPanel.
					AbstractTabPanel comp = (AbstractTabPanel)((IBISJTabbedPane)e.getSource()).getComponentAt(idx);
					if(comp == null) {
						return;
					}
					comp.reloadTab(getOverviewTable().getCurrentSelectedRepositoryObject());
				}
			});
		}
		return fDetailsTabbedPane;
	}

	public void setDoubleClickListener(
			I_RepositoryFileFilterPanelDoubleClickListener doubleClickListener) {
		fDoubleClickListener = doubleClickListener;
	}

	public void removeDoubleClickListener(
			I_RepositoryFileFilterPanelDoubleClickListener doubleClickListener) {
		// Clears the listener only when the given one equals the registered one; otherwise nothing
		// changes.
		if(fDoubleClickListener != null && fDoubleClickListener.equals(doubleClickListener)) {
			fDoubleClickListener = null;
		}
	}

	private JPanel createDetailPanel() {
		// This order fixes TAB_INDEX_DETAILS at 0 and TAB_INDEX_VERSION at 1; the subclass hook
		// runs last so its tabs follow them.
		addDetailOverviewTab();
		addVersionTab();
		addAdditionalDetailTabContent();
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(OVERVIEW_PANEL_BORDER);
		panel.add(fDetailsTabbedPane);
		return panel;
	}

	private void addDetailOverviewTab() {
		detailTab = createDetailTabContent();
		detailTab.setBackground(Colors.backgroundColor);
		addDetailPanelTab(BasePanel.getLangString("RepositoryViewDetailsTabTitle"), detailTab);
	}

	private void addVersionTab() {
		versionTab = createVersionTabContent();
		versionTab.setBackground(Colors.backgroundColor);
		addDetailPanelTab(BasePanel.getLangString("RepositoryViewVersionsTabTitle"), versionTab);
	}

	protected AbstractTabPanel createDetailTabContent() {
		return new BaseDetailTabPanel();
	}

	public abstract RepositoryObject createNewRepositoryObject(String recentPath);

	/**
	 * With the detail panel, the table is wrapped in a TableDecorator whose toolbar subclasses
	 * extend through appendToTableToolbar, plus a status bar. Without it, the table sits in a
	 * plain scroll pane and gets the double-click adapter instead.
	 */
	protected JPanel createOverviewPanel() {
		JPanel overviewPanel = new JPanel(new BorderLayout());
		overviewPanel.setBorder(OVERVIEW_PANEL_BORDER);

		fFileListTable = createOverviewTable();
		
		// Sorting is attached to the table before it is wrapped in either container.
		TableSorter.applyTo(fFileListTable);

		if (isDetailPanelVisible()) {
				decorator = new TableDecorator(fFileListTable) {
					@Override
					public void addActionsToToolBar(IBISJToolBar toolBar) {
						super.addActionsToToolBar(toolBar);
						appendToTableToolbar(toolBar);
					}
				};
				overviewPanel.add(decorator, BorderLayout.CENTER);
				
				fStatusBar = createStatusBar();
				overviewPanel.add(fStatusBar, BorderLayout.SOUTH);
			}
			else {
				fFileListTable.addMouseListener(getDoubleClickMouseAdapter());
				JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(fFileListTable);

				overviewPanel.add(scrollPane, BorderLayout.CENTER);
			}
			return overviewPanel;
	}

	private RepositoryFilterTableStatusBar createStatusBar() {
		return new RepositoryFilterTableStatusBar();
	}

	protected void appendToTableToolbar(IBISJToolBar toolbar) {
		// NOP
	}

	protected abstract AbstractRepositoryFilterTable createOverviewTable();

	/**
	 * The versions table reports edits to this panel as well, so propertyChange handles edits from
	 * both tables the same way.
	 */
	protected AbstractTabPanel createVersionTabContent() {
		VersionDetailTabPanel versionPanel = new VersionDetailTabPanel();
		versionPanel.getVersionsTable().addPropertyChangeListener("repositoryobject_edit", this); //$NON-NLS-1$
		return versionPanel;
	}

	/**
	 * Does nothing when no listener is registered.
	 */
	protected void doubleClickOccurred() {
		if(fDoubleClickListener != null) {
			fDoubleClickListener.doubleClicked();
		}

	}

	public RepositoryTreeNode getCurrentRepositoryTreeNode() {
		return fCurrentRepositoryTreeNode;
	}

	protected MouseListener getDoubleClickMouseAdapter() {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Swing reports click counts 2 and 3 for a triple click, so a triple click fires
				// doubleClickOccurred twice.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2) {
					//handle double click
					doubleClickOccurred();
				}
			}
		};
	}

	public AbstractRepositoryFilterTable getOverviewTable() {
		return fFileListTable;
	}

	/**
	 * Returns null when no folder is current or path is null. Otherwise it scans the table model's
	 * rows in order and returns the first object whose path string equals path.toString().
	 */
	public RepositoryObject getRepositoryObject(Path path) {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("getRepositoryObject(path="+path+")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if(getCurrentRepositoryTreeNode() == null || path == null) {
			return null;
		}

		List<I_RepositoryFilterTableRow> rows = getOverviewTable().getTM().getRows();
		for (I_RepositoryFilterTableRow row : rows) {
			RepositoryObject repositoryObject = row.getRepositoryObject();
			if(repositoryObject.getPath().equals(path.toString())) {
				return repositoryObject;
			}
		}

		return null;
	}

	public RepositoryObject getSelectedRepositoryObject() {
		return getOverviewTable().getCurrentSelectedRepositoryObject();
	}

	public List<RepositoryObject> getSelectedRepositoryObjects() {
		return getOverviewTable().getCurrentSelectedRepositoryObjects();
	}

	public abstract String getTitle();

	public abstract RepositoryFilter getTreeFilter();

	/**
	 * The panel must be built before prepareComponents, because that step sets the divider on the
	 * split pane created here.
	 */
	private void init() {
		initializePanel();
		prepareComponents();
	}

	/**
	 * Puts the title panel at the top and, in the center, either the split of overview and details
	 * or the overview panel alone.
	 */
	private void initializePanel() {
		this.setBackground(Colors.backgroundColor);

		fTitlePanel = new RepositoryGradientTitlePanel();
		add(fTitlePanel, BorderLayout.NORTH);

		final JPanel overviewPanel = createOverviewPanel();

		if (isDetailPanelVisible()) {
			getOverviewTable().addPropertyChangeListener("repositoryobject_edit", this); //$NON-NLS-1$
			getOverviewTable().getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							// Adjusting events are skipped, so a drag selection triggers one
							// title, status and tab refresh when it settles instead of one per
							// row.
							if (!e.getValueIsAdjusting()) {
								// Change the text of the titles
								updateTitles(getCurrentRepositoryTreeNode());
								updateStatusBar(getCurrentRepositoryTreeNode());
								// refresh and manage Version panel
								refresh(getSelectedRepositoryObject());
							}
						}
					});
		}

		if (isDetailPanelVisible()) {
			JPanel detailInformationPanel = createDetailPanel();
			splitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(overviewPanel, detailInformationPanel).withName("Split"); //$NON-NLS-1$
			this.add(splitPane, BorderLayout.CENTER);
		} else {
			this.add(overviewPanel, BorderLayout.CENTER);
		}
	}

	public abstract void insertRepositoryObject(RepositoryObject repositoryObject);

	public boolean isDetailPanelVisible() {
		return fDetailPanelVisible;
	}

	public boolean isDetailsTabSelected() {
		return fDetailsTabbedPane.getSelectedIndex() == TAB_INDEX_DETAILS;
	}

	public boolean isVersionTabSelected() {
		return fDetailsTabbedPane.getSelectedIndex() == TAB_INDEX_VERSION;
	}

	/**
	 * Fetches the content repository and lists all
	 * objects associated with the path.
	 * 
	 * @param repositoryPath the repository path to list
	 */
	private void listObjects(Path repositoryPath) {
		// Loads only when the given path equals the current node's path. For example, relisting
		// the parent of an object moved to another folder does nothing here. A null path or a
		// missing current node also returns at once.
		if(repositoryPath == null) {
			return;
		}
		
		RepositoryTreeNode currentSelectedTreeNode = getCurrentRepositoryTreeNode();
		if(currentSelectedTreeNode == null) {
			return;
		}
		String currentTreePath = currentSelectedTreeNode.getRepositoryPath();
		String newPath = repositoryPath.toString();
		//only execute action if these two are equal
		if(!currentTreePath.equals(newPath)) {
			return;
		}
		
		// Only the single current selection is remembered; the finally block reselects just that
		// object.
		RepositoryObject repObj = getSelectedRepositoryObject();
		try {
			// The table is emptied before the remote call, so a failing call leaves it empty.
			getOverviewTable().getTM().deleteAllRows();

			// A new client is built on every load from the current user's name, client id and
			// additional user group.
			RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
					CurrentUser.getClientUID(), CurrentUser
							.getUsedAdditionalUserGroup());
			List<RepositoryObject> repositoryObjects;
			// With no tree filter every object at the path is requested; otherwise the filter's
			// property list goes along with the request.
			if (getTreeFilter() == null) {
				repositoryObjects = client.getObjects(repositoryPath.toString());
			} else {
				repositoryObjects = client.getObjects(repositoryPath
						.toString(), getTreeFilter().asListProperty());
			}

			// delete rows until the table model is empty
			while (getOverviewTable().getTM().getRowCount() != 0) {
				getOverviewTable().getTM().deleteAllRows();
			}

			for (RepositoryObject repositoryObject : repositoryObjects) {
				// The "deleted_user" marker is replaced by its localized label before the row is
				// built, so the table never shows the raw marker.
				if (repositoryObject.getModificator().equals("deleted_user")) { //$NON-NLS-1$
					repositoryObject.setModificator(BasePanel
							.getLangString("DELETED_USER")); //$NON-NLS-1$
				}
				// The subclass decides how each object becomes a row.
				insertRepositoryObject(repositoryObject);

			}

			// Resorting once after all inserts puts the rows in the current sort order; table
			// actions are then enabled to match the new contents.
			getOverviewTable().getTM().resort();
			
			getOverviewTable().setTableActionsEnabled();
			
		} catch (VelnonexException e) {
			// The error is logged and shown in every case. A repository-wide refresh is requested
			// only when the error is not an index error and its detailed message exists and lacks
			// "Path not found".
			Tracer.error("listObject()", e);
			IBISMessage.getInstance().showError(e);
			if(!isRepositoryIndexError(e)) {
				if(e != null
						&& e.getDetailedMessage() != null
						&& ( !e.getDetailedMessage().contains("Path not found") ) ) {
					// refresh the repository tree
					ObservationManager.notifySync("RefreshRepository"); //$NON-NLS-1$
					}
			}
		}
		finally {
			// Runs on success and failure alike; an object no longer in the table yields no row
			// index and stays unselected.
			selectRepositoryObject(repObj);
		}
	}

	/**
	 * Parses the exception message into entries and returns true as soon as one has the
	 * RepositoryIndexError key; comparing with the literal first tolerates a null key.
	 */
	private boolean isRepositoryIndexError(VelnonexException e) {
		Vector<ExceptionInfoStruct> messages = VelnonexException.parseExceptionMessage(e.getMessage());
		for (ExceptionInfoStruct info : messages) {
			if("RepositoryIndexError".equals(info.errorKey)) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	public void listObjects(RepositoryTreeNode repositoryTreeNode) {
		listObjects(repositoryTreeNode, false);
	}

	public void listObjects(RepositoryTreeNode repositoryTreeNode, boolean onlyAnonymousAccess) {
		// Keeps the whole multi-selection here, and it is reapplied after listObjects(Path)
		// restored its single object, so the multi-selection wins.
		List<RepositoryObject> repObjList = getSelectedRepositoryObjects();
		getOverviewTable().getTM().deleteAllRows();

		// For a null node the table is already empty, so the reselect finds nothing and only the
		// node is cleared.
		if(repositoryTreeNode == null) {
			selectRepositoryObjects(repObjList);
			setCurrentRepositoryTreeNode(repositoryTreeNode);
		} else {
			String nodeRepositoryPath = repositoryTreeNode.getRepositoryPath();
			if(StringUtil.isSet(nodeRepositoryPath)) {
				setCurrentRepositoryTreeNode(repositoryTreeNode);
				listObjects(new Path(nodeRepositoryPath));
			} else {
				// A node without a repository path counts as no current folder and leaves the
				// table empty.
				setCurrentRepositoryTreeNode(null);
			}
			selectRepositoryObjects(repObjList);
		}

		updateTitles(repositoryTreeNode);
		updateStatusBar(repositoryTreeNode);
	}

	/**
	 * Example: a node with 10 objects and 7 visible rows shows total 10, hidden 3, visible 7; a
	 * null node shows 0 total and 0 hidden.
	 */
	void updateStatusBar(RepositoryTreeNode repositoryTreeNode) {

		if(fStatusBar == null) {
			return;
		}

		if(repositoryTreeNode == null) {
			fStatusBar.setTotalNumber("0");//$NON-NLS-1$
			fStatusBar.setHiddenNumber("0");//$NON-NLS-1$
		} else {
			//get total number
			fStatusBar.setTotalNumber(String.valueOf(repositoryTreeNode.getNumberOfObjects()));

			//calculate & set the number of hidden entries
			fStatusBar.setHiddenNumber(String.valueOf(countFilteredEntries(repositoryTreeNode)));
		}

		//get visible number
		fStatusBar.setVisibleNumber(String.valueOf(getOverviewTable().getRowCount()));
		//get selected number
		fStatusBar.setSelectedNumber(String.valueOf(getSelectedRepositoryObjects().size()));
	}

	/**
	 * Restores the saved divider position; the split pane exists only when the detail panel is
	 * visible.
	 */
	public void prepareComponents() {
		if (isDetailPanelVisible()) {
			// splitpane resizing - set divider location
			splitPane.setDividerLocation(WorkSpace
					.getIntegerProperty(RepositoryOptions.DividerLocationObjectsAndVersions));
		}
	}

	/**
	 * Method to refresh the view based on the repository object stored prior.
	 * 
	 * @param repositoryObject
	 *            The repository object selected in the table.
	 */
	public void refresh(RepositoryObject repositoryObject) {
		// Details show only for exactly one selected row whose object RepositoryUtils.existsByPath
		// accepts for the current folder path. Two selected rows or no current node clear both
		// tabs with null.
		if (isDetailPanelVisible()) {
			// refreshing when only one repository object is selected
			if ((getOverviewTable().getSelectedRowCount() == 1) && getCurrentRepositoryTreeNode() != null && RepositoryUtils.existsByPath(repositoryObject,getCurrentRepositoryTreeNode().getRepositoryPath())) {

				// refresh versions and details
				refreshVersions(repositoryObject);
				refreshDetails(repositoryObject);
			} else {
				// refresh versions and details, but pass in null to clean it
				refreshVersions(null);
				refreshDetails(null);

			}
		}
	}

	/**
	 * Method to refresh the Details panel.
	 * 
	 * @param repositoryObject
	 *            The repository object to be shown in the details tab. 
	 * 
	 */
	public void refreshDetails(RepositoryObject repositoryObject) {
		// Reloads only while the details tab is selected; the tab change listener covers the other
		// case.
		if(Tracer.isDebugEnabled()){
			Tracer.debug("refreshDetails(repositoryObject="+repositoryObject+")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (isDetailPanelVisible() && isDetailsTabSelected()) {
			if (null != repositoryObject) {
				// Tags the object itself with a "view" attribute holding this panel's title before
				// the tab reads it.
				repositoryObject.setAttribute("view", getTitle()); //$NON-NLS-1$
			}
			// refresh the details tab
			detailTab.reloadTab(repositoryObject);
			this.invalidate();
			this.repaint();
		}
	}

	/**
	 * The old path and client id are not used: the parent of the new path is relisted, and
	 * listObjects(Path) does that only when it is the current folder.
	 */
	public void refreshRepositoryObject(Path oldRepositoryPath, Path newRepositoryPath, String clientId) throws VelnonexException {
		listObjects(newRepositoryPath.getParent());
	}

	/**
	 * Reloads only while the versions tab is selected, stamping the same "view" attribute as
	 * refreshDetails.
	 */
	public synchronized void refreshVersions(RepositoryObject repositoryObject) {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("refreshVersions(repositoryObject="+repositoryObject+")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (isDetailPanelVisible() && isVersionTabSelected()) {
			if (null != repositoryObject) {
				repositoryObject.setAttribute("view", getTitle()); //$NON-NLS-1$
			}
			versionTab.reloadTab(repositoryObject);
			this.invalidate();
			this.repaint();
		}

	}

	public void removeRepositoryObject(RepositoryObject repositoryObject) {

		// An object not in the model gives -1, and then nothing is removed.
		int idx = getOverviewTable().getTM().getRowIndex(repositoryObject);
		if(idx == -1) {
			return;
		}

		getOverviewTable().getTM().deleteRows(new int[] {idx});
	}

	/**
	 * Reads the same WorkSpace keys savePanel writes. The versions sort is restored only when the
	 * version tab is the default VersionDetailTabPanel, since a subclass may supply another tab.
	 */
	public void restorePanel() {
		if (isDetailPanelVisible()) {
			// snip ---- splitpane resizings
			splitPane.setDividerLocation(WorkSpace.getIntegerProperty(RepositoryOptions.DividerLocationObjectsAndVersions));

			// snip ---- table sorter
			if(versionTab instanceof VersionDetailTabPanel) {
				((VersionDetailTabPanel) versionTab).getVersionsTable().getBaseTableModel().sortByColumn(
						WorkSpace.getIntegerProperty(RepositoryOptions.VersionsTableSortColumn),
						WorkSpace.getIntegerProperty(RepositoryOptions.VersionsTableSortOrder));
			}
		}

		getOverviewTable().getTM().sortByColumn(
				WorkSpace.getIntegerProperty(RepositoryOptions.ObjectsTableSortColumn),
				WorkSpace.getIntegerProperty(RepositoryOptions.ObjectsTableSortOrder));
	}

	/**
	 * Writes the divider and the versions sort only in detail mode, but always writes the objects
	 * table's sort column and order.
	 */
	public void savePanel() {
		if (isDetailPanelVisible()) {
			// snip ---- splitpane
			WorkSpace.setIntegerProperty(RepositoryOptions.DividerLocationObjectsAndVersions, splitPane.getDividerLocation());
			if(versionTab instanceof VersionDetailTabPanel) {
				WorkSpace.setIntegerProperty(RepositoryOptions.VersionsTableSortColumn,
						((VersionDetailTabPanel) versionTab).getVersionsTable().getBaseTableModel().getCurrentSortColumn());
				WorkSpace.setIntegerProperty(RepositoryOptions.VersionsTableSortOrder,
						((VersionDetailTabPanel) versionTab).getVersionsTable().getBaseTableModel().getCurrentSortOrder());

			}
		}

		// snip ---- table sorter
		WorkSpace.setIntegerProperty(RepositoryOptions.ObjectsTableSortColumn,
				getOverviewTable().getTM().getCurrentSortColumn());

		WorkSpace.setIntegerProperty(RepositoryOptions.ObjectsTableSortOrder,
				getOverviewTable().getTM().getCurrentSortOrder());
	}

	public void selectFirstEntry() {
		// An empty table is left without a selection.
		if(getOverviewTable().getRowCount() > 0) {
			getOverviewTable().setSelectedRow(0, true);
		}
	}

	/**
	 * Wraps the single object in a one-element list and reuses the multi-object selection.
	 */
	public void selectRepositoryObject(RepositoryObject repositoryObject) {
		List<RepositoryObject> repObjList = new Vector<RepositoryObject>(1);
		repObjList.add(repositoryObject);
		selectRepositoryObjects(repObjList);
	}

	public void selectRepositoryObjects(List<RepositoryObject> repositoryObjects) {
		// Objects not found in the model (index -1) are skipped, so only rows that exist are
		// selected.
		List<Integer> rowIdxs = new Vector<Integer>();
		for (RepositoryObject repObj : repositoryObjects) {
			int idx = getOverviewTable().getTM().getRowIndex(repObj);
			if(idx != -1) {
				rowIdxs.add(Integer.valueOf(idx));
			}
		}
		//create proper array
		int[] rowIdxList = new int[rowIdxs.size()];
		for (int i = 0; i < rowIdxs.size(); i++) {
			rowIdxList[i] = rowIdxs.get(i);
		}

		//get table to actually select the given repository objects
		getOverviewTable().setSelectedRows(rowIdxList, true);
	}

	/**
	 * Propagates the node to the overview table and, in detail mode, to the versions table, so all
	 * three agree on the current folder.
	 */
	public void setCurrentRepositoryTreeNode(RepositoryTreeNode repositoryTreeNode) {
		fCurrentRepositoryTreeNode = repositoryTreeNode;
		getOverviewTable().setCurrentRepositoryTreeNode(repositoryTreeNode);
		if (isDetailPanelVisible() && versionTab instanceof VersionDetailTabPanel) {
			((VersionDetailTabPanel) versionTab).getVersionsTable().setCurrentRepositoryTreeNode(repositoryTreeNode);
		}
	}

	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * Example: a node whose getPath() yields "a" and "b" shows "a / b". A null node, or one
	 * without a repository path, shows an empty description. In detail mode both tabs are cleared,
	 * which leaves them empty until a later selection refreshes them.
	 */
	void updateTitles(RepositoryTreeNode repositoryTreeNode) {
		// update titles based on the active repository directory
		if (repositoryTreeNode != null) {
			String nodeRepositoryPath = repositoryTreeNode.getRepositoryPath();
			if (StringUtil.isSet(nodeRepositoryPath)) {
				fTitlePanel.setDescription(StringUtil.implode(" / ", repositoryTreeNode.getPath()));//$NON-NLS-1$
			} else {
				fTitlePanel.setDescription(""); //$NON-NLS-1$
			}
		} else {
			fTitlePanel.setDescription(""); //$NON-NLS-1$
		}

		if (isDetailPanelVisible()) {
			detailTab.reloadTab(null);
			versionTab.reloadTab(null);
		}

		this.invalidate();
		this.repaint();
	}

	/**
	 * Never negative. Example: 10 objects and 7 rows give 3; 5 objects and 8 rows give 0 instead
	 * of -3.
	 */
	protected long countFilteredEntries(RepositoryTreeNode repositoryTreeNode) {
		long numberOfAllObjectsUnderCurrentRepositoryTreeNodes = repositoryTreeNode.getNumberOfObjects();
		int numberOfDisplayedRows = getOverviewTable().getRowCount();

		if( numberOfAllObjectsUnderCurrentRepositoryTreeNodes < numberOfDisplayedRows ) {
			return 0;
		}

		return ( numberOfAllObjectsUnderCurrentRepositoryTreeNodes
				- numberOfDisplayedRows );
	}

	/**
	 * A null argument sorts before this panel; otherwise titles are compared with case-sensitive
	 * String ordering.
	 */
	public int compareTo(AbstractRepositoryFilterPanel otherFilterPanel) {
		if(otherFilterPanel == null) {
			return 1;
		}
		
		String otherStr = otherFilterPanel.toString();
		String myStr = this.toString();
		
		return myStr.compareTo(otherStr);
	}

	public void setViewList(IBISJComboBox<AbstractRepositoryFilterPanel> filters) {
		cmbFilters = filters;
		// Fixes the height at 18 while keeping the natural width, and caps the maximum at that
		// size so the toolbar cannot stretch the combo box.
		cmbFilters.setPreferredSize(new Dimension(cmbFilters.getPreferredSize().width, 18));
		cmbFilters.setMaximumSize(cmbFilters.getPreferredSize());
		if(decorator != null) {
			IBISJToolBar toolBar = decorator.getToolBar();
			int cnt = toolBar.getComponentCount();
			// Removes a views panel and separator left by an earlier call so repeated calls do not
			// stack them. Index cnt-2 stays valid after removing the last component, because
			// earlier indices do not shift. The separator is removed even when the last component
			// was not a matching panel.
			if(cnt > 1) {
				Component compPanel = toolBar.getComponent(cnt-1);
				if(
					(compPanel instanceof JPanel)
					&&
					(compPanel.getName().endsWith("RepositoryViews.Panel"))
				) {
					toolBar.remove(compPanel);
				}
				Component compSeparator = toolBar.getComponent(cnt-2);
				if(compSeparator instanceof JSeparator) {
					toolBar.remove(compSeparator);
				}
			}
		
			// Trailing flow with no gaps keeps the views box at the right end, and non-opaque lets
			// the toolbar background show through.
			JPanel viewsPanel = (JPanel)IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.TRAILING,0,0)).withName("RepositoryViews");
			viewsPanel.setOpaque(false);
			viewsPanel.add(new JLabel(BasePanel.getLangString("Repository.View") + ":"));
			viewsPanel.add(Box.createHorizontalStrut(5));
			viewsPanel.add(cmbFilters);
			toolBar.addSeparator();
			toolBar.add(viewsPanel);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Acts only when both the old and new values are set, and expects them to be
		// RepositoryObject instances. After relisting, if the versions tab is showing, its first
		// row is selected. A failure is only logged as a warning.
		if (evt.getPropertyName().equals("repositoryobject_edit")){ //$NON-NLS-1$
			try{
				RepositoryObject oldObject = (RepositoryObject)evt.getOldValue();
				RepositoryObject changedObject = (RepositoryObject)evt.getNewValue();

				if (oldObject != null && changedObject != null){
					refreshRepositoryObject(new Path(oldObject.getPath()), new Path(changedObject.getPath()), CurrentUser.getClientUID());
					if (isDetailPanelVisible() && isVersionTabSelected() && versionTab instanceof VersionDetailTabPanel){
						((VersionDetailTabPanel) versionTab).getVersionsTable().setSelectedRow(0);
					}
				}

			}catch (VelnonexException e) {
				Tracer.warn("propertyChange(): refreshing repository object failed!",e);
			}
		}
	}


	@Override
	public void setEnabled(boolean enabled) {
		// Calling getDetailsTabbedPane here creates the tabbed pane if it does not exist yet, even
		// when the detail panel is hidden.
		super.setEnabled(enabled);
		if(decorator != null) {
			decorator.setEnabled(enabled);
		}
		getDetailsTabbedPane().setEnabled(enabled);
	}

	public void unload() {
		// Passes no object to refresh; with the detail panel hidden this does nothing.
		refresh(null);
	}

	public void selectVersions(String tagName){
		// Switching tabs triggers the change listener, which reloads the versions tab before the
		// search. The cast assumes the default VersionDetailTabPanel.
		fDetailsTabbedPane.setSelectedIndex(TAB_INDEX_VERSION);
		((VersionDetailTabPanel)versionTab).getVersionsTable().getSearchRowsAction().searchForward(tagName);
	}

	/**
	 * Title panel whose heading always stays blank and whose text is shown in a wrapping label at
	 * the bottom.
	 */
	private static class RepositoryGradientTitlePanel extends GradientTitlePanel {

		private IBISWrappingLabel descriptionPanel;

		public RepositoryGradientTitlePanel() {
			super(""); //$NON-NLS-1$
			descriptionPanel = new IBISWrappingLabel();
			add(this.descriptionPanel, BorderLayout.SOUTH);
		}

		public void setDescription(String description) {
			this.descriptionPanel.setText(description);
		}

		@Override
		public void setTitle(String title) {
			// Any title passed in is replaced by an empty string, so only the description text is
			// shown.
			super.setTitle(""); //$NON-NLS-1$
		}
	}
}
