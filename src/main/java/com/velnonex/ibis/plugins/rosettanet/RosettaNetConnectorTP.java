/*
 * Builds a Swing settings panel for a RosettaNet connector and exposes the entered values through
 * getter and setter pairs. Each constructor builds only one layout: general settings, PIP
 * settings, or Nof contact settings. Which fields exist depends on that layout, so a caller must
 * only use the accessors whose components the chosen constructor created. File choosers opened
 * from the select buttons write chosen paths into text fields and into private full-path strings.
 * Those strings are shared state between the inner action class and the path getters.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.componentsui.HintTextFieldUI;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISDirectoryFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Vertical box panel whose component set is fixed at construction; fields for sections that were
 * not built stay null, so their getters and setters throw NullPointerException on that instance.
 */
public class RosettaNetConnectorTP extends IBISJPanel {

	/** Layout constants and defaults */
	private static final Insets SMALL_INSETS = new Insets(0, 4, 0, 4);
	/**
	 * Margin for the small radio buttons made by createSmallRB; kept separate from SMALL_INSETS so
	 * radio margins can be tuned on their own.
	 */
	private static final Insets SMALL_RB_INSETS = new Insets(0, 4, 0, 4);
	private static final int H_GAP = 5;
	private static final int V_GAP = 2;
	/**
	 * Text placed in the retry count field when the PIP panel is built; setRetryCount overwrites
	 * it.
	 */
	private static final String RETRY_COUNT_DEFAULT = "3";

	/** Declaring all components */
	/*
	 * General
	 */
	protected IBISJButton pipDtdChooserJb ;
	/**
	 * These buttons all share the ActionAdapter listener, which tells them apart by comparing the
	 * event source against these fields, so each must hold the exact button instance that was
	 * added to the panel.
	 */
	protected IBISJButton preambleDtdChooserJB;
	protected IBISJButton delHeaderDtdChooserJB;
	protected IBISJButton servHeaderDtdChooserJB;
	protected IBISJButton receiptAckDtdChooserJB;
	protected IBISJButton exceptionDtdJB;
	protected IBISJButton chooseWorkingDirJB;
	protected IBISJButton nofDtdChooserJb;
	
	/**
	 * Yes/No pair built only for an input connector's PIP panel; the test/production pair below is
	 * built only for an output connector's PIP panel.
	 */
	private IBISJRadioButton repudiationAckYesRB;
	private IBISJRadioButton repudiationAckNoRB;
	private IBISJRadioButton usageTestRB;
	private IBISJRadioButton usageProdRB;
	
	/**
	 * Industry choice for the local side and for the partner in the Nof panel, each pair kept
	 * exclusive by its own ButtonGroup.
	 */
	private IBISJRadioButton myItIndustryRb;
	private IBISJRadioButton myEcIndustryRb;
	private IBISJRadioButton partnerItIndustryRb;
	private IBISJRadioButton partnerEcIndustryRb;

	/**
	 * PIP code as typed; setPipCode also records it in oldPipCode so pipCodeChanged can compare
	 * against it later.
	 */
	protected IBISJTextField pipCodeTF;
	private IBISJTextField pipSchemaTF;
	private IBISJTextField preambleTF;
	private IBISJTextField delHeaderTF;
	private IBISJTextField servHeaderTF; 
	private IBISJTextField receiptAckTF;
	private IBISJTextField exceptionTF;
	private IBISJTextField nofTf;
	protected IBISJTextField sendDUNSTF;
	protected IBISJTextField recipDunsTF;
	private IBISJTextField sendLocIDTF;
	private IBISJTextField recipLocIdTF;
	protected IBISJTextField retryCountTF;
	protected IBISJTextField pipVersionTF;
	private IBISJTextField workingdirTF;
	protected IBISJTextField fromRoleTf;
	protected IBISJTextField toRoleTf;
	protected IBISJTextField activityTf;
	protected IBISJTextField actionTf;
	
	protected IBISJTextField myNameTf;
	protected IBISJTextField myEmailTf;
	protected IBISJTextField myPhoneTf;
	private IBISJTextField myFaxTf;
	protected IBISJTextField partnerNameTf;
	protected IBISJTextField partnerEmailTf;
	protected IBISJTextField partnerPhoneTf;
	private IBISJTextField partnerFaxTf;
	
	protected IBISJTextField toServiceTf;
	protected IBISJTextField fromServiceTf;

	/**
	 * Numeric-only field created in every general-settings panel, whatever the connector
	 * direction.
	 */
	private IBISJTextField myDeleteMessageDelay;
	
	/**
	 * Created whenever general settings are built, even for an input connector where its panel is
	 * never added, so its accessors stay usable in both directions.
	 */
	private IBISJTextField myRetryDelay;
	
	/**
	 * Created in every general-settings build, but shown only for an input connector.
	 */
	private IBISJCheckBox myFileAttachments;
	
	/**
	 * Exclusive pair in one ButtonGroup; neither is selected when built, so isErrorHandlingSignal
	 * returns false until setErrorHandlingSignal or the user picks one.
	 */
	private IBISJRadioButton errorHandlingSignal;
	private IBISJRadioButton errorHandlingDefault;
	
	/**
	 * Both combo boxes use the same classification list, whose first entry is the empty string.
	 */
	protected IBISJComboBox myGlobalPartnerCodeCb;
	protected IBISJComboBox partnerGlobalPartnerClassCodeCb;
	
	/**
	 * Offers the two schema kinds DTD and XSD; getPipSchemaType casts the selection back to
	 * String.
	 */
	protected IBISJComboBox pipSchemaType;

	/** Other global stuff */
	private String oldPipCode="";
	/**
	 * Absolute paths set only by ActionAdapter after a file is approved; the matching setXxxName
	 * methods change only the visible name, so after loading a saved name these stay "" until the
	 * user picks a file again.
	 */
	private String preambleDtdFullPath="";
	private String deliveryHeaderDtdFullPath="";
	private String serviceHeaderDtdFullPath="";
	private String pipSchemaFullPath="";
	private String receiptAckDtdFullPath="";
	private String exceptionDtdFullPath="";
	private String nofDtdFullPath="";

