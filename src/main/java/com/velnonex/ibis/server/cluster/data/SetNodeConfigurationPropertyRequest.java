/*
 * Sends one configuration property to the node named by the inherited NodeName. The property is
 * stored only as serialized bytes, which JAXB writes as base64 in a property element. setProperty
 * writes it through an XML stream writer into UTF-8 bytes, and getProperty rebuilds a new
 * IBISProperty from them on each call.
 */
package com.velnonex.ibis.server.cluster.data;

import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SetNodeConfigurationProperty")
public class SetNodeConfigurationPropertyRequest extends AbstractNodeRequest {

    private static final IBISTracer Tracer = IBISTracer.getTracer(SetNodeConfigurationPropertyRequest.class);

    @XmlElement(name = "property")
    private byte[] propertyByteArray;

    public IBISProperty getProperty() {
        if (propertyByteArray != null) {
            try {
                return PropertyFactory.createProperty(new FastByteArrayInputStream(propertyByteArray));
            } catch (IOException e) {
                Tracer.error("getProperty", e);
            }
        }
        // Reached when no bytes were set or parsing threw IOException; other exceptions from
        // PropertyFactory are not caught here and reach the caller.
        return new StringProperty("");
    }

    public void setProperty(IBISProperty property) {
        // A null property or any write failure is logged, and the earlier bytes are kept.
        try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream()) {
            IBISXMLStreamWriter writer = new IBISXMLStreamWriter(new OutputStreamWriter(bos, "UTF-8"));
            property.write(writer);
            writer.close();
            this.propertyByteArray = bos.toByteArray();
        } catch (Exception e) {
            Tracer.error("setPropertyValue", e);
        }
    }


}
