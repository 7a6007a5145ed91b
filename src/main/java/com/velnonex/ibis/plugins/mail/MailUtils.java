/*
 * Maps a MailStatics protocol name to its standard port (IMAP 143, IMAPS 993, POP3 110, POP3S 995,
 * SMTP 25, SMTPS 465), returning -1 for null or any other string.
 */
package com.velnonex.ibis.plugins.mail;

public class MailUtils {
	
	public static int getDefaultPort( String protocol) {
		if (protocol == null) return -1;
		
		if (MailStatics.PROTOCOL_IMAP.equals(protocol)) {
			return 143;
		}
		if (MailStatics.PROTOCOL_IMAPS.equals(protocol)) {
			return 993;
		}
		if (MailStatics.PROTOCOL_POP3.equals(protocol)) {
			return 110;
		}
		if (MailStatics.PROTOCOL_POP3S.equals(protocol)) {
			return 995;
		}
		if (MailStatics.PROTOCOL_SMTP.equals(protocol)) {
			return 25;
		}
		if (MailStatics.PROTOCOL_SMTPS.equals(protocol)) {
			return 465;
		}
		return -1;
	}
}
