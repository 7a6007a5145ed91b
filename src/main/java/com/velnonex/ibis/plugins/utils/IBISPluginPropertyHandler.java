package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;

import org.dom4j.Document;

/**
 * property handling
 *
 */
public class IBISPluginPropertyHandler extends IBISPropertyHandler implements Serializable {
	
    /**
     * @see IBISPropertyHandler
     */
    public IBISPluginPropertyHandler() {
        // The overrides below only delegate to IBISPropertyHandler; behaviour is added only by
        // copy, clearProperty, clearAllProperties and the connector flag checks.
        super();
    }

    /**
     * Takes any IBISPropertyHandler; an IBISPluginPropertyHandler argument resolves to the more
     * specific constructor below.
     */
    public IBISPluginPropertyHandler(IBISPropertyHandler ibisPropertyHandler) {
        super(ibisPropertyHandler);
    }

    /**
     * @see IBISPropertyHandler
     */
    public IBISPluginPropertyHandler(IBISPluginPropertyHandler inHandler) {
        super(inHandler);
    }

    /**
     * @see IBISPropertyHandler
     */
    public IBISPluginPropertyHandler(Reader reader) {
        super(reader);
    }

    /**
     * @see IBISPropertyHandler
     */
    public IBISPluginPropertyHandler(InputStream dataStream) {
        super(dataStream);
    }

    /**
     * @see IBISPropertyHandler
     */
    public IBISPluginPropertyHandler(String absFileName) {
        super(absFileName);
    }

    @Override
    public IBISPluginPropertyHandler copy() {
        // Builds an empty handler and adopts this one's properties and metadata, so the copy is
        // again an IBISPluginPropertyHandler.
        IBISPluginPropertyHandler copy = new IBISPluginPropertyHandler();
        copy.adoptPropertiesAndMetaData(this);
        return copy;
    }

    /**
     * @see IBISPropertyHandler
     */
    @Override
	public void read(String absFileName) {
        super.read(absFileName);
    }

    /**
     * @see IBISPropertyHandler
     */
    @Override
	public void read(InputStream propertyStream) {
        super.read(propertyStream);
    }

    /**
     *
     *
     * @param document set document
     */
    @Override
	public void read(Document document) {
        super.read(document);
    }

    /**
     * writes xml to the stream outputstuream
     *
     * @param outputStream out put object
     */
    @Override
	public void writeAsXml(OutputStream outputStream) throws IOException {
        super.writeAsXml(outputStream);
    }

    /**
     * write the properties to the stream outputStream
     *
     * @param outputStream output
     */
    @Override
	public void save(OutputStream outputStream) {
        super.save(outputStream);
    }

    /**
     * save the given properties at the position and write the properties to a
     * file
     *
     * @see IBISPropertyHandler
     */
    @Override
	public void save(String absFileName) {
        super.save(absFileName);
    }

    /**
     * save the given properties to a existing file
     *
     * @see IBISPropertyHandler
     */
    @Override
    public void save() {
        super.save();
    }

    /**
     * save the given properties in a string
     *
     * @see IBISPropertyHandler
     */
    @Override
    public String saveToString() {
        return super.saveToString();
    }

    /**
     * @return an InputStream with the read properties Set document back
     */
    @Override
    public InputStream getInputStream() {
        return super.getInputStream();
    }

    /**
     * @return document
     */
    @Override
	public Document getDocument() {
        return super.getDocument();
    }

    /**
     * @return size of the map
     */
    @Override
	public int size() {
        return super.size();
    }

    /**
     * determine is a property with the name 'propertyName' exists
     *
     * @param propertyName name of the property
     * @return true if the property exists
     *
     * @see IBISPropertyHandler
     */
    @Override
    public boolean containsProperty(String propertyName) {
        return super.containsProperty(propertyName);
    }

    /**
     * @return the property identified by property name
     *
     * @param propertyName name of the property
     * @return returns the value of the property true if the property exists
     * which will be returned
     *
     * @see IBISPropertyHandler
     */
    @Override
    public String getProperty(String propertyName) {
        return super.getProperty(propertyName);
    }

    /**
     * @return the property identified by property name
     *
     * @param propertyName name of the property
     * @return returns value of the property true if the property exists which
     * will be returned
     *
     * @see IBISPropertyHandler
     */
    @Override
    public String getProperty(String propertyName, String defaultValue) {
        return super.getProperty(propertyName, defaultValue);
    }

    /**
     * @return the bool property
     *
     * @param propertyName
     * @return value of the property true if the property exists and the value
     * in lower case is equal to "true"
     *
     * @see IBISPropertyHandler
     */
    @Override
    public boolean getBoolProperty(String propertyName) {
        return super.getBoolProperty(propertyName);
    }

    /**
     * @return the bool property
     */
    @Override
    public boolean getBoolProperty(String propertyName, boolean defaultValue) {
        return super.getBoolProperty(propertyName, defaultValue);
    }

    /**
     * sets the property to the map. Note: the property isnt automatically
     * saved.
     *
     * @param propertyName Name of the property
     * @param propertyValue Value of the property
     *
     * @see IBISPropertyHandler
     */
    @Override
    public void setProperty(String propertyName, String propertyValue) {
        super.setProperty(propertyName, propertyValue);
    }

    /**
     * sets the property to the map. Note: the property isnt automatically
     * saved.
     *
     * @param propertyName Name of the property
     * @param propertyValue Value of the property
     *
     * @see IBISPropertyHandler
     */
    @Override
    public void setProperty(String propertyName, boolean propertyValue) {
        super.setProperty(propertyName, propertyValue);
    }

    /**
     * removes the given key from the map.
     *
     * @param propertyname Name of the property
     * @see IBISPropertyHandler
     */
    @Override
    public void clearProperty(String propertyname) {
        // Delegates to removeProperty, so only the named key is removed.
        super.removeProperty(propertyname);
    }

    /**
     * Removes all mappings from this map.
     */
    @Override
    public void clearAllProperties() {
        // Empties the whole property map.
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * extension
     */
    public boolean isInputConnector() {
        // True only when InputConnector is set and OutputConnector is not; with both set the
        // connector counts as medium instead.
        return getBoolProperty("InputConnector") && !getBoolProperty("OutputConnector");
    }
    /**
     * extension
     */
    public boolean isOutputConnector() {
        // Mirror of isInputConnector: OutputConnector set and InputConnector not set.
        return getBoolProperty("OutputConnector") && !getBoolProperty("InputConnector");
    }
    /**
     * extension
     */
    public boolean isMediumConnector() {
        // Both flags set; with neither flag set, none of the three type checks returns true.
        return getBoolProperty("InputConnector") && getBoolProperty("OutputConnector");
    }

    /**
     * extension
     */
    public boolean isListenerConnector() {
        return getBoolProperty("ListenerConnector");
    }

    public String getListenerIdentifierForSettings() {
        // Yields the string "YES" or "NO" for the settings, not a boolean.
        return getBoolProperty("ListenerConnector") ? "YES" : "NO";
    }

    /**
     * extension extracts the SCHEDULER property
     */
    public boolean isSchedulerActive() {
        // Reads the SCHEDULER flag without an explicit default.
        return getBoolProperty("SCHEDULER");
    }

    /**
     * extension extracts the RemoteConnector property
     */
    public boolean isRemoteConnector() {
        // Falls back to false when RemoteConnector is absent.
        return getBoolProperty("RemoteConnector", false);
    }
}
