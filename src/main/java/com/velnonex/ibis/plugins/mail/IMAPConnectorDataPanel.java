/*
 * Edits the data-reading options of an IMAP mail connector on top of the POP3 data panel, moving
 * values between its widgets and a ModulePropertyHandler. setFields reads the stored properties
 * into the widgets and savePanel writes them back. Both branch on the output style DIR, XML, MIME
 * or DATA, with DATA taken for any other or missing value. initializePanel adjusts which inherited
 * options are shown, and prepareElementsForModeNew calls setDefaults after the parent's
 * preparation for a new module.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class IMAPConnectorDataPanel extends POP3ConnectorDataPanel {

	@Override
	public void initializePanel() {
		super.initializePanel();
		// Both MIME header-error options from the parent are hidden, and the option to leave
		// messages unread is shown instead.
		this.ignoreHeaderErrorMime.setVisible(false);
		this.ignoreHeaderErrorMimeXML.setVisible(false);
		this.dontMarkMessageAsread.setVisible(true);
	}

	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		setDefaults();
	}

	@Override
	public void savePanel() {
		ModulePropertyHandler model = getModel();
		// Keys that only some output styles write are removed first, so a value left from an
		// earlier style does not stay in the model after the style changes.
		model.removeProperty("IMAPReadFromSubFolder");
		model.removeProperty("IMAPAttachmentFileName");
		model.removeProperty("IMAPAttachmentRead");
		
		model.removeProperty("attachmentFileName");
		model.removeProperty("readAttachment");
		model.removeProperty("MaxFileNumbers");
		model.setProperty("numberOfMails", "");
		// Saved in every output style, although setFields reads it back only for DIR.
		model.setProperty("indexContentMime", this.indexOfAsMime.isSelected());
		
		// A blank or whitespace-only folder name is stored as INBOX; otherwise the trimmed text is
		// kept, so "  Archive " becomes "Archive".
		if (this.txtFolderName.getText().trim().isEmpty()) {
			model.setProperty("IMAPReadFromSubFolder", "INBOX");
		} else {
			model.setProperty("IMAPReadFromSubFolder",
					this.txtFolderName.getText().trim());
		}
				
		// The radio choices are checked in the order DIR, XML, MIME, and anything else is saved as
		// DATA.
		if (this.asDirectory.isSelected()) {
			model.setProperty("OutputStyle", "DIR");
			model.setProperty("dontMarkMailAsRead",
					this.dontMarkMessageAsread.isSelected());
			model.setProperty("readIndexWithContent",
					this.indexWithContent.isSelected());
			model.setProperty("headerLowercase",
					this.lowercaseHeader1.isSelected());
			model.setProperty("contentBase64",
					this.base64Attachments1.isSelected());

			// DIR mode fixes MaxFileNumbers at 1 and replaces the empty numberOfMails written
			// above with the trimmed text field.
			model.setProperty("MaxFileNumbers", 1);
			model.setProperty("numberOfMails",
					this.numberOfMailsToFetch.getText().trim());

			model.setProperty("corruptEmailsRead", this.corruptMailRead.isSelected());
			model.setProperty("corruptEmailsUnread", this.corruptMailUnread.isSelected());
			
		} else if (this.asXML.isSelected()) {
			model.setProperty("OutputStyle", "XML");
			model.setProperty("headerLowercase",
					this.lowercaseHeader.isSelected());
			model.setProperty("contentBase64", this.base64Attachments.isSelected());
		} else if (this.asMime.isSelected()) {
			model.setProperty("OutputStyle", "MIME");
		} else {
			model.setProperty("OutputStyle", "DATA");
			if (this.fromBody.isSelected()) {
				model.setProperty("IMAPAttachmentRead", false);
			} else {
				model.setProperty("IMAPAttachmentRead", true);
				// A non-blank attachment name wins; only when it is blank is the numeric
				// attachment index stored.
				if (this.attachmentName.getText().trim().length() > 0) {
					model.setProperty("IMAPAttachmentFileName",
							this.attachmentName.getText().trim());
				} else {
					model.setProperty("IMAPAttachmentIndex",
							((Number) this.attachmentIndex.getValue())
									.intValue());
				}
			}
		}
		saveMimeEncoding(model);
	}

	@Override
	protected void setFields() {
		ModulePropertyHandler model = getModel();
		this.txtFolderName.setText(model.getProperty("IMAPReadFromSubFolder"));
		// The XML group and the DIR group each have their own lowercase-header and Base64 boxes,
		// but both read the same keys, so both groups show the stored value.
		this.lowercaseHeader.setSelected(model.getBoolProperty("headerLowercase"));
		this.base64Attachments.setSelected(model.getBoolProperty("contentBase64"));
		this.lowercaseHeader1.setSelected(model.getBoolProperty("headerLowercase"));
		this.base64Attachments1.setSelected(model.getBoolProperty("contentBase64"));

		this.corruptMailRead.setSelected(model.getBoolProperty("corruptEmailsRead"));
		this.corruptMailUnread.setSelected(model.getBoolProperty("corruptEmailsUnread"));
		
		if (model.isProperty("OutputStyle", "DIR")) {
			this.asDirectory.setSelected(true);
			this.dontMarkMessageAsread.setSelected(model.getBoolProperty("dontMarkMailAsRead"));
			this.indexWithContent.setSelected(model
					.getBoolProperty("readIndexWithContent"));			
			this.numberOfMailsToFetch.setText(model
					.getProperty("numberOfMails"));	
			this.indexOfAsMime.setSelected(model
					.getBoolProperty("indexContentMime"));
		} else if (model.isProperty("OutputStyle", "XML")) {
			this.asXML.setSelected(true);
		} else if (model.isProperty("OutputStyle", "MIME")) {
			this.asMime.setSelected(true);
		} else { // DATA
			this.asData.setSelected(true);
			if (!model.getBoolProperty("IMAPAttachmentRead")) {
				this.fromBody.setSelected(true);
			} else {
				this.fromAttachment.setSelected(true);
				this.attachmentName.setText(model
						.getProperty("IMAPAttachmentFileName"));
				// If reading the index throws, the exception is ignored and the index field keeps
				// the value it already had.
				try {
					this.attachmentIndex.setValue(model
							.getIntProperty("IMAPAttachmentIndex"));
				} catch (Exception e) {
				}
			}
		}
		setMimeEncoding(model);
	}

}
