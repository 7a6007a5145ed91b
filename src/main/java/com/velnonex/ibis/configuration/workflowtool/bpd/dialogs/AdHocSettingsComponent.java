/*
 * Edits the ad hoc settings of a BPMNSubProcess in one titled group panel: a completion-condition
 * expression, an ordering choice between Parallel and Sequential, and a cancel-remaining-instances
 * checkbox. The constructor builds the ordering combo and hooks it so the checkbox shows only
 * while Parallel is selected. setUIFieldsFrom copies a subprocess's values into the widgets, and
 * setUIFieldsTo writes the widgets back into a subprocess.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * this class contains the swing components for the adhoc settings on a BPMNSubProcess.
 */
public class AdHocSettingsComponent extends DialogGroupPanel{

	/**
	 * Field initializers run after the super constructor and before the constructor body, so this
	 * component and the checkbox already exist when the rows are added.
	 */
	protected ExpressionComponent adHocCompletionCondition =
		new ExpressionComponent(getLangString("BPD.Setting.AdHoc.completioncondition"));
	

	protected IBISJComboBox adHocOrdering;
	/**
	 * The checkbox's selection is written back by setUIFieldsTo even while it is hidden for
	 * Sequential ordering.
	 */
	protected IBISJCheckBox adHocCancelRemainingInstancesCB =
		
			IBISComponentFactory.createCheckBox(getLangString("BPD.Setting.AdHoc.cancelremaininginstances"), true)
				.withName("AdHocCancelRemainingInstances");
	
	/**
	 * creates the swing components and the interaction of the components.
	 */
	public AdHocSettingsComponent() {
		super(BasePanel.getLangString("BPD.Setting.AdHoc.selected"), true);
		
		//Create components
		adHocOrdering = 
			(IBISJComboBox)
				IBISComponentFactory.createComboBox(
						new Object[]{ 
								BPMNSubProcess.AdHocOrdering.Parallel, 
								BPMNSubProcess.AdHocOrdering.Sequential
						})
				.withName("AdHocOrdering");
		// The listener is registered before the initial setSelectedItem. A Swing JComboBox fires
		// an action event from setSelectedItem, so the starting visibility and every later
		// setAdHocOrdering call go through this listener.
		adHocOrdering.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				// Identity comparison works because enum constants are singletons. Sequential, or
				// no selection at all, hides the checkbox.
				if(BPMNSubProcess.AdHocOrdering.Parallel == adHocOrdering.getSelectedItem()) adHocCancelRemainingInstancesCB.setVisible(true);
				else adHocCancelRemainingInstancesCB.setVisible(false);
			}
			
		});
		adHocOrdering.setRenderer(new LangStringComboBoxRenderer("BPD.Setting.AdHoc.ordering."));
		adHocOrdering.setSelectedItem(BPMNSubProcess.AdHocOrdering.Parallel);

		
		//Add components to panel 
		this.addAsRow(adHocCompletionCondition);
		
		this.addAsRow("BPD.Setting.AdHoc.ordering", adHocOrdering);
		
		this.addAsRow(adHocCancelRemainingInstancesCB);
		
		
	}
	

	
	/**
	 * Sets the values from given <code>BPMNSubProcess</code> to the UI elements.
	 * @param moduleSpecificDataObject
	 */
	public void setUIFieldsFrom(BPMNSubProcess moduleSpecificDataObject) {
		// Setting the ordering updates the checkbox visibility through the combo listener before
		// the stored checkbox value is applied.
		setAdHocOrdering(moduleSpecificDataObject.getAdHocOrdering());
		adHocCompletionCondition.setExpression(moduleSpecificDataObject.getAdHocCompletionCondition());
		setCancelRemainingInstances(moduleSpecificDataObject.isAdHocCancelRemainingInstances());
	}

	
	/**
	 * Sets the values from the UI elements to the given <code>BPMNSubProcess</code> fields.
	 * @param moduleSpecificDataObject
	 */
	public void setUIFieldsTo(BPMNSubProcess moduleSpecificDataObject) {
		moduleSpecificDataObject.setAdHocOrdering(getAdHocOrdering());
		moduleSpecificDataObject.setAdHocCompletionCondition(adHocCompletionCondition.getExpression());
		moduleSpecificDataObject.setAdHocCancelRemainingInstances(adHocCancelRemainingInstancesCB.isSelected());
	}
	
	


	/**
	 * The cast holds because the combo only contains AdHocOrdering constants. The result is null
	 * when nothing is selected.
	 */
	public BPMNSubProcess.AdHocOrdering getAdHocOrdering() {
    	return (BPMNSubProcess.AdHocOrdering)adHocOrdering.getSelectedItem();
    }

	public void setAdHocOrdering(BPMNSubProcess.AdHocOrdering value) {
		adHocOrdering.setSelectedItem(value);
	}
	
	public boolean isCancelRemainingInstances() {
    	return adHocCancelRemainingInstancesCB.isSelected();
    }

	public void setCancelRemainingInstances(boolean selected) {
		adHocCancelRemainingInstancesCB.setSelected(selected);
	}
	
}
