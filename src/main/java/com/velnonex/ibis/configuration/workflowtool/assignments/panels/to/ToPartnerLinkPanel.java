/*
 * Edits an assignment target that sends the value to a partner link chosen from the
 * invoked-endpoint partner links of the parent panel. A "please choose" placeholder is kept at
 * index 0 of the combo box while nothing real is selected: clearData inserts it and showData
 * removes it. showData reports names missing from the list as display errors, and
 * getInvalidPanelDataErrorMsg rejects an empty list, an empty selection or the placeholder. Once
 * the data is valid, the selected partner link's service reference becomes sample XML for the
 * XPath assistant.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.to;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToPartnerLink;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.xml.namespace.QName;

import org.dom4j.Document;

public class ToPartnerLinkPanel extends AbstractAssignmentSourceOrTargetPanel implements
		AssignmentTargetPanel {

	private static final long serialVersionUID = 1L;

	private ToPartnerLink toPL;

	/**
	 * Filled once, at construction, with the parent's invoked-endpoint partner link names; later
	 * calls only add or remove the placeholder.
	 */
	private final IBISJComboBox<String> targetPartnerLinkNameSelector;

    //----------------------------------------------------------------------------------------------------
    
	public ToPartnerLinkPanel(EditAssignmentPanel parent) {
		super(parent, I_SingleAssignment.To.Type.PARTNERLINK,
				BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.PartnerLink"));

		//description
		add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.PartnerLink")));

		//selection of the targeted PartnerLink
		targetPartnerLinkNameSelector = (IBISJComboBox) IBISComponentFactory
				.createComboBox(new DefaultComboBoxModel(getParentPanel().getInvokedEndpointPartnerLinkNames()))
				.withName("TargetPartnerLinkNames");

		targetPartnerLinkNameSelector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events are acted on, so one switch triggers a single
				// change-and-validate instead of one per DESELECTED/SELECTED pair.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					getParentPanel().setChangedAndValidate();
				}
			}
		});
		add(targetPartnerLinkNameSelector);

	}

    //----------------------------------------------------------------------------------------------------
    
	@Override
	public void clearData() {
		toPL = null;
		// With no partner links the box stays empty and no placeholder is added, so validation
		// reports that no partner link exists rather than asking for a choice.
		if (targetPartnerLinkNameSelector.getItemCount() > 0) {
			// The check keeps repeated clearData calls from stacking several placeholders at the
			// top.
			if ( ! pleaseChooseString.equals(targetPartnerLinkNameSelector.getItemAt(0))) {
				targetPartnerLinkNameSelector.insertItemAt(pleaseChooseString, 0);
			}
			targetPartnerLinkNameSelector.setSelectedIndex(0);
		}
	}

    //----------------------------------------------------------------------------------------------------
    
	@Override
	public I_SingleAssignment.To getCurrentToData() {
		// Passes on whatever is selected, placeholder included; rejecting it is left to
		// getInvalidPanelDataErrorMsg.
		if (toPL != null) {
			toPL.setPartnerLink(targetPartnerLinkNameSelector.getSelectedItem());
		}
		else {
			toPL = new ToPartnerLink(targetPartnerLinkNameSelector.getSelectedItem());
		}
		return toPL;
	}

    //----------------------------------------------------------------------------------------------------
    
	@Override
	public void showData(I_SingleAssignment.To to) {
		toPL = (ToPartnerLink) to;
		
		// Removing the placeholder first keeps a valid stored name from being shown next to a
		// leftover "please choose" entry.
		if (pleaseChooseString.equals(targetPartnerLinkNameSelector.getItemAt(0))) {
			targetPartnerLinkNameSelector.removeItemAt(0);
		}
		targetPartnerLinkNameSelector.setSelectedItem(toPL.getPartnerLink());
		
		// A non-editable combo box ignores setSelectedItem for values not in its list. For
		// example, a stored name Billing with list [A, B] leaves A selected; A differs from
		// Billing, so this branch runs.
		if ((targetPartnerLinkNameSelector.getSelectedItem() == null) || ! targetPartnerLinkNameSelector.getSelectedItem().equals(toPL.getPartnerLink())) {
			// In read-only mode the stored name is still shown. In edit mode the placeholder is
			// selected so the user must pick an existing partner link; with an empty list nothing
			// is inserted.
			if (getParentPanel().isReadOnly()) {
				// if in read only mode, we need to temporarily set the combo
				// box to editable in order to be able to show the
				// partnerLinkName of the assignment
				targetPartnerLinkNameSelector.setEditable(true);
				targetPartnerLinkNameSelector.setSelectedItem(toPL.getPartnerLink());
				targetPartnerLinkNameSelector.setEditable(false);
			}
			else if (targetPartnerLinkNameSelector.getItemCount() > 0) {
				targetPartnerLinkNameSelector.insertItemAt(pleaseChooseString, 0);
				targetPartnerLinkNameSelector.setSelectedIndex(0);
			}
			
			// The undefined name is recorded as a show-data error tied to the combo box, including
			// in read-only mode.
			addShowDataError(BasePanel
					.getLangString("ModuleDataAssignments.Edit.Dialog.Error.PartnerLinkUndef", new String[] { toPL.getPartnerLink() }),
					targetPartnerLinkNameSelector);
		}
		
	}
	
    //----------------------------------------------------------------------------------------------------
	
	@Override
	public void setReadOnly() {
		targetPartnerLinkNameSelector.setEnabled(false);
	}
	
	//----------------------------------------------------------------------------------------------------
	
	@Override
	public String getInvalidPanelDataErrorMsg() {
		// Null means valid; the empty-list case is checked first so it gets its own message
		// instead of the generic "choose" one.
		String errorMsg = null;
		
		if (targetPartnerLinkNameSelector.getItemCount() == 0) {
			errorMsg = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.TargetNoPartnerLinkExists");
		}
		else if ((targetPartnerLinkNameSelector.getSelectedItem() == null) || (targetPartnerLinkNameSelector.getSelectedItem().toString().isEmpty())
				|| pleaseChooseString.equals(targetPartnerLinkNameSelector.getSelectedItem())) {
			errorMsg = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.ChooseTargetPartnerLink");
		}
		
		return errorMsg;
	}
	
    //----------------------------------------------------------------------------------------------------
    //XPATH
    //----------------------------------------------------------------------------------------------------
    
    @Override
    public QName getSchemaBaseType() {
      return XsdConstants.QNAME_IS_ANYELEMENT; // in order to be able to assign to a lot of types
    }
    
    //----------------------------------------------------------------------------------------------------
    //XPathUtilities
    //----------------------------------------------------------------------------------------------------
    
    @Override
    public Document getSampleXmlForContentType() {
      // The service reference is looked up only for a valid selection, so the placeholder or an
      // empty name never reaches the workflow lookup.
      if (isPanelDataValid()) {//valid && XSD should be loaded
        WorkflowPartnerLink partnerLink = getAssignmentParams().getWorkflow().getPartnerLink(targetPartnerLinkNameSelector.getSelectedItem());
        if ((partnerLink != null) && (partnerLink.getInvokedEndpoint() != null)) {
          // Null is returned when the workflow has no partner link with that name or the link has
          // no invoked endpoint.
          return partnerLink.getInvokedEndpoint().getServiceRef();
        }
      }
      return null;
    }
    
    //----------------------------------------------------------------------------------------------------
    //Getters
    //----------------------------------------------------------------------------------------------------

    @Override
    public EditAssignmentPanel getParentPanel() {
      // The constructor only accepts an EditAssignmentPanel as parent, which this cast relies on;
      // the narrowed type gives access to the partner link names and the read-only state.
      return (EditAssignmentPanel)super.getParentPanel();
    }
}
