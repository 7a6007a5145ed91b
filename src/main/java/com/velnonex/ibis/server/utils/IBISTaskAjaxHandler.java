/*
 * Answers a task module's AJAX help or validation request by evaluating that module's XPath
 * predicates and returning the result as XML text. getResponse splits the "@@@"-separated
 * parameters and converts the request into a DOM fragment. It then parses the module's predicate
 * property and hands both to validateByPolicyAttachment or getHelpInfo. Each of those builds a
 * result document made of a header and one html element per hit, and setHeadlineValues then
 * rewrites the heading. getValidationForXML wraps this for XML input. Compiled XPath expressions
 * are kept in a static bounded map shared by all instances.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.velnonex.ibis.utils.xpath.DefaultFunctionContext;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import com.velnonex.ibis.xsltext.Misc;
import com.saxonica.config.JavaExtensionLibrary;
import com.saxonica.config.ProfessionalConfiguration;

import de.virtimo.saxon.ee.SaxonEnterpriseActivator;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.xpath.XPathEvaluator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NodeList;

/**
 * Answers AJAX help and validation requests of task modules by evaluating
 * the configured help or validation predicates.
 *
 */
  
public class IBISTaskAjaxHandler {
	
	
	/**
	 * Name of the task module property holding the validation predicates XML; getResponse and
	 * getValidationForXML both read its value as a String.
	 */
	public static final String VALIDATE_PREDICATES = "ValidatePredicates";
	
	/**
	 * Request type token that getResponse looks for in the parameter list; it is also the first
	 * token that getValidationForXML builds.
	 */
	public static final String VALIDATION = "validation";
	
	/**
	 * Closing markup appended to every generated error line, which opens with "<li>" and a "<b>"
	 * part.
	 */
	public static final String B_LI = "</b></li>";
	
	/**
	 * Attribute on a help predicate's child elements that getHelpInfo matches, ignoring case,
	 * against the requested language.
	 */
	public static final String LANGUAGE = "language";
	
  private static IBISTracer TRACER = IBISTracer.getTracer(IBISTaskAjaxHandler.class);

  	  	
  	
    /**
     * Only traces the class name; any exception from tracing is logged and swallowed, so
     * construction never fails.
     */
    public IBISTaskAjaxHandler() {
       try {
        
            TRACER.debug("IBISTaskAjaxHandler.constructor:" + IBISTaskAjaxHandler.class.getName());
        
       } catch(Exception t) {
          TRACER.log(t);
       }
   }     
   
   /**
    * Builds an error result shaped like the normal result, with heading, headingUnsigned and a
    * fixed language "de". The li-wrapped error is escaped so it sits as text inside html, and a
    * null error message appears as the text "null". The heading is inserted unescaped.
    */
   private String getErrorXML(String error, String headding) {
	  return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			       + "<result>"
			       + "<header>"
			       + "<heading>" + headding + "</heading>"
				     + "<headingUnsigned>" + headding + "</headingUnsigned>"
				     + "<language>de</language>"
			       + "</header>"
			       + "<html> " + StringUtil.escapeXml("<li>" + error + "</li>") + "<errorNodes id='none'></errorNodes></html>"
				     + "</result>";
		}
   
   /**
    * Validates a raw XML string instead of an HTML form request. The answer from getResponse is
    * parsed again and two things are added to its header: a validatedMessage element holding the
    * submitted XML, and the module's predicates document root. Any Throwable along the way is
    * logged, and null is returned.
    */
   public String getValidationForXML(String taskmodulName, String xmlStructure4validation, String responseLanguage) {
	   try {
		   TRACER.debug("IBISTaskAjaxHandler.getValidationForXML - taskmodulName:" + taskmodulName + " responseLanguage:" + responseLanguage);
		   // Only the module name is passed; both other lookup arguments are null.
		   IBISPropertyHandler myTaskModule = IBISController.getInstance().getPropertyHandlerForModule(taskmodulName, null, null);
		   
		   // Builds "validation@@@NULL@@@NULL@@@<language>" so that getResponse's token scan stops
		   // at index 0. Its mode and node become the literal text NULL, and the language is taken
		   // from the fourth token.
		   String param = VALIDATION + "@@@NULL@@@NULL@@@" + responseLanguage; 
		   
		   // No HTML bytes are given, so getResponse takes the stringToBranch path with the XML
		   // string.
		   String responseXML = getResponse(myTaskModule, null, xmlStructure4validation, param);
		   
		   Document predicatesDoc = XmlUtil.getDocument(new StringReader((String) myTaskModule.get(VALIDATE_PREDICATES).getValue()));
		   
		   Document responseDoc = XmlUtil.getDocument(new StringReader(responseXML));
		   
		   Element responseHeader = (Element)responseDoc.selectSingleNode("/result/header");
		   
		   Element message = DocumentHelper.createElement("validatedMessage");
		   
		   Document messageDoc = XmlUtil.getDocument(new StringReader(xmlStructure4validation));
		   
		   // The root is detached from its parsed document before it is moved under
		   // validatedMessage.
		   message.add(messageDoc.getRootElement().detach());
		   
		   responseHeader.add(message);
		   
		   responseHeader.add(predicatesDoc.getRootElement());
		   
		   // The first pass inside getResponse has already stripped all braces, so this second
		   // pass leaves the heading text as it was and only serializes the enlarged document.
		   String result = setHeadlineValues(responseDoc);
		   
		   TRACER.debug("IBISTaskAjaxHandler.getValidationForXML - DONE. result:" + result);
		   
		   return result;
		   
	   } catch(Throwable  t) {
		  TRACER.log(t);
	   }
	   
	   return null;
   }
   
