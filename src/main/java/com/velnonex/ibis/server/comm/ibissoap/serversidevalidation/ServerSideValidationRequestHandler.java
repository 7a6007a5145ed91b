/*
 * Handles SOAP resource requests of type "ServerSideValidation". The XML request parameters are
 * parsed into a request data object with JAXB, validations are run for the requesting user, and
 * the response is marshalled back to an XML string. That string is returned as the single element
 * of a vector. Each call builds fresh JAXB contexts and a new validation service, and no state is
 * kept between calls.
 */
package com.velnonex.ibis.server.comm.ibissoap.serversidevalidation;

import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.server.validation.ServerSideValidationService;
import com.velnonex.ibis.server.validation.impl.ServerSideValidationServiceImpl;
import com.velnonex.ibis.server.validation.impl.ServerSideValidationsRequestData;
import com.velnonex.ibis.server.validation.impl.ServerSideValidationsResponseData;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ServerSideValidationRequestHandler extends IbisSoapRequestHandlerAdapter {

    @Override
    public Set<String> getHandledResourceTypes() {
        // A new set is built on every call, so a caller that changes it cannot affect later
        // results.
        Set<String> set = new HashSet<String>();
        set.add("ServerSideValidation");
        
        return set;
    }


    @Override
    public Vector<String> getResources(
            IbisResourceRequest req) throws VelnonexException {
        // Parsing comes first, so malformed XML fails with a VelnonexException before any
        // validation service is created or invoked.
        ServerSideValidationsRequestData data = unmarshal(req.getParameters());
        
        ServerSideValidationService validationService = getValidationService();
        
        // The request's user is passed to the service together with the parsed data.
        ServerSideValidationsResponseData responseData = validationService.invokeValidations(data, req.getUser());
        
        String marshalledResponse = marshal(responseData);
        
        // The whole response is one XML string, so the returned vector holds exactly one element.
        Vector<String> v = new Vector<String>();
        v.add(marshalledResponse);
        
        return v;
    }
    
    /**
     * This method is public and not final, so a subclass can override it to supply a different
     * service. The default creates a new instance on each call.
     */
    public ServerSideValidationService getValidationService(){
        return new ServerSideValidationServiceImpl();
    }
    
    private ServerSideValidationsRequestData unmarshal(String requestParameters) throws VelnonexException {
       
        try {
            JAXBContext context = JAXBContext.newInstance(ServerSideValidationsRequestData.class);
            Unmarshaller um = context.createUnmarshaller();
            // DTDs and external entities are disabled to prevent XXE attacks
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The two factory properties above only take effect because the unmarshaller reads
            // through this configured stream reader rather than from the raw string.
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(requestParameters));
            return (ServerSideValidationsRequestData)um.unmarshal(xsr);
        }
        catch(JAXBException e) {
            // Both failure kinds are wrapped the same way, and the full raw request text is
            // included in the message.
            throw new VelnonexException("Cannot unmarshal request: \n" + requestParameters, e);
        }
        catch(XMLStreamException e) {
            throw new VelnonexException("Cannot unmarshal request: \n" + requestParameters, e);
        }
    }
    
    private String marshal(ServerSideValidationsResponseData dataContainer) throws VelnonexException {
        try {
            StringWriter sw = new StringWriter();
            
            // The context is built from the types listed by getSerializationTypes() rather than
            // from the response class alone, so those listed types can also be written.
            JAXBContext context = JAXBContext.newInstance(ServerSideValidationsResponseData.getSerializationTypes());
            Marshaller m = context.createMarshaller();
            // Formatted output adds indentation and line breaks to the returned XML.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(dataContainer, sw);
            return sw.toString();
        } catch (JAXBException e) {
            throw new VelnonexException("Cannot marshal response for object of type" + dataContainer.getClass().getName(), e);
        }
    }
}
