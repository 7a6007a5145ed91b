package com.velnonex.ibis.utils.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The insecure trust manager: it trusts every certificate. It is only added as the last fallback
 * of a {@link FallbackX509TrustManager} where the configuration explicitly allows the fallback to
 * the insecure trust manager.
 */
public class RelaxedX509TrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // every client certificate is accepted
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // every server certificate is accepted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