   /**
    * Adds default prefix bindings only when the predicates' root element has not declared that
    * prefix, so the root's own declarations always win. Formatter and Misc are bound to Java class
    * names rather than URLs; they are meant for Saxon's Java extension binder.
    */
   private void addAdditionalNamespaces(Map<String, String> namespaces) {
	   if( ! namespaces.containsKey("Formatter")) {
		   namespaces.put("Formatter", "com.velnonex.ibis.xsltext.Formatter");
	   }
	   if( ! namespaces.containsKey("Misc")) {
	   namespaces.put("Misc", "com.velnonex.ibis.xsltext.Misc");
	   }
	   if( ! namespaces.containsKey("fn")) {
		   namespaces.put("fn", "http://www.w3.org/2005/xpath-functions");
	   }
	   
	   if( ! namespaces.containsKey("xs")) {
		   namespaces.put("xs", "http://www.w3.org/2001/XMLSchema");
	   }
		   
   }
   
   /**
    * Rewrites the heading in place and returns the whole document as XML. The error count is the
    * number of /result/html elements. With fewer than two, every brace section is dropped, except
    * that its closing brace survives until the replace step strips all braces. Example: "Errors
    * {errorCount}" with one html becomes "Errors " and, with three html elements, "Errors 3". A
    * missing heading element raises a NullPointerException.
    */
   @SuppressWarnings("unchecked")
   public String setHeadlineValues(Document responseDoc) throws Throwable {
	   
	   Element responseHeadline = (Element)responseDoc.selectSingleNode("/result/header/heading");
	   List validationErrors = responseDoc.selectNodes("/result/html");
	   
	   String headline = responseHeadline.getText();
	   
	   TRACER.debug("transform headline - headline:" + headline + " validationErrors:" + validationErrors.size());
	   
	   // For counts of 0 or 1 no number is shown, so any brace-delimited part of the heading (the
	   // "script") is removed entirely.
	   if(validationErrors.size()<2) {
		   //remove the errorcount logic
		   String tmp="";
		   boolean inScript = false;
		   for(int c=0; c<headline.length();c++) {
			   // The opening brace itself is never copied, because inScript is set before the copy
			   // check.
			   if(headline.charAt(c)=='{') {
				   inScript=true;
			   }
			   // The closing brace clears inScript before the copy check, so it is copied; the
			   // brace replace below removes it.
			   if(headline.charAt(c)=='}') {
				   inScript=false;	
			   }
			   if(!inScript)
				  tmp+=headline.charAt(c);
		   }		   		   
		   headline = tmp;		   
	   }
	   
	   // Only reached with a literal placeholder when the count is two or more; in the other case
	   // the loop has already removed it.
	   headline = StringUtil.replace(headline, "{errorCount}", validationErrors.size()<2 ? "" : String.valueOf(validationErrors.size()));
	   //remove the script tags
	   headline = StringUtil.replace(headline, "{", "");
	   headline = StringUtil.replace(headline, "}", "");
			   
	   responseHeadline.setText(headline);
	   
	   return responseDoc.asXML();
   }
   
   /**
    * Bounded cache of compiled expressions. With access order off, removeEldestEntry drops the
    * entry inserted earliest, not the one least recently read, once a 257th key is added.
    */
   private static class CompiledXpathExecutionPlans_CACHE<K, V> extends LinkedHashMap<K, V> {

	    private final static int MAX_ENTRIES = 256;

	    /**
	     * Initial capacity equals the limit; the false flag selects insertion order for eviction.
	     */
	    CompiledXpathExecutionPlans_CACHE() {
	        super(MAX_ENTRIES, 0.75f, false);
	    }

	    protected boolean removeEldestEntry(Map.Entry eldest) {
	        return size() > MAX_ENTRIES;
	    }

	}

   static {
       System.setProperty("javax.xml.xpath.XPathFactory:http://saxon.sf.net/jaxp/xpath/om",
                          "net.sf.saxon.xpath.XPathFactoryImpl");
   }

	/**
	 * Static, so the compiled plans are shared by every handler instance and thread; the
	 * synchronized wrapper guards each single map call.
	 */
	static Map<String, XPathExpression> compiledExecutionPlans = Collections.synchronizedMap(
	         new CompiledXpathExecutionPlans_CACHE<String, XPathExpression>());
   
