/*
 * Accepts directories and files ending in .jks, .pfx, .p12 or .pem, labelling the filter with the
 * looked-up text plus " (*.jks, *.pfx, *.p12, *.pem)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * A file filter which only allows jks, pfx, p12 and pem files.
 */
public class SSLKeyStoreFileFilter extends IBISFileFilter {

	private static final String FILE_EXTENSION_JKS = ".jks";
	private static final String FILE_EXTENSION_PFX = ".pfx";
	/**
	 * Holds ".p12"; the array order of these four constants sets their order in the label.
	 */
	private static final String FILE_EXTENSION_PL2 = ".p12";
	private static final String FILE_EXTENSION_PEM = ".pem";

	public SSLKeyStoreFileFilter() {
        super(new String[] { FILE_EXTENSION_JKS, FILE_EXTENSION_PFX, FILE_EXTENSION_PL2, FILE_EXTENSION_PEM }, BasePanel.getLangString("SSLPrivateKeyFilesDescription"));
    }
}
