/*
 * A Swing panel that lets the user switch SSL client authentication on and pick either a keystore
 * file, which is opened with a password asked from the user, or a keystore alias chosen through a
 * ChooseAliasPanel. The loaded keystore, its file and its password are held in fields that are
 * shared by three paths: the browse action, prepareAuthenticationPanel, which fills them from
 * ConnectionData, and savePanelToConnectionData, which copies them back. A group checkbox and two
 * radio buttons in one ButtonGroup decide which inner components are enabled. isValidPanel checks
 * the chosen option against that shared state.
 */
package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SSLKeyStoreFileFilter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.security.KeyStore;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;

/**
 * Client-side part of the SSL dialog; loading the keystore, creating the file chooser and showing
 * the validity date rely on helpers inherited from AbstractSSLAuthenticationPanel.
 */
public class SSLClientAuthenticationPanel extends AbstractSSLAuthenticationPanel {

	/**
	 * Bound to the "ssldialog" bundle of SSLConfigDialog and used only by getLangString; many
	 * other labels here come from BasePanel.getLangString instead.
	 */
	private final transient ResourceManager resourceManager;

	private CheckBoxedGroupPanel clientAuthenticationPanel;

	/*Keystore authentication elements/components*/

	private IBISJTextField txtClientAuthenticationKeyStore;

	private BrowsableTextComponent browseKeyStore;

	private SSLAuthenticationDecoratorLabel lblClientKeyStoreValidity;



	/**
	 * Null until a keystore loads in the browse action or in prepareClientKeyStore; isValidPanel
	 * treats null as no keystore when the keystore option is selected.
	 */
	private transient KeyStore keyStore;

	/**
	 * Besides being saved, a non-null file stops prepareClientAuthenticationPanel from reloading
	 * the keystore from connection data.
	 */
	private File keyStoreFile;

	/**
	 * Keeps the inherited NO_PASSWORD unless the connection data holds a set password or the user
	 * loads a file through the browse action.
	 */
	private char[] keyStorePassword = NO_PASSWORD;

	/*Alias authentication elements/components */
	private IBISJTextField aliasTextbox;

	private BrowsableTextComponent aliasBrowsableTextComponent;

	private IBISJRadioButton requireAliasAuthenticationRB;

	private IBISJRadioButton requireKeystoreRB;





	/**
	 * When showAlias is false, neither radio button nor the alias row is added, so only the
	 * keystore file row is shown.
	 */
	public SSLClientAuthenticationPanel(boolean showAlias){
		this.resourceManager = ResourceManager.getInstance(SSLConfigDialog.class, "ssldialog");
		this.setLayout(new BorderLayout(5, 5));
		this.add(createPanel(showAlias), BorderLayout.CENTER);
	}

	public boolean isClientAuthenticationSelected() {
		return this.clientAuthenticationPanel.isSelected();
	}

	public File getClientKeyStoreFile() {
		return this.keyStoreFile;
	}

	public char[] getClientKeyStorePassword() {
		return this.keyStorePassword;
	}

	public KeyStore getClientKeyStore() {
		return this.keyStore;
	}



