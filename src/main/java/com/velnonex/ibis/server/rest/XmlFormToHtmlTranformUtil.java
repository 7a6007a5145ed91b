/*
 * Renders XML form data to HTML through an XSLT stylesheet, and rebuilds an XML form document from
 * posted form values. An instance compiles the stylesheet once, either on the first render call or
 * through initRenderer, and can first merge widget params, templates and namespaces into it.
 * render and renderTasklist then load a fresh transformer from the compiled executable, set many
 * stylesheet parameters and collect named secondary result documents in memory. The static
 * processResponse reads a JSON map from a request and builds a Form/Response tree, using key
 * prefixes to choose between tables, path addressing, radio and check boxes, embedded XML and
 * binary values. getRepoUrls and getWidgets gather widget fragments from the repository into one
 * Widgets document of templates, params and functions, the same kinds of children that
 * initRenderer merges from widgetsXslt.
 */
package com.velnonex.ibis.server.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.query.GUIDGenerator;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StandardResultDocumentResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentSource;
import org.restlet.Request;

/**
 * Instance state is the compiled executable plus the widget parameter names; initRenderer writes
 * both, and the render methods only read them after that.
 */
public class XmlFormToHtmlTranformUtil {

  public static final String DEFAULT = "__default";

  private static final Logger LOG = Logger.getLogger(XmlFormToHtmlTranformUtil.class.getName());
  
  /**
   * Passed unchanged to both render methods as the moduleType parameter, with RESOURCEPATH as
   * moduleResourcePath.
   */
  private static final String MODULETYPE = "inubitwebapp";
  private static final String RESOURCEPATH = "resources";
  
  /** Parameter: start */
  public static final String START = "start";

  /** Parameter: language */
  public static final String LANGUAGE = "lang";

  /** Parameter: limit */
  public static final String LIMIT = "limit";

  /** Parameter: submitId */
  public static final String PARAM_SUBMIT_ID = "submitId";

  /** Parameter: jumpData */
  public static final String JUMP_DATA = "jumpData";
  
  /** Parameter: includeCss */
  public static final String INCLUDE_CSS = "includeCss";

  /** Parameter: includeScript */
  public static final String INCLUDE_SCRIPT = "includeScript";

  public static final String VALUE="value";

  /**
   * CSS class names handed to the stylesheet as the various *IS style parameters by both
   * conformance-parameter methods.
   */
  private static final String PORTLET_FORM_INPUT_FIELD = "portlet-form-input-field";
  private static final String PORTLET_FORM_FIELD = "portlet-form-field";
  private static final String PORTLET_SECTION_HEADER = "portlet-section-header";
  private static final String PORTLET_SECTION_BODY = "portlet-section-body";
  /**
   * Used as portletId, targetPortletId and, in the non-tasklist path, as appId.
   */
  private static final String TASKLIST = "taskliste";

  
  /**
   * Keys looked up in the properties map that render receives; the value under CONTEXT_PATH also
   * prefixes every widget proxy URL.
   */
  public static final String CONTEXT_PATH = "contextPath";
  public static final String ACTION_URL = "actionURL";
  
  /**
   * The instance id feeds moduleId, instanceId and portletId, and generateNameSpace turns it into
   * the ns parameter, so render needs it to be present.
   */
  private static final String INSTANCE_ID = "instanceId";
  /**
   * The property key and the stylesheet parameter name have the same text but are separate
   * constants, so either one can be changed without the other.
   */
  private static final String PROPERTY_KEY_WIDGET_FOLDER = "widgetFolder";
  private static final String ELEMENT_NAME_WIDGET_FOLDER = "widgetFolder";

  /**
   * Set only by the constructor; both conformance methods send it to the help parameter as the
   * string "true" or "false", not as a boolean.
   */
  private boolean isHelpEnabled = false;
  private static final IBISTracer Tracer = IBISTracer.getTracer( XmlFormToHtmlTranformUtil.class );
  /**
   * Stays null until initRenderer runs; each render method checks for null and compiles on first
   * use, and after that every call reuses the same executable.
   */
  protected XsltExecutable templates;

  /**
   * Raw stylesheet text holding the widget fragments; when it is null nothing is merged and
   * widgetParams stays null, so no widget URLs are set.
   */
  private final String widgetsXslt;
  /**
   * Names of merged top-level params that start with initData or jumpData; each one receives a
   * proxy URL at render time.
   */
  private Set<String> widgetParams;

