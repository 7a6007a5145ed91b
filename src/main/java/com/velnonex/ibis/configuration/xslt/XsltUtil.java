package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.EnterpriseTransformerFactory;

import de.virtimo.saxon.ee.SaxonEnterpriseActivator;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;

import net.sf.saxon.s9api.Processor;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.xml.sax.InputSource;

/**
 * helper methods
 */
public class XsltUtil {

    private final static IBISTracer Tracer       = IBISTracer.getTracer(XsltUtil.class);

    /** xsl prefix, xsl uri */
    public final static String     XSL_PREFIX    = "xsl";
    public final static String     XSL_URI       = "http://www.w3.org/1999/XSL/Transform";
    /** xsl attributes */
    public final static String     ATTRIBUTE_MATCH  = "match";
    public final static String     ATTRIBUTE_SELECT = "select";
    public final static String     ATTRIBUTE_TEST = "test";

    /**
     * is given node (element, document) in xsl namespace?
     * @param node to be checked, may be null, returns false then
     * @return true if given node is in xsl namespace, false otherwise
     */
    public static boolean isXslNamespace(Node node) {
        if(node != null) {
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                return ((Element)node).getNamespaceURI().equals(XSL_URI);
            }
            if(node.getNodeType() == Node.DOCUMENT_NODE) {
                return ((Document)node).getRootElement().getNamespaceURI().equals(XSL_URI);
            }
            // Attribute, text and other nodes are judged by the namespace of their owning element.
            return node.getParent().getNamespaceURI().equals(XSL_URI);
        }
        return false;
    }

    /**
     * get xpath attribute of given element (match, select, or test), may be null!
     * @param element to be checked
     * @return match, select or test attribute, null otherwise
     */
    public static Attribute getXPathAttribute(Element element) {

        // Elements outside the xsl namespace yield null even if they carry a match, select or test
        // attribute.
        if(!isXslNamespace(element)) {
            return null;
        }

        // Precedence is match, then select, then test; only the first one present is returned.
        Attribute matchAttribute = element.attribute(ATTRIBUTE_MATCH);
        if(matchAttribute != null) {
            return matchAttribute;
        }

        Attribute selectAttribute = element.attribute(ATTRIBUTE_SELECT);
        if(selectAttribute != null) {
            return selectAttribute;
        }

        return element.attribute(ATTRIBUTE_TEST);
    }

    /**
     * is attribute xpath? (match, select or test)
     * @param name
     * @return true, if attribute is xpath, false otherwise
     */
    public static boolean isXPathAttribute(String name) {
        return ATTRIBUTE_MATCH.equals(name) ||
               ATTRIBUTE_SELECT.equals(name) ||
               ATTRIBUTE_TEST.equals(name);
    }


    /**
     * is the given element in xsl namespace and contains one of the
     * XPath attributes 'match', 'select' or 'test'?
     *
     * @param element the element, may be null, returns false then
     * @return true if given element is in xsl namespace and contains an XPath
     *         attribute, false otherwise
     */
    public static boolean isXPathElement(Element element) {

        if(!isXslNamespace(element)) {
            return false;
        }

        // The answer comes from the command description for this element name, not from the
        // attributes actually present on the element.
        Element description = XsltCommands.description(element.getName());
        if(description == null) {
            return false;
        }
        return XsltCommands.hasCommandAnXPathAttribute(description);
    }



    /**
     * get child list with element name in xsl namespace ignoring xsl specific elements (choose, when,...)
     * @param element from which to get the children, may not be null!
     * @param name of elements (ignored if null)
     * @return child elements
     * @throws NullPointerException if given element was null!
     */
    public static List<Element> getChildList(Element element, final String name) {
         List<Element> from =  null;
         if( name == null ) {
             from = element.elements();
         } else {
             from = element.elements(name);
         }
         final List<Element> children = new ArrayList<Element>();

         // Recursive helper in an anonymous class: each child in the xsl namespace (choose, when,
         // if, ...) is replaced by its own filtered children, so wrappers of any depth are
         // flattened and only non-xsl elements reach the result. When a name is given, each level
         // only visits children with that name, so an xsl wrapper is descended into only if it
         // carries that name too.
         new Object() {
             private void addToList(List<Element> from, List<Element> to) {

                    for (Element child : from) {

                        if( child.getNamespaceURI().equals(XSL_URI)) {
                            addToList(getChildList(child, name), to);
                        } else {
                            to.add(child);
                        }
                    }
             }
         }.addToList(from, children);

         return children;
    }

    /**
     * get all children of given element ignoring xsl specific elements (choose, when,...)
     * @param element from which to get all children, may not be null!
     * @return list of child elements (never null)
     */
    public static List<Element> getChildList(Element element) {

        return getChildList(element, null);
    }

    /**
     * Retrieve the imported and included stylesheets of given stylesheet document (not recursively).
     *
     * @param stylesheetDoc The stylesheet document object.
     * @param stylesheetURI The stylesheet URI object pointing to the stylesheet document. May be
     * 					    null, relative links could not be resolved then.
     * @return A list of included/imported stylesheets (stylesheets may be imported/included multiple
     *         times, in this case, duplicates may occur).
     */
    public static List<Document> getImportedAndIncludedStylesheets(Document stylesheetDoc, URI stylesheetURI) {
        if (stylesheetDoc == null || stylesheetDoc.getRootElement() == null) {
            return Collections.emptyList();
        }

        List<Document> importedAndIncludedStylesheets = new ArrayList<Document>();
        // Not recursive: the visited set only ever holds the root URI, and just the root's direct
        // links are loaded.
        addImportedAndIncludedStylesheets(stylesheetDoc, stylesheetURI, new HashSet<URI>(), importedAndIncludedStylesheets, false);
        return importedAndIncludedStylesheets;
    }

    /**
     * Retrieve all imported and included stylesheets recursively by following links in all
     * further imported/included stylesheets.
     *
     * @param stylesheetDoc The stylesheet document object.
     * @param stylesheetURI The stylesheet URI object pointing to the stylesheet document. May be
     * 					    null, relative links could not be resolved then.
     * @return A list of included/imported stylesheets (stylesheets may be imported/included multiple
     *         times, in this case, duplicates may occur).
     */
    public static List<Document> getAllImportedAndIncludedStylesheets(Document stylesheetDoc, URI stylesheetURI) {
        if (stylesheetDoc == null || stylesheetDoc.getRootElement() == null) {
            return Collections.emptyList();
        }

        List<Document> importedAndIncludedStylesheets = new ArrayList<Document>();
        // Recursive: the shared visited set keeps each URI from being expanded more than once.
        addImportedAndIncludedStylesheets(stylesheetDoc, stylesheetURI, new HashSet<URI>(), importedAndIncludedStylesheets, true);
        return importedAndIncludedStylesheets;
    }

    /**
     *
     * @param stylesheetDoc The stylesheet document object.
     * @param stylesheetURI The stylesheet URI object pointing to the stylesheet document. May be
     * 					    null, relative links could not be resolved then.
     * @param visitedURIs URIs marked as visited already.
     * @param importedAndIncludedStylesheets List to be filled with all imported/included stylesheets.
     * @param recursive Whether or not to load list of imported/included stylesheets recursively.
     */
    private static void addImportedAndIncludedStylesheets(Document stylesheetDoc,
            URI stylesheetURI, Set<URI> visitedURIs, List<Document> importedAndIncludedStylesheets, boolean recursive) {

        if (stylesheetURI != null) {
            // The visited check runs before any link is followed, so cyclic imports/includes end
            // here. A stylesheet linked twice is still added to the list twice by the caller, but
            // its own links are followed only once. A null URI is never recorded, so a root
            // without a URI is not guarded this way.
            if (visitedURIs.contains(stylesheetURI)) {
                return;
            }
            visitedURIs.add(stylesheetURI);
        }

		// Only direct children of the root are scanned here; their xsl namespace is checked per
		// element in addToStylesheet.
		List<Element> importElements = stylesheetDoc.getRootElement().elements("import");
		List<Element> includeElements = stylesheetDoc.getRootElement().elements("include");

		// Imports are handled before includes, so the list holds all imports (and, when recursive,
		// what they link to) ahead of all includes.
		if (!importElements.isEmpty()) {
		    addToStylesheet(stylesheetURI, visitedURIs, importedAndIncludedStylesheets, recursive, importElements);
		}
		if (!includeElements.isEmpty()) {
		    addToStylesheet(stylesheetURI, visitedURIs, importedAndIncludedStylesheets, recursive, includeElements);
        }
    }

    private static void addToStylesheet(URI stylesheetURI, Set<URI> visitedURIs, List<Document> importedAndIncludedStylesheets,
            boolean recursive, List<Element> importIncludeElements) {
        for (Element importIncludeElement : importIncludeElements) {
            if (!isXslNamespace(importIncludeElement)
                    || !StringUtil.isSet(importIncludeElement.attributeValue("href"))) {
                continue;
            }

            URI importURI = null;
            Document importIncludeDocument = null;
            // A link that cannot be resolved, opened or parsed is only traced at debug level and
            // then skipped. It is missing from the result without any error reaching the caller.
            try {
                importURI = UrlUtil.getLocationURI(stylesheetURI, importIncludeElement.attributeValue("href"));
                importIncludeDocument = XmlUtil.getDocument(importURI.toURL().openStream());
            } catch (Exception e) {
                Tracer.debug("error loading included/imported stylesheet '"
                        + importIncludeElement.attributeValue("href") + "': " + e.getMessage());
            }

            if (importIncludeDocument != null) {
                importedAndIncludedStylesheets.add(importIncludeDocument);
                if (recursive) {
                    addImportedAndIncludedStylesheets(importIncludeDocument, importURI, visitedURIs, importedAndIncludedStylesheets, recursive);
                }
            }
        }
    }

    /**
     * check for includes/imports of stylesheet
     * (uses root elements directly - no recursive search!)
     * @param stylesheetDoc may be null, returns false then
     * @return true if stylesheet contains includes/imports, false otherwise
     */
    public static boolean containsImportsOrIncludes(Document stylesheetDoc) {

        if((stylesheetDoc != null) && (stylesheetDoc.getRootElement() != null)) {

            // Only top-level children of the root are checked, so links nested deeper or inside
            // linked stylesheets are not seen.
            for (Iterator<Element> iterator = stylesheetDoc.getRootElement().elementIterator(); iterator.hasNext();) {

                Element rootChildElement = iterator.next();
                if( (rootChildElement.getName().equals("include") ||
                     rootChildElement.getName().equals("import")  ) &&
                      XsltUtil.isXslNamespace(rootChildElement) ) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retrieves the output encoding from a stylesheet document.
     *
     * @param stylesheetDoc The stylesheet document, must not be null.
     * @return The name of the output encoding retrieved by the method, default = UTF-8
     */
    public static String getOutputEncoding(Document stylesheetDoc) {
        // The first xsl:output with a non-empty encoding wins; later ones are ignored. UTF-8 is
        // returned if none sets it. The root element must exist.
        for (Iterator<Element> iterator = stylesheetDoc.getRootElement().elementIterator("output"); iterator.hasNext();) {
            Element element = iterator.next();
            if(XSL_URI.equals(element.getNamespaceURI())) {
                String encoding = element.attributeValue("encoding");
                if(StringUtil.isSet(encoding)) {
                    return encoding;
                }
            }
        }
        // default value
        return "UTF-8";
    }

    /**
     * Checks a given XML document against a schema or DTD chosen in a file chooser.
     *
     * @param parentComponent Parent to the file chooser dialog.
     * @param xmlDocument The XML Document to check.
     * @throws VelnonexException Exceptions that occur during the schema/DTD validation.
     */
    public static void checkDocumentAgainstDtdOrSchema(
            Container parentComponent, Document xmlDocument) throws VelnonexException {

        IBISFileChooser fileChooser = new IBISFileChooser();
        // If the chooser is cancelled, nothing is validated and no message is shown.
        if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(parentComponent)) {
            String schemaFile = fileChooser.getSelectedFile().getAbsolutePath();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Validator.validate(xmlDocument, outputStream, schemaFile);
            showValidatedResult(outputStream);
        }
    }


    /**
     * Checks a given XML document against a schema or DTD.
     *
     * @param xmlDocument The XML Document to check.
     * @param schemaFileOrRepoPath
     * @throws VelnonexException Thrown on failure to fetch repository object, to create a temporary file object the schema file could be downloaded
     * 		   to or other kind of exception.
     */
    public static void checkDocumentAgainstDtdOrSchema(Document xmlDocument, String schemaFileOrRepoPath)
                                                                               throws VelnonexException {
        File tmpFile = new File(WorkSpace.getDirectoryUserTmp() + "schemaOrDtdCheck.tmp");
        try {
            /* If given string is an existing file name, we have the schema file or dtd on disk ready to be used.
             * If not, it may point to a repository location. */
            String schemaFileToUse = schemaFileOrRepoPath;
            // An existing file on disk takes precedence; only otherwise is the string read as a
            // repository path and downloaded to the temporary file.
            if (!new File(schemaFileToUse).exists()) {
                Path p = new Path(schemaFileToUse);
                RepositoryUtils.downloadRepositoryObject(tmpFile,RepositoryUtils.getRepositoryObject(p));
                schemaFileToUse = tmpFile.getAbsolutePath();
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Validator.validate(xmlDocument, outputStream, schemaFileToUse);
            showValidatedResult(outputStream);
        } finally {
            // Runs on every exit, including failed downloads and validation errors, and also when
            // a local file was used and nothing was downloaded.
            FileUtil.delete(tmpFile);
        }
    }


    /**
     * Checks a given XML document against a schema or DTD.
     *
     * @param xmlDocument The XML Document to check.
     * @param schemaInputSource The schema or DTD file as an input source object.
     * @throws VelnonexException Exceptions that occur during the schema/DTD validation.
     */
    public static void checkDocumentAgainstDtdOrSchema(Document xmlDocument, InputSource schemaInputSource)
            throws VelnonexException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Validator.validate(xmlDocument, outputStream, schemaInputSource);
        showValidatedResult(outputStream);
    }

    /**
     * Opens a XML panel dialog containing the result(xml format) of a validation.
     *
     * @param outputStream Output stream containing the validation result
     */
    public static void showValidatedResult(ByteArrayOutputStream outputStream) {
        // Decodes with the platform default charset.
        final String output = outputStream.toString();
        // Empty validator output means no findings and is reported as success; any output is shown
        // read-only as an XML tree.
        if (!output.isEmpty()) {
            XmlPanelDialog dialog = new XmlPanelDialog();
            dialog.getXmlPanel().setEditable(false);
            dialog.getXmlPanel().setText(output);
            dialog.getXmlPanel().getTreeComponent().expandAll();
            dialog.setVisible(true);
        } else {
            IBISMessage.getInstance().showSuccess(BasePanel.getLangString("XsltMapperSchemaCheckOkay"));
        }
    }

    /**
     * Checks whether an XML document is a schema.
     *
     * @param document The XML document.
     * @return True if the given document is, by a simplified definition, a schema.
     */
    public static boolean isSchema(Document document) {
        if (document != null && document.getRootElement() != null) {
            QName rootElementQName = document.getRootElement().getQName();
            if (rootElementQName != null) {
                // Only the namespace and local name of the root are checked; the content is not.
                return "http://www.w3.org/2001/XMLSchema".equals(rootElementQName.getNamespaceURI())
                        && "schema".equals(rootElementQName.getName());
            }
        }
        return false;
    }

    /**
     * Retrieves an InputSource object from an URL (throws no exceptions,
     * returns null on error!)
     * @param importURL
     * @return InputSource of given URL (returns null on error)
     */
    protected static InputSource getInputSource(URL importURL) {

        InputSource inputSource = null;
        // Returns null both for a null URL and for any failure to open it, so callers must check
        // for null.
        if (importURL != null) {
            try {
                inputSource = new InputSource(importURL.openConnection().getInputStream());
                // Setting the system id lets relative references inside the source resolve against
                // this URL.
                inputSource.setSystemId(importURL.toString());
            } catch (Exception e) {
                Tracer.warn("getInputSource(): error getting InputStream", e);
            }
        }

        return inputSource;
    }

    /**
     * Retrieves all param elements and their names from an XSL document.
     *
     * @param xslDocument Document to be searched for param elements.
     * @return Map with names of all used parameters mapped to their param elements found in the xsl document
     */
    public static Map<String, Element> getParamElementsMap(Document xslDocument) {

        // Returns a new, mutable empty map here rather than a shared empty one.
        if ((xslDocument == null) || (xslDocument.getRootElement() == null)) {
            return new HashMap<String, Element>();
        }

        Map<String, Element> usedParams = new HashMap<String, Element>();

        QName xslParamQName = new QName("param", new Namespace("xsl",
                                                               "http://www.w3.org/1999/XSL/Transform"));

        // Only top-level xsl:param elements (stylesheet parameters) are collected, not params
        // nested in templates.
        List<Element> paramElements = xslDocument.getRootElement().elements(xslParamQName);
        for (Element param: paramElements) {
            String name = param.attributeValue("name");
            // A later param with the same name replaces an earlier one; a param without a name
            // attribute is stored under the null key.
            usedParams.put(name, param);
        }

        return usedParams;
    }

    /**
     * creates instance of transformer factory which supports saxon enterprise features
     *
     * @return enterprise transformer factory (ee) using {@link de.virtimo.saxon.ee.SaxonEnterpriseActivator}
     */
    public static EnterpriseTransformerFactory getEnterpriseTransformerFactory() {
        EnterpriseTransformerFactory etf = new EnterpriseTransformerFactory();
        Processor processor = etf.getProcessor();
        // Activation is applied to this factory's processor before it is returned, so transformers
        // created from it get the enterprise features.
        SaxonEnterpriseActivator.activate(processor);
        return etf;
    }

    /**
     * creates instance of transformer factory which supports saxon enterprise features
     *
     * @param configuration the enterprise configuration to be used by the factory
     * @return xml transformer factory using {@link de.virtimo.saxon.ee.SaxonEnterpriseActivator}
     */
    public static EnterpriseTransformerFactory getEnterpriseTransformerFactory(EnterpriseConfiguration configuration) {
        EnterpriseTransformerFactory etf = new EnterpriseTransformerFactory(configuration);
        Processor processor = etf.getProcessor();
        // Same activation as in the no-argument variant, applied on top of the given
        // configuration.
        SaxonEnterpriseActivator.activate(processor);
        return etf;
    }

    /** no instance allowed */
    private XsltUtil() {}
}
