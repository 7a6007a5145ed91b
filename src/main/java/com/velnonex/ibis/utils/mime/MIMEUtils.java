/*
 * Static helpers that classify S/MIME parts, turn CMS algorithm OIDs into display names, and map
 * chosen names to Bouncy Castle algorithm identifiers. The is* checks read the part's
 * Content-Type. For pkcs7-mime signed and enveloped data without a matching smime-type parameter,
 * they fall back to running a CMS parser on the body and treat any exception as "no". The get*Alg*
 * readers pull an OID from signer or recipient information and map it to a name through pairs of
 * arrays that share indexes. They return the raw OID when it is not listed and INVALID_OID_MESSAGE
 * when none was read. unix2dos and canonicalize rewrite content bytes, and the two ObjIdentifier
 * methods map a name to a CMSAlgorithm constant with a fixed default.
 */
package com.velnonex.ibis.utils.mime;

import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.io.MIMECanonicalOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Utility class for MIME decoding and encoding
 */
public class MIMEUtils {

	/**
	 * Private constructor
	 */
	private MIMEUtils() {
	}

	/**
	 * Tracer
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(MIMEUtils.class);
	/**
	 * Built from the same two bytes as CR and LF below, so the string and the byte constants
	 * describe the same line break.
	 */
	public static final String CRLF = new String(new byte[] {(byte) 0x0D, (byte) 0xA});
	public static final byte CR = (byte) 0x0D;
	public static final byte LF = (byte) 0xA;
	public static final String TYPE_APPLICATION = "application";
	public static final String SUB_TYPE_PKCS7_MIME = "pkcs7-mime";
	public static final String SUB_TYPE_X_PKCS7_MIME = "x-pkcs7-mime";
	public static final String TYPE_SMIME = "smime-type";
	/**
	 * Index 0 of this array and the next holds a "-select-" entry ahead of the real names, so no
	 * real algorithm sits at index 0.
	 */
	public static final String[] KEY_ENCRYPTION_ALGORITHMS = {"-select-", "RSAES-OAEP",
			"RSAES-PKCS1-v1_5", "ECDH"};
	public static final String[] HASHING_ALGORITHMS_RSAESOAEP_PARAMS = {"-select-", "SHA-1",
			"SHA-256", "SHA-512"};
	/**
	 * getKeyDerivationFunctionObjIdentifier and getKeyWrappingObjIdentifier check their input
	 * against this array and the next; a name outside them gets the same result as ECDH_SHA256KDF
	 * or AES128_WRAP.
	 */
	public static final String[] KEY_DERIVATION_FUNCTION = {"ECDH_SHA1KDF", "ECDH_SHA224KDF",
			"ECDH_SHA256KDF", "ECDH_SHA384KDF", "ECDH_SHA512KDF"};
	public static final String[] KEY_WRAPPING_ALGORITHMS = {"AES128_WRAP", "AES192_WRAP",
			"AES256_WRAP"};
	public static final String INVALID_OID_MESSAGE = "Invalid oid";

