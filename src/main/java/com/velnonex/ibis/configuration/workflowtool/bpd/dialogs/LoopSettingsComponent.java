/*
 * Builds a "loop settings" group with a loop-type combo box offering None, Standard and
 * MultiInstance, plus one sub panel for each looping kind. A listener shows the Standard panel or
 * the MultiInstance panel to match the current selection, and hides both for None. setUIFieldsFrom
 * selects the model's loop type and fills only the panel for that type. setUIFieldsTo stores the
 * selected type and writes only the matching panel into the model's characteristics object. The
 * outer combo holds the enum constants as strings and turns them back into BPMNLoopType with
 * valueOf, while the inner combos hold enum constants directly.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNLoopType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNMultiInstanceLoopCharacteristics;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNStandardLoopCharacteristics;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.I_BPMNLoopCharacteristics;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class LoopSettingsComponent extends DialogGroupPanel
{
	/**
	 * The items are the toString values of the enum constants. getCurrentSelectedLoopType can map
	 * them back only while toString returns the constant name.
	 */
	private IBISJComboBox loopTypeCB = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] { BPMNLoopType.None.toString(), BPMNLoopType.Standard.toString(), BPMNLoopType.MultiInstance.toString() })
			.withName("LoopType");
	
	private StandardLoopSettingsComponent standardLoopSettingsComponent;
	private MultiInstanceLoopSettingsComponent multiInstanceLoopSettingsComponent;

	public LoopSettingsComponent()
	{
		super(BasePanel.getLangString("BPD.LoopSettings.Title"));
		
		// Items are shown through language strings looked up under this prefix, while the item
		// values themselves stay the plain enum names.
		loopTypeCB.setRenderer( new LangStringComboBoxRenderer( "BPD.LoopSettings.LoopType." ) );
		loopTypeCB.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// A change of selection fires DESELECTED for the old item and SELECTED for the new
				// one. Reacting only to SELECTED updates visibility once per change.
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					// The listener is registered before the sub panels are assigned. It relies on
					// no selection change happening in this constructor before the panels are
					// created.
					standardLoopSettingsComponent.setVisible(getCurrentSelectedLoopType() == BPMNLoopType.Standard);
					multiInstanceLoopSettingsComponent.setVisible(getCurrentSelectedLoopType() == BPMNLoopType.MultiInstance);
				}
			}
		});
		
		standardLoopSettingsComponent = new StandardLoopSettingsComponent();
		// Both sub panels start hidden. Only a SELECTED event from the combo makes one of them
		// visible.
		standardLoopSettingsComponent.setVisible( false );
		
		multiInstanceLoopSettingsComponent = new MultiInstanceLoopSettingsComponent();
		multiInstanceLoopSettingsComponent.setVisible( false );
		
		this.addAsRow("BPD.LoopSettings.LoopType", loopTypeCB);
		this.addAsRow(standardLoopSettingsComponent);
		this.addAsRow(multiInstanceLoopSettingsComponent);
		
		normalizeDividerPosition();
	}
	
	private BPMNLoopType getCurrentSelectedLoopType()
	{
		// valueOf throws IllegalArgumentException for an item that is not a constant name, and
		// NullPointerException when nothing is selected.
		return BPMNLoopType.valueOf( (String) loopTypeCB.getSelectedItem() );
	}
	
	public void setUIFieldsFrom(I_BPMNLoopCharacteristics moduleSpecificDataObject)
	{
		loopTypeCB.setSelectedItem(moduleSpecificDataObject.getLoopType().toString());
		
		// Only the panel matching the model's type is filled. The other panel keeps whatever
		// values it last held.
		if(moduleSpecificDataObject.getLoopType() == BPMNLoopType.Standard)
		{
			standardLoopSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject.getStandardLoopCharacteristics());
		}
		
		if(moduleSpecificDataObject.getLoopType() == BPMNLoopType.MultiInstance)
		{
			multiInstanceLoopSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject.getMultiInstanceLoopCharacteristics());
		}
	}
		
	public void setUIFieldsTo(I_BPMNLoopCharacteristics moduleSpecificDataObject)
	{
		// The type is read from the combo again for each check, so the three uses stay consistent
		// only because nothing changes the selection in between.
		moduleSpecificDataObject.setLoopType(getCurrentSelectedLoopType());
		
		if(getCurrentSelectedLoopType() == BPMNLoopType.Standard)
		{
			// The panel of the unselected type is not written, so the model's characteristics for
			// that type keep their previous values.
			standardLoopSettingsComponent.setUIFieldsTo(moduleSpecificDataObject.getStandardLoopCharacteristics());
		}
		
		if(getCurrentSelectedLoopType() == BPMNLoopType.MultiInstance)
		{
			multiInstanceLoopSettingsComponent.setUIFieldsTo(moduleSpecificDataObject.getMultiInstanceLoopCharacteristics());
		}
	}
	
	private static class StandardLoopSettingsComponent extends DialogPanel
	{
		/**
		 * The items are enum constants rather than strings, which lets setUIFieldsTo cast the
		 * selected item straight back to TestTime. After is the default.
		 */
		private IBISJComboBox testTimeCB = (IBISJComboBox) IBISComponentFactory.createComboBox(new Object[] { BPMNStandardLoopCharacteristics.TestTime.After, BPMNStandardLoopCharacteristics.TestTime.Before })
				.withName("RestTime");
		private ExpressionComponent loopConditionComponent;
		private IBISJSpinner loopMaximumSpinner;
		
		private StandardLoopSettingsComponent()
		{
			testTimeCB.setRenderer( new LangStringComboBoxRenderer( "BPD.LoopSettings.StandardLoop.TestTime." ) );
			testTimeCB.setSelectedItem(BPMNStandardLoopCharacteristics.TestTime.After);
			
			loopConditionComponent = new ExpressionComponent(getLangString("BPD.LoopSettings.StandardLoop.Condition"));
			
			// The loop maximum starts at 0 and ranges from 0 to Integer.MAX_VALUE in steps of 1.
			loopMaximumSpinner = IBISComponentFactory.createSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1))
					.withName("LoopMaximum");

			// Assumes the spinner uses a JSpinner.DefaultEditor. Its text field is left-aligned to
			// match the other input rows.
			JFormattedTextField loopMaximumTextField = ((JSpinner.DefaultEditor) loopMaximumSpinner.getEditor()).getTextField();
			loopMaximumTextField.setHorizontalAlignment(SwingConstants.LEFT);
			
			this.addAsRow("BPD.LoopSettings.StandardLoop.TestTime", testTimeCB);
			this.addAsRow(loopConditionComponent);
			this.addAsRow("BPD.LoopSettings.StandardLoop.LoopMaximum", loopMaximumSpinner);
		}
		
		public void setUIFieldsFrom(BPMNStandardLoopCharacteristics moduleSpecificDataObject)
		{
			loopConditionComponent.setExpression(moduleSpecificDataObject.getLoopCondition());
			loopMaximumSpinner.setValue(moduleSpecificDataObject.getLoopMaximum());
			testTimeCB.setSelectedItem(moduleSpecificDataObject.getTestTime());
		}

		public void setUIFieldsTo(BPMNStandardLoopCharacteristics moduleSpecificDataObject)
		{
			moduleSpecificDataObject.setLoopCondition(loopConditionComponent.getExpression());
			// The spinner's value is an Object, so it is read as a Number and narrowed with
			// intValue.
			moduleSpecificDataObject.setLoopMaximum(((Number) loopMaximumSpinner.getValue()).intValue());
			moduleSpecificDataObject.setTestTime((BPMNStandardLoopCharacteristics.TestTime) testTimeCB.getSelectedItem());
		}
	}
	
	private static class MultiInstanceLoopSettingsComponent extends DialogPanel
	{
		/**
		 * Holds Ordering constants directly so that they can be cast back on write. Sequential is
		 * the default.
		 */
		private IBISJComboBox orderingCB = (IBISJComboBox) IBISComponentFactory.createComboBox(new Object[] { BPMNMultiInstanceLoopCharacteristics.Ordering.Sequential, BPMNMultiInstanceLoopCharacteristics.Ordering.Parallel })
				.withName("Ordering");
		
		private ExpressionComponent completionConditionComponent;
		private ExpressionComponent loopCardinalityComponent;
		
		private MultiInstanceLoopSettingsComponent()
		{
			orderingCB.setRenderer( new LangStringComboBoxRenderer( "BPD.LoopSettings.MultiInstanceLoop.Ordering." ) );
			orderingCB.setSelectedItem(BPMNMultiInstanceLoopCharacteristics.Ordering.Sequential);
			
			completionConditionComponent = new ExpressionComponent(getLangString("BPD.LoopSettings.MultiInstanceLoop.CompletionCondition"));
			loopCardinalityComponent = new ExpressionComponent(getLangString("BPD.LoopSettings.MultiInstanceLoop.LoopCardinality"));

			this.addAsRow("BPD.LoopSettings.MultiInstanceLoop.Ordering", orderingCB);
			this.addAsRow(completionConditionComponent);
			this.addAsRow(loopCardinalityComponent);
		}
		
		public void setUIFieldsFrom(BPMNMultiInstanceLoopCharacteristics moduleSpecificDataObject)
		{
			orderingCB.setSelectedItem(moduleSpecificDataObject.getOrdering());
			completionConditionComponent.setExpression(moduleSpecificDataObject.getCompletionCondition());
			loopCardinalityComponent.setExpression(moduleSpecificDataObject.getLoopCardinality());
		}

		public void setUIFieldsTo(BPMNMultiInstanceLoopCharacteristics moduleSpecificDataObject)
		{
			// The cast matches the Ordering constants placed in this combo when it was built.
			moduleSpecificDataObject.setOrdering((BPMNMultiInstanceLoopCharacteristics.Ordering) orderingCB.getSelectedItem());
			moduleSpecificDataObject.setCompletionCondition(completionConditionComponent.getExpression());
			moduleSpecificDataObject.setLoopCardinality(loopCardinalityComponent.getExpression());
		}
	}
}
