/*
 * Imports a small document with one org chart of three units and checks the organigram that
 * BonapartImporter builds. The board unit's DelegatesToReferences and SuperiorOfReferences list
 * properties each name one other unit, so the organigram is expected to hold two transitions, one
 * per reference.
 */
package com.velnonex.ibis.server.utils.bonapart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.server.utils.bonapart.model.BonapartModel;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** The import of a BONAPART document's diagrams, as the upload of a BONAPART file hands the parsed model to the importers. */
class BonapartImporterTest {

  @Test
  void organigramUnitLinksToTheUnitsItDelegatesToAndTheUnitsItIsSuperiorOf() throws Exception {
    // the board delegates to its staff unit and is the superior of sales
    String bonapart = "<b:Model xmlns:b=\"http://bonapart.btc-ag.com/BonapartXML/\"><b:Presentation><b:Diagrams>"
        + "<b:Diagram type=\"SYST_ORGCHART\" uuid=\"chart\"><b:DiagramItems><b:DiagramNodes><b:DiagramNode object-uuid=\"board\"/>"
        + "<b:DiagramNode object-uuid=\"staff\"/><b:DiagramNode object-uuid=\"sales\"/></b:DiagramNodes></b:DiagramItems></b:Diagram>"
        + "</b:Diagrams></b:Presentation><b:Data><b:Objects>"
        + "<b:Object uuid=\"board\" type=\"SYST_ORGUNIT\"><b:Properties><b:ListProperties>"
        + "<b:ListProperty name=\"DelegatesToReferences\"><b:Value>staff</b:Value></b:ListProperty>"
        + "<b:ListProperty name=\"SuperiorOfReferences\"><b:Value>sales</b:Value></b:ListProperty></b:ListProperties></b:Properties></b:Object>"
        + "<b:Object uuid=\"staff\" type=\"SYST_ORGUNIT\"/><b:Object uuid=\"sales\" type=\"SYST_ORGUNIT\"/></b:Objects></b:Data></b:Model>";
    // importBonapart returns several workflow collections. Only workflows of type "organigram" are
    // gathered from all of them.
    List<I_Workflow> organigrams = new ArrayList<>();
    for (I_Workflows workflows : new BonapartImporter().importBonapart(new BonapartModel(DocumentHelper.parseText(bonapart)))) {
      workflows.getWorkflows().stream().filter(workflow -> "organigram".equals(workflow.getType())).forEach(organigrams::add);
    }
    // Exactly one organigram is expected, from the single SYST_ORGCHART diagram.
    assertEquals(1, organigrams.size());
    // Two transitions: the board's delegation to staff and its superiority over sales.
    assertEquals(2, organigrams.get(0).getTransitions().size());
  }
}
