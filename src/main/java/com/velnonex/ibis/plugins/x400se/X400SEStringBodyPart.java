/*
 * Represents one text body part, keyed by a type name that fixes the Java charset used for stream
 * output. Writing into a native MSMessage takes two paths: IA5 text becomes a plain attachment,
 * and any other type becomes a general text body part tagged with an X400 charset id and filled
 * from either raw bytes or the string. The same content can also be written as bytes to an
 * OutputStream, or as a Part/Data XML element with optional base64.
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
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class X400SEStringBodyPart extends X400SEMessageBodyPart {

  private static final IBISTracer Tracer = IBISTracer.getTracer(X400SEStringBodyPart.class);

  /** type of the body part */
  private String type;

  /** character set of the string data */
  private String charset;

  /** string data of the body part */
  private String strVal;

  /**
   * optional binary data; if set, it is written to the message and to XML
   * instead of the string data.
   */
  private byte[] data;

  /**
   * IA5 maps to US-ASCII and ISO8859_2 to ISO-8859-2. Any other type, such as ISO8859_1,
   * ISO8859_1_RAW or an unknown name, falls back to ISO-8859-1.
   */
  X400SEStringBodyPart(String pType) {
    type = pType;
    if ("IA5".equals(pType)) {
      charset = "US-ASCII"; // IA5
    } else if ("ISO8859_2".equals(pType)) {
      charset = "ISO-8859-2"; // ISO 8859 Latin 2
    } else {
      charset = "ISO-8859-1"; // ISO 8859 Latin 1 (Western European)
    }
  }

  public String getType() {
    return type;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * A part whose value was never set reads as an empty string, so the writers below never see null
   * text.
   */
  public String getValue() {
    if (strVal == null) return "";
    return strVal;
  }

  public void setValue(String value) {
    strVal = value;
  }

  public void writeTo(MSMessage msmessage) throws X400SEException {

    if ("IA5".equals(type)) {
      // add IA5 string attachment
      Tracer.debug("add IA5 body part");
      // The IA5 path sends only the string, with its length in chars. Any raw data set on the part
      // is not used here.
      int status = X400ms.x400_ms_msgaddattachment(msmessage, 401, getValue(), getValue().length(), new byte[0]);
      if (status != 0) throw new X400SEException(status);
    } else {
      // add string body part
      Tracer.debug("add general text body part");

      BodyPart bp = new BodyPart();
      int status = X400.x400_bodypartnew(407, bp);
      if (status != 0) throw new X400SEException(status);

      // IA5 never reaches this point, so only ISO8859_2 gets its own id and every other type gets
      // the Latin 1 id.
      String x400Charset = getX400Charset(type);
      Tracer.debug("use charset " + x400Charset);

      status = X400.x400_bodypartaddstrparam(bp, 802, x400Charset, x400Charset.length());
      if (status != 0) throw new X400SEException(status);

      // Raw data, when present, takes the place of the string.
      if (getData() != null) {
        status = X400.x400_bodypartaddbyteparam(bp, 812, getData(), getData().length);
        if (status != 0) throw new X400SEException(status);
      } else {
        // The length passed is the UTF-8 byte count, not the char count. For example "é" is 1 char
        // but 2 bytes. If encoding fails the length stays 0.
        int len = 0;
        try {
          CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
          ByteBuffer bb = encoder.encode(CharBuffer.wrap(getValue()));
          len = bb.limit();
        } catch (Exception e) { }

        status = X400.x400_bodypartaddstrparam(bp, 801, getValue(), len);
        if (status != 0) throw new X400SEException(status);
      }

      status = X400ms.x400_ms_msgaddbodypart(msmessage, bp);
      if (status != 0) throw new X400SEException(status);
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    Tracer.debug("writeTo OutputStream");
    // Uses the charset chosen in the constructor. Characters that charset cannot represent are
    // replaced by getBytes, and raw data is not written.
    os.write(getValue().getBytes(charset));
  }

  public void writeTo(XMLStreamWriter writer, boolean base64Attachment) throws XMLStreamException {
    Tracer.debug("writeTo XmlStream");

    writer.writeStartElement("Part");
    writer.writeAttribute("type", type);

    writer.writeStartElement("Data");

    // Base64 is used when raw data exists or the caller asks for it. The charset attribute is
    // always UTF-8, even for raw data.
    if (data != null || base64Attachment) {
      writer.writeAttribute("encoding", "base64");
      writer.writeAttribute("charset", "UTF-8");
      if (data != null) {
        try {
          // Base64 output is plain ASCII, so decoding it as US-ASCII keeps it unchanged.
          writer.writeCharacters(new String(Encoder.encode(data), "US-ASCII"));
        } catch (UnsupportedEncodingException e) { }
      } else {
        try {
          writer.writeCharacters(new String(Encoder.encode(getValue().getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) { }
      }
    } else {
      // Plain text is written as-is, and the XML writer escapes markup characters.
      writer.writeCharacters(getValue());
    }
    writer.writeEndElement();

    writer.writeEndElement();

    // Flushes after each part, so a part's XML reaches the underlying stream before the next part
    // is written.
    writer.flush();
  }

  /**
   * Returns the X400 character set identifier for the given body part type.
   */
  private String getX400Charset(String type) {
    // Returns one of only two ids, chosen by whether the type is ISO8859_2.
    if ("ISO8859_2".equals(type)) {
      return "1 6 101"; // ISO 8859 Latin 2
    } else {
      return "1 6 100"; // ISO 8859 Latin 1 (Western European)
    }
  }

  /**
   * Checks encoding of data. Gives back true if data can be encoded/decoded with given encoding.
   */
  private boolean checkEncoding(String data, String encoding) {
    try {
      byte[] bytes = data.getBytes(encoding);
      String decoded = new String(bytes, encoding);
      return (data.equals(decoded));
    } catch (Throwable ex) {
      Tracer.debug(ex);
      return false;
    }
  }
}
