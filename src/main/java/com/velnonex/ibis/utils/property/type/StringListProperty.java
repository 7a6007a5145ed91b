/*
 * Keeps an ordered list of strings as a property that is itself a java.util.List. Each list
 * operation is passed to an internal ArrayList, and the operations that change its contents then
 * call firePropertyChange. Values come in through setValue (another StringListProperty, a List, a
 * String array or a dom4j Element) or through readValue from a StAX stream. Values go out through
 * toElement or writeStartElementAndAttributes. Every path in or out uses one "E" child element per
 * entry. getValue returns the object itself, so a caller holding the value sees later edits.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

public class StringListProperty extends IBISProperty implements List<String> {
	private static final IBISTracer Tracer = IBISTracer.getTracer(StringListProperty.class);

	/** Java Serialization UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Backing storage, created in the no-arg constructor. Every other constructor chains to that
	 * one, so the field is set before any other code runs.
	 */
	protected List<String> list;

	public StringListProperty() {
		super();
		setType(StringListProperty.class);
		setCategory("StringList");
		list = new ArrayList<String>();
	}

	public StringListProperty(String name) {
		this();
		setName(name);
	}

	/**
	 * The array entries are copied into the list; a null array reaches the unsupported-type branch
	 * of setValue and throws IllegalArgumentException.
	 */
	public StringListProperty(String name, String[] value) {
		this(name);
		setValue(value);
	}

	public StringListProperty(String name, String[] value, String displayName, String shortDescription) {
		this(name, value);
		setDisplayName(displayName);
		setShortDescription(shortDescription);
	}

	/**
	 * Returns this StringListProperty itself.
	 * 
	 * @return this StringListProperty
	 */
	@Override
	public List<String> getValue() {
		return this;
	}

	/**
	 * The value of this property can be one of the following following types:
	 * <ul>
	 * <li>StringListProperty
	 * <li>List<?> where the elements of the List<?> must be of type String
	 * <li>String[]
	 * </ul>
	 * Calls <code>firePropertyChange</code>.
	 */
	@Override
	public void setValue(Object value) {
		// Without this guard, list.clear() would empty the source before addAll copies from it, so
		// assigning the property to itself would leave it empty.
		if (value == this) // avoid cycle
			return;
		// Clearing first makes the new value replace the old entries instead of appending to them;
		// it calls the list directly, so it fires no change by itself.
		list.clear();
		if (value instanceof org.dom4j.Element) {
			setValueFromElement((Element) value);
		} else if (value instanceof StringListProperty) {
			// addAll returns false for an empty source and then fires nothing, so this explicit
			// fire makes sure listeners hear about the replacement even when the result is empty.
			addAll((StringListProperty) value);
			firePropertyChange(this, this);
		} else if (value instanceof List<?>) {
			// The cast is unchecked: elements are not tested here, so a non-String element only
			// fails later, when it is read as a String.
			addAll((List<String>) value);
			firePropertyChange(this, this);
		} else if (value instanceof String[]) {
			addAll(Arrays.asList((String[]) value));
			firePropertyChange(this, this);
		} else {
			throw new IllegalArgumentException("Unsupported object type.");
		}
	}

	@SuppressWarnings("rawtypes")
    @Override
	public void setValueFromElement(Element propertyElement) {
		list.clear();
		if (propertyElement != null) {
			// Each direct child named "E" gives one entry, its text, in document order; other
			// children are ignored. A null element leaves the list empty but still fires a change.
			for (Iterator iterator = propertyElement.elements("E").iterator(); iterator.hasNext();) {
				Element e = (Element) iterator.next();
				list.add(e.getText());
			}
		}
		firePropertyChange(this, this);
	}

	@Override
	public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
		validateReaderPositionForReadValue(xmlStreamReader);

		list.clear();

		// Each "E" start element adds its text and other children are logged and skipped whole.
		// The first end element reached outside those helper calls ends the loop, so the helpers
		// must consume their element through its end tag.
		while (xmlStreamReader.hasNext()) {
			xmlStreamReader.next();

			if (xmlStreamReader.isStartElement()) {
				if ("E".equals(xmlStreamReader.getLocalName())) {
					list.add(StAXUtils.readElementText(xmlStreamReader));
				} else {
					Tracer.warn("unrecognized sub element found: " + xmlStreamReader.getLocalName());
					StAXUtils.skipElement(xmlStreamReader);
				}
			} else if (xmlStreamReader.isEndElement()) {
				break;
			}
		}

		firePropertyChange(this, this);
	}

	@Override
	public Element toElement() {
		Element el = super.toElement();

		// A null from the base means there is no element to serialize, so no children are added.
		if (el == null) {
			return null;
		}

		// Example: entries ["a", "b"] become <E>a</E><E>b</E>, the same shape that
		// setValueFromElement reads back.
		for (String value : this) {
			el.addElement("E").setText(value);
		}

		return el;
	}

	@Override
	protected void writeStartElementAndAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
		// The entries are written as children inside the start tag that the base call opened; this
		// is why getStringForSerializationElementContent has no text to give.
		super.writeStartElementAndAttributes(xmlStreamWriter);

		for (String value : this) {
			xmlStreamWriter.writeStartElement("E");
			xmlStreamWriter.writeCharacters(value);
			xmlStreamWriter.writeEndElement();
		}
	}

	@Override
	protected String getStringForSerializationElementContent() {
		// this is not used, see overridden methods writeStartElementAndAttributes and toElement

		return null;
	}

	/**
	 * Linear scan; a null argument matches nothing and returns false, while a null entry in the
	 * list throws NullPointerException when equalsIgnoreCase is called on it.
	 */
	public boolean containsIgnoreCase(String value) {
		for (String val : this) {
			if (val.equalsIgnoreCase(value))
				return true;
		}

		return false;
	}

	@Override
	public String getStringValue() {
		// Uses the list's toString form, for example "[a, b]".
		return toString();
	}

	@Override
	public boolean add(String element) {
		boolean res = list.add(element);
		if (res)
			firePropertyChange(this, this);
		return res;
	}

	@Override
	public void add(int index, String element) {
		// Index-based add, set and remove(int) fire without a check, since they either change the
		// list or throw IndexOutOfBoundsException before firing.
		list.add(index, element);
		firePropertyChange(this, this);
	}

	@Override
	public boolean addAll(Collection<? extends String> strings) {
		boolean res = list.addAll(strings);
		if (res)
			firePropertyChange(this, this);
		return res;
	}

	@Override
	public boolean addAll(int index, Collection<? extends String> strings) {
		boolean res = list.addAll(index, strings);
		if (res)
			firePropertyChange(this, this);
		return res;
	}

	@Override
	public void clear() {
		// Clearing an already empty list fires nothing.
		boolean res = !isEmpty();
		if (res) {
			list.clear();
			firePropertyChange(this, this);
		}
	}

	@Override
	public boolean contains(Object o) {
		return list.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return list.containsAll(c);
	}

	@Override
	public String get(int index) {
		return list.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<String> iterator() {
		// Iterators, list iterators and subList are views of the backing list, so changes made
		// through them fire no property change.
		return list.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	@Override
	public ListIterator<String> listIterator() {
		return list.listIterator();
	}

	@Override
	public ListIterator<String> listIterator(int index) {
		return list.listIterator(index);
	}

	@Override
	public String remove(int index) {
		String res = list.remove(index);
		firePropertyChange(this, this);
		return res;
	}

	@Override
	public boolean remove(Object o) {
		boolean res = list.remove(o);
		if (res)
			firePropertyChange(this, this);
		return res;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean res = list.removeAll(c);
		if (res)
			firePropertyChange(this, this);
		return res;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean res = list.retainAll(c);
		if (res)
			firePropertyChange(this, this);
		return res;
	}

	@Override
	public String set(int index, String element) {
		String res = list.set(index, element);
		firePropertyChange(this, this);
		return res;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public List<String> subList(int fromIndex, int toIndex) {
		return list.subList(fromIndex, toIndex);

	}

	@Override
	public String[] toArray() {
		// The array is sized exactly, so the result is a real String[], which allows the narrowed
		// return type.
		return list.toArray(new String[list.size()]);
	}

	@Override
	public <T> T[] toArray(T t[]) {
		return list.toArray(t);
	}

	@Override
	public String toString() {
		return list.toString();
	}
}
