package com.velnonex.ibis.configuration.workflowtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDViewImgGen;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.layouting.BPDLayouter;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.BPDValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationResult;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.organigram.validation.OrganigramValidator;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNWorkflowExport;
import com.velnonex.ibis.server.utils.bpmn.importer.BPMNImportSession;
import com.velnonex.ibis.server.utils.bpmn.importer.BPMNWorkflowProcessor;
import com.velnonex.ibis.server.utils.bpmn.model.ObjectFactory;
import com.velnonex.ibis.server.utils.bpmn.model.TDefinitions;
import com.velnonex.ibis.utils.JAXBUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The designer's jobs on a process diagram (invoice.bpmn: a start event, a service task, a multi-instance send task,
 * an end event, four flows, and a user task that no flow leads to) and on an organigram, through the designer's own model, converter, layouter, validator
 * and view classes: import, layout, validation, save and load, export.
 */
class DesignerJobsTest {

  @BeforeAll
  static void texts() {
    // the text bundle, as the client loads it at its start
    IBISConfigurationSuite.handleLocales();
  }

  /** As ImportBPMNWizard.startLocalImport. */
  private static I_Workflow importBpmn(InputStream in) throws Exception {
    BPMNWorkflowProcessor importer = new BPMNWorkflowProcessor();
    BPMNImportSession session = new BPMNImportSession();
    session.setFileName("invoice.bpmn");
    importer.process(JAXBUtil.unmarshal(in, TDefinitions.class), session);
    return importer.getParentWorkflow();
  }

  private static I_Workflow invoice() throws Exception {
    try (InputStream in = DesignerJobsTest.class.getResourceAsStream("invoice.bpmn")) {
      return importBpmn(in);
    }
  }

  private static TreeSet<String> names(DrawModel model, Class<? extends DrawElement> type) {
    TreeSet<String> names = new TreeSet<>();
    for (DrawElement element : model.getDrawElementsByClass(type)) {
      names.add(element.getDrawElementValue().getName().getDefaultLanguageText());
    }
    return names;
  }

  @Test
  void importGivesTheDiagramOfTheFile() throws Exception {
    I_Workflow workflow = invoice();
    assertEquals(5, workflow.getModules().size());
    assertEquals(4, workflow.getTransitions().size());
    DrawModel model = BPDToDrawModelConverter.convert(workflow);
    assertEquals(new TreeSet<>(List.of("Archive", "Book invoice", "Notify")), names(model, Task.class));
    assertEquals(4, model.getConnectionLines().size());
  }

  @Test
  void laidOutLinesPaint() throws Exception {
    DrawModel model = BPDToDrawModelConverter.convert(invoice());
    new BPDLayouter().layout(model);
    BPDViewImgGen view = new BPDViewImgGen();
    view.setModel(model);
    for (ConnectionLine line : model.getConnectionLines()) {
      // what the paint does with each line (DefaultLayerHandler.paintDrawElement): route, then place its children
      ((ConnectionLineRenderer) view.getDrawElementRenderer(line)).doRecomputeConnectionLineSegments(line);
      ((CompoundDrawElement) line).getAnchoredChildren().arrange((CompoundDrawElement) line);
      assertNotNull(line.getPointOnLineFromSourceInPercent(50), line.toString());
    }
  }

  @Test
  void validationFlagsTheMistakeWithItsText() throws Exception {
    I_Workflow workflow = invoice();
    DrawModel model = BPDToDrawModelConverter.convert(workflow);
    List<ValidationResult> results = new BPDValidator(model, "Invoice", workflow).validate().getResults();
    assertEquals(1, results.size());
    assertEquals(ValidationResult.Type.Warning, results.get(0).getType());
    assertEquals("Missing incoming sequence flow", results.get(0).getShortDescription());
    assertEquals(model.getDrawElementsByName("Archive"), results.get(0).getDrawElements());

    DrawModel organigram = new DefaultDrawModel();
    DrawElement[] nodes = new DrawElement[4];
    String[][] types = {{"orgUnit", "Sales"}, {"orgRole", "Clerk"}, {"orgPerson", "Alice"}, {"orgPerson", "Carol"}};
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = OrganigramElementFactory.createDrawElement(types[i][0], new Point(10, 10));
      nodes[i].getDrawElementValue().getName().setDefaultLanguageText(types[i][1]);
      organigram.add(nodes[i]);
    }
    organigram.add(new OrgConnectionLine(nodes[0], nodes[1]));
    organigram.add(new OrgConnectionLine(nodes[1], nodes[2]));
    results = new OrganigramValidator(organigram, "Sales", null).validate().getResults();
    assertEquals(1, results.size());
    assertEquals(ValidationResult.Type.Warning, results.get(0).getType());
    assertEquals("Unconnected node", results.get(0).getShortDescription());
    assertEquals("The node is not connected to any other node of the organigram", results.get(0).getLongDescription());
    assertEquals(List.of(nodes[3]), results.get(0).getDrawElements());
  }

  @Test
  void savedDiagramLoadsBack() throws Exception {
    I_Workflow workflow = invoice();
    DrawModel model = BPDToDrawModelConverter.convert(workflow);
    new BPDLayouter().layout(model);
    DrawModelToBPDConverter.convert(model, workflow);
    DefaultWorkflows workflows = new DefaultWorkflows();
    workflows.addFreeWorkflow(workflow);
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    new DefaultWorkflowsWriter().write(workflows, saved);

    I_Workflow loaded = new DefaultWorkflowsReader().read(new StringReader(saved.toString(StandardCharsets.UTF_8))).getWorkflows().iterator().next();
    DrawModel loadedModel = BPDToDrawModelConverter.convert(loaded);
    assertEquals(model.size(), loadedModel.size());
    assertEquals(model.getDrawElementsByName("Archive").get(0).getBounds(), loadedModel.getDrawElementsByName("Archive").get(0).getBounds());
  }

  @Test
  void exportedFileImportsBack() throws Exception {
    I_Workflow workflow = invoice();
    // the tasks as the designer keeps them (with their LoopType), written back into the workflow
    DrawModelToBPDConverter.convert(BPDToDrawModelConverter.convert(workflow), workflow);
    // as ExportBPMNWizard.finishWizard
    BPMNExportSession session = new BPMNExportSession(workflow);
    session.setOwnerName("root");
    new BPMNWorkflowExport().process(workflow, session);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    JAXBContext.newInstance(TDefinitions.class).createMarshaller().marshal(new ObjectFactory().createDefinitions(session.getTDefinitions()), file);

    String xml = file.toString(StandardCharsets.UTF_8);
    assertTrue(xml.contains("<multiInstanceLoopCharacteristics isSequential=\"false\"/>"), xml);
    I_Workflow back = importBpmn(new ByteArrayInputStream(file.toByteArray()));
    assertEquals(5, back.getModules().size());
    assertEquals(4, back.getTransitions().size());
    assertEquals(new TreeSet<>(List.of("Archive", "Book invoice", "Notify")), names(BPDToDrawModelConverter.convert(back), Task.class));
  }
}
