/*
 * Builds outgoing AS1, AS2 or AS3 MIME messages and unwraps incoming ones, applying S/MIME
 * compression, signing and encryption as set in a module property handler (ph), while results go
 * into a workflow property handler (wfsp). On the send path, createASMime wraps the payload in a
 * body part and resolves a MIC algorithm. It then computes the MIC through applyMIC at a point
 * that depends on the compress, sign and encrypt combination, layers signBodyPart and
 * encryptBodyPart, and adds the AS headers. The MIC stored in the workflow property ASMessageMIC
 * is later compared by validateMDN with the received-content-mic of the receipt. On the receive
 * path, getASMessageData reads the AS headers, and unwrapBodyPart peels compression, signature and
 * envelope layers in whatever order they arrive, recording processing errors as properties. Keys
 * and certificates come either from encoded property values or, when an alias flag is set, from
 * the password manager through getPasswordData.
 */
package com.velnonex.ibis.plugins.as;

import com.velnonex.ibis.common.smime.RecipientInformationStoreParser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasDialog;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StreamDataSource;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;
import com.velnonex.ibis.utils.mime.IBISSMIME;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.mime.SMIMEKeyHandler;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.activation.DataHandler;
import javax.activation.MimeType;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import javax.swing.JFileChooser;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ASUtils {

	/**
	 * the tracer of this class
	 */
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(ASUtils.class);
	/** AS version */
	public static final String AS_VERSION = "1.1";

	/**
	 * Written on outgoing messages when an MDN is requested, and read back by
	 * updateAlgPropertyFromMessageHeader on incoming ones to choose the MIC algorithm.
	 */
	public static final String DISPOSITION_NOTIFICATION_OPTIONS = "Disposition-Notification-Options";

	/**
	 * Dashed hash names; createASMime, signMessage and signBodyPart treat any of these three as a
	 * request for the RFC5751 micalg table.
	 */
	public static final String HASH_SHA_1 = "sha-1";

	public static final String HASH_SHA_256 = "sha-256";

	public static final String HASH_SHA_512 = "sha-512";

	/**
	 * Undashed names; together with the dashed ones these are the string values carried by the
	 * MICAlg constants.
	 */
	public static final String HASH_MD5 = "md5";

	public static final String HASH_SHA1 = "sha1";
	
	public static final String HASH_SHA256 = "sha256";

	public static final String HASH_SHA512 = "sha512";
	
	/**
	 * Names of the MICAlg constants whose values are the dashed names, used with MICAlg.valueOf
	 * when a dashed name has been read from properties.
	 */
	public static final String ALG_SHA_1 = "SHA_1";
	
	public static final String ALG_SHA_256 = "SHA_256";
	
	public static final String ALG_SHA_512 = "SHA_512";
	
	public static final String CONTENT_TYPE = "Content-Type";

	public static final String DISPOSITION_NOTIFICATION_TO = "Disposition-Notification-To";

	public static final String FALSE_STRING_CONST = "false";
	
	public static final String AS2_TO = "AS2-To";

	public static final String MESSAGE_ID = "Message-ID";

	/**
	 * Selectors passed to MIMEUtils.getDigestAlg to read either the digest or the signature
	 * algorithm of a signed part.
	 */
	public static final String HASHING = "Hashing";

	public static final String SIGNATURE = "Signature";

	/**
	 * Field of the disposition-notification part; its text before the first comma is compared with
	 * the stored ASMessageMIC.
	 */
	public static final String RECEIVED_CONTENT_MIC = "received-content-mic";

	public static final String DISPOSITION = "Disposition";

	public static final String SMIME_ERROR_PK_NOT_FOUND = "SMIMEErrorPKNotFound";

	/**
	 * Workflow property keys written by unwrapBodyPart; getMICAlgorithm reads
	 * PROP_HASHING_ALGORITHM back to pick the MIC algorithm.
	 */
	public static final String PROP_HASHING_ALGORITHM = "HashingAlgorithm";
	
	public static final String PROP_SIGNATURE_ALGORITHM = "SignatureAlgorithm";

	/**
	 * When Mime.Signature.Algorithm selects this value, signMessage passes a null digest to the
	 * signer.
	 */
	public static final String SIGNATURE_ALGO_ED25519 = "ED25519";

	/**
	 * Serves as both alias and password of the single entry that importPrivateKey writes, and as
	 * the default alias and password in getPrivateKey and getKeyPair, so keystores built by
	 * importPrivateKey open without further settings.
	 */
	public static final String DEFAULT_ALIAS_PW_VALUE = "velnonex";

	public static final String X509_INSTANCE_TYPE = "X.509";

	/**
	 * Appended to the AS1, AS2 or AS3 prefix to form the sender header name, e.g. AS2-From.
	 */
	public static final String PREFIX_FROM = "-From";

	public static final String KEYSTORE_IS_NULL_ERROR = "Keystore data is null";

	/**
	 * Followed by the credential type name when the password manager has no entry for an alias.
	 */
	public static final String PASSWORD_DATA_ERROR = "Password is not found for key type: ";

	/**
	 * A single parser shared by every call; it is used only to read recipient information from
	 * enveloped parts in unwrapBodyPart.
	 */
	private static final RecipientInformationStoreParser RECIPIENT_INFORMATION_STORE_PARSER = new RecipientInformationStoreParser();

	/**
	 * Supported MIC algorithms. Each constant carries the lowercase name used in headers and
	 * properties, in undashed (sha256) and dashed (sha-256) forms. Because the constant names
	 * differ from these values, the code converts names to constants with valueOf on uppercased
	 * text and reads the value field for the reverse direction.
	 */
	enum MICAlg {

		MD5(HASH_MD5), SHA1(HASH_SHA1), SHA256(HASH_SHA256), SHA512(HASH_SHA512),
		SHA_1(HASH_SHA_1), SHA_256(HASH_SHA_256), SHA_512(HASH_SHA_512);

		private final String value;

		private MICAlg(String value) {
			this.value = value;
		}

		/**
		 * Header text such as signed-receipt-micalg=optional,sha-256 is built by concatenating a
		 * constant, so this must return the header name rather than the constant name.
		 */
		@Override
		public String toString() {
			return value;
		}

	}

	/**
	 * receive (unquote) the sender's/receiver's AS2 id
	 * @param id the sender's/receiver's AS2 id to unquote
	 * @return the unquoted sender's/receiver's AS2 id
	 */
	public static String unquoteASID(String id) {
		// Only a value whose first character, after trimming, is a double quote is unquoted, and
		// then its first and last characters are dropped: "Partner A" becomes Partner A, while
		// Partner A stays as it is. An empty string passes through unchanged.
		id = id.trim();
		if (id.indexOf("\"") == 0) {
			id = id.substring(1, id.length() - 1);
		}
		return id;
	}

	/**
	 * send (quote) the sender's/receiver's AS2 id
	 * @param value the sender's/receiver's AS2 id to quote
	 * @return the quoted sender's/receiver's AS2 id
	 */
	static String quoteASID(String value) {
		// Quotes only when the id contains a space and no double quote yet, so an id that is
		// already quoted is not quoted twice: Partner A becomes "Partner A", and PartnerA is
		// returned unchanged.
		if ((value.contains(" ")) && (value.indexOf('\"') == -1)) {
			return "\"" + value + "\"";
		} else {
			return value;
		}
	}

	/**
	 * creates the outgoing AS message for the given data
	 * @param data the payload
	 * @param ph the module properties
	 * @param wfsp the workflow properties receiving the message data
	 * @return the AS message
	 */
	IBISMimeMessage createASMime(InputStream data, IBISPropertyHandler ph,
			IBISPropertyHandler wfsp) throws Exception {
		// The payload's media type defaults to application/xml; ASEncoding, falling back to the
		// server encoding, becomes its charset parameter.
		String contentType = ph.getProperty("ASContentType",
				"application/xml");
		Tracer.debug("ContentType:" + contentType);

		String encoding = ph.getProperty("ASEncoding",
				ServerConfiguration.getServerEncoding()).trim();
		
		// create the contents
		MimeType mimeType = new MimeType(contentType);
		
		if (encoding != null) {
			mimeType.setParameter("charset", encoding);
		}
		// The data source carries the media type, so the Content-Type header copied from it reads,
		// for example, application/xml; charset=UTF-8.
		StreamDataSource dat = new StreamDataSource(data);
		dat.setMimeType(mimeType);

		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setDataHandler(new DataHandler(dat));
		mbp.setHeader(ASUtils.CONTENT_TYPE, dat.getContentType());

		// Content-Transfer-Encoding from messageEncoding, binary by default
		if(StringUtil.isSet(ph.getProperty("messageEncoding"))){
			mbp.setHeader("Content-Transfer-Encoding", ph.getProperty("messageEncoding"));
		}
		else{
			mbp.setHeader("Content-Transfer-Encoding", "binary");
		}

		// These three switches select one of the eight protection branches below.
		boolean compress = ph.getBoolProperty("Mime.Compressed");
		boolean sign = ph.getBoolProperty("Mime.Sign");
		boolean envelop = ph.getBoolProperty("Mime.Encrypt");

		// MIC algorithm resolution: an explicit ASMessageMICALG wins; otherwise, when signing,
		// Mime.Hashing.Algorithm is used; otherwise SHA1 (sha1) remains.
		MICAlg micAlg = MICAlg.SHA1;

		if (ph.containsProperty("ASMessageMICALG")
				&& !ph.getProperty("ASMessageMICALG").isEmpty()) {
			// A dashed name is turned into a constant name: SHA-256 becomes sha-256, then SHA_256,
			// giving MICAlg.SHA_256. sha256 has no dash and maps to MICAlg.SHA256. A name with no
			// matching constant makes valueOf throw IllegalArgumentException.
			String micAlgo = ph.getProperty("ASMessageMICALG").toLowerCase();
			if (micAlgo.contains("-")) {
				micAlgo = micAlgo.replace("-", "_").toUpperCase();
			}
			micAlg = MICAlg.valueOf(micAlgo.toUpperCase());
		} else if (sign && null != ph.getProperty("Mime.Hashing.Algorithm")) {
			if (ph.getProperty("Mime.Hashing.Algorithm").contains("-")) {
				// Writes the flag into ph, where signMessage and signBodyPart read it to choose
				// the RFC5751 micalg table.
				ph.setProperty("RFC5751MicAlgFormat", true);
				String mimeHashingAlgorith = ph
						.getProperty("Mime.Hashing.Algorithm");
				// A dashed name other than these three leaves micAlg at SHA1.
				if (mimeHashingAlgorith.equalsIgnoreCase(HASH_SHA_1)) {
					micAlg = MICAlg.SHA_1;
				} else if (mimeHashingAlgorith.equalsIgnoreCase(HASH_SHA_256)) {
					micAlg = MICAlg.SHA_256;
				} else if (mimeHashingAlgorith.equalsIgnoreCase(HASH_SHA_512)) {
					micAlg = MICAlg.SHA_512;
				}
			} else {
				micAlg = MICAlg.valueOf(ph
						.getProperty("Mime.Hashing.Algorithm")
						.toUpperCase());
			}
		}
		// Writes the resolved lowercase name back, e.g. sha-256, so that signBodyPart can align
		// the micalg in the signed part's Content-Type with it.
		ph.setProperty("ASMessageMICALG", micAlg.value);

		// set the original file name on the inner part when signing or encrypting
		if (sign || envelop) {
			String origFileName = ph.getProperty("ASFileName");
			if (StringUtil.isSet(origFileName)) {
				mbp.setHeader("Content-Disposition", "inline; filename=\""
						+ origFileName + "\"");
			}
		}

		// Writing the part out and parsing it back gives a body part built from the serialized
		// headers and content. tmpOS is kept because some branches below compute the MIC from
		// these uncompressed bytes.
		FastByteArrayOutputStream tmpOS = new FastByteArrayOutputStream();
		mbp.writeTo(tmpOS);

		mbp = new MimeBodyPart(tmpOS.getInputStream());

		// The order of MIC, compression, signing and encryption differs per branch. When signing,
		// the MIC covers exactly the part that gets signed, which is compressed if compression is
		// on. When compression is on without signing, it covers the uncompressed serialized part
		// from tmpOS. Encryption is always the last step.
		if (compress) {
			if (!envelop && sign) {
				Tracer.debug("RFC 5402 3.2 No Encryption, Signature");
				mbp = IBISSMIME.compress(mbp);
				applyMIC(mbp, wfsp, micAlg);
				mbp = signBodyPart(mbp, ph);
			} else if (envelop && !sign) {
				Tracer.debug("RFC 5402 3.4 Encryption, No Signature");
				// Here the MIC is taken from the uncompressed bytes in tmpOS, before compression
				// and encryption change the part.
				applyMIC(tmpOS.getInputStream(), wfsp, micAlg);
				mbp = IBISSMIME.compress(mbp);
				mbp = encryptBodyPart(mbp, ph);
			} else if (envelop && sign) {
				Tracer.debug("RFC 5402 3.5 Encryption, Signature");
				mbp = IBISSMIME.compress(mbp);
				applyMIC(mbp, wfsp, micAlg);
				mbp = signBodyPart(mbp, ph);
				mbp = encryptBodyPart(mbp, ph);
			} else {
				Tracer.debug("RFC 5402 3.1 No Encryption, No Signature");
				applyMIC(tmpOS.getInputStream(), wfsp, micAlg);
				mbp = IBISSMIME.compress(mbp);
			}
		} else {
			if (!envelop && sign) {
				Tracer.debug("RFC 4130 4.2 No Encryption, Signature");
				applyMIC(mbp, wfsp, micAlg);
				mbp = signBodyPart(mbp, ph);
			} else if (envelop && !sign) {
				Tracer.debug("RFC 4130 4.2 Encryption, No Signature");
				applyMIC(mbp, wfsp, micAlg);
				mbp = encryptBodyPart(mbp, ph);
			} else if (envelop && sign) {
				Tracer.debug("RFC 4130 4.2 Encryption, Signature");
				applyMIC(mbp, wfsp, micAlg);
				mbp = signBodyPart(mbp, ph);
				mbp = encryptBodyPart(mbp, ph);
			} else {
				Tracer.debug("RFC 4130 4.2 No Encryption, No Signature");
				// With no protection and no compression, the MIC is computed from getInputStream,
				// that is, the decoded content without the part's headers. The other branches
				// digest the part as written.
				applyMIC(mbp.getInputStream(), wfsp, micAlg);
			}
		}

		// The final part, headers included, becomes the body of the new message.
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
		mbp.writeTo(baos);

		// ASType 1 or 3 switches the prefix of the version, sender and receiver headers; any other
		// value, including the default 2, gives AS2.
		String headerPrefix = "AS2";
		String asType = ph.getProperty("ASType", "2");
		if ("1".equals(asType)) {
			headerPrefix = "AS1";
		} else if ("3".equals(asType)) {
			headerPrefix = "AS3";
		}

		IBISMimeMessage finalMimeMessage = new IBISMimeMessage(null, baos.getInputStream());

		finalMimeMessage.setHeader(headerPrefix + "-Version", AS_VERSION);

		String asFrom = ph.getProperty("ASFrom", "").trim();
		Tracer.debug("AS-From:" + asFrom);
		finalMimeMessage.setHeader(headerPrefix + PREFIX_FROM, ASUtils.quoteASID(asFrom));
		// The workflow properties keep the trimmed ids as configured, while the headers get the
		// form returned by quoteASID.
		wfsp.setProperty("ASMessageFrom", asFrom);

		String asTo = ph.getProperty("ASTo", "").trim();
		Tracer.debug("AS-To:" + asTo);
		finalMimeMessage.setHeader(headerPrefix + "-To", ASUtils.quoteASID(asTo));
		wfsp.setProperty("ASMessageTo", asTo);

		String subject = ph.getProperty("ASSubject", "");
		if (!"".equals(subject)) {
			Tracer.debug("Subject:" + subject);
			try {
				// encodeText leaves a pure ASCII subject unchanged and encodes any other subject
				// as RFC 2047 encoded words in UTF-8.
				finalMimeMessage.setHeader("Subject",
						MimeUtility.encodeText(subject, "UTF-8", null));
			} catch (UnsupportedEncodingException uex) {
				throw new MessagingException("Encoding error", uex);
			}
			wfsp.setProperty("ASMessageSubject", subject);
		}
		
		// The filename is also set on the outer message, not only on the inner part set above when
		// signing or encrypting.
		String fileName = ph.getProperty("ASFileName");
		if (StringUtil.isSet(fileName)) {
			finalMimeMessage.setHeader("Content-Disposition", "inline; filename=\""+fileName+"\"");
		}

		String accept = ph.getProperty("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
		finalMimeMessage.setHeader("Accept", accept);

		if (ph.getBoolProperty("MDN")) {
			// micAlg is appended through toString, so the header ends in the lowercase name, e.g.
			// signed-receipt-micalg=optional,sha-256; MDNSigned changes only the protocol from
			// optional to required.
			String dnOptions = "signed-receipt-protocol=optional,pkcs7-signature; signed-receipt-micalg=optional,"
					+ micAlg;

			if (ph.getBoolProperty("MDNSigned")) {
				dnOptions = "signed-receipt-protocol=required,pkcs7-signature; signed-receipt-micalg=optional,"
						+ micAlg;
			}

			finalMimeMessage.setHeader(DISPOSITION_NOTIFICATION_OPTIONS, dnOptions);
			wfsp.setProperty("ASMessageMDNOptions", dnOptions);

			// These checks read ASType without a default, so when ASType is unset the prefix is
			// AS2 but neither branch adds a Disposition-Notification-To header.
			if ("2".equals(ph.getProperty("ASType"))) {
				// For AS2 the notification target is the sender's own AS id. An asynchronous
				// receipt URL is added only if MDNAsynchron is set and MDNUrl is not blank.
				finalMimeMessage.setHeader(DISPOSITION_NOTIFICATION_TO, ASUtils
						.quoteASID(asFrom));
				if (ph.getBoolProperty("MDNAsynchron")) {
					String receiptUrl = ph.getProperty("MDNUrl");
					if ((receiptUrl != null)
							&& (receiptUrl.trim().length() != 0)) {
						finalMimeMessage.setHeader("Receipt-delivery-option",
								receiptUrl);
					}
				}
			} else if ("1".equals(ph.getProperty("ASType"))) {
				try{
					// For AS1 only a mailto URL sets the header, using the URL's path part. An
					// unparsable or missing MDNUrl is only logged, and the message is still
					// returned without the header.
					URL url = new URL(ph.getProperty("MDNUrl", "")); 
					if(url.getProtocol().toLowerCase().startsWith("mailto")){
						finalMimeMessage.setHeader(DISPOSITION_NOTIFICATION_TO, url.getPath());
					}
					Tracer.debug("AS1 DN To: " + url.getPath());
				}
				catch(Exception ex){
					Tracer.log(ex);
				}
			}
		}

		// A non-empty workflow setting takes precedence over the module's
		// EnableContentTypeFolding, even when that setting is false.
		boolean isContentTypeFoldingSetInVariableMapping = wfsp
				.containsProperty("ISPartnerProtocol.EnableContentTypeFolding")
				&& StringUtil.isSet(wfsp
						.getProperty("ISPartnerProtocol.EnableContentTypeFolding"));

		if (isContentTypeFoldingSetInVariableMapping) {
			if (wfsp.getBoolProperty("ISPartnerProtocol.EnableContentTypeFolding")) {
				// Removing CR and LF joins a folded Content-Type header back into a single line.
				String content = finalMimeMessage.getContentType();
				content = content.replace("\r", "").replace("\n", "");
				finalMimeMessage.setHeader(CONTENT_TYPE, content);
			}
		} else {
			if (ph.getBoolProperty("EnableContentTypeFolding")) {
				String content = finalMimeMessage.getContentType();
				content = content.replace("\r", "").replace("\n", "");
				finalMimeMessage.setHeader(CONTENT_TYPE, content);
			}
		}

		// saveChanges updates the headers before the message ID is read, so the value stored in
		// ASMessageID is the one the message carries.
		finalMimeMessage.saveChanges();
		wfsp.setProperty("ASMessageID", finalMimeMessage.getMessageID());

		return finalMimeMessage;

	}

	/**
	 * Maps the constant's value to the IBISSMIME.Digest spelled the same way, digests the stream
	 * with a BouncyCastle MessageDigest after dropping leading CRLF pairs, and returns the digest
	 * passed through Encoder.encode. The whole stream is read into memory first.
	 */
	public static String getMIC(InputStream is, MICAlg micAlg) throws Exception {
		IBISSMIME.Digest digest;
		switch (micAlg.value) {
		case HASH_MD5:
			digest = IBISSMIME.Digest.valueOf("MD5");
			break;
		case HASH_SHA1:
			digest = IBISSMIME.Digest.valueOf("SHA1");
			break;
		case HASH_SHA256:
			digest = IBISSMIME.Digest.valueOf("SHA256");
			break;
		case HASH_SHA512:
			digest = IBISSMIME.Digest.valueOf("SHA512");
			break;
		case HASH_SHA_1:
			digest = IBISSMIME.Digest.valueOf("SHA_1");
			break;
		case HASH_SHA_256:
			digest = IBISSMIME.Digest.valueOf("SHA_256");
			break;
		case HASH_SHA_512:
			digest = IBISSMIME.Digest.valueOf("SHA_512");
			break;
		default:
			throw new IllegalArgumentException("Unsupported micalg " + micAlg);
		}
		// convertToSEGDigest turns the Digest constant into the algorithm name handed to
		// MessageDigest.getInstance.
		MessageDigest md = MessageDigest.getInstance(
				IBISSMIME.convertToSEGDigest(digest), new BouncyCastleProvider());
		InputStream bIn;

		// Leading CRLF pairs are skipped, so the input \r\n\r\nABC gives the same MIC as ABC.
		bIn = trimCRLFPrefix(IBISUtilsHandler.readStream(is).toByteArray());

		DigestInputStream digIn = new DigestInputStream(bIn, md);
		byte[] buf = new byte[4096];
		// DigestInputStream updates the digest as bytes are read, so reading to the end of the
		// stream is all that is needed.
		while (digIn.read(buf) >= 0) {
			// read the whole stream to feed the digest
		}
		byte[] mic = digIn.getMessageDigest().digest();

		return new String(Encoder.encode(mic));
	}

	/**
	 * Stores the MIC and its algorithm name in the given handler. createASMime and unwrapBodyPart
	 * pass the workflow properties, so each call overwrites the previous ASMessageMIC and the last
	 * call wins.
	 */
	static void applyMIC(InputStream is, IBISPropertyHandler ph, MICAlg micAlg) throws Exception {
		String mic = getMIC(is, micAlg);
		ph.setProperty("ASMessageMIC", mic);
		ph.setProperty("ASMessageMICALG", micAlg.value);
		Tracer.debug("Calculated MIC " + mic);
	}

	/**
	 * Digests the part as written, headers included.
	 */
	static void applyMIC(BodyPart is, IBISPropertyHandler ph, MICAlg micAlg) throws Exception {
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
		is.writeTo(baos);
		applyMIC(baos.getInputStream(), ph, micAlg);
	}

	/**
	 * Returns a stream over data positioned after any run of CRLF pairs at the start. Bytes are
	 * checked two at a time from offset 0: for \r\n\r\nX the first two pairs match and four bytes
	 * are skipped. A lone trailing byte of odd-length data is never checked, and empty or one-byte
	 * input returns the stream at offset 0.
	 */
	private static InputStream trimCRLFPrefix(byte[] data) {
		ByteArrayInputStream bIn = new ByteArrayInputStream(data);
		int len = data.length;

		for (int scanPos = 0; scanPos < (len - 1); scanPos += 2) {
			if (!(new String(data, scanPos, 2).equals("\r\n"))) {
				return bIn;
			}
			bIn.read();
			bIn.read();
		}
		return bIn;
	}

	/**
	 * validates the given mdn-message
	 * 
	 * @param mdnMsg
	 * @return the header informations if the mdn was validated
	 * @throws Exception
	 */
	Document validateMDN(IBISMimeMessage mdnMsg,
			IBISPropertyHandler moduleProperties, IBISPropertyHandler wfsp)
					throws Exception {
		Tracer.debug("validateMDN");

		// create a XMLDocument for the outgoing header info
		Document doc = DocumentHelper.createDocument(DocumentHelper
				.createElement("MDNReport"));
		// Both flags start as false and are switched to true only after the checks below succeed.
		Element isSigned = doc.getRootElement().addElement("MDNIsSigned");
		isSigned.setText(FALSE_STRING_CONST);
		Element signature = doc.getRootElement().addElement("MDNSignature");
		signature.setText(FALSE_STRING_CONST);
		// Each header is copied only when present; getHeader returns null for a missing header,
		// and only the first value is used.
		if (mdnMsg.getHeader("AS2-From") != null) {
			doc.getRootElement().addElement("MDN-From").setText(
					mdnMsg.getHeader("AS2-From")[0].trim());
		}
		if (mdnMsg.getHeader(AS2_TO) != null) {
			doc.getRootElement().addElement("MDN-To").setText(
					mdnMsg.getHeader(AS2_TO)[0].trim());
		}
		if (mdnMsg.getHeader(MESSAGE_ID) != null) {
			doc.getRootElement().addElement("MDN-Message-ID").setText(
					mdnMsg.getHeader(MESSAGE_ID)[0].trim());
		}
		if (mdnMsg.getHeader("Date") != null) {
			String dateStr = mdnMsg.getHeader("Date")[0].trim();
			if (StringUtil.isSet(dateStr)) {
				doc.getRootElement().addElement("MDN-Message-Date").setText(
						dateStr);
			}
		}

		// check if this is a signed mdn
		if (MIMEUtils.isSigned(mdnMsg)) {
			Tracer.debug("MDN is signed.");
			isSigned.setText("true");

			// check signature
			if (moduleProperties.getBoolProperty("Mime.Verify")) {
				// Signature problems are not thrown: any exception while reading algorithms or
				// verifying leaves MDNSignature false, and processing continues.
				try {
					String mdnHashAlgoName=MIMEUtils.getDigestAlg(new SMIMESigned(
							(MimeMultipart) mdnMsg.getContent()), HASHING);

					String mdnSignatureAlgoName=MIMEUtils.getDigestAlg(new SMIMESigned(
							(MimeMultipart) mdnMsg.getContent()), SIGNATURE);

					// When RFC5751Format is explicitly false, a sha-1 digest is reported as sha1.
					if((moduleProperties.containsProperty("RFC5751Format") && moduleProperties.getProperty("RFC5751Format").equalsIgnoreCase(ASUtils.FALSE_STRING_CONST)) && (mdnHashAlgoName.equalsIgnoreCase(HASH_SHA_1))){
						mdnHashAlgoName=HASH_SHA1;					 
					}
					wfsp.setProperty("MDNHashingAlgorithm", mdnHashAlgoName.toLowerCase());
					if(mdnSignatureAlgoName!=null){
						wfsp.setProperty("MDNSignatureAlgorithm", mdnSignatureAlgoName.toLowerCase());
					}
					validateSignature(mdnMsg, moduleProperties);
					signature.setText("true");
				} catch (Exception ex) {
					Tracer.log(ex);
					signature.setText(FALSE_STRING_CONST);
				}
			}

			// The micalg parameter is read from the raw Content-Type by splitting on semicolons
			// and then on the equals sign. For multipart/signed;
			// protocol="application/pkcs7-signature"; micalg=sha-256 the result is sha-256, with
			// brackets and quotes removed.
			String msg= mdnMsg.getContentType();
			if(msg.contains("micalg")){
				String[] splitMsgs = msg.split(";");
				String mdnMICAlg=null;
				for (String splitMsg : splitMsgs) {
					splitMsg = splitMsg.trim();
					String algsToSplit = splitMsg;
					String[] algsArray = algsToSplit.split("=");
					if("micalg".equalsIgnoreCase(algsArray[0].replace("[", "").trim())){
						String alg = algsArray[1].trim();
						mdnMICAlg = alg.replace("]", "").replaceAll("\"", "").trim();
						break;
					}
				}
				// Without any RFC5751Format setting, sha1 is reported as sha-1.
				if(HASH_SHA1.equalsIgnoreCase(mdnMICAlg) && !moduleProperties.containsProperty("RFC5751Format")){
					mdnMICAlg=HASH_SHA_1;
				}
				wfsp.setProperty("MDNMICALG",mdnMICAlg);
			}

			// The signed content, the first body part, replaces mdnMsg, so the report checks below
			// apply to the MDN itself rather than to the signature wrapper.
			MimeMultipart mmp = (MimeMultipart) mdnMsg.getContent();
			BodyPart bp = mmp.getBodyPart(0);

			FastByteArrayOutputStream tmpos = new FastByteArrayOutputStream();
			bp.writeTo(tmpos);

			mdnMsg = new IBISMimeMessage(null, tmpos.getInputStream());

		} else {
			isSigned.setText(FALSE_STRING_CONST);
			signature.setText(FALSE_STRING_CONST);
		}
		wfsp.setProperty("MDNIsSigned", isSigned.getText());
		wfsp.setProperty("MDNSignature", signature.getText());

		// An MDN that is not multipart after unwrapping is logged in full and rejected.
		if (!(mdnMsg.getContent() instanceof MimeMultipart)) {
			FastByteArrayOutputStream tmpos = new FastByteArrayOutputStream();
			mdnMsg.writeTo(tmpos, false);
			Tracer.log(tmpos.toString("US-ASCII"));
			throw new VelnonexException("ASMDNValidatorErrorMDNInvalid");
		}

		MimeMultipart mmp = (MimeMultipart) mdnMsg.getContent();
		// The report must be multipart/report with at least two parts, the second of which is
		// message/disposition-notification.
		if ((!mdnMsg.isMimeType("multipart/report")) || (mmp.getCount() < 2)
				|| (!mmp.getBodyPart(1)
						.isMimeType("message/disposition-notification"))) {

			FastByteArrayOutputStream tmpos = new FastByteArrayOutputStream();
			mdnMsg.writeTo(tmpos, false);
			Tracer.log(tmpos.toString("US-ASCII"));
			throw new VelnonexException("ASMDNValidatorErrorMDNInvalid");
		}
		Tracer.debug("Disposition-Notification found.");

		BodyPart bp = mmp.getBodyPart(1);

		// Parsing the notification part as a message makes its fields readable as headers.
		MimeMessage headerMsg = new MimeMessage(null, bp.getInputStream());

		// MIC is false when the field is missing. Otherwise the text before the first comma, e.g.
		// abc= from received-content-mic: abc=, sha1, must equal the ASMessageMIC stored when the
		// message was sent.
		if ((headerMsg.getHeader(RECEIVED_CONTENT_MIC) == null)
				|| (headerMsg.getHeader(RECEIVED_CONTENT_MIC).length == 0)) {
			doc.getRootElement().addElement("MIC").setText("false");
		} else {
			String mdnMICHeader = headerMsg.getHeader(RECEIVED_CONTENT_MIC)[0];
			Tracer.debug("MIC Header: " + mdnMICHeader);
			String mdnMIC = mdnMICHeader.substring(0, mdnMICHeader
					.indexOf(","));
			Tracer.debug("MDN MIC:" + mdnMIC);

			if (!wfsp.getProperty("ASMessageMIC", "").equals(mdnMIC)) {
				doc.getRootElement().addElement("MIC").setText("false");
			}
		}

		// MIC is true only if neither check above added a false element.
		if (doc.getRootElement().element("MIC") == null) {
			doc.getRootElement().addElement("MIC").setText("true");
		}

		// Without a Disposition field the report holds only the copied headers, the flags and the
		// MIC result.
		if ((headerMsg.getHeader(DISPOSITION) == null)
				|| (headerMsg.getHeader(DISPOSITION).length == 0)) {
			return doc;
		}

		String disposition = headerMsg.getHeader(DISPOSITION)[0];
		// The text after the last colon is the detail: for
		// automatic-action/MDN-sent-automatically; processed/error: decryption-failed it is
		// decryption-failed. With no colon, or nothing after it, the detail is empty.
		int infoIndex = disposition.lastIndexOf(":");
		String errorInfo = "";
		if ((infoIndex != -1) && (disposition.length() > (infoIndex + 1))) {
			errorInfo = disposition.substring(infoIndex + 1).trim();
		}

		// Failure, warning and error are tested separately, so one disposition can add more than
		// one element. The matching extension fields, if any, are joined with CRLF into the
		// corresponding message element.
		if (disposition.toLowerCase().contains("failure:")) {
			doc.getRootElement().addElement("Failure").setText(errorInfo);

			String[] fails = headerMsg.getHeader("Failure");
			if ((fails != null) && (fails.length > 0)) {
				StringBuilder failMsg = new StringBuilder();
				for (String fail : fails) {
					failMsg.append(fail);
					failMsg.append(MIMEUtils.CRLF);
				}
				doc.getRootElement().addElement("FailureMessage").setText(
						failMsg.toString());
			}
		}

		if (disposition.toLowerCase().contains("warning:")) {
			doc.getRootElement().addElement("Warning").setText(errorInfo);

			String[] warns = headerMsg.getHeader("Warning");
			if ((warns != null) && (warns.length > 0)) {
				StringBuilder failMsg = new StringBuilder();
				for (String warn : warns) {
					failMsg.append(warn);
					failMsg.append(MIMEUtils.CRLF);
				}
				doc.getRootElement().addElement("WarningMessage").setText(
						failMsg.toString());
			}
		}

		if (disposition.toLowerCase().contains("error:")) {
			doc.getRootElement().addElement("Error").setText(errorInfo);

			String[] errors = headerMsg.getHeader("Error");
			if ((errors != null) && (errors.length > 0)) {
				StringBuilder failMsg = new StringBuilder();
				for (String error : errors) {
					failMsg.append(error);
					failMsg.append(MIMEUtils.CRLF);
				}
				doc.getRootElement().addElement("ErrorMessage").setText(
						failMsg.toString());
			}
		}

		return doc;
	}

	IBISMimeMessage signMessage(IBISMimeMessage msg, IBISPropertyHandler ph)
			throws Exception {
		// Signs msg in place: the private key and its first certificate come from a JKS keystore,
		// the multipart built by IBISSMIME replaces the message content, and the same object is
		// returned.
		Tracer.debug("signMessage");
		KeyStore ks = KeyStore.getInstance("JKS");
		boolean isAliasSelected = ph.getBoolProperty("IsSignAliasSelected", false);
		String alias = ph.getProperty("SignAlias");
		// With IsSignAliasSelected the keystore comes from the password manager entry for
		// SignAlias, otherwise from Mime.Sign.Keystore; an empty result means nothing is
		// configured.
		byte[] decodedKeystoreData = getDecodedKeystoreBytes(isAliasSelected, ph.getProperty("Mime.Sign.Keystore"), alias);

		if (null == decodedKeystoreData || decodedKeystoreData.length == 0) {
			throw new VelnonexException(KEYSTORE_IS_NULL_ERROR);
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(decodedKeystoreData);
		ks.load(bais, null);
		// Password and alias come from the same source as the keystore, and each getPasswordData
		// call queries the password manager again.
		String keyAliasPassword = isAliasSelected ? getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairAliasPassword()
				: Objects.toString(ph.getProperty("Mime.Sign.Password"), "");
		String keyAliasName = isAliasSelected ? getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairAliasName()
				: ph.getProperty("Mime.Sign.Alias", "");
		PrivateKey pk = (PrivateKey) ks.getKey(keyAliasName, keyAliasPassword.toCharArray());
		if (pk == null) {
			throw new VelnonexException(SMIME_ERROR_PK_NOT_FOUND);
		}

		Certificate[] certChain = ks.getCertificateChain(keyAliasName);
		if (certChain == null || certChain.length == 0) {
			throw new VelnonexException("Certificate chain is null or empty for alias: " + keyAliasName);
		}

		Certificate c = certChain[0];
		if (!(c instanceof X509Certificate)) {
			throw new VelnonexException("SMIMECertificateMissing");
		}
		X509Certificate cert = (X509Certificate) c;
		// RFC3851_MICALGS is the default table. A dashed hashing name, or RFC5751MicAlgFormat
		// already set on ph (for example by createASMime), selects RFC5751_MICALGS.
		Map micalgs = SMIMESignedGenerator.RFC3851_MICALGS;

		String hashingAlgo = ph.getProperty("Mime.Hashing.Algorithm",
				IBISSMIME.Digest.SHA1.name());

		if (hashingAlgo.equalsIgnoreCase(HASH_SHA_1)
				|| hashingAlgo.equalsIgnoreCase(HASH_SHA_256)
				|| hashingAlgo.equalsIgnoreCase(HASH_SHA_512)) {
			// This writes the flag into the caller's module properties, so later calls that use
			// the same handler also see it.
			ph.setProperty("RFC5751MicAlgFormat", true);
		}

		if (StringUtil.isSet(ph.getProperty("RFC5751MicAlgFormat"))) {
			micalgs = SMIMESignedGenerator.RFC5751_MICALGS;
		}

		Tracer.debug("Used Hash Algorithm:" + hashingAlgo);

		String signatureAlg = getSignatureAlg(ph);

		// Mime.Sign.Digest overrides the hashing algorithm for the signature digest and is
		// converted to a Digest constant name: sha-256 becomes SHA_256, and sha256 becomes SHA256.
		String mimeSignDigest = ph.getProperty("Mime.Sign.Digest",
				hashingAlgo);
		if (mimeSignDigest.equalsIgnoreCase(HASH_SHA_1)
				|| mimeSignDigest.equalsIgnoreCase(HASH_SHA_256)
				|| mimeSignDigest.equalsIgnoreCase(HASH_SHA_512)) {
			mimeSignDigest = mimeSignDigest.replace("-", "_").toUpperCase();
		} else {
			mimeSignDigest = mimeSignDigest.toUpperCase();
		}

		// For ED25519 a null digest is passed to the signer. For every other choice the converted
		// name must match a Digest constant, or valueOf throws.
		IBISSMIME.Digest digestAlgorithm = SIGNATURE_ALGO_ED25519.equals(signatureAlg) ? null : IBISSMIME.Digest.valueOf(mimeSignDigest);
		MimeMultipart mmp;
		// CMS.Algorithm.Identifier.Enabled chooses between the two IBISSMIME signing calls, which
		// take the same arguments.
		boolean cmsAlgorithmRequired = ph.getBoolProperty("CMS.Algorithm.Identifier.Enabled");
		if (cmsAlgorithmRequired) {
			mmp = IBISSMIME.signPartWithOutCMSAlogorithmIdentifier(msg, pk,
					cert, digestAlgorithm, micalgs, signatureAlg);
		} else {
			mmp = IBISSMIME.signPart(msg, pk, cert, digestAlgorithm, micalgs,
					signatureAlg);
		}
		msg.setContent(mmp);
		msg.saveChanges();

		return msg;
	}

	MimeBodyPart signBodyPart(MimeBodyPart msg, IBISPropertyHandler ph)
			throws Exception {
		// Performs the same key lookup and digest resolution as signMessage, but for a body part.
		// The signed multipart is wrapped in a new MimeBodyPart, and the micalg in its
		// Content-Type is rewritten to the value createASMime stored in ASMessageMICALG.
		Tracer.debug("signMessage");
		boolean isAliasSelected = ph.getBoolProperty("IsSignAliasSelected", false);
		String alias = ph.getProperty("SignAlias");
		byte[] decodedKeystoreData = getDecodedKeystoreBytes(isAliasSelected, ph.getProperty("Mime.Sign.Keystore"), alias);

		if (null == decodedKeystoreData || decodedKeystoreData.length == 0) {
			throw new VelnonexException(KEYSTORE_IS_NULL_ERROR);
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(decodedKeystoreData);

		KeyStore ks = KeyStore.getInstance("JKS");

		ks.load(bais, null);

		// Unlike in signMessage, the password here comes from getKeypairPassword when an alias is
		// selected.
		String keyPairPassword = isAliasSelected ? getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairPassword()
				: Objects.toString(ph.getProperty("Mime.Sign.Password", ""));
		String keyPairAlias = isAliasSelected ? getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairAliasName()
				: ph.getProperty("Mime.Sign.Alias", "");
		PrivateKey pk = (PrivateKey) ks.getKey(keyPairAlias, keyPairPassword.toCharArray());
		if (pk == null) {
			throw new VelnonexException(SMIME_ERROR_PK_NOT_FOUND);
		}

		// Only the first certificate of the chain is used.
		X509Certificate cert = (X509Certificate) ks.getCertificateChain(keyPairAlias)[0];
		if (cert == null) {
			throw new VelnonexException("SMIMECertificateMissing");
		}

		Map micalgs = SMIMESignedGenerator.RFC3851_MICALGS;

		String hashingAlgo = ph.getProperty("Mime.Hashing.Algorithm",
				IBISSMIME.Digest.SHA1.name());

		if (hashingAlgo.equalsIgnoreCase(HASH_SHA_1)
				|| hashingAlgo.equalsIgnoreCase(HASH_SHA_256)
				|| hashingAlgo.equalsIgnoreCase(HASH_SHA_512)) {
			ph.setProperty("RFC5751MicAlgFormat", true);
		}

		if (StringUtil.isSet(ph.getProperty("RFC5751MicAlgFormat"))) {
			micalgs = SMIMESignedGenerator.RFC5751_MICALGS;
		}

		String signatureAlg = getSignatureAlg(ph);

		Tracer.debug("Used Algorithm:" + hashingAlgo);

		String mimeSignDigestAlgo = ph.getProperty("Mime.Sign.Digest",
				hashingAlgo);
		if (mimeSignDigestAlgo.equalsIgnoreCase(HASH_SHA_1)
				|| mimeSignDigestAlgo.equalsIgnoreCase(HASH_SHA_256)
				|| mimeSignDigestAlgo.equalsIgnoreCase(HASH_SHA_512)) {
			mimeSignDigestAlgo = mimeSignDigestAlgo.replace("-", "_")
					.toUpperCase();
		} else {
			mimeSignDigestAlgo = mimeSignDigestAlgo.toUpperCase();
		}

		// There is no ED25519 case here, so the digest name must always map to a Digest constant.
		MimeMultipart mmp = IBISSMIME.signPart(msg, pk, cert, IBISSMIME.Digest
				.valueOf(mimeSignDigestAlgo), micalgs, signatureAlg);

		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setContent(mmp);
		mbp.setHeader(CONTENT_TYPE, mmp.getContentType());

		// Both names are lowercased before the comparison below.
		if(!hashingAlgo.isEmpty()){
			hashingAlgo = hashingAlgo.toLowerCase();
		}
		String micAlg = ph.getProperty("ASMessageMICALG");
		if(micAlg!=null){
			micAlg = micAlg.toLowerCase();
		}
		// If ASMessageMICALG names a different algorithm than the hashing name found in the
		// Content-Type, every occurrence of that name is replaced. With Mime.Hashing.Algorithm
		// sha256 and ASMessageMICALG sha-256, sha256 in the header becomes sha-256.
		if(null != micAlg && mbp.getContentType().contains(hashingAlgo) && !micAlg.equals(hashingAlgo)){
			String content = mbp.getContentType();
			content = content.replace(hashingAlgo, micAlg);
			mbp.setHeader("Content-Type", content);
		}
		return mbp;
	}

	/**
	 * Decodes keystore bytes with Encoder, taken from the password manager keypair when
	 * isAliasSelected is set and from propertyCheck otherwise. Returns an empty array when neither
	 * applies, which every caller here treats as a missing keystore.
	 */
	protected byte[] getDecodedKeystoreBytes(boolean isAliasSelected, String propertyCheck, String alias)
			throws VelnonexException {
		byte[] decodedKeystoreData;

		if (isAliasSelected) {
			PasswordManagerData keyPairData = getPasswordData(alias, CredentialType.KEYPAIR_CARD);
			decodedKeystoreData = Encoder.decode(keyPairData.getKeypair().getBytes(StandardCharsets.US_ASCII));
		} else if (propertyCheck != null){
			decodedKeystoreData = Encoder.decode(propertyCheck.getBytes(StandardCharsets.US_ASCII));
		} else {
			decodedKeystoreData = new byte[0];
		}
		return decodedKeystoreData;
	}

	/**
	 * The property is used only when it is set and the alias flag is off; with the flag on, the
	 * alias's certificate is read from the password manager; otherwise an empty array is returned.
	 * The three string arguments are property names, so encryption and verification share this
	 * logic.
	 */
	protected byte[] getDecodedCertificateBytes(IBISPropertyHandler ph, String isPublicKeyAlias, String mimeEncryptCertificate,
			String publicKeyAlias) throws VelnonexException {
		byte[] decodedData;

		boolean isAliasSelected = ph.getBoolProperty(isPublicKeyAlias, false);

		if (ph.getProperty(mimeEncryptCertificate) != null && !isAliasSelected) {
			decodedData = Encoder.decode(ph.getProperty(mimeEncryptCertificate)
					.getBytes());
		} else if (isAliasSelected) {
			String alias = ph.getProperty(publicKeyAlias);

			PasswordManagerData certificateData = getPasswordData(alias, CredentialType.CERTIFICATE_CARD);
			decodedData = Encoder.decode(certificateData.getCertificate().getBytes());
		} else {
			decodedData = new byte[0];
		}

		return decodedData;
	}

	/**
	 * Uses java.util.Base64 rather than Encoder. With isAliasSelected false, Mime.Encrypt.Keystore
	 * must be set, which getSenderKeyPair checks before calling. Input that is not valid Base64
	 * makes the decoder throw IllegalArgumentException.
	 */
	protected byte[] getBase64DecodedData(IBISPropertyHandler ph, boolean isAliasSelected, String alias)
			throws VelnonexException {
		byte[] decodedKeystoreData;
		if (!isAliasSelected) {
			decodedKeystoreData = Base64.getDecoder().decode(ph.getProperty("Mime.Encrypt.Keystore").getBytes(
					StandardCharsets.US_ASCII));
		} else {
			PasswordManagerData keyPairData = getPasswordData(alias, CredentialType.KEYPAIR_CARD);
			decodedKeystoreData = Base64.getDecoder().decode(keyPairData.getKeypair().getBytes(
					StandardCharsets.US_ASCII));
		}
		return decodedKeystoreData;
	}

	/**
	 * Maps the configured Mime.Signature.Algorithm to the name handed to IBISSMIME: RSASSA-PSS to
	 * RSAandMGF1, RSASSA-PKCS1-v1_5 to RSA, and ECDSA and ED25519 as they are. Any other or
	 * missing value returns null.
	 */
	private static String getSignatureAlg(IBISPropertyHandler ph) {
		String signatureAlg = null;
		if (ph.isProperty("Mime.Signature.Algorithm", "RSASSA-PSS")) {
			signatureAlg = "RSAandMGF1";
		} else if (ph.isProperty("Mime.Signature.Algorithm", "RSASSA-PKCS1-v1_5")) {
			signatureAlg = "RSA";
		} else if (ph.isProperty("Mime.Signature.Algorithm", "ECDSA")) {
			signatureAlg = "ECDSA";
		} else if (ph.isProperty("Mime.Signature.Algorithm", "ED25519")) {
			signatureAlg = SIGNATURE_ALGO_ED25519;
		}
		return signatureAlg;
	}

	/**
	 * Envelops the part for the recipient certificate, taken from Mime.Encrypt.X509 or a password
	 * manager alias, with algorithms read from properties and an optional sender key pair.
	 */
	private MimeBodyPart encryptBodyPart(MimeBodyPart msg,	IBISPropertyHandler ph) throws Exception {

		Tracer.debug("encryptMessage");
		byte[] decodedCertificateData = getDecodedCertificateBytes(ph,
				"IsPublicKeyAlias",
				"Mime.Encrypt.X509",
				"PublicKeyAlias");

		if (null == decodedCertificateData || decodedCertificateData.length == 0) {
			throw new VelnonexException("Certificate data is null");
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(decodedCertificateData);

		CertificateFactory cf = CertificateFactory.getInstance(X509_INSTANCE_TYPE);
		X509Certificate myCert = (X509Certificate)cf.generateCertificate(bais);
		
		// ENCRYPTION_ALGORITHMS and ENCRYPTION_ALGORITHMS_BC_MAP are indexed together, so the
		// position of the configured name selects the entry passed to SMIMEKeyHandler. A name not
		// in the list keeps index 0, the same entry as the default, while the trace still shows
		// the configured name.
		String algo=ph.getProperty("Mime.Encrypt.Algorithm", MIMEUtils.ENCRYPTION_ALGORITHMS[0]);
		int index=0;
		List<String> list=Arrays.asList(MIMEUtils.ENCRYPTION_ALGORITHMS);
		if(list.contains(algo)){
			index=list.indexOf(algo);
		}

		Tracer.debug("Used Encryption Algorithm:" + algo);

		
		String keyEncryptionAlg=null;

		// Only RSAES-OAEP, RSAES-PKCS1-v1_5 and ECDH are passed on; any other value, or an unset
		// property, leaves the key encryption algorithm null.
		if(ph.isProperty("Mime.Key.Algorithm", "RSAES-OAEP") || ph.isProperty("Mime.Key.Algorithm", "RSAES-PKCS1-v1_5") || ph.isProperty("Mime.Key.Algorithm", "ECDH")){
			keyEncryptionAlg = ph.getProperty("Mime.Key.Algorithm");
		}

		String hashAlgo=null;

		// The OAEP hash setting is read only for RSAES-OAEP.
		if(ph.isProperty("Mime.Key.Algorithm", "RSAES-OAEP")){
			 hashAlgo=ph.getProperty("Mime.Rsaoaep.Hashing.Algorithm");
		}

		// Without Mime.Encrypt.Keystore, a key pair with both keys null is passed.
		KeyPair senderKeyPair = getSenderKeyPair(ph).orElse(new KeyPair(null,null));

		// The defaults are the third key derivation function and the first key wrapping algorithm
		// of the MIMEUtils lists.
		String keyDerivationFuction=ph.getProperty("Mime.Key.Derivation.Function",MIMEUtils.KEY_DERIVATION_FUNCTION[2]);

		String keyWrappingAlg = ph.getProperty("Mime.Key.Wrapping.Algorithm",MIMEUtils.KEY_WRAPPING_ALGORITHMS[0]);

		SMIMEKeyHandler smimeKeyHandler = new SMIMEKeyHandler(senderKeyPair, myCert, MIMEUtils.ENCRYPTION_ALGORITHMS_BC_MAP[index], keyEncryptionAlg, hashAlgo, keyDerivationFuction, keyWrappingAlg);

		return IBISSMIME.envelopPart(msg, smimeKeyHandler);
	}

	void validateSignature(MimePart msg, IBISPropertyHandler ph)
			throws Exception {
		// Verifies a signed multipart against the configured certificate, taken from
		// Mime.Verify.X509 or VerifyAlias. Returns normally only when verification succeeds, and
		// throws when the certificate is missing, the check fails or the part is not signed.
		Tracer.debug("validateSignature");

		byte[] decodedCertificateData = getDecodedCertificateBytes(ph, "IsVerifyAliasSelected", "Mime.Verify.X509", "VerifyAlias");

		if (decodedCertificateData == null || decodedCertificateData.length == 0) {
			throw new VelnonexException("Certificate data is null");
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(decodedCertificateData);

		CertificateFactory cf = CertificateFactory.getInstance(X509_INSTANCE_TYPE);
		X509Certificate myCert = (X509Certificate) cf.generateCertificate(bais);

		if (MIMEUtils.isSigned(msg)) {
			boolean res = IBISSMIME.verifySignature((MimeMultipart) msg.getContent(), myCert,
					"binary");

			if (!res) {
				throw new VelnonexException("SMIMEErrorSignedVerificationFailed");
			}

			Tracer.debug("Signature validated.");
			return;

		}

		throw new VelnonexException("SMIMEErrorSigned");
	}

	public static X509Certificate importCertificate(Component parent, boolean rsa) {
		// Lets the user pick a file and first reads it as an X.509 certificate. If that fails, it
		// reads the file as a JKS keystore and asks for an alias. Returns null on cancel, or after
		// showing an error when the keystore path fails.
		IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("SMIMEDialogUploadCertificate"));
		// 1: the dialog was canceled
		if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
			return null;
		}
		File f = fileChooser.getSelectedFile();
		X509Certificate cert = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(new FileInputStream(f));
		} catch (Exception ex) {
			Tracer.debug("Exception importCertificate : " + ex.getMessage());
			try {
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(new FileInputStream(f), null);

				SMIMEAskForAliasDialog dialog = new SMIMEAskForAliasDialog(ComponentUtils.getTopParentFrame(parent));
				dialog.pack();
				dialog.pack();
				dialog.setLocationRelativeTo(ComponentUtils.getTopParentFrame(parent));
				dialog.setVisible(true);

				if (dialog.isCanceled()) {
					return null;
				} else {
					String alias = dialog.getAlias();
					// A blank alias selects the first trusted certificate entry in enumeration
					// order; if there is none, the blank alias is kept.
					if (alias.trim().length() == 0 && ks.size() > 0) {
						Enumeration<String> e = ks.aliases();
						boolean founded = false;
						while (e.hasMoreElements() && !founded) {
							String ksAlias = e.nextElement();
							if (ks.isCertificateEntry(ksAlias)) {
								alias = ksAlias;
								founded = true;
							}
						}
					}
					cert = (X509Certificate) ks.getCertificate(alias);
					PublicKey pk = cert.getPublicKey();
					// With rsa true, a key algorithm whose name contains dsa shows an error
					// message; the certificate is still assigned and returned.
					if (rsa && pk.getAlgorithm().toLowerCase().contains("dsa")) {
						IBISMessage.getInstance().showErrorByKey("SMIMECertificateNoDSAAllowed");
					}
				}
			} catch (Exception ex1) {
				IBISMessage.getInstance().showErrorByKey("SMIMECertificateImportFailed", ex1);
				cert = null;
			}
		}
		return cert;
	}

	public static KeyStore importPrivateKey(Component parent) {
		// Loads a user-chosen JKS file, asks for an alias and password, and copies that key and
		// its chain into a new in-memory JKS under DEFAULT_ALIAS_PW_VALUE as both alias and
		// password. Returns null on cancel, or after showing an error on any failure.
		IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("SMIMESignDialogEncryptPrivateKey"));
		// 1: the dialog was canceled
		if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
			return null;
		}
		File f = fileChooser.getSelectedFile();
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new FileInputStream(f), null);

			SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(
					ComponentUtils.getTopParentFrame(parent));
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeTo(ComponentUtils.getTopParentFrame(parent));
			dialog.setVisible(true);

			if (dialog.isCanceled()) {
				return null;
			} else {
				KeyStore keystore = KeyStore.getInstance("JKS");
				// load(null, null) initialises an empty keystore, which is required before
				// setKeyEntry can be called.
				keystore.load(null, null);
				keystore.setKeyEntry(DEFAULT_ALIAS_PW_VALUE, ks.getKey(dialog
						.getAlias(), dialog.getPassword()),
						DEFAULT_ALIAS_PW_VALUE.toCharArray(), ks.getCertificateChain(dialog.getAlias()));
				return keystore;
			}
		} catch (Exception ex) {
			IBISMessage.getInstance().showErrorByKey("SMIMEPrivateKeyImportFailed", ex);
			return null;
		}
	}

	/**
	 * gets the plugin-specific data of the given mime-messaage
	 * 
	 * @param msg
	 * @param wfvars receives the message data
	 */
	public static void getASMessageData(MimePart msg, IBISPropertyHandler wfvars)
			throws VelnonexException {
		// Values are collected in a private handler and merged into wfvars only at the end, so an
		// unknown message type leaves wfvars untouched.
		IBISPropertyHandler ph = new IBISPropertyHandler();

		String type = null;
		String prefix = null;
		try {
			Tracer.debug("determine AS type");
			// AS1-To is checked before AS3-To and AS2-To, so the first non-empty one decides the
			// type and header prefix. Exceptions while reading headers are only logged and end up
			// as an unknown type.
			if ((msg.getHeader("AS1-To") != null)
					&& (msg.getHeader("AS1-To").length > 0)) {
				type = "1";
				prefix = "AS1";
			} else if ((msg.getHeader("AS3-To") != null)
					&& (msg.getHeader("AS3-To").length > 0)) {
				type = "3";
				prefix = "AS3";
			} else if ((msg.getHeader(AS2_TO) != null)
					&& (msg.getHeader(AS2_TO).length > 0)) {
				type = "2";
				prefix = "AS2";
			}
		} catch (Exception ex) {
			Tracer.log(ex);
		}

		if (type == null) {
			throw new VelnonexException("ASConnectorUnknownMessageType");
		}

		Tracer.debug("AS type:" + type);

		// Sender and receiver ids are unquoted; the message id and subject are stored as received.
		updatePropertyFromMimeMessagesHeader(msg, ph, MESSAGE_ID,
				"ASMessageID", false);
		updatePropertyFromMimeMessagesHeader(msg, ph, prefix + "-To",
				"ASMessageTo", true);

		updatePropertyFromMimeMessagesHeader(msg, ph, prefix + PREFIX_FROM,
				"ASMessageFrom", true);

		updatePropertyFromMimeMessagesHeader(msg, ph, "Subject",
				"ASMessageSubject", false);

		// Missing headers count as empty, so a message with neither sender nor receiver header
		// also gets the sender-equals-receiver failure.
		if (ph.getProperty("ASMessageFrom", "").equals(
				ph.getProperty("ASMessageTo", ""))) {
			Tracer.debug("Error: Incoming message AS-To equals AS-From");
			ph.setProperty("ASMessageFailure", "sender-equals-receiver");
			ph.setProperty("ASMessageFailureMessage",
			"The AS-To name is identical to the AS-From name.");
		}

		// ASMessageDate is the time of processing, formatted with US day and month names and a
		// numeric zone offset, not taken from the message's Date header.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
		"EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		ph.setProperty("ASMessageDate", dateFormatter
				.format(Calendar.getInstance().getTime()));

		updateAlgPropertyFromMessageHeader(msg, ph);

		// The MDN return address comes from Receipt-Delivery-Option for AS2 and from
		// Disposition-Notification-To for AS1, where it gets a mailto: prefix; AS3 sets none.
		if ("2".equals(type)) {
			updatePropertyFromMimeMessagesHeader(msg, ph,
					"Receipt-Delivery-Option", "ASMessageMDNTo", false);
		} else if ("1".equals(type)) {
			updatePropertyFromMimeMessagesHeader(msg, ph,
					DISPOSITION_NOTIFICATION_TO, "ASMessageMDNTo", false);
		}

		Tracer.debug("Message data: " + ph.saveToString());
			// Merging last means wfvars receives all of the message data at once.
			wfvars.setProperties(ph);
	}

	/**
	 * Copies the first Disposition-Notification-Options value and derives ASMessageMICALG by
	 * substring search in a fixed order: sha1, sha256, sha512, then the dashed forms, falling back
	 * to md5. For optional,sha-256 only sha-256 matches; for optional,sha256,sha1 the earlier test
	 * for sha1 wins. A missing header gives a null array, whose exception is caught, so neither
	 * property is set.
	 */
	private static void updateAlgPropertyFromMessageHeader(MimePart msg, IBISPropertyHandler ph) {
		try {
			String[] values = msg.getHeader(DISPOSITION_NOTIFICATION_OPTIONS);
			if (values.length != 0) {
				ph.setProperty("ASMessageMDNOptions", values[0]);
				if (values[0].toLowerCase().contains(MICAlg.SHA1.value)) {
					ph.setProperty("ASMessageMICALG", MICAlg.SHA1.value);
				} else if (values[0].toLowerCase().contains(MICAlg.SHA256.value)) {
					ph.setProperty("ASMessageMICALG", MICAlg.SHA256.value);
				} else if (values[0].toLowerCase().contains(MICAlg.SHA512.value)) {
					ph.setProperty("ASMessageMICALG", MICAlg.SHA512.value);
				} else if (values[0].toLowerCase().contains(MICAlg.SHA_1.value)) {
					ph.setProperty("ASMessageMICALG", MICAlg.SHA_1.value);
				} else if (values[0].toLowerCase().contains(MICAlg.SHA_256.value)) {
					ph.setProperty("ASMessageMICALG", MICAlg.SHA_256.value);
				} else if (values[0].toLowerCase().contains(MICAlg.SHA_512.value)) {
					ph.setProperty("ASMessageMICALG", MICAlg.SHA_512.value);
				} else {
					ph.setProperty("ASMessageMICALG", MICAlg.MD5.value);
				}
			}
		} catch (Exception ex) {
			Tracer.debug(DISPOSITION_NOTIFICATION_OPTIONS);
		}
	}

	/**
	 * Copies the first value of one header into propName, unquoting it if asked;
	 * Disposition-Notification-To values get a mailto: prefix. A missing header makes getHeader
	 * return null, and the resulting exception is caught, leaving the property unset.
	 */
	private static void updatePropertyFromMimeMessagesHeader(MimePart msg, IBISPropertyHandler ph,
			String propHeaderName, String propName, boolean isUnquote) {
		try {
			String[] values = msg.getHeader(propHeaderName);

			if (values.length != 0) {
				if (propHeaderName.equalsIgnoreCase(DISPOSITION_NOTIFICATION_TO)) {
					ph.setProperty(propName, isUnquote ? ASUtils.unquoteASID("mailto:"
							+ values[0]) : "mailto:" + values[0]);
				} else {
					ph.setProperty(propName, isUnquote ? ASUtils.unquoteASID(values[0])
							: values[0]);
				}
			}
		} catch (Exception ex) {
			Tracer.debug("getHeader: " + propHeaderName);
		}
	}

	protected MimeBodyPart decryptBodyPart(MimeBodyPart msg,
			IBISPropertyHandler ph) throws Exception {
		// Finds the private key in the decryption keystore, taken from Mime.Decrypt.* or from the
		// DecryptAlias password manager entry when IsAliasSelectedDecrypt is set, and lets
		// IBISSMIME.exposePart open the envelope with it.
		Tracer.debug("decryptMessage");

		boolean isAliasSelected = ph.getBoolProperty(
				"IsAliasSelectedDecrypt", false);
		String alias = ph.getProperty("DecryptAlias");
		byte[] decodedData = getDecodedKeystoreBytes(isAliasSelected, ph.getProperty("Mime.Decrypt.Keystore"), alias);

		if (null == decodedData || decodedData.length == 0) {
			throw new VelnonexException(KEYSTORE_IS_NULL_ERROR);
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(
				decodedData);
		KeyStore myKeyStore = KeyStore.getInstance("JKS");
		myKeyStore.load(bais, null);
		String keyPairPassword = isAliasSelected ? getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairPassword()
				: Objects.toString(ph.getProperty("Mime.Decrypt.Password", ""));

		String keyStoreAlias = isAliasSelected ? getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairAliasName()
				: ph.getProperty("Mime.Decrypt.Alias", "");

		PrivateKey myPK = (PrivateKey) myKeyStore.getKey(keyStoreAlias, keyPairPassword.toCharArray());

		if (myPK == null) {
			throw new VelnonexException(SMIME_ERROR_PK_NOT_FOUND);
		}

		return IBISSMIME.exposePart(msg, myPK);
	}

	protected PasswordManagerData getPasswordData(String alias, CredentialType type) throws VelnonexException {
		// Looks up the password manager entry for the alias and credential type through the server
		// registry; an absent entry throws, with the type name appended to PASSWORD_DATA_ERROR.
		return ServerComponentRegistry.getInstance().getDataFacade()
				.getConfigurationDataFacade()
				.getPasswordDataFromAlias(alias, type)
				.orElseThrow(() -> new VelnonexException(PASSWORD_DATA_ERROR + type.getName()));
	}

	public MimeBodyPart unwrapBodyPart(MimeBodyPart mbp, IBISPropertyHandler ph,
			IBISPropertyHandler wfsp) throws Exception {
		// Peels the received part's layers in whatever nesting order they were applied,
		// decompressing, verifying and decrypting along the way. Decompression, verification and
		// decryption failures are not thrown; they are recorded as an AS error code in
		// ASMessageError, and processing continues with the part reached so far. ASMessageMIC ends
		// up holding the MIC from the last applyMIC call on the path taken.
		Tracer.debug("Unwrap message");

		Tracer.debug("Signature verification: "
				+ ph.getBoolProperty("Mime.Verify"));
		Tracer.debug("Signed message required: "
				+ ph.getBoolProperty("Mime.Verify.Signature.Required"));
		Tracer.debug("Enveloped message required: "
				+ ph.getBoolProperty("Mime.Decrypt.Encryption.Required"));

		String error = null;
		String errorMsg = null;
		MICAlg micAlg;

		// The module's ASMessageMICALG wins, and its constant name, e.g. SHA_256, is stored in
		// wfsp; otherwise the workflow value is used, defaulting to sha1. Dashed names map to
		// SHA_1, SHA_256 and SHA_512, and others go through valueOf after uppercasing, so sha256
		// gives SHA256.
		if (ph.containsProperty("ASMessageMICALG") && !ph.getProperty("ASMessageMICALG").isEmpty()) {
			if (ph.getProperty("ASMessageMICALG", MICAlg.SHA1.value).equalsIgnoreCase(HASH_SHA_1)) {
				micAlg = MICAlg.valueOf(ALG_SHA_1);
			} else if (ph.getProperty("ASMessageMICALG", MICAlg.SHA1.value).equalsIgnoreCase(HASH_SHA_256)) {
				micAlg = MICAlg.valueOf(ALG_SHA_256);
			} else if (ph.getProperty("ASMessageMICALG", MICAlg.SHA1.value).equalsIgnoreCase(HASH_SHA_512)) {
				micAlg = MICAlg.valueOf(ALG_SHA_512);
			} else {
				micAlg = MICAlg.valueOf(ph.getProperty("ASMessageMICALG", MICAlg.SHA1.name()).toUpperCase());
			}
			wfsp.setProperty("ASMessageMICALG", micAlg.name());
		} else if (wfsp.getProperty("ASMessageMICALG", MICAlg.SHA1.value).equalsIgnoreCase(HASH_SHA_1)) {
			micAlg = MICAlg.SHA_1;
		} else if (wfsp.getProperty("ASMessageMICALG", MICAlg.SHA1.value).equalsIgnoreCase(HASH_SHA_256)) {
			micAlg = MICAlg.SHA_256;
		} else if (wfsp.getProperty("ASMessageMICALG", MICAlg.SHA1.value).equalsIgnoreCase(HASH_SHA_512)) {
			micAlg = MICAlg.SHA_512;
		} else {
			micAlg = MICAlg.valueOf(wfsp.getProperty("ASMessageMICALG", MICAlg.SHA1.name()).toUpperCase());
		}

		boolean isSigned = false;
		boolean isCrypted = false;

		String oldRFCHashAlgo = "";

		// When RFC5751Format is explicitly false, a sha-1 digest found in a signature is reported
		// as sha1 in HashingAlgorithm.
		if (ph.containsProperty("RFC5751Format") && ph.getProperty("RFC5751Format").equalsIgnoreCase(ASUtils.FALSE_STRING_CONST)) {
			oldRFCHashAlgo = HASH_SHA1;
		}		
		// Check if compressed
		if (MIMEUtils.isCompressed(mbp)) {
			// Compressed outside: decompress, and if the content is signed, verify it and continue
			// with the signed content.
			Tracer.debug("Message is compressed....");

			try {
				Tracer.debug("Decompress message....");
				// On failure mbp remains the compressed part, and the checks below run on it.
				mbp = IBISSMIME.decompress(mbp);
			} catch (Exception ex) {
				Tracer.log(ex);
				error = "decompression-failed";
			}

			// Check is signed
			if (MIMEUtils.isSigned(mbp)) {
				Tracer.debug("Message is signed.");
				isSigned = true;

				// HashingAlgorithm and SignatureAlgorithm are written before getMICAlgorithm runs,
				// because it reads HashingAlgorithm to pick the MIC algorithm.
				String hashAlgoName = MIMEUtils.getDigestAlg(new SMIMESigned(
						(MimeMultipart) mbp.getContent()), HASHING);
				if (hashAlgoName != null) {
					hashAlgoName = hashAlgoName.toLowerCase();
				}
				String signatureAlgoName = MIMEUtils.getDigestAlg(new SMIMESigned(
						(MimeMultipart) mbp.getContent()), SIGNATURE);
				if (signatureAlgoName != null) {
					signatureAlgoName = signatureAlgoName.toLowerCase();
				}

				if((null != hashAlgoName && (!oldRFCHashAlgo.isEmpty() && HASH_SHA1.equalsIgnoreCase(oldRFCHashAlgo))) && hashAlgoName.equalsIgnoreCase(HASH_SHA_1)){
					wfsp.setProperty(PROP_HASHING_ALGORITHM, HASH_SHA1);
				}
				else{
					wfsp.setProperty(PROP_HASHING_ALGORITHM, hashAlgoName);
				}
				wfsp.setProperty(PROP_SIGNATURE_ALGORITHM, signatureAlgoName);
				micAlg = getMICAlgorithm(ph, wfsp, micAlg);
				wfsp.setProperty("ASMessageMICALG", micAlg.value);

				if (ph.getBoolProperty("Mime.Verify"))
					try {
						validateSignature(mbp, ph);
					} catch (Exception ex) {
						Tracer.warn("isCompressed_isSigned: Signature validation failed.");
						Tracer.log(ex);
						error = "authentication-failed";
					}

				// The first body part of the signed multipart is the signed content; the MIC is
				// taken over it as written, headers included.
				MimeMultipart mmp = (MimeMultipart) mbp.getContent();
				mbp = (MimeBodyPart) mmp.getBodyPart(0);

				applyMIC(mbp, wfsp, micAlg);
			}

			// Runs on every compressed path and overwrites the MIC, so for compressed and signed
			// content the same part is digested twice with the same algorithm.
			applyMIC(mbp, wfsp, micAlg);
			// Check is signed
		} else if (MIMEUtils.isSigned(mbp)) {
			// Signed outside: verify, take the signed content, digest it, then decompress it if it
			// is compressed; the MIC stays that of the compressed content.
			Tracer.debug("Message is signed....");
			isSigned = true;

			String hashAlgoName = MIMEUtils.getDigestAlg(new SMIMESigned(
					(MimeMultipart) mbp.getContent()), HASHING);
			if (hashAlgoName != null) {
				hashAlgoName = hashAlgoName.toLowerCase();
			}
			String signatureAlgoName = MIMEUtils.getDigestAlg(new SMIMESigned(
					(MimeMultipart) mbp.getContent()), SIGNATURE);
			if(signatureAlgoName!=null){
				signatureAlgoName=signatureAlgoName.toLowerCase();
			}

			if((!oldRFCHashAlgo.isEmpty() && HASH_SHA1.equalsIgnoreCase(oldRFCHashAlgo)) && hashAlgoName.equalsIgnoreCase(HASH_SHA_1)){
				wfsp.setProperty(PROP_HASHING_ALGORITHM, HASH_SHA1);
			}
			else{
				wfsp.setProperty(PROP_HASHING_ALGORITHM, hashAlgoName);
			}
			wfsp.setProperty(PROP_SIGNATURE_ALGORITHM, signatureAlgoName);
			micAlg = getMICAlgorithm(ph, wfsp, micAlg);
			wfsp.setProperty("ASMessageMICALG", micAlg.value);

			if (ph.getBoolProperty("Mime.Verify"))
				try {
					validateSignature(mbp, ph);
				} catch (Exception ex) {
					Tracer.warn("isSigned: Signature validation failed.");
					Tracer.log(ex);
					error = "authentication-failed";
				}

				MimeMultipart mmp = (MimeMultipart) mbp.getContent();
				mbp = (MimeBodyPart) mmp.getBodyPart(0);
				applyMIC(mbp, wfsp, micAlg);

				// Check if compressed
				if (MIMEUtils.isCompressed(mbp)) {
					Tracer.debug("Message is compressed..");

					try {
						Tracer.debug("Decompress message..");
						mbp = IBISSMIME.decompress(mbp);
					} catch (Exception ex) {
						Tracer.log(ex);
						error = "decompression-failed";
					}
				}
			// Check is encrypted
		} else if (MIMEUtils.isEnveloped(mbp)) {
			// Enveloped outside: record the algorithms, decrypt, digest the decrypted part, then
			// handle any compressed or signed layer inside.
			Tracer.debug("Message is enveloped.");

			isCrypted = true;
			try {
				// Algorithm details are read from the still-encrypted part. Any exception in this
				// block, including a missing key, becomes decryption-failed, and mbp stays
				// encrypted.
				RecipientInformationStore recipientInformationStore = RECIPIENT_INFORMATION_STORE_PARSER.parseFromMimeBodyPart(
						mbp
				);
				wfsp.setProperty("EncryptionAlgorithm", MIMEUtils.getContentEncryptionAlg(mbp));
				wfsp.setProperty("KeyEncryptionAlgorithm",MIMEUtils.getKeyEncryptionAlgo(recipientInformationStore));
				wfsp.setProperty("KeyEncryptionHashAlgorithm",MIMEUtils.getKeyEncryptionHashAlgo(recipientInformationStore));
				mbp = decryptBodyPart(mbp, ph);
			} catch (Exception ex) {
				Tracer.warn("Decryption failed.");
				Tracer.log(ex);
				error = "decryption-failed";
			}

			// Each further layer below recomputes the MIC, so the innermost layer reached
			// determines ASMessageMIC.
			applyMIC(mbp, wfsp, micAlg);

			// Check is compressed
			if (MIMEUtils.isCompressed(mbp)) {
				Tracer.debug("Message is compressed.");

				try {
					Tracer.debug("Decompress message.");
					mbp = IBISSMIME.decompress(mbp);
					applyMIC(mbp, wfsp, micAlg);
				} catch (Exception ex) {
					Tracer.log(ex);
					error = "decompression-failed";
				}

				// Check is signed
				if (MIMEUtils.isSigned(mbp)) {
					Tracer.debug("Message is signed..");
					isSigned = true;
					String hashAlgoName = MIMEUtils.getDigestAlg(new SMIMESigned(
							(MimeMultipart) mbp.getContent()), HASHING);
					if (hashAlgoName != null) {
						hashAlgoName = hashAlgoName.toLowerCase();
					}
					String signatureAlgoName = MIMEUtils.getDigestAlg(new SMIMESigned(
							(MimeMultipart) mbp.getContent()), SIGNATURE);
					if(signatureAlgoName!=null){
						signatureAlgoName = signatureAlgoName.toLowerCase();
					}

					if((!oldRFCHashAlgo.isEmpty() && HASH_SHA1.equalsIgnoreCase(oldRFCHashAlgo)) && hashAlgoName.equalsIgnoreCase(HASH_SHA_1)){
						wfsp.setProperty(PROP_HASHING_ALGORITHM, HASH_SHA1);
					}
					else{
						wfsp.setProperty(PROP_HASHING_ALGORITHM, hashAlgoName);
					}
					wfsp.setProperty(PROP_SIGNATURE_ALGORITHM, signatureAlgoName);
					micAlg = getMICAlgorithm(ph, wfsp, micAlg);
					wfsp.setProperty("ASMessageMICALG", micAlg.value);

					if (ph.getBoolProperty("Mime.Verify"))
						try {
							validateSignature(mbp, ph);
						} catch (Exception ex) {
							Tracer.warn("isCompressed_isSigned: Signature validation failed.");
							Tracer.log(ex);
							error = "authentication-failed";
						}

						MimeMultipart mmp = (MimeMultipart) mbp.getContent();
						mbp = (MimeBodyPart) mmp.getBodyPart(0);
						applyMIC(mbp, wfsp, micAlg);
				}
			} else if (MIMEUtils.isSigned(mbp)) {
				// Signed inside the envelope: verify, take the content, digest it, then decompress
				// it if needed.
				Tracer.debug("Message is signed...");
				isSigned = true;
				String hashAlgoName = MIMEUtils.getDigestAlg(new SMIMESigned(
						(MimeMultipart) mbp.getContent()), HASHING);
				if (hashAlgoName != null) {
					hashAlgoName = hashAlgoName.toLowerCase();
				}
				String signatureAlgoName = MIMEUtils.getDigestAlg(new SMIMESigned(
						(MimeMultipart) mbp.getContent()), SIGNATURE);
				if(signatureAlgoName!=null){
					signatureAlgoName = signatureAlgoName.toLowerCase();
				}

				if((!oldRFCHashAlgo.isEmpty() && HASH_SHA1.equalsIgnoreCase(oldRFCHashAlgo)) && hashAlgoName.equalsIgnoreCase(HASH_SHA_1)){
					wfsp.setProperty(PROP_HASHING_ALGORITHM, HASH_SHA1);
				}
				else{
					wfsp.setProperty(PROP_HASHING_ALGORITHM, hashAlgoName);
				}
				wfsp.setProperty(PROP_SIGNATURE_ALGORITHM, signatureAlgoName);
				micAlg = getMICAlgorithm(ph, wfsp, micAlg);
				wfsp.setProperty("ASMessageMICALG", micAlg.value);

				if (ph.getBoolProperty("Mime.Verify"))
					try {
						validateSignature(mbp, ph);
					} catch (Exception ex) {
						Tracer.warn("isSigned: Signature validation failed.");
						Tracer.log(ex);
						error = "authentication-failed";
					}

					MimeMultipart mmp = (MimeMultipart) mbp.getContent();
					mbp = (MimeBodyPart) mmp.getBodyPart(0);
					applyMIC(mbp, wfsp, micAlg);

					// Check if compressed
					if (MIMEUtils.isCompressed(mbp)) {
						Tracer.debug("Message is compressed...");

						try {
							Tracer.debug("Decompress message...");
							mbp = IBISSMIME.decompress(mbp);
						} catch (Exception ex) {
							Tracer.log(ex);
							error = "decompression-failed";
						}
					}
			}
		} else {
			Tracer.debug("Message is plain.");
			// A plain part is digested from its raw content stream, that is, the content bytes as
			// transferred, with any transfer encoding intact and without headers.
			applyMIC(mbp.getRawInputStream(), wfsp, micAlg);
		}

		// Security requirements are checked only when no processing error occurred. If both fail,
		// the encryption message overrides the signature message because it is set second.
		if (error == null) {
			if (ph.getBoolProperty("Mime.Verify") && !isSigned
					&& ph.getBoolProperty("Mime.Verify.Signature.Required")) {
				Tracer.debug("Missing required signature.");
				error = "insufficient-message-security";
				errorMsg = "Message must be signed.";
			}
			if (ph.getBoolProperty("Mime.Decrypt") && !isCrypted
					&& ph.getBoolProperty("Mime.Decrypt.Encryption.Required")) {
				Tracer.debug("Missing required encryption.");
				error = "insufficient-message-security";
				errorMsg = "Message must be encrypted.";
			}
		}

		if (error != null) {
			wfsp.setProperty("ASMessageError", error);

			if (errorMsg != null) {
				wfsp.setProperty("ASMessageErrorMessage", errorMsg);
			}
		}

		// isSigned and isEncrypted report which layers were found, even when processing them
		// failed.
		wfsp.setProperty("isSigned", isSigned);
		wfsp.setProperty("isEncrypted",isCrypted);

		// The content headers of the returned part are stored when it came out of a multipart or a
		// protected layer.
		storeMIMEPartProperties(mbp, wfsp, isSigned || isCrypted);

		return mbp;
	}

	/**
	 * Re-derives the MIC algorithm from the detected HashingAlgorithm, but only when the module
	 * does not set ASMessageMICALG and the detected name differs from the current value. With
	 * current SHA1 (sha1) and detected sha-256 the result is SHA_256, while detected sha1 keeps
	 * SHA1. A detected name with no matching constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	protected static MICAlg getMICAlgorithm(IBISPropertyHandler ph,
			IBISPropertyHandler wfsp, MICAlg micAlg) {
		if (!ph.containsProperty("ASMessageMICALG") && wfsp.containsProperty(PROP_HASHING_ALGORITHM) && !micAlg.value
				.equalsIgnoreCase(wfsp.getProperty(PROP_HASHING_ALGORITHM))) {
			String mimeHashingAlgorithm = wfsp.getProperty(PROP_HASHING_ALGORITHM);
			if(mimeHashingAlgorithm != null){
				mimeHashingAlgorithm = mimeHashingAlgorithm.toLowerCase();
			}
			if (null != mimeHashingAlgorithm && mimeHashingAlgorithm.equals(HASH_SHA_1)) {
				micAlg = MICAlg.valueOf(ALG_SHA_1);
			} else if (null != mimeHashingAlgorithm && mimeHashingAlgorithm.equals(HASH_SHA_256)) {
				micAlg = MICAlg.valueOf(ALG_SHA_256);
			} else if (null != mimeHashingAlgorithm && mimeHashingAlgorithm.equals(HASH_SHA_512)) {
				micAlg = MICAlg.valueOf(ALG_SHA_512);
			} else if(mimeHashingAlgorithm != null){
				micAlg = MICAlg.valueOf(mimeHashingAlgorithm.toUpperCase());
			}
		}
		return micAlg;
	}

	/**
	 * Stores the Type, Encoding and Disposition headers of the part under the property names given
	 * by ASMessageData.ContentProperties, when the part has a parent multipart or isMultipart is
	 * set. A plain top-level part stores nothing.
	 */
	private static void storeMIMEPartProperties(MimeBodyPart bodyPart,
			IBISPropertyHandler propertyHandler, boolean isMultipart) throws MessagingException {
		Multipart parent = bodyPart.getParent();
		if (parent != null || isMultipart) {
			setPropertyFromHeader(bodyPart, propertyHandler, ASMessageData.ContentProperties.Type);
			setPropertyFromHeader(bodyPart, propertyHandler, ASMessageData.ContentProperties.Encoding);
			setPropertyFromHeader(bodyPart, propertyHandler, ASMessageData.ContentProperties.Disposition);
		}
	}

	/**
	 * Copies the first non-empty value of one header to its property; missing or empty headers
	 * leave the property as it was.
	 */
	private static void setPropertyFromHeader(MimeBodyPart bodyPart,
			IBISPropertyHandler propertyHandler, ASMessageData.ContentProperties headerType)
					throws MessagingException {
		String[] headers = bodyPart.getHeader(headerType.getHeaderName());
		if (headers != null && headers.length > 0) {
			String header = headers[0];
			if (StringUtil.isSet(header)) {
				propertyHandler.setProperty(headerType.getPropertyName(), header);
			}
		}
	}

	/**
	 * converts a big integer to a readable hex string
	 * 
	 * @param b
	 * @param groupingBy
	 * @return
	 */
	public static String bigIntToHexString(BigInteger b, int groupingBy) {
		// convert the hex to a string
		String hexValue = b.toString(16);

		// Format it for aesthecism
		StringBuilder sb = new StringBuilder(hexValue.length() * 2);
		// The sign is emitted once and then removed, so only digits are grouped: -ff yields -
		// followed by ff.
		if (hexValue.startsWith("-")) {
			sb.append("-");
			hexValue = hexValue.substring(1);
		}

		// An odd digit count gets a leading zero so the digits split into byte pairs: abc becomes
		// 0abc.
		if ((hexValue.length() % 2) != 0) {
			hexValue = "0" + hexValue;
		}

		// Pairs are appended, and a space follows whenever the number of digits written so far is
		// a multiple of groupingBy, but never at the end: 1a2b3c with groupingBy 4 gives 1a2b 3c.
		// groupingBy 0 adds no spaces. Since the count is always even, an odd groupingBy such as 3
		// inserts a space every 6 digits.
		int i = 0;
		while (i < hexValue.length()) {
			sb.append(hexValue.substring(i, i + 2));
			i += 2;
			if ((i != hexValue.length()) && (groupingBy != 0)
					&& ((i % groupingBy) == 0)) {
				sb.append(" ");
			}
		}

		return sb.toString();
	}

	/**
	 * Loads the sender's JKS keystore from Base64 data, taken from Mime.Encrypt.Keystore or from
	 * the alias's password manager entry. I/O and keystore errors are rethrown as
	 * KEYSTORE_IS_NULL_ERROR; algorithm and certificate errors are rethrown with their cause.
	 */
	public KeyStore getMyKeyStore(IBISPropertyHandler ph, boolean isAliasSelected, String alias) throws VelnonexException {
		byte[] decodedKeystoreData;
		KeyStore myKeyStore;

		decodedKeystoreData = getBase64DecodedData(ph, isAliasSelected, alias);

		if (null == decodedKeystoreData) {
			throw new VelnonexException(KEYSTORE_IS_NULL_ERROR);
		}
		try {
			myKeyStore = KeyStore.getInstance("JKS");
			ByteArrayInputStream bais = new ByteArrayInputStream(decodedKeystoreData);
			myKeyStore.load(bais, null);
		} catch (IOException | KeyStoreException e) {
			Tracer.debug("Unable to load data from Keystore", e);
			throw new VelnonexException(KEYSTORE_IS_NULL_ERROR);
		} catch (NoSuchAlgorithmException | CertificateException e) {
			throw new VelnonexException("Unable to load certificate in Keystore", e);
		}
		return myKeyStore;
	}

	/**
	 * Without an alias, Mime.Encrypt.Password and Mime.Encrypt.Alias default to
	 * DEFAULT_ALIAS_PW_VALUE, matching the entry importPrivateKey creates. A missing key throws
	 * SMIME_ERROR_PK_NOT_FOUND, and keystore errors are rethrown with only their message.
	 */
	public PrivateKey getPrivateKey(IBISPropertyHandler ph, KeyStore myKeyStore, boolean isAliasSelected, String alias)
			throws VelnonexException {
		PrivateKey myPK;
		try {
			String keypairPassword = isAliasSelected ? getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairPassword()
					: Objects.toString(ph.getProperty("Mime.Encrypt.Password", DEFAULT_ALIAS_PW_VALUE));
			String keyPairAlias = isAliasSelected ? getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairAliasName()
					: ph.getProperty("Mime.Encrypt.Alias", DEFAULT_ALIAS_PW_VALUE);
			myPK = (PrivateKey) myKeyStore.getKey(keyPairAlias, keypairPassword.toCharArray());
			if (myPK == null) {
				throw new VelnonexException(SMIME_ERROR_PK_NOT_FOUND);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			throw new VelnonexException("Unable to get PrivateKey : " + e.getMessage());
		}
		return myPK;
	}

	/**
	 * Returns a sender key pair only when Mime.Encrypt.Keystore is set, whatever IsPrivateKeyAlias
	 * says; otherwise it returns empty, and encryptBodyPart then passes null keys.
	 */
	public Optional<KeyPair> getSenderKeyPair(IBISPropertyHandler ph)
			throws VelnonexException {
		if (ph.getProperty("Mime.Encrypt.Keystore") != null) {
			boolean isAliasSelected = ph.getBoolProperty("IsPrivateKeyAlias", false);
			String alias = ph.getProperty("PrivateKeyAlias");
			KeyStore myKeyStore = getMyKeyStore(ph, isAliasSelected, alias);
			PrivateKey myPK = getPrivateKey(ph, myKeyStore, isAliasSelected, alias);
			return Optional.of(getKeyPair(ph, alias, myKeyStore, myPK));
		}return Optional.empty();

	}

	/**
	 * Pairs myPK with the public key of the certificate stored under the same alias, which is
	 * resolved again from IsPrivateKeyAlias the same way getPrivateKey resolved it.
	 */
	private KeyPair getKeyPair(IBISPropertyHandler ph, String alias, KeyStore myKeyStore, PrivateKey myPK)
			throws VelnonexException {
		KeyPair senderKeyPair;

		boolean isAliasSelected = ph.getBoolProperty("IsPrivateKeyAlias", false);

		try {
			if(isAliasSelected){
				String keyPairAlias = getPasswordData(alias, CredentialType.KEYPAIR_CARD).getKeypairAliasName();
				senderKeyPair = getKeyPairFromKeyStore(myKeyStore, keyPairAlias, myPK);
			} else {
				String keyPairAlias = ph.getProperty("Mime.Encrypt.Alias", DEFAULT_ALIAS_PW_VALUE);
				senderKeyPair = getKeyPairFromKeyStore(myKeyStore, keyPairAlias,myPK);
			}
		} catch (KeyStoreException e) {
			throw new VelnonexException("Unable to get senderKeyPair : " + e.getMessage());
		}
		return senderKeyPair;
	}

	/**
	 * The public key comes from the alias's certificate, not from the key entry itself.
	 */
	private static KeyPair getKeyPairFromKeyStore(KeyStore keystore, String keyAlias, PrivateKey privateKey) throws KeyStoreException {
		Certificate certificate = keystore.getCertificate(keyAlias);

		PublicKey publicKey = certificate.getPublicKey();

		return new KeyPair(publicKey, privateKey);

	}
}
