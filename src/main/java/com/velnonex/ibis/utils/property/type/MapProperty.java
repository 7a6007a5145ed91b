package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * This property encapsulates a map of named properties, keyed by property
 * name.
 */
public class MapProperty extends ContainerProperty {

    private static final IBISTracer Tracer = IBISTracer.getTracer(MapProperty.class);

    private static final long serialVersionUID = 1L;

    /**
     * Creates a MapProperty instance with name = null. In such a state the
     * Property is not usable.
     * <p>
     * Setting the name and value is necessary.
     * </p>
     */
    public MapProperty() {
        setType(MapProperty.class);
        // Goes through super.setValue so the overridden setValue is bypassed, because it compares
        // with and diffs against a current map that does not exist yet.
        super.setValue(new LinkedHashMap<String,IBISProperty>());
    }

    /**
     * Constructs a MapProperty instance.
     *
     * @param propertyName
     *            name of the Property
     */
    public MapProperty(String propertyName) {
        this();
        setName(propertyName);
    }

    /**
     * Each default goes through setProperty, so a null entry or one without a name throws
     * IllegalArgumentException, and a later entry with the same name replaces an earlier one.
     */
    public MapProperty(String propertyName, IBISProperty... defaultValues) {
        this(propertyName);
        for (IBISProperty p : defaultValues) {
            setProperty(p);
        }
    }

    /**
     * Constructs a MapProperty instance.
     *
     * @param propertyName
     *            name of the Property
     * @param displayName
     *            displayname of the Property. A Human-readable version of the
     *            property name, used for visualization in GUIs
     * @param description
     *            shortDescription of the Property. A Human-readable description
     *            of the property's purpose.
     */
    public MapProperty(String propertyName, String displayName,
            String description) {
        this(propertyName);
        setDisplayName(displayName);
        setShortDescription(description);
    }

    public MapProperty(IBISProperty[] properties) {
        this();
        // A null array leaves the map empty.
        setProperties(properties);
    }

    @Override
    public synchronized void setValue(Object value) {
        // An equal value leaves the map and its listeners untouched and fires no events.
        if (getValue().equals(value))
            return;
        if (value instanceof Map) {
            Map<String, IBISProperty> newValueAsMap = (Map<String, IBISProperty>) value;
            // The incoming map is copied, so later changes to the caller's map do not reach this
            // property; its iteration order is kept.
            Map<String, IBISProperty> newMap = new LinkedHashMap<>(newValueAsMap);

            Map<String, IBISProperty> oldMap = getMapValue();
            // register listeners on added properties and report changes
            for (IBISProperty newProp : newMap.values()) {
                // Looks up by the property's own name, so every key of the incoming map is
                // expected to equal its property's getName().
                IBISProperty oldProp = oldMap.get(newProp.getName());
                if (oldProp == null) {
                    newProp.addPropertyChangeListener(getPropertyChangeListener());
                    firePropertyChange(newProp.getName(), null, newProp);
                } else if (oldProp != newProp) {
                    oldProp.removePropertyChangeListener(getPropertyChangeListener());
                    newProp.addPropertyChangeListener(getPropertyChangeListener());
                    if (isFireEventsEnabled())
                        firePropertyChange(newProp.getName(), oldProp, newProp);
                }
            }

            // The new map is installed after the add and replace events but before the removal
            // events, so removal listeners already see the new content.
            super.setValue(newMap);
            // adjust property change listeners, remove data of old Map
            for (IBISProperty oldProp : oldMap.values()) {
                // Only properties whose names are gone lose the container's listener and fire a
                // removal event.
                if (!newMap.containsKey(oldProp.getName())) {
                    oldProp.removePropertyChangeListener(getPropertyChangeListener());
                    firePropertyChange(oldProp.getName(), oldProp, null);
                }
            }
        } else {
            setValueFromElement(value);
        }
    }

