package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.configuration.deploy.ProtocolData;
import com.velnonex.ibis.configuration.deploy.ResultData;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.rest.client.DeployRestClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class IBISWorkflowEngineHelper2 {
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);

    /**
     * Prefers the first response with status 200. If none succeeded, the first entry is returned,
     * so an empty list throws.
     */
    private Response getFinalResponse(List<ProtocolData> responseList) {
        for (ProtocolData protocol : responseList) {
            if (Status.SUCCESS_OK.equals(protocol.getResponse().getStatus())) {
                return protocol.getResponse();
            }
        }
        return responseList.get(0).getResponse();
    }

    private String getDescription(Response response) {
        // The server's status text is used only for a 200. Every other status gets this fixed
        // message.
        String description = "Error Occurred while Deployment !!";
        if (response.getStatus().getCode() == Status.SUCCESS_OK.getCode()) {
            description = response.getStatus().getDescription();
        }
        return description;
    }

    /**
     * Reads the numeric text of the "Type" child. Non-numeric text throws NumberFormatException,
     * and a missing "Type" child makes element() return null, so getText() fails.
     */
    private int getResultType(Element resElement) {
        return Integer.parseInt(resElement.element("Type").getText());
    }

    private String getReportName(Element result) {
        String description = result.element("Description").getText();
        // Keeps the text before the first "@", e.g. "Sales@monthly" gives "Sales". Text without
        // "@" is returned whole.
        return description.split("@")[0];
    }

    private String getReportDescription(Element result) {
        return result.element("Description").attribute("key").getText();
    }

    public String deployServerConfig(String inputXml) throws VelnonexException {
        List<ProtocolData> responseList = new ArrayList<>();
        ProtocolData protocolData = new ProtocolData();
        Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
        String url = requestElement.element("url").getText();
        String username = requestElement.element("username").getText();
        String password = requestElement.element("password").getText();
        String deployData = requestElement.element("deployData").getText();
        String deployType = requestElement.element("deployType").getText();

        List<String> serverDataList = new ArrayList<>();
        // Only the "ServerConfiguration" type fills the list. For any other type no property is
        // selected, and the loop below removes them all.
        if ("ServerConfiguration".equalsIgnoreCase(deployType)) {
            serverDataList = StringUtil.explode("@@@", deployData);
        }

        // Entries with a map part select the map property, others the plain property name
        List<String> listOfSelectedProperties = new ArrayList<>();
        for (String propertyData : serverDataList) {
            Object[] dataValues = propertyData.split("###");
            if (dataValues.length >= 3) {
                String mapPropertyName = (String) dataValues[2];
                listOfSelectedProperties.add(mapPropertyName);
            } else if (dataValues.length >= 1) {
                String propertyName = (String) dataValues[0];
                listOfSelectedProperties.add(propertyName);
            }
        }

        // Node information and the maintenance-mode map are added before the filter, so they are
        // sent only if selected.
        IBISPropertyHandler allProperties = new IBISPropertyHandler(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getAllProperties());
        allProperties.setProperty(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeInformation().getNodeInformationMap());
        allProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap));
        addDefaultProperties(allProperties);
        // A failing removal is logged and the loop continues, so that property stays in the
        // payload.
        for (IBISProperty property : allProperties.getPropertyArray()) {
            try {
                if (!listOfSelectedProperties.contains(property.getName())) {
                    allProperties.remove(property.getName());
                }
            } catch (Exception exception) {
                Tracer.error("Exception while adding selected properties ", exception);
            }
        }

        // Serialized after filtering, so the PUT carries only the selected properties.
        String serverConf = allProperties.saveToString();
        DeployRestClient client = new DeployRestClient();
        Request req = client.prepareRequest(url, username, password, Method.PUT);
        req.setEntity(serverConf, MediaType.APPLICATION_XML);
        Response res = client.deployData(req);
        protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", "", "", ""));
        protocolData.setResponse(res);
        protocolData.setRequest(req);
        responseList.add(protocolData);
        return generateResponseXMLForDeployResult(req.getResourceRef().toString(), responseList);
    }

}
