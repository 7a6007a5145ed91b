/*
 * String property that mirrors each String value in its own field and returns that field from
 * getValue, whatever the superclass stores.
 */
package com.velnonex.ibis.utils.property.type;

public class BPCAPIKeyProcessUserProperty extends DefaultStringProperty {

	private String bpcAPIKey = "";

	public BPCAPIKeyProcessUserProperty(){
		setType(BPCAPIKeyProcessUserProperty.class);
		setCategory("BPCProcessUserApiKey");
	}
	
	public BPCAPIKeyProcessUserProperty(String propertyName, String propertyValue,
			String displayName, String description) {
		this();
		setName(propertyName);
		// The argument's static type is String, so this picks setValue(String), and a null value
		// is stored as null.
		setValue(propertyValue);
		setDisplayName(displayName);
		setShortDescription(description);
	}

	   @Override
	    public void setValue(Object value) {
	        if( value instanceof String )
	        {
	            setValue((String) value);
	        }
	        else
	        {
	            // Non-String values, null included, go to setValueFromElement.
	            setValueFromElement( value );
	        }
	    }
	   
	    public void setValue(String propertyValue )
	    {
	    	// The field is updated before super.setValue runs.
	    	bpcAPIKey = propertyValue;
	    	super.setValue(bpcAPIKey);
	    }
	   
	    @Override
	    public Object getValue() {
	    	return bpcAPIKey;
	    }
	

}
