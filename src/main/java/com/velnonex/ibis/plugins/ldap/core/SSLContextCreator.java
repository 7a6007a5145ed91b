package com.velnonex.ibis.plugins.ldap.core;

import com.velnonex.ibis.plugins.ldap.core.model.LDAPConnectorModel;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.SSLConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The class creates {@link javax.net.ssl.SSLContext} from the provided property configuration.
 */
public class SSLContextCreator {

    private static final IBISTracer Tracer = IBISTracer.getTracer(SSLContextCreator.class);

    /**
     * Only the trust managers vary, since kms is never assigned. A null model yields three empty
     * Optionals and takes the default server-auth trust managers.
     */
    protected SSLContext createSSLContext(final LDAPConnectorModel model) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance("SSL");

        KeyManager[] kms = null;
        TrustManager[] tms = null;

        Optional<String> sslkeystoreConf = Optional.ofNullable(model).map(m -> m.getPropertySSLKeyStore()).filter(s -> !s.isEmpty());
        Optional<String> sslTrustStoreAliasConf = Optional.ofNullable(model).map(m -> m.getSSLTrustStoreAlias());
        Optional<String> sslServerOption = Optional.ofNullable(model).map(m -> m.getServerAuthOption());

        // A configured alias is enough to enter this branch, even when no SSLKeyStore
        // property is set, provided the server-auth option selects the alias.
        if (sslkeystoreConf.isPresent() || (sslTrustStoreAliasConf.isPresent() && sslServerOption.isPresent() && "aliasText".equalsIgnoreCase(sslServerOption.get()))) {
            Tracer.debug("SSLKeyStore (truststore) property found");
            KeyStore ks = KeyStore.getInstance("jks");
            ByteArrayInputStream is = null;
            // The credential manager is used only when an alias is set and the server-auth option
            // equals "aliasText", ignoring case. Otherwise the SSLKeyStore property is decoded.
            if (sslTrustStoreAliasConf.isPresent() && sslServerOption.isPresent() && "aliasText".equalsIgnoreCase(sslServerOption.get())) {
                //if the user chose an alias from the credential manager
                PasswordManagerData pwdData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(sslTrustStoreAliasConf.get());
                // When the alias is unknown, is stays null, so the load below initialises an empty
                // keystore instead of failing.
                if(pwdData != null) {
                    is = new ByteArrayInputStream(Encoder.decode(pwdData.getTruststore().getBytes(StandardCharsets.US_ASCII), 1));
                } else {
                    Tracer.debugf("No SSLKeyStore (truststore) found for the provided alias from credential manager");
                }
            } else {
                is = new ByteArrayInputStream(Encoder.decode(sslkeystoreConf.orElse("").getBytes(StandardCharsets.US_ASCII), 1));
            }
            // The store is opened with a null password in both cases. A stream that is not valid
            // JKS data throws IOException here.
            ks.load(is, null);
            tms = SSLConfigUtil.getServerAuthTrustManagers(ks);
        }
        else {
            tms = SSLConfigUtil.getServerAuthTrustManagers();
        }

        // kms is still null at this point. A fresh SecureRandom is created for every context.
        ctx.init(kms, tms, new SecureRandom());

        return ctx;
    }
}
