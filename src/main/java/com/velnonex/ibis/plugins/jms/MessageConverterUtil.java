/*
 * Converts JMS messages to and from raw bytes in both directions. On receipt,
 * messageToOutputStream picks a writer by the message's runtime type and writes the body to the
 * caller's stream. It then copies the standard header fields and every named property into the
 * property handler as strings. On send, byteArrayToMessage picks a builder from the configured
 * messageType string and can then apply configured headers and typed properties from a table of
 * rows. The encoding, message type, model and property-table setters must be called before the
 * matching paths run.
 */
package com.velnonex.ibis.plugins.jms;

import com.velnonex.ibis.plugins.jms.core.model.JMSMapInputMessage;
import com.velnonex.ibis.plugins.jms.core.model.JMSMapMessageKeyValuePair;
import com.velnonex.ibis.plugins.jms.core.model.JMSMapOutputMessage;
import com.velnonex.ibis.plugins.jms.core.model.JMSModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.print.attribute.standard.DateTimeAtCreation;

public class MessageConverterUtil {

	/**
	 * One tracer is shared by all instances, so its debug level gates the costly content logging
	 * in every conversion method.
	 */
	static IBISTracer Tracer = IBISTracer.getTracer(MessageConverterUtil.class.getName());

	// charset used for text messages
	private String encoding;
	/**
	 * jms message type
	 */
	private String messageType;

	// plugin properties
	private JMSModel model;

	/**
	 * When false, headers and properties are still applied if the caller of byteArrayToMessage
	 * passes useMessageSelector as true.
	 */
	private boolean setMessagePropertiesEnabled = false;
	/**
	 * Each row holds a name in column 0, a type name in column 1 and the value as text in column
	 * 2. Column 0 is matched against header names before column 1 is read as a property type.
	 */
	private String[][] messageHeaderAndProperties;
	/**
	 * Only the first messagePropertiesSize rows are read, so it must not exceed the array length;
	 * a larger value throws inside the loop, and that exception is rethrown wrapped.
	 */
	private int messagePropertiesSize;

	/**
	 * Key under which byteArrayToMapMessage stores the whole raw payload as one bytes entry when
	 * XML mode is off.
	 */
	private final static String MAP_MESSAGE_KEY = "Message";

