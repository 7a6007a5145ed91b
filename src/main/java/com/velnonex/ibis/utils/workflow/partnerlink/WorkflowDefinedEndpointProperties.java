package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLImpl;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.net.URI;
import java.util.List;

import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.xml.sax.InputSource;

/**
 * Implementation of {@link EndpointProperties} that is backed by a
 * {@link WorkflowWSDL} of a {@link WorkflowWSDLs} collection.
 */
public class WorkflowDefinedEndpointProperties
    extends AbstractEndpointPropertiesImpl
{
    /** Java Serializable class version id */
    private static final long serialVersionUID = 1L;
    
    /** Tracer for this class. */
    private static final IBISTracer Tracer =
        IBISTracer.getTracer( WorkflowDefinedEndpointProperties.class );

    
    /** The EndpointPropertiesWSDLDefinition object */
    protected transient EndpointPropertiesWSDLDefinition wsdlDefinition;
    
    /** The WorkflowWSDL object */
    private WorkflowWSDL workflowWSDL;

    /** The WorkflowWSDLs object */
    private final WorkflowWSDLs workflowWSDLs;
    
    
    /**
     * Constructor.
     * @param ph The PropertyHandler
     * @param workflowWSDL The WorkflowWSDL object
     * @param workflowWSDLs The WorkflowWSDLs object 
     */
    public WorkflowDefinedEndpointProperties( IBISPropertyHandler ph,
                                        WorkflowWSDL workflowWSDL,
                                        WorkflowWSDLs workflowWSDLs ) {
        // This constructor does no lookup: the given WorkflowWSDL is used as it is, and a null or
        // undefined one is only logged.
        super( ph );
        this.workflowWSDL = workflowWSDL;
        this.workflowWSDLs = workflowWSDLs;
        
        if ( workflowWSDL == null ) {
            Tracer.debug( "<init> workflowWSDL is null" );
        } else if ( workflowWSDL.isUndefined() ) {
            Tracer.debug( "<init> workflowWSDL is undefined" );
        }
        
        // Runs last, after workflowWSDL has been assigned, because initProperties reads that
        // field.
        initProperties();
    }
    
    /**
     * Constructor; looks up the WorkflowWSDL by the target namespace and
     * service name stored in the PropertyHandler.
     * @param ph The PropertyHandler
     * @param workflowWSDLs The WorkflowWSDLs object 
     */
    public WorkflowDefinedEndpointProperties( IBISPropertyHandler ph,
                                              WorkflowWSDLs workflowWSDLs )
    {
        // This constructor finds the WorkflowWSDL by the TargetNamespace property and, when
        // several WSDLs share that namespace, by the ServiceName property as well.
        super( ph );
        this.workflowWSDLs = workflowWSDLs;
        
        String targetNamespace = ph.getProperty( "TargetNamespace" );
        if ( targetNamespace != null ) {
            List<WorkflowWSDL> workflowWSDLsWithTNS =
                workflowWSDLs.getWorkflowWSDLs( targetNamespace );
            // With exactly one WSDL for the namespace, that WSDL is taken without checking whether
            // it defines the ServiceName.
            if ( workflowWSDLsWithTNS.size() == 1 ) {
                this.workflowWSDL = workflowWSDLsWithTNS.get( 0 );
            }
            else if ( workflowWSDLsWithTNS.size() > 1 ) {
                // determine WSDL from WSDL Service objects
                String serviceLocalName = ph.getProperty( "ServiceName" );
                // ServiceName must be set whenever several WSDLs share the namespace, because the
                // QName constructor rejects a null local part with IllegalArgumentException.
                QName serviceName = new QName( targetNamespace, 
                                               serviceLocalName );
                // The first WSDL with a loaded definition that declares the service wins. WSDLs
                // without a definition are skipped. If none matches, workflowWSDL stays null and
                // the fallback below applies.
                for( WorkflowWSDL tmpWorkflowWSDL : workflowWSDLsWithTNS )
                {
                    if ( tmpWorkflowWSDL.getWSDLDefinition() != null )
                    {
                        if ( tmpWorkflowWSDL.getWSDLDefinition().getDefinition()
                                             .getService( serviceName ) != null )
                        {
                            workflowWSDL = tmpWorkflowWSDL;
                            // assume no WSDLs with the same service name are 
                            //  loaded at one time, so stop lookup
                            break;
                        }
                    }
                }
            }
        }
        else {
            // Without a TargetNamespace no lookup is done and workflowWSDL stays null.
            Tracer.warn( "<init>: PropertyHandler misses TargetNamespace attribute; ph: "+ ph );
        }
        
        if ( workflowWSDL == null ) {
            Tracer.debug( "<init> workflowWSDL is null" );
        } else if ( workflowWSDL.isUndefined() ) {
            Tracer.debug( "<init> workflowWSDL is undefined" );
        } 
        
        // When no WSDL was found, an invoked endpoint gets a new empty WorkflowWSDLImpl. Any other
        // endpoint keeps a null WSDL and only a warning is logged.
        if ( workflowWSDL == null ) {
            if ( isInvokedEndpoint() ) {
                Tracer.warn( "<init>: no WorkflowWSDL found for Namespace "+ 
                             targetNamespace +"; creating new empty definition" );
                this.workflowWSDL = 
                    new WorkflowWSDLImpl( workflowWSDLs.getWSDLLocator(), 
                                          workflowWSDLs.getXsdLocator() );
                // The new WSDL is registered in the shared collection, so constructing this object
                // changes workflowWSDLs as a side effect.
                workflowWSDLs.add( this.workflowWSDL );
            }
            else {
                Tracer.warn( "<init>: no WorkflowWSDL found for Namespace "+ 
                             targetNamespace );
            }
        }
        
        initProperties();
    }

    /** initialize */
    private void initProperties() {
        // ensure that the location property is set correctly so that we know
        //   which WSDL file will be used
        if ( workflowWSDL != null && workflowWSDL.getOriginalLocation() != null ) {
            // Calls the superclass version on purpose: the override in this class would write the
            // same location back into workflowWSDL.
            super.setOriginalWSDLLocation( workflowWSDL.getOriginalLocation() );
        }
    }
    
    /**
     * Creates the properties of a provided endpoint for the given portType.
     * @return The endpoint properties, or null if no Service and Port was found
     */
    public static EndpointProperties createProvidedEndpointProperties(
                    final QName portType, 
                    final WorkflowWSDL workflowWSDL,
                    final WorkflowWSDLs workflowWSDLs,
                    final String defaultElementUse ) 
    {
        // workflowWSDL must not be null. A WSDL whose definition is not loaded yields null, not an
        // exception.
        if ( workflowWSDL.getWSDLDefinition() == null ) {
            return null;
        }
        
        // TODO better method to find Service and Port object
        //        - if no Service and/or Port, now use Binding;
        //     also check for literal elementFormDefault in XML Schemas
        List<Object> endpoints = 
            WSDLDefinitionUtil.getEndpointObjects( 
                    workflowWSDL.getWSDLDefinition(), portType, true );
        // Only a two-element result counts as a match, read as the Service followed by the Port.
        // Any other size, or null, means no endpoint. This variant passes true as the flag; the
        // invoked variant passes false.
        if ( endpoints != null && endpoints.size() == 2 ) {
            Service endpointService = (Service)endpoints.get( 0 );
            Port endpointPort = (Port)endpoints.get( 1 );
            return createProvidedEndpointProperties( endpointService.getQName(), 
                                                     endpointPort.getName(), 
                                                     workflowWSDL, 
                                                     workflowWSDLs,
                                                     defaultElementUse );
        }
        else {
            // no Service and Port found
            return null;
        }
    }

    /**
     * Creates the properties of a provided endpoint for the given Service and Port.
     * @return The endpoint properties
     */
    public static EndpointProperties createProvidedEndpointProperties(
                                QName endpointServiceName, 
                                String endpointPortName, 
                                WorkflowWSDL workflowWSDL,
                                WorkflowWSDLs workflowWSDLs, 
                                String defaultElementUse ) 
    {
        // Builds a fresh property handler, so nothing is inherited from existing endpoint
        // properties. ListenerConnector is true here and false for invoked endpoints.
        IBISPropertyHandler ph = new IBISPropertyHandler();
        ph.setProperty( "ServiceName" , 
                        endpointServiceName.getLocalPart() );
        ph.setProperty( "TargetNamespace", 
                        endpointServiceName.getNamespaceURI() );
        ph.setProperty( "PortName", 
                        endpointPortName );
        ph.setProperty( "ListenerConnector", true );
        // A null defaultElementUse counts as literal. For example, "encoded" gives false and
        // "literal" gives true.
        ph.setProperty( "LiteralStyle", 
                         ( defaultElementUse == null || 
                           "literal".equals( defaultElementUse ) ) );
        
        // Uses the constructor that takes an explicit WSDL, so no namespace lookup is done and no
        // empty WSDL gets registered.
        AbstractEndpointPropertiesImpl endpointProperties = 
            new WorkflowDefinedEndpointProperties( ph, workflowWSDL, workflowWSDLs );
        endpointProperties.updateFromWSDLDefinition();
        return endpointProperties;
    }

    /**
     * Creates the properties of an invoked endpoint for the given portType.
     * @return The endpoint properties, or null if no Service and Port was found
     */
    public static EndpointProperties createInvokedEndpointProperties(
                    final QName portType, 
                    final WorkflowWSDL workflowWSDL,
                    final WorkflowWSDLs workflowWSDLs ) 
    {
        if ( workflowWSDL.getWSDLDefinition() == null ) {
            return null;
        }
        
        // TODO better method to find Service and Port object
        //        - if no Service and/or Port, now use Binding;
        //     also check for literal elementFormDefault in XML Schemas
        List<Object> endpoints = 
            WSDLDefinitionUtil.getEndpointObjects( 
                    workflowWSDL.getWSDLDefinition(), portType, false );
        if ( endpoints != null && endpoints.size() == 2 ) {
            Service endpointService = (Service)endpoints.get( 0 );
            Port endpointPort = (Port)endpoints.get( 1 );
            return createInvokedEndpointProperties( endpointService.getQName(), 
                                                    endpointPort.getName(), 
                                                    workflowWSDL,
                                                    workflowWSDLs );
        }
        else {
            // no Service and Port found
            return null;
        }
    }

    /**
     * Creates the properties of an invoked endpoint for the given Service and Port.
     * @return The endpoint properties
     */
    public static EndpointProperties createInvokedEndpointProperties(
                                QName endpointServiceName, 
                                String endpointPortName, 
                                WorkflowWSDL workflowWSDL,
                                WorkflowWSDLs workflowWSDLs ) 
    {
        // Same as the provided variant, except that ListenerConnector is false and no LiteralStyle
        // property is set.
        IBISPropertyHandler ph = new IBISPropertyHandler();
        ph.setProperty( "ServiceName" , 
                        endpointServiceName.getLocalPart() );
        ph.setProperty( "TargetNamespace", 
                        endpointServiceName.getNamespaceURI() );
        ph.setProperty( "PortName", 
                        endpointPortName );
        ph.setProperty( "ListenerConnector", false );
        
        AbstractEndpointPropertiesImpl endpointProperties = 
            new WorkflowDefinedEndpointProperties( ph, workflowWSDL, workflowWSDLs );
        endpointProperties.updateFromWSDLDefinition();
        return endpointProperties;
    }

    /**
     * @see AbstractEndpointPropertiesImpl#getWSDLDefinitionThrowing()
     */
    public EndpointPropertiesWSDLDefinition getWSDLDefinitionThrowing() 
    throws WSDLException {
        // The definition wrapper is built on first use and then cached. The field is transient, so
        // after deserialization it starts as null and is rebuilt here. A WSDLException from
        // workflowWSDL propagates. While workflowWSDL or its definition is missing, this returns
        // null and retries on the next call.
        if ( wsdlDefinition == null && workflowWSDL != null && 
                        workflowWSDL.getWSDLDefinitionThrowing() != null ) {
            wsdlDefinition = 
                new EndpointPropertiesWSDLDefinition( properties, workflowWSDL );
        }
        return wsdlDefinition;
    }
    
    
    /**
     * Returns the WSDL document as String.
     * @return The WSDL document String object
     */
    public String getWSDLDocumentString() {
        if ( workflowWSDL == null ) {
            return null;
        }
        return workflowWSDL.getWSDLString();
    }

    /**
     * @see AbstractEndpointPropertiesImpl#setWSDLDocument(Document)
     */
    public void setWSDLDocument(final Document wsdlDocument) 
    throws WSDLException {
        // Without a WorkflowWSDL the document has nowhere to go, so this throws instead of
        // ignoring the call.
        if ( workflowWSDL == null ) {
            throw new WSDLException( WSDLException.OTHER_ERROR, 
                                     "Cannot set WSDL data; WSDL file not found" );
        }
        // Once a wrapper exists, the document goes through it and the endpoint properties are
        // refreshed from it. Otherwise the document is stored in workflowWSDL, and the wrapper is
        // built from it later on demand.
        if ( wsdlDefinition != null ) {
            wsdlDefinition.setDocument( wsdlDocument );
            wsdlDefinition.updateProperties();
        } else {
            workflowWSDL.setWSDLDocument( wsdlDocument );
        }
    }

    /**
     * @see AbstractEndpointPropertiesImpl#setWSDLDocument(URI)
     */
    public void setWSDLDocument(final URI uri) 
    throws WSDLException {
        if ( workflowWSDL == null ) {
            throw new WSDLException( WSDLException.OTHER_ERROR, 
                                     "Cannot set WSDL data; WSDL file not found" );
        }
        // Same branching as the Document variant.
        if ( wsdlDefinition != null ) {
            wsdlDefinition.setDocument( uri );
            wsdlDefinition.updateProperties();
        } else {
            workflowWSDL.setWSDLDocument( uri );
        }
    }

    /**
     * @see AbstractEndpointPropertiesImpl#setWSDLDocument(InputSource)
     */
    public void setWSDLDocument(final InputSource inputSource) 
    throws WSDLException {
        if ( workflowWSDL == null ) {
            throw new WSDLException( WSDLException.OTHER_ERROR, 
                                     "Cannot set WSDL data; WSDL file not found" );
        }
        // Same branching as the Document variant.
        if ( wsdlDefinition != null ) {
            wsdlDefinition.setDocument( inputSource );
            wsdlDefinition.updateProperties();
        } else {
            workflowWSDL.setWSDLDocument( inputSource );
        }
    }

    /**
     * @see AbstractEndpointPropertiesImpl#isWSDLUndefined()
     */
    public boolean isWSDLUndefined() {
        // A missing WorkflowWSDL counts as undefined.
        return ( workflowWSDL == null || workflowWSDL.isUndefined() );
    }
    
    /**
     * @see AbstractEndpointPropertiesImpl#getWSDLLocation()
     */
    public String getWSDLLocation() {
        // Returns an empty string, never null, when there is no WorkflowWSDL.
        return ( workflowWSDL != null ? workflowWSDL.getLocation() : "" );
    }
    
    /**
     * @see AbstractEndpointPropertiesImpl#setWSDLLocation(String)
     */
    public void setWSDLLocation(String wsdlLocation) {
        // Silently ignored when there is no WorkflowWSDL.
        if ( workflowWSDL != null ) {
            workflowWSDL.setLocation( wsdlLocation );
        }
    }
    
    
    /**
     * @see AbstractEndpointPropertiesImpl#setOriginalWSDLLocation(String)
     */
    public void setOriginalWSDLLocation(String originalWSDLLocation) {
        // Keeps the WSDL and the endpoint properties in step. The superclass value is updated even
        // when there is no WorkflowWSDL.
        if ( workflowWSDL != null ) {
            workflowWSDL.setOriginalLocation( originalWSDLLocation );
        }
        super.setOriginalWSDLLocation( originalWSDLLocation );
    }

    
    // Workflow endpoint specific methods
    
    /**
     * Returns the workflowWSDLs.
     * @return the workflowWSDLs
     */
    public WorkflowWSDLs getWorkflowWSDLs() {
        return workflowWSDLs;
    }

    /**
     * Set WorkflowWSDL object.
     * @param workflowWSDL The WorkflowWSDL object to set
     */
    public void setWorkflowWSDL( WorkflowWSDL workflowWSDL ) {
        this.workflowWSDL = workflowWSDL;
    }
}
