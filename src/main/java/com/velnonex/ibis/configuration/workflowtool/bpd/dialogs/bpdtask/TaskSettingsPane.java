/*
 * Tab pane for BPMN task settings that stacks four setting components and forwards loading and
 * saving of a BPMNTask to each of them in the same order. Only the implementation component
 * receives this pane at construction. After loading, the implementation component is shown for the
 * User, Script, Send, Receive, Service and BpmRule task types and hidden for every other type.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.CommonActivitySettingsComponent;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.LoopSettingsComponent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class TaskSettingsPane extends ModuleSpecificPane<BPMNTask> {

	private static final long serialVersionUID = 1L;
 	private final LoopSettingsComponent loopSettingsComponent;
 	private final CommonActivitySettingsComponent commonActivitySettingsComponent; 
 	private final AdditionalTaskSettingsComponent additionalTaskSettingsComponent;
 	private final ImplementationTaskSettingsComponent implementationTaskSettingsComponent;

	public TaskSettingsPane() {
		
		this.setBorder(AbstractDialog.INPUT_PANE_BORDER);
		this.setLayout(new BorderLayout());

		this.loopSettingsComponent = new LoopSettingsComponent();
	    this.commonActivitySettingsComponent = new CommonActivitySettingsComponent();
	    this.additionalTaskSettingsComponent = new AdditionalTaskSettingsComponent();
	    // Unlike the other three components, this one is handed a reference to the enclosing pane.
	    this.implementationTaskSettingsComponent =  new ImplementationTaskSettingsComponent(this);
	    
	    JPanel contentPanel = new JPanel(new RowLayout());
	      
	    contentPanel.add(loopSettingsComponent);
	    contentPanel.add(commonActivitySettingsComponent);
	    contentPanel.add(additionalTaskSettingsComponent);
	    contentPanel.add(implementationTaskSettingsComponent);
	
	    this.add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public boolean shouldBeAddedWithScrollPane() {
		// Always true, asking for this pane to be shown inside a scroll pane because the four
		// stacked components can be taller than the available space.
		return true;
	}

	@Override
	public String getTabNameKey() {
		return "BPDTaskSettings.TabName";
	}

	@Override
	public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {

        commonActivitySettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	    loopSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	    additionalTaskSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	    // Every component is filled regardless of task type, and visibility is decided afterwards,
	    // so a hidden implementation component still holds the task's values.
	    implementationTaskSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	    
	    // this pane is only available for a few task types
	    if (moduleSpecificDataObject.isOfTaskType(
	        BPMNTaskType.User, 
	        BPMNTaskType.Script, 
	        BPMNTaskType.Send, 
	        BPMNTaskType.Receive, 
	        BPMNTaskType.Service,
	        BPMNTaskType.BpmRule)) 
	    {
	      implementationTaskSettingsComponent.setVisible(true);
	    } else {
	      implementationTaskSettingsComponent.setVisible(false);
	    }
	}

	@Override
	public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {	      
	      commonActivitySettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	      loopSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	      additionalTaskSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	      // The implementation component writes back even when it is hidden, so its values are
	      // saved for every task type.
	      implementationTaskSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	}
}
