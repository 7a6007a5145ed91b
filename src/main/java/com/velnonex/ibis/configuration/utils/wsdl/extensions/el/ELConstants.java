/*
 * Holds the namespace URIs, prefixes and element QNames of the EL extension in four versions, and
 * maps a namespace URI or a whole WSDL definition to the matching Version. Each Version constant
 * copies, in its constructor, its version's QNames and two namespaces from the static fields
 * further down. Callers such as the partnerLinkType serializer then pick element names through one
 * Version value instead of branching per version. The two lookup methods test the same namespaces
 * the constructor assigns, so a Version found either way carries the same QNames.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

/**
 * General EL Ext. Constants
 * 
 * */
public class ELConstants
{
	/**
	 * Prefixes are only suggestions carried inside the QNames; QName equality compares namespace
	 * URI and local part only, so a document that binds these namespaces to other prefixes still
	 * matches.
	 */
	public static final String PREFIX_EL4WS_10 = "bpws";
	public static final String PREFIX_WSEL_20 = "bpel";

	public static final String NAMESPACE_EL4WS_10 = "http://schemas.xmlsoap.org/ws/2002/07/business-process/";
	public static final String NAMESPACE_EL4WS_11 = "http://schemas.xmlsoap.org/ws/2003/03/business-process/";
	public static final String NAMESPACE_WSEL_20_Draft_200403 = "http://schemas.xmlsoap.org/ws/2004/03/business-process/";
	public static final String NAMESPACE_WSEL_20 = "http://docs.oasis-open.org/wsbpel/2.0/process/executable";

	public static final String NAMESPACE_WSEL_ABSTRACT = "http://docs.oasis-open.org/wsbpel/2.0/process/abstract";
	// Service reference namespace
	public static final String PREFIX_SERVICEREF_20 = "sref";
	public static final String NAMESPACE_SERVICEREF_20 = "http://docs.oasis-open.org/wsbpel/2.0/serviceref";
	
	public static final String ELEM_SERVICE_REF = "service-ref";
	/**
	 * A single service-ref QName serves every version; it is not part of Version.
	 */
	public static final QName Q_ELEM_SERVICE_REF = new QName(NAMESPACE_SERVICEREF_20, ELEM_SERVICE_REF, PREFIX_SERVICEREF_20);
	
	/**
	 * All fault names live in the 2.0 executable namespace with the bpel prefix, whatever Version
	 * a document uses.
	 */
	public static final QName FAULT_CORRELATION_VIOLATION = new QName(NAMESPACE_WSEL_20, "correlationViolation", PREFIX_WSEL_20);
	public static final QName FAULT_INVALID_EXPRESSION_VALUE = new QName(NAMESPACE_WSEL_20, "invalidExpressionValue", PREFIX_WSEL_20);
	public static final QName FAULT_INVALID_VARIABLES = new QName(NAMESPACE_WSEL_20, "invalidVariables", PREFIX_WSEL_20);
	public static final QName FAULT_MISMATCHED_ASSIGNMENT_FAILURE = new QName(NAMESPACE_WSEL_20, "mismatchedAssignmentFailure", PREFIX_WSEL_20);
	public static final QName FAULT_MISSING_REPLY = new QName(NAMESPACE_WSEL_20, "missingReply", PREFIX_WSEL_20);
	public static final QName FAULT_SELECTION_FAILURE = new QName(NAMESPACE_WSEL_20, "selectionFailure", PREFIX_WSEL_20);
	public static final QName FAULT_SUB_LANGUAGE_EXECUTION_FAULT = new QName(NAMESPACE_WSEL_20, "subLanguageExecutionFault", PREFIX_WSEL_20);
	public static final QName FAULT_UNINITIALIZED_VARIABLE = new QName(NAMESPACE_WSEL_20, "uninitializedVariable", PREFIX_WSEL_20);
	public static final QName FAULT_XSLT_INVALID_SOURCE = new QName(NAMESPACE_WSEL_20, "xsltInvalidSource", PREFIX_WSEL_20);
	public static final QName FAULT_XSLT_STYLESHEET_NOT_FOUND = new QName(NAMESPACE_WSEL_20, "xsltStylesheetNotFound", PREFIX_WSEL_20);
	public static final String FAULTSTRING_SUB_LANGUAGE_EXECUTION_FAULT = FAULT_SUB_LANGUAGE_EXECUTION_FAULT.toString();

