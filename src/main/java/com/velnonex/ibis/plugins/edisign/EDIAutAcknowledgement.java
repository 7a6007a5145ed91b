package com.velnonex.ibis.plugins.edisign;

import java.sql.Date;
import java.util.Calendar;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * The class {@link EDIAutAcknowledgement} is responsible for generating the 
 * corresponding authentication acknowledgment message for an already signed EDIFACT
 * message. The {@link EDIAutAcknowledgement} is based on the APACS
 * acknowledgment generation.
 * <br> <br>
 * <b>Important Note:</b>
 * The message identifier (UNH) is set to be fixed literal AUTACK with value set to
 * internal release number 1:UN:APACS
 */
public final class EDIAutAcknowledgement {
  
  /**
   * Generates the EDIFACT authentication acknowledgement message.
   * The generated message is as follows:
   * <table>
   * <tr><td> UNH+1+AUTACK:4:1:UN:APACS'
   * <tr><td> USH+7+1+3+1+2+1+1++++1:yyyymmdd:hhmmss'
   * <tr><td>   USA+1:16:1:16:1'
   * <tr><td>     USC+$CertificateReference+4:::1:1'
   * <tr><td>       USB+1+5:$CurrentDate:$CurrentTime+Sender'
   * <tr><td>         USX+$ControlReference'
   * <tr><td>           USY+1+1:<signature hex string>'
   * <tr><td> UST+1+4'
   * <tr><td> UNT+9+1'
   * </table>
   * <br>
   * <b>Important Note:</b>
   * The message identifier (UNH) is set to be fixed literal AUTACK with value set to
   * internal release number 1:UN:APACS
   * @param signedMessageByte The signed message byte of the corresponding EDIFACT
   * signed message as a byte array.
   * @param certificateReference The certificate reference as 
   * {@link String}
   * @param controlReference The control reference as {@link String} 
   * (value corresponding to the incoming security trailer (USX) segment)
   * @param multilineAcknowledgement A {@link Boolean} which indicates if the 
   * generated acknowledgment should be multiline. If set to true, the generated
   * acknowledgment will be multiline with one segment per line.
   * @return The generated acknowledgment message as a String.
   */
  public String generateAutAckMessage(final byte[] signedMessageByte, 
      final String certificateReference, final String controlReference, 
      final boolean multilineAcknowledgement) {
    
    // Get current system time.
    Date signingDate = new Date(Calendar.getInstance().getTimeInMillis());

    // Segments are appended in a fixed order, and the literal count in UNT depends on exactly this
    // sequence. signingDate is read once above, so USH and USB carry the same date and time.
    StringBuilder autAcknowledgement = new StringBuilder();
    // Generic UNH segment generation follows
    buildUNH(autAcknowledgement);
    // In multiline mode a "\n" follows every segment including UNT, so the result ends with a line
    // break. Otherwise segments are separated only by the segment delimiter.
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);
    
