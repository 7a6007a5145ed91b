/*
 * Abstract Swing dialog base for web-service security settings, where a subclass supplies the
 * input pane, listeners and save logic and this class assembles the window and handles OK.
 * buildDialog builds a scrollable DialogPanel and adds the button row below it. It then calls
 * activateListener, enableDisable and prepareComponents, so those hooks run once the components
 * exist. On OK, a passing validateDialog leads to savePanel, clearing the canceled flag and
 * closing. Otherwise the dialog stays open and any errors held in the errors field are shown as a
 * warning.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security.panels;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.webservice.wsx.rm.panels.WebServiceRMConfigurationPanelServer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public abstract class WebServiceSecurityPanel extends AbstractDialog {
	  private static final IBISTracer Tracer = IBISTracer.getTracer (WebServiceRMConfigurationPanelServer.class);
	    String title = null;
	    String description = null;

	  
	  /**
	   * Title and description are kept in fields because getDialogTitle and getDialogDescription
	   * read them back from there rather than from the superclass.
	   */
	  public WebServiceSecurityPanel(Component owner, String title, String desc)  {
	    super ( owner );
	    this.title = title;
	    description = desc;
	    this.setDialogTitle(title);
	    this.setDialogDescription(desc);
	  }
	  
	    protected String getDialogTitle( ) { return title; }

	   protected String getDialogDescription( ) { return description; }   
	  
	    protected JComponent getFirstFocusComponent() { return null; }

	   protected void doOkAction() {
	        if ( validateDialog() ) {
	        	savePanel();
	        	setCanceled( false );
	        	closeDialog();
	        } else {
	                // The errors field is never assigned in this class; while it is null or holds
	                // no errors, a failed validation only raises the dialog without a message.
	                if ( errors != null && ( errors.existErrors() || errors.isCanceled() )){
	                     if ( errors.existErrors() ) {
	                            IBISMessage.getInstance(). showWarning ( this , errors.getErrorsAsString(), errors.getTitle() );
	                            if (this != null ) {this.toFront();}
	                    }
	                }
	            this.toFront();
	        }   
	    }

	public abstract void savePanel();

	public DialogPanel wizardPanel;

	   public void buildDialog() {
 	     Tracer.debug( "buildDialog()" );
		   this.wizardPanel = new DialogPanel();
	        this.wizardPanel.setBorder(INPUT_PANE_BORDER);
	        this.wizardPanel.setAutoscrolls( true );
	        createInputPane();
	        JScrollPane scroll = new JScrollPane(wizardPanel);
	        scroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	        getContentPane().add(scroll);
	        getContentPane().add(createButtonPane(), "South");
	        
	        activateListener();
	        enableDisable();
	        prepareComponents();
	    }

	  abstract public void activateListener() ;

	  abstract public void enableDisable() ;

	  abstract public void prepareComponents() ;
	 
	  public WizardErrors errors;
	
	
}
