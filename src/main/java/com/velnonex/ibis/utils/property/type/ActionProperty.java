package com.velnonex.ibis.utils.property.type;

/**
 * 
 * An IBISProperty which isn't used for storage, but for performing
 * actions defined by subclass code.
 */
public abstract class ActionProperty extends IBISProperty {

	/**
	 * Every constructor chains down to this one, so the type is always set before name, display
	 * name or description.
	 */
	public ActionProperty() {
		setType(ActionProperty.class);
	}

	public ActionProperty(String propertyName) {
		this();
		setName(propertyName);
	}

	public ActionProperty(String propertyName, String displayName) {
		this(propertyName);
		setDisplayName(displayName);
	}

	public ActionProperty(String propertyName, String displayName, String description) {
		this(propertyName, displayName);
		setShortDescription(description);
	}

	/**
	 * The value of this special property is the property itself.
	 */
	@Override
	public Object getValue() {
		// Returns this, so the value is never null and setValue cannot change it.
		return this;
	}

	/**
	 * This property cannot be serialized.
	 */
	@Override
	protected boolean isWillBeSerialized() {
		// Left out of serialization because there is no stored value to write.
		return false;
	}

	/**
	 * This method doesn't do anything, because the value is always the property itself.
	 */
	@Override
	public void setValue(Object newValue) {
		// do nothing
	}
	
	/**
	 * Perform actions defined by subclass code.
	 * This method should be implemented as special action.
	 */
	abstract public void actionPerformed();

}