   /**
    * Compiles an expression or reuses it from the cache, then evaluates it on the given DOM node.
    * The cache key is the expression followed by the sorted namespace bindings, so one expression
    * compiled under different prefix maps gets separate entries. Example: "not(/a)" with fn and xs
    * bound gives "not(/a){fn=..., xs=...}". Only Boolean, Node and NodeList return types are
    * accepted; any other type throws IllegalArgumentException. A compile error propagates to the
    * caller.
    */
   @SuppressWarnings("unchecked")
   <T> T evaluateXpath20Fast(org.w3c.dom.Node node, XPathEvaluator xpathEvaluator, String xPathExpression, Class<T> returnType) throws Throwable {

       XPathExpression compiledExecutionPlan;

       String cacheKey = xPathExpression + namespaceCacheKey(xpathEvaluator.getNamespaceContext());

       // containsKey and get are separate synchronized calls, so another thread may compile and
       // store the same key in between.
       if(compiledExecutionPlans.containsKey(cacheKey)) {

           compiledExecutionPlan = compiledExecutionPlans.get(cacheKey);

       } else {

           if(TRACER.isDebugEnabled()) {
        	   TRACER.debug("xpath.compile:");
           }

           compiledExecutionPlan
                   = xpathEvaluator.compile(xPathExpression);

           compiledExecutionPlans.put(cacheKey, compiledExecutionPlan);

           // Configuration setup runs only on a cache miss, after compiling. On a hit, the
           // evaluator is used with the setup its creator applied.
           ProfessionalConfiguration conf = (ProfessionalConfiguration) xpathEvaluator.getConfiguration();
           SaxonEnterpriseActivator.activate(conf);
           FunctionLibrary extensionBinder = conf.getExtensionBinder("java");
           if (extensionBinder != null) {
               // Relaxing the strict format lets the Java binder accept namespace URIs that are
               // not in the strict java: form, such as the class names bound by
               // addAdditionalNamespaces.
               if (extensionBinder instanceof JavaExtensionLibrary) {
                   ((JavaExtensionLibrary) extensionBinder).setStrictJavaUriFormat(false);
               }
           }


       }

       if(TRACER.isDebugEnabled()) {
    	   TRACER.debug("xpath.eval:");
       }

       QName returnTypeConstant;

       if(returnType == Boolean.class) {
           returnTypeConstant = XPathConstants.BOOLEAN;

       } else if(returnType == org.w3c.dom.Node.class) {
           returnTypeConstant = XPathConstants.NODE;

       } else if(returnType == NodeList.class) {
           returnTypeConstant = XPathConstants.NODESET;

       } else {
           throw new IllegalArgumentException("return type must be one of Boolean.class, org.w3c.dom.Node.class or List.class");
       }



       T resultList;

       try {
           resultList = (T) compiledExecutionPlan.evaluate(node, returnTypeConstant);

           if(TRACER.isDebugEnabled()) {
            TRACER.debug("xpath.eval done. results:" + resultList.toString() + " compiledExecutionPlans:" + compiledExecutionPlans.size());
           }

       } catch (XPathExpressionException e) {

           // An evaluation error is only logged as a warning, and the result becomes a one-item
           // list holding the context node itself; for NodeList callers this marks the context
           // node as the error node.
           resultList = (T) getNodeListWithSingleNode(node);
           TRACER.warn(e);
       }
       return resultList;


   }

   /**
    * Collects all bindings into a TreeMap so the key text does not depend on HashMap order. It
    * asks for the prefixes of the empty URI, relying on the contexts built in this class, which
    * return every prefix whatever URI is passed.
    */
   private String namespaceCacheKey(NamespaceContext namespaceContext) {
       Map<String, String> bindings = new TreeMap<String, String>();
       for (Iterator<?> it = namespaceContext.getPrefixes(""); it.hasNext();) {
           String prefix = (String) it.next();
           bindings.put(prefix, namespaceContext.getNamespaceURI(prefix));
       }
       return bindings.toString();
   }

   /**
    * Uses a fresh, uncached Saxon Configuration on each call and returns the first node matched,
    * without the extension setup applied to the predicate evaluators.
    */
   private org.w3c.dom.Node selectContextNode(org.w3c.dom.Node node, String contextXpath, NamespaceContext namespaceContext) throws XPathExpressionException {
       XPathEvaluator contextEvaluator = new XPathEvaluator(new Configuration());
       contextEvaluator.setNamespaceContext(namespaceContext);
       return (org.w3c.dom.Node) contextEvaluator.evaluate(contextXpath, node, XPathConstants.NODE);
   }

   /**
    * A NodeList view of length 1 whose item returns the same node for any index.
    */
   private NodeList getNodeListWithSingleNode(final org.w3c.dom.Node node) {

       return new NodeList() {
           public org.w3c.dom.Node item(int index) {
           		return node;
           }
           public int getLength() {
               return 1;
           }
       };

   }
	   
