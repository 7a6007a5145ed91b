/*
 * Holds one X400 message, report or probe: header values, report details, recipients and body
 * parts. Values arrive through setters; the XML list reader, for example, uses setSubject,
 * addRecipient and addBodyPart. They leave through writeTo, which writes them as child elements in
 * a fixed order, followed by each recipient and each body part. The recipient and part collections
 * are created on first access, so their getters never return null. Conversion into an MSMessage is
 * refused.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.IBISTracer;
import com.isode.x400api.MSMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * root representation of an X400 SE message
 */
class X400SEMessage extends X400SEMessagePart {

  private static final IBISTracer Tracer = IBISTracer.getTracer(X400SEMessage.class);
  static final String TYPE_MESSAGE = "message";
  static final String TYPE_REPORT = "report";
  static final String TYPE_PROBE = "probe";
  private int sequenceNumber;
  /**
   * The type defaults to message. isReport() compares against this value to decide whether report
   * fields are written.
   */
  private String type = TYPE_MESSAGE;
  private String messageID;
  private String subjectID;
  private String subject;
  private Date sentDate;
  private int contentLength;
  private String from;
  private boolean isIPN;
  private String subjectIPM;
  private String ipmID;
  private Collection<X400SERecipient> recipients;
  private List<X400SEMessagePart> bodyParts;

  // report fields
  private boolean nonDeliveryReport;
  private String supplementaryInfo;
  private String nonDeliveryReason;
  private String nonDeliveryDiagnostic;
  /**
   * The boxed codes stay null until set, unlike the primitive fields, which start at 0 or false.
   */
  private Integer nonDeliveryReasonCode;
  private Integer nonDeliveryDiagnosticCode;
  private Date deliveryDate;

  public X400SEMessage () {
  }

  public final int getSequenceNumber () {
    return sequenceNumber;
  }

  public final void setSequenceNumber (int sequenceNumber) {
    this.sequenceNumber = sequenceNumber;
  }

  public final String getSubject () {
    return subject;
  }

  public final void setSubject (String subject) {
    this.subject = subject;
  }

  public final String getType () {
    return type;
  }

  public final void setType (String type) {
    this.type = type;
  }

  final boolean isMessage () {
    return TYPE_MESSAGE.equals(type);
  }

  final boolean isReport () {
    return TYPE_REPORT.equals(type);
  }

  public final String getMessageID () {
    return messageID;
  }

  public final void setMessageID (String messageID) {
    this.messageID = messageID;
  }

  public final String getSubjectID () {
    return subjectID;
  }

  public final void setSubjectID (String subjectID) {
    this.subjectID = subjectID;
  }

  public final void setSentDate (String submissionTime) {
    try {
      // Parses with the shared UTC formatter. On any parse failure the previous value, initially
      // null, is kept without notice.
      sentDate = X400SEUtils.getUTCDateTimeFomratter().parse(submissionTime);
    } catch (Exception ex) {
    }
  }

  public final Date getSentDate () {
    return sentDate;
  }

  public final int getContentLength () {
    return contentLength;
  }

  public final void setContentLength (int size) {
    this.contentLength = size;
  }

  public final String getFrom () {
    return from;
  }

  public final void setFrom (String from) {
    this.from = from;
  }

  public final boolean isIPN () {
    return isIPN;
  }

  public void setIPN (boolean IPN) {
    this.isIPN = IPN;
  }

  public Collection<X400SERecipient> getRecipients () {
    // Recipients are held in a TreeSet ordered by X400SERecipient.compareTo. They are written in
    // that order, not in arrival order, and a recipient that compares equal to one already present
    // is dropped.
    if (recipients == null) recipients = new TreeSet<X400SERecipient>(new RecipientComparator ());
    return recipients;
  }

  public void addRecipient (X400SERecipient recipient) {
    getRecipients().add(recipient);
  }

  public final void addBodyPart (X400SEMessagePart part) {
    // Null parts are ignored rather than stored, so writeTo never meets a null entry.
    if (part == null) return;
    getBodyParts().add(part);
  }

  public final List<X400SEMessagePart> getBodyParts () {
    // An ArrayList keeps insertion order, so parts are written in the order they were added.
    if (bodyParts == null) bodyParts = new ArrayList<X400SEMessagePart>(1);
    return bodyParts;
  }

  public final String getSubjectIPM () {
    return subjectIPM;
  }

  public void setSubjectIPM (String subjectIPM) {
    this.subjectIPM = subjectIPM;
  }

  public final String getIPMID () {
    return ipmID;
  }

  public void setIPMID (String ipmID) {
    this.ipmID = ipmID;
  }

  public String getNonDeliveryDiagnostic () {
    return nonDeliveryDiagnostic;
  }

  public void setNonDeliveryDiagnostic (String nonDeliveryDiagnostic) {
    this.nonDeliveryDiagnostic = nonDeliveryDiagnostic;
  }

