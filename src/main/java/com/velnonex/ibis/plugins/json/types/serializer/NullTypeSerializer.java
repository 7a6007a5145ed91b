/*
 * Writes a NullType as JSON null, writing its name first as a field name when set, so a null can
 * be an object member or an array element.
 */
package com.velnonex.ibis.plugins.json.types.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.velnonex.ibis.plugins.json.types.generated.NullType;

import java.io.IOException;

public class NullTypeSerializer extends JsonSerializer<NullType> {


    @Override
    public void serialize(NullType nullType, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if (nullType.getName() != null) {
            jsonGenerator.writeFieldName(nullType.getName());
        }
        jsonGenerator.writeNull();
    }

}
