/*
 * Builds the Swing wizard page for an SNMP connector: base settings (version, host and port,
 * community), a table of variable bindings, trap fields for version 1 and for other versions, and
 * a connection test. initializePanel creates all component groups once. The
 * prepareElementsForMode* methods then install listeners, apply defaults and, in edit and view
 * mode, load stored properties through setFields. setTrapVisibility shows the trap group that
 * matches the selected PDU type and version. validatePanel and savePanel use the same TRAP and
 * version tests to decide which fields they check and which properties they write into the
 * ModulePropertyHandler.
 */
package com.velnonex.ibis.plugins.snmp;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.snmp4j.smi.OID;

/**
 * The component fields are null until initializePanel has run, so every prepare, validate and save
 * method depends on that call having happened first.
 */
public class SNMPWizardPanel extends ConnectorWizardBasePanel {

    private static final IBISTracer Tracer = IBISTracer.getTracer(SNMPWizardPanel.class);

    //component fields
    private IBISJTextField trapOIDv1;
    private IBISJTextField trapIDSpecific;
    private IBISJTextField trapOIDv2;
    private IBISJTextField community;
    private IBISJButton defaultCommunityBtn;
    private URLTextComponent urlText;
    private IBISJComboBox<String> version;
    private IBISJComboBox<String> pduType;
    private IBISJComboBox trapIP;
    private IBISJComboBox<String> trapIDGeneric;
    private JComponent varBindGroup;
    private JComponent trapGroupV1;
    private JComponent trapGroupV2;
    private TestConnectionPanel testPanel;
    private IBISPropertySheetTableModel tableModel;
    private IBISPropertySheetTable table;
    private IBISPropertySheetPanel tableSheet;


