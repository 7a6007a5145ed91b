/*
 * Builds and drives a Swing panel for the general settings of a RosettaNet PIP connector: a
 * working directory, six DTD files, sender and recipient DUNS numbers and location IDs, an archive
 * deletion period, a retry delay, a file-attachment flag and an error-handling choice. The
 * constructor creates every field and stacks the group panels as rows. Each DTD text field shows
 * only a file name, while a matching String field keeps the absolute path; the browse actions and
 * setNewDefaults always write both. setFields loads the field texts from a property handler, and
 * validatePanel collects missing mandatory input. savePanel writes the values back, embeds the
 * encoded content of every DTD whose full path is known, and adds fixed 0A1 PIP entries.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISDirectoryFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.plugins.rosettanet.I_RosettaNetPropertyNames;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetConnectorClient;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Every input field maps to one property key in setFields and savePanel. The DTD paths are held on
 * the panel itself because the DTD fields show only file names.
 */
public class RosettaNetConnectorPIPGeneralPanel extends DialogPanel implements
		I_RosettaNetConnectorPIPPanel, I_RosettaNetPropertyNames {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(RosettaNetConnectorPIPGeneralPanel.class);

	/**
	 * Default DTD resource names. setNewDefaults resolves each one relative to the package of
	 * RosettaNetConnectorClient and, when it is found, shows the name in the matching field.
	 */
	private static final String PREAMBLE_MS_V02_00_DTD = "Preamble_MS_V02_00.dtd";
	private static final String DELIVERY_HEADER_MS_V02_00_DTD = "DeliveryHeader_MS_V02_00.dtd";
	private static final String SERVICE_HEADER_MS_V02_00_DTD = "ServiceHeader_MS_V02_00.dtd";
	private static final String ACKNOWLEDGMENT_OF_RECEIPT_MS_V02_00_DTD = "AcknowledgmentOfReceipt_MS_V02_00.dtd";
	private static final String EXCEPTION_MS_V02_00_DTD = "Exception_MS_V02_00.dtd";
	private static final String A1_MS_V02_00_FAILURE_NOTIFICATION_DTD = "0A1_MS_V02_00_FailureNotification.dtd";

	/**
	 * Horizontal gap given to PropertyLayout by both identification subpanels.
	 */
	private static final int H_GAP = 5;

	/**
	 * Vertical gap of the location-ID subpanel; the DUNS subpanel passes the literal 2, which is
	 * the same value.
	 */
	private static final int V_GAP = 2;

	/**
	 * DTD fields hold only a file name, set by a browse action, setNewDefaults or setFields. That
	 * name is what validatePanel checks and what savePanel stores.
	 */
	private IBISJTextField txtPreambleDTD;
	private IBISJTextField txtDeliveryHeaderDTD;
	/**
	 * Mandatory and editable; the browse action writes the chosen directory's absolute path
	 * straight into it.
	 */
	private IBISJTextField txtWorkingDirectory;
	private IBISJTextField txtServiceHeaderDTD;
	private IBISJTextField txtRecipientAckDTD;
	private IBISJTextField txtExceptionHandlingDTD;
	private IBISJTextField txtNoFDTD;

	/**
	 * Both DUNS fields are mandatory and are the last two checks in validatePanel.
	 */
	private IBISJTextField txtSenderDUNS;
	private IBISJTextField txtRecipientDUNS;

	private IBISJTextField txtSenderLocationID;
	private IBISJTextField txtRecipientLocationID;
	/**
	 * Holds the retry delay in seconds as text; it is read-only and changed only through the
	 * time-period dialog.
	 */
	private IBISJTextField txtRetryDelay;

	/**
	 * Only the signal button's state is persisted; the exception button is the initial selection.
	 */
	private IBISJRadioButton fRBtnErrorHandlingException;
	private IBISJRadioButton fRBtnErrorHandlingSignal;

	private IBISJCheckBox ckbFileAttachments;

	/**
	 * Archive deletion period in days, limited by its model to 1 through 1000.
	 */
	private IBISJSpinner spnDeleteMessageDelay;

	/**
	 * Absolute DTD paths that run in parallel with the name fields. An empty string means no file
	 * is known, and savePanel then skips embedding that DTD. setFields never touches these, so
	 * after loading they keep whatever value they had before.
	 */
	private String preambleDtdFullPath = "";
	private String deliveryHeaderDtdFullPath = "";
	private String serviceHeaderDtdFullPath = "";
	private String receiptAckDtdFullPath = "";
	private String exceptionDtdFullPath = "";
	private String nofDtdFullPath = "";

	/**
	 * The constructor sets a 10-pixel empty border on every side and builds all fields, so every
	 * other method can rely on the fields being non-null.
	 */
	public RosettaNetConnectorPIPGeneralPanel() {
		super();
		setBorder(new EmptyBorder(10, 10, 10, 10));
		initializePanel();

	}

	/**
	 * constructs the Gui for this Panel
	 */
	private void initializePanel() {
		// Creation order differs from display order. The retry-delay panel is built before the
		// attachments panel but added last, so the rows appear in the order of the addAsRow calls.
		IBISJPanel workingDirGeneralPanel = createWorkingDirGeneralPanel();
		IBISJPanel dtdGeneralPanel = createDtdGeneralPanel();
		IBISJPanel identificationPanel = createIdentificationPanel();
		IBISJPanel deleteMessagePanel = createEmptyMessageArchivePanel();
		IBISJPanel retryDelayPanel = createRetryDelayPanel();
		IBISJPanel attachmentsPanel = createAttachmentsPanel();
		IBISJPanel errorHandling = createErrorHandlingPanel();

		addAsRow(workingDirGeneralPanel);
		addAsRow(dtdGeneralPanel);
		addAsRow(identificationPanel);
		addAsRow(deleteMessagePanel);
		addAsRow(attachmentsPanel);
		addAsRow(errorHandling);
		addAsRow(retryDelayPanel);
	}

	/**
	 * Working directory row: a text field plus a "..." button that opens a chooser limited to
	 * directories.
	 */
	private DialogGroupPanel createWorkingDirGeneralPanel() {
		final DialogGroupPanel workingDirPanel = new DialogGroupPanel(
				getLangString("rn.workingDir.title"));

		txtWorkingDirectory = IBISComponentFactory.createTextField().withName(
				"WorkingDirectory");
		txtWorkingDirectory.setMandatory(true);
		txtWorkingDirectory.setHint(getLangString("HintWorkingDirectoryMissing"));
		BrowsableTextComponent browseWorkingDirectory = new BrowsableTextComponent(
				txtWorkingDirectory, "...", new AbstractToolsetAction() {

					@Override
					public void perform(ActionEvent event)
							throws VelnonexException {
						IBISFileChooser fileChooser = new IBISFileChooser();
						fileChooser.setMultiSelectionEnabled(false);
						fileChooser
								.setDialogTitle(getLangString("rn.workingDir.fileChooserTitle"));
						fileChooser
								.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						fileChooser.setFileFilter(new IBISDirectoryFilter(
								"Directories"));
						int choice = fileChooser
								.showOpenDialog(RosettaNetConnectorPIPGeneralPanel.this);
						// On cancel or error the field keeps its current text.
						if (choice == JFileChooser.APPROVE_OPTION)
							txtWorkingDirectory.setText(fileChooser
									.getSelectedFile().getAbsolutePath());
					}

				});

		workingDirPanel.addAsRow("rn.workingDir.labelText",
				browseWorkingDirectory);
		return workingDirPanel;
	}

	/**
	 * Six DTD rows built to one pattern: a read-only name field, plus a browse button that picks a
	 * file and records both its name and its absolute path.
	 */
	private DialogGroupPanel createDtdGeneralPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("rn.pipConfiguration.borderTitlePIP"));

		txtPreambleDTD = IBISComponentFactory.createTextField()
				.withName("Preamble");
		BrowsableTextComponent browsePreambleDTD = new BrowsableTextComponent(
				txtPreambleDTD, "...", new AbstractToolsetAction() {

					@Override
					public void perform(ActionEvent event)
							throws VelnonexException {
						IBISFileChooser fileChooser = getOpenFileChooser();
						int choice = fileChooser
								.showOpenDialog(RosettaNetConnectorPIPGeneralPanel.this);
						// Path and name must change together: savePanel reads the file from the
						// path but saves the name. Updating only one of them would embed one
						// file's content under another file's name.
						if (choice == JFileChooser.APPROVE_OPTION) {
							preambleDtdFullPath = fileChooser
									.getSelectedFile().getAbsolutePath();
							txtPreambleDTD.setText(fileChooser
									.getSelectedFile().getName());
						}
					}

				});
		// Typing is blocked so that the shown name cannot drift away from the stored path.
		browsePreambleDTD.getTextComponent().setEditable(false);

		txtDeliveryHeaderDTD = IBISComponentFactory.createTextField().withName(
				"DeliveryHeader");
		BrowsableTextComponent browseDeliveryHeaderDTS = new BrowsableTextComponent(
				txtDeliveryHeaderDTD, "...", new AbstractToolsetAction() {

					@Override
					public void perform(ActionEvent event)
							throws VelnonexException {
						IBISFileChooser fileChooser = getOpenFileChooser();
						int choice = fileChooser
								.showOpenDialog(RosettaNetConnectorPIPGeneralPanel.this);
						if (choice == JFileChooser.APPROVE_OPTION) {

							deliveryHeaderDtdFullPath = fileChooser
									.getSelectedFile().getAbsolutePath();
							txtDeliveryHeaderDTD.setText(fileChooser
									.getSelectedFile().getName());
						}
					}

				});
		browseDeliveryHeaderDTS.getTextComponent().setEditable(false);

		txtServiceHeaderDTD = IBISComponentFactory.createTextField().withName(
				"ServiceHeader");
		BrowsableTextComponent browseServiceHeaderDTD = new BrowsableTextComponent(
				txtServiceHeaderDTD, "...", new AbstractToolsetAction() {

					@Override
					public void perform(ActionEvent event)
							throws VelnonexException {
						IBISFileChooser fileChooser = getOpenFileChooser();

						int choice = fileChooser
								.showOpenDialog(RosettaNetConnectorPIPGeneralPanel.this);
						if (choice == JFileChooser.APPROVE_OPTION) {

							serviceHeaderDtdFullPath = fileChooser
									.getSelectedFile().getAbsolutePath();
							txtServiceHeaderDTD.setText(fileChooser
									.getSelectedFile().getName());
						}
					}

				});
		browseServiceHeaderDTD.getTextComponent().setEditable(false);

		txtRecipientAckDTD = IBISComponentFactory.createTextField().withName(
				"ReceiptAcknowledge");
		BrowsableTextComponent browseReceiptAckDTD = new BrowsableTextComponent(
				txtRecipientAckDTD, "...", new AbstractToolsetAction() {

					@Override
					public void perform(ActionEvent event)
							throws VelnonexException {
						IBISFileChooser fileChooser = getOpenFileChooser();

						int choice = fileChooser
								.showOpenDialog(RosettaNetConnectorPIPGeneralPanel.this);
						if (choice == JFileChooser.APPROVE_OPTION) {

							receiptAckDtdFullPath = fileChooser
									.getSelectedFile().getAbsolutePath();
							txtRecipientAckDTD.setText(fileChooser
									.getSelectedFile().getName());
						}
					}

				});
		browseReceiptAckDTD.getTextComponent().setEditable(false);

		txtExceptionHandlingDTD = IBISComponentFactory.createTextField().withName(
				"Exception");
		BrowsableTextComponent browseExceptionDTD = new BrowsableTextComponent(
				txtExceptionHandlingDTD, "...", new AbstractToolsetAction() {

					@Override
					public void perform(ActionEvent event)
							throws VelnonexException {
						IBISFileChooser fileChooser = getOpenFileChooser();
						int choice = fileChooser
								.showOpenDialog(RosettaNetConnectorPIPGeneralPanel.this);

						if (choice == JFileChooser.APPROVE_OPTION) {
							exceptionDtdFullPath = fileChooser
									.getSelectedFile().getAbsolutePath();
							txtExceptionHandlingDTD.setText(fileChooser
									.getSelectedFile().getName());
						}
					}

				});
		browseExceptionDTD.getTextComponent().setEditable(false);

		txtNoFDTD = IBISComponentFactory.createTextField().withName("Nof");
		BrowsableTextComponent browseNoFDTD = new BrowsableTextComponent(
				txtNoFDTD, "...", new AbstractToolsetAction() {

					@Override
					public void perform(ActionEvent event)
							throws VelnonexException {
						IBISFileChooser fileChooser = getOpenFileChooser();
						int choice = fileChooser
								.showOpenDialog(RosettaNetConnectorPIPGeneralPanel.this);
						if (choice == JFileChooser.APPROVE_OPTION) {

							nofDtdFullPath = fileChooser.getSelectedFile()
									.getAbsolutePath();
							txtNoFDTD.setText(fileChooser.getSelectedFile()
									.getName());
						}

					}

				});
		browseNoFDTD.getTextComponent().setEditable(false);

		panel.addAsRow("rn.pipConfiguration.preamble.dtd", browsePreambleDTD);
		panel.addAsRow("rn.pipConfiguration.deliveryHeader.dtd",
				browseDeliveryHeaderDTS);
		panel.addAsRow("rn.pipConfiguration.serviceHeader.dtd",
				browseServiceHeaderDTD);
		panel.addAsRow("rn.pipConfiguration.receiptAck.dtd",
				browseReceiptAckDTD);
		panel.addAsRow("rn.pipConfiguration.exception.dtd",
				browseExceptionDTD);
		panel.addAsRow("rn.pipConfiguration.nof.dtd", browseNoFDTD);
		return panel;
	}

	/**
	 * Returns a fresh chooser on each click, limited to single plain files with no file filter, so
	 * any file type can be picked.
	 */
	IBISFileChooser getOpenFileChooser() {
		IBISFileChooser fileChooser = new IBISFileChooser();
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(getLangString("rn.dtdChooserTitle"));
		return fileChooser;
	}

	/**
	 * Identification group: the group panel's layout is replaced by a horizontal BoxLayout, which
	 * places the DUNS subpanel and the location-ID subpanel side by side with a 15-pixel strut
	 * between them. Both location labels use the same text key.
	 */
	private DialogGroupPanel createIdentificationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("rn.identification.borderTitle"));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		IBISJPanel dunsPanel = new IBISJPanel(new PropertyLayout(H_GAP, 2));

		JLabel lblSenderDUNS = new JLabel(
				getLangString("rn.identification.senderDUNS"));
		txtSenderDUNS = IBISComponentFactory.createTextField().withName("SendDUNS");
		txtSenderDUNS.setMandatory(true);
		txtSenderDUNS.setHint(getLangString("HintDUNSNumberMissing"));
		JLabel lblRecipientDUNS = new JLabel(
				getLangString("rn.identification.recipientDUNS"));
		txtRecipientDUNS = IBISComponentFactory.createTextField().withName(
				"RecipientDUNS");
		txtRecipientDUNS.setMandatory(true);
		txtRecipientDUNS.setHint(getLangString("HintDUNSNumberMissing"));

		dunsPanel.add(lblSenderDUNS);
		dunsPanel.add(txtSenderDUNS);
		dunsPanel.add(lblRecipientDUNS);
		dunsPanel.add(txtRecipientDUNS);

		IBISJPanel locationIDPanel = new IBISJPanel(new PropertyLayout(H_GAP,
				V_GAP));

		JLabel lblSendLocID = new JLabel(
				getLangString("rn.identification.locationID"));
		txtSenderLocationID = IBISComponentFactory.createTextField().withName(
				"SendLocationID");

		JLabel lblRecipientLocID = new JLabel(
				getLangString("rn.identification.locationID"));
		txtRecipientLocationID = IBISComponentFactory.createTextField().withName(
				"RecipientLocationID");

		locationIDPanel.add(lblSendLocID);
		locationIDPanel.add(txtSenderLocationID);
		locationIDPanel.add(lblRecipientLocID);
		locationIDPanel.add(txtRecipientLocationID);

		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(dunsPanel);
		panel.add(Box.createHorizontalStrut(15));
		panel.add(locationIDPanel);
		return panel;
	}

	private DialogGroupPanel createEmptyMessageArchivePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("rn.messages.borderTitle"));

		// The initial value of 14 matches the default that setFields uses when the property is
		// absent.
		SpinnerModel model = new SpinnerNumberModel(14, // initial value
				1, // minimum value
				1000, // maximum value
				1); // step

		spnDeleteMessageDelay = IBISComponentFactory.createSpinner(model).withName(
				"DeleteMessageDelay");
		panel.addAsRow("rn.messages.deleteMessageAfter", spnDeleteMessageDelay);
		return panel;
	}

	/**
	 * The retry-delay text starts as "30", the same default setFields uses for
	 * RN.retryMessageDelaySeconds.
	 */
	private DialogGroupPanel createRetryDelayPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("rn.retryDelay.borderTitle"));
		txtRetryDelay = IBISComponentFactory.createTextField(String.valueOf(30))
				.withName("RetryMessageDelay");
		BrowsableTextComponent browseRetryDelay = new BrowsableTextComponent(
				txtRetryDelay, "...", new AbstractToolsetAction() {

					@Override
					public void perform(ActionEvent event)
							throws VelnonexException {
						// The dialog is seeded with the current text parsed as a long. A cancel
						// returns before the field is touched; otherwise the dialog's value is
						// written back as a string, for example 90 for a minute and a half.
						DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(
								RosettaNetConnectorPIPGeneralPanel.this);
						dialog
								.setValue(Long.valueOf(txtRetryDelay.getText()));
						dialog.pack();
						dialog.pack();
						dialog.setLocationRelativeToOwner();
						dialog.setVisible(true);
						if (dialog.isCanceled()) {
							return;
						}
						txtRetryDelay.setText(String.valueOf(dialog.getValue()));
					}

				});
		// Non-editable, so the value can change only through the dialog.
		txtRetryDelay.setEditable(false);
		panel.addAsRow("rn.retryDelay", browseRetryDelay);
		return panel;
	}

	private DialogGroupPanel createAttachmentsPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("rn.attachments.borderTitle"));
		ckbFileAttachments = IBISComponentFactory.createCheckBox(getLangString("rn.attachments.fileAttachments"))
				.withName("FileAttachments");
		panel.addAsRow(ckbFileAttachments);
		return panel;
	}

	/**
	 * Error-handling choice laid out left to right with a 5-pixel horizontal gap and no vertical
	 * gap.
	 */
	private DialogGroupPanel createErrorHandlingPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("rn.error.handling.title"),
				new FlowLayout(FlowLayout.LEADING, 5, 0));

		fRBtnErrorHandlingException = IBISComponentFactory.createRadioButton(
				getLangString("rn.error.handling.default")).withName(
				"DefaultErrorHandling");

		fRBtnErrorHandlingSignal = IBISComponentFactory.createRadioButton(
				getLangString("rn.error.handling.signal")).withName(
				"ErrorHandlingSignal");

		// The two buttons are grouped before the default is set, and the exception button then
		// starts out selected.
		ComponentUtils.group(fRBtnErrorHandlingException,
				fRBtnErrorHandlingSignal);

		fRBtnErrorHandlingException.setSelected(true);

		panel.add(fRBtnErrorHandlingException);
		panel.add(fRBtnErrorHandlingSignal);

		return panel;
	}

	/**
	 * Fixed identifier this panel reports as its component name.
	 */
	@Override
	public String getComponentName() {
		return "GeneralPIP";
	}

	/**
	 * Checks the inputs in a fixed order and collects errors under a "MissingInput" heading. Two
	 * checks return at once: a missing receipt-ack DTD and a missing NoF DTD. For example, if the
	 * working directory and the receipt-ack DTD are both empty, only those two (plus any of
	 * preamble, delivery or service) are reported, not the exception, NoF or DUNS checks. Location
	 * IDs and the retry delay are never checked. DTD checks look at the shown name, not the stored
	 * path.
	 */
	@Override
	public WizardErrors validatePanel() {
		if (Tracer.isDebugEnabled()) {
			Tracer
					.debug("Validating general settings part of the TabbedPane");
		}

		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		if (StringUtil.isNotSet(txtWorkingDirectory.getText())) {
			errors.addError(getLangString("rn.validate.general.workDir"),
					txtWorkingDirectory);
		}

		if (StringUtil.isNotSet(getPreambleDtdName())) {
			errors.addError(getLangString("rn.validate.general.preambleDtd"),
					txtPreambleDTD);
		}

		if (StringUtil.isNotSet(getDeliveryHeaderDtdName())) {
			errors.addError(getLangString("rn.validate.general.deliveryDtd"),
					txtDeliveryHeaderDTD);
		}

		if (StringUtil.isNotSet(getServiceHeaderDtdName())) {
			errors.addError(getLangString("rn.validate.general.serviceDtd"),
					txtServiceHeaderDTD);
		}

		if (StringUtil.isNotSet(getReceiptAckDtdName())) {
			errors.addError(getLangString("rn.validate.general.ackDtd"),
					txtRecipientAckDTD);
			return errors;
		}

		if (StringUtil.isNotSet(getExceptionDtdName())) {
			errors.addError(getLangString("rn.validate.general.exceptionDtd"),
					txtExceptionHandlingDTD);
		}

		if (StringUtil.isNotSet(getNofDtdName())) {
			errors.addError(getLangString("rn.validate.general.nofDtd"),
					txtNoFDTD);
			return errors;
		}

		if (StringUtil.isNotSet(txtSenderDUNS.getText())) {
			errors.addError(getLangString("rn.validate.general.myDuns"),
					txtSenderDUNS);
		}

		if (StringUtil.isNotSet(txtRecipientDUNS.getText())) {
			errors.addError(getLangString("rn.validate.general.partnerDuns"),
					txtRecipientDUNS);
		}
		return errors;
	}

	/**
	 * Intentionally empty; this panel does all its loading in setFields.
	 */
	@Override
	public void preparePanel(ModulePropertyHandler handler) {
	}

	/**
	 * Points every DTD at its bundled default resource. Each full path is overwritten, even with
	 * "" when the resource cannot be resolved; in that case the field text stays as it was. A
	 * URISyntaxException stops the sequence, so the DTDs resolved before it keep their new values,
	 * and the error is shown to the user.
	 */
	@Override
	public void setNewDefaults() {
		try {
			this.preambleDtdFullPath = getAbsolutePath(PREAMBLE_MS_V02_00_DTD);
			if (StringUtil.isSet(getPreambleDtdFullPath())) {
				this.txtPreambleDTD.setText(PREAMBLE_MS_V02_00_DTD);
			}
			this.deliveryHeaderDtdFullPath = getAbsolutePath(DELIVERY_HEADER_MS_V02_00_DTD);
			if (StringUtil.isSet(getDeliveryHeaderDtdFullPath())) {
				this.txtDeliveryHeaderDTD.setText(DELIVERY_HEADER_MS_V02_00_DTD);
			}
			this.serviceHeaderDtdFullPath = getAbsolutePath(SERVICE_HEADER_MS_V02_00_DTD);
			if (StringUtil.isSet(getServiceHeaderDtdFullPath())) {
				this.txtServiceHeaderDTD.setText(SERVICE_HEADER_MS_V02_00_DTD);
			}
			this.receiptAckDtdFullPath = getAbsolutePath(ACKNOWLEDGMENT_OF_RECEIPT_MS_V02_00_DTD);
			if (StringUtil.isSet(getRecAckDtdFullPath())) {
				this.txtRecipientAckDTD.setText(ACKNOWLEDGMENT_OF_RECEIPT_MS_V02_00_DTD);
			}
			this.exceptionDtdFullPath = getAbsolutePath(EXCEPTION_MS_V02_00_DTD);
			if (StringUtil.isSet(getExceptionDtdFullPath())) {
				this.txtExceptionHandlingDTD.setText(EXCEPTION_MS_V02_00_DTD);
			}
			this.nofDtdFullPath = getAbsolutePath(A1_MS_V02_00_FAILURE_NOTIFICATION_DTD);
			if (StringUtil.isSet(getNofDtdFullPath())) {
				this.txtNoFDTD.setText(A1_MS_V02_00_FAILURE_NOTIFICATION_DTD);
			}
		} catch (URISyntaxException e) {
			IBISMessage.getInstance().showError(this, e);
		}
	}

	/**
	 * Returns the absolute file path of a resource next to RosettaNetConnectorClient, or an empty
	 * string when the resource is not found or is not a plain file.
	 */
	private String getAbsolutePath(final String fileName) throws URISyntaxException {
		// A relative name is looked up in the package of RosettaNetConnectorClient. A resource
		// packed inside a jar has the protocol "jar" rather than "file", so it yields "".
		URL url = RosettaNetConnectorClient.class.getResource(fileName);
		if (url != null && "file".equals(url.getProtocol())) {
			// new File(URI) accepts only a file-scheme URI, so other schemes take the branch below.
			return new File(url.toURI()).getAbsolutePath(); 
		} else {
			System.out.println("RosettaNetConnectorPIPGeneralPanel.getAbsolutePath(): File not found=" + fileName);
			return "";
		}
	}

	/**
	 * Loads the field texts from the handler, with "" as the default for text values. The DTD
	 * fields receive stored names only, and the full-path fields are left as they are. Numeric
	 * defaults are 14 days and 30 seconds; both booleans default to false.
	 */
	@Override
	public void setFields(ModulePropertyHandler handler) {
		txtWorkingDirectory.setText(handler.getProperty("WorkingDirectory",""));
		txtPreambleDTD.setText(handler.getProperty("Preamble_DTD",""));
		txtDeliveryHeaderDTD.setText(handler.getProperty("DeliveryHeader_DTD",""));
		txtServiceHeaderDTD.setText(handler.getProperty("ServiceHeader_DTD",""));
		txtRecipientAckDTD.setText(handler.getProperty("ReceiptAck_DTD",""));
		txtExceptionHandlingDTD.setText(handler.getProperty("Exception_DTD",""));
		txtNoFDTD.setText(handler.getProperty("NotificationOfFailure_DTD",""));

		txtSenderDUNS.setText(handler.getProperty("SenderDUNS",""));
		txtRecipientDUNS.setText(handler.getProperty("RecipientDUNS",""));
		txtSenderLocationID.setText(handler.getProperty("SenderLocation_ID",""));
		txtRecipientLocationID.setText(handler.getProperty("RecipLocation_ID",""));

		
		// getIntProperty returns an int, which autoboxes to the Integer the spinner model holds.
		spnDeleteMessageDelay.setValue(handler.getIntProperty("RN.deleteArchiveMessagesDays", 14));
		
		txtRetryDelay.setText(String.valueOf(handler.getIntProperty("RN.retryMessageDelaySeconds", 30)));
		
		ckbFileAttachments.setSelected(handler.getBoolProperty("RN.fileAttachments", false));

		// Only the signal button is driven from the stored flag.
		fRBtnErrorHandlingSignal.setSelected(handler.getBoolProperty("RN.ErrorHandlingSignal", false));
	}

	/**
	 * Writes every field back to the handler. DTD names are written first; each DTD with a
	 * non-empty full path then has its name written again, together with its encoded content. A
	 * DTD loaded by setFields without a later browse or setNewDefaults therefore keeps its name
	 * but gets no content written in this pass.
	 */
	@Override
	public void savePanel(ModulePropertyHandler handler) {
		// General
		handler.setProperty("WorkingDirectory",txtWorkingDirectory.getText());
		handler.setProperty("Preamble_DTD",getPreambleDtdName());
		handler.setProperty("DeliveryHeader_DTD",getDeliveryHeaderDtdName());
		handler.setProperty("ServiceHeader_DTD",getServiceHeaderDtdName());
		handler.setProperty("ReceiptAck_DTD",getReceiptAckDtdName());
		handler.setProperty("Exception_DTD",getExceptionDtdName());
		handler.setProperty("NotificationOfFailure_DTD",getNofDtdName());

		// Identification
		handler.setProperty("SenderDUNS",txtSenderDUNS.getText());
		handler.setProperty("SenderLocation_ID",txtSenderLocationID.getText());
		handler.setProperty("RecipientDUNS", txtRecipientDUNS.getText());
		handler.setProperty("RecipLocation_ID", txtRecipientLocationID.getText());

		// Misc
		handler.setProperty("RN.deleteArchiveMessagesDays",((Integer) spnDeleteMessageDelay.getValue()).intValue());
		// The retry delay is stored as the field's text, while setFields reads it back as an int
		// property.
		handler.setProperty("RN.retryMessageDelaySeconds",txtRetryDelay.getText());
		handler.setProperty("RN.fileAttachments",ckbFileAttachments.isSelected());
		handler.setProperty("RN.ErrorHandlingSignal",fRBtnErrorHandlingSignal.isSelected());

		// Read and write DTDs
		if (StringUtil.isSet(getPreambleDtdFullPath())) {
			saveDtdToProperties(getPreambleDtdFullPath(), getPreambleDtdName(),
					handler, "Preamble_DTD");
		}

		if (StringUtil.isSet(getDeliveryHeaderDtdFullPath())) {
			saveDtdToProperties(getDeliveryHeaderDtdFullPath(),
					getDeliveryHeaderDtdName(), handler, "DeliveryHeader_DTD");
		}

		if (StringUtil.isSet(getServiceHeaderDtdFullPath())) {
			saveDtdToProperties(getServiceHeaderDtdFullPath(),
					getServiceHeaderDtdName(), handler, "ServiceHeader_DTD");
		}

		if (StringUtil.isSet(getRecAckDtdFullPath())) {
			saveDtdToProperties(getRecAckDtdFullPath(),getReceiptAckDtdName(), handler, "ReceiptAck_DTD");
		}

		if (StringUtil.isSet(getExceptionDtdFullPath())) {
			saveDtdToProperties(getExceptionDtdFullPath(),
					getExceptionDtdName(), handler, "Exception_DTD");
		}

		if (StringUtil.isSet(getNofDtdFullPath())) {
			saveDtdToProperties(getNofDtdFullPath(), getNofDtdName(), handler,
					"NotificationOfFailure_DTD");
		}
		
		// Suffix added to the fixed PIP keys, giving for example "PIP_Code.0A1" = "0A1",
		// "PIP_Version.0A1" = "V02.00", "Retries.0A1" = "3" and "NonRepudiationAcknowledge.0A1" =
		// true. These are written on every save, whatever the fields hold.
		String pipVersion = ".0A1";
		
		handler.setProperty("PIP_Code" + pipVersion, "0A1");
		handler.setProperty("PIP_Version" + pipVersion, "V02.00");
		handler.setProperty("Retries" + pipVersion, "3");
		handler.setProperty("NonRepudiationAcknowledge" + pipVersion, true);
	}

	/**
	 * Reads the whole file at dtdFullPath through Encoder.encode and stores the name under
	 * propName and the encoded text under propName + "_BASE64". Any exception, such as a file that
	 * is missing or unreadable, is caught and reported with the path. Neither property is then set
	 * here, but savePanel has already written the name.
	 */
	private void saveDtdToProperties(final String dtdFullPath,
			final String fileName, final IBISPropertyHandler handler,
			final String propName) {
		try {
			String dtdBase64 = new String(Encoder.encode(new FileInputStream(
					dtdFullPath)));

			handler.setProperty(propName, fileName);
			handler.setProperty(propName + "_BASE64", dtdBase64);

		} catch (Exception ex) {
			IBISMessage.getInstance().showErrorByKey(
					getLangString("rn.publish.dtd", new String[] { dtdFullPath }));
		}
	}

	/**
	 * The full-path getters return the stored path, or "" when no file is known.
	 */
	private String getNofDtdFullPath() {
		return this.nofDtdFullPath;
	}

	private String getExceptionDtdFullPath() {
		return this.exceptionDtdFullPath;
	}

	private String getRecAckDtdFullPath() {
		return this.receiptAckDtdFullPath;
	}

	private String getServiceHeaderDtdFullPath() {
		return this.serviceHeaderDtdFullPath;
	}

	private String getDeliveryHeaderDtdFullPath() {
		return this.deliveryHeaderDtdFullPath;
	}

	private String getPreambleDtdFullPath() {
		return this.preambleDtdFullPath;
	}

	/**
	 * The name getters read the field text directly, so validation and saving always use what the
	 * user sees.
	 */
	private String getNofDtdName() {
		return this.txtNoFDTD.getText();
	}

	private String getExceptionDtdName() {
		return this.txtExceptionHandlingDTD.getText();
	}

	private String getReceiptAckDtdName() {
		return this.txtRecipientAckDTD.getText();
	}

	private String getServiceHeaderDtdName() {
		return this.txtServiceHeaderDTD.getText();
	}

	private String getDeliveryHeaderDtdName() {
		return this.txtDeliveryHeaderDTD.getText();
	}

	private String getPreambleDtdName() {
		return this.txtPreambleDTD.getText();
	}
}
