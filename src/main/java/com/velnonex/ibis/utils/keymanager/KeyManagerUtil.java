/*
 * Works out when key material expires and which certificate it identifies, as a hex serial number
 * and a subject. It handles key store and trust store properties, X509 properties and
 * certificates, and encoded JKS key stores held in strings or string-like properties. Encoded
 * stores are decoded with Encoder, loaded with the caller's password, and scanned for the X509
 * entry that expires first. The same class finds a module's property handler, by
 * partner-management naming or as the active or head module. It also reads partner-management
 * config XML into a map from protocol name to plugin name.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.HTTPConnectorTrustStoreProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.X509Property;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class KeyManagerUtil {
	private static final IBISTracer Tracer = IBISTracer.getTracer(KeyManagerUtil.class);
	public static final String TIME_UPDATE_PROPERTIES = "TimeUpdateProperties";
	private static final String DETAIL_SEPARATOR = "@@@";

	/**
	 * Returns the expiry time as epoch milliseconds; for encoded key stores this is the earliest
	 * notAfter among their X509 entries.
	 */
	public static long getValidity(Object key, char[] password) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getValidity: " + key);
		}
		// Stays 0 for a null key or an unrecognised type, so 0 means no known expiry and the debug
		// line then shows the epoch start.
		long validity = 0;
		if (key instanceof KeyStoreProperty) {
			Tracer.debug("getValidity for KeyStoreProperty");
			validity = ((KeyStoreProperty) key).getMinValidity();
		} else if (key instanceof X509Property) {
			Tracer.debug("getValidity for X509Property");
			validity = ((X509Property) key).getCertificate().getNotAfter().getTime();
		} else if (key instanceof X509Certificate) {
			Tracer.debug("getValidity for X509Property");
			validity = ((X509Certificate) key).getNotAfter().getTime();
		} else if (key instanceof StringProperty) {
			Tracer.debug("getValidity for StringProperty");
			// Passing null for the exception array means any decode or load failure is only
			// logged, and the result is 0.
			validity = getValidityAndExceptions(((StringProperty) key).getStringValue(), password, null);
		} else if (key instanceof PasswordProperty) {
			Tracer.debug("getValidity for PasswordProperty");
			validity = getValidityAndExceptions(((PasswordProperty) key).getStringValue(), password, null);
		} else if (key instanceof String) {
			Tracer.debug("getValidity for String");
			validity = getValidityAndExceptions((String) key, password, null);
		} else if (key instanceof HTTPConnectorTrustStoreProperty) {
			Tracer.debug("getValidity for HTTPConnectorTrustStoreProperty");
			validity = ((HTTPConnectorTrustStoreProperty) key).getMinValidity();
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getValidity = long:" + validity + " date:" + new Date(validity).toString());
		}
		return validity;
	}


	// Fetch the Serial Number and Subject of the certificate
	// built in the following format and split at the separator
	// serialNumber@@@subject

	public static String[] getCertificateDetails(Object key, char[] password) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getCertificateDetails: " + key);
		}
		// Starting from the bare separator means a key of any other type yields two empty strings
		// rather than null.
		String details = DETAIL_SEPARATOR;
		if (key == null) {
			Tracer.warn("Key not found");
			// The limit -1 keeps trailing empty strings, so "@@@" splits into ["", ""] and callers
			// can always read indexes 0 and 1.
			return details.split(DETAIL_SEPARATOR, -1);
		}
		if (key instanceof KeyStoreProperty) {
			Tracer.debug("getCertificateDetails for KeyStoreProperty");
			details = getSerialNumberSubject(((KeyStoreProperty) key).getKeyStore());
		} else if (key instanceof X509Property) {
			Tracer.debug("getCertificateDetails for X509Property");
			// The serial number is written in hex, so 255 becomes "ff".
			String serialNumber = ((X509Property) key).getCertificate().getSerialNumber().toString(16);
			String subject = ((X509Property) key).getCertificate().getSubjectDN().toString();
			details = serialNumber + DETAIL_SEPARATOR + subject;
		} else if (key instanceof StringProperty) {
			Tracer.debug("getCertificateDetails for StringProperty");
			details = getDetailsFromKeyString(((StringProperty) key).getStringValue(), password);
		} else if (key instanceof PasswordProperty) {
			Tracer.debug("getCertificateDetails for PasswordProperty");
			details = getDetailsFromKeyString(((PasswordProperty) key).getStringValue(), password);
		} else if (key instanceof String) {
			Tracer.debug("getCertificateDetails for String");
			details = getDetailsFromKeyString((String) key, password);
		} else if (key instanceof HTTPConnectorTrustStoreProperty) {
			Tracer.debug("getSerialNumber for HTTPConnectorTrustStoreProperty");
			// The trust store property's value must be a KeyStore, or the cast throws
			// ClassCastException.
			details = getSerialNumberSubject((KeyStore) ((HTTPConnectorTrustStoreProperty) key).getValue());
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("details :" + details);
		}
		return details.split(DETAIL_SEPARATOR, -1);
	}

	/**
	 * Scans every alias and keeps the serial number and subject of the X509 certificate with the
	 * earliest notAfter, ignoring entries that are not X509. Because before() is strict, on equal
	 * dates the first alias in enumeration order wins.
	 */
	public static String getSerialNumberSubject(KeyStore keyStore) {
		Date date = null;
		String serialNumber = null;
		String subject = null;
		try {
			if (keyStore != null) {
				Enumeration aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					Certificate cert = keyStore.getCertificate(alias);
					if (cert instanceof X509Certificate) {
						Date d = ((X509Certificate) cert).getNotAfter();
						// Choose the certificate that expires first
						if (date == null || d.before(date)) {
							date = d;
							serialNumber = ((X509Certificate) cert).getSerialNumber().toString(16);
							subject = ((X509Certificate) cert).getSubjectDN().toString();
						}
					}
				}
			}
		} catch (KeyStoreException ex) {
			Tracer.error("Error occurred in getting certificate details .. ", ex);
			// Clearing the date throws away any certificate chosen before the failure, so the
			// caller gets only the separator.
			date = null;
		}
		if (date != null) {
			return serialNumber + DETAIL_SEPARATOR + subject;
		} else {
			// null values, as there are no valid certificates
			return "@@@";
		}
	}

	/**
	 * The key string is decoded with Encoder and loaded as a JKS store with the given password,
	 * and the result comes from getSerialNumberSubject. A null key string throws
	 * NullPointerException, because that is not among the caught exceptions.
	 */
	public static String getDetailsFromKeyString(String keyString, char[] password) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(Encoder.decode(keyString.getBytes(StandardCharsets.US_ASCII), 1));

			KeyStore ks = KeyStore.getInstance("jks");
			ks.load(stream, password);

			return getSerialNumberSubject(ks);
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException exception) {
			Tracer.error("Exception in getting details from ket string. " + exception);
		}
		// only the separator in case of an exception in getting details
		return DETAIL_SEPARATOR;
	}

	/**
	 * get validity of saved certificates
	 */
	public static long getValidityAndExceptions(String keyString, char[] password, Exception[] exceptions) {
		// Returns the earliest notAfter, in milliseconds, among the X509 entries of the decoded
		// JKS store, or 0 when there are none. Failures are reported to the caller only through
		// the optional exceptions array. keyString must be non-null, since length() is called
		// before any check.
		Tracer.debug("getValidityAndExceptions: keyString.length() = " + keyString.length());
		// An empty string short-circuits to 0 without decoding or loading anything.
		if (keyString.isEmpty()) {
			return 0;
		} else {
			Date date = null;
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(Encoder.decode(keyString.getBytes("US-ASCII"), 1));

				KeyStore ks = KeyStore.getInstance("jks");
				ks.load(stream, password);

				Enumeration aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					Certificate cert = ks.getCertificate(alias);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getValidityAndExceptions: alias = " + alias + ", cert = " + cert.toString());
					}
					if (cert instanceof X509Certificate) {
						Date d = ((X509Certificate) cert).getNotAfter();
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("getValidityAndExceptions: getNotAfter = " + d);
						}
						// Keeps the minimum, so the store counts as valid only until its first
						// certificate expires.
						if (date == null) {
							date = d;
						} else if (d.before(date)) {
							date = d;
						}
					}
				}
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("getValidityAndExceptions: return validity date = " + date);
				}
			} catch (IOException e) {
				Tracer.error("getValidityAndExceptions:", e);
				// Only a one-element array is filled; with null or any other length the error is
				// only logged.
				if (exceptions != null && exceptions.length == 1) {
					// This message is mapped to an VelnonexException created with
					// "InvalidKeyStoreFormat"; every other IOException is passed on as it is.
					if ("Invalid keystore format".equals(e.getMessage())) {
						exceptions[0] = new VelnonexException("InvalidKeyStoreFormat", e);
					} else {
						exceptions[0] = e;
					}
				}
			} catch (Exception ex) {
				// Any other failure, such as a missing JKS provider or a certificate that cannot
				// be read, is passed back unchanged.
				Tracer.error("getValidityAndExceptions:", ex);
				if (exceptions != null && exceptions.length == 1) {
					exceptions[0] = ex;
				}
			}
			// If a failure happens after some entries were read, the earliest date seen so far is
			// still returned rather than 0.
			if (date != null) {
				return date.getTime();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Return IBISPropertyHandler in which the globalModule active properties is set
	 *
	 * @param moduleName
	 * @return
	 * @throws VelnonexException
	 */
	public static IBISPropertyHandler getActiveModuleProperties(String moduleName) throws VelnonexException {
		// Names that parse as a partner-management key take their properties from the workflow's
		// links helper; all other names use the workflow engine's active or head module data for
		// their version.
		Tracer.debugf("getActiveModuleProperties: moduleName = %s", moduleName);

		IBISController ibisController = IBISController.getInstance();
		IBISWorkflowEngine we = ibisController.getWorkflowEngine();
		// This is null when the module name lacks the "[", "](" and ")(" markers.
		PartnerManagementData pmData = PartnerManagementData.buildPartnerManagementData(moduleName);

		IBISPropertyHandler ph;
		if (pmData != null) {
			// this is a child module present inside the TWF
			ph = we.getLinksHelper().getPropertiesForKeyManager(
			    pmData.getPartnerId(),
			    pmData.getSystemDiagramName(),
			    pmData.getCloudName(),
			    pmData.getWorkflowName()
			    );
		} else {
			GlobalModuleData moduleData = we.getActiveOrHeadModuleData(moduleName);
			ph = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion(moduleData);
		}
		return ph;
	}

	/*
	 * Fills the given map with the mapping between protocol and plugin name
	 * read from the partner management config document.
	 */
	public static void initializeProtocolPartnerManagementDefinition(Map<String, String> pmProtocolDefinitions, Document pmConfigDocument) {
		// Rebuilds the map in place while holding its monitor, so readers that lock the same map
		// never see it half-filled. The map is cleared first, so a null document leaves it empty.
		// Protocol elements missing either attribute are skipped, and a repeated name keeps the
		// plugin of its last occurrence.
		Tracer.debug("initializeProtocolPartnerManagementDefinition()");

		synchronized (pmProtocolDefinitions) {
			pmProtocolDefinitions.clear();

			if (pmConfigDocument != null) {
				Iterator<Element> it = pmConfigDocument.getRootElement().elementIterator("Protocols");
				while (it.hasNext()) {
					Element protocolElements = it.next();

					Iterator<Element> it2 = protocolElements.elementIterator("Protocol");
					while (it2.hasNext()) {
						Element protocolElement = it2.next();
						String name = protocolElement.attributeValue("name");
						String plugin = protocolElement.attributeValue("plugin");
						if (name != null && plugin != null) {
							pmProtocolDefinitions.put(name, plugin);
							Tracer.debugf("initializeProtocolPartnerManagementDefinition: found %s for plugin=%s", name, plugin);
						}
					}
				}
			}
		}
	}

	/**
	 * returns the properties of PartnermanagementConfigXML as a Document
	 *
	 * @param partnerManagementConfigXML string of PartnermanagementConfigXML
	 * @return Document of PartnermanagementConfigXML
	 */
	public static Document getPartnerManagementConfigDocument(String partnerManagementConfigXML) {
		// Returns null both for an unset string and for XML that fails to parse; the parse error
		// is logged only at debug level.
		if (StringUtil.isNotSet(partnerManagementConfigXML)) {
			Tracer.warn("PartnermanagementConfigXMLString could not be retrieved");
			return null;
		}
		Document pmConfigDocument = null;
		try {
			pmConfigDocument = XmlUtil.getDocument(new StringReader(partnerManagementConfigXML));
		} catch (VelnonexException e) {
			Tracer.debug("getPartnerManagementConfigDocument", e);
		}
		return pmConfigDocument;
	}
}
