package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.property.IBISPropertyChangeSupport;
import com.velnonex.ibis.utils.property.IBISPropertyNameFilter;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds named IBISProperty entries in insertion order, reads and writes them as XML, and notifies
 * listeners when an entry is set. Stored names are trimmed, and a name maps to at most one entry.
 */
public class IBISPropertyHandler implements Serializable, ISProperties {

	// define unique class Id
	private static final long serialVersionUID = -1;
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPropertyHandler.class);

	public static final String VERSION_41 = "4.1";
	/** old version number */
	public static final String VERSION_4 = "4.0";
	/** old version number*/
	public static final String VERSION_32 = "3.2";

	/**
	 * Version written by default
	 */
	public static final String CURRENT_VERSION = "4.1";
	public static final String TMP = ".tmp";

	/**
	 * Transient, so a deserialized handler has no file, and save() without arguments only logs a
	 * warning.
	 */
	protected transient File myFile;

	/**
	 * Transient and created lazily, so listeners are not serialized, and no events are fired until
	 * one is added.
	 */
	private transient PropertyChangeSupport myPropertyChangeSupport;

	private boolean isProtected;
	private String myRootTagName = "Properties";
	/**
	 * Keys keep insertion order, which the XML writer sees unless a comparator is passed. The map
	 * is synchronized per call only, so iterating it directly needs outside locking;
	 * getPropertyNames, getPropertyArray and getPropertyList hand out copies.
	 */
	protected final Map<String, IBISProperty> myProperties = Collections.synchronizedMap(new LinkedHashMap<String, IBISProperty>());

	/*	    ---------------------------------
	 * 		|    C o n s t r u c t o r s    |
	 * 		---------------------------------
	 */

	public IBISPropertyHandler() {
	}

	public IBISPropertyHandler(MapProperty mapProperty) {
		setProperties(mapProperty);
	}

	/**
	 * Property objects are shared with the source, not copied, because an empty handler stores
	 * each given instance as it is. The root tag name is not taken over; copy() does copy it.
	 */
	public IBISPropertyHandler(IBISPropertyHandler propertyHandler) {
		this.isProtected = propertyHandler.isProtected;
		setProperties(propertyHandler);
		setFile (propertyHandler.getFile());
	}

	public IBISPropertyHandler(InputStream dataStream) {
		read(dataStream);
	}

	public IBISPropertyHandler(Reader reader) {
		read(reader);
	}

	public IBISPropertyHandler(Element propertyHandlerElement) {
		read(propertyHandlerElement);
	}

	public IBISPropertyHandler(Document propertyHandlerDocument) {
		read (propertyHandlerDocument);
	}

	public IBISPropertyHandler(String absFileName) {
		read (absFileName);
	}

	public IBISPropertyHandler(File file) {
		read(file);
	}

	/*	    --------------------------------------------------------------------------
	 * 		|    S p e c i f i c   m e t h o d s    &    I m p l e m e n t a t i o n    |
	 * 		--------------------------------------------------------------------------
	 */

	public IBISPropertyHandler copy() {
		// Unlike the copy constructor, every property is copied, so the two handlers can change
		// independently. Neither the file nor the listeners are carried over.
		IBISPropertyHandler copy = new IBISPropertyHandler();
		copy.adoptPropertiesAndMetaData(this);
		return copy;
	}

	protected void adoptPropertiesAndMetaData (IBISPropertyHandler propertyHandlerToAdoptDataFrom) {
		for (IBISProperty property : propertyHandlerToAdoptDataFrom.myProperties.values()) {
			setProperty(property.copy());
		}
		this.isProtected = propertyHandlerToAdoptDataFrom.isProtected;
		this.myRootTagName = propertyHandlerToAdoptDataFrom.myRootTagName;
	}

	/*	    -------------------------------------------------------
	 *      |    M e t h o d s   f o r   X M L   R e a d e r     |
	 *      -------------------------------------------------------
	 */

	String getRootTagName() {
		return myRootTagName;
	}

	/**
	 * A null name is ignored, so the root tag is never null; it starts as "Properties".
	 */
	public void setRootTagName(String rootTagName) {
		if (null == rootTagName) {
			return;
		}
		myRootTagName = rootTagName;
	}

	/*	    -----------------------------------------------------------
	 * 		|    M e t h o d s   f o r   C h a n g e   s u p p o r t |
	 * 		-----------------------------------------------------------
	 */

	private PropertyChangeSupport getPropertyChangeSupport() {
		if (null == myPropertyChangeSupport) {
			myPropertyChangeSupport = new IBISPropertyChangeSupport(this);
		}
		return myPropertyChangeSupport;
	}

	/**
	 * Adds a PropertyChangeListener for all properties.
	 * If listener is null, no exception is thrown and no action is performed.
	 */

	public void addPropertyChangeListener(PropertyChangeListener listener){
		getPropertyChangeSupport ().addPropertyChangeListener (listener);
	}

	/**
	 * Adds a PropertyChangeListener for a specific property. The listener
	 * will be invoked only when a call on firePropertyChange
	 * names that specific property.
	 * If listener is null, no exception is thrown and no action is performed.
	 */

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener (propertyName, listener);
	}

	/**
	 * Removes a PropertyChangeListener.
	 * If listener is null, no exception is thrown and no action is performed.
	 */

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (myPropertyChangeSupport != null) {
			myPropertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	/*	    -------------------------------------------------------
	 *      |    M e t h o d s   f o r   I n   O u t p u t s     |
	 *      -------------------------------------------------------
	 */

	/**
	 * Reads the properties handler from an xml file
	 * @param absFileName
	 */

	public void read (String absFileName){
		read(new File(absFileName));
	}

	public void read (File file) {
		// The file is recorded before reading, so a later save() writes there even when the read
		// fails and leaves the handler empty.
		setFile(file);
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			read(is);
		} catch (Exception ex) {
			Tracer.warn("error reading from file "+file, ex);
			clear();
			return;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	@Override
	public void read (InputStream propertyStream) {
		read (propertyStream, null);
	}

	@Override
	public void read (InputStream propertyStream, IBISPropertyNameFilter filter) {
		// Clears before parsing and again on failure, so a bad stream never leaves a partial set
		// of entries. The given stream is always closed, including when parsing fails.
		clear();
		IBISPropertyHandlerXMLParser ibisPropertyHandlerXMLParser = new IBISPropertyHandlerXMLParser(this);
		try {
			ibisPropertyHandlerXMLParser.readFromXMLInputStream(propertyStream, filter);
		} catch (Exception ex) {
			Tracer.warn("read: error parsing InputStream", ex);
			clear();
			return;
		} finally {
			IOUtils.closeQuietly(propertyStream);
		}
	}

	public void read (Reader reader) {
		// Unlike the stream variant, the Reader is left open for the caller to close.
		clear();

		IBISPropertyHandlerXMLParser ibisPropertyHandlerXMLParser = new IBISPropertyHandlerXMLParser(this);
		try {
			ibisPropertyHandlerXMLParser.readFromReader(reader, null);
		} catch (Exception ex) {
			Tracer.warn("read: error reading from Reader", ex);
			clear();
		}
	}

	public void read(Document document) {
		read (document, null);
	}

	private void read(Document document, IBISPropertyNameFilter filter) {
		if (null == document) {
			read ((Element)(null));
		} else {
			read(document.getRootElement(), filter);
		}
	}

	public void read(Element propertiesElement) {
		read (propertiesElement, null);
	}

	private void read(Element propertiesElement, IBISPropertyNameFilter filter) {
		// A null element or document leaves the handler empty and only logs a warning.
		clear();
		if (propertiesElement == null) {
			Tracer.warn("read: propertiesElement is null");
			return;
		}
		IBISPropertyHandlerXMLParser ibisPropertyHandlerXMLParser = new IBISPropertyHandlerXMLParser(this);
		ibisPropertyHandlerXMLParser.readFromPropertiesElement(propertiesElement, filter);
	}

	/*	    -----------------------------------------------------
	 *      |    M e t h o d s   f o r   O u t   o u t p u t s |
	 *      -----------------------------------------------------
	 */

	public void writeAsXml (OutputStream outputStream) throws IOException {
		IBISPropertyHandlerXMLWriter ibisPropertyHandlerXMLWriter = new IBISPropertyHandlerXMLWriter(this);
		ibisPropertyHandlerXMLWriter.writeToOutputStream(outputStream, CURRENT_VERSION, null);
	}

	public void save(){
		if (myFile == null) {
			Tracer.warn("save(): file is null\n"+IBISTracer.getStackTrace());
			return;
		}
		save (myFile);
	}

	public void save(String absFileName){
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("save: absFileName="+absFileName);
		}
		save(new File(absFileName));
	}

	public void save(File file){
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("save: file="+file);
		}
		try {
			// Before a file named ibis.xml is overwritten, its current content is copied to the
			// same path with ".tmp" appended. If the copy throws, the catch below is reached and
			// the file is not written.
			if ("ibis.xml".equals(file.getName()) && file.exists()) {
				File ibisTempFile = new File(file.getPath() + TMP);
				FileUtils.copyFile(file, ibisTempFile);
			}
			// 32768 bytes is a 32 KiB write buffer.
			save(new BufferedOutputStream(new FileOutputStream(file), 32768));
		} catch (Exception ex) {
			Tracer.warn("error saving to file '"+file +"'",ex);
		}
	}

	public void save(String absFileName, Comparator<String> comparator){
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("save: absFileName = "+ absFileName);
		}
		try {
			save (new BufferedOutputStream(new FileOutputStream(absFileName), 32768), comparator);
		} catch (Exception ex) {
			Tracer.warn("error saving to file '"+absFileName +"'",ex);
		}
	}

	public String saveToString() {
		return saveToString(null);
	}

	public String saveToString(Comparator<String> comparator) {
		try (StringWriter writer = new StringWriter()){
			save(writer, CURRENT_VERSION,comparator);
			return writer.toString();
		} catch (Exception ex) {
			Tracer.debug(ex);
			// Returns null on failure rather than throwing.
			return null;
		}
	}

	@Override
	public void save (OutputStream outputStream) {
		save (outputStream, CURRENT_VERSION);
	}

	public void save (OutputStream outputStream, Comparator<String> comparator) {
		save(outputStream, CURRENT_VERSION, comparator);
	}

	public void save (OutputStream outputStream, String version) {
		save(outputStream, version, null);
	}

	private void save (OutputStream outputStream, String version, Comparator<String> comparator) {
		IBISPropertyHandlerXMLWriter ibisPropertyHandlerXMLWriter = new IBISPropertyHandlerXMLWriter(this);
		try {
			ibisPropertyHandlerXMLWriter.writeToOutputStream(outputStream, version, comparator);
		} catch (Exception ex) {
			Tracer.error("error saving to OutputStream", ex);
		}
	}

	public void save (Writer writer, Comparator<String> comparator) {
		save (writer, CURRENT_VERSION, comparator);
	}

	public void save(Writer writer, String version) {
		save(writer, version, null);
	}

	private void save(Writer writer, String version, Comparator<String> comparator) {
		IBISPropertyHandlerXMLWriter ibisPropertyHandlerXMLWriter = new IBISPropertyHandlerXMLWriter(this);
		try {
			ibisPropertyHandlerXMLWriter.writeToWriter(writer, version, comparator);
		} catch (Exception e) {
			Tracer.error("error writing properties", e);
		}
	}

	@Override
	public void setFileName (String myFileName) {
		this.myFile = new File(myFileName);
	}

	public void setFile (File myFile) {
		this.myFile = myFile;
	}

	@Override
	public String getFileName() {
		return myFile == null ? null : myFile.getPath();
	}

	public File getFile() {
		return myFile;
	}

	public InputStream getInputStream() {
		// Takes a snapshot in memory, so changes made after this call are not seen through the
		// returned stream.
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
		save(baos);
		return baos.getInputStream();
	}

	public InputStream getInputStream(String version) {
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
		save(baos,version);
		return baos.getInputStream();
	}

	/**
	 * 	@return a representation of the properties as an XML DOM4J document
	 */

	public Document getDocument() {
		return getDocument (null);
	}
	
	private Document getDocument (Comparator<String> comparator) {
		IBISPropertyHandlerXMLWriter ibisPropertyHandlerXMLWriter = new IBISPropertyHandlerXMLWriter(this);
		return ibisPropertyHandlerXMLWriter.createPropertiesDocument(comparator);
	}

	public Document getDocument4 () {
		IBISPropertyHandlerXMLWriter ibisPropertyHandlerXMLWriter = new IBISPropertyHandlerXMLWriter(this);
		return ibisPropertyHandlerXMLWriter.createPropertiesDocumentOldVersion4();
	}

	/*	    -------------------------------------
	 * 		|    M e t h o d s   f o r   g e t   |
	 * 		-------------------------------------
	 */

	protected IBISProperty getPropertyInternal(String name){
		if (null == name) {
			return null;
		}
		return myProperties.get(name);
	}

	public IBISProperty get(String name) {
		return getPropertyInternal(name);
	}

	/**
	 *
	 * @param defaultProperty property to use as default and to get name of property
	 * @return default property with existing value written to default property value field
	 */
	public IBISProperty get (IBISProperty defaultProperty) {
		if (null == defaultProperty || null == defaultProperty.getName())  {
			Tracer.error("defaultProperty must not be null and name must not be null");
			return null;
		}
		// The stored entry's value is merged into the given default; with no stored entry the
		// result depends on mergeProperties.
		return PropertyHelper.mergeProperties(getPropertyInternal(defaultProperty.getName()), defaultProperty);
	}

	/**
	 * @param propertyName
	 * @return the value of the property named propertyName
	 */
	@Override
	public String getProperty (String propertyName) {
		IBISProperty property = getPropertyInternal(propertyName);
		return property == null ? null : property.getStringValue();
	}

	/**
	 * @return number of properties
	 */
	public int size() {
		return myProperties.size();
	}

	/**
	 * @return true if there are no properties contained  in the handler
	 */
	public boolean isEmpty() {
		return myProperties.isEmpty();
	}

	public boolean isProtected() {
		return isProtected;
	}

	void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}
	/**
	 * @param propertyName
	 * @return true if property with given name is defined for this handler
	 */
	@Override
	public boolean containsProperty(String propertyName) {
		// Unlike get(), the name is trimmed before the lookup.
		return (null == propertyName)? false : myProperties.containsKey(propertyName.trim());
	}

	/**
	 *
	 * @return List of the names of the properties contained of this handler
	 */
	@Override
	public List<String> getPropertyNames() {
		return new ArrayList<>(myProperties.keySet());
	}

	public IBISProperty[] getPropertyArray() {
		IBISProperty[] props = new IBISProperty[myProperties.size()];
		myProperties.values().toArray(props);
		return props;
	}

	public List<IBISProperty> getPropertyList(){
		return new ArrayList<>(myProperties.values());
	}

	/**
	 * Return the property with the given name,
	 * or the given default value if not found
	 * @param propertyName <code>String</code>
	 * @param defaultValue <code>String</code>
	 * @return <code>String</code>
	 */
	@Override
	public String getProperty (String propertyName, String defaultValue) {
		String result = getProperty(propertyName);
		return (null == result) ? defaultValue : result ;
	}

	public String getProperty (String propertyName, int defaultValue) {
		String result = getProperty(propertyName);
		return (null == result) ? String.valueOf(defaultValue) : result ;
	}

	public boolean getBoolProperty(String propertyName){
		// A missing property reads as false, since Boolean.valueOf(null) is false.
		return Boolean.valueOf(getProperty(propertyName)).booleanValue();
	}

	public boolean getBoolProperty(String propertyName, boolean defaultValue) {
		return Boolean.valueOf(getProperty(propertyName, String.valueOf(defaultValue))).booleanValue();
	}

	public int getIntProperty(String propertyName){
		// A missing or non-numeric value throws NumberFormatException; use the variant with a
		// default to avoid that.
		return Integer.parseInt(getProperty (propertyName));
	}

	public int getIntProperty(String propertyName, int defaultValue) {
		int ret = defaultValue;
		try {
			// Any failure converting the stored value returns the default, which is logged only at
			// debug level.
			ret = (get(propertyName) != null) ? get(propertyName).integerValue() : defaultValue;
		} catch (Exception ex) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Could not parse value of property '"+propertyName+"' as integer ("+ex+"); returning given default");
			}
		}
		return ret;
	}

	public long getLongProperty(String propertyName, long defaultValue) {
		long ret = defaultValue;
		try {
			ret = (get(propertyName) != null) ? get(propertyName).longValue() : defaultValue;
		} catch (Exception ex) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Could not parse value of property '"+propertyName+"' as long ("+ex+"); returning given default");
			}
		}
		return ret;
	}

	/*	    -------------------------------------
	 * 		|    M e t h o d s   f o r   s e t   |
	 * 		-------------------------------------
	 */

	/**
	 * Updates an existing property of the same type in place, otherwise stores the new one,
	 * and notifies registered listeners.
	 * @param name
	 * @param newValue
	 */
	private synchronized void setPropertyInternal(String name, IBISProperty newValue){

		// Null, empty or blank-like names, as judged by StringUtil.isNotSet, are silently ignored.
		if (StringUtil.isNotSet(name)) {
			return;
		}

		name = name.trim();

		IBISProperty currProperty = get(name);
		if (null != currProperty) {
			Object currValueObject = currProperty.getValue();
			if (newValue.getType().equals(currProperty.getType())) {
				currProperty.setAttributes(newValue.getAttributes());
				if (newValue.getNames() != null) {
					if (currProperty.getNames() != null) {
						currProperty.getNames().clear();
					}
					for (Map.Entry<String, String> entry : newValue.getNames().entrySet()) {
						currProperty.setName(entry.getKey(), entry.getValue());
					}
				}
				currProperty.setValue(newValue.getValue());
			} else {
				myProperties.put(name, newValue);
				currProperty = newValue;
			}
			// The event carries the value seen before the update; for a new entry the old value is
			// null and the new value is the property object itself.
			if (null != myPropertyChangeSupport) {
				myPropertyChangeSupport.firePropertyChange(name, currValueObject, currProperty.getValue());
			}
		} else {
			myProperties.put(name, newValue);
			if (null != myPropertyChangeSupport) {
				myPropertyChangeSupport.firePropertyChange(name, null, newValue);
			}
		}

	}

	@Override
	public void setProperty(IBISProperty property) {
		if (property != null) {
			// The map key comes from the property's own name, trimmed.
			setPropertyInternal(property.getName(), property);
		}
	}

	@Override
	public void setProperty (String propertyName, String propertyValue) {
		// A null value or name removes the entry instead of storing it.
		if (propertyValue != null && propertyName != null) {
			setPropertyInternal(propertyName, new StringProperty(propertyName, propertyValue));
		} else {
			removeProperty(propertyName);
		}
	}

	public void setProperty (String propertyName, boolean propertyValue) {
		// The name must not be null; trim() is called before any check.
		setProperty(new BooleanProperty(propertyName.trim(), Boolean.valueOf(propertyValue)));
	}

	public void setProperty (String propertyName, int propertyValue) {
		setProperty(new IntegerProperty(propertyName.trim(), Integer.valueOf(propertyValue)));
	}

	public void setProperty (String propertyName, long propertyValue) {
		setProperty(new LongProperty(propertyName.trim(), Long.valueOf(propertyValue)));
	}

	public void setProperties(Properties properties){
		for (Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();) {
			// Every key must be a String, or the cast throws ClassCastException.
			String prop = (String)keys.nextElement();
			setProperty(prop,properties.getProperty(prop));
		}
	}

	public void copyPropertyFrom(IBISPropertyHandler source, String propertyName){
		if (source.containsProperty(propertyName)) {
			// The source's property object itself is stored unless an entry of the same type
			// already exists here, in which case its data is copied into that entry.
			setProperty(source.get(propertyName));
		}
	}

	public void setProperties(IBISPropertyHandler properties) {
		if (null == properties) {
			return;
		}
		for (IBISProperty prop : properties.getPropertyArray()) {
			setProperty(prop);
		}
	}

	public void setProperties(MapProperty properties) {
		if (null == properties) {
			return;
		}
		for(IBISProperty p: properties.getPropertyArray()){
			setProperty(p);
		}
	}

	/*	    -------------------------------------
	 * 		|    M e t h o d s   f o r   c l e a r  |
	 * 		-------------------------------------
	 */

	@Override
	public synchronized String removeProperty(String propertyName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeProperty: propertyName = " + propertyName);
		}
		if (propertyName != null) {
			// The name is trimmed here to match how names are stored; remove(String) below uses it
			// untrimmed.
			propertyName = propertyName.trim();
		}
		IBISProperty p = myProperties.remove(propertyName);
		return p == null ? null : p.getStringValue();
	}

	public synchronized IBISProperty remove(String propertyName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("remove: propertyName = " + propertyName);
		}
		return myProperties.remove(propertyName);
	}

	public void clear (){
		myProperties.clear();
	}

	/*	    ---------------------------------------------------------------
	 * 		|    M e t h o d s   f o r   p r o p e r t y   q u e r i e s  |
	 * 		---------------------------------------------------------------
	 */

	/**
	 * @param propertyName
	 * @param propertyValue
	 * @return true if the given property exists with the given value
	 */
	public boolean isProperty (String propertyName, String propertyValue) {
		try {
			// A null propertyValue, or a property that is missing, gives false.
			return  propertyValue.equals (getProperty (propertyName));
		} catch (Exception ex) {
			return false;
		}
	}

	/*	    -------------------------------------------------------
	 * 		|    M e t h o d s   f o r   r e a d a b i l i t y    |
	 * 		-------------------------------------------------------
	 */

	/**
	 * @return <code>String</code>
	 */

	@Override
	public String toString(){
		if (myProperties.isEmpty()) {
			return "(@" +Integer.toHexString(hashCode())+ ") No entries!";
		}

		StringBuilder result = new StringBuilder("(@").append(Integer.toHexString(hashCode())).append(")");
		for(String name : myProperties.keySet()){
			// Values go through the trace form of each property rather than the raw string value.
			String value = myProperties.get(name).getStringValueForTrace();
			result.append('\n').append("['").append(name).append("']=['").append(value).append("']");
		}
		return result.toString();
	}

	public MapProperty toMapProperty() {
		MapProperty ret = new MapProperty();
		for (IBISProperty prop: getPropertyArray()) {
			ret.setProperty(prop);
		}
		return ret;
	}

	/**
	 * Delivers the representation of the properties handler as properties,
	 * using the values delivered by {@link IBISProperty#getStringValue()}.
	 * Properties without a string value are skipped.
	 * @return the properties representation of the handler
	 */

	@Override
	public Properties toProperties() {
		Properties pr = new Properties();
		for (IBISProperty prop:myProperties.values()) {
			String stringValue = prop.getStringValue();
			// Properties cannot hold null values, so entries without a string value are left out.
			if (stringValue != null) {
				pr.setProperty(prop.getName(), stringValue);
			}
		}
		return pr;
	}


	/*	    ---------------------------------------------------------------------------
	 * 		|    D e p r e c a t e d   m e t h o d s   f o r   b a c k w a r d s      |
	 * 		|                         c o m p a t i b i l i t y/ c o n v e n i e n c e  |
	 * 		---------------------------------------------------------------------------
	 */

	// ---- deprecated methods for basic accesses
	@Deprecated
	public final Properties getAllProperties() {
		return toProperties();
	}
	@Deprecated
	public void load (String absFileName) {
		read(absFileName);
	}

	@Deprecated
	public void parseXML (InputStream dataStream) {
		read(dataStream);
	}

	@Deprecated
	public InputStream getPropertiesStream() {
		return getInputStream();
	}

	@Deprecated
	public static boolean getBoolean(String str){
		// Leading and trailing spaces and letter case are ignored, so " TRUE " gives true; null
		// gives false.
		return (null != str) && "true".equalsIgnoreCase(str.trim());
	}

	@Deprecated
	public Document getPropertiesAsDOM4JDocument () {
		return getDocument();
	}

	@Deprecated
	public void parseDOM4JDocument (Document doc) {
		read (doc);
	}

	// ---- deprecated methods for value accesses
	@Deprecated
	public boolean getBoolProperty(String propertyName, String defaultValue) {
		return Boolean.valueOf(getProperty(propertyName, defaultValue)).booleanValue();
	}
	@Deprecated
	public void setBoolProperty (String propertyName, boolean propertyValue) {
		setProperty (propertyName, propertyValue);
	}
	@Deprecated
	public void clearProperty (String propertyName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug ("IBISPropertyHandler.clearProperty("+ propertyName.trim()+")");
		}
		removeProperty (propertyName);
	}
	@Deprecated
	public void clearAllProperties () {
		clear();
	}

	@Override
	public String getType (String name) {
		IBISProperty property = get(name);
		if (property == null){
			return null;
		}
		return PropertyFactory.getInstance().getTypeForClass(property.getClass());
	}

	@Override
	public void setProperty (String name, String value, String type) {
		// The value is passed as a string, and the created type converts it.
		IBISProperty property = PropertyFactory.createProperty(type, name);
		property.setValue(value);
		setProperty(property);
	}
}
