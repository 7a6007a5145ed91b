/*
 * Converts JavaMail MIME messages to and from a dom4j XML tree rooted at IBISMime, whose Header,
 * Parameter, Content and Part elements mirror a part's headers, body and nested multipart
 * children; it also builds messages from a servlet request body or a URLConnection. toXMLDocument
 * repairs the Content-Type and saves changes, then walks the part tree recursively through
 * addPartToNode. The Document constructor walks the XML back through parseElement and getMimeType
 * and then saves. Both paths read the Message-ID before saveChanges and put it back afterwards,
 * since saving may generate a new one. The updateHeaders and updateMessageID flags gate the header
 * refresh that saveChanges triggers, and defaultCharset carries the first charset seen on this
 * instance over to later parts that declare none.
 */
package com.velnonex.ibis.utils.mime;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StreamDataSource;
import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.util.LineOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.MimeType;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Keeps the JavaMail MimeMessage behaviour and adds the XML mapping, plus switches that can
 * suppress header regeneration when saving or writing.
 */
public class IBISMimeMessage extends MimeMessage {
  
  private final static IBISTracer Tracer = IBISTracer.getTracer(IBISMimeMessage.class);
  /**
   * Prefix of an RFC 2047 encoded word; a parameter value starting with it is decoded with
   * MimeUtility rather than reinterpreted as request bytes.
   */
  private static final String ENCODED_WORD = "=?";
  
  /**
   * Encoding written into the XML declaration and used as the charset when parameter values and
   * header text are encoded on the way back from XML; the Document constructor copies it from the
   * parsed document before parsing starts.
   */
  private String _documentEncoding = "UTF-8";
  /**
   * When false, updateHeaders skips the superclass refresh, so saveChanges keeps the headers as
   * they stand.
   */
  private boolean updateHeaders = true;
  /**
   * When false, only the Message-ID step of the refresh is skipped.
   */
  private boolean updateMessageID = true;
  /**
   * Set from the first part that yields a charset in addPartToNode and kept for the life of the
   * instance, so it also affects later toXMLDocument calls.
   */
  private String defaultCharset;
  
  public IBISMimeMessage(MimeMessage source) throws MessagingException {
    super(source);
  }

  /**
   * Builds a message without a mail session.
   */
  public IBISMimeMessage() {
    super((Session)null);
  }
  
  public IBISMimeMessage(Session session) {
    super(session);
  }
  
  public IBISMimeMessage(Session session, InputStream is) throws MessagingException {
    super(session,is);
  }
  
  /**
   * Rebuilds a message from an XML tree in the IBISMime layout; any failure during parsing is
   * logged and then rethrown to the caller.
   */
  public IBISMimeMessage(Session session, Document doc) throws Exception {
    super(session);
    // The encoding must be taken over before parseElement runs, because parseElement uses it to
    // encode header parameters.
    if(doc.getXMLEncoding()!=null) {
      setXMLEncoding(doc.getXMLEncoding());
    }
    Element root = doc.getRootElement();
    try {
      parseElement(this, root);
      //Re-set Messageid...
      String originalID = getMessageID();
      //saveChanges have to be called to generate a new Message-ID --> saveChanges updates MessageID
      saveChanges();
      // The ID read from the XML headers replaces the one saveChanges may have generated; with no
      // ID in the XML, the generated one stays.
      if(originalID != null) {
        setHeader("Message-ID", originalID);
      }      
    } catch (Exception ex) {
      Tracer.error("Creating Mime from XML failed",ex);
      throw ex;
    }
  }
  
  /**
   * Parse problems are only logged, so the message may end up with partial or no content instead
   * of an exception.
   */
  public IBISMimeMessage(HttpServletRequest req, byte[] bodyData){
    super(Session.getDefaultInstance(new java.util.Properties()));
    parse(req,bodyData);
  }
  
  /**
   * Turns an HTTP response into a message; as with the request constructor, failures are logged,
   * not thrown.
   */
  public IBISMimeMessage(URLConnection urlConnection){
    super(Session.getDefaultInstance(new java.util.Properties()));
    parse(urlConnection);
  }
  
