package com.velnonex.ibis.plugins.certificatereader;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Breaks down the extensions of a X.509 certificate into human readable form.
 *
 */
public class X509CertExtensionsInfo {

	/**
	 * the resource bundle
	 */
	private static final ResourceBundle ResBundle =
			ResourceBundle.getBundle("com.velnonex.ibis.plugins.certificatereader.X509CertInfo");

	/** general name. */
	public static final String GENERAL_NAME = "GeneralName.";

	/** the certificate on which the extension methods will be invoked */
	private final X509Certificate cert;

	/** the formatter encoding e.g. titles in human readable form */
	private final X509CertExtensionsFormatter formatter = new X509CertExtensionsFormatter();

	/**
	 * Creates a tool that breaks down the extensions of the passed in certificate and displays them in human readable form
	 * @param cert the certificate to be broken
	 */
	public X509CertExtensionsInfo(X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * Returns the extended key usage values in human readable form.
	 * @return the extended key usage values or an empty string if there is no extended key usage
	 * @throws CertificateParsingException if the parsing fails
	 */
	public String getExtendedKeyUsageStringValue() throws CertificateParsingException {
		StringBuilder strBuff = new StringBuilder();
		// getExtendedKeyUsage returns null when the certificate has no extended key usage
		// extension, which yields an empty string.
		List<String> list = cert.getExtendedKeyUsage();
		if (list != null) {
			for (String resOid : list) {
				if (!strBuff.isEmpty()) {
					strBuff.append(", ");
				}
				String sExtKeyUsg = getResult(resOid, "UnrecognisedExtKeyUsageString");
				// A recognised OID is also run through MessageFormat, so its bundle text must
				// escape single quotes and braces.
				strBuff.append(MessageFormat.format(sExtKeyUsg, resOid));
			}
		}
		return strBuff.toString();
	}

	/**
	 * Returns the key usage values in human readable form.
	 * @param byteValue the key usage extension before decoding
	 * @return the key usage or an empty string if no key usage bit is set
	 */
	public String getKeyUsageStringValue(byte[] byteValue) throws IOException {
		// The bytes must be the DER encoding of the BIT STRING itself. The raw value from
		// getExtensionValue still has its OCTET STRING wrapper, which parses to a different type
		// and makes this cast throw ClassCastException.
		DERBitString bString = (DERBitString) ASN1Primitive.fromByteArray(byteValue);
		int val = bString.intValue();
		StringBuilder strBuff = new StringBuilder();
		for (int type : KEY_USAGES) {
			// Each KeyUsage constant is a single-bit mask, so a bit-string value can yield several
			// entries. For example, 160 (digitalSignature 128 plus keyEncipherment 32) gives two
			// names joined by ", ". Output follows the order of KEY_USAGES, not the bit order.
			if ((val & type) == type) {
				if (!strBuff.isEmpty()) {
					strBuff.append(", ");
				}
				// The resource key is the numeric mask, such as "KeyUsage.128", so the bundle
				// needs one entry per value in KEY_USAGES or this throws MissingResourceException.
				strBuff.append(ResBundle.getString("KeyUsage." + type));
			}
		}
		return strBuff.toString();
	}

	/**
	 * All possible key usage values.
	 */
	private static final int[] KEY_USAGES = {KeyUsage.digitalSignature, KeyUsage.nonRepudiation,
			KeyUsage.keyEncipherment, KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign,
			KeyUsage.cRLSign, KeyUsage.encipherOnly, KeyUsage.decipherOnly};

	/**
	 * Returns the authority information access in human readable form.
	 * @param bValue the authority information access extension before decoding
	 * @return the information access in human readable form
	 */
	public String getInfoAccessStringValue(byte[] bValue) {
		AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(bValue);
		StringBuilder sb = new StringBuilder();
		AccessDescription[] accessDesc = access.getAccessDescriptions();
		for (AccessDescription accDesc : accessDesc) {
			if (!sb.isEmpty()) {
				sb.append(", ");
			}
			String accOid = accDesc.getAccessMethod().toString();
			String accMeth = getResult(accOid, "UnrecognisedAccessMethod");
			sb.append(accMeth).append(" - ");
			sb.append("URI: ").append(accDesc.getAccessLocation().getName().toString());
		}
		return sb.toString();
	}

	/**
	 * Returns the subject key identifier in human readable form.
	 * @param bValue the subject key identifier extension before decoding
	 * @return the subject key identifier in human readable form
	 */
	public String getSubKeyIdStringValue(byte[] bValue) {
		SubjectKeyIdentifier subKeyId = SubjectKeyIdentifier.getInstance(bValue);
		byte[] bKeyIdent = subKeyId.getKeyIdentifier();
		return formatter.getByteHexString(bKeyIdent);
	}

	/**
	 * Returns the basic constraints strings value.
	 * @param bValue the basic constraints extension before decoding
	 * @return the basic constraints in human readable form
	 */
	public String getBasicConstraintsStringValue(byte[] bValue) {
		BasicConstraints bc = BasicConstraints.getInstance(bValue);
		StringBuilder strBuff = new StringBuilder();
		// The whole prefix is upper-cased, giving "CA: TRUE" or "CA: FALSE".
		strBuff.append(("CA: " + bc.isCA()).toUpperCase());
		BigInteger pathLen = bc.getPathLenConstraint();
		// A missing path length constraint adds nothing, so no limit and an absent field look the
		// same.
		if (pathLen != null) {
			strBuff.append(", ");
			strBuff.append(MessageFormat.format(ResBundle.getString("PathLengthConstraint"), pathLen));
		}
		return strBuff.toString();
	}

	/**
	 * Returns the authority key identifier strings value.
	 * @param bValue the authority key identifier extension before decoding
	 * @return the authority key identifier in human readable form
	 */
	public String getAuthKeyIdStringValue(byte[] bValue) {
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(bValue);

		GeneralNames authorityCertIssuer;
		BigInteger serialNo;
		StringBuilder strBuff = new StringBuilder();
		byte[] keyIdentifier = aki.getKeyIdentifier();
		// Each of the three optional parts starts on its own line, and a newline is written only
		// once something precedes it. If all three are absent, the result is an empty string.
		if (keyIdentifier != null) {
			strBuff.append(ResBundle.getString("KeyIdentifier"));
			strBuff.append(": ");
			strBuff.append(formatter.getByteHexString(keyIdentifier));
		}
		if ((authorityCertIssuer = aki.getAuthorityCertIssuer()) != null) {
			if (!strBuff.isEmpty()) {
				strBuff.append("\n");
			}
			strBuff.append(ResBundle.getString("CertificateIssuer"));
			strBuff.append(": ");
			strBuff.append(getGeneralNamesString(authorityCertIssuer));
		}
		if ((serialNo = aki.getAuthorityCertSerialNumber()) != null) {
			if (!strBuff.isEmpty()) {
				strBuff.append("\n");
			}
			// The serial number is passed to MessageFormat as a number. A plain {0} in the pattern
			// therefore formats it by locale, with grouping separators for large values.
			strBuff.append(MessageFormat.format(ResBundle.getString("CertificateSerialNumber"), serialNo));
		}
		return strBuff.toString();
	}

	/**
	 * Returns the general name string.
	 * @param generalNames the general name
	 * @return the general name in human readable form
	 */
	private String getGeneralNamesString(GeneralNames generalNames) {
		GeneralName[] names = generalNames.getNames();
		StringBuilder strBuff = new StringBuilder();
		for (GeneralName name : names) {
			if (!strBuff.isEmpty()) {
				strBuff.append(", ");
			}
			strBuff.append(getGeneralNameString(name));
		}
		return strBuff.toString();
	}

	/**
	 * Breaks down a generalName value.
	 * @param generalName the general name
	 * @return the general name in human readable form
	 */
	private String getGeneralNameString(GeneralName generalName) {
		StringBuilder strBuff = new StringBuilder();
		int tagNo = generalName.getTagNo();
		// Every handled tag needs a "GeneralName.<tag>" entry in the bundle. Tags outside the
		// known set use the "UnrecognizedGeneralNameType" pattern with the tag number as {0}.
		switch (tagNo) {
			case GeneralName.rfc822Name: {
				String sRfc822 = generalName.getName().toString();
				URLEncoder.encode(sRfc822, StandardCharsets.UTF_8);
				strBuff.append(ResBundle.getString("GeneralName." + tagNo));
				strBuff.append(": ");
				strBuff.append(sRfc822);
				break;
			}
			case GeneralName.dNSName:
			case GeneralName.x400Address:
			case GeneralName.ediPartyName:
			case GeneralName.registeredID:
			{
				strBuff.append(ResBundle.getString("GeneralName." + tagNo));
				strBuff.append(": ");
				strBuff.append(generalName.getName());
				break;
			}
			case GeneralName.uniformResourceIdentifier: {
				String sUri = generalName.getName().toString();
				strBuff.append(ResBundle.getString("GeneralName." + tagNo));
				strBuff.append(": ");
				strBuff.append(sUri);
				break;
			}
			case GeneralName.iPAddress: {
				StringBuilder sbIpAddress = getSbIpAddress(generalName);
				strBuff.append(ResBundle.getString("GeneralName." + tagNo));
				strBuff.append(": ");
				strBuff.append(sbIpAddress);
				break;
			}
			case GeneralName.otherName: {
				// An otherName is read as a sequence of an OID followed by its value. Any other
				// shape throws ClassCastException.
				ASN1Sequence other = (ASN1Sequence) generalName.getName();
				String sOid = ((ASN1ObjectIdentifier) other.getObjectAt(0)).getId();
				String sVal = formatter.stringify(other.getObjectAt(1));
				try {
					// A bundle entry keyed by the OID itself wins. Otherwise "GeneralName.0" is
					// used as a pattern, with the OID as argument {0}.
					strBuff.append(ResBundle.getString(sOid));
				} catch (MissingResourceException e) {
					strBuff.append(MessageFormat.format(ResBundle.getString("GeneralName." + tagNo), sOid));
				}
				strBuff.append(": ");
				strBuff.append(sVal);
				break;
			}
			case GeneralName.directoryName: {
				ASN1Encodable name = generalName.getName();
				strBuff.append(ResBundle.getString("GeneralName." + tagNo));
				strBuff.append(": ");
				strBuff.append(name);
				break;
			}
			default: {
				strBuff.append(MessageFormat
						.format(ResBundle.getString("UnrecognizedGeneralNameType"), generalName.getTagNo()));
				strBuff.append(": ");
				strBuff.append(generalName.getName());
				break;
			}
		}
		return strBuff.toString();
	}

	/**
	 * Gets the ip address as dot separated decimal byte values
	 * @param def the general name
	 * @return the address bytes in human readable form
	 */
	private StringBuilder getSbIpAddress(GeneralName def) {
		ASN1OctetString ipAddress = (ASN1OctetString) def.getName();
		byte[] bIpAddress = ipAddress.getOctets();
		StringBuilder sbIpAddress = new StringBuilder();
		final int bl = bIpAddress.length;
		for (int iCnt = 0; iCnt < bl; iCnt++) {
			// Masking with 0xFF turns Java's signed bytes into 0..255, so -64 prints as 192. Every
			// octet is printed, so a 16-byte IPv6 address shows as 16 dot-separated numbers, and
			// an empty octet string gives an empty result.
			sbIpAddress.append(bIpAddress[iCnt] & 0xFF);
			if (iCnt + 1 < bIpAddress.length) {
				sbIpAddress.append('.');
			}
		}
		return sbIpAddress;
	}

	/**
	 * Returns the certificate policies strings value.
	 * @param bValue the certificate policies extension before decoding
	 * @return the certificate policies in human readable form
	 */
	public String getCertPoliciesStringValue(byte[] bValue) throws IOException {
		ASN1Sequence pSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(bValue);
		StringBuilder sb = new StringBuilder();
		final int len = pSeq.size();
		for (int i = 0; i < len; i++) {
			PolicyInformation pi = PolicyInformation.getInstance(pSeq.getObjectAt(i));
			String piId = pi.getPolicyIdentifier().getId();
			if (!sb.isEmpty()) {
				sb.append(", ");
			}
			sb.append(ResBundle.getString("PolicyIdentifier"));
			sb.append(": ");
			// Unknown policy OIDs fall back to the "nothing" entry, which is formatted with the
			// OID as {0}.
			sb.append(MessageFormat.format(getResult(piId, "nothing"), piId));

			ASN1Sequence pQuals;
			if ((pQuals = pi.getPolicyQualifiers()) != null) {
				final int plen = pQuals.size();
				for (int j = 0; j < plen; j++) {
					// Every qualifier is prefixed with ", " without a check, because the policy
					// identifier has always been written before it.
					sb.append(", ");
					// Each qualifier is read as a sequence of an OID at index 0 and its value at
					// index 1.
					ASN1Sequence pqi = (ASN1Sequence) pQuals.getObjectAt(j);
					ASN1Encodable pqId = pqi.getObjectAt(0);
					String spqId = pqId.toString();
					sb.append(MessageFormat.format(getResult(spqId, "nothing"), spqId));
					sb.append(": ");
					ASN1Encodable d = pqi.getObjectAt(1);
					if (pqId.equals(PolicyQualifierId.id_qt_cps)) {
						appendCpsUri(d, sb);
					} else if (pqId.equals(PolicyQualifierId.id_qt_unotice)) {
						ASN1Sequence un = (ASN1Sequence) d;
						processASN1SequenceForUserNotice(un, sb);
					} else {
						sb.append(" ");
						sb.append(formatter.stringify(d));
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the explicit text and notice reference parts of a user notice policy qualifier.
	 * @param un the user notice sequence
	 * @param sb the buffer to append to
	 */
	private void processASN1SequenceForUserNotice(ASN1Sequence un, StringBuilder sb) {
		final int dlen = un.size();
		// A user notice may hold explicit text, a notice reference, both, or neither. Elements
		// that are neither a string nor a sequence are ignored.
		for (int k = 0; k < dlen; k++) {
			ASN1Encodable de = un.getObjectAt(k);
			if (de instanceof ASN1String) {
				ASN1String asn1String = (ASN1String) de;
				appendExplicitText(sb, asn1String);
			} else if (de instanceof ASN1Sequence) {
				ASN1Sequence asn1Sequence = (ASN1Sequence) de;
				appendNoticeRef(asn1Sequence, sb);
			}
		}
	}

	/**
	 * Appends the explicit text of a user notice.
	 * @param sb the buffer to append to
	 * @param de the explicit text
	 */
	private void appendExplicitText(StringBuilder sb, ASN1String de) {
		sb.append(ResBundle.getString("ExplicitText"));
		sb.append(": ");
		sb.append(formatter.stringify(de));
	}

	/**
	 * Appends the CPS URI policy qualifier.
	 * @param d the CPS URI qualifier value
	 * @param sb the buffer to append to
	 */
	private static void appendCpsUri(ASN1Encodable d, StringBuilder sb) {
		String sUri = d.toString();
		sb.append(ResBundle.getString("CpsUri"));
		sb.append(": ");
		sb.append(sUri);
	}

	/**
	 * Appends the organization and notice numbers of a notice reference.
	 * @param nr the notice reference sequence
	 * @param sb the buffer to append to
	 */
	private void appendNoticeRef(ASN1Sequence nr, StringBuilder sb) {
		String organist = formatter.stringify(nr.getObjectAt(0));
		// A notice reference is read as an organization followed by a sequence of notice numbers.
		// Any other shape throws ClassCastException.
		ASN1Sequence nrs = (ASN1Sequence) nr.getObjectAt(1);
		StringBuilder instr = new StringBuilder();
		final int nlen = nrs.size();
		for (int m = 0; m < nlen; m++) {
			instr.append(formatter.stringify(nrs.getObjectAt(m)));
			// The separator goes only between numbers, so an empty list prints nothing after the
			// label.
			if (m != nlen - 1) {
				instr.append(", ");
			}
		}
		sb.append(ResBundle.getString("NoticeRef"));
		sb.append(": ");
		sb.append(ResBundle.getString("NoticeRefOrganization"));
		sb.append(": ");
		sb.append(organist);
		sb.append(", ");
		sb.append(ResBundle.getString("NoticeRefNumber"));
		sb.append(": ");
		sb.append(instr);
	}

	/**
	 * Returns the crl dist points strings value.
	 * @param bValue the crl dist points extension before decoding
	 * @return the crl dist points in human readable form
	 */
	public String getCrlDistPointsStringValue(byte[] bValue) {
		CRLDistPoint dps = CRLDistPoint.getInstance(bValue);
		DistributionPoint[] points = dps.getDistributionPoints();
		StringBuilder sb = new StringBuilder();
		for (DistributionPoint point : points) {
			DistributionPointName dpn;
			GeneralNames issuer;
			ReasonFlags flags;
			if ((dpn = point.getDistributionPoint()) != null) {
				// The ", " separator is written only in front of a distribution point name.
				// Reasons and CRL issuer always start on a new line instead.
				if (!sb.isEmpty()) {
					sb.append(", ");
				}
				switch (dpn.getType()) {
					case DistributionPointName.FULL_NAME: {
						sb.append(ResBundle.getString("CrlDistributionPoint.0.0"));
						sb.append(": ");
						// FULL_NAME holds GeneralNames and is listed name by name. The
						// relative-name and unknown branches are only stringified.
						sb.append(getGeneralNamesString((GeneralNames) dpn.getName()));
						break;
					}
					case DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER: {
						sb.append(ResBundle.getString("CrlDistributionPoint.0.1"));
						sb.append(": ");
						sb.append(formatter.stringify(dpn.getName()));
						break;
					}
					default: {
						sb.append(ResBundle.getString("UnknownCrlDistributionPointName"));
						sb.append(": ");
						sb.append(formatter.stringify(dpn.getName()));
						break;
					}
				}
			}
			if ((flags = point.getReasons()) != null) {
				sb.append("\n");
				sb.append(ResBundle.getString("CrlDistributionPoint.1"));
				sb.append(": ");
				sb.append(formatter.stringify(flags));
			}
			if ((issuer = point.getCRLIssuer()) != null) {
				sb.append("\n");
				sb.append(ResBundle.getString("CrlDistributionPoint.2"));
				sb.append(": ");
				sb.append(getGeneralNamesString(issuer));
			}
		}
		return sb.toString();
	}

	/**
	 * search in resource bundle.
	 * @param key the resource key to look up
	 * @param fallback the resource key used if the first one is missing
	 * @return String
	 */
	private String getResult(String key, String fallback) {
		// The key is tried first and the fallback key second. If both are missing,
		// MissingResourceException reaches the caller. Callers pass the result to MessageFormat,
		// so the fallback text can show the OID through {0}.
		try {
			return ResBundle.getString(key);
		} catch (MissingResourceException e) {
			return ResBundle.getString(fallback);
		}
	}

	/**
	 * Returns the alternative name strings value.
	 * @param byteValue the alternative name extension before decoding
	 * @return the alternative name in human readable form
	 */
	public String getAltNameStringValue(byte[] byteValue) {
		// Used for both subject and issuer alternative names, since both are encoded as
		// GeneralNames.
		return getGeneralNamesString(GeneralNames.getInstance(byteValue));
	}

}
