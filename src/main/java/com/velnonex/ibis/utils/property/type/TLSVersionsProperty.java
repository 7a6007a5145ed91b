/*
 * Holds TLS protocol version names as a String array in the base value. For serialization the
 * entries are joined with ", ", and setValueFromElementText splits on the same separator to read
 * them back. toString joins them with single spaces.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class TLSVersionsProperty extends IBISProperty {
	public TLSVersionsProperty() {
		super();
		super.setType(TLSVersionsProperty.class);
		setCategory("TLSVersions");
	}

	public TLSVersionsProperty(String name, String[] tlsVersions, String displayName, String shortDescription) {
		this();
		setName(name);
		setDisplayName(displayName);
		setShortDescription(shortDescription);
		if (tlsVersions != null)
			setValue(tlsVersions);
	}

	@Override
	public void setValue(Object value) {
		// Arrays and null go straight to the base; any other non-null value is handed to
		// setValueFromElement.
		if(value != null && !(value instanceof String[])) {
			setValueFromElement(value);
		} else {
			super.setValue(value);
		}
	}

	@Override
	public void setValueFromElementText(String elementText) {
		// Example: "TLSv1.2, TLSv1.3" becomes a two-entry array.
		List<String> tlsVersions = StringUtil.explode(", ", elementText);
		setValue(tlsVersions.toArray(new String[tlsVersions.size()] ));
	}

	@Override
	protected String getStringForSerializationElementContent() {
		return StringUtil.implode(", ", getTLSVersions());
	}

	public String[] getTLSVersions() {
		// The cast relies on the stored value being a String[] or null, which is what setValue
		// passes to the base.
		return (String[]) getValue();
	}

	@Override
	public String toString() {
		String[] tlsVersion = getTLSVersions();
		// A null value gives an empty string rather than "null".
		return tlsVersion == null ? "" : StringUtil.implode(" ", tlsVersion); //$NON-NLS-1$
	}
}