    @Override
    public void setValueFromElement(Element propertyElement) {
        // Children other than "Property" are ignored. A child that fails to deserialize is logged
        // and dropped, so one bad entry does not abort the rest. For duplicate names the later
        // child wins.
        List elements = propertyElement.elements("Property");
        Map<String, IBISProperty> newMap = new LinkedHashMap<String, IBISProperty>();
        for (Object element : elements) {
            try {
                IBISProperty newProp = PropertyHelper.fromElement(
                        (Element) element);
                newMap.put(newProp.getName(), newProp);
            } catch (Exception ex) {
                Tracer.debug("Error at property deserialization (ignored):", ex);
            }
        }

        setValue(newMap);

        // Attributes are applied after the map content has been replaced.
        this.setAttributesFromElement(propertyElement);
    }

    @Override
    public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
        this.validateReaderPositionForReadValue(xmlStreamReader);

        // Attributes are read while the reader is still on this property's start element.
        this.readAttributeValues(xmlStreamReader);

        // handle sub elements
        Map<String, IBISProperty> newMap = new LinkedHashMap<String, IBISProperty>();
        // Nested "Property" and unknown elements must be consumed up to their own end tags by
        // createProperty or skipElement. The first end tag seen here is this property's own, and
        // it ends the loop. A child that fails here propagates the exception.
        while (xmlStreamReader.hasNext()) {
            xmlStreamReader.next();

            if (xmlStreamReader.isStartElement()) {
                if ("Property".equals(xmlStreamReader.getLocalName())) {
                    IBISProperty newProp = PropertyFactory.createProperty(xmlStreamReader);
                    newMap.put(newProp.getName(), newProp);
                } else {
                    Tracer.warn("unrecognized sub element found: " + xmlStreamReader.getLocalName());
                    StAXUtils.skipElement(xmlStreamReader);
                }
            } else if (xmlStreamReader.isEndElement()) {
                break;
            }
        }

