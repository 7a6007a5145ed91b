package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

/**
 * Base class for all UML-to-Xsd adapters
 */
public abstract class BaseUMLToXsdAdapter
{
	protected final UMLToXsdAdapterContext context;

	public BaseUMLToXsdAdapter(UMLToXsdAdapterContext context)
	{
		this.context = context;
	}

	public UMLToXsdAdapterContext getContext()
	{
		return this.context;
	}

	/**
	 * Throws NullPointerException if the document has no target namespace URI; a type with a null
	 * URI counts as external.
	 */
	protected boolean isExternalType(XsdType xsdType)
	{
		// external if the namespace differs from the document's target namespace
		return (!this.context.getXsdDocument().getTargetNamespaceURI().equals(xsdType.getQName().getURI()));
	}

	protected boolean isExternalElement(XsdElement xsdElement)
	{
		// external if the namespace differs from the document's target namespace
		return (!this.context.getXsdDocument().getTargetNamespaceURI().equals(xsdElement.getQName().getURI()));
	}

	/**
	 * Never lets an XsdException escape. It falls back to the name, then to a fixed text, so it
	 * can be used in log messages.
	 */
	public static String getXsdBitNameForDebug(XsdBit xsdBit)
	{
		if (xsdBit == null)
			return "(null)";

		try
		{
			return xsdBit.toString();  // might throw an XsdException
		}
		catch (XsdException e)
		{
			try
			{
				return xsdBit.getName() + "(toString() failed)";  // might throw an XsdException
			}
			catch (XsdException e1)
			{
				return "(toString() and getName() failed)";
			}
		}
	}
}