	/**
	 * Declaration order matters: getVersionFromNamespaceURIs walks values() in this order and
	 * returns the first version that matches.
	 */
	public enum Version
	{
		/**
		 * The int only selects a branch in the constructor and is not stored; any value other than
		 * 10, 11 or 200403 falls through to the 2.0 settings.
		 */
		EL4WS_10	(10),
		EL4WS_11	(11),
		WSEL_20_Draft_200403	(200403),
		WSEL_20		(20);
		
		
		/**
		 * These two namespaces are what getVersionFromNamespaceURIs looks for among a definition's
		 * declarations to detect the version.
		 */
		public final String NAMESPACE_PLNKTYPE;
		public final  String NAMESPACE_VAR_PROP;
		public final QName Q_ELEM_PARTNERLINKTYPE;
	    public final QName Q_ELEM_ROLE;
	    public final QName Q_ELEM_PROPERTY;
	    public final QName Q_ELEM_PROPERTYALIAS;
	    /**
	     * Null for EL4WS_10 and EL4WS_11, which have no query element, so callers must check
	     * before use.
	     */
	    public final QName Q_ELEM_QUERY;

	    private Version(int intVersion)
	    {
	    	if (intVersion == 10)
	    	{
				this.Q_ELEM_PARTNERLINKTYPE = ELConstants.Q_ELEM_PARTNERLINKTYPE_10;
		    	this.Q_ELEM_ROLE = ELConstants.Q_ELEM_ROLE_10;
			    this.Q_ELEM_PROPERTY = ELConstants.Q_ELEM_PROPERTY_10;
			    this.Q_ELEM_PROPERTYALIAS = ELConstants.Q_ELEM_PROPERTYALIAS_10;
			    this.Q_ELEM_QUERY = null;	
			    // For the two oldest versions the variable-property namespace is the process
			    // namespace itself, which is why their property and propertyAlias QNames below are
			    // built on NAMESPACE_EL4WS_10 and NAMESPACE_EL4WS_11.
			    this.NAMESPACE_VAR_PROP = "http://schemas.xmlsoap.org/ws/2002/07/business-process/";
			    NAMESPACE_PLNKTYPE = "http://schemas.xmlsoap.org/ws/2002/07/service-link/";
	    	}
	    	else if (intVersion == 11)
	    	{
	    		this.Q_ELEM_PARTNERLINKTYPE = ELConstants.Q_ELEM_PARTNERLINKTYPE_11;
		    	this.Q_ELEM_ROLE = ELConstants.Q_ELEM_ROLE_11;
			    this.Q_ELEM_PROPERTY = ELConstants.Q_ELEM_PROPERTY_11;
			    this.Q_ELEM_PROPERTYALIAS = ELConstants.Q_ELEM_PROPERTYALIAS_11;
			    this.Q_ELEM_QUERY = null;
			    this.NAMESPACE_VAR_PROP = "http://schemas.xmlsoap.org/ws/2003/03/business-process/";
			    this.NAMESPACE_PLNKTYPE = "http://schemas.xmlsoap.org/ws/2003/05/partner-link/";
	    	}
	    	else if (intVersion == 200403)
	    	{
	    		this.Q_ELEM_PARTNERLINKTYPE = ELConstants.Q_ELEM_PARTNERLINKTYPE_20_Draft_200403;
		    	this.Q_ELEM_ROLE = ELConstants.Q_ELEM_ROLE_20_Draft_200403;
			    this.Q_ELEM_PROPERTY = ELConstants.Q_ELEM_PROPERTY_20_Draft_200403;
			    this.Q_ELEM_PROPERTYALIAS = ELConstants.Q_ELEM_PROPERTYALIAS_20_Draft_200403;
			    this.Q_ELEM_QUERY = ELConstants.Q_ELEM_QUERY_20_Draft_200403;
			    this.NAMESPACE_VAR_PROP = "http://schemas.xmlsoap.org/ws/2004/03/business-process/";
			    this.NAMESPACE_PLNKTYPE = "http://schemas.xmlsoap.org/ws/2004/03/partner-link/";
	    	}
	    	else
	    	{
	    		// Reached for 20 and for any other code, so WSEL_20 is the fallback branch.
	    		this.Q_ELEM_PARTNERLINKTYPE = ELConstants.Q_ELEM_PARTNERLINKTYPE_20;
		    	this.Q_ELEM_ROLE = ELConstants.Q_ELEM_ROLE_20;
			    this.Q_ELEM_PROPERTY = ELConstants.Q_ELEM_PROPERTY_20;
			    this.Q_ELEM_PROPERTYALIAS = ELConstants.Q_ELEM_PROPERTYALIAS_20;
			    this.Q_ELEM_QUERY = ELConstants.Q_ELEM_QUERY_20;
			    this.NAMESPACE_VAR_PROP = "http://docs.oasis-open.org/wsbpel/2.0/varprop";
			    this.NAMESPACE_PLNKTYPE = "http://docs.oasis-open.org/wsbpel/2.0/plnktype";
	    	}
	    }
	}

