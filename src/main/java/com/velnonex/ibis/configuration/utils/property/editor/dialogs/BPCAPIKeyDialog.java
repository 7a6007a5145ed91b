package com.velnonex.ibis.configuration.utils.property.editor.dialogs;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.portal.bpc.BPCDeploymentConstants;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.portal.bpc.pojo.BPCAPIKeyPOJO;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Dialog to create API Key on BPC Portal Server.
 */
public class BPCAPIKeyDialog extends AbstractDialog {

    private static final IBISTracer TRACER = IBISTracer.getTracer(BPCAPIKeyDialog.class);

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    private IBISJComboBox<String> bpcAPIKeys; // APIKey combo box
    private IBISJLabel apiKeyName; // API KEY Name
    private IBISJLabel apiKeyValidUntil; // API KEY valid till date
    private IBISJLabel apiKeyIssuedOn; // API KEY issued on date
    /**
     * Keyed by API key id and shared by the combo box listener, updateBPCAPIKey and the New
     * button. Stays null until fillBPCApiKeyCombobox loads it, or until a new key is created if loading throws.
     */
    private transient Map<String, BPCAPIKeyPOJO> newApiKeyList = null;

    private static final String UTC = " (UTC)";


    /**
     * Constructor.
     * @param owner - frame
     */
    public BPCAPIKeyDialog(Component owner) {
        // buildDialog must run before prepareComponents, because the combo box filled there is
        // only assigned in createInputPane.
        super(owner);

        buildDialog();

        prepareComponents();

        setPreferredSize(new Dimension(510, 410));
    }


