/*
 * Receives a key upload parsed into an XML document, checks the Key Manager for a matching module,
 * property and owner, and writes the key into that module's property. deployKey scans the form
 * fields into instance fields, checkIfKeyEntryExists and deployKeyOnServer read them, and
 * updateKeyProperty turns uploaded bytes into a KeyStore or Certificate for the property.
 * resultMessage collects the reasons for failure across these steps, so callers read
 * getResultMessage after an exception. Because the fields hold one request's values, each instance
 * serves a single deployKey call.
 */
package com.velnonex.ibis.server.rest.keymanager;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.KeyData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.keymanager.KeyManagerFacade;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.X509Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Helper class to get the parts from the form data and deploy the given key to the module property
 * registered in the Key Manager.
 */
public class KeyManagerDeployHelper {

    private static final IBISTracer tracer = IBISTracer.getTracer(KeyManagerDeployHelper.class);
    /**
     * Used both as the alias and as the store and key password of every keystore rebuilt by
     * getKeyStore.
     */
    private static final String KEYSTORE_CREDENTIAL = "velnonex";
    public static final String SUCCESS_MESSAGE = "Key deployed for module: ";
    
    /**
     * Starts as the failure text and gains one sentence per failure reason; a successful deploy
     * replaces it with SUCCESS_MESSAGE plus the module name.
     */
    private StringBuilder resultMessage = new StringBuilder("Key is not deployed.");
    
    private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
    
    /**
     * Once true, getParamsForFileUpload ignores keystoreFile, alias and privateKeyPassword, and
     * deployKeyOnServer stores content as plain text instead of decoding it.
     */
    boolean isKeyContent = false;
    
    String moduleName = null;
    String propertyName = null;
    String alias = null;
    String owner = null;
    String content = null;
    String privateKeyPassword = null;
    
    String loginUser;
    
    /**
     * Each child element's name attribute selects the field its text goes into; a child without
     * that attribute fails at attribute("name").getValue().
     */
    public void deployKey(Document xmlDocument, String user) throws VelnonexException {
    	loginUser = user;
    	Element rootElement = xmlDocument.getRootElement();
    	Iterator<Element> iterator = rootElement.elementIterator();
    	while (iterator.hasNext()) {
    		Element moduleNameElement = iterator.next();
            // Names are compared exactly, and a repeated name overwrites the earlier value.
            String attribute = moduleNameElement.attribute("name").getValue();
            
            //get content parameters
            if ("keystoreFileContent".equals(attribute)) {
            	content = moduleNameElement.getText();
            	isKeyContent = true;
            }
            
          //get moduleName
            if ("moduleName".equals(attribute)) {
            	moduleName = moduleNameElement.getText();
            }
            
          //get propertyName
            if ("propertyName".equals(attribute)) {
            	propertyName = moduleNameElement.getText();
            }
            
            if ("owner".equals(attribute)) {
            	owner = moduleNameElement.getText();
            }
            
            //get file parameters
            getParamsForFileUpload(attribute, moduleNameElement);
            
    	}
    	//before deploying the request check whether requested modulename, propertyname & owername combination is available in Key manager or not
    	if(checkIfKeyEntryExists()){
    		// An unmatched combination throws before any module data is touched; for example it
    		// leaves "Key is not deployed. Requested key details are not found in target Key
    		// Manager." as the result message.
    		deployKeyOnServer();
    		return;
    	}else{
    		tracer.debug("Requested key details are not found in target Key Manager. " + moduleName);
    		resultMessage.append(" Requested key details are not found in target Key Manager.");
    		throw new VelnonexException();
    	}
    }

	    
	private void getParamsForFileUpload(String attribute, Element moduleNameElement) {
		//get file parameters
	    if (! isKeyContent) {
	    	if ("keystoreFile".equals(attribute)) {
		    	content = moduleNameElement.getText();
		    }
		    if ("alias".equals(attribute)) {
		    	alias = moduleNameElement.getText();
		    }
		    if ("privateKeyPassword".equals(attribute)) {
		    	privateKeyPassword = moduleNameElement.getText();
		    }
	    }
	}
    
	/**
	 * Looks up the module, requires its stored user to equal the requested owner, loads the module
	 * properties and sets the named property. Any lookup that misses falls through to the failure
	 * at the end.
	 */
	private void deployKeyOnServer() throws VelnonexException {
		GlobalModuleData globalModuleData = workflowEngine.getModuleData(moduleName);
		if (globalModuleData != null && globalModuleData.getUser().equals(owner) ) {
			IBISPropertyHandler propertyHandler = ServerComponentRegistry.getInstance().getDataFacade()
		              .getModelDataFacade().getModulePropertiesForVersion(globalModuleData);
		    IBISProperty property = propertyHandler.get(propertyName);

		    if (property != null) {
		    	//file input
			    if (! isKeyContent) {
			    	// The uploaded file text is decoded into raw bytes; when decoding gives null
			    	// the property keeps its value, but changeKey still runs and success is
			    	// reported.
			    	final byte[] decoded = Encoder.decode(this.content);
			    	if (decoded != null) {
			    		updateKeyProperty(property, decoded, alias, privateKeyPassword);
			    	}
			    } else {
			    	//content input
			    	property.setValue(content);
			    }
			    // Saves the whole property handler, including the changed property, under the
			    // login user, owner and module name.
			    KeyManagerFacade.changeKey(loginUser, owner, moduleName, propertyHandler);
				tracer.info(SUCCESS_MESSAGE + moduleName);
				resultMessage = new StringBuilder(SUCCESS_MESSAGE + moduleName);
				return;
		    }
		}
		tracer.debug("Requested module or property is not available. " + moduleName);
		resultMessage.append(" Requested module or property is not available.");
		throw new VelnonexException();
	}
    
