/*
 * Builds an in-memory WSDL for a document/literal operation whose body is an order element, passes
 * it to WSConnectorDefinedEndpointProperties through IBISPropertyHandler, and validates whole SOAP
 * messages against the schema that the class returns. Each SOAP version runs once with its own
 * envelope namespace. A proper order must pass, while an order with an undeclared child and an
 * envelope without a Body must both be rejected.
 */
package com.velnonex.ibis.utils.workflow.partnerlink;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.webservice.WSConnectorDefinedEndpointProperties;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.xml.sax.SAXException;

class SoapEnvelopeValidationTest {

  /**
   * One message part refers to the order element, whose sequence holds only unbounded item
   * strings; the service address ends in the version.
   */
  private static String wsdl(String version) {
    // Any version other than "1.2" gets the SOAP 1.1 binding namespace.
    String soap = "1.2".equals(version) ? "http://schemas.xmlsoap.org/wsdl/soap12/" : "http://schemas.xmlsoap.org/wsdl/soap/";
    return "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"" + soap + "\""
        + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:orders\" targetNamespace=\"urn:orders\">"
        + "<wsdl:types><xs:schema targetNamespace=\"urn:orders\" elementFormDefault=\"qualified\"><xs:element name=\"order\"><xs:complexType>"
        + "<xs:sequence><xs:element name=\"item\" type=\"xs:string\" maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType></xs:element></xs:schema></wsdl:types>"
        + "<wsdl:message name=\"orderMessage\"><wsdl:part name=\"body\" element=\"tns:order\"/></wsdl:message>"
        + "<wsdl:portType name=\"Orders\"><wsdl:operation name=\"place\"><wsdl:input message=\"tns:orderMessage\"/></wsdl:operation></wsdl:portType>"
        + "<wsdl:binding name=\"OrdersBinding\" type=\"tns:Orders\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
        + "<wsdl:operation name=\"place\"><soap:operation soapAction=\"place\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input></wsdl:operation></wsdl:binding>"
        + "<wsdl:service name=\"OrderService\"><wsdl:port name=\"OrdersPort\" binding=\"tns:OrdersBinding\"><soap:address location=\"http://127.0.0.1:1/orders/"
        + version + "\"/></wsdl:port></wsdl:service></wsdl:definitions>";
  }

  /**
   * The validator returns quietly on a valid message and throws SAXException on an invalid one.
   */
  private static void validate(Schema schema, String message) throws Exception {
    schema.newValidator().validate(new StreamSource(new StringReader(message)));
  }

  @ParameterizedTest
  @CsvSource({"1.1, http://schemas.xmlsoap.org/soap/envelope/", "1.2, http://www.w3.org/2003/05/soap-envelope"})
  void aDocumentLiteralEndpointChecksTheSoapEnvelopeAndTheBody(String version, String envelope) throws Exception {
    IBISPropertyHandler properties = new IBISPropertyHandler();
    properties.setProperty("WsdlData", wsdl(version));
    properties.setProperty("BindingStyle", "document");
    properties.setBoolProperty("useMetro", true);
    properties.setProperty("SOAPVersion", version);
    Schema schema = new WSConnectorDefinedEndpointProperties(properties).getValidationSchema();

    // The %s placeholder takes the Body content of each case.
    String message = "<env:Envelope xmlns:env=\"" + envelope + "\"><env:Body>%s</env:Body></env:Envelope>";
    // Two item elements pass because item has maxOccurs unbounded.
    assertDoesNotThrow(() -> validate(schema, String.format(message, "<o:order xmlns:o=\"urn:orders\"><o:item>pen</o:item><o:item>ink</o:item></o:order>")));
    // amount is not declared in the order sequence, so validation fails.
    assertThrows(SAXException.class, () -> validate(schema, String.format(message, "<o:order xmlns:o=\"urn:orders\"><o:amount>2</o:amount></o:order>")));
    // An envelope with only a Header is rejected, so the schema requires the Body.
    assertThrows(SAXException.class, () -> validate(schema, "<env:Envelope xmlns:env=\"" + envelope + "\"><env:Header/></env:Envelope>"));
  }
}
