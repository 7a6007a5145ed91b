/*
 * Holds a String array of languages, stored through the base setValue and serialized as one text
 * joined with ", ". setValueFromElementText splits that text back into an array.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class LanguagesProperty extends IBISProperty {

    private static final long serialVersionUID = 1L;
    
    public LanguagesProperty() {
        super();
        super.setType(LanguagesProperty.class);
        setCategory("Languages");
    }
    
    public LanguagesProperty(String name, String[] languages, String displayName, String shortDescription) {
        this();
        setName(name);
        setDisplayName(displayName);
        setShortDescription(shortDescription);
        if (languages != null) {
            setValue(languages);
        }
    }
    
    @Override
    public void setValue(Object value) {
        
        // Null and String arrays are stored directly; anything else goes to setValueFromElement.
        if (value == null || value instanceof String[]) {
            super.setValue(value);
        }
        else {
            setValueFromElement(value);
        }
        
    }

    @Override
    public void setValueFromElementText(String elementText) throws IllegalValueException {
        // Splits on ", ", so the text "de, en" becomes {"de", "en"}.
        List<String> languages = StringUtil.explode(", ", elementText);
        setValue(languages.toArray(new String[languages.size()]));
    }
    
    @Override
    protected String getStringForSerializationElementContent() {
        return StringUtil.implode(", ", getLanguages());
    }

    public String[] getLanguages(){
        return (String[]) getValue();
    }
    
    @Override
    public String toString() {
        String[] langs = getLanguages();
        // A null array prints as an empty string.
        return (langs == null) ? "" : StringUtil.implode(", ", langs);
    }
    
}
