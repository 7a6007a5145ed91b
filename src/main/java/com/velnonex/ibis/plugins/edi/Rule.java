package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rule class for EDI plugin capable of representing an XML based rule
 * specification of an informal EDI message
 */
public class Rule implements Cloneable {
    /**
     * Traversal methods read and write the shared cursor currNode, so two walks interleaved on one
     * instance affect each other. clone() yields a copy with its own document and cursor.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(Rule.class);

    /**
     * represents a rule document
     */
    private Document template;

    /**
     * actual node position within one EDI message
     */
    private Node currNode;

    
    /**
     * represent the name of the rule e.g filename 
     */
    private String fileName;
    

    /**
     * storing group relations for segments
     */
    private HashMap<String, HashSet<String>> groups = new HashMap<String, HashSet<String>>();
    /**
     * Has the same keys as groups, but each set holds only segments whose parent is that group.
     * groups also holds the segments of all nested groups. Both maps are keyed by the group's id
     * attribute, so groups sharing an id share one set.
     */
    private HashMap<String, HashSet<String>> notNestedGroups = new HashMap<String, HashSet<String>>();
    private HashMap<String, List<String>> groupSibling = new HashMap<String, List<String>>();

    /**
     * HashMap storing qualifier lists with an reference identifier as key
     */
    private HashMap<String, QualifierList> qualifierList = new HashMap<String, QualifierList>();

    /**
     * Order matters: setQualifier takes the Qualifier element out of the document before setGroups
     * walks it. setGroups leaves the cursor null, so the first getNextSegment() starts at the top.
     */
    public Rule(File file) {
        this.fileName = file.getName();
        this.template = IBISFileHandler.parseXMLFile(file.getAbsolutePath());
        setQualifier();
        setGroups();
    }

    /**
     * Same setup as the file constructor, but fileName stays null here until setFileName is
     * called.
     */
    public Rule(InputStream is) {
        this.template = IBISFileHandler.parseXMLFile(is);
        setQualifier();
        setGroups();
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String name) {
        this.fileName = name;
    }
    
    /**
     * Yields an empty string both when no document was parsed and when the root lacks the
     * attribute.
     */
    public String getStandard() {
        String standard = null;
        if (template!=null)
            standard = getRootElement().getAttribute("standard");
        
        return standard!=null ? standard : "";
    }
    
    public String getLayout() {
        String layout = null;
        if (template!=null)
            layout = getRootElement().getAttribute("layout");
        
        return layout!=null ? layout : "";
    }

    /**
     * Only the first Qualifier element found is turned into lists, stored under their id. It must
     * be a direct child of the root, because removeChild is called on the root element.
     */
    private void setQualifier() {
        NodeList ql = template.getDocumentElement().getElementsByTagName(
                "Qualifier");

        if (ql != null && ql.getLength() > 0) {
            Node node = template.getDocumentElement().removeChild(ql.item(0));
            org.dom4j.Element dom4jElement = XmlW3CUtil.convertToDOM4j(node, true);
            // The long form is converted to the compact form first, so only the compact l/c/r/e
            // layout needs parsing below. After conversion the node belongs to a new, separate
            // document.
            if(!EDIUtils.isCompactQualifier(dom4jElement)) {
                dom4jElement = EDIUtils.convertQualifierList2Compact(dom4jElement);
                node = XmlW3CUtil.toW3CNode(dom4jElement, true, new DocumentImpl());
            }
            String attValue = ((org.w3c.dom.Element) node)
                    .getAttribute("compact");
            // Without compact="true" no list is loaded and qualifierList stays empty, and
            // isQualifierValid then accepts every value.
            if (attValue != null && attValue.equals("true")) {
                NodeList ll = ((org.w3c.dom.Element) node)
                        .getElementsByTagName("l");

                if (ll != null && ll.getLength() > 0) {
                    for (int j = 0; j < ll.getLength(); j++) {
                        QualifierList qList = new QualifierList(
                                (org.w3c.dom.Element) ll.item(j));
                        if (qList.getId() != null) {
                            qualifierList.put(qList.getId(), qList);
                        }
                    }
                }
            }

            // ql is a live list, so after the removal above it no longer includes the first
            // Qualifier element.
            for (int i = 0; i < ql.getLength(); i++) {
                if (ql.item(i) != null) {
                    template.getDocumentElement().removeChild(ql.item(i));
                }
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setQualifier() qualifier list size: "
                    + qualifierList.size());
        }

    }

