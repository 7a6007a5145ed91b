/*
 * Wizard page for the S/MIME settings of a RosettaNet input module, stored as the RN.smime.*
 * properties that RosettaNetMultipartSplitter reads. In every mode it loads the stored keystore
 * and the decrypt and verify selections from the model into an SMIMEInputConfigurationPanel. On
 * save it writes the keystore and both selections back, and removes their properties when the
 * keystore or a selection is absent. Validation passes the sub-panel's errors through, and the
 * wizard then moves on to the HTTP input connection panel.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SMIMEInputConfigurationPanel;
import com.velnonex.ibis.plugins.rosettanet.ui.module.RosettaNetConnectorHTTPInputConnectionPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

public class RosettaNetSMIMEInputPanel
extends ModuleEditorWizardBasePanel
implements I_RosettaNetPropertyNames
{
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(RosettaNetSMIMEInputPanel.class);
    /**
     * Holds the keystore, the aliases, the decrypt password and the two checkboxes that the save
     * and load code read and write.
     */
    private SMIMEInputConfigurationPanel smimePanel;

    public RosettaNetSMIMEInputPanel()
    {
        super();
        setTitle(getLangString("rn.smime.output.title"));
        setDescription(getLangString("rn.smime.input.desc"));
    }

    @Override
    protected void initializePanel()
    {
        this.smimePanel = new SMIMEInputConfigurationPanel();
        addScrollable(this.smimePanel);
    }

    @Override
    protected void prepareComponents()
    {
    }

    /**
     * New, edit and view modes all fill the fields the same way from the model.
     */
    @Override
    public void prepareElementsForModeNew()
    {
        setFields();
    }

    @Override
    public void prepareElementsForModeEdit()
    {
        setFields();
    }

    @Override
    public void prepareElementsForModeView()
    {
        setFields();
    }

    /**
     * Decrypt and verify fields are filled only when a keystore is stored; if loading fails, an
     * error is shown and those fields stay unset.
     */
    private void setFields()
    {
        IBISProperty keyStoreProperty = getModel().get("RN.smime.keystore");
        if (keyStoreProperty != null)
        {
            try
            {
                KeyStore ks = KeyStore.getInstance("JKS");
                // Decoded with Encoder and loaded with a null password, matching how
                // RosettaNetMultipartSplitter reads the same property.
                ks.load(new ByteArrayInputStream(Encoder
                    .decode(keyStoreProperty.getStringValue())), null);
                this.smimePanel.setKeyStore(ks);
                if (getModel().getBoolProperty("RN.smime.decrypt"))
            	{
            		this.smimePanel.getDecryptPanel().setSelected(true);
            		this.smimePanel.setDecryptAlias(getModel().getProperty(
            				"RN.smime.decrypt.alias"));
            		this.smimePanel.setDecryptPassword(getModel().getProperty(
            				"RN.smime.decrypt.password"));
            	}
            	if (getModel().getBoolProperty("RN.smime.verify"))
            	{
            		this.smimePanel.getVerifyPanel().setSelected(true);
            		this.smimePanel.setVerifyAlias(getModel().getProperty(
            				"RN.smime.verify.alias"));
            	}
            }
            catch (Throwable t)
            {
                IBISMessage.getInstance().showError(t);
            }
        }
    }

    @Override
    public void savePanel()
    {
        Tracer.debug("savePanel");
        ModulePropertyHandler model = getModel();
        try
        {
        	// The keystore is stored with a fixed password and saved as Encoder-encoded text;
        	// readers load it with a null password, so that password is never needed on the
        	// reading side.
        	if (this.smimePanel.getKeyStore() != null)
        	{
        		KeyStore ks = this.smimePanel.getKeyStore();
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ks.store(baos, "velnonex".toCharArray());
                model.setProperty("RN.smime.keystore", new String(
                    Encoder.encode(baos.toByteArray())));
        	}
            else
            {
                // Clearing both checkboxes here makes the steps below remove the decrypt and
                // verify properties, because neither can work without a keystore.
                model.removeProperty("RN.smime.keystore");
                this.smimePanel.getDecryptPanel().setSelected(false);
        		this.smimePanel.getVerifyPanel().setSelected(false);
            }
        }
        catch (Throwable t)
        {
            // A failure here is only shown; the decrypt and verify properties are still saved
            // below.
            IBISMessage.getInstance().showError(this, t);
        }   	
    	if (this.smimePanel.getDecryptPanel().isSelected())
    	{
    		model.setProperty("RN.smime.decrypt", true);
    		model.setProperty("RN.smime.decrypt.alias", 
    				this.smimePanel.getDecryptAlias());
    		// Stored as a PasswordProperty rather than as a plain string property.
    		model.setProperty(new PasswordProperty("RN.smime.decrypt.password", 
    				this.smimePanel.getDecryptPassword()));
    	}
    	else
    	{
    		// With both flags removed, RosettaNetMultipartSplitter does not load the keystore at
    		// all.
    		model.removeProperty("RN.smime.decrypt");
    		model.removeProperty("RN.smime.decrypt.alias");
    		model.removeProperty("RN.smime.decrypt.password");    		
    	}
    	if (this.smimePanel.getVerifyPanel().isSelected())
    	{
    		model.setProperty("RN.smime.verify", true);
    		model.setProperty("RN.smime.verify.alias", 
    				this.smimePanel.getVerifyAlias());
    	}
    	else
    	{
    		model.removeProperty("RN.smime.verify");
    		model.removeProperty("RN.smime.verify.alias");    		
    	}
    }

    @Override
    public WizardErrors validatePanel()
    {
        // default validation
    	WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        // Copies every sub-panel error, all tied to the sub-panel's first error component.
        WizardErrors e = this.smimePanel.validatePanel();
        for (String error : e.getErrors())
        {
        	errors.addError(error, e.getFirstErrorComponent());
        }
        return errors;
    }

    @Override
    protected void setNextPanel()
    {
        getSequenceManager().setNext(
            RosettaNetSMIMEInputPanel.class.getName(),
            RosettaNetConnectorHTTPInputConnectionPanel.class.getName());
    }
}
