package com.velnonex.ibis.utils.property.type;

/**
 * A property which is organizing the properties for a granular
 * logging configuration, when using log4j.
 */
public class LoggersProperty extends MapProperty {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * setType runs after super(), so this class's type is the one that remains.
	 */
	public LoggersProperty() {
		super();
		setType(LoggersProperty.class);
	}
	
	public LoggersProperty(String propertyName, String displayName, String description){
		this(); //.. to make sure type is set correctly
		setName(propertyName);
		setDisplayName(displayName);
		setShortDescription(description);
	}
	
}
