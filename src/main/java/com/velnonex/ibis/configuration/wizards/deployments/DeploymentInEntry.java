/*
 * Holds one deployment group entry: a raw value, a message key, an optional parent entry and a
 * settable display value. Both getters return "" for an unset value or key. toString builds the
 * label: without a key it is the value. With a key it is the translated text, or the key itself
 * when no text is found. A set display value is appended after ": ", so text "Group" with display
 * value "A" gives "Group: A".
 */
package com.velnonex.ibis.configuration.wizards.deployments;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

/**
 * An entry of the deployment groups, optionally with a parent entry.
 * 
 */
public class DeploymentInEntry {

    private final String value;
    
    private final String i18Key;

    
    private final DeploymentInEntry parentEntry;
    
	
	private String displayValue;
	
    public DeploymentInEntry(final String value, final String i18Key) {
    	this(value, i18Key, null);
    }
    
    public DeploymentInEntry(final String value, final String i18Key, final DeploymentInEntry parentEntry) {
        this.value = value;
        
        this.i18Key = i18Key;
        
        this.parentEntry = parentEntry;
    }

    public String getValue() {
    	if (StringUtil.isNotSet(value)) {
    		return "";
    	}
        return value;
    }
    
    public String getI18Key() {
    	if (StringUtil.isNotSet(i18Key)) {
    		return "";
    	}
        return i18Key;
    }
    
    /**
     * @return the parentEntry
     */
    public final DeploymentInEntry getParentEntry() {
        return parentEntry;
    }
    
    @Override
    public String toString() {
    	if (StringUtil.isNotSet(i18Key)) {
    		return getValue();
    	}
    	
    	String value = BasePanel.getLangString(i18Key);
    	if(StringUtil.isNotSet(value)){
    		return i18Key;
    	}
    	if(StringUtil.isSet(getDisplayValue())){
    		return value+": "+getDisplayValue();
    	}
    	return value;
    }



	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
