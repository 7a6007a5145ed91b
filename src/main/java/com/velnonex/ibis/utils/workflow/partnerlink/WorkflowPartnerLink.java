package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PartnerLinkType;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Role;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PartnerLinkTypeImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.RoleImpl;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Representation of a WSBPEL PartnerLink 
 */
public class WorkflowPartnerLink implements Serializable {

    /** Java Serializable class version id */
    private static final long serialVersionUID = 1L;

    /** Tracer for this class. */
    private static final IBISTracer Tracer =
        IBISTracer.getTracer( WorkflowPartnerLink.class );

    /** The name of this partnerLink */
    private String name;
    
    /** The QName of the PartnerLinkType of this partnerLink */
    private QName type;
    
    /** The PartnerLinkEndpoint of the provided endpoint */
    // This may be null if no service is configured 
    private PartnerLinkEndpoint providedEndpoint;

    /** The PartnerLinkEndpoint of the invoked endpoint */
    private PartnerLinkEndpoint invokedEndpoint;
    
    
    /**
     * Constructor; initializes name and type.
     * 
     * @param name The PartnerLink name
     * @param type The QName of the PartnerLinkType
     */
    public WorkflowPartnerLink( String name, QName type )
    {
        // A null type becomes a namespace-less QName of the name plus "LT". For example, "Buyer"
        // gives "BuyerLT". storeTypeDataInWSDL later moves such a type into the wrapper WSDL's
        // namespace.
        this.name = name;
        this.type = type;
        if ( type == null ) {
            this.type = new QName( name + "LT" ); 
        }
    }
    
    /**
     * Creates a new WSBPEL PartnerLink object with a PartnerLinkType parameter
     * name generated from the given workflowWSDLs.
     * 
     * @param name The PartnerLink name
     * @param workflowWSDLs The WorkflowWSDLs
     * @return The new WorkflowPartnerLink object
     */
    public static WorkflowPartnerLink newInstance( String name, 
                                                   WorkflowWSDLs workflowWSDLs ) 
    {
        // Creates and registers a wrapper WSDL when none exists, so calling this can change
        // workflowWSDLs.
        WorkflowWSDL wrapperWSDL = workflowWSDLs.getWrapperWSDL();
        if ( wrapperWSDL == null ) {
            // create a new WrapperWSDL and store it in WorkflowWSDLs
            wrapperWSDL = workflowWSDLs.createWrapperWSDL();
            // TODO the fact that this is the wrapper WSDL is "hidden"
            workflowWSDLs.add( wrapperWSDL );
        }
        
        // generate a QName for the new PartnerLinkType using the definitions
        //  targetNamespace of the WrapperWSDL
        QName type = 
            new QName( wrapperWSDL.getNamespace(), 
                       name + "LT" );

        return new WorkflowPartnerLink( name, type );
    }
    
    /**
     * Returns the name.
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the QName of the PartnerLinkType.
     * @return The QName of the PartnerLinkType
     */
    public QName getType() {
        return type;
    }

    /**
     * Sets the QName of the PartnerLinkType.
     *
     * @param type The new QName of the PartnerLinkType
     */
    public void setType( QName type ) {
        this.type = type;
    }

