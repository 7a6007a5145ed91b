/*
 * Input-data-stream source panel. It reuses the base panel's XPath field and its content type and
 * encoding combo boxes, and maps them to and from a FromInputDataStream. XPath evaluation is fed
 * by sample XML cached under this panel's own ID and, during execution, by the document of the
 * assignment's data stream.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;

import org.dom4j.Document;

public class FromInputDataStreamPanel extends AbstractAssignmentFromDataStreamPanel {
	/** Default serialVersionUID */
	private static final long serialVersionUID = 1L;

	private FromInputDataStream fromIDS;

	/**
	 * Key under which sample XML for the input data stream is cached, returned by
	 * getSampleXmlCachingID.
	 */
	final static String sampleXmlCachingID = "##InputDataStream";

	public FromInputDataStreamPanel(final EditAssignmentPanel parent) {
		super(parent, I_SingleAssignment.From.Type.INPUT_DATASTREAM, BasePanel
				.getLangString("ModuleDataAssignments.Edit.Dialog.Type.InputDataStream"));
	}

	@Override
	protected String getSampleXmlCachingID() {
		return sampleXmlCachingID;
	}

	/**
	 * Resets to defaults, namely the first content type and UTF-8. contentTypeChanged is then
	 * called so widgets that depend on the type follow the reset.
	 */
	@Override
	public void clearData() {
		this.fromIDS = null;
		this.xPathField.setText("");
		this.contentTypeComboBox.setSelectedIndex(0);
		this.contentEncodingComboBox.setSelectedItem("UTF-8");
		contentTypeChanged();
	}

	/**
	 * For any content type other than text/xml the stored XPath becomes empty. The encoding is
	 * written only for text/plain, so an object with another type keeps whatever encoding it
	 * already had.
	 */
	@Override
	public I_SingleAssignment.From getCurrentFromData() {
		final String xPath = getSelectedContentType().equals("text/xml") ? this.xPathField
				.getText() : ""; // XPath can only be evaluated on XML content
		if (this.fromIDS != null) {
			this.fromIDS.setXPath(xPath);
			this.fromIDS.setContentType(getSelectedContentType());
		} else {
			this.fromIDS = new FromInputDataStream(xPath, getSelectedContentType());
		}

		if (this.fromIDS.getContentType().equals("text/plain")) {
			this.fromIDS.setContentEncoding(this.contentEncodingComboBox.getSelectedItem()
					.toString());
		}
		return fromIDS;
	}

	@Override
	public void showData(final I_SingleAssignment.From from) {
		this.fromIDS = (FromInputDataStream) from;
		setContentType(this.fromIDS.getContentType());
		// An unset XPath leaves the field's current text unchanged.
		if (StringUtil.isSet(this.fromIDS.getXPath())) {
			this.xPathField.setText(this.fromIDS.getXPath());
		}
		if (this.fromIDS.getContentType().equals("text/plain")) {
			this.contentEncodingComboBox.setSelectedItem(this.fromIDS.getContentEncoding());
		}
	}

	/**
	 * True until showData or getCurrentFromData sets fromIDS, and true again after clearData.
	 */
	@Override
	protected boolean isFromUninitialized() {
		return this.fromIDS == null;
	}

	/**
	 * Returns the data stream's document value; if reading it throws VelnonexException, it falls
	 * back to the superclass result.
	 */
	@Override
	public Document getValueForXPathExecution(final AssignmentExecutionData data) {
		try {
			return data.getDataStream().getDocumentValue();
		} catch (final VelnonexException e) {
			return super.getValueForXPathExecution(data);
		}
	}
}