    public boolean isSetQualifier() {
        return qualifierList.size() > 0;
    }
    
    /**
     * Checks if qualifier is in qualifier list with listId and 
     * if referenced restriction is valid. If no qualifier lists are defined, 
     * all input qualifier are valid.
     * 
     * @param listId id of the qualifier list
     * @param qualifier value
     * @param restrictionId id of the restriction, may be null or empty
     * @return true if the qualifier is valid
     */
    public boolean isQualifierValid(String listId, String qualifier, String restrictionId) {
        // If lists are loaded but listId is unknown, the result is false. Otherwise the list or
        // its restriction decides.
        boolean valid = false;
        if (isSetQualifier()) {

            QualifierList list = qualifierList.get(listId);
            if (list != null) {
                valid = list.isInList(qualifier, restrictionId);
            } else {
                Tracer.debug("isQualifierValid list Id " + listId + " not found");
            }
        } else {
            // no qualifier lists are specified
            valid = true;
        }
        return valid;
    }

    /**
     * Returns the QualifierList with the reference listId
     * @param listId id of the qualifier list
     * @return the qualifier list or null
     */
    public QualifierList getQualifierList(String listId) {
        // null both when no lists are loaded and when listId is unknown.
        QualifierList list = null;
        if (isSetQualifier()) {
            list = qualifierList.get(listId);
        }
        return list;
    }
    
    /**
     * Return valid values of qualifier restriction 
     * @param listId refID of the qualifier list 
     * @param restrictionId id of the restriction, may be null or empty
     * @return valid values or null if restriction does not exist
     */
    public String getQualifierValidValues(String listId, String restrictionId) {
        // An empty string means no lists are loaded at all. null means the list or the restriction
        // is unknown. Values are formatted by List.toString, e.g. "[A, B]".
        String values = null;
        if (isSetQualifier()) {
            
            QualifierList list = qualifierList.get(listId);
            if (list != null) {
                values = list.getValidValues(restrictionId);
            } else {
                Tracer.debug("getQualifierValidValues list Id " + listId + " not found");
            }
        } else {
            // no qualifier lists are specified
            values = "";
        }
        return values;
    }

    /**
     * Walks every Segment in document order. For a segment directly inside a SegmentGroup, its id
     * goes into that group's set in both maps, and into every ancestor group's set in groups only.
     * Example: SG1 holding segment A and a group SG2 with segment B gives groups SG1={A,B},
     * SG2={B} and notNestedGroups SG1={A}, SG2={B}. Segments whose parent is not a group are not
     * recorded.
     */
    private void setGroups() {
        String group = "";
        String segment = "";
        Node parent = null;
        Node curr = getNextSegment(template.getDocumentElement());
        while (curr != null) {
            // getNextSegment() does not move a cursor that is already set, so this assignment is
            // what advances the loop.
            currNode = curr;
            if (getCurrentSegmentGroup(curr) != null) {
                group = ((org.w3c.dom.Element) getCurrentSegmentGroup(curr))
                        .getAttribute("id");
                segment = ((org.w3c.dom.Element) curr).getAttribute("id");
                if (groups.containsKey(group)) {
                    HashSet<String> hs = groups.get(group);
                    hs.add(segment);

                    // add also to not nested
                    notNestedGroups.get(group).add(segment);
                } else {
                    HashSet<String> hs = new HashSet<String>();
                    hs.add(segment);
                    groups.put(group, hs);

                    // add also to not nested
                    hs = new HashSet<String>();
                    hs.add(segment);
                    notNestedGroups.put(group, hs);
                }

                // add segment also to parent groups
                parent = getParentGroup(getCurrentSegmentGroup(curr));

                while (parent != null) {
                    String patentGrName = ((org.w3c.dom.Element) parent)
                            .getAttribute("id");
                    HashSet<String> parentGr = groups.get(patentGrName);
                    if (parentGr == null) {
                        parentGr = new HashSet<String>();
                        groups.put(patentGrName, parentGr);
                        // An ancestor with no direct segments still gets an empty notNestedGroups
                        // entry. This way isInGroup finds a set for every group holding a segment
                        // at any depth.
                        if (!notNestedGroups.containsKey(patentGrName)) {
                            HashSet<String> hs = new HashSet<String>();
                            notNestedGroups.put(patentGrName, hs);
                        }

                    }
                    // add current segment to parent group
                    parentGr.add(segment);

                    // get the next parent group
                    parent = getParentGroup(parent);

                }
            }

            curr = getNextSegment();
        }
        if (Tracer.isDebugEnabled()) {
            for (Iterator<String> it = groups.keySet().iterator(); it.hasNext();) {
                String key = it.next();
                HashSet<String> hs = groups.get(key);

                Tracer.debug("setGroups() ----key : " + key + "; values: "
                        + hs);
            }
            for (Iterator<String> it = notNestedGroups.keySet().iterator(); it.hasNext();) {
                String key = it.next();
                HashSet<String> hs = notNestedGroups.get(key);

                Tracer.debug("setGroups() ----key  not nestet: " + key
                        + "; values: " + hs);
            }
        }
        
        // Resets the cursor so the first getNextSegment() after construction starts from the
        // document start again.
        currNode = null; 
    }