    /**
     * Stores the PartnerLinkType of this PartnerLink in the WorkflowWSDLs.
     * <p>
     * If this type has a namespace URI that matches one of the given 
     * WorkflowWSDLs, the type element is added to this WSDL. If the type has
     * no namespace URI, the wrapper WSDL is used. If no matching WSDL is found,
     * a new wrapper WSDL is created. The namespace of the type is then set to
     * the targetNamespace of the chosen WSDL.
     *
     * @param workflowWSDLs The WorkflowWSDLs object
     */
    public void storeTypeDataInWSDL( WorkflowWSDLs workflowWSDLs )
    {
        Tracer.debug( "storeTypeDataInWSDL() for PartnerLink "+ 
                       name +"; type: "+ type );

        WorkflowWSDL wsdlToStoreIn = null;
        PartnerLinkType partnerLinkType = null;

        // QName reports a missing namespace as an empty string, so this branch catches types built
        // without one. If there is no wrapper WSDL yet, wsdlToStoreIn stays null and a new wrapper
        // is created below.
        if ( StringUtil.isNotSet( type.getNamespaceURI() ) ) {
            // type does not have an namespace; store in wrapper WSDL
            wsdlToStoreIn = workflowWSDLs.getWrapperWSDL();
        } else {
            // type has an namespace;
            //   check if there is an WSDL that matches this namespace and 
            //   there is an PartnerLinkType with the given name localPart
            List<WorkflowWSDL> typeNSUriWsdls = 
                workflowWSDLs.getWorkflowWSDLs( type.getNamespaceURI() );
            // With exactly one WSDL for the namespace, that WSDL is chosen without checking
            // whether it already has this PartnerLinkType. The type is then looked up again in the
            // search further down.
            if ( typeNSUriWsdls.size() == 1 ) {
                wsdlToStoreIn = typeNSUriWsdls.get( 0 );
            }
            else {
                // find WSDL with given namespace and has PartnerLinkType with
                //   given QName
                check: for ( WorkflowWSDL typeNSUriWsdl : typeNSUriWsdls )
                {
                    if ( typeNSUriWsdl.getWSDLDefinition() != null ) {
                        List<PartnerLinkType> partnerLinkTypes = 
                            DefinitionUtil.getPartnerLinkTypes( 
                                    typeNSUriWsdl.getWSDLDefinition().getDefinition() );
                        for ( PartnerLinkType pLinkTypeInList : partnerLinkTypes )
                        {
                            if ( pLinkTypeInList.getQName().equals( type ) ) {
                                partnerLinkType = pLinkTypeInList;
                                wsdlToStoreIn = typeNSUriWsdl;
                                break check;
                            }
                        }
                    }
                }
            }
        }
        
        // This also covers a namespace-less type when no wrapper WSDL exists yet.
        if ( wsdlToStoreIn == null ) {
            // no WorkflowWSDL or more than one WorkflowWSDL where the namespace
            //   of this PartnerLinkType's QName matches
            // so store the type in a new wrapper WSDL
            wsdlToStoreIn = workflowWSDLs.createWrapperWSDL();
            workflowWSDLs.add( wsdlToStoreIn );
        }
        
        // correct namespace in type  
        type = new QName( wsdlToStoreIn.getNamespace(),
                          type.getLocalPart() );

        // By now type has been rewritten to the chosen WSDL's namespace, even if the definition
        // below cannot be loaded. For example, {urn:a}ShopLT stored in a new wrapper becomes
        // {wrapper namespace}ShopLT.
        if ( wsdlToStoreIn.getWSDLDefinition() != null )
        {
            Tracer.debug( "storeTypeDataInWSDL() using WSDL "+ wsdlToStoreIn );

            // check if there is a partnerLinkType with the same QName
            // i.e. update this partnerLinkType
            boolean pLinkTypeIsNew= false; 
            List<PartnerLinkType> partnerLinkTypes = 
                DefinitionUtil.getPartnerLinkTypes( 
                        wsdlToStoreIn.getWSDLDefinition().getDefinition() );
            for ( PartnerLinkType pLinkTypeInList : partnerLinkTypes )
            {
                if ( pLinkTypeInList.getQName().equals( type ) ) {
                    partnerLinkType = pLinkTypeInList;
                    break; // assume there is only one matching partnerLinkType
                }
            }
            // An existing PartnerLinkType is changed in place. Only a new one has to be added to
            // the definition at the end.
            if ( partnerLinkType == null ) {
                // create new PartnerLinkType object
                partnerLinkType = new PartnerLinkTypeImpl();
                pLinkTypeIsNew = true;
            }
            
            // update QName, just in case it changed somehow
            partnerLinkType.setQName( type );

            // clear Roles
            partnerLinkType.getRoles().clear();

            // add Role for invoked endpoint
            if ( hasInvokedEndpoint() ) {
                // Roles are rebuilt from the current endpoints after the clear above, so a role
                // whose endpoint is gone or has an empty role name disappears. The invoked role is
                // always added before the provided role.
                String roleName = getInvokedEndpoint().getRoleName();
                if ( StringUtil.isSet( roleName )) 
                {
                    Role role = new RoleImpl();
                    role.setName( roleName );
                    
                    EndpointPropertiesWSDLDefinition wsdlDef = 
                        getInvokedEndpoint().getEndpointProperties().getWSDLDefinition();
                    // Without a loaded WSDL definition on the endpoint, the role is still added,
                    // but without a portType.
                    if ( wsdlDef != null ) {
                        role.setPortType( wsdlDef.getPortType() );
                    }
                    partnerLinkType.addRole( role );
                }
            }
            
            // add Role for provided endpoint
            if ( hasProvidedEndpoint() ) {
                String roleName = getProvidedEndpoint().getRoleName();
                if ( StringUtil.isSet( roleName )) 
                {
                    Role role = new RoleImpl();
                    role.setName( roleName );
                    EndpointPropertiesWSDLDefinition wsdlDef = 
                        getProvidedEndpoint().getEndpointProperties().getWSDLDefinition();
                    if ( wsdlDef != null ) {
                        role.setPortType( wsdlDef.getPortType() );
                    }
                    partnerLinkType.addRole( role );
                }
            }
            
            // Adding an existing PartnerLinkType again would put it into the definition twice, so
            // only new ones are added.
            if (pLinkTypeIsNew) { 
                // add PartnerLinkType to Definition
                DefinitionUtil.addPartnerLinkType( 
                       wsdlToStoreIn.getWSDLDefinition().getDefinition(), 
                       partnerLinkType);
            }
        }
        else {
            // Only logged; the type field has already been changed to the new namespace.
            Tracer.error( "storeTypeDataInWSDL() could not load WSDL "+ 
                          wsdlToStoreIn );
        }
    }
    
    
    /**
     * Returns the PartnerLinkEndpoint that provides a WSDL portType.
     * @return the providedEndpoint The PartnerLinkEndpoint
     */
    public PartnerLinkEndpoint getProvidedEndpoint() {
        return providedEndpoint;
    }

