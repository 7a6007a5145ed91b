/*
 * Holds a byte array as one binary body part and writes it three ways: into an X.400 message-store
 * message through the native API, raw to an output stream, or as a base64 Data element inside an
 * XML Part element. Each path reads the bytes through getData, so an unset or null array is
 * written as zero bytes.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.isode.x400api.BodyPart;
import com.isode.x400api.MSMessage;
import com.isode.x400api.X400;
import com.isode.x400api.X400ms;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implementation of body part type 'binary string' which consists of a byte[] data field.
 *
 * @see com.velnonex.ibis.plugins.x400se.X400SEMessageBodyPart
 */
class X400SEBinaryBodyPart extends X400SEMessageBodyPart {
    private static final IBISTracer Tracer = IBISTracer.getTracer(X400SEBinaryBodyPart.class);

    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        // Null is mapped to an empty array so the write methods and the length passed to the API
        // never see null.
        if (data == null) {
            return new byte[0];
        } else {
            return data;
        }
    }

    @Override
    public void writeTo(MSMessage msmessage) throws X400SEException {
        Tracer.debug("writeBodyPart");
        BodyPart bp = new BodyPart();
        // 404: binary string body part type
        int status = X400.x400_bodypartnew(404, bp);
        // Each native call returns a status that is checked against 0; any other value stops the
        // write and is carried in the exception, so the part is attached only after both creation
        // and parameter succeeded.
        if (status != 0)
            throw new X400SEException(status);
        // 801: binary string body part parameter
        status = X400.x400_bodypartaddbyteparam(bp, 801, getData(), getData().length);
        if (status != 0)
            throw new X400SEException(status);
        status = X400ms.x400_ms_msgaddbodypart(msmessage, bp);
        if (status != 0)
            throw new X400SEException(status);
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        Tracer.debug("writeTo OutputStream");
        os.write(getData());
        os.flush();
    }

    @Override
    public void writeTo(XMLStreamWriter writer, boolean base64Attachment) throws XMLStreamException {
        Tracer.debug("writeTo XmlStream");
        writer.writeStartElement("Part");
        writer.writeAttribute("type", "BINARY");
        writer.writeStartElement("Data");
        writer.writeAttribute("encoding", "base64");
        writer.writeCharacters(new String(Encoder.encode(getData())));
        writer.writeEndElement();
        writer.writeEndElement();//part
        writer.flush();
    }
}
