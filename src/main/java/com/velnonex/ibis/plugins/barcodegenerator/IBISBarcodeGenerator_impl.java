/*
 * Produces barcodes for the entries of an XML message and writes the enriched message back out.
 * execute reads the options from the first property stream and takes the barcode4j configuration
 * either verbatim from "Config" or from BarcodeGeneratorUtils. It then parses the first input
 * stream and, for each Barcodes/Barcode element with a Value child, appends the barcode in the
 * chosen format to that element. The whole document goes to the first output stream. Barcode
 * errors are rethrown as "BarcodeGeneratorException", and any other exception is traced and
 * rethrown as "InternalPluginError".
 */
package com.velnonex.ibis.plugins.barcodegenerator;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISApacheAvalonLogger;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.W3CDOMWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.dom4j.io.XMLWriter;
import org.krysalis.barcode.BarcodeUtil;
import org.krysalis.barcode4j.BarcodeException;
import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.output.eps.EPSCanvasProvider;
import org.krysalis.barcode4j.tools.MimeTypes;
import org.w3c.dom.DocumentFragment;

/**
 * class to support the ibis environment.
 *  
 */
public class IBISBarcodeGenerator_impl
{
  static IBISTracer Tracer = IBISTracer.getTracer(IBISBarcodeGenerator_impl.class);
  
  public IBISBarcodeGenerator_impl()
  {
    super();
  }

