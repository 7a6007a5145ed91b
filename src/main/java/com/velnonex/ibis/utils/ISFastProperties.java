/*
 * Keeps string properties in a java.util.Properties plus per-name type metadata, and reads and
 * writes them as XML through shared StAX factories. Reading clears all state and accepts either a
 * Properties root with Property elements carrying name, type and encrypted attributes, or an older
 * layout of PropertyName/PropertyValue element pairs. An optional name filter decides which
 * properties are kept. Content with child elements is captured as raw markup and flagged not
 * encoded, so saving writes it back unescaped. Values marked encrypted are stored ciphered and
 * deciphered by getProperty.
 */
package com.velnonex.ibis.utils;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.utils.property.IBISPropertyNameFilter;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.codehaus.stax2.XMLStreamWriter2;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * fast implementation of ISProperties using a StAX stream 
 */
public class ISFastProperties implements ISProperties {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ISFastProperties.class);
  
  public static final String ENCODING = "UTF-8";

  private static final String TRUE = "true";
  private static final String NAME = "name";
  private static final String TYPE = "type";
  private static final String ENCRYPTED = "encrypted";
  private static final String VERSION = "version";

  private static final String XML_VERSION = "1.0";
  private static final String PROPERTIES_VERSION = "4.1";

  /**
   * Element names of the current format (Properties with Property children) and of the older one,
   * where a PropertyName element is followed by a PropertyValue element.
   */
  private static final String PROPERTIES = "Properties";
  private static final String PROPERTY = "Property";
  private static final String OLD_PROPERTY_NAME = "PropertyName";
  private static final String OLD_PROPERTY_VALUE = "PropertyValue";
  
  private static final int VALUE_LENGTH = 1000;

  /**
   * Holds the stored values; encrypted entries stay ciphered here and are only deciphered on the
   * way out through getProperty.
   */
  private Properties _properties = new Properties();
  /**
   * Version attribute of the last read Properties root, written back on save; while null, save
   * uses PROPERTIES_VERSION.
   */
  private String _version;
  /**
   * Type metadata per property name; a name without an entry is always written as escaped text.
   */
  private HashMap<String, MetaInfo> _metaInfo = new HashMap<String, MetaInfo >();
  /**
   * Shared buffer for the value being read, filled by both the CHARACTERS branch and
   * copyRawToValue and reset before each property.
   */
  private StringBuffer _value = new StringBuffer(VALUE_LENGTH);

  /**
   * content type info
   */
  static class MetaInfo {
    /**
     * _encoded false means the value is raw XML markup that save must write unescaped.
     */
    private String _type;
    private boolean _encoded;
    private boolean _encrypted;
    /**
     * @param type
     * @param encrypted
     * @param encoded
     */
    public MetaInfo(String type, String encrypted, boolean encoded) {
      _type = type;
      _encoded = encoded;
      // Only the exact string "true" marks a value as encrypted; null or any other text leaves it
      // plain.
      _encrypted = TRUE.equals(encrypted);
    }
    /**
     * @return type
     */
    public String getType() {
      return _type;
    }
    /**
     * @return encoded
     */
    public boolean isEncoded() {
      return _encoded;
    }
    /**
     * @return encrypted
     */
    public boolean isEncrypted() {
      return _encrypted;
    }
    
  }
  
  /**
   * the path to the file
   */
  private File _source;
  
  /**
   * One parser factory and one writer factory serve every instance. The input side skips DTDs and
   * external entities, leaves entity references unreplaced and is not namespace aware, so
   * getLocalName returns names as written.
   */
  private static final XMLInputFactory __inputFactory;
  private static final XMLOutputFactory __outputFactory;
  static {
    __inputFactory = new WstxInputFactory();
    __inputFactory.setProperty("javax.xml.stream.isValidating", Boolean.FALSE);
    __inputFactory.setProperty("javax.xml.stream.isNamespaceAware", Boolean.FALSE);
    __inputFactory.setProperty("javax.xml.stream.isCoalescing", Boolean.FALSE);
    __inputFactory.setProperty("javax.xml.stream.isReplacingEntityReferences", Boolean.FALSE);
    __inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
    __inputFactory.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
    
    __outputFactory = new WstxOutputFactory();
    __outputFactory.setProperty("javax.xml.stream.isNamespaceAware", Boolean.FALSE);
  }

  public ISFastProperties() {
    
  }
  
  /**
   * @param inputStream
   */
  public ISFastProperties(InputStream inputStream) {
    this.read(inputStream);
  }
  
  /**
   * @param reader
   */
  public ISFastProperties(Reader reader) {
    this.read(reader);
  }
  
  /**
   * @param source
   */
  public ISFastProperties(File source) {
    // The path is kept even when the file cannot be opened, so getFileName can still name it for a
    // later save.
    _source = source;
    try {
      this.read(new FileInputStream(source));
    } catch (FileNotFoundException ex) {
      // A missing file is only logged, and the instance stays empty.
      Tracer.error("ISFastProperties:", ex);
    }
  }

  /**
   * set the file name
   * @param pName absolute path to file
   */
  public void setFileName(String pName) {
    // Only records the path; nothing is read or written here.
    _source = new File(pName);
  }

  /**
   * @return the file name of the properties
   */
  public String getFileName() {
    return _source == null ? null : _source.getAbsolutePath();
  }
  
  public File getFile() {
    return _source;
  }

  /**
   * reads from an input stream
   * @param inputStream
   */
  public void read(InputStream inputStream) {
    this.read(inputStream, (IBISPropertyNameFilter) null);
  }
  
  /**
   * reads from a reader
   * @param reader
   */
  public void read(Reader reader) {
    this.read(reader, (IBISPropertyNameFilter) null);
  }
  
	/**
	 * reads properties from a reader using a name filter
	 * @param reader
	 * @param filter
	 */
	public void read(Reader reader, IBISPropertyNameFilter filter) {
		// Parse errors surface as RuntimeException, and the reader is closed in every case, so it
		// cannot be reused afterwards.
		try {
			this.read(__inputFactory.createXMLStreamReader(reader), filter);
	  } catch (XMLStreamException ex) {
	    Tracer.error("read:", ex);
      throw new RuntimeException(ex);
	  } finally {
	    IOUtils.closeQuietly(reader);
      reader = null;
	  }
	}
	
	/**
	 * reads properties from a stream using a name filter
	 * @param inputStream
	 * @param filter
	 */
	public void read(InputStream inputStream, IBISPropertyNameFilter filter) {
		try {
			this.read(__inputFactory.createXMLStreamReader(inputStream), filter);
	  } catch (XMLStreamException ex) {
	    Tracer.error("read:", ex);
      throw new RuntimeException(ex);
	  } finally {
	    IOUtils.closeQuietly(inputStream);
      inputStream = null;
	  }
	}

	/**
	 * reads from a StAX stream, supporting the current and the old property format
	 * @param parser
	 * @param filter
	 * @throws XMLStreamException
	 */
	private void read(XMLStreamReader parser, IBISPropertyNameFilter filter) throws XMLStreamException {
		// Every read starts from empty state, so a second read replaces the properties rather than
		// merging them.
		_properties.clear();
		_metaInfo.clear();
		_value.setLength(0);
		
		String previousName = null;
		String currentName = null;
		boolean doSkip = false;
		
		// Without a filter every property name is accepted.
		if (filter == null) filter = new IBISPropertyNameFilter() {
			public boolean accept(String pPropertyName) {
				return true;
			}
		};
		// Skip the prolog and any wrapper elements until a Properties or PropertyName start tag
		// decides which format is parsed.
		int type = parser.next();
		while (type != XMLStreamConstants.END_DOCUMENT) {
			if (type == XMLStreamConstants.START_ELEMENT && (parser.getLocalName().equals(PROPERTIES) || parser.getLocalName().equals(OLD_PROPERTY_NAME))) {
				break;
			}
			type = parser.next();
		}
		// check if the opening element is read
		if (parser.getLocalName().equals(PROPERTIES)) {
			// Current format: depths counts open elements below Properties, 1 inside a Property
			// and 2 when a child element appears.
			_version = parser.getAttributeValue(null, VERSION);
			// new version
			int depths = 0;
			
			boolean encoded = true;
			String encrypted = null;
			String type2 = null;
			int event = parser.next();
			while (event != XMLStreamConstants.END_DOCUMENT) {
				switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					// A child element inside a Property is copied as markup by copyRawToValue,
					// which also consumes the Property end tag, so depths is lowered here and the
					// fall-through stores the value. For <Property name="a"
					// type="T"><x>1</x></Property> the value is "<x>1</x>", after any text seen
					// before <x>, with encoded false.
					if (++depths == 2) {
						copyRawToValue(parser);
				    encoded = false;
						depths--;
						// the closing tag of the property was consumed as well, store it below
					} else {
						// A Property start tag clears the buffer and captures the name, type and
						// encrypted attributes for the store at its end tag.
						encoded = true;
						currentName = parser.getAttributeValue(null, NAME);
						type2 = parser.getAttributeValue(null, TYPE);
						encrypted = parser.getAttributeValue(null, ENCRYPTED);
						doSkip = !filter.accept(currentName);
						_value.setLength(0);
						break;
					}
					// fall through
				case XMLStreamConstants.END_ELEMENT:
					depths--;
					// previousName stops the closing Properties tag from storing the last Property
					// a second time. It also means a Property repeating the name of the one
					// directly before it is ignored. Metadata is recorded only when a type
					// attribute was present.
					if (currentName != null && !currentName.equals(previousName) && !doSkip) {
						_properties.setProperty(currentName, _value.toString());
						if (type2 != null) _metaInfo.put(currentName, new MetaInfo(type2, encrypted, encoded));
					}
					previousName = currentName;
					break;
				case XMLStreamConstants.CHARACTERS :
					// copy all contents inside components
					if (!doSkip) _value.append(parser.getText());
					break;
				}
				event = parser.next();
			}
		} else {
			// old version
			StringBuilder nameBuilder = new StringBuilder(VALUE_LENGTH);
			// Old format: type tracks which element's text is arriving, 0 for PropertyName, 1 for
			// PropertyValue and -1 otherwise; the parser already sits on the first PropertyName,
			// so it starts at 0.
			type = 0;
			int event = parser.next();
			while (event != XMLStreamConstants.END_DOCUMENT) {
				switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					String localName = parser.getLocalName();
					if (localName.equals(OLD_PROPERTY_NAME)) type = 0;
					else if (localName.equals(OLD_PROPERTY_VALUE)) type = 1;
					else type = -1;
					break;
				case XMLStreamConstants.CHARACTERS :
					if (type == 0) nameBuilder.append(parser.getText());
					else if (type == 1 && !doSkip) _value.append(parser.getText());
					break;
				case XMLStreamConstants.END_ELEMENT:
					// A PropertyValue end tag stores the trimmed name and value and resets both
					// buffers and the skip flag; a PropertyName end tag asks the filter before the
					// value arrives.
					if (type == 1) {
						// store the value
						if (!doSkip) _properties.setProperty(nameBuilder.toString().trim(), _value.toString().trim());
						doSkip = false;
						_value.setLength(0);
						nameBuilder.setLength(0);
					} else if (type == 0) {
						doSkip = !filter.accept(nameBuilder.toString().trim());
					}
					break;
				}
				event = parser.next();
			}
		}
		// Closing the StAX reader leaves the underlying source open, which is why the public read
		// methods close it themselves.
		parser.close();
	}
	
	/**
	 * copies the contents of the current node as raw xml to the value buffer,
	 * consuming the closing tag of the enclosing element as well
	 * @param parser
	 * @throws XMLStreamException
	 */
	private void copyRawToValue(XMLStreamReader parser) throws XMLStreamException {
		// Entered with the parser on a child's start tag. endTags counts elements opened here; the
		// end tag that would make it negative belongs to the enclosing Property and ends the copy
		// unwritten. Attribute values and text are escaped again because the parser delivered them
		// unescaped. Other event kinds such as comments are dropped.
		int endTags = 0;
		int event = XMLStreamConstants.START_ELEMENT;
		while(true) {
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				_value.append('<');
				_value.append(parser.getLocalName());
				for (int i=0; i<parser.getAttributeCount(); i++) {
					_value.append(' ').append(parser.getAttributeName(i)).append('=').append('"').append(StringUtil.escapeXml(parser.getAttributeValue(i))).append('"');
				}
				_value.append('>');
				endTags++;
				break;
				
			case XMLStreamConstants.END_ELEMENT:
				endTags--;
				if (endTags < 0) return;
				_value.append("</").append(parser.getLocalName()).append('>');
				break;
				
			case XMLStreamConstants.CHARACTERS:
				_value.append(StringUtil.escapeXml(parser.getText()));
				break;
			}
			event = parser.next();
		}
	}

	
  /**
   * write this.properties to a UTF-8 encoded set of properties file, using no order
   * @param writer
   */
  public void save(Writer writer) {
  	this.save(writer, null);
  }
	
  /**
   * write this.properties to a UTF-8 encoded set of properties file, using a comparator for keys
   * @param writer
   * @param keyComparator
   */
  public void save(Writer writer, Comparator<String> keyComparator) {
  	try {
    	XMLStreamWriter2 writer2;
    	// Writer creation from the shared factory is serialized on the factory itself.
    	synchronized (__outputFactory) {
    		writer2 = (XMLStreamWriter2) __outputFactory.createXMLStreamWriter(writer);
    	}
			this.save(writer2, keyComparator);
    } catch (XMLStreamException ex) {
      Tracer.error("save:", ex);
      throw new RuntimeException(ex);
    } finally {
      // The target is closed in every case, so it cannot be written to after save.
      IOUtils.closeQuietly(writer);
      writer = null;
    }
  }

  /**
   * write this.properties to a UTF-8 encoded set of properties file, using no order
   * @param outputStream
   */
	public void save(OutputStream outputStream) {
		this.save(outputStream, ENCODING);
	}

  /**
   * write this.properties to a set of properties file with the given encoding, using no order
   * @param outputStream
	 * @param encoding 
   */
	public void save(OutputStream outputStream, String encoding) {
		this.save(outputStream, encoding, null);
	}

  /**
   * write this.properties to a set of properties file with the given encoding, using a comparator for keys
   * @param outputStream
	 * @param encoding 
	 * @param keyComparator 
   */
	public void save(OutputStream outputStream, String encoding, Comparator<String> keyComparator) {
  	try {
    	XMLStreamWriter2 writer2;
    	synchronized (__outputFactory) {
    		writer2 = (XMLStreamWriter2) __outputFactory.createXMLStreamWriter(outputStream, encoding);
    	}
			this.save(writer2, keyComparator);
    } catch (XMLStreamException ex) {
      Tracer.error("save:", ex);
      throw new RuntimeException(ex);
    } finally {
      IOUtils.closeQuietly(outputStream);
      outputStream = null;
    }
	}

	@SuppressWarnings("unchecked")
	private void save(XMLStreamWriter2 writer, Comparator<String> keyComparator)
			throws XMLStreamException {
		
		// A stream writer built on a Writer may report no encoding, in which case UTF-8 is
		// declared.
		String encoding = writer.getEncoding();
		writer.writeStartDocument(encoding != null ? encoding : ENCODING, XML_VERSION);
		writer.writeStartElement(PROPERTIES);
		writer.writeAttribute(VERSION, _version != null ? _version : PROPERTIES_VERSION);

		// With a comparator names are written sorted; without one they follow the Hashtable's
		// iteration order, which is unspecified.
		if (keyComparator != null) {
		  
		  List<String> propertyNames = new ArrayList<String>(_properties.size());
		  
		  for (Enumeration<Object> keys = _properties.keys(); keys.hasMoreElements();)
		    propertyNames.add((String) keys.nextElement());
		  
		  Collections.sort(propertyNames, keyComparator);
		  
		  for (String propertyName : propertyNames)
		    writeProperty(writer, propertyName, _properties.getProperty(propertyName));
		} else {
			for (Iterator it = _properties.entrySet().iterator(); it.hasNext(); ) {
			  @SuppressWarnings("unchecked") Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
			  writeProperty(writer, entry.getKey(), entry.getValue());
			}
		}
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}

  /**
   * writes a single property
   * @param writer
   * @param name
   * @param value
   * @throws XMLStreamException
   */
  private void writeProperty(XMLStreamWriter2 writer, String name, String value) throws XMLStreamException {

		// When no property has metadata, every value is written as escaped text.
		boolean isTypes = !_metaInfo.isEmpty();
  	
		writer.writeStartElement(PROPERTY);
		writer.writeAttribute(NAME, name);
		if (isTypes) {
			MetaInfo meta = _metaInfo.get(name);
			if (meta != null) {
				writer.writeAttribute(TYPE, meta.getType());
				if (meta.isEncrypted()) writer.writeAttribute(ENCRYPTED, TRUE);
				// Non-encoded values hold markup from copyRawToValue or setProperty(IBISProperty)
				// and are written raw, so "<x>1</x>" round-trips as a child element rather than as
				// "&lt;x&gt;1&lt;/x&gt;".
				if (meta.isEncoded()) {
					writer.writeCharacters(value);
				} else {
					writer.writeRaw(value);
				}
			} else {
				writer.writeCharacters(value);
			}
		} else {
			writer.writeCharacters(value);
		}
		writer.writeEndElement();
	}

  /**
   * get a property by name, encrypted values are deciphered
   * @param pName
   * @return value
   */
  public String getProperty(String pName) {
  	String value = (String) _properties.get(pName);
  	MetaInfo metaInfo = _metaInfo.get(pName);
  	// Encrypted values are deciphered by type: MaskedString uses its own cipher and every other
  	// type uses PropertyHelper.
  	if (metaInfo != null && metaInfo.isEncrypted()) {
  		if ("MaskedString".equals(metaInfo.getType())) {
  			value = MaskedStringProperty.decipherPassword(value);
  		} else {
  			value = PropertyHelper.decipherPassword(value);
  		}
  	}
  	return value;
  }

  /**
   * method for lazy typing of the content
   * @param pName
   * @param pValue
   * @param pType
   */
  public void setProperty(String pName, String pValue, String pType) {
  	this.setProperty(pName, pValue);
  	// Replaces any earlier metadata, so a previous encrypted flag is dropped and the value is
  	// saved as escaped text.
  	this._metaInfo.put(pName, new MetaInfo(pType, null, true));
  }

  /**
   * method for setting and ciphering password of given type
   * @param pName
   * @param pValue
   * @param pType
   */
  public void setPropertyEncrypted(String pName, String pValue, String pType) {
  	// The value is ciphered with the same type switch that getProperty uses to decipher it.
  	if ("MaskedString".equals(pType)) {
			this.setProperty(pName, MaskedStringProperty.cipherPassword(pValue));
  	} else {
			this.setProperty(pName, PropertyHelper.cipherPassword(pValue));
  	}
  	this._metaInfo.put(pName, new MetaInfo(pType, TRUE, true));
  }

  /**
   * method for setting a property from a class instance using dom4j for translation
   * @param pProperty
   */
  public void setProperty(IBISProperty pProperty) {

  	StringBuilder content = new StringBuilder();

		// The property becomes a dom4j element whose content nodes are serialized back to XML
		// text. The result is flagged not encoded so save writes it as markup. The encrypted flag
		// comes from the element's attribute.
		Element element = PropertyHelper.toElement(pProperty);
		@SuppressWarnings("unchecked") List<Node> contentList = element.content();
		for(Node node : contentList) {
  		content.append(node.asXML());
  	}
  	
  	this.setProperty(pProperty.getName(), content.toString());
  	String type = PropertyFactory.getInstance().getTypeForClass(pProperty.getClass()); 
  	this._metaInfo.put(pProperty.getName(), new MetaInfo(type, element.attributeValue(ENCRYPTED), false));
		
  }
  
  /**
   * @param pName
   * @param pValue default value
   * @return value or the default value if not set
   */
  public String getProperty(String pName, String pValue) {
    String value = getProperty(pName);
    if (value == null) {
      return pValue;
    }
    return value;
  }

  /**
   * set a property
   * @param pName
   * @param pValue
   */
  public void setProperty(String pName, String pValue) {
    // A null value is stored as the empty string, since Properties rejects null values.
    _properties.setProperty(pName, (pValue==null) ? "" : pValue);
  }


	/**
	 * removes a property if present
	 * @param pName
	 */
	public String removeProperty(String pName) {
	  // Captures the deciphered value, or null when absent, before removing both the value and its
	  // metadata.
	  String value = getProperty(pName);
  	this._properties.remove(pName);
  	this._metaInfo.remove(pName);
  	return value;
  }
	
	/**
	 * tests for property
	 * @param propertyName
	 */
	public boolean containsProperty(String propertyName) { 
	  return this._properties.containsKey(propertyName);
	}
	
	
	public String getType(String pName) {
  	MetaInfo meta = this._metaInfo.get(pName);
  	if (meta == null) return null;
  	return meta.getType();
  }
	
  /**
   * contains the raw property names
   * @return the name of the properties
   */
  public Collection<String> getPropertyNames() {
    // The key set is a live view of the stored properties and changes with later set and remove
    // calls.
    Set names = _properties.keySet();
    return (Collection<String>) names;
  }

  /**
   * @return the underlying properties instance
   */
  public Properties toProperties() {
    // The internal instance itself is returned; changes made through it leave the metadata map
    // untouched.
    return this._properties;
  }

}