    /**
     *  Populates new api key details into combo box.
     */
    protected void updateBPCAPIKey(BPCAPIKeyPOJO newApiList) {
        // The key goes into the map before the combo box changes, because selection events look
        // the id up in this map to fill the labels.
        if (newApiKeyList == null) {
            newApiKeyList = new HashMap<>();
        }
        newApiKeyList.put(newApiList.getId(), newApiList);
        bpcAPIKeys.addItem(newApiList.getId());
        bpcAPIKeys.setSelectedItem(newApiList.getId()); // Select the new created api key
        apiKeyName.setText(newApiList.getName());

        // Payload dateformat  => dd.MM.yyyy HH:mm:ss (UTC)
        apiKeyValidUntil.setText(newApiList.getValidUntil("dd.MM.yyyy HH:mm:ss") + UTC); //$NON-NLS-1$
        // The label is reused for every key, so the colour is reset before the red check;
        // otherwise one expiring key would leave every later key red.
        apiKeyValidUntil.setForeground(Color.black);
        // Show the valid-until date in red if the key is flagged as expiring
        if (Boolean.TRUE.equals(newApiList.isValidUntilExpires())) {
            apiKeyValidUntil.setForeground(Color.red);
        }
        // The issued-on value is shown as returned, with only the UTC suffix added.
        apiKeyIssuedOn.setText(newApiList.getIssuedOn() + UTC);
    }


    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
     */
    @Override
    protected String getDialogTitle() {
        return getLangString("ServerConfigurationBPCPortalServerApiKey"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
     */
    @Override
    protected String getDialogDescription() {
        return getLangString("ServerConfigurationBPCPortalServerApiKeyDesc"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
     */
    @Override
    protected JComponent getFirstFocusComponent() {
        return bpcAPIKeys;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
     */
    @Override
    protected JComponent createInputPane() {

        apiKeyName = IBISComponentFactory.createLabel("") //$NON-NLS-1$
                .withName("Name"); //$NON-NLS-1$

        apiKeyValidUntil = IBISComponentFactory.createLabel("") //$NON-NLS-1$
                .withName("ValidUntil"); //$NON-NLS-1$

        apiKeyIssuedOn = IBISComponentFactory.createLabel("") //$NON-NLS-1$
                .withName("IssuedOn"); //$NON-NLS-1$

        DialogPanel panel = new DialogPanel();
        panel.setBorder(INPUT_PANE_BORDER);
        // Add API KEY to panel
        panel.addAsRow("BPCAPIKeyDialog.APIKey.Label", createAPIKeyBox()); //$NON-NLS-1$
        panel.addAsRow("BPCAPIKeyDialog.Name.Label", apiKeyName); //$NON-NLS-1$
        panel.addAsRow("BPCAPIKeyDialog.ValidUntil.Label", apiKeyValidUntil); //$NON-NLS-1$
        panel.addAsRow("BPCAPIKeyDialog.IssuedOn.Label", apiKeyIssuedOn); //$NON-NLS-1$

        return panel;
    }


    /**
     * API KEY Combo box and selection listener.
     */
    private JComponent createAPIKeyBox() {

        bpcAPIKeys = IBISComponentFactory.<String>createComboBox().withName("APIKeys"); //$NON-NLS-1$
        // Because the box is editable, typed text that matches no id gives a null lookup in the
        // listener, and the labels keep the previous key's values.
        bpcAPIKeys.setEditable(true); // Select or write
        bpcAPIKeys.addItemListener(event -> {
            // Check state change
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // The combo box holds only ids, so the item's string form is the map key.
                BPCAPIKeyPOJO bpcapiKeyPOJO = newApiKeyList.get(event.getItem().toString());

                if (bpcapiKeyPOJO != null) {
                    apiKeyName.setText(bpcapiKeyPOJO.getName());

                    // Payload date format  => dd.MM.yyyy HH:mm:ss (UTC)
                    apiKeyValidUntil.setText(bpcapiKeyPOJO.getValidUntil("dd.MM.yyyy HH:mm:ss") + UTC); //$NON-NLS-1$

                    apiKeyValidUntil.setForeground(Color.black);
                    // Show the valid-until date in red if the key is flagged as expiring
                    if (Boolean.TRUE.equals(bpcapiKeyPOJO.isValidUntilExpires())) {
                        apiKeyValidUntil.setForeground(Color.red);
                    }
                    apiKeyIssuedOn.setText(bpcapiKeyPOJO.getIssuedOn() + UTC);
                }
            }
        });

        return bpcAPIKeys;
    }

    /**
     * Prepare each field on UI.
     */
    private void prepareComponents() {
        // Fill the api key list
        fillBPCApiKeyCombobox();
    }


    /**
     * Fill BPC api key combobox.
     */
    private void fillBPCApiKeyCombobox() {

        try {
            MapProperty portalServerConfiguration  = (MapProperty) ServerConfiguration.getProperty("PortalServer"); //$NON-NLS-1$
            // Get bpc api key from the server configuration
            String apiKey = portalServerConfiguration.get(ServerConfiguration.BPCPortalServerApiKey).getStringValue();
            // Get bpc api key details to fill combo box
            newApiKeyList = BPCPortalUtil.getBPCApiKeyDetails(apiKey);

            // Items appear in the map's key order, so the list order depends on the map
            // BPCPortalUtil returns.
            newApiKeyList.keySet().forEach(key -> bpcAPIKeys.addItem(key));

            // Select the current API key
            bpcAPIKeys.setSelectedItem(apiKey);
            // If the current API key is not in the list, select the first item by default
            if (bpcAPIKeys.getSelectedIndex() == -1 && !newApiKeyList.isEmpty()) {
                // An editable box accepts a value that is not in its list and then reports index
                // -1. Falling back to index 0 keeps a listed key selected and its details shown.
                bpcAPIKeys.setSelectedIndex(0);
            }
        } catch (VelnonexException e) {
            // Only logged, so the dialog still opens, with an empty combo box and empty labels.
            TRACER.error("Getting BPC API key details failed.", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createLeftSideButtons()
     */
    @Override
    protected List<AbstractButton> createLeftSideButtons() {
        final IBISJButton createButton = IBISComponentFactory.createButton(new AbstractToolsetAction() {

            @Override
            public void perform(ActionEvent event) {
                // This dialog calls updateBPCAPIKey on the outer dialog itself, so the key is
                // already listed and selected when it closes.
                BPCAPIKeyCreationDialog dialog = new BPCAPIKeyCreationDialog(BPCAPIKeyDialog.this.getOwner());

                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);

                // Update the map, select and display created one.
                if (!dialog.isCanceled()) {
                    BPCAPIKeyPOJO newApiKey = dialog.getNewApiKey();
                    // Putting the same id again replaces the entry and adds no duplicate. The
                    // combo box item is only added in updateBPCAPIKey.
                    newApiKeyList.put(newApiKey.getId(), newApiKey);
                    bpcAPIKeys.setSelectedItem(newApiKey.getId());
                }
            }
        }).withName("NewAPIKey"); //$NON-NLS-1$
        createButton.setText(getLangString("NewKeyword")); //$NON-NLS-1$

        final List<AbstractButton> buttons = super.createLeftSideButtons();
        // Index 0 places the New button before the buttons from the base class.
        buttons.add(0, createButton);
        return buttons;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
     */
    @Override
    protected boolean validateDialog() {
        // Typed text that matches no listed key also gives index -1, so only keys from the list
        // pass.
        if (bpcAPIKeys.getSelectedIndex() == -1) {
            IBISMessage.getInstance().showError(getOwner(),
                        getLangString("BPCPAPIKeyDialog.Error.APIKeyMissing")); //$NON-NLS-1$
            return false;
        }
        // Guards against a listed entry whose id is an empty string.
        if (bpcAPIKeys.getSelectedItemString().isEmpty()) {
            IBISMessage.getInstance().showError(getOwner(),
                    getLangString("BPCPAPIKeyDialog.Error.APIKeyMissing")); //$NON-NLS-1$
            return false;
        }

        return true;
    }

    /**
     * @return selected BPC APIKey.
     */
    public String getSelectedBPCApiKey() {
        // Returns the id of the key, not its name.
        return bpcAPIKeys.getSelectedItem();
    }

    @Override
    public String getComponentName() {
        return "BPCAPIKeyDialog";
    }

    /**
     * Dialog to create API KEY Name.
     */
    private class BPCAPIKeyCreationDialog extends AbstractDialog {

        /** serialVersionUID */
        private static final long serialVersionUID = 1L;
        /**
         * Shadows the outer apiKeyName label inside this class.
         */
        private IBISJTextField apiKeyName;
        private transient BPCAPIKeyPOJO newApiKey;

        /**
         * Constructor.
         * @param owner - frame
         */
        public BPCAPIKeyCreationDialog(Component owner) {
            super(owner);

            buildDialog();

            setPreferredSize(new Dimension(470, 250));
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("BPCPortalServerAPIKeyCreation"); //$NON-NLS-1$
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("BPCPortalServerAPIKeyCreationDesc"); //$NON-NLS-1$
        }

        /*
         * (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
         */
        @Override
        protected JComponent getFirstFocusComponent() {
            return apiKeyName;
        }

        /*
         * (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
         */
        @Override
        protected boolean validateDialog() {
            // Only an empty name is rejected; a name of blanks passes.
            if (apiKeyName.getText().isEmpty()) {
                IBISMessage.getInstance().showError(getOwner(), getLangString("BPCPAPIKeyDialog.Error.APIKeyNameMissing")); //$NON-NLS-1$
                return false;
            }

            return true;
        }

        /*
         * (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
         */
        @Override
        protected JComponent createInputPane() {

            apiKeyName = IBISComponentFactory.createTextField().withName("APIKEYName"); //$NON-NLS-1$
            apiKeyName.setEditable(true);
            // Prefilled so the user can create a key without typing a name.
            apiKeyName.setText(BPCDeploymentConstants.DEFAULT_API_KEY_NAME);
            DialogPanel panel = new DialogPanel();
            panel.setBorder(INPUT_PANE_BORDER);
            panel.addAsRow("APIKEY_NAME", apiKeyName); //$NON-NLS-1$

            return panel;
        }

        /*
         * (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createLeftSideButtons()
         */
        @Override
        protected List<AbstractButton> createLeftSideButtons() {
            final IBISJButton createButton = IBISComponentFactory.createButton(new AbstractToolsetAction() {

                @Override
                public void perform(ActionEvent event) throws VelnonexException {
                    String apiName = apiKeyName.getText();
                    // If creation throws, perform leaves before updateBPCAPIKey, the success
                    // message and dispose, so the dialog stays open and newApiKey keeps its old
                    // value.
                    newApiKey = BPCPortalUtil.createNewBPCApiKey(apiName);

                    // Notify the parent dialog about the new API key
                    updateBPCAPIKey(newApiKey);

                    String message = BasePanel.getLangString("ServerConfigurationCreateAPIKeySuccess", //$NON-NLS-1$
                            newApiKey.getName());
                    IBISMessage.getInstance().showSuccess(message);

                    // Dispose dialog
                    BPCAPIKeyCreationDialog.this.dispose();
                }
            }).withName("NewAPIKey"); //$NON-NLS-1$
            createButton.setText(getLangString("CreateNewAPIKey")); //$NON-NLS-1$

            IBISJButton cancelButton = IBISComponentFactory.createButton(new CancelAction()).withName(
                "Cancel"); //$NON-NLS-1$

            // The base class buttons are not added, so this dialog offers only Create and Cancel.
            final List<AbstractButton> buttons = new ArrayList<>(2);
            buttons.add(createButton);
            buttons.add(cancelButton);

            return buttons;
        }

        /**
         * Null until a key has been created successfully.
         */
        public BPCAPIKeyPOJO getNewApiKey() {
            return newApiKey;
        }

        @Override
        public String getComponentName() {
            return "BPCAPIKeyCreationDialog";
        }
    }

}
