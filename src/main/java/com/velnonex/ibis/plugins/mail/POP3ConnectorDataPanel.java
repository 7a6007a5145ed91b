/*
 * Builds the wizard page that chooses how fetched mails are handed on: as MIME, as XML, as a
 * directory with an index, or as raw data taken from the body or an attachment. Four radio-button
 * group panels are built, their buttons are grouped so one output style is chosen, and item
 * listeners enable or disable the options of each group. New mode applies setDefaults, while edit
 * and view mode load the module model through setFields. savePanel writes the chosen style and
 * only that style's options back, with saveMimeEncoding and setMimeEncoding handling the encoding
 * for the DIR and XML styles. setNextPanel picks the follow-on message panel from the
 * EmailProtocol property.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.RadioButtonGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

public class POP3ConnectorDataPanel extends ModuleEditorWizardBasePanel
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(POP3ConnectorDataPanel.class);

	/**
	 * Preselected in both encoding combo boxes, and used as the fallback in setMimeEncoding when
	 * no MimeXmlEncoding property is stored.
	 */
	private static final String ENCODING_UTF_8 = "UTF-8";

	protected IBISJRadioButton asXML;

	protected IBISJRadioButton asMime;

	protected IBISJRadioButton asData;

	protected IBISJRadioButton asDirectory;

	protected IBISJRadioButton fromBody;

	protected IBISJRadioButton fromAttachment;

	protected IBISJTextField attachmentName;

	protected IBISJSpinner attachmentIndex;
	
	/**
	 * Created in the directory group but hidden by initializePanel. Its listener still runs when
	 * its state changes, and setFields never loads it.
	 */
	protected IBISJCheckBox dontMarkMessageAsread;
	
	protected IBISJCheckBox indexWithContent;

	/**
	 * The XML group and the directory group each have their own lower-case and Base64 check boxes.
	 * Each pair reads and writes the same headerLowercase or contentBase64 property, so only the
	 * pair of the saved style decides the stored value.
	 */
	protected IBISJCheckBox lowercaseHeader;
	
	protected IBISJCheckBox lowercaseHeader1;

	protected IBISJCheckBox base64Attachments;
	
	protected IBISJCheckBox base64Attachments1;
	
	/**
	 * The two corrupt-mail radio buttons are grouped in createDirectoryPanel. They are saved as
	 * two separate booleans whatever output style is chosen.
	 */
	protected IBISJRadioButton corruptMailRead;
	
	protected IBISJRadioButton corruptMailUnread;
	
	/**
	 * Saved trimmed as numberOfMails only for the DIR style. Every other style stores an empty
	 * string.
	 */
	protected IBISJTextField numberOfMailsToFetch;

	protected IBISJCheckBox indexOfAsMime;

	protected IBISJCheckBox ignoreHeaderErrorMime;

	protected IBISJCheckBox ignoreHeaderErrorMimeXML;

	/**
	 * The XML group and the directory group each have their own encoding choice. saveMimeEncoding
	 * stores the one that belongs to the selected style.
	 */
	private IBISJComboBox<String> cmbMimeXmlEncoding;

   private IBISJComboBox<String> cmbDirectoryMimeXmlEncoding;
   
   /**
    * Always created, but createDataPane adds it to the layout only for IMAPConnectorDataPanel
    * instances. This class neither saves nor loads it.
    */
   protected IBISJTextField txtFolderName;
	
	public POP3ConnectorDataPanel()
	{
		setTitle(getLangString("POP3ConnectorDialogDataTitle"));
	}

	@Override
	public String getDescription()
	{
		return getLangString("POP3ConnectorDialogDataInfoText");
	}

	@Override
	public void initializePanel()
	{
		add(createDataPane());
		// Must follow createDataPane, because the check box only exists once the directory group
		// has been built.
		dontMarkMessageAsread.setVisible(false);
	}

	private DialogPanel createDataPane()
	{
		DialogPanel panel = new DialogPanel();
		// The builders assign the asMime, asXML, asDirectory and asData fields, so every builder
		// must run before these buttons are grouped. Each builder also selects its own panel. The
		// selection that takes effect is set later by setDefaults or setFields.
		IBISJPanel readFolderPanel = createReadFromSpecificDirectoryPanel();
		IBISJPanel asMimePanel = createMimePanel();
		IBISJPanel asXmlPanel = createXmlPanel();
		IBISJPanel asDirectoryPanel = createDirectoryPanel();
		IBISJPanel asDataPanel = createDataPanel();
		ComponentUtils.group(asMime, asXML, asDirectory, asData);
		
		// Only the IMAP subclass gets the folder-name row, which appears above the four
		// output-style groups.
		if(this instanceof IMAPConnectorDataPanel)
		{
		   panel.addAsRow(readFolderPanel);
		}
      panel.addAsRow(asMimePanel);
		panel.addAsRow(asXmlPanel);
		panel.addAsRow(asDirectoryPanel);
		panel.addAsRow(asDataPanel);
		
		return panel;
	}
	
	/**
	 * Builds the labelled folder-name row with a hint text. It is returned for all instances but
	 * is only shown for IMAP.
	 */
	private IBISJPanel createReadFromSpecificDirectoryPanel()
   {
	   DialogGroupPanel panel = new DialogGroupPanel(getLangString("MailConnectorDirConfig"));
	   JLabel labelName = new JLabel(getLangString("FileConnectorDirName") + ":");
	   txtFolderName = IBISComponentFactory.createTextField().withName("FolderName");
	   panel.addAsRow(labelName, txtFolderName);
	   txtFolderName.setHint(getLangString("HintFolderName"));
	   return panel;
	}

	private IBISJPanel createMimePanel()
	{
		// getComponentName is overridden in every group panel to give a fixed component name of
		// MIME, XML, Directory or Data.
		RadioButtonGroupPanel panel = new RadioButtonGroupPanel(getLangString("POP3ConnectorDialogButtonAsMime"))
		{
			@Override
			public String getComponentName()
			{
				return "MIME";
			}
		};
		asMime = (IBISJRadioButton) panel.getButton();
		// Enables or disables the group's header-validation check box as the MIME button is
		// selected or cleared.
		asMime.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				panel.setContentEnabledOrDisabled();
			}
		});
		ignoreHeaderErrorMime = IBISComponentFactory.createCheckBox(
				getLangString("POP3ConnectorDialogHeaderValidation")).withName("IgnoreHeaderErrorsMessage");

		panel.addAsRow(ignoreHeaderErrorMime);
		panel.setSelected(true);
		return panel;
	}

	private IBISJPanel createXmlPanel()
	{
		RadioButtonGroupPanel panel = new RadioButtonGroupPanel(getLangString("POP3ConnectorDialogButtonAsXML"))
		{

			@Override
			public String getComponentName()
			{
				return "XML";
			}
		};
		asXML = (IBISJRadioButton) panel.getButton();
		// When the XML button changes, the group's header, Base64 and encoding options follow its
		// state.
		asXML.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				panel.setContentEnabledOrDisabled();

			}
		});
		ignoreHeaderErrorMimeXML = IBISComponentFactory.createCheckBox(
				getLangString("POP3ConnectorDialogHeaderValidation")).withName("IgnoreHeaderErrorsMessage");
		lowercaseHeader = IBISComponentFactory.createCheckBox(
				getLangString("POP3ConnectorDialogHeaderLowercase")).withName("LowerCaseHeader");

		base64Attachments = IBISComponentFactory.createCheckBox(
				getLangString("POP3ConnectorDialogButtonBase64")).withName("Base64Attachments");
      cmbMimeXmlEncoding = IBISComponentFactory.createEncodingComboBox().withName("MimeXmlEncoding");
      cmbMimeXmlEncoding.setSelectedItem(ENCODING_UTF_8);
		panel.addAsRow(ignoreHeaderErrorMimeXML);
		panel.addAsRow(lowercaseHeader);
		panel.addAsRow(base64Attachments);
		panel.addAsRow("XmlEnveloperDialogEncoding", cmbMimeXmlEncoding);

		panel.setSelected(true);
		return panel;
	}


	private IBISJPanel createDirectoryPanel()
	{
		RadioButtonGroupPanel panel = new RadioButtonGroupPanel(getLangString("POP3ConnectorDialogButtonAsDirectory"))
		{
			@Override
			public String getComponentName()
			{
				return "Directory";
			}
		};
		asDirectory = (IBISJRadioButton) panel.getButton();
		asDirectory.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				// A value of 1 is ItemEvent.SELECTED. If indexOfAsMime or dontMarkMessageAsread is
				// already checked, the whole group is disabled first. Then only that check box and
				// the mail count field are turned back on, so the options it locks stay disabled.
				// For example, with indexOfAsMime checked, reselecting the directory style leaves
				// the lower-case, Base64 and encoding controls disabled.
				int status = e.getStateChange();
				
				if(status == 1)	
				{					
					if(indexOfAsMime.isSelected())
					{
						panel.setContentEnabled(false);
						indexOfAsMime.setEnabled(true);
						numberOfMailsToFetch.setEditable(true);
					} 
					else if(dontMarkMessageAsread.isSelected())
					{
						panel.setContentEnabled(false);
						dontMarkMessageAsread.setEnabled(true);
						numberOfMailsToFetch.setEditable(true);
					}
					else
					{
						panel.setContentEnabledOrDisabled();
					}
				}
				else
				{
					// Deselection disables every option in the group, including the mail count and
					// the corrupt-mail buttons.
					panel.setContentEnabled(false);
				}
			}
		});
		dontMarkMessageAsread = IBISComponentFactory.createCheckBox(
				getLangString("NotMarkMailsAsReadForPOP3AndIMAP")).withName("dontMarkMailAsRead");
		
		indexWithContent = IBISComponentFactory.createCheckBox(
				getLangString("POP3ConnectorDialogButtonWithContent")).withName("IndexWithContent");
		
		lowercaseHeader1 = IBISComponentFactory.createCheckBox(
				getLangString("POP3ConnectorDialogHeaderLowercase")).withName("LowerCaseHeader1");
		
		base64Attachments1 = IBISComponentFactory.createCheckBox(
				getLangString("POP3ConnectorDialogButtonBase64")).withName("Base64Attachments1");
		
		
		
      cmbDirectoryMimeXmlEncoding = IBISComponentFactory.createEncodingComboBox().withName("DirectoryMimeXmlEncoding");
      cmbDirectoryMimeXmlEncoding.setSelectedItem(ENCODING_UTF_8);
      
		numberOfMailsToFetch = IBISComponentFactory.createTextField().withName("NumberOfMails");
		
		indexOfAsMime = IBISComponentFactory.createCheckBox(
				getLangString("POP3ConnectorDialogButtonAsMime")).withName("IndexWithContentWithMime");
		
		corruptMailRead = IBISComponentFactory.createRadioButton(
						getLangString("CorruptEmailAsRead")).withName("corrupt email read");
		
		corruptMailUnread = IBISComponentFactory.createRadioButton(
				getLangString("CorruptEmailAsUnread")).withName("corrupt email unread");
		
		// Marking corrupt mails as read is the initial choice, and setDefaults selects it again.
		corruptMailRead.setSelected(true);
		
		indexOfAsMime.addItemListener(new ItemListener()
		{		
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				// Checking index-as-MIME disables the other content options and
				// dontMarkMessageAsread. It does not touch the mail count field or the
				// corrupt-mail buttons.
				boolean enable = e.getStateChange() == ItemEvent.SELECTED;
				
				dontMarkMessageAsread.setEnabled(!enable);
				indexWithContent.setEnabled(!enable);
				lowercaseHeader1.setEnabled(!enable);
				base64Attachments1.setEnabled(!enable);
				cmbDirectoryMimeXmlEncoding.setEnabled(!enable);
			}
		});
		
		dontMarkMessageAsread.addItemListener(new ItemListener()
		{		
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				// This listener mirrors the index-as-MIME listener. Checking dontMarkMessageAsread
				// disables indexOfAsMime, and the other listener disables dontMarkMessageAsread,
				// so the two cannot both be turned on through the enabled controls.
				boolean enable = e.getStateChange() == ItemEvent.SELECTED;
				
							   
				indexWithContent.setEnabled(!enable);
				lowercaseHeader1.setEnabled(!enable);
				base64Attachments1.setEnabled(!enable);
				cmbDirectoryMimeXmlEncoding.setEnabled(!enable);
				indexOfAsMime.setEnabled(!enable);		
			}
		});
		
		
		ComponentUtils.group(corruptMailRead, corruptMailUnread);
		panel.addAsRow(dontMarkMessageAsread);
		panel.addAsRow(indexWithContent);
		panel.addAsRow(base64Attachments1);
		panel.addAsRow(lowercaseHeader1);
		panel.addAsRow(indexOfAsMime);
		panel.addAsRow("XmlEnveloperDialogEncoding", cmbDirectoryMimeXmlEncoding);
		panel.addAsRow("NumberOfMailsToBeFetch", numberOfMailsToFetch);
		panel.addAsRow(corruptMailRead);
		panel.addAsRow(corruptMailUnread);

		panel.setSelected(true);
		return panel;
	}

	private IBISJPanel createDataPanel()
	{
		RadioButtonGroupPanel panel = new RadioButtonGroupPanel(getLangString("POP3ConnectorDialogButtonAsData"))
		{
			@Override
			public void setContentEnabled(final boolean enabled)
			{
				super.setContentEnabled(enabled);
				if (enabled)
				{
					boolean enable = fromAttachment.isEnabled() && fromAttachment.isSelected();
					attachmentIndex.setEnabled(enable);
					attachmentName.setEditable(enable);
				}
			}

			@Override
			public String getComponentName()
			{
				return "Data";
			}

		};
		asData = (IBISJRadioButton) panel.getButton();
		asData.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				panel.setContentEnabledOrDisabled();
			}
		});
		MultilineLabel lblData = new MultilineLabel(getLangString("POP3ConnectorDialogMultipartHint"));
		panel.addAsRow(lblData);
		fromBody = IBISComponentFactory.createRadioButton(
				getLangString("POP3ConnectorDialogButtonFromBody")).withName("FromBody");
		fromBody.setSelected(true);
		fromAttachment = IBISComponentFactory.createRadioButton(
				getLangString("POP3ConnectorDialogButtonFromAttachment")).withName("FromAttachment");
		// Selecting the attachment source makes the name and index usable, and deselecting it
		// locks them again.
		fromAttachment.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				boolean enable = e.getStateChange() == ItemEvent.SELECTED;
				attachmentIndex.setEnabled(enable);
				attachmentName.setEditable(enable);
			}
		});
		ComponentUtils.group(fromBody, fromAttachment);

		DialogPanel attachmentNamePanel = new DialogPanel();
		attachmentName = IBISComponentFactory.createTextField().withName("AttachmentName");
		attachmentNamePanel.addAsRow(new JLabel(getLangString("POP3ConnectorDialogDataAttachmentName")), attachmentName);

		DialogPanel attachmentIndexPanel = new DialogPanel();
		// The attachment index runs from 1 to 20, starts at 1 and steps by 1.
		attachmentIndex = IBISComponentFactory.createSpinner(new SpinnerNumberModel(1, 1, 20, 1)).withName("AttachmentIndex");
		attachmentIndexPanel.addAsRow(new JLabel(getLangString("POP3ConnectorDialogDataAttachmentIndex")), attachmentIndex);

		panel.addAsRow(lblData);
		panel.addAsRow(fromBody);
		panel.addAsRow(fromAttachment);
		ComponentUtils.addComponentRelative(panel, attachmentNamePanel);
		ComponentUtils.addComponentRelative(panel, attachmentIndexPanel);
		panel.setSelected(true);
		return panel;
	}

	@Override
	public void prepareComponents()
	{
	}

	@Override
	protected void setNextPanel()
	{
		// Both IMAP and IMAPS route to the IMAP data and message panels. Any other protocol value
		// falls back to the POP3 pair.
		if(getModel().isProperty("EmailProtocol", "IMAP") || getModel().isProperty("EmailProtocol", "IMAPS"))
		{
			getSequenceManager().setNext(IMAPConnectorDataPanel.class.getName(), IMAPConnectorMessagePanel.class.getName());
		}
		else
		{
			getSequenceManager().setNext(POP3ConnectorDataPanel.class.getName(), POP3ConnectorMessagePanel.class.getName());	
		}
	}

	@Override
	public void prepareElementsForModeNew()
	{
		// Only new mode applies defaults. Edit and view mode both load the stored properties
		// instead.
		setDefaults();
	}

	@Override
	public void prepareElementsForModeEdit()
	{
		setFields();
	}

	@Override
	public void prepareElementsForModeView()
	{
		setFields();
	}

	protected void setDefaults()
	{
		// Selects MIME and sets the check-box defaults. The encoding combos keep UTF-8 from
		// construction, and the mail count is left empty.
		this.asMime.setSelected(true);
		this.ignoreHeaderErrorMime.setSelected(false);
		this.ignoreHeaderErrorMimeXML.setSelected(false);
		this.lowercaseHeader.setSelected(true);
		this.lowercaseHeader1.setSelected(true);
		this.base64Attachments.setSelected(true);
		this.base64Attachments1.setSelected(true);
		this.corruptMailRead.setSelected(true);
	}

	@Override
	public void savePanel()
	{
		ModulePropertyHandler model = getModel();
		// Delete old Properties
		model.removeProperty("IMAPAttachmentFileName");
		model.removeProperty("IMAPAttachmentRead");
		model.removeProperty("attachmentFileName");
		model.removeProperty("readAttachment");
		model.removeProperty("MaxFileNumbers");
		model.setProperty("numberOfMails", "");
		model.setProperty("corruptEmailsRead", this.corruptMailRead.isSelected());
		model.setProperty("corruptEmailsUnread", this.corruptMailUnread.isSelected());
		if (asDirectory.isSelected())
		{
			model.setProperty("OutputStyle", "DIR");
			model.setProperty("readIndexWithContent", this.indexWithContent.isSelected());
			model.setProperty("headerLowercase", this.lowercaseHeader1.isSelected());
			model.setProperty("contentBase64", this.base64Attachments1.isSelected());
			// The DIR style always stores MaxFileNumbers as 1.
			model.setProperty("MaxFileNumbers",1);
			model.setProperty("numberOfMails", this.numberOfMailsToFetch.getText().trim());
			model.setProperty("indexContentMime", this.indexOfAsMime.isSelected());
		}
		else if (asXML.isSelected())
		{
			model.setProperty("OutputStyle", "XML");
			model.setProperty("headerLowercase", this.lowercaseHeader.isSelected());
			model.setProperty("contentBase64", this.base64Attachments.isSelected());
			model.setProperty("POP3IgnoreHeaderErrors", this.ignoreHeaderErrorMimeXML.isSelected());
		}
		else if (asMime.isSelected())
		{
			model.setProperty("OutputStyle", "MIME");
			model.setProperty("POP3IgnoreHeaderErrors", this.ignoreHeaderErrorMime.isSelected());
		}
		else
		{
			model.setProperty("OutputStyle", "DATA");
			if (fromBody.isSelected())
			{
				model.setProperty("readAttachment", false);
			}
			else
			{
				model.setProperty("readAttachment", true);
				// A non-blank name takes precedence over the index. For example, with the name
				// "report.pdf" only attachmentFileName is written. With an empty name, the spinner
				// value (for example 3) is written as attachmentIndex.
				if (attachmentName.getText().trim().length() > 0)
				{
					model.setProperty("attachmentFileName", attachmentName.getText().trim());
				}
				else
				{
					// The spinner value is read as a Number and stored as an int.
					model.setProperty("attachmentIndex", ((Number) attachmentIndex.getValue()).intValue());
				}
			}
		}
		saveMimeEncoding(model);
	}

	protected void saveMimeEncoding(IBISPropertyHandler model)
	{
		// Removing the key first means the MIME and DATA styles end up with no stored encoding.
		model.removeProperty("MimeXmlEncoding");
		if (asDirectory.isSelected())
		{
		   model.setProperty("MimeXmlEncoding", cmbDirectoryMimeXmlEncoding.getSelectedItemString());
		}
		else if (asXML.isSelected())
		{
			model.setProperty("MimeXmlEncoding", cmbMimeXmlEncoding.getSelectedItemString());
		}
	}

	protected void setFields()
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("setFields");
		}
		ModulePropertyHandler model = getModel();

		// The MIME and XML header-validation check boxes, like the two lower-case and two Base64
		// pairs, are filled from the same key. Both copies therefore show the same value after
		// loading.
		ignoreHeaderErrorMime.setSelected(model.getBoolProperty("POP3IgnoreHeaderErrors"));
		lowercaseHeader.setSelected(model.getBoolProperty("headerLowercase"));
		ignoreHeaderErrorMimeXML.setSelected(model.getBoolProperty("POP3IgnoreHeaderErrors"));
		base64Attachments.setSelected(model.getBoolProperty("contentBase64"));
		lowercaseHeader1.setSelected(model.getBoolProperty("headerLowercase"));
		base64Attachments1.setSelected(model.getBoolProperty("contentBase64"));
		indexOfAsMime.setSelected(model.getBoolProperty("indexContentMime"));
		corruptMailRead.setSelected(model.getBoolProperty("corruptEmailsRead"));
		corruptMailUnread.setSelected(model.getBoolProperty("corruptEmailsUnread"));

		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("OutputStyle " + model.getProperty("OutputStyle"));
		}

		// Selecting a style button here fires its listener, so the group panels update their
		// enabled state as the values load.
		if (model.isProperty("OutputStyle", "DIR"))
		{
			asDirectory.setSelected(true);
			indexWithContent.setSelected(model.getBoolProperty("readIndexWithContent"));
			// The stored count text is shown unchanged.
			numberOfMailsToFetch.setText(model.getProperty("numberOfMails"));
		}
		else if (model.isProperty("OutputStyle", "XML"))
		{
			asXML.setSelected(true);
		}
		else if (model.isProperty("OutputStyle", "MIME"))
		{
			asMime.setSelected(true);
		}
		else
		{
			// Any OutputStyle other than DIR, XML or MIME, including a missing one, is treated as
			// DATA.
			asData.setSelected(true);
			if (!model.getBoolProperty("readAttachment"))
			{
				fromBody.setSelected(true);
			}
			else
			{
				fromAttachment.setSelected(true);
				// Both the stored name and the stored index are loaded. Saving then prefers the
				// name whenever it is not blank.
				attachmentName.setText(model.getProperty("attachmentFileName"));
				try
				{
					attachmentIndex.setValue(model.getIntProperty("attachmentIndex"));
				}
				catch (NumberFormatException e)
				{
					// no valid index stored, the spinner keeps its current value
				}
			}
		}
		// Runs after the style is chosen, so the stored encoding goes into the combo box of the
		// loaded style.
		setMimeEncoding(model);
	}

	protected void setMimeEncoding(IBISPropertyHandler model)
	{
		if (model.isProperty("OutputStyle", "DIR"))
		{
			// Falls back to UTF-8 when no MimeXmlEncoding property is stored.
			cmbDirectoryMimeXmlEncoding.setSelectedItem(model.getProperty("MimeXmlEncoding", ENCODING_UTF_8));
		}
		else if (model.isProperty("OutputStyle", "XML"))
		{
			cmbMimeXmlEncoding.setSelectedItem(model.getProperty("MimeXmlEncoding", ENCODING_UTF_8));
		}
	}

	@Override
	public WizardErrors validatePanel()
	{
		return null;
	}

}
