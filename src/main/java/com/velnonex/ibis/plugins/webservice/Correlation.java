/*
 * Gives typed access to a correlation element stored as a MapProperty with the string entries
 * "set", "initiate" and "pattern". Each getter reads its entry and returns null when the key is
 * absent. The initiate and pattern setters remove their entry on null, while the set setter always
 * stores an entry. The constants name the initiate and pattern values, but the setters do not
 * check against them. copy wraps the result of the map's own copy in a new Correlation.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.Serializable;

/**
 * Wraps a MapProperty that represents a correlation element.
 * 
 */
public class Correlation implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String MAPPROPERTY_NAME = "Correlation";
	
	/**
	 * The same map is returned by getMapProperty, so edits made through either the wrapper or the
	 * map are seen by both.
	 */
	private final MapProperty wrappedMapProperty;
	
	public static final String INITIATE_YES = "yes";
	
	public static final String INITIATE_JOIN = "join";
	
	public static final String INITIATE_NO = "no";
	
	public static final String PATTERN_REQUEST = "request";
	
	public static final String PATTERN_RESPONSE = "response";
	
	public static final String PATTERN_REQUEST_RESPONSE = "request-response";

	public Correlation() {
		wrappedMapProperty = new MapProperty(MAPPROPERTY_NAME);
	}

	/**
	 * The given map is wrapped as is; its name is not checked against MAPPROPERTY_NAME.
	 */
	public Correlation(MapProperty wrappedMapProperty) {
		this.wrappedMapProperty = wrappedMapProperty;
	}

	public MapProperty getMapProperty() {
		return wrappedMapProperty;
	}
	
	public String getCorrelationSet() {
		IBISProperty property = wrappedMapProperty.get("set");
		if (property != null) return property.getStringValue();
		return null;
	}
	
	public void setCorrelationSet(String set) {
		// Unlike the other setters, a null argument is not turned into a removal; a StringProperty
		// holding null is stored instead.
		wrappedMapProperty.setProperty(new StringProperty("set", set));
	}

	public String getInitiate() {
		IBISProperty property = wrappedMapProperty.get("initiate");
		if (property != null) return property.getStringValue();
		return null;
	}
	
	public void setInitiate(String initiate) {
		if (initiate == null) {
			wrappedMapProperty.removeProperty("initiate");
		} else {
			wrappedMapProperty.setProperty(new StringProperty("initiate", initiate));
		}
	}

	public String getPattern() {
		IBISProperty property = wrappedMapProperty.get("pattern");
		if (property != null) return property.getStringValue();
		return null;
	}
	
	public void setPattern(String pattern) {
		if (pattern == null) {
			wrappedMapProperty.removeProperty("pattern");
		} else {
			wrappedMapProperty.setProperty(new StringProperty("pattern", pattern));
		}
	}
	
	public Correlation copy() {
		return new Correlation(wrappedMapProperty.copy());
	}
	
	@Override
	public String toString() {
		// hashCode is not overridden here, so the number is Object's identity hash and tells apart
		// two wrappers that hold equal values.
		return "[" + MAPPROPERTY_NAME + " #" + hashCode() + "; set: " + 
				getCorrelationSet() + "; initiate: " + getInitiate() + "; pattern: " + 
				getPattern() + "]";
	}

}
