/*
 * Compares two XML element trees chosen by configuration and writes their differences as an XML
 * report. execute checks the stream arrays and reads the plugin properties and workflow variables.
 * It takes each document from one of three sources: an XPath into the input message ("XML"), a
 * workflow variable ("VAR") or a fixed property ("FIX"). It then builds the identifiable-object
 * descriptors and passes everything to IBISXmlUnitlDiffer. addDifferences fills the shared
 * xmlDifferences document, which execute then makes path-relative, wraps in an XmlDiffResult root
 * and streams to output message 0. The fields document1, document2, objects and xmlDifferences
 * carry state between these steps, and each document field is assigned only in the branch that
 * matches its source.
 */
package com.velnonex.ibis.plugins.xmldiff;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.xmldiff.utils.Difference;
import com.velnonex.ibis.plugins.xmldiff.utils.IdentifiableObjectDescr;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;

/**
 * Plugin which compares 2 xml documents.
 *
 * Input messages: [0] input message
 * Property messages: [0] plugin properties, [1] workflow variables
 * Output messages: [0] output message
 *
 */

public class IBISXmlDiff implements I_IBISPluginInterface {

    /**
     * One static tracer is shared by all instances and is also used to log both documents when a
     * run fails.
     */
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISXmlDiff.class);

    /**
     * These hold the two compared nodes. An XPath-selected node keeps its parent in the input
     * message, and the path rewriting in execute depends on that parent.
     */
    private Node document1;
    private Node document2;

    /**
     * Descriptors passed to the differ; execute rebuilds this list on every call, so entries from
     * an earlier run never leak in.
     */
    private List<IdentifiableObjectDescr> objects = null;

    /**
     * This initial document is replaced at the start of execute, because each run detaches the
     * root of the previous one into its output.
     */
    private Document xmlDifferences = DocumentHelper.createDocument(DocumentHelper
            .createElement("XmlDifferences"));

    /**
     * Constructor does nothing but print to the log if debug of tracer is activated.
     */
    public IBISXmlDiff() {
        if(Tracer.isDebugEnabled())
            Tracer.debug("IBISXmlDiff - CONSTRUCTOR");
    }

    /**
     * Field names for the property input message.
     */
    public static final class Options{
        /**
         * Keys read from the plugin property message. Document1Path is an XPath for the "XML"
         * source but a workflow variable name for "VAR", and Document1 holds the document itself
         * for "FIX".
         */
        public static final String Document1 = "Document1";
        public static final String Document2 = "Document2";
        public static final String Document1Source = "Document1Source";
        public static final String Document2Source = "Document2Source";
        public static final String Document1Path = "Document1Path";
        public static final String Document1PathNamespaces = "Document1PathNamespaces";
        public static final String Document2Path = "Document2Path";
        public static final String Document2PathNamespaces = "Document2PathNamespaces";
        public static final String Document1PathInfo = "Document1PathInfo";
        public static final String Document2PathInfo = "Document2PathInfo";
        public static final String Document1VarInfo = "Document1VarInfo";
        public static final String Document2VarInfo = "Document2VarInfo";
        public static final String Document1FixInfo = "Document1FixInfo";
        public static final String Document2FixInfo = "Document2FixInfo";
        public static final String IdentifiableObjects = "IdentifiableObjects";
        public static final String IdentifiableObject = "IdentifiableObject";
        /**
         * These keys name the entries inside each map of the IdentifiableObjects list.
         */
        public static final String IdentifiableObjectPath = "ObjectPath";
        public static final String IdentifiableObjectIdPath = "ObjectId";
        public static final String IdentifiableObjectNamespaces = "Namespaces";
   }

    /**
     * Appends each difference's node under the XmlDifferences root, then the comment if it is set,
     * then the count attribute. Because dom4j's addAttribute overwrites an existing value, a
     * second call leaves count at the size of its own list only; an empty list adds no nodes and
     * sets count="0".
     */
    public void addDifferences(ArrayList<Difference> diffList, String comment){
        for(Difference diff : diffList){
            xmlDifferences.getRootElement().add(diff.asNode());

        }
        if(StringUtil.isSet(comment)){
            xmlDifferences.getRootElement().addComment(comment);
        }

        xmlDifferences.getRootElement().addAttribute("count", String.valueOf(diffList.size()));
    }

    /**
     * Main method to perform a diff on two given xml documents.
     *
     * Each document is retrieved either from the input message itself, from the workflow variables
     * or from a fixed document property (depending on the source specified inside the property input message).
     * The retrieved documents are assigned to the private class attributes document1, document2.
     * Furthermore the IdentifiableObjects property is read and the objects list is filled.
     * When everything is read the differ is run to retrieve the differences between the two documents.
     *
     * The result will be stored inside output message.
     **/
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        try{

            if (Tracer.isDebugEnabled())
                Tracer.debug("XMLDIFF execute()");

            // The start time of the run is taken before any validation.
            long timestamp1 = System.currentTimeMillis();

            if(propertyMessages == null)
                throw new VelnonexException("MissingPropertyMessage");

            if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null)
                throw new VelnonexException("MissingInputMessage");

            if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null)
                throw new VelnonexException("MissingOutputMessage");

            // Both handlers are built before any source is checked, so propertyMessages must have
            // a second entry even when neither source is "VAR".
            final IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
            final IBISPropertyHandler workflowVariablesPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);

            Branch inputMessage = null;
            // A parse failure is only logged here and leaves inputMessage null; it becomes an
            // error at the next check, and only if a source is "XML".
            try{
                inputMessage = XmlUtil.getRootElement(inputMessages[0]);
            }catch(Exception e){
                Tracer.info("Input message is empty");
            }

            // Sources are matched by exact, case-sensitive comparison with "XML", "VAR" and "FIX".
            String document1Source = propertyHandler.getProperty(Options.Document1Source);
            String document2Source = propertyHandler.getProperty(Options.Document2Source);

            // The namespace map is optional; without it the XPath is evaluated with no prefix
            // bindings, so prefixed steps cannot be resolved.
            final HashMap<String, String> document1PathNamespaces = propertyHandler.containsProperty(Options.Document1PathNamespaces) ?
                                                        (HashMap<String, String>) ((MapProperty)propertyHandler.get(Options.Document1PathNamespaces)).toMap()
                                                        : null;

            final HashMap<String, String> document2PathNamespaces = propertyHandler.containsProperty(Options.Document2PathNamespaces) ?
                                                        (HashMap<String, String>) ((MapProperty)propertyHandler.get(Options.Document2PathNamespaces)).toMap()
                                                        : null;

            if((document1Source.equals("XML") || document2Source.equals("XML")) && inputMessage==null){
                throw new VelnonexException("Input message is empty");
            }

            if (document1Source.equals("XML")) {
                XPath xpath = DocumentHelper.createXPath(propertyHandler.getProperty(Options.Document1Path));
                if (document1PathNamespaces != null)
                    xpath.setNamespaceURIs(document1PathNamespaces);
                // A path that selects nothing raises "xpath_missing" together with the configured
                // path text.
                if (null == xpath || null == xpath.selectSingleNode(inputMessage)) {
                    throw new VelnonexException("xpath_missing", (String) propertyHandler.get(Options.Document1Path).getValue());
                }

                document1 = xpath.selectSingleNode(inputMessage);

                // If the XPath selects the document itself, e.g. "/", its root element is used
                // instead so that the differ always gets an element.
                if(document1 instanceof DefaultDocument)
                    document1 = document1.getDocument().getRootElement();
            }

            if (document2Source.equals("XML")) {
                XPath xpath = DocumentHelper.createXPath(propertyHandler.getProperty(Options.Document2Path));
                if (document2PathNamespaces != null)
                    xpath.setNamespaceURIs(document2PathNamespaces);
                if (null == xpath || null == xpath.selectSingleNode(inputMessage)){
                    throw new VelnonexException("xpath_missing", (String) propertyHandler.get(Options.Document2Path).getValue());
                }

                document2 = xpath.selectSingleNode(inputMessage);

                if(document2 instanceof DefaultDocument)
                    document2 = document2.getDocument().getRootElement();
            }

            // For "VAR" the variable must exist and hold an XML document; only its root element is
            // compared.
            if(document1Source.equals("VAR")) {
                if(null == workflowVariablesPropertyHandler.getProperty((String)propertyHandler.get(Options.Document1Path).getValue()))
                    throw new VelnonexException("workflow_variable_missing", (String) propertyHandler.get(Options.Document1Path).getValue());

                document1 =
                ((XMLDocumentProperty)workflowVariablesPropertyHandler.get((String) propertyHandler.get(Options.Document1Path)
                                                                               .getValue())).documentValue().getRootElement();
            }

            if(document2Source.equals("VAR")) {
                if(null == workflowVariablesPropertyHandler.getProperty((String)propertyHandler.get(Options.Document2Path).getValue()))
                    throw new VelnonexException("workflow_variable_missing", (String) propertyHandler.get(Options.Document2Path).getValue());

                document2 =
                ((XMLDocumentProperty)workflowVariablesPropertyHandler.get((String) propertyHandler.get(Options.Document2Path)
                                                                               .getValue())).documentValue().getRootElement();
            }

            // For "FIX" the root element of the document stored in the Document1 property is
            // compared.
            if(document1Source.equals("FIX"))
                document1 = ((XMLDocumentProperty)propertyHandler.get(Options.Document1)).documentValue().getRootElement();

            if(document2Source.equals("FIX"))
                document2 = ((XMLDocumentProperty)propertyHandler.get(Options.Document2)).documentValue().getRootElement();


            objects = new ArrayList<IdentifiableObjectDescr>();

            // A fresh result document is needed because the previous run detached the root of the
            // old one.
            xmlDifferences = DocumentHelper.createDocument(DocumentHelper.createElement("XmlDifferences"));

            /* handle identifiable objects */
            if (propertyHandler.containsProperty(Options.IdentifiableObjects)) {
                // Each list entry must be a map with ObjectPath, ObjectId and a Namespaces map,
                // since Namespaces is cast and converted for every object.
                ListProperty identifiableObjects = (ListProperty) propertyHandler.get(Options.IdentifiableObjects);
                for (int i = 0; i < identifiableObjects.size(); i++) {
                    MapProperty identifiableObject = (MapProperty) identifiableObjects.get(i);
                    objects.add(new IdentifiableObjectDescr((String) identifiableObject.toMap().get(Options.IdentifiableObjectPath),
                            (String) identifiableObject.toMap().get(Options.IdentifiableObjectIdPath),
                            (HashMap<String, String>) ((MapProperty) identifiableObject.get(Options.IdentifiableObjectNamespaces))
                                    .toMap()));
                }
            }

            final IBISXmlUnitlDiffer differ = new IBISXmlUnitlDiffer(document1, document2, objects, false);

            // The differ's performance string ends up as an XML comment inside XmlDifferences.
            addDifferences(differ.getDifferences(), differ.performanceDebugString);

            // make the difference paths relative to the compared documents
            if(document1.getParent() != null || document2.getParent() != null){
                List<Node> list = xmlDifferences.selectNodes("XmlDifferences/Difference/Path");
                if(list.size() > 0){
                    for(Node node : list){
                        if(document1.getParent() != null && node.getStringValue().startsWith(document1.getParent().getUniquePath())){
                            node.setText(node.getStringValue().substring(document1.getParent().getUniquePath().length()));
                        }
                        if(document2.getParent() != null && node.getStringValue().startsWith(document2.getParent().getUniquePath())){
                            node.setText(node.getStringValue().substring(document2.getParent().getUniquePath().length()));
                        }
                    }
                }
            }

            // The result is an XmlDiffResult root holding XmlDifferences, InputMessage and, if
            // requested, BasicDocument and ComparativeDocument.
            final Document resultingOutputMessage = DocumentHelper.createDocument();
            final Element resultingOutputMessage_root = DocumentHelper.createElement("XmlDiffResult");
            final Element resultingOutputMessage_inputMessage = DocumentHelper.createElement("InputMessage");

            resultingOutputMessage.add(resultingOutputMessage_root);
            // A dom4j node can belong to only one parent, so the differences root is detached
            // before it is moved under the result.
            resultingOutputMessage_root.add(xmlDifferences.getRootElement().detach());
            resultingOutputMessage_root.add(resultingOutputMessage_inputMessage);

            // The input message is moved, not copied, and only when one of the documents was taken
            // from it.
            if(document1Source.equals("XML") || document2Source.equals("XML"))
                resultingOutputMessage_inputMessage.add((inputMessage.detach()));

            // Boolean.valueOf yields false for null and for any text other than "true" in any
            // case, so highlighting is off by default.
            if(Boolean.valueOf(propertyHandler.getProperty("highlightDifferences"))){
                Branch basicDocument = DocumentHelper.createElement("BasicDocument");
                Branch comparativeDocument = DocumentHelper.createElement("ComparativeDocument");

                // Clones keep the compared nodes where they are; both nodes must be DefaultElement
                // instances, so an XPath selecting an attribute or text node fails this cast.
                basicDocument.add(((DefaultElement)document1.clone()).detach());
                comparativeDocument.add(((DefaultElement)document2.clone()).detach());

                resultingOutputMessage_root.add(basicDocument);
                resultingOutputMessage_root.add(comparativeDocument);
            }

            XmlUtil.documentToOutputStream(resultingOutputMessage, outputMessages[0]);

        } catch(VelnonexException ex) {
            // Only VelnonexException is caught here: it is logged with both documents and wrapped
            // as "InternalPluginError", while runtime exceptions pass through unwrapped.
            Tracer.error(ex);
            if(document1!=null)
                Tracer.error("XmlDiffError caused by Document1:"+document1);
            if(document2!=null)
                Tracer.error("XmlDiffError caused by Document2:"+document2);
            throw new VelnonexException("InternalPluginError", ex, "XMLDiff");
        }
    }


}
