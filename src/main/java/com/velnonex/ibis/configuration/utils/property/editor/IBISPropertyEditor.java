/*
 * Extends the property-sheet editor base with holders for the owning component, the source
 * property, a validator, and the value last passed to setValue.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.property.PropertyValidator;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.beans.editor.AbstractPropertyEditor;

import java.awt.Component;

/*
 * brings some additional features to the AbstractPropertyEditor
 * f.e. holds the sourceProperty as well as the componentOwner
 */
public class IBISPropertyEditor extends AbstractPropertyEditor {

	/**
	 * Holds whatever was last passed to setValue.
	 */
	private Object originalValue;
	
	private Component owner;
		
	private IBISProperty sourceProperty;
	
	private PropertyValidator propertyValidator;
		
	public PropertyValidator getPropertyValidator() {
		return this.propertyValidator;
	}

	public void setPropertyValidator(PropertyValidator propertyValidator) {
		this.propertyValidator = propertyValidator;
	}

	public void setSourceProperty(IBISProperty property){
		this.sourceProperty = property;
	}
		
	public IBISProperty getSourceProperty(){
		return this.sourceProperty;
	}

	@Override
	public void setValue(Object value) {
		this.originalValue = value;
	}

	public Object getOriginalValue() {
		return originalValue;
	}

	public Component getOwner() {
		return owner;
	}

	public void setOwner(Component owner) {
		this.owner = owner;
	}
}
