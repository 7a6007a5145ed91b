/*
 * Feeds OrganigramConverter an exported workflow text that holds several organigram workflows, and
 * checks the element tree it writes for the one named. module builds each module element, and
 * convert runs the converter into a buffer and parses the result with dom4j. The trees are then
 * compared as text.
 */
package com.velnonex.ibis.server.diagrams.organigram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class OrganigramConverterTest {

  /** a module as IBISWorkflowXMLWriter writes it: type, id, name, the assignment property, the connections */
  private static String module(String id, String type, String name, String assignment, String... to) {
    StringBuilder xml = new StringBuilder("<WorkflowModule moduleType=\"" + type + "\"><ModuleId>" + id + "</ModuleId><ModuleName>" + name + "</ModuleName>");
    // Only persons and roles in the test get an assignment; the converted tree names them by it,
    // while units keep their module name.
    if (assignment != null) {
      xml.append("<Properties version=\"4.0\"><Property name=\"assignment\" type=\"String\">" + assignment + "</Property></Properties>");
    }
    // Each target becomes a Connection to a child's ModuleId; these connections decide how the
    // converter nests the elements.
    for (String target : to) {
      xml.append("<Connection moduleOutId=\"" + target + "\"/>");
    }
    return xml.append("</WorkflowModule>").toString();
  }

  private static Document convert(String organigram, String workflows) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OrganigramConverter.convertOrganigramToHierarchicalForm(organigram, new ByteArrayInputStream(workflows.getBytes(StandardCharsets.UTF_8)), out);
    // The output is decoded with the same UTF-8 that encoded the input.
    return DocumentHelper.parseText(out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void anOrganigramBecomesTheTreeOfItsUnitsRolesAndPersons() throws Exception {
    String workflows = "<IBISWorkflow version=\"5.3\"><Workflows><WorkflowGroup>"
        + "<Workflow workflowType=\"organigram\"><WorkflowName>Other</WorkflowName>" + module("1", "orgUnit", "Elsewhere", null) + "</Workflow>"
        + "<Workflow workflowType=\"organigram\"><WorkflowName>Company</WorkflowName>"
        + module("1", "orgUnit", "Board", null, "2", "3") + module("2", "orgUnit", "Sales", null, "4", "5")
        + module("3", "orgRole", "Clerk", "clerks", "6") + module("4", "orgPerson", "Anna", "anna")
        + module("5", "orgSubstitutePerson", "Ben", "ben") + module("6", "orgPerson", "Carl", "carl", "3")
        + module("7", "Comment", "a note", null)
        + "</Workflow></WorkflowGroup></Workflows></IBISWorkflow>";

    // Only the workflow named Company is converted. Elsewhere, in Other, must not appear, although
    // it reuses module id 1.
    Document model = convert("Company", workflows);
    // Carl connects back to Clerk yet appears once, under clerks, so the cycle stops the descent.
    // The Comment module is left out, and whitespace between tags is removed so indentation does
    // not matter.
    assertEquals("<Model name=\"Company\"><orgUnit name=\"Board\"><orgUnit name=\"Sales\"><orgPerson name=\"anna\"/>"
        + "<orgSubstitutePerson name=\"ben\"/></orgUnit><orgRole name=\"clerks\"><orgPerson name=\"carl\"/></orgRole></orgUnit></Model>",
        model.getRootElement().asXML().replaceAll(">\\s+<", "><"));

    // Input that is not XML surfaces as a RuntimeException.
    assertThrows(RuntimeException.class, () -> convert("Company", "not XML"));
  }
}
