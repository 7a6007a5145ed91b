/*
 * Declares a label with an owner, an object key, a component type, a default LabelValue and a
 * LabelValue for each language, plus getters for an old-values key, a new-values key and a change
 * flag.
 */
package com.velnonex.ibis.server.utils.multilanguage;

import java.util.Map;

public interface LabelDefinition {

	public void setOwner(String owner);

	public String getOwner();
	
	public void setObjectKey(String key);
	
	public String getObjectKey();
	
	public void setComponentType(String elementId);
	
	public String getComponentType();
	
	public void setDefaultLabelValue(LabelValue defaultVal);
	
	public LabelValue getDefaultLabelValue();
	
	public LabelValue getLabelValue(String language);
	
	public void addLableValue(LabelValue lv, String language);
	
	public Map<String, LabelValue> getLableValues();
	
	public String getOldValuesKey();
	
	public String getNewValuesKey();
	
	public boolean hasChanges();
	
}
