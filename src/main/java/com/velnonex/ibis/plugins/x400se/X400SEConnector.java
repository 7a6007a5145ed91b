/*
 * Connects the integration runtime to an X.400 message store through one connection factory that
 * all instances share, working in the direction that the module properties select. As an input
 * connector, execute lists the messages that pass the Subject/From filter, then sorts and trims
 * them. It then writes either an XML document of those messages or the raw bytes of one body part
 * of the first message, sends IPNs, and can delete what it processed. As an output connector, it
 * sends either every message parsed from XML input or one message built from the raw input, and
 * stores the resulting IDs as system connection properties. execute and testConnection hold the
 * static fair ISODE_LOCK and give the connection back to the factory in finally; the other methods
 * describe the connection identity and the variables the module publishes.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Connector for the ISODE X400SE interface.
 */
public final class X400SEConnector implements I_IBIS_SC_PluginInterface, I_IBIS_ModuleVariablesInfoProvider, X400SEStatics {

	private static final IBISTracer Tracer = IBISTracer.getTracer(X400SEConnector.class);

	/**
	 * Static and fair, so it spans every connector instance: execute and testConnection each hold
	 * it for their whole run, which lets one thread at a time use a connection, in the order the
	 * threads asked.
	 */
	static final ReentrantLock ISODE_LOCK = new ReentrantLock(true);

	private static final X400SEConnectionFactory connectionFactory = new X400SEConnectionFactory();

	/**
	 * 1800, the keep-alive timeout passed to the connection data when x400.keepaliveTimeout is not
	 * set.
	 */
	private static final int KEEP_ALIVE_DEFAULT_VALUE = 30 * 60;

	/**
	 * Default for x400.input.limit, the attachment size limit handed to every fetchMessage call.
	 */
	private static final int INPUT_ATTACHMENT_LIMIT_DEFAULT_VALUE = 20000000;

	/**
	 * Constructor.
	 */
	public X400SEConnector() {
		// The factory is static, so every new connector instance runs init again on the same
		// shared factory.
		connectionFactory.init(new X400SEConnectionFactory.IBISControllerWrapperImpl());
	}

	@Override
	public final void execute(final InputStream[] inputMessages, final InputStream[] propertyMessages, final OutputStream[] outputMessages, final OutputStream[] propertyOutputMessages) throws VelnonexException {
		// The lock is taken before the try, and the finally below releases it on every exit path,
		// including the early return and any exception.
		ISODE_LOCK.lock();
		Tracer.debug("execute(...)");
		
		X400SEConnection connection = null;
		try {
			Tracer.debug("Init properties");
			// Index 0 carries the module settings; index 1 carries the system connection
			// properties, which the code fills and then writes to propertyOutputMessages[1].
			IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyMessages[0]);
			IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);
			
			X400SEUtils.prepareProperties(ph);
			
			// The keep-alive flag goes to the factory along with the connection data, and the
			// finally hands the connection back even if this call fails and leaves it null.
			connection = connectionFactory.getConnection(new X400SEConnectionData(
					ph.getProperty("x400.pa.address", ""),
					X400SEORAddress.orAddress(ph.getProperty("x400.or.address", "")),
					ph.getProperty("x400.dn", ""),
					ph.getProperty("x400.password", ""),
					ph.getLongProperty("x400.keepaliveTimeout", KEEP_ALIVE_DEFAULT_VALUE)
			), ph.getBoolProperty("x400.keepalive"));

