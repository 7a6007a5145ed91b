/*
 * Holds one X.400 message recipient: a type code, an O/R address, and notification and report
 * levels that are reset to 0 when out of range. It writes itself either as a To, Cc or Bcc XML
 * element or into a native MSMessage through X400ms calls. Instances order by their type code
 * alone.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.IBISTracer;
import com.isode.x400api.MSMessage;
import com.isode.x400api.Recip;
import com.isode.x400api.X400ms;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class X400SERecipient extends X400SEXMLSerializer implements X400SEMSMessageSerializer, Comparable<X400SERecipient> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(X400SERecipient.class);

  /**
   * Type codes also set the sort order through compareTo: PRIMARY (0x10001) comes before CC, CC
   * before BCC, and ORIGINATOR (0x10004) comes last.
   */
  public static final int ORIGINATOR = 0x10004;
  public static final int PRIMARY = 0x10001;
  public static final int CC = 0x10002;
  public static final int BCC = 0x10003;

  private int type = PRIMARY;
  private String orAddress;

  private int requestNotification;
  private int requestReport;

  /**
   * Goes through the setters, so out-of-range levels passed here become 0.
   */
  public X400SERecipient(int type, String orAddress, int requestNotification, int requestReport) {
    this.type = type;
    this.orAddress = orAddress;
    setRequestNotification(requestNotification);
    setRequestReport(requestReport);
  }

  public int getType() {
    return type;
  }

  public String getORAddress() {
    return orAddress;
  }

  public void setORAddress(String orAddress) {
    this.orAddress = orAddress;
  }

  public int getRequestNotification() {
    return requestNotification;
  }

  public void setRequestNotification(int requestNotification) {
    // Only 1 to 7 is kept. For example 8, 0 or -1 are all stored as 0, which means no notification
    // is requested.
    if (requestNotification > 0 && requestNotification <= 7) {
      this.requestNotification = requestNotification;
    } else {
      this.requestNotification = 0;
    }
  }

  public int getRequestReport() {
    return requestReport;
  }

  public void setRequestReport(int requestReport) {
    // Only 1 or 2 is kept. A value of 3 is stored as 0, so no report parameter is added later.
    if (requestReport > 0 && requestReport <= 2) {
      this.requestReport = requestReport;
    } else {
      this.requestReport = 0;
    }
  }

  /**
   * Any type other than BCC or CC, including ORIGINATOR, is written as a To element. The
   * base64Attachment flag has no effect for recipients.
   */
  public void writeTo(XMLStreamWriter writer, boolean base64Attachment) throws XMLStreamException {
    if (type == BCC) {
      writer.writeStartElement("Bcc");
    } else if (type == CC) {
      writer.writeStartElement("Cc");
    } else {
      writer.writeStartElement("To");
    }
    writer.writeAttribute("requestNotification", String.valueOf(getRequestNotification()));
    writer.writeAttribute("requestReport", String.valueOf(getRequestReport()));
    writer.writeCharacters(getORAddress());
    writer.writeEndElement();
  }

  public void writeTo(MSMessage msg) throws X400SEException {

    Tracer.debug("add recipient:" + getORAddress() + " requestReport:" + getRequestReport() + " requestNotification:" + getRequestNotification());

    Recip recip = new Recip();
    // Each call returns a status, and any nonzero status throws at once, so the parameters after
    // the failing call are not added.
    int status = X400ms.x400_ms_recipnew(msg, getType() | 0x20000, recip);
    if (status != 0) throw new X400SEException(status);

    status = X400ms.x400_ms_recipaddstrparam(recip, 1, getORAddress(), -1);
    if (status != 0) throw new X400SEException(status);

    // An originator gets only its address. Other recipients always get parameter 202 set to 1,
    // plus the report and notification parameters when their level is above 0.
    if (getType() != ORIGINATOR) {
      status = X400ms.x400_ms_recipaddintparam(recip, 202, 1);
      if (status != 0) throw new X400SEException(status);

      if (getRequestReport() > 0) {
        status = X400ms.x400_ms_recipaddintparam(recip, 203, getRequestReport());
        if (status != 0) throw new X400SEException(status);
      }

      if (getRequestNotification() > 0) {
        status = X400ms.x400_ms_recipaddintparam(recip, 223, getRequestNotification());
        if (status != 0) throw new X400SEException(status);
      }
    }
  }

  public int compareTo(X400SERecipient rec) {
    // Compares by type alone, so two recipients of the same type compare as equal whatever their
    // addresses.
    if (getType() == rec.getType()) return 0;
    if (getType() > rec.getType()) return 1;
    return -1;
  }
}