        // Duplicate names in the stream keep the last one read.
        setValue(newMap);
    }

    @Override
    public Element toElement() {
        Element el = super.toElement();
        // A null element from the superclass means nothing is serialized. Children that serialize
        // to null are skipped.
        if (el == null)
            return null;
        IBISProperty[] props = getPropertyArray();
        for (IBISProperty prop : props) {
            Element contElement = prop.toElement();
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
        // A map has no text content; its value is carried only by the child elements.
        return null;
    }

    public Map<String, IBISProperty> getMapValue() {
        // Returns the live map. Changes made through it bypass setProperty, so no listeners are
        // attached and no events are fired.
        return (Map<String, IBISProperty>) getValue();
    }

    @Override
    public String getDisplayValue() {
        StringBuilder builder = new StringBuilder();

        builder.append("{");
        Iterator<Map.Entry<String,IBISProperty>> iterator = getMapValue().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,IBISProperty> entry = iterator.next();
            builder.append(entry.getKey()).append("=").append(entry.getValue().getDisplayValue());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("}");
        return builder.toString();
    }

    @Override
    public String getStringValueForTrace() {
        return getDisplayValue();
    }

    /**
     * Returns the size of the Property.
     *
     * @return the current size of the Property.
     */
    public int size() {
        return getMapValue().size();
    }

    /**
     * @return true if the MapProperty contains no Properties, otherwise false
     */
    public boolean isEmpty() {
        return getMapValue().isEmpty();
    }

    /**
     * Returns a copy of the current Map as IBISProperty[].
     *
     * @return an array of IBISProperty
     */
    @Override
    public IBISProperty[] getPropertyArray() {
        Map<String, IBISProperty> map = getMapValue();
        // Returns a snapshot, so callers may iterate it while the map changes.
        return map.values().toArray(new IBISProperty[map.size()]);
    }

    /**
     * Subclasses are copied by the superclass; a plain MapProperty copies
     * each contained Property.
     */
    @Override
    public MapProperty copy() {
        // Subclasses use the superclass copy. A plain MapProperty copies each child, then takes
        // over everything but name and value.
        if(!getClass().equals(MapProperty.class))
            return (MapProperty)super.copy();
        MapProperty copy = new MapProperty(getName());
        for (IBISProperty prop : getPropertyArray()) {
            copy.setProperty(prop.copy());
        }
        copy.adoptPropertyDataExceptNameAndValue(this, false);
        return copy;
    }

    /**
     * Adds the specified Property to the Map of properties in this Property. If
     * a Property with the same property name already exists in this MapProperty
     * the existing Property is replaced by the new Property.
     *
     * @param prop
     *            Property to be added to the Map.
     */
    public synchronized void setProperty(IBISProperty prop) {
        // Null properties and unnamed properties are rejected because the name is the map key.
        if (prop == null || prop.getName() == null)
            throw new IllegalArgumentException(
                    "property or property name must not be null");
        IBISProperty oldProp = getMapValue().get(prop.getName());
        // Re-setting the same instance changes nothing and fires no event.
        if (prop == oldProp)
            return;

        // The listener moves from the replaced property to the new one, so only contained
        // properties report through this container.
        if (oldProp != null)
            oldProp.removePropertyChangeListener(getPropertyChangeListener());
        prop.addPropertyChangeListener(getPropertyChangeListener());
        getMapValue().put(prop.getName(), prop);

        firePropertyChange(prop.getName(), oldProp, prop);
    }

    /**
     * Updates the current Properties in this MapProperty according to the given
     * MapProperty. All properties in the given properties will be added to the
     * current Property. If a Property with the same property name already
     * exists in the current Property the corresponding Property is replaced by
     * the Property in <b>properties</b>.
     *
     * @param properties
     */
    public synchronized void setProperties(MapProperty properties) {
        if (properties == null)
            return;
        for (IBISProperty p : properties.getMapValue().values())
            setProperty(p);
    }

    /**
     * Adds the specified Properties to the Map of properties in this Property.
     * If a Property with the same property name already exists in this
     * MapProperty the existing Property is replaced by the new Property.
     *
     * @param props
     */
    public synchronized void setProperties(IBISProperty[] props) {
        if (props == null)
            return;
        for (IBISProperty p : props)
            setProperty(p);
    }

    // Getter methods

    /**
     * Returns the Property with name <b>propertyName</b> or null if a Property
     * with this name is not found in this MapProperty.
     *
     * @param propertyName
     *            the property name.
     * @return the Property to which this MapProperty maps the specified
     *         propertyName, or null if the Map contains no Property for this
     *         key.
     */
    public IBISProperty get(String propertyName) {
        return getMapValue().get(propertyName);
    }

    /**
     * Looks up the Property with the same name as <b>defaultProperty</b> and
     * merges it with <b>defaultProperty</b>.
     *
     * @param defaultProperty
     *            the Property whose name is looked up.
     * @return the merged Property.
     */
    public IBISProperty get(IBISProperty defaultProperty) {
        // A null defaultProperty throws NullPointerException here.
        IBISProperty prop = get(defaultProperty.getName());
        return PropertyHelper.mergeProperties(prop, defaultProperty);
    }

    /**
     * Removes the Property with the specified name from the Map.
     *
     * @param propertyName
     *            the name of the Property
     */
    public synchronized void removeProperty(String propertyName) {
        // A null name or an unknown name is a no-op and fires no event.
        if (propertyName == null)
            return;
        IBISProperty prop = getMapValue().remove(propertyName);
        if (prop == null)
            return;
        prop.removePropertyChangeListener(getPropertyChangeListener());
        firePropertyChange(propertyName, prop, null);
    }

    /**
     * Convenience method. See
     * {@link com.velnonex.ibis.utils.property.type.MapProperty#removeProperty(String)
     * removeProperty(String)} for details. Only the specified property's name
     * is used by this method.
     */
    @Override
    public synchronized void removeProperty(IBISProperty property) {
        if (property == null) {
            return;
        }

        this.removeProperty(property.getName());
    }

    /**
     * Returns true if this Map contains a Property with the specified name.
     *
     * @param propertyName
     *            the Property name
     * @return true if this MapProperty contains a Property with the specified
     *         name.
     */
    public boolean containsProperty(String propertyName) {
        return getMapValue().containsKey(propertyName);
    }

    /**
     * Returns the list of Properties names included in this Map.
     *
     * @return a List of the property names in this MapProperty.
     */
    public List<String> getPropertyNames() {
        Map<String, IBISProperty> map = getMapValue();
        // Copied through an array, so the list is fixed-size and not backed by the map's keys.
        return Arrays.asList(map.keySet().toArray(new String[map.size()]));
    }

    // convenience methods

    /**
     * Convenience method to create a MapProperty instance from a simple Map.
     * Eg.
     * <pre>
     * HashMap map = new HashMap();
     * map.put("a", "A");
     * setProperty(MapProperty.valueOf(map));
     * </pre>
     *
     * @param map
     * @return a MapProperty
     */
    public static MapProperty valueOf(Map map) {
        return (MapProperty) PropertyHelper.createProperty(null, map);
    }

    public static MapProperty valueOf(String name, Map map) {
        return (MapProperty) PropertyHelper.createProperty(name, map);
    }

    public Map toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>(
                getMapValue().size());
        fillMap(map);
        return map;
    }

    public Hashtable toHashtable() {
        // Hashtable rejects null values, so a child whose value is null makes this throw
        // NullPointerException.
        Hashtable<String, Object> table = new Hashtable<String, Object>(getMapValue().size());
        fillMap(table);
        return table;
    }

    private void fillMap(Map<String, Object> map) {
        IBISProperty[] values = getPropertyArray();
        for (IBISProperty prop : values) {
            if (prop instanceof MapProperty) {
                // indirection for complex types
                MapProperty mapProp = (MapProperty)prop;
                // Nested maps are converted to the same kind as the outer one.
                if (map instanceof Hashtable) {
                    map.put(prop.getName(), mapProp.toHashtable());
                } else {
                    map.put(prop.getName(), mapProp.toMap());
                }
            } else if (prop instanceof ListProperty) {
                ListProperty listProperty = (ListProperty) prop;
                map.put(prop.getName(), listProperty.toList());
            } else {
                map.put(prop.getName(), prop.getValue());
            }
        }
    }

    public Properties toProperties() {
        Properties pr = new Properties();
        IBISProperty[] props = getPropertyArray();
        for (IBISProperty prop : props)
            pr.setProperty(prop.getName(), prop.getStringValue());
        return pr;
    }

    @Override
    public boolean compareValue(IBISProperty property) {
        if (!(property instanceof MapProperty)) {
            return false;
        }

        MapProperty src = (MapProperty) property;
        // Compares by size and then name by name, so entry order does not matter. Each child
        // decides equality through its own compareValue.
        if (src.size() != this.size()) {
            return false;
        }
        for (IBISProperty prop : this.getPropertyArray()) {
            IBISProperty srcProp = src.get(prop.getName());
            if (srcProp == null) {
                return false;
            }
            if (!prop.compareValue(srcProp)) {
                return false;
            }
        }
        return true;
    }

    public String getStringPropertyValue(String propertyName, String defaultValue) {

        if (this.containsProperty(propertyName)) {
            IBISProperty property = this.get(propertyName);
            // A property that exists but has another type yields the default, not a conversion.
            // The same holds for the typed getters below.
            if (property instanceof StringProperty || property instanceof AbstractEncryptedStringProperty || property instanceof TextProperty)
                return property.getStringValue();
        }
        return defaultValue;
    }

    public boolean getBooleanPropertyValue(String propertyName, boolean defaultValue) {

        if (this.containsProperty(propertyName)) {
            IBISProperty property = this.get(propertyName);
            if (property instanceof BooleanProperty)
                return ((BooleanProperty) property).getBoolean();
        }
        return defaultValue;
    }

    public Integer getIntegerPropertyValue(String propertyName, Integer defaultValue) {

        if (this.containsProperty(propertyName)) {
            IBISProperty property = this.get(propertyName);
            if (property instanceof IntegerProperty)
                return ((IntegerProperty) property).getIntegerValue();
        }
        return defaultValue;
    }

    public Double getDoublePropertyValue(String propertyName, Double defaultValue){
        if(this.containsProperty(propertyName)){
            IBISProperty property = this.get(propertyName);
            if(property instanceof DoubleProperty){
                return ((DoubleProperty) property).getDoubleValue();
            }
        }
        return defaultValue;
    }
}