	/**
	 * LinkedHashMap keeps insertion order, and the two arrays built from its values and keys rely
	 * on that: entry n of ENCRYPTION_ALGORITHMS_BC_MAP is the OID for name n of
	 * ENCRYPTION_ALGORITHMS. The static block must stay above those array fields, since static
	 * initialisers run in textual order and the arrays copy the map when they are initialised.
	 */
	private static final Map<String, String> SORTED_ALGORITHM_MAP = new LinkedHashMap<>();
	static {
		SORTED_ALGORITHM_MAP.put("DES_EDE3_CBC", SMIMEEnvelopedGenerator.DES_EDE3_CBC);
		SORTED_ALGORITHM_MAP.put("RC2_CBC", SMIMEEnvelopedGenerator.RC2_CBC);
		SORTED_ALGORITHM_MAP.put("IDEA_CBC", SMIMEEnvelopedGenerator.IDEA_CBC);
		SORTED_ALGORITHM_MAP.put("CAST5_CBC", SMIMEEnvelopedGenerator.CAST5_CBC);
		SORTED_ALGORITHM_MAP.put("AES128_CBC", SMIMEEnvelopedGenerator.AES128_CBC);
		SORTED_ALGORITHM_MAP.put("AES192_CBC", SMIMEEnvelopedGenerator.AES192_CBC);
		SORTED_ALGORITHM_MAP.put("AES256_CBC", SMIMEEnvelopedGenerator.AES256_CBC);
		SORTED_ALGORITHM_MAP.put("AES128_GCM", NISTObjectIdentifiers.id_aes128_GCM.toString());
		SORTED_ALGORITHM_MAP.put("AES256_GCM", NISTObjectIdentifiers.id_aes256_GCM.toString());
		SORTED_ALGORITHM_MAP.put("ChaCha20Poly1305",
				PKCSObjectIdentifiers.id_alg_AEADChaCha20Poly1305.toString());
	}

	/**
	 * List.copyOf snapshots the map at class load, so later puts into the map would not reach
	 * these arrays.
	 */
	public static final String[] ENCRYPTION_ALGORITHMS_BC_MAP = List
			.copyOf(SORTED_ALGORITHM_MAP.values()).toArray(new String[0]);
	public static final String[] ENCRYPTION_ALGORITHMS = List
			.copyOf(SORTED_ALGORITHM_MAP.keySet()).toArray(new String[0]);
	/**
	 * OID strings of the two AES-GCM entries, in the same toString form as the values in
	 * ENCRYPTION_ALGORITHMS_BC_MAP, so a string from that array can be tested against this set
	 * directly.
	 */
	public static final Set<String> SMIME4_ENCRYPTION_ALGORITHMS = Set.of(
			NISTObjectIdentifiers.id_aes128_GCM.toString(),
			NISTObjectIdentifiers.id_aes256_GCM.toString());
	/**
	 * Parallel to SIGNATURE_HASH_ALGO: the OID at index i is shown as the name at the same index,
	 * e.g. DIGEST_SHA256 at index 3 becomes "SHA-256". Both arrays list SHA-384 before SHA-256, so
	 * reorder them only together.
	 */
	public static final String[] SIGNATURE_HASH_BC_MAP = new String[] {
			SMIMESignedGenerator.DIGEST_SHA1, SMIMESignedGenerator.DIGEST_SHA224,
			SMIMESignedGenerator.DIGEST_SHA384, SMIMESignedGenerator.DIGEST_SHA256,
			SMIMESignedGenerator.DIGEST_SHA512, SMIMESignedGenerator.DIGEST_MD5,
			PKCSObjectIdentifiers.id_RSASSA_PSS.toString(),
			PKCSObjectIdentifiers.rsaEncryption.toString(),
			PKCSObjectIdentifiers.sha1WithRSAEncryption.toString(),
			PKCSObjectIdentifiers.sha224WithRSAEncryption.toString(),
			PKCSObjectIdentifiers.sha384WithRSAEncryption.toString(),
			PKCSObjectIdentifiers.sha512WithRSAEncryption.toString(),
			PKCSObjectIdentifiers.sha256WithRSAEncryption.toString(),
			PKCSObjectIdentifiers.md5WithRSAEncryption.toString()};
	public static final String[] SIGNATURE_HASH_ALGO = new String[] {"SHA-1", "SHA224", "SHA384",
			"SHA-256", "SHA-512", "MD5", "RSASSA-PSS", "RSAEncryption", "sha1WithRSAEncryption",
			"sha224WithRSAEncryption", "sha384WithRSAEncryption", "sha512WithRSAEncryption",
			"sha256WithRSAEncryption", "md5WithRSAEncryption"};

