/*
 * Tests a web service endpoint's Basic authentication check, the SOAP 1.2 fault built by
 * SOAPMessageBuilder, and how SOAPUtil turns a SOAP body into a message document.
 * EndpointProperties is supplied as a dynamic proxy that answers only the getters these paths are
 * given values for. Every other getter returns null, so code that reads further settings sees
 * null.
 */
package com.velnonex.ibis.server.websvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;

class WebServiceEndpointTest {

	/**
	 * The proxy's handler switches on the method name, and auth decides what isBasicAuthEnabled
	 * returns. The password itself contains a colon, so the credential split is exercised.
	 */
	private static WebServiceEndpoint endpoint(boolean auth) {
		EndpointProperties properties = (EndpointProperties) Proxy.newProxyInstance(EndpointProperties.class.getClassLoader(),
				new Class<?>[] {EndpointProperties.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "isBasicAuthEnabled":
						return auth;
					case "isAliasSelected":
						return false;
					case "getBasicAuthLogin":
						return "user";
					case "getBasicAuthPassword":
						return "p:w";
					default:
						return null;
					}
				});
		return new WebServiceEndpoint(properties, "admin", null);
	}

	private static String basic(String credentials) {
		// Builds a header value: the scheme name, a space, then the Base64 of the UTF-8
		// credentials.
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void basicAuthenticationNeedsTheEndpointsLoginAndPassword() {
		WebServiceEndpoint endpoint = endpoint(true);
		// user:p:w must be accepted as login user with password p:w. Splitting at every colon
		// would leave p as the password and refuse it.
		assertTrue(endpoint.checkAuthorization(basic("user:p:w")));
		assertFalse(endpoint.checkAuthorization(basic("user:wrong")));
		// The right password with another login is refused, so login and password must both match.
		assertFalse(endpoint.checkAuthorization(basic("other:p:w")));
		// A header with another scheme is refused, and so is a missing header.
		assertFalse(endpoint.checkAuthorization("Bearer abc"));
		assertFalse(endpoint.checkAuthorization(null));
	}

	@Test
	void withoutAuthenticationEveryRequestIsAuthorized() {
		// With Basic auth off, even a request with no header at all is authorized.
		assertTrue(endpoint(false).checkAuthorization(null));
	}

	@Test
	void soap12FaultHasTheSenderCodeAndTheFaultName() throws Exception {
		// The builder takes SOAPVersion and LiteralStyle from the endpoint property handler, which
		// the proxy returns for getEndpointPropertyHandler.
		IBISPropertyHandler endpointSettings = new IBISPropertyHandler();
		endpointSettings.setProperty("SOAPVersion", "1.2");
		endpointSettings.setProperty("LiteralStyle", true);
		EndpointProperties properties = (EndpointProperties) Proxy.newProxyInstance(EndpointProperties.class.getClassLoader(),
				new Class<?>[] {EndpointProperties.class}, (proxy, method, args) -> "getEndpointPropertyHandler".equals(method.getName()) ? endpointSettings : null);
		SOAPFault fault = new SOAPMessageBuilder(new WSDLMessageProperty(), properties, "order").buildFaultMessage("Rejected").getSOAPBody().getFault();
		// SOAP 1.2 names the client-side fault code Sender; the text passed to buildFaultMessage
		// becomes the fault string.
		assertEquals("Sender", fault.getFaultCodeAsQName().getLocalPart());
		assertEquals("Rejected", fault.getFaultString());
	}

	@Test
	void rpcPayloadWithLineBreaksInTheBodyIsWritten() throws Exception {
		// The newlines around the order element put whitespace text nodes beside it in the body,
		// and the conversion must step past them to reach the element.
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>\n"
				+ "  <order xmlns=\"urn:shop\"><amount>5</amount></order>\n</soapenv:Body></soapenv:Envelope>";
		SOAPMessage request = MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
		Definition wsdl = WSDLFactory.newInstance().newDefinition();
		Message message = wsdl.createMessage();
		Part amount = wsdl.createPart();
		amount.setName("amount");
		// Typed as xsd:int, so amount is one simple-typed part of the message.
		amount.setTypeName(new QName("http://www.w3.org/2001/XMLSchema", "int"));
		message.addPart(amount);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// The expected result wraps the part found in the body element under a message root and
		// keeps the request's namespace on it.
		SOAPUtil.writePayloadAsMessageDocumentToStream(request, payload, message, true);
		assertTrue(payload.toString(StandardCharsets.UTF_8).contains("<message><amount xmlns=\"urn:shop\">5</amount></message>"), payload.toString(StandardCharsets.UTF_8));
	}
}
