/*
 * Holds one certificate and defines what a concrete certificate type must supply: validity dates,
 * serial number, keys, encoded and Base64 forms, an XER-style XML document and text for its
 * extensions. The shared logic is small. The certificate type is read once at construction, and
 * getFieldValue pulls one named attribute out of a comma-separated principal string.
 */
package com.velnonex.ibis.plugins.certificatereader;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.dom4j.Document;

/**
 * Base class for certificate information
 *
 */
public abstract class AbstractCertificateInfo {



	    public static final String DATE_FORMAT_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";
	    /**
	     * Fourteen digits, year through second, then a literal Z character. The quoted Z is text,
	     * not a zone offset, so the zone has to come from DATE_FORMAT_TIMEZONE_XER.
	     */
	    public static final String DATE_FORMAT_XER = "yyyyMMddHHmmss'Z'";
	    public static final TimeZone DATE_FORMAT_TIMEZONE_XER = TimeZone.getTimeZone("GMT");

	    private final Certificate cert;
	    private final String certType;

	    public AbstractCertificateInfo(Certificate aCertificate) {
	        cert = aCertificate;
	        // getType is called on the supplied certificate here, so a null certificate fails at
	        // construction with NullPointerException.
	        certType = getCertType();
	    }

	    public Certificate getCert() {
	        return cert;
	    }

	    public String getCertType() {
	        return cert.getType();
	    }

	    public abstract Date getNotBefore();

	    public abstract Date getNotAfter();

	    public abstract Integer getVersion();

	    public abstract BigInteger getSerialNumber();

	    public abstract String getSigAlgName();

	    public abstract String getPrincipalInfoString();

	    public abstract String getPublicKeyAlgorithm();

	    public abstract PublicKey getPublicKey();

	    public abstract boolean isSelfSigned();

	    /**
	     * Returns the DER-encoded data of this certificate object.
	     *
	     * @return DER-encoded data as byte array
	     */
	    public abstract byte[] getEncoded();

	    public abstract String getAsBase64();

	    public abstract String getIssuerInfoString();

	    public abstract Document getAsXerXml();

	    public abstract String getExtendedKeyUsage();

	    public abstract String getKeyUsage();

	    public abstract String getSubjectAlternativeName();

	    public abstract String getIssuerAlternativeName();

	    public abstract String getAuthorityInformationAccess();

	    public abstract String getSubjectInformationAccess();

	    public abstract String getSubjectKeyIdentifier();

	    public abstract String getBasicConstraints();

	    public abstract String getAuthorityKeyIdentifier();

	    public abstract String getCertificatePolicies();

	    public abstract String getCrlDistributionPoints();

	    /**
	     * Splits on exactly comma plus space and returns the text after the first entry whose name
	     * matches case-insensitively and is followed by =, or null if none match. Example: field
	     * cn on CN=Test, O=Example gives Test. A value that itself contains comma plus space is
	     * cut at that point.
	     */
	    public String getFieldValue(String principalField, String aFieldListString) {
	        Iterator<String> fieldListIterator = Arrays.asList(aFieldListString.split(", ")).iterator();
	        while (fieldListIterator.hasNext()) {
	            String curField = fieldListIterator.next();
	            if (curField.toLowerCase().startsWith(principalField.toLowerCase() + "=")) {
	                return curField.substring(principalField.length() + 1);
	            }
	        }
	        return null;
	    }
	}
