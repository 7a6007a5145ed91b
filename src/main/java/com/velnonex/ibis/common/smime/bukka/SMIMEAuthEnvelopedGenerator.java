/*
 * Builds an encrypted MIME part from a body part or a message. Recipients are first registered on
 * a CMS authenticated-enveloped generator held per instance. Each generate call then turns the
 * content into its MIME form, encrypts it and wraps the encoded CMS bytes in a new attachment
 * part. Recipients accumulate on the instance and apply to every later generate call, so they must
 * be added before generating.
 */
package com.velnonex.ibis.common.smime.bukka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * Generates S/MIME 4.0 authenticated-enveloped messages (RFC 8551); the content encryptor must be
 * an AEAD one (e.g. AES-GCM).
 */
public class SMIMEAuthEnvelopedGenerator extends SMIMEEnvelopedGenerator {

	/**
	 * Used both as the data source type and as the explicit Content-Type header of the result.
	 */
	private static final String AUTH_ENVELOPED_CONTENT_TYPE =
			"application/pkcs7-mime; name=\"smime.p7m\"; smime-type=authEnveloped-data";

	/**
	 * Recipients added through the override below are kept here and are not passed to the parent
	 * class.
	 */
	private final CMSAuthEnvelopedDataGenerator generator = new CMSAuthEnvelopedDataGenerator();

	@Override
	public void addRecipientInfoGenerator(RecipientInfoGenerator recipientInfoGen) throws IllegalArgumentException {
		generator.addRecipientInfoGenerator(recipientInfoGen);
	}

	@Override
	public MimeBodyPart generate(MimeBodyPart content, OutputEncryptor encryptor) throws SMIMEException {
		return make(makeContentBodyPart(content), encryptor);
	}

	@Override
	public MimeBodyPart generate(MimeMessage message, OutputEncryptor encryptor) throws SMIMEException {
		try {
			// Saves changes first so the message headers are updated before the message is
			// converted into the content body part.
			message.saveChanges();
		} catch (MessagingException e) {
			throw new SMIMEException("unable to save message", e);
		}
		return make(makeContentBodyPart(message), encryptor);
	}

	private MimeBodyPart make(MimeBodyPart content, OutputEncryptor encryptor) throws SMIMEException {
		// Rejects a non-AEAD encryptor before any work is done, because the CMS generator accepts
		// only the AEAD kind.
		if (!(encryptor instanceof OutputAEADEncryptor)) {
			throw new SMIMEException("authenticated enveloped data needs an AEAD content encryptor");
		}
		try {
			// The whole MIME form of the content, headers included, is buffered in memory and
			// becomes the encrypted payload.
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			content.writeTo(bOut);
			CMSAuthEnvelopedData data = generator.generate(new CMSProcessableByteArray(bOut.toByteArray()),
					(OutputAEADEncryptor) encryptor);

			MimeBodyPart result = new MimeBodyPart();
			result.setDataHandler(new DataHandler(new ByteArrayDataSource(data.getEncoded(), AUTH_ENVELOPED_CONTENT_TYPE)));
			result.setHeader("Content-Type", AUTH_ENVELOPED_CONTENT_TYPE);
			result.addHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
			result.addHeader("Content-Description", "S/MIME Encrypted Message");
			// encoding is inherited from the parent generator and sets the transfer encoding
			// header of the result.
			result.addHeader("Content-Transfer-Encoding", encoding);
			return result;
		} catch (MessagingException | IOException e) {
			throw new SMIMEException("exception putting multi-part together.", e);
		} catch (CMSException e) {
			throw new SMIMEException("exception generating authenticated enveloped data.", e);
		}
	}
}
