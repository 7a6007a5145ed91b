package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * <p>
 * This property model (top) element is used to contain a list of
 * property values
 * </p>
 */
public class ListProperty extends ContainerProperty {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(ListProperty.class);
	private static final long serialVersionUID = 1L;

	public ListProperty(){
		//initialize type element
		setType(ListProperty.class);
		setCategory("List");
		// super.setValue is used because the overridden setValue calls getValue().equals(...),
		// which needs a value to be present already.
		super.setValue(new LinkedList<IBISProperty>());
	}
	
	public ListProperty(String name){
		this();
		setName(name);
	}
	
	/**
	 * @return the value of this property as a list
	 */
	@SuppressWarnings("unchecked")
    public LinkedList<IBISProperty> getListValue(){
		// The cast holds because both the constructor and setValue only ever store a LinkedList.
		return (LinkedList<IBISProperty>)getValue();
	}
	
	/**
	 * get a display version of the value
	 * @return the display values (or names) of the contained properties, in brackets
	 */
	@Override
	public String getDisplayValue(){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// An empty list gives "[]". Entries with an empty display value show their name instead,
		// e.g. "[a, x]".
		for (Iterator<IBISProperty> iterator = getListValue().iterator(); iterator.hasNext();) {
            IBISProperty prop = iterator.next();
            String val = prop.getDisplayValue();
			if(StringUtil.isSet(val)){
				sb.append(val);
			}else{
				sb.append(prop.getName());
			}
			if (iterator.hasNext())
            	sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public String getStringValueForTrace() {
		return getDisplayValue();
	}
	
	public int size(){
		return getListValue().size();
	}
	
	public boolean isEmpty(){
		return getListValue().isEmpty();
	}
	
	/**
	 * The default is returned only when no property has this name. A present property's own
	 * conversion decides the result.
	 */
	public int getIntPropertyValue(String propertyName, int defaultValue){
		if(containsProperty(propertyName)){
			return getProperty(propertyName).integerValue();
		}
		return defaultValue;
	}
	
	public String getStringPropertyValue(String propertyName, String defaultValue){
		if(containsProperty(propertyName)){
			return getProperty(propertyName).getStringValue();
		}
		return defaultValue;
	}
	
	public boolean getBooleanPropertyValue(String propertyName, boolean defaultValue){
		if(containsProperty(propertyName)){
			return getProperty(propertyName).booleanValue();
		}
		return defaultValue;
	}
	
	public Date getDatePropertyValue(String propertyName, Date defaultValue){
		if(containsProperty(propertyName)){
			return getProperty(propertyName).dateValue();
		}
		return defaultValue;
	}
	
	public IBISProperty get(int index) {
		return getListValue().get(index);
	}
	
	/**
	 * The first property with an equal name wins. A null name always gives null.
	 */
	public IBISProperty getProperty(String propertyName){
		if (propertyName == null) {
			return null;
		}
		for (IBISProperty prop : getListValue()) {
			if (propertyName.equals(prop.getName())) {
				return prop;
			}
		}
		return null;
	}
	
	@Override
	public IBISProperty[] getPropertyArray() {
		LinkedList<IBISProperty> propertyList = getListValue();
		IBISProperty[] props = new IBISProperty[propertyList.size()];
		propertyList.toArray(props);
		return props;
	}

	/**
	 * removes the property at the desired index
	 * @param index
	 */
	public void removeProperty(int index){
		// An out-of-range index is ignored silently instead of throwing.
		if((index < 0)||(index >= size())){
			return;
		}
		LinkedList<IBISProperty> propertyList = getListValue();
		IBISProperty property = propertyList.remove(index);
		removeChangeListenerFromAndFireEventsFor(property);
	}
	
	/**
	 * removes the given property from the list
	 * @param property
	 */
	@Override
	public void removeProperty(IBISProperty property) {
		Tracer.debug("remove: " + property);
		// The listener is detached and the event fired only if the property was actually in the
		// list.
		if (getListValue().remove(property)) {
			removeChangeListenerFromAndFireEventsFor(property);
		}
	}

	public void removeProperty(String propertyName) {
		Tracer.debug("remove: " + propertyName);
		// Every property with this name is removed, not just the first. Removing through the
		// iterator keeps the loop valid.
		Iterator<IBISProperty> properties = getListValue().iterator();
		while (properties.hasNext()) {
			IBISProperty p = properties.next();
			if (p.getName() != null && p.getName().equals(propertyName)) {
				properties.remove();
				removeChangeListenerFromAndFireEventsFor(p);
			}
		}
	}
	
	public void addProperty(IBISProperty prop){
		getListValue().add(prop);
		// Removing before adding keeps one registration when a property already in the list is
		// added again.
		prop.removePropertyChangeListener(getPropertyChangeListener());
		prop.addPropertyChangeListener(getPropertyChangeListener());
		firePropertyChange(prop.getName(), null, prop);
	}
	
	public void addProperty(int index, IBISProperty prop) {
		// LinkedList rejects an out-of-range index before any listener is attached or event fired.
		getListValue().add(index, prop);
		prop.removePropertyChangeListener(getPropertyChangeListener());
		prop.addPropertyChangeListener(getPropertyChangeListener());
		firePropertyChange(prop.getName(), null, prop);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void setValue(Object value) {
		// An equal list is a no-op and fires no events.
		if (getValue().equals(value)) {
			return;
		}
		if (value instanceof List<?>) {
			// Copying into a LinkedList keeps later changes to the caller's list out of this
			// property and keeps the getListValue cast valid.
			List<IBISProperty> newList = new LinkedList<IBISProperty>((List<IBISProperty>)value);
			final List<IBISProperty> oldList = getListValue();
			
			//removed properties do not have any ChangeListener
			//so fire events for all removed props
			removeChangeListenerFromAndFireEventsFor(oldList);
			
			//setList
			//add ChangeListener to all new properties
			//do _not_ fire events yet, because they would reach "old" version of the list
			// (in order to fire exception might be thrown by some listeners)
			addChangeListenerToProperties(newList);
			super.setValue(newList);	
		}
		else {
			setValueFromElement(value);
		}
    }
	
	/**
	 * add change listener to the property itself (as a potential value change of the property effects the list)
	 * @param newList
	 */
	private void addChangeListenerToProperties(List<IBISProperty> newList) {
		// A property found more than once in the new list gets the listener only once. Duplicates
		// are detected through the properties' equals and hashCode.
		Set<IBISProperty> propsWithChangeListenerAlreadyRegistered = new HashSet<IBISProperty>();
		for (IBISProperty newProp : newList) {
			if(!propsWithChangeListenerAlreadyRegistered.contains(newProp)) {
				propsWithChangeListenerAlreadyRegistered.add(newProp);
				newProp.addPropertyChangeListener(getPropertyChangeListener());
			}
		}
	}
	
	/**
	 * For all removed properties the ChangeListener must be removed.
	 * Also an event must be fired, as removed properties do not fire events by themselves.
	 * @param removedProperties
	 */
	private void removeChangeListenerFromAndFireEventsFor(IBISProperty... removedProperties){
		removeChangeListenerFromAndFireEventsFor(Arrays.asList(removedProperties));
	}

	private void removeChangeListenerFromAndFireEventsFor(List<IBISProperty> removedProperties) {
		for (IBISProperty removedProperty : removedProperties) {
			removedProperty.removePropertyChangeListener(getPropertyChangeListener());
			// Removal events carry the property as old value and null as new value.
			firePropertyChange(removedProperty.getName(), removedProperty, null);
		}
	}

	@Override
	public synchronized void setValueFromElement(Element propertiesElement) {
		//create new list of properties, then set this list
		List propertyElements = propertiesElement.elements("Property");
		// Children that fail to parse are skipped with a debug trace. The rest are still set.
		List<IBISProperty> newList = new ArrayList<IBISProperty>(propertyElements.size());
		for (Object _element : propertyElements) {
			Element element = (Element) _element;
			try {
				newList.add(PropertyHelper.fromElement(element));
			}
			catch (Exception e) {
				Tracer.debug("Ignoring:", e);
			}
		}
		// The list is set before the element's attributes are applied.
		setValue(newList);
		setAttributesFromElement(propertiesElement);
	}
	
	@Override
	public synchronized void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
		validateReaderPositionForReadValue(xmlStreamReader);
		readAttributeValues(xmlStreamReader);
		//create new list of properties, then set this list
		List<IBISProperty> newList = new ArrayList<IBISProperty>();
		// The first end element ends the loop, so each child must be read through its own end tag
		// by the call that handles it.
		while (xmlStreamReader.hasNext()) {
			xmlStreamReader.next();
			if(xmlStreamReader.isStartElement()) {
				if("Property".equals(xmlStreamReader.getLocalName())) {
					newList.add(PropertyFactory.createProperty(xmlStreamReader));
				}else {
					Tracer.warn("unrecognized sub element found: " + xmlStreamReader.getLocalName());
					StAXUtils.skipElement(xmlStreamReader);
				}
			}
			else if(xmlStreamReader.isEndElement()) {
				break;
			}
		}
		setValue(newList);
	}
	
	@Override
	public Element toElement() {
		Element el = super.toElement();
		if (el == null) {
			return null;
		}

		IBISProperty[] props = getPropertyArray();
		for (IBISProperty prop : props) {
			Element contElement = prop.toElement();
			// Children whose toElement returns null are left out of the element.
			if (contElement != null) {
				el.add(contElement);
			}
		}
		return el;
	}
	
	@Override
	protected void writeStartElementAndAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
		super.writeStartElementAndAttributes(xmlStreamWriter);
		IBISProperty[] props = getPropertyArray();
		for (IBISProperty prop : props) {			
			prop.write(xmlStreamWriter);
		}
	}
	
	@Override
	protected String getStringForSerializationElementContent() {
		// The content is written as child Property elements in writeStartElementAndAttributes, so
		// there is no text content.
		return null;
	}

	public boolean containsProperty(String propertyName) {
		return (getIndex(propertyName) != -1);
	}
	
	public int getIndex(String propertyName){
		if(propertyName == null) {
			return -1;
		}
		int index=0;
		// Same first-match rule as getProperty. The result is the position in the current list.
		for( IBISProperty prop : getPropertyArray() ) {
			if( propertyName.equals(prop.getName() ) ) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * removes the last entry inside of the list
	 */
	public void removeLast() {
		LinkedList<IBISProperty> propertyList = getListValue();
		// LinkedList.removeLast throws NoSuchElementException on an empty list.
		IBISProperty prop = propertyList.removeLast();
		if (prop != null) {
			removeChangeListenerFromAndFireEventsFor(prop);
		}
	}
	/**
	 * @return List fill with java objects
	 */
	public List toList() {
		LinkedList<Object> list = new LinkedList<Object>();
		IBISProperty[] values = getPropertyArray();
		int size = values.length;
		for (int i = 0; i < size; i++) {
			// Unnamed entries are named after their position, e.g. the third becomes "2". This
			// changes the contained properties themselves.
			if (values[i].getName() == null) {
				//get a new name using the Order off the array
				values[i].setName(String.valueOf(i));
			}  
			Object value = values[i].getValue();
			// Nested maps and lists are converted recursively. Other entries contribute their raw
			// value.
			if (values[i] instanceof MapProperty) {
				list.add(((MapProperty)values[i]).toMap());
			} else if (values[i] instanceof ListProperty) {
				list.add(((ListProperty)values[i]).toList());
			} else {
				list.add(value);
			}
		}
		return list;
		
	}
	
	@Override
	public boolean compareValue(IBISProperty property) {
		if(!(property instanceof ListProperty)){
			return false;
		}
		ListProperty src = (ListProperty) property;
		// After the sizes match, entries are paired by name, not position. So [a=1, b=2] equals
		// [b=2, a=1].
		if(src.size() != size()){
			return false;
		}
		for(IBISProperty prop : getPropertyArray()){
			//TODO this can fail in the case that property objects
			//are found multiple times ...
			IBISProperty srcProp = prop.getName() != null ? src.getProperty(prop.getName())
					: src.get(getListValue().indexOf(prop));
			if(srcProp == null)
				return false;
			if(!prop.compareValue(srcProp)){
				return false;
			}
		}
		return true;
	}
	
}