	/**
	 * Checks whether the given part is digitally signed (application/pkcs7-mime
	 * signed data or a multipart/signed mail)
	 *
	 * @param part Part to check
	 * @return true if the part is signed, otherwise false
	 */
	public static boolean isSigned(Part part) {
		try {
			// ContentType throws on a malformed header, and the catch at the end turns that into
			// false.
			ContentType contentType = new ContentType(part.getContentType());

			if (TYPE_APPLICATION.equalsIgnoreCase(contentType.getPrimaryType())
					&& (SUB_TYPE_PKCS7_MIME.equalsIgnoreCase(contentType.getSubType())
							|| SUB_TYPE_X_PKCS7_MIME.equalsIgnoreCase(contentType.getSubType()))) {
				// then check for smime type
				if ("signed-data".equalsIgnoreCase(contentType.getParameter(TYPE_SMIME))) {
					return true;
				} else {
					// parsing fails if the content is not signed data
					DigestCalculatorProvider digCalcProv =
							new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
					// The constructor is called only for its exception: if the body does not parse
					// as CMS signed data it throws, the catch logs it and false is returned; the
					// parser object itself is discarded.
					new CMSSignedDataParser(digCalcProv, part.getInputStream());
					return true;
				}
			} else if ("multipart".equalsIgnoreCase(contentType.getPrimaryType())
					&& "signed".equalsIgnoreCase(contentType.getSubType())) {
				// multipart/signed is accepted from the header alone, without reading the body.
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			// Any exception from header parsing, the body stream or the CMS parser is logged and
			// reported as not signed rather than thrown.
			Tracer.log(ex);
			return false;
		}
	}

	/**
	 * Method to obtain Hashing Algo
	 *
	 * @param m SMIME data
	 * @param type Algorithm type
	 * @return Hashing/Encryption algorithm
	 */
	public static String getDigestAlg(SMIMESigned m, String type) {

		// Starts empty so that a store with no signers falls through to INVALID_OID_MESSAGE; if
		// getSignerInfos itself throws, this empty string is what gets returned.
		String alg_oid = "";
		try {
			SignerInformationStore signers = m.getSignerInfos();
			Collection<SignerInformation> signerInfos = signers.getSigners();
			for (SignerInformation tempSigner : signerInfos) {
				// Each pass overwrites the value, so with several signers the OID of the last one
				// in iteration order wins; a signer whose lookup fails keeps the previous signer's
				// OID.
				alg_oid = getDigestAlgorithmOID(type, alg_oid, tempSigner);
			}
			if ((null != alg_oid) && (alg_oid.length() > 0)) {
				List<String> list = Arrays.asList(SIGNATURE_HASH_BC_MAP);
				int indexValue = list.indexOf(alg_oid);
				if (indexValue != -1) {
					String algName = SIGNATURE_HASH_ALGO[indexValue];
					if (algName.contains("RSAEncryption")) {
						algName = "RSASSA-PKCS1-v1_5";
					}
					return algName;
				} else {
					return alg_oid;
				}
			} else {
				alg_oid = INVALID_OID_MESSAGE;
			}
		} catch (Exception e) {
			Tracer.log("MIMEUtils.getDigestAlg()" + e);
		}
		return alg_oid;
	}

	/**
	 * type selects which OID is read: "Hashing" gives the digest algorithm and "Signature" the
	 * encryption algorithm. Any other value, or an exception, returns alg_oid unchanged, which is
	 * why the previous value is passed in: a failing signer does not blank out an earlier result.
	 * A null type throws inside the try and is only debug-logged.
	 */
	private static String getDigestAlgorithmOID(String type, String alg_oid,
			SignerInformation tempSigner) {

		try {
			if (type.equals("Hashing")) {
				alg_oid = tempSigner.getDigestAlgOID();
			} else if (type.equals("Signature")) {
				alg_oid = tempSigner.getEncryptionAlgOID();
			}
		} catch (Exception ex) {
			Tracer.debug(ex);
		}
		return alg_oid;
	}

	/**
	 * Method to get Content Encryption Algorithm
	 *
	 * @param mm MimeBodyPart
	 * @return Content Encryption
	 * @throws MessagingException
	 * @throws IOException
	 * @throws CMSException
	 */
	public static String getContentEncryptionAlg(MimeBodyPart mm)
			throws MessagingException, IOException, CMSException {
		// try-with-resources closes the body stream after the algorithm is read; CMSException and
		// IOException from the parser reach the caller, unlike failures in the private overload
		// below, which are caught.
		try (InputStream in = mm.getInputStream();) {
			CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(in);
			AlgorithmIdentifier encAid = ep.getContentEncryptionAlgorithm();
			return getContentEncryptionAlg(encAid);
		}
	}

	/**
	 * Maps the content-encryption OID to its name through the index-paired arrays built from
	 * SORTED_ALGORITHM_MAP, e.g. the AES-128-GCM OID sits at index 7 of
	 * ENCRYPTION_ALGORITHMS_BC_MAP and comes back as "AES128_GCM". A null encAid throws inside the
	 * try, is logged, and the still-empty alg_oid is returned rather than INVALID_OID_MESSAGE.
	 */
	private static String getContentEncryptionAlg(AlgorithmIdentifier encAid) {
		String alg_oid = "";
		try {
			alg_oid = encAid.getAlgorithm().toString();
			if ((null != alg_oid) && (alg_oid.length() > 0)) {
				List<String> list = Arrays.asList(ENCRYPTION_ALGORITHMS_BC_MAP);
				int indexValue = list.indexOf(alg_oid);
				return (indexValue != -1) ? ENCRYPTION_ALGORITHMS[indexValue] : alg_oid;
			} else {
				alg_oid = INVALID_OID_MESSAGE;
			}
		} catch (Exception e) {
			Tracer.log("MIMEUtils.getContentEncyptionAlg()" + e);
		}
		return alg_oid;
	}

	/**
	 * Method to get Key Encryption Algorithm
	 *
	 * @param recipients Recipient Store to get stored Recipient
	 * @return Key encryption algorithm
	 */

	public static String getKeyEncryptionAlgo(RecipientInformationStore recipients) {
		String alg_oid = "";
		// recipients is dereferenced outside the try, so a null store throws to the caller.
		Collection<?> recipientsInfos = recipients.getRecipients();
		for (Object o : recipientsInfos) {

			try {
				RecipientInformation recipient = (RecipientInformation) o;
				alg_oid = recipient.getKeyEncryptionAlgOID();
				Tracer.debug("Check recipientId: " + recipient.getRID());
				// Only the first recipient whose OID can be read is used; a recipient that throws
				// is logged and the loop moves on to the next.
				break;
			} catch (Exception ex) {
				Tracer.log("MIMEUtils.getKeyEncryptionAlgo()" + ex);
			}
		}
		// With no readable recipient, the empty start value reaches this check and
		// INVALID_OID_MESSAGE is returned. Only RSAES-OAEP and plain rsaEncryption get names; ECDH
		// and every other OID are returned unchanged.
		if ((null != alg_oid) && (alg_oid.length() > 0)) {
			if (alg_oid.equals(PKCSObjectIdentifiers.id_RSAES_OAEP.toString())) {
				return "RSAES-OAEP";
			} else if (alg_oid.equals(PKCSObjectIdentifiers.rsaEncryption.toString())) {
				return "RSAES-PKCS1-v1_5";
			} else {
				return alg_oid;
			}
		} else {
			return INVALID_OID_MESSAGE;
		}
	}


	/**
	 * Method to get the hash algorithm of the RSAES-OAEP key encryption
	 *
	 * @param recipientInformationStore Recipient Store to get stored Recipient
	 * @return Hash algorithm
	 */

	public static String getKeyEncryptionHashAlgo(
			RecipientInformationStore recipientInformationStore) {
		String alg_oid = "";
		Collection<?> recipientInfos = recipientInformationStore.getRecipients();
		for (Object recipientInformation : recipientInfos) {

			try {
				RecipientInformation recipient = (RecipientInformation) recipientInformation;
				AlgorithmIdentifier encAid = recipient.getKeyEncryptionAlgorithm();
				// A recipient whose key-encryption parameters do not fit the RSAES-OAEP structure
				// throws here or on the next line, and the catch skips it.
				RSAESOAEPparams rsaesParams = RSAESOAEPparams.getInstance(encAid.getParameters());
				alg_oid = rsaesParams.getHashAlgorithm().getAlgorithm().getId();
				Tracer.debug("Check recipientId: " + recipient.getRID());
				break;
			} catch (Exception ex) {
				Tracer.log("MIMEUtils.getKeyEncryptionHashAlgo()" + ex);

			}
		}
		if ((null != alg_oid) && (alg_oid.length() > 0)) {

			// The hash OID is looked up in the signature table, so e.g. SHA-256 at index 3 comes
			// back as "SHA-256"; a hash not listed there is returned as its OID.
			List<String> list = Arrays.asList(SIGNATURE_HASH_BC_MAP);
			int indexValue = list.indexOf(alg_oid);
			if (indexValue != -1) {
				return SIGNATURE_HASH_ALGO[indexValue];
			} else {
				return alg_oid;
			}
		} else {
			return INVALID_OID_MESSAGE;
		}
	}

	/**
	 * Checks if the given part is encrypted (application/pkcs7-mime with param
	 * smime-type = "enveloped-data)
	 *
	 * @param part
	 * @return true if encrypted, otherwise false
	 */
	public static boolean isEnveloped(Part part) {
		try {
			// Unlike isSigned, multipart types are not checked; anything other than
			// application/pkcs7-mime or x-pkcs7-mime drops to the final return false.
			ContentType contentType = new ContentType(part.getContentType());

			if (TYPE_APPLICATION.equalsIgnoreCase(contentType.getPrimaryType())
					&& (SUB_TYPE_PKCS7_MIME.equalsIgnoreCase(contentType.getSubType())
							|| SUB_TYPE_X_PKCS7_MIME.equalsIgnoreCase(contentType.getSubType()))) {
				// then check for smime type
				if ("enveloped-data".equalsIgnoreCase(contentType.getParameter(TYPE_SMIME))) {
					return true;
				} else {
					// parsing fails if the content is not enveloped data
					new CMSEnvelopedDataParser(part.getInputStream());
					// Reached only if the CMSEnvelopedDataParser constructor above accepted the
					// body; on a parse failure the catch logs it and false is returned.
					return true;
				}
			}
		} catch (Exception ex) {
			Tracer.log(ex);
		}
		return false;
	}

	/**
	 * Checks if the given part is compressed (application/pkcs7-mime with param
	 * smime-type = "compressed-data)
	 *
	 * @param part
	 * @return true if compressed, otherwise false
	 */
	public static boolean isCompressed(Part part) {
		try {
			Tracer.debug("isCompressed " + part.getContentType());
			ContentType contentType = new ContentType(part.getContentType());

			// No body parsing here: without smime-type=compressed-data the part is reported as not
			// compressed, whatever the body holds.
			if (TYPE_APPLICATION.equalsIgnoreCase(contentType.getPrimaryType())
					&& (SUB_TYPE_PKCS7_MIME.equalsIgnoreCase(contentType.getSubType())
							|| SUB_TYPE_X_PKCS7_MIME.equalsIgnoreCase(contentType.getSubType()))) {
				// then check for smime type
				return "compressed-data".equalsIgnoreCase(contentType.getParameter(TYPE_SMIME));
			} else {
				return false;
			}
		} catch (Exception ex) {
			Tracer.log(ex);
			return false;
		}
	}

	/**
	 * Method to ensure that CRLF is used for delimiting the lines of the given content.
	 * <br>
	 * If there is a LF without CR prepending it this byte will be replaced with CRLF
	 */
	public static byte[] unix2dos(byte[] content) throws IOException {
		try (FastByteArrayOutputStream baos = new FastByteArrayOutputStream();) {

			byte[] crlf = new byte[] {
					CR, LF};
			// Each LF not preceded by CR, including an LF at index 0, is written as CR LF; every
			// other byte, a lone CR included, is copied. Example: a LF b CR LF c becomes a CR LF b
			// CR LF c. The check looks at the previous input byte, so existing CR LF pairs are not
			// doubled. A null array throws NullPointerException.
			for (int i = 0, len = content.length; i < len; i++) {
				if (i != 0 && content[i] == LF && content[i - 1] != CR) {
					baos.write(crlf);
				} else if (i == 0 && content[i] == LF) {
					baos.write(crlf);
				} else {
					baos.write(content[i]);
				}
			}
			return baos.toByteArray();

		}
	}

	/**
	 * Method to canonicalize the given MimeBodyPart
	 *
	 * @param mm Mime body part to canonicalize
	 * @return The canonicalized mime body part
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static MimeBodyPart canonicalize(MimeBodyPart mm)
			throws MessagingException, IOException {
		Tracer.debug("Canonicalize body part");

		// The whole part is buffered in memory before a new MimeBodyPart is parsed from the bytes.
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
		OutputStream os = new MIMECanonicalOutputStream(baos);
		mm.writeTo(os);
		// Flush and close before reading the buffer, so any bytes still held by the wrapping
		// stream reach baos.
		os.flush();
		os.close();
		// Returns a new part parsed from the rewritten bytes, headers included.
		return new MimeBodyPart(baos.getInputStream());
	}

	/**
	 * Method to get Key derivation function
	 *
	 * @param keyDerivationFunction name of the key derivation function
	 * @return Object identifier of the key derivation function
	 */
	public static ASN1ObjectIdentifier getKeyDerivationFunctionObjIdentifier(
			String keyDerivationFunction) {

		List<String> list = Arrays.asList(MIMEUtils.KEY_DERIVATION_FUNCTION);

		// The contains check runs first, so a null name never reaches the switch, which would
		// throw NullPointerException on null; null and unknown names both get ECDH_SHA256KDF.
		if (list.contains(keyDerivationFunction)) {
			switch (keyDerivationFunction) {
				case "ECDH_SHA1KDF":
					return CMSAlgorithm.ECDH_SHA1KDF;
				case "ECDH_SHA224KDF":
					return CMSAlgorithm.ECDH_SHA224KDF;
				case "ECDH_SHA384KDF":
					return CMSAlgorithm.ECDH_SHA384KDF;
				case "ECDH_SHA512KDF":
					return CMSAlgorithm.ECDH_SHA512KDF;
				default:
					// ECDH_SHA256KDF has no case of its own and lands here.
					return CMSAlgorithm.ECDH_SHA256KDF;
			}
		} else {
			return CMSAlgorithm.ECDH_SHA256KDF;
		}
	}

	/**
	 * Method to get Key Wrapping
	 *
	 * @param keyWrappingAlg name of the key wrapping algorithm
	 * @return AES Wrapping Algorithm
	 */
	public static ASN1ObjectIdentifier getKeyWrappingObjIdentifier(String keyWrappingAlg) {

		List<String> list = Arrays.asList(MIMEUtils.KEY_WRAPPING_ALGORITHMS);
		// Same pattern as above: null or unlisted names, and AES128_WRAP itself, fall through to
		// AES128_WRAP.
		if (list.contains(keyWrappingAlg)) {
			switch (keyWrappingAlg) {
				case "AES192_WRAP":
					return CMSAlgorithm.AES192_WRAP;
				case "AES256_WRAP":
					return CMSAlgorithm.AES256_WRAP;
				default:
					return CMSAlgorithm.AES128_WRAP;
			}
		} else {
			return CMSAlgorithm.AES128_WRAP;
		}
	}
}