  /**
   * Repairs and saves this message before the walk, so the XML reflects the headers JavaMail
   * derives from the content. lowerCaseHeaders lowercases header names, alwaysBase64 forces even
   * text bodies into base64, and isHttpRequest only affects top-level parameter decoding.
   */
  public Document toXMLDocument(boolean lowerCaseHeaders, boolean alwaysBase64, boolean preserveContentDisposition, boolean isHttpRequest) throws Exception {

    Document doc = DocumentHelper.createDocument();
    doc.setXMLEncoding(getXMLEncoding());
    Element root = doc.addElement("IBISMime");
    // The format version is fixed and written for readers of the XML.
    root.addAttribute("version", "1.1");
    //Save original Message Id
    String messageID = getMessageID();
    //fix the content type
    fixContentType(this);
    //saveChanges have to be called for next step...
    saveChanges();

    if(messageID != null) {
      setHeader("Message-ID", messageID);
    }
    
    addPartToNode(this,root,true,lowerCaseHeaders,alwaysBase64,preserveContentDisposition,isHttpRequest);
    
    return doc;
  }
  
  /**
   * Checks that a part's Content-Type parses and otherwise replaces it in two steps, keeping the
   * damaged value in Content-Type-Original. Example: 'text; charset=utf-8' lacks a subtype, so the
   * first retry is 'application/octet-stream; charset=utf-8'; if that still fails, the bare base
   * type is set. A type starting with 'multipart' in any case falls back to multipart/mixed
   * instead.
   */
  public static void fixContentType(Part part) throws MessagingException {
    String ctString = part.getContentType();
    if(ctString==null) {
      return;
    }
    String currentCT = ctString;
    try {
      Tracer.debug("Check Content-Type: "+ ctString);
      // Building the ContentType is the check itself; a ParseException marks the header as
      // damaged.
      ContentType ct = new ContentType(currentCT);      
    } catch (ParseException ex) {
      Tracer.warn(ex);
      Tracer.debug("Content-Type seems to be damaged, lets try to fix it...");
      part.setHeader("Content-Type-Original",ctString);
      String baseCT;
      if(ctString.toLowerCase().startsWith("multipart")) {
        baseCT = "multipart/mixed";
      } else {
        baseCT = "application/octet-stream"; 
      }
      String parameter = "";      
      if(ctString.indexOf(";") != -1) {
        // Everything after the first semicolon is kept as the parameter text for the retry;
        // without a semicolon it stays empty.
        parameter = ctString.substring(ctString.indexOf(";") +1,ctString.length());
      }
      currentCT = baseCT+";"+parameter;
      try {
        ContentType ct = new ContentType(currentCT);
        part.setHeader("Content-Type",currentCT);
      } catch (ParseException ex2) {
        Tracer.warn(ex2);
        Tracer.debug("Problem seems to be parameter list... removing them");
        currentCT = baseCT;
        part.setHeader("Content-Type",currentCT);
      }
    }
    Tracer.debug("Used Content-Type: "+currentCT);
  }
  
