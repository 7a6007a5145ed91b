/*
 * Supplies SSL socket factories that trust whatever SSLConfigUtil's server-authentication trust
 * managers accept and configure no client key. The underlying factory is built on the first
 * request and kept in an instance field. Each call then wraps that shared factory in a new
 * SNIEnabledSocketFactory bound to the requested host name.
 */
package com.velnonex.ibis.utils.ssl;

import com.velnonex.ibis.plugins.http.SNIEnabledSocketFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.SSLConfigUtil;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSLSocketFactory provider using the default server authentication trust managers
 *
 */
public class DefaultSSLSocketFactoryProvider implements SSLSocketFactoryProvider, Serializable {

    private static final long serialVersionUID = 1L;
    private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultSSLSocketFactoryProvider.class);

    public static final String FALLBACK_WARNING = "Establishing connection with fallback to insecure trust manager. " +
            "No certificate validity will be verified at all. " +
            "To fix this, set a valid trust store and disable fallback to insecure trust manager. ";

    /**
     * Null until the first getSslSocketFactory call; every later call reuses the factory stored
     * here.
     */
    private SSLSocketFactory wrappedSocketFactory = null;

    @Override
    public SSLSocketFactory getSslSocketFactory(String hostName) throws GeneralSecurityException, IOException {

        if(null == wrappedSocketFactory) {
            SSLContext sslContext = SSLContext.getInstance("SSL");

            // No key managers are set up here, so this provider configures no client certificate
            // of its own.
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = SSLConfigUtil.getServerAuthTrustManagers();

            sslContext.init(keyManagers, trustManagers, new SecureRandom());
            wrappedSocketFactory = sslContext.getSocketFactory();
        }
        // A new wrapper is made per call, so each host name gets its own SNI value while the
        // SSLContext settings stay shared.
        return new SNIEnabledSocketFactory(wrappedSocketFactory, hostName);
    }
}