    /**
     * Sets the PartnerLinkEndpoint that provides a WSDL portType.
     * @param providedEndpoint The PartnerLinkEndpoint to set
     */
    public void setProvidedEndpoint( PartnerLinkEndpoint providedEndpoint ) {
        this.providedEndpoint = providedEndpoint;
    }

    /**
     * Returns the PartnerLinkEndpoint that requires a WSDL portType.
     * @return the invokedEndpoint The PartnerLinkEndpoint
     */
    public PartnerLinkEndpoint getInvokedEndpoint() {
        return invokedEndpoint;
    }

    /**
     * Sets the PartnerLinkEndpoint that requires a WSDL portType.
     * @param invokedEndpoint the invokedEndpoint to set
     */
    public void setInvokedEndpoint( PartnerLinkEndpoint invokedEndpoint ) {
        this.invokedEndpoint = invokedEndpoint;
    }

    /**
     * Checks if this WorkflowPartnerLinks has an invoked endpoint.
     * @return True, if this WorkflowPartnerLinks has an invoked endpoint,
     *          otherwise false
     */
    public boolean hasInvokedEndpoint() {
        return ( invokedEndpoint != null );
    }
    
    /**
     * Checks if this WorkflowPartnerLinks has a provided endpoint.
     * @return True, if this WorkflowPartnerLinks has a provided endpoint,
     *          otherwise false
     */
    public boolean hasProvidedEndpoint() {
        return ( providedEndpoint != null );
    }

    /**
     * Creates a copy of this WorkflowPartnerLink object.
     * @param workflowWSDLsCopy The copied WorkflowWSDLs for this WorkflowPartnerLinks
     * @return The copied WorkflowPartnerLink
     */
    public WorkflowPartnerLink copy( WorkflowWSDLs workflowWSDLsCopy ) {
        // If type was set to null, the copy's constructor regenerates it as name plus "LT".
        // Endpoints are copied against workflowWSDLsCopy so that the copy does not refer to the
        // original WSDL collection.
        WorkflowPartnerLink copy = new WorkflowPartnerLink( name , type );

        if  ( providedEndpoint != null ) {
            copy.setProvidedEndpoint( providedEndpoint.copy( workflowWSDLsCopy ) );
        }
        if ( invokedEndpoint != null ) {
            copy.setInvokedEndpoint( invokedEndpoint.copy( workflowWSDLsCopy ) );
        }
        
        return copy;
    }
    
    /**
     * Returns this WorkflowPartnerLink as dom4j Element representation.
     * @return The dom4j Element representation of this WorkflowPartnerLink
     */
    public org.dom4j.Element asDom4JElement() {
        org.dom4j.Element partnerLinkElement = 
            DocumentHelper.createElement( "PartnerLink" );

        partnerLinkElement.addAttribute( "name", name );
        // QName.toString gives the form {namespace}localPart, or just the local part when there is
        // no namespace. For example: {urn:shop}BuyerLT.
        partnerLinkElement.addAttribute( "type", type.toString() );
        
        if ( providedEndpoint != null )
        {
            org.dom4j.Element providerElement = providedEndpoint.asDom4JElement();
            // An endpoint that yields no element is left out. The provided endpoint always comes
            // before the invoked one.
            if ( providerElement != null ) {
                partnerLinkElement.add( providerElement );
            }
        }

        if ( invokedEndpoint != null )
        {
            org.dom4j.Element invokerElement = invokedEndpoint.asDom4JElement();
            if ( invokerElement != null ) {
                partnerLinkElement.add( invokerElement );
            }
        }

        return partnerLinkElement;
    }

    /**
     * Returns this WorkflowPartnerLink as DOM Element.
     * @param document The W3C DOM Document to create the Element for
     * @return The W3C DOM Element representation of this WorkflowPartnerLink
     */
    public org.w3c.dom.Element asW3cDomElement( Document document ) {
        // Same layout and order as asDom4JElement, built with the given W3C document.
        org.w3c.dom.Element partnerLinkElement = document.createElement( "PartnerLink" );

        partnerLinkElement.setAttribute( "name", name );
        partnerLinkElement.setAttribute( "type", type.toString() );

        if ( providedEndpoint != null )
        {
            Node providerElement = providedEndpoint.asW3cDomElement( document );
            if ( providerElement != null ) {
                partnerLinkElement.appendChild( providerElement );
            }
        }

        if ( invokedEndpoint != null )
        {
            Node invokerElement = invokedEndpoint.asW3cDomElement( document );
            if ( invokerElement != null ) {
                partnerLinkElement.appendChild( invokerElement );
            }
        }

        return partnerLinkElement;
    }
}
