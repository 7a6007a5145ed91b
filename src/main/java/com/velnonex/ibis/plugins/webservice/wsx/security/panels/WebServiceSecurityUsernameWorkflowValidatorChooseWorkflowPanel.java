/*
 * Wizard panel for picking the workflow that authenticates username tokens, reusing the workflow
 * connector panel with its communication-mode section hidden.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security.panels;

import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorPanel;
import com.velnonex.ibis.utils.StringUtil;

  public class WebServiceSecurityUsernameWorkflowValidatorChooseWorkflowPanel
  	extends WorkflowConnectorPanel {
	  
    public void initializePanel() {
    	super.initializePanel();
 		setTitle( getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication") );
      	   	setDescription( getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication.descr")  );    
      	   	
      	   	hideCommunicationModePanel(true);
      	   	
    }
    
    public WizardErrors validatePanel() {
		WizardErrors errors = 
			new WizardErrors( getLangString("MissingInput") );        
		// A tree selection is only required when notVisibleWorkflow is unset; if it holds a value,
		// validation passes without a selected node and the returned WizardErrors stays empty.
		if ( StringUtil.isNotSet(notVisibleWorkflow) ) {			
	         WorkflowTreeNode workflowTreeNode = serverWorkflowsTree.getSelectedWorkflowTreeNode();
	         if ( workflowTreeNode == null ) {
	        	 errors.addError( getLangString("WorkflowConnectorTargetWorkflow.missing") );
	         }

		}
		return errors;
    }
}
