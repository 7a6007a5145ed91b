package com.velnonex.ibis.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class RESTConnectorPropertiesTest {

    @Test
    void requestUriOverridesReplaceTheirPart() {
        RESTConnectorProperties properties = new RESTConnectorProperties();
        properties.setProperty("Request.URI", "https://old.example:8443/api/v1?x=1");
        assertEquals("https://old.example:8443/api/v1?x=1", properties.getRequestURIWithNoExtraQueryParams());

        properties.setProperty("Request.URI.Override.SchemeDomainPort", "http://new.example:8080/");
        assertEquals("http://new.example:8080/api/v1?x=1", properties.getRequestURIWithNoExtraQueryParams());

        properties.setProperty("Request.URI.Override.PathQuery", "items?y=2");
        assertEquals("http://new.example:8080/items?y=2", properties.getRequestURIWithNoExtraQueryParams());
    }

    @Test
    void headersAreFoundIgnoringCase() {
        RESTConnectorProperties properties = new RESTConnectorProperties();
        properties.setProperty("Request.Header.content-type", "text/xml");
        properties.setProperty("GET.Response.Header.X-Trace", "on");
        properties.setProperty("POST.Response.Header.X-Other", "no");

        assertEquals("text/xml", properties.getRequestHeaderValue("Content-Type"));
        assertEquals(List.of("content-type"), properties.getRequestHeaderNames());
        assertNull(properties.getRequestHeaderValue("Accept"));
        assertEquals(Map.of("X-Trace", "on"), properties.getResponseHeaders("GET"));
        assertEquals("on", properties.getResponseHeaderValue("GET", "x-trace"));
    }

    @Test
    void headerVariableIsReadByNameAttributeOrElementName() {
        Document headers = DocumentHelper.createDocument();
        headers.addElement("ResponseHeaders").addElement("Cache-Control").addText("no-cache")
                .getParent().addElement("header").addAttribute("name", "X-Id").addText("7");
        IBISPropertyHandler variables = new IBISPropertyHandler();
        variables.setProperty(new XMLDocumentProperty("restConnector.responseHeaders", headers));

        Map<String, String> values = RESTConnectorProperties.getResponseHeadersFromHeaderVariable(variables);
        assertEquals(Map.of("Cache-Control", "no-cache", "X-Id", "7"), values);
    }
}
