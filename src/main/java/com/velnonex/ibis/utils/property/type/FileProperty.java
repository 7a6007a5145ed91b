package com.velnonex.ibis.utils.property.type;

import java.io.File;

/**
 * A property whose value is a file.
 */
public class FileProperty extends IBISProperty {
	private static final long serialVersionUID = 1L;

	/**
	 * construct a new empty property of type file
	 */
	public FileProperty() {
		super();
		setType(File.class);
		setCategory("File");
	}
	
	/**
	 * construct a new empty property with a given name
	 * @param key - the name for the property
	 */
	public FileProperty(String key) {
		this();
		setName(key);
	}
	
	/**
	 * Constructor for property with name and value.
	 * @param key - the name for the property
	 * @param value - the value for the property
	 */
	public FileProperty(String key, File value) {
		this(key);
		// A null value skips setValue, so the property keeps the empty state from the no-argument
		// constructor.
		if (value != null) {
			setValue(value);
		}
	}

	@Override
	public void setValue(Object value) {
		// Strings become File objects unchanged, so a relative path stays relative; any other type
		// goes to element parsing.
		if (value instanceof File) {
			super.setValue(value);
		} else if (value instanceof String) {
			super.setValue(new File((String) value));
		} else {
			setValueFromElement(value);
		}
	}

	/**
	 * The cast assumes setValue only ever stored a File.
	 */
	public File fileValue() {
		return (File) getValue();
	}
}
