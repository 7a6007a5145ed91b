/*
 * Serializes GlobalModuleData as a module XML document and rebuilds it from that XML. Writing
 * builds a W3C DOM that holds the single module and streams it out. Reading parses the stream into
 * a DOM and turns its root element into GlobalModuleData. Then, when the controller and its
 * workflow engine are up, it passes the result to the engine helper for post-parse processing. The
 * public static write and post-process helpers can be called without an instance.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.utils.IBISModuleXMLReader;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

import org.w3c.dom.Document;

public class ModuleDataExternalizer implements ValueExternalizer<GlobalModuleData> {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleDataExternalizer.class);

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.singleton(GlobalModuleData.class);
  }

  @Override
  public Integer getId() {
    return 349;
  }

  @Override
  public void writeObject(DataOutputStream output, GlobalModuleData object) throws IOException {
    writeModuleDataToStream(object, output);
  }
  
  public static void writeModuleDataToStream(GlobalModuleData moduleData, OutputStream os) throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- writeTo: moduleName=" + moduleData.getModuleName());
    }

    IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
    // Building the DOM sits outside the try, so exceptions it throws are not wrapped; only the
    // stream conversion failure becomes an IOException.
    Document moduleXmlDocument = ibisModuleXMLWriter.writeWithSingleModule(moduleData);
    try {
      XmlW3CUtil.convertToOutputStream(moduleXmlDocument, os);
    } catch (Exception e) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("writeWorkflowDataToStream", e);
      }
      throw new IOException("error writing ModuleData", e);
    }
  }

  @Override
  public GlobalModuleData readObject(DataInputStream input) throws IOException {
    return parseInputStreamAsModuleData(input);
  }

  protected GlobalModuleData parseInputStreamAsModuleData(InputStream is) throws IOException {
    GlobalModuleData globalModuleData;
    try {
      Document moduleDocument = XmlW3CUtil.getDocument(is);
      globalModuleData = IBISModuleXMLReader.parseModulesXMLWithSingleModule(moduleDocument.getDocumentElement());
    }
    catch (Exception e) {
      Tracer.error("error reading module data", e);
      throw new IOException("error reading module data", e);
    }
    
    // Runs after the try, so exceptions from post-processing are neither logged nor wrapped here.
    postProcessParsedModuleData(globalModuleData);
    
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- read: moduleName=" + globalModuleData.getModuleName());
    }

    return globalModuleData;
  }

  public static void postProcessParsedModuleData(GlobalModuleData globalModuleData) {
    // Nothing happens unless the controller exists and its workflow engine is initialized;
    // otherwise the data stays exactly as parsed.
    if (IBISController.isControllerCreated() && IBISController.getInstance().isWorkflowEngineInitialized()) {
      if (StringUtil.isSet(globalModuleData.getUser())) {
        IBISController.getInstance().getWorkflowEngine().getHelper()
          .processModuleDataAfterParsing(globalModuleData, false, false);
      } else {
        // Without a user the module is only logged and left unprocessed.
        Tracer.error("parseInputStreamAsModuleData: user not set in ModuleData; moduleName=" 
            + globalModuleData.getModuleName());
      }
    }
  }

}