	  /**
	   * Evaluates the enabled message predicates of the policy attachment against the given document.
	   * 
	   * @return the result document with heading, language and one html element per failed or erroneous predicate
	   */
	  @SuppressWarnings("unchecked")
	  private Document validateByPolicyAttachment(org.w3c.dom.Node docForValidation, Document policyAttachment, String language) throws Throwable {
	      
	       
		   // The heading text goes into both heading and headingUnsigned; later, setHeadlineValues
		   // rewrites only heading.
		   Element resultDocRoot = DocumentHelper.createElement("result");
		   Element resultDocHeadder = DocumentHelper.createElement("header");
		   Element resultDocHeadderHeadding = DocumentHelper.createElement("heading");
		   Element resultDocHeadderHeaddingUsigned = DocumentHelper.createElement("headingUnsigned");
		   
		   Element resultDocHeadderLanguage = DocumentHelper.createElement("language");
		   
		   Document resultDoc = DocumentHelper.createDocument();
		   resultDoc.setRootElement(resultDocRoot);
		   resultDocRoot.add(resultDocHeadder);
		   resultDocHeadder.add(resultDocHeadderHeadding);
		   resultDocHeadder.add(resultDocHeadderHeaddingUsigned);
		   resultDocHeadder.add(resultDocHeadderLanguage);
		   
		   // The heading comes from a language-suffixed root attribute, e.g. language "de" reads
		   // heading.de; if it is absent, an explanatory text is used instead.
		   String headding = policyAttachment.getRootElement().attributeValue("heading." + language);
		   
		   if(headding==null) {
			   headding = "Attribute 'heading." + language + "' missing at the PolicyAttachment.";
		   }
		   
		   resultDocHeadderHeadding.setText(headding);
		   resultDocHeadderHeaddingUsigned.setText(headding);
		   resultDocHeadderLanguage.setText(language);
		   
		   
	      // Counts failed predicates only; predicates that throw leave it unchanged, and it also
	      // numbers the errornodes ids, starting at 1.
	      int errorCount = 0;
	      
	      final Map<String, String> predicateEvaluationNamespaces = new HashMap<String, String>();
	      // Only prefixes declared on the root element are known, so the wsp prefix used in the
	      // selection below has to be declared there.
	      for (Namespace policyAttachmentNS : policyAttachment.getRootElement().declaredNamespaces()) {
	         if(TRACER.isDebugEnabled()) {
	             TRACER.debug("add namepsace: " + policyAttachmentNS.getPrefix() + "=" + policyAttachmentNS.getURI());
	         }

               predicateEvaluationNamespaces.put(policyAttachmentNS.getPrefix(), policyAttachmentNS.getURI());
	      }
	            
	      addAdditionalNamespaces(predicateEvaluationNamespaces);

	       if(TRACER.isDebugEnabled()) {
               TRACER.debug("namespaces:" + predicateEvaluationNamespaces);
	       }

           XPathEvaluator myXPathEvaluator
                   = (XPathEvaluator) XPathUtil.getJAXPXPathObject();

           // Backed by the shared map: getPrefix returns the first prefix found for a URI in
           // HashMap order, or null, and getPrefixes ignores its argument and yields every prefix.
           myXPathEvaluator.setNamespaceContext(new NamespaceContext() {

               public String getNamespaceURI(String prefix) {
                   return predicateEvaluationNamespaces.get(prefix);
               }

               public String getPrefix(String namespaceURI) {
                   for (Iterator<Map.Entry<String, String>> iterator = predicateEvaluationNamespaces.entrySet().iterator(); iterator.hasNext();) {
                       Map.Entry<String, String> entry = iterator.next();
                       if (entry.getValue().equals(namespaceURI)) {
                           return entry.getKey();
                       }
                   }
                   return null;
               }

               public Iterator getPrefixes(String namespaceURI) {
                   return predicateEvaluationNamespaces.keySet().iterator();
               }

           });
           myXPathEvaluator.setXPathFunctionResolver(DefaultFunctionContext.getInstance());
           ProfessionalConfiguration conf = (ProfessionalConfiguration) myXPathEvaluator.getConfiguration();
           SaxonEnterpriseActivator.activate(conf);
           FunctionLibrary extensionBinder = conf.getExtensionBinder("java");
           if (extensionBinder != null) {
               if (extensionBinder instanceof JavaExtensionLibrary) {
                   ((JavaExtensionLibrary) extensionBinder).setStrictJavaUriFormat(false);
               }
          }

           // Selects the MessagePredicate elements under a PolicyAttachment and Policy. An element
           // on this path is skipped when it has an attribute whose local name is enabled with the
           // value 'false', or disabled with the value 'true'. Elements without such attributes
           // count as enabled.
           XPath xpath = DocumentHelper.createXPath(
                  "/wsp:PolicyAttachment" +
                 "[not(@*[(local-name()='enabled' " +
                         "or local-name()='velnonex:enabled') " +
                         "and .='false']) " +
                 "and not(@*[(local-name()='disabled' " +
                         "or local-name()='velnonex:disabled') " +
                         "and .='true'])]" +
                "/wsp:Policy" +
                 "[not(@*[(local-name()='enabled' " +
                         "or local-name()='velnonex:enabled') " +
                         "and .='false']) " +
                 "and not(@*[(local-name()='disabled' " +
                         "or local-name()='velnonex:disabled') " +
                         "and .='true'])]" +
               	 "/wsp:MessagePredicate[not(@*[(local-name()='enabled' or local-name()='velnonex:enabled') and .='false']) and not(@*[(local-name()='disabled' or local-name()='velnonex:disabled') and .='true'])]");
	      xpath.setNamespaceURIs(predicateEvaluationNamespaces);

	      for (org.dom4j.Node messagePredicate : xpath.selectNodes(policyAttachment)) {
	         
	    	  // Each predicate's trimmed element text is an XPath expression evaluated as a
	    	  // boolean against the whole document being validated.
	    	  String xPath20 = messagePredicate.getText().trim();

	    	  if(TRACER.isDebugEnabled()) {
	              TRACER.debug("\n");
	              TRACER.debug("Predicate:" + xPath20);
	    	  }

	         Boolean isValidationSuccessful;	         

	         try {
	        	 
	        	 isValidationSuccessful = evaluateXpath20Fast(docForValidation, myXPathEvaluator, xPath20, Boolean.class);

	         } catch (Throwable t) {

	        	TRACER.log(t);
	        	 
	        	   // A predicate that cannot be evaluated still produces an html entry, with its
	        	   // path and the escaped message. Its errornodes id repeats the current count
	        	   // instead of a new number.
	        	   Element html = DocumentHelper.createElement("html");

	        	   html.setText(
	            			 "<li>Error in MessagePredicate " + StringUtil.escapeXml(messagePredicate.getUniquePath()) + "<br/><b>"
	                         + "error: " + StringUtil.escapeXml(t.getMessage()) + B_LI);

	               resultDocRoot.add(html);


	               Element errornodes = DocumentHelper.createElement("errornodes");
	               errornodes.addAttribute("id", String.valueOf(errorCount));
	               html.add(errornodes);

	        	   continue;

	         }

	         

	         if (isValidationSuccessful == false) {
	            errorCount++;

	            Element html = DocumentHelper.createElement("html");
	            
	            // The failure text is taken from responseHtml.<language> on the predicate, e.g.
	            // responseHtml.en. The markup is stored as element text, so asXML escapes it.
	            String errorText = ((Element)messagePredicate).attributeValue("responseHtml." + language);
	            
	            html.setText(errorText !=null ? errorText : "<li><b>Attribute responseHtml." + language + " not found at " + messagePredicate.getUniquePath() + B_LI);

	            resultDocRoot.add(html);


	            // The id ties this html entry to its error nodes: the first failure gets id 1, the
	            // second id 2, and so on.
	            Element errornodes = DocumentHelper.createElement("errornodes");
	            errornodes.addAttribute("id", String.valueOf(errorCount));
	            html.add(errornodes);


	            /*
	             * Try to find errorNodes - "ErrorNodes" logic based on "not"-xPaths
	             */
	            if (xPath20.startsWith("not")) { // ErrorNodes auto Logic                  

	               /*
	                * Converts the xPath. e.g.:
	                * before: not (/subscriptionRequest/contract/product[@id = «PRODUCT_ID_PARAM»])
	                * after:   /subscriptionRequest/contract/product[@id = «PRODUCT_ID_PARAM»]
	                */
	               xPath20 = xPath20.substring(xPath20.indexOf('(') + 1, xPath20.lastIndexOf(')'));

	               if(TRACER.isDebugEnabled()) {
	            	   TRACER.debug("ErrorNodes xPath:" + xPath20);
	               }

	               NodeList errorNodes;
	               try {
	                   errorNodes = evaluateXpath20Fast(docForValidation, myXPathEvaluator, xPath20, NodeList.class);
	               } catch (Throwable t) {
	                   TRACER.log(t);
	                   // If the error nodes cannot be found, the failure entry stays without
	                   // errornode children.
	                   continue;
	               }

	               for (int i = 0;
	                       i < errorNodes.getLength();
	                       i++) {

	                  org.w3c.dom.Node node = errorNodes.item(i);



	                  // Only element results contribute; attribute or text nodes matched by the
	                  // selector are ignored.
	                  if (node instanceof org.w3c.dom.Element) {
							// DOM getAttribute gives an empty string when htmlId is absent, so
							// such elements add an empty errornode.
							String errornodeName = ((org.w3c.dom.Element) node).getAttribute("htmlId");
	                     if(TRACER.isDebugEnabled()) {                     
	                         TRACER.debug("add to errorNodes:" + errornodeName);
	                     }

	                     Element errorNodeNameElement = DocumentHelper.createElement("errornode");
	                     errornodes.add(errorNodeNameElement);
	                     errorNodeNameElement.setText(errornodeName);
	                  }


	               }


	            }

	         }


	      }
	      
	      if(TRACER.isDebugEnabled()) {
	    	  TRACER.debug("result errorCount:" + errorCount + " doc:\n" + resultDoc.asXML());
	      }

	      return resultDoc;
	   }
	  
