/*
 * Implements an Encoder plugin that reads its settings from the first property message and takes
 * its data either from the first input stream or from the text of one XPath-selected XML node. It
 * then encodes, hashes, transcodes or decodes that data into the first output stream. The digest
 * styles and CRC-32 also read the second property message and write to the second property output,
 * so they can pass a result on as a workflow variable. Callers must supply a property array, a
 * non-null first input and first output, and a "Type" property. Failures reach the caller as
 * VelnonexException codes.
 */
package com.velnonex.ibis.plugins.encoder;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.datafacade.binarystore.local.CachingInputStream;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.io.DigestOutputStream;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Keeps no per-call state in fields, so each execute call works only on its arguments plus the
 * shared tracer.
 */
public class IBISEncoder implements I_IBISPluginInterface, EncoderStatics
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISEncoder.class);

  /**
   * static class to store the value of potential WorkflowVariables
   * for later use outside the plugin itself
   */
  public static final class WFVars
  {

    /**
     * Keys under which generateDigest stores a hex digest in the second property message; each
     * digest style passes its own key.
     */
    public static final String MD5       = "Encoder.MD5";

    public static final String SHA1       = "Encoder.SHA1";

    public static final String SHA224       = "Encoder.SHA224";

    public static final String SHA256       = "Encoder.SHA256";

    public static final String SHA384       = "Encoder.SHA384";

    public static final String SHA512       = "Encoder.SHA512";

    public static final String CRC32      = "Encoder.CRC32";
    public static final String SHA3_512   = "Encoder.SHA3_512";


    /**
     * Private so the constants holder cannot be instantiated.
     */
    private WFVars()
    {
    };
  }

  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
      OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
          throws VelnonexException
          {
    Tracer.debug("IBISEncoder.execute");
    // Only the array itself is checked here; its first element is read without a null check when
    // the property handler is built.
    if (propertyMessages == null)
    {
      throw new VelnonexException("MissingPropertyMessage");
    }
    if ((inputMessages == null) || (inputMessages.length == 0)
        || (inputMessages[0] == null))
    {
      throw new VelnonexException("MissingInputMessage");
    }
    if ((outputMessages == null) || (outputMessages.length == 0)
        || (outputMessages[0] == null))
    {
      throw new VelnonexException("MissingOutputMessage");
    }
    try
    {
      IBISPropertyHandler propertyHandler;
      /*
       * Read properties:
       * - Type (encode/decode)
       * - Style (base64/...)
       * - Encoding of input text (UTF-8, ...)
       */
   propertyHandler = new IBISPropertyHandler(
                    propertyMessages[0]
          );
      // Type is required, but only the exact, case-sensitive value "encode" selects encoding; any
      // other value, such as "Decode", falls through to the decode branch.
      if (propertyHandler.getProperty("Type") == null)
      {
        throw new VelnonexException("EncodingTypeMissing");
      }
      String type = propertyHandler.getProperty("Type");
      String style = propertyHandler.getProperty("Style", "base64");
      String encoding = propertyHandler.getProperty(
          "Encoding", "UTF-8");
      // An empty default is kept here; only the charset style uses it, as the target charset of
      // the writer.
      String strOutputEncoding = propertyHandler.getProperty(
          "OutputEncoding", "");

      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("Type: " + type);
        Tracer.debug("Style: " + style);
        Tracer.debug("Encoding: " + encoding);
        Tracer.debug("OutputEncoding: " + strOutputEncoding);
      }

      InputStream inputStream;
      // With XmlInput set, the whole input is parsed as XML and only the text of the first node
      // matching XmlXpath is processed.
      if (propertyHandler.getBoolProperty("XmlInput"))
      {
        Tracer.debug("Load data from xml document");
        Document doc = XmlUtil.getDocument(inputMessages[0]);
        String xpath = propertyHandler.getProperty("XmlXpath", "");
        Tracer.debug("XPath: " + xpath);
        XPath path = DocumentHelper
            .createXPath(xpath);
        IBISProperty namespacesProperty = propertyHandler
            .get("XmlNamespaces");
        // Prefix mappings are set on the XPath only when XmlNamespaces is a map property;
        // otherwise the expression is evaluated with no mappings set.
        if ((namespacesProperty != null)
            && (namespacesProperty instanceof MapProperty))
        {
          Map xpathNamespaces = ((MapProperty) namespacesProperty)
              .toMap();
          path.setNamespaceURIs(xpathNamespaces);
        }
        Node node = path.selectSingleNode(doc);
        if (node != null)
        {
          FastByteArrayInputStream fastByteArrayInputStream = new FastByteArrayInputStream(node.getText().getBytes(
              StandardCharsets.UTF_8));
          inputStream = fastByteArrayInputStream;
          // The node text was turned into UTF-8 bytes just above, so the charset used later by the
          // URL and charset styles is forced to match, whatever Encoding says.
          encoding = "UTF-8";
          fastByteArrayInputStream.close();
        }
        else
        {
          // A missing node yields empty input rather than an error, so for example a digest style
          // hashes zero bytes.
          Tracer.debug("No matching XML node found.");
          FastByteArrayInputStream fastByteArrayInputStream = new FastByteArrayInputStream(
              new byte[0]);
          inputStream = fastByteArrayInputStream;
          fastByteArrayInputStream.close();
        }
      }
      else
      {
        inputStream = inputMessages[0];
      }

      if ("encode".equals(type))
      {
        // Each style string selects a numeric mode code that Encoder.encode understands; keep the
        // string and the code together when adding styles.
        if ("base64".equals(style))
        {
          Encoder.encode(inputStream,
                         outputMessages[0],
                         1);
        }
        else if ("MIME-base64".equals(style))
        {
          Encoder.encode(inputStream,
                         outputMessages[0],
                         10);
        }
        else if ("hex".equals(style))
        {
          Encoder.encode(inputStream,
                         outputMessages[0],
                         6);
        }
        else if ("CRC-32"
            .equals(style))
        {
          // Encoder itself handles the CRC-32 result, using the second property message and the
          // second property output, and DataPassThrough decides what goes to the main output.
          IBISPluginPropertyHandler ppHelper = new IBISPluginPropertyHandler(
                                                                             propertyMessages[1]);

          Encoder.encode(inputStream,
                         outputMessages[0],
                         11, ppHelper,
                         propertyOutputMessages[1], propertyHandler.getBoolProperty("DataPassThrough"));
        }
        else if ("URL".equals(style))
        {
          // The whole stream is held in memory, decoded with Encoding and URL-encoded with the
          // same charset, so "a b&c" becomes "a+b%26c". The result is pure ASCII, which is why
          // US-ASCII bytes are written.
          String data = IBISUtilsHandler.readStream(inputStream)
              .toString(encoding);
          data = URLEncoder.encode(data, encoding);
          InputStream tmpis = new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII));
          IBISPluginStreamUtils.readStream(tmpis, outputMessages[0]);
        }
        else if ("MD5".equals(style))
        {
          // Each digest style follows this pattern; sph is saved only after generateDigest has set
          // the new variable, so the digest is part of the saved properties.
          IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);
          generateDigest(new MD5Digest(), inputStream, outputMessages[0], sph, WFVars.MD5, propertyHandler.getBoolProperty("DataPassThrough"));
          sph.save(propertyOutputMessages[1]);
        }
        else if ("SHA-1".equals(style))
        {
          IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);
          generateDigest(new SHA1Digest(), inputStream, outputMessages[0], sph, WFVars.SHA1, propertyHandler.getBoolProperty("DataPassThrough"));
          sph.save(propertyOutputMessages[1]);
        }
        else if ("SHA-224".equals(style))
        {
          IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);
          generateDigest(new SHA224Digest(), inputStream, outputMessages[0], sph, WFVars.SHA224, propertyHandler.getBoolProperty("DataPassThrough"));
          sph.save(propertyOutputMessages[1]);
        }
        else if ("SHA-256".equals(style))
        {
          IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);
          generateDigest(new SHA256Digest(), inputStream, outputMessages[0], sph, WFVars.SHA256, propertyHandler.getBoolProperty("DataPassThrough"));
          sph.save(propertyOutputMessages[1]);
        }
        else if ("SHA-384".equals(style))
        {
          IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);
          generateDigest(new SHA384Digest(), inputStream, outputMessages[0], sph, WFVars.SHA384, propertyHandler.getBoolProperty("DataPassThrough"));
          sph.save(propertyOutputMessages[1]);
        }
        else if ("SHA-512".equals(style))
        {
          IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);
          generateDigest(new SHA512Digest(), inputStream, outputMessages[0], sph, WFVars.SHA512, propertyHandler.getBoolProperty("DataPassThrough"));
          sph.save(propertyOutputMessages[1]);
        }
        else if ("charset".equals(style))
        {
          // Transcodes text from Encoding to OutputEncoding; closing the writer flushes its
          // buffered characters, without which the tail of the output could be lost.
          try(InputStreamReader isr = new InputStreamReader(inputStream,encoding);){
            OutputStreamWriter osw = new OutputStreamWriter(outputMessages[0],strOutputEncoding);
            IBISPluginStreamUtils.readReader(isr, osw);
            osw.close();
          }
        }
        else if ("SHA3-512".equals(style))
        {
          IBISPluginPropertyHandler ppHelper = new IBISPluginPropertyHandler(
                                                                             propertyMessages[1]);

          Encoder.encode(inputStream,
                         outputMessages[0],
                         12, ppHelper,
                         propertyOutputMessages[1], propertyHandler.getBoolProperty("DataPassThrough"));
        }
        else
        {
          // Thrown directly in the encode branch; the outer catch passes VelnonexException on
          // unchanged.
          throw new VelnonexException("EncodingStyleUnsupported");
        }
      }
      else
      {
        // decode
        try
        {
          // Both base64 variants are decoded with the same mode code, so MIME line breaks are left
          // for Encoder.decode to handle.
          if ("base64".equals(style)
              || "MIME-base64".equals(style))
          {
            try
            {
              // Buffered Input Stream in case CachingInputStream
              // will read the stream parts.
              if (inputStream instanceof CachingInputStream)
              {
                inputStream = new BufferedInputStream(inputStream);
              }
              byte[] data = Encoder.decode(inputStream,
                                           1);
              outputMessages[0].write(data);
            }
            catch (StringIndexOutOfBoundsException ex)
            {
              Tracer.debug(ex);
              outputMessages[0].write(new byte[0]);
            }
          }
          else if ("hex".equals(style))
          {
            outputMessages[0].write(Encoder.decodeHex(inputStream));
          }
          else if ("URL".equals(style))
          {
            // The encoded text is read as US-ASCII, decoded with Encoding and written back as
            // bytes in that same charset, so "a+b%26c" yields "a b&c". Unlike the base64 and hex
            // branches, this branch flushes and closes the output.
            outputMessages[0].write(URLDecoder.decode(
                                                               IBISUtilsHandler.readStream(
                                                                   inputStream)
                                                                   .toString(StandardCharsets.US_ASCII),
                                                               encoding)
                                                       .getBytes(encoding));
            outputMessages[0].flush();
            outputMessages[0].close();
          }
          else
          {
            throw new VelnonexException("EncodingStyleUnsupported");
          }
        }
        catch (Exception ex)
        {
          // Decoding errors are traced only at debug level and reach the caller as
          // EncodingFormatInvalid, without the original cause attached.
          Tracer.debug(ex);
          throw new VelnonexException("EncodingFormatInvalid");
        }
      }
    }
    catch (VelnonexException ex)
    {
      // Rethrown as is so that plugin error codes are not wrapped as InternalPluginError by the
      // next catch.
      throw ex;
    }
    catch (Exception ex)
    {
      Tracer.log(ex);
      // Any other failure, such as an I/O or XML parse error, is logged and wrapped with the
      // plugin name "Encoder".
      throw new VelnonexException("InternalPluginError", ex, "Encoder");
    }
          }

  /**
   * will generate a digest of a stream according to the digest passed to the method and write
   * either the hex digest or the original data to the given output stream, as well as save the
   * digest itself as workflow variable
   *
   * @param digest the digest algorithm to be applied
   * @param is the input stream to generate the digest of
   * @param os the output stream to save the data to
   * @param wfv the property handler to save the digest later on
   * @param wfvName the name of the workflow variable to store the generated digest in.
   * @param passDataThrough flag for writing output data
   * @throws IOException if reading or writing the streams fails
   */
  private void generateDigest(Digest digest, InputStream is, OutputStream os, IBISPropertyHandler wfv, String wfvName, boolean passDataThrough) throws IOException{
    // The digest stream discards the bytes it is given and only updates the digest, so hashing
    // writes nothing anywhere.
    try(
        DigestOutputStream dos = new DigestOutputStream(digest, new NullOutputStream());
        ){
      // The whole input is buffered in memory so the same bytes can both be hashed and, in
      // pass-through mode, written out again.
      byte[] readBytes = IOUtils.toByteArray(is);
      InputStream inputstream = new ByteArrayInputStream(readBytes);
      IBISPluginStreamUtils.readStream(inputstream, dos);
      wfv.setProperty(wfvName, dos.getDigestHex());
      // Without pass-through, the output holds the hex digest as bytes; with it, the output
      // carries the original data unchanged and the digest is kept only in the workflow variable.
      if(!passDataThrough) {
        os.write(dos.getDigestHex().getBytes());
      } else {
        os.write(readBytes);
      }
      os.flush();
      // Closes the caller's output stream, so nothing more can be written to it after this call.
      os.close();
    }
  }
}
