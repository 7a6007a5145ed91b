/*
 * Holds a file's name, last-modified time and the binary data inherited from X400SEBinaryBodyPart,
 * and writes them out in one of two ways: as a body part added to an X.400 message-store message,
 * or as a FILE "Part" element in an XML stream. On the message path every native call returns a
 * status, and any nonzero status stops the build with an X400SEException.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.isode.x400api.BodyPart;
import com.isode.x400api.MSMessage;
import com.isode.x400api.X400;
import com.isode.x400api.X400ms;

import java.util.Date;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class X400SEFileTransferBodyPart extends X400SEBinaryBodyPart
{
  private final static IBISTracer Tracer = IBISTracer.getTracer( X400SEFileTransferBodyPart.class );

  private String fileName;
  private Date lastModified;

  public String getFileName() { return fileName; }
  public void setFileName( String fileName ) { this.fileName = fileName; }

  public Date getLastModified() { return lastModified; }
  public void setLastModified( Date lastModified ) { this.lastModified = lastModified; }

  /**
   * Creates a new body part, adds the name, the data length, a zero integer parameter and the
   * bytes, then attaches it to msmessage. A failure before the last call throws, so nothing is
   * attached. fileName and the data must both be set, because their lengths are read.
   */
  public void writeTo( MSMessage msmessage ) throws X400SEException
  {
    Tracer.debug( "writeBodyPart" );

    BodyPart bp = new BodyPart();
    int status;

    status = X400.x400_bodypartnew( 406, bp );
    if( status != 0 )
      throw new X400SEException( status );

    status = X400.x400_bodypartaddstrparam( bp, 807, fileName, fileName.length() );
    if( status != 0 )
      throw new X400SEException( status );

    status = X400.x400_bodypartaddintparam( bp, 811, getData().length );
    if( status != 0 )
      throw new X400SEException( status );

    status = X400.x400_bodypartaddintparam( bp, 803, 0 );
    if( status != 0 )
      throw new X400SEException( status );

    status = X400.x400_bodypartaddbyteparam( bp, 801, getData(), getData().length );
    if( status != 0 )
      throw new X400SEException( status );

    status = X400ms.x400_ms_msgaddbodypart( msmessage, bp );
    if( status != 0 )
      throw new X400SEException( status );
  }

  public void writeTo( XMLStreamWriter writer, boolean base64Attachment ) throws XMLStreamException
  {
    Tracer.debug( "writeTo XmlStream" );

    writer.writeStartElement( "Part" );
    writer.writeAttribute( "type", "FILE" );

    writer.writeStartElement( "Data" );

    // write out the name
    if( getFileName() != null )
      writer.writeAttribute( "name", getFileName() );

    // Attributes must be written before writeCharacters, because StAX accepts attributes only
    // directly after a start element.
    if( getLastModified() != null )
      writer.writeAttribute( "lastModified", new ISO8601DateTimeFormat().format( getLastModified() ) );

    writer.writeAttribute( "encoding", "base64" );

    // write out the data (base64)
    writer.writeCharacters( new String( Encoder.encode( getData() ) ) );

    writer.writeEndElement(); // Data
    writer.writeEndElement(); // Part

    // Flushes so the finished element reaches the underlying output.
    writer.flush();
  }
}