  public String getNonDeliveryReason () {
    return nonDeliveryReason;
  }

  public void setNonDeliveryReason (String nonDeliveryReason) {
    this.nonDeliveryReason = nonDeliveryReason;
  }

  public boolean isNonDeliveryReport () {
    return nonDeliveryReport;
  }

  public void setNonDeliveryReport (boolean nonDeliveryReport) {
    this.nonDeliveryReport = nonDeliveryReport;
  }

  public String getSupplementaryInfo () {
    return supplementaryInfo;
  }

  public void setSupplementaryInfo (String supplementaryInfo) {
    this.supplementaryInfo = supplementaryInfo;
  }

  public Integer getNonDeliveryDiagnosticCode () {
    return nonDeliveryDiagnosticCode;
  }

  public void setNonDeliveryDiagnosticCode (Integer nonDeliveryDiagnosticCode) {
    this.nonDeliveryDiagnosticCode = nonDeliveryDiagnosticCode;
  }

  public Integer getNonDeliveryReasonCode () {
    return nonDeliveryReasonCode;
  }

  public void setNonDeliveryReasonCode (Integer nonDeliveryReasonCode) {
    this.nonDeliveryReasonCode = nonDeliveryReasonCode;
  }

  public Date getDeliveryDate () {
    return deliveryDate;
  }

  public void setDeliveryDate (Date deliveryDate) {
    this.deliveryDate = deliveryDate;
  }

  @Override
  public String toString () {
    try {
      return
        "SN:"+ getSequenceNumber() + 
        " IPN:"+ isIPN() + 
        " Type:"+ getType() + 
        " Size:"+ getContentLength() + 
        " SubmissionTime:"+ ((getSentDate() == null) ? "" : X400SEUtils.getUTCDateTimeFomratter().format(getSentDate())) + 
        " Subject:"+ getSubject();
    } catch (Throwable ex) {
      // Any error while building the text, such as a formatter failure, is logged and yields an
      // empty string, so toString itself does not throw.
      Tracer.debug(ex);
      return "";
    }
  }

  @Override
  public void writeTo (XMLStreamWriter writer, boolean base64Attachment) throws XMLStreamException {
    Tracer.debug("writeTo XmlStream");
    // An X400SEMSMessage is written without its own Message wrapper and without a flush. The code
    // writing it must open and close the enclosing element itself.
    if (!(this instanceof X400SEMSMessage))
      writer.writeStartElement("Message");
    //ms further message properties
    writeElement(writer, "Sequence-Number", getSequenceNumber());
    writeElement(writer, "Type", getType());
    writeElement(writer, "Message-ID", getMessageID());
    writeElement(writer, "Subject-ID", getSubjectID());
    writeElement(writer, "Content-Length", getContentLength());
    writeElement(writer, "Sent-Date", getSentDate());
    // Delivery date and supplementary info appear only for type report. The four non-delivery
    // fields additionally require the non-delivery flag.
    if (isReport()){
      writeElement(writer, "Delivery-Date", getDeliveryDate());
      writeElement(writer, "Supplementary-Info", getSupplementaryInfo());
      if(isNonDeliveryReport()){
          writeElement(writer, "Non-Delivery-Reason-Code", getNonDeliveryReasonCode());
          writeElement(writer, "Non-Delivery-Reason",getNonDeliveryReason());
          writeElement(writer, "Non-Delivery-Diagnostic-Code",getNonDeliveryDiagnosticCode());
          writeElement(writer, "Non-Delivery-Diagnostic", getNonDeliveryDiagnostic());
      }
    }
    
    //ipn props
    writeElement(writer, "isIPN", isIPN());
    writeElement(writer, "Subject-IPM", getSubjectIPM());
    writeElement(writer, "IPM-ID", getIPMID());
    //message properties
    writeElement(writer, "Subject", getSubject());
    writeElement(writer, "From", getFrom());
    //recipients
    for (X400SERecipient rec : getRecipients()) {
      // Recipients are always written with false, whatever flag the caller passed; only body parts
      // receive base64Attachment.
      rec.writeTo(writer, false);
    }
    //body parts
    for (X400SEMessagePart part : getBodyParts()) {
      part.writeTo(writer, base64Attachment);
    }
    if (!(this instanceof X400SEMSMessage)) {
      writer.writeEndElement();
      // The flush comes only after the closing tag, so a complete Message element reaches the
      // output.
      writer.flush();
    }
  }

  @Override
  public void writeTo (MSMessage msmessage) throws X400SEException {
    // This class serialises only to XML; writing into an MSMessage always throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  private static class RecipientComparator implements Comparator<X400SERecipient> {
    @Override
    public int compare (X400SERecipient rec, X400SERecipient rec1) {
      // Delegates to the recipients' own ordering. Two recipients returning 0 count as duplicates
      // in the TreeSet built by getRecipients.
      return rec.compareTo(rec1);
    }
  }

}
