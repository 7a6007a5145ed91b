package com.velnonex.ibis.server.modelchange.notification.postprocess;

import com.velnonex.ibis.server.modelchange.notification.Notification;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;

import org.dom4j.Document;

/**
 * objects of this class may be used by the serializer
 * {@link NotificationSerializer#toXML(Notification)} to fill out missing
 * information into document.
 * 
 * @see {@link NewObjectPostProcessor}, {@link OldObjectPostProcessor} to find
 *      implementations.
 * 
 */
public abstract class NotificationPostProcessor {

	/**
	 * performs the post processing on the given document for the given
	 * notification
	 * 
	 * @param doc
	 *            the document to complete.
	 * @param notification
	 *            the given notification
	 * @throws VelnonexException
	 * @throws IOException
	 */
	public abstract void perform(Document doc, Notification notification)
			throws VelnonexException, IOException;

}
