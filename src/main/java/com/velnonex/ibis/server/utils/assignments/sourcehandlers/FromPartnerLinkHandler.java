/*
 * Builds an assignment source from a partner link's endpoint reference. The named link is looked
 * up, and the endpoint reference choice selects either the provided endpoint's service reference
 * (myRole) or the invoked endpoint's (partnerRole). For partnerRole, a value previously assigned
 * through a hidden workflow system property takes precedence. The resulting document is returned
 * as a whole, without any XPath processing.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromPartnerLink;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;

import org.dom4j.Document;

public class FromPartnerLinkHandler extends
		AbstractAssignmentSourceHandler<FromPartnerLink> {
	private static final IBISTracer Tracer = IBISTracer.getTracer(FromPartnerLinkHandler.class);

	protected FromPartnerLinkHandler(FromPartnerLink from,
			AssignmentSourceParams params, AssignmentExecutionData executionData) {
		super(from, params, executionData);
	}

	@Override
	protected AssignmentSourceValue getSourceValueInternal()
			throws VelnonexException {
		final AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
		
		final String partnerLinkName = getFrom().getPartnerLink();
		
		final WorkflowPartnerLink partnerLink = 
			getPartnerLinks().getPartnerLink(partnerLinkName);
		
		// An unknown partner link name fails immediately, before the endpoint reference choice is
		// examined.
		if (partnerLink == null)
		{
			throw new VelnonexException("VariableMappingPartnerLinkNotFound", 
				partnerLinkName);
		}
		
		final Document srcEprDoc;
		if (getFrom().getEndpointReference() ==
				FromPartnerLink.EndpointReferenceValue.myRole)
		{
			// myRole needs a provided endpoint; a link without one fails with a message naming the
			// link.
			if (partnerLink.getProvidedEndpoint() == null)
			{
				throw new VelnonexException("VariableMappingPartnerLinkProvidedEndpointNotFound",
					partnerLinkName);
			}
			
			srcEprDoc = partnerLink.getProvidedEndpoint().getServiceRef();
			
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("from PartnerLink " + partnerLinkName + ", "
					+ "local endpoint " + partnerLink.getProvidedEndpoint()
					+ ", service-ref document: " + 
						StringUtil.getStringValueForTrace(srcEprDoc));
			}
		}
		else if (getFrom().getEndpointReference() == 
			FromPartnerLink.EndpointReferenceValue.partnerRole)
		{
			if (partnerLink.getInvokedEndpoint() == null)
			{
				throw new VelnonexException("VariableMappingPartnerLinkInvokedEndpointNotFound",
					partnerLinkName);
			}
			
			// The override property name is the fixed prefix plus the link name, so for a link
			// named Shipping the key is _hidden_overridePartnerLink_Shipping.
			final IBISProperty eprOverrideProperty = getWorkflowSystemProperties().
				get("_hidden_overridePartnerLink_" + partnerLinkName);
			
			if (eprOverrideProperty != null)
			{
				// Only an XML document override is accepted; any other property type fails instead
				// of falling back to the endpoint's service reference.
				if (eprOverrideProperty instanceof XMLDocumentProperty)
				{
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug("(from partnerLink " + partnerLinkName 
							+ ", partner endpoint " + partnerLink.getInvokedEndpoint() 
							+ ": using already assigned value)");
					}
					srcEprDoc = (Document)eprOverrideProperty.getValue();
				}
				else
				{
					throw new VelnonexException("Cannot assign from partnerlink "
						+ partnerLinkName + ": The value that has been previously "
						+ "assigned to this partnerlink has the wrong format (not XML)");
				}
			}
			else
			{
				srcEprDoc = partnerLink.getInvokedEndpoint().getServiceRef();
			}
			
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("from PartnerLink " + partnerLinkName + ", "
						+ "partner endpoint " + partnerLink.getInvokedEndpoint()
						+ ", service-ref document: " + 
							StringUtil.getStringValueForTrace(srcEprDoc));
			}
		}
		else
		{
			// Any endpoint reference value other than myRole or partnerRole ends here.
			throw new VelnonexException("illegal value for endpointReference "
				+ "attribute in assignment source");
		}

		// The flag is true because the document still belongs to the endpoint or the override
		// property rather than being built here.
		final boolean copyOfDocNeeded = true;
		assignmentSourceValue.setDocumentValue(srcEprDoc, copyOfDocNeeded);
		
		return assignmentSourceValue;
	}
	
}