    /**
     * Language keys for the generic trap types, shown translated by MyCellRenderer. The combo
     * keeps the raw keys, so comparisons against genericTrapTypes[6] work. savePanel stores the
     * selected index, so this order defines the stored number: Linkdown, for example, is saved as
     * 2.
     */
    private String[] genericTrapTypes = new String[]{
            "SNMPConnectorTrapGenericColdstart",
            "SNMPConnectorTrapGenericWarmstart",
            "SNMPConnectorTrapGenericLinkdown",
            "SNMPConnectorTrapGenericLinkup",
            "SNMPConnectorTrapGenericAuthfail",
            "SNMPConnectorTrapGenericEgpneighborloss",
            "SNMPConnectorTrapGenericEnterprise"};

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return getLangString("SNMPConnectorTitle");
    }

     /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return getLangString("SNMPConnectorInfo");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void initializePanel() {
        Tracer.debug("initializePanel()");
        // The groups are stacked vertically in a fixed order: base settings, variable bindings,
        // trap v1, trap v2, then the test panel. The middle three are kept in fields so their
        // visibility can be toggled later.
        JPanel wizardPanel = new JPanel();
        wizardPanel.setLayout(new BoxLayout(wizardPanel, BoxLayout.Y_AXIS));
        wizardPanel.add(createBasicConfigurationPanel());
        varBindGroup = createVariableBindingConfigurationPanel();
        wizardPanel.add(varBindGroup);
        trapGroupV1 = createTrapV1ConfigurationPanel();
        wizardPanel.add(trapGroupV1);
        trapGroupV2 = createTrapV2ConfigurationPanel();
        wizardPanel.add(trapGroupV2);
        testPanel = new TestConnectionPanel(this);
        wizardPanel.add(testPanel);
        add(wizardPanel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TestCase getTestCase() {
        return new MyTestCase(this);
    }

    private JPanel createBasicConfigurationPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("SNMPConnectorBaseConfig"));
        // The version list comes from SNMPConnector.SNMP_VERSIONS. The visibility, validation and
        // save logic only distinguish the item "1" from every other item.
        version = (IBISJComboBox) IBISComponentFactory.createComboBox(
            new DefaultComboBoxModel(SNMPConnector.SNMP_VERSIONS))
            .withName("version");
        // 161 is passed as the initial port; setDefaults and setFields set the same value again.
        urlText = new URLTextComponent("url", 161, true);
        // The community starts as "public" and is mandatory. The button below restores that value
        // on request.
        community = IBISComponentFactory.createTextField("public").withName("community");
        community.setMandatory(true);
        community.setHint("public");
        defaultCommunityBtn = IBISComponentFactory.createButton(BasePanel.getLangString("SNMPConnectorDefaultCommunityBtn")).withName("defaultCommunityBtn");
        defaultCommunityBtn.setToolTipText(BasePanel.getLangString("SNMPConnectorDefaultCommunityBtn"));
        defaultCommunityBtn.setMargin(new Insets(0,4,0,4));
        defaultCommunityBtn.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                community.setText("public");
            }
        });
        panel.addAsRow("SNMPConnectorVersion", version);
        panel.addAsRow("SNMPConnectorHost", urlText);
        panel.addAsRow("SNMPConnectorCommunity", DialogPanel.createBoxLayoutPanel(new Component[] { community, defaultCommunityBtn }));
        return panel;
    }

    private JPanel createVariableBindingConfigurationPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("SNMPConnectorVarBindConfig"));
        // setTrapVisibility, validatePanel and savePanel compare the selected PDU type with the
        // literal "TRAP" to switch on the trap settings.
        pduType = (IBISJComboBox) IBISComponentFactory.createComboBox(new DefaultComboBoxModel(SNMPConnector.PDU_TYPES_1)).withName("pduType");
        tableSheet = new VarBindSheetPanel();
        tableSheet.setPreferredSize(new Dimension(80, 200));
        tableSheet.setToolBarVisible(true);
        tableSheet.setDescriptionFeatureVisible(false);
        tableSheet.setSortingCategories(true);
        tableSheet.setSortingProperties(false);
        tableSheet.setMode(1);

        table = tableSheet.getTable();
        table.setHeaderEnabled(true);
        // Column 0 of the sheet holds the binding name, which the add dialog requires to be an
        // OID. Column 1 holds its value.
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(getLangString("SNMPConnectorVarBindName"));
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(getLangString("SNMPConnectorVarBindValue"));

        // The model is kept so AddVarBindDialog can check new names against the bindings already
        // present.
        tableModel = (IBISPropertySheetTableModel) table.getModel();
        panel.addAsRow("SNMPConnectorPduType", pduType);
        panel.addAsRow(tableSheet);
        return panel;
    }

    private JPanel createTrapV1ConfigurationPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("SNMPConnectorTrapConfig"));

        trapIP = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("trapIP");
        //Use the server name as default for the trap ip field
        trapIP.addItem(ServerConfiguration.getServerName());
        // The server name is both the only item and the selection, so a new connector starts with
        // a non-empty trap IP.
        trapIP.setSelectedItem(ServerConfiguration.getServerName());

        trapOIDv1 = IBISComponentFactory.createTextField().withName("trapOIDv1");
        trapOIDv1.setHint(getLangString("snmp.hint.oid"));
        trapOIDv1.setMandatory(true);
        trapIDGeneric = (IBISJComboBox) IBISComponentFactory.createComboBox(
            new DefaultComboBoxModel(genericTrapTypes))
            .withName("trapIDGeneric");
        trapIDGeneric.setRenderer(new MyCellRenderer());
        // Index 6 is the enterprise entry. Selecting it here matches the enabled state of the
        // specific-ID field, since the listener that toggles it is not yet installed.
        trapIDGeneric.setSelectedIndex(6);
        trapIDSpecific = IBISComponentFactory.createTextField().withName("trapIDSpecific");
        // The specific ID starts as "0", so it parses as an integer even if the user never edits
        // it.
        trapIDSpecific.setText(String.valueOf(0));

        panel.addAsRow("SNMPConnectorTrapIP", trapIP);
        panel.addAsRow("SNMPConnectorSenderOID", trapOIDv1);
        panel.addAsRow("SNMPConnectorTrapGeneric", trapIDGeneric);
        panel.addAsRow("SNMPConnectorTrapSpecific", trapIDSpecific);
        return panel;
    }

    private JPanel createTrapV2ConfigurationPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("SNMPConnectorTrapConfig"));
        trapOIDv2 = IBISComponentFactory.createTextField().withName("trapOIDv2");
        trapOIDv2.setHint(getLangString("snmp.hint.oid"));
        trapOIDv2.setMandatory(true);
        panel.addAsRow("SNMPConnectorTrapOID", trapOIDv2);
        return panel;
    }

    /**
     * Both groups are hidden first, so at most one is visible. With TRAP and version "1" only the
     * v1 group shows. With TRAP and any other version only the v2 group shows. With any other PDU
     * type neither shows.
     */
    private void setTrapVisibility() {
        trapGroupV1.setVisible(false);
        trapGroupV2.setVisible(false);
        if ("TRAP".equals(pduType.getSelectedItem())) {
            if ("1".equals(version.getSelectedItem())) {
                trapGroupV1.setVisible(true);
            } else {
                trapGroupV2.setVisible(true);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareComponents() {
        // Medium connectors hide the variable-binding group. setFields and savePanel also skip the
        // SNMPVarBinds property for them.
        if (getModel().isMediumConnector()) {
            varBindGroup.setVisible(false);
        } else {
            varBindGroup.setVisible(true);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareElementsForModeNew() {
        Tracer.debug("prepareElementsForModeNew()");
        // Listeners go in before setDefaults, so the defaults set there already fire the
        // visibility update.
        installListeners();
        setDefaults();
        tableSheet.setFeatureModifyEnabled(true);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareElementsForModeEdit() {
        Tracer.debug("prepareElementsForModeEdit()");
        installListeners();
        setDefaults();
        // setFields runs after setDefaults, so stored values override the defaults and PDU type
        // GET and port 161 only remain when the model lacks them.
        setFields();
        tableSheet.setFeatureModifyEnabled(true);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareElementsForModeView() {
        // View mode installs no listeners. Trap visibility is set only by the explicit
        // setTrapVisibility calls in setDefaults and setFields, and the table is made read-only.
        Tracer.debug("prepareElementsForModeView()");
        setDefaults();
        setFields();
        tableSheet.setFeatureModifyEnabled(false);
    }


    public void installListeners() {
        pduType.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setTrapVisibility();
            }
        });
        version.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setTrapVisibility();
            }
        });

        trapIDGeneric.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                // Only the enterprise entry allows a specific trap ID. Choosing any other generic
                // type disables that field but keeps its text.
                if (genericTrapTypes[6].equals(trapIDGeneric.getSelectedItem())) {
                    trapIDSpecific.setEnabled(true);
                } else {
                    trapIDSpecific.setEnabled(false);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WizardErrors validatePanel() {
        Tracer.debug("validatePanel()");
        // Every check adds to one error list instead of returning early, so the user sees all
        // missing or invalid fields at once.
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

        if (urlText.getHostName().trim().isEmpty()) {
            errors.addError(getLangString("SNMPConnectorMissingHost"), urlText);
        }

        if (community.getText().trim().isEmpty()) {
            errors.addError(getLangString("SNMPConnectorMissingCommunity"), community);
        }

        if ("TRAP".equals(pduType.getSelectedItem())) {
            if ("1".equals(version.getSelectedItem())) {
                // The cast relies on the trap IP items being Strings, as the server name added in
                // createTrapV1ConfigurationPanel is.
                if (((String) trapIP.getSelectedItem()).trim().isEmpty()) {
                    errors.addError(getLangString("SNMPConnectorTrapMissingIP"), trapIP);
                }
                // The snmp4j OID constructor is used as a parser. Any exception it throws marks
                // the text as an invalid OID, and the created object is discarded.
                try {
                    new OID(trapOIDv1.getText());
                } catch (Exception ex) {
                    errors.addError(getLangString("SNMPConnectorVarBindNewDialogOIDInvalid"), trapOIDv1);
                }
                // For the enterprise entry both checks run on the same text. Empty text adds two
                // errors, because parseInt("") also throws. "12" passes both checks, and "abc"
                // adds only the format error.
                if (genericTrapTypes[6].equals(trapIDGeneric.getSelectedItem())) {
                    if (trapIDSpecific.getText().trim().isEmpty()) {
                        errors.addError(getLangString("SNMPConnectorTrapMissingIP"), trapIDSpecific);
                    }
                    try {
                        Integer.parseInt(trapIDSpecific.getText().trim());
                    } catch (Exception ex) {
                        errors.addError(getLangString("SNMPConnectorTrapIDSpecificFormatError"), trapIDSpecific);
                    }
                }
            } else {
                // Any version other than "1" only needs a parsable trap OID. v2 has no IP or
                // generic/specific ID fields.
                try {
                    new OID(trapOIDv2.getText());
                } catch (Exception ex) {
                    errors.addError(getLangString("SNMPConnectorVarBindNewDialogOIDInvalid"), trapOIDv2);
                }
            }
        }

        return errors;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void savePanel() {
        Tracer.debug("savePanel()");
        savePanel(getModel());
    }

    private void setDefaults() {
        Tracer.debug("setDefaults()");
        // The port and PDU type are reset on every prepare call. setTrapVisibility then hides both
        // trap groups, because GET is not TRAP.
        urlText.setPort(161);
        pduType.setSelectedItem("GET");
        setTrapVisibility();
    }


    private void setFields() {
        Tracer.debug("setFields()");
        ModulePropertyHandler model = getModel();
        // SNMPConnector.validateProperties runs on the model before any field is read from it.
        SNMPConnector.validateProperties(model);
        version.setSelectedItem(model.getProperty("SNMPVersion", "1"));
        urlText.setHostName(model.getProperty("SNMPHost", ""));
        urlText.setPort(model.getIntProperty("SNMPPort", 161));
        community.setText(model.getProperty("SNMPCommunity", "public"));
        pduType.setSelectedItem(model.getProperty("SNMPPduType", "GET"));

        if (!model.isMediumConnector()) {
            // An empty map is the fallback when the property is missing, or when the cast fails
            // and the exception is logged. The table is therefore always reset, never left with
            // earlier rows.
            MapProperty map = new MapProperty();
            if (model.containsProperty("SNMPVarBinds")) {
                try {
                    map = (MapProperty) model.get("SNMPVarBinds");
                } catch (Exception ex) {
                    Tracer.debug("Unable to load asn oid list in properties");
                    Tracer.log(ex);
                }
            }
            tableSheet.setProperties(map.getPropertyArray());
        }

        // Without a stored trap IP, the server name chosen in createTrapV1ConfigurationPanel stays
        // selected.
        if (model.getProperty("SNMPTrapIP") != null) {
            trapIP.setSelectedItem(model.getProperty("SNMPTrapIP"));
        }

        // Both OID fields are filled from the single SNMPTrapOID property, because savePanel
        // writes it from whichever field matches the version.
        trapOIDv1.setText(model.getProperty("SNMPTrapOID", ""));
        trapOIDv2.setText(model.getProperty("SNMPTrapOID", ""));
        // The stored generic value is an index into genericTrapTypes, with 6 (enterprise) as the
        // default. In edit mode the installed listener then updates the enabled state of the
        // specific-ID field.
        trapIDGeneric.setSelectedIndex(model.getIntProperty("SNMPTrapIDGeneric", 6));
        trapIDSpecific.setText(model.getProperty("SNMPTrapIDSpecific", 0));
        setTrapVisibility();
    }


    /**
     * Base settings are always written. Trap properties are written only for TRAP, and earlier
     * trap properties are left untouched when another PDU type is saved.
     */
    private void savePanel(ModulePropertyHandler model) {
        model.setProperty("SNMPVersion", version.getSelectedItem());
        model.setProperty("SNMPHost", urlText.getHostName());
        // The port is stored as an IntegerProperty, which setFields reads back with
        // getIntProperty.
        model.setProperty(new IntegerProperty("SNMPPort", urlText.getPort()));
        model.setProperty("SNMPCommunity", community.getText());
        model.setProperty("SNMPPduType", pduType.getSelectedItem());
        if (!model.isMediumConnector()) {
            MapProperty map = new MapProperty("SNMPVarBinds");
            map.setProperties(tableSheet.getIBISProperties());
            model.setProperty(map);
        }
        if ("TRAP".equals(pduType.getSelectedItem())) {
            if ("1".equals(version.getSelectedItem())) {
                model.setProperty("SNMPTrapIP", (String) trapIP.getSelectedItem());
                model.setProperty("SNMPTrapOID", trapOIDv1.getText().trim());
                // The index is stored rather than the key, matching the index-based read in
                // setFields.
                model.setProperty("SNMPTrapIDGeneric", trapIDGeneric.getSelectedIndex());
                // Integer.parseInt throws NumberFormatException if the trimmed text is not an
                // integer.
                model.setProperty("SNMPTrapIDSpecific", Integer.parseInt(trapIDSpecific.getText().trim()));
            } else {
                model.setProperty("SNMPTrapOID", trapOIDv2.getText().trim());
            }
        }
        // The keep-alive timeout is added only when absent, so an existing value in the model is
        // preserved on every save.
        if (!model.containsProperty("SNMPSocketKeepAliveTimeout")) {
            //Default keep alive timeout for socket connections
            model.setProperty("SNMPSocketKeepAliveTimeout", 400);
        }
    }

    private class MyCellRenderer extends BasicComboBoxRenderer {

        /**
         * Renders each raw language key as its translated string. The combo model keeps the keys
         * themselves.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(getLangString((String) value));
            return this;
        }
    }


    /**
     * The connection test sends the current user name, the plugin name and the model's
     * saveToString text to the client's testConnection.
     */
    private class MyTestCase extends TestCase {

        public MyTestCase(WizardBasePanel panel) {
            super(panel);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void runTest() throws Exception {
            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            client.testConnection(CurrentUser.getName(), SNMPWizardPanel.this.getPluginName(),
                    SNMPWizardPanel.this.getModel().saveToString());
        }
    }


    /**
     * Property sheet panel whose add dialog only accepts variable bindings
     * with a valid OID and a value of type String, Integer or IPNumber.
     */
    private class VarBindSheetPanel extends IBISPropertySheetPanel {

        /**
         * {@inheritDoc}
         */
        @Override
        protected IBISPropertySheetPanel.DefaultAddPropertyDialog getAddDialog() {
            // A new dialog is created on each call, so no input carries over between additions.
            return new AddVarBindDialog();
        }


        private class AddVarBindDialog extends IBISPropertySheetPanel.DefaultAddPropertyDialog {

            private AddVarBindDialog() {
                super();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected String[] getSupportedPropertyTypes() {
                // These are the only value types offered when adding a binding.
                return new String[]{
                        "String",
                        "Integer",
                        "IPNumber"
                };
            }



            /**
             * {@inheritDoc}
             */
            @Override
            protected String getDialogTitle() {
                return getLangString("SNMPConnectorVarBindNewDialogTitle");
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected String getDialogDescription() {
                return getLangString("SNMPConnectorVarBindNewDialogInfo");
            }


            /**
             * {@inheritDoc}
             */
            @Override
            protected boolean validateDialog() {
                // The checks run in order: empty name, then duplicate name, then OID syntax. The
                // first failure shows its message, puts focus back on the name field and returns
                // false, so the dialog does not accept the entry.
                if (getPropertyName().isEmpty()) {
                    IBISMessage.getInstance().showErrorByKey(getLangString("SNMPConnectorVarBindNewDialogErrorOIDEmpty"));
                    requestFocus(myPropertyName);
                    return false;
                }
                // Duplicates are found by exact string equality against the names already in the
                // table model.
                IBISProperty[] props = tableModel.getIBISProperties();
                for (IBISProperty prop : props) {
                    if (getPropertyName().equals(prop.getName())) {
                        IBISMessage.getInstance().showErrorByKey(getLangString("SNMPConnectorVarBindNewDialogOIDExist"));
                        requestFocus(myPropertyName);
                        return false;
                    }
                }
                try {
                    // As in validatePanel, a name is accepted only if the snmp4j OID constructor
                    // parses it without throwing.
                    new OID(getPropertyName());
                } catch (Exception ex) {
                    IBISMessage.getInstance().showErrorByKey(getLangString("SNMPConnectorVarBindNewDialogOIDInvalid"));
                    requestFocus(myPropertyName);
                    return false;
                }
                return true;
            }
        }
    }
}
