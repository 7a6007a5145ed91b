/*
 * Edits the remote connector's connection settings in a wizard page: the URL, an optional
 * server-authentication truststore, an optional client-authentication keystore with alias and
 * password, an optional key update time, and an optional connection test. initializePanel builds
 * the sections, prepareComponents fills them from the model, itemStateChanged enables each section
 * according to its checkbox, validatePanel collects input errors, and savePanel writes the
 * settings back. Choosing a file runs showFileDialog, then saveKeyStore, then setValidityDate, so
 * store contents reach the model as soon as a file is picked and the label shows the expiry date.
 * The private key and chain imported by saveKeyStore stay in fields until savePanel packs them
 * into a JKS under SSL_ALIAS.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;
import com.velnonex.ibis.utils.keymanager.KeyManagerUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * A basic class which assists in setting ssl settings
 */
public class SecureRemoteConnectorPanel extends ConnectorWizardBasePanel implements ItemListener {

	private static final IBISTracer TRACER = IBISTracer.getTracer(SecureRemoteConnectorPanel.class);

	/**
	 * Constants for initializing the appropriate mode
	 */
	public static final int WIZARD_MODE = 1;

	// SSL configuration

	public static final String SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR = "SSLKeyStorePasswordRemoteConnector";
	/**
	 * Holds the client keystore as Encoder text in US-ASCII: the re-stored keystore bytes when
	 * PING_TIME is present, the original file bytes otherwise.
	 */
	public static final String SSL_KEYSTORE_REMOTE_CONNECTOR = "SSLKeyStoreRemoteConnector";
	/**
	 * Key of the KeyStoreProperty that holds a loaded KeyStore object; without PING_TIME the
	 * client key's validity date is read from it.
	 */
	public static final String SSL_KEY_REMOTE_CONNECTOR = "SSLKeyRemoteConnector";
	public static final String SSL_KEYSTORE_ALIAS_REMOTE_CONNECTOR = "SSLKeyStoreAliasRemoteConnector";

	/**
	 * Truststore picked in the server authentication section, stored as the encoded bytes of the
	 * chosen file.
	 */
	public static final String SSL_TRUSTSTORE_REMOTE_CONNECTOR = "SSLTrustStoreRemoteConnector";

	/**
	 * Used both as the entry alias and as the key and store password of the JKS that savePanel
	 * builds.
	 */
	public static final String SSL_ALIAS = "velnonex";

	/**
	 * Only the presence of this property is checked; it decides which storage scheme saveKeyStore,
	 * savePanel and setValidityDate use for the client key.
	 */
	public static final String PING_TIME = "PingTime";

	/**
	 * This panel reads and removes the two side-store properties but never writes them.
	 */
	public static final String REMOTE_CONNECTOR_SIDE_TRUSTSTORE = "RemoteConnectorSideTrustStore";
	public static final String REMOTE_CONNECTOR_URL = "RemoteConnectorUrl";
	public static final String REMOTE_CONNECTOR_SIDE_KEYSTORE = "RemoteConnectorSideKeyStore";
	/**
	 * Stored as the decimal string of a millisecond timestamp.
	 */
	public static final String KEYS_UPDATE_TIME = "KeysUpdateTime";
	/**
	 * Suffix of a backup property that showFileDialog uses to restore the previous value when a
	 * newly picked file is rejected.
	 */
	public static final String TMPTMP = "_tmptmp";

	/**
	 * Each constructor here sets WIZARD_MODE; prepareComponents and savePanel touch the URL and
	 * authentication fields only in that mode.
	 */
	protected int mode;

	/**
	 * These labels show the validity dates of the stores; setValidityDate sets their text, colour
	 * and tooltip.
	 */
	private JLabel serverTrustLabel;
	private JLabel serverKeyLabel;
	private JLabel clientTrustLabel;
	private JLabel clientKeyLabel;

	private IBISJTextField serverUrlText;

	private IBISJCheckBox clientAuthCheckBox;
	private IBISJCheckBox serverAuthCheckBox;

	/**
	 * When false, initializePanel leaves out the TestConnectionPanel.
	 */
	private boolean testConnection = true;

