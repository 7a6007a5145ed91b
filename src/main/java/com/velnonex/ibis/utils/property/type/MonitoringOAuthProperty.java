/*
 * Keeps a string-to-string map of OAuth settings: setValue has OAuthUtils encrypt the secret
 * values and stores the result as XStream-serialized text. getValue deserializes that text on each
 * call and does not decrypt it. setValueFromElementText parses flat text into a map and routes it
 * through setValue.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;

import java.util.HashMap;
import java.util.Map;

public class MonitoringOAuthProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;
	
	public MonitoringOAuthProperty() {
		setType(MonitoringOAuthProperty.class);
		setCategory("SMTPOAuthMonitorProperty");
	}
	
	public MonitoringOAuthProperty(String name) {
		this();
		setName(name);
	}
	
	@Override
	public String getDisplayName() {
		return BasePanel.getLangString("OAuthPropertyConfiguration");
	}
	
	@Override
	public String getShortDescription() {
		return BasePanel.getLangString("ServerConfigurationPropertyMonitoringSMTPOAuthDesc");
	}
	
	@Override
	public void setValue(Object value) {
		Map<String, String> encryptedPropertyMap;
		// The value must be a Map of strings or null; any other object fails this cast. When the
		// encryption helper returns null, the stored value stays as it was.
		Map<String, String> propertyMap = (Map<String, String>) value;
		encryptedPropertyMap = new OAuthUtils().encryptOauthSecretValues(propertyMap);
		if(encryptedPropertyMap != null){
			if(! (encryptedPropertyMap instanceof Map) ){
				throw new IllegalValueException(value,this);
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
		// Text such as {a=1,b=x=y} splits at commas into {a=1 and b=x=y}; each part splits at its
		// first equals sign and loses every brace, giving a=1 and b=x=y. Parts without an equals
		// sign are dropped, and spaces are not trimmed.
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
