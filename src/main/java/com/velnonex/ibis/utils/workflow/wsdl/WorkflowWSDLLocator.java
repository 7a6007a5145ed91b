/*
 * Resolves imports for the WSDLs of one workflow, first among the workflow's own WSDLs and then
 * through a repository locator. getImportInputSource resolves the import against its parent
 * location, looks for a workflow WSDL stored under that location and takes its input source, and
 * otherwise asks the repository. The inherited latestImportURI records the URI of the last import
 * resolved, and is taken from the repository when that lookup succeeds. resolveResource only logs
 * its arguments and returns null.
 */
package com.velnonex.ibis.utils.workflow.wsdl;

import com.velnonex.ibis.configuration.utils.wsdl.xml.DefaultWSDLLocator;
import com.velnonex.ibis.configuration.utils.wsdl.xml.RepositoryWSDLLocator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;

public class WorkflowWSDLLocator extends DefaultWSDLLocator implements LSResourceResolver, Serializable {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowWSDLLocator.class);

  /**
   * contains all workflowWSDL of the workflow
   */
  private final WorkflowWSDLs workflowWSDLs;
  
  private final RepositoryWSDLLocator repositoryWSDLLocator;
    
  WorkflowWSDLLocator(WorkflowWSDLs workflowWSDLs) {
    this.workflowWSDLs = workflowWSDLs;
    this.repositoryWSDLLocator = new RepositoryWSDLLocator();
  }

  @Override
  public InputSource getImportInputSource(String parentLocation, String importLocation) {
    // Reset first so a failed resolution never reports the previous import's URI.
    latestImportURI = null;
    InputSource inputSource = null;
    // resolve the import location against the parent location unless the parent is
    // missing or a plain file name
    String resolvedImportLocation = null;
    if (parentLocation == null || StringUtil.isPlainFileName(parentLocation)) {
      resolvedImportLocation = importLocation;
      latestImportURI = importLocation;
    } else {
      try {
        URL importURL = resolveURL(parentLocation, importLocation);
        latestImportURI = importURL.toString();
        // File URLs are looked up by their path and other URLs by their full string.
        resolvedImportLocation = (UrlUtil.isFileURL(importURL)) ? importURL.getPath() : importURL.toString();
      } catch(MalformedURLException e) {
        // On failure resolvedImportLocation stays null, so the method returns null with
        // latestImportURI null.
        Tracer.debug("getImportInputSource(): error constructing URL; parentLocation: " + parentLocation + "; importLocation: " + importLocation,e);
      }
    }

    if (resolvedImportLocation != null) {
      
      Tracer.debug("getImportInputSource(): parentLocation: " + parentLocation + "; importLocation: " + importLocation + "\n" +
          "resolvedImportLocation: " + resolvedImportLocation);
      // Check whether we already have that wsdl within the WorkflowWSDLs;
      // the resolvedImportLocation is used since it may differ from the importLocation
      WorkflowWSDL workflowWSDLToImport = workflowWSDLs.getWorkflowWSDLWithLocation(resolvedImportLocation);
      if (workflowWSDLToImport != null) {
        Tracer.debug(" getImportInputSource() - found WorkflowWSDL " + workflowWSDLToImport);
        // This may still be null, for example when the matching WSDL has no readable content, and
        // then the repository is tried.
        inputSource = workflowWSDLToImport.getWSDLInputSource();
      }
      
      // if we did not find it within the WorkflowWSDLs search within the Repository
      if (inputSource == null) {
        Tracer.debug("getImportInputSource(): could not get Import from WorkflowWSDLs; looking in the Repository");
        // The repository receives the original parent and import locations, not the resolved one.
        inputSource = repositoryWSDLLocator.getImportInputSource(parentLocation, importLocation);
        if (inputSource != null) {
          // The URI reported for the import is replaced by the one the repository resolved.
          latestImportURI = repositoryWSDLLocator.getLatestImportURI();
        } else {
          Tracer.debug("getImportInputSource(): Import not found in the Repository");
        }
      }
    }
    
    return inputSource;
  }
 
  public LSInput resolveResource(String type,String namespaceURI,String publicId,String systemId,String baseURI) {
    Tracer.debug("not implemented: resolveResource(): type: " + type + "; namespaceURI: " + namespaceURI + "; publicId: " + publicId + "; systemId: " + systemId + "; baseURI: " + baseURI);
    return null;
  }

}
