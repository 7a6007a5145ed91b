/*
 * Provides a menu action that starts a technical-workflow test with a file the user picks in a
 * file chooser. In local mode perform saves the current diagram synchronously first, then offers
 * XML, text, compressed and watch point filters. For a watch point file the test uses its data
 * stream file and its stored variables; any other file is used as it is, without variables. The
 * watch point file is closed in a finally block after the test dialog call returns or throws.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.AllCompressedFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.AllXmlFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.WatchPointFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Starts a test of a given workflow with a file chosen in a file chooser.
 * For a watch point file its data stream and variables are used.
 */
public class StartWorkflowTestWithFileAction extends AbstractToolsetAction {
	
  private DrawPanelTechnicalWorkflowTestBase testPanel;

  public StartWorkflowTestWithFileAction(DrawPanelTechnicalWorkflowTestBase testPanel) {
    super();
    this.testPanel = testPanel;    
    setName(getLangString("LoadTestFile"));
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    if (testPanel.isLocalMode()) {
      //Parameter if directly/sync (not schedules thread) save 
      //=> is needed in test mode !!!
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }
   
	IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SelectTestFile"));
	FileFilter oldFilter = fileChooser.getFileFilter();	
	// Preselects the file chosen in an earlier use of the chooser.
	fileChooser.reselectPreviousSelectedFile();
	fileChooser.addChoosableFileFilter(new AllXmlFileFilter());
	fileChooser.addChoosableFileFilter(new TextFileFilter());
	fileChooser.addChoosableFileFilter(new AllCompressedFileFilter());
	fileChooser.addChoosableFileFilter(new WatchPointFileFilter());
	fileChooser.setFileFilter(oldFilter);
    // 1 = dialog cancelled
    if(fileChooser.showOpenDialog(this.testPanel)==JFileChooser.CANCEL_OPTION){
      return;
    }

    // Declared outside the try so the finally block can close it.
    WatchPointFile watchPointFile = null;
		
	try {
		File testFile = fileChooser.getSelectedFile();
				
		String filePath = testFile.getAbsolutePath();
		
		IBISPropertyHandler properties = null;
		
		// For a watch point file the path is swapped for its data stream file and its variables
		// are loaded; otherwise filePath stays the chosen file and properties stays null.
		if (WatchPointRepositoryUtil.isWatchPointFile(testFile)) {
			watchPointFile = new WatchPointFile(testFile);
			filePath = watchPointFile.getDataStreamFile().getAbsolutePath();
			properties = watchPointFile.getVariables();
		}
		
		testPanel.showTestWorkflowDialog(this.testPanel.getCurrentWorkflowIdentifier(), filePath, properties, null);
	} finally {
		// Closing waits until showTestWorkflowDialog has returned, so the data stream path is
		// still backed by an open watch point file while the dialog starts.
		if (watchPointFile != null) {
			watchPointFile.close();
		}
	}
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && testPanel!=null 
        && testPanel.isTechnicalWorkflow()
        && CurrentUser.hasUseRight("run_technical_testmode");
  }
  
  /**
   * Chooser filter for the extensions .csv, .txt and .edi, labelled with the
   * "FileChooser.allTextFiles" text.
   */
  private static class TextFileFilter extends IBISFileFilter {
		
	    /**
	     * constructor calls super constructor.
	     */
	    public TextFileFilter(){
	      super(new String[]{".csv", ".txt", ".edi"}, BasePanel.getLangString("FileChooser.allTextFiles"));
	    }
		
	}
  
}
