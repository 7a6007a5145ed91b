/*
 * Gathers repository paths from the current selection. These are the selected objects' paths or,
 * when no objects are selected, the first selected node's path plus the paths of all its
 * descendants. Each path is resolved with a blocking client to the name of its first matching
 * object. A progress dialog then runs a runnable that, for each name ending in .xsl or .xslt in
 * any letter case, extracts search texts from the name and runs a repository search through an
 * IBISRepositoryConnection. Each name is one progress step.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISRepositoryConnection;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.server.globalsearch.GlobalSearchUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate Xslt Files in the Repository to Saxon10
 * @param <T>
 * 
 */
public abstract class RepositoryMigrationToSaxonAction<T> extends AbstractToolsetAction {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryMigrationToSaxonAction.class);
	/**
	 * The same search type value is passed both when extracting search texts and to the server
	 * search.
	 */
	private static final short SEARCH_TYPE_REPOSITORY = 0;

	/**
	 * Compared case-insensitively with everything from a name's first dot onward.
	 */
	private static final String SEARCH_TEXT_FIELD_REPOSITORY = ".xsl";
	private static final String SEARCH_TEXT_FIELD_REPOSITORY_XSLT = ".xslt";
	
	/**
	 * The only search area passed to the repository search.
	 */
	public static final String SEARCHAREAS = "Repository";
	
	/**
	 * Supplies the progress dialog title.
	 */
	private final transient BaseTableResourceBundle bundle;

	public RepositoryMigrationToSaxonAction() {
		super(BasePanel.getLangString("MigrationToSaxon"));
		bundle = new BaseTableResourceBundle();
	}

	@Override
	public boolean canPerform() {
		// Only selected tree nodes are checked; selected objects do not enable the action by
		// themselves.
		return super.canPerform() && !getSelectedRepositoryTreeNodes().isEmpty();
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		final List<RepositoryTreeNode> nodes = getSelectedRepositoryTreeNodes();
		
		if(nodes == null){
			return; //do nothing if nothing is selected
		}
		final List<String> repositoryPathList = new ArrayList<String>();
		// The labeled block lets the directory branch skip adding selected objects via break.
		further_check: {
			List<RepositoryObject> repositoryObjectList = getSelectedRepositoryObjects();
			// The directory branch runs when no objects are selected and the first node's path is
			// not empty. With no objects and an empty first path, neither branch adds anything and
			// the dialog runs with no rows.
			if(!((repositoryObjectList != null && !repositoryObjectList.isEmpty()) 
					|| nodes.get(0).getRepositoryPath().isEmpty())){
				//if there is no file selected but the directory is selected
				//iterate over all files in the directory
				repositoryPathList.add(nodes.get(0).getRepositoryPath());
				// Only the first selected node is expanded; other selected nodes are ignored in
				// this branch.
				if(! nodes.get(0).getChildren().isEmpty()){
					final Iterator iter = nodes.get(0).getChildren().iterator();
					while(iter.hasNext()){
						extracted((RepositoryTreeNode)iter.next(), repositoryPathList);
					}
				}
				break further_check;
			}
			
			// Each selected object contributes its path, in list order.
			if(repositoryObjectList != null)
				for(RepositoryObject repositoryObject: repositoryObjectList)
					repositoryPathList.add(repositoryObject.getPath());
		}
		
		final RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), 
				CurrentUser.getName(), 
				CurrentUser.getClientUID(),
				CurrentUser.getUsedAdditionalUserGroup());
		
		List<RepositoryObject> search = null;
		final List<String> selectedRows = new ArrayList<String>();
		String selectedRow = null;
		// Each path is resolved on the server. Only the first returned object's name is kept, and
		// a path with no result is skipped, so the runnable receives names rather than paths.
		for(int i=0; i < repositoryPathList.size(); i++){
			 search = client.getObjects(repositoryPathList.get(i).toString());
			 if(search.size() > 0){
					selectedRow = search.get(0).getName();
					selectedRows.add(selectedRow);
				}
		}
		
		// The runnable is created with the collected names before the dialog is shown.
		final ProgressDialog dialog = new ProgressDialog(getRepositoryTree(), 
				new PrefixJavaRelevantNamespaceInMIgrationRunnable(selectedRows)) {
			
			@Override
			public String getComponentName() {
				return "MigrateToSaxon10";
			}

			@Override
			protected String getDialogTitle() {
				return RepositoryMigrationToSaxonAction.this.bundle.getLangString("MigrateToSaxon10.ProgressDialog.Title");
			}
			
		};
		
		dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

	}

	/**
	 * Walks the subtree depth-first and adds children before their parent. For folder /a with
	 * child folder /a/b holding /a/b/c.xsl, the caller adds /a, then this adds /a/b/c.xsl followed
	 * by /a/b.
	 */
	private void extracted(final RepositoryTreeNode node, final List<String> repositoryPathList) {
		if(node.getChildCount() > 0){
			Iterator iter = node.getChildren().iterator();
			while(iter.hasNext()){
				extracted((RepositoryTreeNode)iter.next(), repositoryPathList);
			}
		}
		repositoryPathList.add(node.getRepositoryPath());
	}

	/**
	 * Exposes the repository tree as a generic base tree.
	 */
	public AbstractBaseTree<RepositoryTreeNode> getBaseTree() {
		return getRepositoryTree();
	}

	
	public abstract RepositoryTree getRepositoryTree();
	
	/**
	 * 
	 * @return the RepositoryObjects of the rows
	 */
	public abstract List<RepositoryObject> getSelectedRepositoryObjects();

	/**
	 * 
	 * @return the TreeNodes of the Folders
	 */
	public abstract List<RepositoryTreeNode> getSelectedRepositoryTreeNodes();

	
	static class PrefixJavaRelevantNamespaceInMIgrationRunnable extends ProgressDialogRunnable{
		
		/**
		 * Object names as collected by perform, not repository paths.
		 */
		private List<String> fSelectedRows;
		private final transient BaseTableResourceBundle bundle;
		
		/**
		 * Takes a raw List, so element types are not checked when it is stored.
		 */
		public PrefixJavaRelevantNamespaceInMIgrationRunnable(List selectedRows){
			super();
			fSelectedRows = selectedRows;
			bundle = new BaseTableResourceBundle();
		}
		
		@Override
		public int getMaximumStepSize() {
			return 0;
		}

		@Override
		public void startProgress(){
			// This connection is built without the additional user group, unlike the client in
			// perform.
			final IBISRepositoryConnection client = new IBISRepositoryConnection
					(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID());
			String searchTextFromSelectedRow;
			
			for(String selectedRow : fSelectedRows){
				// The step label names the current object before any work on it.
				setNextStep(bundle.getLangString("MigrateToSaxon10.ProgressDialog.Description", new String[]{selectedRow}));
				try{
					//get File-ending (empty if the name has none)
					final int dotIndex = selectedRow.indexOf('.');
					// The extension starts at the first dot, so "style.XSLT" yields ".XSLT" and
					// matches, while "a.b.xsl" yields ".b.xsl" and is skipped.
					searchTextFromSelectedRow = dotIndex >= 0 ? selectedRow.substring(dotIndex) : "";
					final List<String>	searchAreas	= new ArrayList<String>();
			        searchAreas.add(SEARCHAREAS);
			        
			        if(SEARCH_TEXT_FIELD_REPOSITORY.equalsIgnoreCase(searchTextFromSelectedRow) ||
			        		SEARCH_TEXT_FIELD_REPOSITORY_XSLT.equalsIgnoreCase(searchTextFromSelectedRow)){
			        	// Search texts are taken from the name and their special characters
			        	// escaped before the search call.
			        	final String searchTexts1[] = GlobalSearchUtils.extractSearchTexts(selectedRow, SEARCH_TYPE_REPOSITORY);
				        final String[] searchTextsUpdated1 = GlobalSearchUtils.escapeSpecialCharacter(searchTexts1);
				     
				        if(!searchAreas.isEmpty()){
				        	client.searchForRepository(searchTextsUpdated1, searchAreas, SEARCH_TYPE_REPOSITORY);
				        }
				    }
				}catch (VelnonexException ex) {
					// Only VelnonexException is caught and logged, so one failing name does not
					// stop the loop. Other exceptions leave the loop.
					Tracer.error("Exception while migrating the file " + selectedRow, ex);
				}
				finally{
					// Each name's step is marked finished even after a failure, and a newly
					// created RepositoryTree is refreshed each time.
					setNextStepFinished();
					final RepositoryTree repo = new RepositoryTree();
					repo.refresh();
				}
			}
		}
	}
}
