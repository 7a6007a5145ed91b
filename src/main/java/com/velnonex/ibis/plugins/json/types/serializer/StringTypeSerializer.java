/*
 * Writes a StringType as a quoted JSON string, with its name first as a field name when set;
 * Jackson handles the quoting and escaping.
 */
package com.velnonex.ibis.plugins.json.types.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.velnonex.ibis.plugins.json.types.generated.StringType;

import java.io.IOException;

public class StringTypeSerializer extends JsonSerializer<StringType> {


    @Override
    public void serialize(StringType stringType, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if (stringType.getName() != null) {
            jsonGenerator.writeFieldName(stringType.getName());
        }
        jsonGenerator.writeString(stringType.getValue());
    }


}
