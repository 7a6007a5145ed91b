/*
 * Represents one event record (type, info, affected object, timestamp, user, optional additional
 * data and client id) and converts it to and from XML. asXMLElement builds a dom4j element, while
 * the two writeTo methods stream the same element layout through StAX. The stream overload that
 * takes a writer is the shared piece: the OutputStream overload wraps it in a document, and
 * EventDataList calls it once per event inside its list root. The nested Factory reads an Event
 * element back by child name and picks a TestEventData or a plain EventData. The constructors
 * stamp the current time, and the Factory replaces that stamp with the parsed one.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.output.CountingOutputStream;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Containing a single eventdata element from the database. The list of all 
 * events is handled by EventDataList.
 * 
 */
public class EventData implements Serializable{

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(EventData.class);

	/**
	 * These three placeholders replace a null object name, object id or client id in both XML
	 * outputs, so those elements always carry text.
	 */
	public static final String UNDEFINED_OBJECT_NAME = "";

	public static final String UNDEFINED_OBJECT_ID = "-1";

	public static final String UNDEFINED_CLIENT_ID = "-1";

	/**
	 * Definition of the different EventTypes
	 */
	public static final String NO_EVENT = "";
	/**
	 * Event type values. They are compared case-insensitively by isDefaultEvent and isEventType,
	 * so stored types may differ in case.
	 */
	public static final String MODULE_EVENT = "ModuleEvent";
	public static final String WORKFLOW_EVENT = "WorkflowEvent";
	public static final String GLOBAL_VARIABLE_EVENT = "GlobalVariableEvent";
	public static final String WORKFLOW_GROUP_EVENT = "WorkflowGroupEvent";
	public static final String USER_EVENT = "UserEvent";
	public static final String PLUGIN_EVENT = "PluginEvent";
	public static final String CONFIGURATION_EVENT = "ConfigurationEvent";
	public static final String ISMESSAGE_EVENT = "ISMessageEvent";
	public static final String REPOSITORY_EVENT = "RepositoryEvent";
	public static final String VERSION_TAG_EVENT ="VersionTagEvent";
	public static final String REVISION_TAG_EVENT = "RevisionTagEvent";
	public static final String TAG_EVENT = "TagEvent";
	public static final String TASK_EVENT = "TaskEvent";
	public static final String QUEUE_MANAGER_EVENT = "QueueManagerEvent";
	public static final String SYSTEM_LOG_EVENT = "SystemLogEvent";
	public static final String BUSINESS_LOG_EVENT = "BusinessLogEvent";
	public static final String AUDIT_LOG_EVENT = "AuditLogEvent";
	public static final String CONNECTION_LOG_EVENT = "ConnectionLogEvent";
	public static final String KEY_MANGER_EVENT = "KeyManagerEvent";
	public static final String SCHEDULER_EVENT = "SchedulerEvent";
	public static final String PROCESS_LOG_EVENT = "ProcessLogEvent";
	public static final String TEST_EVENT = "TestEvent";
	public static final String CLUSTER_NODE_EVENT = "ClusterNodeEvent";
	public static final String EDI_RULES_EVENT = "EDIRulesEvent";
	
	/**
	 * Event info values that describe what happened to the object. They are matched
	 * case-insensitively through isEventInfo.
	 */
	public static final String OBJECT_CREATION = "ObjectCreation";
	public static final String OBJECT_DELETION = "ObjectDeletion";
	public static final String OBJECT_RENAMED  = "ObjectRenamed";
	public static final String OBJECT_MODIFICATION	= "ObjectModification";
	public static final String OBJECT_MOVEMENT = "ObjectMovement";


	private String myEventType = null;

	private String myEventInfo = null;

	private String myObjectName = null;
	
	private String myObjectId = null;
	
	private String myEventTimeDate = null;
	
	private String myUserName = null;
	
	private String myAdditionalEventData = null;

	/**
	 * Stays "-1" when the ClientUID constructor receives null, and is then written as-is.
	 */
	private String myClientId = UNDEFINED_CLIENT_ID;

