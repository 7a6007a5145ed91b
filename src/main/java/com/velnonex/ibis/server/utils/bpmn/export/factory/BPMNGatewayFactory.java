/*
 * Turns a workflow gateway module into a BPMN gateway model object, chosen by the module's
 * GatewayType property, and adds it to the given parent element. createBPMNElement picks one
 * populate method, which builds the gateway and adds it to the parent. It then sets direction,
 * name and id on the returned object. Only the event-based variant reads further module settings,
 * and every gateway reports a fixed 40 by 40 default size.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TComplexGateway;
import com.velnonex.ibis.server.utils.bpmn.model.TEventBasedGateway;
import com.velnonex.ibis.server.utils.bpmn.model.TEventBasedGatewayType;
import com.velnonex.ibis.server.utils.bpmn.model.TExclusiveGateway;
import com.velnonex.ibis.server.utils.bpmn.model.TGateway;
import com.velnonex.ibis.server.utils.bpmn.model.TGatewayDirection;
import com.velnonex.ibis.server.utils.bpmn.model.TInclusiveGateway;
import com.velnonex.ibis.server.utils.bpmn.model.TParallelGateway;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

public class BPMNGatewayFactory extends BPMNObjectFactory implements I_BPMNExport{

    /**
     * Single shared size returned for any module type, since getDefaultDimensions ignores its
     * argument.
     */
    private static final DefaultDimensionBean GATEWAY_DEFAULTS;
    private static final IBISTracer TRACER;

    static {
        GATEWAY_DEFAULTS = new DefaultDimensionBean( 40, 40 );
        TRACER = IBISTracer.getTracer( BPMNGatewayFactory.class );
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport#createBPMNElement(com.velnonex.ibis.utils.workflow.I_WorkflowModule, com.velnonex.ibis.server.utils.bpmn.model.TBaseElement, com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession)
     */
    @Override
    public TBaseElement createBPMNElement( final I_WorkflowModule workflowModule, final TBaseElement parentElement, final BPMNExportSession session ) throws BPMNException {
        TGateway gateway;
        final String gatewayType = BPMNUtils.getStringProperty( "GatewayType", workflowModule);
        TRACER.debug("Create BPD elements with Gateways: " + gatewayType);
        // Matching is exact and case-sensitive. Any value not listed, including Exclusive or a
        // differently cased name, falls to the default and becomes an exclusive gateway.
        switch ( gatewayType ) {
        case "Parallel":
            gateway = createAndPopulateParallelGateway( parentElement );
            break;
        case "ExclusiveEventBased":
            gateway = createAndPopulateEventBasedGateway( workflowModule, parentElement );
            break;
        case "Complex":
            gateway = createAndPopulateComplexGateway( parentElement );
            break;
        case "Inclusive":
            gateway = createAndPopulateInclusiveGateway( parentElement );
            break;
        default:
            gateway = createAndPopulateExclusiveGateway( parentElement );
            break;
        }
        // Set after the populate method has already added the gateway to the parent, on the
        // instance it returned. Every gateway kind gets UNSPECIFIED direction.
        gateway.setGatewayDirection( TGatewayDirection.UNSPECIFIED );
        gateway.setName( workflowModule.getName() );
        gateway.setId( workflowModule.getId() );
        return gateway;
    }


    /* (non-Javadoc)
     * @see com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport#getDefaultDimensions(java.lang.String)
     */
    @Override
    public DefaultDimensionBean getDefaultDimensions( final String moduleType ) {
        return GATEWAY_DEFAULTS;
    }

    /********************
     * Private Methods
     ********************/

    private TGateway createAndPopulateComplexGateway( final TBaseElement parentElement ) throws BPMNException {
        // The complex, exclusive, inclusive and parallel builders need only the parent, because
        // createBPMNElement sets name, id and direction afterwards.
        TComplexGateway gateway = createTComplexGateway();
        parentElement.addFlowElement( createComplexGateway( gateway ) );
        return gateway;
    }

    private TGateway createAndPopulateExclusiveGateway( final TBaseElement parentElement ) throws BPMNException {
        TExclusiveGateway gateway = createTExclusiveGateway();
        parentElement.addFlowElement( createExclusiveGateway( gateway ) );
        return gateway;
    }

    private TGateway createAndPopulateInclusiveGateway( final TBaseElement parentElement ) throws BPMNException {
        TInclusiveGateway gateway = createTInclusiveGateway();
        parentElement.addFlowElement( createInclusiveGateway( gateway ) );
        return gateway;
    }

    private TGateway createAndPopulateEventBasedGateway( final I_WorkflowModule workflowModule, final TBaseElement parentElement ) throws BPMNException {
        TEventBasedGateway gateway = createTEventBasedGateway();
        // Instantiate and EventGatewayType are both optional entries of the EventBased map
        // property; an absent entry leaves that gateway attribute untouched.
        MapProperty mapProperty = BPMNUtils.getMapProperty( "EventBased", workflowModule );
        if ( mapProperty.get( "Instantiate" ) != null) {
            final String isInstantiate = mapProperty.get( "Instantiate" ).getStringValue();
            // Boolean.valueOf yields true only for the text true in any letter case, so values
            // such as yes or 1 become false.
            gateway.setInstantiate( Boolean.valueOf( isInstantiate ) );
        }
        if ( mapProperty.get( "EventGatewayType" ) != null) {
            final String eventGatewayType = mapProperty.get( "EventGatewayType" ).getStringValue();
            // The text is converted by the enum's fromValue, so it has to match one of the
            // TEventBasedGatewayType values.
            gateway.setEventGatewayType( TEventBasedGatewayType.fromValue( eventGatewayType ) );
        }
        parentElement.addFlowElement( createEventBasedGateway( gateway ) );
        return gateway;
    }


    private TGateway createAndPopulateParallelGateway( final TBaseElement parentElement ) throws BPMNException {
        TParallelGateway gateway = createTParallelGateway();
        parentElement.addFlowElement( createParallelGateway( gateway ) );
        return gateway;
    }
}
