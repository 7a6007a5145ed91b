/*
 * Writes an ObjectType as a JSON object, passing each content item to the serializer Jackson finds
 * for its runtime class. Inside the object every member must supply its own field name, so members
 * are typically named types. A named object is first written as a field name, and a named object
 * whose only content is a String is rejected by throwing InvalidXmlInputException. A
 * JsonGenerationException becomes an IOException whose message starts with a key and names the
 * object when a field name was rejected.
 */
package com.velnonex.ibis.plugins.json.types.serializer;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.velnonex.ibis.plugins.json.InvalidXmlInputException;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class ObjectTypeSerializer extends JsonSerializer<ObjectType> {

    @Override
    public void serialize(ObjectType objectType, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        try {
            List<Serializable> content = objectType.getContent();
            // A non-null name makes this object a member of an enclosing object; with a null name
            // it is written bare, as an array element or as the root value.
            if (objectType.getName() != null) {
                jsonGenerator.writeFieldName(objectType.getName());
                // This check runs only in the named branch. It runs after the field name has been
                // written, so the generator already holds that name when the exception is thrown.
                if (content.size() == 1 && content.get(0) instanceof String) {
                    throw new InvalidXmlInputException("A string value of an <object> element is not allowed.");
                }
                jsonGenerator.writeStartObject();
                for (Object object : content) {
                    // A null content item throws NullPointerException at getClass().
                    JsonSerializer serializer = serializerProvider.findValueSerializer(object.getClass());
                    serializer.serialize(object, jsonGenerator, serializerProvider);
                }
                jsonGenerator.writeEndObject();
            } else {
                jsonGenerator.writeStartObject();
                for (Object object : content) {
                    JsonSerializer serializer = serializerProvider.findValueSerializer(object.getClass());
                    serializer.serialize(object, jsonGenerator, serializerProvider);
                }
                jsonGenerator.writeEndObject();
            }
        } catch (JsonGenerationException ex) {
            String error = ex.getMessage();
            // Errors whose message starts with this prefix are reported under a separate key so
            // the object's name appears in the message.
            if (StringUtil.isSet(error) && error.startsWith("Can not write a field name")) {
                String[] objectName = {objectType.getName()};
                // For example, an object named customer produces the message NameError-customer.
                throw new IOException("NameError-" + objectName[0]);
            }
            // Any other generation error keeps Jackson's message after the key.
            throw new IOException("JsonError - " + error);
        }

    }

}
