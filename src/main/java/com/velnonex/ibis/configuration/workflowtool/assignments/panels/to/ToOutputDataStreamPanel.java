/*
 * Represents an assignment target that writes into the output data stream; the panel has no
 * controls and only hands the parent a ToOutputDataStream object, reusing the one passed to
 * showData. Its schema base type is xsd:anyType.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.to;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToOutputDataStream;

import javax.xml.namespace.QName;

public class ToOutputDataStreamPanel extends AbstractAssignmentSourceOrTargetPanel implements AssignmentTargetPanel {
	
	private ToOutputDataStream toOutputDataStream;
	
	public ToOutputDataStreamPanel(AbstractAssignmentPanel parent) {
		super(parent, I_SingleAssignment.To.Type.OUTPUT_DATASTREAM, BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.OutputDataStream"));
	}

	@Override
	public void clearData() {
		toOutputDataStream = null;
	}
	
	@Override
	public void setReadOnly() {
	}
	
	@Override
	public QName getSchemaBaseType() {
		return XsdConstants.QNAME_XSD_ANYTYPE;
	}

	@Override
	public void showData(I_SingleAssignment.To to) {
		// The cast requires an output data stream target; any other To type throws
		// ClassCastException.
		toOutputDataStream = (ToOutputDataStream)to;
	}

	@Override
	public I_SingleAssignment.To getCurrentToData() {
		// Built lazily, so clearData followed by getCurrentToData yields a fresh target.
		if (toOutputDataStream == null) {
			toOutputDataStream = new ToOutputDataStream();
		}
		return toOutputDataStream;
	}
}
