/*
 * Extends the EDI settings model with one boolean setting kept under its own key in the property
 * handler from getProperties. The getter, setter and remover each act on that key alone.
 */
package com.velnonex.ibis.plugins.flat.model;

import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;

public class FlatModel
extends EDIModel
{
	private static final String PROPERTY_KEY_SKIP_EMPTY_ELEMENTS = "property.skip.empty.elements";					//$NON-NLS-1$
	
	public FlatModel(IBISPropertyHandler props)
	{
		super(props);
	}
	
	public boolean isSkipEmptyElements()
	{
		return this.getProperties().getBoolProperty(PROPERTY_KEY_SKIP_EMPTY_ELEMENTS);
	}
	
	public void removeSkipEmptyElements()
	{
		this.getProperties().removeProperty(PROPERTY_KEY_SKIP_EMPTY_ELEMENTS);
	}
	
	public void skipEmptyElements(final boolean skip)
	{
		this.getProperties().setProperty(PROPERTY_KEY_SKIP_EMPTY_ELEMENTS, skip);
	}
}
