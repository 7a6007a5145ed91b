/*
 * Fixed set of three transaction methods built as an enum-like class: instances exist only through
 * the private constructor, are listed in availableValues and are looked up by their string value.
 * readResolve maps a deserialized object back to the listed instance with the same value, so
 * comparisons by identity keep working after serialization.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.common;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BPMNTransactionMethod implements Serializable
{

	public static BPMNTransactionMethod Compensate = new BPMNTransactionMethod("Compensate"); //$NON-NLS-1$
	public static BPMNTransactionMethod Store = new BPMNTransactionMethod("Store"); //$NON-NLS-1$
	public static BPMNTransactionMethod Image = new BPMNTransactionMethod("Image"); //$NON-NLS-1$

	public static final List<BPMNTransactionMethod> availableValues = Collections
			.unmodifiableList(Arrays.asList(Compensate, Store, Image));

	private String value;

	private BPMNTransactionMethod(String value)
	{
		this.value = value;
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj || obj instanceof BPMNTransactionMethod && value.equals(((BPMNTransactionMethod) obj).value);
	}

	@Override
	public int hashCode()
	{
		return value.hashCode();
	}

	static public BPMNTransactionMethod valueOf(String id)
	{
		// Linear search over the three values; an unknown or null id finds no match and returns
		// null.
		for (BPMNTransactionMethod availableValue : availableValues)
		{
			if (availableValue.toString().equals(id))
			{
				return availableValue;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return value;
	}

	private Object readResolve() throws ObjectStreamException
	{
		return valueOf(value);
	}

}