  /**
   * Writes one part into root and recurses into multipart children, each as a Part element. Header
   * elements come first, then either nested parts or, if withContent is set, a single Content
   * element. The part's own Content-Type and Content-Transfer-Encoding headers may be rewritten
   * along the way.
   */
  public void addPartToNode(Part part, Element root, boolean withContent, boolean headerLowercase,
                            boolean alwaysBase64, boolean preserveContentDisposition,boolean isHttpRequest)
                            throws Exception {
    Tracer.debug("Adding mime parts");
    fixContentType(part);
    // These flags are computed for every part, so nested Part elements carry them too.
    root.addAttribute("signed",String.valueOf(MIMEUtils.isSigned(part)));
    root.addAttribute("enveloped",String.valueOf(MIMEUtils.isEnveloped(part)));
    root.addAttribute("compressed",String.valueOf(MIMEUtils.isCompressed(part)));
    String transferEncoding = null;
    Enumeration en = part.getAllHeaders();
    while (en.hasMoreElements()) {
      Header hd = (Header)en.nextElement();
      if(hd.getName().equalsIgnoreCase(hd.getValue())) {
        //skip nonstandard header smtp...
        continue;
      }
      Element header = DocumentHelper.createElement("Header");
      if(headerLowercase) {        
        header.addAttribute("name",hd.getName().toLowerCase());
      } else {
        header.addAttribute("name",hd.getName());
      }
      ParameterList pl = null;
      Tracer.debug("Parsing headers");
      try {
        // Content-Type is re-read from the part rather than from the header line, so the value
        // already repaired by fixContentType is split into base type and parameters; if it still
        // fails to parse, the raw string is written without parameters.
        if("content-type".equalsIgnoreCase(hd.getName().trim())) {
          try {
            ContentType cType = new ContentType(part.getContentType());
            header.addAttribute("value",cType.getBaseType());
            pl = cType.getParameterList();
          } catch (ParseException ex) {
            Tracer.warn(ex);
            header.addAttribute("value",part.getContentType());
          }
        } else if ("subject".equalsIgnoreCase(hd.getName()) || "received".equalsIgnoreCase(hd.getName())){
          header.addAttribute("value",MimeUtility.decodeText(hd.getValue()));
        } else if("content-transfer-encoding".equalsIgnoreCase(hd.getName())) {
          // Remembered for the content step below and for rewriting the header on the part.
          transferEncoding = hd.getValue();
          if("quoted printable".equalsIgnoreCase(transferEncoding)) {
            transferEncoding = "quoted-printable";
          }
          header.addAttribute("value",transferEncoding);
        } else {
          // All other headers are split into a value and parameters by IBISMimeHeader, and the
          // value is RFC 2047 decoded.
          IBISMimeHeader mh = new IBISMimeHeader(hd.getValue());
          header.addAttribute("value",MimeUtility.decodeText(mh.getValue()));
          pl = mh.getParameterList();
        }
        if(pl != null && pl.size() > 0) {
          Enumeration enPl = pl.getNames();
         while(enPl.hasMoreElements()) {
           // The Parameter element is created before the null check, so a parameter whose value is
           // null still leaves an element without attributes.
           Element elParam = header.addElement("Parameter");
           String name = (String)enPl.nextElement();
           String plValue = pl.get(name);
           if(plValue != null){
             elParam.addAttribute("name", name);
             // For the top level of an HTTP request, a plain value is taken as raw bytes held in
             // ISO-8859-1 characters and decoded again with the platform default charset. For
             // example, UTF-8 bytes C3 A4 read as 'Ã¤' become 'ä' when that default is UTF-8.
             // Encoded words, and all values of nested parts, go through MimeUtility.decodeText.
             if(isHttpRequest && !plValue.startsWith(ENCODED_WORD)){
               elParam.addAttribute("value",new String(plValue.getBytes("ISO-8859-1")));
             } else {
               elParam.addAttribute("value",MimeUtility.decodeText(plValue));
             }
           }
         }
        }
        // We preserve the tranfer encoding header from the IBISMimeMessage
        // if the Message has no Content.
        // Otherwise the tranfer encoding doesn't match the encoding given by the content element.
        
        if(!"content-transfer-encoding".equalsIgnoreCase(hd.getName()) || !withContent) {
          root.add(header);
        }
      } catch (Exception ex) {
        // A failure on one header is logged and only that header is left out; the remaining
        // headers are still processed.
        Tracer.warn("Adding Parameter and Value to '"+hd.getName()+"'failed.");
        Tracer.log(ex);
      }
    }
    
    // The normalized encoding, such as quoted-printable for 'quoted printable', is written back to
    // the part; IMAP parts are left untouched, and any other failure is only logged.
    if(transferEncoding != null ){
      if(!(part instanceof IMAPBodyPart) && !(part instanceof IMAPMessage)){
        try {
          part.setHeader("Content-Transfer-Encoding",transferEncoding);
        } catch (Throwable t){
          Tracer.warn(t);
        }
      }
    }
    // A MimeMultipart body turns each body part into a nested Part element; any other content,
    // including a nested message, becomes a leaf.
    if (part.getContent() instanceof MimeMultipart) {
      Tracer.debug("Content is of MimeMultiPart");
      Multipart multipart = (Multipart) part.getContent();
      int parts = multipart.getCount();
      for (int x = 0; x < parts; x++) {
        BodyPart bp = multipart.getBodyPart(x);
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        bp.writeTo(baos);
        Element elMultipart = root.addElement("Part");
        // Nested parts always get isHttpRequest false, so the byte reinterpretation above only
        // applies to top-level parameters.
        addPartToNode(bp, elMultipart, withContent, headerLowercase, alwaysBase64,preserveContentDisposition,false);
      }
    } else {
      Tracer.debug("Only content should be added");
      
      // With withContent false, no Content element is written, and the Content-Transfer-Encoding
      // header stays in the header list instead.
      if(withContent) {
        Element elMultipart = root.addElement("Content");
        MimeType mimeType = null; 
        String charset = null;
        try {
          // The MIME charset name is mapped to a Java charset name; a missing or unparsable type
          // leaves mimeType and charset null, which counts as non-text below.
          mimeType = new MimeType(part.getContentType());
          charset = MimeUtility.javaCharset(mimeType.getParameter("charset"));
        } catch (Exception ignore) {
          //Nothing... we try to work with default values
        }
        // A part without a charset uses the first charset this instance has seen. Example: if the
        // first text part declares ISO-8859-1 and a later text part declares none, the later part
        // is decoded with that charset rather than US-ASCII.
        if(charset == null) {
          charset = defaultCharset;
        } else if (defaultCharset == null){
          this.defaultCharset = charset;
        }
        boolean isText = false;
        if(mimeType != null && "text".equals(mimeType.getPrimaryType())) {
          isText = true;
        }
        // A body that arrived base64-encoded stays base64 when preserveContentDisposition is set,
        // even if it is text; the decoded part stream is re-encoded by Encoder.encode.
        if(preserveContentDisposition && "base64".equalsIgnoreCase(transferEncoding)) {
          elMultipart.addAttribute("encoding", "base64");
          elMultipart.addAttribute("charset",charset);
          elMultipart.setText(new String(Encoder.encode(part.getInputStream())));
		}else if (isText && !alwaysBase64) {
          Tracer.debug("Part contains text with charset "+charset);
          if(charset != null) {
            elMultipart.setText(IBISUtilsHandler.readStream(part.getInputStream()).toString(charset));
          } else {
            elMultipart.setText(IBISUtilsHandler.readStream(part.getInputStream()).toString("US-ASCII"));
          }               
        } else {
          // Everything else, and text when alwaysBase64 is set, is stored as base64, with the
          // charset, if any, kept as an attribute so parseElement can restore it.
          elMultipart.addAttribute("encoding", "base64");
          elMultipart.addAttribute("charset",charset);
          elMultipart.setText(new String(Encoder.encode(part.getInputStream())));
        }
      }
    }
  }
  
