/*
 * Reads the recipient information of an S/MIME message body part, whether it holds plain enveloped
 * or authenticated-enveloped content.
 */
package com.velnonex.ibis.common.smime;

import com.velnonex.ibis.common.smime.bukka.SMIMEAuthEnveloped;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnveloped;

public class RecipientInformationStoreParser {
	public RecipientInformationStore parseFromMimeBodyPart(MimeBodyPart input)
			throws MessagingException, CMSException {
		try {
			return new SMIMEEnveloped(input).getRecipientInfos();
		} catch (CMSException e) {
			// A CMSException from the plain enveloped parse triggers a retry as
			// authenticated-enveloped; a failure there reaches the caller.
			return new SMIMEAuthEnveloped(input).getRecipientInfos();
		}
	}
}