			if (ph.isInputConnector()) {
				Tracer.debug("Input connector");
				
				Tracer.debug("Get message list");
				
				// If x400.output.filter is absent, the filter gets no rules and accepts every
				// message.
				X400SEDefaultMessageFilter filter = new X400SEDefaultMessageFilter((MapProperty) ph.get("x400.output.filter"));

				boolean getNewMessagesOnly = ph.getBoolProperty("x400.output.newmessagesonly", false);
				List<X400SEMSMessage> msgs = X400SEMSUtils.getMessageList(connection.getSession(), filter, getNewMessagesOnly);

				Tracer.debug("Sort messages: " + ph.getProperty("x400.sort"));
				Tracer.debug("Order: " + ph.getProperty("x400.output.order"));
				if (ph.isProperty("x400.sort", "alpha")) {
					Collections.sort(msgs, new AlphaComparator());
					if (ph.isProperty("x400.output.order", "Desc")) {
						Collections.reverse(msgs);
					}
				} else {
					// Any sort value other than alpha falls back to send date, ascending; Desc
					// reverses either order afterwards, so the limit below keeps the newest or the
					// last entries.
					Collections.sort(msgs, new SendDateComparator());
					if (ph.isProperty("x400.output.order", "Desc")) {
						Collections.reverse(msgs);
					}
				}
				
				// 0 means no limit. Data output can emit only one message, so any other style
				// forces 1.
				int limit = ph.getIntProperty("x400.numberLimit", 0);
				if (!ph.isProperty("x400.output.style", "XML")) {
					Tracer.debug("Limit set to 1 because of data output.");
					limit = 1;
				}
				Tracer.debug("Apply limits: " + limit);
				// Trims the list in place to its first limit entries; with 10 messages and a limit
				// of 3, indices 3 to 9 are cleared. A limit above the list size leaves the list
				// unchanged.
				if (limit > 0 && limit <= msgs.size()) {
					msgs.subList(limit, msgs.size()).clear();
				}
				Tracer.debug("Messages after limit: " + msgs.size());
				
				int attachmentSizeLimit = ph.getIntProperty("x400.input.limit", INPUT_ATTACHMENT_LIMIT_DEFAULT_VALUE);
				Tracer.debug("Attachment size limit: " + attachmentSizeLimit);
				boolean rawGeneralText = ph.getBoolProperty("x400.output.attachment.raw");
				Tracer.debug("RAW GENERAL TEXT");

				List<X400SEMSMessage> processedMessages = new ArrayList<>();

				if (ph.isProperty("x400.output.style", "XML")) {
					Tracer.debug("XML output");
					// Full content is fetched only when this is true; otherwise each message is
					// written from the data it already had when listed.
					boolean withAttachment = ph.getBoolProperty("x400.output.style.index.data", true);
					Tracer.debug("With attachments: " + withAttachment);
					boolean base64 = ph.getBoolProperty("x400.output.attachment.base64");
					Tracer.debug("Attachments data always base64 :" + base64);
					// write out the selected messages as XML
					IBISXMLStreamWriter xmlWriter = new IBISXMLStreamWriter(new OutputStreamWriter(outputMessages[0], "UTF-8"));
					xmlWriter.writeStartDocument("UTF-8", "1.0");
					xmlWriter.writeStartElement("IBISX400Messages");

					for (X400SEMSMessage msg : msgs) {
						try {
							// Each message is serialized into its own buffer first, so a message
							// that fails partway adds no partial element to the main document.
							StringWriter msgStringWriter = new StringWriter();
							IBISXMLStreamWriter msgXmlWriter = new IBISXMLStreamWriter(msgStringWriter);
							if (withAttachment) {
								X400SEMSUtils.fetchMessage(connection.getSession(), msg, attachmentSizeLimit, rawGeneralText, true);
							}
							msg.writeTo(msgXmlWriter, base64);
							xmlWriter.writeRawElement(msgStringWriter.toString());
							processedMessages.add(msg);
						} catch (Throwable ex) {
							Tracer.warn("Failed to convert message to xml.");
							Tracer.warn(ex);
							// A failed message is skipped by default and stays out of
							// processedMessages, so it gets no IPN and no deletion; setting
							// xmlIgnoreError to false aborts the whole run instead.
							if (!ph.getBoolProperty("x400.output.xmlIgnoreError", true)) {
								throw new X400SEException("Error during message to xml conversion.", ex);
							}
						}
					}
					xmlWriter.writeEndElement();
					xmlWriter.writeEndDocument();
					xmlWriter.close();
					// send IPNs if necessary
					if (withAttachment) {
						for (X400SEMSMessage msg : processedMessages) {
							sendIPN(msg);
						}
					}
				} else {
					Tracer.debug("DATA output");
					// write out the first messages as input data
					if (msgs.isEmpty()) {
						Tracer.debug("No messages found.");
						// The finally block still gives back the connection and releases the lock
						// on this path.
						return;
					}
					X400SEMSMessage msg = msgs.get(0);

					X400SEMSUtils.fetchMessage(connection.getSession(), msg, attachmentSizeLimit, rawGeneralText, true);
					
					// 1-based: an index of 2 selects parts.get(1), and a message with only one
					// part throws NoAttachmentFound.
					int attachmentIndex = ph.getIntProperty("x400.output.attachment.index", 1);
					
					List<X400SEMessagePart> parts = msg.getBodyParts();
					if (parts.size() < attachmentIndex) {
						throw new X400SEException("X400SEConnectorNoAttachmentFound");
					}
					X400SEMessagePart part = parts.get(attachmentIndex - 1);
					// Only X400SEMessageBodyPart parts can be written out as the result stream.
					if (!(part instanceof X400SEMessageBodyPart)) {
						Tracer.debug("The choosen attachment is not writable attachment type.");
						throw new X400SEException("X400SEConnectorNoAttachmentFound");
					}
					((X400SEMessageBodyPart) part).writeTo(outputMessages[0]);
					outputMessages[0].close();
					// set the system connection properties if needed
					if (msg.getSubjectID() != null) {
						sph.setProperty("x400.subject-id", msg.getSubjectID());
					}
					if (msg.getMessageID() != null) {
						sph.setProperty("x400.message-id", msg.getMessageID());
					}
					if (msg.getIPMID() != null) {
						sph.setProperty("x400.ipm-id", msg.getIPMID());
					}
					if (msg.getSubjectIPM() != null) {
						sph.setProperty("x400.subject-ipm", msg.getSubjectIPM());
					}
					if (msg.getFrom() != null) {
						sph.setProperty("x400.from", msg.getFrom());
					}
					processedMessages.add(msg);
					// send IPN if necessary
					sendIPN(msg);
				}
				
				// Deletion runs after all output and IPNs and covers only processed messages;
				// messages whose fetch-for-delete fails are collected under NonDeletedMessage.
				boolean deleteMsg = ph.getBoolProperty("x400.output.delete");
				boolean ignoreErrors = ph.getBoolProperty("x400.output.ignore.errors");

				Element root = DocumentHelper.createElement("NonDeletedMessage");
				Document doc = DocumentHelper.createDocument(root);
				for (X400SEMSMessage msg : processedMessages) {
					if (deleteMsg) {
						deleteMsg(connection, attachmentSizeLimit, rawGeneralText, msg, ignoreErrors, root);
					}
				}
				// The property is published only when at least one message could not be prepared
				// for deletion.
				if (!XmlUtil.getAllElements(root).isEmpty()) {
					Tracer.debug("Output variable x400.nonDeletableMessages value : " + doc.asXML());
					sph.setProperty("x400.nonDeletableMessages", doc.asXML(), "XmlDocument");
				}
			} else if (ph.isOutputConnector()) {
				// send a message from "Send To" connector
				Tracer.debug("Output connector. Input style: " + ph.getProperty("x400.input.style"));

				if (ph.isProperty("x400.input.style", "XML")) {

					Element root = DocumentHelper.createElement("ListOfMessageIDs");
					Document doc = DocumentHelper.createDocument(root);
					
					// Each message comes from the XML input stream; x400.to is added as an extra
					// recipient on top of those in the XML, and x400.subject replaces the subject
					// only when it is set.
					for (X400SEMSMessage msg : new X400SEMSMessageList(inputMessages[0])) {
						// Add missing properties.						
						if (StringUtil.isSet(ph.getProperty("x400.to"))) {
							msg.addRecipient(new X400SERecipient(65537, ph.getProperty("x400.to"), ph.getIntProperty("x400.to.ipn", 0), ph.getIntProperty("x400.to.tn", 0)));
						}
						if (StringUtil.isSet(ph.getProperty("x400.subject"))) {
							msg.setSubject(ph.getProperty("x400.subject"));
						}
						// Send message itself.
						int status = X400SEMSUtils.sendMessage(connection.getSession(), msg, ph.getProperty("x400.or.address", ""));
						// The status returned by sendMessage is recorded next to the message ID of
						// each sent message, in input order.
						addMessageIdToOutputXML(root, msg.getMessageID(), status);
					}
					if (doc != null) {
						Tracer.debug("Output variable x400.message-ids value : " + doc.asXML());
						sph.setProperty("x400.message-ids", doc.asXML(), "XmlDocument");
					}
				} else {
					// construct a message and body part from inbound data
					X400SEMSMessage msg = new X400SEMSMessage();
					// Data style builds exactly one message with one recipient and one body part
					// from the whole input stream.
					msg.addRecipient(new X400SERecipient(65537, ph.getProperty("x400.to", ""), ph.getIntProperty("x400.to.ipn", 0), ph.getIntProperty("x400.to.tn", 0)));
					msg.setSubject(ph.getProperty("x400.subject", ""));
					String bpType = ph.getProperty("x400.input.data.type");
					Tracer.debug("Body part type: " + bpType);
					// Only the IA5, ISO8859_1 and ISO8859_2 types decode the input with this
					// charset; ISO8859_1_RAW, BINARY and FILE pass the bytes through as they are.
					String inputCharset = ph.getProperty("x400.input.data.encoding", "UTF-8");
					
					if ("IA5".equals(bpType)) {
						X400SEStringBodyPart part = new X400SEStringBodyPart("IA5");
						part.setValue(IBISUtilsHandler.readStream(inputMessages[0]).toString(inputCharset));
						msg.addBodyPart(part);
					} else if ("ISO8859_1".equals(bpType)) {
						X400SEStringBodyPart part = new X400SEStringBodyPart("ISO8859_1");
						part.setValue(IBISUtilsHandler.readStream(inputMessages[0]).toString(inputCharset));
						msg.addBodyPart(part);
					} else if ("ISO8859_1_RAW".equals(bpType)) {
						X400SEStringBodyPart part = new X400SEStringBodyPart("ISO8859_1_RAW");
						part.setData(IBISUtilsHandler.readStream(inputMessages[0]).toByteArray());
						msg.addBodyPart(part);
					} else if ("ISO8859_2".equals(bpType)) {
						X400SEStringBodyPart part = new X400SEStringBodyPart("ISO8859_2");
						part.setValue(IBISUtilsHandler.readStream(inputMessages[0]).toString(inputCharset));
						msg.addBodyPart(part);
					} else if ("BINARY".equals(bpType)) {
						X400SEBinaryBodyPart part = new X400SEBinaryBodyPart();
						part.setData(IBISUtilsHandler.readStream(inputMessages[0]).toByteArray());
						msg.addBodyPart(part);
					} else if ("FILE".equals(bpType)) {
						X400SEFileTransferBodyPart part = new X400SEFileTransferBodyPart();
						part.setFileName(ph.getProperty("x400.input.data.name", ""));
						// The file body part takes the time of sending as its last-modified date.
						part.setLastModified(new Date());
						part.setData(IBISUtilsHandler.readStream(inputMessages[0]).toByteArray());
						msg.addBodyPart(part);
					} else {
						// An unset or unknown type fails before anything is sent.
						throw new VelnonexException("Unknown value for x400.input.data.type");
					}
					
					X400SEMSUtils.sendMessage(connection.getSession(), msg, ph.getProperty("x400.or.address", ""));
					// store some IDs in variables
					if (msg.getMessageID() != null) {
						sph.setProperty("x400.message-id", msg.getMessageID());
					}
					if (msg.getIPMID() != null) {
						sph.setProperty("x400.ipm-id", msg.getIPMID());
					}
				}
			}
			
