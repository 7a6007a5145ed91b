/*
 * Renders the metrics snapshot as an XML document by marshalling the whole MetricsDataPOJO with
 * JAXB, and labels the body application/xml.
 */
package com.velnonex.ibis.server.rest.metrics;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.restlet.data.MediaType;

class XMLResponseFormatter implements ResponseFormatter {

  @Override
  public MediaType getContentType() {
    return MediaType.APPLICATION_XML;
  }

  @Override
  public String format(MetricsDataPOJO metricsData) throws VelnonexException {
    try {
      // A new JAXB context and marshaller are built on every call, so no marshaller state is
      // shared between requests.
      JAXBContext context = JAXBContext.newInstance(MetricsDataPOJO.class);
      Marshaller marshaller = context.createMarshaller();
      StringWriter writer = new StringWriter();
      marshaller.marshal(metricsData, writer);
      return writer.toString();
    } catch (JAXBException e) {
      // Wraps the JAXB failure, keeping it as the cause, so callers only deal with the
      // VelnonexException declared by the interface.
      throw new VelnonexException("Error", e);
    }
  }
}
