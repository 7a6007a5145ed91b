package com.velnonex.ibis.utils.property.type;

import net.sf.saxon.value.AtomicValue;

/**
 * This is an IBISProperty sub-class wrapping a Saxon {@link AtomicValue}.
 * The string value of the wrapped object is used for serialization.
 * 
 * @param <T>
 *          the value object type of this instances
 */
public abstract class SaxonValueObjectWrapperProperty<T extends AtomicValue> extends IBISProperty {
  private static final long serialVersionUID = 1L;

  @Override
  public String getStringValue() {
    // A null wrapped value serialises as an empty string instead of failing.
    T saxonValueObject = this.getSaxonValueObject();
    if ( saxonValueObject == null ) {
    	return "";
    } else {
    	return saxonValueObject.getStringValue();
    }
  }

  @SuppressWarnings("unchecked")
  public T getSaxonValueObject() {
	  return (T)this.getValue();
  }

  @Override
  protected void setValueFromElementText(String elementText)throws IllegalValueException {
    // Input is trimmed before parsing. Whitespace-only text clears the value through
    // super.setValue, which bypasses any subclass setValue override. Any parse failure is rethrown
    // as IllegalValueException carrying the trimmed text. Null text throws NullPointerException.
    if ( !elementText.trim().isEmpty() ){
    	try {
    		this.setValue(elementText.trim());
    	} catch ( Exception ex ) {
    		throw new IllegalValueException(elementText.trim(),  this );
    	}
    } else 
    	super.setValue(null);
  }

  @Override
  protected String getStringForSerializationElementContent() {
    return getStringValue();
  }

}
