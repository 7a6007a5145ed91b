package com.velnonex.ibis.server.utils.mail;

import com.velnonex.ibis.utils.ServerConfiguration;

/**
 * This class can format mail addresses without a server identifier to "[ServerIdentifier] &lt;mail&gt;"
 * 
 */
public class MailFormatter {
	
	/**
	 * Formats the mail address by adding the server identifier to it, unless it already contains '&lt;'
	 * @param mailAddress mail address of the receiver
	 * @return the formatted mail address
	 */
	public String formatMail(String mailAddress) {
		boolean mailHasNoServerID = mailAddress.contains("<")==false;
		if(mailHasNoServerID){
			mailAddress = ServerConfiguration.getServerID() + " <" + mailAddress +">";
		}
		return mailAddress;
	}

}
