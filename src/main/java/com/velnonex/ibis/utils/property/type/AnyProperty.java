/*
 * Wraps a property whose concrete type is only known at run time. The first setValue,
 * setValueFromElement or readValue creates the wrapped property from a Document, Element, String
 * or XML stream. From then on nearly every getter, setter, listener and serialization call is
 * forwarded to it. Until then the same calls fall back to this object's inherited state, whose
 * type is AnyProperty and category "AnyProperty". Of what was set on the wrapper beforehand, only
 * the name is copied to the wrapped property.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.property.PropertyValidator;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.l2fprod.common.propertysheet.Property;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * The AnyProperty will delegate almost all method calls to the encapsulated IBISProperty and only handle
 * the methods setValue/setValueFromElement/readValue special to determine the type during runtime. 
 * 
 *
 */
public class AnyProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;

	/**
	 * The encapsulated IBISProperty.
	 */
	private IBISProperty ibisProperty;
	
	/**
	 * Calls super directly; the overrides would reach the same state here, because no wrapped
	 * property exists yet.
	 */
	public AnyProperty() {
		super.setType(AnyProperty.class);
		super.setCategory("AnyProperty");
	}

	public AnyProperty(String propertyName) {
		this();
		super.setName(propertyName);
	}
	
	/**
	 * Gets the encapsulated IBISProperty.
	 * @return the encapsulated IBISProperty
	 */
	public IBISProperty getProperty() {
	   return ibisProperty;	
	}

	/**
	 * Sets the encapsulated IBISProperty.
	 * @param ibisProperty the IBISProperty to set
	 */
	private void setProperty(IBISProperty ibisProperty) {
	   this.ibisProperty = ibisProperty;
	   if(ibisProperty != null) {
	      // Uses super.getName() because getName() would already forward to the property just
	      // assigned and return its own name. This way the wrapped property takes the wrapper's
	      // name, which also names the unnamed StringProperty made from a String value.
	      ibisProperty.setRawName(super.getName());
	   }
	}

	/**
	 * If no encapsulated IBISProperty exists yet, it will be created from the passed value
	 * (Document, Element or String); for other value types an IllegalValueException will be thrown.
	 * If the encapsulated IBISProperty already exists, its value will be set.
	 * @param value  the value to set
	 */
	@Override
	public void setValue(Object value) {
		// Only the first call builds the wrapped property; later calls pass the value to it, so
		// its own type rules apply from then on.
		if(ibisProperty == null) {
			if(value instanceof Document) {
				// A Document is handled through its root element, the same path as an Element.
				setProperty(PropertyHelper.fromElement(((Document) value).getRootElement())); 
			}
			else if(value instanceof Element) {
				setProperty(PropertyHelper.fromElement((Element) value));
			}
			else if(value instanceof String) {
			   // create a StringProperty without a name
			   setProperty(new StringProperty(null, (String) value));
			}
			else {
				// Any other type is rejected, null included, since instanceof fails on null; for
				// example an Integer as the first value throws.
				throw new IllegalValueException(value, this);
			}
		}
		else {
		   ibisProperty.setValue(value);
		}
	}

	@Override
	public void setValueFromElement(Element propertyElement) {
		if(ibisProperty != null) {
		   ibisProperty.setValueFromElement(propertyElement);
		}
		else {
		   // With nothing wrapped yet, the element goes through setValue, which builds the wrapped
		   // property from the whole element via PropertyHelper.fromElement.
		   setValue(propertyElement);
		}
	}

	@Override
	public void readValue(XMLStreamReader xmlStreamReader)
			throws XMLStreamException {
	   if(ibisProperty != null) {
	      ibisProperty.readValue(xmlStreamReader);
	   }
	   else {
         // The reader position is checked before the factory consumes the stream to build the
         // wrapped property; once it is built, later reads go straight to it without this check.
         this.validateReaderPositionForReadValue(xmlStreamReader);		   
         setProperty(PropertyFactory.createProperty(xmlStreamReader));
	   }
	}

	@Override
	public Element toElement() {
	   if(ibisProperty != null) {
		 return  ibisProperty.toElement();
      }
      else {
         // With nothing wrapped yet the element is null, and write below emits nothing, so an
         // unset AnyProperty leaves no trace in serialized output.
         return null;
      }
	}

	@Override
	public void write(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      if(ibisProperty != null) {
         ibisProperty.write(xmlStreamWriter);
      }
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Listeners added before the wrapped property exists stay on this wrapper and are not
		// moved across when it is created. Removal after creation goes to the wrapped property, so
		// such an early listener is not reached by removePropertyChangeListener later.
		if(ibisProperty != null) {
			ibisProperty.addPropertyChangeListener(listener);
		}
		else {
			super.addPropertyChangeListener(listener);
		}
	}

	@Override
	public boolean booleanValue() {
		return ibisProperty != null ? ibisProperty.booleanValue() : super.booleanValue();
	}

	@Override
	public boolean compareValue(IBISProperty propertyToCompare) {
		return ibisProperty != null ? ibisProperty.compareValue(propertyToCompare) : super.compareValue(propertyToCompare);
	}

	@Override
	public IBISProperty copy() {
		// The copy is made by the wrapped property itself, so once one exists the result is a copy
		// of that property rather than a new AnyProperty.
		return ibisProperty != null ? ibisProperty.copy() : super.copy();
	}

	@Override
	public IBISProperty copy(String propertyName) {
		return ibisProperty != null ? ibisProperty.copy(propertyName) : super.copy(propertyName);
	}

	@Override
	public Date dateValue() {
		return ibisProperty != null ? ibisProperty.dateValue(): super.dateValue();
	}

	@Override
	public double doubleValue() {
		return ibisProperty != null ? ibisProperty.doubleValue() : super.doubleValue();
	}

	@Override
	public boolean equals(Object obj) {
		// Once a property is wrapped, wrapper.equals(x) gives the same answer as
		// wrapped.equals(x), and hashCode below likewise returns the wrapped property's hash.
		return ibisProperty != null ? ibisProperty.equals(obj) : super.equals(obj);
	}

	@Override
	public void fireEventsEnabled(boolean fireEventsEnabled) {
		if(ibisProperty != null) {
			ibisProperty.fireEventsEnabled(fireEventsEnabled);
		}
		else {
			super.fireEventsEnabled(fireEventsEnabled);
		}
	}

	@Override
	public String getAttribute(String name) {
		return ibisProperty != null ? ibisProperty.getAttribute(name) : super.getAttribute(name);
	}

	@Override
	public String getAttribute(String name, String defaultValue) {
		return ibisProperty != null ? ibisProperty.getAttribute(name, defaultValue) : super.getAttribute(name, defaultValue);
	}

	@Override
	public Properties getAttributes() {
		return ibisProperty != null ? ibisProperty.getAttributes() : super.getAttributes();
	}

	@Override
	public String getCategory() {
		// Returns "AnyProperty", set in the constructor, until a wrapped property exists, and that
		// property's category afterwards.
		return ibisProperty != null ? ibisProperty.getCategory() : super.getCategory();
	}

	@Override
	public String getDisplayName() {
		return ibisProperty != null ? ibisProperty.getDisplayName() : super.getDisplayName();
	}

	@Override
	public String getDisplayValue() {
		return ibisProperty != null ? ibisProperty.getDisplayValue() : super.getDisplayValue();
	}

	@Override
	public String getName() {
		// Before creation this is the wrapper's own name, which setProperty copies onto the
		// wrapped property; afterwards it is the wrapped property's name.
		return ibisProperty != null ? ibisProperty.getName() : super.getName();
	}

	@Override
	public Property getParentProperty() {
		return ibisProperty != null ? ibisProperty.getParentProperty() : super.getParentProperty();
	}

	@Override
	public PropertyValidator getPropertyValidator() {
		return ibisProperty != null ? ibisProperty.getPropertyValidator() : super.getPropertyValidator();
	}

	@Override
	public String getRawCategory() {
		return ibisProperty != null ? ibisProperty.getRawCategory() : super.getRawCategory();
	}

	@Override
	public String getRawDisplayName() {
		return ibisProperty != null ? ibisProperty.getRawDisplayName() : super.getRawDisplayName();
	}

	@Override
	public String getRawShortDescription() {
		return ibisProperty != null ? ibisProperty.getRawShortDescription() : super.getRawShortDescription();
	}

	@Override
	public QName getSchemaType() {
		return ibisProperty != null ? ibisProperty.getSchemaType() : super.getSchemaType();
	}

	@Override
	public String getShortDescription() {
		return ibisProperty != null ? ibisProperty.getShortDescription() : super.getShortDescription();
	}

	@Override
	public String getStringValue() {
		return ibisProperty != null ? ibisProperty.getStringValue() : super.getStringValue();
	}

	@Override
	public String getStringValueForTrace() {
		return ibisProperty != null ? ibisProperty.getStringValueForTrace() : super.getStringValueForTrace();	
	}

	@Override
	public Property[] getSubProperties() {
		return ibisProperty != null ? ibisProperty.getSubProperties() : super.getSubProperties();
	}

	@Override
	public Class getType() {
		// Reports AnyProperty.class until a value arrives, then the wrapped property's type, for
		// example the type of the StringProperty created from a String first value.
		return ibisProperty != null ? ibisProperty.getType() : super.getType();
	}

	@Override
	public Object getValue() {
		// Before creation this reads the inherited value store, which setValue never writes, since
		// it either builds the wrapped property or throws.
		return ibisProperty != null ? ibisProperty.getValue() : super.getValue();
	}

	@Override
	public int hashCode() {
		return ibisProperty != null ? ibisProperty.hashCode() : super.hashCode();
	}

	@Override
	public int integerValue() {
		return ibisProperty != null ? ibisProperty.integerValue() : super.integerValue();
	}

	@Override
	public boolean isDeprecated() {
		return ibisProperty != null ? ibisProperty.isDeprecated() : super.isDeprecated();
	}

	@Override
	public boolean isEditable() {
		return ibisProperty != null ? ibisProperty.isEditable() : super.isEditable();
	}

	@Override
	public boolean isNew() {
		return ibisProperty != null ? ibisProperty.isNew() : super.isNew();
	}

	@Override
	protected boolean isValidXmlRepresentation(Element propertyElement) {
		return ibisProperty != null ? ibisProperty.isValidXmlRepresentation(propertyElement) : super.isValidXmlRepresentation(propertyElement);
	}

	@Override
	public long longValue() {
		return ibisProperty != null ? ibisProperty.longValue() : super.longValue();
	}

	@Override
	public void readFromObject(Object component) {
		if(ibisProperty != null) {
			ibisProperty.readFromObject(component);
		}
		else {
			super.readFromObject(component);
		}
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if(ibisProperty != null) {
			ibisProperty.removePropertyChangeListener(listener);
		}
		else {
			super.removePropertyChangeListener(listener);
		}
	}

	@Override
	public void setAttribute(String name, String value) {
		// Attributes set before creation stay on the wrapper; once a property is wrapped,
		// getAttribute reads from it, so those earlier attributes are no longer visible.
		if(ibisProperty != null) {
			ibisProperty.setAttribute(name, value);
		}
		else {
			super.setAttribute(name, value);
		}
	}

	@Override
	public void setAttributes(Properties attributes) {
		if(ibisProperty != null) {
			ibisProperty.setAttributes(attributes);
		}
		else {
			super.setAttributes(attributes);
		}
		
	}

	@Override
	protected void setAttributesFromElement(Element propertyElement) {
		if(ibisProperty != null) {
			ibisProperty.setAttributesFromElement(propertyElement);
		}
		else {
			super.setAttributesFromElement(propertyElement);
		}
	}

	@Override
	public void setCategory(String category) {
		if(ibisProperty != null) {
			ibisProperty.setCategory(category);
		}
		else {
			super.setCategory(category);
		}
	}

	@Override
	public void setDeprecated(boolean deprecated) {
		if(ibisProperty != null) {
			ibisProperty.setDeprecated(deprecated);
		}
		else {
			super.setDeprecated(deprecated);
		}
	}

	@Override
	public void setDisplayName(String displayName) {
		if(ibisProperty != null) {
			ibisProperty.setDisplayName(displayName);
		}
		else {
			super.setDisplayName(displayName);
		}
	}

	@Override
	public void setEditable(boolean editable) {
		if(ibisProperty != null) {
			ibisProperty.setEditable(editable);
		}
		else {
			super.setEditable(editable);
		}
	}

	@Override
	public void setName(String name) {
		// After creation a new name goes to the wrapped property only, and the wrapper's inherited
		// name keeps its old value.
		if(ibisProperty != null) {
			ibisProperty.setName(name);
		}
		else {
			super.setName(name);
		}
	}

	@Override
	public void setRawName(String rawName) {
	   if(ibisProperty != null) {
		    ibisProperty.setRawName(rawName);
	   }
	   else {
	      super.setRawName(rawName);
	   }
	}
	
	@Override
	public void setNew(boolean isNew) {
		if(ibisProperty != null) {
			ibisProperty.setNew(isNew);
		}
		else {
			super.setNew(isNew);
		}
	}

	@Override
	public void setPropertyValidator(PropertyValidator propertyValidator) {
		if(ibisProperty != null) {
			ibisProperty.setPropertyValidator(propertyValidator);
		}
		else {
			super.setPropertyValidator(propertyValidator);
		}		
	}

	@Override
	public void setShortDescription(String shortDescription) {
		if(ibisProperty != null) {
			ibisProperty.setShortDescription(shortDescription);
		}
		else {
			super.setShortDescription(shortDescription);
		}
		
	}

	@Override
	public void setType(Class type) {
		if(ibisProperty != null) {
			// After creation the type is set on the wrapped property; before it, it replaces
			// AnyProperty.class on the wrapper.
			ibisProperty.setType(type);
		}
		else {
			super.setType(type);
		}
	}

	@Override
	public String toString() {
		return ibisProperty != null ? ibisProperty.toString() : super.toString();
	}

	@Override
	public Object clone() {
		// Like copy, the clone comes from the wrapped property once one exists.
		return ibisProperty != null ? ibisProperty.clone() : super.clone();
	}

	@Override
	public boolean valueIsNull() {
		// With nothing wrapped, this reports on the inherited value, which setValue leaves
		// untouched.
		return ibisProperty != null ? ibisProperty.valueIsNull() : super.valueIsNull();
	}

	@Override
	public void writeToObject(Object component) {
		// Follows the same rule as the other forwarding methods: the wrapped property if present,
		// otherwise the inherited behaviour.
		if(ibisProperty != null) {
			ibisProperty.writeToObject(component);
		}
		else {
			super.writeToObject(component);
		}
		
	}
}
