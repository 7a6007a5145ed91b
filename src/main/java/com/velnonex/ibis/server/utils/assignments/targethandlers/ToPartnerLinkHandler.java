/*
 * Assigns an endpoint reference document to a partner link by storing it as a hidden workflow
 * system property. The source must be an XML document whose root has the local name of
 * ELConstants.Q_ELEM_SERVICE_REF and the WS-BPEL 2.0 serviceref namespace; otherwise a
 * mismatched-assignment fault is thrown. The document, cloned first when the source asks for a
 * copy, is stored under "_hidden_overridePartnerLink_" plus the partner link name, and workflow
 * system properties are flagged as changed.
 */
package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToPartnerLink;

import org.dom4j.Document;

public class ToPartnerLinkHandler extends AbstractAssignmentTargetHandler<ToPartnerLink> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ToPartnerLinkHandler.class);  
    
    protected ToPartnerLinkHandler(ToPartnerLink to, AssignmentHandlerParams params,
            AssignmentExecutionData executionData) {
        super(to, params, executionData);
    }

    @Override
    protected void assignValueToTargetInternal(AssignmentSourceValue assignmentSourceValue)
    throws VelnonexException {
        // Local name and namespace are both checked, so a same-named root in another namespace, or
        // one with no namespace, is rejected.
        if (assignmentSourceValue.getDocumentValue() == null 
            || assignmentSourceValue.getDocumentValue().getRootElement() == null
            || !assignmentSourceValue.getDocumentValue().getRootElement().getName().equals(
                ELConstants.Q_ELEM_SERVICE_REF.getLocalPart())
            || !assignmentSourceValue.getDocumentValue().getRootElement().getNamespaceURI().equals(
                "http://docs.oasis-open.org/wsbpel/2.0/serviceref")
        ) {
            throw new VelnonexException(
                ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
                new VelnonexException("VariableMappingErrorSourceValueNotEPRDocument"));
        }
        
        String partnerLinkName = getTo().getPartnerLink();
        // Each partner link gets its own property name; for example, a link "Shipping" is stored
        // as "_hidden_overridePartnerLink_Shipping".
        IBISProperty serviceRefProperty = new XMLDocumentProperty("_hidden_overridePartnerLink_" + partnerLinkName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("processDataAssignments(): Assigning value to PartnerLink " + partnerLinkName
                    + ": " + StringUtil.getStringValueForTrace(assignmentSourceValue.getDocumentValue()));
        }
        
        Document docToAssign = assignmentSourceValue.getDocumentValue();
        // Cloning, when the source asks for it, keeps the stored value from sharing nodes with the
        // source document.
        if (assignmentSourceValue.isCopyOfDocumentValueNeeded()) {
            docToAssign = (Document) docToAssign.clone();
        }
        serviceRefProperty.setValue(docToAssign);
        this.getWorkflowSystemProperties().setProperty(serviceRefProperty);

        this.getExecutionData().setWorkflowSystemPropertiesChanged(true);
        
    }

}