	    /**
	     * Builds a help result for the cursor position in the request. The context node is located
	     * through an XPath stored on the fragment. Each enabled HelpPredicate that is true for
	     * that node adds one html element with the help text in the requested language. The
	     * heading comes from heading.<language> on the root and is not null-checked, unlike in
	     * validation.
	     */
	    @SuppressWarnings("unchecked")
	    private Document getHelpInfo(org.w3c.dom.Node docThatNeedsHelp, Document helpPredicates, String language) throws Throwable {

	 	   int helpCount = 0;
	   
			Element resultDocRoot = DocumentHelper.createElement("result");
			   
			   Element resultDocHeadder = DocumentHelper.createElement("header");
			   Element resultDocHeadderHeadding = DocumentHelper.createElement("heading");
			   Element resultDocHeadderLanguage = DocumentHelper.createElement("language");
			   
			   Document resultDoc = DocumentHelper.createDocument();
			   resultDoc.setRootElement(resultDocRoot);
			   resultDocRoot.add(resultDocHeadder);
			   resultDocHeadder.add(resultDocHeadderHeadding);
			   resultDocHeadder.add(resultDocHeadderLanguage);
			   
			   String headding = helpPredicates.getRootElement().attributeValue("heading." + language);
			   resultDocHeadderHeadding.setText(headding);
			   resultDocHeadderLanguage.setText(language);
	   
	        final Map<String, String> predicateEvaluationNamespaces = new HashMap<String, String>();

	        for (Namespace policyAttachmentNS : helpPredicates.getRootElement().declaredNamespaces()) {
	            TRACER.debug("add namepsace: " + policyAttachmentNS.getPrefix() + "=" + policyAttachmentNS.getURI());

	            predicateEvaluationNamespaces.put(policyAttachmentNS.getPrefix(), policyAttachmentNS.getURI());
	        }

	        addAdditionalNamespaces(predicateEvaluationNamespaces);

	        
	        XPathEvaluator myXPathEvaluator
	                = (XPathEvaluator) XPathUtil.getJAXPXPathObject();


	        myXPathEvaluator.setNamespaceContext(new NamespaceContext() {

	            public String getNamespaceURI(String prefix) {
	                return predicateEvaluationNamespaces.get(prefix);
	            }

	            public String getPrefix(String namespaceURI) {
	                for (Iterator<Map.Entry<String, String>> iterator = predicateEvaluationNamespaces.entrySet().iterator(); iterator.hasNext();) {
	                    Map.Entry<String, String> entry = iterator.next();
	                    if (entry.getValue().equals(namespaceURI)) {
	                        return entry.getKey();
	                    }
	                }
	                return null;
	            }

	            public Iterator getPrefixes(String namespaceURI) {
	                return predicateEvaluationNamespaces.keySet().iterator();
	            }

	        });
	        myXPathEvaluator.setXPathFunctionResolver(DefaultFunctionContext.getInstance());
	        ProfessionalConfiguration conf = (ProfessionalConfiguration) myXPathEvaluator.getConfiguration();
	        SaxonEnterpriseActivator.activate(conf);
	        FunctionLibrary extensionBinder = conf.getExtensionBinder("java");
	        if (extensionBinder != null) {
	            if (extensionBinder instanceof JavaExtensionLibrary) {
	                ((JavaExtensionLibrary) extensionBinder).setStrictJavaUriFormat(false);
	            }
	        }
	        
	        
	        // The cursor path is read from the currentCursorPositionUniqueXPath attribute on the
	        // first child of the fragment's first child; if that structure or attribute is
	        // missing, a NullPointerException reaches getResponse's handler.
	        String contextXpath = docThatNeedsHelp.getFirstChild().getFirstChild().getAttributes().getNamedItem("currentCursorPositionUniqueXPath").getTextContent();


	        if(TRACER.isDebugEnabled()) {
	            TRACER.debug("getHelpInfo - contextPath:" + contextXpath);
	        }
	        
	        // The evaluator's namespace context is reused, so cursor paths may use the same
	        // prefixes as the predicates.
	        org.w3c.dom.Node contextNode = selectContextNode(docThatNeedsHelp, contextXpath, myXPathEvaluator.getNamespaceContext());
	        
	        if(TRACER.isDebugEnabled()) {
	            TRACER.debug("getHelpInfo - contextNode:" + contextNode);
	        }

	        // Same enabled and disabled filter as in validation, applied to the HelpPredicates
	        // root and its HelpPredicate children; the prefix in the selection must be declared on
	        // the root.
	        XPath xpath = DocumentHelper.createXPath(
	                "/velnonex:HelpPredicates" +
	                        "[not(@*[(local-name()='enabled' " +
	                        "or local-name()='velnonex:enabled') " +
	                        "and .='false']) " +
	                        "and not(@*[(local-name()='disabled' " +
	                        "or local-name()='velnonex:disabled') " +
	                        "and .='true'])]" +
	                        "/velnonex:HelpPredicate[not(@*[(local-name()='enabled' or local-name()='velnonex:enabled') and .='false']) and not(@*[(local-name()='disabled' or local-name()='velnonex:disabled') and .='true'])]");
	        xpath.setNamespaceURIs(predicateEvaluationNamespaces);
	        for (org.dom4j.Node helpPredicate : xpath.selectNodes(helpPredicates)) {

	            String xPath20 = helpPredicate.getText().trim();

	            if(TRACER.isDebugEnabled()) {
	                TRACER.debug("\n");
	                TRACER.debug("Predicate:" + xPath20);
	            }

	            Boolean hasHelpPredicate;

	            try {
	            	// Help predicates are evaluated relative to the cursor node, not against the
	            	// whole document.
	            	hasHelpPredicate = evaluateXpath20Fast(contextNode, myXPathEvaluator, xPath20, Boolean.class);

	            } catch (Throwable t) {
	            	   // The error entry is added without logging, and helpCount is left
	            	   // unchanged.
	            	   Element html = DocumentHelper.createElement("html");

	            	   html.setText(
	                			 "<li>Error in HelpPredicate " + StringUtil.escapeXml(helpPredicate.getUniquePath()) + "<br/><b>"
	                             + "error: " + StringUtil.escapeXml(t.getMessage()) + B_LI);

	                   resultDocRoot.add(html);
	                   
	                   continue;
	            }


	            if (hasHelpPredicate) {

	            	helpCount++;
	                
	                Element html = DocumentHelper.createElement("html");
	                resultDocRoot.add(html);
	                
	                String helpText = null;

	                // The first child element whose language attribute matches, ignoring case,
	                // supplies the text; later matches are ignored.
	                for (Iterator<?> iterator = ((Element)helpPredicate).elements().iterator(); iterator.hasNext();) {
	                
	                	Object responseHTML = iterator.next();
	                	
	                	if(responseHTML instanceof Element && language.equalsIgnoreCase(((Element)responseHTML).attributeValue(LANGUAGE))) {
	                		helpText = ((Element)responseHTML).getText();
	                		break;
	                	}
	                }

	                html.setText( helpText !=null ? helpText : "<b>ResponseHtml." + language + " not found in " + helpPredicate.getUniquePath() + "</b>");

	            }
	        }
	        
		      if(TRACER.isDebugEnabled()) {
		    	  TRACER.debug("result helpCount:" + helpCount + " doc:\n" + resultDoc.asXML());
		      }
		      
		      return resultDoc;
	   
	    }
	    
   
   /**
    * Answers a help or validation request of a task module.
    * @param taskModuleProperties The properties of the task module holding the predicates
    * @param htmlRequestAsBytes The html request, used when no xml structure is given
    * @param xmlStructure4validation The xml structure to validate, may be null
    * @param formParams The request parameters separated by "@@@"
    * @return The result xml, an error message or null if the predicates cannot be parsed
    */
   public String getResponse(IBISPropertyHandler taskModuleProperties, byte[] htmlRequestAsBytes, String xmlStructure4validation, String formParams) {
      
      // Every Throwable, including one raised by the parameter scan or by XPath evaluation, ends
      // in the catch below and is answered with getErrorXML.
      try {
    	  if(htmlRequestAsBytes!=null ) {
    		  TRACER.debug("IBISTaskAjaxHandler.getResponse - paramns:" +  formParams + " htmlRequest:" + new String(htmlRequestAsBytes));
    	  } else {
    		  //validation request issued
    		  TRACER.debug("IBISTaskAjaxHandler.getResponse - paramns:" +  formParams + " xmlStructure4validation:" + xmlStructure4validation);
    	  }
    	  
    	  //CONVENTIONS
  	     //AJAX_TYPE,AJAX_MODE,AJAX_NODE,AJAX_LANGUAGE
  	     String ajaxType = null;
  	     String ajaxMode = null;
  	     String ajaxNode = null;
  	     String ajaxLanguage = null;
  	     
  	     // Tokens before the type are skipped. Example: "x@@@help@@@groupBranch@@@/a/b@@@en" gives
  	     // type help, mode groupBranch, node /a/b and language en.
  	     String[] requestParams = formParams.split("@@@");
  	     
  	     int i=0;
  	     
  	     for(;i<requestParams.length;i++) {
  	    	 if(requestParams[i].equalsIgnoreCase("help") || requestParams[i].equalsIgnoreCase(VALIDATION) ) {
  	    		 break;
  	    	 }
  	     }
  	     
  	     // If no token matches, i equals the array length and this index throws. Fewer than three
  	     // tokens after the type also throws. Either way the exception ends up in the outer catch.
  	     ajaxType = requestParams[i];
  	     ajaxMode = requestParams[i+1];
  	     ajaxNode = requestParams[i+2];
  	     ajaxLanguage = requestParams[i+3];
  	     
  	  	  TRACER.debug("IBISTaskAjaxHandler.paramns - AJAX_TYPE:" + ajaxType + " AJAX_MODE:" + ajaxMode + " AJAX_NODE:" + ajaxNode + " AJAX_LANGUAGE:" + ajaxLanguage);
  	  	  
  	  	  // These checks return plain "ERROR -" strings rather than XML, which callers that parse
  	  	  // the answer cannot read.
  	  	  if(null==taskModuleProperties) {
  	  		  return "ERROR - taskModule properties NULL."; 			  
  	  	  }
  	  	  
  	  	  if (ajaxType == null || ajaxType.length() == 0) {
  	  		  return "ERROR - no ajaxType parameter specified."; 
  	  	  }
  	  	  
  	  	  if (!(ajaxType.equalsIgnoreCase("help") || ajaxType.equalsIgnoreCase(VALIDATION))) {
  	  		  return "ERROR - ajaxType=" + ajaxType + " is not a valid paramater value."; 
  	  	  }
  	  	  
  	  	  if (ajaxType.equalsIgnoreCase(VALIDATION) && taskModuleProperties.get(VALIDATE_PREDICATES) == null) {
  	  		  return "ERROR - ValidatePredicates are NULL."; 
  	  	  }
  	  	  
  	  	  if (ajaxType.equalsIgnoreCase("help") && taskModuleProperties.get("HelpPredicates") == null) {
  	  		  return "ERROR - HelpPredicates are NULL."; 
  	  	  }
  	  	  
  	  	  if (ajaxType.equalsIgnoreCase("help") && (ajaxMode == null || ajaxMode.length() == 0)) {
  	  		  return "ERROR - no ajaxMode at help demand specified."; 
  	  	  }
  	  	  
  	  	  if (ajaxType.equalsIgnoreCase("help") && (ajaxNode == null || ajaxNode.length() == 0)) {
  	  		  return "ERROR - no ajaxNode at help demand specified."; 
  	  	  }
  	  	  
  	      DocumentFragment htmlRequest2groupedXML;
  	      
  	      if(null==xmlStructure4validation) {
  	    	  
  	    	  // With no XML string, help requests group only the branch named by the node token,
  	    	  // while validation groups the whole HTML request. The bytes are decoded with the
  	    	  // platform's default charset.
  	    	  if(ajaxType.equals("help") && ajaxNode!=null) {
  	    		  //attribute 4 help, specific "groupBranch"
  	    		  htmlRequest2groupedXML = Misc.htmlRequest2groupedXML(new String(htmlRequestAsBytes), ajaxNode);
  	    	  } else {
  	    		  //validation or "groupAll"
  	    		  htmlRequest2groupedXML = Misc.htmlRequest2groupedXML(new String(htmlRequestAsBytes));
  	    	  }
  	    	  
  	      } else {
  	    	  //for validation at plugins
  	    	  htmlRequest2groupedXML = Misc.stringToBranch(xmlStructure4validation);
  	      }
  	      
   	     
   	      if(TRACER.isDebugEnabled()) {
   	    	  XmlW3CUtil.convertToTrace(htmlRequest2groupedXML, TRACER);	 
   	      }	    	
         
    	     
    	     Document predicates;       	        	        	        	        	     
    	     
    	     // Only VelnonexException from parsing is turned into a null return; other failures
    	     // here, such as an unsupported server encoding, go to the outer catch.
    	     try {
    	    	 String propertyValue;
    	    	 
    	    	 if(ajaxType.equals(VALIDATION)) {
    	    		 propertyValue = (String) taskModuleProperties.get(VALIDATE_PREDICATES).getValue();
    	    	 } else {
    	    		 propertyValue = (String) taskModuleProperties.get("HelpPredicates").getValue();
    	    	 }
    	    	 
    	    	 if(TRACER.isDebugEnabled()) {
        				 TRACER.debug("predicates :" + propertyValue);
    	    	 }
    	    	 
    	    	 //parse the predicates
    	 		 predicates = XmlUtil.getDocument(new ByteArrayInputStream(propertyValue.getBytes(ServerConfiguration.getServerEncoding())));
    			 
    	     } catch (VelnonexException e) {
    	    	 TRACER.error("Error parsing predicates - ajaxTye:" + ajaxType, e);
    	    	 return null;
    		 }
   	     
            // The case-sensitive equals picks the branch, so the token has to be lower-case
            // "validation" to reach validation.
            if(ajaxType.equals(VALIDATION)) {
                    return setHeadlineValues(validateByPolicyAttachment(htmlRequest2groupedXML, predicates, ajaxLanguage));
            } else {
            	return setHeadlineValues(getHelpInfo(htmlRequest2groupedXML, predicates, ajaxLanguage));
            }
      	  	  
        
      } catch(Throwable t) {
    	TRACER.log(t);
    	// The heading here is fixed, and the exception message becomes the single error line.
    	return getErrorXML(t.getMessage(),"internal error");
      }
   }

}
