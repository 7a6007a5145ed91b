/*
 * Serializes the JAXB-bound JSON type tree to a stream as indented JSON. The constructor builds
 * one Jackson ObjectMapper per writer. Its factory limits nesting depth to the model's
 * input-document settings, or to the default settings when the model has none. A module maps each
 * bound type to its own serializer, so writeMessage is a single writeValue call.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.velnonex.ibis.plugins.json.JSONAdapterModel;
import com.velnonex.ibis.plugins.json.JSONInputDocumentSettings;
import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.BooleanType;
import com.velnonex.ibis.plugins.json.types.generated.NullType;
import com.velnonex.ibis.plugins.json.types.generated.NumberType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;
import com.velnonex.ibis.plugins.json.types.generated.StringType;
import com.velnonex.ibis.plugins.json.types.serializer.ArrayTypeSerializer;
import com.velnonex.ibis.plugins.json.types.serializer.BooleanTypeSerializer;
import com.velnonex.ibis.plugins.json.types.serializer.JAXBElementSerializer;
import com.velnonex.ibis.plugins.json.types.serializer.NullTypeSerializer;
import com.velnonex.ibis.plugins.json.types.serializer.NumberTypeSerializer;
import com.velnonex.ibis.plugins.json.types.serializer.ObjectTypeSerializer;
import com.velnonex.ibis.plugins.json.types.serializer.StringTypeSerializer;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBElement;

class JSONMessageWriter {

  private final ObjectMapper objectMapper;

  public JSONMessageWriter(JSONAdapterModel model) {
    objectMapper = createObjectMapper(model);
  }

  public void writeMessage(Object jsonObject, OutputStream outputStream) throws IOException {
    // Jackson's default auto-close setting is not changed here, so writeValue closes the given
    // output stream after writing.
    objectMapper.writeValue(outputStream, jsonObject);
  }

  private ObjectMapper createObjectMapper(JSONAdapterModel model) {
    JSONInputDocumentSettings settings =
        model.getJSONInputDocumentSettings().orElse(JSONInputDocumentSettings.DEFAULT);
    // Writing a value nested deeper than this limit fails with a StreamConstraintsException, an
    // IOException subtype. XML2JSON catches that exception and maps it.
    StreamWriteConstraints streamWriteConstraints =
        StreamWriteConstraints.builder().maxNestingDepth(settings.getMaxNestingDepth()).build();
    JsonFactory jsonFactory =
        JsonFactory.builder().streamWriteConstraints(streamWriteConstraints).build();
    // The mapper must wrap this factory, because the write constraints live on the factory and not
    // on the mapper.
    ObjectMapper mapper = new ObjectMapper(jsonFactory) ;
    mapper.registerModule(createSerializerModule());
    // Pretty-prints the output, with line breaks and indentation between values.
    mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    
    return mapper; 
  }

  private SimpleModule createSerializerModule() {
    SimpleModule sm = new SimpleModule();
    sm.addSerializer(ObjectType.class, new ObjectTypeSerializer());
    sm.addSerializer(ArrayType.class, new ArrayTypeSerializer());
    sm.addSerializer(StringType.class, new StringTypeSerializer());
    sm.addSerializer(BooleanType.class, new BooleanTypeSerializer());
    sm.addSerializer(NumberType.class, new NumberTypeSerializer());
    sm.addSerializer(NullType.class, new NullTypeSerializer());
    // Unmarshalling can return the root wrapped in a JAXBElement, so the wrapper needs its own
    // serializer as well as the wrapped types.
    sm.addSerializer(JAXBElement.class, new JAXBElementSerializer());

    return sm;
  }

}