  /**
   * Whole-hour offset of the default time zone, taken once at construction; integer division
   * truncates toward zero, so +5:30 (19800000 ms) gives 5 and -2:30 (-9000000 ms) gives -2.
   */
  private final int timezoneOffset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);


  /**
   * The stylesheet is not compiled here; compilation waits for initRenderer or the first render
   * call. activateHelp must be non-null.
   */
  public XmlFormToHtmlTranformUtil(String xsltFile, String widgetsXslt, String activateHelp) {
    this.widgetsXslt = widgetsXslt;
    // Compared without regard to case, so "TRUE" also turns help on; a null argument throws
    // NullPointerException.
    if (activateHelp.equalsIgnoreCase("true")) {
      isHelpEnabled = true;
    }
    LOG.log(Level.INFO, "Initializing XsltBpcTransform Class");
  }


  /**
   * allows you to perform some explicit initializing of the stylesheet instead of having to init lazily on the first call to transform
   */
  protected void initRenderer() {
    LOG.log(Level.INFO, "Init Renderer inside XsltBpcTransform Class");
    InputStream inputStream;
    try {
      // Resolves to <conf dir>/form/FormToHtml.xsl; any failure to open it is rethrown unchecked,
      // so the first render call fails too.
      File initialFile = new File(IBISController.getIBISConfDirectory() + File.separator + "form" + File.separator + "FormToHtml.xsl");
      inputStream = FileUtils.openInputStream(initialFile);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    try {
      Document xsltTemplate = XmlUtil.getDocument(inputStream);
      if (this.widgetsXslt != null) {
        this.widgetParams = new HashSet<>();
        // Widget fragments must form one well-formed root element whose children are the params,
        // templates and functions to merge.
        Element widgetsRoot = XmlHelper.parseTextAsElement(this.widgetsXslt);
        Map<String, String> namespaces = XmlHelper.getNamespaces(widgetsRoot);
        // Copies each namespace declared on the widget root onto the stylesheet root unless that
        // prefix is already bound there, so prefixed names in the moved elements still resolve; an
        // existing binding for a prefix wins.
        for (Map.Entry<String, String> entry: namespaces.entrySet()) {
          if (xsltTemplate.getRootElement().getNamespaceForPrefix(entry.getKey()) == null) {
            xsltTemplate.getRootElement().add(DocumentHelper.createNamespace(entry.getKey(), entry.getValue()));
          }
        }
        List<Element> elements = new ArrayList<>();
        if (widgetsRoot != null) {
          elements = widgetsRoot.elements();
        }
        
        for (Element element : elements) {
          // Params go in at index 1, just after the stylesheet root's first child; every later
          // param is also inserted at 1, so params A then B end up as [first, B, A, ...].
          if (element.getName().equals("param")) {
            // detach comes first because dom4j will not add a node that still has a parent; it
            // also removes the node from widgetsRoot's children as the loop runs.
            xsltTemplate.getRootElement().elements().add(1, (Element)element.detach());
            String name = element.attributeValue("name");
            if (name.startsWith("initData") || name.startsWith("jumpData")) {
              this.widgetParams.add(name);
            }
          } 
          else {
            // Templates, functions and any other non-param children are appended after all
            // existing stylesheet content.
            xsltTemplate.getRootElement().add(element.detach());
          }
        }
      }
      DocumentSource source = new DocumentSource(xsltTemplate);
      // The false argument asks for a Processor without licensed-edition features.
      Processor processor = new Processor(false);
      XsltCompiler compiler = processor.newXsltCompiler();
      // The compiled executable can be reused; each render call loads its own transformer from it.
      this.templates = compiler.compile(source);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * properties must hold webAppIdentifier and instanceId, because replaceAll and generateNameSpace
   * fail on null; webAppId is passed on as the task id. Any failure is logged and rethrown as
   * RuntimeException.
   */
  public void render(InputStream branch, OutputStream output, Map<String, String> properties )
  {
    try {
      // Sent to the stylesheet as the postfix parameter through setConformanceParameters.
      String delimiter = "&";
      if (this.templates == null) {
        initRenderer();
      }

      // A new transformer per call keeps one call's parameter values from leaking into the next.
      XsltTransformer transformer = this.templates.load();
      transformer.setParameter(new QName("actionURL"), new XdmAtomicValue(properties.get(XmlFormToHtmlTranformUtil.ACTION_URL)));
      // The regex matches one backslash, so "forms\\order\\edit" becomes "forms/order/edit".
      transformer.setParameter(new QName("webFormName"),
              new XdmAtomicValue(properties.get("webAppIdentifier").replaceAll("\\\\", "/")));
      transformer.setParameter(new QName("moduleType"), new XdmAtomicValue(MODULETYPE));
      transformer.setParameter(new QName("moduleResourcePath"), new XdmAtomicValue(RESOURCEPATH));
      transformer.setParameter(new QName("moduleId"), new XdmAtomicValue(properties.get(XmlFormToHtmlTranformUtil.INSTANCE_ID)));
      transformer.setParameter(new QName("contextPath"), new XdmAtomicValue(properties.get(XmlFormToHtmlTranformUtil.CONTEXT_PATH)));
      transformer.setParameter(new QName("bpcComponentId"), new XdmAtomicValue(""));
      transformer.setParameter(new QName("webFormName"),
              new XdmAtomicValue(properties.get("webAppIdentifier").replaceAll("\\\\", "/")));
      transformer.setParameter(new QName("instanceId"), new XdmAtomicValue(properties.get(XmlFormToHtmlTranformUtil.INSTANCE_ID)));
      // Boolean.parseBoolean gives false for a missing value or anything other than "true" in any
      // case, and the same holds for includeScript.
      transformer.setParameter(new QName("includeCss"), new XdmAtomicValue(Boolean.parseBoolean(properties.get(XmlFormToHtmlTranformUtil.INCLUDE_CSS))));
      transformer.setParameter(new QName("includeScript"), new XdmAtomicValue(Boolean.parseBoolean(properties.get(XmlFormToHtmlTranformUtil.INCLUDE_SCRIPT))));

      // Hyphens become triple underscores: instanceId "ab-cd" gives ns "i_ab___cd_".
      String namespace = generateNameSpace(properties.get(XmlFormToHtmlTranformUtil.INSTANCE_ID));
      transformer.setParameter(new QName("ns"), new XdmAtomicValue(namespace));
      transformer.setParameter(new QName("portletId"), new XdmAtomicValue(properties.get(XmlFormToHtmlTranformUtil.INSTANCE_ID)));
      // Defaults to "." when the widgetFolder property is absent.
      String widgetFolder = Optional.ofNullable(properties.get(XmlFormToHtmlTranformUtil.PROPERTY_KEY_WIDGET_FOLDER)).orElse(".");
      transformer.setParameter(new QName(XmlFormToHtmlTranformUtil.ELEMENT_NAME_WIDGET_FOLDER), new XdmAtomicValue(widgetFolder));
      // The webAppId value becomes form, taskName and nextTaskId, and each call gets a new GUID as
      // submitId.
      setConformanceParameters(properties.get(XmlFormToHtmlTranformUtil.LANGUAGE), properties.get("webAppId"), transformer, delimiter);
      

      // The caller's stream is wrapped without being closed here, so the caller still owns it.
      Source source = new StreamSource(branch);
      // Example: context "/app", param "jumpDataX", ns "i_a_", webAppId "W" gives
      // "/app/FormProxyServlet/jumpData?&ISJump=true&ns=i_a_&webAppIdentifier=W&widget=", which
      // ends with an empty widget value.
      if (this.widgetParams != null) {
        for (String paramName : this.widgetParams) {
          String url = properties.get(XmlFormToHtmlTranformUtil.CONTEXT_PATH) + "/FormProxyServlet/"+
                  XmlFormToHtmlTranformUtil.JUMP_DATA + "?";
          // Only names containing jumpData get the ISJump and ns parts; initData names skip
          // straight to webAppIdentifier.
          if (paramName.contains(XmlFormToHtmlTranformUtil.JUMP_DATA)) {
            url += "&ISJump=true&ns=" + namespace;
          }
          url = (url + "&webAppIdentifier=" + properties.get("webAppId"));
          url = (url + "&widget=");
          transformer.setParameter(new QName(paramName), new XdmAtomicValue(url));
        }
      }


      
      // Filled by the result-document resolver, keyed by each URL-decoded href; it is read only
      // after transform returns.
      Map<String, ByteArrayOutputStream> outputs = new HashMap<>();
      Processor processor = new Processor(false);
      Serializer result = processor.newSerializer(output);
      // Relative xsl:result-document hrefs resolve against the file "temp" in the working
      // directory, so href "widgets" resolves to a sibling file named widgets.
      result.setDestinationBaseURI(new File("temp").toURI());

      XsltController xsltController = transformer.getUnderlyingController();
      // Output still goes through the standard resolver; in addition, each href is recorded in
      // outputs with the bytes read from its absolute URI at the moment resolve is called.
      xsltController.setResultDocumentResolver(
        new StandardResultDocumentResolver() {
          public Receiver resolve(XPathContext context, String href, String baseUri, SerializationProperties properties) throws XPathException {
            Receiver receiver = super.resolve(context, href, baseUri, properties);
            try {
              // Example: baseUri "file:/work/temp" and href "widgets" resolve to
              // "file:/work/widgets".
              URL baseURL = new URL(baseUri);
              URL absoluteURL = new URL(baseURL, href);
              URI uri = absoluteURL.toURI();
              byte[] outByte = IOUtils.toByteArray(uri);
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              out.write(outByte);
              // The key is decoded, so href "error%20log" is stored as "error log"; the lookups
              // below use the plain keys "widgets" and "errorPostfix".
              outputs.put(URLDecoder.decode(href, StandardCharsets.UTF_8), out);
            }
            catch (URISyntaxException | IOException e) {
              // A read failure is only logged; that href gets no entry in outputs, and the
              // receiver is still returned so the transform continues.
              XmlFormToHtmlTranformUtil.LOG.log(Level.SEVERE, e.getMessage());
            }
            return receiver;
          }
        });


      // Source and destination must both be set before transform; the serializer writes the
      // primary HTML to the caller's output stream.
      transformer.setSource(source);
      transformer.setDestination(result);
      transformer.transform();

      // When present, the widgets output is parsed and each child's name and jump attributes go
      // into a local map; a repeated name keeps the last jump.
      ByteArrayOutputStream widgetsStream = outputs.get("widgets");
      if (widgetsStream != null) {
        Element outputRoot = XmlUtil.getDocument(new ByteArrayInputStream(widgetsStream.toByteArray())).getRootElement();
        List<Element> widgets = outputRoot.elements();
        HashMap<String, String> jumpWidgets = new HashMap<>(widgets.size());
        for (Element widget : widgets) {
          String name = widget.attributeValue("name");
          String jump = widget.attributeValue("jump");
          jumpWidgets.put(name, jump);
        }
      }

      // Only the presence of an errorPostfix document is checked; it logs an error but does not
      // fail the call.
      ByteArrayOutputStream errorPostfixStream = outputs.get("errorPostfix");
      if (errorPostfixStream != null) {
        LOG.log(Level.SEVERE, "Error while rendering");
      }
    } catch (Exception e) {
      // Failures from initRenderer, parameter setup or the transform all end here and leave as
      // unchecked exceptions.
      LOG.log(Level.SEVERE, e.getMessage());
      throw new RuntimeException(e);
    }
    finally
    {
      LOG.log(Level.INFO, "Inside finally block of render method");
    }
  }

  /**
   * set conformance parameters for the task list.
   *
   * @param language language
   * @param taskId task id
   */
  private void setConformanceParametersForTasklist( String language, String taskId, XsltTransformer transformer, String delimiter )
  {
    // Differs from setConformanceParameters in that it forces includeCss and includeScript to
    // false, uses TASKLIST as portletId, uses taskId as appId and sets no submitId.
    transformer.setParameter( new QName( "defaultIS" ), new XdmAtomicValue("portlet-font"));
    transformer.setParameter( new QName( "labelIS" ), new XdmAtomicValue("portlet-form-label"));

    transformer.setParameter( new QName( "textFieldIS" ), new XdmAtomicValue(PORTLET_FORM_INPUT_FIELD));
    transformer.setParameter( new QName( "passwordFieldIS" ), new XdmAtomicValue(PORTLET_FORM_INPUT_FIELD));
    transformer.setParameter( new QName( "buttonIS" ), new XdmAtomicValue("portlet-form-button"));

    transformer.setParameter( new QName( "comboBoxIS" ), new XdmAtomicValue(PORTLET_FORM_FIELD));
    transformer.setParameter( new QName( "textAreaIS" ), new XdmAtomicValue(PORTLET_FORM_INPUT_FIELD));
    transformer.setParameter( new QName( "listIS" ), new XdmAtomicValue(PORTLET_FORM_FIELD));
    transformer.setParameter( new QName( "checkBoxIS" ), new XdmAtomicValue(PORTLET_FORM_FIELD));
    transformer.setParameter( new QName( "radioButtonIS" ), new XdmAtomicValue(PORTLET_FORM_FIELD));

    transformer.setParameter( new QName( "groupCaptionIS" ), new XdmAtomicValue(PORTLET_SECTION_HEADER));
    transformer.setParameter( new QName( "groupVisibleIS" ), new XdmAtomicValue(PORTLET_SECTION_BODY));
    transformer.setParameter( new QName( "tableHeaderIS" ), new XdmAtomicValue(PORTLET_SECTION_HEADER));
    transformer.setParameter( new QName( "tableIS" ), new XdmAtomicValue(PORTLET_SECTION_BODY));
    transformer.setParameter( new QName( "tableColumnIS" ), new XdmAtomicValue(PORTLET_SECTION_BODY));
    transformer.setParameter( new QName( "tableColumnTwoIS" ), new XdmAtomicValue("portlet-section-alternate"));

    transformer.setParameter( new QName( "linkIS" ), new XdmAtomicValue(""));

    transformer.setParameter( new QName( "form" ), new XdmAtomicValue(taskId));
    transformer.setParameter( new QName( "postfix" ), new XdmAtomicValue(delimiter));
    // Current time in milliseconds as a decimal string, taken when the parameters are set.
    transformer.setParameter( new QName( "time" ), new XdmAtomicValue(Long.toString(System.currentTimeMillis())));
    transformer.setParameter( new QName( "portlet" ), new XdmAtomicValue("true"));
    transformer.setParameter( new QName( "lang" ), new XdmAtomicValue( language ));
    transformer.setParameter( new QName( "taskName" ), new XdmAtomicValue(taskId));

    transformer.setParameter( new QName( "webApp" ), new XdmAtomicValue(Boolean.FALSE));

    // Sent as the string "true"/"false", while webApp and includeTasklist are sent as boolean
    // atomic values.
    transformer.setParameter( new QName( "help" ), new XdmAtomicValue("" + isHelpEnabled));
    transformer.setParameter( new QName( "includeTasklist" ), new XdmAtomicValue(Boolean.FALSE));
    // Set after renderTasklist has set its own parameters, so CSS and script inclusion are always
    // off for the task list.
    transformer.setParameter( new QName( "includeCss" ), new XdmAtomicValue(Boolean.FALSE));
    transformer.setParameter( new QName( "includeScript" ), new XdmAtomicValue(Boolean.FALSE));
    // Integer hour offset computed once per instance, not per call.
    transformer.setParameter( new QName( "timeZoneOffset" ), new XdmAtomicValue(this.timezoneOffset));
    
    transformer.setParameter(new QName("portletId"), new XdmAtomicValue(TASKLIST));
    transformer.setParameter(new QName("targetPortletId"), new XdmAtomicValue(TASKLIST));

    transformer.setParameter(new QName("appId"), new XdmAtomicValue(taskId));
    
    transformer.setParameter(new QName("ng"), new XdmAtomicValue(Boolean.TRUE));

    transformer.setParameter(new QName("nextTaskId"), new XdmAtomicValue(taskId));
    
  }

  /**
   * Generates namespace for the portlet instance.
   * @param instanceId instance ID of a portlet instance
   * @return namespace generated
   */
  public static String generateNameSpace(String instanceId) {
      // Each hyphen becomes three underscores: "12-ab" gives "i_12___ab_". A null id throws
      // NullPointerException.
      return "i_" + instanceId.replace("-", "___") + '_';
  }


  /**
   * Reads the request body as a JSON object and builds
   * <Form><Response><Panel/>…</Response></Form>; a body that is not valid JSON is traced and
   * rethrown unchecked.
   */
  public static byte[] processResponse(Request request) throws VelnonexException {
    Map<String, String> resultMap;

    // Collects the "dummy" placeholders that addWithPath creates to pad child positions; those
    // never claimed by a key are detached before serialisation.
    Set<Element> dummySet = new HashSet<Element>();

    try {
      // Jackson returns a map whose values may be strings, numbers, lists or maps despite the
      // cast; for a JSON object it is a LinkedHashMap, so keys are processed in document order.
      resultMap = (Map<String,String>) new ObjectMapper().readValue(request.getEntityAsText(), Map.class);
    }
    catch( JsonProcessingException e )
    {
      Tracer.error("Exception occurred: " + e);
      throw new RuntimeException(e);
    }
    Document result = DocumentHelper.createDocument();
    Element form = DocumentHelper.createElement("Form");
    result.setRootElement(form);

    Element response = result.getRootElement().addElement("Response");
    Element panel = response.addElement("Panel");
    // Created lazily under Response the first time a #p_ key appears, and shared by all later path
    // keys.
    Element path = null;
    String scriptSubmitter = null;
    String submitter = null;


    // readValue returns null only for a literal JSON null body, in which case the Form holds just
    // an empty Panel and Response.
    if (resultMap != null) {

      for (Map.Entry<String, String> entry: resultMap.entrySet()) {
        String value=null;
        String key = entry.getKey();
        Object valueObject = entry.getValue();

        Element added = null;
        Element binaryElement;
        // Element values keep their own text and attributes; the attributes are copied onto the
        // created element further down.
        if(valueObject instanceof Element)
        {
          binaryElement = (Element) valueObject;
          value = binaryElement.getText();
        }
        else
        {
          binaryElement = null;
          // Cuts the first and last characters of the value's string form, so ["x"] gives "x" and
          // ["a","b"] gives "a, b"; a plain string "abc" gives "b", an empty string throws, and a
          // null value throws.
          value = valueObject.toString().substring(1,valueObject.toString().length()-1);
        }
        
        // A #ns_ value such as "p1|uri1|p2|uri2" declares namespaces on Form; a trailing prefix
        // without a URI is ignored.
        if (key.startsWith("#ns_")) {
          StringTokenizer tokenizer = new StringTokenizer(value, "|");
          while (tokenizer.hasMoreTokens()) {
            String prefix = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
              String uri = tokenizer.nextToken();
              form.addNamespace(prefix, uri);
            }
          }
        }
        String formatDate = null;
        boolean isPath;
        // The prefixes must come in order #p_, then #fd_{…}, then the type prefix:
        // "#p_#fd_{dd.MM.yyyy}Order/Date" gives path mode, the pattern "dd.MM.yyyy" and key
        // "Order/Date".
        if (key.startsWith("#p_")) {
          key = key.substring(3);
          isPath = true;
          path = response.element("Path");
          if(path == null){
            path = response.addElement("Path");
          }
        } else {
          isPath = false;
        }

        if (key.startsWith("#fd_{")) {
          // If the closing brace is missing, idx is -1 and substring throws.
          int idx = key.indexOf('}');
          formatDate = key.substring(5, idx);
          key = key.substring(idx + 1);
        }
        // Table keys look like "#t_Orders|qty|1|2": table name, optional column name, row id and
        // column id, all trimmed. Table cells take no date formatting.
        if (key.startsWith("#t_")) {
          key = key.substring(3);
          String[] tokens = StringUtil.tokenizeWithTrim(key, "|");
          String tableName = tokens[0];
          String name = tokens[1];
          added = panel.element(tableName);
          if (added == null) {
            String rowCounterAsString;
            // The table is built in full on its first cell from the raw value under "#"+tableName,
            // read as "rows|cols"; "2|3" creates Rows 0–1, each with Columns 0–2.
            rowCounterAsString = resultMap.get("#" + tableName);
            // With no count entry or an empty table name no table is built, and the cell value is
            // dropped.
            if ((rowCounterAsString != null) && !tableName.isEmpty()) {
              String[] counts = StringUtil.tokenizeWithTrim(rowCounterAsString, "|");
              int rowCounter = Integer.parseInt(counts[0]);
              int columnCounter = Integer.parseInt(counts[1]);
              added = panel.addElement(tableName);
              for (int k = 0; k < rowCounter; ++k) {
                Element rowElement = added.addElement("Row");
                rowElement.addAttribute("id", Integer.toString(k));
                for (int j = 0; j < columnCounter; ++j) {
                  Element columnElement = rowElement.addElement("Column");
                  columnElement.addAttribute("id", Integer.toString(j));
                }
              }
            }
          }
          if (added != null) {
            // Row and column ids go into the XPath as they stand; ids outside the built grid
            // select nothing, and the value is dropped.
            Element columnElement = (Element)added.selectSingleNode("Row[@id='" + tokens[2] + "']/Column[@id='" + tokens[3] + "']");
            if (columnElement != null) {
              if (!name.isEmpty()) {
                columnElement.addAttribute("name", name);
              }
              columnElement.addText(value);
            }
          }
        } else if (!key.startsWith("#ns_") && !key.equals(PARAM_SUBMIT_ID)) {
          // Radio buttons: outside path mode the value names the group, and the element is true
          // when some map value's string contains "#rbv_"+group. In path mode the name comes from
          // the key, and a value must equal "#p_#rbv_"+name exactly.
          if ( key.startsWith("#rbh_")) {
            if (!isPath) {
              String rbValue = Boolean.toString(false);
              Object[] resultMapArray = resultMap.values().toArray();
              for (Object resultMapValue: resultMapArray) {
                String rbValueTmp = resultMapValue.toString();
                if (StringUtil.isSet(rbValueTmp) && rbValueTmp.contains("#rbv_" + value)) {
                  rbValue = Boolean.toString(true);
                  break;
                }
              }
              added = add(panel, value, rbValue, formatDate, false);
            }
            else {
              value = key.substring(5);
              String rbValue = Boolean.toString(resultMap.containsValue("#p_#rbv_" + value));
              added = addWithPath(dummySet, path, value, rbValue, formatDate, false);
            }
          } else if (key.startsWith("#cbh_")) {
            if (isPath) {
              value = key.substring(5);
              String cbValue = Boolean.toString(resultMap.containsKey("#p_#cb_" + value));
              added = addWithPath(dummySet, path, value, cbValue, formatDate, false);
            }
            else {
              String cbValue = Boolean.toString(resultMap.containsKey("#cb_" + value));
              added = add(panel, value, cbValue, formatDate, false);
            }
          } else if (key.startsWith("#ht_")) {
            key = key.substring(4);
            if (isPath) {
              value = URLDecoder.decode(value, StandardCharsets.UTF_8);
              added = addWithPath(dummySet, path, key, value, formatDate, true);
            } 
            else {
              added = add(panel, key, value, formatDate, true);
            }
          } else if (key.startsWith("#u_")) {
            if (binaryElement == null)
              binaryElement = DocumentHelper.createElement("Binary");
            value = addActualValuesAndAttributes(value,binaryElement);
            key = key.substring(3);
            if (isPath) {
              added = addWithPath(dummySet, path, key, value ,formatDate, false);
            } else {
              added = add(panel, key, value, formatDate, false);
            }
          } else if (key.equals("hiddenSubmitIS") && !"_nothing".equals(value)) {
            scriptSubmitter = value;
          } else if (!key.startsWith("#") && !key.equals("result")) {
            if (isPath) {
              added = addWithPath(dummySet, path, key, value, formatDate, false);
            } else {
              added = add(panel, key, value, formatDate, false);
            }
          }
        }
        else {
          added = add(panel, PARAM_SUBMIT_ID, value, formatDate, false);
        }
        if(binaryElement != null && added != null)
        {
          // Runs backwards because detach removes each attribute from binaryElement's list and
          // shifts the later indices; the copied attributes end up in reverse order.
          for (int i = binaryElement.attributeCount()-1; i >= 0; i--) {
            added.add(binaryElement.attribute(i).detach());
          }
        }

      }
    }
    // When no hiddenSubmitIS was recorded the value is null, and dom4j then adds no submitter
    // attribute.
    response.addAttribute("submitter", scriptSubmitter != null ? scriptSubmitter : submitter);

    // Removing unclaimed placeholders closes the gaps, so positions 0 and 2 under one parent end
    // up as its first and second children.
    for (Element e : dummySet) {
      e.detach();
    }
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    XmlUtil.documentToOutputStream(result, outputStream);
    return outputStream.toByteArray();
  }

  /**
   * Parses "key=value" pairs into text, fileName and mimeType; missing keys become "", and a null
   * value yields "" with empty attributes.
   */
  public static String addActualValuesAndAttributes(String value, Element binaryElement) {
	Map<String, String> valueMap = new HashMap<>();
	  if(value != null)
	  {
		  // Splits only at commas followed by a key and '=': "text=a,b, fileName=x.txt" splits
		  // into "text=a,b" and " fileName=x.txt", so commas inside a value are kept.
		  String[]  splitValue = value.split(",(?=[^,=]*=)");
		  Arrays.stream(splitValue).forEach(splitCurrentValue -> {
			  // Splits at the first '=' only, so "text=a=b" keeps "a=b"; segments without '=' are
			  // ignored.
			  String[] splitIndex = splitCurrentValue.split("=",2);
			  if (splitIndex.length == 2) {
				  valueMap.put(splitIndex[0].trim(),splitIndex[1].trim());
			  }
		  });
	  }
	  value = valueMap.getOrDefault("text","");
	  binaryElement.addAttribute("fileName",valueMap.getOrDefault("fileName",""));
	  binaryElement.addAttribute("mimeType",valueMap.getOrDefault("mimeType",""));
	  return value;
  }
  
  /**
   * With valueAsBranch the value is URL-decoded and parsed into a child element, and the name is
   * used as given. Otherwise '[' and ']' become '_' to give a legal XML name, "items[0]" becoming
   * "items_0_".
   */
  private static Element add(Element parent, String name, String value, String formatDate, boolean valueAsBranch) throws VelnonexException {
    Element element;
    if (valueAsBranch) {
      element = parent.addElement(name);
      value = URLDecoder.decode(value, StandardCharsets.UTF_8);
      element.add(XmlUtil.parseTextAsElement(value));
    } else {
      if (name.indexOf('[') != -1) {
        name = name.replace('[', '_').replace(']', '_');
      }
      element = parent.addElement(name);
      addText(element, value, formatDate);
    }
    return element;
  }

  private static void addText(Element element, String text, String formatDate) throws VelnonexException {
    if (formatDate != null) {
      // The #fd_{…} pattern is passed to Formatter.changeDateFormat together with the text, and
      // its result replaces the raw text.
      text = Formatter.changeDateFormat(text, formatDate);
    }
    element.addText(text);
  }

  private static Element addWithPath(Set<Element> dummySet,Element toAdd, String path, String value, String formatDate, boolean valueAsBranch) throws VelnonexException {
    Element e = toAdd;
    StringTokenizer tokenizer = new StringTokenizer(path, "/");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (token.startsWith("@")) {
        e.addAttribute((token.substring(1)), value);
        return e;
      } else {
        // Positions count all children whatever their names, so keys "A/x" and "B/y" address the
        // same first child, which keeps the later name.
        int position = 0;
        int idx = token.indexOf('|');
        if (idx >= 0) {
          position = Integer.parseInt(token.substring(idx + 1));
          token = token.substring(0, idx);
        }
        // dom4j returns a list backed by the element, so adding dummies to it adds real children.
        List<Element> elements = e.elements();
        while (elements.size() <= position) {
          Element dummy = DocumentHelper.createElement("dummy");
          elements.add(dummy);
          dummySet.add(dummy);
        }
        e = elements.get(position);
        // Claiming a placeholder takes it out of dummySet so the final cleanup keeps it;
        // "Order|1/Item" creates two dummies under Path, keeps the second as Order and leaves the
        // first to be detached.
        dummySet.remove(e);
        e.setQName(new org.dom4j.QName(token));
      }
    }
    if (valueAsBranch) {
      e.add(XmlUtil.parseTextAsElement(value));
    } else {
      addText(e, value, formatDate);
    }
    return e;
  }

  /**
   * Task-list rendering: actionURL is URL-decoded first, the namespace drops hyphens instead of
   * replacing them, submitId is the literal parameter name, and widget URLs carry no
   * webAppIdentifier.
   */
  public void renderTasklist(InputStream branch, OutputStream output, String actionURL, String language, String id, String contextPath, String widgetFolder) {
    try {
      String delimiter = "&";
      if (this.templates == null) {
        initRenderer();
      }

      XsltTransformer transformer = this.templates.load();

      // Decodes percent escapes and turns '+' into a space: "%2Fapp%2Fgo" becomes "/app/go". A
      // null actionURL throws.
      actionURL = URLDecoder.decode(actionURL, StandardCharsets.UTF_8);

      transformer.setParameter(new QName("actionURL"), new XdmAtomicValue(actionURL));

      transformer.setParameter(new QName("moduleType"), new XdmAtomicValue(MODULETYPE));
      transformer.setParameter(new QName("moduleResourcePath"), new XdmAtomicValue(RESOURCEPATH));

      // Unlike generateNameSpace, hyphens are removed: "ab-cd" gives "i_abcd_", so the two paths
      // give different ns values for the same id.
      String namespace = "i_" + id.replace("-", "") + "_";
      transformer.setParameter(new QName("ns"), new XdmAtomicValue(namespace));

      // setConformanceParametersForTasklist sets no submitId, so this value stays.
      transformer.setParameter(new QName("submitId"), new XdmAtomicValue(PARAM_SUBMIT_ID));
      transformer.setParameter(new QName("contextPath"), new XdmAtomicValue(contextPath));
      transformer.setParameter(new QName(XmlFormToHtmlTranformUtil.ELEMENT_NAME_WIDGET_FOLDER), new XdmAtomicValue(widgetFolder));

      setConformanceParametersForTasklist(language, id, transformer, delimiter);

      Source source = new StreamSource(branch);

      if (this.widgetParams != null) {
        for (String paramName : this.widgetParams) {
          // Example: context "/app" and a jumpData param give
          // "/app/FormProxyServlet/jumpData?&ISJump=true&ns=i_abcd_&widget=".
          String url = contextPath + "/FormProxyServlet/" + XmlFormToHtmlTranformUtil.JUMP_DATA + "?";
          if (paramName.contains(XmlFormToHtmlTranformUtil.JUMP_DATA)) {
            url += "&ISJump=true&ns=" + namespace;
          }
          url = (url + "&widget=");
          transformer.setParameter(new QName(paramName), new XdmAtomicValue(url));
        }
      }

      HashMap<String, ByteArrayOutputStream> outputs = new HashMap<>();
      Processor processor = new Processor(false);
      Serializer result = processor.newSerializer(output);
      result.setDestinationBaseURI(new File("temp").toURI());

      XsltController xsltController = transformer.getUnderlyingController();
      // Same capture as in render: the standard resolver handles output, and the bytes read from
      // the resolved URI are stored under the decoded href, with read failures only logged.
      xsltController.setResultDocumentResolver(
      new StandardResultDocumentResolver() {
        public Receiver resolve(XPathContext context, String href, String baseUri, SerializationProperties properties) throws XPathException {
          Receiver receiver = super.resolve(context, href, baseUri, properties);
          try {
            URL baseURL = new URL(baseUri);
            URL absoluteURL = new URL(baseURL, href);
            URI uri = absoluteURL.toURI();
            byte[] outByte = IOUtils.toByteArray(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(outByte);
            outputs.put(URLDecoder.decode(href, StandardCharsets.UTF_8), out);
          }
          catch (URISyntaxException | IOException e) {
            XmlFormToHtmlTranformUtil.LOG.log(Level.SEVERE, e.getMessage());
          }
          return receiver;
        }
      });

      transformer.setSource(source);
      transformer.setDestination(result);
      transformer.transform();

      // Same post-processing as render: the widgets document fills a local name-to-jump map, and
      // an errorPostfix entry only logs.
      ByteArrayOutputStream widgetsStream = outputs.get("widgets");
      if (widgetsStream != null) {
        Element outputRoot = XmlUtil.getDocument(new ByteArrayInputStream(widgetsStream.toByteArray())).getRootElement();
        List<Element> widgets = outputRoot.elements();
        HashMap<String, String> jumpWidgets = new HashMap<>(widgets.size());
        for (Element widget : widgets) {
          String name = widget.attributeValue("name");
          String jump = widget.attributeValue("jump");
          jumpWidgets.put(name, jump);
        }
      }
      ByteArrayOutputStream errorPostfixStream = outputs.get("errorPostfix");
      if (errorPostfixStream != null) {
        LOG.log(Level.SEVERE, "Error while rendering");
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, e.getMessage());
      throw new RuntimeException(e);
    }
    finally
    {
      LOG.log(Level.INFO, "Inside finally block of render method");
    }
  }

  /**
   * set conformance parameters.
   *
   * @param language language
   * @param taskId task id
   */
  private void setConformanceParameters(String language, String taskId, XsltTransformer transformer, String delimiter) {
    // Shared with render; it uses TASKLIST as appId and a new submitId, while the tasklist variant
    // uses taskId as appId and leaves submitId to its caller.
    transformer.setParameter( new QName( "defaultIS" ), new XdmAtomicValue("portlet-font"));
    transformer.setParameter( new QName( "labelIS" ), new XdmAtomicValue("portlet-form-label"));

    transformer.setParameter( new QName( "textFieldIS" ), new XdmAtomicValue(PORTLET_FORM_INPUT_FIELD));
    transformer.setParameter( new QName( "passwordFieldIS" ), new XdmAtomicValue(PORTLET_FORM_INPUT_FIELD));
    transformer.setParameter( new QName( "buttonIS" ), new XdmAtomicValue("portlet-form-button"));

    transformer.setParameter( new QName( "comboBoxIS" ), new XdmAtomicValue(PORTLET_FORM_FIELD));
    transformer.setParameter( new QName( "textAreaIS" ), new XdmAtomicValue(PORTLET_FORM_INPUT_FIELD));
    transformer.setParameter( new QName( "listIS" ), new XdmAtomicValue(PORTLET_FORM_FIELD));
    transformer.setParameter( new QName( "checkBoxIS" ), new XdmAtomicValue(PORTLET_FORM_FIELD));
    transformer.setParameter( new QName( "radioButtonIS" ), new XdmAtomicValue(PORTLET_FORM_FIELD));

    transformer.setParameter( new QName( "groupCaptionIS" ), new XdmAtomicValue(PORTLET_SECTION_HEADER));
    transformer.setParameter( new QName( "groupVisibleIS" ), new XdmAtomicValue(PORTLET_SECTION_BODY));
    transformer.setParameter( new QName( "tableHeaderIS" ), new XdmAtomicValue(PORTLET_SECTION_HEADER));
    transformer.setParameter( new QName( "tableIS" ), new XdmAtomicValue(PORTLET_SECTION_BODY));
    transformer.setParameter( new QName( "tableColumnIS" ), new XdmAtomicValue(PORTLET_SECTION_BODY));
    transformer.setParameter( new QName( "tableColumnTwoIS" ), new XdmAtomicValue("portlet-section-alternate"));

    transformer.setParameter( new QName( "linkIS" ), new XdmAtomicValue(""));

    transformer.setParameter( new QName( "form" ), new XdmAtomicValue(taskId));
    transformer.setParameter( new QName( "postfix" ), new XdmAtomicValue(delimiter));
    transformer.setParameter( new QName( "time" ), new XdmAtomicValue(Long.toString(System.currentTimeMillis())));
    transformer.setParameter( new QName( "portlet" ), new XdmAtomicValue("true"));
    transformer.setParameter( new QName( "lang" ), new XdmAtomicValue( language ));
    transformer.setParameter( new QName( "taskName" ), new XdmAtomicValue(taskId));

    transformer.setParameter( new QName( "webApp" ), new XdmAtomicValue(Boolean.FALSE));

    transformer.setParameter( new QName( "help" ), new XdmAtomicValue("" + isHelpEnabled));
    transformer.setParameter( new QName( "includeTasklist" ), new XdmAtomicValue(Boolean.FALSE));
    transformer.setParameter( new QName( "timeZoneOffset" ), new XdmAtomicValue(this.timezoneOffset));

    // A new GUID on every call, so each rendered form carries a distinct submitId.
    String submitId = GUIDGenerator.createGUID();
    transformer.setParameter(new QName("submitId"), new XdmAtomicValue(submitId));
    transformer.setParameter(new QName("targetPortletId"), new XdmAtomicValue(TASKLIST));

    transformer.setParameter(new QName("appId"), new XdmAtomicValue(TASKLIST));

    transformer.setParameter(new QName("ng"), new XdmAtomicValue(Boolean.TRUE));
    transformer.setParameter(new QName("nextTaskId"), new XdmAtomicValue(taskId));

  }

  /**
   * Collects the url attribute of every element whose qualified name is exactly "Widget" at any
   * depth; a prefixed "w:Widget" does not match, a missing attribute adds null, and duplicate URLs
   * collapse.
   */
  public static Set<String> getRepoUrls(String responseString) {
    Set<String> repoUrls = new HashSet<>();
    try {
      Document doc = DocumentHelper.parseText(responseString);
      List<Node> nodeList = doc.selectNodes("//*[name() = 'Widget']");
      for (Node node : nodeList) {
        repoUrls.add(((Element)node).attributeValue("url"));
      }
    }
    catch (Exception e){
      Tracer.error("Exception occurred: " + e);
    }

    return repoUrls;
  }

  public static String getWidgets(String urlString) {
    // Cuts the first and last characters and splits on commas without trimming, so "[a, b]" (the
    // form Set.toString produces) gives "a" and " b".
    String[] urls = urlString.substring(1,urlString.length()-1).split(",");
    Document widgets = DocumentHelper.createDocument(DocumentHelper.createElement("Widgets"));
    Element widgetsRoot = widgets.getRootElement();
    for (String url : urls) {
      String widgetUrl = url + "/Widget.xsl";
      // Each widget is read from <url>/Widget.xsl through the repository; any read or parse
      // failure aborts the whole call unchecked.
      String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(widgetUrl);
      try {
        InputStream is = GenericRepositoryAccess.getInstance().getInputStream(repositoryFilePath,null);
        Document widget = XmlUtil.getDocument(is);
        Map<String, String> namespaces = XmlUtil.getNamespaces(widget.getRootElement());
        addNameSpaces(widgetsRoot, namespaces);
        List<Element> elements = widget.getRootElement().elements();
        // Only template, function and param children are moved across; same-named entries from
        // different widgets are all kept.
        addTemplatesParamsFunctions(widgetsRoot, elements);
      }
      catch (IOException | VelnonexException e) {
        Tracer.error("Execption occurred during transformation: " + e);
        throw new RuntimeException(e);
      }
    }
    try {
      // Serialises the merged document and decodes the bytes with the platform default charset.
      return new String(XmlUtil.documentToInputStream(widgets).readAllBytes());
    } catch (IOException e) {
      Tracer.error("Exception Occurred: " + e);
      throw new RuntimeException(e);
    }
  }

  /**
   * The first binding of a prefix wins; a later widget that uses the same prefix for another URI
   * does not rebind it.
   */
  private static void addNameSpaces(Element widgetsRoot, Map<String, String> namespaces) {
    for (Map.Entry<String, String> entry: namespaces.entrySet()) {
      if( widgetsRoot.getNamespaceForPrefix(entry.getKey()) == null ) {
        widgetsRoot.add(DocumentHelper.createNamespace(entry.getKey(), entry.getValue()));
      }
    }
  }

  private static void addTemplatesParamsFunctions(Element widgetsRoot, List<Element> elements) {
    for (Element element : elements) {
      // getName is the local name, so namespace prefixes do not affect the match; detach removes
      // each element from its source widget document before adding it.
      if (element.getName().equals("template") || element.getName().equals("function") || element.getName().equals("param")) {
        widgetsRoot.add(element.detach());
      }
    }
  }

}
