/*
 * Checks the REST route that serves the model schema. The main schema is fetched with an
 * authenticated GET and compiled with a resolver that fetches each imported schema from the same
 * route by its system id. A JAXB-marshalled model list must then validate against that schema.
 * Names that are not schemas must get 404. Every successful fetch goes through the get helper,
 * which fails the test on any status other than 200.
 */
package com.velnonex.ibis.server.rest.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.external.model.Model;
import com.velnonex.ibis.external.model.ModelList;
import com.velnonex.ibis.external.model.Node;
import com.velnonex.ibis.server.BehindLicenceCheck;

import java.io.StringWriter;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

class SchemaRestletTest {

  /**
   * Sends the GET as root with the root password and no entity. Asserting 200 here means a failed
   * fetch inside the resolver stops the test with an assertion error instead of handing an error
   * page to the schema parser.
   */
  private static String get(String path) {
    Response response = BehindLicenceCheck.rest(Method.GET, path, "root", BehindLicenceCheck.ROOT_PASSWORD, null);
    assertEquals(Status.SUCCESS_OK, response.getStatus());
    return response.getEntityAsText();
  }

  @Test
  void theSchemaRouteServesTheSchemaOfTheModelListThatTheModelRoutesWrite() throws Exception {
    // Both tests call start, so each can run on its own without relying on the other having
    // started the server.
    BehindLicenceCheck.start();
    String schema = get("/model/schema");
    assertTrue(schema.contains("targetNamespace=\"velnonex.com/ibis/external/model\""), schema);

    // the imported parts come from the same route, by name
    DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    // The factory calls this resolver for each import or include the schema names. The systemId is
    // appended under /model/schema/, so a part the route cannot serve fails inside newSchema
    // through the get assertion.
    factory.setResourceResolver((type, namespace, publicId, systemId, baseUri) -> {
      LSInput input = ls.createLSInput();
      input.setStringData(get("/model/schema/" + systemId));
      return input;
    });
    ModelList list = new ModelList();
    // Two models, each with one start node, make repeated elements in the list, so validation only
    // passes if the schema allows more than one model and node content.
    for (String name : new String[] {"Orders", "Invoices"}) {
      Model model = new Model();
      model.setName(name);
      Node node = new Node();
      node.setType("start");
      model.getNodes().add(node);
      list.getModels().add(model);
    }
    StringWriter xml = new StringWriter();
    JAXBContext.newInstance(ModelList.class).createMarshaller().marshal(list, xml);
    factory.newSchema(new StreamSource(new StringReader(schema))).newValidator().validate(new StreamSource(new StringReader(xml.toString())));

    // A name that is not a schema is answered with 404 even though it sits under the schema route.
    Response wrongName = BehindLicenceCheck.rest(Method.GET, "/model/schema/ExternalInterface.txt", "root", BehindLicenceCheck.ROOT_PASSWORD, null);
    assertEquals(Status.CLIENT_ERROR_NOT_FOUND, wrongName.getStatus());
  }

  @Test
  void aSchemaNameThatNoSchemaHasIsNotFound() throws Exception {
    BehindLicenceCheck.start();
    // The name has the schema extension, but no schema has it, so the route answers 404.
    Response missing = BehindLicenceCheck.rest(Method.GET, "/model/schema/Orders.xsd", "root", BehindLicenceCheck.ROOT_PASSWORD, null);
    assertEquals(Status.CLIENT_ERROR_NOT_FOUND, missing.getStatus());
  }
}
