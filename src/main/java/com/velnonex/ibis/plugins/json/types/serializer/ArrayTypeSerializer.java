/*
 * Writes an ArrayType as a JSON array through Jackson, handing each element to the serializer the
 * provider finds for that element's runtime class. A set name is first written as a field name, so
 * the array becomes a member of the enclosing object. A JsonGenerationException is rethrown as an
 * IOException whose message starts with a key and names the array when the field name itself was
 * rejected.
 */
package com.velnonex.ibis.plugins.json.types.serializer;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;

public class ArrayTypeSerializer extends JsonSerializer<ArrayType> {

    @Override
    public void serialize(ArrayType arrayType, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        try {
            // A non-null name writes the array as a member of an enclosing object; with a null
            // name it is written bare, as an element of another array or as the root value.
            if (arrayType.getName() != null) {
                jsonGenerator.writeFieldName(arrayType.getName());
                jsonGenerator.writeStartArray();
                for (Object object : arrayType.getContent()) {
                    // The lookup uses each element's runtime class, so a null element throws
                    // NullPointerException at getClass().
                    JsonSerializer serializer = serializerProvider.findValueSerializer(object.getClass());
                    serializer.serialize(object, jsonGenerator, serializerProvider);
                }
                jsonGenerator.writeEndArray();
            } else {
                jsonGenerator.writeStartArray();
                for (Object object : arrayType.getContent()) {
                    JsonSerializer serializer = serializerProvider.findValueSerializer(object.getClass());
                    serializer.serialize(object, jsonGenerator, serializerProvider);
                }
                jsonGenerator.writeEndArray();
            }
        }catch (JsonGenerationException ex) {
            String error = ex.getMessage();
            // Errors whose message starts with this prefix are turned into a name-specific error
            // so the array's name can be reported.
            if  (StringUtil.isSet(error) && error.startsWith("Can not write a field name")){
                String[] arrayName = {arrayType.getName()};
                // For example, an array named items produces the message
                // NameErrorForArrayNode-items.
                throw new IOException("NameErrorForArrayNode-" + arrayName[0]);
            }
            // Any other generation error keeps Jackson's message after the key. IOExceptions of
            // other kinds are not caught and pass through unchanged.
            throw new IOException("JsonErrorForArrayNode - " + error);
        }

    }
}
