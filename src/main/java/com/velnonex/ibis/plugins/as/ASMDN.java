/*
 * Builds a multipart/report message disposition notification from values in a property handler,
 * all at construction time. The constructor passes a null Session to the superclass and then calls
 * generate. That method reads the recipient, sender, message id, date, status and MIC properties,
 * and writes a text/plain part for people and a message/disposition-notification part for
 * machines. It then sets the multipart as the content and calls saveChanges. Whether the Failure
 * property is present decides both the status line and whether the disposition reads "processed"
 * or "failed". The nested Errors and Failures classes hold fixed modifier strings.
 */
package com.velnonex.ibis.plugins.as;

import com.velnonex.ibis.plugins.as.ASMessageData.Options;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;
import com.velnonex.ibis.utils.mime.MIMEUtils;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class ASMDN extends IBISMimeMessage {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ASMDN.class);

	/**
	 * All building happens in the constructor, so an exception from any property or MIME step
	 * propagates out of it and no partly built instance is returned.
	 */
	public ASMDN(IBISPropertyHandler ph) throws Exception {
		super((Session)null);
		generate(ph);
	}

	private void generate(IBISPropertyHandler ph) throws Exception {
		// A missing To defaults to an empty string before quoting; the warning only logs, and
		// generation continues regardless.
		String to = ASUtils.quoteASID(ph.getProperty(Options.To, ""));
		if (to.length() == 0) {
			Tracer.warn("AS-To unknown.");
		}

		// 1a. Human Message
		MimeMultipart mp = new MimeMultipart("report; report-type=disposition-notification");
		MimeBodyPart humanReadable = new MimeBodyPart();
		StringBuffer hrMsg = new StringBuffer();
		hrMsg.append("MDN for Message ID: ");
		hrMsg.append(ph.getProperty(Options.ID, ""));
		hrMsg.append(MIMEUtils.CRLF);

		String from = ASUtils.quoteASID(ph.getProperty(Options.From, ""));
		if (from.length() == 0) {
			Tracer.warn("AS-From unknown.");
		}

		hrMsg.append("From: ");
		hrMsg.append(from);
		hrMsg.append(MIMEUtils.CRLF);
		hrMsg.append("To: ");
		hrMsg.append(to);
		hrMsg.append(MIMEUtils.CRLF);
		hrMsg.append("Received on: ");
		hrMsg.append(ph.getProperty(Options.Date, ""));
		hrMsg.append(MIMEUtils.CRLF);
		// The status depends only on whether Failure is present, so a message carrying an Error or
		// Warning property still reports "processed".
		if (!ph.containsProperty(Options.Failure)) {
			hrMsg.append("Status: processed");
		} else {
			hrMsg.append("Status: failed");
		}
		hrMsg.append(MIMEUtils.CRLF);

		// The comment spans two lines, and the second one starts with a space so that it reads as
		// a continuation line.
		hrMsg.append("Comment: This is not a guarantee that the message has");
		hrMsg.append(MIMEUtils.CRLF);
		hrMsg.append(" been completely processed or unterstood.");
		hrMsg.append(MIMEUtils.CRLF);

		humanReadable.setContent(hrMsg.toString(), "text/plain");
		mp.addBodyPart(humanReadable);

		// 2. Machine readable message disposition notification
		MimeBodyPart dispositionNotification = new MimeBodyPart();
		// Each field ends with CRLF, and the same quoted To value fills both Original-Recipient
		// and Final-Recipient.
		StringBuffer dnMsg = new StringBuffer("Reporting-UA: Example AS Gateway");
		dnMsg.append(MIMEUtils.CRLF);
		dnMsg.append("Original-Recipient: rfc822; ");
		dnMsg.append(to);
		dnMsg.append(MIMEUtils.CRLF);
		dnMsg.append("Final-Recipient: rfc822; ");
		dnMsg.append(to);
		dnMsg.append(MIMEUtils.CRLF);
		dnMsg.append("Original-Message-ID: ");
		String value = ph.getProperty(Options.ID, "");
		if (value.length() == 0) {
			Tracer.warn("Original-Message-ID unknown.");
		}
		dnMsg.append(value);
		dnMsg.append(MIMEUtils.CRLF);
		dnMsg.append("Disposition: automatic-action/MDN-sent-automatically; ");
		// At most one modifier is written: Failure wins over Error, and Error wins over Warning.
		// For example, if Error is "decryption-failed" and Warning is also set, the line reads
		// "processed/Error: decryption-failed" and the warning is dropped.
		if (!ph.containsProperty(Options.Failure)) {
			dnMsg.append("processed");
			if (ph.containsProperty(Options.Error)) {
				dnMsg.append("/Error: ");
				dnMsg.append(ph.getProperty(Options.Error));
				// The optional detail message goes on its own CRLF-separated line after the
				// modifier.
				if (ph.containsProperty(Options.ErrorMessage)) {
					dnMsg.append(MIMEUtils.CRLF);
					dnMsg.append("Error: ");
					dnMsg.append(ph.getProperty(Options.ErrorMessage));
				}
			} else if (ph.containsProperty(Options.Warning)){
				dnMsg.append("/Warning: ");
				dnMsg.append(ph.getProperty(Options.Warning));
				if (ph.containsProperty(Options.WarningMessage)) {
					dnMsg.append(MIMEUtils.CRLF);
					dnMsg.append("Warning: ");
					dnMsg.append(ph.getProperty(Options.WarningMessage));
				}
			}
		} else {
			dnMsg.append("failed");
			dnMsg.append("/Failure: ");
			dnMsg.append(ph.getProperty(Options.Failure));
			if (ph.containsProperty(Options.FailureMessage)) {
				dnMsg.append(MIMEUtils.CRLF);
				dnMsg.append("Failure: ");
				dnMsg.append(ph.getProperty(Options.FailureMessage));
			}
		}
		dnMsg.append(MIMEUtils.CRLF);
		// The MIC and its algorithm are joined by ", "; with both missing, the line becomes
		// "Received-Content-MIC: , ".
		dnMsg.append("Received-Content-MIC: ");
		dnMsg.append(ph.getProperty(Options.MIC, ""));
		dnMsg.append(", ");
		dnMsg.append(ph.getProperty(Options.MICALG, ""));
		dnMsg.append(MIMEUtils.CRLF);

		dispositionNotification.setContent(dnMsg.toString(), "message/disposition-notification");
		mp.addBodyPart(dispositionNotification);

		// saveChanges runs after setContent so that the message headers reflect the multipart
		// content just set.
		this.setContent(mp);
		this.saveChanges();
	}

	/**
	 * Fixed error modifier strings in the form they take inside a Disposition line.
	 */
	public static final class Errors {
		public static final String AuthenticationFailed = "authentication-failed";
		public static final String DecompressionFailed = "decompression-failed";
		public static final String DecryptionFailed = "decryption-failed";
		public static final String IntegrityCheckFailed = "integrity-check-failed";
		public static final String UnexpectedProcessingError = "unexpected-processing-error";
		public static final String InsufficientMessageSecurity = "insufficient-message-security";
	}

	/**
	 * Fixed failure modifier strings, plus one readable message that goes with the
	 * sender-equals-receiver failure.
	 */
	public static final class Failures {
		public static final String SenderEqualsReceiver = "sender-equals-receiver";
		public static final String SenderEqualsReceiverMessage = "The AS-To name is identical to the AS-From name.";
		public static final String UnsupportedFormat = "unsupported format";
		public static final String UnsupportedMICAlgorithm = "unsupported MIC-algorithms";
	}
}