  /**
   * Inverse of addPartToNode: sets the content of part from the element, recursing for each Part
   * child into a new MimeBodyPart, then applies the remaining headers. The content, and with it
   * the Content-Type, is set before the headers; the XML Content-Type header itself is only read
   * through getMimeType. If getMimeType fails, mimeType stays null and the content falls back to
   * text/plain or untyped data.
   */
  private void parseElement(Part part, Element root) throws Exception {
    MimeType mimeType = null;
    try {
      mimeType = getMimeType(root);
    } catch(Exception ex) {
      Tracer.error("MimeType not supported",ex);
    }
    List list = root.elements("Part");
    if(list.size() == 0) {
          Element content = root.element("Content");
      if(content != null) {
        try {
          // A charset attribute only reaches the type when one was found; for non-base64 text that
          // is not a message it is later replaced by UTF-8.
          String charset = content.attributeValue("charset");
          if(charset != null && mimeType != null) {
            mimeType.setParameter("charset",charset);
          }
          if("base64".equalsIgnoreCase(content.attributeValue("encoding"))) {
            Tracer.debug("Content with base64 value");
            //special handling for messages...
            if(mimeType != null && mimeType.match("message/rfc822")) {
              Tracer.debug("Special handling of message/rfc822...");
              part.setContent(new MimeMessage(null, new ByteArrayInputStream(Encoder.decode(content.getText()))), mimeType.toString());
            } else {
              // Other base64 bodies are decoded into a StreamDataSource that carries the type, so
              // the bytes are used as given.
              StreamDataSource dat = new StreamDataSource(Encoder.decode(content.getText()));
              if(mimeType != null) {
                dat.setMimeType(mimeType);
              }
              part.setDataHandler(new DataHandler(dat));
            }
          } else {

            if(mimeType != null) {
              if(mimeType.match("message/rfc822")) {
                Tracer.debug("Special handling of message/rfc822...");
                // Plain-text message/rfc822 content is taken as UTF-8 bytes and parsed as a
                // message.
                part.setContent(new MimeMessage(null, new ByteArrayInputStream(content.getText().getBytes("UTF-8"))), mimeType.toString());
              } else {
                //default UTF-8 is used
                mimeType.setParameter("charset","UTF-8");
                // The text is stored as a String, and the forced UTF-8 charset decides how it is
                // encoded when written, whatever charset the XML named.
                part.setContent(content.getText(), mimeType.toString());
              }
            } else {
              part.setContent(content.getText(), "text/plain");
            }
          }
        } catch (Exception ex) {
          // Any failure while setting content leaves the part with empty text instead of aborting
          // the whole conversion.
          Tracer.log(ex);
          Tracer.error("Adding Mime Content failed. Setting no content.",ex);
          part.setText("");
        }
      } else {
        Tracer.debug("No content.");
        // A leaf with no Content element becomes an empty text part.
        part.setText("");
      }
    } else {

      // The multipart subtype keeps the XML type's parameters but never its boundary, since
      // MimeMultipart makes a fresh one. Example: 'multipart/related' with a type parameter yields
      // 'related' plus that parameter as the constructor argument. A Part list under a
      // non-multipart type becomes multipart/mixed.
      String subtype = "mixed";
      if(mimeType != null && mimeType.getSubType() != null && "multipart".equalsIgnoreCase(mimeType.getPrimaryType())) {
        mimeType.removeParameter("boundary");
        String cType = mimeType.toString();
        subtype = cType.substring(cType.indexOf("/")+1);
        Tracer.debug("Subtype and params for mp: "+subtype);
      }
      MimeMultipart mp = new MimeMultipart(subtype);
      Iterator it = list.iterator();
      while(it.hasNext()) {
        Tracer.debug("Add part to message...");
        Element multipart = (Element)it.next();
        BodyPart bp = new MimeBodyPart();
        parseElement(bp,multipart);
        mp.addBodyPart(bp);
      }
      part.setContent(mp);  
    }
    // Headers are applied only after the content is in place.
    list = root.elements("Header");
    Iterator it = list.iterator();
    while(it.hasNext()) {
      Element header = (Element)it.next();
      String headerName = header.attributeValue("name").trim();
      //skip Content-Type...
      if("content-type".equalsIgnoreCase(headerName)) {
        continue;
      }
      //subject needs special handling
      if("subject".equalsIgnoreCase(headerName)  && part instanceof Message) {
        // On a Message, the subject goes through setSubject, and a missing value just skips it; on
        // a body part, a Subject header takes the generic branch below.
        if(header.attributeValue("value") != null){
          ((Message)part).setSubject(header.attributeValue("value"));
        }
        continue;
      } else if("Content-Disposition".equalsIgnoreCase(headerName)) {
        //special handling for Content-Disposition...
        ContentDisposition cDis = new ContentDisposition();
        try {
          // A failing disposition value is only logged; the parameters are still added before
          // setDisposition is called.
          cDis.setDisposition(header.attributeValue("value"));
        } catch (Exception ex) {
          Tracer.warn("Setting ContentDisposition failed.");
          Tracer.warn(ex);
        }
        List paramList = header.elements("Parameter");
        Iterator itParam = paramList.iterator();
        while(itParam.hasNext()) {
          Element param = (Element)itParam.next();
          try {
            // Parameter values are RFC 2047 encoded in the XML encoding when they need it,
            // reversing the decodeText done in addPartToNode.
            cDis.setParameter(param.attributeValue("name"),
                              MimeUtility.encodeText(param.attributeValue("value"),getXMLEncoding(),null));
          } catch (Exception ex) {
            Tracer.warn("Adding Parameter '"+param.attributeValue("name")+"' to Header 'Content-Disposition' failed.");            
            Tracer.warn(ex);
          }
        }
        // setDisposition replaces any earlier disposition, unlike the generic branch, which adds
        // headers.
        part.setDisposition(cDis.toString());
      } else {
        String value = header.attributeValue("value");
        // A header without a value attribute is dropped.
        if( value == null ){
          Tracer.debug("Missing header value. Skipping header.");
          continue;
        }
        IBISMimeHeader mh = new IBISMimeHeader();
        try {
          // If IBISMimeHeader rejects the value, the whole header is skipped.
          mh.setValue(value);
        } catch (Exception ex) {
          Tracer.warn("Setting '"+header.attributeValue("name")+"' Value failed.");
          Tracer.warn(ex);
          continue;
        }
        List paramList = header.elements("Parameter");
        Iterator itParam = paramList.iterator();
        while(itParam.hasNext()) {
          Element param = (Element)itParam.next();
          try {
            mh.setParameter(param.attributeValue("name"),
                            MimeUtility.encodeText(param.attributeValue("value"),getXMLEncoding(),null));
          } catch (Exception ex) {
            Tracer.warn("Adding Parameter '"+param.attributeValue("name")+"' to Header '"+header.attributeValue("name")+"' failed.");
            Tracer.warn(ex);
          }
        }
        // The rebuilt header is encoded as a whole in the lowercased XML encoding and added, not
        // set, so repeated XML headers of one name all end up on the part.
        part.addHeader(headerName,MimeUtility.encodeText(mh.toString(),
                                                         getXMLEncoding().toLowerCase(),null));
      }
    }
  }
  
