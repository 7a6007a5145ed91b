package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * A file filter that only allows JKS, CER, CERT, CRT, PEM, PFX and P12 files.
 */
public class SSLTrustStoreCertificateFileFilter extends IBISFileFilter {

    /**
     * ".cer", ".cert" and ".crt" are separate entries. The order here is the order shown in the
     * description.
     */
    private static final String[] FILE_EXTENSIONS = { ".jks", ".cer", ".cert", ".crt", ".pem", ".pfx", ".p12" };

    public SSLTrustStoreCertificateFileFilter() {
        super(SSLTrustStoreCertificateFileFilter.FILE_EXTENSIONS, BasePanel.getLangString("SSLPublicKeyFilesDescription"));
    }
}
