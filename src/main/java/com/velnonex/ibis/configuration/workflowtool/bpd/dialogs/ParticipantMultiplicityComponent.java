/*
 * Builds a check-boxed group for a participant's multiplicity, with minimum and maximum spinners.
 * The check state mirrors whether a multiplicity object exists. Loading a null multiplicity clears
 * the box, and loading a non-null one ticks it and copies minimum and maximum into the spinners.
 * On writing, a ticked box makes sure a multiplicity object exists and stores both spinner values
 * in it, while a cleared box sets the multiplicity to null. The item listener, plus one call at
 * the end of the constructor, keep setContentEnabledOrDisabled in step with the check state. Two
 * setUIFieldsTo overloads apply the same logic to a BPMNParticipant and to a BPMNPool.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNParticipant;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNParticipantMultiplicity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class ParticipantMultiplicityComponent extends CheckBoxedGroupPanel
{
	private IBISJSpinner minimumSpinner;
	private IBISJSpinner maximumSpinner;
	
	public ParticipantMultiplicityComponent()
	{
		super( BasePanel.getLangString( "BPDParticipantComponent.ParticipantMultiplicity" ) );
		
		// Both spinners start at 2 and allow 2 up to Integer.MAX_VALUE in steps of 1. Each one
		// only enforces its own range.
		minimumSpinner = IBISComponentFactory.createSpinner(new SpinnerNumberModel(2, 2, Integer.MAX_VALUE, 1))
				.withName("Minimum");
		
		// Assumes a DefaultEditor and left-aligns the spinner text, as for the maximum spinner
		// below.
		JFormattedTextField startQuantityTextField = ((JSpinner.DefaultEditor) minimumSpinner.getEditor()).getTextField();
		startQuantityTextField.setHorizontalAlignment(SwingConstants.LEFT);
		
		maximumSpinner = IBISComponentFactory.createSpinner(new SpinnerNumberModel(2, 2, Integer.MAX_VALUE, 1))
				.withName("Maximum");
		
		JFormattedTextField completionQuantityTextField = ((JSpinner.DefaultEditor) maximumSpinner.getEditor()).getTextField();
		completionQuantityTextField.setHorizontalAlignment(SwingConstants.LEFT);
		
		
		// This runs on every change of the group's own check box, so the spinners follow each tick
		// or untick.
		this.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				setContentEnabledOrDisabled();
			}
		});
		
		addAsRow("BPDParticipantComponent.ParticipantMultiplicity.Minimum", minimumSpinner);
		addAsRow("BPDParticipantComponent.ParticipantMultiplicity.Maximum", maximumSpinner);

		// The listener only reacts to later changes, so this call applies the initial check state
		// once.
		setContentEnabledOrDisabled();
	}
	
	public void setUIFieldsFrom(BPMNParticipantMultiplicity participantMultiplicity)
	{
		if(participantMultiplicity != null)
		{
			// setSelected may fire the item listener, which updates the enabled state before the
			// spinner values are set.
			setSelected(true);
			
			minimumSpinner.setValue(participantMultiplicity.getMinimum());
			maximumSpinner.setValue(participantMultiplicity.getMaximum());
		}
		else
		{
			setSelected(false);
		}
	}
	
	public void setUIFieldsTo(BPMNParticipant participant)
	{
		if(isSelected())
		{
			// An existing multiplicity object is reused and only its minimum and maximum are
			// overwritten, so any other data it holds stays. A new object is created only when
			// none exists.
			if(!participant.existsParticipantMultiplicity())
			{
				participant.setParticipantMultiplicity(new BPMNParticipantMultiplicity());
			}
			
			BPMNParticipantMultiplicity participantMultiplicity = participant.getParticipantMultiplicity();
			
			participantMultiplicity.setMinimum(((Number) minimumSpinner.getValue()).intValue());
			participantMultiplicity.setMaximum(((Number) maximumSpinner.getValue()).intValue());
		}
		else
		{
			// Unticking the group removes the multiplicity entirely, instead of keeping its last
			// values.
			participant.setParticipantMultiplicity(null);
		}
	}
	
	/**
	 * Same steps as the BPMNParticipant overload, applied to a pool's own multiplicity accessors.
	 */
	public void setUIFieldsTo(BPMNPool participant)
	{
		if(isSelected())
		{
			if(!participant.existsParticipantMultiplicity())
			{
				participant.setParticipantMultiplicity(new BPMNParticipantMultiplicity());
			}
			
			BPMNParticipantMultiplicity participantMultiplicity = participant.getParticipantMultiplicity();
			
			participantMultiplicity.setMinimum(((Number) minimumSpinner.getValue()).intValue());
			participantMultiplicity.setMaximum(((Number) maximumSpinner.getValue()).intValue());
		}
		else
		{
			participant.setParticipantMultiplicity(null);
		}
	}
	
	@Override
	public String getComponentName()
	{
		return "ParticipantMultiplicity";
	}
}
