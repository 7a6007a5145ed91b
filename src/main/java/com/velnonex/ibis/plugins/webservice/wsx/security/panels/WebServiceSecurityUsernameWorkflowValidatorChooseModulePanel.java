/*
 * Wizard panel for picking the module used for workflow-based username-token authentication,
 * reusing the workflow connector's module chooser and replacing its title, description and their
 * i18n keys after the parent has initialised.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security.panels;

import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorChooseModulePanel;
import com.velnonex.ibis.utils.StringUtil;

  public class WebServiceSecurityUsernameWorkflowValidatorChooseModulePanel
  	extends WorkflowConnectorChooseModulePanel {
	  
    public void initializePanel() {
    	super.initializePanel();
 		setTitle( getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication.selectModule") );

    		setI18nKeyDialogTitle( "WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication.selectModule" );     
      	   	setDescription( getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication.selectModule.descr")  );          	
    		setI18nKeyDialogDescription(  "WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication.selectModule.descr" );    
    }
    
    /**
     * Always returns a WizardErrors object, holding one error when no module is selected, so
     * callers must check it for errors rather than for null.
     */
    public WizardErrors validatePanel() {
		WizardErrors errors = 
			new WizardErrors( getLangString("MissingInput") );        
		if ( !StringUtil.isNotSet(currentSelectedModule) ) {
		} else {
			errors.addError(getLangString("WorkflowConnectorChooseModuleDialog.NoElement"));
		}
		return errors;
    }
  }