	/**
	 * Holds the repudiation buttons so they can be added as one row of the PIP settings panel.
	 */
	private JPanel repudiationAckPanel;
	
	/**
	 * With generalSettings true, builds the general group panels and adds some of them according
	 * to isOutputConnector; otherwise builds only the PIP settings panel for that direction.
	 */
	public RosettaNetConnectorTP(boolean generalSettings, boolean isOutputConnector) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(LEFT_ALIGNMENT);

		// All seven panels are created before any are added, so every field they assign is
		// non-null in general mode, even for panels that are not shown.
		if (generalSettings) {
			DialogGroupPanel workingDirGeneralPanel = createWorkingDirGeneralPanel();
			DialogGroupPanel dtdGeneralPanel = createDtdGeneralPanel();
			DialogGroupPanel identificationPanel = createIdentificationPanel();
			DialogGroupPanel deleteMessagePanel = createDeleteMessagesPanel();
			DialogGroupPanel retryDelayPanel = createRetryDelayPanel();
			DialogGroupPanel attachmentsPanel = createAttachmentsPanel();
			DialogGroupPanel errorHandling = createErrorHandlingPanel();
			
			// Applied only to the working-directory and DTD panels, before they are added.
			DialogPanel.normalizeDividerPosition(workingDirGeneralPanel, dtdGeneralPanel);
			add(workingDirGeneralPanel);
			add(dtdGeneralPanel);
			add(identificationPanel);
			add(deleteMessagePanel);
			// Input connector: attachments and error handling are shown. Output connector: the
			// retry delay panel is shown instead.
			if (!isOutputConnector) {
				add(attachmentsPanel);
				add(errorHandling);				
			} else {
				add(retryDelayPanel);				
			}
		} else {
			// In PIP mode none of the general fields are created, so general accessors such as
			// getWorkingDirectory must not be called on this instance.
			add(createPipPanel(isOutputConnector));
		}

