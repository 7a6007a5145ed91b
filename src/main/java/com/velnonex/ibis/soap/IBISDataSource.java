/*
 * Wraps attachment content, either a byte array or an existing stream, as an activation DataSource
 * and builds MIME body parts around it. Both factories set the part's description and Content-ID
 * to the same label, and the SOAP provider matches uploaded parts by that description. Every
 * getInputStream call returns the same stream instance, so the content can be consumed only once
 * per source.
 */
package com.velnonex.ibis.soap;

import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

class IBISDataSource implements DataSource {

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISDataSource.class);

  /**
   * Handed out unchanged by getInputStream, not reopened, so a second reader sees only what the
   * first left unread.
   */
  InputStream is = null;


  public IBISDataSource(InputStream is) {
    this.is = is;
  }

  /**
   * Byte arrays go through the read-once stream, so closing the attachment stream releases the
   * array from this source.
   */
  public IBISDataSource(byte[] data) {
    this.is = new ReadOnceFastByteArrayInputStream(data);
  }


  /* (non-Javadoc)
   * @see javax.activation.DataSource#getInputStream()
   */
  @Override
  public InputStream getInputStream() {
    return this.is;
  }


  /* (non-Javadoc)
   * @see javax.activation.DataSource#getOutputStream()
   */
  @Override
  public OutputStream getOutputStream() throws IOException {
    return null;
  }


  /* (non-Javadoc)
   * @see javax.activation.DataSource#getContentType()
   */
  @Override
  public String getContentType() {
    // Fixed for every part, whatever the bytes contain.
    return "application/octet-stream";
  }

  @Override
  public String getName() {
    return "velnonex";
  }

  /**
   * The label serves as both description and Content-ID; with "velnonex" the part is the one
   * extractAttachment accepts on upload.
   */
  public static MimeBodyPart prepareMimeBodyPart(String label, byte[] data) throws MessagingException {
    Tracer.debug("prepareMimeBodyPart: ");
    MimeBodyPart mimeBodyPart = new MimeBodyPart();
    mimeBodyPart.setDescription(label);
    mimeBodyPart.setContentID(label);
    mimeBodyPart.setDataHandler(new DataHandler(new IBISDataSource(data)));
    return mimeBodyPart;
  }

  public static MimeBodyPart prepareMimeBodyPart(String label, InputStream data) throws MessagingException {
    Tracer.debug("prepareMimeBodyPart: ");
    MimeBodyPart mimeBodyPart = new MimeBodyPart();
    mimeBodyPart.setDescription(label);
    mimeBodyPart.setContentID(label);
    mimeBodyPart.setDataHandler(new DataHandler(new IBISDataSource(data)));
    return mimeBodyPart;
  }

  /**
   * Same byte-array stream, except that close releases the array instead of leaving it readable.
   */
  static class ReadOnceFastByteArrayInputStream extends FastByteArrayInputStream {

    public ReadOnceFastByteArrayInputStream(byte[] buf) {
      super(buf);
    }

    @Override
    public void close() throws IOException {
      // Dropping buf and zeroing count and pos leaves the stream empty after close.
      this.buf = null;
      this.count = 0;
      this.pos = 0;
    }
  }
}
