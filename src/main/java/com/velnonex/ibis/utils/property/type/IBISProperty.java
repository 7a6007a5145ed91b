package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.property.PropertyValidator;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.property.IBISPropertyChangeSupport;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.xml.StAXUtils;
import com.l2fprod.common.propertysheet.Property;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * IBISProperty: extended Property that keeps additional data such as display name, category,
 * attributes, names in different languages and transient flags like isDeprecated.
 * 
 * It uses the property factory singleton to (de)serialize the property into XML. Property change
 * events are only fired if listeners have been registered.
 */
public class IBISProperty implements Property
{
  /**
   * The flags and the change support below are transient, so a copy made through Java
   * serialization starts with them at their defaults and with no listeners.
   */
  private static final long serialVersionUID = 1L;

  private static final IBISTracer TRACER = IBISTracer.getTracer(IBISProperty.class);

  /**
   * Maximum number of characters of a value that getStringValueForTrace returns.
   */
  private static final int MAX_OUTPUT_LENGTH_IN_TRACE = 2000;

  /**
   * Constant to use for masking the value when displaying a password.
   */
  public static final String MASK_DISPLAY_VALUE = "******";

  /* **********
   * BEGIN Constants used for property serialization
   */

  /**
   * Prefix for an attribute that denotes a property name in a specific language
   */
  public static final String NAME_DOT = "name.";
  
  /**
   * Property
   */
  public static final String PROPERTY = "Property";
  
  /**
   * displayName
   */
  public static final String DISPLAY_NAME = "displayName";
  
  /* **********
   * END Constants used for property serialization
   */

  private transient boolean isDeprecated;

  private transient boolean isNew;

  private transient IBISPropertyChangeSupport propertyChangeSupport;

  private String name;

  private String comment;

  private String displayName;

  private String shortDescription;

  private String category;

  /**
   * This field is public, so a direct write skips setValue and fires no change event.
   */
  public Object value;

  private Class type;

  private String parentPropertyName;

  private boolean editable = true;

  /**
   * Both fire methods check this flag. Events fired while it is off are dropped, not queued.
   */
  private boolean fireEventsEnabled = true;

  /**
   * Created lazily by setAttribute and stays null until a non-null value is set, so every reader
   * handles null.
   */
  private Properties attributes;

  private PropertyValidator propertyValidator;

  /** Contains a map with the languages as keys and the names as values. I18NNames is optional,
   * it will only exist if there are names saved in different languages. */
  protected Map<String, String> i18NNames;
  
