/*
 * Wraps a non-empty string as an XML-bindable value object whose text is also its toString;
 * callers build instances only through the two static factories, one checking a given string and
 * one taking a fresh value from Misc.guid().
 */
package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.utils.SimpleValueObject;
import com.velnonex.ibis.xsltext.Misc;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ETag")
public class ETag extends SimpleValueObject<String> {
	
	
	private static final long serialVersionUID = 1L;

	private ETag() { super(); }
	
	private ETag(String value) { super(value); }
	
	public String getETag() { return this.getValue(); }
	
	@Override
	public String toString() { return this.getETag(); }

	/**
	 * Null input fails with NullPointerException and an empty string with
	 * IllegalArgumentException, so every ETag made here holds at least one character.
	 */
	public static ETag eTag(String value) {
		if (value == null) throw new NullPointerException("eTag");
		if (value.isEmpty()) throw new IllegalArgumentException("eTag must not be empty");
		return new ETag(value);
	}
	
	/**
	 * Creates a ETag value containing a random GUID
	 * 
	 * @return the new ETag
	 */
	public static ETag randomETag() {
		return new ETag(Misc.guid());
	}
	

}