		// Runs after all sections are added, because it aligns only the children present at the
		// time of the call.
		leftAlignComponents(this);
	}
	
	
	/**
	 * Resolves a localization key through BasePanel; every label, hint and title in this panel
	 * goes through it.
	 */
	private String getLangString(String key) {
		return BasePanel.getLangString(key);
	}
	
	/**
	 * Builds only the Nof contact panel when nof is true. When false, nothing is added and the
	 * default layout is kept, so every field stays null.
	 */
	public RosettaNetConnectorTP(boolean nof){
		if(nof==true){
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(createNofPanel());
		}
	}

	/**
	 * Working directory row: a free-text field with a hint plus a select button whose chooser
	 * fills the field with an absolute directory path.
	 */
	private DialogGroupPanel createWorkingDirGeneralPanel() {
		workingdirTF = IBISComponentFactory.createTextField().withName("WorkingDirectory");
		// Unlike the DTD fields, this one stays editable, so the path can be typed by hand or
		// chosen.
		workingdirTF.setHint(getLangString("HintWorkingDirectoryMissing"));
		chooseWorkingDirJB = createSmallButton(getLangString("rn.pipConfiguration.selectButton"), "ChooseWorkingDirectory");
		chooseWorkingDirJB.addActionListener(new ActionAdapter());
		// Field and button are placed side by side in one box-layout row that is added under the
		// title below.
		JPanel workingDirPathPanel = DialogPanel.createBoxLayoutPanel(workingdirTF, chooseWorkingDirJB);
		DialogGroupPanel workingDirPanel = new DialogGroupPanel(getLangString("rn.workingDir.title"));
		workingDirPanel.addAsRow("rn.workingDir.labelText", workingDirPathPanel);
		return workingDirPanel;
	}

	
	/**
	 * Six read-only name fields, each paired with a select button. Every button gets its own
	 * ActionAdapter, which fills the matching field and full-path string when a file is approved.
	 */
	private DialogGroupPanel createDtdGeneralPanel() {
		preambleTF = IBISComponentFactory.createTextField().withName("Preamble");
		// Read-only, so the shown name changes only through the chooser or setPreambleDtdName,
		// never by typing.
		preambleTF.setEditable(false);
		preambleDtdChooserJB = createSmallButton(getLangString("rn.pipConfiguration.selectButton"), "ChooseDTDPreamble");
		preambleDtdChooserJB.addActionListener(new ActionAdapter());
		JPanel preamPanel = DialogPanel.createBoxLayoutPanel(preambleTF, preambleDtdChooserJB);

		delHeaderTF = IBISComponentFactory.createTextField().withName("DeliveryHeader");
		delHeaderTF.setEditable(false);
		delHeaderDtdChooserJB = createSmallButton(getLangString("rn.pipConfiguration.selectButton"), "ChooseDeliveryDTDHeader");
		delHeaderDtdChooserJB.addActionListener(new ActionAdapter());
		JPanel delHeaderPanel = DialogPanel.createBoxLayoutPanel(delHeaderTF, delHeaderDtdChooserJB);

		servHeaderTF = IBISComponentFactory.createTextField().withName("ServiceHeader");
		servHeaderTF.setEditable(false);
		servHeaderDtdChooserJB = createSmallButton(getLangString("rn.pipConfiguration.selectButton"), "ChooseServiceDTDHeader");
		servHeaderDtdChooserJB.addActionListener(new ActionAdapter());
		JPanel servHeaderPanel = DialogPanel.createBoxLayoutPanel(servHeaderTF, servHeaderDtdChooserJB);

		receiptAckTF = IBISComponentFactory.createTextField().withName("ReceiptAcknowledge");
		receiptAckTF.setEditable(false);
		receiptAckDtdChooserJB = createSmallButton(getLangString("rn.pipConfiguration.selectButton"), "ChooseReceiptAcknowledgeDTD");
		receiptAckDtdChooserJB.addActionListener(new ActionAdapter());
		JPanel receiptAckPanel = DialogPanel.createBoxLayoutPanel(receiptAckTF, receiptAckDtdChooserJB);

		exceptionTF = IBISComponentFactory.createTextField().withName("Exception");
		exceptionTF.setEditable(false);
		exceptionDtdJB = createSmallButton(getLangString("rn.pipConfiguration.selectButton"), "ChooseExceptionDTD");
		exceptionDtdJB.addActionListener(new ActionAdapter());
		JPanel exceptionPanel = DialogPanel.createBoxLayoutPanel(exceptionTF, exceptionDtdJB);

		// Nof DTD row; it lives in this general panel and is separate from the Nof contact panel
		// built by createNofPanel.
		nofTf = IBISComponentFactory.createTextField().withName("Nof");
		nofTf.setEditable(false);
		nofDtdChooserJb = createSmallButton(getLangString("rn.pipConfiguration.selectButton"), "ChooseNofDTD");
		nofDtdChooserJb.addActionListener(new ActionAdapter());
		JPanel nofPanel = DialogPanel.createBoxLayoutPanel(nofTf, nofDtdChooserJb);

		// Rows are added in a fixed order that sets the top-to-bottom display order; the keys
		// passed to addAsRow are label keys, not literal text.
		DialogGroupPanel generalPanel = new DialogGroupPanel(getLangString("rn.pipConfiguration.borderTitlePIP"));
		generalPanel.addAsRow("rn.pipConfiguration.preamble.dtd", preamPanel);
		generalPanel.addAsRow("rn.pipConfiguration.deliveryHeader.dtd", delHeaderPanel);
		generalPanel.addAsRow("rn.pipConfiguration.serviceHeader.dtd", servHeaderPanel);
		generalPanel.addAsRow("rn.pipConfiguration.receiptAck.dtd", receiptAckPanel);
		generalPanel.addAsRow("rn.pipConfiguration.exception.dtd", exceptionPanel);
		generalPanel.addAsRow("rn.pipConfiguration.nof.dtd", nofPanel);
		return generalPanel;
	}

	/**
	 * Builds the PIP settings section. Code, version, schema and retry count are always present;
	 * role, service, activity, action and usage code appear only for an output connector; the
	 * repudiation choice appears only for an input connector.
	 */
	private JPanel createPipPanel(boolean isOutputConnector) {
		// The anonymous subclass caps the maximum size at the preferred size so box layouts keep
		// this 5-column field narrow. It also supplies the component name that factory-made fields
		// get from withName.
		pipCodeTF = new IBISJTextField(5) {
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			};

			@Override
			public String getComponentName() {
				return "PipCode";
			}
		};
		// The hint UI is installed after construction, replacing the field's default UI with one
		// that shows the missing-code hint.
		pipCodeTF.setUI(new HintTextFieldUI(getLangString("HintPIPCodeMissing"), true));

		pipVersionTF = new IBISJTextField(5) {
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			};

			@Override
			public String getComponentName() {
				return "PipVersion";
			}
		};
		pipVersionTF.setUI(new HintTextFieldUI(getLangString("HintPIPVersionMissing"), true));


		pipSchemaTF = IBISComponentFactory.createTextField().withName("PipSchema");
		pipSchemaTF.setEditable(false);

		pipDtdChooserJb = createSmallButton(getLangString("rn.pipConfiguration.selectButton"), "ChoosePipDTD");
		pipDtdChooserJb.addActionListener(new ActionAdapter());

		// Schema type combo with two entries; the first, "DTD", is the one shown until
		// setPipSchemaType picks another.
		pipSchemaType = IBISComponentFactory.createComboBox(new String[]{"DTD", "XSD"}).withName("PipSchemaType");
		
		// Name field, select button and type combo share one row, so the chosen file and its
		// declared type are edited together.
		JPanel pipDtdPanel = DialogPanel.createBoxLayoutPanel(pipSchemaTF, pipDtdChooserJb, pipSchemaType);
		
		JPanel usagePanel = null;
		// Output-only fields; on an input connector they stay null, so getFromRole, getAction,
		// getMessageUsageCodeTf and the like need an output-connector instance.
		if (isOutputConnector) {
		
			fromRoleTf = IBISComponentFactory.createTextField().withName("FromRole");
			toRoleTf = IBISComponentFactory.createTextField().withName("ToRole");
			
			fromServiceTf = IBISComponentFactory.createTextField().withName("FromService");
			toServiceTf = IBISComponentFactory.createTextField().withName("ToService");
			
			activityTf = IBISComponentFactory.createTextField().withName("Activity");
			actionTf = IBISComponentFactory.createTextField().withName("Action");
	
			usageTestRB = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.pip.usageCode.test")).withName("TestMode");
			usageProdRB = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.pip.usageCode.prod")).withName("ProductionMode");
			ButtonGroup usage = new ButtonGroup();
			usage.add(usageTestRB);
			usage.add(usageProdRB);
			usagePanel = new JPanel();
			usagePanel.setLayout(new BoxLayout(usagePanel, BoxLayout.X_AXIS));
			usagePanel.add(usageTestRB);
			usagePanel.add(usageProdRB);

		}
		
		// Input-only branch; on an output connector the repudiation buttons stay null and
		// getRepudiationAck must not be called.
		if (!isOutputConnector) {
			repudiationAckYesRB = createSmallRB(getLangString("rn.yes"), "RepudiationAcknowledgeYes");
			repudiationAckNoRB = createSmallRB(getLangString("rn.no"), "RepudiationAcknowledgeNo");
	
			ButtonGroup repudiationAckBG = new ButtonGroup();
			repudiationAckBG.add(repudiationAckYesRB);
			repudiationAckBG.add(repudiationAckNoRB);
	
			repudiationAckPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			repudiationAckPanel.add(repudiationAckYesRB);
			repudiationAckPanel.add(repudiationAckNoRB);
		}

		// Same size-capping subclass as the PIP code field, with 2 columns.
		retryCountTF = new IBISJTextField(2) {
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			};

			@Override
			public String getComponentName() {
				return "RetryCount";
			}
		};
		// The pattern matches any non-digit character and is passed with the localized
		// invalid-number message; the same call is reused for the delete-delay and retry-delay
		// fields.
		retryCountTF.setFilter("/[^0-9]/", getLangString("rn.validate.pipPanel.retrys.invalidNumber"), false );


		// Default selection must run after the branches above, and it tests the same flag, so the
		// button it selects has been created. Output selects Test; input selects No.
		if (isOutputConnector) {
			usageTestRB.setSelected(true);
		} else {
			repudiationAckNoRB.setSelected(true);
		}
		// Seeds the retry count with "3" after the filter is installed.
		retryCountTF.setText(RETRY_COUNT_DEFAULT);


		// The isOutputConnector test is repeated here so each row is added only when its component
		// was created above.
		DialogGroupPanel pipSettingsPanel = new DialogGroupPanel(getLangString("rn.pipConfiguration.pip.borderTitlePIPSettings"));
		pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.code", pipCodeTF);
		pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.version", pipVersionTF);
		pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.dtd", pipDtdPanel);
		// The output rows end with the usage-code panel; the input path adds only the repudiation
		// row, and both then get the retry row.
		if (isOutputConnector) {
			pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.roleNameSender", fromRoleTf);
			pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.roleNameRecipient", toRoleTf);
			pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.serviceNameSender", fromServiceTf);
			pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.serviceNameRecipient", toServiceTf);
			pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.activityName", activityTf);
			pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.actionName", actionTf);
			pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.usageCode", usagePanel);
		} else {
			pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.nonRepudiationAck", repudiationAckPanel);
		}
		pipSettingsPanel.addAsRow("rn.pipConfiguration.pip.retry", retryCountTF);

		return pipSettingsPanel;
	}

	/**
	 * Two label/field columns, DUNS and location IDs, side by side. The fields are assigned inside
	 * the add calls, so the field references exist only after those lines run.
	 */
	private DialogGroupPanel createIdentificationPanel() {
			JPanel dunsPanel = new JPanel(new PropertyLayout(H_GAP, V_GAP));
			dunsPanel.add(new JLabel(getLangString("rn.identification.senderDUNS")));
			// The field is assigned and added in one expression; the hint calls below rely on this
			// assignment having happened first.
			dunsPanel.add(sendDUNSTF = IBISComponentFactory.createTextField().withName("SendDUNS"));
			dunsPanel.add(new JLabel(getLangString("rn.identification.recipientDUNS")));
			dunsPanel.add(recipDunsTF = IBISComponentFactory.createTextField().withName("RecipientDUNS"));
	
			// Both DUNS fields show the same missing-number hint while empty; the location ID
			// fields get no hint.
			sendDUNSTF.setHint(getLangString("HintDUNSNumberMissing"));
			recipDunsTF.setHint(getLangString("HintDUNSNumberMissing"));
	
	
			JPanel locationIDPanel = new JPanel(new PropertyLayout(H_GAP, V_GAP));
			locationIDPanel.add(new JLabel(getLangString("rn.identification.locationID")));
			locationIDPanel.add(sendLocIDTF = IBISComponentFactory.createTextField().withName("SendLocationID"));
			locationIDPanel.add(new JLabel(getLangString("rn.identification.locationID")));
			locationIDPanel.add(recipLocIdTF = IBISComponentFactory.createTextField().withName("ReceipientLocationID"));
	
			DialogGroupPanel identificationPanel = new DialogGroupPanel(getLangString("rn.identification.borderTitle"));
			// Replaces the group panel's own layout with a horizontal box so the DUNS and location
			// columns line up in one row.
			identificationPanel.setLayout(new BoxLayout(identificationPanel, BoxLayout.X_AXIS));
			identificationPanel.setAlignmentX(LEFT_ALIGNMENT);
	
			identificationPanel.add(dunsPanel);
			// A fixed 15-pixel gap separates the two columns.
			identificationPanel.add(Box.createHorizontalStrut(15));
			identificationPanel.add(locationIDPanel);
	
			// Applied to this nested panel as well, since the call in the constructor reaches only
			// direct children of the top panel.
			leftAlignComponents(identificationPanel);
	
			return identificationPanel;	
	}

	/**
	 * Single-row panel holding a 4-column numeric field that starts at 14.
	 */
	private DialogGroupPanel createDeleteMessagesPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("rn.messages.borderTitle"));
		myDeleteMessageDelay = new IBISJTextField(4) {
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			};

			@Override
			public String getComponentName() {
				return "DeleteMessageDelay";
			}
		};
		// Reuses the retry-count invalid-number message for this field's non-digit filter.
		myDeleteMessageDelay.setFilter("/[^0-9]/", getLangString("rn.validate.pipPanel.retrys.invalidNumber"), false );
		// setDeleteMessageDays later replaces this text with the decimal form of an int, for
		// example 7 becomes "7".
		myDeleteMessageDelay.setText(String.valueOf(14));
		panel.addAsRow(new JLabel(getLangString("rn.messages.deleteMessageAfter")), myDeleteMessageDelay);
		
		return panel;
	}

	/**
	 * Single-row panel with a 4-column numeric field that starts at 30; it is added only for an
	 * output connector.
	 */
	private DialogGroupPanel createRetryDelayPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("rn.retryDelay.borderTitle"));
		myRetryDelay = new IBISJTextField(4) {
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			};

			@Override
			public String getComponentName() {
				return "RetryMessageDelay";
			}
		};
		// Reuses the retry-count invalid-number message for this field's non-digit filter.
		myRetryDelay.setFilter("/[^0-9]/", getLangString("rn.validate.pipPanel.retrys.invalidNumber"), false );
		// setRetryDelay replaces this text with the decimal form of an int, for example 45 becomes
		// "45".
		myRetryDelay.setText(String.valueOf(30));
		panel.addAsRow(new JLabel(getLangString("rn.retryDelay")), myRetryDelay);
		
		return panel;
	}

	/**
	 * One checkbox row, unchecked when built; isFileAttachments returns false until it is set.
	 */
	private DialogGroupPanel createAttachmentsPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("rn.attachments.borderTitle"));
		myFileAttachments = IBISComponentFactory.createCheckBox(getLangString("rn.attachments.fileAttachments")).withName("FileAttachments");
		panel.addAsRow(myFileAttachments);
		return panel;
	}
	
	/**
	 * Two mutually exclusive radio buttons in one row, with no initial selection.
	 */
	private DialogGroupPanel createErrorHandlingPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("rn.error.handling.title"));
		errorHandlingDefault = IBISComponentFactory.createRadioButton(getLangString("rn.error.handling.default")).withName("DefaultErrorHandling");
		errorHandlingSignal = IBISComponentFactory.createRadioButton(getLangString("rn.error.handling.signal")).withName("ErrorHandlingSignal"); 
		// The group makes selecting one button clear the other, so setErrorHandlingSignal only
		// needs to select one.
		ButtonGroup grp = new ButtonGroup();
		grp.add(errorHandlingDefault);
		grp.add(errorHandlingSignal);
		panel.addAsRow(DialogPanel.createBoxLayoutPanel(errorHandlingDefault,errorHandlingSignal));	
		return panel;
	}

	/**
	 * Builds the contact panels for the local side and the partner: name, e-mail, phone and fax
	 * fields, a classification combo and an industry radio pair each, stacked with a 15-pixel gap.
	 */
	private JPanel createNofPanel(){
			
			// Shared item list for both classification combos. Index 0 is the empty string, so a
			// combo left untouched reports "" from its getter.
			String [] globPartnerClassCode = {
                    "",
                    "Carrier",
                    "Distributor",
                    "End User",
                    "End User Goverment",
                    "Financier",
                    "Manufacturer",
                    "Retailer",
                    "Shopper",
                    "Freight Forwarder",
                    "Broker",
                    "Customs Broker",
                    "Warehouser",
                    "Distribution Center",
                    "Contract Manufacturer",
                    "Reseller",
                    "Original Equipment Manufacturer",
                    "Service Provider"};
			
			/*
			 * My Contact Information
			 */
			myNameTf = IBISComponentFactory.createTextField().withName("Name");
			// The local and partner fields have different component names, so each can be told
			// apart by name.
			myEmailTf = IBISComponentFactory.createTextField().withName("EMail");
			myPhoneTf = IBISComponentFactory.createTextField().withName("Phone");
			myFaxTf = IBISComponentFactory.createTextField().withName("Fax");

			// Both industry buttons get their labels from the same localization keys as the
			// partner pair; only the EC button carries a tooltip.
			myItIndustryRb = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.NoF.ItIndustry")).withName("ItIndustry");
			myEcIndustryRb = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.NoF.EcIndustry")).withName("EcIndustry");
			myEcIndustryRb.setToolTipText(getLangString("rn.pipConfiguration.NoF.EcIndustry.Tooltip"));
			// Each side has its own ButtonGroup, so the local and partner industry choices are
			// independent.
			ButtonGroup myIndustryBg = new ButtonGroup();
			myIndustryBg.add(myItIndustryRb);
			myIndustryBg.add(myEcIndustryRb);
			JPanel myIndustryPanel = new JPanel();
			myIndustryPanel.setLayout(new BoxLayout(myIndustryPanel, BoxLayout.X_AXIS));
			myIndustryPanel.add(myItIndustryRb);
			myIndustryPanel.add(Box.createHorizontalStrut(15));
			myIndustryPanel.add(myEcIndustryRb);			

			// Separate combo instances over the same array; selecting in one does not change the
			// other.
			myGlobalPartnerCodeCb = IBISComponentFactory.createComboBox(globPartnerClassCode).withName("GlobalPartnerCode");
			
			DialogGroupPanel myContactPanel = new DialogGroupPanel(getLangString("rn.pipConfiguration.NoF.MyContactInformation"));
			myContactPanel.addAsRow("rn.pipConfiguration.NoF.Name", myNameTf);
			myContactPanel.addAsRow("rn.pipConfiguration.NoF.Email", myEmailTf);
			myContactPanel.addAsRow("rn.pipConfiguration.NoF.Telefon", myPhoneTf);
			myContactPanel.addAsRow("rn.pipConfiguration.NoF.Fax", myFaxTf);
			// The classification label and combo are wrapped in one box-layout row rather than
			// passed as a keyed row.
			myContactPanel.addAsRow(DialogPanel.createBoxLayoutPanel(new JLabel(getLangString("rn.pipConfiguration.NoF.PartnerClassificationCode")), myGlobalPartnerCodeCb));
			myContactPanel.addAsRow(myIndustryPanel);
			
			/*
			 * Partner Contact Information
			 */		
			partnerNameTf = IBISComponentFactory.createTextField().withName("PartnerName");
			partnerEmailTf = IBISComponentFactory.createTextField().withName("PartnerEMail");
			partnerPhoneTf = IBISComponentFactory.createTextField().withName("PartnerPhone");
			partnerFaxTf = IBISComponentFactory.createTextField().withName("PartnerFax");

			partnerItIndustryRb = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.NoF.ItIndustry")).withName("ItIndustryPartner");
			partnerEcIndustryRb = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.NoF.EcIndustry")).withName("EcIndustryPartner");
			partnerEcIndustryRb.setToolTipText(getLangString("rn.pipConfiguration.NoF.EcIndustry.Tooltip"));
			ButtonGroup partnerIndustryBg = new ButtonGroup();
			partnerIndustryBg.add(partnerItIndustryRb);
			partnerIndustryBg.add(partnerEcIndustryRb);
			JPanel partnerIndustryPanel = new JPanel();
			partnerIndustryPanel.setLayout(new BoxLayout(partnerIndustryPanel, BoxLayout.X_AXIS));
			partnerIndustryPanel.add(partnerItIndustryRb);
			partnerIndustryPanel.add(Box.createHorizontalStrut(15));
			partnerIndustryPanel.add(partnerEcIndustryRb);
			
			// Partner combo built from the same list as the local one.
			partnerGlobalPartnerClassCodeCb = IBISComponentFactory.createComboBox(globPartnerClassCode).withName("GlobalPartnerClassCode");
			
			DialogGroupPanel partnerContactPanel = new DialogGroupPanel(getLangString("rn.pipConfiguration.NoF.PartnerContactInformation"));
			partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.Name", partnerNameTf);
			partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.Email", partnerEmailTf);
			partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.Telefon", partnerPhoneTf);
			partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.Fax", partnerFaxTf);
			partnerContactPanel.addAsRow(DialogPanel.createBoxLayoutPanel(new JLabel(getLangString("rn.pipConfiguration.NoF.PartnerClassificationCode")), partnerGlobalPartnerClassCodeCb));
			partnerContactPanel.addAsRow(partnerIndustryPanel);
			
			//IT Industry is selected by default
			myItIndustryRb.setSelected(true);
			// Both IT buttons are selected only after every group is built; through the groups
			// this leaves both EC buttons clear.
			partnerItIndustryRb.setSelected(true);
			
			// Vertical stack: local contact section, a 15-pixel strut, then the partner section.
			JPanel nofPanel = new JPanel();
			nofPanel.setLayout(new BoxLayout(nofPanel, BoxLayout.Y_AXIS));
			nofPanel.setAlignmentX(LEFT_ALIGNMENT);
			nofPanel.add(myContactPanel);
			nofPanel.add(Box.createVerticalStrut(15));
			nofPanel.add(partnerContactPanel);
			
			return nofPanel;
		}

	/**
	 * Creates a named factory button with narrow side margins, so the select buttons take little
	 * width next to their path fields.
	 */
	private static IBISJButton createSmallButton(String text, String buttonName) {
		IBISJButton b = IBISComponentFactory.createButton(text).withName(buttonName); 
		b.setMargin(SMALL_INSETS);
		return b;
	}

	/**
	 * Same as createSmallButton but for radio buttons, using SMALL_RB_INSETS.
	 */
	private static IBISJRadioButton createSmallRB(String text, String buttonName) {
		IBISJRadioButton rb = IBISComponentFactory.createRadioButton(text).withName(buttonName);
		rb.setMargin(SMALL_RB_INSETS);
		return rb;
	}

	/**
	 * Sets left X alignment on each direct child that is a JComponent. Nested children are not
	 * visited, so nested panels need their own call, as in createIdentificationPanel.
	 */
	public static void leftAlignComponents(JPanel panel) {
		Component[] panelComponents = panel.getComponents();
		for (int i = 0; i < panelComponents.length; i++) {
			// Non-JComponent children are skipped because setAlignmentX is defined on JComponent.
			if (panelComponents[i] instanceof JComponent) {
				((JComponent) panelComponents[i]).setAlignmentX(LEFT_ALIGNMENT);
			}
		}
	}

	/**
	 * One listener class shared by every select button. It opens a fresh chooser on each click and
	 * routes the result by comparing the event source with the button fields.
	 */
	private class ActionAdapter extends AbstractAction {

		/**
		 * A cancelled or closed dialog leaves every field and path unchanged, because results are
		 * written only on APPROVE_OPTION.
		 */
		public void actionPerformed(ActionEvent e) {

			IBISFileChooser fileChooser = new IBISFileChooser();

			// Single selection ensures getSelectedFile returns the one chosen file used below.
			fileChooser.setMultiSelectionEnabled(false);
			// The working directory button gets a directories-only chooser with a directory
			// filter; all other buttons get a files-only chooser titled for DTD selection,
			// including the PIP schema button even when XSD is chosen.
			if (e.getSource().equals(chooseWorkingDirJB)) {
				fileChooser.setDialogTitle(getLangString("rn.workingDir.fileChooserTitle"));
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setFileFilter(new IBISDirectoryFilter("Directories"));
			} else {
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setDialogTitle(getLangString("rn.dtdChooserTitle"));
			}

			// Dialogs use this panel as parent through the outer-instance reference. The working
			// directory branch stores the absolute path directly in its editable field.
			if (e.getSource().equals(chooseWorkingDirJB)) {
				int choice = fileChooser.showOpenDialog(RosettaNetConnectorTP.this);
				// Only an approved choice writes back, for example C:\rn\work becomes the field
				// text.
				if (choice == JFileChooser.APPROVE_OPTION) {
					workingdirTF.setText(fileChooser.getSelectedFile().getAbsolutePath());
				}
			}
			else if (e.getSource().equals(preambleDtdChooserJB)) {
				// File branches keep two values: the absolute path in the private string for the
				// path getter, and only the file name in the read-only field, for example
				// /x/preamble.dtd versus preamble.dtd.
				int choice = fileChooser.showOpenDialog(RosettaNetConnectorTP.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					// The full path is stored before the name is shown; both come from the same
					// selected File.
					preambleDtdFullPath = fileChooser.getSelectedFile().getAbsolutePath();	
					preambleTF.setText(fileChooser.getSelectedFile().getName());					
				}
			} else if (e.getSource().equals(delHeaderDtdChooserJB)){
				int choice = fileChooser.showOpenDialog(RosettaNetConnectorTP.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					deliveryHeaderDtdFullPath = fileChooser.getSelectedFile().getAbsolutePath();
					delHeaderTF.setText(fileChooser.getSelectedFile().getName());

				}
			} else if (e.getSource().equals(servHeaderDtdChooserJB)){
				int choice = fileChooser.showOpenDialog(RosettaNetConnectorTP.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					serviceHeaderDtdFullPath = fileChooser.getSelectedFile().getAbsolutePath();
					servHeaderTF.setText(fileChooser.getSelectedFile().getName());
				}
			} else if (e.getSource().equals(receiptAckDtdChooserJB)) {
				int choice = fileChooser.showOpenDialog(RosettaNetConnectorTP.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					receiptAckDtdFullPath = fileChooser.getSelectedFile().getAbsolutePath();
					receiptAckTF.setText(fileChooser.getSelectedFile().getName());
				}
			} else if (e.getSource().equals(exceptionDtdJB)) {
				int choice = fileChooser.showOpenDialog(RosettaNetConnectorTP.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					exceptionDtdFullPath = fileChooser.getSelectedFile().getAbsolutePath();
					exceptionTF.setText(fileChooser.getSelectedFile().getName());
				}
			} else if (e.getSource().equals(nofDtdChooserJb)) {
				int choice = fileChooser.showOpenDialog(RosettaNetConnectorTP.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					nofDtdFullPath = fileChooser.getSelectedFile().getAbsolutePath();
					nofTf.setText(fileChooser.getSelectedFile().getName());
				}
			}else if (e.getSource().equals(pipDtdChooserJb)) {
				int choice = fileChooser.showOpenDialog(RosettaNetConnectorTP.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					pipSchemaFullPath = fileChooser.getSelectedFile().getAbsolutePath();
					pipSchemaTF.setText(fileChooser.getSelectedFile().getName());
				}
			}
		}
	}

	/**
	 * Returns the shown file name, not the path; use getPreambleDtdFullPath for the path.
	 */
	public String getPreambleDtdName() {
		return preambleTF.getText();
	}

	/**
	 * Changes only the shown name; the stored full path keeps its previous value, "" if nothing
	 * was chosen in this session.
	 */
	public void setPreambleDtdName(String dtdName) {
		preambleTF.setText(dtdName);
	}

	/**
	 * "" until a file is approved in the chooser; setPreambleDtdName does not touch it.
	 */
	public String getPreambleDtdFullPath() {
		return preambleDtdFullPath;
	}

	public String getDeliveryHeaderDtdName() {
		return delHeaderTF.getText();
	}

	public void setDeliveryHeaderDtdName(String dtdName) {
		delHeaderTF.setText(dtdName);
	}

	public String getDeliveryHeaderDtdFullPath() {
		return deliveryHeaderDtdFullPath;
	}

	public String getServiceHeaderDtdName() {
		return servHeaderTF.getText();
	}

	public void setServiceHeaderDtdName(String dtdName) {
		servHeaderTF.setText(dtdName);
	}

	public String getServiceHeaderDtdFullPath() {
		return serviceHeaderDtdFullPath;
	}

	public String getReceiptAckDtdName() {
		return receiptAckTF.getText();
	}

	public void setRecAckDtdName(String dtdName) {
		receiptAckTF.setText(dtdName);
	}

	public String getRecAckDtdFullPath() {
		return receiptAckDtdFullPath;
	}

	public String getExceptionDtdName() {
		return exceptionTF.getText();
	}

	public void setExceptionDtdName(String dtdName) {
		exceptionTF.setText(dtdName);
	}

	public String getExceptionDtdFullPath() {
		return exceptionDtdFullPath;
	}
	
	public String getNofDtdName() {
		return nofTf.getText();
	}
	
	public void setNofDtdName(String dtdName) {
		nofTf.setText(dtdName);
	}

	public String getNofDtdFullPath() {
		return nofDtdFullPath;
	}
	
	public String getPipSchemaName() {
		return pipSchemaTF.getText();
	}
	
	/**
	 * Returns "DTD" or "XSD"; the cast relies on the combo holding only those two strings.
	 */
	public String getPipSchemaType() {
		return (String)pipSchemaType.getSelectedItem();
	}

	/**
	 * The value should be one of "DTD" or "XSD" to match an entry in the combo.
	 */
	public void setPipSchemaType(String type) {
		pipSchemaType.setSelectedItem(type);
	}


	public void setPipSchemaName(String dtdName) {
		pipSchemaTF.setText(dtdName);
	}

	public String getPipSchemaFullPath() {
		return pipSchemaFullPath;
	}

	public String getPipCode() {
		return pipCodeTF.getText();
	}

	/**
	 * Also records the value as the baseline for pipCodeChanged and getOldPipCode, so calling it
	 * again resets what counts as changed.
	 */
	public void setPipCode(String pipCode) {
		pipCodeTF.setText(pipCode);
		oldPipCode=pipCode;
	}

	public String getPipVersion() {
		return pipVersionTF.getText();
	}

	public void setPipVersion(String pipVersion) {
		pipVersionTF.setText(pipVersion);
	}

	public String getSenderDUNS() {
		return sendDUNSTF.getText();
	}

	public void setSenderDUNS(String senderDUNS) {
		sendDUNSTF.setText(senderDUNS);
	}

	public String getRecipientDUNS() {
		return recipDunsTF.getText();
	}

	public void setRecipientDUNS(String recipientDUNS) {
		recipDunsTF.setText(recipientDUNS);
	}

	public String getSenderLocationID() {
		return sendLocIDTF.getText();
	}

	public void setSenderLocationID(String sendLocID) {
		sendLocIDTF.setText(sendLocID);
	}

	public String getRecipientLocationID() {
		return recipLocIdTF.getText();
	}

	public void setRecipientLocationID(String recipientLocID) {
		recipLocIdTF.setText(recipientLocID);
	}

	/**
	 * True only when a baseline was set to a non-empty value and the field text now differs.
	 * Example: setPipCode("3A4") then typing "3A5" gives true, while a code never set through
	 * setPipCode keeps the baseline "" and always gives false.
	 */
	public boolean pipCodeChanged() {
		return (!pipCodeTF.getText().equals(oldPipCode) && !("".equalsIgnoreCase(oldPipCode)));
	}

	public String getOldPipCode() {
		return oldPipCode;
	}

	/**
	 * True only when Yes is selected; No, which is the default, gives false. Requires an
	 * input-connector PIP panel.
	 */
	public boolean getRepudiationAck() {
		return repudiationAckYesRB.isSelected();
	}

	/**
	 * Selecting one button clears the other through their ButtonGroup, so one call fully sets the
	 * choice.
	 */
	public void setRepudiationAck(boolean required) {
		if (required)
			repudiationAckYesRB.setSelected(true);
		else 
			repudiationAckNoRB.setSelected(true);
	}

	public String getRetryCount() {
		return retryCountTF.getText();
	}

	public void setRetryCount(String count) {
		retryCountTF.setText(count);
	}
	
	/**
	 * Writes the decimal text of days, replacing the starting value of 14.
	 */
	public void setDeleteMessageDays(int days) {
		myDeleteMessageDelay.setText(String.valueOf(days));
	}
	
	/**
	 * Returns raw field text, not a parsed number.
	 */
	public String getDeleteMessageDays() {
		return myDeleteMessageDelay.getText();
	}

	/**
	 * Returns raw field text, "30" unless changed.
	 */
	public String getRetryDelay() {
		return myRetryDelay.getText();
	}

	public void setRetryDelay(int delay) {
		myRetryDelay.setText(String.valueOf(delay));
	}

	public void setFileAttachments(boolean fileAttachments) {
		myFileAttachments.setSelected(fileAttachments);
	}
	
	public boolean isFileAttachments() {
		return myFileAttachments.isSelected();
	}
	
	/**
	 * true selects the signal button, false selects the default button; the group clears the other
	 * one.
	 */
	public void setErrorHandlingSignal(boolean signal) {
		if (signal) {
			errorHandlingSignal.setSelected(true);
		}else{
			errorHandlingDefault.setSelected(true);
		}
	}
	
	/**
	 * False while neither button is selected, as well as when the default is chosen.
	 */
	public boolean isErrorHandlingSignal(){
		return errorHandlingSignal.isSelected();
	}

	public String getWorkingDirectory() {
		return workingdirTF.getText();
	}

	public void setWorkingDirectory(String workingDir) {
		this.workingdirTF.setText(workingDir);
	}

	public String getAction() {
		return actionTf.getText();
	}

	public void setAction(String text) {
		actionTf.setText(text);
	}

	public String getActivity() {
		return activityTf.getText();
	}

	public void setActivity(String text) {
		activityTf.setText(text);
	}

	public String getFromRole() {
		return fromRoleTf.getText();
	}

	public void setFromRole(String fromRole) {
		fromRoleTf.setText(fromRole);
	}

	public String getToRole() {
		return toRoleTf.getText();
	}

	public void setToRole(String toRole) {
		toRoleTf.setText(toRole);
	}

	/**
	 * Returns the message usage code.
	 * @return "Production" if the production mode is selected, otherwise "Test"
	 */
	public String getMessageUsageCodeTf() {
		// Reads only the production button, so Test is returned whenever production is not
		// selected.
		if (usageProdRB.isSelected()) {
			return "Production";
		} else {
			return "Test";				
		}
	}
	
	/**
	 * Matches "Production" ignoring case; any other value selects Test, and a null argument throws
	 * NullPointerException from equalsIgnoreCase.
	 */
	public void setMessageUsageCode(String messageUsageMode) {
		// Example: "PRODUCTION" selects production, while "prod" falls through to Test.
		if (messageUsageMode.equalsIgnoreCase("Production")) {
			usageProdRB.setSelected(true);
		} else //"Test" is default
			usageTestRB.setSelected(true);

	}

	
	/**
	 * The IT and EC getters for this side are complementary once a button is selected, and IT is
	 * selected at build time.
	 */
	public boolean getNofMyItIndustry() {
		return myItIndustryRb.isSelected();
	}

	public boolean getNofMyEcIndustry() {
		return myEcIndustryRb.isSelected();
	}
	
	/**
	 * true selects IT; false selects EC rather than clearing both.
	 */
	public void setNofMyItIndustry(boolean select) {
		if (select) {
			myItIndustryRb.setSelected(true);
		} else {
			myEcIndustryRb.setSelected(true);				
		}
	}
	
	public String getNofMyName() {
		return myNameTf.getText();
	}

	public void setNofMyName(String myName) {
		this.myNameTf.setText(myName);
	}
	
	public String getNofMyEmail() {
		return myEmailTf.getText();
	}

	public void setNofMyEmail(String myEmail) {
		this.myEmailTf.setText(myEmail);
	}
	
	public String getNofMyPhone() {
		return myPhoneTf.getText();
	}

	public void setNofMyPhone(String myPhone) {
		this.myPhoneTf.setText(myPhone);
	}
	
	public String getNofMyFax() {
		return myFaxTf.getText();
	}

	public void setNofMyFax(String myFax) {
		this.myFaxTf.setText(myFax);
	}

	/**
	 * Returns the selected entry's text; with the initial first entry this is "".
	 */
	public String getNofMyClassificationCode() {
		return myGlobalPartnerCodeCb.getSelectedItem().toString();
	}
	
	/**
	 * For a value that is not in the list, a non-editable Swing combo box keeps its current
	 * selection.
	 */
	public void setNofMyClassificationCode(String classificationCode) {
		myGlobalPartnerCodeCb.setSelectedItem(classificationCode);
	}

	public boolean getNofPartnerItIndustry() {
		return partnerItIndustryRb.isSelected();
	}

	public boolean getNofPartnerEcIndustry() {
		return partnerEcIndustryRb.isSelected();
	}
	
	public void setNofPartnerItIndustry(boolean select) {
		if (select) {
			partnerItIndustryRb.setSelected(true);
		} else {
			partnerEcIndustryRb.setSelected(true);				
		}
	}
	
	public String getNofPartnerName() {
		return partnerNameTf.getText();
	}

	public void setNofPartnerName(String partnerName) {
		this.partnerNameTf.setText(partnerName);
	}
	
	public String getNofPartnerEmail() {
		return partnerEmailTf.getText();
	}

	public void setNofPartnerEmail(String partnerEmail) {
		this.partnerEmailTf.setText(partnerEmail);
	}
	
	public String getNofPartnerPhone() {
		return partnerPhoneTf.getText();
	}

	public void setNofPartnerPhone(String partnerPhone) {
		this.partnerPhoneTf.setText(partnerPhone);
	}
	
	public String getNofPartnerFax() {
		return partnerFaxTf.getText();
	}

	public void setNofPartnerFax(String partnerFax) {
		this.partnerFaxTf.setText(partnerFax);
	}

	/**
	 * Partner counterpart of getNofMyClassificationCode, reading its own combo.
	 */
	public String getNofPartnerClassificationCode() {
		return partnerGlobalPartnerClassCodeCb.getSelectedItem().toString();
	}
	
	public void setNofPartnerClassificationCode(String classificationCode) {
		partnerGlobalPartnerClassCodeCb.setSelectedItem(classificationCode);
	}
	
	public String getFromServiceName() {
		return fromServiceTf.getText();
	}

	public void setFromServiceName(String fromServiceName) {
		this.fromServiceTf.setText(fromServiceName);
	}

	public String getToServiceName() {
		return toServiceTf.getText();
	}

	public void setToServiceName(String toServiceName) {
		this.toServiceTf.setText(toServiceName);
	}


	/**
	 * Fixed name for this panel, in the same way its fields get names through withName or their
	 * own overrides.
	 */
	@Override
	public String getComponentName() {
		return "RosettaNetConnectorPipSettings";
	}
}