    /**
     * Accepts either the version's process namespace or its partnerLinkType namespace. For 2.0 the
     * varprop namespace is tested instead of NAMESPACE_WSEL_20, so ".../2.0/plnktype" gives
     * WSEL_20 while ".../2.0/process/executable" gives null. Any unmatched URI returns null, and a
     * null URI throws NullPointerException at the first equals.
     */
    public static Version getVersionFromNamespaceURI(String namespaceURI)
    {
        Version result = null;
        
        if (namespaceURI.equals(ELConstants.NAMESPACE_EL4WS_10) || namespaceURI.equals(ELConstants.NAMESPACE_PLNKTYPE_10))
     	{
     		result = Version.EL4WS_10;
     	}
     	else if (namespaceURI.equals(ELConstants.NAMESPACE_EL4WS_11) || namespaceURI.equals(ELConstants.NAMESPACE_PLNKTYPE_11))
     	{
     		result = Version.EL4WS_11;
     	}
     	else if (namespaceURI.equals(ELConstants.NAMESPACE_WSEL_20_Draft_200403) || namespaceURI.equals(ELConstants.NAMESPACE_PLNKTYPE_20_Draft_200403))
     	{
     		result = Version.WSEL_20_Draft_200403;
     	}
     	else if (namespaceURI.equals(ELConstants.NAMESPACE_VARPROP_20) || namespaceURI.equals(ELConstants.NAMESPACE_PLNKTYPE_20))
     	{
     		result = Version.WSEL_20;
     	}
     	
     	return result;
    }

    /**
     * Example: a definition that declares both the 2003/05 partner-link namespace and the 2.0
     * plnktype namespace yields EL4WS_11, since that version is tried first. Returns null when no
     * known namespace is declared.
     */
    public static Version getVersionFromNamespaceURIs(Definition definition)
    {
    	Version result = null;
    	// The result == null test ends the outer loop once the inner break has recorded a match.
    	for (int version = 0 ; version < Version.values().length && result == null; version++)
    	{
    		ELConstants.Version elVersionConstants = Version.values()[version];
    		// getNamespaces maps prefix to URI; only the URIs are compared, so the chosen prefix
    		// plays no part in detection.
    		Map<String,String> namespaces = definition.getNamespaces();
    		for (String curNS : namespaces.values())
    		{
    			if (elVersionConstants.NAMESPACE_PLNKTYPE.equals(curNS)
        				|| elVersionConstants.NAMESPACE_VAR_PROP.equals(curNS))
    			{
    				result = elVersionConstants;
    				break;
    			}
    		}
    	}

    	return result;
    }

	// PartnerLinkType namspaces and QNames
	public static final String PREFIX_PLNKTYPE = "plnk";
	/**
	 * Only the oldest version uses this prefix and, below, the element name serviceLinkType
	 * instead of partnerLinkType.
	 */
	public static final String PREFIX_PLNKTYPE_10 = "slnk";

    /**
     * These four values equal the NAMESPACE_PLNKTYPE strings assigned in the Version constructor,
     * keeping both lookup methods consistent.
     */
    public static final  String NAMESPACE_PLNKTYPE_10 = "http://schemas.xmlsoap.org/ws/2002/07/service-link/";
    public static final String NAMESPACE_PLNKTYPE_11 = "http://schemas.xmlsoap.org/ws/2003/05/partner-link/";
    public static final String NAMESPACE_PLNKTYPE_20_Draft_200403 = "http://schemas.xmlsoap.org/ws/2004/03/partner-link/";
	public static final String NAMESPACE_PLNKTYPE_20 = "http://docs.oasis-open.org/wsbpel/2.0/plnktype";
    
