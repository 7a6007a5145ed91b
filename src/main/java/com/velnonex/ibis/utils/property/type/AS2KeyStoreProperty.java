/*
 * Keystore property that can rebuild its value from element text: the text is decoded with
 * Encoder, loaded as a JKS keystore, and the loaded keystore becomes the value.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.security.KeyStore;

public class AS2KeyStoreProperty extends KeyStoreProperty {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AS2KeyStoreProperty.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Only this constructor sets the type to this class; the named constructors do not set it
	 * here.
	 */
	public AS2KeyStoreProperty() {
		super.setType(AS2KeyStoreProperty.class);
		
	}

	public AS2KeyStoreProperty(String name)
	{
		super(name);
	}

	public AS2KeyStoreProperty(String name, KeyStore value)
	{
		super(name, value);
	
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
	}

	@Override
	public Object getValue()
	{
		return super.getValue();
	}

	@Override
	protected void setValueFromElementText(String elementText) throws IllegalValueException
	{
		try
		{
			// Null or unset text leaves the current value unchanged.
			if(StringUtil.isSet(elementText))
			{
				KeyStore ks = KeyStore.getInstance("jks");
				//load without password and keys
				ks.load(new FastByteArrayInputStream(Encoder.decode(elementText)),
						null);
				this.setValue(ks);
			}
		}
		catch(Exception e)
		{
			Tracer.error("Ignoring exception during keystore load");
			Tracer.log( e );
		}
	}

}
