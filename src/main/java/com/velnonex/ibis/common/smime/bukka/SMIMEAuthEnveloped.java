/*
 * Parses an authenticated-enveloped CMS structure from the body of a MIME part or a whole message.
 * Both constructors read the part's decoded content fully into memory and hand the bytes to the
 * CMS parent class.
 */
package com.velnonex.ibis.common.smime.bukka;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSException;

/**
 * An S/MIME 4.0 authenticated-enveloped message (smime-type=authEnveloped-data, e.g. AES-GCM).
 */
public class SMIMEAuthEnveloped extends CMSAuthEnvelopedData {

	public SMIMEAuthEnveloped(MimeBodyPart message) throws MessagingException, CMSException {
		super(readContent(message));
	}

	public SMIMEAuthEnveloped(MimeMessage message) throws MessagingException, CMSException {
		super(readContent(message));
	}

	private static byte[] readContent(MimePart part) throws MessagingException {
		try {
			return part.getInputStream().readAllBytes();
		} catch (IOException e) {
			// Turns a read failure into a MessagingException that keeps the cause, so the
			// constructors declare only mail and CMS exceptions.
			throw new MessagingException("can't extract input stream: " + e.getMessage(), e);
		}
	}
}