  /**
   * Derives the part's type from its Content-Type Header elements, defaulting to
   * application/octet-stream; with several such headers the last one wins. Parameters other than
   * boundary are copied: a text/plain header with charset and boundary parameters yields
   * text/plain with only the charset.
   */
  private MimeType getMimeType(Element element) throws Exception {
    List list = element.elements("Header");
    MimeType type = new MimeType("application/octet-stream");
    Iterator it = list.iterator();
    while(it.hasNext()) {
      Element header = (Element)it.next();
      String headerName = header.attributeValue("name").trim();
      if(!"content-type".equalsIgnoreCase(headerName)) {
        continue;
      }
      type = new MimeType(header.attributeValue("value").trim());
      // Set all Parameter without boundary, boundary would conflict
      for(Iterator pit = header.elements("Parameter").iterator();pit.hasNext();) {
        Element paramElement = (Element) pit.next();
        if(!"boundary".equalsIgnoreCase(paramElement.attributeValue("name"))) {
          type.setParameter(paramElement.attributeValue("name"),
                            paramElement.attributeValue("value"));
        }
      }
    }
    Tracer.debug("getMimeType "+type.toString());
    return type;
  }
  
  /**
   * Rebuilds the raw message bytes, each header as 'name: value' plus CRLF, then an empty line and
   * the body, and hands them to MimeMessage.parse; errors are only logged.
   */
  private void parse(URLConnection urlConnection) {
    Tracer.debug("Convert urlconnection to mime");
    try {
      FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
      Iterator iter = urlConnection.getHeaderFields().keySet().iterator();
      while (iter.hasNext()) {
        String name = (String)iter.next();
        // A null key, under which HttpURLConnection reports the status line, is skipped.
        if (name == null) {
          continue;
        }
        baos.write((name+ ": ").getBytes("ISO-8859-1"));                            
        // getHeaderField gives one value per name, so repeated response headers appear once.
        baos.write(urlConnection.getHeaderField(name).getBytes("ISO-8859-1"));
        baos.write('\r');
        baos.write('\n');
      }
      // The blank line marks the end of the headers for the MIME parser.
      baos.write('\r');
      baos.write('\n');
      IBISPluginStreamUtils.readStream(urlConnection.getInputStream(),baos);
      parse(baos.getInputStream());
    } catch (Exception ex) {
      Tracer.log(ex);
    }
  }
  
