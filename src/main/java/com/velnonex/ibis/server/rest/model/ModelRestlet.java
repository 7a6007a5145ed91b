/*
 * Routes model and node requests to ModelBridge according to the route attributes and the HTTP
 * method. Without a modelName it returns either the model list or a node by name. With a modelName
 * it returns a node by id, the version list, or the model itself, or it creates a model from an
 * XML body. Lookups encode their result with JAXB and set 200. Update and delete always answer
 * 501. Exceptions end in handleException.
 */
package com.velnonex.ibis.server.rest.model;

import com.velnonex.ibis.external.model.Model;
import com.velnonex.ibis.external.model.ModelList;
import com.velnonex.ibis.external.model.Node;
import com.velnonex.ibis.external.model.Versions;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.net.URLDecoder;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Handles model and node requests and calls ModelBridge with
 * respect to HTTP Method
 * 
 * 
 */
public class ModelRestlet extends AbstractVelnonexRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ModelRestlet.class);

  /**
   * Charset name used to URL-decode every path attribute.
   */
  public static final String UTF_8 = "UTF-8";

  private ModelBridge modelBridge = new ModelBridge();

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {
      Method method = request.getMethod();
      if (Method.OPTIONS.equals(method)) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      } else {

        String modelName = (String) request.getAttributes().get("modelName");

        // The status is set to 501 before dispatch; the GET branches overwrite it with 200 on
        // success, so any other method without a modelName ends as 501.
        if (modelName == null) {
          response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
          String nodeName = (String) request.getAttributes().get("nodeName");

          if (nodeName == null) {
            if (method.equals(Method.GET)) {
              getModelList(request, response);
            }
          } else {
            String decodeNodeName = URLDecoder.decode(nodeName, UTF_8);
            if (method.equals(Method.GET)) {
              getNodeByName(decodeNodeName, request, response);
            }
          }
        } else {
          String decodeModelName = URLDecoder.decode(modelName, UTF_8);
          String nodeId = (String) request.getAttributes().get("nodeId");
          // When a nodeId is present, the node is fetched whatever the HTTP method is.
          if (nodeId != null) {
            String decodeNodeId = URLDecoder.decode(nodeId, UTF_8);
            // node by id
            getNodeByModel(request, decodeModelName, decodeNodeId, response);
          } else if (method.equals(Method.GET)) {
            // A versionsByName segment anywhere in the path selects the version list instead of
            // the model itself.
            if (request.getResourceRef().getSegments().contains("versionsByName")) {
              getVersions(decodeModelName, request, response);
            } else {
              getModel(decodeModelName, request, response);
            }
          } else if (method.equals(Method.PUT)) {
            putModel(response);
          } else if (method.equals(Method.DELETE)) {
            deleteModel(response);
          } else {
            // Every remaining method, POST included, creates a model; postModel sets no status
            // itself, so the response keeps whatever status it already had.
            postModel(request);
          }
        }
      }
    } catch (Exception e) {
      Tracer.error(e);
      handleException(e, response);
    }

  }

  /**
   * @param nodeName
   * @param request
   * @param response
   * @throws VelnonexException
   */
  private void getNodeByName(String nodeName, Request request, Response response) throws VelnonexException {
    Node node = modelBridge.getNodeByName(nodeName, getUserFromRequestURI(request));
    encodeJaxb(response, node);
    response.setStatus(Status.SUCCESS_OK);
  }

  private void getNodeByModel(Request request, String modelName, String nodeId, Response response) throws VelnonexException {
    Node node = modelBridge.getNodeByModel(modelName, getVersion(request), getTag(request), nodeId, true, isView(request));
    encodeJaxb(response, node);
    response.setStatus(Status.SUCCESS_OK);
  }

  private void getModelList(Request request, Response response) throws Exception {
    // businessUser is an optional query parameter; when absent, null is passed to the bridge.
    ModelList models = modelBridge.getModelList(request, getUserFromRequestURI(request), request.getResourceRef().getQueryAsForm().getFirstValue("businessUser"));
    encodeJaxb(response, models);
    response.setStatus(Status.SUCCESS_OK);
  }

  private String getVersion(Request request) {
    return request.getResourceRef().getQueryAsForm().getFirstValue("version");
  }

  private String getTag(Request request) {
    return request.getResourceRef().getQueryAsForm().getFirstValue("tag");
  }

  private boolean isDeep(Request request) {
    // Both flags are true only for the exact lowercase value true; TRUE, 1 or a missing parameter
    // all give false.
    return "true".equals(request.getResourceRef().getQueryAsForm().getFirstValue("deep"));
  }

  private boolean isView(Request request) {
    return "true".equals(request.getResourceRef().getQueryAsForm().getFirstValue("views"));
  }

  private void putModel(Response response) {
    response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
  }

  private void postModel(Request request) throws JAXBException, IOException, VelnonexException, XMLStreamException {
    // workflowGroup comes from the query string and is null when not given.
    String workflowGroup = request.getResourceRef().getQueryAsForm().getFirstValue("workflowGroup");
    JAXBContext jc = JAXBContext.newInstance(Model.class);
    Unmarshaller u = jc.createUnmarshaller();
    // parse without DTDs and external entities
    XMLInputFactory xif = XMLInputFactory.newFactory();
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    XMLStreamReader reader = xif.createXMLStreamReader(request.getEntity().getStream());
    // The body is read through the restricted stream reader so the unmarshaller never processes
    // DTDs or external entities.
    Model model = (Model) u.unmarshal(reader);
    modelBridge.createModel(getUserFromRequestURI(request), workflowGroup, model);
  }

  private void deleteModel(Response response) {
    response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
  }

  private void getVersions(String modelName, Request request, Response response) throws VelnonexException, DatatypeConfigurationException {

    Versions versions = modelBridge.getModelVersions(getUserFromRequestURI(request), modelName);
    encodeJaxb(response, versions);
    response.setStatus(Status.SUCCESS_OK);
  }

  private void getModel(String modelName, Request request, Response response) {

    try {
      String user;
      // The user query parameter is honoured only when the authenticated caller is a technical
      // user; otherwise the model is read as the caller's own user, and a supplied user value is
      // ignored.
      if (request.getResourceRef().getQueryAsForm().getFirstValue("user") != null
          && isVelnonexTechnicalUser(request.getClientInfo().getUser().getName())) {
        user = request.getResourceRef().getQueryAsForm().getFirstValue("user");

      } else {
        user = request.getClientInfo().getUser().getName();
      }
      Model model = modelBridge.getModelByName(modelName, getVersion(request), getTag(request), isDeep(request),
          isView(request), user);
      encodeJaxb(response, model);
      response.setStatus(Status.SUCCESS_OK);
    } catch (VelnonexException e) {
      Tracer.error(e);
      handleException(e, response);
    }
  }
}