	/**
	 * The text fields, radio buttons and browse components must all exist before the listeners
	 * below fire, because they read these fields when an event arrives.
	 */
	private Component createPanel(boolean showAlias) {

		// client authentication
		this.clientAuthenticationPanel = new CheckBoxedGroupPanel(	this.getLangString("login.dialog.ssl.clientAuthTitle")) {
			@Override
			public String getComponentName() {
				return "ClientAuthentication";
			}

			@Override
			public void setContentEnabled(final boolean aEnabled) {
				super.setContentEnabled(aEnabled);
				SSLClientAuthenticationPanel.this.txtClientAuthenticationKeyStore.setEditable(false);
				SSLClientAuthenticationPanel.this.aliasTextbox.setEditable(false);
				SSLClientAuthenticationPanel.this.browseKeyStore.setEnabled(aEnabled && !SSLClientAuthenticationPanel.this.requireAliasAuthenticationRB.isSelected());
				SSLClientAuthenticationPanel.this.aliasBrowsableTextComponent.setEnabled(aEnabled  && SSLClientAuthenticationPanel.this.requireAliasAuthenticationRB.isSelected());

			}


		};

		/* Radiobuttons */
		final ButtonGroup radioButtonGroup = new ButtonGroup();

		this.requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
		radioButtonGroup.add(this.requireAliasAuthenticationRB);
		this.requireAliasAuthenticationRB.setEnabled(true);

		IBISComponentFactory.createTextField("").withName("Alias");

		buildAliasAuthenticationPanel();
		// Because both radios share one ButtonGroup, selecting the keystore radio deselects the
		// alias radio and fires this listener too, so the alias side and the keystore side are
		// always set to opposite states.
		final ItemListener radioButtonListener = e -> {

			SSLClientAuthenticationPanel.this.aliasTextbox.setEnabled(SSLClientAuthenticationPanel.this.requireAliasAuthenticationRB.isSelected());
			SSLClientAuthenticationPanel.this.aliasTextbox.setEditable(false);
			SSLClientAuthenticationPanel.this.aliasBrowsableTextComponent.getBrowseButton().setEnabled(SSLClientAuthenticationPanel.this.requireAliasAuthenticationRB.isSelected());
			SSLClientAuthenticationPanel.this.txtClientAuthenticationKeyStore.setEnabled(!SSLClientAuthenticationPanel.this.requireAliasAuthenticationRB.isSelected());
			SSLClientAuthenticationPanel.this.browseKeyStore.setEnabled(!SSLClientAuthenticationPanel.this.requireAliasAuthenticationRB.isSelected());
		};

		this.requireAliasAuthenticationRB.addItemListener(radioButtonListener);
		this.requireAliasAuthenticationRB.setEnabled(true);


		this.requireKeystoreRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("ssl.dialog.select.keystore.file.radiobutton")).withName("ClientKeystore");
		radioButtonGroup.add(this.requireKeystoreRB);
		this.requireKeystoreRB.setEnabled(true);