  /**
   * Only index 0 of inputMessages, propertyMessages and outputMessages is read.
   */
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
      OutputStream[] propertyOutputMessages) throws VelnonexException
  {
    DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
    Tracer.log("enter execute");

    try
    {
      IBISPropertyHandler myPropertyHandler = new IBISPropertyHandler(propertyMessages[0]);
      String outputFormat = myPropertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT, BarcodeGeneratorUtils.EXPORT_SVG);
      // The resolution, default 300, is used only for PNG and JPEG output.
      int outputResolution = myPropertyHandler.getIntProperty(BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT_RESOLUTION, 300);

      // A "Config" property replaces the generated XML entirely. BarcodeType is still read below
      // to decide the FNC1 prefix and which SVG generator to use.
      String configStr = myPropertyHandler.getProperty("Config");
      if (configStr == null)
      {
        configStr = BarcodeGeneratorUtils.getConfigurationAsBarcodeXML(myPropertyHandler);
      }
      Tracer.log("config: "+IBISFileHandler.createPrettyPrint(configStr));
      
      ByteArrayInputStream stream = new ByteArrayInputStream(configStr.getBytes(ServerConfiguration.getServerEncoding()));
      Configuration cfg = builder.build(stream);
      IBISApacheAvalonLogger log = new IBISApacheAvalonLogger(IBISBarcodeGenerator_impl.class.getName());

      Document document = XmlUtil.getDocument(inputMessages[0]);
      // The path is relative to the document node, so barcodes are found only when the root
      // element is Barcodes.
      List barcodes = document.selectNodes("Barcodes/Barcode");
      if (barcodes.isEmpty())
      {
        throw new VelnonexException("BarcodeGeneratorNoBarcodesFoundInInputstream");
      }
      
      for (int i=0;i<barcodes.size();i++)
      {
        Element barecodeElement = (Element)barcodes.get(i);
        Node valueNode = barecodeElement.selectSingleNode("Value");
        // A Barcode element without a Value child is left unchanged and causes no error.
        String valueStr = valueNode != null ? valueNode.getText() : null; 
        
        if (valueStr != null)
        {
          // Here the default is an empty string, so a missing BarcodeType matches none of the type
          // checks below.
          String barcodeType = myPropertyHandler.getProperty(BarcodeGeneratorUtils.OPTION_BARCODE_TYPE,"");
  
          if (barcodeType.equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN128))
          {
            // prefix the value with the FNC1 character
            StringBuffer buf =new StringBuffer();
            buf.append((char)241);
            buf.append(valueStr);
            valueStr = buf.toString();
          }
          
          if (outputFormat.equalsIgnoreCase(BarcodeGeneratorUtils.EXPORT_SVG))
          {
            DocumentFragment frag;
            // Data matrix and PDF417 go through the org.krysalis.barcode4j BarcodeUtil. The other
            // types go through org.krysalis.barcode.BarcodeUtil, which also takes the Avalon
            // logger.
            if (barcodeType.equals(BarcodeGeneratorUtils.BARCODE_TYPE_DATA_MATRIX) || 
                barcodeType.equals(BarcodeGeneratorUtils.BARCODE_TYPE_PDF417))
            {
              frag = org.krysalis.barcode4j.BarcodeUtil.getInstance().generateSVGBarcode(cfg, valueStr);
            }
            else
            {
              frag = BarcodeUtil.getInstance().generateBarcode(cfg, log, valueStr);
            }
            
            // The fragment is imported under a "Root" element so that DOMReader gets a whole
            // document. The svg child is then cloned to detach it from that temporary document
            // before it is added to the input document.
            W3CDOMWriter wr = new W3CDOMWriter("Root");
            org.w3c.dom.Node node = wr.getDocument().importNode(frag, true);
            wr.writeNode(node);
            org.w3c.dom.Document doc = wr.getDocument();
            Document dd = new DOMReader().read(doc);
  
            Element rootNode = dd.getRootElement();
            Element svgElement = rootNode.element("svg");
            Element newSVGElement = (Element)svgElement.clone();
            if (barcodeType.equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN128))
            {
              // show the original value without the FNC1 prefix
              Tracer.log(newSVGElement.asXML());
              // name() is used so the match does not depend on the SVG namespace. If no text node
              // is found, the rendered text keeps the FNC1 prefix.
              Node textNode = newSVGElement.selectSingleNode("*[name()='g']/*[name()='text']");
              if (textNode != null)
              {
                textNode.setText(valueNode.getText());
              }
              else
              {
                Tracer.log("textNode==null");
              }
            }
            barecodeElement.add(newSVGElement);
          }
          // The format checks are independent, so a format matching none of them adds nothing, yet
          // the document is still written out.
          if (outputFormat.equalsIgnoreCase(BarcodeGeneratorUtils.EXPORT_PNG) ||
              outputFormat.equalsIgnoreCase(BarcodeGeneratorUtils.EXPORT_JPEG))
          {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            try
            {
              BarcodeGenerator gen = org.krysalis.barcode4j.BarcodeUtil.getInstance().createBarcodeGenerator(cfg);
  
              BitmapCanvasProvider bitmap = new BitmapCanvasProvider(out, MimeTypes
                  .expandFormat(outputFormat.toLowerCase()), outputResolution, 12, false, 0);
              gen.generateBarcode(bitmap, valueStr);
              bitmap.finish();
            }
            finally
            {
              out.close();
            }
           
            // The bytes are turned into text by Encoder.encode and stored in an element named
            // after the lowercased format, such as "png" or "jpeg".
            String str = new String(Encoder.encode(out.toByteArray()));
            Element elem = barecodeElement.addElement(outputFormat.toLowerCase());
            elem.setText(str);
          }
          if (outputFormat.equalsIgnoreCase(BarcodeGeneratorUtils.EXPORT_EPS))
          {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            try
            {
              BarcodeGenerator gen = org.krysalis.barcode4j.BarcodeUtil.getInstance().createBarcodeGenerator(cfg);
              // The EPS output is encoded the same way and stored in an "eps" element.
              EPSCanvasProvider eps = new EPSCanvasProvider(out, 0);
              gen.generateBarcode(eps, valueStr);
              eps.finish();
            }
            finally
            {
              out.close();
            }
            
            String str = new String(Encoder.encode(out.toByteArray()));
            Element elem = barecodeElement.addElement(outputFormat.toLowerCase());
            elem.setText(str);
          } 
        }
      }    

      // What is written is the parsed input document, now carrying the generated barcode children.
      XMLWriter wr = new XMLWriter(outputMessages[0]);
      wr.write(document);
      wr.flush();
      wr.close();
    }
    catch (BarcodeException ex)
    {
      // Both barcode packages throw their own BarcodeException. Each one maps to the same code,
      // passing its message and, when present, the message of its cause.
      throw new VelnonexException("BarcodeGeneratorException", ex.getMessage(), ex.getCause() != null ? ex.getCause().getMessage() : null);
    }
    catch (org.krysalis.barcode.BarcodeException ex)
    {
      throw new VelnonexException("BarcodeGeneratorException", ex.getMessage(), ex.getCause() != null ? ex.getCause().getMessage() : null);
    }
    catch (Exception ex)
    {
      Tracer.log(ex);
      throw new VelnonexException("InternalPluginError",ex,"Barcode Generator");
    }
  }
}
