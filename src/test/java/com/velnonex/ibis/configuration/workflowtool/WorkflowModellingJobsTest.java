/*
 * Three tests of the workflow designer share one class-wide setup that installs locale handling
 * and a server configuration before any test runs. The first writes a self-referencing XSD to the
 * temp directory, builds a schema tree from it, removes an element through the schema object and
 * checks that the tree drops the child. The second builds an assignment panel whose only source is
 * the input data stream panel, then checks that clearing it restores the content type a new panel
 * starts with. The third imports the claims.bpmn resource through the BPMN wizard's preview,
 * converts it to a draw model and checks that the first pool's lanes yield every process node
 * exactly once.
 */
package com.velnonex.ibis.configuration.workflowtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ServerConfigurationHandler;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeModel;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;
import com.velnonex.ibis.configuration.wizards.imports.bpmn.ImportBPMNFilePanel;
import com.velnonex.ibis.configuration.wizards.imports.bpmn.ImportBPMNWizard;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.AssignmentSourcePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromInputDataStreamPanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.PoolAndLaneAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Modelling jobs of the designer: a schema tree browsed while its schema is edited, a module's data assignments
 * edited, and a pool with lanes (claims.bpmn) read for its process.
 */
class WorkflowModellingJobsTest {

  /**
   * Static, so JUnit creates one directory for the whole class; only the schema tree test writes
   * into it.
   */
  @TempDir
  static Path tmp;

  @BeforeAll
  static void texts() throws Exception {
    // Runs once before every test, so the panels and wizards built later find the locale handling
    // already in place.
    IBISConfigurationSuite.handleLocales();
    // the logged-in server's configuration; its encodings, which the server answers, are the defaults
    ServerConfiguration.initialize(new ServerConfigurationHandler() {
      @Override
      public void initialize() {
      }

      @Override
      public IBISProperty getProperty(IBISProperty defaultProperty) {
        // The server encodings property comes back as the default it was asked with, for example
        // the default encodings object itself; every other property goes to the superclass
        // handler.
        return ServerConfiguration.ServerEncodings.getName().equals(defaultProperty.getName()) ? defaultProperty
            : super.getProperty(defaultProperty);
      }
    });
  }

  @Test
  void schemaTreeFollowsAnEditAfterARecursiveElementWasShown() throws Exception {
    // The folder element refers to itself through ref='folder' with minOccurs 0, so the tree can
    // open without end; the outer folder has two children, name and the inner folder.
    Path xsd = Files.writeString(tmp.resolve("folders.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:element name='folder'><xs:complexType><xs:sequence>"
        + "<xs:element name='name' type='xs:string'/><xs:element ref='folder' minOccurs='0'/>"
        + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
    XsdDocument schema = XsdHelper.createDocument(xsd.toUri());
    XsdTreeModel model = new XsdTreeModel(schema, false, false);
    XsdTreeNode folder = (XsdTreeNode) ((XsdTreeNode) model.getRoot()).getChildAt(0);
    XsdTreeNode name = (XsdTreeNode) folder.getChildAt(0);
    // The result is ignored; the call only makes the inner recursive node answer before the schema
    // changes, which is the state this test needs.
    folder.getChildAt(1).isLeaf(); // the tree asks the inner, recursive folder whether it opens
    // the element "name" removed from the schema: the tree drops it
    ((XsdContainer) name.getXsdBit().getParent()).removeChild(name.getXsdBit());
    // Before the removal the folder had 2 children (name and the inner folder); only the inner
    // folder is left.
    assertEquals(1, folder.getChildCount());
  }

  @Test
  void clearedInputStreamSourceIsAFreshOne() throws Exception {
    AssignmentParams params = new AssignmentParams();
    params.setWorkflow(new DefaultWorkflow("wf"));
    params.setPluginName("Assign");
    params.setLocalMode(true);
    // the assignments panel with the input data stream source only (the others need a screen)
    EditAssignmentPanel panel = new EditAssignmentPanel(null, params) {
      @Override
      protected List<AssignmentSourcePanel> createDefaultSrcPanels() {
        return List.of(new FromInputDataStreamPanel(this));
      }
    };
    // With a single source panel in the list, the active panel is that input data stream panel.
    FromInputDataStreamPanel source = (FromInputDataStreamPanel) panel.getActiveSrcPanel();
    // A second, untouched panel on the same parent gives the content type a new source starts
    // with, which is the reference value for the assertion.
    String fresh = ((FromInputDataStream) new FromInputDataStreamPanel(panel).getCurrentFromData()).getContentType();
    // Showing text/plain first gives clearData a value to reset, so the assertion fails if
    // clearing keeps the shown content type.
    source.showData(new FromInputDataStream("", "text/plain"));
    source.clearData();
    assertEquals(fresh, ((FromInputDataStream) source.getCurrentFromData()).getContentType());
  }

  @Test
  void poolGivesEachNodeInItsLanesOnce() throws Exception {
    ImportBPMNWizard wizard = new ImportBPMNWizard();
    wizard.getModel().setProperty(ImportBPMNFilePanel.PROPERTY_KEY_BPMNFILE,
        new File(WorkflowModellingJobsTest.class.getResource("claims.bpmn").toURI()).getPath());
    WizardErrors errors = new WizardErrors();
    wizard.importLocalForPreview(errors);
    // The collected error text is the failure message, so a broken import shows why it failed.
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    DrawModel model = BPDToDrawModelConverter.convert(wizard.getImportedWorkflow());
    // The first Pool of the draw model is wrapped with a model adaptor named after the claims
    // process.
    PoolAndLaneAdaptor pool = new PoolAndLaneAdaptor(model.getDrawElementsByClass(Pool.class).get(0), new ModelAdaptor(model, "claims"));
    List<NodeAdaptor> nodes = pool.recursivelyGetProcessNodesFromLanes();
    assertEquals(11, nodes.size(), nodes.toString()); // the 11 flow nodes in the pool's two lanes
    // Comparing sets ignores order, and the size check above is what catches a node that is listed
    // twice.
    assertTrue(new HashSet<>(nodes).equals(new HashSet<>(pool.getNodesOfContainedProcess())), nodes.toString());
  }
}
