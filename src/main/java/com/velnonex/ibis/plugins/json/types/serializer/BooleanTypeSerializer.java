/*
 * Writes a BooleanType as JSON true or false, preceded by its name as a field name when one is
 * set, so the same type works as an object member and as an array element.
 */
package com.velnonex.ibis.plugins.json.types.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.velnonex.ibis.plugins.json.types.generated.BooleanType;

import java.io.IOException;

public class BooleanTypeSerializer extends JsonSerializer<BooleanType> {

    @Override
    public void serialize(BooleanType booleanType, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if (booleanType.getName() != null) {
            jsonGenerator.writeFieldName(booleanType.getName());
        }
        jsonGenerator.writeBoolean(booleanType.isValue());
    }

}
