/*
 * Represents one WSDL used by a workflow, whose content comes either from its location or from a
 * local copy string, and parses it once into a WSDLDefinition. The constructors build an empty
 * definition whose document base URI is derived from the location. getWSDLDefinition and
 * getWSDLDefinitionThrowing parse from the source chosen by getWSDLInputSource, while the
 * setWSDLDocument and initNewWSDLDefinition methods replace the content directly. Every successful
 * read goes through setReadSuccessful, which drops the local copy string so later reads serialize
 * the parsed definition. Location changes, and namespace changes found by setWSDLDocument, are
 * reported to a registered WorkflowWSDLs container.
 */
package com.velnonex.ibis.utils.workflow.wsdl;

import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.InputSource;

public class WorkflowWSDLImpl implements WorkflowWSDL {

  /*
   * The whole class is not threadsafe.
   */
  private static final long serialVersionUID = 1L;

  private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowWSDLImpl.class);

  public static final String WSDL_ELEMENT = "WSDL";

  private String location;

  private String namespace;

  private final WSDLDefinition wsdlDefinition;

  /**
   * Set after the first parse attempt even when it fails, so getWSDLDefinition never retries a
   * failed read.
   */
  private boolean wsdlDefinitionParsed = false;

  /**
   * True only after setReadSuccessful; while false the definition getters return null.
   */
  private boolean wsdlDefinitionReadSuccessful = false;

  /**
   * Last parse failure; setReadSuccessful clears it and getWSDLDefinitionThrowing rethrows it.
   */
  private WSDLException wsdlParsingException;

  // WSDL content held locally; cleared once the definition has been read
  private String localWSDLCopyString = null;

  /**
   * When true, content comes from localWSDLCopyString or the definition and is written into the
   * serialized element; isReadOnly returns its negation.
   */
  private boolean isLocalCopy = false;

  /*
   * contains the original location of an imported wsdl
   */
  private String originalWSDLLocation;

  /**
   * Stays null until setWorkflowWSDLsContainer is called, and then no change notifications are
   * sent.
   */
  private WorkflowWSDLs workflowWSDLsContainer = null;

  /**
   * With location "" isUndefined returns true, so both asDom4JElement and asW3cDomElement return
   * null for this instance.
   */
  public WorkflowWSDLImpl(WSDLLocator wsdlLocator, XsdLocator xsdLocator) {
    this.location = "";
    this.isLocalCopy = true;
    this.wsdlDefinition = new WSDLDefinitionImpl();
    initEmptyWSDLDefinition(this.wsdlDefinition, this.location, wsdlLocator, xsdLocator);

    TRACER.debug("<init> new empty " + WorkflowWSDLImpl.class.getSimpleName() + " #"
            + hashCode() + "; location:" + getLocation() + "; namespace:" + getNamespace());
  }

  /**
   * imported Wsdl
   */
  public WorkflowWSDLImpl(String location, String namespace, WSDLLocator wsdlLocator,
          XsdLocator xsdLocator) {
    this.location = location;
    this.namespace = namespace;
    // A plain file name has no URL that getWSDLInputSource could open, so it is treated as a local
    // copy.
    this.isLocalCopy = StringUtil.isPlainFileName(location);

    this.wsdlDefinition = new WSDLDefinitionImpl();
    initEmptyWSDLDefinition(wsdlDefinition, location, wsdlLocator, xsdLocator);

    TRACER.debug("<init> new " + WorkflowWSDLImpl.class.getSimpleName() + " #"
            + hashCode() + "; location:" + getLocation() + "; namespace:" + getNamespace());
  }

  /**
   * imported Wsdl with a local copy of its content
   * 
   * @param location
   * @param namespace
   * @param localWSDLCopyString
   */
  public WorkflowWSDLImpl(String location, String namespace, String localWSDLCopyString,
          WSDLLocator wsdlLocator, XsdLocator xsdLocator) {

    // The delegated constructor sets isLocalCopy from the location alone; it is recomputed below
    // once the content is known.
    this(location, namespace, wsdlLocator, xsdLocator);

    this.localWSDLCopyString = localWSDLCopyString;

    // For example, an http location with a non-null content string gives true, while the same
    // location with null content gives false.
    this.isLocalCopy = localWSDLCopyString != null || StringUtil.isPlainFileName(location);
  }

  private static void initEmptyWSDLDefinition(WSDLDefinition emptyWSDLDef,
          String location, WSDLLocator wsdlLocator, XsdLocator xsdLocator) {
    // The base URI is set before any parse so that relative imports inside the WSDL resolve
    // against this location.
    setDocumentBaseURIOnDefinition(emptyWSDLDef, location);

    emptyWSDLDef.setWSDLLocator(wsdlLocator);
    emptyWSDLDef.getXsdLocator().setExternalXsdLocator(xsdLocator);
  }

  private static void setDocumentBaseURIOnDefinition(WSDLDefinition wsdlDefinition,
          String location) {
    if (location != null) {
      if (!StringUtil.isPlainFileName(location)) {
        // the base URI is needed to resolve relative imports
        try {
          // On a malformed URL only a warning is logged and the base URI keeps its previous value.
          URL baseLocationURL = UrlUtil.getURL(null, location);
          wsdlDefinition.getDefinition().setDocumentBaseURI(baseLocationURL.toString());

        } catch (MalformedURLException e) {
          TRACER.warn("setDocumentBaseURIOnDefinition() error setting documentBaseURI",
                  e);

        }
      }
      else {
        wsdlDefinition.getDefinition().setDocumentBaseURI(location);
      }
    }
  }

  /**
   * determines a file name from a plain file name or from a file URL
   */
  private static String getFileNameFromLocation(String location) {

    if (location == null) {
      return null;
    }

    // Example: "file:/tmp/a/Service.wsdl?wsdl" yields "Service.wsdl?wsdl" and then
    // "Service.wsdl.wsdl"; without any '/', lastIndexOf gives -1 and the whole string is kept.
    String fileName = location.substring(location.lastIndexOf('/') + 1);
    fileName = fileName.replace('?', '.');
    return fileName;
  }

  public boolean isUndefined() {
    return StringUtil.isNotSet(location);
  }

  public String getWSDLParsingErrors() {
    // Returns the empty string rather than null when no parse error is stored.
    return this.wsdlParsingException != null ? this.wsdlParsingException.getMessage() : "";
  }

  public String getFileName() {
    return getFileNameFromLocation(this.getLocation());
  }

  public void setLocation(String location) {
    String oldLocation = this.location;
    this.location = location;
    // The base URI is refreshed so later imports resolve against the new location; the container
    // receives this instance together with the old location.
    setDocumentBaseURIOnDefinition();

    if (workflowWSDLsContainer != null) {
      workflowWSDLsContainer.workflowWSDLLocationChanged(this, oldLocation);
    }
  }

  public String getLocation() {
    return location;
  }

  public String getNamespace() {
    // After a successful read the definition's target namespace wins over the stored one; unlike
    // checkIfNamespaceChanged, this sync does not notify the container.
    if (wsdlDefinitionReadSuccessful && namespace != null
            && !namespace.equals(wsdlDefinition.getTargetNamespace())) {
      TRACER
        .debug("getNamespace() #" + hashCode() + ": namespace changed; from " + namespace
                + " to " + wsdlDefinition.getTargetNamespace());
      namespace = wsdlDefinition.getTargetNamespace();
    }
    // Null is normalised to "" so callers and the serialized namespace attribute never see null.
    if (namespace == null) {
      TRACER.debug("getNamespace() #" + hashCode()
              + ": namespace was null; setting it to the empty string");
      namespace = "";
    }
    return namespace;
  }

  public boolean isReadOnly() {
    return !isLocalCopy;
  }

  public void commitLocalCopy() {
    // Clearing the flag makes isReadOnly true and stops the content from being written into
    // serialized elements.
    if (isLocalCopy) {
      isLocalCopy = false;
    }
  }

  public void createLocalCopy() {
    if (isLocalCopy == false) {
      isLocalCopy = true;
    }
  }

  public boolean isLocalCopy() {
    return isLocalCopy;
  }

  public WorkflowWSDL copy(WSDLLocator wsdlLocator, XsdLocator xsdLocator) {
    // When local and parsed, the definition is serialized so edits are carried over; otherwise the
    // raw local string is passed, which may be null, so the copy reads from the location itself.
    String wsdlString = (isLocalCopy && wsdlDefinitionReadSuccessful) ? wsdlDefinition
            .asXML()
            : localWSDLCopyString;
    // The copy starts unparsed with the given locators; no parse state or container is carried
    // over.
    WorkflowWSDLImpl workflowWSDL = new WorkflowWSDLImpl(getLocation(), this
            .getNamespace(), wsdlString, wsdlLocator, xsdLocator);
    // copy the initial location to the new workflowWSDL
    workflowWSDL.setOriginalLocation(getOriginalLocation());
    return workflowWSDL;
  }

  /**
   * Attention: This method ignores any WSDLExceptions and returns null if the WSDL
   * could not be read
   */
  public WSDLDefinition getWSDLDefinition() {
    // Parsing happens at most once; later calls return the cached outcome.
    if (!wsdlDefinitionParsed) {
      // The definition is not parsed yet here, so the source is the local string or the location
      // URL.
      InputSource inputSource = getWSDLInputSource();
      if (inputSource != null) {
        try {
          wsdlDefinition.setDocument(inputSource);
          // Reapplied after parsing so the definition keeps the base URI derived from the current
          // location.
          setDocumentBaseURIOnDefinition();
          this.setReadSuccessful();
        } catch (WSDLException e) {
          this.wsdlParsingException = e;
          TRACER.warn("error parsing input source as wsdl", e);
        }
      }
      // Set even when no input source was found or parsing failed; only setWSDLDocument or
      // initNewWSDLDefinition can then make the definition available.
      wsdlDefinitionParsed = true;
    }
    // if location could not be read, return null
    return wsdlDefinitionReadSuccessful ? wsdlDefinition : null;
  }

  /**
   * Attention: This method throws any WSDLException that occurred while parsing
   */
  public WSDLDefinition getWSDLDefinitionThrowing() throws WSDLException {
    if (!wsdlDefinitionParsed) {
      InputSource inputSource = getWSDLInputSource();
      if (inputSource != null) {
        try {
          wsdlDefinition.setDocument(inputSource);
          setDocumentBaseURIOnDefinition();
          this.setReadSuccessful();
        } catch (WSDLException e) {
          this.wsdlParsingException = e;
          TRACER.warn("error parsing input source as wsdl", e);
        }
      }
      wsdlDefinitionParsed = true;
    }
    // A stored error is rethrown on every call until a successful read clears it; a missing input
    // source throws nothing and yields null.
    if (this.wsdlParsingException != null) {
      throw this.wsdlParsingException;
    }
    // if location could not be read, return null
    return wsdlDefinitionReadSuccessful ? wsdlDefinition : null;
  }

  public InputSource getWSDLInputSource() {
    InputSource inputSource = null;
    // Once parsed, the definition is serialized so that edits made to it are reflected in the
    // returned source.
    if (wsdlDefinitionParsed && wsdlDefinitionReadSuccessful) {
      TRACER.debug("getWSDLInputSource() wsdlDefinition already parsed; this: " + this);

      inputSource = new InputSource(new StringReader(this.wsdlDefinition.asXML()));
    }
    else {
      // An empty local string counts as absent and falls through to the location.
      if (isLocalCopy && localWSDLCopyString != null && !localWSDLCopyString.isEmpty()) {
        inputSource = new InputSource(new StringReader(localWSDLCopyString));
      }
      else {
        if (location != null) {
          // if location is a real url use this
          if (!StringUtil.isPlainFileName(location)) {
            try {
              URL locationURL = UrlUtil.getURL(location);
              // The opened stream is handed over inside the InputSource; whoever reads it must
              // close it.
              inputSource = new InputSource(locationURL.openStream());
            } catch (MalformedURLException e) {
              TRACER.error("getWSDLInputSource() malformed url: " + location, e);
            } catch (IOException e) {
              TRACER.error("getWSDLInputSource() ", e);
            }
          }
        }
      }
    }

    // The stack trace is logged to show which caller got no source.
    if (inputSource == null) {
      TRACER
        .warn("getWSDLInputSource() "
                + "getting inputSource failed, returning null; \n##### Stacktrace: "
                + "####\n" + IBISTracer.getStackTrace());
    }
    return inputSource;
  }

  public String getWSDLString() {
    String wsdlString = null;
    // Unlike getWSDLInputSource, a failed earlier parse (parsed but not read) returns null here
    // without trying the location again.
    if (!wsdlDefinitionParsed) {

      if (isLocalCopy && localWSDLCopyString != null && !localWSDLCopyString.isEmpty()) {
        wsdlString = localWSDLCopyString;

      } else if (!StringUtil.isPlainFileName(location)) {
        try {
          URL locationURL = UrlUtil.getURL(location);
          // The fetched content is parsed and reserialized, so a document that is not well-formed
          // is logged and yields null.
          Document schema = XmlUtil.getDocument(locationURL.openStream());
          wsdlString = XmlUtil.serialize(schema);

        } catch (MalformedURLException e) {
          TRACER.error("getWSDLInputSource() malformed url: " + location, e);
        } catch (IOException e) {
          TRACER.error("getWSDLInputSource() ", e);
        } catch (VelnonexException e) {
          TRACER.error("getWSDLInputSource() ", e);
        }
      }
    } else if (wsdlDefinitionReadSuccessful) {
      TRACER.debug("getWSDLString() wsdlDefinition already parsed; this: " + this);
      wsdlString = wsdlDefinition.asXML();
    }
    if (wsdlString == null) {
      TRACER
        .warn("getWSDLString() "
                + "getting wsdl string failed, returning null; \n##### Stacktrace: "
                + "####\n" + IBISTracer.getStackTrace());
    }
    return wsdlString;
  }

  public void setWSDLDocument(Document wsdlDocument) throws WSDLException {

    try {
      // On failure the read flag is cleared but wsdlDefinitionParsed keeps its previous value.
      this.wsdlDefinition.setDocument(wsdlDocument);
      setDocumentBaseURIOnDefinition();
      // Must run before checkIfNamespaceChanged, which only acts when the read flag is true.
      this.setReadSuccessful();
      this.checkIfNamespaceChanged();
    } catch (WSDLException e) {
      this.wsdlParsingException = e;
      this.wsdlDefinitionReadSuccessful = false;
      throw e;
    }

  }

  public void setWSDLDocument(URI uri) throws WSDLException {

    try {
      this.wsdlDefinition.setDocument(uri);
      this.setReadSuccessful();
      this.checkIfNamespaceChanged();
    } catch (WSDLException e) {
      this.wsdlParsingException = e;
      this.wsdlDefinitionReadSuccessful = false;
      throw e;
    }
  }

  public void setWSDLDocument(InputSource inputSource) throws WSDLException {

    try {
      this.wsdlDefinition.setDocument(inputSource);
      setDocumentBaseURIOnDefinition();
      this.setReadSuccessful();
      this.checkIfNamespaceChanged();
    } catch (WSDLException e) {
      this.wsdlParsingException = e;
      this.wsdlDefinitionReadSuccessful = false;
      throw e;
    }
  }

  /**
   * A change is detected only when a non-null namespace was stored before, so a first read with a
   * null namespace sends no notification; the field is updated before the container is told.
   */
  private void checkIfNamespaceChanged() {
    if (wsdlDefinitionReadSuccessful && namespace != null
            && !namespace.equals(wsdlDefinition.getTargetNamespace())) {
      TRACER
        .debug("setWSDLDocument() " + this + ": namespace changed; from " + namespace
                + " to " + wsdlDefinition.getTargetNamespace());
      namespace = wsdlDefinition.getTargetNamespace();
      if (workflowWSDLsContainer != null) {
        workflowWSDLsContainer.workflowWSDLNamespaceChanged(this);
      }
    }
  }

  public void initNewWSDLDefinition() {
    // The definition is emptied, then given the location's base URI and, if known, the stored
    // namespace as target namespace.
    WSDLDefinitionUtil.clearDefinition(wsdlDefinition);
    setDocumentBaseURIOnDefinition();
    if (namespace != null) {
      // only set targetNamespace if one was given
      wsdlDefinition.getDefinition().setTargetNamespace(namespace);
    }
    // Marks the empty definition as read so getters return it instead of parsing the location.
    this.setReadSuccessful();

  }

  public void initNewWSDLDefinition(QName serviceQName, String portName,
          String soapVersion, String bindingStyle) {
    // The stored namespace is not changed here; getNamespace later syncs it from the new target
    // namespace.
    WSDLDefinitionUtil.initEmptyDefinition(this.wsdlDefinition, serviceQName, portName,
            soapVersion, bindingStyle, "");
    setDocumentBaseURIOnDefinition();
    this.setReadSuccessful();
  }

  private void setReadSuccessful() {
    // The parsed definition now holds the content, so serialization switches to asXML.
    this.localWSDLCopyString = null;
    this.wsdlDefinitionParsed = true;
    this.wsdlDefinitionReadSuccessful = true;
    this.wsdlParsingException = null;
  }

  private void setDocumentBaseURIOnDefinition() {
    setDocumentBaseURIOnDefinition(wsdlDefinition, getLocation());
  }

  public void setOriginalLocation(String originalWSDLLocation) {
    this.originalWSDLLocation = originalWSDLLocation;
  }

  public String getOriginalLocation() {
    return originalWSDLLocation;
  }

  public void setWorkflowWSDLsContainer(WorkflowWSDLs workflowWSDLsContainer) {
    this.workflowWSDLsContainer = workflowWSDLsContainer;
  }

  public Element asDom4JElement() {
    TRACER.debug("asDom4JElement() " + this);
    if (this.isUndefined()) {
      return null;
    }
    Element wsdlElement = DocumentHelper.createElement(WorkflowWSDLImpl.WSDL_ELEMENT);
    wsdlElement.addAttribute("location", getLocation());
    wsdlElement.addAttribute("namespace", getNamespace());
    if (getOriginalLocation() != null) {
      wsdlElement.addAttribute("originalLocation", getOriginalLocation());
    }
    if (isLocalCopy) {
      TRACER.debug("asDom4JElement() isLocalCopy");
      // The local string is non-null only before a successful read, so it takes priority then;
      // afterwards the definition is serialized.
      if (localWSDLCopyString != null) {
        wsdlElement.setText(localWSDLCopyString);
      }
      else if (wsdlDefinitionReadSuccessful) {
        wsdlElement.setText(wsdlDefinition.asXML());
      }
      else {
        TRACER.warn("isLocalCopy set to true but local WSDLDefinition is empty");

      }
    }
    return wsdlElement;
  }

  public org.w3c.dom.Element asW3cDomElement(org.w3c.dom.Document document) {
    TRACER.debug("asW3cDomElement() " + this);
    if (this.isUndefined()) {
      return null;
    }
    // Mirrors asDom4JElement, building the element in the given W3C document with the content as a
    // text node.
    org.w3c.dom.Element wsdlElement = document.createElement(WorkflowWSDLImpl.WSDL_ELEMENT);
    wsdlElement.setAttribute("location", getLocation());
    wsdlElement.setAttribute("namespace", getNamespace());
    if (getOriginalLocation() != null) {
      wsdlElement.setAttribute("originalLocation", getOriginalLocation());
    }
    if (isLocalCopy) {
      if (localWSDLCopyString != null) {
        wsdlElement.appendChild(document.createTextNode(localWSDLCopyString));
      }
      else if (wsdlDefinitionReadSuccessful) {
        wsdlElement.appendChild(document.createTextNode(wsdlDefinition.asXML()));
      }
      else {
        TRACER.warn("isLocalCopy set to true but local WSDLDefinition is empty");

      }
    }
    return wsdlElement;
  }

  @Override
  public String toString() {
    // Reads the namespace field directly rather than via getNamespace, so printing triggers no
    // namespace sync or logging.
    return "[WorkflowWSDLImpl #" + this.hashCode() + "; location:"
            + location + "; namespace:" + namespace + "; WSDLDefinitionParsed:"
            + this.wsdlDefinitionParsed + "; wsdlDefinitionReadSuccessful:"
            + this.wsdlDefinitionReadSuccessful + "; isUndefined: " + isUndefined() + "]";
  }

}
