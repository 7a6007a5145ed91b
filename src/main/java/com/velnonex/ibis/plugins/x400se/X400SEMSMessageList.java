/*
 * Parses a streamed XML message list into X400SEMSMessage objects, which this list collects in
 * document order. The constructor registers one dom4j path handler per element of interest and
 * then reads the stream, so the whole list is built before the constructor returns. The handlers
 * share two cursors: cMsg, set when a Message element opens, and cPart, set when a Part opens.
 * Child handlers write into whatever those cursors point at. Any exception a handler rethrows
 * stops parsing and propagates out of the constructor.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;

import java.io.InputStream;
import java.util.ArrayList;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;

/**
 * convenience handler that read an entiere MS message list
 */
class X400SEMSMessageList extends ArrayList<X400SEMSMessage> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(X400SEMSMessageList.class);
  /**
   * Message currently being filled. Subject, To, Cc, Bcc and Part paths all lie under Message, and
   * Message's onStart sets this first, so it is non-null whenever those handlers run.
   */
  private X400SEMSMessage cMsg;
  /**
   * Body part that receives the next Data element. It is null when the current Part had an
   * unrecognised type, and in that case the Part's data is dropped.
   */
  private X400SEMessageBodyPart cPart;

  public X400SEMSMessageList (InputStream is) throws DocumentException {
    SAXReader reader = XMLProcessorUtil.getSaxReader();
    // Handlers match these absolute paths only, so the same element names at any other depth or
    // under another root are ignored.
    reader.addHandler("/IBISX400Messages", new RootHandler ());
    reader.addHandler("/IBISX400Messages/Message", new MessageHandler ());
    reader.addHandler("/IBISX400Messages/Message/Subject", new SubjectHandler ());
    reader.addHandler("/IBISX400Messages/Message/To", new ToHandler ());
    reader.addHandler("/IBISX400Messages/Message/Cc", new CCHandler ());
    reader.addHandler("/IBISX400Messages/Message/Bcc", new BCCHandler ());
    reader.addHandler("/IBISX400Messages/Message/Part", new PartHandler ());
    reader.addHandler("/IBISX400Messages/Message/Part/Data", new DataHandler ());
    // Parsing runs synchronously here; every handler callback fires during this call and fills the
    // list through add().
    reader.read (is);
  }

  private class RootHandler implements ElementHandler {

    @Override
    public void onStart (ElementPath elementPath) {
    }

    @Override
    public void onEnd (ElementPath elementPath) {
      // Clearing both cursors when the root closes leaves no reference to the last message or part
      // once parsing is done.
      cMsg = null;
      cPart = null;
    }

  }

  private class MessageHandler implements ElementHandler {

    @Override
    public void onStart (ElementPath elementPath) {
      Tracer.debug("found message");
      // The message joins the list at its start tag, before its children are parsed. The child
      // handlers then mutate an object the list already holds.
      add(cMsg = new X400SEMSMessage());
    }

    @Override
    public void onEnd (ElementPath elementPath) {
    }

  }

  private class SubjectHandler implements ElementHandler {

    @Override
    public void onStart (ElementPath elementPath) {
    }

    @Override
    public void onEnd (ElementPath elementPath) {
      Element el = elementPath.getCurrent();
      Tracer.debug("found subject: "+ el.getText());
      // A subject longer than 128 characters, e.g. 129, fails the whole read, while exactly 128 is
      // accepted. The checked exception is wrapped in a RuntimeException because onEnd cannot
      // declare it.
      try {
      //validate subject length, throws exception if length is bigger than 128 chars
      if (el.getText().length() > 128) {
          throw new X400SEException("Message subject length exceeded: " + el.getText());
      }else{
        cMsg.setSubject(el.getText()); 
      }
      
      } catch (X400SEException ex) {
        throw new RuntimeException (ex);
      }
    }

  }

  private class ToHandler implements ElementHandler {

    @Override
    public void onStart (ElementPath elementPath) {
    }

    @Override
    public void onEnd (ElementPath elementPath) {
      Element el = elementPath.getCurrent();
      int requestNotification = 0;
      try {
        // A missing attribute makes parseInt(null) throw, as does non-numeric text such as "yes";
        // either way the default 0 is kept.
        requestNotification = Integer.parseInt(el.attributeValue("requestNotification"));
      } catch (Throwable ex) { 
      }
      int requestReport = 0;
      try {
        requestReport = Integer.parseInt(el.attributeValue("requestReport"));
      } catch (Throwable ex) { 
      }
      Tracer.debug("found To: "+ el.getText());
      // The first constructor argument differs per handler (65537 here, 65538 for Cc, 65539 for
      // Bcc). It is the only value that distinguishes the three recipient kinds built from
      // otherwise identical input.
      cMsg.addRecipient(
              new X400SERecipient (
                      65537, 
                      el.getText(), 
                      requestNotification, 
                      requestReport
              ));
    }

  }

  private class CCHandler implements ElementHandler {

    @Override
    public void onStart (ElementPath elementPath) {
    }

    @Override
    public void onEnd (ElementPath elementPath) {
      Tracer.debug("found Cc");
      Element el = elementPath.getCurrent();
      int requestNotification = 0;
      try {
        requestNotification = Integer.parseInt(el.attributeValue("requestNotification"));
      } catch (Throwable ex) { 
      }
      int requestReport = 0;
      try {
        requestReport = Integer.parseInt(el.attributeValue("requestReport"));
      } catch (Throwable ex) { 
      }
      // Same attribute handling as To; only the first argument, 65538, differs.
      cMsg.addRecipient(
              new X400SERecipient (
                      65538, 
                      el.getText(), 
                      requestNotification, 
                      requestReport
              ));
    }

  }

  private class BCCHandler implements ElementHandler {

    @Override
    public void onStart (ElementPath elementPath) {
    }

    @Override
    public void onEnd (ElementPath elementPath) {
      Tracer.debug("found Bcc");
      Element el = elementPath.getCurrent();
      int requestNotification = 0;
      try {
        requestNotification = Integer.parseInt(el.attributeValue("requestNotification"));
      } catch (Throwable ex) { 
      }
      int requestReport = 0;
      try {
        requestReport = Integer.parseInt(el.attributeValue("requestReport"));
      } catch (Throwable ex) { 
      }
      // Same attribute handling as To; only the first argument, 65539, differs.
      cMsg.addRecipient(
              new X400SERecipient (
                      65539, 
                      el.getText(), 
                      requestNotification, 
                      requestReport
              ));
    }

  }

  private class PartHandler implements ElementHandler {

    @Override
    public void onStart (ElementPath elementPath) {
      // parts of unknown type are skipped
      cPart = null;
      // This work is done in onStart because the type attribute is already available at the start
      // tag, and the part must exist before its Data child ends.
      Element el = elementPath.getCurrent();
      String type = el.attributeValue("type");
      Tracer.debug("found body part "+ type);
      if (X400SEMessagePart.TYPE_PART_IA5.equals(type)) {
        cPart = new X400SEStringBodyPart(X400SEMessagePart.TYPE_PART_IA5);
      } else if (X400SEMessagePart.TYPE_PART_ISO8859_1.equals(type)) {
        cPart = new X400SEStringBodyPart(X400SEMessagePart.TYPE_PART_ISO8859_1);
      } else if (X400SEMessagePart.TYPE_PART_ISO8859_1_RAW.equals(type)) {
        cPart = new X400SEStringBodyPart(X400SEMessagePart.TYPE_PART_ISO8859_1_RAW);
      } else if (X400SEMessagePart.TYPE_PART_ISO8859_2.equals(type)) {
        cPart = new X400SEStringBodyPart(X400SEMessagePart.TYPE_PART_ISO8859_2);
      } else if (X400SEMessagePart.TYPE_PART_FILE.equals(type)) {
        cPart = new X400SEFileTransferBodyPart();
        String name = el.attributeValue("name");
        // A file part without a name attribute gets the name "Data".
        if (name == null)
          name = "Data";
        ((X400SEFileTransferBodyPart)cPart).setFileName(name);
        String lastModified = el.attributeValue("lastModified");
        if (lastModified != null) {
          // An unparsable lastModified is silently ignored, leaving the modification date unset.
          try {
          ((X400SEFileTransferBodyPart)cPart).setLastModified(new ISO8601DateTimeFormat().parse(lastModified));
          } catch (Throwable ex) {}
        } 
      } else if (X400SEMessagePart.TYPE_PART_BINARY.equals(type)) {
        cPart = new X400SEBinaryBodyPart();
      }
      // A missing or unknown type leaves cPart null, so nothing is added to the message and
      // DataHandler skips the Data that follows.
      if (cPart == null) return;
      Tracer.debug("add body part");
      // The part is attached before its Data is read; DataHandler later fills this same object
      // through cPart.
      cMsg.addBodyPart(cPart);
    }

    @Override
    public void onEnd (ElementPath elementPath) {
    }

  }

  private class DataHandler implements ElementHandler {

    @Override
    public void onStart (ElementPath elementPath) {
    }

    @Override
    public void onEnd (ElementPath elementPath) {
      // Data under a skipped part is ignored.
      if (cPart == null)
        return;
      try {
        Tracer.debug("add data to part");
        Element el = elementPath.getCurrent();
      if (cPart instanceof X400SEBinaryBodyPart) {
        // Binary parts decode base64 text. Without encoding="base64" the element text is stored as
        // its UTF-8 bytes.
        if ("base64".equals(el.attributeValue("encoding"))) {
          ((X400SEBinaryBodyPart)cPart).setData(Encoder.decode(el.getText()));
        } else {
          ((X400SEBinaryBodyPart)cPart).setData(el.getText().getBytes("UTF-8"));
        }
      } else if (cPart instanceof X400SEStringBodyPart) {
        if ("base64".equals(el.attributeValue("encoding"))) {
          // An ISO8859_1_RAW part keeps the decoded bytes as data. Other string types turn them
          // into text using the charset attribute, falling back to UTF-8 when it is unset.
          if (X400SEStringBodyPart.TYPE_PART_ISO8859_1_RAW.equals(((X400SEStringBodyPart)cPart).getType())) {
            ((X400SEStringBodyPart)cPart).setData(Encoder.decode(el.getText()));
          } else {
            if (StringUtil.isSet(el.attributeValue("charset")))
              ((X400SEStringBodyPart)cPart).setValue(new String(Encoder.decode(el.getText()), el.attributeValue("charset")));
            else
              ((X400SEStringBodyPart)cPart).setValue(new String(Encoder.decode(el.getText()), "UTF-8"));
          }
        } else {
          ((X400SEStringBodyPart)cPart).setValue(el.getText());
        }
      }
      } catch (Throwable t) {
        // Any failure here, e.g. an unsupported charset name raising UnsupportedEncodingException
        // in the String constructor, aborts the read as a RuntimeException.
        throw new RuntimeException(t);
      }
    }

  }

}
