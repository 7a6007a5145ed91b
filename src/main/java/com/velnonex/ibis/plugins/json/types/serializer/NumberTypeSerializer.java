/*
 * Writes a NumberType as a JSON number, with its name first as a field name when one is set.
 */
package com.velnonex.ibis.plugins.json.types.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.velnonex.ibis.plugins.json.types.generated.NumberType;

import java.io.IOException;

public class NumberTypeSerializer extends JsonSerializer<NumberType> {

    @Override
    public void serialize(NumberType numberType, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if (numberType.getName() != null) {
            jsonGenerator.writeFieldName(numberType.getName());
        }
        // The value string is copied into the output unquoted and unchanged, so text such as 1.5e3
        // appears exactly as given; nothing here parses or checks it as a number.
        jsonGenerator.writeRawValue(numberType.getValue());

    }

}
