/*
 * Unwraps a JAXBElement and writes only its value, using the serializer Jackson finds for the
 * value's runtime class, so the XML element wrapper never appears in the JSON.
 */
package com.velnonex.ibis.plugins.json.types.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import javax.xml.bind.JAXBElement;

public class JAXBElementSerializer extends JsonSerializer<JAXBElement> {

    @Override
    public void serialize(JAXBElement jaxbElement, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // A null value, as in a nil element, throws NullPointerException here.
        JsonSerializer serializer = serializerProvider.findValueSerializer(jaxbElement.getValue().getClass());
        serializer.serialize(jaxbElement.getValue(), jsonGenerator, serializerProvider);

    }

}
