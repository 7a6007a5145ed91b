package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.InputStream;
import java.io.Reader;

/**
 * This property handler deals with module properties. It is able to set or
 * extract module data to and from 'its' properties.
 * 
 * @see ModuleData
 * 
 */
public class ModulePropertyHandler extends IBISPluginPropertyHandler {

	/** tracer for logging purposes */
	private static IBISTracer Tracer = IBISTracer.getTracer(ModulePropertyHandler.class);

	/**
	 * Create the property handler by wrapping up the given one.
	 * 
	 * @param propertyHandler
	 *            which will be wrapped
	 */
	public ModulePropertyHandler(IBISPropertyHandler propertyHandler) {
		super(propertyHandler);
	}

	/**
	 * Create an empty module property handler.
	 */
	public ModulePropertyHandler() {
		super();
	}

	/**
	 * Create an instance from a module file with the given name.
	 * 
	 * @param moduleDirAndFileName
	 *            the path and name of the module file
	 */
	public ModulePropertyHandler(String moduleDirAndFileName) {
		super(moduleDirAndFileName);
	}

	/**
	 * Create an instance from an input stream (i.e. of a module configuration
	 * properties file).
	 * 
	 * @param dataStream
	 *            the input stream to read from
	 */
	public ModulePropertyHandler(InputStream dataStream) {
		super(dataStream);
	}

	/**
	 * Create an instance from data of an reader
	 * 
	 * @param reader
	 *            the reader to read from
	 */
	public ModulePropertyHandler(Reader reader) {
		super(reader);
	}

	/**
	 * @return a copy of this module property handler which adopts its
	 *         properties and meta data.
	 */
	@Override
	public ModulePropertyHandler copy() {
		// The copy is built through the empty constructor rather than the wrapping one, so it does
		// not wrap this handler but takes over its properties and meta data.
		ModulePropertyHandler copy = new ModulePropertyHandler();
		copy.adoptPropertiesAndMetaData(this);
		return copy;
	}

	/**
	 * Sets properties from the overgiven module data.
	 * 
	 * @param moduleData
	 *            the data to take properties from
	 */
	public void setPropertiesFrom(ModuleData moduleData) {
		// A null module data leaves all properties untouched. Otherwise all fourteen module data
		// keys are overwritten, including those whose value is null or false.
		if (moduleData != null) {
			setStringProperty("module_name", moduleData.getModuleName());
			setStringProperty("module_comment", moduleData.getComment());
			setStringProperty("module_plugin_group", moduleData.getPluginGroup());
			setStringProperty("module_plugin_name", moduleData.getPluginName());
			setStringProperty("module_input_message_type", moduleData.getInputMessageType());
			setBooleanProperty("module_input_message_schema_check", moduleData.isSchemaCheckOfInputMessage());
			setStringProperty("module_input_message_schema", moduleData.getSchemaForInputMessageCheck());
			setStringProperty("module_output_message_type", moduleData.getOutputMessageType());
			setBooleanProperty("module_output_message_schema_check", moduleData.isSchemaCheckOfOutputMessage());
			setStringProperty("module_output_message_schema", moduleData.getSchemaForOutputMessageCheck());
			setBooleanProperty("module_error_suppression", moduleData.isErrorSuppression());
			setBooleanProperty("InputOutputLogging", moduleData.isInputOutputLogging());
			setIntegerProperty("InputOutputNumberMessages", moduleData.getInputOutputLoggingNumberOfMessages());
			setBooleanProperty("InputOutputLoggingSynchronized", moduleData.isInputOutputMessageLoggingSynchronized());
		}
	}

	/**
	 * Apply all module data properties to the overgiven module data. By doing
	 * that, the latter object is updated.
	 * 
	 * @param moduleData
	 *            the data to apply the properties to
	 */
	public void applyPropertiesTo(ModuleData moduleData) {
		// Unlike setPropertiesFrom there is no null check, so a null module data fails on this
		// first call.
		moduleData.setModuleName(getProperty("module_name"));
		moduleData.setPluginName(getProperty("module_plugin_name"));
		moduleData.setComment(getProperty("module_comment"));
		moduleData.setInputMessageType(getProperty("module_input_message_type"));
		moduleData.setSchemaCheckOfInputMessage(getBoolProperty("module_input_message_schema_check", false));
		moduleData.setSchemaForInputMessageCheck(getProperty("module_input_message_schema"));
		moduleData.setOutputMessageType(getProperty("module_output_message_type"));
		moduleData.setSchemaCheckOfOutputMessage(getBoolProperty("module_output_message_schema_check", false));
		moduleData.setSchemaForOutputMessageCheck(getProperty("module_output_message_schema"));
		// IsActive is neither written by setPropertiesFrom nor a module data property name. When
		// it is absent, the module counts as active.
		moduleData.setActive(getBoolProperty("IsActive", true));
		moduleData.setErrorSuppression(getBoolProperty("module_error_suppression"));
		moduleData.setInputOutputLogging(getBoolProperty("InputOutputLogging"));
		// A missing number of logged messages falls back to 0.
		moduleData.setInputOutputLoggingNumberOfMessages(getIntProperty("InputOutputNumberMessages", 0));
		moduleData.setInputOutputMessageLoggingSynchronized(getBoolProperty("InputOutputLoggingSynchronized", false));
		// connector values are only applied when both are present
		if (this.containsProperty("InputConnector") && this.containsProperty("OutputConnector")) {
			moduleData.setInputConnectorValue(this.getBoolProperty("InputConnector", false));
			moduleData.setOutputConnectorValue(this.getBoolProperty("OutputConnector", false));
		}

	}