    /**
     * Returns the internal rule document.
     * 
     * @return the rule document
     */
    public Document getRuleDocument() {
        return template;
    }
    
    public Set<String> getSegmentIDSSet() {
        Set<String> ids = null;
        try {
            ids = new HashSet<String>();
            // Matches every Segment whose parent is an element, at any depth. On an XPath failure
            // the ids collected so far are returned.
            String xpath = "//*/Segment";
            NodeList segments = XPathAPI.selectNodeList(getRootElement(),
                    xpath);
            for (int i = 0; i < segments.getLength(); i++) {
                Node node = segments.item(i);
                String id = ((org.w3c.dom.Element) node).getAttribute("id");
                if (id != null) {
                    ids.add(id);
                }
            }
        } catch (Exception e) {
        }
        return ids;
    }
    
    
    public Set<String> getTopIDSSet() {
        Set<String> ids = null;
        try {
            ids = new HashSet<String>();
            // Selects every direct child element of the root, whatever its name, so both top-level
            // segments and groups are included.
            String xpath = "./*";
            NodeList segments = XPathAPI.selectNodeList(getRootElement(),
                    xpath);
            for (int i = 0; i < segments.getLength(); i++) {
                Node node = segments.item(i);
                String id = ((org.w3c.dom.Element) node).getAttribute("id");
                if (id != null) {
                    ids.add(id);
                }
            }
        } catch (Exception e) {
        }
        return ids;
    }

    /**
     * Tests if node is a composite element.
     * 
     * @param node
     *            node to test
     * @return boolean true if node is composite element otherwise false
     */
    public boolean isCompositeElement(Node node) {
        return (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName()
                .equals("CompositeElement"));
    }

