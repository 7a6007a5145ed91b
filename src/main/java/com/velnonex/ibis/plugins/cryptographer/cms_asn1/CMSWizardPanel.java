/*
 * Builds a wizard page that sets up CMS encryption and decryption for a module: one check-box
 * group with an algorithm choice and a recipient certificate, and one holding a private key with
 * its chain. prepareComponents copies the module properties into the check boxes, the combo box
 * and the fields encryptCertificate and decryptKeystore. The two upload buttons replace those
 * fields from files the user picks, and savePanel writes them back as text produced by Encoder.
 * validatePanel reports an error for each enabled group whose field is still null, and the
 * validity labels show the expiry date of what is held.
 */
package com.velnonex.ibis.plugins.cryptographer.cms_asn1;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasDialog;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class CMSWizardPanel extends ModuleEditorWizardBasePanel {

	private static final IBISTracer TRACER = IBISTracer.getTracer(CMSWizardPanel.class);

	/**
	 * Alias of the single key entry in the key store rebuilt by choosePrivateKeyOrKeystore;
	 * getKeystoreValidityDate reads the chain under it, and savePanel stores it as
	 * CMS.Decrypt.Alias.
	 */
	private static final String ALIAS = "velnonex";
	/**
	 * Protects both the rebuilt key store and its key entry, in memory and when serialized by
	 * getDecryptKeyStore; savePanel stores it as CMS.Decrypt.Password so prepareKeystore can load
	 * the saved store again.
	 */
	private static final String KEYSTORE_PW = "<keystore-password>";
	private static final String[] ENCRYPTION_ALGORITHMS = MIMEUtils.ENCRYPTION_ALGORITHMS;

	private IBISJCheckBox encryptCheckbox;
	private IBISJButton encryptUploadTruststore;
	private IBISJComboBox<String> encryptAlgorithms;
	private IBISJLabel encryptTruststoreValidity;
	/**
	 * Recipient certificate, null until read from the properties or from a file; validatePanel
	 * rejects the page while encryption is ticked and this is null.
	 */
	private Certificate encryptCertificate;

	private IBISJCheckBox decryptCheckbox;
	private IBISJButton decryptUploadKeystore;
	private IBISJLabel decryptKeystoreValidity;
	/**
	 * Holds one key entry under ALIAS when built from an uploaded file; when read by
	 * prepareKeystore it is the JKS store saved earlier.
	 */
	private KeyStore decryptKeystore;

	@Override
	public String getTitle() {
		return getLangString( "CryptographerCMSWizardTitle" );
	}

	@Override
	public String getDescription() {
		return getLangString( "CryptographerCMSWizardDesc" );
	}

	@Override
	protected void initializePanel() {
		IBISJPanel panel =
			IBISComponentFactory.createPanel( new PropertyLayout() ).withName( "Cms" );
		panel.add( createEncryptionPanel(), "FullRow" );
		panel.add( createDecryptionPanel(), "FullRow" );

		// group the check boxes
		ComponentUtils.group( encryptCheckbox, decryptCheckbox );

		addScrollable( panel );
	}

	private JComponent createEncryptionPanel() {
		encryptUploadTruststore =
			IBISComponentFactory
				.createButton( getLangString( "CryptographerCMSUploadTruststore" ) )
				.withName( "UploadTruststore" );
		// The chosen file may be a single certificate or a JKS store; getCertificateFromFile tries
		// both.
		encryptUploadTruststore.addActionListener( this::setUserChosenCertificate );
		encryptTruststoreValidity =
			IBISComponentFactory.createLabel().withName( "Validity" );
		DialogPanel validityPanel = new DialogPanel();
		validityPanel.addAsRow( "CryptographerCMSValidity", encryptTruststoreValidity );
		encryptAlgorithms =
			IBISComponentFactory.createComboBox( ENCRYPTION_ALGORITHMS )
				.withName( "algorithms" );
		CheckBoxedGroupPanel panel =
			new CheckBoxedGroupPanel( getLangString( "CryptographerCMSEncryptionSettings" ) ) {

				@Override
				public String getComponentName() {
					return "Encrypt";
				}

			};
		encryptCheckbox = panel.getCheckBox();
		panel.addItemListener( e -> panel.setContentEnabledOrDisabled() );
		panel.addAsRow( "CryptographerCMSAlgorithm", encryptAlgorithms );
		panel.addAsRow( encryptUploadTruststore, validityPanel );
		// Applied once here so the rows match the box's initial state; the item listener only
		// reacts to later toggles.
		panel.setContentEnabledOrDisabled();
		return panel;
	}

	private JComponent createDecryptionPanel() {
		decryptUploadKeystore =
			IBISComponentFactory
				.createButton( getLangString( "CryptographerCMSUploadKeystore" ) )
				.withName( "UploadKeystore" );
		// The chosen file must be a JKS store holding a private key entry.
		decryptUploadKeystore.addActionListener( this::choosePrivateKeyOrKeystore );
		decryptKeystoreValidity =
			IBISComponentFactory.createLabel().withName( "Validity" );
		DialogPanel validityPanel = new DialogPanel();
		validityPanel.addAsRow( "CryptographerCMSValidity", decryptKeystoreValidity );
		CheckBoxedGroupPanel panel =
			new CheckBoxedGroupPanel( getLangString( "CryptographerCMSDecryptionSettings" ) ) {

				@Override
				public String getComponentName() {
					return "Decrypt";
				}

			};
		decryptCheckbox = panel.getCheckBox();
		panel.addItemListener( e -> panel.setContentEnabledOrDisabled() );
		panel.addAsRow( decryptUploadKeystore, validityPanel );
		panel.setContentEnabledOrDisabled();
		return panel;
	}

	@Override
	protected void prepareComponents() {
		ModulePropertyHandler model = getModel();

		// Encryption is on and decryption (below) off when the properties are absent.
		encryptCheckbox.setSelected( model.getBoolProperty( "CMS.Encrypt", true ) );
		String algorithm = model.getProperty( "CMS.Encrypt.Algorithm", ENCRYPTION_ALGORITHMS[0] );
		List<String> algorithms = Arrays.asList( ENCRYPTION_ALGORITHMS );
		// A stored name not found in ENCRYPTION_ALGORITHMS falls back to the first entry, the same
		// value used as the property default.
		if ( algorithms.contains( algorithm ) ) {
			encryptAlgorithms.setSelectedItem( algorithm );
		}
		else {
			encryptAlgorithms.setSelectedIndex( 0 );
		}
		// Both prepare methods leave their field unchanged when the property is absent or cannot
		// be read.
		prepareTruststore( model );

		decryptCheckbox.setSelected( model.getBoolProperty( "CMS.Decrypt", false ) );
		prepareKeystore( model );
	}

	private void prepareTruststore( ModulePropertyHandler model ) {
		String encryptedCertificate = model.getProperty( "CMS.Encrypt.X509" );
		if ( encryptedCertificate != null ) {
			// The property holds the DER bytes written by getEncryptCertificate as ASCII text; a
			// null result from Encoder.decode skips loading.
			byte[] bytes = Encoder.decode( encryptedCertificate.getBytes( StandardCharsets.US_ASCII ) );
			if ( bytes != null ) {
				try (
					ByteArrayInputStream bais = new ByteArrayInputStream( bytes ) ) {
					CertificateFactory factory = CertificateFactory.getInstance( "X.509" );
					// only set the certificate if it is readable
					setCertificate( (X509Certificate) factory.generateCertificate( bais ) );
				}
				catch ( CertificateException | IOException ex ) {
					// An unreadable certificate is only traced, so with encryption ticked
					// validatePanel then reports that no certificate is selected.
					TRACER.warn( ex );
				}
			}
		}
	}

	private void prepareKeystore( ModulePropertyHandler model ) {
		String base64 = model.getProperty( "CMS.Decrypt.Keystore" );
		if ( base64 != null ) {
			try {
				KeyStore keyStore = KeyStore.getInstance( "JKS" );
				byte[] bytes = Encoder.decode( base64 );
				if ( bytes != null ) {
					// Uses the password savePanel wrote, or an empty one when absent; a wrong
					// password makes load throw, and the catch below only traces it.
					char[] password = model.getProperty( "CMS.Decrypt.Password", "" ).toCharArray();
					keyStore.load( new ByteArrayInputStream( bytes ), password );
					setKeystore( keyStore );
				}
			}
			catch ( Exception ex ) {
				// Any failure leaves decryptKeystore as it was, so validatePanel reports a missing
				// key store when decryption is ticked.
				TRACER.warn( ex );
			}
		}
	}

	private void setCertificate( X509Certificate certificate ) {
		encryptCertificate = certificate;
		// Shows the certificate's notAfter date as day.month.year.
		encryptTruststoreValidity
			.setText( TimestampValidatorUtil.getDateFormatted( certificate.getNotAfter(), "dd.MM.yyyy" ) );
	}

	private void setKeystore( KeyStore keyStore ) {
		decryptKeystore = keyStore;

		// A null store clears the label; a store with no X.509 chain leaves its previous text.
		if ( keyStore != null ) {
			try {
				getKeystoreValidityDate( keyStore ).ifPresent(
					date -> decryptKeystoreValidity.setText( TimestampValidatorUtil.getDateFormatted( date, "dd.MM.yyyy" ) ) );
			}
			catch ( KeyStoreException e ) {
				TRACER.warn( e );
				// Reported both to the trace and to the user, since this also runs right after a
				// user upload.
				IBISMessage.getInstance().showErrorByKey( this, getLangString( "Error" ), "SMIMEPrivateKeyImportFailed", e );
			}
		}
		else {
			decryptKeystoreValidity.setText( "" );
		}
	}

	private Optional<Date> getKeystoreValidityDate( KeyStore keyStore ) throws KeyStoreException {
		Certificate[] certificates = keyStore.getCertificateChain( ALIAS );
		// Sorted newest first so element 0 is the latest expiry among the chain's X.509
		// certificates; a leaf expiring in two years with a root expiring in ten shows the root's
		// date.
		List<Date> certificateDates =
			Arrays
				.stream( certificates )
				.filter( certificate -> certificate instanceof X509Certificate )
				.map( certificate -> ((X509Certificate) certificate).getNotAfter() )
				.sorted( Collections.reverseOrder() )
				.collect( Collectors.toList() );
		// Empty when the chain has no X.509 certificate, so the caller leaves the label alone.
		if ( certificateDates.isEmpty() ) {
			return Optional.empty();
		}
		Date date = certificateDates.get( 0 );
		return Optional.of( date );
	}

	@Override
	public void savePanel() {
		ModulePropertyHandler model = getModel();

		model.setProperty( "CMS.Encrypt", encryptCheckbox.isSelected() );
		model.setProperty( "CMS.Encrypt.Algorithm", encryptAlgorithms.getSelectedItemString() );
		// Only present values are written; with no certificate the previous CMS.Encrypt.X509
		// property is left as it was.
		getEncryptCertificate().ifPresent( cert -> model.setProperty( "CMS.Encrypt.X509", cert ) );

		model.setProperty( "CMS.Decrypt", decryptCheckbox.isSelected() );
		// The alias and password are written together with the store, because prepareKeystore
		// needs that password to load it again.
		getDecryptKeyStore().ifPresent( encoded -> {
			model.setProperty( "CMS.Decrypt.Keystore", encoded );
			model.setProperty( "CMS.Decrypt.Alias", ALIAS );
			model.setProperty( new PasswordProperty( "CMS.Decrypt.Password", KEYSTORE_PW ) );
		} );
	}

	private Optional<String> getDecryptKeyStore() {
		if ( decryptKeystore == null ) {
			return Optional.empty();
		}
		try {
			try (
				ByteArrayOutputStream baos = new ByteArrayOutputStream() ) {
				// Serialized with KEYSTORE_PW as its integrity password, the same value savePanel
				// stores for prepareKeystore.
				decryptKeystore.store( baos, KEYSTORE_PW.toCharArray() );
				byte[] encode = Encoder.encode( baos.toByteArray() );
				if ( encode != null ) {
					String encodedKeyStore = new String( encode );
					return Optional.of( encodedKeyStore );
				}
			}
		}
		catch ( CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e ) {
			TRACER.warn( e );
		}
		// Reached when storing fails or Encoder returns null.
		return Optional.empty();
	}

	private Optional<String> getEncryptCertificate() {
		if ( encryptCertificate == null ) {
			return Optional.empty();
		}
		try {
			// getEncoded yields the DER form, which prepareTruststore parses again with an X.509
			// CertificateFactory.
			byte[] encode = Encoder.encode( encryptCertificate.getEncoded() );
			if ( encode != null ) {
				String encodedCertificate = new String( encode, StandardCharsets.US_ASCII );
				return Optional.of( encodedCertificate );
			}
		}
		catch ( CertificateEncodingException e ) {
			TRACER.warn( e );
		}
		return Optional.empty();
	}

	private void setUserChosenCertificate( ActionEvent event ) {
		IBISFileChooser chooser =
			new IBISFileChooser( getLangString( "SMIMEDialogUploadCertificate" ) );
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
		int result = chooser.showOpenDialog( this );
		if ( result == JFileChooser.CANCEL_OPTION ) {
			return;
		}
		File selectedFile = chooser.getSelectedFile();
		// The field and validity label change only when a certificate was obtained.
		getCertificateFromFile( selectedFile ).ifPresent( this::setCertificate );
	}

	/**
	 * First parses the file as one X.509 certificate; if that fails, it reopens the file as a JKS
	 * store and asks for an alias. Returns empty on cancel, on a DSA key or on any error, each
	 * error already shown to the user.
	 */
	private Optional<X509Certificate> getCertificateFromFile( File selectedFile ) {
		try {
			try (
				FileInputStream fileInputStream = new FileInputStream( selectedFile ) ) {
				CertificateFactory factory = CertificateFactory.getInstance( "X.509" );
				X509Certificate certificate = (X509Certificate) factory.generateCertificate( fileInputStream );
				return Optional.of( certificate );
			}
		}
		catch ( CertificateException | IOException e ) {
			// Only traced, because the file may still be a key store, which is tried next.
			TRACER.warn( e );
		}

		try (
			FileInputStream fileInputStream = new FileInputStream( selectedFile ) ) {
			KeyStore keyStore = KeyStore.getInstance( "JKS" );
			// A null password makes load skip the integrity check, so the store opens without the
			// user typing its password.
			keyStore.load( fileInputStream, null );
			String selectedAlias = askUserForAlias();
			// null means the alias dialog was cancelled.
			if ( selectedAlias == null ) {
				return Optional.empty();
			}
			// With a blank alias, the first trusted certificate entry in enumeration order is
			// used; if there is none, the lookup below finds nothing and the error is shown as a
			// failed import.
			if ( selectedAlias.trim().length() == 0 ) { // choose the first certificate entry
				Enumeration<String> aliases = keyStore.aliases();
				while ( aliases.hasMoreElements() ) {
					String alias = aliases.nextElement();
					if ( keyStore.isCertificateEntry( alias ) ) {
						selectedAlias = alias;
						break;
					}
				}
			}
			X509Certificate certificate = (X509Certificate) keyStore.getCertificate( selectedAlias );
			PublicKey publicKey = certificate.getPublicKey();
			// Rejects any key whose algorithm name contains "dsa" in any case, such as "DSA".
			if ( publicKey.getAlgorithm().toLowerCase().contains( "dsa" ) ) {
				// report that DSA certificates are not allowed
				IBISMessage.getInstance().showErrorByKey( this, "SMIMECertificateNoDSAAllowed" );
				return Optional.empty();
			}
			return Optional.of( certificate );
		}
		catch ( Exception ex ) {
			IBISMessage
				.getInstance()
				.showErrorByKey(
					this,
					getLangString( "Error" ),
					"SMIMECertificateImportFailed",
					ex );
		}
		return Optional.empty();

	}

	/**
	 * Copies the chosen key and its chain into a new in-memory JKS store under ALIAS with
	 * KEYSTORE_PW, so the saved store depends on neither the user's file nor its password.
	 */
	private void choosePrivateKeyOrKeystore( ActionEvent event ) {
		IBISFileChooser chooser =
			new IBISFileChooser( getLangString( "SMIMESignDialogEncryptPrivateKey" ) );
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
		int result = chooser.showOpenDialog( this );
		if ( result == JFileChooser.CANCEL_OPTION ) {
			return;
		}

		File selectedFile = chooser.getSelectedFile();
		try (
			FileInputStream fileInputStream = new FileInputStream( selectedFile ) ) {
			Map.Entry<Key, Certificate[]> keyEntry = loadCertificateChain( fileInputStream );
			// null means the alias and password dialog was cancelled, and the current key store
			// stays.
			if ( keyEntry != null ) {
				KeyStore keystoreWithCertificate = KeyStore.getInstance( "JKS" );
				// Loading with a null stream creates an empty store, which is required before
				// setKeyEntry.
				keystoreWithCertificate.load( null, null );
				keystoreWithCertificate.setKeyEntry(
					ALIAS,
					keyEntry.getKey(),
					KEYSTORE_PW.toCharArray(),
					keyEntry.getValue() );
				setKeystore( keystoreWithCertificate );
			}
		}
		catch ( KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException
				| UnrecoverableKeyException e ) {
			TRACER.warn( e );
			IBISMessage
				.getInstance()
				.showErrorByKey( this, getLangString( "Error" ), "SMIMEPrivateKeyImportFailed", e );
		}
	}

	/**
	 * Loads the store without a password; the password from the dialog is used only to recover the
	 * private key under the chosen alias. Returns null on cancel, otherwise the key paired with
	 * its chain.
	 */
	private Map.Entry<Key, Certificate[]> loadCertificateChain( FileInputStream keyStoreFile )
			throws KeyStoreException, IOException, UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException {
		KeyStore keyStore = KeyStore.getInstance( "JKS" );
		keyStore.load( keyStoreFile, null );
		SMIMEAskForAliasPasswordDialog dialog = askUserForAliasAndPassword();
		if ( dialog == null ) {
			return null;
		}
		String alias = dialog.getAlias();
		char[] keyStorePassword = dialog.getPassword();
		Key key = keyStore.getKey( alias, keyStorePassword );
		Certificate[] certificateChain = keyStore.getCertificateChain( alias );

		// The anonymous entry only carries the pair back to the caller; setValue leaves it
		// unchanged.
		return new Map.Entry<Key, Certificate[]>() {

			@Override
			public Key getKey() {
				return key;
			}

			@Override
			public Certificate[] getValue() {
				return certificateChain;
			}

			@Override
			public Certificate[] setValue( Certificate[] value ) {
				return new Certificate[0];
			}
		};
	}

	/**
	 * Returns the dialog itself so the caller can read both alias and password from it, or null
	 * when it was cancelled.
	 */
	private SMIMEAskForAliasPasswordDialog askUserForAliasAndPassword() {
		JFrame frame = ComponentUtils.getFrame( this );
		SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog( frame );
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo( frame );
		dialog.setVisible( true );

		if ( dialog.isCanceled() ) {
			return null;
		}
		return dialog;
	}

	/**
	 * Returns null on cancel; otherwise the typed alias, which may be blank.
	 */
	private String askUserForAlias() {
		JFrame frame = ComponentUtils.getFrame( this );
		SMIMEAskForAliasDialog dialog = new SMIMEAskForAliasDialog( frame );
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo( frame );
		dialog.setVisible( true );

		if ( dialog.isCanceled() ) {
			return null;
		}
		return dialog.getAlias();
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors();
		// Each ticked group needs its field set; the error points at that group's upload button so
		// the user knows what to press.
		if ( encryptCheckbox.isSelected() && encryptCertificate == null ) {
			errors.addError(
				getLangString( "CryptographerCMS.Error.NoTrustStoreSelected" ),
				encryptUploadTruststore );
		}
		if ( decryptCheckbox.isSelected() && decryptKeystore == null ) {
			errors.addError(
				getLangString( "CryptographerCMS.Error.NoKeyStoreSelected" ),
				decryptUploadKeystore );
		}
		return errors;
	}

}