	/**
	 * When true, initializePanel adds a StartTimePanel, and prepareComponents, validatePanel and
	 * savePanel read or write it; it defaults to false.
	 */
	private boolean showUpdateTime;
	private String type;

	// AUTH PANELS
	private CheckBoxedGroupPanel serverAuthPanel;
	private CheckBoxedGroupPanel clientAuthPanel;

	/**
	 * Exists only when showUpdateTime was true at initializePanel, and every use is guarded by
	 * that same flag.
	 */
	private StartTimePanel timePanel;

	/**
	 * Set by saveKeyStore when a client keystore is imported and kept for the panel's lifetime, so
	 * a later savePanel can still pack them into the JKS.
	 */
	private PrivateKey myPK;
	private Certificate[] myCerts;

	// *******************************************************************************************************************

	public SecureRemoteConnectorPanel() {
		// Unlike the other constructors, this one also sets a title.
		super();
		this.setTitle(this.getLangString("RemoteConnectorDialogTitle"));
		this.setDescription(this.getLangString("RemoteSSLDescriptionRC"));
		this.mode = WIZARD_MODE;
	}

	public SecureRemoteConnectorPanel(String descr) {
		// Delegates with the connection test turned on.
		this(descr, true);
	}

	public SecureRemoteConnectorPanel(String descr, boolean testConnection) {
		super();
		this.setDescription(descr);
		this.testConnection = testConnection;
		this.mode = WIZARD_MODE;
	}

	// *******************************************************************************************************************

	@Override
	public void initializePanel() {
		// Server Trust
		this.serverAuthPanel = this.createServerAuthPanel();
		// The listener registered on the group panel calls itemStateChanged, which enables or
		// disables that section's content.
		this.serverAuthCheckBox = this.serverAuthPanel.getCheckBox();
		this.serverAuthPanel.addItemListener(this);

		// Client Auth
		this.clientAuthPanel = this.createClientAuthPanel();
		this.clientAuthCheckBox = this.clientAuthPanel.getCheckBox();
		this.clientAuthPanel.addItemListener(this);

		// RowLayout stacks the sections top to bottom: URL, server auth, client auth, then the
		// optional time and test panels.
		JPanel c = new JPanel(new RowLayout());
		c.add(createUrlPanel());
		c.add(this.serverAuthPanel);
		c.add(this.clientAuthPanel);
		if (this.showUpdateTime) {
			// Created here, so showUpdateTime has to be set before initializePanel runs.
			this.timePanel = new StartTimePanel();
			c.add(this.timePanel);
		}
		if (this.testConnection) {
			// add test connection fields
			c.add(new TestConnectionPanel(this));
		}
		this.add(c);
	}


	private JPanel createUrlPanel() {
		TRACER.debug("createUrlPanel:");
		this.serverUrlText = IBISComponentFactory.createTextField().withName("ServerURL");
		// Mandatory here; validatePanel also reports an empty value on its own.
		this.serverUrlText.setMandatory(true); // Set mandatory
		this.serverUrlText.setHint(getLangString("Hint.RemoteConnector.URL"));
		DialogPanel urlPanel = new DialogPanel();
		urlPanel.addAsRow(REMOTE_CONNECTOR_URL, this.serverUrlText);
		return urlPanel;
	}

	@SuppressWarnings("serial")
	private CheckBoxedGroupPanel createServerAuthPanel() {
		TRACER.debug("createServerAuthPanel:");
		// The second name passed below does not match the keystore check in
		// createAuthenticationPanel, so the server section shows a truststore row only.
		String propertyName = SSL_TRUSTSTORE_REMOTE_CONNECTOR;
		this.serverTrustLabel = new JLabel("");
		this.serverKeyLabel = new JLabel("");

		return createAuthenticationPanel(this.getLangString("RemoteConnectorServerAuthentication"), propertyName,
				REMOTE_CONNECTOR_SIDE_KEYSTORE, this.serverTrustLabel, this.serverKeyLabel);
	}