    /**
     * Tests if element or component element is member of the segment.
     * 
     * @param segment
     *            segment node
     * @param element
     *            node to test
     * @return boolean true if element is in segment
     */
    public boolean isElementInSegment(Node segment, Node element) {
        if (segment != null && element != null) {
            // True for a direct child or a grandchild, i.e. a component inside a composite element
            // of the segment.
            if (element.getParentNode() == segment
                    || element.getParentNode().getParentNode() == segment) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if this element has required attribute value M (mandatory).
     * 
     * @return boolean true elements is mandatory, false element is optional
     */
    public boolean isMandatory(Node element) {
        // The node must be an Element. Only the exact value "M" is mandatory; any other value or a
        // missing attribute counts as optional.
        return (((org.w3c.dom.Element) element).getAttribute("required")
                .equals("M"));
    }

    /**
     * Checks if the current element is mandatory.
     * 
     * @return boolean true if current element is mandatory otherwise false.
     */
    public boolean isMandatory() {
        return (getCurrentNode() != null && isMandatory(getCurrentNode()));
    }

    /**
     * Returns the next mandatory node. Returns null if element is null or no
     * siblings exists.
     * 
     * @param element
     *            current element
     * @return element next mandatory element
     */
    public Node getNextMandatoryElement(Node element) {
        if (element == null) {
            return null;
        }
        // The start element itself is never returned; the search covers following siblings only.
        element = getNextSiblingElement(element);

        while (element != null) {
            if (isMandatory(element)) {
                break;
            }
            element = getNextSiblingElement(element);
        }
        return element;
    }

    /**
     * Returns the previous mandatory node. Returns null if element is null or
     * no siblings exists.
     * 
     * @param element
     *            current element
     * @return element previous mandatory element
     */
    public Node getPreviousMandatoryElement(Node element) {
        if (element == null) {
            return null;
        }

        element = getPreviousSiblingElement(element);

        while (element != null) {
            if (isMandatory(element)) {
                break;
            }
            element = getPreviousSiblingElement(element);
        }
        return element;
    }

    public org.w3c.dom.Element getRootElement() {
        return template.getDocumentElement();
    }

    public Node getCurrentNode() {
        return currNode;
    }

    public org.w3c.dom.Element getCurrentElement() {
        return (org.w3c.dom.Element) getCurrentNode();
    }

    public Node getNextElementNode() {
        return getNextElementNode(getCurrentNode());
    }

    /**
     * Returns the nextElementNode based on the traversal algorithm. All text
     * nodes are ignored.
     * 
     * @param currentNode
     *            current node
     * @return node the nextNode
     */
    public Node getNextElementNode(Node currentNode) {

        return IBISXMLBase.getNextElementNode(currentNode);
    }

    public Node getPreviousElementNode() {
        return getPreviousElementNode(getCurrentNode());
    }

    public void setCurrentNode(Node node) {
        if (node != null) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("set current node: " + node.getNodeName());
        }
        currNode = node;
    }

    /**
     * Returns the PreviousElementNode based on the traversal algorithm without
     * changing the current node.
     * 
     * @param currentNode
     * @return node found previous node or null
     */
    public Node getPreviousElementNode(Node currentNode) {

        return IBISXMLBase.getPreviousElementNode(currentNode);
    }

    /**
     * The cursor is changed only when it is null. Otherwise this returns the segment after the
     * cursor without moving it, so repeated calls return the same node. hasMoreSegments() goes
     * through here and can therefore set the cursor.
     */
    public Node getNextSegment() {
        Node node = null;
        if (getCurrentNode() == null) {

            setCurrentNode(template.getDocumentElement().getFirstChild());
            if (getCurrentNode().getNodeType() != Node.ELEMENT_NODE)
                setCurrentNode(getNextElementNode());
            
            if (getCurrentNode().getNodeName().equals("Segment")) {
                node = getCurrentNode();
            } else {
                node = getNextSegment(getCurrentNode());
            }
        } else {
            node = getNextSegment(getCurrentNode());
        }
        return node;
    }

    public String getAttribute(String attr) {
        return getAttribute(getCurrentElement(), attr);
    }
    
    
    
    /**
     * gets the parent group node of the specific node, if it is a segment group
     * @param group
     * @return the parent segment group or null
     */
    public Node getParentGroup(Node group){
        // For a SegmentGroup this returns its enclosing group. For any other node it skips the
        // node's own group and returns the group above that. Both paths return null when that
        // parent is not a SegmentGroup.
        if(group!=null){
            if(group.getNodeName().equals("SegmentGroup")){
                return getCurrentSegmentGroup(group);
            }
            if(getCurrentSegmentGroup(group)!=null){
                return getCurrentSegmentGroup(getCurrentSegmentGroup(group));
            }
        }
       return null; 
    }

    public String getAttribute(org.w3c.dom.Element element, String attr) {
        return element.getAttribute(attr);
    }

    public boolean hasMoreSegments() {
        return getNextSegment() != null;
    }

    /**
     * returns the next segment element node based on traversal algorithm if
     * next is not segment it tries to search to the top level and than go
     * downward to find next segment
     * 
     * @return node next segment based on position
     */
    public Node getNextSegment(Node node) {
        Node next = null;

        // From a segment or group, first step past its whole subtree: take the next sibling, or
        // climb until an ancestor has one. When no ancestor has a following sibling the result is
        // null.
        if (node.getNodeName().equals("Segment")
                || node.getNodeName().equals("SegmentGroup")) {

            next = getNextSiblingElement(node);
            while (next == null) {
                next = node.getParentNode();
                if (next == null) {

                    break;
                }
                node = next;
                next = getNextSiblingElement(node);
            }
            node = next;
        }

        if (node != null) {
            // Then walk forward in document order to the first Segment, giving null when the
            // document ends first. A node that is neither segment nor group starts the scan at
            // itself.
            do {
                if (node.getNodeName().equals("Segment")) {
                    break;
                }
                node = getNextElementNode(node);

            } while (node != null);
        }
        return node;
    }

    /**
     * returns the parent node if it is a segment group
     * 
     * @param segment
     * @return the segment group of the node or null
     */
    public Node getCurrentSegmentGroup(Node segment) {

        // segment must not be null. Any node is accepted, and only its direct parent is checked.
        segment = segment.getParentNode();

        if (segment != null && segment.getNodeName().equals("SegmentGroup")) {
            return segment;
        }

        return null;
    }

    /**
     * returns true if segment is in the given segment group
     * 
     * @param token
     *            segment id
     * @return true if the segment belongs to the group
     */
    public boolean isInGroup(Node group, String token) {
        // The group's id must be a key created by setGroups, which only does so for groups holding
        // a segment at some depth. Otherwise the set lookups below have nothing to test.
        if (group != null && token != null) {
            String testGroupID = getAttribute((org.w3c.dom.Element) group, "id");

            HashSet<String> hs = notNestedGroups.get(testGroupID);
            if (hs.contains(token)) {
                return true;
            }

            // A nested match is refused when the sibling right after this group holds the token
            // directly, since the segment then opens that sibling group instead.
            hs = groups.get(testGroupID);
            if (hs.contains(token)) {
                // contained in group but if next following sibling contains
                // token, it is a different group
                
                if(isInFollowingSiblingGroup(group, token))
                    return false;
                
                return true;
            }
        }
        return false;
    }

    /**
     * returns true if the next sibling is a group directly containing the
     * current segment
     * 
     * @param group
     *            current group
     * @param token
     *            segment id
     * @return true if the following group contains the token
     */
    protected boolean isInFollowingSiblingGroup(Node group, String token) {
        Node next = null;
        if (group != null && token != null) {
            // Only the immediately following sibling element is examined: once next is non-null
            // the loop condition fails. A following segment, or a group not holding the token
            // directly, gives false.
            while (next == null) {
                next = getNextSiblingElement(group);
                group = next;
                if (group == null) {
                    break;
                } else if (group.getNodeName().equals("SegmentGroup")) {
                    HashSet<String> hs = null;

                    // check in next sibling if it is group having segment in
                    // it, if yes we are not in current group anymore
                    hs = notNestedGroups.get(getAttribute(
                            (org.w3c.dom.Element) group, "id"));
                    if (hs.contains(token)) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    public Node getNextSiblingElement(Node node) {

        return IBISXMLBase.getNextSiblingElement(node);
    }
    
    public Node getPreviousSiblingElement(Node node) {

        return IBISXMLBase.getPreviousSiblingElement(node);
    }

    public Node getNodeByID(String id) {
        return getNodeByAttribute("id", id);

    }

    public Node getNodeByAttribute(String attr, String value) {
        Node node = getRootElement();

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNodeByAttribute() attribute - " + attr
                    + "; value- " + value);
        }

        // The search starts after the root, so the root itself never matches. The first match in
        // document order wins, and null means none was found.
        while (node != null) {
            node = getNextElementNode(node);

            if (node == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer
                            .debug("getNodeByAttribute() no node can be found - returning null");
                }
                break;
            } else if (((org.w3c.dom.Element) node).getAttribute(attr) != null
                    && ((org.w3c.dom.Element) node).getAttribute(attr).equals(
                            value)) {
                if (Tracer.isDebugEnabled()) {
                    Tracer
                            .debug("getNodeByAttribute() node attribute value - "
                                    + ((org.w3c.dom.Element) node)
                                            .getAttribute(attr));
                }
                break;
            }
        }

        return node;
    }

    @Override
    public Object clone() {
        Rule rule = null;
        try {
            // super.clone() copies fields shallowly, so groups, notNestedGroups and qualifierList
            // stay shared with the original. Only the document is deep-copied, and the cursor is
            // placed on the copy's root so it never points into the original tree.
            rule = (Rule) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
        rule.template = (Document) this.template.cloneNode(true);
        rule.setCurrentNode(rule.getRootElement());
        return rule;
    }

    public static void main(String args[]) {

        try {
            // Prints the segment ids of the rule file given as the first argument; errors go to
            // the tracer.
            Rule rule = new Rule(new File(args[0]));

            Set<String> set = rule.getSegmentIDSSet();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String segment = it.next();
                System.out.println(segment);
            }

        } catch (Exception ex) {
            Tracer.error(ex);
        }

    }

    /**
     * As an inner class, each instance is bound to its enclosing Rule.
     */
    public class QualifierList {

        private String id = null;
        private List<String> values = new ArrayList<String>();
        private HashMap<String, Restriction> restrictions = new HashMap<String, Restriction>();
        private Set<Integer> qs = new TreeSet<Integer>();

        public QualifierList(org.w3c.dom.Element list) {
            parse(list);
        }

        protected void parse(org.w3c.dom.Element list) {
            if (list.getNodeName().equals("l")) {
                id = list.getAttribute("id");

                // getElementsByTagName searches all descendants, so c elements inside the
                // restriction block below are collected into this list too.
                NodeList cv = list.getElementsByTagName("c");

                for (int i = 0; i < cv.getLength(); i++) {
                    org.w3c.dom.Element ce = (org.w3c.dom.Element) cv.item(i);

                    String value = ce.getAttribute("v");
                    if (value != null) {
                        values.add(value);

                        // The TreeSet keeps the distinct value lengths in ascending order.
                        Integer in = new Integer(value.length());
                        if (!qs.contains(in)) {
                            qs.add(in);
                        }
                    }
                }

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("QualifierList.parse() add qlist " + id
                            + " values " + values);
                }

                NodeList rl = list.getElementsByTagName("r");
                // Restrictions are loaded only when exactly one r element exists. With none or
                // several, every restriction lookup misses and isInList returns false for any
                // restriction id.
                if (rl != null && rl.getLength() == 1) {
                    org.w3c.dom.Element re = (org.w3c.dom.Element) rl.item(0);

                    NodeList rel = re.getElementsByTagName("e");
                    for (int j = 0; j < rel.getLength(); j++) {
                        Restriction rest = new Restriction(
                                (org.w3c.dom.Element) rel.item(j));

                        if (rest.getId() != null) {
                            restrictions.put(rest.getId(), rest);
                        }
                    }
                }
            }
        }

        public boolean isInList(String qualifier, String restrictionId) {
            // A null or empty restriction id checks the qualifier against all values of the list.
            if (restrictionId == null || restrictionId.equals("")) {
                return values.contains(qualifier);
            } else {
                boolean inList = false;
                Restriction re = restrictions.get(restrictionId);
                if (re != null && re.isInList(qualifier)) {
                    inList = true;
                }
                return inList;
            }
        }

        public String getId() {
            return id;
        }
        
        /**
         * Returns the distinct qualifier lengths in descending order.
         */
        public int[] getQualifierLengthRange() {
            // Fills the array from the end, so the ascending set {2, 3, 6} becomes [6, 3, 2]. An
            // empty list gives an empty array.
            int[] range = new int[qs.size()];
            int counter = qs.size()-1;
            Iterator<Integer> it = qs.iterator();
            while(it.hasNext()) {
                range[counter--] = it.next().intValue();
            }
            return range;
        }

        /**
         * Return valid values of qualifier restriction 
         * @param restrictionId if null or empty string return list values
         * @return valid values or null if restriction does not exist
         */
        public String getValidValues(String restrictionId) {
            String values = null;
            if(restrictionId != null && !restrictionId.equals("")) {
                Restriction re = restrictions.get(restrictionId);
                if (re != null) {
                    values = re.getValidValues();
                } 
            } else {
                // Formatted by List.toString, e.g. "[A, B]".
                values = this.values.toString();
            }
            return values;
        }
    }
    
    public class Restriction {
        
        private String id = null;
        private List<String> values = new ArrayList<String>();
        public Restriction(org.w3c.dom.Element el) {
            parse(el);
        }
        
        
        protected void parse(org.w3c.dom.Element el) {
            // Elements other than e leave id null, and QualifierList.parse then skips the
            // restriction.
            if (el.getNodeName().equals("e")) {
                id = el.getAttribute("id");
                NodeList cv = el.getElementsByTagName("c");
                for (int i = 0; i < cv.getLength(); i++) {
                    org.w3c.dom.Element ce = (org.w3c.dom.Element) cv.item(i);
                    String value = ce.getAttribute("v");
                    if (value != null) {
                        values.add(value);
                    }
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Restriction.parse() add qlist " + id + " values " + values);
                }
            }
        }
        
        public String getId() {
            return id;
        }
        
        public boolean isInList(String qualifier) {
            return values.contains(qualifier);
        }
        
        public String getValidValues() {
            return values.toString();
        }
    }

    public class SegmentGroup {
        private String gName = null;

        public SegmentGroup(String name) {
            gName = name;
        }
    }
}
