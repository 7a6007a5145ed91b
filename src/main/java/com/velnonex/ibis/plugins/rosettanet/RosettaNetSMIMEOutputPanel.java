/*
 * Wizard page that edits S/MIME settings for an outgoing RosettaNet message: a keystore plus
 * optional encryption and signing, with an extra choice between encrypting the payload container
 * or only the payload. initializePanel builds a shared SMIMEOutputConfigurationPanel and adds the
 * two radio buttons to its crypt section. setFields, run for every mode, copies the keystore and
 * options from the module model into that editor, and savePanel writes them back, removing every
 * property whose section is switched off. setNextPanel then sends input connectors to the
 * asynchronous-message page and all others to the HTTP output connection page.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SMIMEOutputConfigurationPanel;
import com.velnonex.ibis.plugins.rosettanet.ui.module.RosettaNetConnectorAsynchMsgInputPanel;
import com.velnonex.ibis.plugins.rosettanet.ui.module.RosettaNetConnectorHTTPOutputConnectionPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

public class RosettaNetSMIMEOutputPanel extends ModuleEditorWizardBasePanel implements I_RosettaNetPropertyNames{

    private static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetSMIMEOutputPanel.class);
	
	/**
	 * Shared S/MIME editor holding keystore, aliases, algorithms and sign password; validatePanel
	 * delegates to it entirely.
	 */
	private SMIMEOutputConfigurationPanel smimePanel;
	private IBISJRadioButton cryptPayloadContainer;
	private IBISJRadioButton cryptPayload;
	/**
	 * Crypt section of smimePanel; its selection state decides whether the encryption properties
	 * are saved or removed.
	 */
	private CheckBoxedGroupPanel cryptPanel;
	
	/**
	 * c'tor
	 */
	public RosettaNetSMIMEOutputPanel()
	{
		this.setTitle(this.getLangString("rn.smime.output.title"));
		this.setDescription(this.getLangString("rn.smime.output.desc"));
	}
	
	/**
	 * performs the complete layout and initialization of the
	 * panel and its components
	 */
	protected void initializePanel() 
	{
		smimePanel = new SMIMEOutputConfigurationPanel();
		cryptPanel = smimePanel.getCryptPanel();
		
		// add additional components to the crypt panel
		cryptPayloadContainer = IBISComponentFactory.createRadioButton(this.getLangString("rn.smime.crypt.payloadcontainer")).withName("PayloadContainer");
		// Container encryption is the default choice; setFields changes it only when the model has
		// encryption switched on.
		cryptPayloadContainer.setSelected(true);
		cryptPayload = IBISComponentFactory.createRadioButton(this.getLangString("rn.smime.crypt.payload")).withName("Payload");
		// Grouping makes the two choices exclusive, so savePanel stores only whether cryptPayload
		// is selected.
		ComponentUtils.group(cryptPayloadContainer, cryptPayload);
		cryptPanel.addAsRow(cryptPayloadContainer, cryptPayload);
		
		addScrollable(smimePanel);
	}

	/**
	 * {@inheritDoc}
	 */
	public void prepareElementsForModeNew()
	{	
		// New mode also reads the model, so preset values appear; with no keystore property
		// nothing is changed.
		setFields();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void prepareElementsForModeEdit()
	{
		setFields();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void prepareElementsForModeView() 
	{
		setFields();
	}
	
	/**
	 * initializes the panels components with the values that
	 * are stored in the model.
	 */
	@SuppressWarnings("unchecked")
    private void setFields()
	{
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("setFields");
        }
		// All other options depend on the keystore: without this property neither crypt nor sign
		// settings are restored.
		IBISProperty keyStoreProperty = getModel().get("RN.smime.keystore");
		
		if(keyStoreProperty != null)
		{
			try
			{
				KeyStore ks = KeyStore.getInstance("JKS");
				
				// The value is the Encoder form of the JKS bytes written by savePanel; it is
				// loaded with a null password.
				ks.load(new ByteArrayInputStream(Encoder.decode(keyStoreProperty.getStringValue())), null);
				
				smimePanel.setKeyStore(ks);
				
				// Alias, algorithm and payload flag are read only when the crypt flag is true,
				// matching savePanel, which removes them otherwise.
				if(getModel().getBoolProperty("RN.smime.crypt"))
				{
					smimePanel.getCryptPanel().setSelected(true);
					smimePanel.setCryptAlias(getModel().getProperty("RN.smime.crypt.alias"));
					smimePanel.setCryptAlgorithm(getModel().getProperty("RN.smime.crypt.alg"));
					
					cryptPayload.setSelected(getModel().getBoolProperty("RN.smime.crypt.payload"));
				}
				
				if(getModel().getBoolProperty("RN.smime.sign"))
				{
					smimePanel.getSignPanel().setSelected(true);
					smimePanel.setSignAlias(getModel().getProperty("RN.smime.sign.alias"));
					// Falls back to an empty string when no sign password was saved.
					smimePanel.setSignPassword(getModel().getProperty("RN.smime.sign.password", ""));
					smimePanel.setSignMICAlg(getModel().getProperty("RN.smime.sign.micalg"));
				}
			}
			catch (Throwable t)
			{
				// A decode or load failure is reported, and the crypt and sign sections keep their
				// initial state.
				IBISMessage.getInstance().showError(t);				
			}
		}
	}
	
	/**
	 * prepares the subcomponents of the Panels. Any operation which needs to be done 
	 * before the panel is viewed must be added here.
	 */
	protected void prepareComponents()
	{
		// Refreshes the enabled state of the crypt section's content before the page is shown.
		cryptPanel.setContentEnabledOrDisabled();
	}
		
	/**
	 * Stores all the input from the GUI in the module properties
	 */
	public void savePanel()
	{
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("savePanel");
        }
		ModulePropertyHandler model = getModel();
		
		// store keystore
		try
		{
			if (smimePanel.getKeyStore() != null)
			{
				KeyStore keyStore = smimePanel.getKeyStore();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Written back as JKS bytes and passed through Encoder so the whole keystore fits
				// in one string property that setFields can decode.
				keyStore.store(baos, "KEYSTORE_PASSWORD".toCharArray());
				model.setProperty("RN.smime.keystore", new String(Encoder.encode(baos.toByteArray())));	
			}
			else
			{
				//no configuration at all
				model.removeProperty("RN.smime.keystore");
				// Without a keystore both sections are switched off here, so the two blocks below
				// remove all their properties.
				smimePanel.getCryptPanel().setSelected(false);
				smimePanel.getSignPanel().setSelected(false);
			}
		}
		catch (Throwable t)
		{
            // A store failure is reported, but saving continues, so the crypt and sign properties
            // are still written.
            IBISMessage.getInstance().showError(this, t);				
		}
		
		if(smimePanel.getCryptPanel().isSelected())
		{
			model.setProperty("RN.smime.crypt", true);
			model.setProperty("RN.smime.crypt.alias", smimePanel.getCryptAlias());
			model.setProperty("RN.smime.crypt.alg", smimePanel.getCryptAlgorithm());
			// True means only the payload is encrypted; false means the payload container, the
			// other radio button.
			model.setProperty("RN.smime.crypt.payload", cryptPayload.isSelected());
		}
		else
		{
			model.removeProperty("RN.smime.crypt");
			model.removeProperty("RN.smime.crypt.alias");
			model.removeProperty("RN.smime.crypt.alg");
			model.removeProperty("RN.smime.crypt.payload");
		}
		
		if(smimePanel.getSignPanel().isSelected())
		{
			model.setProperty("RN.smime.sign", true);
			model.setProperty("RN.smime.sign.alias", smimePanel.getSignAlias());
			// Stored as a PasswordProperty, unlike the other values, which are set as plain
			// properties.
			model.setProperty(new PasswordProperty("RN.smime.sign.password", smimePanel.getSignPassword()));
			model.setProperty("RN.smime.sign.micalg", smimePanel.getSignMICAlg());
		}
		else
		{
			model.removeProperty("RN.smime.sign");
			model.removeProperty("RN.smime.sign.alias");
			model.removeProperty("RN.smime.sign.password");
			model.removeProperty("RN.smime.sign.micalg");
		}
	}
	
	/**
	 * Validates the configurated values.
	 */
	public WizardErrors validatePanel()
	{
		return smimePanel.validatePanel();
	}
    
	/**
	 * {@inheritDoc}
	 */
    protected void setNextPanel()
    {
    	// Input connectors continue to the asynchronous response page; output connectors go
    	// directly to the HTTP connection settings.
    	if (getModel().isInputConnector())
    		getSequenceManager().setNext(RosettaNetSMIMEOutputPanel.class.getName(), 
    				RosettaNetConnectorAsynchMsgInputPanel.class.getName());
    	else
    		getSequenceManager().setNext(RosettaNetSMIMEOutputPanel.class.getName(), 
    				RosettaNetConnectorHTTPOutputConnectionPanel.class.getName());
    }
	
}
