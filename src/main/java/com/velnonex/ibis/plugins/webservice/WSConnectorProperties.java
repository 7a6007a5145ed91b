package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;

import java.util.List;

/**
 * Property extension of workflows which need Web Service Integration to support
 * corresponding functionality
 */
public interface WSConnectorProperties {

	/**
	 * properties just for the workflow
	 */
	 public static final String PROPERTYNAME_PARTNERLINK = "PartnerLink";
	 /**
	  * The constants below are property keys; their string values are what gets stored, so
	  * renaming a value breaks existing configurations.
	  */
	 public static final String PROPERTYNAME_OPERATION = "Operation";
	 public static final String PROPERTYNAME_OPERATION_IS_ONEWAY = "OperationIsOneWay";
	 public static final String PROPERTYNAME_SOAPACTION = "SOAPAction";
	 public static final String PROPERTYNAME_READ_WRITE_SOAPBODY_CONTENT = "readWriteSoapBodyContent";
	 public static final String PROPERTYNAME_MSG_VARIABLE_IN = "IncomingMsgVariable";
	 public static final String PROPERTYNAME_MSG_VARIABLE_OUT = "OutgoingMsgVariable";
	 public static final String PROPERTYNAME_FAULT = "Fault";
	 public static final String PROPERTYNAME_CREATE_INSTANCE = "createInstance";
     public static final String PROPERTYNAME_CORRELATIONS = "Correlations";
	 /**
	  * WsdlData is loaded from this URL when WsdlData is empty.
	  */
	 public static final String PROPERTYNAME_WSDL_URL = "WsdlUrl";
	 /**
	  * Holds the WSDL text itself; WSConnectorDefinedEndpointProperties treats this key as
	  * undefined when it is empty or holds only an XML prolog.
	  */
	 public static final String PROPERTYNAME_WSDL_DATA = "WsdlData";
	 

	/**
	 * @return the endpoint properties of the connector
	 */
	public EndpointProperties getEndpointProperties();

	boolean isEndpointPropertiesNull();

	/**
	 * properties of the connector instance
	 */
	public String getWSConnectorInstanceProperty(String propertyName);

	public List<IBISProperty> getWSConnectorInstanceProperties();

	String getWorkflowName();
    
	String getModuleName();
	
	public String getDescription();

	/**
	 * WSConnectorDefinedEndpointProperties reads the related ListenerConnector property with
	 * different defaults in different places.
	 */
	public boolean isListener();

	public boolean isReply();

    /**
     * @return <code>true</code> when a receiver will create a new process instance every time it receives a message
     */
    public boolean isCreateInstance();


	public boolean isUsePartnerLink();

	/**
	 * @return whether Metro is used
	 */
	public boolean isUseMetro();

	/**
	 * true, when the SOAPBody Content of the incoming or outgoing msg should be read/write at runtime
	 * (cf. PROPERTYNAME_MSG_VARIABLE_IN / PROPERTYNAME_MSG_VARIABLE_OUT)
	 */
	public boolean isReadWriteSoapBodyContent();
	/**
	 * name of the associated partner link
	 */
	public String getPartnerLink();

	/**
	 * name of the associated operation
	 */
    String getOperation();
    
	/** @return whether the operation is defined as one-way **/
	boolean operationIsOneWay();

    /**
     *
     * @return the {@link Correlation}s the connector runtime is supposed to take care of
     */
    public List<Correlation> getCorrelations();

}
