package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is an IBISProperty sub-class for placeholder.
 * 
 * A PlaceHolderProperty have a value which contains $name$ placeholder 
 * of other arbitrary properties. For the getReplacedValue() 
 * all occurrences of other properties will be replaces with their 
 * value in the current IBISPropertyHandler 
 */
public class PlaceHolderProperty extends IBISProperty {
    private static final long serialVersionUID = 1L;
    
    /**
     * default constructor.
     */
    public PlaceHolderProperty() {
        this.setType(PlaceHolderProperty.class);
        this.setCategory("Text");
    }

    /**
     * @param propertyName  the name for the new property 
     */
    public PlaceHolderProperty(String propertyName) {
        this();
        setName(propertyName);
    }
    
    /**
     * @param propertyName  the name for the new property
     * @param propertyValue  the value for the new property
     */
    public PlaceHolderProperty(String propertyName, String propertyValue) {
        this(propertyName);
        if( propertyValue != null ) setValue(propertyValue);
    }
    
    /**
     * @param propertyName  the name for the new property
     * @param propertyValue  the value for the new property
     * @param displayName  the name to display for the new property
     */
    public PlaceHolderProperty(String propertyName, String propertyValue, String displayName) {
        this(propertyName, propertyValue);
        setDisplayName(displayName);
    }

    /**
     * @param propertyName  the name for the new property
     * @param propertyValue  the value for the new property
     * @param displayName  the name to display for the new property
     * @param description  description for the new property
     */
    public PlaceHolderProperty(String propertyName, String propertyValue, String displayName, String description) {
        this(propertyName, propertyValue, displayName);
        setShortDescription(description);
    }
    
    @Override
    public String getValue() {
        // The value must be a String. Any other stored type throws ClassCastException.
        return (String) super.getValue();
    }
    
    /**
     * @param replaceValues a map of string for the placeholders, without $
     * @return the value of this property with 
     * each $placeholder$ is replaced with the value of replaceValues[placeholder]
     */
    public String getReplacedValue( Map<String, String> replaceValues){
        // Entries are applied in the map's iteration order. A replacement text that itself
        // contains $x$ can be expanded by a later entry. Placeholders without an entry stay
        // literal. For example, "$host$:$port$" with host=a and port=80 gives "a:80". A null map,
        // a null entry value or a null own value throws NullPointerException.
        String propertyValue = this.getValue();
        Set<Map.Entry<String, String>> entries = replaceValues.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            propertyValue = propertyValue.replace( "$"+entry.getKey()+"$", entry.getValue());
        }
        return propertyValue;
    }
    
    /**
     * @param propertyHandler
     * @return the value of this property with 
     * each $placeholder$ is replaced with the value of placehold property from the propertyHandler
     */
    public String getReplacedValue(IBISPropertyHandler propertyHandler){
        // Every non-sensitive property of the handler is substituted by name using its string
        // value. A placeholder that names a sensitive property is left as literal text, so that
        // value never appears in the result.
        String propertyValue = this.getValue();
        List<IBISProperty> properties = propertyHandler.getPropertyList();
        for (IBISProperty property : properties){
            if (isNotSensitiveType(property)) {
                String name = property.getName();
                propertyValue = propertyValue.replace("$" + name + "$", property.getStringValue());
            }
        }
        return propertyValue;
    }

    /**
     * Encrypted strings, API keys, key stores and internal documents are excluded from
     * substitution.
     */
    private boolean isNotSensitiveType(IBISProperty property) {
        //this properties could contain sensitive data
        return 
                !(property instanceof AbstractEncryptedStringProperty) &&
                !(property instanceof BPCAPIKeyProperty) && 
                !(property instanceof KeyStoreProperty) && 
                !(property instanceof InternalDocumentProperty);
    }
}
