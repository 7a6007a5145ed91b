/*
 * Combines several X509 trust managers into one that accepts a certificate chain as soon as any
 * delegate accepts it, trying the delegates in the order they were added. Instances are built
 * through with, add and addAll, which keep only X509TrustManager delegates and collect each
 * delegate's accepted issuers when it is added. toArray wraps the result for APIs that expect a
 * TrustManager array. When every delegate rejects a chain, their individual CertificateExceptions
 * are attached as suppressed exceptions to the exception that is thrown.
 */
package com.velnonex.ibis.utils.ssl;

import com.velnonex.ibis.utils.IBISTracer;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This is a no-Frills TrustManager that simply falls back to multiple TrustManagers.
 * It delegates to the registered TrustManagers in order and falls back to the next one
 * in case one throws.
 */
public class FallbackX509TrustManager implements X509TrustManager {

    private static final IBISTracer TRACER = IBISTracer.getTracer(FallbackX509TrustManager.class);
    private List<X509TrustManager> trustManagers;
    /**
     * Snapshot taken at add time from each delegate's getAcceptedIssuers; later changes in a
     * delegate are not picked up.
     */
    private List<X509Certificate> aggregatedAcceptedIssuers;


    private FallbackX509TrustManager() {
        trustManagers = new ArrayList<>();
        aggregatedAcceptedIssuers = new ArrayList<>();
    }

    public static FallbackX509TrustManager with(TrustManager[] trustManagers) {
        FallbackX509TrustManager result = new FallbackX509TrustManager();
        // A null or empty array yields a manager with no delegates, and its check methods then
        // throw for every chain.
        if(null == trustManagers || trustManagers.length == 0) {
            TRACER.warn("Initializing with no TrustManagers.");
            return result;
        }
        for(TrustManager tm: trustManagers) {
            result.add(tm);
        }

        return result;
    }

    public FallbackX509TrustManager add(TrustManager tm) {
        // Null or non-X509 managers are skipped with a warning and this instance is returned, so
        // with and addAll never stop on them.
        if(null == tm || !(tm instanceof X509TrustManager)) {
            TRACER.warn("Adding invalid TrustManager (either null or not a X509TrustManager - cancelled.");
            return this;
        }

        X509TrustManager xtm = (X509TrustManager) tm;
        trustManagers.add(xtm);

        if(null != xtm.getAcceptedIssuers()) {
            aggregatedAcceptedIssuers.addAll(Arrays.asList(xtm.getAcceptedIssuers()));
        } else {
            // A delegate that reports null issuers contributes a single null entry to the
            // aggregated list.
            aggregatedAcceptedIssuers.add(null);
        }

        return this;
    }

    public FallbackX509TrustManager addAll(TrustManager... tms) {
        if(null == tms) {
            TRACER.warn("Nothing to add. Ignoring.");
            return this;
        }

        for(TrustManager tm : tms) {
            this.add(tm);
        }

        return this;
    }

    public TrustManager[] toArray() {
        // Single-element array holding this aggregate, in the form SSLContext.init takes.
        return new TrustManager[] {this};
    }


    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Collects the failure of each delegate; the first delegate that returns without throwing
        // ends the method successfully.
        CertificateException aggregated = new CertificateException();
        for(X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(x509Certificates, authType);
            } catch (CertificateException ce) {
                aggregated.addSuppressed(ce);
                TRACER.warn(ce);
                continue;
            }
            return;
        }

        throw aggregated;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        CertificateException aggregatedCE = new CertificateException();

        for(X509TrustManager tm : trustManagers) {
            try {
                tm.checkServerTrusted(x509Certificates, authType);
            } catch (CertificateException ce) {
                aggregatedCE.addSuppressed(ce);
                TRACER.warn(ce);
                continue;
            }

            return;
        }

        // With exactly one failure, that original exception is rethrown as is. If two delegates
        // both reject, the aggregate with two suppressed causes is thrown instead.
        if(aggregatedCE.getSuppressed().length == 1) {
            throw (CertificateException)aggregatedCE.getSuppressed()[0];
        }


        // Each suppressed cause is logged at debug before the message-less aggregate is thrown;
        // with no delegates the aggregate carries no causes.
        for(Throwable t : aggregatedCE.getSuppressed()) {
            TRACER.debug(t);
        }
        throw aggregatedCE;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return aggregatedAcceptedIssuers.toArray(new X509Certificate[aggregatedAcceptedIssuers.size()]);
    }

    public List<X509TrustManager> getTrustManagers() {
        // Read-only view; the list stays owned by this manager and reflects later add calls.
        return Collections.unmodifiableList(trustManagers);
    }
}
