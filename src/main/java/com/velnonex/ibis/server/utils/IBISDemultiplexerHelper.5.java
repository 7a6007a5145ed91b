package com.velnonex.ibis.server.utils;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Static helpers for demultiplexer conditions (exists, XPath, arithmetic) and for splitting an
 * input message into one workflow part per selected node.
 */
public class IBISDemultiplexerHelper {

  /** The Tracer. */
  static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexerHelper.class);

  /**
   * Fill processingOrderList
   * - we remove modules for which no moduledata can be found, because we don't want a failure at another place later
   */
  private static void fillDemuxProcessingOrderList(TreeMap<Integer, Vector<String>> processingOrderList,
    IBISPropertyHandler demuxProperties,
    WorkflowData workflowData) {
    // loop over all parameters
    for (String propName : demuxProperties.getPropertyNames()) {

      // if moduleID with ProcessingOrder found
      List<String> propNameSplitList = StringUtil.explode("@@@", propName);
      // Only property names of the form "<moduleNameAndId>@@@ProcessingOrder" are used. Names with
      // a different suffix or more than one "@@@" are skipped.
      if ((propNameSplitList.size() != 2) || (!propNameSplitList.get(1).equals("ProcessingOrder"))) {
        continue;
      }
      String moduleNameAndId = propNameSplitList.get(0);
      String processingOrderString = demuxProperties.getProperty(propName);

      try {
        String moduleID = IBISFileHandler.getModuleIdFromFileName(moduleNameAndId);
        String tmpModuleName = IBISFileHandler.getModuleNameFromFileName(moduleNameAndId);

        WorkflowModuleData tmpModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, tmpModuleName, moduleID);

        if (tmpModuleData != null) {
          // The order string goes through Integer parsing, so "05" and "5" share a key, while " 5"
          // or "1.0" throw and are caught below. The TreeMap keeps orders ascending, and negative
          // orders sort first.
          Integer processingOrder = new Integer(processingOrderString);
          Vector<String> moduleIdList = processingOrderList.get(processingOrder);
          if (moduleIdList == null) {
            moduleIdList = new Vector<String>();
          }

          // A module ID listed twice under the same order is kept once. A new vector is always
          // empty here, so it always gets stored.
          if (!moduleIdList.contains(moduleID)) {
            moduleIdList.add(moduleID);
            processingOrderList.put(processingOrder, moduleIdList);
          }

        } else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("fillDemuxProcessingOrderList: Module '" + moduleNameAndId + "' does not exist in the WF, nothing to do");
          }
        }

      } catch (Exception ex) {
        // A bad order value skips only this property. The loop continues, and the debug line below
        // still logs the unparsed value.
        Tracer.error("Exception ignored in processingOrder handling", ex);
      }

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("ProcessingOrder " + processingOrderString + " for module=" + moduleNameAndId);
      }

    } // end for (loop over all module properties)
  } // end private static void fillDemuxProcessingOrderList(TreeMap<Integer, Vector<String>> processingOrderList,

  /**
   * public static boolean checkExistsOrNotExistsCondition
   * for SystemWorkflowProperty the WFSP-File will be checked
   */
  public static boolean checkExistsOrNotExistsCondition(String condition,
    String xmlElementName,
    Document document, boolean isWFSPCondition,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion) throws VelnonexException {

    // default set messageOKForModule to "false"
    boolean messageOKForModule = false;
    String xmlElementContent;

    // For a WFSP condition, existence means the property value is set. The message document is not
    // consulted.
    if (isWFSPCondition) {
      xmlElementContent = workflowSystemProperties.getProperty(xmlElementName);
      messageOKForModule = StringUtil.isSet(xmlElementContent);
    } else {
      // check is a XPath condition
      messageOKForModule = checkXPathCondition(xmlElementName, document, workflowSystemProperties, namespaces, xPathVersion);
    }

    // Any condition other than "NotExists" (case ignored) is treated as Exists.
    if (condition.equalsIgnoreCase("NotExists")) {
      messageOKForModule = !messageOKForModule;
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkExistsOrNotExistsCondition: return messageOKForModule=" + messageOKForModule);
    }
    return messageOKForModule;
  } // end public static boolean checkExistsOrNotExistsCondition(


  private static int checkExpXPathAsUnsignedInt(Map<String, String> namespaces, String xpathExpression, IBISPropertyHandler variables, String xPathVersion)
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkExpXPathAsUnsignedInt(... xpathExpression=" + xpathExpression + " ...)");
    }
    // An empty new document is the context, so the expression can only use variables, not message
    // content.
    return WorkflowXPathUtil.evaluateXPathAsUnsignedInt(DocumentHelper.createDocument(), namespaces, xpathExpression, variables, xPathVersion);
  }


  private static String checkExpXPathAsString(Map<String, String> namespaces, String xpathExpression, IBISPropertyHandler variables, String xPathVersion)
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkExpXPathAsString(... xpathExpression=" + xpathExpression + " ...)");
    }
    // Same empty context as the unsigned int variant: only variables can be referenced.
    return WorkflowXPathUtil.evaluateXPathAsString(DocumentHelper.createDocument(), namespaces, xpathExpression, variables, xPathVersion);
  }

  /**
   * Evaluates an XPath expression as boolean condition -- without any document
   * as context node, only variables (WfsProperties) can be used for instance.
   * @param namespaces a map from namespace prefixes to URIs
   * @param xpathExpression the XPath expression
   * @param variables variables that can be accessed via $my_var names
   * @param xPathVersion the XPath version
   * @return the boolean result
   * @throws VelnonexException on any error
   */
  public static boolean checkExpXPathAsBoolean(Map<String, String> namespaces, String xpathExpression, IBISPropertyHandler variables, String xPathVersion)
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkExpXPathAsBoolean(... xpathExpression=" + xpathExpression + " ...)");
    }
    return WorkflowXPathUtil.evaluateXPathAsBoolean(DocumentHelper.createDocument(), namespaces, xpathExpression, variables, xPathVersion);
  }


  /**
   * public static boolean checkXPathCondition( for Condition, return true or false
   */
  public static boolean checkXPathCondition(String xmlElementName,
    Document document,
    Document wfspDocument,
    boolean isWFSPCondition,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion
  )
    throws VelnonexException {
    // The WFSP flag only chooses the context document. workflowSystemProperties remain available
    // as variables either way.
    Document xPathContextDocument;

    if (isWFSPCondition) {
      xPathContextDocument = wfspDocument;
    } else {
      xPathContextDocument = document;
    }
    return checkXPathCondition(xmlElementName, xPathContextDocument, workflowSystemProperties, namespaces, xPathVersion);
  }


  /**
   * private static boolean checkXPathCondition( for Condition, return true or false
   */
  private static boolean checkXPathCondition(String xmlElementName,
    Document xPathContextDocument,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion
  )
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkXPathCondition(...)");
    }
    // XPath 2.0 and 3.1 are evaluated by the workflow XPath util
    if ("2.0".equals(xPathVersion) || "3.1".equals(xPathVersion)) {
      // The first-item rule below applies only to other versions, including a null version.
      return WorkflowXPathUtil.evaluateXPathAsBoolean(xPathContextDocument, namespaces, xmlElementName, workflowSystemProperties, xPathVersion);
    }

    // default set messageOKForModule to "false"
    boolean messageOKForModule = false;

    // should be an XPath ...
    XPath xPath = XPathUtil.getXPath(xPathContextDocument, namespaces, xmlElementName, workflowSystemProperties);
    List resultList = xPath.selectNodes(xPathContextDocument);

    if (resultList != null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("XPath resultList.size()=" + resultList.size());
      }

      // An empty selection or a null list leaves the result false.
      if (!resultList.isEmpty()) {
        // only the first result is relevant
        for (Object obj : resultList) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("Found in resultList obj.getClass()=" + obj.getClass() + ", obj--->" + obj);
          }

          // check if we have a Boolean
          if (obj instanceof Boolean) {
            messageOKForModule = (Boolean)obj;
          } else {
            // any other result is handled as TRUE
            messageOKForModule = true;
          }

          break;
        }
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("resultList == null");
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkXPathCondition: return messageOKForModule=" + messageOKForModule);
    }
    return messageOKForModule;
  } // end private static boolean checkXPathCondition(


  /**
   * public static boolean checkArithmeticCondition( for Condition, return true or false
   * ( condition "=", "!=",">=","<=",">","<" )
   */
  public static boolean checkArithmeticCondition(String condition,
    String conditionValue,
    String xmlElementName,
    Document document,
    boolean isWFSPCondition,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion
  )
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkArithmeticCondition(condition=" + condition + ", conditionValue=" + conditionValue + ", xmlElementName=" + xmlElementName + ", isWFSPCondition=" + isWFSPCondition + " ...)");
    }
    boolean conditionValueLongFound = false;
    boolean conditionValueDoubleFound = false;

    long conditionValueLong = 0;
    double conditionValueDouble = 0.0d;

    // A value containing any ASCII letter is never parsed as a number, so "1e3", "NaN" or "0x10"
    // are compared as strings. An empty or unset value also leaves both flags false, which forces
    // string comparison.
    Pattern pattern = Pattern.compile(".*[a-zA-Z]+.*");
    Matcher matcher = pattern.matcher(conditionValue);

    if (StringUtil.isSet(conditionValue) && !matcher.matches()) {
      // check conditionValue is long or not ... then /or .../double values
      try {
        // Long and double parsing are tried independently. "12" sets both flags, "1.5" sets only
        // the double flag, "-" sets neither.
        conditionValueLong = Long.parseLong(conditionValue);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("conditionValueLong : " + conditionValueLong);
        }
        conditionValueLongFound = true;
      } catch (Exception ex) {
        Tracer.info("conditionValue '" + conditionValue + "' couldn't be parsed as long");
      }

      try {
        conditionValueDouble = Double.parseDouble(conditionValue);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("conditionValueDouble : " + conditionValueDouble);
        }
        conditionValueDoubleFound = true;
      } catch (Exception ex) {
        Tracer.info("conditionValue '" + conditionValue + "' couldn't be parsed as double");
      }
    }

    // default set messageOKForModule to "false"
    boolean messageOKForModule = false;
    String xmlElementContent = null;
    if (!isWFSPCondition) {

      // For a message condition the test is existential: it is true as soon as any selected item
      // satisfies it, and false for an empty selection.
      XPathResult xPathResult = WorkflowXPathUtil.createXPathResult(document, namespaces, xmlElementName, workflowSystemProperties, xPathVersion);

      // always a list (can be size=1)
      List list = xPathResult.getListValue();

      // iterator over the node set
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
        Object object = iter.next();

        if (object instanceof org.dom4j.Node) {
          xmlElementContent = ((org.dom4j.Node)object).getText();
        } else {
          // Items that are not nodes (strings, numbers, booleans) are compared through their
          // String.valueOf form.
          xmlElementContent = String.valueOf(object);
        }

        // check messageOKForModule
        messageOKForModule = checkArithmeticConditionHelper(xmlElementContent, condition, conditionValue, conditionValueLong, conditionValueLongFound, conditionValueDouble, conditionValueDoubleFound);

        if (messageOKForModule) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("messageOKForModule is true ... break node set loop");
          }

          break; // end loop over the node set

        }

      } // end loop over the node set

    } else {
      xmlElementContent = workflowSystemProperties.getProperty(xmlElementName);
      messageOKForModule = checkArithmeticConditionHelper(xmlElementContent, condition, conditionValue, conditionValueLong, conditionValueLongFound, conditionValueDouble, conditionValueDoubleFound);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkArithmeticCondition: return messageOKForModule=" + messageOKForModule);
    }
    return messageOKForModule;
  } // end public static boolean checkArithmeticCondition(

  /**
   * execute XPath Condition
   * - convert the last selected node or value to a string
   * - return found String
   */
  public static String executeComplexConditionDataStreamXPath(String xPathCondition,
    Document document,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion)
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeXPathConditionAndReturnResultAsString2(xPathCondition=" + xPathCondition + " ...)");
    }
    // check input document
    if (document == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeXPathConditionAndReturnResultAsString2: input document == null");
      }
      // A null document fails here before any evaluation, including for XPath 2.0 and 3.1.
      throw new VelnonexException("MissingInputMessage");
    }

    // XPath 2.0 and 3.1 are evaluated by the workflow XPath util
    if ("2.0".equals(xPathVersion) || "3.1".equals(xPathVersion)) {
      return WorkflowXPathUtil.evaluateXPathAsString(document, namespaces, xPathCondition, workflowSystemProperties, xPathVersion);
    }

    // default set XPathTextResult to ""
    // "" will lead to a SKIP ...
    String xPathTextResult = "";

    // should be an XPath ...
    XPath xPath = XPathUtil.getXPath(document, namespaces, xPathCondition, workflowSystemProperties);
    List list = xPath.selectNodes(document);

    // iterate over the list (has length=1 if not something else will be "strange")
    Iterator iter = list.iterator();
    // Each item overwrites the previous one, so the last selected item wins. Nodes give their text
    // and other values give String.valueOf.
    while (iter.hasNext()) {
      Object object = iter.next();

      if (object instanceof Node) {
        xPathTextResult = ((Node)object).getText();
      } else {
        xPathTextResult = String.valueOf(object);
      }
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeXPathConditionAndReturnResultAsString2 return=" + xPathTextResult);
    }
    return xPathTextResult;
  } // end public static String executeComplexConditionDataStreamXPath(


  //----------------------------
  // private helper
  //----------------------------

  /**
   * check value, wrapper to handle elements with multiple occurrences
   * return true if messageOKForModule
   */
  private static boolean checkArithmeticConditionHelper(String xmlElementContent,
    String condition,
    String conditionValue,
    long conditionValueLong,
    boolean conditionValueLongFound,
    double conditionValueDouble,
    boolean conditionValueDoubleFound
  ) {
    // Compares one value against the condition value using "=", "!=", "<", "<=", ">" or ">=". Any
    // other operator leaves the result false. Content "NaN" parses as a double and then only "!="
    // is true.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkArithmeticConditionHelper(xmlElementContent=" + xmlElementContent + " ...)");
    }
    // default set messageOKForModule to "false"
    boolean messageOKForModule = false;

    // Null content, such as a missing WFSP property, is always false, even for "!=".
    if (xmlElementContent != null) {
      // first check for double
      boolean doubleValueFound = false;
      boolean longValueFound = false;

      double xmlElementContentDouble = 0.0d;
      long xmlElementContentLong = 0;

      // check conditionValue (so comparison can be done by long, double or String methodes)
      if (conditionValueDoubleFound) {
        // The content is parsed as a double only when the condition value parsed as a double. Any
        // string accepted by Long.parseLong is also accepted by Double.parseDouble, so integer
        // pairs such as "10" and "9" are compared here as doubles.
        try {
          xmlElementContentDouble = Double.parseDouble(xmlElementContent);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("xmlElementContentDouble : " + xmlElementContentDouble);
          }
          doubleValueFound = true;
        } catch (Exception ex) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("Found values can not be converted to double ... ignore error");
          }
        }
      }

      // check for long
      // check conditionValue (so comparison can be done by long or String methodes)
      if (conditionValueLongFound && (!doubleValueFound)) {
        try {
          xmlElementContentLong = Long.parseLong(xmlElementContent);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("xmlElementContentLong : " + xmlElementContentLong);
          }
          longValueFound = true;
        } catch (Exception ex) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("Found values can not be converted to long ... ignore error");
          }
        }
      }

      // required found value and string should compared as long, double or String ...
      if (doubleValueFound) {
        // compare as double
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("use double comparison");
        }

        // "=", "!=", "<", "<=", ">", ">="
        if (condition.equals("=")) {
          if (xmlElementContentDouble == conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals("!=")) {
          if (xmlElementContentDouble != conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<")) {
          if (xmlElementContentDouble < conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<=")) {
          if (xmlElementContentDouble <= conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">")) {
          if (xmlElementContentDouble > conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">=")) {
          if (xmlElementContentDouble >= conditionValueDouble) {
            messageOKForModule = true;
          }
        }

      } else if (longValueFound) {
        // compare as long
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("use long comparison");
        }

        // "=", "!=", "<", "<=", ">", ">="
        if (condition.equals("=")) {
          if (xmlElementContentLong == conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals("!=")) {
          if (xmlElementContentLong != conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<")) {
          if (xmlElementContentLong < conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<=")) {
          if (xmlElementContentLong <= conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">")) {
          if (xmlElementContentLong > conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">=")) {
          if (xmlElementContentLong >= conditionValueLong) {
            messageOKForModule = true;
          }
        }

      } else {
        // compare as string
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("use default string comparison");
        }

        // This is the fallback whenever either side is not numeric. compareTo is lexicographic and
        // case sensitive, so "10" < "9a" is true, and content "n/a" against condition "5"
        // satisfies ">".
        int conditionResult = xmlElementContent.compareTo(conditionValue);

        // "=", "!=", "<", "<=", ">", ">="
        if (condition.equals("=")) {
          if (conditionResult == 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals("!=")) {
          if (conditionResult != 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<")) {
          if (conditionResult < 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<=")) {
          if (conditionResult <= 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">")) {
          if (conditionResult > 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">=")) {
          if (conditionResult >= 0) {
            messageOKForModule = true;
          }
        }
      } // computing leads to messageOKForModule

    } // end if (xmlElementContent != null)
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkArithmeticConditionHelper: messageOKForModule=" + messageOKForModule);
    }
    return messageOKForModule;
  } // end private static boolean checkArithmeticConditionHelper(


  /**
   * split the input document by the splitting condition
   * - add one workflow part per split message (or one for the unsplit input if nothing is selected)
   * - return the updated split counter
   */
  private static int doDemultiplexerSplitting(WorkflowData workflowData,
    RuntimeWorkflowModuleData inputConnector,
    String objectOutKey,
    Vector<Vector<RuntimeWorkflowModuleData>> workflowParts,
    String splittingTag,
    int splitCounter,
    String splittingParentString,
    WorkflowFrameModulesContainer workflowFrameModulesContainer,
    String parmInputFileName,
    Map<String, String> parmNamespaces,
    String xPathVersion,
    String wfThreadName,
    boolean isSynchronousExecMode,
    boolean watchOrTestWorkflowMode)
    throws VelnonexException {
    Tracer.debug("doDemultiplexerSplitting (... splittingTag=" + splittingTag + ", splitCounter=" + splitCounter + ", parmInputFileName=" + parmInputFileName + ", splittingParentString=" + splittingParentString + ", parmNamespaces=" + parmNamespaces + " ...)");
    if (Tracer.isDebugEnabled()) {
      IBISUtilsHandler.printMemoryStatistic();
    }

    int newSplitCounter = splitCounter;
    InputStream inputStream = null;

    try {
      // read in the complete document
      inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(parmInputFileName);
      NamespaceAware nsa = new NamespaceAware(inputStream);
      Document document = nsa.getDocument();
      // Namespaces supplied by the caller take precedence. The prefixes declared in the input are
      // used only when the caller passes null.
      Map<String, String> namespaces = parmNamespaces;
      if (namespaces == null) {
        namespaces = nsa.getNamespacesByPrefix();
      }
      // A null document means the input is not XML.
      if (document == null) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("Input message has no xml format ....");
        }
        throw new VelnonexException("InputIsNOTXMLMessage");
      }
      // Variables are passed as null, so the splitting condition cannot refer to workflow system
      // properties.
      List<Node> messages = WorkflowXPathUtil.evaluateXPathAsNodeList(document, namespaces, splittingTag, null, xPathVersion);
      if ((messages == null) || (messages.isEmpty())) {
        Tracer.warn("Splitting is not possible, splitting condition did not select any nodes; workflow=" + workflowData.getWorkflowName() + ", module=" + inputConnector.getModuleData().getModuleNameAndId() + ", condition=" + splittingTag);
        // With no selection, the whole input goes on as a single part under its own file name,
        // with total 1 and index 1. The counter still advances by one.
        addOneWorkflowPart(workflowData,
          inputConnector,
          null,
          objectOutKey,
          workflowParts,
          workflowFrameModulesContainer,
          parmInputFileName,
          newSplitCounter,
          false,
          wfThreadName,
          isSynchronousExecMode,
          watchOrTestWorkflowMode,
          1,
          1);
        newSplitCounter++;
      } else { // right, we have nodes!

        // The same encoding is set on the document declaration and on the writer, so the written
        // bytes match the declared encoding.
        String resultEncoding = document.getXMLEncoding();
        if (resultEncoding == null) {
          resultEncoding = ServerConfiguration.getServerEncoding();
        }
        int foundToSplitMessages = 0;
        Iterator<Node> it = messages.iterator();
        while (it.hasNext()) {
          // The name is taken before incrementing. For example, with splitCounter 3 and two
          // selected nodes, the files use 3 and 4 and the method returns 5.
          String splittingFileName = getSplittingFileName(parmInputFileName, newSplitCounter);
          newSplitCounter++;
          foundToSplitMessages++;
          Tracer.debug((foundToSplitMessages + ".) found split message ... write to " + splittingFileName));
          Document splitDocument = DocumentHelper.createDocument();
          splitDocument.setXMLEncoding(resultEncoding);
          boolean documentAlreadyCopied = false;
          // Every selected item must be an Element. An attribute or text node throws
          // ClassCastException, which is wrapped as "IError" below.
          Element copyElement = (Element)(it.next());
          // Only null versus non-null matters for splittingParentString. A selected element
          // without a parent, or a null splittingParentString, gets a deep copy as its own root.
          if (splittingParentString != null) {
            Element rootCopyElement = copyElement.getParent();
            if (rootCopyElement != null) {
              splitRootElement(splitDocument, copyElement);
              documentAlreadyCopied = true;
            }
          }
          if (!documentAlreadyCopied) {
            splitDocument.add(copyElement.createCopy());
          }
          OutputFormat outFormat = new OutputFormat();
          outFormat.setEncoding(resultEncoding);
          OutputStream fos = IBISCore.getAACExecutionDataFacade().getWFExecutionOutputStream(splittingFileName, wfThreadName, isSynchronousExecMode);
          XMLWriter writer = new XMLWriter(fos, outFormat);
          writer.write(splitDocument);
          writer.flush();
          fos.flush();
          fos.close();
          Tracer.debug("split document data: " + splitDocument.asXML().toString());
          if (Tracer.isDebugEnabled()) {
            IBISUtilsHandler.printMemoryStatistic();
          }
          // Each part carries the total number of split messages and its 1-based position, for
          // example 5 and 3 for the third of five.
          addOneWorkflowPart(workflowData,
            inputConnector,
            null,
            objectOutKey,
            workflowParts,
            workflowFrameModulesContainer,
            splittingFileName,
            -1,
            false,
            wfThreadName,
            isSynchronousExecMode,
            watchOrTestWorkflowMode,
            messages.size(),
            foundToSplitMessages);
        }
      }
    } catch (VelnonexException ex) {
      // VelnonexExceptions pass through unchanged. All other exceptions are wrapped as "IError".
      Tracer.error("VelnonexException in doDemultiplexerSplitting caught", ex);
      throw ex;
    } catch (Exception ex2) {
      Tracer.error("Exception in doDemultiplexerSplitting caught", ex2);
      throw new VelnonexException("IError", ex2); //$NON-NLS-1$
    } finally {
      // The input stream is closed on every path, including a failure while parsing or writing.
      CoreHelper.closeInputStream(inputStream);
    }

    return newSplitCounter;
  } // end private static int doDemultiplexerSplitting(


}
