/*
 * Shows deployment progress as an action label and a progress bar that runs from 0 to 100. Both
 * components are created in createInputPane and handed out through getters, so the code doing the
 * deployment updates them directly, and the getters return null until createInputPane has run. The
 * directCancel flag is only stored and returned for callers. closeDialog runs the persistSettings
 * hook before the base class closes the dialog.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PortletDeploymentProgressDialog extends AbstractDialog{
		private IBISJProgressBar progressBar;
		private JLabel actionLabel;
		/**
		 * Flag kept only for callers to read back; within this class only its accessors touch it.
		 */
		private boolean directCancel = false;
	
		/**
		 * Create a new DeploymentProgressDialog
		 * 
		 * @param parent the parent frame of this dialog
		 */
		public PortletDeploymentProgressDialog(Frame parent){
			super(parent);
			buildDialog();
			// This constructor hides both the OK and the cancel buttons, so the dialog has no
			// button of its own; the constructor taking a Dialog parent hides only OK.
			okButton.setVisible(false);
			cancelButton.setVisible(false);
		}
		
		/**
		 * Create a new DeploymentProgressDialog
		 * 
		 * @param parent the parent dialog of this dialog
		 */
		public PortletDeploymentProgressDialog(Dialog parent){
			super(parent);
			buildDialog();
			okButton.setVisible(false);
		}
		
		public String getDialogTitle(){
			return getLangString("DeployPortletDialogProgressTitle");
		}
		
		public String getDialogDescription(){
			return getLangString("DeployPortletDialogProgressDescription");
		}
		
		public JComponent createInputPane(){
			JPanel panel = new JPanel(new PropertyLayout(10, 10));
			panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			// Placeholder text, shown until the caller sets the current action on the label
			// returned by getActionLabel.
			actionLabel = new JLabel("action");
			
			// The range is 0 to 100, so callers pass values within those bounds to the bar from
			// getProgressBar.
			progressBar = IBISComponentFactory.createHorizontalProgressBar(0, 100).withName("PortletDeployment");
			panel.add(new JLabel(getLangString("DeployPortletDialogProgressLabelAction")));
			panel.add(actionLabel);
			panel.add(new JLabel(getLangString("DeployPortletDialogProgressLabelProgress")));
			panel.add(progressBar);
			return panel;
		}
		
		protected JComponent getFirstFocusComponent(){
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JLabel("FirstFocusLabel2"), BorderLayout.NORTH);
			panel.add(new JLabel("FirstFocusLabel3"), BorderLayout.CENTER);
			return panel;
		}
	
		protected boolean validateDialog(){
			return true; 
		}
		
		public IBISJProgressBar getProgressBar() {
			return progressBar;
		}

		public JLabel getActionLabel() {
			return actionLabel;
		}

		public void setActionLabel(JLabel actionLabel) {
			this.actionLabel = actionLabel;
		}

		

		public boolean isDirectCancel() {
			return directCancel;
		}

		public void setDirectCancel(boolean directCancel) {
			this.directCancel = directCancel;
		}
		
		public void persistSettings() {
		}
		
		// overridden from AbstractDialog
		public void closeDialog()
		{
			// Settings are persisted before the base class closes the dialog; the persistSettings
			// hook here has an empty body.
			persistSettings();
			super.closeDialog();
		}
		
		
		public String getComponentName() {
			return "PortletDeploymentProgress";
		}

}
