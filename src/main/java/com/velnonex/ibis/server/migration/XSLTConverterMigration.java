package com.velnonex.ibis.server.migration;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xpath.AddCastsToFunctionCallParamsVisitor;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import com.velnonex.ibis.utils.xpath.parser.XPath;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * The Class XSLTConverterMigration converts XPath expressions within
 * XSL stylesheets from the XSLT converter, from the TaskGenerator
 * and from the assignments in workflows, adding casts to the
 * parameters of function calls.
 *
 */
public class XSLTConverterMigration extends AbstractWorkflowAndModuleMigration {

  private final static IBISTracer Tracer = IBISTracer
      .getTracer(XSLTConverterMigration.class);

  /**
   * The name of this migration script, used to name the
   * log files.
   */
  public static final String SCRIPT_NAME = "migrateXSLT";

  /**
   * Instantiates a new XSLT converter migration.
   */
  public XSLTConverterMigration() {
    // Defaults to writing changes and to debug-level traces.
    this(false, false);
  }

  /**
   * Instantiates a new XSLT converter migration.
   *
   * @param pTestMode
   *          true if test mode is used, which means no migrated
   *          workflow definitions and modules will be saved
   * @param pCreateInfoTraces
   *          true if the trace output should be on "info" level
   *          (otherwise on "debug" level)
   */
  public XSLTConverterMigration(boolean pTestMode, boolean pCreateInfoTraces) {
    super(pTestMode, pCreateInfoTraces);
  }

