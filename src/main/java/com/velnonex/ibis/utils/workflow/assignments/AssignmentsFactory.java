/*
 * Builds I_Assignments objects in one of three ways: empty, from a ready list and namespace map,
 * or by reading an assignments element from a dom4j or W3C DOM tree. Each reader first collects
 * the element's namespace declarations. It then turns every copy child into one assignment through
 * SingleAssignmentFactory, keeping document order. Last, it sets validation from the validate
 * attribute.
 */
package com.velnonex.ibis.utils.workflow.assignments;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AssignmentsFactory {

    private final static IBISTracer Tracer = IBISTracer.getTracer(AssignmentsFactory.class);

    /**
     * Returns an empty, modifiable collection with no namespaces and validation off.
     */
    public static I_Assignments newInstance() {
        return new DefaultAssignments();
    }

    public static I_Assignments newInstance(List<I_SingleAssignment> assignments, Map<String, String> namespaces) {
        return new DefaultAssignments(assignments, namespaces);
    }

    public static I_Assignments newInstance(Element assignmentsElement) {
        if(Tracer.isDebugEnabled()){
            Tracer.debug("Reading new Assignments structure..." + assignmentsElement);
        }

        I_Assignments assignments = new DefaultAssignments();
        // Only namespaces declared on this element itself are taken. A default namespace is stored
        // under the empty prefix.
        List<Namespace> declaredNamespaces = assignmentsElement.declaredNamespaces();
        for (Namespace declaredNamespace : declaredNamespaces) {
            assignments.getNamespaces().put(declaredNamespace.getPrefix(), declaredNamespace.getURI());
        }
        List<Element> copyElements = assignmentsElement.elements("copy");
        for (Element copyElement : copyElements) {
            assignments.addAssignment(SingleAssignmentFactory.newInstance(copyElement));
        }

        // Validation is on only when validate equals yes in any letter case. For example, YES
        // gives true, while true or a missing attribute gives false.
        assignments.setValidationEnabled(assignmentsElement.attributeValue("validate") != null && assignmentsElement.attributeValue("validate").equalsIgnoreCase("yes"));

        return assignments;
    }

    public static I_Assignments newInstance(org.w3c.dom.Element assignmentsElement) {
        Tracer.debug("Reading new Assignments structure...");
        I_Assignments assignments = new DefaultAssignments();
        assignments.setNamespaces(XmlW3CUtil.getDeclaredNamespaces(assignmentsElement));

        NodeList copyElements = assignmentsElement.getChildNodes();
        for(int j = 0; j < copyElements.getLength(); j++){
        	Node childNode = copyElements.item(j);
        	// All child nodes are scanned, and names are compared ignoring case, so COPY is read
        	// too. Text nodes never match and are passed over.
        	if (childNode.getNodeName().equalsIgnoreCase("copy")) {
        		org.w3c.dom.Element copyElement = (org.w3c.dom.Element) childNode;
        		assignments.addAssignment(SingleAssignmentFactory.newInstance(copyElement));
        	}
        }

        assignments.setValidationEnabled(assignmentsElement.getAttribute("validate") != null && assignmentsElement.getAttribute("validate").equalsIgnoreCase("yes"));

        return assignments;
    }
}
