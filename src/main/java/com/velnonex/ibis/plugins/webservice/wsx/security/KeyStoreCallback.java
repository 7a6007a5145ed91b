/*
 * Supplies the keystore and private keys that the WS-Security runtime asks for when a web service
 * port is called. The handler dispatches each incoming callback by type and rejects unknown ones
 * with an UnsupportedCallbackException. A keystore request looks up the endpoint for the called
 * service and port, then reads a keystore and its password from that endpoint's properties. Both
 * are kept in instance fields. The private key lookup reads those fields, so it relies on a
 * keystore callback having run earlier on the same instance.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security;

import com.velnonex.ibis.plugins.webservice.wsx.WSXHelper;
import com.velnonex.ibis.server.websvc.WebServiceEndpoint;
import com.velnonex.ibis.server.websvc.WebServiceRegistry;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.sun.xml.ws.model.wsdl.WSDLPortImpl;
import com.sun.xml.wss.impl.callback.PrivateKeyCallback;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

/**
 * Manages keys/certificates of the configured {@link KeyStore}; see {@link KeyStoreProperty}.
 * <p>
 * The keystore and its password are taken from the endpoint properties of the
 * {@link WebServiceEndpoint} registered in the {@link WebServiceRegistry} for the called port.
 * </p>
 */
public class KeyStoreCallback implements CallbackHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(KeyStoreCallback.class.getName()+"(WSX)");

	/**
	 * Set only by handleKeyStoreCallback and then read by handlePrivateKeyCallback; null until the
	 * first successful lookup.
	 */
	private KeyStore keyStore = null;
	private String keyStorePassword = null;
	private String portQNameString = ""; //only used for logging
	/**
	 * Label for debug logging: "SecuredService" or "STS", depending on which keystore property was
	 * used.
	 */
	private String reason = "";

	

	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
        // Callbacks are handled in array order, so a keystore callback placed before a private key
        // callback fills the fields that the key lookup needs.
        for (int i=0; i < callbacks.length; i++) {
            Callback callback = callbacks[i];
            handleCallback(callback);
        }
		
	}
	
    private void handleCallback(Callback callback)
    throws UnsupportedCallbackException {
        // The library callback is written with its full name because it has the same simple name
        // as this class.
        if (callback instanceof com.sun.xml.wss.impl.callback.KeyStoreCallback) {
            KeyStoreCallback.this.handleKeyStoreCallback((com.sun.xml.wss.impl.callback.KeyStoreCallback) callback);
        } else if (callback instanceof PrivateKeyCallback) {
            KeyStoreCallback.this.handlePrivateKeyCallback((PrivateKeyCallback) callback);
        } else {
            UnsupportedCallbackException exception = new UnsupportedCallbackException(callback);
            Tracer.error(exception);
			throw exception;
        }
    }                                
		

	private void handleKeyStoreCallback(com.sun.xml.wss.impl.callback.KeyStoreCallback callback) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("handleKeyStoreCallback: runtimeProperties:"+callback.getRuntimeProperties());
		}
		// Any failure is logged and swallowed. The callback then gets no keystore, and no
		// exception reaches the runtime.
		try {
			WSDLPortImpl wsdlPort = (WSDLPortImpl) callback.getRuntimeProperties().get("WSDLPort");
			portQNameString = wsdlPort.getName().toString();
			QName serviceName = wsdlPort.getOwner().getName(); 
			// The port name's toString has the form "{namespace}local", and the registry is keyed
			// by the local part only; for example "{urn:a}FooPort" becomes "FooPort".
			QName portQName = QName.valueOf(portQNameString);
			WebServiceEndpoint usedEndpoint = WebServiceRegistry.getInstance().getWebServiceEndpoint(serviceName, portQName.getLocalPart());
			if (usedEndpoint == null) {
				Tracer.error("handleKeyStoreCallback: no WebServiceEndpoint found for service="+serviceName+", portName="+portQNameString);
				return;
			}
			IBISPropertyHandler usedEndpointPropertyHandler = usedEndpoint.getEndpointProperties().getEndpointPropertyHandler();
			if (usedEndpointPropertyHandler == null) {
				Tracer.error("handleKeyStoreCallback: endpointProperties empty for service="+serviceName+", portName="+portQNameString);
				return; 
			}
			// Server WS-Security settings take priority. Only when "WS-Security.Server.KeyStore"
			// is absent are the ServiceAuth keystore and password used.
			if (usedEndpointPropertyHandler.containsProperty("WS-Security.Server.KeyStore")) {
				this.reason = "SecuredService";
				KeyStoreProperty keyStoreProperty = (KeyStoreProperty) usedEndpointPropertyHandler.get("WS-Security.Server.KeyStore");
				this.keyStore = keyStoreProperty.getKeyStore();
				this.keyStorePassword = usedEndpointPropertyHandler.getProperty("WS-Security.Server.KeyStorePassword");
			}
			else {
				this.reason = "STS";
				KeyStoreProperty keyStoreProperty = (KeyStoreProperty) usedEndpointPropertyHandler.get("ServiceAuth.KeyStore");
				this.keyStore = keyStoreProperty.getKeyStore();
				this.keyStorePassword = usedEndpointPropertyHandler.getProperty("ServiceAuth.KeyStorePassword");
			}
			
			// Reached only when an endpoint and its property handler were found; the early returns
			// above skip it.
			callback.setKeystore(this.keyStore);
            
		} catch(Throwable t) {
			Tracer.error(t);
		}
		finally {
			// A finally block runs on the early returns too, so this debug line is written even
			// when the lookup failed.
			if (Tracer.isDebugEnabled())  {
				Tracer.debug("KeyStoreCallback.handle("+this.reason+"-KeyStoreCallback) DONE. aliases:"+WSXHelper.getAliases(this.keyStore)+(StringUtil.isSet(portQNameString) ? "; port:"+portQNameString : ""));
			}
		}
	}

	private void handlePrivateKeyCallback(PrivateKeyCallback callback) {
		try {
			// Looks up the alias requested by the runtime, unlocking it with the keystore password
			// stored by the earlier keystore callback.
			Key privateKey = this.keyStore.getKey(callback.getAlias(), this.keyStorePassword.toCharArray());
			callback.setKey((PrivateKey) privateKey);
		} catch (KeyStoreException ex) {
			Tracer.error(ex);
		}
		catch (NoSuchAlgorithmException ex) {
			Tracer.error(ex);
		}
		catch (UnrecoverableKeyException ex) {
			Tracer.error(ex);
		}
		finally {
			if (Tracer.isDebugEnabled())  {
				Tracer.debug("KeyStoreCallback.handle("+this.reason+"-PrivateKeyCallback) DONE. aliases:"+WSXHelper.getAliases(this.keyStore)+(StringUtil.isSet(portQNameString) ? "; port:"+portQNameString : ""));
			}
		}
	}

}