    // Generic USH segment generation follows
    buildUSH(signingDate, autAcknowledgement);
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);
    
    // Generic USA segment generation follows
    buildUSA(autAcknowledgement);
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);
    
    // Generic USC segment generation follows
    buildUSC(certificateReference, autAcknowledgement);
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);
        
    // Generic USB segment generation follows
    buildUSB(signingDate, autAcknowledgement);
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);        
    
    // Generic USX segment generation follows
    buildUSX(controlReference, autAcknowledgement);
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);
    // Generic USY segment generation follows
    buildUSY(signedMessageByte, autAcknowledgement);
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);
    
    // Generic UST segment generation follows
    buildUST(autAcknowledgement);
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);
    
    // Generic UNT segment generation follows
    buildUNT(autAcknowledgement);
    generateMultilineAutAcknowledgement(multilineAcknowledgement, 
                                        autAcknowledgement);
    
    // The builder is local, and the class holds no fields, so repeated calls on one instance do
    // not share output.
    return autAcknowledgement.toString();
  }
  /**
   * Generate UNT segment:
   * <table>
   * <tr><td>UNT+<Segment count>+1</td></tr>
   * </table>
   * where segment count is hard coded to 9.
   * @param acknowledgement The StringBuilder to which the UNT segment is added.
   */
  private void buildUNT(final StringBuilder acknowledgement) {
    // The 9 is a literal equal to the nine segments written by generateAutAckMessage, UNH through
    // UNT inclusive. Adding or removing a segment there requires changing this number.
    acknowledgement.append("UNT");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("9");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    // This 1 repeats the message reference written in UNH and must stay equal to it.
    acknowledgement.append("1");    
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
    
  }
  
  /**
   * Generate UST segment:
   * <table>
   * <tr><td>UST+1+4</td></tr>
   * </table>
   * @param acknowledgement The StringBuilder to which the UST segment is added.
   */
  private void buildUST(StringBuilder acknowledgement) {
    // Both elements are fixed literals and do not depend on the input.
    acknowledgement.append("UST");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("4");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
  }
  
  /**
   * Generate USA segment:
   * <table>
   * <tr><td>USA+1:16:1:16:1</td></tr>
   * </table>
   * @param acknowledgement The StringBuilder to which the USA segment is added.
   */
  private void buildUSA(StringBuilder acknowledgement) {
    // The whole USA segment is fixed and takes no input.
    acknowledgement.append("USA");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("16");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("16");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
  }
  
  /**
   * Generate UNH segment:
   * <table>
   * <tr><td>UNH+1+AUTACK:4:1:UN:APACS</td></tr>
   * </table>
   * @param acknowledgement The StringBuilder to which the UNH segment is added.
   */
  private void buildUNH(StringBuilder acknowledgement) {
    acknowledgement.append("UNH");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    // Message reference 1, which UNT repeats as its last element.
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("AUTACK");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("4");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("UN");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("APACS");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
  }
  
  /**
   * Generate USY segment:
   * <table>
   * <tr><td>USY+1+1:FF123FFEEFF2231...</td></tr>
   * </table>
   * @param signedMessageByte The byte array of the signed message which is
   * appended as upper case hex string.
   * @param acknowledgement The StringBuilder to which the USY segment is added.
   */
  private void buildUSY( final byte[] signedMessageByte, 
      StringBuilder acknowledgement) {   
    acknowledgement.append("USY");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    // Hex.encodeHex with false yields uppercase digits, two per byte, e.g. bytes 0x0A and 0xFF
    // give "0AFF". An empty array leaves nothing after the composite delimiter. The char array is
    // appended as characters, not as an object reference.
    acknowledgement.append(Hex.encodeHex(signedMessageByte, false));
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
  }

  /**
   * Generate USX segment:
   * <table>
   * <tr><td>USX+Control Reference</td></tr>
   * </table>
   * @param controlReference The control reference value corresponding to
   * the referenced message. This is the control reference of the USX segment
   * of the signed message under consideration.
   * @param acknowledgement The StringBuilder to which the USX segment is added.
   */
  private void buildUSX( final String controlReference, 
      StringBuilder acknowledgement) {
    acknowledgement.append("USX");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    // controlReference is appended exactly as given, with no escaping of delimiter characters. A
    // null value appends the text "null", as StringBuilder does.
    acknowledgement.append(controlReference);
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
  }
  /**
   * Generate USB segment:
   * <table>
   * <tr><td>USB+1+5:$CurrentDate:$CurrentTime+Sender</td></tr>
   * </table>
   * @param signingDate The signing date represented by {@link Date} value.
   * @param acknowledgement The StringBuilder to which the USB segment is added.
   */
  private void buildUSB(Date signingDate, 
      StringBuilder acknowledgement) {
    acknowledgement.append("USB");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("5");
    acknowledgement.append(EDISignatureUtilityConstants.
        SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    // DateFormatUtils uses the default time zone. java.sql.Date keeps the full millisecond value,
    // so HHmmss prints the real time of day. HH is the 24-hour clock, e.g. 2:05:09 PM gives
    // "140509", and the date part is always 8 digits.
    acknowledgement.append(DateFormatUtils.format(signingDate, "yyyyMMdd"));
    acknowledgement.append(EDISignatureUtilityConstants.
        SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append(DateFormatUtils.format(signingDate, "HHmmss"));    
    // An element delimiter, not a composite one, so Sender forms its own element:
    // USB+1+5:date:time+Sender.
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    // The party is always the sender.
    acknowledgement.append("Sender");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
  }
  /**
   * Generate USC segment of the following format:
   * <table>
   * <tr><td>USC+certificate reference+4:::1:1</td></tr>
   * </table>
   * @param certificateReference the certificate reference as a {@link String}
   * @param acknowledgement The StringBuilder to which the USC segment is added.
   */
  private void buildUSC(final String certificateReference, 
                        StringBuilder acknowledgement) {
    
    acknowledgement.append("USC");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    // Appended verbatim like the control reference. Delimiter characters inside it are not
    // escaped, and null becomes "null".
    acknowledgement.append(certificateReference);
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("4");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    // Together with the delimiter above and the next one, this produces "4:::", i.e. two empty
    // components between 4 and the trailing 1:1.
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append("1");    
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);
  }

  /**
   * Generate USH segment of the following format:
   * <table>
   * <tr><td> USH+7+1+3+1+2+1+1++++1:yyyymmdd:hhmmss'</tr></td>
   * </table>
   * where yyyymmdd and hhmmss is the signing time.
   * @param signingDate The signing date represented by {@link Date} value.
   * @param acknowledgement The StringBuilder to which the USH segment is added.
   */
  private void buildUSH(Date signingDate, 
      StringBuilder acknowledgement) {
    acknowledgement.append("USH");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("7");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("3");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("2");    
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    // With the delimiters directly before and after, four element delimiters in a row give
    // "1++++1", i.e. three empty elements before the security date and time composite.
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_ELEMENT_DELIMITER);
    acknowledgement.append("1");
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    // Same signingDate and patterns as USB, so the USH and USB timestamps always agree.
    acknowledgement.append(DateFormatUtils.format(signingDate, "yyyyMMdd"));
    acknowledgement.append(EDISignatureUtilityConstants.
                           SECURITY_COMPOSITE_ELEMENT_DELIMITER);
    acknowledgement.append(DateFormatUtils.format(signingDate, "HHmmss"));
    acknowledgement.append(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER);    
  }
  /**
   *  Appends a line break to the AUTACK message if 
   *  <code>multiLineMessage</code> is set to true
   * @param multiLineMessage Boolean value which indicates if the AUTACK
   * message is multiline or not.
   * @param acknowledgement The StringBuilder to which the line break is added.
   */
  private void generateMultilineAutAcknowledgement(boolean multiLineMessage,
      StringBuilder acknowledgement) {
    // Only "\n" is added, never "\r\n", and nothing is added when the flag is false.
    if (multiLineMessage) {
      acknowledgement.append("\n");
    }
  }
}