		/* Panels */
		final IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
		// The 22-pixel left inset places each option's content under its radio button.
		aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
		// This second build makes the alias panel that is actually shown; its text box and browse
		// component replace the ones stored by the earlier call, and the listeners act on them
		// because they read the fields at event time.
		aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(),BorderLayout.CENTER);

		final IBISJPanel clientAuthKeystoreFileContainerPanel = new IBISJPanel(new BorderLayout());
		clientAuthKeystoreFileContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
		clientAuthKeystoreFileContainerPanel.add(buildKeystoreFilePanel(),BorderLayout.CENTER);


		// Even with no radio shown, the group listener below still selects requireKeystoreRB, so
		// the keystore check in isValidPanel still applies.
		if(showAlias){
			this.clientAuthenticationPanel.addAsRow(this.requireKeystoreRB);
		}

		//reuse keystore that is established for both options
		this.clientAuthenticationPanel.addAsRow(clientAuthKeystoreFileContainerPanel);

		if(showAlias){
			this.clientAuthenticationPanel.addAsRow(this.requireAliasAuthenticationRB);
			this.clientAuthenticationPanel.addAsRow(aliasAuthenticationContainerPanel);
		}


		// When the group checkbox turns on, the keystore field becomes mandatory and the keystore
		// radio is selected, so each time client authentication is switched on the choice goes
		// back to the keystore file.
		this.clientAuthenticationPanel.addItemListener(e -> {

			SSLClientAuthenticationPanel.this.clientAuthenticationPanel.setContentEnabledOrDisabled();
			SSLClientAuthenticationPanel.this.txtClientAuthenticationKeyStore
			.setMandatory(SSLClientAuthenticationPanel.this.clientAuthenticationPanel.isSelected());
			SSLClientAuthenticationPanel.this.requireKeystoreRB.setSelected(SSLClientAuthenticationPanel.this.clientAuthenticationPanel.isSelected());
			SSLClientAuthenticationPanel.this.aliasBrowsableTextComponent.setEnabled(SSLClientAuthenticationPanel.this.clientAuthenticationPanel.isSelected() && SSLClientAuthenticationPanel.this.requireAliasAuthenticationRB.isSelected());
		});

		return this.clientAuthenticationPanel;

	}

	/**
	 * Limits the inherited chooser to keystore files by adding SSLKeyStoreFileFilter.
	 */
	@Override
	public IBISFileChooser createFileChooser(final String aTitle) {
		final IBISFileChooser chooser = super.createFileChooser(aTitle);
		chooser.setFileFilter(new SSLKeyStoreFileFilter());
		return chooser;
	}

	/**
	 * Loads through the inherited loadKeyStoreFile; callers here treat a null result as a failed
	 * load and keep their earlier state.
	 */
	public KeyStore loadKeyStore(final File aKeyStoreLocationFile, final char[] aKeyStorePassword) {

		return this.loadKeyStoreFile(aKeyStoreLocationFile, getKeyStoreLoaderStrategy(aKeyStorePassword));
	}

	/**
	 * Protected so that a subclass can supply a different loading strategy for the same password.
	 */
	protected KeyStoreFileLoaderStrategy getKeyStoreLoaderStrategy(final char[] aKeyStorePassword) {
		return new KeyStoreFileLoaderStrategy(aKeyStorePassword);
	}



	@Override
	public void prepareAuthenticationPanel(final ConnectionData aConnectionData) {
		prepareClientAuthenticationPanel(aConnectionData);
	}

	/**
	 * The keystore is prepared only while no file is set, so calling this again after a load or a
	 * browse keeps the current keystore. The path is shown only when both the store and the file
	 * are present, and the enabled state is synced even when the connection data is null.
	 */
	private void prepareClientAuthenticationPanel(final ConnectionData aConnectionData) {
		if (aConnectionData != null) {
			this.clientAuthenticationPanel.setSelected(aConnectionData.isClientAuth());
			if (this.isClientAuthenticationSelected() && this.keyStoreFile == null) {
				this.prepareClientKeyStore(aConnectionData);
				if (this.keyStore != null && this.keyStoreFile != null) {
					this.txtClientAuthenticationKeyStore.setText(this.keyStoreFile.getAbsolutePath());
				}
			}
		}
		this.clientAuthenticationPanel.setContentEnabledOrDisabled();
	}

	/**
	 * Prepares the keyStore, which contains the client keyStore data
	 * @param aConnectionData SSL Connection data
	 */
	private void prepareClientKeyStore(final ConnectionData aConnectionData) {

		// The option strings "keyFile" and "aliasText" are the same ones savePanelToConnectionData
		// writes. A keystore already held in the connection data is reused, and the file is loaded
		// only when none is held; with an unset password, loading uses the current
		// keyStorePassword.
		if(aConnectionData instanceof SSLConnectionData && aConnectionData.getClientAliasOption().contains("keyFile")){

			this.requireKeystoreRB.setEnabled(true);
			this.keyStore = ((SSLConnectionData) aConnectionData).getClientKeyStore();
			this.keyStoreFile = aConnectionData.getClientKeyStoreFile();
			if (StringUtil.isSet(aConnectionData.getClientKeyStorePassword())) {
				this.keyStorePassword = aConnectionData.getClientKeyStorePassword().toCharArray();
			}

			if (this.keyStore == null) {
				this.keyStore = loadKeyStore(aConnectionData.getClientKeyStoreFile(), this.keyStorePassword);
			}
		}else if(aConnectionData instanceof SSLConnectionData && aConnectionData.getClientAliasOption().contains("aliasText")){

			// For the alias option only the radio and the alias text are set; keyStore and
			// keyStoreFile stay as they were.
			this.requireAliasAuthenticationRB.setSelected(true);
			this.aliasTextbox.setText(((SSLConnectionData)aConnectionData).getKeyStoreAlias());
		}

		// Once a keystore exists, its validity date is shown in the label and the path field stops
		// being mandatory.
		if (this.keyStore != null) {
			this.decorateKeyStoreValidityDate(this.keyStore, this.lblClientKeyStoreValidity);
			this.txtClientAuthenticationKeyStore.setMandatory(false);
		}
	}

	/**
	 * Checks if the panel is valid or not. Invalid Panels
	 * won't be accepted.
	 *
	 *
	 * @return True if the panel doesn't contain any invalid data
	 */
	@Override
	public boolean isValidPanel() {


		// The keystore check comes first and the alias check second. Each shows a warning, moves
		// focus to the matching browse button and returns false at the first failure. For example,
		// with client authentication on, the alias radio selected and empty alias text, the
		// aliasNotFound warning is shown and false is returned.
		if (this.isClientAuthenticationSelected() && this.requireKeystoreRB.isSelected() && this.keyStore == null) {
			IBISMessage.getInstance().showWarning(this, this.getLangString("login.dialog.ssl.keyStoreFileNotFound"));
			ComponentUtils.requestFocus(this.browseKeyStore.getBrowseButton());
			return false;
		}

		if(this.isClientAuthenticationSelected() && this.requireAliasAuthenticationRB.isSelected() && this.aliasTextbox.getText().isEmpty()){
			IBISMessage.getInstance().showWarning(this, BasePanel.getLangString("login.dialog.ssl.aliasNotFound"));
			ComponentUtils.requestFocus(this.aliasBrowsableTextComponent.getBrowseButton());
			return false;
		}
		return true;
	}

	@Override
	public void savePanelToConnectionData(final SSLConnectionData aConnectionData) {
		// The clientAuth flag is always written, but the other fields are written only when it is
		// on, so with authentication off any earlier values already in aConnectionData stay. File,
		// password and store are written for both options, and the alias only for the alias
		// option.
		aConnectionData.setClientAuth(this.isClientAuthenticationSelected());
		if (this.isClientAuthenticationSelected()) {
			aConnectionData.setClientKeyStoreFile(this.getClientKeyStoreFile());
			aConnectionData.setClientKeyStorePassword(new String(this.getClientKeyStorePassword()));
			aConnectionData.setClientKeyStore(this.getClientKeyStore());
			if(requireKeystoreRB.isSelected()){
				aConnectionData.setClientAliasOption("keyFile");
			}else if(requireAliasAuthenticationRB.isSelected()){
				aConnectionData.setClientAliasOption("aliasText");
				final String aliasKeyStore = aliasTextbox.getText();
				aConnectionData.setKeyStoreAlias(aliasKeyStore);
			}

		}
	}


	@Override
	public String getComponentName() {
		return "SSLClientAuthentication";
	}

	private String getLangString(final String aLangKey) {
		return this.resourceManager.getString(aLangKey);
	}



	/**
	 * The ChooseAliasPanel text box and selection component are stored in fields, replacing any
	 * stored by an earlier call.
	 */
	private IBISJPanel buildAliasAuthenticationPanel() {
		final ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel("Keystore");
		this.aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
		this.aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
		return aliasAuthenticationPanel;
	}

	private DialogPanel buildKeystoreFilePanel() {
		final DialogPanel keystoreFilePanel = new DialogPanel();
		this.txtClientAuthenticationKeyStore = IBISComponentFactory.createTextField().withName("ClientKeystore");
		this.txtClientAuthenticationKeyStore.setPreferredSize(new Dimension(200, 17));
		this.browseKeyStore = new BrowsableTextComponent(this.txtClientAuthenticationKeyStore,
				BasePanel.getLangString("login.dialog.ssl.keyStoreFile.tooltip"), new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						final File file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.keystore.upload"));
						if (file != null) {
							final char[] password = getPasswordFromUser();
							final KeyStore store = loadKeyStore(file, password);
							if (store != null) {
								SSLClientAuthenticationPanel.this.keyStore = store;
								SSLClientAuthenticationPanel.this.keyStoreFile = file;
								SSLClientAuthenticationPanel.this.keyStorePassword = password;
								decorateKeyStoreValidityDate(SSLClientAuthenticationPanel.this.keyStore, SSLClientAuthenticationPanel.this.lblClientKeyStoreValidity);
								SSLClientAuthenticationPanel.this.txtClientAuthenticationKeyStore.setText(file.getAbsolutePath());
							}
						}
					}
				});
		// An anonymous subclass whose only change is the component name it reports.
		this.lblClientKeyStoreValidity = new SSLAuthenticationDecoratorLabel() {
			@Override
			public String getComponentName() {
				return "ServerValidity";
			}
		};

		keystoreFilePanel.add(new IBISJLabel(BasePanel.getLangString("login.dialog.ssl.keyStoreFile")), this.txtClientAuthenticationKeyStore);
		keystoreFilePanel.add(this.browseKeyStore);
		// The validity row shows the label that the browse action and prepareClientKeyStore update
		// through decorateKeyStoreValidityDate.
		keystoreFilePanel.addAsRow(new IBISJLabel(BasePanel.getLangString("ssl.dialog.valid.until")), this.lblClientKeyStoreValidity);
		return keystoreFilePanel;
	}


}