	/**
	 * Remove all properties which are used by module data from this property
	 * handler.
	 */
	public void removeModuleDataProperties() {
		// The removed keys mirror those written in setPropertiesFrom. IsActive and the connector
		// properties are left in place.
		removeProperty("module_name");
		removeProperty("module_comment");
		removeProperty("module_plugin_group");
		removeProperty("module_plugin_name");
		removeProperty("module_input_message_type");
		removeProperty("module_input_message_schema_check");
		removeProperty("module_input_message_schema");
		removeProperty("module_output_message_type");
		removeProperty("module_output_message_schema_check");
		removeProperty("module_output_message_schema");
		removeProperty("module_error_suppression");
		removeProperty("InputOutputLogging");
		removeProperty("InputOutputNumberMessages");
		removeProperty("InputOutputLoggingSynchronized");
	}

	/**
	 * @return whether the given name is one of the properties used by module
	 *         data
	 */
	public static boolean isModuleDataPropertyName(String propertyName) {
		// This list must stay in step with the keys written in setPropertiesFrom and removed in
		// removeModuleDataProperties. Otherwise removeAllButTheModuleDataProperties would drop or
		// keep the wrong keys. A null name matches none of them and yields false.
		if ("module_name".equals(propertyName) || "module_comment".equals(propertyName)
				|| "module_plugin_group".equals(propertyName) || "module_plugin_name".equals(propertyName)
				|| "module_input_message_type".equals(propertyName)
				|| "module_input_message_schema_check".equals(propertyName)
				|| "module_input_message_schema".equals(propertyName)
				|| "module_output_message_type".equals(propertyName)
				|| "module_output_message_schema_check".equals(propertyName)
				|| "module_output_message_schema".equals(propertyName) || "module_error_suppression".equals(propertyName)
				|| "InputOutputLogging".equals(propertyName) || "InputOutputNumberMessages".equals(propertyName)
				|| "InputOutputLoggingSynchronized".equals(propertyName)

		) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Remove all properties which are not used by module data from this
	 * property handler.
	 */
	public void removeAllButTheModuleDataProperties() {
		// Keeps exactly the names accepted by isModuleDataPropertyName. IsActive and the connector
		// properties are not among them, so they are removed here even though applyPropertiesTo
		// reads them.
		for (String propertyName : getPropertyNames()) {
			if (!isModuleDataPropertyName(propertyName)) {
				removeProperty(propertyName);
			}
		}
	}

	// -------------------------------------------------
	// PRIVATE HELPER METHODS
	// -------------------------------------------------

	private void setBooleanProperty(String propertyName, boolean propertyValue) {
		setProperty(new BooleanProperty(propertyName, propertyValue));
	}

	private void setStringProperty(String propertyName, String propertyValue) {
		// A null value is stored as an empty string, so after setPropertiesFrom every string key
		// of the module data is present, holding "" where the module data had null.
		setProperty(new StringProperty(propertyName, propertyValue == null ? "" : propertyValue));
	}

	private void setIntegerProperty(String propertyName, int propertyValue) {
		setProperty(new IntegerProperty(propertyName, propertyValue));
	}

	// -------------------------------------------------
	// STATIC HELPER METHODS
	// -------------------------------------------------

	/**
	 * Creates a module property handler with the plugin group and name set and
	 * error suppression disabled.
	 */
	public static ModulePropertyHandler getInitializedModulePropertyHandler(String pluginGroupName, String pluginName) {
		// Only plugin group, plugin name and error suppression are set. The other module data keys
		// stay absent until setPropertiesFrom is called.
		ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
		propertyHandler.setProperty("module_plugin_group", pluginGroupName);
		propertyHandler.setProperty("module_plugin_name", pluginName);
		propertyHandler.setProperty("module_error_suppression", false);
		return propertyHandler;
	}
}
