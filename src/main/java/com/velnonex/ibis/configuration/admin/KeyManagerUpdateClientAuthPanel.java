/*
 * A dialog for replacing the private key or certificate stored under one alias of a keystore that
 * is held in a module's properties. The constructor stores its arguments, builds the input pane
 * and calls setFields, which loads the keystore and its password from the property handler and
 * shows them in a table the user cannot edit. The update button imports a new key or certificate
 * into the in-memory keystore for the selected alias. savePanel then writes the keystore back.
 * Without a start-time panel it goes straight into the keystore property; with one it becomes a
 * timed update entry in the TimeUpdateProperties list.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StartTimePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.security.SSLAuthenticationDecoratorLabel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.keystore.KeyStoreEntry;
import com.velnonex.ibis.configuration.utils.keystore.KeyStoreTable;
import com.velnonex.ibis.configuration.utils.property.editor.KeyStoreEditorDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class KeyManagerUpdateClientAuthPanel extends AbstractDialog{

	private static final IBISTracer Tracer = IBISTracer.getTracer(KeyManagerUpdateClientAuthPanel.class);
	
	/**
	 * Created when the field is initialised, before the constructor body runs, so createInputPane
	 * can wire its listener.
	 */
	private IBISJButton changeSelectedKey = IBISComponentFactory.createButton(getLangString("KeyManagerUpdateKey")).withName("KeyManagerUpdateKey"); 
	private KeyStoreEditorDialog keystoreVisualizer;
	/**
	 * Stays null if the keystore property is missing; validateDialog and validatePanel check for
	 * that case.
	 */
	private KeyStore keyStore;
	/**
	 * Used both as the password for replaced key entries and for serialising the keystore in
	 * savePanel, so both use the same password.
	 */
	private String keyStorePassword;
	private SSLAuthenticationDecoratorLabel keyStoreValidity = new SSLAuthenticationDecoratorLabel();
	private String keyStorePropertyName;
	private String keyStorePasswordPropertyName;
	private String keyAliasPropertyName;
	private StartTimePanel timePanel;
	private ModulePropertyHandler propertyHandler;
	private String title;
	private String descriptionText;

	/**
	 * @param parent father component of the panel
	 * @param propertyHandler property handler of the current Container
	 * @param keyStorePropertyName the name of the keystore property
	 * @param keyStorePasswordPropertyName the name of the keystore password property
	 * @param keyAliasPropertyName the name of the alias property
	 * @param timePanel the time panel
	 * @param title the title of the panel
	 * @param descriptionText the description of the panel
	 */
	public KeyManagerUpdateClientAuthPanel(Component parent, ModulePropertyHandler propertyHandler, String keyStorePropertyName, 
			String keyStorePasswordPropertyName, String keyAliasPropertyName, StartTimePanel timePanel, String title, String descriptionText){
		// The fields are assigned before buildDialog because createInputPane reads timePanel.
		// setFields comes after it because it uses keystoreVisualizer, which is only assigned in
		// createInputPane.
		super(parent);
		this.propertyHandler = propertyHandler;
		this.timePanel = timePanel;
		this.keyStorePropertyName = keyStorePropertyName;
		this.keyStorePasswordPropertyName = keyStorePasswordPropertyName;
		this.keyAliasPropertyName = keyAliasPropertyName;
		this.title = title;
		this.descriptionText = descriptionText;
		buildDialog();
		setDialogTitle(title);
		setDialogDescription(descriptionText);
		setFields(propertyHandler);
		pack();
		pack();
		setLocationRelativeToOwner();
		setVisible(true);
	}

	@Override
	protected String getDialogTitle() {
		return title;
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
		Tracer.debug("createInputPane:");
		DialogPanel keyStorePanel = new DialogPanel();
		keyStorePanel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[]{
				new JLabel(getLangString("ssl.dialog.valid.until")),
				keyStoreValidity,
				changeSelectedKey
		}));
		
		keystoreVisualizer = new KeyStoreEditorDialog(this);
		keyStorePanel.addAsRow(keystoreVisualizer.getPane());

		
		// Single selection ensures that an update targets exactly one alias.
		keystoreVisualizer.getPane().getKeyStoreTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// remove table listeners to avoid changes by the user
	for(MouseListener ml : keystoreVisualizer.getPane().getKeyStoreTable().getMouseListeners()){
		// Only the table's own KeyStoreTableMouseAdapter listeners are removed; any other mouse
		// listeners stay attached.
		if(ml instanceof KeyStoreTable.KeyStoreTableMouseAdapter){
			keystoreVisualizer.getPane().getKeyStoreTable().removeMouseListener(ml);
		}
	}
	
		changeSelectedKey.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try{				
					int selectedRow = keystoreVisualizer.getPane().getKeyStoreTable().getSelectedRow();
					
					List<KeyStoreEntry> selectedEntries = keystoreVisualizer.getPane().getKeyStoreTable().getSelectedKeyStoreEntries();
					// Both checks are needed: the row is -1 when nothing is selected, and the
					// entry list must hold exactly one entry for the alias to be unambiguous.
					if(selectedRow==-1 || selectedEntries.size() != 1){
						IBISMessage.getInstance().showErrorByKey("KeyManagerUpdateKeyChooseAliasRequired");
						return;
					}
					final String selectedAlias= selectedEntries.get(0).getAlias();
					// Key entries get a private key with its certificate chain; every other alias
					// is treated as a certificate entry.
					if(keyStore.isKeyEntry(selectedAlias)){	
						KeyStore.PrivateKeyEntry privKey = IBISKeyUtils.importPrivateKey(changeSelectedKey);
						// A null import result leaves the keystore and the table unchanged.
						if(privKey!=null){
							Tracer.debug("set new private key to alias:"+selectedAlias);
							// The entry is protected with the keystore password, the same one
							// savePanel passes to KeyStore.store.
							keyStore.setKeyEntry(selectedAlias, privKey.getPrivateKey(), keyStorePassword.toCharArray(), privKey.getCertificateChain());
							// The table is refreshed from the changed keystore, and the previously
							// chosen row is then selected again.
							keystoreVisualizer.setValue(keyStore);
							keystoreVisualizer.getPane().getKeyStoreTable().setSelectedRow(selectedRow,true);
							Tracer.debug("set new private key to alias:"+selectedAlias+" DONE.");
						}
					}
					else{
						Certificate cert = IBISKeyUtils.importCertificate(changeSelectedKey,true);
						if(cert!=null){
							Tracer.debug("set new certificate to alias:"+selectedAlias);
							keyStore.setCertificateEntry(selectedAlias, cert);
							keystoreVisualizer.setValue(keyStore);
							keystoreVisualizer.getPane().getKeyStoreTable().setSelectedRow(selectedRow,true);
							Tracer.debug("set new private key to alias:"+selectedAlias+" DONE.");
						}
					}
				}
				catch(Exception ex){
					Tracer.error(ex);
					IBISMessage.getInstance().showError(ex);
				}
			}
		});
		
		
		// The keystore panel comes first; the time panel is added below it only when one was
		// supplied.
		JPanel panel = new JPanel(new RowLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		

		panel.add(keyStorePanel);
		if(timePanel != null)
			panel.add(timePanel);

		return panel;
	}

	@Override
	public boolean validateDialog() {
		// Confirming the dialog is refused with a warning while no keystore has been loaded.
		if(keyStore == null){
			IBISMessage.getInstance().showWarning(this, getLangString("ssl.dialog.error.missing.keystore"));
			return false;
		}
		return true;
	}

	/**
	 * Wizard counterpart of validateDialog: the same missing-keystore case is added to the
	 * collected errors and no dialog is shown.
	 */
	public void validatePanel(WizardErrors errors) {
		if(keyStore == null){
			errors.addError(BasePanel.getLangString("ssl.dialog.error.missing.keystore"));
		}
	}

	public void setFields(ModulePropertyHandler model) {
		Tracer.debug("setFields:");
		// The property may be a typed KeyStoreProperty or a string form that is deserialised. If
		// it is absent, keyStore keeps its previous value.
		IBISProperty keystoreProperty = PropertyHelper.getPropertyByMapPath(model, keyStorePropertyName);
		if(keystoreProperty instanceof KeyStoreProperty){
			this.keyStore = (KeyStore) keystoreProperty.getValue();
		} else if(keystoreProperty != null){
			this.keyStore = (KeyStore) PropertyHelper.deserializeValue(KeyStoreProperty.class, keystoreProperty.getStringValue());
		}
		// The password property is read without a null check, so it must exist in the model.
		this.keyStorePassword = PropertyHelper.getPropertyByMapPath(model,
				keyStorePasswordPropertyName).getStringValue();
		this.keyStoreValidity.decorateByKeyStoreValidity(this.keyStore);
		
		/*
		 * When a timed update is pending, the panel takes the keystore and time
		 * from the matching entry of the TimeUpdateProperties.
		 */
		if(timePanel!=null && model.containsProperty("TimeUpdateProperties")){
			ListProperty listProperty =  (ListProperty) model.get("TimeUpdateProperties");
			// Each list element is cast to a MapProperty with Name, Time and Value entries. Every
			// entry whose Name matches overwrites the keystore and the time, so the last match
			// wins.
			for (IBISProperty prop : listProperty.getListValue()) {
				MapProperty mp = (MapProperty)prop;
				String propertyName = mp.get("Name").getStringValue();
				if(propertyName.equals(keyStorePropertyName)){
					// The pending update time is pushed into the time panel so the user sees when
					// the queued keystore will apply.
					long time = mp.get("Time").longValue();
					timePanel.setValuesFromTimestamp(time);
					IBISProperty keystorePropertyForUpdateLater = mp.get("Value");
					if(keystorePropertyForUpdateLater instanceof KeyStoreProperty){
						this.keyStore = (KeyStore) keystorePropertyForUpdateLater.getValue();
					} else if(keystorePropertyForUpdateLater != null){
						this.keyStore = (KeyStore) PropertyHelper.deserializeValue(KeyStoreProperty.class, keystorePropertyForUpdateLater.getStringValue());
					}
					this.keyStorePassword = PropertyHelper.getPropertyByMapPath(model,
							keyStorePasswordPropertyName).getStringValue();
					this.keyStoreValidity.decorateByKeyStoreValidity(this.keyStore);
				}
			}
		}
		try{
			// The table is filled only after any pending keystore has replaced the current one, so
			// it shows the value that would be saved.
			keystoreVisualizer.setValue(this.keyStore);
			if(Tracer.isDebugEnabled()) Tracer.debug("AliasPropertyName:"+this.keyAliasPropertyName);
			// With an alias property configured, its value is selected if it is non-empty.
			// Otherwise the first private-key alias of the keystore, if any, is selected.
			if(StringUtil.isSet(this.keyAliasPropertyName)){
				IBISProperty alias = PropertyHelper.getPropertyByMapPath(model, keyAliasPropertyName);
				if(Tracer.isDebugEnabled()) Tracer.debug("Alias:"+alias);
				if(alias!=null && StringUtil.isSet(alias.getStringValue()))
					keystoreVisualizer.getPane().selectAlias(alias.getStringValue());
			}
			else{
				List<String> privateKeyAliases = IBISKeyUtils.getPrivateKeyAliases(keyStore);			
				if(privateKeyAliases.size()>=1)
					keystoreVisualizer.getPane().selectAlias(privateKeyAliases.get(0));
			}
		}
		catch(Exception e){
			Tracer.error(e);
		}
	}

	public void savePanel(ModulePropertyHandler model, StartTimePanel timePanel) {
		Tracer.debug("savePanel:");
		try {
			// The type of the existing property decides whether the keystore is written as an
			// object or as its encoded string.
			IBISProperty target = PropertyHelper.getPropertyByMapPath(model, keyStorePropertyName);
			String keyStore_encoded = new KeyStoreProperty("tmp", this.keyStore).getStringValue();
			// Without a time panel the change is written into the keystore property immediately.
			if(timePanel==null){
				if(target instanceof KeyStoreProperty){ 
					PropertyHelper.setPropertyByMapPath(model, keyStorePropertyName, this.keyStore);
				} else {
					PropertyHelper.setPropertyByMapPath(model, keyStorePropertyName, keyStore_encoded);
				}
				return;
			}
			
			/*
			 * Save the TimeUpdate property
			 */
			IBISProperty keyStoreProperty = null;
			// For a timed update, the Value entry is a typed KeyStoreProperty when the target is
			// typed. Otherwise the keystore is stored with its password, encoded, and kept as an
			// ASCII string.
			if(target instanceof KeyStoreProperty && this.keyStore != null){
				keyStoreProperty = new KeyStoreProperty("Value",this.keyStore);
			} else if(keyStore_encoded != null && this.keyStore != null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				this.keyStore.store(baos, keyStorePassword.toCharArray());
				baos.close();
				byte[] encodedValue = Encoder.encode(baos.toByteArray());
				if(encodedValue != null){
					keyStoreProperty = new StringProperty("Value", new String(encodedValue, StandardCharsets.US_ASCII));
				}
			}
			// keyStoreProperty is null only when no keystore is loaded or encoding yielded
			// nothing; in that case the model is left untouched.
			if(keyStoreProperty != null){
				long time = timePanel.getValueAsTimestamp();
				// An existing TimeUpdateProperties list is reused, so entries for other properties
				// are kept. A new list is created only when none exists.
				ListProperty listProperty =  (ListProperty) model.get("TimeUpdateProperties");
				if(listProperty==null){
					listProperty = new ListProperty("TimeUpdateProperties");
				}
					setTimeProperties(listProperty, time, keyStoreProperty);
				// The model is cleared before the list is set, so the list is the only thing this
				// call puts back into it.
				model.clear();
				model.setProperty(listProperty);
				return;
			}
			/*
			 * There was nothing to change, no update has to happen
			 */
			Tracer.debug("savePanel: keyStoreProperty == null, return");
			return;
		} catch (Throwable t){
			Tracer.error("savePanel:",t);
		}
	}
	
	/**
	 * The password is queued with the same type as the existing password property, either masked
	 * or plain string. That type is looked up in the constructor's propertyHandler rather than in
	 * the model passed to savePanel.
	 */
	private void setTimeProperties(ListProperty listProperty, long time, IBISProperty keyStoreProperty){
		if(propertyHandler.get(keyStorePasswordPropertyName) instanceof PasswordProperty){
			PropertyHelper.setPropertyToTimeUpdate(keyStorePropertyName, time, keyStoreProperty, keyStorePasswordPropertyName, new PasswordProperty("PasswordValue",keyStorePassword), listProperty);
		} else {
			PropertyHelper.setPropertyToTimeUpdate(keyStorePropertyName, time, keyStoreProperty, keyStorePasswordPropertyName, new StringProperty("PasswordValue",keyStorePassword), listProperty);
		}
	}

	@Override
	public String getComponentName() {
		// Fixed identifier for this dialog, independent of the title passed in.
		return "KeyManagerUpdateClientAuthentication";
	}

}
