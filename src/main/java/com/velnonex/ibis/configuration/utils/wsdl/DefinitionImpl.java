package com.velnonex.ibis.configuration.utils.wsdl;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.WSDLXsdLocator;
import com.velnonex.ibis.configuration.utils.wsdl.xml.DefinitionExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Message;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;

import org.w3c.dom.ls.LSResourceResolver;

/**
 * Modified com.ibm.wsdl.DefinitionImpl that adds cross references between the schemas of its {@link Types}.<br>
 * {@link #getTypesNoCrossReferencesNeeded()} returns the {@link Types} without adding cross references.
 * Otherwise, {@link #getTypes()} adds WSDL-Schema-CrossReferences.
 */
public class DefinitionImpl extends com.ibm.wsdl.DefinitionImpl implements DefinitionExtension
{
	/**
	 * Serialized form is tied to this value; changing it breaks reading instances serialized
	 * before the change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set once per instance, before the cross-reference work runs. A Types set after the first
	 * getTypes() call therefore never gets cross references from this method.
	 */
	private boolean schemaCrossReferencesAdded = false;
	/**
	 * One locator per definition, handed this instance so lookups can reach this definition's
	 * schemas.
	 */
	private final WSDLXsdLocator wsdlXsdLocator = new WSDLXsdLocator(this);

	public DefinitionImpl()
	{
	}

	/**
	 * Returns the WSDL specific implementation of {@link Types}, but does not add (or check for added) cross references.
	 * 
	 * @return {@link Types}
	 */
	public Types getTypesNoCrossReferencesNeeded()
	{
		return super.getTypes();
	}

	/**
	 * Returns the WSDL specific implementation of {@link Types}.<br>
	 * Also, if needed, cross references between the schemas contained in the {@link Types} are set.
	 * 
	 * @return {@link Types}
	 */
	@Override
	public Types getTypes()
	{
		// Cross references are added at most once per instance, even if the first call found no
		// Types or fewer than two elements.
		if (!schemaCrossReferencesAdded)
		{
			schemaCrossReferencesAdded = true;
            if (super.getTypes() != null) {
                List<ExtensibilityElement> typeExtElements = super.getTypes().getExtensibilityElements();
                // Counts every extensibility element, not only schemas. One schema plus one other
                // extension still passes, leaving a one-entry schema list.
                if (typeExtElements != null && typeExtElements.size() > 1) {
                    List<SchemaImpl> schemas = new ArrayList<SchemaImpl>(typeExtElements.size());

                    for (ExtensibilityElement extensibilityElement : typeExtElements) {
                        if (extensibilityElement instanceof SchemaImpl) {
                            schemas.add((SchemaImpl) extensibilityElement);
                        }
                    }
                    // A schema whose getSchema() is null adds no references of its own, but stays
                    // in the list handed to the others.
                    for (SchemaImpl schema : schemas) {
                        if (schema.getSchema() == null) {
                            continue;
                        }

                        schema.addWSDLSchemaCrossReferences(schemas, true);
                    }
                }
            }
		}
		return super.getTypes();
	}

	/**
	 * Returns this package's MessageImpl so messages built from this definition support renamePart
	 * and order-aware removePart.
	 */
	@Override
	public Message createMessage()
	{
		return new MessageImpl();
	}
	
	//XSD Locators
	//ResourceResolver Mechanism
	
	@Override
	public WSDLXsdLocator getWSDLXsdLocator()
	{
		return wsdlXsdLocator;
	}
	
	/**
	 * The resolver must be an XsdLocator; any other LSResourceResolver fails here with a
	 * ClassCastException.
	 */
	@Override
	public void setExternalXsdLocator(LSResourceResolver lsResourceResolver)
	{		
		wsdlXsdLocator.setExternalXsdLocator((XsdLocator)lsResourceResolver);
	}
	
}