	@SuppressWarnings("serial")
	private CheckBoxedGroupPanel createClientAuthPanel() {
		TRACER.debug("createClientAuthPanel:");
		// A null first name means the client section gets no truststore row, only the keystore
		// row.
		String propertyName1 = null;
		String propertyName2 = SSL_KEYSTORE_REMOTE_CONNECTOR;
		this.clientTrustLabel = new JLabel("");
		this.clientKeyLabel = new JLabel("");

		return createAuthenticationPanel(this.getLangString("RemoteConnectorClientAuthentication"), propertyName1, propertyName2,
				this.clientTrustLabel, this.clientKeyLabel);

	}

	/**
	 * Builds a PropertyLayout grid with one label/button/validity-label row per given property and
	 * wraps it in a CheckBoxedGroupPanel, whose checkbox drives enabling in itemStateChanged.
	 */
	@SuppressWarnings("serial")
	private CheckBoxedGroupPanel createAuthenticationPanel(String title, String propertyName1, String propertyName2,
			JLabel label1, JLabel label2) {
		TRACER.debug("createAuthenticationPanel:");
		JPanel c = new JPanel(new PropertyLayout());

		if (propertyName1 != null) {
			c.add(new JLabel("Truststore:"));
			IBISJButton button = IBISComponentFactory
					.createButton(this.getLangString("ModuleWizardIORemoteConnectorChooseFile")).withName("ChooseTruststoreFile");
			button.setMargin(new Insets(1, 2, 1, 2));
			// The password is null here, so the truststore's validity is read without one.
			button.addActionListener(e -> showFileDialog("", propertyName1, label1, null));


			JPanel p = new JPanel(new BorderLayout());
			p.add(button, BorderLayout.WEST);
			p.add(label1, BorderLayout.CENTER);
			c.add(p);
		}

		// The literal equals SSL_KEYSTORE_REMOTE_CONNECTOR, so only the client section gets this
		// row.
		if ("SSLKeyStoreRemoteConnector".equals(propertyName2)) {
			c.add(new JLabel("Keystore:"));
			IBISJButton button = IBISComponentFactory
					.createButton(this.getLangString("ModuleWizardIORemoteConnectorChooseFile")).withName("ChooseKeystoreFile");
			button.setMargin(new Insets(2, 2, 2, 2));
			// Although null is passed, setValidityDate swaps in the stored keystore password when
			// the model has one.
			button.addActionListener(e -> showFileDialog("", propertyName2, label2, null));

			JPanel p = new JPanel(new BorderLayout());
			p.add(button, BorderLayout.WEST);
			p.add(label2, BorderLayout.CENTER);
			c.add(p);
		}

		// Both authentication sections report the same component name.
		CheckBoxedGroupPanel checkBoxPanel = new CheckBoxedGroupPanel(title, new BorderLayout()) {

			@Override
			public String getComponentName() {
				return "Authentication";
			}
		};

		checkBoxPanel.add(c, BorderLayout.CENTER);
		return checkBoxPanel;
	}


