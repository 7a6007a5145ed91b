/*
 * Wraps one MapProperty as a message: the map's name is the message ID, and each header or body
 * field is a named child property. Setters replace a property in that map, and getters read it
 * back, returning null when it is absent, except status, which falls back to new. Stored maps can
 * be adopted whole or reduced to their header fields.
 */
package com.velnonex.ibis.server.messages;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.xsltext.Misc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import org.dom4j.io.XMLWriter;

/**
 * internal message
 */
public class ISMessage {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ISMessage.class);

	/**
	 * A message with no stored status counts as new; ISMessageHandler moves it to listed when it
	 * is indexed and to fetched when it is read.
	 */
	public static final String STATUS_NEW = "new";
	public static final String STATUS_LISTED = "listed";
	public static final String STATUS_FETCHED = "fetched";

	// id is internal stored in the MapProperty name
	private MapProperty map;

	private static final String P_DATE = "Date";
	private static final String P_SENDER = "From";
	private static final String P_RECIPIENT = "To";
	private static final String P_SUBJECT = "Subject";
	private static final String P_STATUS = "Status";

	/**
	 * The body is the only property that toMapProperty drops for a header-only copy; the popup
	 * flag is kept.
	 */
	private static final String P_MESSAGE = "Message";
	private static final String P_POPUP = "Popup";

	public ISMessage() {
		// A fresh GUID becomes the map name and so the message ID.
		this.map = new MapProperty(Misc.guid());
	}

	public ISMessage(MapProperty mapProperty) {
		readMapProperty(mapProperty, false);
	}

	public ISMessage(MapProperty mapProperty, boolean onlyHeaders) {
		readMapProperty(mapProperty, onlyHeaders);
	}

	public String getMessageID() {
		return map.getName();
	}

	public String getRecipient() {
		IBISProperty prop = map.get(P_RECIPIENT);
		if(prop != null) {
			return prop.getStringValue();
		}
		return null;
	}

	public void setRecipient(String recipient) {
		map.setProperty(new StringProperty(P_RECIPIENT, recipient));
	}

	public Date getDate() {
		IBISProperty prop = map.get(P_DATE);
		// The instanceof check makes a property of another type under the Date key yield null
		// instead of failing the cast.
		if (prop instanceof DateTimeProperty) {
			return (Date) prop.getValue();
		}
		return null;
	}

	public void setDate(Date date) {
		map.setProperty(new DateTimeProperty(P_DATE, date));
	}

	public String getSender() {
		IBISProperty prop = map.get(P_SENDER);
		if (prop != null) {
			return prop.getStringValue();
		}
		return null;
	}

	public void setSender(String sender) {
		map.setProperty(new StringProperty(P_SENDER, sender));
	}

	public String getSubject() {
		IBISProperty prop = map.get(P_SUBJECT);
		if (prop != null) {
			return prop.getStringValue();
		}
		return null;
	}

	public void setSubject(String subject) {
		map.setProperty(new StringProperty(P_SUBJECT, subject));
	}

	public String getStatus() {
		IBISProperty prop = map.get(P_STATUS);
		if (prop != null) {
			return prop.getStringValue();
		}
		return ISMessage.STATUS_NEW;
	}

	public void setStatus(String status) {
		map.setProperty(new StringProperty(P_STATUS, status));
	}

	public String getMessageText() {
		if (map.containsProperty(P_MESSAGE)) {
			return map.get(P_MESSAGE).getStringValue();
		}
		return null;
	}

	public boolean isPopupEnabled() {
		// Only stored text that Boolean.parseBoolean reads as true, ignoring case, enables the
		// popup; absent or any other text means false.
		if (map.containsProperty(P_POPUP) && Boolean.parseBoolean(map.get(P_POPUP).getStringValue())) {
			return true;
		}
		return false;
	}

	public void setPopupEnabled(boolean enabled) {
		map.setProperty(new StringProperty(P_POPUP, Boolean.valueOf(enabled).toString()));
	}

	public void setMessageText(String messageText) {
		map.setProperty(new TextProperty(P_MESSAGE, messageText));
	}

	/**
	 * read all relevant property fields from the MapProperty into the ISMessage
	 * 
	 * @param messageMap
	 * @param onlyHeaders
	 */
	private void readMapProperty(MapProperty messageMap, boolean onlyHeaders) {
		// A map without a name gets a new GUID written into the caller's map, so every message has
		// an ID.
		if(messageMap.getName() == null) {
			Tracer.debug("Message ID Missing (name), creating one.");
			messageMap.setName(Misc.guid());
		}

		if (onlyHeaders) {
			// Header-only reading builds a new map with the same name and copies only those of the
			// six header properties that are present, leaving the body out.
			this.map = new MapProperty(messageMap.getName());
			if(messageMap.containsProperty(P_DATE)) {
				map.setProperty(messageMap.get(P_DATE));
			}
			if(messageMap.containsProperty(P_SENDER)) {
				map.setProperty(messageMap.get(P_SENDER));
			}
			if(messageMap.containsProperty(P_RECIPIENT)) {
				map.setProperty(messageMap.get(P_RECIPIENT));
			}
			if(messageMap.containsProperty(P_SUBJECT)) {
				map.setProperty(messageMap.get(P_SUBJECT));
			}
			if(messageMap.containsProperty(P_STATUS)) {
				map.setProperty(messageMap.get(P_STATUS));
			}
			if(messageMap.containsProperty(P_POPUP)) {
				map.setProperty(messageMap.get(P_POPUP));
			}
		}else {
			// The full read keeps the caller's map itself, so later setters change that same
			// object.
			this.map = messageMap;
		}
	}

	/**
	 * return a copy of the internal MapProperty with or without the message
	 * 
	 * @param onlyHeaders
	 * @return copy of the message map
	 */
	public MapProperty toMapProperty(boolean onlyHeaders) {
		MapProperty messageMap = map.copy();

		if (onlyHeaders) {
			messageMap.removeProperty(P_MESSAGE);
		}

		return messageMap;
	}

	/**
	 * Writes the complete message to an OutputStream.
	 * 
	 * @param os
	 * @throws IOException
	 */
	public void writeTo(OutputStream os) throws IOException {
		// The writer takes its encoding from PropertyHelper.OUTPUT_FORMAT, so the bytes use the
		// same encoding the XML output format names.
		Writer writer = new OutputStreamWriter(os, PropertyHelper.OUTPUT_FORMAT.getEncoding());
		XMLWriter xmlWriter = new XMLWriter(writer, PropertyHelper.OUTPUT_FORMAT);

		xmlWriter.write(PropertyHelper.toElement(toMapProperty(false)));

		xmlWriter.flush();
		// Closing the XMLWriter also closes the wrapped writer and thus the stream passed in.
		xmlWriter.close();
	}
}
