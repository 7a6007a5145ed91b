/*
 * Provides a menu action that starts a technical-workflow test with a file chosen in a repository
 * browser dialog. In local mode perform first saves the current diagram synchronously. A watch
 * point object supplies its data stream file and variables; any other repository object is
 * downloaded into a new file in the user temp directory and used without variables. The resulting
 * file is marked for deletion at JVM exit, passed to the panel's showTestWorkflowDialog, and any
 * watch point file is closed afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.RepositoryFileBrowserOptions;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Starts a test of a given workflow with a file selected from the repository.
 * For a watch point file its data stream and variables are used,
 * other files are downloaded to a temporary file.
 */
public class StartWorkflowTestWithRepositoryFileAction extends AbstractToolsetAction {
	
  private DrawPanelTechnicalWorkflowTestBase testPanel;

  public StartWorkflowTestWithRepositoryFileAction(DrawPanelTechnicalWorkflowTestBase testPanel) {
    super();
    this.testPanel = testPanel;    
    setName(getLangString("StartTestWithRepositoryFile"));
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    if (testPanel.isLocalMode()) {
      //Parameter if directly/sync (not schedules thread) save 
      //=> is needed in test mode !!!
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }
	RepositoryFileBrowserDialog selectTestFileDialog = new RepositoryFileBrowserDialog(
			                            BasePanel.myIBISConfigurationSuite, 
			                            RepositoryFileBrowserOptions.SelectedWorkflowTestNode,
			                            new WatchPointRepositoryObjectsPanel(false), 
			                            true,
			                            false);
	
	selectTestFileDialog.setVisible(true);
	
    // A cancelled dialog or an empty selection ends the action without starting a test.
    if (!selectTestFileDialog.isCanceled()) {
      RepositoryObject repositoryObject = selectTestFileDialog.getSelectedRepositoryObject();
      if (repositoryObject != null) {
    	  
	      WatchPointFile watchPointFile = null;
	      
	      try {
	    	  
	    	  IBISPropertyHandler properties = null;
	    	  File localTmpFile = null;
	    	  
    		  // A null result is how a non-watch-point object is recognized; it sends the code to
    		  // the download branch.
    		  watchPointFile = WatchPointRepositoryUtil.getWatchPointFile(repositoryObject);
    		  
    		  if (watchPointFile != null) {
	    		  localTmpFile = watchPointFile.getDataStreamFile();
	    		  properties = watchPointFile.getVariables();
    		  } else {
    			  // A repository client is built for the current user, client UID and additional
    			  // user group, only when a plain file has to be downloaded.
    			  RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), 
    	                  CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
    			  
    			  // Misc.guid() gives each download its own file name, so repeated tests do not
    			  // overwrite one another's data.
    			  localTmpFile = new File(WorkSpace.getDirectoryUserTmp() + Misc.guid());
    			  
    			  client.downloadData(repositoryObject, localTmpFile);
    		  }
    		  
    		  // Applies to both branches, so the watch point data stream file is marked for
    		  // deletion at JVM exit as well as the downloaded file.
    		  localTmpFile.deleteOnExit();
    		  
    		  testPanel.showTestWorkflowDialog(this.testPanel.getCurrentWorkflowIdentifier(), 
    				  			localTmpFile.getAbsolutePath(), properties, null);
    		  
    		  
	      } finally {
	    	  // Runs even if the download or the dialog call throws, so an opened watch point file
	    	  // is always closed.
	    	  if (watchPointFile != null) {
	    		  watchPointFile.close();
	    	  }
	      }  
      
      }
    }
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && testPanel!=null 
        && testPanel.isTechnicalWorkflow()
        && CurrentUser.hasUseRight("run_technical_testmode");
  }
  
}
