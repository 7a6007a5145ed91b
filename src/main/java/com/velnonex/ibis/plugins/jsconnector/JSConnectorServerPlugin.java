/*
 * Runs on the server to turn the connector settings into an XML list of JS variables. execute
 * reads the module properties from inputProperties[0] and the workflow variables from
 * inputProperties[1], then writes the XML to outputMessages[0]. Each configured object is mapped
 * either to the workflow variable named by its id or, when that variable is absent or empty, to
 * the id itself. The connection test does nothing and no connection identifier is given.
 */
package com.velnonex.ibis.plugins.jsconnector;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

public class JSConnectorServerPlugin implements I_IBIS_SC_PluginInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(JSConnectorServerPlugin.class);
	protected IBISPluginPropertyHandler propertyHandler;

	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

	}

    @Override
    public String getSystemConnectionIdentifier(String moduleGuid, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        return null;
    }


	/**
	 * Marshals a JSVariable with JAXB, with indented output.
	 */
	private static void populateModuleNameAndId(InputStream[] inputMessage, OutputStream[] outputMessage) throws Exception {
		
		IBISPropertyHandler propertyHandler = new IBISPropertyHandler(inputMessage[0]);
		IBISPropertyHandler workflowVariablesPropertyHandler = new IBISPropertyHandler(inputMessage[1]);
        JAXBContext jc = JAXBContext.newInstance(JSVariable.class);

        Marshaller marshaller = jc.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        
        propertyHandler.getProperty(JSConnectorPropertyPanel.Options.JS_OBJECT_NAME);
        
        ListProperty identifiableObjects = (ListProperty) propertyHandler.get(JSConnectorPropertyPanel.Options.IdentifiableObjects);
	
        JSVariable test = new JSVariable();

        // With no object list, the output is just an XML declaration and an empty JSVariables
        // element, encoded in UTF-8.
        if(identifiableObjects==null){
			StringBuilder xmlString = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			xmlString.append("<JSVariables></JSVariables>");
		    byte[] xmlByteArray = String.valueOf(xmlString).getBytes(Charset.forName("UTF-8"));
		    outputMessage[0].write(xmlByteArray);
        }else{

        for (int i = 0; i < identifiableObjects.size(); i++) {
            MapProperty identifiableObject = (MapProperty) identifiableObjects.get(i);
            String object = (String) identifiableObject.toMap().get(JSConnectorPropertyPanel.Options.IdentifiableObjectPath);
            String objectId = (String) identifiableObject.toMap().get(JSConnectorPropertyPanel.Options.IdentifiableObjectIdPath);
            Map<String, String> nsMap = new HashMap<String, String>(0);
            if (identifiableObject.containsProperty(JSConnectorPropertyPanel.Options.IdentifiableObjectNamespaces)) {
            	nsMap = ((MapProperty) identifiableObject.get(JSConnectorPropertyPanel.Options.IdentifiableObjectNamespaces)).toMap();
            }
            
            // For example, with objectId "orderId" and workflow variable orderId="42", the object
            // maps to "42"; if orderId is unset or empty, it maps to "orderId".
            String variableValue ="";
        	variableValue = workflowVariablesPropertyHandler.getProperty(objectId);
        	
		    if (variableValue ==null || variableValue.isEmpty()){      	
            	test.getVariablesMap().put(object, objectId);
            }else{
            	test.getVariablesMap().put(object, variableValue);
            }
        }
    
        // Written only in the branch that has objects, so the output holds exactly one document.
        marshaller.marshal(test, outputMessage[0]);
        }
    }

	@Override
	public void execute(InputStream[] inputMessages, InputStream[] inputProperties, OutputStream[] outputMessages, OutputStream[] outputProperties) throws VelnonexException {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("----execute-----");
		}

		try {
			// Any failure is logged at debug level and not rethrown, so execute returns normally
			// and the output may be empty or partly written.
			populateModuleNameAndId(inputProperties, outputMessages);
        } catch (Exception e) {
        	Tracer.debug("-------Exception------"+e);

		}

	}

}
