/*
 * Provides a List of EventData that forwards every List operation to a private ArrayList and adds
 * XML reading and writing for the whole list. writeTo opens an Eventlist root with a version
 * attribute and streams each event through EventData.writeTo(XMLStreamWriter) in list order.
 * createFromXMLInputStream does the reverse, turning each child of the root into an event through
 * EventData.Factory. writeToString buffers writeTo in memory and decodes the bytes as UTF-8.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.output.CountingOutputStream;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Containing a List of all the event data elements from the database.
 * 
 */
public class EventDataList implements List<EventData>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(EventDataList.class);

	/**
	 * Written as the version attribute of the Eventlist root. The reading side does not check it.
	 */
	private static final String EVENTLIST_ELEMENT_VERSION = "4.0.1";
	
	private final List<EventData> eventDataList;

	public EventDataList() {
		eventDataList = new ArrayList<EventData>();
	}

	public EventDataList(Collection<EventData> eventDataList) {
		// The given collection's elements are copied into a new ArrayList, so later adds or
		// removes on the source do not affect this list. The EventData objects themselves are
		// shared, not cloned.
		this.eventDataList = new ArrayList<EventData>(eventDataList);
	}

	/**
	 * Parses an input stream and creates an <code>EventDataList</code> from it.
	 * @see {@link #writeTo}
	 *
	 * @param inputStream never <code>null</code>.
	 * @return never <code>null</code>, but possibly empty. You should assume
	 * the caller of this method takes of closing the stream.
	 * @throws IOException upon parsing or other errors.
	 */
	public static EventDataList createFromXMLInputStream(InputStream inputStream) throws IOException {
		EventDataList eventDataList = new EventDataList();
		Document eventListDocument;
		try {
			eventListDocument = XmlUtil.getDocument(inputStream);
		} catch (VelnonexException e) {
			// Same unwrapping as EventData.Factory: an IOException cause is rethrown directly, and
			// any other cause is replaced by an IOException carrying only the short message.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getShortMessage());
		}

		// Every child of the root is parsed as an event whatever its name, and neither the root
		// name nor the version is checked. A root with no children gives an empty list.
		List<Element> eventElementsList = eventListDocument.getRootElement().elements();
		for (Element eventElement : eventElementsList) {
			eventDataList.add(EventData.Factory.createEventData(eventElement));
		}
        
        return eventDataList;
	}

	/**
	 * EventDataList to XML.
     *
     * <p/>
	 * Example:
	 * {@code
<Eventlist version="4.0.1">
	<Event>
		<EventType>UserEvent</EventType>
		<EventInfo>ObjectCreation</EventInfo>
		<ObjectName>ServerAdministration</ObjectName>
		<ObjectId/>
		<ClientId>-1</ClientId>
		<EventTimeDate>1303824527377</EventTimeDate>
		<UserName>Administrator</UserName>
		<AdditionalEventInfo>User = Administrator</AdditionalEventInfo>
	</Event>
</Eventlist>
	 }
	 *
	 * @param os never <code>null</code>.
	 * @throws IOException required by OutputStream interfaces.
	 */
	public int writeTo(OutputStream os) throws IOException {
		// This flag picks the close mode in finally. After success, a close failure surfaces as an
		// IOException. After an XMLStreamException the writer is closed quietly, so the wrapped
		// original error is what the caller sees.
		boolean writeSuccessful = true;
		IBISXMLStreamWriter writer = null;
		try {
			CountingOutputStream cos = new CountingOutputStream(os);
			writer = new IBISXMLStreamWriter(new OutputStreamWriter(cos, "UTF-8"));
			writer.writeStartDocument();
			writer.writeStartElement("Eventlist");
			writer.writeAttribute("version", EVENTLIST_ELEMENT_VERSION);
			// Each event adds only its own Event element, so all of them nest under the single
			// Eventlist root in list order.
			for (EventData eventData : eventDataList) {
				eventData.writeTo(writer);
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			// The count is read from the wrapper around os before finally closes the writer, and
			// cast from long to int.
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

	public String writeToString() {
		try {
			// The byte count returned by writeTo is not needed here. The buffer is decoded as
			// UTF-8 to match the encoding used by the writer.
			FastByteArrayOutputStream os = new FastByteArrayOutputStream();
			writeTo(os);
			return os.toString("UTF-8");
		} catch (IOException e) {
			Tracer.error("writeToString", e);
			// The IOException is logged and rethrown as an unchecked exception, so callers of
			// writeToString need no throws clause.
			throw new RuntimeException("error writing EventDataList", e);
		}
	}

	@Override
	public int size() {
		return eventDataList.size();
	}

	@Override
	public boolean isEmpty() {
		return eventDataList.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return eventDataList.contains(o);
	}

	/**
	 * The returned iterators and subList are views of the internal list. Changes made through them
	 * change this EventDataList directly.
	 */
	@Override
	public Iterator<EventData> iterator() {
		return eventDataList.iterator();
	}

	@Override
	public Object[] toArray() {
		return eventDataList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return eventDataList.toArray(a);
	}

	@Override
	public boolean add(EventData e) {
		return eventDataList.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return eventDataList.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return eventDataList.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends EventData> c) {
		return eventDataList.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends EventData> c) {
		return eventDataList.addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return eventDataList.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return eventDataList.retainAll(c);
	}

	@Override
	public void clear() {
		eventDataList.clear();
	}

	@Override
	public EventData get(int index) {
		return eventDataList.get(index);
	}

	@Override
	public EventData set(int index, EventData element) {
		return eventDataList.set(index, element);
	}

	@Override
	public void add(int index, EventData element) {
		eventDataList.add(index, element);
	}

	@Override
	public EventData remove(int index) {
		return eventDataList.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return eventDataList.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return eventDataList.lastIndexOf(o);
	}

	@Override
	public ListIterator<EventData> listIterator() {
		return eventDataList.listIterator();
	}

	@Override
	public ListIterator<EventData> listIterator(int index) {
		return eventDataList.listIterator(index);
	}

	@Override
	public List<EventData> subList(int fromIndex, int toIndex) {
		return eventDataList.subList(fromIndex, toIndex);
	}
}
