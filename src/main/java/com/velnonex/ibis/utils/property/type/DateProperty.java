/*
 * Stores a java.util.Date and writes it out through ISO8601DateFormat. setValue accepts a Date,
 * null, an ISO 8601 string, or anything else, which it hands to setValueFromElement.
 * getStringValue never returns a formatted null: an unset value is reported as the epoch.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;

import java.text.ParseException;
import java.util.Date;

public class DateProperty extends IBISProperty {

    private static final long serialVersionUID = 1L;
    

    public DateProperty() {
        super();
        this.setType(Date.class);
        this.setCategory("Date");
    }

    public DateProperty(String name) {
        this();
        this.setName(name);
    }

    public DateProperty(String name, Date value) {
        this(name);
        if (value != null) {
            this.setValue(value);
        }
    }
   
    public Date getDateValue() {
        return (Date) this.getValue();
    }

    @Override
    public void setValue(Object value) {
        // Null is stored directly, so it clears the date.
        if (value instanceof Date || value == null) {
            super.setValue(value);
        } else {
            if(value instanceof String){
        	try{
        	   // A string that cannot be parsed is ignored, leaving the previous value in place.
        	   Date date = new ISO8601DateFormat().parse((String) value);
        	   super.setValue(date);
        	}catch (Exception e) {
			//ignore
        	    }
            }else{
                this.setValueFromElement(value);
            }
        }
    }

    @Override
    protected void setValueFromElementText(String elementText) throws IllegalValueException {
        // Blank element text leaves the value unchanged. Unparsable text becomes an
        // IllegalValueException carrying the trimmed text.
        if (!elementText.trim().isEmpty()) {
            try {
                this.setValue(new ISO8601DateFormat().parse(elementText.trim()));
            } catch (ParseException e) {
                throw new IllegalValueException(elementText.trim(), this);
            }
        }
    }

    @Override
    protected String getStringForSerializationElementContent() {
        if (this.getValue() instanceof Date) {
            return new ISO8601DateFormat().format((Date) this.getValue());
        } else {
            // A value that is not a Date produces no element content.
            return null;
        }
    }

    @Override
    protected boolean isWillBeSerialized() {
        return true;
    }
    
    @Override
    public String getStringValue() {
    
	Date date = getDateValue();
	// A missing value is formatted as new Date(0), the epoch, rather than as null or an empty
	// string.
	if(date == null){
	    date= new Date(0);
	}
	return new ISO8601DateFormat().format(date);
    }
}