	/**
	 * Chooses the conversion by the property's runtime type; any other type is only traced and
	 * left unchanged. Checked key and certificate exceptions are rethrown as VelnonexException
	 * carrying the original message.
	 */
	private void updateKeyProperty(IBISProperty property, byte[] decoded, String alias, String privateKeyPassword) throws VelnonexException {
		try {
			if (property instanceof KeyStoreProperty) {
			    KeyStore keyStore = getKeyStore(decoded, alias, privateKeyPassword);
			    property.setValue(keyStore);
			} else if (property instanceof X509Property) {
			    Certificate certificate = getCertificate(decoded, alias);
			    if (certificate == null) {
			    	resultMessage.append(" No certificate found in the uploaded file.");
			    	// getCertificate has already added an alias note when alias was unset, so the
			    	// message can end with both notes.
			    	throw new VelnonexException();
			    }
			    property.setValue(certificate);
			} else {
				tracer.debug("Property type not found");
			}
		}catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | UnrecoverableKeyException exception) {  
			tracer.error("Exception in updateKeyProperty...", exception);
			throw new VelnonexException(exception.getMessage());
		}
	}
	
    /**
     * Opens the upload as JKS without a store password, so no integrity check is done, then copies
     * the key and chain found under alias into a new empty JKS under KEYSTORE_CREDENTIAL.
     */
    private KeyStore getKeyStore(byte[] decoded, String alias, String privateKeyPassword)
    		throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException {
    		
		try (ByteArrayInputStream is = new ByteArrayInputStream(decoded)) {
		    final KeyStore keyStore = KeyStore.getInstance("JKS");
		    keyStore.load(is, null);
		    
		    //get the certificates
		    final Certificate[] certificates = keyStore.getCertificateChain(alias);
		    
		    // The key is recovered with the password sent in the request, so a wrong password
		    // raises UnrecoverableKeyException.
		    Key key = keyStore.getKey(alias, privateKeyPassword.toCharArray());
		    
		    //build a keystore from it
		    KeyStore newKeyStore = KeyStore.getInstance("JKS");
		    newKeyStore.load(null, null);

		    //set it with new credential
		    newKeyStore.setKeyEntry(KEYSTORE_CREDENTIAL, key, KEYSTORE_CREDENTIAL.toCharArray(), certificates);
		    
		    //validate
		    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		    // Serialising to a throwaway stream checks that the rebuilt store can be written; the
		    // bytes are discarded and the in-memory store is returned.
		    newKeyStore.store(byteArrayOutputStream, KEYSTORE_CREDENTIAL.toCharArray());
		    byteArrayOutputStream.close();
		    
		    return newKeyStore;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException exception) {
        	tracer.error("Exception while changing keystore", exception);
			throw exception;
        }
    }

    /**
     * Tries the bytes as an X.509 certificate first, then as a JKS keystore read by alias; returns
     * null when both fail, and never throws.
     */
    private Certificate getCertificate(byte[] decoded, String alias){
    	Certificate certificate = null;
		//first check if it is any X509 File
		try (ByteArrayInputStream is = new ByteArrayInputStream(decoded)) {
		    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		    certificate = certificateFactory.generateCertificate(is);
		} catch (CertificateException | IOException exception) {
			//can be ignored -> may be a keystore of any kind
			tracer.warn("getCertificate error ", exception);
		}
		
		if (certificate == null) {
			// A missing alias only adds a note to the result; the keystore attempt still runs.
			if (StringUtil.isNotSet(alias)) {
				resultMessage.append(" ");
				resultMessage.append("Alias parameter is not set.");
			}
			//may be a keystore!!
			try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decoded)) {
			    KeyStore ks = KeyStore.getInstance("JKS");
			    ks.load(byteArrayInputStream, null);
			    certificate = ks.getCertificate(alias);
			} catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException exception) {
				tracer.warn("getCertificate error ", exception);
			}
		}
		return certificate;
    }

	public String getResultMessage() {
		return resultMessage.toString();
	}
	
	/**
	 * method to check whether moduleName, propertyName & ownerName combination is available 
	 * in key manager of the target server
	 */
	private boolean checkIfKeyEntryExists(){
		boolean keyFound = false;
		tracer.debug("Checking if key entry is there in Key Manager");
		ArrayList<KeyData> keyDataList = new ArrayList<KeyData> (IBISController.getInstance().getLoggerInstance().logsDAO.getKeyManagerData(true));
		for(KeyData keyData : keyDataList){
			String targetModuleName = keyData.getName();
			String targetPropertyName = keyData.getPropertyName();
			String targetOwnerName = keyData.getOwner();
			// Entries without an owner count as owned by the login user, so with loginUser "admin"
			// such an entry matches a request whose owner is "admin".
			targetOwnerName = targetOwnerName != null ? targetOwnerName : loginUser;
			if(targetModuleName.equals(moduleName) && targetPropertyName.equals(propertyName) && targetOwnerName.equals(owner)){
				keyFound = true;
				break;
			}
		}
		return keyFound;
	}

}
