/*
 * Turns a form XSL document into one image per form panel. Script elements are removed, and the
 * XSL is applied to an empty document to produce the form XML. Then each /Form/Request/Panel in
 * turn is marked as the only start panel, laid out in an unshown dialog and painted onto a white
 * image. render always throws, so images come only from generateFormImages. The result is null
 * when the environment is headless or the transformation fails.
 */
package com.velnonex.ibis.plugins.reportdatacollector.imagerender;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.ui.util.ImageHelper;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 *
 * ImageRenderer for module forms.
 */

public class TaskGeneratorImageRenderer implements ModuleImageRenderer
{
   static final IBISTracer Tracer = IBISTracer.getTracer(TaskGeneratorImageRenderer.class);


   @Override
   public JComponent render(IBISPropertyHandler moduleProperties, WorkflowData workflowData, WorkflowModuleData moduleData) throws Exception
   {
      throw new UnsupportedOperationException("not implemented");
   }

   /**
    * render the forms of the module
    * @param formXSLDoc the form xsl document
    * @return one image per form panel, or null if headless or the form could not be processed
    */
   public List<BufferedImage> generateFormImages(Document formXSLDoc)
   {
      Tracer.log("IBISReportDataCollector.generateFormPictures");
      // The check must come before the JDialog below, because constructing a dialog in a headless
      // JVM throws HeadlessException.
      if(GraphicsEnvironment.isHeadless())
      {
         Tracer.log("isHeadless");
         return null;
      }
      
      JDialog helpDialog = new JDialog();
      // remove the script elements from the XML
      List scriptList = formXSLDoc.selectNodes("//Script");
      for (Object aScriptList : scriptList)
      {
         Node node = (Node)aScriptList;
         Tracer.log("remove Node"+ node.asXML());
         node.detach();
      }
      Tracer.log(formXSLDoc.asXML());

      // A null result means the transformation failed, and processXslForForms has already logged
      // the error.
      final Document formXMLDoc = processXslForForms(formXSLDoc);
      if(formXMLDoc == null)
      {
         return null;
      }
   
      Form form = new Form();
      // The panel elements are selected once and then edited in place on each pass. This means
      // every showForm call reads the same document with its start marks updated.
      List list = DocumentHelper.createXPath("/Form/Request/Panel").selectNodes( formXMLDoc );          	
      final List<BufferedImage> images = new ArrayList<BufferedImage>();           	
      int count = list.size();
      for(int i = 0; i < count; i++)		
      {
         // mark only the current panel as start panel
         for (int j = 0; j < count; j++)
         {   				
            Element elem = (Element) list.get(j);
            if(i != j)
            {
               Attribute attr = elem.attribute("start");
               if(attr != null)
               {
                  elem.remove(attr);
               }   					
            }
            else
            {
               elem.addAttribute("start","true");
            }
         }
         // create the dummy panel for printing the forms
         final JPanel printFrame = new JPanel();
         BorderLayout layout = new BorderLayout();
         printFrame.setLayout(layout);
         JPanel formFrame = new JPanel();
         formFrame.setVisible(true);
         printFrame.add("Center",formFrame);
         new JScrollPane(printFrame);   
         printFrame.setVisible(true);   
         
         form.showForm(formFrame,formXMLDoc);            
         formFrame.setSize(formFrame.getPreferredSize());   			   
         
         helpDialog.setContentPane(printFrame);                  
         // pack lays the dialog out at preferred sizes without showing it, which gives printFrame
         // the real width and height used for the image.
         helpDialog.pack();
         
      	final int width;
         // The image is at least 1000 pixels wide. A 640-wide frame gives a 1000-wide image with
         // the extra area left white, while a 1200-wide frame stays 1200.
         if(printFrame.getWidth() > 1000)
            width = printFrame.getWidth();
         else
            width = 1000;
    		final BufferedImage img = ImageHelper.createImage(width, printFrame.getHeight());
    		final Graphics2D g2 = img.createGraphics();
         
        // With double buffering off, paint draws straight into the image graphics. It is turned
        // back on so that later on-screen painting is unchanged.
        RepaintManager.currentManager(printFrame).setDoubleBufferingEnabled(false);
        g2.setColor(Color.white);
        g2.fillRect(0,0,width,printFrame.getHeight());
        printFrame.paint(g2);
        RepaintManager.currentManager(printFrame).setDoubleBufferingEnabled(true);
        g2.dispose();         
         images.add(img);

      }
      // One dialog is reused as the host for every panel and is disposed only after all panels are
      // painted.
      helpDialog.dispose();
      return images;
   }

	/**
    * Applies the form xsl to an empty document.
    * @param xslDocument the form xsl document
    * @return the resulting form document, or null if the transformation failed
    */
   private Document processXslForForms(final Document xslDocument)
   {
      Document resultDocument = null;

      try
      {
         // The stylesheet runs on an empty document, so the form XML comes only from the XSL's own
         // output. Only TransformerException is caught, which leaves the result null.
         Transformer transformer = XMLProcessorUtil.getTransformerFactory().newTransformer(new DocumentSource(xslDocument));
         Document sourceDocument = DocumentHelper.createDocument();
         DocumentSource source = new DocumentSource(sourceDocument);
         Result result = new DocumentResult();
         transformer.transform(source, result);
         // get the resulting document from the result
         resultDocument = ((DocumentResult) result).getDocument();
      }
      catch (TransformerException e)
      {
         Tracer.log(e);
      }
      return resultDocument;
   }
   
}
