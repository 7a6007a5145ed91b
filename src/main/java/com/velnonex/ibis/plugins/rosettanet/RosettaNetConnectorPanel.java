/*
 * Edits the settings of a RosettaNet connector module in a wizard and keeps them as flat
 * properties in the module's ModulePropertyHandler. initializePanel builds a tabbed pane with a
 * general tab, a NoF tab for output connectors only, and PIP tabs that the user adds or removes.
 * setFields then restores the values from the model once: propertyParser groups every
 * "<key>.<pipCode>" property into one map per PIP. validatePanel walks the tabs in order and stops
 * at the first missing field. savePanel writes the fields back, stores DTD files as base64 copies,
 * and chains the next wizard panels. initializePanel must run first, because every later step uses
 * the tab pane and the pane references it creates.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.NoHorizontalScrollingPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * wizard panel for the RosettaNet client
 * the general settings, the NoF settings (output connector only) and
 * every PIP are tabs in the <code>tabbedpane</code>
 * @see com.velnonex.ibis.plugins.rosettanet.RosettaNetConnectorTP
 */
public class
        RosettaNetConnectorPanel extends ModuleEditorWizardBasePanel implements ItemListener,
        ActionListener, I_RosettaNetPropertyNames {

    /**
     * Debug tracer; validatePanel and setFields use it to log which tab or PIP is being handled.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetConnectorPanel.class);

    /**
     * defines the name of the module
     */
    public static final String ROSETTANET_CLIENT_PLUGIN_NAME = "RosettaNetConnectorPanel";

    /**
     * Passed as the first constructor argument of RosettaNetConnectorTP: true builds the
     * general-settings layout, false (PIP_SETTINGS) builds a PIP layout.
     */
    private static final boolean GENERAL_SETTINGS = true;
    private static final boolean PIP_SETTINGS = false;

    /**
     * Selects the single-argument RosettaNetConnectorTP constructor, which builds the NoF tab for
     * output connectors.
     */
    private static final boolean NOF_OUTPUT_PANEL = true;

    /**
     * Fixed tab indices: the general tab is always at 0, and for output connectors the NoF tab is
     * at 1, so the PIP tabs start at 1 or 2 depending on direction.
     */
    private static final int GENERAL_PANE = 0;
    private static final int NOF_PANE = 1;
    /**
     * Same handler as getModel(), cached in initializePanel; every later read and write goes
     * through it, so it must not be used before initializePanel runs.
     */
    private ModulePropertyHandler myModel;

    /**
     * Add and remove PIP tabs; actionPerformed tells them apart by comparing the event source
     * against these references.
     */
    private IBISJButton newPIP;
    private IBISJButton deletePIP;
    private IBISJTabbedPane tabbedPane;
    /**
     * Direct references to the fixed tabs, so their fields can be read without searching the tab
     * pane; nofPanelRef stays null for input connectors.
     */
    private RosettaNetConnectorTP generalPaneRef;
    private RosettaNetConnectorTP nofPanelRef;

    /**
     * Guard for setFields: PIP tabs are appended while restoring, so a second run would add every
     * stored PIP tab again.
     */
    private boolean fieldsAllreadySet;

    /**
     * Suffix for the property that holds a DTD's base64 content next to the property that holds
     * its file name, e.g. "Preamble_DTD" and "Preamble_DTD_BASE64".
     */
    private static final String DTD_SAVE_EXT = "_BASE64";

    public RosettaNetConnectorPanel() {
        super();
        // The title is set here, while the description is set later in initializePanel, because
        // the description depends on the model's connector direction.
        setTitle(getLangString("rn.title"));
    }

    /**
     * Builds the component tree: a button row above the tab pane, with only the fixed tabs
     * present. Stored PIP tabs are added later by setFields, and new ones by the "new" button.
     */
    public void initializePanel() {
        if (getModel().isOutputConnector()) {
          setDescription(getLangString("rn.head.text.output"));
        } else {
          setDescription(getLangString("rn.head.text"));
        }
        // Cached after the description is chosen; from here on the method reads the direction
        // through this field.
        myModel = getModel();
        newPIP = IBISComponentFactory.createButton(getLangString("rn.newButton")).withName("NewPip");
        newPIP.addActionListener(this);
        deletePIP = IBISComponentFactory.createButton(getLangString("rn.deleteButton")).withName("DeletePip");
        deletePIP.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(newPIP);
        buttonPanel.add(deletePIP);
        tabbedPane = IBISComponentFactory.createTabbedPane().withName("RosettaNetConnectorSettings");
        // The second argument tells the general tab whether it serves an output connector, so the
        // tab can show the fields for that direction.
        generalPaneRef = new RosettaNetConnectorTP(GENERAL_SETTINGS, myModel.isOutputConnector());
        tabbedPane.add(getLangString("rn.pipConfiguration.defaultTabbedPane"), decorate(generalPaneRef));
        // The NoF tab must be added right after the general tab so that it sits at index NOF_PANE,
        // which validatePanel, savePanel and the delete button rely on.
        if (myModel.isOutputConnector()) {
            nofPanelRef = new RosettaNetConnectorTP(NOF_OUTPUT_PANEL);
            tabbedPane.add(getLangString("rn.pipConfiguration.NoF.Pane"), decorate(nofPanelRef));
        }
        JPanel pipPanel = new DialogGroupPanel(getLangString("rn.pips"), new BorderLayout());
        pipPanel.add(buttonPanel, BorderLayout.NORTH);
        pipPanel.add(tabbedPane, BorderLayout.CENTER);
        addCentered(pipPanel);
    }

    /**
     * Returns an error object holding at most one entry, the first empty required field found; if
     * every check passes, the object has no entries. Each tab is selected before its fields are
     * checked, so the offending field is on the visible tab when the error is shown.
     */
    public WizardErrors validatePanel() {
        Tracer.debug("validatePanel()");

        // validate the main tab panel
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        // Bring the general tab to the front so a field error there points at a visible component.
        tabbedPane.setSelectedIndex(GENERAL_PANE);
        // first the general part of this window
        Tracer.debug("Validating general settings part of the TabbedPane");
        // equalsIgnoreCase against "" only matches an empty string; a null getter result is not
        // counted as missing here.
        if ("".equalsIgnoreCase(generalPaneRef.getWorkingDirectory())) {
            errors.addError(getLangString("rn.validate.general.workDir"), generalPaneRef.chooseWorkingDirJB);
            return errors;
        }
        if ("".equalsIgnoreCase(generalPaneRef.getPreambleDtdName())) {
            errors.addError(getLangString("rn.validate.general.preambleDtd"), generalPaneRef.preambleDtdChooserJB);
            return errors;
        }
        if ("".equalsIgnoreCase(generalPaneRef.getDeliveryHeaderDtdName())) {
            errors.addError(getLangString("rn.validate.general.deliveryDtd"), generalPaneRef.delHeaderDtdChooserJB);
            return errors;
        }
        if ("".equalsIgnoreCase(generalPaneRef.getServiceHeaderDtdName())) {
            errors.addError(getLangString("rn.validate.general.serviceDtd"), generalPaneRef.servHeaderDtdChooserJB);
            return errors;
        }
        if ("".equalsIgnoreCase(generalPaneRef.getReceiptAckDtdName())) {
            errors.addError(getLangString("rn.validate.general.ackDtd"), generalPaneRef.receiptAckDtdChooserJB);
            return errors;
        }
        if ("".equalsIgnoreCase(generalPaneRef.getExceptionDtdName())) {
            errors.addError(getLangString("rn.validate.general.exceptionDtd"), generalPaneRef.exceptionDtdJB);
            return errors;
        }
        if ("".equalsIgnoreCase(generalPaneRef.getNofDtdName())) {
            errors.addError(getLangString("rn.validate.general.nofDtd"), generalPaneRef.nofDtdChooserJb);
            return errors;
        }
        if ("".equalsIgnoreCase(generalPaneRef.getSenderDUNS())) {
            errors.addError(getLangString("rn.validate.general.myDuns"), generalPaneRef.sendDUNSTF);
            return errors;
        }
        if ("".equalsIgnoreCase(generalPaneRef.getRecipientDUNS())) {
            errors.addError(getLangString("rn.validate.general.partnerDuns"), generalPaneRef.recipDunsTF);
            return errors;
        }
        // The days before archived messages are deleted are only required for input connectors;
        // for output connectors an empty value passes.
        if (myModel.isInputConnector()) {
            if ("".equals(generalPaneRef.getDeleteMessageDays())) {
                errors.addError(getLangString("rn.validate.general.messageDeleteDays"), generalPaneRef.recipDunsTF);
                return errors;
            }
        }

        // now the NoF part of the panel
        if (myModel.isOutputConnector()) {
            Tracer.debug("Validating NoF part of the TabbedPane");
            // Switch to the NoF tab before checking its fields, so the reported component is
            // visible.
            tabbedPane.setSelectedIndex(NOF_PANE);
            if ("".equalsIgnoreCase(nofPanelRef.getNofMyName())) {
                errors.addError(getLangString("rn.validate.nof.myInformation"), nofPanelRef.myNameTf);
                return errors;
            }
            if ("".equalsIgnoreCase(nofPanelRef.getNofMyEmail())) {
                errors.addError(getLangString("rn.validate.nof.myInformation"), nofPanelRef.myEmailTf);
                return errors;
            }
            if ("".equalsIgnoreCase(nofPanelRef.getNofMyPhone())) {
                errors.addError(getLangString("rn.validate.nof.myInformation"), nofPanelRef.myPhoneTf);
                return errors;
            }
            // The classification codes are checked for null explicitly, unlike the text fields
            // above, because a null value would otherwise pass the empty-string test.
            if (nofPanelRef.getNofMyClassificationCode() == null
                || "".equalsIgnoreCase(nofPanelRef.getNofMyClassificationCode())) {
                errors.addError(getLangString("rn.validate.nof.myInformation"), nofPanelRef.myGlobalPartnerCodeCb);
                return errors;
            }
            if (nofPanelRef.getNofPartnerClassificationCode() == null
                || "".equalsIgnoreCase(nofPanelRef.getNofPartnerClassificationCode())) {
                errors.addError(getLangString("rn.validate.nof.PartnerInformation"), nofPanelRef.partnerGlobalPartnerClassCodeCb);
                return errors;
            }
        }

        // Now the different PIP tabs
        int tabbedPaneCount = tabbedPane.getComponentCount();
        int pipPaneStart;
        if (myModel.isOutputConnector()) {
            pipPaneStart = NOF_PANE + 1;
        } else {
            pipPaneStart = GENERAL_PANE + 1;
        }

        RosettaNetConnectorTP pipPanel = null;
        for (int i = pipPaneStart; i < tabbedPaneCount; i++) {
            tabbedPane.setSelectedIndex(i);
            // Each tab component is the scroll pane built by decorate, so the PIP pane is dug out
            // of that wrapper rather than cast directly.
            pipPanel = ComponentUtils.getComponent((JComponent)tabbedPane.getComponentAt(i), RosettaNetConnectorTP.class);
            // first validate general PIP properties
            if ("".equalsIgnoreCase(pipPanel.pipCodeTF.getText())) {
                errors.addError(getLangString("rn.validate.pipPanel.pipCode"), pipPanel.pipCodeTF);
                return errors;
            }
            if ("".equalsIgnoreCase(pipPanel.pipVersionTF.getText())) {
                errors.addError(getLangString("rn.validate.pipPanel.pipVersion"), pipPanel.pipVersionTF);
                return errors;
            }
            if ("".equalsIgnoreCase(pipPanel.getPipSchemaName())) {
                errors.addError(getLangString("rn.validate.pipPanel.pipDtd"), pipPanel.pipDtdChooserJb);
                return errors;
            }
            if ("".equalsIgnoreCase(pipPanel.retryCountTF.getText())) {
                errors.addError(getLangString("rn.validate.pipPanel.retrys"), pipPanel.retryCountTF);
                return errors;
            }

            //now validate outgoing pip specific settings (out connector)
            if (myModel.isOutputConnector()) {
                if ("".equalsIgnoreCase(pipPanel.fromRoleTf.getText())) {
                    errors.addError(getLangString("rn.validate.pipPanel.roleNameSender"), pipPanel.fromRoleTf);
                    return errors;
                }
                if ("".equalsIgnoreCase(pipPanel.toRoleTf.getText())) {
                    errors.addError(getLangString("rn.validate.pipPanel.roleNameRecipient"), pipPanel.toRoleTf);
                    return errors;
                }
                if ("".equalsIgnoreCase(pipPanel.toServiceTf.getText())) {
                    errors.addError(getLangString("rn.validate.pipPanel.roleNameRecipient"), pipPanel.toServiceTf);
                    return errors;
                }
                if ("".equalsIgnoreCase(pipPanel.fromServiceTf.getText())) {
                    errors.addError(getLangString("rn.validate.pipPanel.roleNameRecipient"), pipPanel.fromServiceTf);
                    return errors;
                }
                if ("".equalsIgnoreCase(pipPanel.activityTf.getText())) {
                    errors.addError(getLangString("rn.validate.pipPanel.businessActivity"), pipPanel.activityTf);
                    return errors;
                }
                if ("".equalsIgnoreCase(pipPanel.actionTf.getText())) {
                    errors.addError(getLangString("rn.validate.pipPanel.businessAction"), pipPanel.actionTf);
                    return errors;
                }
            }
        }
        return errors;
    }


    /**
     * reads in all dtd´s from the package and saves them in the properties
     */
    public void prepareElementsForModeNew() {
        // All defaults share one try block, so a resource that cannot be read or encoded shows an
        // error dialog and leaves the properties after it unset.
        try {
            // Each DTD gets two properties: the file name, and the file's content from the class's
            // own package resources, base64-encoded and held as a US-ASCII string under the name
            // plus DTD_SAVE_EXT.
            getModel().setProperty("Preamble_DTD", "Preamble_MS_V02_00.dtd");
            getModel().setProperty("Preamble_DTD" + DTD_SAVE_EXT, new String(Encoder.encode(RosettaNetConnectorPanel.class.getResourceAsStream("Preamble_MS_V02_00.dtd")), "US-ASCII"));
            getModel().setProperty("DeliveryHeader_DTD", "DeliveryHeader_MS_V02_00.dtd");
            getModel().setProperty("DeliveryHeader_DTD" + DTD_SAVE_EXT, new String(Encoder.encode(RosettaNetConnectorPanel.class.getResourceAsStream("DeliveryHeader_MS_V02_00.dtd")), "US-ASCII"));
            getModel().setProperty("ServiceHeader_DTD", "ServiceHeader_MS_V02_00.dtd");
            getModel().setProperty("ServiceHeader_DTD" + DTD_SAVE_EXT, new String(Encoder.encode(RosettaNetConnectorPanel.class.getResourceAsStream("ServiceHeader_MS_V02_00.dtd")), "US-ASCII"));
            getModel().setProperty("ReceiptAck_DTD", "AcknowledgmentOfReceipt_MS_V02_00.dtd");
            getModel().setProperty("ReceiptAck_DTD" + DTD_SAVE_EXT, new String(Encoder.encode(RosettaNetConnectorPanel.class.getResourceAsStream("AcknowledgmentOfReceipt_MS_V02_00.dtd")), "US-ASCII"));
            getModel().setProperty("Exception_DTD", "Exception_MS_V02_00.dtd");
            getModel().setProperty("Exception_DTD" + DTD_SAVE_EXT, new String(Encoder.encode(RosettaNetConnectorPanel.class.getResourceAsStream("Exception_MS_V02_00.dtd")), "US-ASCII"));
            getModel().setProperty("NotificationOfFailure_DTD", "0A1_MS_V02_00_FailureNotification.dtd");
            getModel().setProperty("NotificationOfFailure_DTD" + DTD_SAVE_EXT, new String(Encoder.encode(RosettaNetConnectorPanel.class.getResourceAsStream("0A1_MS_V02_00_FailureNotification.dtd")), "US-ASCII"));

        } catch (Throwable t) {
            IBISMessage.getInstance().showError(t);
        }
    }


    /**
     * Called by the wizard base class before the panel is shown; it only delegates to setFields,
     * which guards against running twice.
     */
    protected void prepareComponents() {
        setFields();
    }

    /**
     * sets the values for Textfields, Combo boxes and more
     */
    private void setFields() {
        // Runs once per panel instance: a later call would append duplicate PIP tabs and overwrite
        // what the user has typed.
        if (fieldsAllreadySet) {
            return;
        }
        fieldsAllreadySet = true;

        // Plain reads of the general settings, with empty defaults for absent keys, except for two
        // integers: absent message-deletion days become 14 and an absent retry delay becomes 30.
        if (generalPaneRef != null) {
//          now set the default panel fields
            generalPaneRef.setWorkingDirectory(myModel.getProperty("WorkingDirectory", ""));
            generalPaneRef.setPreambleDtdName(myModel.getProperty("Preamble_DTD", ""));
            generalPaneRef.setDeliveryHeaderDtdName(myModel.getProperty("DeliveryHeader_DTD", ""));
            generalPaneRef.setServiceHeaderDtdName(myModel.getProperty("ServiceHeader_DTD", ""));
            generalPaneRef.setRecAckDtdName(myModel.getProperty("ReceiptAck_DTD", ""));
            generalPaneRef.setExceptionDtdName(myModel.getProperty("Exception_DTD", ""));
            generalPaneRef.setNofDtdName(myModel.getProperty("NotificationOfFailure_DTD", ""));
            generalPaneRef.setSenderDUNS(myModel.getProperty("SenderDUNS", ""));
            generalPaneRef.setRecipientDUNS(myModel.getProperty("RecipientDUNS", ""));
            generalPaneRef.setSenderLocationID(
                    myModel.getProperty("SenderLocation_ID", ""));
            generalPaneRef.setRecipientLocationID(myModel.getProperty("RecipLocation_ID", ""));
            generalPaneRef.setDeleteMessageDays(myModel.getIntProperty("RN.deleteArchiveMessagesDays", 14));
            generalPaneRef.setRetryDelay(myModel.getIntProperty("RN.retryMessageDelaySeconds", 30));

            generalPaneRef.setFileAttachments(myModel.getBoolProperty("RN.fileAttachments"));
            generalPaneRef.setErrorHandlingSignal(myModel.getBoolProperty("RN.ErrorHandlingSignal"));
        }
        // One map per stored PIP, built by propertyParser; the maps are walked in the order the
        // property names are iterated.
        Vector myVec = propertyParser();
        int pipCount = myVec.size();
        RosettaNetConnectorTP pipPane;
        for (int i = 0; i < pipCount; i++) {
            HashMap myMap = (HashMap) myVec.elementAt(i);
            // A pane is created for every map, but it is only added as a tab in the non-0A1 branch
            // below, so a pane built for 0A1 is never shown.
            if (myModel.isOutputConnector()) {
              pipPane = new RosettaNetConnectorTP(PIP_SETTINGS, true);
            } else {
              pipPane = new RosettaNetConnectorTP(PIP_SETTINGS, false);
            }
//          HashMaps are used because we dont know how many there are; this way they are treated as elements of a vector
            Tracer.debug("Restore PIP " + myMap.get("PIP_Code"));
            if ((myMap.get("PIP_Code") != null)) {
                    // PIP 0A1 is the failure-notification entry that savePanel always writes. It
                    // gets no tab of its own; for output connectors its presence triggers filling
                    // the NoF tab from the NOF_ properties, and for input connectors it is
                    // skipped.
                    if ("0A1".equals(myMap.get("PIP_Code"))) {
                        if (myModel.isOutputConnector()) {
                            nofPanelRef.setNofMyName(myModel.getProperty("NOF_MyName", ""));
                            nofPanelRef.setNofMyPhone(myModel.getProperty("NOF_MyPhone", ""));
                            nofPanelRef.setNofMyFax(myModel.getProperty("NOF_MyFax", ""));
                            nofPanelRef.setNofMyEmail(myModel.getProperty("NOF_MyEmail", ""));
                            nofPanelRef.setNofMyItIndustry(myModel.getBoolProperty("NOF_MyItIndustry"));
                            // The classification codes are read without a default, so an absent
                            // key reaches the NoF tab as null; validatePanel checks for that case
                            // explicitly.
                            nofPanelRef.setNofMyClassificationCode(myModel.getProperty("NOF_MyClassificationCode"));
                            nofPanelRef.setNofPartnerName(myModel.getProperty("NOF_PartnerName", ""));
                            nofPanelRef.setNofPartnerPhone(myModel.getProperty("NOF_PartnerPhone", ""));
                            nofPanelRef.setNofPartnerFax(myModel.getProperty("NOF_PartnerFax", ""));
                            nofPanelRef.setNofPartnerEmail(myModel.getProperty("NOF_PartnerEmail", ""));
                            nofPanelRef.setNofPartnerItIndustry(myModel.getBoolProperty("NOF_PartnerItIndustry"));
                            nofPanelRef.setNofPartnerClassificationCode(myModel.getProperty("NOF_PartnerClassificationCode"));
                        }
                    } else {
                        String pipCode = (String) myMap.get("PIP_Code");
                        pipPane.setPipCode(pipCode);
                        // propertyParser fills every key with "" when it is absent, so these null
                        // checks mostly guard against keys the map never got, such as output-only
                        // keys on input connectors.
                        if (myMap.get("PIP_Version") != null) {
                            pipPane.setPipVersion((String) myMap.get("PIP_Version"));
                        }
                        if (myMap.get("PIP_DTD") != null) {
                            pipPane.setPipSchemaName((String) myMap.get("PIP_DTD"));
                        }
                        if (myMap.get("PIP_DTD_TYPE") != null) {
                            pipPane.setPipSchemaType((String) myMap.get("PIP_DTD_TYPE"));
                        }
                        if (myMap.get("Retries") != null) {
                            pipPane.setRetryCount((String) myMap.get("Retries"));
                        }
                        if (myModel.isOutputConnector()) {
                            if (myMap.get("FromRoleName") != null) {
                                pipPane.setFromRole((String) myMap.get("FromRoleName"));
                            }
                            if (myMap.get("ToRoleName") != null) {
                                pipPane.setToRole((String) myMap.get("ToRoleName"));
                            }
                            if (myMap.get("FromServiceName") != null) {
                                pipPane.setFromServiceName((String) myMap.get("FromServiceName"));
                            }
                            if (myMap.get("ToServiceName") != null) {
                                pipPane.setToServiceName((String) myMap.get("ToServiceName"));
                            }
                            if (myMap.get("BusinessActivity") != null) {
                                pipPane.setActivity((String) myMap.get("BusinessActivity"));
                            }
                            if (myMap.get("BusinessAction") != null) {
                                pipPane.setAction((String) myMap.get("BusinessAction"));
                            }
                            if (myMap.get("UsageCode") != null) {
                                pipPane.setMessageUsageCode((String) myMap.get("UsageCode"));
                            }
                        } else {
                            if (myMap.get("NonRepudiationAcknowledge") != null) {
                                // Stored as text in the map; strToBoolean turns "true" in any case
                                // into true and anything else into false.
                                pipPane.setRepudiationAck(strToBoolean((String) myMap.get("NonRepudiationAcknowledge")));
                            }
                        }
                        // The tab title is the PIP code, e.g. a PIP stored under "PIP_Version.3A4"
                        // comes back as a tab titled "3A4".
                        tabbedPane.add(pipCode, decorate(pipPane));
                    }
            }
        }
    }

    /**
     * Writes every tab back to the model and then chains the next panels. The PIP properties are
     * keyed by PIP code, so renaming a PIP in its tab moves its properties to a new key.
     */
    public void savePanel() {
        // Read before any writing so the PIP loop below knows how many tabs to walk.
        int tabCount = tabbedPane.getTabCount();
        //we need this value later to save the PIP tabs
        RosettaNetConnectorTP pipPane;
        // Written on every save, whatever the direction.
        myModel.setProperty("Protokoll", "HTTP");

        if (generalPaneRef != null) {
            myModel.setProperty("WorkingDirectory", generalPaneRef.getWorkingDirectory());
            myModel.setProperty("Preamble_DTD", generalPaneRef.getPreambleDtdName());
            myModel.setProperty("DeliveryHeader_DTD", generalPaneRef.getDeliveryHeaderDtdName());
            myModel.setProperty("ServiceHeader_DTD", generalPaneRef.getServiceHeaderDtdName());
            myModel.setProperty("ReceiptAck_DTD", generalPaneRef.getReceiptAckDtdName());
            myModel.setProperty("Exception_DTD", generalPaneRef.getExceptionDtdName());
            myModel.setProperty("NotificationOfFailure_DTD", generalPaneRef.getNofDtdName());
            myModel.setProperty("SenderDUNS", generalPaneRef.getSenderDUNS());
            myModel.setProperty("SenderLocation_ID", generalPaneRef.getSenderLocationID());
            myModel.setProperty("RecipientDUNS", generalPaneRef.getRecipientDUNS());
            myModel.setProperty("RecipLocation_ID", generalPaneRef.getRecipientLocationID());
            myModel.setProperty("RN.deleteArchiveMessagesDays", generalPaneRef.getDeleteMessageDays());
            myModel.setProperty("RN.retryMessageDelaySeconds", generalPaneRef.getRetryDelay());

            myModel.setProperty("RN.fileAttachments", generalPaneRef.isFileAttachments());
            myModel.setProperty("RN.ErrorHandlingSignal", generalPaneRef.isErrorHandlingSignal());

            // here the "general" RosettaNet DTD´s get saved
            if (!"".equalsIgnoreCase(generalPaneRef.getPreambleDtdFullPath())) {
                saveDtdToProperties(generalPaneRef.getPreambleDtdFullPath(), generalPaneRef.getPreambleDtdName(), myModel, "Preamble_DTD");
            }
            if (!"".equalsIgnoreCase(generalPaneRef.getDeliveryHeaderDtdFullPath())) {
                saveDtdToProperties(generalPaneRef.getDeliveryHeaderDtdFullPath(), generalPaneRef.getDeliveryHeaderDtdName(), myModel, "DeliveryHeader_DTD");
            }
            if (!"".equalsIgnoreCase(generalPaneRef.getServiceHeaderDtdFullPath())) {
                saveDtdToProperties(generalPaneRef.getServiceHeaderDtdFullPath(), generalPaneRef.getServiceHeaderDtdName(), myModel, "ServiceHeader_DTD");
            }
            if (!"".equalsIgnoreCase(generalPaneRef.getRecAckDtdFullPath())) {
                saveDtdToProperties(generalPaneRef.getRecAckDtdFullPath(), generalPaneRef.getReceiptAckDtdName(), myModel, "ReceiptAck_DTD");
            }
            if (!"".equalsIgnoreCase(generalPaneRef.getExceptionDtdFullPath())) {
                saveDtdToProperties(generalPaneRef.getExceptionDtdFullPath(), generalPaneRef.getExceptionDtdName(), myModel, "Exception_DTD");
            }
            if (!"".equalsIgnoreCase(generalPaneRef.getNofDtdFullPath())) {
                saveDtdToProperties(generalPaneRef.getNofDtdFullPath(), generalPaneRef.getNofDtdName(), myModel, "NotificationOfFailure_DTD");
            }

            // Writes a fixed PIP 0A1 entry with version V02.00 and 3 retries on every save. Its
            // "PIP_Version.0A1" key is what lets setFields later find the NoF data.
            String pipVersion = ".0A1";
            myModel.setProperty("PIP_Code" + pipVersion, "0A1");
            myModel.setProperty("PIP_Version" + pipVersion, "V02.00");
            myModel.setProperty("Retries" + pipVersion, "3");
            myModel.setProperty("NonRepudiationAcknowledge" + pipVersion, true);
            // now the NoF characteristics get saved
        }
        // Index of the first PIP tab. For input connectors this is 1, because NOF_PANE equals
        // GENERAL_PANE + 1; for output connectors it moves past the NoF tab to 2.
        int start = NOF_PANE;
        if (myModel.isOutputConnector() && nofPanelRef != null) {
            start = NOF_PANE + 1;
            myModel.setProperty("NOF_MyName", nofPanelRef.getNofMyName());
            myModel.setProperty("NOF_MyEmail", nofPanelRef.getNofMyEmail());
            myModel.setProperty("NOF_MyPhone", nofPanelRef.getNofMyPhone());
            myModel.setProperty("NOF_MyFax", nofPanelRef.getNofMyFax());
            myModel.setProperty("NOF_MyClassificationCode", nofPanelRef.getNofMyClassificationCode());
            myModel.setProperty("NOF_MyItIndustry", nofPanelRef.getNofMyItIndustry());
            myModel.setProperty("NOF_PartnerName", nofPanelRef.getNofPartnerName());
            myModel.setProperty("NOF_PartnerEmail", nofPanelRef.getNofPartnerEmail());
            myModel.setProperty("NOF_PartnerPhone", nofPanelRef.getNofPartnerPhone());
            myModel.setProperty("NOF_PartnerFax", nofPanelRef.getNofPartnerFax());
            myModel.setProperty("NOF_PartnerClassificationCode", nofPanelRef.getNofPartnerClassificationCode());
            myModel.setProperty("NOF_PartnerItIndustry", nofPanelRef.getNofPartnerItIndustry());
        }

        //save PIP Settings
        if (tabCount > start) {
            for (int i = start; i <= tabCount - 1; i++) {
                // get the TabbedPane the User creates --> values are saved here
                pipPane = ComponentUtils.getComponent((JComponent)tabbedPane.getComponentAt(i), RosettaNetConnectorTP.class);

                // first check if something has changed in the PIP #
                if (pipPane.pipCodeChanged()) {
                    deletePIPSettings(pipPane.getOldPipCode());
                }

                // general pip settings
                String pipVersion = "." + pipPane.getPipCode();
                myModel.setProperty("PIP_Code" + pipVersion, pipPane.getPipCode());
                myModel.setProperty("PIP_Version" + pipVersion, pipPane.getPipVersion());
                myModel.setProperty("PIP_DTD" + pipVersion, pipPane.getPipSchemaName());
                myModel.setProperty("PIP_DTD_TYPE" + pipVersion, pipPane.getPipSchemaType());
                myModel.setProperty("Retries" + pipVersion, pipPane.getRetryCount());

                // specific for OutputConnector
                if (myModel.isOutputConnector()) {
                    myModel.setProperty("FromRoleName" + pipVersion, pipPane.getFromRole());
                    myModel.setProperty("ToRoleName" + pipVersion, pipPane.getToRole());
                    myModel.setProperty("FromServiceName" + pipVersion, pipPane.getFromServiceName());
                    myModel.setProperty("ToServiceName" + pipVersion, pipPane.getToServiceName());
                    myModel.setProperty("BusinessAction" + pipVersion, pipPane.getAction());
                    myModel.setProperty("BusinessActivity" + pipVersion, pipPane.getActivity());
                    myModel.setProperty("UsageCode" + pipVersion, pipPane.getMessageUsageCodeTf());
                } else {
                    //specific for InputConnector
                    myModel.setProperty("NonRepudiationAcknowledge" + pipVersion, pipPane.getRepudiationAck());
                }
                if (!"".equalsIgnoreCase(pipPane.getPipSchemaFullPath())) {
                    saveDtdToProperties(pipPane.getPipSchemaFullPath(), pipPane.getPipSchemaName(), myModel, "PIP_DTD" + pipVersion);
                }
            }
        }
        // The following panels depend on the direction, so they are set at save time.
        setNextPanel();
    }

    /**
     * publishes the DTD to the property and the BASE_64 property
     */
    private void saveDtdToProperties(String dtdFullPath, String fileName, ModulePropertyHandler myModel, String propName) {
        try {
            // Converted with the platform default charset, unlike the US-ASCII conversion in
            // prepareElementsForModeNew.
            String dtdBase64 = new String(Encoder.encode(new FileInputStream(dtdFullPath)));
            myModel.setProperty(propName, fileName);
            myModel.setProperty(propName + DTD_SAVE_EXT, dtdBase64);
        }catch(Exception ex) {
            IBISMessage.getInstance().showErrorByKey(getLangString("rn.publish.dtd", new String [] {dtdFullPath}));
        }
    }

    /**
     * Removes every per-PIP key for the given code, for both connector directions. The argument is
     * the bare code, e.g. "3A4", and the dot is prefixed here.
     */
    private void deletePIPSettings(String pipVersion) {
        pipVersion = "." + pipVersion;
        myModel.removeProperty("PIP_Version" + pipVersion);
        myModel.removeProperty("PIP_Code" + pipVersion);
        myModel.removeProperty("PIP_DTD" + pipVersion);
        myModel.removeProperty("PIP_DTD_TYPE" + pipVersion);
        // The stored DTD content lives under the PIP_DTD key plus the base64 suffix, e.g.
        // "PIP_DTD.3A4_BASE64".
        myModel.removeProperty("PIP_DTD" +  pipVersion + DTD_SAVE_EXT);
        myModel.removeProperty("NonRepudiationAcknowledge" + pipVersion);
        myModel.removeProperty("Retries" + pipVersion);

        myModel.removeProperty("FromRoleName" + pipVersion);
        myModel.removeProperty("ToRoleName" + pipVersion);
        myModel.removeProperty("FromServiceName" + pipVersion);
        myModel.removeProperty("ToServiceName" + pipVersion);
        myModel.removeProperty("BusinessAction" + pipVersion);
        myModel.removeProperty("BusinessActivity" + pipVersion);
        myModel.removeProperty("UsageCode" + pipVersion);
    }

    /**
     * this methods reads out all pips from the properties and returns
     * them as a vector holding one map per pip
     */
    private Vector propertyParser() {
        Vector vec = new Vector();
        String searchStr = "PIP_Version.";
        Iterator i = this.myModel.getPropertyNames().iterator();
        while(i.hasNext()) {
            String propertyName = (String)i.next();
            // Matches the prefix anywhere in the name with indexOf, but the code is cut at the
            // prefix length, which is right when the name starts with the prefix.
            if(propertyName.indexOf(searchStr) >= 0 ) {
                String pipVersion = propertyName.substring(searchStr.length());

                HashMap myMap = new HashMap();
                // The map stores the code under "PIP_Code", the key setFields reads, even though
                // the local variable holding it is named pipVersion.
                myMap.put("PIP_Code", pipVersion);
                myMap.put("PIP_Version", myModel.getProperty("PIP_Version." + pipVersion, ""));
                myMap.put("PIP_DTD", myModel.getProperty("PIP_DTD." + pipVersion, ""));
                myMap.put("PIP_DTD_TYPE", myModel.getProperty("PIP_DTD_TYPE." + pipVersion, ""));
                myMap.put("NonRepudiationAcknowledge", myModel.getProperty("NonRepudiationAcknowledge."
                        + pipVersion, ""));
                myMap.put("Retries", myModel.getProperty("Retries." + pipVersion, ""));
                // Output-only keys are read only for output connectors, which is why setFields
                // finds them null on input connectors and skips them.
                if(myModel.isOutputConnector()) {
                  myMap.put("FromRoleName", myModel.getProperty("FromRoleName." + pipVersion, ""));
                  myMap.put("ToRoleName", myModel.getProperty("ToRoleName." + pipVersion, ""));
                  myMap.put("FromServiceName", myModel.getProperty("FromServiceName." + pipVersion, ""));
                  myMap.put("ToServiceName", myModel.getProperty("ToServiceName." + pipVersion, ""));
                  myMap.put("BusinessAction", myModel.getProperty("BusinessAction." + pipVersion, ""));
                  myMap.put("BusinessActivity", myModel.getProperty("BusinessActivity." + pipVersion, ""));
                  myMap.put("UsageCode", myModel.getProperty("UsageCode." + pipVersion,""));
                }
                vec.addElement(myMap);
            }
        }
        return vec;
    }

    /**
     * Case-insensitive check against "true"; null or any other text gives false.
     */
    private boolean strToBoolean(String str) {
        return "true".equalsIgnoreCase(str) ? true : false;
    }

    /**
     * The panel is registered as an item listener but ignores item events.
     */
    public void itemStateChanged(ItemEvent e) {
        //no action
    }

    /**
     * Both directions insert an S/MIME panel after this one and then continue with the same HTTP
     * panel; only the S/MIME panel class differs.
     */
    public void setNextPanel() {
        if (getModel().isOutputConnector()) {
          getSequenceManager().setNext(this.getClass().getName(),
                                        RosettaNetSMIMEOutputPanel.class.getName());
          getSequenceManager().setNext(RosettaNetSMIMEOutputPanel.class.getName(),
                                        RosettaNetHttpPanel1.class.getName());
        } else {
          getSequenceManager().setNext(this.getClass().getName(),
                                        RosettaNetSMIMEInputPanel.class.getName());
          getSequenceManager().setNext(RosettaNetSMIMEInputPanel.class.getName(),
                                        RosettaNetHttpPanel1.class.getName());
        }
    }

    /**
     * Handles the two buttons. A new PIP tab is appended and shown; deleting removes the shown PIP
     * tab and its stored properties at once, without waiting for savePanel.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getSource().equals(newPIP)) {
            int oldTabCount = tabbedPane.getTabCount();
            // !GENERAL_SETTINGS equals PIP_SETTINGS, so this builds an empty PIP pane for the
            // current direction.
            RosettaNetConnectorTP newPane =  new RosettaNetConnectorTP(!GENERAL_SETTINGS, myModel.isOutputConnector());
            tabbedPane.add(getLangString("rn.tabbedPane.defaultName"), decorate(newPane));
            // The new tab sits at the old tab count, e.g. with 3 tabs (indices 0 to 2) it lands at
            // index 3.
            tabbedPane.setSelectedIndex(oldTabCount);
        }else {
            if(e.getSource().equals(deletePIP)) {
                // Deletion is only offered when the shown tab is past the fixed tabs; selecting
                // the general tab, or the NoF tab on an output connector, makes the button do
                // nothing.
                if((myModel.isInputConnector() && tabbedPane.getSelectedIndex() > GENERAL_PANE) ||
                   (myModel.isOutputConnector() && tabbedPane.getSelectedIndex() > NOF_PANE)) {
                    int result = IBISMessage.getInstance().showQuestion(getLangString("rn.pip.delete"), getLangString("rn.pip.delete.title"));
                    if(result == JOptionPane.YES_OPTION) {
                        RosettaNetConnectorTP pipSettings = ComponentUtils.getComponent((JComponent)tabbedPane.getSelectedComponent(), RosettaNetConnectorTP.class);
                        // Properties are removed under the code currently in the pane's field,
                        // then the tab itself is dropped.
                        deletePIPSettings(pipSettings.getPipCode());
                        tabbedPane.remove(tabbedPane.getSelectedComponent());
                    }
                }
            }
        }
    }

    /**
     * wraps a pane into a scrollpane
     */
    private static JScrollPane decorate(JPanel panel) {
        JPanel result = new NoHorizontalScrollingPanel(new BorderLayout());
        result.add(panel, BorderLayout.NORTH);
        return ScrollPaneFactory.createStrippedScrollPane(result);
    }

    /**
     * Same name given to the tab pane in initializePanel.
     */
    public String getComponentName() {
        return "RosettaNetConnectorSettings";
    }
}
