/*
 * Resumes a technical workflow test from a test-mode point placed on the diagram. It looks up the
 * stored test results for that point and downloads two files under one file name: the data stream,
 * and a variables file with an extra extension. It loads the variables and opens the panel's
 * resume dialog, starting at the source module of the connection line that the point sits on. The
 * action is enabled only for a technical workflow panel and a user with the technical test-mode
 * right.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsFileWorkerThread;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ResumeWorkflowTestAction extends AbstractToolsetAction {

    private DrawPanelTechnicalWorkflowTestBase testPanel ;
    private TestModePointDrawElement testModePointDrawElement ;
    private final String objectType = "TestResult" ;
    
    /**
     * The variables file is stored under the data stream's file name with this extension appended,
     * so the two files can be found from one name.
     */
    public final static String FILE_EXTENSION_VARIABLES = ".wfsp";
    
    public ResumeWorkflowTestAction(DrawPanelTechnicalWorkflowTestBase testPanel , TestModePointDrawElement testModePointDrawElement) {
        this.testPanel = testPanel ;
        this.testModePointDrawElement =testModePointDrawElement ;
        this.setName( getLangString( "ResumeTest" ) );
    }
    
    public void perform(ActionEvent evt) throws VelnonexException {
    	
    	/*
    	 * Save the current diagram when working in local mode.
    	 */
        
    	if (testPanel.isLocalMode()) {
	    	// In local mode the open diagram is saved through a synchronous notification before
	    	// the test result files are read.
	    	ObservationManager.notifySync( "SAVE_CURRENT_DIAGRAM" );
	    }

        TestResultEntries testResultEntries = ShowTestResultsAction.getTestResultEntries( testPanel, testModePointDrawElement );
        
        TechnicalWorkflowDrawElementValue targetValue = null ;
        TechnicalWorkflowDrawElementValue sourceValue = null ;
        
        // Only a point on a connection line yields the source and target values. For a point on a
        // module or an inbound/outbound child, sourceValue stays null, and the resume dialog below
        // is not shown.
        if (testModePointDrawElement.getParent( ) instanceof TechnicalWorkflowModule ||
	    		testModePointDrawElement.getParent( ) instanceof InboundOutboundChild ) {
        	
            TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue )testModePointDrawElement.getParent( ).getDrawElementValue( );
        } else if( testModePointDrawElement.getParent( ) instanceof ConnectionLine ) {
    		ConnectionLine connectionLine = (ConnectionLine)testModePointDrawElement.getParent( );
    		sourceValue = (TechnicalWorkflowDrawElementValue)connectionLine.getSource( ).getDrawElementValue( );
    		targetValue = (TechnicalWorkflowDrawElementValue)connectionLine.getTarget( ).getDrawElementValue( );
        }

    	// The first test result entry supplies the base file name, so the list must hold at least
    	// one entry.
    	String fileName = testResultEntries.get( 0 ).getFileName( );
    	
    	// The worker thread only works out the local paths of both files here; each file is
    	// fetched by a separate call below.
    	TestResultsFileWorkerThread workerThread = new TestResultsFileWorkerThread(fileName, 
    			fileName + FILE_EXTENSION_VARIABLES, CurrentUser.getName(), objectType, CurrentUser.getUsedAdditionalUserGroup( ) );
    	
        String filePath = workerThread.getLocalDataStreamFilePath();
        String propspath = workerThread.getLocalVariablesFilePath();
        
        TestResultsFileWorkerThread.downloadAndSaveLocal( workerThread, CurrentUser.getName(), fileName,
    		filePath, objectType, true, CurrentUser.getUsedAdditionalUserGroup( ) );
    	// The second download differs from the first only in the appended variables extension, its
    	// own local path, and a false flag in place of true.
    	TestResultsFileWorkerThread.downloadAndSaveLocal( workerThread, CurrentUser.getName(), fileName 
    			+ FILE_EXTENSION_VARIABLES, propspath, objectType, false, CurrentUser.getUsedAdditionalUserGroup( ) );
	
		IBISPropertyHandler variables = new IBISPropertyHandler( propspath );
		
		if( variables != null ) {
    		// The "ISTagName" entry is dropped from the loaded variables before they are passed to
    		// the resume dialog.
    		variables.removeProperty( "ISTagName" );
    	}
		
		// The run resumes at the id of the connection line's source element, together with the
		// downloaded stream path and the loaded variables.
		if( null != sourceValue ) {
			testPanel.showResumeTestWorkflowDialog (testPanel.getCurrentWorkflowIdentifier( ), filePath, variables, propspath, 
					null, sourceValue.getId( ) );
		}
    }

    /**
     * All three checks must pass: the base check, a non-null technical workflow panel, and the
     * "run_technical_testmode" right.
     */
    public boolean canPerform() {
        if (super.canPerform() && this.testPanel != null && this.testPanel.isTechnicalWorkflow()) {
            return CurrentUser.hasUseRight( "run_technical_testmode" );
        }
        return false;
    }
}

//END CLASS---------------------------------------------------
