/*
 * Keeps a string-to-string map of OAuth settings whose secret values are encrypted by OAuthUtils
 * before XStreamUtil serializes the map into the stored string. getValue deserializes that string
 * on each call without decrypting. Element text is parsed into a map and passed through the same
 * setValue.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;

import java.util.HashMap;
import java.util.Map;

public class OAuthProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;
	
	public OAuthProperty() {
		setType(OAuthProperty.class);
		setCategory("SMTPOAuthProperty");
	}
	
	public OAuthProperty(String name) {
		this();
		setName(name);
	}
	
	@Override
	public String getDisplayName() {
		return BasePanel.getLangString("OAuthPropertyConfiguration");
	}
	
	@Override
	public String getShortDescription() {
		return BasePanel.getLangString("OAuthtPropertyInfo");
	}
	
	@Override
	public void setValue(Object value) {
		
		// Accepts only a Map of strings or null, since any other object fails this cast; if the
		// encryption helper returns null, nothing is stored.
		Map<String, String> propertyMap = (Map<String, String>) value;
		Map<String, String> encryptedPropertyMap = new OAuthUtils().encryptOauthSecretValues(propertyMap);
		if(encryptedPropertyMap != null){
			if(! (encryptedPropertyMap instanceof Map) ){
				throw new IllegalValueException(encryptedPropertyMap,this);
			} else {
				super.setValue(XStreamUtil.getSerializedObject(encryptedPropertyMap));
			}
		} 
	}
	
	@Override
	public Object getValue() {
		String value = (String) super.getValue();
		
		if (value == null) {
			return null;
		}
		
		return XStreamUtil.getDeserializedObject(value);
	}
	
	@Override
	protected void setValueFromElementText(String elementText) {
		Map<String,String> propetyMap = new HashMap<String,String>();
		// For {k=v,x=a=b} the parts {k=v and x=a=b} split at their first equals sign and lose all
		// braces, giving k=v and x=a=b; parts without an equals sign are skipped.
		String[] split = elementText.split(",");
		for (String s : split) {
			int firstEqualsIndex = s.indexOf('=');
			if(firstEqualsIndex != -1) {
				String key = s.substring(0, firstEqualsIndex);
				String value = s.substring(firstEqualsIndex+1);
				key = key.replace("{", "");
				key = key.replace("}", "");
				value = value.replace("{", "");
				value = value.replace("}", "");
				propetyMap.put(key, value);
			}
		} 
		this.setValue(propetyMap);
	}
}
