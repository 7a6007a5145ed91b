/*
 * A wizard panel for configuring PGP encryption of a module. The user picks a symmetric algorithm,
 * an MDC flag and ASCII or binary output, and imports a public key file whose text is shown
 * read-only. initializePanel creates every component, so it must run before the mode-preparation
 * methods or setFields, which touch those fields. savePanel clears all PGP options from the model
 * and writes back only the encryption settings, with the key text Encoder-encoded. setFields
 * reverses that encoding to refill the components, and validatePanel reports a missing key while
 * encryption is on.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.PacketTags;
import org.bouncycastle.openpgp.PGPUtil;

public class PGPEncryptionPanel extends ModuleEditorWizardBasePanel 
{
	private final IBISTracer tracer = IBISTracer.getTracer(PGPEncryptionPanel.class);
	/**
	 * Holds the imported key text. validatePanel checks it, savePanel encodes it, and setFields
	 * refills it from the model.
	 */
	private final IBISJTextArea publicKey = IBISComponentFactory.createTabTextArea(20).withName("Info");
	/**
	 * The group panel's own checkbox, assigned in initializePanel. It is null until then, and
	 * savePanel writes settings only while it is selected.
	 */
	protected IBISJCheckBox encryptButton;
	private IBISJComboBox<String> myAlgorithm; // encryption algorithm
	private CheckBoxedGroupPanel encryptionPanel;
	private IBISJRadioButton ascii;
	private IBISJRadioButton binary;
	private IBISJCheckBox mdcCheck;
	
	@Override
	public void prepareElementsForModeNew()
	{
		super.prepareElementsForModeNew();
		// In new mode, encryption is forced on and the box is locked, so the user cannot untick it
		// and savePanel always takes the writing branch.
		encryptButton.setSelected(true);
		encryptButton.setEnabled(false);
	}

	@Override
	public void prepareElementsForModeEdit()
	{
		super.prepareElementsForModeEdit();
		encryptButton.setSelected(true);
		encryptButton.setEnabled(false);
		// Loads the stored settings after the locked default, so a stored configuration overrides
		// the initial component values.
		setFields();
	}

	@Override
	public void prepareElementsForModeView()
	{
		 setFields();
		
	}
	
	public PGPEncryptionPanel()
	{
		// initialize and handle the wizard
		// title of the main screen
		setTitle(getLangString("PGPEncryptDialogTitle"));
	}
	
	@Override
	public String getDescription()
	{ 
		return getLangString("PGPEncryptDialogDesc");
	}
	
	@Override
	public void initializePanel()
	{
		encryptionPanel = new CheckBoxedGroupPanel(getLangString("PGPEncryptDialogActivateButton"))
		{
			@Override
			public String getComponentName() {
				return "ActivateEncryption";
			}
		};

		this.encryptButton = encryptionPanel.getCheckBox();
		// Toggling the checkbox re-runs updateEncryptionPanel, which enables or disables the
		// group's content and keeps the key area read-only.
		encryptButton.addItemListener(e -> updateEncryptionPanel());
		
		// create and populate the IBISJComboBox with the list of algorithms
		myAlgorithm = (IBISJComboBox) IBISComponentFactory
				.createComboBox(PGPProcessor.ENCRYPTION_ALGORITHMS).withName("Algorithm");
		myAlgorithm.setEnabled(true);
		// This is only the default for new configurations; setFields replaces it with the stored
		// name, or CAST5 when no algorithm is stored.
		myAlgorithm.setSelectedItem("AES_256");
		
		//MDC Check
		mdcCheck = IBISComponentFactory.createCheckBox("").withName("mdcCheck");
		mdcCheck.setSelected(true);
		encryptionPanel.addAsRow(new JLabel(getLangString("pgp.crypt.alg")),
				DialogPanel.createKeepPreferredSizePane(myAlgorithm));
		encryptionPanel.addAsRow("PGPEncryptionMDCStatus",mdcCheck,"PGPEncryptionMDCStatusTip");
		IBISJLabel ouputMode = IBISComponentFactory
				.createLabel(getLangString("pgp.sign.outputMode")).withName("outputMode_lbl");
		ascii = IBISComponentFactory
				.createRadioButton(getLangString("pgp.sign.ascii")).withName("asciiMode");
		ascii.setSelected(true);
		binary = IBISComponentFactory
				.createRadioButton(getLangString("pgp.sign.binary")).withName("binaryMode");
		// The group makes ascii and binary mutually exclusive. Since ascii starts selected,
		// savePanel normally finds exactly one of them set.
		ButtonGroup ouputModeGrp = new ButtonGroup();
		ouputModeGrp.add(ascii);
		ouputModeGrp.add(binary);
		encryptionPanel.addAsRow(ouputMode,
				DialogPanel.createBoxLayoutPanel(new Component[] {ascii, binary}));
		this.encryptionPanel.addAsRow(createPublicKeyPanel());
		this.encryptionPanel.addAsRow(createPublicKeyViewPanel());
		addScrollable(encryptionPanel);
	}

	private DialogGroupPanel createPublicKeyPanel()
	{
		DialogGroupPanel panel = new DialogGroupPanel("",new BorderLayout(5, 5), false);
		IBISJButton addPublicKeyButton = IBISComponentFactory
				.createButton(getLangString("PGPPublicKeyButton")).withName("AddPublicKey");
		addPublicKeyButton.addActionListener(e -> importPublicKey());
		panel.add(addPublicKeyButton, BorderLayout.WEST);
		return panel;
	}

	private void importPublicKey()
	{
		IBISFileChooser fileChooser = new IBISFileChooser(getLangString("PGPDialogUploadPrivateKey"));
		// A cancelled dialog returns before the key area is cleared, so a previously imported key
		// is kept.
		if(fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION)
		{
			return;
		}
		// Cleared before reading, so a rejected or failing import leaves the area empty and
		// validatePanel then reports the missing key.
		this.publicKey.setText("");
		File f = fileChooser.getSelectedFile();
		try(FileInputStream fis = new FileInputStream(f))
		{
			// Validation consumes the first stream, so the full content is read again through a
			// second stream on the same file.
			if(validatePublicKey(fis))
			{
				this.publicKey.setText(FileUtil.readInputStream(new FileInputStream(f),true));
			}
			else
			{
				tracer.warn("importPublicKey() : Can't find pgp public key in the file.");
				IBISMessage.getInstance().showWarning(getLangString("PGPEncryptPublicKeyWarning"), "Hint");
			}
		} 
		catch (Exception ex) 
		{
			// Unreadable files and malformed packet data end here and show the same warning as a
			// file that holds no public key.
			tracer.error("importPublicKey()", ex);
			IBISMessage.getInstance().showWarning(getLangString("PGPEncryptPublicKeyWarning"), "Hint");
		}
	}

	/**
	 * PGPUtil.getDecoderStream accepts both ASCII-armored and binary input. Only the first packet
	 * tag is checked, so a file beginning with a secret-key packet returns false, and anything
	 * after the first packet is not examined.
	 */
	public static boolean validatePublicKey(InputStream keyIn) throws IOException 
	{
		BCPGInputStream bIn = new BCPGInputStream(PGPUtil.getDecoderStream(keyIn));
		int tag = bIn.nextPacketTag();
		return (tag == PacketTags.PUBLIC_KEY);
	}

	private DialogGroupPanel createPublicKeyViewPanel()
	{
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PGPEncryptPublicKeyData"),new BorderLayout(5, 5), false);
		publicKey.setEditable(false);
		panel.add(ScrollPaneFactory.createScrollPane(this.publicKey),BorderLayout.CENTER);
		return panel;
	}

	void updateEncryptionPanel()
	{
		
		this.encryptionPanel.setContentEnabledOrDisabled();
		// The key area stays non-editable whatever the toggle does, so keys can enter only through
		// importPublicKey.
		this.publicKey.setEditable(false);
	}
	
	@Override
	public void prepareComponents()
	{
		updateEncryptionPanel();
	}

	@Override
	public WizardErrors validatePanel()
	{
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		// An error is added only when encryption is on and the key text is not set. Otherwise the
		// returned WizardErrors holds no entries.
		if (this.encryptButton.isSelected() && StringUtil.isNotSet(this.publicKey.getText()))
		{
			errors.addError(getLangString("PGPEncryptDialogKeyMissing"));
		}

		return errors;
	}
	
	@Override
	public void savePanel()
	{
		ModulePropertyHandler model = getModel();
		// Removes all fifteen PGP option keys, including the decrypt, sign and verify ones, so no
		// setting from another mode remains. With encryption unchecked, the model ends with none
		// of them.
		model.removeProperty(PGPHandler.PGP_OPTION_PUBLIC_KEY);
		model.removeProperty(PGPHandler.PGP_OPTION_ENCRYPT);
		model.removeProperty(PGPHandler.PGP_OPTION_ENCRYPTION_ALGO);
		model.removeProperty(PGPHandler.PGP_OPTION_PASS);
		model.removeProperty(PGPHandler.PGP_OPTION_PRIVATE_KEY);
		model.removeProperty(PGPHandler.PGP_OPTION_DECRYPT);
		model.removeProperty(PGPHandler.PGP_OPTION_HASHING_ALGO);
		model.removeProperty(PGPHandler.PGP_OPTION_SIGN);
		model.removeProperty(PGPHandler.PGP_OPTION_VERIFY);
		model.removeProperty(PGPHandler.PGP_OPTION_SIGN_REMOVE);
		model.removeProperty(PGPHandler.PGP_OPTION_SIGN_TYPE);
		model.removeProperty(PGPHandler.PGP_OPTION_OUTPUT_MODE);
		model.removeProperty(PGPHandler.PGP_MDC_STATUS);
		model.removeProperty(PGPHandler.PGP_OPTION_SIGN_ENCRYPT);
		model.removeProperty(PGPHandler.PGP_OPTION_DECRYPT_VERIFY);
		if (this.encryptButton.isSelected())
		{
			try
			{
				// Encode byte array
				byte[] encodedPublicKey = Encoder.encode(publicKey.getText().getBytes());
				// The key text bytes use the platform default charset, are passed through Encoder,
				// and are stored as a US-ASCII string. setFields and PGPHandler.handle decode with
				// the same pairing.
				model.setProperty(PGPHandler.PGP_OPTION_PUBLIC_KEY, new String(encodedPublicKey, StandardCharsets.US_ASCII));
				model.setProperty(PGPHandler.PGP_OPTION_ENCRYPT, true);
				model.setProperty(PGPHandler.PGP_OPTION_ENCRYPTION_ALGO, myAlgorithm.getSelectedItemString());
				model.setProperty(PGPHandler.PGP_MDC_STATUS, mdcCheck.isSelected());
		      if(ascii.isSelected())
		      {
		    	  model.setProperty(PGPHandler.PGP_OPTION_OUTPUT_MODE, PGPHandler.PGP_OUTPUT_MODE_ASCII);
		      }
		      if(binary.isSelected())
	    	  {
	    	  model.setProperty(PGPHandler.PGP_OPTION_OUTPUT_MODE, PGPHandler.PGP_OUTPUT_MODE_BAINARY);
	    	  }
				
			}
			catch (Exception ex)
			{
				// A failure here is only logged, and the options removed above stay removed.
				tracer.error("savePanel()", ex);
			}
		}
	}
	
	private void setFields()
	{
		ModulePropertyHandler model = getModel();
		// Components are filled only when the encrypt flag is true and a key is stored; otherwise
		// they keep their initial values.
		if (model.getBoolProperty(PGPHandler.PGP_OPTION_ENCRYPT, false) && model.containsProperty(PGPHandler.PGP_OPTION_PUBLIC_KEY))
		{
			// Decode byte array
			byte[] decodedPublicKey = Encoder.decode(model.getProperty(PGPHandler.PGP_OPTION_PUBLIC_KEY)
					.getBytes(StandardCharsets.US_ASCII));
			publicKey.setText(new String(decodedPublicKey));
			
			myAlgorithm.setSelectedItem(model.getProperty(PGPHandler.PGP_OPTION_ENCRYPTION_ALGO,"CAST5"));
			encryptButton.setSelected(true);
			mdcCheck.setSelected(model.getBoolProperty(PGPHandler.PGP_MDC_STATUS));
			// When the stored mode matches neither constant, the radio buttons keep their current
			// selection, which is ascii by default.
			if(model.isProperty(PGPHandler.PGP_OPTION_OUTPUT_MODE,PGPHandler.PGP_OUTPUT_MODE_ASCII))
			{
				ascii.setSelected(true);
			}
			else if(model.isProperty(PGPHandler.PGP_OPTION_OUTPUT_MODE,PGPHandler.PGP_OUTPUT_MODE_BAINARY))
			{
				binary.setSelected(true);
			}
		}
	}

	@Override
	public String getComponentName()
	{
		return "PGPEncryptionSettings";
	}

}
