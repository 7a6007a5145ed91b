package com.velnonex.ibis.utils.ssl.certificates;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.readers.AbstractKeyStoreReader;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads one certificate from a key store file, asking the user to choose when the store holds
 * several certificate entries. readCertificate opens the file, builds the store through the
 * inherited buildJKSKeyStore, collects the aliases of certificate entries and then picks one. That
 * is either the only alias or the one chosen in an AliasDialog shown over the given parent
 * component.
 */
public class TrustStoreCertificateReader extends AbstractKeyStoreReader implements CertificateReader {

	private static final IBISTracer TRACER = IBISTracer.getTracer(TrustStoreCertificateReader.class);

	/**
	 * Owner of the alias selection dialog.
	 */
	private final Component parent;

	public TrustStoreCertificateReader(final Component parent) {
		this.parent = parent;
	}

	@Override
	public Certificate readCertificate(final File trustStoreOrCertificateFile) throws VelnonexException {
		// Read and key store failures are logged and give null. A store with no certificate
		// entries throws VelnonexException instead.
		try(FileInputStream fis = new FileInputStream(trustStoreOrCertificateFile)) {
			final KeyStore trustStore = buildJKSKeyStore(fis);
			final List<String> certificateAliases = getCertificateAliases(trustStore);
			final String alias = getAliasFromUserSelection(certificateAliases);
			// A canceled dialog yields the empty alias, which is passed straight to
			// getCertificate.
			return trustStore.getCertificate(alias);
		} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException ex) {
			TRACER.warn("readCertificate()", ex);
			return null;
		}
	}

	private String getAliasFromUserSelection(final List<String> certificateAliases) throws VelnonexException {
		// Two or more aliases open the dialog, exactly one is returned without asking, and zero
		// throws.
		if(certificateAliases.size() > 1) {
			final AliasDialog aliasDialog = new AliasDialog(this.parent, certificateAliases,
					BasePanel.getLangString("KeyManagerSelectCertificateAliasDialogTitle"),
					BasePanel.getLangString("KeyManagerSelectCertificateAliasDialogDescr"));
			if (!aliasDialog.isCanceled()) {
				return aliasDialog.getAlias();
			}
		} else if(certificateAliases.size()==1) {
			return certificateAliases.get(0);
		} else {
			throw new VelnonexException("KeyManagerUpdateCertificate.Errors.TruststoreHasNoCertificates");
		}
		// Reached only when the dialog was canceled.
		return "";
	}

	private List<String> getCertificateAliases(final KeyStore trustStore)
			throws VelnonexException {
		try {
			List<String> certificateAliases = new ArrayList<String>();
			// A null store yields an empty list, which then leads to the no-certificates
			// exception.
			if (trustStore != null) {
				for (Enumeration<String> aliases = trustStore.aliases(); aliases
						.hasMoreElements();) {
					String alias = aliases.nextElement();
					// Key entries and unset aliases are skipped, so only trusted-certificate
					// entries are offered.
					if (StringUtil.isSet(alias) && trustStore.isCertificateEntry(alias)) {
						certificateAliases.add(alias);

						if (TRACER.isDebugEnabled()) {
							TRACER.debug("getCertificateAliases(): alias "
									+ alias + " is certificate.");
						}
					} else if (TRACER.isDebugEnabled()) {
						TRACER.debug("getCertificateAliases(): alias "
								+ alias + " is private key.");
					}
				}
			}
			return certificateAliases;
		} catch (KeyStoreException kse) {
			TRACER.error("getCertificateAliases(): error parsing trust store!", kse);
			// Wrapped as VelnonexException, which readCertificate does not catch, so it reaches
			// the caller.
			throw new VelnonexException("Error parsing trust store!", kse);
		}
	}
}