	@Override
	public void prepareComponents() {
		TRACER.debug("prepareComponents:");
		if (this.mode == WIZARD_MODE) {
			// Falls back to a local default URL when the model has none.
			this.serverUrlText.setText(this.getModel().getProperty(REMOTE_CONNECTOR_URL, "http://localhost:8585/rc"));
			// Server authentication starts checked only when a non-empty truststore is stored.
			this.serverAuthCheckBox.setSelected(!this.getModel().getProperty(SSL_TRUSTSTORE_REMOTE_CONNECTOR, "").equals(""));
			if (this.clientAuthCheckBox != null) {
				boolean b1 = !this.getModel().getProperty(SSL_KEYSTORE_REMOTE_CONNECTOR, "").equals("");
				boolean b2 = !this.getModel().getProperty("SSLKeyStoreClientAuth", "").equals("");
				// Client authentication starts checked if either the keystore or the
				// SSLKeyStoreClientAuth property is non-empty.
				this.clientAuthCheckBox.setSelected(b1 || b2);

			}
			char[] pasw;
			setValidityDate(SSL_TRUSTSTORE_REMOTE_CONNECTOR, null, this.serverTrustLabel);
			if (this.getModel().containsProperty(REMOTE_CONNECTOR_SIDE_KEYSTORE)) {
				// A missing password gives an empty char array, not null.
				pasw = this.getModel().getProperty("RemoteConnectorSideKeyStorePassword", "").toCharArray();
				setValidityDate(REMOTE_CONNECTOR_SIDE_KEYSTORE, pasw, this.serverKeyLabel);
			} else {
				TRACER.debug("prepareComponents: serverKeyLabel = " + this.serverKeyLabel + ", serverTrustLabel = "
						+ this.serverTrustLabel);
				// Without a side keystore the server key label simply mirrors the truststore
				// label.
				this.serverKeyLabel.setText(this.serverTrustLabel.getText());
			}
			// The same client keystore password is also used for the side truststore below.
			pasw = this.getModel().getProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR, "").toCharArray();
			setValidityDate(SSL_KEYSTORE_REMOTE_CONNECTOR, pasw, this.clientKeyLabel);
			if (this.getModel().containsProperty(REMOTE_CONNECTOR_SIDE_TRUSTSTORE)) {
				setValidityDate(REMOTE_CONNECTOR_SIDE_TRUSTSTORE, pasw, this.clientTrustLabel);
			} else {
				this.clientTrustLabel.setText(this.clientKeyLabel.getText());
			}
		}
		if (this.showUpdateTime && this.getModel().containsProperty(KEYS_UPDATE_TIME)) {
			// initialize and set the time
			long l = (Long.parseLong(this.getModel().getProperty(KEYS_UPDATE_TIME)));
			TRACER.debug("prepareComponents: time = " + new Date(l));
			this.timePanel.setValuesFromTimestamp(l);
		}
		// Checkboxes set from code may not fire item events, so this call syncs the enabled state;
		// the event argument is not used.
		this.itemStateChanged(null);

	}

	/**
	 * Writes the settings back, dropping the stored files of any unchecked section, then rebuilds
	 * the client key JKS; any failure in that last step is only logged, so saving never throws
	 * from there.
	 */
	@Override
	public void savePanel() {
		TRACER.debug("savePanel()");
		if (this.mode == WIZARD_MODE) {
			// The URL, and the RemoteConnector flag with it, are written only while the field is
			// enabled.
			if (this.serverUrlText.isEnabled()) {
				this.getModel().setProperty(REMOTE_CONNECTOR_URL, this.serverUrlText.getText().trim());
				this.getModel().setProperty("RemoteConnector", true);
			}
			if (!this.serverAuthCheckBox.isSelected()) {
				this.getModel().removeProperty(SSL_TRUSTSTORE_REMOTE_CONNECTOR);
				this.getModel().removeProperty(REMOTE_CONNECTOR_SIDE_TRUSTSTORE);
			}
			// Unchecking client authentication removes the keystore, key, password, alias and the
			// remote-side keystore entries together.
			if ((this.clientAuthCheckBox == null) || !this.clientAuthCheckBox.isSelected()) {
				this.getModel().removeProperty(SSL_KEYSTORE_REMOTE_CONNECTOR);
				this.getModel().removeProperty(SSL_KEY_REMOTE_CONNECTOR);
				this.getModel().removeProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR);
				this.getModel().removeProperty(SSL_KEYSTORE_ALIAS_REMOTE_CONNECTOR);
				this.getModel().removeProperty("RemoteConnectorSideKeyStorePassword");
				this.getModel().removeProperty(REMOTE_CONNECTOR_SIDE_KEYSTORE);
			}
		}

		if (this.showUpdateTime) {
			// Set keys update time
			long timestamp = this.timePanel.getValueAsTimestamp();
			this.getModel().setProperty(KEYS_UPDATE_TIME, String.valueOf(timestamp));
		}

		try {
			// load(null, null) is needed to initialise an empty store before entries can be added;
			// without an imported key the stored store stays empty.
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null, null);
			if (this.myCerts != null && this.myPK != null) {
				ks.setKeyEntry(SSL_ALIAS, this.myPK, SSL_ALIAS.toCharArray(), this.myCerts);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ks.store(baos, SSL_ALIAS.toCharArray());
			baos.close();

			// The KeyStoreProperty is written only when PING_TIME is absent, and replaces a stored
			// one only when a key was imported in this session. The alias property
			// below is set to SSL_ALIAS either way.
			if (!this.getModel().containsProperty(PING_TIME) && ((this.myCerts != null && this.myPK != null)
					|| !this.getModel().containsProperty(SSL_KEY_REMOTE_CONNECTOR))) {
				// Example: PING_TIME absent, nothing imported this session, and a key property
				// already stored: the condition is false and the stored key is kept.
				KeyStoreProperty p = new KeyStoreProperty(SSL_KEY_REMOTE_CONNECTOR);
				p.setValue(ks);
				this.getModel().setProperty(p);
			}

			this.getModel().setProperty(SSL_KEYSTORE_ALIAS_REMOTE_CONNECTOR, SSL_ALIAS);

		} catch (Exception ex) {
			TRACER.warn("savePanel()", ex);
		}
	}


	/**
	 * Collects every problem into one WizardErrors instead of stopping at the first.
	 */
	@Override
	public WizardErrors validatePanel() {
		TRACER.debug("validatePanel()");
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		if (StringUtil.isNotSet(this.serverUrlText.getText().trim())) {
			errors.addError(getLangString("ModuleWizardIORemoteConnectorMissingUrl"), this.serverUrlText);
		} else {
			// check URL for wrong syntax
			try {
				// Only the syntax is checked: for example "localhost:8585" is rejected because
				// "localhost" is read as an unknown protocol.
				new URL(this.serverUrlText.getText());
			} catch (MalformedURLException ex) {
				TRACER.error("validatePanel: ", ex);
				errors.addError(getLangString("ModuleWizardIORemoteConnectorWrongUrl"), this.serverUrlText);
			}

		}

		// The keystore check sits inside this block, so a missing keystore is reported only when
		// server authentication is checked too.
		if ((this.serverAuthCheckBox != null) && this.serverAuthCheckBox.isSelected()) {
			String propertyName1 = SSL_TRUSTSTORE_REMOTE_CONNECTOR;
			if (this.getModel().getProperty(propertyName1, "").trim().length() == 0) {
				errors.addError(getLangString("ModuleWizardIORemoteConnectorMissingTrustStore"), null);
			}

			if ((this.clientAuthCheckBox != null) && this.clientAuthCheckBox.isSelected()) {

				if (this.getModel().getProperty(SSL_KEYSTORE_REMOTE_CONNECTOR, "").trim().length() == 0) {
					errors.addError(getLangString("ModuleWizardIORemoteConnectorMissingKeyStore"), null);
				}
			}
		}

		if (this.showUpdateTime) {
			if (!this.timePanel.isValidDate()) {
				errors.addError(getLangString("SchedulerEditorWarnWrongStartdate"), this.timePanel);
			}
		}
		return errors;
	}

	/**
	 * Reads a picked file into the model: a client keystore is opened and its key extracted with a
	 * user-supplied alias and password, while any other property just stores the file's encoded
	 * bytes.
	 */
	private void saveKeyStore(File file, String propertyName) {
		TRACER.debug("saveKeyStore: propertyName = " + propertyName);
		char[] password = new char[] {};
		String alias = "";
		if (file.exists()) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (SSL_KEYSTORE_REMOTE_CONNECTOR.equals(propertyName)) {
					FileInputStream fis = null;
					KeyStore ks = KeyStore.getInstance("JKS");
					fis = new FileInputStream(file);
					// The store is loaded without a password, so its integrity is not checked; the
					// key password asked for next is what unlocks the entry.
					ks.load(fis, null);
					SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(getParentFrame());
					dialog.pack();
					dialog.pack();
					dialog.setLocationRelativeTo(getParentFrame());
					dialog.setVisible(true);
					// On cancel, nothing is written to the model.
					if (dialog.isCanceled()) {
						return;
					}
					if (!dialog.isCanceled()) {
						alias = dialog.getAlias();
						password = dialog.getPassword();
						// A wrong password or a non-key entry throws here and ends in the catch
						// below, which shows an import error.
						this.myPK = (PrivateKey) ks.getKey(alias, password);
						this.myCerts = ks.getCertificateChain(dialog.getAlias());
						ks.setKeyEntry(alias, this.myPK, password, this.myCerts);
						// The whole store is written with the entry's password as the store
						// password; these bytes are used only in the PING_TIME branch.
						ks.store(baos, password);
						baos.close();
					}

					// With PING_TIME the re-stored bytes are kept; without it the KeyStore object
					// and the original file bytes are both kept.
					if (this.getModel().containsProperty(PING_TIME)) {
						this.getModel().setProperty(SSL_KEYSTORE_REMOTE_CONNECTOR,
								new String(Encoder.encode(baos.toByteArray()), StandardCharsets.US_ASCII));
					} else {
						KeyStoreProperty p = new KeyStoreProperty(SSL_KEY_REMOTE_CONNECTOR);
						p.setValue(ks);
						this.getModel().setProperty(p);
						this.getModel().setProperty(SSL_KEYSTORE_REMOTE_CONNECTOR,
								new String(Encoder.encode(new FileInputStream(file)), StandardCharsets.US_ASCII));
					}

					this.getModel().setProperty(
							new PasswordProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR, String.valueOf(password)));
					this.getModel().setProperty(SSL_KEYSTORE_ALIAS_REMOTE_CONNECTOR, alias);
				} else {
					// A new FileInputStream is opened here for Encoder to read.
					this.getModel().setProperty(propertyName,
							new String(Encoder.encode(new FileInputStream(file)), StandardCharsets.US_ASCII));
				}
			} catch (Exception ex) {
				TRACER.error("saveKeyStore: ", ex);
				IBISMessage.getInstance().showErrorByKey("SMIMEPrivateKeyImportFailed");
			}
		} else {
			// file does not exist
			IBISMessage.getInstance().showWarning(this,
					getLangString("ModuleWizardIORemoteConnectorMissingFile") + " " + file, "");
		}
	}

	/**
	 * Before loading, the old value is copied to a backup property; if validation then removes the
	 * new value, the backup is put back, and the backup is removed in every case.
	 */
	private void showFileDialog(String title, final String propertyName, JLabel label, char[] password) {
		TRACER.debug("showFileDialog: title = " + title + ", propertyName = " + propertyName);
		IBISFileChooser fileChooser = new IBISFileChooser(title);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The chooser is shown with no parent component.
		int val = fileChooser.showOpenDialog(null);
		if (val == JFileChooser.APPROVE_OPTION) {
			if (this.getModel().containsProperty(propertyName)) {
				this.getModel().setProperty(propertyName + TMPTMP, this.getModel().getProperty(propertyName));
			}
			this.saveKeyStore(fileChooser.getSelectedFile(), propertyName);
			// Passing picked=true makes setValidityDate read the freshly written value and report
			// load failures.
			setValidityDate(propertyName, password, label, true);
			if (!this.getModel().containsProperty(propertyName) && this.getModel().containsProperty(propertyName + TMPTMP)) {
				this.getModel().setProperty(propertyName, this.getModel().getProperty(propertyName + TMPTMP));
			}
			this.getModel().removeProperty(propertyName + TMPTMP);
		}
	}

	private void setValidityDate(String propertyName, char[] password, JLabel label) {
		setValidityDate(propertyName, password, label, false);
	}

	/**
	 * Finds the store's validity date from the model and writes it into the label; the passed
	 * password is replaced by the stored keystore password when that exists.
	 */
	private void setValidityDate(String propertyName, char[] password, JLabel label, boolean picked) {
		TRACER.debug("setValidityDate: propertyName = " + propertyName);
		long date;
		String s = "               ";
		if (SSL_KEYSTORE_REMOTE_CONNECTOR.equals(propertyName)
				&& (this.getModel().getProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR) != null)) {
			password = this.getModel().getProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR).toCharArray();
		}
		if (label != null) {
			// The tooltip is cleared first so an old expiry warning does not stay when the new
			// store is valid.
			label.setToolTipText(null);
		}
		if ((propertyName != null) && this.getModel().containsProperty(propertyName)) {
			// Acts as an out-parameter through which getValidityAndExceptions hands back a load
			// failure.
			Exception[] exs = new Exception[1];
			date = 0;
			// Without PING_TIME the client key's validity comes from the KeyStoreProperty written
			// by saveKeyStore or savePanel, not from the encoded file property.
			// A file the user has just picked is read with getValidityAndExceptions, which puts a
			// load failure into exs.
			if (SSL_KEYSTORE_REMOTE_CONNECTOR.equals(propertyName)
					&& !this.getModel().containsProperty(PING_TIME)) {
				date = KeyManagerUtil.getValidity(
						PropertyHelper.getPropertyByMapPath(this.getModel(), SSL_KEY_REMOTE_CONNECTOR), password);
			} else if (picked) {
				date = KeyManagerUtil.getValidityAndExceptions(this.getModel().getProperty(propertyName, ""), password, exs);
			} else {
				date = KeyManagerUtil.getValidity(PropertyHelper.getPropertyByMapPath(this.getModel(), propertyName),
						password);
			}

			s = getString(propertyName, label, s, exs, date);
		}
		if (label != null) {
			if (StringUtil.isSet(s)) {
				label.setText(" " + this.getLangString("RemoteConnectorValidity") + " " + s + " ");
			} else {
				label.setText("");
			}
		}

	}

	/**
	 * A non-zero date is formatted as ISO 8601 and turned red with a tooltip if it is already in
	 * the past; a zero date with a recorded exception shows an error instead.
	 */
	private String getString(String propertyName, JLabel label, String s, Exception[] exs, long date) {
		if (date != 0) {
			// Example: a certificate that expired yesterday has a date below the current millis,
			// so the label is turned red.
			if (date < System.currentTimeMillis() && label != null) {
				label.setForeground(Color.red);
				label.setToolTipText(this.getLangString("ValidityExpired"));
			}
			s = new ISO8601DateFormat().format(new Date(date));
		} else if (exs[0] != null) {
			// Only a VelnonexException that wraps an IOException removes the property, which lets
			// showFileDialog restore the previous value.
			if ((exs[0] instanceof VelnonexException) && (((VelnonexException) exs[0]).getNestedException() != null)
					&& (((VelnonexException) exs[0]).getNestedException() instanceof IOException)) {
				TRACER.debug("setValidityDate: remove propertyName = " + propertyName);
				this.getModel().removeProperty(propertyName);
			}
			// A truststore error whose message mentions "keystore" is replaced by the
			// InvalidTrustStoreFormat message.
			if (SSL_TRUSTSTORE_REMOTE_CONNECTOR.equals(propertyName)
					&& (exs[0].getMessage().indexOf("keystore") != -1)) {
				exs[0] = new VelnonexException("InvalidTrustStoreFormat");
			}
			IBISMessage.getInstance().showError(this, exs[0]);
		}
		return s;
	}

	/**
	 * enable and disable all the components
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		TRACER.debug("itemStateChanged:");
		// The null checks let this run before initializePanel has created the checkboxes; the
		// event itself is ignored and both sections are set from their current state.
		if (this.serverAuthCheckBox != null) {
			if (this.serverAuthCheckBox.isSelected()) {
				TRACER.debug("itemStateChanged: serverAuthCheckBox.isSelected()");
				this.serverAuthPanel.setContentEnabled(true);
			} else {
				this.serverAuthPanel.setContentEnabled(false);

			}
		}

		if (this.clientAuthCheckBox != null) {
			boolean isSelected = this.clientAuthCheckBox.isSelected();
			this.clientAuthPanel.setContentEnabled(isSelected);
		}
		this.repaint();
	}

	/**
	 * The test sends the whole model as one string, under the current user's name and the label
	 * "Remote Connector", to the client's connection test.
	 */
	private class MyTestCase extends TestCase {

		public MyTestCase(WizardBasePanel panel) {
			super(panel);
		}

		@Override
		public void runTest() throws Exception {
			// This instance ignores connection errors, so a failure to connect surfaces from
			// testConnection instead.
			I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
			client.testConnection(CurrentUser.getName(), "Remote Connector",
					SecureRemoteConnectorPanel.this.getModel().saveToString());
		}

	}

	@Override
	public TestCase getTestCase() {
		// Each call builds a new test case bound to this panel, so it reads the model as it is at
		// test time.
		return new MyTestCase(this);
	}
}
