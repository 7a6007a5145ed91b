/*
 * A MapProperty that differs only by its own type and category; all map handling is inherited.
 */
package com.velnonex.ibis.utils.property.type;

public class MultipleMetadataProperty extends MapProperty {

	private static final long serialVersionUID = 1L;
	
	public MultipleMetadataProperty() {
		setType(MultipleMetadataProperty.class);
		setCategory("MultipleMetadata");
	}
	
	public MultipleMetadataProperty(String name) {
		this();
		setName(name);
	}
	
}