  /**
   * Builds the message from a servlet request. A multipart body is split with MultipartStream into
   * body parts, any other body becomes the single content, and finally every request header is
   * copied over. All exceptions are logged rather than thrown.
   */
  private void parse(HttpServletRequest req, byte[] bodyData){
    try {
      removeHeader("MIME-Version");
      MimeType mimeType = null;
      try {
        // An unparsable or missing request type falls back to application/octet-stream.
        mimeType = new MimeType(req.getContentType());
        Tracer.debug("Content MimeType:"+mimeType.getBaseType());
      } catch(Exception ex) {
        Tracer.warn("MimeType " + req.getContentType() + " not supported. Using application/octet-stream as default.");
        try{
          mimeType = new MimeType("application/octet-stream");
        } catch(Exception e){
          // Do nothing.....
        }
      }
      String charset = req.getCharacterEncoding();
      if(charset == null || !Charset.isSupported(charset)) {
        Tracer.warn("Charset " + req.getCharacterEncoding() + " not supported. Using ISO-8859-1 as default.");
        charset = "ISO-8859-1";
      }
      Tracer.debug("Content-Type:"+mimeType.getBaseType());
      if("multipart".equalsIgnoreCase(mimeType.getPrimaryType())) {
        Tracer.debug("Multipart Message");
        MimeMultipart mp = new MimeMultipart();
        MultipartStream multi = new MultipartStream(new ByteArrayInputStream(bodyData), 
                                                    getBoundary(req.getContentType()));
        setHeader("Content-Type", req.getContentType());
        multi.setHeaderEncoding(req.getCharacterEncoding());
        // skipPreamble returns false when no first boundary is found, and then no parts are added.
        boolean nextPart = multi.skipPreamble();
        while(nextPart) {
          BodyPart bp = new MimeBodyPart();
          String headers = multi.readHeaders();
          // Each part's header block is parsed into lowercased names; duplicate names arrive
          // joined by commas.
          Map headerMap = parseHeaders(headers);
          Iterator it = headerMap.keySet().iterator();
          while(it.hasNext()) {
            String name = (String)it.next();
            bp.addHeader(name,(String)headerMap.get(name));
          }
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          multi.readBodyData(output);
          output.close();
          StreamDataSource dat = new StreamDataSource(output.toByteArray());
          String partType = getHeader(headerMap, "content-type");
          try {
            // A part without its own Content-Type inherits the request's type; an unparsable one
            // falls back to it too.
            dat.setMimeType(partType != null ? new MimeType(partType) : mimeType);
          } catch (Exception ex) {
            Tracer.warn("MimeType " + partType + " of part not supported. Using " + mimeType.getBaseType() + ".");
            dat.setMimeType(mimeType);
          }
          bp.setDataHandler(new DataHandler(dat));
          mp.addBodyPart(bp);
          // readBoundary returns false after the closing boundary, ending the loop.
          nextPart = multi.readBoundary();
        }
        setContent(mp);
      } else {
        // Only the header text is checked: a value containing 'base64' or 'quoted' selects
        // Encoder.decode with the respective mode. Any failure, including a missing header, keeps
        // the body as received.
        String cte = req.getHeader("Content-Transfer-Encoding");
        try{
          if(cte.toLowerCase().indexOf("base64") != -1){
            bodyData = Encoder.decode(bodyData, 1);
          } else if(cte.toLowerCase().indexOf("quoted") != -1){
            bodyData = Encoder.decode(bodyData, 4);
          }
        } catch(Exception ex){
          Tracer.debug("Error in restoring canonical body data. Ignored, no data can be restored. Original data kept.");
        }
        try {
          StreamDataSource dat = new StreamDataSource(bodyData);
          dat.setMimeType(mimeType);
          setDataHandler(new DataHandler(dat));
        } catch (Exception ex) {
          Tracer.error("Error in converting Data into MIME Part." );
          Tracer.log(ex);
        }
      }
      // Request headers are copied last with setHeader, so they replace any header of the same
      // name set above, including Content-Type; for repeated request headers, only the value
      // getHeader returns is kept.
      Enumeration headerenum = req.getHeaderNames();
      while(headerenum.hasMoreElements()) {
        String name = (String)headerenum.nextElement();
        setHeader(name, req.getHeader(name));
      }
    } catch( Exception ex){
      Tracer.log(ex);
    }
  }