	/**
	 * Every exception is caught and only logged, so the stream and the handler may be left partly
	 * filled. A message of any other type writes no body but still has its headers and properties
	 * copied.
	 */
	public void messageToOutputStream(Message message, OutputStream outputStream, IBISPropertyHandler propertyHandler) {
		Tracer.debug("messageToOutputStream: ");
		if (message == null) {
			Tracer.debug("messageToOutputStream: message == null, return");
			return;
		}
		try {
			if (message instanceof TextMessage) {
				textMessageToOutputStream(message, outputStream);
			} else if (message instanceof StreamMessage) {
				streamMessageToOutputStream(message, outputStream);
			} else if (message instanceof MapMessage) {
				// The model must be set before a MapMessage arrives. Its XML flag chooses a
				// structured document over the toString form of the map.
				if (model.isInputOutputAsXml()) {
					mapMessageToXmlOutputDocument((MapMessage) message, outputStream);
				} else {
					mapMessageToOutputStream(message, outputStream);
				}
			} else if (message instanceof BytesMessage) {
				bytesMessageToOutputStream(message, outputStream);
			} else if (message instanceof ObjectMessage) {
				objectMessageToOutputStream(message, outputStream);
			}

			// String concatenation turns a null header into the literal text "null", so an absent
			// correlation ID is stored as "null" rather than left out.
			propertyHandler.setProperty("JMSCorrelationID", "" + message.getJMSCorrelationID());
			propertyHandler.setProperty("JMSMessageID", "" + message.getJMSMessageID());
			propertyHandler.setProperty("JMSDeliveryMode", "" + message.getJMSDeliveryMode());
			propertyHandler.setProperty("JMSPriority", "" + message.getJMSPriority());
			propertyHandler.setProperty("JMSRedelivered", "" + message.getJMSRedelivered());
			propertyHandler.setProperty("JMSExpiration", "" + message.getJMSExpiration());
			propertyHandler.setProperty("JMSReplyTo", "" + String.valueOf(message.getJMSReplyTo()));
			propertyHandler.setProperty("JMSDestination", "" + String.valueOf(message.getJMSDestination()));
			propertyHandler.setProperty("JMSTimestamp", "" + message.getJMSTimestamp());
			propertyHandler.setProperty("JMSType", "" + message.getJMSType());

			// Each user property is stored under its name prefixed with "JMS_", and
			// getStringProperty converts non-string values by the JMS conversion rules.
			Enumeration<String> en = message.getPropertyNames();
			while (en.hasMoreElements()) {
				String name = en.nextElement();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("messageToOutputStream: set JMS property = " + name);
				}
				propertyHandler.setProperty("JMS_" + name, "" + message.getStringProperty(name));
			}

		} catch (Exception ex) {
			Tracer.error("Exception in messageToOutputStream: ", ex);
		}
	}

	/**
	 * The body is encoded with the configured encoding. A null text or an unset encoding throws;
	 * that exception is logged here and nothing is written.
	 */
	private void textMessageToOutputStream(Message message, OutputStream outputStream) {
		try {
			String string = ((TextMessage) message).getText();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("textMessageToOutputStream: Text message contents: " + string);
			}
			outputStream.write(string.getBytes(encoding));
		} catch (Exception ex) {
			Tracer.error("textMessageToOutputStream: Error creating an outputstream out of a text message", ex);
		}
	}

	/**
	 * Copies the stream's first bytes field in chunks of up to 1024 bytes until readBytes returns
	 * -1. The flag bo records whether any chunk was written, and z holds the length of the last
	 * chunk.
	 */
	private void streamMessageToOutputStream(Message message, OutputStream outputStream) {
		String string = "";
		byte[] b = new byte[1024];
		StreamMessage streamMessage = (StreamMessage) message;
		int j = 1024;
		boolean bo = false;
		int k = 0;
		int z = 0;
		try {
			b = new byte[j];
			while ((k = streamMessage.readBytes(b)) != -1) {
				outputStream.write(b, 0, k);
				bo = true;
				z = k;
			}
			if (Tracer.isDebugEnabled()) {
				// Decodes the whole 1024-byte buffer with the server encoding, not just the last z
				// bytes.
				Tracer.log("Stream message contents: " + new String(b, ServerConfiguration.getServerEncoding()));
			}
		} catch (Exception e) {
			Tracer.error("Exception getting bytes of a stream message: ", e);
			// After a partial copy, only the tail is logged. If nothing was written, the first
			// field may not be a bytes field, so it is retried as a string.
			if (bo) {
				Tracer.log("Last bytes of the stream message: " + new String(b, 0, z));
			} else {
				try {
					string = streamMessage.readString();
					// This fallback encodes with the server encoding, not the encoding field used
					// for text messages.
					outputStream.write(string.getBytes(ServerConfiguration.getServerEncoding()), 0, string.getBytes(ServerConfiguration.getServerEncoding()).length);
					Tracer.log("Stream message contents: " + string);
				} catch (Exception meof) {
					Tracer.log("Exception creating an outputstream out of a stream message: " + meof);
				}
			}
		}
	}

	/**
	 * Renders the map as one string in HashMap.toString form, for example {a=1, b=x}, with entry
	 * order left to the HashMap. An empty map writes nothing.
	 */
	private void mapMessageToOutputStream(Message message, OutputStream outputStream) {

		try {
			MapMessage mapMessage = (MapMessage) message;
			Enumeration mapNames = mapMessage.getMapNames();
			Map outputMap = new HashMap<String, String>();
			while (mapNames.hasMoreElements()) {
				String mapName = (String) mapNames.nextElement();
				try {
					// A null entry makes toString throw; the catch then retries with getString and
					// stores whatever it returns.
					String value = mapMessage.getObject(mapName).toString();
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Map entry [" + mapName + "] contents: " + value);
					}
					outputMap.put(mapName, value);
				} catch (Exception e) {
					Tracer.error("Exception getting Map entry [" + mapName + "] contents: ", e);
					Tracer.log("Trying getting string of a map message");
					String string = mapMessage.getString(mapName);

					if (Tracer.isDebugEnabled()) {
						Tracer.log("Map entry [" + mapName + "] string content: " + string);
					}
					outputMap.put(mapName, string);
				}
			}
			if (!outputMap.isEmpty()) {
				String outMessage = outputMap.toString();
				outputStream.write(outMessage.getBytes(ServerConfiguration.getServerEncoding()), 0, outMessage.getBytes(ServerConfiguration.getServerEncoding()).length);
			} else {
				Tracer.log("No content in jms MapMessage");
			}
		} catch (Exception ex) {
			Tracer.error("Exception creating an output stream out of a map message: ", ex);
		}
	}

	/**
	 * parse a given jms map message to the xml output document
	 * 
	 * @param mapMessage
	 *            the jms map message
	 * @param outputStream
	 *            the output stream which should contain the xml output document
	 * @throws JMSException
	 *             if the jms map message can't be read
	 */
	private void mapMessageToXmlOutputDocument(MapMessage mapMessage, OutputStream outputStream) throws JMSException {
		JMSMapOutputMessage outputMessage = new JMSMapOutputMessage();
		Enumeration mapNames = mapMessage.getMapNames();
		while (mapNames.hasMoreElements()) {
			String key = (String) mapNames.nextElement();
			// getString applies the JMS conversion rules. A value that cannot convert throws
			// JMSException, which reaches the catch in messageToOutputStream.
			String value = mapMessage.getString(key);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("mapMessageToXmlOutputDocument(): " + key + "=" + value);
			}
			JMSMapMessageKeyValuePair pair = new JMSMapMessageKeyValuePair(key, value);
			outputMessage.addPair(pair);
		}
		// The collected pairs are turned into a DOM by the model class and serialized straight to
		// the caller's stream.
		XmlUtil.documentToOutputStream(outputMessage.toDocument(), outputStream);
	}

	/**
	 * Reads the body in 1024-byte chunks until readBytes returns -1. For example, a 2500-byte body
	 * is written as 1024, 1024 and 452 bytes, leaving z at 452.
	 */
	private void bytesMessageToOutputStream(Message message, OutputStream outputStream) {
		BytesMessage bytesMessage = (BytesMessage) message;
		int j = 1024;
		byte[] b = new byte[j];
		int k = 0;
		int z = 0;
		boolean bo = false;
		try {
			while ((k = bytesMessage.readBytes(b, j)) != -1) {
				outputStream.write(b, 0, k);
				bo = true;
				z = k;
			}
			if (Tracer.isDebugEnabled()) {
				// Decodes only the last z bytes of the buffer with the platform default charset.
				Tracer.log("Last bytes of the bytes message: " + new String(b, 0, z));
			}
		} catch (Exception e) {
			Tracer.error("Exception reading bytes message: ", e);
			if (bo) {
				if (Tracer.isDebugEnabled()) {
					Tracer.log("Last bytes of the bytes message: " + new String(b, 0, z));
				}
			} else {
				Tracer.log("Bytes message could not be read or equals null");
			}
		}
	}

	/**
	 * The payload object is serialized to XML with XStream. byteArrayToObjectMessage reads the
	 * same XML form back.
	 */
	private void objectMessageToOutputStream(Message message, OutputStream outputStream) {

		try {
			Object object = ((ObjectMessage) message).getObject();

			XStream xstream = new XStream(new DomDriver());
			xstream.toXML(object, outputStream);

		} catch (Exception ex) {
			Tracer.error("Exception creating an outputstream out of an object message: ", ex);
		}
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Builds the outgoing message named by messageType; a name matching none of the five leaves
	 * message null. Any exception, including one from a null messageType, is rethrown as
	 * VelnonexException carrying the type name.
	 */
	public Message byteArrayToMessage(byte[] b, MessageProducer producer, boolean useMessageSelector, Session session) throws VelnonexException {

		Message message = null;
		try {

			if (messageType.equals("TextMessage")) {
				message = byteArrayToTextMessage(b, session);
			} else if (messageType.equals("BytesMessage")) {
				message = byteArrayToBytesMessage(b, session);
			} else if (messageType.equals("StreamMessage")) {
				message = byteArrayToStreamMessage(b, session);
			} else if (messageType.equals("MapMessage")) {
				if (model.isInputOutputAsXml()) {
					message = byteArrayToXmlMapMessage(b, session);
				} else {
					message = byteArrayToMapMessage(b, session);
				}
			} else if (messageType.equals("ObjectMessage")) {
				message = byteArrayToObjectMessage(b, session);
			}

			// Headers and properties are applied after the body is set, and the returned message
			// replaces the one built above.
			if (setMessagePropertiesEnabled || useMessageSelector) {
				message = setMessageHeaderAndProperties(message, producer);
			}

			Tracer.debug("Message created");

			return message;

		} catch (Exception ex) {
			Tracer.error("byteArrayToMessage: ", ex);
			throw new VelnonexException("JMSErrorWhileCreatingMessage", ex, messageType);
		}
	}

	/**
	 * If decoding fails, for example with an unknown charset, the error is logged and the message
	 * is returned without text.
	 */
	public Message byteArrayToTextMessage(byte[] b, Session session) throws JMSException {
		TextMessage message = session.createTextMessage();
		try {
			message.setText(new String(b, encoding));
		} catch (Exception ex) {

			Tracer.error("byteArrayToTextMessage:", ex);

		}
		Tracer.debug("Text message created: " + message);
		return message;
	}

	public Message byteArrayToStreamMessage(byte[] b, Session session) throws JMSException {
		StreamMessage message = session.createStreamMessage();
		// The whole array becomes a single bytes field, which streamMessageToOutputStream reads
		// back with readBytes.
		message.writeBytes(b);
		Tracer.debug("Stream message created: " + message);
		return message;
	}

	private Message byteArrayToBytesMessage(byte[] b, Session session) throws JMSException {
		BytesMessage message = session.createBytesMessage();
		message.writeBytes(b);
		Tracer.debug("Bytes message created: " + message);
		return message;
	}

	private Message byteArrayToMapMessage(byte[] b, Session session) throws JMSException {
		MapMessage message = session.createMapMessage();
		message.setBytes(MAP_MESSAGE_KEY, b);
		Tracer.debug("Map message created: " + message);
		return message;
	}

	private Message byteArrayToXmlMapMessage(byte[] b, Session session) throws JMSException, VelnonexException {
		MapMessage mapMessage = session.createMapMessage();
		// XmlUtil parses the bytes into a document, and the input model pulls the key/value pairs
		// out of it.
		JMSMapInputMessage inputMessage = new JMSMapInputMessage(XmlUtil.getDocument(b));
		for (JMSMapMessageKeyValuePair pair : inputMessage.getKeyValuePairs()) {
			String key = pair.getKey();
			Object value = pair.getValue();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("byteArrayToXmlMapMessage(): " + key + "=" + value);
			}
			// setObject accepts only the value types JMS allows in a map, so any other value type
			// throws, and byteArrayToMessage wraps that failure.
			mapMessage.setObject(pair.getKey(), pair.getValue());
		}

		return (mapMessage);
	}

	private Message byteArrayToObjectMessage(byte[] b, Session session) throws JMSException {
		ObjectMessage message = session.createObjectMessage();
		// An empty payload is replaced by a DateTimeAtCreation holding the current time, so the
		// message still carries an object.
		if (b.length == 0) {
			message.setObject(new DateTimeAtCreation(new Date(System.currentTimeMillis())));
		} else {
			XStream xstream = new XStream(new DomDriver());
			Object o = xstream.fromXML(new ByteArrayInputStream(b));
			// The XML is decoded by XStream. An object that is not Serializable fails this cast,
			// and byteArrayToMessage wraps that failure.
			message.setObject((Serializable) o);
		}
		Tracer.debug("Object message created: " + message);
		return message;
	}

	/**
	 * Each row is applied in order. The destination, expiration, redelivered, reply-to and
	 * timestamp header names are accepted but skipped. Delivery mode and priority go on the
	 * producer, so they affect every later send through it. Rows not matching a header name are
	 * typed by column 1, and an unknown type name is skipped. Any parse failure stops the loop,
	 * leaves earlier rows applied, and is rethrown wrapped.
	 */
	public Message setMessageHeaderAndProperties(Message message, MessageProducer producer) throws VelnonexException {
		Tracer.log("Setting message header and properties...");
		int i = 0;
		try {
			for (i = 0; i < messagePropertiesSize; i++) {
				if (messageHeaderAndProperties[i][0].equals("JMSCorrelationID")) {
					String correlationID = messageHeaderAndProperties[i][2];
					message.setJMSCorrelationID(correlationID);
				} else if (messageHeaderAndProperties[i][0].equals("JMSCorrelationIDAsBytes")) {
					// Converts the text with the platform default charset.
					byte[] correlationIDAsBytes = messageHeaderAndProperties[i][2].getBytes();
					message.setJMSCorrelationIDAsBytes(correlationIDAsBytes);
				} else if (messageHeaderAndProperties[i][0].equals("JMSDeliveryMode")) {
					// The value must be a JMS delivery mode constant: 1 for non-persistent or 2
					// for persistent.
					producer.setDeliveryMode(Integer.parseInt(messageHeaderAndProperties[i][2]));
				} else if (messageHeaderAndProperties[i][0].equals("JMSDestination")) {
					// can not be set
				} else if (messageHeaderAndProperties[i][0].equals("JMSExpiration")) {
					// can not be set
				} else if (messageHeaderAndProperties[i][0].equals("JMSMessageID")) {
					String id = messageHeaderAndProperties[i][2];
					Tracer.log("i: " + i + ", id: " + id);
					message.setJMSMessageID(id);
				} else if (messageHeaderAndProperties[i][0].equals("JMSPriority")) {
					producer.setPriority(Integer.parseInt(messageHeaderAndProperties[i][2]));
				} else if (messageHeaderAndProperties[i][0].equals("JMSRedelivered")) {
					// can not be set
				} else if (messageHeaderAndProperties[i][0].equals("JMSReplyTo")) {
					// can not be set
				} else if (messageHeaderAndProperties[i][0].equals("JMSTimestamp")) {
					// can not be set
				} else if (messageHeaderAndProperties[i][0].equals("JMSType")) {
					String type = messageHeaderAndProperties[i][2];
					message.setJMSType(type);
				}
				// PROPERTIES
				else if (messageHeaderAndProperties[i][1].equals("boolean")) {
					// Boolean.valueOf yields true only for "true" in any letter case; any other
					// text, including "yes", gives false.
					message.setBooleanProperty(messageHeaderAndProperties[i][0], Boolean.valueOf(messageHeaderAndProperties[i][2]));
				} else if (messageHeaderAndProperties[i][1].equals("byte")) {
					// Parsed as an int and narrowed, so "200" becomes -56. Only this branch trims
					// the text.
					byte b = (byte) Integer.parseInt(messageHeaderAndProperties[i][2].trim());
					message.setByteProperty(messageHeaderAndProperties[i][0], b);
				} else if (messageHeaderAndProperties[i][1].equals("double")) {
					message.setDoubleProperty(messageHeaderAndProperties[i][0], Double.parseDouble(messageHeaderAndProperties[i][2]));
				} else if (messageHeaderAndProperties[i][1].equals("float")) {
					message.setFloatProperty(messageHeaderAndProperties[i][0], Float.parseFloat(messageHeaderAndProperties[i][2]));
				} else if (messageHeaderAndProperties[i][1].equals("int")) {
					message.setIntProperty(messageHeaderAndProperties[i][0], Integer.parseInt(messageHeaderAndProperties[i][2]));
				} else if (messageHeaderAndProperties[i][1].equals("long")) {
					message.setLongProperty(messageHeaderAndProperties[i][0], Long.parseLong(messageHeaderAndProperties[i][2]));
				} else if (messageHeaderAndProperties[i][1].equals("Object")) {
					// The property value is the raw String from column 2, not a parsed object.
					message.setObjectProperty(messageHeaderAndProperties[i][0], messageHeaderAndProperties[i][2]);
				} else if (messageHeaderAndProperties[i][1].equals("short")) {
					message.setShortProperty(messageHeaderAndProperties[i][0], Short.parseShort(messageHeaderAndProperties[i][2]));
				} else if (messageHeaderAndProperties[i][1].equals("String")) {
					message.setStringProperty(messageHeaderAndProperties[i][0], messageHeaderAndProperties[i][2]);
				}
			}
			return message;
		} catch (Exception ex) {
			Tracer.error("setMessageHeaderAndProperties: ", ex);
			throw new VelnonexException("MessageHeaderOrPropertyCouldNotSet", ex);
		}
	}

	/**
	 * Must match one of the five type names exactly, including case, or byteArrayToMessage builds
	 * no message.
	 */
	public void setMessageType(String messageInstance) {
		messageType = messageInstance;
	}

	public boolean isSetMessagePropertiesEnabled() {
		return setMessagePropertiesEnabled;
	}

	public void setSetMessagePropertiesEnabled(boolean setMessagePropertiesToCreatedMessages) {
		this.setMessagePropertiesEnabled = setMessagePropertiesToCreatedMessages;
	}

	/**
	 * @return messagePropertiesAndHeaders
	 */
	public String[][] getMessageHeaderAndProperties() {
		return messageHeaderAndProperties;
	}

	public void setMessageHeaderAndProperties(String[][] headerAndProperties) {
		this.messageHeaderAndProperties = headerAndProperties;
	}

	public int getMessagePropertiesSize() {
		return messagePropertiesSize;
	}

	public void setMessagePropertiesSize(int messagePropertiesSize) {
		this.messagePropertiesSize = messagePropertiesSize;
	}

	/**
	 * @return jms model containing the rest of the properties of the plugin
	 */
	public JMSModel getJMSModel() {
		return model;
	}

	/**
	 * The model's XML flag drives the MapMessage branch in both directions, so it must be set
	 * before any map message is converted.
	 */
	public void setJMSModel(JMSModel model) {
		this.model = model;
	}

}
