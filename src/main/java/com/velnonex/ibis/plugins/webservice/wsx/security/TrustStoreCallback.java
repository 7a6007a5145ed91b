/*
 * Supplies the trust store to the WS-Security runtime through a JAAS callback handler. It answers
 * only KeyStoreCallback. It locates the registered endpoint from the WSDL port given in the
 * callback's runtime properties, then reads that endpoint's property handler. Endpoints with the
 * UsernameToken assertion handler property get an in-memory JKS store. That store holds the
 * certificates of the STS service providers named in the binding's policy, matched by name against
 * the ProtectedServiceProviders list. All other endpoints get the configured server trust store.
 * The port name, the mode label and the store stay in fields between calls on the same instance.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security;

import com.velnonex.ibis.configuration.webservice.qos.WSDLDefinitionQOSHelper;
import com.velnonex.ibis.plugins.webservice.wsx.WSXHelper;
import com.velnonex.ibis.server.websvc.WebServiceEndpoint;
import com.velnonex.ibis.server.websvc.WebServiceRegistry;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.sun.xml.ws.model.wsdl.WSDLPortImpl;
import com.sun.xml.wss.impl.callback.KeyStoreCallback;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.ProprietarySecurityPolicyModelHelper;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service.STSConfiguration;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service.ServiceProvider;

public class TrustStoreCallback implements CallbackHandler
{

    private static final IBISTracer Tracer = IBISTracer.getTracer(TrustStoreCallback.class.getName() + "(WSX)");
    private String portQNameString = "";
    /**
     * Used only in the debug message logged at the end of each callback.
     */
    private String reason="";
    /**
     * Kept after each call; the final log line lists the aliases of whatever store is currently
     * held.
     */
    private KeyStore keystore;

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (Callback callback : callbacks) {
            if (callback instanceof KeyStoreCallback) {
                final KeyStoreCallback keyStoreCallback = (KeyStoreCallback) callback;
                handleKeyStoreCallback(keyStoreCallback);
                continue;
            }
            final UnsupportedCallbackException exception = new UnsupportedCallbackException(callback);
            Tracer.error(exception);
            // An unsupported callback aborts the loop, so callbacks after it in the array are not
            // handled.
            throw exception;
        }
    }

    private void handleKeyStoreCallback(final KeyStoreCallback keyStoreCallback)
    {
        
      if (Tracer.isDebugEnabled() ) Tracer.debug("TrustStoreCallback.handle: runtimeProperties:" +
                                               keyStoreCallback.getRuntimeProperties());

      IBISPropertyHandler moduleProperties = null;
      try
      {
        // The WSDLPort entry must be a WSDLPortImpl; a missing entry or a different type throws
        // and is caught below.
        WSDLPortImpl wsdlPort = (WSDLPortImpl) keyStoreCallback.getRuntimeProperties().get("WSDLPort");
        portQNameString = wsdlPort.getName().toString();
        QName serviceName = wsdlPort.getOwner().getName();
        // The port QName's toString form is parsed back to extract just the local part used for
        // the registry lookup.
        String portQNameLocalPart = QName.valueOf(this.portQNameString).getLocalPart();

        WebServiceEndpoint usedEndpoint = WebServiceRegistry.getInstance().getWebServiceEndpoint( serviceName, portQNameLocalPart);
        if (null == usedEndpoint)
        {
            Tracer.error("TrustStoreCallback.handle: no WebServiceEndpoint found for service=" + serviceName + 
                         ", portName=" + this.portQNameString);
            // Returning early leaves the callback without a keystore, although the finally block
            // still logs.
            return;
        }

        moduleProperties = usedEndpoint.getEndpointProperties().getEndpointPropertyHandler();
        if (null == moduleProperties)
        {
            Tracer.error("TrustStoreCallback.handle: endpointProperties empty for service=" + serviceName + 
                         ", portName:" + this.portQNameString);
            return;
        }


        // Only the presence of this property is checked, not its value, to choose the STS mode.
        if (moduleProperties.containsProperty("AssertionHandler.UsernameToken.Activated"))
        {
            reason="STS";
            this.keystore = KeyStore.getInstance("JKS");
            // Loading with null arguments initializes an empty keystore, which is required before
            // entries can be added.
            keystore.load(null, null);

            final WSDLDefinitionQOSHelper qosHelper = usedEndpoint.getEndpointProperties().getWSDLDefinition().getQOSHelper();
            ListProperty protectedEndpoints = (ListProperty) moduleProperties.get("ProtectedServiceProviders");
            QName bindingQName = usedEndpoint.getEndpointProperties().getWSDLDefinition().getBinding().getQName();
            STSConfiguration stsConfiguration =
                ProprietarySecurityPolicyModelHelper.getSTSConfiguration(qosHelper.getBinding(bindingQName));

            for (ServiceProvider serviceProvider : ProprietarySecurityPolicyModelHelper.getSTSServiceProviders(stsConfiguration ))
            {
                String serviceProviderEndpoint = serviceProvider.getEndpoint();
                Tracer.debugf( "TrustStoreCallback.handle: add certificate of endpoint=%s", serviceProviderEndpoint);

                X509Certificate cert = null;
                // The search is linear and stops at the first protected endpoint whose name equals
                // the provider's endpoint; when none matches, cert stays null.
                for (int i = 0; i < protectedEndpoints.size(); i++)
                {
                    IBISProperty protectedEndpointProperty = protectedEndpoints.get(i);
                    if (protectedEndpointProperty.getName().equals(serviceProviderEndpoint))
                    {
                        MapProperty protectedEndpointMapProperty = (MapProperty) protectedEndpointProperty;
                        X509Property certificateProperty = (X509Property) protectedEndpointMapProperty.get("Certificate");
                        cert = certificateProperty.getCertificate();
                        break;
                    }
                }
                // The alias comes from the service provider's policy configuration, so each
                // provider gets its own entry.
                keystore.setCertificateEntry(ProprietarySecurityPolicyModelHelper.getSPCertAlias(serviceProvider), cert);
            }
        }
        else
        {
            reason="SecuredService";
            KeyStoreProperty keyStoreProperty = (KeyStoreProperty) moduleProperties.get("WS-Security.Server.TrustStore");
            // The configured store is handed over as is, and no certificates are added.
            keystore = keyStoreProperty.getKeyStore();
        }

        keyStoreCallback.setKeystore(keystore);
      }
      catch (Throwable t) {
          Tracer.error(t);
      } finally {
          // This runs on every path, including the early returns, and reports the store held in
          // the field at that point, which may come from an earlier call.
          if (Tracer.isDebugEnabled()) Tracer.debug("TrustStoreCallback.handle("+reason+"-TrustStoreCallback) DONE. aliases:" +
                                          WSXHelper.getAliases(this.keystore)+(StringUtil.isSet(this.portQNameString)?" port:"+this.portQNameString:"")
                                          );

      }
    }
}
