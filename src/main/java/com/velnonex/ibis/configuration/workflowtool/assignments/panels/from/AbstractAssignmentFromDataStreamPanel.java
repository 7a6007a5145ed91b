/*
 * Base for assignment source panels whose value is a data stream: the user picks binary, XML or
 * text content, an encoding for text and an XPath for XML. The index of the content-type combo is
 * the shared key. contentTypeChanged shows or hides the XPath and encoding controls by that index,
 * getSelectedContentType and setContentType turn it into MIME strings and back, and
 * getSchemaBaseType derives the XSD type from it. Each user edit is reported through
 * getParentPanel().setChanged(). targetPropertyCategoryChanged and panelActivated pick a content
 * type from the target's property category.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentHelper;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.AssignmentTargetPanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.namespace.QName;

public abstract class AbstractAssignmentFromDataStreamPanel extends AbstractAssignmentSourceOrTargetPanel implements
		AssignmentSourcePanel {

	private static final long serialVersionUID = 1L;
	protected JLabel xPathLabel;
	protected JLabel contentEncodingLabel;
	/**
	 * The XPath text is checked for compile errors when it loses focus. It is wrapped in
	 * xPathComponent together with a browse button that opens the XPath assistant.
	 */
	protected IBISJTextArea xPathField;
	protected Component xPathComponent;
	protected IBISJComboBox contentTypeComboBox;
	protected IBISJComboBox contentEncodingComboBox;

	private EditAssignmentPanel parentPanel;

	public AbstractAssignmentFromDataStreamPanel(final EditAssignmentPanel parentPanel,
			final I_SingleAssignment.From.Type fromType, final String itemLabel) {
		super(parentPanel, fromType, itemLabel);
		this.parentPanel = parentPanel;

		add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.StreamContentType")));
		// The items come from getContentTypesCBItems, so throughout this class index 0 is binary,
		// 1 is XML and 2 is text.
		contentTypeComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(getContentTypesCBItems()).withName(
				"ContentType");
		contentTypeComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Only SELECTED is handled, so the DESELECTED event that goes with every switch
				// does not run contentTypeChanged a second time.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					contentTypeChanged();
				}
			}
		});
		add(contentTypeComboBox);

		contentEncodingLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.StreamContentEncoding"));
		add(contentEncodingLabel);
		contentEncodingComboBox = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName(
				"ContentEncoding");
		contentEncodingComboBox.setSelectedItem("UTF-8");
		// The encoding can be typed in freely only when the parent panel is editable; otherwise
		// only the listed encodings can be chosen.
		contentEncodingComboBox.setEditable(!getParentPanel().isReadOnly());
		contentEncodingComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					AbstractAssignmentFromDataStreamPanel.this.getParentPanel().setChanged();
				}
			}
		});
		add(contentEncodingComboBox);

		xPathLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XPath"));
		add(xPathLabel);
		xPathField = IBISComponentFactory.createTextArea().withName("xPathField");
		// Insertions and removals mark the assignment changed. changedUpdate stays empty because
		// it reports attribute changes, not text changes.
		xPathField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				getParentPanel().setChanged();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				getParentPanel().setChanged();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
			}
		});
		// try to compile the XPath after focus went away
		xPathField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(final FocusEvent e) {
				// Empty text is not compiled. Errors are only reported: the text and the focus
				// stay as they are, so an invalid XPath can still be kept.
				if (StringUtil.isSet(xPathField.getText())) {
					// The XPath is compiled with the assignment's namespaces and the workflow's
					// XPath version; a null result means it compiled.
					final String xPathErrors = XPathUtil.getXPathCompileErrors(xPathField.getText(),
							getAssignmentParams().getNamespaces(),
							getAssignmentParams().getWorkflow().getXPathVersion());
					if (xPathErrors != null) {
						IBISMessage.getInstance().showError(
								getParentPanel().getParentDialog(),
								BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.XPathInvalid"),
								xPathErrors);
					}
				}
			}

			@Override
			public void focusGained(final FocusEvent e) {
			}
		});
		xPathComponent = new BrowsableTextComponent(xPathField, BasePanel.getLangString("XMLModuleBtn"),
				new AbstractAction() {

					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(final ActionEvent e) {
						final String currentXPath = xPathField.getText();
						final String newXPath = openXPathAssistant(currentXPath, getSampleXmlCachingID(), null,
								false);
						// The field is rewritten and the change flagged only when the assistant
						// returns a different expression.
						if (!currentXPath.equals(newXPath)) {
							xPathField.setText(newXPath);
							getParentPanel().setChanged();
						}
					}
				});
		// The text area is wrapped in a scroll pane with both scroll bars turned off, and the pane
		// is placed inside the browsable component.
		final JScrollPane scroll = new JScrollPane(((BrowsableTextComponent) xPathComponent).getTextComponent());
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		((BrowsableTextComponent) xPathComponent).add(scroll);
		xPathComponent.setPreferredSize(new Dimension(20, 20));
		add(xPathComponent);
	}

	/**
	 * This method can return a caching ID that allows the XPath Assistant to
	 * buffer the XML sample document that is retrieved from the implementing
	 * "from-panels". In general the caching ID must be different for every
	 * instance of an assignment (assigned module/workflow variable/document
	 * property).
	 */
	protected abstract String getSampleXmlCachingID();

	/**
	 * Shows the controls that fit the selected type: binary shows neither XPath nor encoding, XML
	 * shows only the XPath, and text shows only the encoding. With no selection (index -1)
	 * visibility is left alone, but the change flag is still set.
	 */
	protected void contentTypeChanged() {
		if (contentTypeComboBox.getSelectedIndex() == 0) { // binary
			xPathLabel.setVisible(false);
			xPathComponent.setVisible(false);
			contentEncodingLabel.setVisible(false);
			contentEncodingComboBox.setVisible(false);
		}
		else if (contentTypeComboBox.getSelectedIndex() == 1) { // XML
			xPathLabel.setVisible(true);
			xPathComponent.setVisible(true);
			contentEncodingLabel.setVisible(false);
			contentEncodingComboBox.setVisible(false);
		}
		else if (contentTypeComboBox.getSelectedIndex() == 2) { // text
			xPathLabel.setVisible(false);
			xPathComponent.setVisible(false);
			contentEncodingLabel.setVisible(true);
			contentEncodingComboBox.setVisible(true);
		}
		getParentPanel().setChanged();
	}

	/**
	 * The index checks in this class depend on the order of these three items; reordering them
	 * breaks every mapping below.
	 */
	static List<Object> getContentTypesCBItems() {
		final List<Object> items = new ArrayList<Object>();
		items.add(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.StreamContentType.Binary"));
		items.add(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.StreamContentType.XML"));
		items.add(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.StreamContentType.Text"));
		return items;
	}

	/**
	 * Returns the MIME type for the selected index, or an empty string when nothing is selected.
	 */
	protected String getSelectedContentType() {
		String contentType = "";
		if (contentTypeComboBox.getSelectedIndex() == 0) { // binary
			contentType = "application/octet-stream";
		}
		else if (contentTypeComboBox.getSelectedIndex() == 1) { // XML
			contentType = "text/xml";
		}
		else if (contentTypeComboBox.getSelectedIndex() == 2) { // text
			contentType = "text/plain";
		}
		return contentType;
	}

	/**
	 * An unknown or null MIME type falls back to binary after a warning; for example,
	 * "application/json" selects index 0.
	 */
	protected void setContentType(final String contentType) {
		if ("application/octet-stream".equals(contentType)) { // binary
			contentTypeComboBox.setSelectedIndex(0);
		}
		else if ("text/xml".equals(contentType)) { // XML
			contentTypeComboBox.setSelectedIndex(1);
		}
		else if ("text/plain".equals(contentType)) { // text
			contentTypeComboBox.setSelectedIndex(2);
		}
		else {
			Tracer.warn("invalid contentType: " + contentType);
			contentTypeComboBox.setSelectedIndex(0);
		}
		// Called directly because setSelectedIndex on the index that is already selected fires no
		// SELECTED event, and the visibility would not be refreshed. When the index does change,
		// contentTypeChanged runs twice.
		contentTypeChanged();
	}

	@Override
	public abstract void clearData();

	@Override
	public abstract I_SingleAssignment.From getCurrentFromData();

	@Override
	public abstract void showData(I_SingleAssignment.From fromData);

	/**
	 * Disables the XPath text and both combos so the user cannot edit them.
	 */
	@Override
	public void setReadOnly() {
		xPathField.setEnabled(false);
		contentTypeComboBox.setEnabled(false);
		contentEncodingComboBox.setEnabled(false);
	}

	@Override
	public QName getSchemaBaseType() {
		// Binary maps to base64Binary and text maps to string. XML, or no selection, falls through
		// to the XPath branch: XML with an empty XPath gives QNAME_IS_ANYELEMENT, and a non-empty
		// XPath lets AssignmentHelper guess the result type.
		if (getSelectedContentType().equals("application/octet-stream")) {
			return XsdConstants.QNAME_XSD_BASE64BINARY;
		}
		else if (getSelectedContentType().equals("text/plain")) {
			return XsdConstants.QNAME_XSD_STRING;
		}
		else {
			final String xPath = xPathField.getText();
			if (StringUtil.isSet(xPath)) {
				return AssignmentHelper.guessXPathResultSchemaType(xPath);
			}
			return XsdConstants.QNAME_IS_ANYELEMENT;
		}
	}

	@Override
	public void targetPropertyCategoryChanged(final String propertyCategory) {
		// In this case contentTypeChanged is skipped as well, so the visibility and the change
		// flag are left untouched.
		if (getSelectedContentType().equals("text/xml") && !xPathField.getText().isEmpty()) {
			// do nothing: if the user does not want XML anymore (when target is InternalDocument e. g.),
			// he has to delete the XPath and the branch below would be evaluated
			return;
		}
		else {
			// InternalDocument maps to binary, XmlDocument to XML, and any other category, null
			// included, to text. panelActivated uses the same mapping, so the two must be changed
			// together.
			if ("InternalDocument".equals(propertyCategory)) { // binary
				contentTypeComboBox.setSelectedIndex(0);
			}
			else if ("XmlDocument".equals(propertyCategory)) { // XML
				contentTypeComboBox.setSelectedIndex(1);
			}
			else {
				contentTypeComboBox.setSelectedIndex(2);
			}
		}
		// Runs even when the index did not change, so the visibility is refreshed and the
		// assignment is marked changed.
		contentTypeChanged();
	}

	protected abstract boolean isFromUninitialized();

	@Override
	public void panelActivated() {
		// A source for which isFromUninitialized is false keeps its content type.
		if (isFromUninitialized()) {
			// If there is no active target, the content type stays as it is.
			final AssignmentTargetPanel activeTargetPanel = getParentPanel().getActiveTargetPanel();
			if (activeTargetPanel != null) {
				final String propertyCategory = activeTargetPanel.getPropertyCategory();
				// Unlike targetPropertyCategoryChanged, this does not call contentTypeChanged; the
				// combo's item listener runs it only when the index actually changes.
				if ("InternalDocument".equals(propertyCategory)) { // binary
					contentTypeComboBox.setSelectedIndex(0);
				}
				else if ("XmlDocument".equals(propertyCategory)) { // XML
					contentTypeComboBox.setSelectedIndex(1);
				}
				else {
					contentTypeComboBox.setSelectedIndex(2);
				}
			}
		}
	}

	@Override
	public EditAssignmentPanel getParentPanel() {
		return (EditAssignmentPanel) super.getParentPanel();
	}
}
