/*
 * A Swing wizard page that edits the settings read by AWSv4SignatureHandler: the text to sign,
 * region, service, secret and how that text is encoded. initializePanel creates the fields and
 * lays them out in one group. The prepare methods fill the fields from the model, and
 * validatePanel gathers every empty field into one message. savePanel copies the fields back to
 * the model together with the day of the save. The component fields stay null until
 * initializePanel has run, so the prepare, validate and save methods rely on it running first.
 */
package com.velnonex.ibis.plugins.cryptographer.awsv4signature;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

public class AWSSignatureVersion4WizardPanel extends ModuleEditorWizardBasePanel {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(AWSSignatureVersion4WizardPanel.class);
	private IBISJTextField AWSv4Key;
	private IBISJTextField AWSv4Region;
	private IBISJTextField AWSv4Service;
	private IBISJComboBox AWSv4EncodingType;
	private IBISJTextField AWSv4PrivateKey;
	/**
	 * Choices for how the AWSv4Key text is stored; the first is the default for models with no
	 * saved value. The handler compares against "UTF-8" exactly and MIME-Base64-decodes the text
	 * for any other value, such as "Base-64".
	 */
	private String[] encodingType = new String[] {"UTF-8","Base-64"};

	public AWSSignatureVersion4WizardPanel() {
		setTitle(getLangString("AWSv4SignatureCalculatorTitle"));
	}

	@Override
	protected void initializePanel() {
		JPanel wizardPanel = new JPanel(new RowLayout());

		DialogGroupPanel AWSv4SignaturePanel;
		wizardPanel.add( AWSv4SignaturePanel = createAWSv4SignaturePane());
		
		add(wizardPanel);
		DialogPanel.normalizeDividerPosition( AWSv4SignaturePanel );
	}

	private DialogGroupPanel createAWSv4SignaturePane() {
		 // The AWSv4Key text is what the handler signs as the message, while AWSv4PrivateKey
		 // becomes the HMAC secret at the start of the key chain.
		 AWSv4Key = IBISComponentFactory.createTextField().withName("AWSv4Key");
		AWSv4Region = IBISComponentFactory.createTextField().withName("AWSv4Region");
		AWSv4Service = IBISComponentFactory.createTextField().withName("AWSv4Service");
		AWSv4EncodingType = (IBISJComboBox) IBISComponentFactory.createComboBox( encodingType ).withName("AWSv4EncodingType");
		AWSv4PrivateKey = IBISComponentFactory.createTextField().withName("AWSv4PrivateKey");
		
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("AWSv4SignatureCalculatorTitlePanel"));
		
		panel.addAsRow("AWSv4Key", AWSv4Key);
		panel.addAsRow("AWSv4Region", AWSv4Region);
		panel.addAsRow("AWSv4Service", AWSv4Service);
		panel.addAsRow("AWSv4PrivateKey", AWSv4PrivateKey);
		panel.addAsRow("AWSv4EncodingType", AWSv4EncodingType);		
		return panel;
	}

	@Override
	protected void prepareComponents() {

	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors();
		String errorCombo = "";
		errors.setTitle(getLangString("Warning"));

		// Only an exactly empty string counts as missing, so a field holding just spaces passes.
		if ("".equals(AWSv4Key.getText())) {
			Tracer.debug("Invalid Key. It cannot be Empty.");
			errorCombo = errorCombo + getLangString("AWSv4KeyError");
		}
		if ("".equals(AWSv4Region.getText())) {
			Tracer.debug("Invalid Region. It cannot be Empty.");
			// A comma goes before each message except the first. Example: with key and service
			// empty, the text becomes the key message, a comma, then the service message, with no
			// space between them.
			if (!"".equals(errorCombo))
				errorCombo = errorCombo + ",";
			errorCombo = errorCombo + getLangString("AWSv4RegionError");
		}
		
		if ("".equals(AWSv4Service.getText())) {
			Tracer.debug("Invalid Service. It cannot be Empty.");
			if (!"".equals(errorCombo))
				errorCombo = errorCombo + ",";
			errorCombo = errorCombo + getLangString("AWSv4ServiceError");
		}
		
		if ("".equals(AWSv4PrivateKey.getText())) {
			Tracer.debug("Invalid Private key. It cannot be Empty.");
			if (!"".equals(errorCombo))
				errorCombo = errorCombo + ",";
			errorCombo = errorCombo + getLangString("AWSv4PrivateKeyError");
		}

		// All missing fields end up in one error built from AWSv4CompleteErrorMessage, with the
		// joined text as its only argument; with nothing missing, the returned object carries just
		// the title.
		if (!"".equals(errorCombo))
			errors.addError(getLangString("AWSv4CompleteErrorMessage",
					new String[] { errorCombo }));
		return errors;
	}

	@Override
	public void prepareElementsForModeNew() {
		// New and edit modes share the view loading, so a new module shows empty fields and the
		// first encoding choice, taken from the getProperty defaults.
		prepareElementsForModeView();
	}

	@Override
	public void prepareElementsForModeEdit() {
		prepareElementsForModeView();
		
	}

	@Override
	public void prepareElementsForModeView() {
		AWSv4Key.setText(getModel().getProperty(AWSignaturePropertyKeys.AWS_V4_SIG_KEY, ""));		
		AWSv4Region.setText(getModel().getProperty(AWSignaturePropertyKeys.AWS_V4_SIG_REGION, ""));		
		AWSv4Service.setText(getModel().getProperty(AWSignaturePropertyKeys.AWS_V4_SIG_SERVICE, ""));
		AWSv4PrivateKey.setText(getModel().getProperty(AWSignaturePropertyKeys.AWS_V4_PRIVATE_KEY, ""));		
		// The stored encoding value selects the matching combo entry; a model without one falls
		// back to encodingType[0], "UTF-8".
		AWSv4EncodingType.setSelectedItem(getModel().getProperty(AWSignaturePropertyKeys.AWS_V4_SIG_ENCODING_TYPE, encodingType[0]));
	}

	@Override
	public void savePanel() {
		validatePanel();

		// The date of the save is stored as eight digits (year, month, day) in the JVM default time
		// zone. The handler signs with the current date in the same form, not with this value.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		// Each field is stored exactly as typed, under the same keys the handler reads back when
		// signing.
		getModel().setProperty(AWSignaturePropertyKeys.AWS_V4_SIG_KEY,
			AWSv4Key.getText());
		getModel().setProperty(AWSignaturePropertyKeys.AWS_V4_SIG_DATE,			
					formatter.format(new Date()));
		getModel().setProperty(AWSignaturePropertyKeys.AWS_V4_SIG_REGION,
				AWSv4Region.getText());
		getModel().setProperty(AWSignaturePropertyKeys.AWS_V4_SIG_SERVICE,
				AWSv4Service.getText());
		getModel().setProperty(AWSignaturePropertyKeys.AWS_V4_PRIVATE_KEY,
				AWSv4PrivateKey.getText());
		getModel().setProperty(AWSignaturePropertyKeys.AWS_V4_SIG_ENCODING_TYPE,
				AWSv4EncodingType.getSelectedItemString());
	}

}
