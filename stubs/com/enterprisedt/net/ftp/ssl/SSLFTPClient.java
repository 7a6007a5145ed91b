// Stand-in for edtFTPj/PRO's SSLFTPClient, which no package registry serves: an FTPS client (explicit with AUTH, or
// implicit) on the served edtFTPj 1.5.3 client and the JDK's TLS. The TLS versions run from the minimum to the maximum
// set (0x300 SSLv3 ... 0x303 TLS 1.2, 0x304 TLS 1.3); the server is checked against the root certificate store (or the
// JDK's trust store when it is empty) unless validation is off; PROT P protects the data connections too.
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLFTPClient extends ProFTPClient {
    private static final String[] VERSIONS = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
    private int minSSLVersion = 0x301;
    private int maxSSLVersion = 0x304;
    private int configFlags;
    private boolean implicitFTPS;
    private boolean validateServer = true;
    private SSLFTPStandardValidator validator = new SSLFTPStandardValidator(true);
    private final SSLFTPCertificateStore rootCertificateStore = new SSLFTPCertificateStore();
    private Certificate clientCertificate;
    private PrivateKey clientKey;
    private boolean protectData;
    private SSLSocketFactory factory;

    public void setMinSSLVersion(int version) { minSSLVersion = version; }
    public void setMaxSSLVersion(int version) { maxSSLVersion = version; }
    /**
     * This stub stores the flags but never reads them, whereas the real SSLFTPClient changes its
     * TLS behaviour according to them.
     */
    public void setConfigFlags(int flags) { configFlags = flags; }
    public int getConfigFlags() { return configFlags; }
    public void setImplicitFTPS(boolean implicit) { implicitFTPS = implicit; }
    public boolean isImplicitFTPS() { return implicitFTPS; }
    public void setValidateServer(boolean validate) { validateServer = validate; }
    public void setCustomValidator(SSLFTPStandardValidator validator) { this.validator = validator; }
    public SSLFTPCertificateStore getRootCertificateStore() { return rootCertificateStore; }

    public void setClientCertificate(Certificate certificate, PrivateKey key) {
        clientCertificate = certificate;
        clientKey = key;
    }

    @Override
    protected Socket secureControl(Socket socket, String host) throws IOException {
        if (!implicitFTPS) return socket;
        protectData = true;
        return wrap(socket, host);
    }

    @Override
    protected Socket protectData(Socket socket, String host) throws IOException {
        return protectData ? wrap(socket, host) : socket;
    }

    /** Asks the server to switch to TLS (AUTH TLS, TLS-C or SSL) and does so. */
    public void auth(String mechanism) throws IOException, FTPException {
        controlSocket().command("AUTH " + mechanism, "234", "334");
        controlSocket().startTLS(factory(), getRemoteHost(), getRemotePort());
    }

    public void pbsz(int size) throws IOException, FTPException {
        controlSocket().command("PBSZ " + size, "200");
    }

    /** Sets the data protection: 'P' private (TLS), 'C' clear. */
    public void prot(char level) throws IOException, FTPException {
        controlSocket().command("PROT " + level, "200");
        protectData = level == 'P';
    }

    private Socket wrap(Socket plain, String host) throws IOException {
        SSLSocket ssl = (SSLSocket) factory().createSocket(plain, host, plain.getPort(), true);
        ssl.setUseClientMode(true);
        List<String> enabled = new ArrayList<>();
        for (int v = minSSLVersion; v <= maxSSLVersion && v - 0x300 < VERSIONS.length; v++) enabled.add(VERSIONS[v - 0x300]);
        List<String> supported = List.of(ssl.getSupportedProtocols());
        enabled.retainAll(supported);
        if (enabled.isEmpty()) throw new IOException("None of the TLS versions from " + Integer.toHexString(minSSLVersion) + " to " + Integer.toHexString(maxSSLVersion) + " is available");
        ssl.setEnabledProtocols(enabled.toArray(new String[0]));
        if (validateServer && validator.isCheckHostName()) {
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
        }
        ssl.startHandshake();
        return ssl;
    }

    private SSLSocketFactory factory() throws IOException {
        if (factory != null) return factory;
        try {
            TrustManager[] trust;
            if (!validateServer) {
                trust = new TrustManager[] {new X509TrustManager() {
                    // validation is off: every certificate is accepted
                    public void checkClientTrusted(X509Certificate[] chain, String type) { }
                    public void checkServerTrusted(X509Certificate[] chain, String type) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }};
            } else {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(rootCertificateStore.isEmpty() ? null : rootCertificateStore.keyStore());
                trust = tmf.getTrustManagers();
            }
            KeyManagerFactory kmf = null;
            if (clientCertificate != null) {
                KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
                keys.load(null, null);
                keys.setKeyEntry("client", clientKey, new char[0], new Certificate[] {clientCertificate});
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, new char[0]);
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf == null ? null : kmf.getKeyManagers(), trust, null);
            factory = context.getSocketFactory();
            return factory;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up TLS: " + e.getMessage(), e);
        }
    }
}
