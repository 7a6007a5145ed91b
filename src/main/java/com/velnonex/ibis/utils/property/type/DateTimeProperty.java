/*
 * Stores a date and time and parses and formats it with ISO8601DateTimeFormat. The constructors
 * that take a name start with the current time. Any value that is not a Date goes to
 * setValueFromElement; only element text goes through the date-time parser.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;

import java.text.ParseException;
import java.util.Date;

public class DateTimeProperty extends IBISProperty{

	private static final long serialVersionUID = 1L;

    public DateTimeProperty() {
        super();
        this.setType(DateTimeProperty.class);
        this.setCategory("DateTime");        
    }

    public DateTimeProperty(String name) {
        this();
        this.setName(name);
        // The current time is the starting value, and the two-argument constructor replaces it
        // only with a non-null date, so passing null keeps "now".
        this.setValue(new Date());
    }

    public DateTimeProperty(String name, Date value) {
        this(name);
        if (value != null) {
            this.setValue(value);
        }
    }

    public DateTimeProperty(String propertyName, Date value, String displayName, String description) {
        this(propertyName, value);
        this.setDisplayName(displayName);
        this.setShortDescription(description);
    }
        
    public Date getDateValue() {
        return (Date) this.getValue();
    }

    @Override
    public void setValue(Object value) {
        // Strings and null are not parsed here; they are routed to setValueFromElement like any
        // other non-Date value.
        if (value instanceof Date) {
            super.setValue(value);
        } else {
            this.setValueFromElement(value);
        }
    }
    
    @Override
    protected void setValueFromElementText(String elementText) throws IllegalValueException {
        // Blank text keeps the current value. Text that does not parse raises
        // IllegalValueException with the trimmed text.
        if (!elementText.trim().isEmpty()) {
            try {
                this.setValue(new ISO8601DateTimeFormat().parse(elementText.trim()));
            } catch (ParseException e) {
                throw new IllegalValueException(elementText.trim(), this);
            }
        }            
    }
    
    @Override
    protected String getStringForSerializationElementContent() {
        if (this.getValue() instanceof Date) {
            return new ISO8601DateTimeFormat().format((Date) this.getValue());            
        } else {
            return null;
        }
    }

	@Override
	public String getStringValue() {
	    Date date = getDateValue();
	    // An unset value is reported as the epoch, new Date(0), so the result is always a
	    // formatted date.
	    if(date == null){
		date= new Date(0);
	    }
	    return new ISO8601DateTimeFormat().format(date);
	}
}
