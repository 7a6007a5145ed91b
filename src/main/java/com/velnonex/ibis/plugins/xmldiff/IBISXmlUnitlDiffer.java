/*
 * Compares two XML trees with XMLUnit and turns each reported difference into a Difference record
 * of kind update, insert or delete. A constructor parses the serialized base node into document1,
 * the control side, and the compare node into document2, the test side. getDifferences, or
 * getAllDifferences, picks how elements are paired: by workflow keys for WorkflowModule,
 * Connection and Property, by keys from the identifiable-object descriptors, or by element name.
 * formatdifferences then resolves each XMLUnit XPath back to nodes in both trees, derives an
 * object type and id, and appends records to the shared resultingDifferences list that the getters
 * return.
 */
package com.velnonex.ibis.plugins.xmldiff;

import com.velnonex.ibis.common.time.ObjectsPerTimeFormatter;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.plugins.xmldiff.utils.Difference;
import com.velnonex.ibis.plugins.xmldiff.utils.IdentifiableObjectDescr;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;
import org.dom4j.XPath;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.Comparison;
import org.xmlunit.diff.ComparisonType;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.ElementSelector;
import org.xmlunit.diff.ElementSelectors;

public class IBISXmlUnitlDiffer
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXmlUnitlDiffer.class);
   /**
    * Control side of every comparison, parsed from the base node's XML text so lookups run on this
    * tree and not on the caller's node.
    */
   private Node document1 = null;
   /**
    * Test side of every comparison, parsed from the compare node's XML text.
    */
   private Node document2 = null;
   /**
    * Descriptors giving, per object element path, the relative path of that object's id. Only the
    * four-argument constructor sets them, so after the other one they are null and non-workflow
    * runs pair elements by name alone.
    */
   private List<IdentifiableObjectDescr> identifiableObjects;
   /**
    * Kind label for element-level records; attribute records use the literal "Attribute" instead.
    */
   private static final String ELEMENT = "Element";
   /**
    * Filled by formatdifferences and returned by both getters; nothing in this class clears it, so
    * each further call appends to the entries already held.
    */
   public final ArrayList<Difference> resultingDifferences = new ArrayList<>();
   boolean includeStructureDiff = false;
   /**
    * Stays empty unless a run finds at least one difference; it then holds the count, the
    * milliseconds and the formatter's rate text.
    */
   public String performanceDebugString = "";
   /**
    * Switches on the workflow pairing rules and the Connection records added with inserted or
    * deleted WorkflowModule elements.
    */
   private boolean isWorkFlowComparison = false;

    /**
     * checks if the input files are valid and creates the input files
     *
     * @param baseDocument
     * @param compareDocument
     * @param isWorkFlowComparison
     * @throws VelnonexException if one of the documents is empty
     */
    public IBISXmlUnitlDiffer(Node baseDocument, Node compareDocument, boolean isWorkFlowComparison) throws VelnonexException
    {
        // hasContent is tested on the inputs before they are copied, so an input without children
        // is rejected instead of compared.
        if (baseDocument.hasContent() && compareDocument.hasContent()) 
        {
            // Serializing and reparsing gives each side a separate tree, so later XPath lookups
            // and parent checks work on these copies.
            document1 = XmlUtil.getDocument(new StringReader(baseDocument.asXML()));
            document2 = XmlUtil.getDocument(new StringReader(compareDocument.asXML()));
        }
        else {
            Tracer.error("Invalid input file : Empty document");
            throw new VelnonexException(IBISConfigurationSuite.getLangString("XmlDiff.error.InvalidInputFile"));
        }
        this.isWorkFlowComparison = isWorkFlowComparison;
    }

    /**
     * creates the input files using the string to node parser
     *
     * @param baseDocument
     * @param compareDocument
     * @param identifiableObjects
     * @param isWorkFlowComparison
     */
    public IBISXmlUnitlDiffer(Node baseDocument, Node compareDocument, List<IdentifiableObjectDescr> identifiableObjects, boolean isWorkFlowComparison) 
    {
        // No emptiness test happens here; empty inputs are turned away later by the check at the
        // start of getDifferences.
        try 
        {
            document1 = XmlUtil.getDocument(new StringReader(baseDocument.asXML()));
            document2 = XmlUtil.getDocument(new StringReader(compareDocument.asXML()));
            this.identifiableObjects = identifiableObjects;
        }
        catch (VelnonexException e) 
        {
            Tracer.error("Error in xml documents " + e);
        }
        this.isWorkFlowComparison = isWorkFlowComparison;
    }

    /**
     * gets all the differences including structural difference
     * @return list of differences
     * @throws VelnonexException
     */
    public ArrayList<Difference> getAllDifferences() throws VelnonexException
    {
        // The flag is never reset, so later getDifferences calls on this instance also run with it
        // set.
        includeStructureDiff = true;
        return getDifferences();
    }

    /**
     * gets the differences between two documents
     * @return list of differences between two documents
     * @throws VelnonexException
     */
    public ArrayList<Difference> getDifferences() throws VelnonexException
    {
        if (Tracer.isDebugEnabled()) {Tracer.debug("getDifferences - includeStructureDiff:" + includeStructureDiff);}

        long startTime = System.currentTimeMillis();
        try {
            // Rechecks the parsed copies, which also covers objects built with the four-argument
            // constructor, since that one skips this test.
            if (!document1.hasContent() || !document2.hasContent()) 
            {
                Tracer.error("Invalid input file : Empty document");
                throw new VelnonexException(IBISConfigurationSuite.getLangString("XmlDiff.error.InvalidInputFile"));
            }
            // document1 is XMLUnit's control and document2 its test, so control details describe
            // the base side and test details the compare side throughout formatdifferences.
            DiffBuilder diffBuilder =  DiffBuilder.compare(document1.asXML()).withTest(document2.asXML());
            ElementSelectors.ConditionalSelectorBuilder conditionalSelectorBuilder = ElementSelectors.conditionalBuilder();
            DefaultNodeMatcher defaultNodeMatcher = null;

            // compares the two documents with two conditions, one for workflows and other
            // for the given identifiable objects
            if (isWorkFlowComparison) 
            {
                // WorkflowModule elements pair only when both their moduleType attribute and
                // ModuleId child text are equal; Connection elements need equal moduleOutId and
                // ConnectionId; Property elements need an equal name attribute; any other element
                // pairs by name.
                conditionalSelectorBuilder
                .whenElementIsNamed("WorkflowModule")
                .thenUse(ElementSelectors.and(
                    ElementSelectors.byXPath("./@moduleType", ElementSelectors.byNameAndText),
                    ElementSelectors.byXPath("./ModuleId", ElementSelectors.byNameAndText)))
                .whenElementIsNamed("Connection")
                .thenUse(ElementSelectors.and(
                    ElementSelectors.byXPath("./@moduleOutId", ElementSelectors.byNameAndText),
                    ElementSelectors.byXPath("./ConnectionId", ElementSelectors.byNameAndText)))
                .whenElementIsNamed("Property")
                .thenUse(ElementSelectors.and(
                    ElementSelectors.byXPath("./@name", ElementSelectors.byNameAndText)))
                .elseUse(ElementSelectors.byName)
                .build();  

                defaultNodeMatcher = new DefaultNodeMatcher(conditionalSelectorBuilder.build());
            }
            else if (identifiableObjects != null && identifiableObjects.size() > 0)
            {
                // Each descriptor adds one rule keyed on the last segment of its objectPath.
                // Example: "/Root/Items/Item/" loses its trailing slash, giving "/Root/Items/Item"
                // and so the element name "Item".
                for (IdentifiableObjectDescr identifiableObject : identifiableObjects)
                {
                    String objectPath = identifiableObject.objectPath;
                    if (objectPath.endsWith("/"))
                    {
                        objectPath = objectPath.substring(0, objectPath.lastIndexOf("/"));
                    }
                    // An id path such as "@key" pairs elements by name plus the attribute "key";
                    // any other id path, such as "Key", pairs them by name plus the text of the
                    // node at "./Key".
                    if (identifiableObject.relativeObjectIdPath.startsWith("@"))// Check for attribute to identify object
                    {
                        conditionalSelectorBuilder
                        .whenElementIsNamed(objectPath.substring(objectPath.lastIndexOf("/") + 1))//objectPath with out separator
                        .thenUse(ElementSelectors.byNameAndAttributes(identifiableObject.relativeObjectIdPath.substring(1)));//attribute path with out separator
                    }
                    else
                    {
                        conditionalSelectorBuilder
                        .whenElementIsNamed(objectPath.substring(objectPath.lastIndexOf("/") + 1)) //objectPath with out separator
                        .thenUse(ElementSelectors.byXPath("./" + identifiableObject.relativeObjectIdPath, ElementSelectors.byNameAndText))
                        .build();
                    }
                }

                // Elements that no descriptor names fall back to pairing by name.
                conditionalSelectorBuilder.elseUse(ElementSelectors.byName).build();
                defaultNodeMatcher = new DefaultNodeMatcher(conditionalSelectorBuilder.build());
            }
            else
            {
                // Without workflow mode or descriptors, elements pair by name only.
                defaultNodeMatcher = new DefaultNodeMatcher(new ElementSelector[]{ElementSelectors.byName});
            }
            // ignoreWhitespace trims text and drops whitespace-only text nodes before comparing,
            // so a change in indentation alone yields no difference.
            Diff myDifference = diffBuilder
            .withNodeMatcher(defaultNodeMatcher)
            .checkForSimilar()
            .ignoreWhitespace()
            .build();
            Iterable<org.xmlunit.diff.Difference> differences = myDifference.getDifferences();
            // Records are appended to resultingDifferences, which is also the list returned below.
            formatdifferences(differences);
            
            // The measured time covers both the XMLUnit diff and the conversion of its
            // differences.
            long runtime = System.currentTimeMillis() - startTime;
            if (!resultingDifferences.isEmpty()) 
            {
                // Example: 4 differences found in 200 ms give "4 difference in 200 ms. " followed
                // by the formatter's rate text.
                performanceDebugString = resultingDifferences.size() + " difference in " + runtime + " ms. " + ObjectsPerTimeFormatter.format(runtime, resultingDifferences.size());
                
                if (Tracer.isDebugEnabled()) {Tracer.debug("### getDifferences done. count = " + resultingDifferences.size() + " (" + performanceDebugString + ")" );}
            }
            else {
                if (Tracer.isDebugEnabled()) 
                {
                    Tracer.debug("### getDifferences done in " + runtime + " ms. count = " + resultingDifferences.size());
                }
            }
        }    
        catch (OutOfMemoryError ex) 
        {
            // A memory failure is rethrown as VelnonexException after asking for garbage collection.
            Runtime.getRuntime().gc();
            Tracer.error("OutOfMemoryError - GarbageCollection HAS BEEN executed", ex);
            throw new VelnonexException("OutOfMemoryError", ex);
        }
        return resultingDifferences;
    }

    /**
     * formats the xmlunit differences and adds them to the resulting differences
     * @param differences
     * @throws VelnonexException
     */
    @SuppressWarnings("unchecked")
    public void formatdifferences(Iterable<org.xmlunit.diff.Difference> differences) throws VelnonexException
    {
        // XMLUnit differences are handled in the order the iterable yields them, and their records
        // are appended in that same order.
        for (org.xmlunit.diff.Difference difference : differences)
        {
            boolean isModuleLevelOps = false;
            IdentifiableObjectDescr matchedObjectDescription;
            // nsAwareDoc1 is built from document2, and it compiles both the test and the control
            // XPath below.
            NamespaceAware nsAwareDoc1 = new NamespaceAware();
            // A node that belongs to a document is parsed through that document; a detached node
            // is parsed from its serialized text.
            if (document2.getDocument() != null)
            {
                nsAwareDoc1.parse(document2.getDocument());
            }
            else
            {
                nsAwareDoc1.parseText(document2.asXML());

            }
            Comparison comparison = difference.getComparison();
            
            String testNodeXpathLocationTmp = comparison.getTestDetails().getXPath();
            // XMLUnit paths start at the compared node, so when that node has a parent, the
            // parent's unique path is put in front to address the same node from the root.
            if (document2.getParent() != null)
            {
                testNodeXpathLocationTmp = document2.getParent().getUniquePath() + testNodeXpathLocationTmp;
            }
            // A null XMLUnit path leaves both the compiled XPath and its text null, and the node
            // lookup below is then skipped for that side.
            XPath testNodeXpath = testNodeXpathLocationTmp == null ? null : nsAwareDoc1.getXPath(getXpathWithNamespace(testNodeXpathLocationTmp));
            String testNodeXpathLocation = testNodeXpath == null ? null : testNodeXpath.getText();
           
            NamespaceAware nsAwareDoc2 = new NamespaceAware();
            if (document1.getDocument() != null)
            {
                nsAwareDoc2.parse(document1.getDocument());
            }
            else
            {
                nsAwareDoc2.parseText(document1.asXML());

            }

            // Same path resolution for the control side, with the parent prefix taken from
            // document1.
            String controlNodeXpathLocationTmp = comparison.getControlDetails().getXPath();
            if (document1.getParent() != null)
            {
                controlNodeXpathLocationTmp = document1.getParent().getUniquePath() + controlNodeXpathLocationTmp;
            }
            XPath controlNodeXpath = controlNodeXpathLocationTmp == null ? null : nsAwareDoc1.getXPath(getXpathWithNamespace(controlNodeXpathLocationTmp));
            String controlNodeXpathLocation = controlNodeXpath == null ? null : controlNodeXpath.getText();
              
            Node testNode = null; 
            if (testNodeXpath != null) 
            {
                // The test node is looked up in document2 and the control node in document1, each
                // with its own side's XPath.
                testNode = testNodeXpath.selectSingleNode(document2);
            }
            try
            {
                Node controlNode = null; 
                if (controlNodeXpath != null) 
                {
                    controlNode = controlNodeXpath.selectSingleNode(document1);
                }

                Node stringNode = null; String objectId = null;
                // The descriptor lookup uses the test node when one was found, otherwise the
                // control node, since a deleted element exists only on the control side.
                Node identifyingNode = testNode != null ? testNode : controlNode;
                // Only text, attribute value, attribute presence and child presence differences
                // get an object id, and only these four types produce records below; any other
                // type adds nothing.
                if (identifiableObjects != null && identifiableObjects.size() > 0 && (comparison.getType() == ComparisonType.TEXT_VALUE
                || comparison.getType() == ComparisonType.ATTR_VALUE
                || comparison.getType() == ComparisonType.ATTR_NAME_LOOKUP
                || comparison.getType() == ComparisonType.CHILD_LOOKUP))
                {
                    for (IdentifiableObjectDescr identifiableObject : identifiableObjects)
                    {
                        // The first descriptor whose objectPath occurs anywhere in the node's path
                        // wins, even if it yields no id; later descriptors are not tried.
                        if (!identifyingNode.getPath().contains(identifiableObject.objectPath))
                        {
                            continue;
                        }
                        matchedObjectDescription = identifiableObject;
                        // stringNode is the nearest ancestor-or-self whose path is exactly
                        // objectPath. Example: objectPath "/Root/Item" with id path "@key", on a
                        // node at "/Root/Item/Name", gives the Item element and then the value of
                        // its key attribute.
                        stringNode = getObjectNode(identifyingNode, matchedObjectDescription.objectPath);
    
                        if(null!=stringNode && null!=stringNode.selectSingleNode(matchedObjectDescription.relativeObjectIdPath))
                        {
                            objectId = stringNode.selectSingleNode(matchedObjectDescription.relativeObjectIdPath).getStringValue();
                        }
                        // Equal paths mean the difference concerns the object element itself
                        // rather than something inside it; the flag is passed along with inserts
                        // and deletes.
                        if (identifyingNode.getPath().equals(matchedObjectDescription.objectPath))
                        {
                            isModuleLevelOps = true;
                        }
                        break;
                    }
                }

                // A text change: the target is a text node, so its parent gives the element name,
                // and the recorded paths are those of the element that holds the text.
                if (comparison.getType() == ComparisonType.TEXT_VALUE)
                {
                    String moduleId = getElementIdByName(comparison, document1, "ModuleId");

                    // The object type is WorkflowModule when the test path contains that name,
                    // else the matched object element's name; the id prefers the enclosing
                    // module's ModuleId from document1 over the descriptor id.
                    resultingDifferences.add(new Difference(
                        "update",
                        testNodeXpathLocation.contains("WorkflowModule") ? "WorkflowModule" : stringNode != null ? stringNode.getName() : null,
                        moduleId != null ? moduleId : objectId != null ? objectId : null,
                        false,
                        false,
                        controlNodeXpathLocation,
                        (comparison.getControlDetails().getTarget() == null) ? null : comparison.getControlDetails().getTarget().getParentNode().getNodeName(),
                        ELEMENT,
                        (controlNode.getParent() != null) ? controlNode.getParent().getUniquePath() : controlNode.getUniquePath(),
                        comparison.getControlDetails().getValue().toString(),
                        testNodeXpathLocation,
                        comparison.getTestDetails().getTarget().getParentNode().getNodeName(),
                        ELEMENT,
                        (testNode.getParent() != null) ? testNode.getParent().getUniquePath() : testNode.getUniquePath(),
                        comparison.getTestDetails().getValue().toString()));
                }
                else if (comparison.getType() == ComparisonType.ATTR_VALUE)
                {
                    // An attribute value change: the target names are the attribute names, and the
                    // paths are those of the attribute nodes themselves.
                    String moduleId = getElementIdByName(comparison, document1, "ModuleId");

                    resultingDifferences.add(new Difference(
                        "update",
                        testNodeXpathLocation.contains("WorkflowModule") ? "WorkflowModule" : stringNode != null ? stringNode.getName() : null,
                        moduleId != null ? moduleId : objectId != null ? objectId : null,
                        false,
                        false,
                        controlNodeXpathLocation,
                        (comparison.getControlDetails().getTarget() == null) ? null : comparison.getControlDetails().getTarget().getNodeName(),
                        "Attribute",
                        controlNode.getUniquePath(),
                        comparison.getControlDetails().getValue().toString(),
                        testNodeXpathLocation,
                        comparison.getTestDetails().getTarget().getNodeName(),
                        "Attribute",
                        testNode.getUniquePath(),
                        comparison.getTestDetails().getValue().toString()));
                }
                else if (comparison.getType() == ComparisonType.ATTR_NAME_LOOKUP)
                {
                    // A missing test value means the attribute exists only in the base document,
                    // so it is a delete with control fields only; a missing control value makes it
                    // an insert with test fields only.
                    if (comparison.getTestDetails().getValue() == null)
                    {
                        String moduleId = getElementIdByName(comparison, document1, "ModuleId");

                        resultingDifferences.add(new Difference(
                            "delete",
                            controlNodeXpathLocation.contains("WorkflowModule") ? "WorkflowModule" : stringNode != null ? stringNode.getName() : null,
                            moduleId != null ? moduleId : objectId != null ? objectId : null,
                            false,
                            isModuleLevelOps,
                            controlNodeXpathLocation,
                            (comparison.getControlDetails().getTarget() == null) ? null : comparison.getControlDetails().getTarget().getNodeName(),
                            "Attribute",
                            controlNode.getUniquePath(),
                            comparison.getControlDetails().getValue().toString(), null, null, null, null, null));
                    }
                    else if (comparison.getControlDetails().getValue() == null)
                    {
                        String moduleId = getElementIdByName(comparison, document1, "ModuleId");

                        resultingDifferences.add(new Difference(
                            "insert",
                            testNodeXpathLocation.contains("WorkflowModule") ? "WorkflowModule" : stringNode != null ? stringNode.getName() : null,
                            moduleId != null ? moduleId : objectId != null ? objectId : null,
                            isModuleLevelOps,
                            false,
                            null, null, null, null, null,
                            testNodeXpathLocation,
                            comparison.getTestDetails().getTarget().getNodeName(),
                            "Attribute",
                            testNode.getUniquePath(),
                            comparison.getTestDetails().getValue().toString()));
                    }
                }
                else if (comparison.getType() == ComparisonType.CHILD_LOOKUP)
                {
                    // A test target means the child exists only in the compare document, so it is
                    // recorded as an insert.
                    if (comparison.getTestDetails().getTarget() != null)
                    {
                        // The module id is read from document2 here, since the inserted element
                        // exists only there.
                        String moduleId = getElementIdByName(comparison, document2, "ModuleId");

                        resultingDifferences.add(new Difference(
                            "insert",
                            testNodeXpathLocation.contains("WorkflowModule") ? "WorkflowModule" : stringNode != null ? stringNode.getName() : null,
                            moduleId != null ? moduleId : objectId != null ? objectId : null,
                            isModuleLevelOps,
                            false,
                            null, null, null, null, null, 
                            testNodeXpathLocation,
                            comparison.getTestDetails().getTarget().getNodeName(),
                            ELEMENT,
                            testNode.getUniquePath(),
                            comparison.getTestDetails().getValue().toString()));

                        // In workflow mode, inserting a WorkflowModule that holds a Connection
                        // with a ConnectionId also adds one insert per Connection child, with the
                        // id taken from that Connection's trimmed string value.
                        if (isWorkFlowComparison && comparison.getTestDetails().getValue().toString().equals("WorkflowModule")
                        && getElementIdByName(comparison, document2, "Connection/ConnectionId") != null) 
                        {
                            for (Object connectionNode : document2.selectNodes(testNode.getUniquePath() + "/Connection")) 
                            {
                                resultingDifferences.add(new Difference(
                                    "insert",
                                    "Connection",
                                    ((Node) connectionNode).getStringValue().trim(),
                                    true,
                                    false,
                                    null, null, null, null, null, 
                                    null,
                                    "Connection",
                                    ELEMENT,
                                    ((Node) connectionNode).getUniquePath(),
                                    "Connection"));
                            }
                        }
                    }
                    else 
                    {
                        // Otherwise the child exists only in the base document. The Connection
                        // deletes, under the same test applied to document1, are added before the
                        // delete for their WorkflowModule.
                        if (isWorkFlowComparison && comparison.getControlDetails().getValue().toString().equals("WorkflowModule")
                        && getElementIdByName(comparison, document1, "Connection/ConnectionId") != null) 
                        {
                            for (Object connectionNode : document1.selectNodes(controlNode.getUniquePath() + "/Connection")) 
                            {
                                resultingDifferences.add(new Difference(
                                    "delete",
                                    "Connection",
                                    ((Node) connectionNode).getStringValue().trim(),
                                    false,
                                    true,
                                    null, "Connection", ELEMENT, ((Node) connectionNode).getUniquePath(), "Connection", null, null, null, null, null));
                            }
                        }
                        // For deletes the module id comes from document1, since the removed
                        // element exists only there.
                        String moduleId = getElementIdByName(comparison, document1, "ModuleId");

                        resultingDifferences.add(new Difference(
                            "delete",
                            controlNodeXpathLocation.contains("WorkflowModule") ? "WorkflowModule" : stringNode != null ? stringNode.getName() : null,
                            moduleId != null ? moduleId : objectId != null ? objectId : null,
                            false,
                            isModuleLevelOps,
                            controlNodeXpathLocation,
                            comparison.getControlDetails().getTarget().getNodeName(),
                            ELEMENT,
                            controlNode.getUniquePath(),
                            comparison.getControlDetails().getValue().toString(), null, null, null, null, null));
                    }
                }
            }
            catch(Exception ex)
            {
                Tracer.error("Failed to get the differences", ex);
                // Any failure while mapping a difference aborts the whole run as an
                // VelnonexException.
                throw new VelnonexException("Failed to get the differences", ex);
            }
        }

    }

    /**
     * gets the object node
     * @param identifyingNode
     * @param objectPath
     * @return the ancestor-or-self node whose path equals objectPath, or null if there is none
     */
    private Node getObjectNode(Node identifyingNode, String objectPath) 
    {
        Node identifyingNodeTmp = identifyingNode;
        // Walks up from the node through its parents, comparing dom4j paths; for a node at
        // "/Root/Item/Name" and objectPath "/Root/Item", the second step returns the Item element.
        // Passing the root without a match gives null.
        while (identifyingNodeTmp != null) 
        {
            if (identifyingNodeTmp.getPath().equals(objectPath)) 
            {
                return identifyingNodeTmp;
            }
            identifyingNodeTmp = identifyingNodeTmp.getParent();
        }
        return null;
    }

    /**
     * provides the name space for the given xml location path
     * @param controlNodeXpathLocPathTmp xml xpath location
     * @return the xml xpath location with localname
     */
    private String getXpathWithNamespace(String controlNodeXpathLocPathTmp) 
    {
        // The root path alone is returned as it is, since splitting it would leave no segments.
        if("/".equals(controlNodeXpathLocPathTmp))
            return controlNodeXpathLocPathTmp;

        StringBuilder resultPath = new StringBuilder();
        for(String s: controlNodeXpathLocPathTmp.split("/")) 
        {
            // Splitting on the leading slash yields an empty first segment, which is skipped here.
            if(!s.isEmpty()) 
            {
                if(s.contains("@")) 
                {
                    s = "/@*[local-name() ='" + s.substring(1) + "']";//"@" is removed
                    resultPath.append(s);
                }
                else if(s.contains("()")) 
                {
                    // A node-test segment such as "text()[1]" is kept unchanged.
                    resultPath.append("/").append(s);
                }
                else
                {
                    // The replace closes the name test before the index, turning "item[2]" into
                    // "item'][2]"; a segment without an index just gets the closing "']".
                    s = "/*[local-name() ='" + (s.contains("[") ? s.replace("[", "']["): (s + "']"));
                    resultPath.append(s);
                }
            }
        }
        return resultPath.toString();
    }

    /**
     * gets the ElementIdByName such as ModuleId, ConnectionId
     * @param comparison xmlunit diff comparison
     * @param document
     * @param elementName name of element whose value needs to be retrieved
     * @return the ModuleId or ConnectionId
     */
    private String getElementIdByName(Comparison comparison, Node document, String elementName) 
    {
        // Uses the control path, falling back to the test path when the control side has none.
        String xpathLocation = comparison.getControlDetails().getXPath() == null ? comparison.getTestDetails().getXPath() : comparison.getControlDetails().getXPath();
        int workflowModuleIdIndex = xpathLocation.indexOf("WorkflowModule");
        // A path outside any WorkflowModule yields no id.
        if(workflowModuleIdIndex==-1)
        {
            return null;
        }
        // Keeps the path up to the first ']' after the first WorkflowModule, then appends
        // elementName. Example: "/Workflow[1]/WorkflowModule[3]/Property[2]/text()[1]" with
        // "ModuleId" selects "/Workflow[1]/WorkflowModule[3]/ModuleId".
        Node elementId = document.selectSingleNode(xpathLocation.substring(0, workflowModuleIdIndex + (xpathLocation.substring(workflowModuleIdIndex)).indexOf(']') + 1) + "/" + elementName);
        // A path that selects no node also gives null.
        return elementId != null ? elementId.getStringValue() : null;
    }
}