  /**
   * Registers a listener for changes of this property's value.
   */
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    // The support is created on the first listener. Properties that never get a listener therefore
    // never fire anything.
    if (propertyChangeSupport == null)
    {
      propertyChangeSupport = new IBISPropertyChangeSupport(this);
    }
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Removes a previously registered listener.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if (propertyChangeSupport != null)
    {
      propertyChangeSupport.removePropertyChangeListener(listener);
    }
  }

  /**
   * Reports getValue() rather than the field, so a subclass that overrides getValue sends its own
   * view of the value.
   */
  protected void firePropertyChangeWithCurrentValue(Object oldValue)
  {
    if (propertyChangeSupport != null && fireEventsEnabled)
    {
      firePropertyChange(oldValue, getValue());
    }
  }  
  
  /**
   * Fires a change event for the "value" property to the registered listeners.
   */
  protected void firePropertyChange(Object oldValue, Object newValue)
  {
    if (propertyChangeSupport != null && fireEventsEnabled)
    {
      propertyChangeSupport.firePropertyChange("value", oldValue, newValue);
    }
  }

  /**
   * Enabled the firing of events. This acts as a switch so that events can
   * temporarily be disabled.
   * 
   * @param enabled
   */
  public void fireEventsEnabled(boolean enabled)
  {
    this.fireEventsEnabled = enabled;
  }

  public boolean isFireEventsEnabled()
  {
    return fireEventsEnabled;
  }

  /**
   * Gets the name of the property in the requested language.
   * If the requested language does not exist in the list [i18NNames], the default name will be
   * returned.
   * @param lang
   * @return
   */
  public String getName(String lang)
  {
    String res = null;
    // A language mapped to null falls back to the default name, the same as a language that is
    // missing.
    if (lang != null && i18NNames != null && i18NNames.get(lang) != null)
    {
      res = i18NNames.get(lang);
    } else {
      res = getName();
    }
    return res;
  }
  
  /**
   * Sets the name of the property in the requested language.
   * If the requested language does not exist in the list, a new entry will be created. If name is 
   * null, the entry in the list will be removed. If no list exists so far, one will be created.
   * If lang is null, this will be the same as IBISProperty.setName(String name).
   * @param lang
   * @param name
   */
  public void setName(String lang, String name)
  {
    if (lang == null)
    {
      setName(name);
    } else {
      if (i18NNames == null)
      {
        // The map is created even when name is null. It then stays empty, and getNames returns it
        // instead of null.
        i18NNames = new HashMap<String, String>(1);
      }
      if (name == null)
      {
        i18NNames.remove(lang);
      } else {
        i18NNames.put(lang, name);
      }
    }
  }
  
  /**
   * Returns the list containing all the names this property has in different languages.
   * @return
   */
  public Map<String, String> getNames()
  {
    // Returns the live map, or null if no language was ever set. Changes made through it reach
    // serialization.
    return i18NNames;
  }
  
  public void setType(Class type)
  {
    this.type = type;
  }

  @Override
  public Class getType()
  {
    return type;
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }
  
  public String getParentPropertyName() {
    return parentPropertyName;
  }

  public void setParentPropertyName(String parentPropertyName) {
    this.parentPropertyName = parentPropertyName;
  }
  
  public QName getSchemaType()
  {
    // Looked up by runtime class, so each subclass gets its own schema type without overriding
    // this.
    return PropertyFactory.getInstance().getSchemaTypeForClass(this.getClass());
  }
  
  /**
   * Whether or not the value of this property is null. May be overridden by subclasses that
   * consider other values as null.
   * 
   * @return true, if the value is null; otherwise false.
   */
  public boolean valueIsNull()
  {
    return getValue() == null;
  }
  
  @Override
  public Object getValue()
  {
    return value;
  }

  @Override
  public void setValue(Object value)
  {
    // The old value is taken before the assignment so listeners see both sides of the change.
    Object oldValue = this.value;
    this.value = value;
    firePropertyChangeWithCurrentValue(oldValue);    
  }

  /**
   * Sets this property's value from the specified dom4j Document.
   * The Document's root element has to correspond to the structure used to
   * serialize subtypes of this class, see {@link #setValueFromElement(org.dom4j.Element)} and
   * {@link #isValidXmlRepresentation(org.dom4j.Element)}.
   * 
   * @param value  a dom4j.Document object.
   * @throws IllegalValueException  if the specified value is no Document or can not be converted to a value of this class.
   */
  protected final void setValueFromElement(Object value)
  {
    // Anything that is not a Document, including null, ends in IllegalValueException. The typed
    // setValue overrides route their unknown inputs here.
    if (value instanceof Document && isValidXmlRepresentation(((Document)value).getRootElement()))
    {
      setValueFromElement(((Document)value).getRootElement());
    }
    else
    {
      throw new IllegalValueException(value, this);
    }
  }
  
  /**
   * Sets this property's value from the specified dom4j Element.
   * The Element has to conform to the following structure:
   * <pre>
   * Element:          'Property'
   * Attributes:       Any attributes used by the actual property will be de-serialized.
   * Child Elements:   -
   * Node Value:       Text value
   * </pre>
   * 
   * @param propertyElement  an org.dom4j.Element object.
   * @throws IllegalValueException  if either the specified Element is not a valid XML representation of a
   *                                property value of this class, or it can not be converted into a value of
   *                                this class.
   */
  public void setValueFromElement(Element propertyElement)
  {      
    // Validation happens before anything changes, so an invalid element leaves the property
    // untouched. The value is set and its event fired before the attributes are applied.
    if (!isValidXmlRepresentation(propertyElement))
    {
      throw new IllegalValueException("[propertyElement]", this);
    }
    
    // set the value
    setValueFromElementText(propertyElement.getText());

    // set attributes
    setAttributesFromElement(propertyElement);
  }
    
  /**
   * De-serializes the specified property value string (PropertyHelper#deserializeValue) and
   * {@link #setValue(Object) sets} it as this property's value.
   * @param elementText  the text contained in the dom4j.Element
   * @throws IllegalValueException  if the specified elementText can not be de-serialized to a valid value for this property.
   */
  protected void setValueFromElementText(String elementText)
  {
    // A null result counts as a failure, so element text can never clear the value.
    Object val = PropertyHelper.deserializeValue(getType(), elementText);
    if (val == null)
    {
      TRACER.error("PropertyValue is null");
      throw new IllegalValueException(null, this);
    }
    setValue(val);
  }
  
  /**
   * De-serializes IBISProperty-attributes from the specified property element ({@link #DISPLAY_NAME},
   * {@link #NAME_DOT .*names} and all other non-specific attributes).
   * @param propertyElement  an org.dom4j.Element object.
   */
  protected void setAttributesFromElement(Element propertyElement)
  {
    // A missing displayName attribute resets the display name to null rather than keeping the
    // earlier one.
    setDisplayName(propertyElement.attributeValue(DISPLAY_NAME));
    
    //existing names are overwritten
    for (Iterator ia = propertyElement.attributeIterator(); ia.hasNext();)
    {
      Attribute attribute = (Attribute) ia.next();
      // An attribute named exactly "name." has nothing after the prefix. It fails this test and is
      // kept below as an ordinary attribute.
      if (attribute.getName().startsWith(NAME_DOT) && attribute.getName().length() > NAME_DOT.length())
      {
        // The language is what follows the prefix: "name.de" stores its text under "de".
        setName(attribute.getName().substring(NAME_DOT.length()), attribute.getText());
      }
      else if (!"name".equals(attribute.getName())
          && !"type".equals(attribute.getName()) // attribute type is used for the TypedProperty and has to be skiped
          && !DISPLAY_NAME.equals(attribute.getName())
          && !isPropertySpecificAttribute(attribute.getName()))
      {
        // we know this attribute did not come from our class or subclass, so
        // keep it and give it back later when serializing
        setAttribute(attribute.getName(), attribute.getText());
      }
    }
  }
  
  /**
   * Whether or not the specified attribute is special and should not be set as an attribute in the
   * {@link #setAttributesFromElement(org.dom4j.Element) de-serialization process} - this default implementation
   * always returns false.
   * Should be overridden by subclasses that have to use the attributes field for other purpose.
   * @param attributeName  the local part of a non-namespaced attribute
   * @return whether or not the specified attribute is special and should not be set as an attribute in the
   *         de-serialization process
   */
  protected boolean isPropertySpecificAttribute(String attributeName)
  {
    return false;
  }
  
  /**
   * Whether or not the specified Element has a valid XML Element representation of this property (with
   * respect to the type attribute - that has to be compatible with this property's class).
   * The Element has to be valid in respect to the structure described at
   * {@link #setValueFromElement(org.dom4j.Element)}
   *
   * @param propertyElement
   * @return whether or not the specified Element has a valid XML Element representation of this property
   */
  protected boolean isValidXmlRepresentation(Element propertyElement)
  {
    // The element name must be exactly "Property", and its type attribute must be compatible with
    // the runtime class. A null element yields false instead of throwing.
    return propertyElement != null
        && PROPERTY.equals(propertyElement.getName())
        && PropertyHelper.isPropertyElementTypeCompatibleWithPropertyClass(propertyElement.attributeValue("type"), this.getClass());
  }
    
  /* **********
   * BEGIN xml input/output
   */
  
  /**
   * Ensures that the xmlStreamReader is on a START_ELEMENT with name Property
   * @param xmlStreamReader
   * @throws XMLStreamException
   */
  protected void validateReaderPositionForReadValue(XMLStreamReader xmlStreamReader)
    throws XMLStreamException
  {
    // Checks run in this order: reader position, element name, type. A wrong name or type first
    // skips the whole element, so the reader is already past it when the exception reaches the
    // caller.
    if (!xmlStreamReader.isStartElement())
    {
      // this is a programming error: stop reading value
      TRACER.warn("readValue: xmlStreamReader is not at START_ELEMENT");
      throw new IllegalValueException("[invalid reader state]", this);
    }
    if (!PROPERTY.equals(xmlStreamReader.getLocalName()))
    {
      // this is really no Property element
      TRACER.warn("readValue: element has wrong name: " + xmlStreamReader.getLocalName() + "(expecting 'Property')");
      StAXUtils.skipElement(xmlStreamReader);
      throw new IllegalValueException("[xml element with wrong name]", this);
    }
    if (!PropertyHelper.isPropertyElementTypeCompatibleWithPropertyClass(
        xmlStreamReader.getAttributeValue(null, "type"), this.getClass()))
    {
      // wrong type
      StAXUtils.skipElement(xmlStreamReader);
      TRACER.warn("readValue: element has wrong type: " + xmlStreamReader.getAttributeValue(null, "type")
          + "; class of this object: " + this.getClass());
      throw new IllegalValueException("[property element with wrong type]", this);
    }
  }
  
  /**
   * Reads the individual property XML structure from the provided XmlStreamReader input XML. After
   * reading the value in XML form, the deserialized object of the same type as this current property
   *  is available by calling the {@link getValue()} method.
   *  The method expects that the reader is at the beginning of an XML element with the
   *  name "Property" and this corresponding to the element containing this property's value.
   * @param xmlStreamReader
   * @throws XMLStreamException
   * @throws IllegalValueException  Subclasses may throw this exception if the readed in value is not a
   *                                valid value for the specific subclass.
   */
  public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException
  {
    // Attributes are read before the text because reading the text moves the reader off the start
    // element, and StAX only provides attributes there.
    validateReaderPositionForReadValue(xmlStreamReader);

    // set attributes
    readAttributeValues(xmlStreamReader);

    // set the value deserialized from the reader
    setValueFromElementText(StAXUtils.readElementText(xmlStreamReader));
  }
  
  /**
   * Sets the attributes of this property depending on the provided {@link XMLStreamReader}
   * @param xmlStreamReader
   */
  protected void readAttributeValues(XMLStreamReader xmlStreamReader)
  {
    //sets the display name
    setDisplayName(xmlStreamReader.getAttributeValue(null, DISPLAY_NAME));

    // set all other attributes
    // existing names are overwritten
    for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++)
    {
      // Only the local part is compared, so a prefixed attribute matches the same names as an
      // unprefixed one.
      String attributeName = xmlStreamReader.getAttributeName(i).getLocalPart();
      if (attributeName.startsWith(NAME_DOT) && attributeName.length() > NAME_DOT.length())
      {
        setName(attributeName.substring(NAME_DOT.length()), xmlStreamReader.getAttributeValue(i));
      }
      else if (!"name".equals(attributeName)
          && !"type".equals(attributeName) // attribute type is used for the TypedProperty and has to be skiped
          && !DISPLAY_NAME.equals(attributeName)
          && !isPropertySpecificAttribute(attributeName))
      {
        // we know this attribute did not come from our class or subclass, so
        // keep it and give it back later when serializing
        setAttribute(attributeName, xmlStreamReader.getAttributeValue(i));
      }
    }
  }

  /**
   * Converts this property into its XML representation in a flat structure
   * (the type of the property is included in the type attribute).
   * The structure of the resulting dom4j.Element is a follows:
   * <pre>
   * Element:          'Property'
   * Attributes:       name, names in other languages, type and the attributes that have been set.
   * Child Elements:   -
   * Node Value:       Text value
   * </pre>
   * The resulting Element can be transformed back into its Property object using the method
   * {@link setValueFromElement(Element}.
   * @return a {@link org.dom4j.Element} containing the content of this Property; or null if the property
   *         will not be serialized
   */
  public Element toElement()
  {
    // By default a null value produces no element, so callers must handle a null return.
    if (!isWillBeSerialized())
    {
      TRACER.debug(getName() + " value is null - node will not be serialized into xml");
      return null;
    }
    
    Element el = DocumentHelper.createElement(PROPERTY);
    el.addAttribute("name", getName());
    
    if (i18NNames != null)
    {
      for (Map.Entry<String, String> entry : this.i18NNames.entrySet())
      {
        // Null entries are skipped rather than written as attributes.
        if (entry.getValue() == null)
          continue;
        
        el.addAttribute(NAME_DOT + entry.getKey(), entry.getValue());
      }
    }
    
    // add type and other element attributes particular to subclasses
    addSerializationElementAttributes(el);
    
    // use element text as prop value
    String elementContent = getStringForSerializationElementContent();
    // When serialization yields null, no text is set and the element stays empty.
    if (elementContent != null)
    {
      el.setText(elementContent);
    }
    return el;
  }
  
  /**
   * Serializes this element to the specified {@link XMLStreamWriter}.
   * @param xmlStreamWriter  the {@link XMLStreamWriter} to write this property to.
   * @throws XMLStreamException
   */
  public void write(XMLStreamWriter xmlStreamWriter) throws XMLStreamException
  {
    // Mirrors toElement. Both paths must emit the same structure, because either one may be read
    // back by setValueFromElement or readValue.
    if (!isWillBeSerialized())
    {
      TRACER.debug(getName() + " value is null - node will not be serialized into xml");
      return;
    }
    
    // start writing element and attributes
    writeStartElementAndAttributes(xmlStreamWriter);

    // use element text as prop value
    String elementContent = getStringForSerializationElementContent();
    if (elementContent != null)
    {
      xmlStreamWriter.writeCharacters(elementContent);
    }

    // Closes the element opened in writeStartElementAndAttributes, so overrides of that method
    // must open exactly one element.
    xmlStreamWriter.writeEndElement();
  }
  
  /**
   * Writes the start element and corresponding attributes to serialize this property to the specified {@link XMLStreamWriter}
   * @param xmlStreamWriter  the {@link XMLStreamWriter} to write this property to.
   * @throws XMLStreamException
   */
  protected void writeStartElementAndAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException
  {
    // simple elements
    xmlStreamWriter.writeStartElement(PROPERTY);
    xmlStreamWriter.writeAttribute("name", getName());
    
    if (i18NNames != null)
    {
      for (Map.Entry<String, String> entry : this.i18NNames.entrySet())
      {
        if (entry.getValue() == null)
          continue;
        
        xmlStreamWriter.writeAttribute(NAME_DOT + entry.getKey(), entry.getValue());
      }
    }
    
    // write type and other element attributes of a subclass;
    writeSerializationElementAttributes(xmlStreamWriter);
  }
  
  /**
   * Override to manipulate the <code>type</code> element attribute or add any additional attributes
   * as needed by the subclass that is extending IBISProperty.
   * @param serializedPropertyElement  the <code>Property</code> dom4j element that is being serialized
   */
  protected void addSerializationElementAttributes(Element serializedPropertyElement)
  {
    // the type identifies the corresponding java class
    serializedPropertyElement.addAttribute("type", PropertyFactory.getInstance()
        .getTypeForClass(this.getClass()));
    // The type attribute is added before the common attributes.
    PropertyHelper.applyPropertyAttributesToElement(this, serializedPropertyElement);
  }
  
  /**
   * Override to manipulate the <code>type</code> element attribute or add any additional attributes
   * as needed by the subclass that is extending IBISProperty.
   * @param xmlStreamWriter  the current {@link XMLStreamWriter} that this property
   *                         is being serialized to.
   * @throws XMLStreamException 
   */
  protected void writeSerializationElementAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException
  {
    // the type identifies the corresponding java class
    xmlStreamWriter.writeAttribute("type", PropertyFactory.getInstance()
        .getTypeForClass(this.getClass()));
    
    // write all common attributes set for this property
    PropertyHelper.writePropertyAttributesToXMLStream(this, xmlStreamWriter);
  }
  
  /**
   * Returns the String to print as element content in the serialization process.
   * Override this method to serialize an actual subclass value.
   * @return  {@link PropertyHelper}.serializeValue(getValue())
   */
  protected String getStringForSerializationElementContent()
  {
    return PropertyHelper.serializeValue(this.getValue());
  }
  
  /**
   * Whether or not the property will be serialized into xml - this default implementation returns
   * true if valueIsNull returns false.
   * May be overridden if the property should still be serialized (or not serialized) even if the value is null.
   * @return whether or not the property will be serialized into xml
   */
  protected boolean isWillBeSerialized()
  {
    return !valueIsNull();
  }
  
  /**
   * Allows to change that the property is no longer editable (e.g. locked object)
   */
  public void setEditable(boolean editable)
  {
    this.editable = editable;
  }


  @Override
  public boolean isEditable()
  {
    return editable;
  }

  /** Creates a new IBISProperty object with the
   * same values like the called one. 
   * 
   * @return an object identical to this.
   */
  public IBISProperty copy()
  {
    IBISProperty copy;
    // A property that will not be serialized (by default, a null value), or whose class the
    // factory does not know, cannot take the XML route and is copied with DeepCopy.
    if ((!isWillBeSerialized())
        || !PropertyFactory.getInstance().isRecognizedPropertyClass(this.getClass()))
    {
      TRACER.debugf("copy: using DeepCopy; property='%s', type='%s'", getName(), getType());
      copy = DeepCopy.copy(this);
    }
    else
    {
      try
      {
        // Not using 'clone()' as subclasses might adopt additional values that are not covered by
        //  'adoptPropertyDataExceptNameAndValue(...)' and 'toElement()'/'fromElement(...)' (using
        //  the latter)
        Element element = PropertyHelper.toElement(this);
        // After the XML round trip, only the data that XML does not carry is adopted. Attributes
        // and language names already came through the element, hence true.
        copy = PropertyHelper.fromElement(element);
        
        copy.adoptPropertyDataExceptNameAndValue(this, true);
      }
      catch (Exception ex)
      {
        // Any failure in the round trip falls back to DeepCopy instead of reaching the caller.
        TRACER.warn("copy: could not serialize/deserialize value - using DeepCopy instead; " +
            "property='" + getName() + "', type='" + getType() + "'", ex);
        copy = DeepCopy.copy(this);
      }
    }
    return copy;
  }

  /**
   * Creates a new/ copied IBISProperty with the passed name.
   * @param propertyName
   * @return an object identical to this.
   */
  public IBISProperty copy(String propertyName)
  {
    IBISProperty prop = copy();
    // setRawName is used because setName would throw: the copy already has a name.
    prop.setRawName(propertyName);
    return prop;
  }
  
  /**
   * Sets the properties of this object that do not need to be passed in the constructor to the values of the
   * specified object.
   * The property's {@link #name} must not be adopted as this property value is already being set.
   * Furthermore, the <code>skipXmlSerializedData</code> parameter can be used to indicate which data is
   * {@link IBISProperty#toElement() serialized into XML} and does not need to be adopted to this 
   * property as it is already being adopted elsewhere.
   * This method does adopt:
   * <ul>
   * <li>{@link #displayName}</li>
   * <li>{@link #shortDescription}</li>
   * <li>{@link #editable}</li>
   * <li>{@link #propertyValidator}</li>
   * <li>{@link #attributes} (if <code>skipXmlSerializedData</code> is false)</li>
   * <li>{@link #i18NNames} (if <code>skipXmlSerializedData</code> is false)</li>
   * </ul>
   * @param propertyToAdoptDataFrom
   * @param skipXmlSerializedData  true if the any property value that is retrieved from the XML element structure
   *                               should be skipped.
   */
  protected void adoptPropertyDataExceptNameAndValue(IBISProperty propertyToAdoptDataFrom, boolean skipXmlSerializedData)
  {
    // Adopt the other attributes
    this.displayName = propertyToAdoptDataFrom.displayName;
    this.shortDescription = propertyToAdoptDataFrom.shortDescription;
    this.editable = propertyToAdoptDataFrom.editable;
    
    // The PropertyValidator is something POJO, so we clone/ deep copy it right now
    if (propertyToAdoptDataFrom.propertyValidator != null)
    {
      this.propertyValidator = DeepCopy.copy(propertyToAdoptDataFrom.propertyValidator);
    }
    
    if (!skipXmlSerializedData)
    {
      if (propertyToAdoptDataFrom.attributes != null)
      {
        // Cloned so that later setAttribute calls on either property do not affect the other.
        this.attributes = (Properties) propertyToAdoptDataFrom.attributes.clone();
      }
      if (propertyToAdoptDataFrom.i18NNames != null)
      {
        this.i18NNames = new HashMap<String, String>(propertyToAdoptDataFrom.i18NNames);
      }
    }
  }
  
  
  /**
   * Set for a property the raw name regardless if it was set before
   * Useful if you only want a copy of the property with a different name 
   * @param rawName
   */
  public void setRawName(String rawName) {
    // No check here: this replaces any name, including with null.
    this.name = rawName;
  }

  /**
   * Set for a property its name. Can only be set once. When trying to change it again an
   * IllegalArgumentException is thrown. There are no typechecks in the case the name can be set to an
   * illegal value.
   * 
   * @param name
   */
  public void setName(String name)
  {
    // Set-once applies only to a non-null name. After setName(null), getName is still null, so a
    // later call succeeds.
    if (getName() != null) {
      throw new IllegalArgumentException("Value modification allowed once only.");
    } else {
      setRawName(name);
    }
  }
  
  /**
   * returns Name attribute of Property
   */
  @Override
  public String getName() {
    return name;
  }
  
  /**
   * sets property displayName, a name mainly for display in gui e.g. within a propertysheet of a detailview
   */
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
  
  /**
   * @return displays the language string corresponding to the property name
   */
  public String getDisplayName() {

    String displayText = getRawDisplayName();
    if (displayText != null)
    {
      // A translation result of exactly one space falls back to the raw display name.
      displayText = IBISConfigurationSuite.getLangString(displayText);
      if (" ".equals(displayText))
      {
        displayText = getRawDisplayName();
      }
     
    } else
    {
      // Without a display name, the property name serves as the lookup key, with the same
      // one-space fallback.
      displayText = IBISConfigurationSuite.getLangString(this.getName());
      if (" ".equals(displayText))
      {
        displayText = getName();
      }
    }
    return displayText;
  }
  
  /**
   * @return The value passed to the 'setDisplayName' method of this property.
   */
  public String getRawDisplayName() {
    return displayName;
  }
  
  /**
   * Returns the value of this property to display - this is either the real value using
   * {@link #getStringValue()} or the placeholder {@link #MASK_DISPLAY_VALUE} if this property is
   * named "Password".
   * 
   * @return  the real property value as String or the placeholder value
   * @see #getStringValue()
   */
  public String getDisplayValue()
  {
    // Only a name equal to "Password" ignoring case is masked. Any other name, including null,
    // shows the real value.
    return "Password".equalsIgnoreCase(this.name) ? MASK_DISPLAY_VALUE : getStringValue();
  }
  
  /**
   * Sets the short description of the property.
   * @param shortDescription The resource key of the description to set.
   */
  public void setShortDescription(String shortDescription)
  {
    this.shortDescription = shortDescription;
  }
  
  /**
   * Gets the short description of the property.
   * @return The description of the property.
   */
  public String getShortDescription()
  {
    String displayText = getRawShortDescription();
    if (displayText != null)
    {
      // Unlike getDisplayName, this has no fallback to the name: a null description stays null.
      displayText = IBISConfigurationSuite.getLangString(displayText);
      if (" ".equals(displayText))
      {
        displayText = getRawShortDescription();
      }
    }
    return displayText;
  }
  
  /**
   * Returns the raw/ resource key/ passed to the method {@link setShortDescription(String)} of this property's short description.
   * @return The short description as a resource key.
   */
  public String getRawShortDescription()
  {
    return this.shortDescription;
  }
  
  /**
   * Sets the category of the property.  It should be displayed in the Property Sheet.
   * @param category The resource key of the category.
   */
  public void setCategory(String category)
  {
    this.category = category;
  }
  
  /**
   * Gets the category of the property. It should be displayed in the Property Sheet.
   * @return The description to category for the property.
   */
  public String getCategory()
  {
    String category = getRawCategory();
    if (category != null)
    {
      category = IBISConfigurationSuite.getLangString(category);
      if (" ".equals(category))
        category = getRawCategory();
    }
    return category;
  }
  
  /**
   * Returns the category of the property. It should be displayed in the Property Sheet. The category is 
   * in raw form such as specified in the call to {@link setCategory(String)}.
   * @return The description to category for the property.
   */
  public String getRawCategory()
  {
    return this.category;
  }
  
  /**
   * @return whether this property instance represents a deprecated property with regard to the actual
   *         property/ task implementation.
   */
  public boolean isDeprecated()
  {
    return isDeprecated;
  }

  /**
   * Indicates that this property instance represents a deprecated property.
   * @param deprecated  whether this property instance represents a deprecated property.
   */
  public void setDeprecated(boolean deprecated)
  {
    isDeprecated = deprecated;
  }

  /**
   * @return whether this property instance is marked as new.
   */
  public boolean isNew()
  {
    return isNew;
  }

  /**
   * Marks this property instance as new.
   * @param isNew  whether this property instance is new
   */
  public void setNew(boolean isNew)
  {
    this.isNew = isNew;
  }
  
  /**
   * Returns the property validator which should be used to validate user input of this property.
   * 
   * @return a property validator to validate this property's value; or null if the value should not
   *         be validated
   */
  public PropertyValidator getPropertyValidator()
  {
    return propertyValidator;
  }
  
  /**
   * Sets the property validator which should be used to validate user input of this property.
   * 
   * @param propertyValidator  the property validator or null to not have the value validated
   */
  public void setPropertyValidator(PropertyValidator propertyValidator)
  {
    this.propertyValidator = propertyValidator;
  }

  /**
   * Provides a String representation of this PropertyValue that represents the value in an
   * unambiguous, parseable string form.
   * 
   * @return  the String representation of this Property
   * @see PropertyHelper#serializeValue(Object)
   */
  public String getStringValue()
  {
    return PropertyHelper.serializeValue(getValue());
  }
  
  /**
   * Takes the value of {@link #getStringValue()} which is used in trace outputs and cuts it beyond 
   * a trace output friendly length.
   * @return a trace friendly string value of this Property
   */
  public String getStringValueForTrace()
  {
    try
    {
      String s = getStringValue();
      // Values up to 2000 characters come back whole. A 5000-character value becomes "length=5000,
      // " followed by its first 2000 characters.
      if (s == null || s.length() <= MAX_OUTPUT_LENGTH_IN_TRACE)
      {
        return s;
      }
      else
      {
        return "length=" + s.length() + ", " + s.substring(0, MAX_OUTPUT_LENGTH_IN_TRACE);
      }
    }
    catch (OutOfMemoryError ex)
    {
      // Building the string for a huge value can exhaust memory. Memory is freed and null returned
      // instead of rethrowing the error.
      IBISUtilsHandler.freeMemory(0L);
      TRACER.error("getStringValueForTrace:", ex);
      return null;
    }
  }
  
  /**
   * Parses the associated String-value of this property into an integer.
   * 
   * @return the integer value associated with this property
   */
  public int integerValue() {
    // A null or non-integer string value throws NumberFormatException.
    return Integer.parseInt(getStringValue());
  }

  /**
   * Parses the associated String-value of this property into a long.
   * 
   * @return the long value associated with this property
   */
  public long longValue() {
    return Long.parseLong(getStringValue());
  }
  
  /**
   * Parses the associated String-value of this property into a double.
   * 
   * @return the double value associated with this property
   */
  public double doubleValue() {
    // Double.parseDouble throws NullPointerException on a null string value and
    // NumberFormatException on text it cannot parse.
    return Double.parseDouble(getStringValue());
  }
  
  /**
   * Returns the boolean value of this property; false if the value is null.
   * If the Property's value is of class Boolean, it will be casted. Otherwise, it's parsed using {@link Boolean#parseBoolean(String)}.
   * 
   * @return the boolean value associated with this property
   */
  public boolean booleanValue()
  {
    Object val = getValue();
    if (val == null)
    {
      return false;
    }
    else if (this instanceof BooleanProperty || val instanceof Boolean)
    {
      // For a BooleanProperty the value is cast without checking its class.
      return (Boolean) val;
    }
    else
    {
      // parseBoolean returns true only for "true" in any case. Every other string gives false.
      return Boolean.parseBoolean(getStringValue());
    }
  }

  /**
   * Returns this Property's value as {@link Date} if this Property is of {@link DateProperty} or
   * {@link DateTimeProperty} type.
   * 
   * @return  this Property's value as {@link Date}.
   * @throws IllegalArgumentException  if this property is of any other type than {@link DateProperty} and {@link DateTimeProperty}.
   */
  public Date dateValue()
  {
    if (this instanceof DateProperty)
    {
      return ((DateProperty) this).getDateValue();
    }
    else if (this instanceof DateTimeProperty)
    {
      return (Date) this.getValue();
    }
    else
    {
      // Only the two date types are accepted. Every other class throws, even one whose value is a
      // Date.
      throw new IllegalArgumentException("Could not call dateValue() on a " + this.getClass().getName());
    }
  }
  
  /**
   * Returns the value associated with this Property as an enum of the specified class. If the
   * String value can not be interpreted as an enum, the provided default
   * value is returned.
   * 
   * @param <T>
   * @param enumType
   * @param defaultValue
   * @return
   */
  public <T extends Enum<T>> T enumValue(Class<T> enumType, T defaultValue)
  {
    String val = getStringValue();
    if (val == null) {
      return defaultValue;
    }
    try
    {
      // Enum.valueOf needs the exact, case-sensitive constant name. An unknown name or a null
      // enumType is caught and gives the default.
      return Enum.valueOf(enumType, val);
    }
    catch (Exception ex)
    {
      return defaultValue;
    }
  }

  /**
   * Inserts a new attribute or overrides an existing one that is kept in the Property;
   * a null value removes the attribute.
   * 
   * @param name
   * @param value
   */
  public void setAttribute(String name, String value)
  {
    // create if necessary
    if (attributes == null)
    {
      // With no map yet, removing does nothing and no map is created.
      if (value == null)
      {
        return;
      }
      else
      {
        attributes = new Properties();
      }
    }

    if (value != null)
    {
      attributes.put(name, value);
    }
    else
    {
      attributes.remove(name);
    }
  }

  /**
   * Retrives an attribute of the Property
   * 
   * @param name
   * @return
   */
  public String getAttribute(String name)
  {
    if (attributes == null)
    {
      return null;
    }
    else
    {
      return (String) attributes.get(name);
    }
  }

  /**
   * Retrieves an attribute of the Property and returns the default value provided if the attribute
   * does currently not exist.
   * 
   * @param name
   * @return the value of the attribute or the default value
   */
  public String getAttribute(String name, String defaultValue)
  {
    String res = getAttribute(name);
    if (res == null)
    {
      return defaultValue;
    }
    else
    {
      return res;
    }
  }

  /**
   * Returns the property attributes that have been added using
   * {@link #setAttribute(String, String)}.
   * @return a copy of the properties used for this property that were set using setAttribute.
   */
  public Properties getAttributes()
  {
    if (attributes != null)
    {
      // Returns a copy, or a new empty Properties when none are set, so callers cannot change this
      // property through the result.
      return (Properties) attributes.clone();
    }
    else
    {
      return new Properties();
    }
  }
  
  /**
   * Overwrites all attributes with the ones from the provided Properties. A copy
   * of the provided properties object is kept in order to avoid multiple views on the same attributes.
   * @param attributes
   */
  public void setAttributes(Properties attributes)
  {
    // Stored as a copy. Listeners are then notified with null as the old value and the current
    // value as the new one, even though the value did not change.
    this.attributes = (Properties) attributes.clone();
    firePropertyChangeWithCurrentValue(null);
  }

  /**
   * Creates a shallow copy of this property; the members are referenced, not deep copied.
   */
  @Override
  public Object clone()
  {
    try
    {
      // Fields are copied by reference, so the clone shares the attributes, the language names and
      // the change support with this property.
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // should never happen...
      throw new RuntimeException(e);
    }
  }
  

  public Property getParentProperty()
  {
    // A flat property: no parent and an empty, never null, array of sub-properties.
    return null;
  }

  public Property[] getSubProperties()
  {
    return new Property[0];
  }

  /**
   * Does nothing; the value is neither written to nor read from a bean.
   */
  @Override
  public void writeToObject(Object object)

  {

  }

  @Override
  public void readFromObject(Object object)
  {

  }

  /**
   * Compares this Property's value with the parsed content of the provided
   * property. The properties' values are considered to be equal if the property's
   * string representations (using {@link #getStringValue()} do match in a case insensitive
   * manner.
   *
   * @param property desired property, to which this properties value is compared
   * @return true if this Property's value is similar to the passed object, otherwise false
   */
  public boolean compareValue(IBISProperty property)
  {
    // Case-insensitive: values "ABC" and "abc" are equal.
    return String.CASE_INSENSITIVE_ORDER.compare(getStringValue(), property.getStringValue()) == 0;
  }
  
  public boolean compareValue(IBISProperty property, String propertyType)
  {
    // The type name "xslt.stylesheet" matches in any case, and those values are compared
    // case-sensitively. Every other type uses the case-insensitive comparison.
    if(propertyType.equalsIgnoreCase("xslt.stylesheet"))
    {
      return this.getStringValue().compareTo(property.getStringValue()) == 0;
    }
    else
    {
      return compareValue(property);
    }
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder("\n Property:" + getName());
    buf.append(" Class:").append(this.getClass().getName());
    buf.append(" Hash:").append(this.hashCode());
    buf.append(" Type:").append(getType());
    buf.append(" Deprecated:").append(isDeprecated());
    buf.append(" New:").append(isNew());
    buf.append(" RawDisplayName:").append(getRawDisplayName());
    // Prints the full value, not the shortened trace form.
    buf.append("\n Value:").append(getStringValue());
    return buf.toString();
  }
}