  public boolean isUpdateHeaders() {
    return updateHeaders;
  }

  public void setUpdateHeaders(boolean updateHeaders) {
    this.updateHeaders = updateHeaders;
  }
 
  public void setUpdateMessageID(boolean updateMessageID) {
    this.updateMessageID = updateMessageID;
  }
  public void setXMLEncoding(String encoding) {
    _documentEncoding = encoding;
  }
  
  public String getXMLEncoding() {
    return _documentEncoding;
  }
  
  /**
   * Writes with header updating set as requested, which governs any header refresh the superclass
   * performs during the write. Afterwards the flag is set to true rather than to its earlier
   * value, and it stays as given if writing throws.
   */
  public void writeTo(OutputStream os, boolean updateHeaders) throws IOException,
    MessagingException {
    this.updateHeaders = updateHeaders;
    super.writeTo(os);
    this.updateHeaders = true;
  }
  
  /**
   * Writes only the header block: all header lines, since no names are excluded, each ended by
   * CRLF, followed by the empty line that separates headers from content.
   */
  @SuppressWarnings("unchecked")
  public void writeHeaderTo(OutputStream os) throws MessagingException, IOException {
    Enumeration hdrLines = getNonMatchingHeaderLines(null);
    LineOutputStream los = new LineOutputStream(os);

    while (hdrLines.hasMoreElements())
      los.writeln((String)hdrLines.nextElement());

    // The CRLF separator between header and content
    los.writeln();
  }
  