  @Override
  protected IBISTracer getTracer() {
    return Tracer;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.velnonex.ibis.server.migration.AbstractWorkflowAndModuleMigration
   * #processWorkflowXML(org.dom4j.Document)
   */
  @Override
  protected boolean processWorkflowXML(Document pWorkflowXmlDoc) {
    boolean workflowXmlChanged = false;

    // Only assignments evaluated with the Saxon transformer factory are selected. Other embedded
    // stylesheets are left untouched.
    String xslElementsXPath = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow/WorkflowModule/Assignments/copy/from[@transformerFactory='net.sf.saxon.TransformerFactoryImpl']/xsl";

    List selectNodes = pWorkflowXmlDoc.selectNodes(xslElementsXPath);

    if (selectNodes != null) {
      for (Object selectedNode : selectNodes) {
        if (selectedNode instanceof Element) {
          Element xslElement = (Element) selectedNode;
          boolean xslChanged = processWorkflowXMLStylesheetElement(xslElement);
          if (xslChanged) {
            // Keeps looping after the first change so every assignment in the document is
            // migrated.
            workflowXmlChanged = true;
          }
        }
      }
    }

    return workflowXmlChanged;
  }

  /**
   * Processes an XSL element within a workflow XML document
   * containing an embedded stylesheet.
   *
   * @param pXslElement
   *          the XSL element containing the XSL stylesheet
   * @return true, if the XML node has been changed
   */
  private boolean processWorkflowXMLStylesheetElement(Element pXslElement) {
    // Walks up four levels, xsl → from → copy → Assignments → WorkflowModule, matching the path
    // selected in processWorkflowXML. Calling this on an element found any other way may hit a
    // null parent.
    Element wfModuleElement = pXslElement.getParent().getParent().getParent().getParent();
    String moduleName = wfModuleElement.elementText("ModuleName");
    // The WorkflowModule's parent is the Workflow element, which holds WorkflowName.
    String workflowName = wfModuleElement.getParent().elementText("WorkflowName");
    traceInfoOrDebug(" # Processing assignment xslt source in module '" + moduleName
        + "', workflow '" + workflowName + "'");

    String xslString = pXslElement.getText();

    // Read XSL into separate doc
    Document stylesheetDoc;
    try {
      stylesheetDoc = XmlUtil.getDocument(new StringReader(xslString));
    } catch (VelnonexException e) {
      Tracer.error("error parsing stylesheet:" + e.getMessage());
      // An unparsable embedded stylesheet is left as it is and counts as unchanged, so the other
      // assignments are still processed.
      return false;
    }

    boolean changed = migrateXPathExpressions(stylesheetDoc);

    if (changed) {
      // The stylesheet is written back as the text content of the xsl element, and only on change,
      // so stylesheets with nothing to migrate keep their original text exactly.
      pXslElement.setText(stylesheetDoc.asXML());
    }

    return changed;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.velnonex.ibis.server.migration.AbstractWorkflowAndModuleMigration#
   * processModuleXmlDocument(org.dom4j.Document, java.io.File)
   */
  @Override
  protected void processModuleXmlDocument(Document pModuleXmlDoc, File pModuleDir) {
    // Modules are picked by their type name. TaskGenerators are handled after all XSLT converters.
    for (String xsltConverterModuleName : getModuleNames(pModuleXmlDoc,
        "XSLT Converter")) {
      processXsltConverter(xsltConverterModuleName, pModuleDir);
    }

    for (String taskGenModuleName : getModuleNames(pModuleXmlDoc,
        "Task Generator")) {
      processTaskGenerator(taskGenModuleName, pModuleDir);
    }
  }

  /**
   * Convert XPath expressions in the XSL file used by the
   * given XSLT converter module.
   *
   * @param pModuleName
   *          the name of the XSLT converter module
   * @param pModuleDir
   *          the directory where the module files are stored
   */
  private void processXsltConverter(String pModuleName, File pModuleDir) {
    traceInfoOrDebug("  # Processing module '" + pModuleName + "' (in dir '"
        + pModuleDir + "')");

    IBISPropertyHandler modulePH = readModulePropertyHandler(pModuleName, pModuleDir);
    if (modulePH == null) {
      // Cannot work on module property handler
      return;
    }

    // only migrate modules with transformer "com.saxonica.config.EnterpriseTransformerFactory"
    if (!modulePH.getProperty("xslt.transformer", "")
        .equals("com.saxonica.config.EnterpriseTransformerFactory")) {
      // skip other modules
      traceInfoOrDebug("    skipped (not using Saxon >= 8)");
      return;
    }

    // get xsl document
    Document stylesheetDoc = getXSLDocument(pModuleName, pModuleDir, modulePH);

    if (stylesheetDoc == null) {
      // no xsl found!
      return;
    }

    boolean xPathChanged = migrateXPathExpressions(stylesheetDoc);

    // In test mode the migration still runs and logs its changes, but nothing is written.
    if (xPathChanged && !testMode) {
      saveStylesheetInModulePH(modulePH, stylesheetDoc);
    }
  }

  /*
   * Store the adapted stylesheet in the property "xslt.stylesheet"
   * of the given module property handler and save it.
   * In addition reset some old properties.
   */
  private void saveStylesheetInModulePH(IBISPropertyHandler pModulePH,
      Document pStylesheetDoc) {
    // replace empty XML document properties "xslt.source" and "xslt.target"
    // with empty string properties
    IBISProperty xsltSourceProperty = pModulePH.get("xslt.source");
    // An XML document property with a null value is replaced by an empty string property. It is
    // removed first so the key is created anew from the string.
    if ((xsltSourceProperty instanceof XMLDocumentProperty) &&
        (xsltSourceProperty.getValue() == null)) {
      pModulePH.removeProperty("xslt.source");
      pModulePH.setProperty("xslt.source", "");
    }

    IBISProperty xsltTargetProperty = pModulePH.get("xslt.target");
    if ((xsltTargetProperty instanceof XMLDocumentProperty) &&
        (xsltTargetProperty.getValue() == null)) {
      pModulePH.removeProperty("xslt.target");
      pModulePH.setProperty("xslt.target", "");
    }

    // The stylesheet is always stored as an XML document property from now on, even if it was read
    // from a string property or from the .xsl file.
    XMLDocumentProperty newStylesheetProperty = new XMLDocumentProperty(
        "xslt.stylesheet");
    newStylesheetProperty.setValue(pStylesheetDoc);
    pModulePH.setProperty(newStylesheetProperty);

    // Only reached outside test mode; see processXsltConverter.
    pModulePH.save();
  }

  /**
   * Reads the XSL document used by the given module.
   *
   * @param pModuleName
   *          the name of the module (e.g. "MyXSLTModule")
   * @param pFileDir
   *          the directory where the module files are
   *          stored
   * @param pModulePH
   *          the module property handler
   * @return the XSLT stylesheet document or null
   *         if no stylesheet could be read
   */
  private Document getXSLDocument(String pModuleName, File pFileDir,
      IBISPropertyHandler pModulePH) {
    Document stylesheetDoc = null;

    // Reading the *.xsl file is a fallback
    IBISProperty stylesheetProperty = pModulePH
        .get("xslt.stylesheet");

    // Fallback file name is the lower-cased module name plus ".xsl", e.g. "MyXSLTModule" gives
    // "myxsltmodule.xsl". A property of any other type leaves the result null.
    if (stylesheetProperty == null) {
      File moduleXsdFile = new File(pFileDir.getPath() + File.separator
          + pModuleName.toLowerCase() + ".xsl");
      stylesheetDoc = XmlUtil.getDocument(moduleXsdFile);
    }
    else if (stylesheetProperty instanceof StringProperty) {
      try {
        stylesheetDoc = XmlUtil.getDocument(new StringReader(
            stylesheetProperty.getStringValue()));
      } catch (VelnonexException e) {
        Tracer.error("Error reading xslt.stylesheet property: " + e.getMessage());
      }
    }
    else if (stylesheetProperty instanceof XMLDocumentProperty) {
      // This is the document held by the property itself, so migrating it changes the property's
      // value in memory even when nothing is saved.
      stylesheetDoc = (Document) stylesheetProperty.getValue();
    }
    return stylesheetDoc;
  }

  /**
   * Convert XPath expressions in the XSL files used by the
   * given TaskGenerator module.
   *
   * @param pModuleName
   *          the name of the TaskGenerator module
   * @param pModuleDir
   *          the directory where the module files are
   *          stored
   */
  private void processTaskGenerator(String pModuleName, File pModuleDir) {
    traceInfoOrDebug("  # Processing module '" + pModuleName + "' (in dir '"
        + pModuleDir + "')");

    IBISPropertyHandler modulePH = readModulePropertyHandler(pModuleName, pModuleDir);
    if (modulePH == null) {
      // Cannot work on module property handler
      return;
    }

    // Input and output mappings are checked independently, each against its own transformer
    // property.
    processTaskGeneratorXSLFile(modulePH, pModuleName, pModuleDir, "input");
    processTaskGeneratorXSLFile(modulePH, pModuleName, pModuleDir, "output");
  }

  private void processTaskGeneratorXSLFile(IBISPropertyHandler pModulePH,
      String pModuleName, File pFileDir, String pInputOrOutput) {
    // only migrate modules with transformer "com.saxonica.config.EnterpriseTransformerFactory"
    if (!pModulePH.getProperty("xslt.transformer." + pInputOrOutput, "")
        .equals("com.saxonica.config.EnterpriseTransformerFactory")) {
      // skip other modules (silent, avoid log entries)
      return;
    }

    // TaskGenerator files are named like "mytask@@@input.xsl", with the lower-cased module name.
    File moduleXsdFile = new File(pFileDir.getPath() + File.separator
        + pModuleName.toLowerCase() + "@@@" + pInputOrOutput + ".xsl");

    // Missing or empty mapping files are skipped silently.
    if (moduleXsdFile.exists() && (moduleXsdFile.length() > 0L)) {
      try {
        Document stylesheetDoc = XmlUtil.getDocumentThrowing(moduleXsdFile);

        traceInfoOrDebug("    Processing TaskGenerator " + pInputOrOutput + "-mapping file...");
        boolean xPathChanged = migrateXPathExpressions(stylesheetDoc);

        if (xPathChanged && !testMode) {
          // The mapping file is overwritten in place only when an expression changed and test mode
          // is off.
          IBISFileHandler.writeXMLToFile(stylesheetDoc, moduleXsdFile.getAbsolutePath(), false);
        }
      } catch (VelnonexException e) {
        Tracer.error("Error parsing file " + moduleXsdFile, e);
      }
    }
  }


  /**
   * Processes the stylesheet document and adds casts to the parameters of
   * function calls in its XPath expressions. The document will be modified if
   * there are XPath expressions to be changed (there's no separate "save" step required).
   *
   * @param pStylesheetDoc
   *          the XSLT stylesheet document
   * @return true, if XPath expressions have been changed
   */
  private boolean migrateXPathExpressions(Document pStylesheetDoc) {
    // Namespaces are read from the root before migration. An xs declaration added afterwards is
    // not in this map.
    Map<String, String> namespaces = XmlUtil.getNamespaces(pStylesheetDoc
        .getRootElement());

    // The call of AdaptXPathsInXsltStylesheetDocument will use the given visitor to adapt all XPath expressions
    // in the XML document
    XSLTConverterMigration.AdaptXPathVisitor nodeChangeVisitor = new XSLTConverterMigration.AdaptXPathVisitor(
        namespaces, createInfoTraces);
    XPathUtil.adaptXPathsInXsltStylesheetDocument(pStylesheetDoc, nodeChangeVisitor);

    // The xs declaration is added only after a real change, so untouched stylesheets keep their
    // root element unchanged.
    if (nodeChangeVisitor.isXPathChanged()) {
      // there are XPath changes, check if we also have to adapt the namespace declarations
      // for XML-Schema
      addXMLSchemaNamespaceIfNecessary(pStylesheetDoc);
    }

    return nodeChangeVisitor.isXPathChanged();
  }

  /*
   * Add namespace declaration for xs prefix to XSL-Stylesheet
   */
  private void addXMLSchemaNamespaceIfNecessary(Document pStylesheetDoc) {
    Namespace existingSchemaNS = pStylesheetDoc.getRootElement().getNamespaceForPrefix("xs");
    // A conflicting URI for xs is only logged. The stylesheet is still reported as changed and may
    // be saved with that binding.
    if (existingSchemaNS != null) {
      if (!existingSchemaNS.getURI().equals("http://www.w3.org/2001/XMLSchema")) {
        Tracer.error(" XML-Schema namespace URI ('http://www.w3.org/2001/XMLSchema')"
            + " expected for prefix 'xs' but found URI '" + existingSchemaNS.getURI() + "'");
      }
    } else {
      pStylesheetDoc.getRootElement().addNamespace("xs",
          "http://www.w3.org/2001/XMLSchema");

      String excludeResultPrefixes = pStylesheetDoc.getRootElement().attributeValue(
          "exclude-result-prefixes");

      // The word boundaries match xs only as a whole token. "xsl fn" does not match, and "fn xs"
      // does.
      Pattern pattern = Pattern.compile(".*\\bxs\\b.*");
      Matcher matcher = pattern.matcher(excludeResultPrefixes == null ? "" : excludeResultPrefixes);

      // Exclude the xs prefix from the output of the transformation result
      if ((excludeResultPrefixes == null) || excludeResultPrefixes.trim().isEmpty()) {
        pStylesheetDoc.getRootElement().addAttribute("exclude-result-prefixes", "xs");
      } else if (!matcher.matches()) {
        excludeResultPrefixes = excludeResultPrefixes.trim() + " xs";
        pStylesheetDoc.getRootElement().addAttribute("exclude-result-prefixes",
            excludeResultPrefixes);
      }
    }
  }

  /*
   * Inner class for the visitor used to adapt XPath expressions.
   */
  static class AdaptXPathVisitor implements XPathUtil.AdaptXPathInAttributeNodeVisitor {
    private final Map<String, String> namespaces;
    private final boolean createInfoTraces;

    /**
     * Only ever switches from false to true, so it records whether any expression in the whole
     * stylesheet was changed.
     */
    private boolean xPathChanged;

    public AdaptXPathVisitor(Map<String, String> pNamespaces,
        boolean pCreateInfoTraces) {
      namespaces = pNamespaces;
      createInfoTraces = pCreateInfoTraces;
    }

    /**
     * Indicates if the XPath expression has been
     * changed during processing.
     *
     * @return true, if XPath was changed
     */
    public boolean isXPathChanged() {
      return xPathChanged;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.velnonex.ibis.utils.xpath.XPathUtil.AdaptXPathInAttributeNodeVisitor#visitXPath(
     * java.lang.String)
     */
    @Override
    public String visitXPath(String pXPath) {
      // An expression without "(" cannot hold a function call, so it is returned without the cost
      // of parsing.
      if (!pXPath.contains("(")) {
        // Do not check XPath without function calls
        return pXPath;
      }

      Tracer.debug("checking XPath '" + pXPath + "'");
      XPath parser = new XPath(new StringReader(pXPath));
      XPathNode tree;
      try {
        tree = parser.XPath2();
      } catch (com.velnonex.ibis.utils.xpath.parser.ParseException e) {
        Tracer.error("Error reading XPath '" + pXPath + "': " + e.getMessage());
        // On a parse error the expression is kept as is and the changed flag is not set.
        return pXPath;
      }

      StringBuilder builder = new StringBuilder();
      AddCastsToFunctionCallParamsVisitor visitor = new AddCastsToFunctionCallParamsVisitor(
          builder, namespaces);
      // The visitor writes the adapted XPath expression into the builder
      visitor.visit(tree, null);
      String output = builder.toString();
      // The changed flag, not a string comparison, decides whether the document counts as
      // modified. The rebuilt text is returned in either case.
      if (visitor.isXPathChanged()) {
        xPathChanged = true;
        traceInfoOrDebug("IN:  " + pXPath);
        traceInfoOrDebug("OUT: " + output + "\n");
      }

      return output;
    }

    protected void traceInfoOrDebug(String pMsg) {
      if (createInfoTraces) {
        Tracer.info(pMsg);
      } else {
        Tracer.debug(pMsg);
      }
    }
  }

  /**
   * Main method to start the migration process of the
   * XSLT converter.
   *
   * @param args
   *          the command line args
   */
  public static void main(String[] args) {
    DefaultEnvironment.init();
    Options options = new Options();
    options.addOption("h", "help", false, "Display this help and exit");
    options
        .addOption("ibis_root", true, "Path to the ibis_root directory");
    options.addOption("testmode", false,
        "Test the migration without modifying files");
    options.addOption("debug", false, "Enable debug output");

    CommandLine line = null;
    try {
      CommandLineParser parser = new PosixParser();
      line = parser.parse(options, args);
    } catch (ParseException exp) {
      printUsage(options);
      return;
    }

    if (line.hasOption('h')) {
      printUsage(options);
      return;
    }

    boolean testMode = line.hasOption("testmode");

    String logfileName = SCRIPT_NAME + ".out";
    initLoggersForScriptUsage(line.hasOption("debug"), logfileName);

    // The default path is relative to the working directory, so the tool has to be started from
    // the expected directory.
    String ibisRootDirName = ".." + File.separator + ".." + File.separator + "server"
        + File.separator + "ibis_root";
    if (line.hasOption("ibis_root")) {
      ibisRootDirName = line.getOptionValue("ibis_root");
      // An ibis_root option with an empty value stops the run instead of falling back to the
      // default.
      if (StringUtil.isNotSet(ibisRootDirName)) {
        System.err
            .println("Cannot perform migration: given ibis_root param is empty!");
        return;
      }
    }

    System.out.println("Using ibis_root dir '" + ibisRootDirName + "'");

    File ibisRootDir = new File(ibisRootDirName);
    if (!ibisRootDir.exists()) {
      System.err
          .println("Cannot perform migration: ibis_root dir not found! Call this class from the server/migration directory");
      return;
    }

    // Traces go to debug level. Passing -debug makes the per-expression IN/OUT lines visible in
    // the log.
    XSLTConverterMigration migration = new XSLTConverterMigration(testMode, false);

    Tracer.info("######### Start migration of XSLT stylesheets "
        + (testMode ? "(TEST MODE)" : ""));
    migration.migrateIbisRootDirectory(ibisRootDir);

    Tracer.info("######### done");
    System.out.println("done. Log output is available"
        + " in the file " + logfileName);
  }

  /**
   * Prints out the usage of the arguments for the
   * migration process.
   *
   * @param pOptions
   *          the command line options
   */
  private static void printUsage(Options pOptions) {
    HelpFormatter formatter = new HelpFormatter();

    String helpHeader = "Converts XPath expressions in XSLT stylesheets"
        + " contained in XSLT and TaskGenerator modules and in variable mapping configurations.";

    String helpFooter = "\r\nAs default the ibis_root dir '.." + File.separator
        + "ibis_root' is used";

    formatter.printHelp(SCRIPT_NAME + " [OPTIONS]", helpHeader, pOptions, helpFooter);

  }
}