	public static final String ELEM_PARTNERLINKTYPE = "partnerLinkType";
	public static final String ELEM_PARTNERLINKTYPE_10 = "serviceLinkType";
    public static final QName Q_ELEM_PARTNERLINKTYPE_10 = new QName(NAMESPACE_PLNKTYPE_10, ELEM_PARTNERLINKTYPE_10, PREFIX_PLNKTYPE_10);
    public static final QName Q_ELEM_PARTNERLINKTYPE_11 = new QName(NAMESPACE_PLNKTYPE_11, ELEM_PARTNERLINKTYPE, PREFIX_PLNKTYPE);
    public static final QName Q_ELEM_PARTNERLINKTYPE_20_Draft_200403 = new QName(NAMESPACE_PLNKTYPE_20_Draft_200403, ELEM_PARTNERLINKTYPE, PREFIX_PLNKTYPE);
	public static final QName Q_ELEM_PARTNERLINKTYPE_20 = new QName(NAMESPACE_PLNKTYPE_20, ELEM_PARTNERLINKTYPE, PREFIX_PLNKTYPE);
    

    public static final String ELEM_ROLE = "role";
    /**
     * QNames for the <role> elements in the EL Ext.
     */
    public static final QName Q_ELEM_ROLE_10 = new QName(NAMESPACE_PLNKTYPE_10, ELEM_ROLE, PREFIX_PLNKTYPE_10);
    public static final QName Q_ELEM_ROLE_11 = new QName(NAMESPACE_PLNKTYPE_11, ELEM_ROLE, PREFIX_PLNKTYPE);
    public static final QName Q_ELEM_ROLE_20_Draft_200403 = new QName(NAMESPACE_PLNKTYPE_20_Draft_200403, ELEM_ROLE, PREFIX_PLNKTYPE);
    public static final QName Q_ELEM_ROLE_20 = new QName(NAMESPACE_PLNKTYPE_20, ELEM_ROLE, PREFIX_PLNKTYPE);

    // Variable property namspaces and QNames
	public static final String PREFIX_VARPROP = "vprop";
	/**
	 * In 2.0, property, propertyAlias and query move into this separate namespace with the vprop
	 * prefix.
	 */
	public static final String NAMESPACE_VARPROP_20 = "http://docs.oasis-open.org/wsbpel/2.0/varprop";

    public static final String ELEM_PROPERTY = "property";
    public static final QName Q_ELEM_PROPERTY_10 = new QName(ELConstants.NAMESPACE_EL4WS_10, ELEM_PROPERTY, PREFIX_EL4WS_10);
    /**
     * The 1.1 QName pairs the 1.1 namespace with the bpws prefix from 1.0.
     */
    public static final QName Q_ELEM_PROPERTY_11 = new QName(ELConstants.NAMESPACE_EL4WS_11, ELEM_PROPERTY, PREFIX_EL4WS_10);
    public static final QName Q_ELEM_PROPERTY_20_Draft_200403 = new QName(ELConstants.NAMESPACE_WSEL_20_Draft_200403, ELEM_PROPERTY, PREFIX_WSEL_20);
    public static final QName Q_ELEM_PROPERTY_20 = new QName(ELConstants.NAMESPACE_VARPROP_20, ELEM_PROPERTY, PREFIX_VARPROP);

    public static final String ELEM_PROPERTYALIAS = "propertyAlias";
    public static final QName Q_ELEM_PROPERTYALIAS_10 = new QName(ELConstants.NAMESPACE_EL4WS_10, ELEM_PROPERTYALIAS, PREFIX_EL4WS_10);
    public static final QName Q_ELEM_PROPERTYALIAS_11 = new QName(ELConstants.NAMESPACE_EL4WS_11, ELEM_PROPERTYALIAS, PREFIX_EL4WS_10);
    public static final QName Q_ELEM_PROPERTYALIAS_20_Draft_200403 = new QName(ELConstants.NAMESPACE_WSEL_20_Draft_200403, ELEM_PROPERTYALIAS, PREFIX_WSEL_20);
    public static final QName Q_ELEM_PROPERTYALIAS_20 = new QName(ELConstants.NAMESPACE_VARPROP_20, ELEM_PROPERTYALIAS, PREFIX_VARPROP);
   
    public static final String ELEM_QUERY = "query";
    /**
     * Only the 2004/03 draft and 2.0 define query; Version leaves Q_ELEM_QUERY null for the
     * others.
     */
    public static final QName Q_ELEM_QUERY_20_Draft_200403 = new QName(ELConstants.NAMESPACE_WSEL_20_Draft_200403, ELEM_QUERY, PREFIX_WSEL_20);
    public static final QName Q_ELEM_QUERY_20 = new QName(ELConstants.NAMESPACE_VARPROP_20, ELEM_QUERY, PREFIX_VARPROP);
   
}