	/**
	 * This method checks, if the eventData has to be written to the server database.
	 * 
	 * @param eventType
	 * @param eventUserName
	 * @param context
	 * @return
	 */
	public static boolean isDefaultEvent(String eventType, String eventUserName, ModelChangeContext context){
		// The result depends on eventType alone, matched case-insensitively against eleven types;
		// eventUserName and context are not read. For example, "moduleevent" gives true and
		// "TaskEvent" gives false. A null eventType throws a NullPointerException.
		if (eventType.equalsIgnoreCase(USER_EVENT) || 
				eventType.equalsIgnoreCase(CONFIGURATION_EVENT) || 
				eventType.equalsIgnoreCase(ISMESSAGE_EVENT) || 
				eventType.equalsIgnoreCase(REVISION_TAG_EVENT) || 
				eventType.equalsIgnoreCase(VERSION_TAG_EVENT) ||
				eventType.equalsIgnoreCase(TAG_EVENT) || 
				eventType.equalsIgnoreCase(MODULE_EVENT) || 
				eventType.equalsIgnoreCase(WORKFLOW_EVENT) || 
				eventType.equalsIgnoreCase(GLOBAL_VARIABLE_EVENT) || 
				eventType.equalsIgnoreCase(WORKFLOW_GROUP_EVENT) || 
				eventType.equalsIgnoreCase(REPOSITORY_EVENT)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * returns true if the eventType is one of the listed types
	 * @param types
	 * @return
	 */
	public boolean isEventType(String ...types) {
		// Matching is delegated to StringUtil against the current event type.
		return StringUtil.equalsIgnoreCase(myEventType, types);
	}
	
	/**
	 * returns true if the eventInfo is one of the listed types
	 * @param types
	 * @return
	 */
	public boolean isEventInfo(String ...types) {
		return StringUtil.equalsIgnoreCase(myEventInfo, types);
	}
	
	/**
	 * Constructor used for most events with AdditionalEventInfo as string.
	 * @param eventType
	 * @param eventInfo
	 * @param objectName
	 * @param objectId
	 * @param userName
	 * @param additionalEventData
	 * @param clientId
	 */
	@Deprecated
	public EventData(String eventType, String eventInfo, String objectName,
			String objectId, String userName, 
			String additionalEventData, String clientId){
		// The clientId is stored exactly as given. The timestamp is set last, to the construction
		// time.
		myEventType = eventType;
		myEventInfo = eventInfo;
		myObjectName = objectName;
		myObjectId = objectId;
		myUserName = userName;
		myAdditionalEventData = additionalEventData;
		myClientId = clientId;
		setEventTimeDateToCurrentDate();
	}
	
	/**
	 * Constructor used for most events with AdditionalEventInfo as string and
	 * for ClientEvents with remote session.
	 * @param eventType
	 * @param eventInfo
	 * @param objectName
	 * @param objectId
	 * @param userName
	 * @param additionalEventData
	 * @param clientUID
	 */
	public EventData(String eventType, String eventInfo, String objectName,
			String objectId, String userName, 
			String additionalEventData, ClientUID clientUID){
		myEventType = eventType;
		myEventInfo = eventInfo;
		myObjectName = objectName;
		myObjectId = objectId;
		myUserName = userName;
		myAdditionalEventData = additionalEventData;
		// A null clientUID is only logged, with a fresh NullPointerException attached for its
		// stack trace. Construction continues and the client id keeps its "-1" default.
		if(clientUID == null){
			Tracer.error("ClientUID is NULL ", new NullPointerException());
		} else {
			myClientId = clientUID.getUID();
		}
		setEventTimeDateToCurrentDate();
	}

	
	public String getEventType() {
		return myEventType;
	}

	public void setEventType(String eventType) {
		myEventType = eventType;
	}

	public String getEventInfo() {
		return myEventInfo;
	}

	public void setEventInfo(String eventInfo) {
		myEventInfo = eventInfo;
	}

	public String getObjectName() {
		return myObjectName;
	}

	public void setObjectName(String objectName) {
		myObjectName = objectName;
	}

	public String getObjectId() {
		return myObjectId;
	}

	public void setObjectId(String objectId) {
		myObjectId = objectId;
	}

	public String getClientId() {
		return this.myClientId;
	}

	public void setClientId(String clientId) {
		this.myClientId = clientId;
	}

	public String getEventTimeDate() {
		return myEventTimeDate;
	}

	public void setEventTimeDate(String eventTimeDate) {
		myEventTimeDate = eventTimeDate;
	}

	public void setEventTimeDateToCurrentDate(){
		// Stores the milliseconds since the epoch as a decimal string, so the timestamp field
		// stays a String like every other field.
		this.setEventTimeDate(String.valueOf(System.currentTimeMillis()));
	}

	public String getUserName() {
		return myUserName;
	}

	public void setUserName(String userName) {
		myUserName = userName;
	}

	public String getAdditionalEventData() {
		return myAdditionalEventData;
	}

	public void setAdditionalEventData(String additionalEventData) {
		myAdditionalEventData = additionalEventData;
	}

	/**
	 * EventData to XML Element.
	 * @return
	 */
	public Element asXMLElement(){
		// The child order here must stay in step with writeTo(XMLStreamWriter) so the DOM and
		// streamed forms match. The Factory reads children by name, so parsing does not depend on
		// this order.
		Element eventElement = DocumentHelper.createElement("Event");
		eventElement.addElement("EventType")
			.addText(this.getEventType());
		eventElement.addElement("EventInfo")
			.addText(this.getEventInfo());
		eventElement.addElement("ObjectName")
			.addText(this.getObjectName() != null ? this.getObjectName() : UNDEFINED_OBJECT_NAME);
		eventElement.addElement("ObjectId")
			.addText(this.getObjectId() != null ? this.getObjectId() : UNDEFINED_OBJECT_ID);
		eventElement.addElement("ClientId")
			.addText(this.getClientId() != null ? this.getClientId() : UNDEFINED_CLIENT_ID);
		eventElement.addElement("EventTimeDate")
			.addText(this.getEventTimeDate());
		// A null user name becomes empty text. There is no named placeholder for it as there is
		// for the object and client fields.
		eventElement.addElement("UserName")
			.addText(this.getUserName() != null ? this.getUserName() : "");
		// The additional info comes from an overridable hook, so a subclass can supply a
		// structured element instead of plain text. A null result leaves the element out
		// altogether.
		Element additionalEventInfoElement = createAdditionalEventInfoElement();
		if (additionalEventInfoElement != null) {
			eventElement.add(additionalEventInfoElement);
		}
		return eventElement;
	}

	/**
	 * Returns null rather than an empty element when there is no additional data, so asXMLElement
	 * can omit the child.
	 */
	protected Element createAdditionalEventInfoElement() {
		if (this.getAdditionalEventData() == null) {
			return null;
		}
		return DocumentHelper.createElement("AdditionalEventInfo").addText(this.getAdditionalEventData());
	}
	
	/**
	 * EventData to XML stream.
	 *
	 * @throws IOException required by OutputStream interfaces.
	 */
	public int writeTo(OutputStream os) throws IOException {
		// This flag picks the close mode in finally. After success, closing may throw its own
		// IOException. After an XMLStreamException the writer is closed quietly, so the wrapped
		// original exception is the one that propagates.
		boolean writeSuccessful = true;
		IBISXMLStreamWriter writer = null;
		try {
			// The counting wrapper sits between the UTF-8 writer and os. The method returns its
			// byte count read at that point and cast from long to int.
			CountingOutputStream cos = new CountingOutputStream(os);
			writer = new IBISXMLStreamWriter(new OutputStreamWriter(cos, "UTF-8"));
			writer.writeStartDocument();
			// A single event document therefore has Event as its root element, which is the shape
			// Factory.createFromXMLInputStream expects from getRootElement.
			writeTo(writer);
			writer.writeEndDocument();
			return (int)cos.getByteCount();
		} catch (XMLStreamException xe) {
			writeSuccessful = false;
			throw new IOException(xe);
		} finally {
			if (writeSuccessful) {
				StAXUtils.closeWriterThrowingIOEx(writer);
			} else {
				StAXUtils.closeWriterQuietly(writer);
			}
		}
	}

	/**
	 * 		<Eventlist version="4.0.1"> {@link EventDataList#writeTo(OutputStream)}
	 * Writes a single Event element as appears within a EventData list.
	 *
	 * @param writer never <code>null</code>.
	 * @throws XMLStreamException
	 */
	public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		// Children are written in the same order and with the same null placeholders as
		// asXMLElement. EventDataList relies on this method writing exactly one Event element,
		// with no document start or end.
		writer.writeStartElement("Event");
		writeElement(writer, "EventType", this.getEventType());
		writeElement(writer, "EventInfo", this.getEventInfo());
		writeElement(writer, "ObjectName", this.getObjectName() != null ? this.getObjectName() : UNDEFINED_OBJECT_NAME);
		writeElement(writer, "ObjectId", this.getObjectId() != null ? this.getObjectId() : UNDEFINED_OBJECT_ID);
		writeElement(writer, "ClientId", this.getClientId() != null ? this.getClientId() : UNDEFINED_CLIENT_ID);
		writeElement(writer, "EventTimeDate", this.getEventTimeDate());
		writeElement(writer, "UserName", this.getUserName() != null ? this.getUserName() : "");
		writeAdditionalEventInfoElement(writer);
		writer.writeEndElement();
	}

	/**
	 * Absent additional data writes nothing, matching the DOM form. Subclasses can override this
	 * to stream a structured element.
	 */
	protected void writeAdditionalEventInfoElement(XMLStreamWriter writer) throws XMLStreamException {
		if (this.getAdditionalEventData() == null) {
			return;
		}
		writeElement(writer, "AdditionalEventInfo", this.getAdditionalEventData());
	}

	/**
	 * A null value still produces the element, only without text. For example, a null event info
	 * is written as an empty EventInfo element rather than skipped.
	 */
	protected static void writeElement(XMLStreamWriter writer, String localName, String value) throws XMLStreamException {
		writer.writeStartElement(localName);
		if (value != null) {
			writer.writeCharacters(value);
		}
		writer.writeEndElement();
	}

	@Override
	public String toString() {
		// Data that starts with "<" is shown as "(XML string)" rather than dumped in full. Other
		// values are single-quoted, and null prints as 'null'.
		String additionalEventDataStringToUse = "'" + myAdditionalEventData + "'";
		if (myAdditionalEventData != null && myAdditionalEventData.startsWith("<")) {
			additionalEventDataStringToUse = "(XML string)";
		}
		return "EventData{" +
				"eventType='" + myEventType + '\'' +
				", eventInfo='" + myEventInfo + '\'' +
				", objectName='" + myObjectName + '\'' +
				", objectId='" + myObjectId + '\'' +
				", eventTimeDate='" + myEventTimeDate + '\'' +
				", userName='" + myUserName + '\'' +
				", additionalEventData=" + additionalEventDataStringToUse +
				", clientId='" + myClientId + '\'' +
				'}';
	}

	/**
	 * <code>EventData</code> (or more to the point one of its derived classes) factory methods.
	 */
	public static class Factory {
		/**
		 * Each field is looked up by child element name, and a missing child gives null. EventType
		 * must be present, or the case-insensitive comparison below throws a NullPointerException.
		 */
		public static EventData createEventData(Element eventElement) {
			EventData eventData;
			String eventType = eventElement.elementText("EventType");
			String eventInfo = eventElement.elementText("EventInfo");
			String objectName = eventElement.elementText("ObjectName");
			String objectId = eventElement.elementText("ObjectId");
			String userName = eventElement.elementText("UserName");
			String clientId = eventElement.elementText("ClientId");
			String eventTimeDate = eventElement.elementText("EventTimeDate");
			// Only a TestEvent that has an AdditionalEventInfo child becomes a TestEventData,
			// which receives the whole child element rather than its text. A TestEvent without
			// that child falls through to a plain EventData.
			if (eventType.equalsIgnoreCase(EventData.TEST_EVENT) && eventElement.element("AdditionalEventInfo") != null) {
				eventData = new TestEventData(eventInfo, objectName, objectId, userName, eventElement.element("AdditionalEventInfo"));
			} else {
				String additionalEventData = eventElement.elementText("AdditionalEventInfo");
				// The plain path uses the String client id constructor, so a missing ClientId
				// child leaves the client id null instead of "-1".
				eventData = new EventData(eventType, eventInfo, objectName, objectId, userName, additionalEventData, clientId);
			}
			// The constructors stamped the parse time. Overwriting it with the stored value keeps
			// the original event time across a write and read round trip.
			eventData.setEventTimeDate(eventTimeDate);
			
			return eventData;
		}

		/**
		 * Creates a single event element.
		 * @see {@link EventDataList#createFromXMLInputStream}, may be a list containing one or more events.
		 *
		 * @param inputStream never <code>null</code>, caller takes care of
		 * closing it if required.
		 * @return never <code>null</code>
		 * @throws IOException upon parsing or other errors.
		 */
		public static EventData createFromXMLInputStream(InputStream inputStream) throws IOException {
			Document eventDocument;
			try {
				eventDocument = XmlUtil.getDocument(inputStream);
			} catch (VelnonexException e) {
				// A VelnonexException that wraps an IOException is unwrapped and rethrown. Any
				// other cause is dropped, and only the short message is carried into a new
				// IOException.
				if (e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				}
				throw new IOException(e.getShortMessage());
			}

			// The document root itself is treated as the Event element, so this method suits
			// output of EventData.writeTo(OutputStream) and not a whole Eventlist.
			return createEventData(eventDocument.getRootElement());
		}
	}
}
