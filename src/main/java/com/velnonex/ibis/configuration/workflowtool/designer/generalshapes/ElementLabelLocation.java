/*
 * Serializable type-safe enumeration of the five places a label can sit relative to its parent,
 * each identified by an int code. readResolve turns a deserialized code back into the matching
 * shared constant. As a result, the identity-based comparisons in ElementLabelRenderer keep
 * working after a diagram is read back from a stream.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class ElementLabelLocation implements Serializable {

	public static final ElementLabelLocation TOP = new ElementLabelLocation(1);
	public static final ElementLabelLocation BOTTOM = new ElementLabelLocation(2);
	public static final ElementLabelLocation LEFT = new ElementLabelLocation(3);
	public static final ElementLabelLocation RIGHT = new ElementLabelLocation(4);
	public static final ElementLabelLocation TOP_INSIDE = new ElementLabelLocation(5);

	private int value;

	/**
	 * The constructor is public, so other codes can be created; such instances equal none of the
	 * constants, and the renderer puts them on the right side.
	 */
	public ElementLabelLocation(int value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		// Gives only the numeric code, for example "3" for LEFT.
		return String.valueOf(this.value);
	}
	
	/**
	 * Gets instance from the cache after deserialization.
	 * 
	 * @return Instance from the cache corresponding to the read value.
	 * @throws ObjectStreamException
	 */
	private Object readResolve()
		   throws ObjectStreamException 
	{
		if( value == 1 )
			return TOP;
		if( value == 2 )
			return BOTTOM;
		if( value == 3 )
			return LEFT;
		if( value == 4 )
			return RIGHT;
		if( value == 5 )
			return TOP_INSIDE;
		// An unknown code deserializes to null, which the renderer also treats as the right side.
		return null;
	}

}
