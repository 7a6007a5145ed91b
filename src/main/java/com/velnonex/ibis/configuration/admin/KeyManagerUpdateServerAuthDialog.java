/*
 * A dialog that lets the user choose a new trust store file or X.509 certificate for one module
 * property and holds it until the caller saves it back into the property model. The constructor
 * builds the input pane, loads the current value through setFields, then packs and shows the
 * dialog. The type of the loaded property decides the mode: an X509Property switches the dialog to
 * certificate mode, which changes what the upload button imports and what validateDialog requires.
 * When a StartTimePanel is supplied, the value is read from and written to the
 * "TimeUpdateProperties" list together with a timestamp, rather than directly at the property
 * path.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.admin.monitor.MonitorHelper;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StartTimePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.security.SSLAuthenticationDecoratorLabel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;
import com.velnonex.ibis.utils.ssl.TrustStoreImporter;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class KeyManagerUpdateServerAuthDialog extends AbstractDialog {
	
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(KeyManagerUpdateServerAuthDialog.class);
	
	private IBISJButton trustStoreUpload;
	private SSLAuthenticationDecoratorLabel trustStoreValidity;
	/**
	 * Parsed trust store, set by an upload or by setFields; validateDialog requires it outside
	 * certificate mode.
	 */
	private KeyStore trustStore;
	private X509Certificate x509Certificate;
	/**
	 * Text produced by Encoder.encode from the chosen file, or the raw string of a loaded plain
	 * property; it is saved when the target property is neither a key store nor a certificate.
	 */
	private String trustStore_encoded;
	/**
	 * Map path of the edited property; in time-update mode it is also the Name matched in the
	 * "TimeUpdateProperties" list.
	 */
	private String truststorePropertyName;
	private String certAliasPropertyName;
	private MonitorHelper helper = new MonitorHelper(Locale.getDefault());
    private StartTimePanel timePanel;
    private String descriptionText;
	
	public KeyManagerUpdateServerAuthDialog(Component parent, ModulePropertyHandler propertyHandler,
			String truststorePropertyName, String certAliasPropertyName, StartTimePanel timePanel, String moduleType, String descriptionText) {
		super(parent);
		this.timePanel = timePanel;
		this.truststorePropertyName = truststorePropertyName;
		this.certAliasPropertyName = certAliasPropertyName;
		this.descriptionText = descriptionText;
		// setFields writes to the upload button and validity label, which are only created in
		// createInputPane, so the dialog must be built before the fields are loaded.
		buildDialog();
		setDialogTitle(moduleType);
		setDialogDescription(descriptionText);
		setFields(propertyHandler);
		
		pack();
		pack();
		setLocationRelativeToOwner();
		setVisible(true);
		
	}
	
	@Override
	protected String getDialogTitle() {
		// Returns an empty string; the visible title is set from moduleType in the constructor
		// instead.
		return "";
	}	

	@Override
	protected String getDialogDescription() {
		return descriptionText;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected JComponent createInputPane() {
		trustStoreUpload = IBISComponentFactory.createButton(getLangString("ssl.dialog.button.truststore.upload")).withName("SrustStoreUpload");
		trustStoreUpload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The mode is read at click time, so a certificate mode set later by setFields
					// still decides what gets imported.
					if(isX509) {
						importCertificate();
					} else {
						importTrustStore();
					}
				} catch(VelnonexException ex) {
					// Only certificate import errors reach here; importTrustStore shows its own
					// messages.
					Tracer.error(ex);
					IBISMessage.getInstance().showError(ex);
				}
			}			
		});
		trustStoreValidity = new SSLAuthenticationDecoratorLabel();

		
		DialogPanel trustStorePanel = new DialogPanel();
		trustStorePanel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[] {
				trustStoreUpload, 
				new JLabel(getLangString("ssl.dialog.valid.until")), 
				trustStoreValidity ,
		}));

		JPanel panel = new JPanel(new RowLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(trustStorePanel);
		
		if(timePanel != null)
			panel.add(timePanel);
		
		return panel;
	}

	/**
	 * When the import returns null the field is cleared and the label is left unchanged, so
	 * validateDialog rejects the dialog until a certificate is imported.
	 */
	private void importCertificate() throws VelnonexException {
		x509Certificate =  (X509Certificate) IBISKeyUtils.importCertificate(this, false);
		if(x509Certificate != null)	{	
			trustStoreValidity.decorateByKeyStoreValidity(x509Certificate);
		}	
	}	
	
	private void importTrustStore() {
		IBISFileChooser chooser = new IBISFileChooser(getLangString("ssl.dialog.button.truststore.upload"));
		int result = chooser.showOpenDialog(this);
		if(result == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			try (FileInputStream fis = new FileInputStream(file)) {
				// The file is read once here to keep its encoded text for saving as a string
				// property, and again by the importer to parse it into a KeyStore.
				trustStore_encoded = new String(Encoder.encode(fis), "US-ASCII");
				TrustStoreImporter importer = new TrustStoreImporter();
				trustStore = importer.importTrustStoreFromFile(file);
				if (trustStore == null) {
					IBISMessage.getInstance().showError(this, getLangString("ssl.dialog.error.invalid.data"));
				}
				trustStoreValidity.decorateByKeyStoreValidity(trustStore);
				pack();
				pack();
			} catch(IOException e) {
			} catch (EmptyKeyStoreException e) {
				// An empty key store gets its own message, separate from the invalid-data message
				// shown when the importer returns null.
				IBISMessage.getInstance().showError(this, getLangString("ssl.dialog.error.empty.keystore"));
			}
		}
	}	
	
	@Override
	protected boolean validateDialog() {
		// Only the value for the current mode is required: the certificate in certificate mode,
		// otherwise the trust store.
		if(isX509) { 
			if(x509Certificate == null) {
				IBISMessage.getInstance().showWarning(this, getLangString("ASVerifyErrorMissingTruststore"));
				trustStoreUpload.requestFocus();
				return false;
			}
		}
		else {
			if (trustStore == null) {
				IBISMessage.getInstance().showWarning(this, getLangString("ssl.dialog.error.missing.truststore"));
				trustStoreUpload.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the error to the wizard's list instead of showing a message box.
	 */
	public void validatePanel(WizardErrors errors) {
		if (trustStore == null) {
			errors.addError(BasePanel.getLangString("ssl.dialog.error.missing.truststore"));
		}
	}
	/**
	 * Becomes true only when setFields loads an X509Property, and nothing in this class sets it
	 * back to false.
	 */
	boolean isX509 = false;
	
	public boolean isX509() {
		return isX509;
	}
	
	/**
	 * Without a time panel the value is read at the property's map path. With one, the
	 * "TimeUpdateProperties" list is searched for entries whose Name equals
	 * truststorePropertyName; each match sets the time panel from its Time and loads its Value.
	 * For example, with entries for A and B and truststorePropertyName B, only B's Time and Value
	 * are applied. The map path is used as a fallback when the list is missing or empty; a
	 * non-empty list with no match loads nothing.
	 */
	public void setFields(ModulePropertyHandler model) {
		Tracer.debug("setFields: model = "+model);
		if(timePanel==null) {
			Tracer.debug("setFields: timePanel == null");
		    setFields(PropertyHelper.getPropertyByMapPath(model, truststorePropertyName));
		} else {
			if(model.containsProperty("TimeUpdateProperties")) {
				Tracer.debug("setFields: model.containsProperty(TimeUpdateProperties)");
				ListProperty listProperty =  (ListProperty) model.get("TimeUpdateProperties");
				if(listProperty.isEmpty()) {
					Tracer.debug("setFields: listProperty.isEmpty");
					setFields(PropertyHelper.getPropertyByMapPath(model, truststorePropertyName));
				} else {
					Tracer.debug("setFields: listProperty.size = "+listProperty.size());
					for(IBISProperty prop : listProperty.getListValue()) {
						MapProperty mp = (MapProperty) prop;
						String propertyName =  mp.get("Name").getStringValue();
						// Matching continues over the whole list, so a later entry with the same
						// Name overrides an earlier one.
						if(propertyName.equals(truststorePropertyName)) {
							Tracer.debug("setFields: propertyName.equals("+truststorePropertyName+")");
							long time = mp.get("Time").longValue();
							timePanel.setValuesFromTimestamp(time);
							setFields(mp.get("Value"));
						}
					}
				}
			} else {
				Tracer.debug("setFields: last else");
				setFields(PropertyHelper.getPropertyByMapPath(model, truststorePropertyName));
			}
			
		}
	}


	/**
	 * A null property leaves all fields unchanged.
	 */
	private void setFields(IBISProperty p) {
		Tracer.debug("setFields: p = "+p);
		if(p instanceof KeyStoreProperty) {
			Tracer.debug("setFields: timePanel == null");

			trustStore = (KeyStore) p.getValue();
			trustStoreValidity.decorateByKeyStoreValidity(trustStore);
		} 
		else if(p instanceof X509Property) {
			Tracer.debug("setFields: p instanceof X509Property");
			isX509 = true;
			trustStoreUpload.setText(getLangString("ASUploadTruststore"));
			x509Certificate=  (X509Certificate) p.getValue();
			trustStoreValidity.decorateByKeyStoreValidity(x509Certificate);
		}
		else if (p != null) {
			Tracer.debug("setFields: p!= null");
			trustStore_encoded = p.getStringValue();
			trustStore = (KeyStore) PropertyHelper.deserializeValue(KeyStoreProperty.class, p.getStringValue());
			trustStoreValidity.decorateByKeyStoreValidity(trustStore);
		}
	}

	
	/**
	 * Without a time panel, the value is written at the map path in the form that matches the
	 * existing property there: key store, certificate, or encoded string. With a time panel, the
	 * value is wrapped in a property named "Value". A type whose value is null falls through to
	 * the encoded string. If nothing is available, the model is left untouched. The timePanel
	 * argument is used here, not the field.
	 */
	public void savePanel(ModulePropertyHandler model, StartTimePanel timePanel) {
		Tracer.debug("savePanel: trustStore_encoded = "+trustStore_encoded);
		IBISProperty target = PropertyHelper.getPropertyByMapPath(model, truststorePropertyName);
			if(timePanel==null) {
				Tracer.debug("savePanel: timePanel == null");
					if(target instanceof KeyStoreProperty) {
						PropertyHelper.setPropertyByMapPath(model, truststorePropertyName, trustStore);
					}
					else if(target instanceof X509Property) {
						PropertyHelper.setPropertyByMapPath(model, truststorePropertyName, x509Certificate);
					}
					else {
						PropertyHelper.setPropertyByMapPath(model, truststorePropertyName,
								trustStore_encoded);
					}
		    }
		    else {
		    	Tracer.debug("savePanel: target = "+target);
		    	IBISProperty trustStoreProperty = null;
		    	if(target instanceof KeyStoreProperty && trustStore != null) {
					trustStoreProperty = new KeyStoreProperty("Value", trustStore);
				} 
		    	else if(target instanceof X509Property &&  x509Certificate != null) {
		    		trustStoreProperty = new X509Property("Value", x509Certificate);
		    	}
				else if(trustStore_encoded != null){
					trustStoreProperty = new StringProperty("Value", trustStore_encoded);
				}
				
				if(trustStoreProperty == null) 
				{
					Tracer.debug("savePanel: trustStoreProperty == null, return");
					return;
				}
					
		    	
		    	long time = timePanel.getValueAsTimestamp();
		    	ListProperty listProperty = (ListProperty) model.get("TimeUpdateProperties");
		    	if(listProperty == null) {
		    		listProperty = new ListProperty("TimeUpdateProperties");
		    	}
		    	// Adds or updates this property's entry in the list with the timestamp from the
		    	// panel.
		    	PropertyHelper.setPropertyToTimeUpdate (truststorePropertyName, time, trustStoreProperty, listProperty);
		    	// After this, the handler holds only the time-update list; any other property it
		    	// contained is removed.
		    	model.clear();	
		    	model.setProperty(listProperty);
		    }
	}


	
	@Override
	public String getComponentName() {
		return "KeyManagerUpdateServerAuthentication";
	}

}