  /**
   * With the flag off, the whole superclass refresh is skipped, which in MimeMessage also covers
   * the Message-ID, so updateMessageID then has no effect.
   */
  @Override
  protected void updateHeaders() throws MessagingException {
    if(updateHeaders) {
      super.updateHeaders();
    }
  }
  
  /**
   * Lets the Message-ID be kept while other headers are still refreshed.
   */
  @Override
  protected void updateMessageID() throws MessagingException {
    if(updateMessageID) {
      super.updateMessageID();
    }
  }
  
  /**
   * getBoundary returns the boundary pair from the contentType to split
   * apart the multipart message
   *
   * @param contentType String like multipart/mixed;BOUNDARY=AaB03x
   * @return byte[] with the boundary (AaB03x) used to split the message
   */
  protected byte[] getBoundary(String contentType) {
    // Lowercased names let 'BOUNDARY' match too; with no boundary parameter, null is returned.
    ParameterParser parser = new ParameterParser();
    parser.setLowerCaseNames(true);
    // Parameter parser can handle null input
    Map params = parser.parse(contentType, ';');
    String boundaryStr = (String) params.get("boundary");

    if (boundaryStr == null) {
      return null;
    }
    byte[] boundary;
    try {
      // ISO-8859-1 maps each character to one byte, matching how MultipartStream compares raw
      // bytes.
      boundary = boundaryStr.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      boundary = boundaryStr.getBytes(); // Falls back to default charset
    }
    return boundary;
  }
  
  /**
   * Splits a header block into lowercased name-to-value entries by reading CRLF-terminated lines
   * into a 1024-char buffer; an empty line ends it. A line without a colon is dropped, and
   * repeated names are joined with commas. Example: 'Content-Type: text/plain' CRLF 'X-A: 1' CRLF
   * 'x-a: 2' CRLF CRLF gives content-type=text/plain and x-a='1,2'.
   */
  protected Map parseHeaders(String headerPart) {
    Map headers = new HashMap();
    // To use a int as "index" is a bit tricky as the stream information is cut out from
    // the whole stream. so we handle operation on the character array
    final int HEADER_SEPARATOR_LENGTH = 2;
    char[] buffer = new char[1024];
    boolean done = false;
    int j = 0; // counter used for reading the String for big headers
    try {
      while(!done) {
        int i = 0;
        // Copies characters until the last two are CR LF; the i<2 check keeps the lookback from
        // indexing below zero.
        while(i < HEADER_SEPARATOR_LENGTH || buffer[i - 2] != '\r'  || buffer[i - 1] != '\n') {
          buffer[i++] = headerPart.charAt(j++);
        }
        // The header text excludes the trailing CRLF, so an empty string means the blank line.
        String header = new String(buffer, 0 , i - 2);     
        if ("".equals(header)) {
          done = true;
        } else {
          if(header.indexOf(':') == -1) {
            continue;
          }
          String headerName = header.substring(0,header.indexOf(':')).trim().toLowerCase();
          String headerValue = header.substring(header.indexOf(':') + 1).trim();
          if (getHeader(headers, headerName) != null) {
            headers.put(headerName, getHeader(headers, headerName) + ',' + headerValue);
          } else {
            headers.put(headerName, headerValue);
          }
        }
      }
    } catch (IndexOutOfBoundsException e) {
      // There is no more data.
    }
    // Running past the end of the string, or a line longer than the buffer, throws an
    // IndexOutOfBoundsException that ends parsing, so whatever was gathered up to then is
    // returned.
    return headers;
  }
  
  /**
   * Lowercases the name to match the keys parseHeaders stores.
   */
  final protected String getHeader(Map headers, String name) {
    // Headers are case insensitive
    return (String) headers.get(name.toLowerCase());
  }
  
  /**
   * Returns the offset just past the first CR LF CR LF, where a body begins after its headers, or
   * -1. At least one byte must follow the sequence. For 'A: b' CRLF CRLF 'X' (9 bytes), the CR at
   * 4 gives 8; without the trailing X, the length check fails and -1 is returned.
   */
  public static int getSplitIndex(byte[] data) {
    int size = data.length;
    for(int i = 0;i < size;i++) {
      //CR occured
      if(data[i] == 13 && data.length > i + 4) {
        //LF, CR, LF ?
        if(data[i+1] == 10 && data[i+2] == 13 && data[i+3] == 10) {
          //we got the split char sequence...
          return i + 4;
        }
      }
    }
    return -1;
  }
}