			// write properties output
			sph.writeAsXml(propertyOutputMessages[1]);
		} catch (VelnonexException ex) {
			// Connector exceptions, including X400SEException, pass through as they are; any other
			// exception is wrapped under the generic connector error key.
			throw ex;
		} catch (Exception ex) {
			throw new X400SEException(ex);
		} finally {
			try {
				// Errors while returning the connection are only traced, so they can neither hide
				// the original exception nor stop the unlock that follows.
				connectionFactory.returnConnection(connection);
			} catch (Throwable t) {
				Tracer.debug(t);
			}
			ISODE_LOCK.unlock();
		}
	}

	/**
	 * Adds one MessageData entry, with MessageId and the numeric send status as text, to the
	 * ListOfMessageIDs document.
	 */
	private void addMessageIdToOutputXML(Element root, String messageID, int status) {
		Tracer.debug("adding message id to output xml.." + messageID);

		Element messageDataElement = root.addElement("MessageData");
		Element messageIdElement = messageDataElement.addElement("MessageId");
		messageIdElement.setText(messageID);
		
		Element statusElement = messageDataElement.addElement("Status");
		statusElement.setText(String.valueOf(status));
	}
	
	/**
	 * Deletion needs the store-side message object, so a message listed without it is fetched
	 * first (the final flag passed is false). If that fetch fails, the ID is recorded as not
	 * deleted before the code either returns (when ignoreErrors is set) or rethrows.
	 */
	private void deleteMsg(X400SEConnection connection, int attachmentSizeLimit, boolean rawGeneralText, X400SEMSMessage msg, boolean ignoreErrors, Element root) throws X400SEException {
		if (msg.getMSMessage() == null) {
			// message not fetched; message deletion works on MS messages only.
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Deletion works only on fetched messages... fetching " + msg.getSequenceNumber());
			}
			try {
				X400SEMSUtils.fetchMessage(connection.getSession(), msg, attachmentSizeLimit, rawGeneralText, false);
			} catch (Exception ex) {
				addDeletedMessageIdToOutputXML(root, msg.getMessageID());
				if (ignoreErrors) {
					Tracer.warn("Ignoring failed deletion during Fetching mail.");
					return;
				} else {
					Tracer.warn("Fetching mail for deletion failed.");
					throw ex;
				}
			}
		}
		X400SEMSUtils.deleteMessage(msg);
	}
	
	private void addDeletedMessageIdToOutputXML(Element root, String messageID) {
		Tracer.debug("adding message id to output xml.." + messageID);

		Element messageDataElement = root.addElement("MessageData");
		Element messageIdElement = messageDataElement.addElement("MessageId");
		messageIdElement.setText(messageID);
	}

	
	/**
	 * An IPN is sent only for real messages that are not themselves IPNs, which keeps
	 * notifications from being sent in reply to notifications.
	 */
	private void sendIPN(X400SEMSMessage msg) {
		if (msg.isMessage() && !msg.isIPN()) {
			X400SEMSUtils.sendIPN(msg.getMSMessage());
		} else {
			Tracer.debug("IPN not sent because type is not message or message is IPN.");
		}		
	}

	@Override
	public final String getSystemConnectionIdentifier(final String moduleId, final String moduleName, final IBISPluginPropertyHandler propertyHandler) {
		String scIdentifier = "X400SE_";
		String serverName = propertyHandler.getProperty("x400.or.address");
		if (serverName == null || "".equals(serverName)) {
			scIdentifier += moduleId;
		} else {
			scIdentifier += serverName;			
		}
		Tracer.debug("getSystemConnectionIdentifierk: return scIdentifier=" + scIdentifier);
		return scIdentifier;
	}

	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		HashMap<String, String> serverDetails = new HashMap<String, String>();
		String serverName = propertyHandler.getProperty("x400.or.address");
		if (serverName != null && !"".equals(serverName)) {
			serverDetails.put("serverUrl", serverName);
		}
		
		return serverDetails;
	}
	
	@Override
	public final void testConnection(final IBISPluginPropertyHandler ph) throws VelnonexException {
		ISODE_LOCK.lock();
		Tracer.debug("joining testConnection()");
		X400SEConnection connection = null;
		try {
			X400SEUtils.prepareProperties(ph);
			connection = connectionFactory.getConnection(new X400SEConnectionData(
					ph.getProperty("x400.pa.address", ""),
					X400SEORAddress.orAddress(ph.getProperty("x400.or.address", "")),
					ph.getProperty("x400.dn", ""), 
					ph.getProperty("x400.password", ""),
					ph.getLongProperty("x400.keepaliveTimeout", KEEP_ALIVE_DEFAULT_VALUE)
			), ph.getBoolProperty("x400.keepalive"));
		} finally {
			try {
				connectionFactory.returnConnection(connection);
			} catch (Throwable t) {
				Tracer.debug(t);
			}
			ISODE_LOCK.unlock();
		}
	}
	
	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
		List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
		
		if (moduleProperties.getBoolProperty("InputConnector") && !moduleProperties.getBoolProperty("OutputConnector")) {
			if (!moduleProperties.isProperty("x400.output.style", "XML")) {
				varDefs.add(new IBISModuleVariableInfo("x400.subject-id"));
				varDefs.add(new IBISModuleVariableInfo("x400.message-id"));
				varDefs.add(new IBISModuleVariableInfo("x400.ipm-id"));
				varDefs.add(new IBISModuleVariableInfo("x400.subject-ipm"));
				varDefs.add(new IBISModuleVariableInfo("x400.from"));
			}
		} else if (moduleProperties.getBoolProperty("OutputConnector") && !moduleProperties.getBoolProperty("InputConnector")) {
			if (!moduleProperties.isProperty("x400.input.style", "XML")) {
				varDefs.add(new IBISModuleVariableInfo("x400.message-id"));
				varDefs.add(new IBISModuleVariableInfo("x400.ipm-id"));
			}
		}

		return varDefs;
	}
	
	@Override
	public Set<String> getModuleVariableNames() {
		Set<String> varNames = new HashSet<String>();		
		varNames.add("x400.subject-id");
		varNames.add("x400.message-id");
		varNames.add("x400.ipm-id");
		varNames.add("x400.subject-ipm");
		varNames.add("x400.from");
		return varNames;
	}

	/**
	 * Every rule must pass for a message to be accepted; a rule named other than Subject or From,
	 * or with an unknown condition, evaluates false and so rejects every message.
	 */
	private static class X400SEDefaultMessageFilter implements X400SEMessageFilter, X400SEStatics {
		/* Fields */
		private IBISProperty[] filters;

		public X400SEDefaultMessageFilter(MapProperty filterRules) {
			if (filterRules != null) {
				this.filters = filterRules.getPropertyArray();
			}
		}

		@Override
		public boolean accept(X400SEMessage msg) {
			if (filters == null) {
				return true;
			}
			boolean accept = true;
			for (IBISProperty filter : filters) {
				boolean tmpok = false;
				String condition = filter.getAttribute("condition");
				if ("Subject".equals(filter.getName())) {
					tmpok = evaluateFilter(msg.getSubject(), filter.getStringValue(), condition);
				} else if ("From".equals(filter.getName())) {
					tmpok = evaluateFilter(msg.getFrom(), filter.getStringValue(), condition);
				}
				if (!tmpok) {
					accept = false;
				}
			}
			return accept;
		}

		private boolean evaluateFilter(String haystack, String needle, String condition) {

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("evaluateFilter: " + haystack + " " + condition + " " + needle);
			}

			// A null subject, sender or rule value is treated as empty; an empty needle therefore
			// matches every message under filterContains.
			if (haystack == null) {
				haystack = "";
			}
			if (needle == null) {
				needle = "";
			}

			boolean res = false;
			if ("filterContains".equals(condition)) {
				// Case-insensitive substring test, so a needle of "REPORT" matches the subject
				// "daily report".
				res = haystack.toLowerCase().contains(needle.toLowerCase());
			} else if ("filterContainsNot".equals(condition)) {
				res = !haystack.toLowerCase().contains(needle.toLowerCase());
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Result: " + res);
			}
			return res;

		}
	}

	private static class AlphaComparator implements Comparator<X400SEMessage> {
		@Override
		public int compare(X400SEMessage first, X400SEMessage second) {
			// A missing subject sorts as an empty string.
			String a = first.getSubject() == null ? "" : first.getSubject();
			String b = second.getSubject() == null ? "" : second.getSubject();
			// Case-insensitive, so "alpha" and "Alpha" compare equal and keep their relative order
			// under Collections.sort.
			return String.CASE_INSENSITIVE_ORDER.compare(a, b);
		}
	}

	private static final class SendDateComparator implements Comparator<X400SEMessage> {
		
		@Override
		public int compare(X400SEMessage a, X400SEMessage b) {
			// A missing date, or one whose getter throws, counts as 0, so such messages sort
			// before all dated ones in ascending order.
			long aSend = 0;
			try {
				Date date = a.getSentDate();
				if (date != null) {
					aSend = date.getTime();
				}
			} catch (Exception e) {
				// no date
			}
			long bSend = 0;
			try {
				Date date = b.getSentDate();
				if (date != null) {
					bSend = date.getTime();
				}
			} catch (Exception e) {
				// no date
			}
			// The long difference is reduced to its sign, so no cast of a large difference to int
			// can flip the result.
			long diff = aSend - bSend;
			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			} else {
				return 0;
			}
		}
		
	}

}
