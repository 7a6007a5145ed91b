/*
 * Runs the diagram designer's jobs in JUnit and checks their results: BPMN and XPDL import and
 * export, auto layout, dragging and painting, copy and paste, validation of four diagram kinds,
 * save and load, and several settings panes and tables. Most cases import a BPMN resource that
 * sits beside the class, or a small XML text written into the shared temporary directory, through
 * the import wizard into an I_Workflow. BPDToDrawModelConverter then turns that workflow into a
 * DrawModel, and DrawModelToBPDConverter often writes the model back before the check. Non-public
 * wizard and tooltip methods are reached by reflection. Cases that need a screen run as main
 * programs in a child JVM under an Xvfb display and report through printed lines that the parent
 * searches.
 */
package com.velnonex.ibis.configuration.workflowtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.Xvfb;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ServerConfigurationHandler;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.DeploymentTable;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.DeploymentTableRow;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.RemoteSystemValue;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.VariablesDeploymentTableModel;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizardBaseFilePanel;
import com.velnonex.ibis.configuration.wizards.exports.bpmn.ExportBPMNWizard;
import com.velnonex.ibis.configuration.wizards.exports.xpdl.ExportXPDLSettingsPanel;
import com.velnonex.ibis.configuration.wizards.exports.xpdl.ExportXPDLWizard;
import com.velnonex.ibis.configuration.wizards.imports.bpmn.ImportBPMNFilePanel;
import com.velnonex.ibis.configuration.wizards.imports.bpmn.ImportBPMNWizard;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementFactory;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDToolsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDViewImgGen;
import com.velnonex.ibis.configuration.workflowtool.bpd.actions.ChangeTaskTypeAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.GatewayConnectionsSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.IntermediateEventSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.layouting.BPDLayouter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNLoopType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BaseEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDDraggingTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.BPDValidator;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.DrawModelToConstraintsDiagramConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.validation.ConstraintsDiagramValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificBaseElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AutoLayoutingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationResult;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.organigram.validation.OrganigramValidator;
import com.velnonex.ibis.configuration.workflowtool.properties.PropertiesTable;
import com.velnonex.ibis.configuration.workflowtool.properties.PropertiesTableModel;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsContainer;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFTooltipTool;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.TWFValidator;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.server.utils.xpdl.exporter.XPDLDocumentFactory;
import com.velnonex.ibis.server.utils.xpdl.importer.XPDLWorkflowFactory;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.ARISBPDReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer's jobs, started as the client starts them, on a flat process (invoice.bpmn: a start event, a service
 * task, a multi-instance send task, an end event, four flows, and a user task that no flow leads to), a claims process
 * (claims.bpmn: a pool with two lanes, a message start, exclusive and parallel gateways, a timer) and an organigram:
 * BPMN import (ImportBPMNWizard), layout (Ctrl+L), a shape dragged and the diagram painted, validation, save and load,
 * BPMN export (ExportBPMNWizard).
 */
class DesignerJobsTest {

  /**
   * Static, so JUnit makes one directory for the whole class. Every test writes its files under a
   * name of its own here, and the child JVMs use it as their user.home.
   */
  @TempDir
  static Path tmp;

  /**
   * Runs once before any test of this JVM. The child-JVM mains call it, or handleLocales,
   * themselves, because JUnit does not run there.
   */
  @BeforeAll
  static void texts() throws Exception {
    // the text bundle, as the client loads it at its start
    IBISConfigurationSuite.handleLocales();
    // the painting reads the metadata settings from the logged-in server's configuration; stands in for it
    ServerConfiguration.initialize(new ServerConfigurationHandler() {
      // Left empty, so ServerConfiguration.initialize gets a handler whose initialize does
      // nothing.
      @Override
      public void initialize() {
      }
    });
  }

  /** As ImportBPMNFilePanel.validatePanel: the chosen file into the wizard's model, then its import. */
  private static I_Workflow importBpmn(File file, WizardErrors errors) {
    // A new wizard for each call, so no file path or imported workflow carries over from an
    // earlier import.
    ImportBPMNWizard wizard = new ImportBPMNWizard();
    // The path goes into the wizard's model under the file panel's key, which is where the import
    // reads the chosen file from.
    wizard.getModel().setProperty(ImportBPMNFilePanel.PROPERTY_KEY_BPMNFILE, file.getPath());
    // Any problem with the file ends up in the caller's errors, and the callers check them. The
    // not-BPMN case in importGivesTheDiagramOfTheFile depends on this.
    wizard.importLocalForPreview(errors);
    // Returned whether or not errors were recorded, so each caller asserts on errors before it
    // uses the workflow.
    return wizard.getImportedWorkflow();
  }

  /** ExportBPMNWizard's Finish, with the file chosen on its panel. */
  private static File exportBpmn(I_Workflow workflow, String fileName) throws Exception {
    // The workflow is wrapped in a tree node named "root", as the wizard receives its selection
    // from the workflow tree.
    ExportBPMNWizard wizard = new ExportBPMNWizard(new LocalWorkflowTreeNode("root", "", workflow));
    // The export file sits in the shared temporary directory under the caller's name, so two
    // exports never write to the same file.
    File file = tmp.resolve(fileName).toFile();
    wizard.getModel().setProperty(ExportWizardBaseFilePanel.PROPERTY_KEY_EXPORTFILE, file.getPath());
    // getDeclaredMethod finds only methods declared in ExportBPMNWizard itself, not inherited
    // ones. If finishWizard were not declared there, this throws NoSuchMethodException.
    Method finish = ExportBPMNWizard.class.getDeclaredMethod("finishWizard");
    // Needed because finishWizard is not public. Without it, invoke throws IllegalAccessException.
    finish.setAccessible(true);
    // A failure inside finishWizard comes back wrapped in InvocationTargetException, which the
    // test's throws clause passes on.
    finish.invoke(wizard);
    return file;
  }

  /**
   * Stops the test at once on any import error, and the assertion message carries the wizard's
   * error texts.
   */
  private static I_Workflow importBpmn(String resource) throws Exception {
    WizardErrors errors = new WizardErrors();
    // getResource without a leading slash looks the name up in this class's package. For a missing
    // resource it returns null, and toURI then throws NullPointerException.
    I_Workflow workflow = importBpmn(new File(DesignerJobsTest.class.getResource(resource).toURI()), errors);
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    return workflow;
  }

  /**
   * invoice.bpmn is imported afresh on each call, so a test that changes its workflow never
   * affects another test.
   */
  private static I_Workflow invoice() throws Exception {
    return importBpmn("invoice.bpmn");
  }

  /** claims.bpmn in the designer's drawing surface, laid out as Ctrl+L lays it out (AutoLayoutingTool). */
  private static BPDViewImgGen laidOutClaims() throws Exception {
    // A fresh view for each call, so the layout and the drags of one test never reach another.
    BPDViewImgGen view = new BPDViewImgGen();
    view.setModel(BPDToDrawModelConverter.convert(importBpmn("claims.bpmn")));
    // The tool is installed on the view before the lookup below, which then finds the layout
    // action in the view's action map.
    new AutoLayoutingTool(new BPDLayouter()).install(view);
    // Runs the layout through the same action a Ctrl+L key binding would, with a null event.
    view.getActionMap().get(AutoLayoutingTool.AUTO_LAYOUT_ACTION).actionPerformed(null);
    return view;
  }

  /**
   * Collects the default-language names of every element of the given class. Because a TreeSet is
   * used, equal names count once and the order of the model does not matter. A null name throws
   * NullPointerException, since a TreeSet with natural ordering rejects null.
   */
  private static TreeSet<String> names(DrawModel model, Class<? extends DrawElement> type) {
    TreeSet<String> names = new TreeSet<>();
    for (DrawElement element : model.getDrawElementsByClass(type)) {
      names.add(element.getDrawElementValue().getName().getDefaultLanguageText());
    }
    return names;
  }

  @Test
  void importGivesTheDiagramOfTheFile() throws Exception {
    // invoice.bpmn has five flow nodes (start, service task, send task, end, and a user task) and
    // four sequence flows.
    I_Workflow workflow = invoice();
    assertEquals(5, workflow.getModules().size());
    assertEquals(4, workflow.getTransitions().size());
    DrawModel model = BPDToDrawModelConverter.convert(workflow);
    // The three tasks are compared by name as a set, whatever order the converter produces them
    // in.
    assertEquals(new TreeSet<>(List.of("Archive", "Book invoice", "Notify")), names(model, Task.class));
    assertEquals(4, model.getConnectionLines().size());

    // Well-formed XML that is not BPMN, so the import has to reject it by its content rather than
    // as unparseable text.
    Path notBpmn = Files.writeString(tmp.resolve("notes.bpmn"), "<notes/>");
    WizardErrors errors = new WizardErrors();
    importBpmn(notBpmn.toFile(), errors);
    // At least one error is needed here, since get(0) throws on an empty list. The first error's
    // text is matched only by its opening words.
    assertTrue(errors.getErrors().get(0).startsWith("The BPMN file is not valid"), errors.getErrorsAsString());
  }

  @Test
  void layoutKeepsEachShapeInItsLaneAndPool() throws Exception {
    // The model after the layout action ran, so every bound checked below is a laid-out position.
    DrawModel model = laidOutClaims().getModel();
    assertEquals(new TreeSet<>(List.of("Assessor", "Clerk")), names(model, PoolLane.class));
    int inside = 0;
    for (DrawElement element : model.getDrawElements()) {
      // Null for an element with no container, such as the pool itself or the flows. Those are
      // skipped and not counted.
      DrawElement parent = model.getParentDrawElement(element);
      if (parent != null) {
        // Rectangle2D.contains of a rectangle is true only when the child lies wholly inside its
        // parent's bounds. A shape that overlaps a lane border fails here.
        assertTrue(parent.getBounds2D().contains(element.getBounds2D()), element + " outside " + parent);
        inside++;
      }
    }
    assertEquals(13, inside); // the 11 flow nodes in their lanes, the 2 lanes in their pool
  }

  @Test
  void draggedShapeLeavesTheDiagramDrawn() throws Exception {
    BPDViewImgGen view = laidOutClaims();
    // The first element named "Check policy". The drag below moves it by its centre point.
    DrawElement policy = view.getModel().getDrawElementsByName("Check policy").get(0);
    Rectangle before = policy.getBounds();
    // a drag up and to the left, as the designer's dragging tool takes it; the lines at the task are routed anew
    new BPDDraggingTool().install(view);
    // The task is selected before the press, as a click would select it.
    view.getSelectionModel().add(policy);
    // Centre of the task's bounds, truncated to whole pixels. For example, bounds at (200,100)
    // with size 100x60 give (250,130).
    int x = (int) before.getCenterX(), y = (int) before.getCenterY();
    // The diagram is painted into this image. The checks below read pixels only inside shape
    // bounds, so the laid-out diagram must fit inside 1000x500, or getRGB throws.
    BufferedImage image = new BufferedImage(1000, 500, BufferedImage.TYPE_INT_ARGB);
    // Runs the events and the painting on the event dispatch thread and waits until they are done,
    // so the asserts below see the finished state.
    SwingUtilities.invokeAndWait(() -> {
      // Press, drag and release, each sent straight to the view. The release carries no
      // button-down mask, as the button is up by then. The drag goes 40 pixels up and 40 to the
      // left.
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x - 40, y - 40, 1, false, MouseEvent.BUTTON1));
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, x - 40, y - 40, 1, false, MouseEvent.BUTTON1));
      // The view takes the image's size before it paints, so its painted area matches the image
      // checked below.
      view.setSize(image.getWidth(), image.getHeight());
      Graphics2D g = image.createGraphics();
      view.paint(g);
      g.dispose();
    });
    // Only the x coordinate is compared; a smaller x shows the task moved to the left.
    assertTrue(policy.getBounds().x < before.x, policy.getBounds().toString());
    for (DrawElement task : view.getModel().getDrawElementsByClass(Task.class)) {
      // Each task needs a dark pixel somewhere inside its bounds, from its border or its name.
      assertTrue(drawn(image, task.getBounds()), task.toString());
    }
    // the events and gateways, drawn from their SVG icons: an outline in the upper left quarter, where no line ends
    view.getModel().getDrawElements().stream().filter(e -> e instanceof BaseEvent || e instanceof Gateway).map(DrawElement::getBounds)
        .forEach(b -> assertTrue(drawn(image, new Rectangle(b.x + 3, b.y + 3, b.width / 2 - 6, b.height / 2 - 6)), b.toString()));
    // Checks each line near the middle of its longest segment, where no shape overlaps it, so a
    // dark pixel there is the line itself.
    for (ConnectionLine line : view.getModel().getConnectionLines()) {
      Point2D from = line.getPN(0), to = line.getPN(1); // the line's longest segment, around its middle
      // Starts from the first segment and keeps any longer one. For points (0,0), (0,10),
      // (100,10), the first segment has length 10 and the second 100, so from and to become (0,10)
      // and (100,10).
      for (int i = 1; i < line.getPointCount() - 1; i++) {
        if (line.getPN(i).distance(line.getPN(i + 1)) > from.distance(to)) {
          from = line.getPN(i);
          to = line.getPN(i + 1);
        }
      }
      // A 3x3 square around the segment's midpoint. For the segment above the midpoint is (50,10),
      // giving the square at (49,9). The coordinates are cast to int before the halving, so the
      // division is an integer one.
      assertTrue(drawn(image, new Rectangle((int) (from.getX() + to.getX()) / 2 - 1, (int) (from.getY() + to.getY()) / 2 - 1, 3, 3)), line.toString());
    }
  }

  @Test
  void emptyDiagramGivesAnEmptyPictureArea() throws Exception {
    // the area that the EMF picture export crops to, of a diagram without shapes
    BPDViewImgGen view = new BPDViewImgGen();
    view.setModel(new DefaultDrawModel());
    // An empty model has to give the all-zero rectangle that new Rectangle() makes, not some
    // default area.
    assertEquals(new Rectangle(), view.getClippedRectangle());
  }

  @Test
  void flowEndDroppedOnItsTwinFlowsTargetKeepsTheFlow() throws Exception {
    BPDViewImgGen view = laidOutClaims();
    // The flow named "no". Its target is kept as rejected, so the model can be checked unchanged
    // after the drag.
    ConnectionLine no = (ConnectionLine) view.getModel().getDrawElementsByName("no").get(0);
    // split is the gateway that the "yes" flow leads to. "no" and "yes" leave the same gateway, so
    // ending "no" on split would make a second flow between the same two gateways.
    DrawElement rejected = no.getTarget(), split = ((ConnectionLine) view.getModel().getDrawElementsByName("yes").get(0)).getTarget();
    // Installed with a null constructor argument. It handles the press, drag and release below.
    new BPDConnectionLineTool(null).install(view);
    // the "no" flow's end at "Rejected", as drawn, dragged onto the gateway that the "yes" flow of the same gateway leads to
    SwingUtilities.invokeAndWait(() -> {
      // Sized and painted once before the drag, so the line end is grabbed where the painted
      // diagram shows it.
      view.setSize(1000, 500);
      Graphics2D g = new BufferedImage(1000, 500, BufferedImage.TYPE_INT_ARGB).createGraphics();
      view.paint(g);
      g.dispose();
    });
    // The last point of the line and the one before it give the direction from which the line
    // reaches its end.
    Point2D end = no.getPN(no.getPointCount() - 1), before = no.getPN(no.getPointCount() - 2);
    // Moves five pixels from the end towards the previous point, so the press lands on the line's
    // end. With end (300,200) and before (250,200), signum gives -1 for x and 0 for y, so the
    // press is at (295,200).
    int x = (int) (end.getX() + Math.signum(before.getX() - end.getX()) * 5), y = (int) (end.getY() + Math.signum(before.getY() - end.getY()) * 5);
    // The release lands on the centre of the gateway that "yes" leads to.
    int toX = (int) split.getBounds().getCenterX(), toY = (int) split.getBounds().getCenterY();
    SwingUtilities.invokeAndWait(() -> {
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, toX, toY, 1, false, MouseEvent.BUTTON1));
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, toX, toY, 1, false, MouseEvent.BUTTON1));
    });
    // a second flow between the same two gateways is refused, and the dragged one stays where it was
    assertTrue(view.getModel().getConnectionLines().contains(no));
    // Compared by equals with the element taken before the drag. A changed target fails here even
    // when the line is still in the model.
    assertEquals(rejected, no.getTarget());
    // Eleven flows, as before the drag: no flow was added and none was removed.
    assertEquals(11, view.getModel().getConnectionLines().size());
  }

  @Test
  void taskCopiedWithANoteOnItsOutgoingFlowIsPasted() throws Exception {
    BPDViewImgGen view = new BPDViewImgGen();
    view.setModel(BPDToDrawModelConverter.convert(invoice()));
    DrawModel model = view.getModel();
    DrawElement book = model.getDrawElementsByName("Book invoice").get(0);
    // A text annotation made at (400,300) through the factory, with null for its middle argument.
    DrawElement note = BPDDrawElementFactory.createDrawElement("BPD_TextAnnotation", null, new Point(400, 300));
    model.add(note);
    // The first line leaving "Book invoice". get() throws NoSuchElementException if the task has
    // no outgoing line.
    ConnectionLine bookOut = model.getConnectionLines().stream().filter(line -> line.getSource() == book).findFirst().get();
    // The tool builds an association from the note onto the flow, not onto a shape. The model only
    // gains it once add is called.
    model.add(new BPDConnectionLineTool(null).createConnectionLine(view, note, bookOut)); // the note's association, on the flow
    // the task, then the note, selected and copied (the flow stays behind: its target is not copied), then pasted
    BPDClipboardTool clipboard = new BPDClipboardTool();
    clipboard.install(view);
    // The task is selected first and then the note, both in the view's selection model, which the
    // clipboard tool copies from.
    view.getSelectionModel().add(book);
    view.getSelectionModel().add(note);
    // Copy, then paste, both on the event dispatch thread and in that order, so the paste works
    // from what the copy just took.
    SwingUtilities.invokeAndWait(() -> {
      clipboard.doCopy();
      clipboard.doPaste();
    });
    // The original task and its pasted copy. Any exception during the paste ends the test before
    // this check.
    assertEquals(2, model.getDrawElementsByName("Book invoice").size());
  }

  /** Whether the painted image holds a dark pixel (a border, a line, a name) in the area. */
  private static boolean drawn(BufferedImage image, Rectangle area) {
    // Scans every pixel of the area, column by column, and stops at the first match. Every pixel
    // must lie inside the image, or getRGB throws.
    for (int i = area.x; i < area.x + area.width; i++) {
      for (int j = area.y; j < area.y + area.height; j++) {
        int argb = image.getRGB(i, j);
        // A pixel counts when it is not fully transparent and its blue channel is below 160.
        // Opaque black 0xFF000000 passes; the untouched transparent background 0x00000000 fails on
        // alpha; opaque white 0xFFFFFFFF fails on blue.
        if (argb >>> 24 != 0 && (argb & 0xff) < 160) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Each gateway's settings tab, filled and saved as the designer's properties dialog (GeneralModulePropertiesEditDialog)
   * fills and saves it: the parallel gateways as well as the exclusive one.
   */
  @Test
  void gatewaySettingsSaveForEveryGatewayType() throws Exception {
    // The pane is built in a child JVM. The whole output becomes the failure message, so a stack
    // trace printed by the child is shown when the line is missing.
    String out = underXvfb(GatewayCase.class);
    // claims.bpmn has three gateways (see exportedLanesImportBack), so all of them must get
    // through filling and saving.
    assertTrue(out.contains("GATEWAYS SAVED: 3"), out);
  }

  /** In the child JVM, as the settings tab's table needs a screen: each gateway's tab filled and saved. */
  static class GatewayCase {
    public static void main(String[] args) throws Exception {
      // @BeforeAll does not run in this JVM, so the texts and the server configuration are set up
      // here before the pane needs them.
      texts();
      BPDViewImgGen view = laidOutClaims();
      int saved = 0;
      for (Gateway gateway : view.getModel().getDrawElementsByClass(Gateway.class)) {
        // A new pane for each gateway, so no field value carries over from the previous gateway.
        GatewayConnectionsSettingsPane pane = new GatewayConnectionsSettingsPane();
        // Binds the pane to the view and the gateway before its fields are filled.
        pane.setCorrespondingData(view, gateway);
        // Fills the fields from the gateway's data and writes them straight back into the same
        // object, as a dialog opened and closed with OK does.
        pane.setUIFieldsFrom(gateway.getModuleSpecificDataObject());
        pane.setUIFieldsTo(gateway.getModuleSpecificDataObject());
        // Counted only after the save returned. An exception ends main before the line below is
        // printed, and the parent then fails on the missing text.
        saved++;
      }
      System.out.println("GATEWAYS SAVED: " + saved);
      // Ends the child even while AWT threads are still running. The parent's readAllBytes returns
      // only once the child's output stream closes.
      System.exit(0);
    }
  }

  @Test
  void validationFlagsTheMistakeWithItsText() throws Exception {
    I_Workflow workflow = invoice();
    DrawModel model = BPDToDrawModelConverter.convert(workflow);
    // Given the draw model, the diagram name and the workflow itself. The results then come back
    // from validate().
    List<ValidationResult> results = new BPDValidator(model, "Invoice", workflow).validate().getResults();
    // Exactly one finding: the user task "Archive" that no flow leads to. Every other node of
    // invoice.bpmn is connected.
    assertEquals(1, results.size());
    assertEquals(ValidationResult.Type.Warning, results.get(0).getType());
    assertEquals("Missing incoming sequence flow", results.get(0).getShortDescription());
    // List equality, so the finding must name exactly the one "Archive" element and nothing else.
    assertEquals(model.getDrawElementsByName("Archive"), results.get(0).getDrawElements());

    DrawModel organigram = new DefaultDrawModel();
    // Four organigram nodes, all placed at (10,10), since positions play no part in this check.
    DrawElement[] nodes = new DrawElement[4];
    String[][] types = {{"orgUnit", "Sales"}, {"orgRole", "Clerk"}, {"orgPerson", "Alice"}, {"orgPerson", "Carol"}};
    for (int i = 0; i < nodes.length; i++) {
      // Each pair in types holds the factory's type key and the name set just after.
      nodes[i] = OrganigramElementFactory.createDrawElement(types[i][0], new Point(10, 10));
      nodes[i].getDrawElementValue().getName().setDefaultLanguageText(types[i][1]);
      organigram.add(nodes[i]);
    }
    // A unit to a role, and the role to the first person. The second person has no line.
    organigram.add(new OrgConnectionLine(nodes[0], nodes[1]));
    organigram.add(new OrgConnectionLine(nodes[1], nodes[2]));
    // The workflow argument is null; only the draw model and the name are given.
    results = new OrganigramValidator(organigram, "Sales", null).validate().getResults();
    assertEquals(1, results.size());
    assertEquals(ValidationResult.Type.Warning, results.get(0).getType());
    assertEquals("Unconnected node", results.get(0).getShortDescription());
    assertEquals("The node is not connected to any other node of the organigram", results.get(0).getLongDescription());
    // The only warning names the fourth node, the one without a line.
    assertEquals(List.of(nodes[3]), results.get(0).getDrawElements());

    DrawModel classes = new DefaultDrawModel();
    // Two classes, both named "Order", so their names clash.
    for (int i = 0; i < 2; i++) {
      DrawElement orderClass = ConstraintsDiagramElementFactory.createDrawElement("cdClass", new Point(10, 10));
      orderClass.getDrawElementValue().getName().setDefaultLanguageText("Order");
      classes.add(orderClass);
    }
    results = new ConstraintsDiagramValidator(classes, "Orders", null).validate().getResults();
    // Only the first result is checked, and it has to be the duplicate-name error.
    assertEquals(ValidationResult.Type.Error, results.get(0).getType());
    assertEquals("Duplicate class name", results.get(0).getShortDescription());

    // a technical workflow whose exit leads on to a further module; its modules made as ModelAdaptor.createWorkflowControl makes them
    DrawModel twf = new DefaultDrawModel();
    // Three modules in a row: a converter, an exit, and a further converter after the exit.
    DrawElement[] steps = new DrawElement[3];
    String[] plugins = {"XSLT Converter", "Exit", "XSLT Converter"};
    for (int i = 0; i < steps.length; i++) {
      // The module data comes from the initialized property handler for the plugin named in
      // plugins.
      ModuleData data = new ModuleData(ModulePropertyHandler.getInitializedModulePropertyHandler("Workflow Controls", plugins[i]));
      data.setModuleName("Step" + i);
      // Registered first, because the draw value below holds only the module key and reaches the
      // module data through it.
      LocalModules.getInstance().addModuleData(data);
      TechnicalWorkflowDrawElementValue value = new TechnicalWorkflowDrawElementValue(TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
      value.setModuleKey(data.getModuleKey());
      // All three are placed at (10,10); the check looks only at the transitions.
      steps[i] = new TechnicalWorkflowModule(new Point(10, 10));
      steps[i].setDrawElementValue(value);
      twf.add(steps[i]);
    }
    twf.add(new ModuleTransition(steps[0], steps[1]));
    // The transition from the exit to the third module is the mistake the validator has to find.
    twf.add(new ModuleTransition(steps[1], steps[2]));
    results = new TWFValidator(twf, "Orders", null).validate().getResults();
    assertEquals(1, results.size());
    assertEquals(ValidationResult.Type.Error, results.get(0).getType());
    assertEquals("Connection after exit or throw", results.get(0).getShortDescription());
    // The error names the exit module, steps[1], not the module the connection leads to.
    assertEquals(List.of(steps[1]), results.get(0).getDrawElements());
  }

  @Test
  void inheritanceLoopsAreFlaggedOncePerLoop() throws Exception {
    // eight loops of two classes that inherit from each other, each with three subclasses: the check walks up from every
    // class in the map's order, so a subclass is often met before its loop
    DrawModel classes = new DefaultDrawModel();
    // Eight separate groups, with nothing linking any two of them.
    for (int i = 0; i < 8; i++) {
      DrawElement[] loop = new DrawElement[5];
      for (int j = 0; j < loop.length; j++) {
        // Spread out by column and row. For example, group 2's class 3 is placed at (460,210).
        loop[j] = ConstraintsDiagramElementFactory.createDrawElement("cdClass", new Point(10 + 150 * j, 10 + 100 * i));
        loop[j].getDrawElementValue().getName().setDefaultLanguageText("Class" + i + "_" + j);
        classes.add(loop[j]);
      }
      // Class 0 and class 1 inherit from each other, forming a loop of two.
      classes.add(new GeneralizationConnectionLine(loop[0], loop[1]));
      classes.add(new GeneralizationConnectionLine(loop[1], loop[0]));
      // Classes 2 to 4 inherit from class 0, so a walk up from any of them also runs into the
      // loop.
      for (int j = 2; j < loop.length; j++) {
        classes.add(new GeneralizationConnectionLine(loop[j], loop[0]));
      }
    }
    List<ValidationResult> results = new ConstraintsDiagramValidator(classes, "Orders", null).validate().getResults();
    // Exactly one finding per group. A walk from each of the five classes reaches the same loop,
    // and other kinds of result are filtered out.
    assertEquals(8, results.stream().filter(result -> result.getShortDescription().equals("Circular inheritance")).count());
  }

  @Test
  void movedCopyOfACommentLeavesTheOriginalsIndicator() throws Exception {
    // a comment copied as the clipboard copies it, the copy then moved
    Comments comment = (Comments) ConstraintsDiagramElementFactory.createDrawElement("Comment", new Point(10, 10));
    // The comment's first anchored child is its indicator, which a moved copy must not take along.
    DrawElement indicator = (DrawElement) comment.getAnchoredChildren().getAllChildren().get(0);
    Rectangle before = indicator.getBounds();
    // Cloned as the clipboard copies it, then only the clone is moved by (100,50).
    Comments copy = (Comments) comment.clone();
    copy.translate(100, 50);
    // The original indicator keeps its bounds after the clone moved.
    assertEquals(before, indicator.getBounds());
    // The expected place of the copy's indicator. For an indicator at (x,y) the copy's is at
    // (x+100, y+50).
    before.translate(100, 50);
    assertEquals(before, ((DrawElement) copy.getAnchoredChildren().getAllChildren().get(0)).getBounds());
  }

  @Test
  void propertyMappingRefusesANameGivenTwiceAlsoInItsLastRow() {
    // a module's property mapping, as ModuleMappingOfVariablesEditDialog builds its table and checks it on OK
    DefaultWorkflow workflow = new DefaultWorkflow("Orders");
    // The module id "1" is the one the table below is built for.
    workflow.createModule("1", "module");
    // Two properties, so the table has a row for each of them.
    Properties properties = new Properties();
    properties.setProperty("Host", "orders.example");
    properties.setProperty("Port", "8080");
    // Built from the properties, an empty HashMap, the workflow and the module id.
    PropertiesTable table = new PropertiesTable(properties, new HashMap<>(), workflow, "1");
    // The same variable name in row 0 and in the table's last row, so the duplicate involves the
    // final row.
    table.getModel().setValueAt("Total", 0, PropertiesTableModel.COL_VARIABLENAME);
    table.getModel().setValueAt("Total", table.getModel().getRowCount() - 1, PropertiesTableModel.COL_VARIABLENAME);
    // assertThrows returns the thrown exception, so its error key can be checked.
    VelnonexException refused = assertThrows(VelnonexException.class, table::validateTable);
    // The key text as the code uses it, spelling included.
    assertEquals("DublicateWSPNames", refused.getErrorKey());
  }

  @Test
  void startPointMovedToAnotherWorkflowIsNotLeftInTheFirstForTheNextTestRun() throws Exception {
    // two technical workflows tested, as DrawPanelTechnicalWorkflowTestBase.createLocalTestContent sets the points in
    // the local workflows: a run started in Orders, then the start point set in Billing and the test run again
    DefaultWorkflow orders = new DefaultWorkflow("Orders");
    // Two modules joined by a transition whose first argument is null. The start point below names
    // modules 1 and 2.
    orders.addTransition(null, orders.createModule("1", "module"), orders.createModule("2", "module"));
    DefaultWorkflow billing = new DefaultWorkflow("Billing");
    billing.addTransition(null, billing.createModule("1", "module"), billing.createModule("2", "module"));
    TestModePointsContainer points = new TestModePointsContainer();
    // A start point for Orders, then the points set into both workflows.
    points.setStartPoint(orders.getWorkflowIdentifier(), "1", "2");
    points.setIn(List.of(orders, billing));
    // Orders has exactly the one start point it was given.
    assertEquals(1, orders.getDebugStartPoints().size());
    // The start point is now set for Billing, and the points are set into both workflows again.
    points.setStartPoint(billing.getWorkflowIdentifier(), "1", "2");
    points.setIn(List.of(orders, billing));
    assertEquals(1, billing.getDebugStartPoints().size());
    // Orders must be left with no start point, so the second setIn also clears the point the first
    // one put there.
    assertEquals(0, orders.getDebugStartPoints().size());
  }

  @Test
  void renamedModuleIsRenamedWhereItIsReferredToAndNowhereElse() {
    // a Demultiplexer's settings for its targets "Order (v2)" and "Book Order (v2)", then "Order (v2)" renamed as
    // WorkflowPanel.renameModuleInLocalWorkflows renames it
    IBISPropertyHandler demux = new IBISPropertyHandler();
    // A setting value is a module name followed by a number in parentheses: "Order (v2)" with 7.
    demux.setProperty("DefaultOutput", "Order (v2)(7)");
    // "Book Order (v2)" contains "Order (v2)" and also has parentheses in it. A plain text
    // replacement would wrongly change this value as well as the key below.
    demux.setProperty("error@@@CatchAll", "Book Order (v2)(5)");
    demux.setProperty("Book Order (v2)(5)@@@ProcessingOrder", "2");
    // Only settings that name "Order (v2)" itself are to change to "Sale".
    ModulePropertiesHelper.renameModule(demux, "Order (v2)", "Sale");
    // The name changes and the number part "(7)" stays.
    assertEquals("Sale(7)", demux.getProperty("DefaultOutput"));
    assertEquals("Book Order (v2)(5)", demux.getProperty("error@@@CatchAll"));
    // The key starts with the other module's name, and it must stay untouched too.
    assertEquals("2", demux.getProperty("Book Order (v2)(5)@@@ProcessingOrder"));
  }

  @Test
  void connectionIntoAMultiplexerShowsItsDescriptionAsTooltip() throws Exception {
    // a module led into a Multiplexer, the connection described in the Multiplexer's editor (EditMuxConfigurationAction)
    DrawModel twf = new DefaultDrawModel();
    DrawElement[] steps = new DrawElement[2];
    // Each pair holds a module name and its plugin: a converter named Shop, led into a Multiplexer
    // named Join.
    String[][] plugins = {{"Shop", "XSLT Converter"}, {"Join", "Multiplexer"}};
    for (int i = 0; i < steps.length; i++) {
      ModuleData data = new ModuleData(ModulePropertyHandler.getInitializedModulePropertyHandler("Workflow Controls", plugins[i][1]));
      data.setModuleName(plugins[i][0]);
      LocalModules.getInstance().addModuleData(data);
      TechnicalWorkflowDrawElementValue value = new TechnicalWorkflowDrawElementValue(TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
      value.setModuleKey(data.getModuleKey());
      // The names are set here because the description key below is built from the source module's
      // name.
      value.getName().setDefaultLanguageText(plugins[i][0]);
      steps[i] = new TechnicalWorkflowModule(new Point(10, 10));
      steps[i].setDrawElementValue(value);
      twf.add(steps[i]);
    }
    // The connection whose tooltip is read below.
    ModuleTransition line = new ModuleTransition(steps[0], steps[1]);
    twf.add(line);
    IBISPropertyHandler mux = new IBISPropertyHandler();
    // The description is stored under the source module's decorated name followed by
    // "_Description".
    mux.setProperty(ModulePropertiesHelper.getDecoratedModuleName(steps[0].getDrawElementValue()) + "_Description", "Orders from the shop");
    // The settings go onto the Multiplexer module, the target of the connection.
    steps[1].getDrawElementValue().getProperties().setProperties(mux.toMapProperty());

    // Looked up with its exact parameter types; the method is declared in TWFTooltipTool and is
    // not public.
    Method tooltip = TWFTooltipTool.class.getDeclaredMethod("getTooltipText", DrawSurface.class, DrawElement.class);
    tooltip.setAccessible(true);
    // Called with a null surface, so only the line is given.
    String text = (String) tooltip.invoke(new TWFTooltipTool(), null, line);
    assertTrue(text.contains("Orders from the shop"), text);
  }

  @Test
  void savedDiagramLoadsBack() throws Exception {
    I_Workflow workflow = invoice();
    DrawModel model = BPDToDrawModelConverter.convert(workflow);
    // Laid out first, so the saved positions are the layouter's and not only the imported ones.
    new BPDLayouter().layout(model);
    // The laid-out model is written back into the same workflow before saving.
    DrawModelToBPDConverter.convert(model, workflow);
    DefaultWorkflows workflows = new DefaultWorkflows();
    workflows.addFreeWorkflow(workflow);
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // The writer puts the workflows into bytes in memory; no file is involved.
    new DefaultWorkflowsWriter().write(workflows, saved);

    // The bytes are decoded as UTF-8 and read back. next() takes the only workflow that was saved.
    I_Workflow loaded = new DefaultWorkflowsReader().read(new StringReader(saved.toString(StandardCharsets.UTF_8))).getWorkflows().iterator().next();
    DrawModel loadedModel = BPDToDrawModelConverter.convert(loaded);
    // Same element count after the round trip, then one task's bounds compared exactly.
    assertEquals(model.size(), loadedModel.size());
    assertEquals(model.getDrawElementsByName("Archive").get(0).getBounds(), loadedModel.getDrawElementsByName("Archive").get(0).getBounds());
  }

  @Test
  void noteOnAFlowIsDrawnAgainWhenTheDiagramIsOpened() throws Exception {
    I_Workflow workflow = invoice();
    DrawModel model = BPDToDrawModelConverter.convert(workflow);
    // a text annotation joined to a flow, as the designer's association tool joins them (ConnectBPDElementsAction);
    // numbered last, the association comes before its flow among the saved diagram's transitions
    DrawElement note = BPDDrawElementFactory.createDrawElement("BPD_TextAnnotation", null, new Point(10, 10));
    model.add(note);
    // The first connection line of the model, which is a sequence flow of invoice.bpmn.
    ConnectionLine flow = model.getConnectionLines().get(0);
    Association association = new Association(note, flow);
    BPDDrawElementValue value = new BPDDrawElementValue();
    // The association settings are saved into a fresh value, which becomes the line's value.
    new BPMNAssociation().saveSettingsTo(value);
    association.setDrawElementValue(value);
    model.add(association);
    // The note and the association go into the workflow's modules and transitions.
    DrawModelToBPDConverter.convert(model, workflow);

    DrawModel opened = BPDToDrawModelConverter.convert(workflow);
    // Four flows and the association, so the association survives even though it comes before its
    // target flow.
    assertEquals(5, opened.getConnectionLines().size());
    List<Association> associations = opened.getDrawElementsByClass(Association.class);
    assertEquals(1, associations.size());
    // The reopened model has new objects, so the flow is matched by its id, not by reference.
    assertEquals(flow.getDrawElementValue().getId(), associations.get(0).getTarget().getDrawElementValue().getId());
  }

  @Test
  void diagramInNoGroupIsSavedFromTheLocalTree() throws Exception {
    // a new diagram not yet put in a group, saved as the local tree saves it for the workflow panel
    DefaultWorkflow workflow = new DefaultWorkflow("Orders");
    // The type key "bpd" for this diagram.
    workflow.setType("bpd");
    DefaultWorkflows workflows = new DefaultWorkflows();
    // The workflow sits directly under the root node, outside any group.
    new LocalWorkflowTree("Local").save(workflows, new LocalWorkflowTreeNode("root", "", workflow));
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    new DefaultWorkflowsWriter().write(workflows, saved);

    I_Workflow loaded = new DefaultWorkflowsReader().read(new StringReader(saved.toString(StandardCharsets.UTF_8))).getWorkflows().iterator().next();
    // One workflow came back and its name survived.
    assertEquals("Orders", loaded.getName());
  }

  @Test
  void exportedFileImportsBack() throws Exception {
    I_Workflow workflow = invoice();
    // the tasks as the designer keeps them (with their LoopType), written back into the workflow
    DrawModelToBPDConverter.convert(BPDToDrawModelConverter.convert(workflow), workflow);
    File file = exportBpmn(workflow, "invoice-export.bpmn");

    String xml = Files.readString(file.toPath());
    // The multi-instance send task is exported as a parallel multi-instance loop, matched as exact
    // text.
    assertTrue(xml.contains("<multiInstanceLoopCharacteristics isSequential=\"false\"/>"), xml);
    WizardErrors errors = new WizardErrors();
    I_Workflow back = importBpmn(file, errors);
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    // The same counts as the direct import in importGivesTheDiagramOfTheFile: five nodes and four
    // flows.
    assertEquals(5, back.getModules().size());
    assertEquals(4, back.getTransitions().size());
    assertEquals(new TreeSet<>(List.of("Archive", "Book invoice", "Notify")), names(BPDToDrawModelConverter.convert(back), Task.class));
  }

  @Test
  void exportedLanesImportBack() throws Exception {
    // claims.bpmn is imported and exported with no change in between.
    File file = exportBpmn(importBpmn("claims.bpmn"), "claims-export.bpmn");

    WizardErrors errors = new WizardErrors();
    I_Workflow back = importBpmn(file, errors);
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    DrawModel model = BPDToDrawModelConverter.convert(back);
    assertEquals(new TreeSet<>(List.of("Assessor", "Clerk")), names(model, PoolLane.class));
    // 4 tasks, 3 gateways and 4 events make the 11 flow nodes of claims.bpmn, with 11 flows
    // between them.
    assertEquals(4, model.getDrawElementsByClass(Task.class).size());
    assertEquals(3, model.getDrawElementsByClass(Gateway.class).size());
    assertEquals(4, model.getDrawElementsByClass(BaseEvent.class).size());
    assertEquals(11, model.getConnectionLines().size());
  }

  @Test
  void subProcessShapeWithoutExpandedFlagImports() throws Exception {
    // a sub-process whose diagram shape leaves out the optional isExpanded attribute
    Path file = Files.writeString(tmp.resolve("sub.bpmn"), "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
        + " xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\" xmlns:dc=\"http://www.omg.org/spec/DD/20100524/DC\""
        + " id=\"defs\" targetNamespace=\"http://example.org/sub\"><process id=\"p\"><subProcess id=\"sp\" name=\"Handle\">"
        + "<task id=\"t\" name=\"Check\"/></subProcess></process><bpmndi:BPMNDiagram id=\"d\"><bpmndi:BPMNPlane id=\"pl\" bpmnElement=\"p\">"
        + "<bpmndi:BPMNShape id=\"sp_di\" bpmnElement=\"sp\"><dc:Bounds x=\"20\" y=\"20\" width=\"100\" height=\"60\"/></bpmndi:BPMNShape>"
        + "<bpmndi:BPMNShape id=\"t_di\" bpmnElement=\"t\"><dc:Bounds x=\"30\" y=\"30\" width=\"80\" height=\"40\"/></bpmndi:BPMNShape>"
        + "</bpmndi:BPMNPlane></bpmndi:BPMNDiagram></definitions>");
    WizardErrors errors = new WizardErrors();
    // The sub-process holds one task, and its shape has no isExpanded attribute.
    I_Workflow workflow = importBpmn(file.toFile(), errors);
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    // The first module that getModules returns is expected to be the sub-process, named "Handle".
    assertEquals("Handle", workflow.getModules().iterator().next().getName());
  }

  @Test
  void dataStoreWithoutCapacityImports() throws Exception {
    // an unnamed reference to a data store that leaves out the optional capacity attribute
    Path file = Files.writeString(tmp.resolve("store.bpmn"), "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
        + " xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\" xmlns:dc=\"http://www.omg.org/spec/DD/20100524/DC\""
        + " id=\"defs\" targetNamespace=\"http://example.org/store\"><dataStore id=\"ds\" name=\"Archive\"/><process id=\"p\">"
        + "<dataStoreReference id=\"dsr\" dataStoreRef=\"ds\"/></process><bpmndi:BPMNDiagram id=\"d\"><bpmndi:BPMNPlane id=\"pl\" bpmnElement=\"p\">"
        + "<bpmndi:BPMNShape id=\"dsr_di\" bpmnElement=\"dsr\"><dc:Bounds x=\"20\" y=\"20\" width=\"50\" height=\"50\"/></bpmndi:BPMNShape>"
        + "</bpmndi:BPMNPlane></bpmndi:BPMNDiagram></definitions>");
    WizardErrors errors = new WizardErrors();
    // The reference has no name of its own.
    I_Workflow workflow = importBpmn(file.toFile(), errors);
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    // The module is named "Archive", the name of the data store it refers to.
    assertEquals("Archive", workflow.getModules().iterator().next().getName());
  }

  @Test
  void choreographyTaskKeepsEachParticipantOfItsTopBand() throws Exception {
    // a choreography task of three participants: buyer and bank in the top band, seller at the bottom
    Path file = Files.writeString(tmp.resolve("pay.bpmn"), "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
        + " xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\" xmlns:dc=\"http://www.omg.org/spec/DD/20100524/DC\""
        + " id=\"defs\" targetNamespace=\"http://example.org/pay\"><choreography id=\"c\"><participant id=\"buyer\" name=\"Buyer\"/>"
        + "<participant id=\"bank\" name=\"Bank\"/><participant id=\"seller\" name=\"Seller\"/>"
        + "<choreographyTask id=\"t\" name=\"Pay\" initiatingParticipantRef=\"buyer\"><participantRef>buyer</participantRef>"
        + "<participantRef>bank</participantRef><participantRef>seller</participantRef></choreographyTask></choreography>"
        + "<bpmndi:BPMNDiagram id=\"d\"><bpmndi:BPMNPlane id=\"pl\" bpmnElement=\"c\">"
        + "<bpmndi:BPMNShape id=\"t_di\" bpmnElement=\"t\"><dc:Bounds x=\"20\" y=\"20\" width=\"100\" height=\"100\"/></bpmndi:BPMNShape>"
        + "<bpmndi:BPMNShape id=\"buyer_di\" bpmnElement=\"buyer\" participantBandKind=\"top_initiating\" choreographyActivityShape=\"t_di\">"
        + "<dc:Bounds x=\"20\" y=\"20\" width=\"100\" height=\"20\"/></bpmndi:BPMNShape>"
        + "<bpmndi:BPMNShape id=\"bank_di\" bpmnElement=\"bank\" participantBandKind=\"top_non_initiating\" choreographyActivityShape=\"t_di\">"
        + "<dc:Bounds x=\"20\" y=\"40\" width=\"100\" height=\"20\"/></bpmndi:BPMNShape>"
        + "<bpmndi:BPMNShape id=\"seller_di\" bpmnElement=\"seller\" participantBandKind=\"bottom_non_initiating\" choreographyActivityShape=\"t_di\">"
        + "<dc:Bounds x=\"20\" y=\"100\" width=\"100\" height=\"20\"/></bpmndi:BPMNShape>"
        + "</bpmndi:BPMNPlane></bpmndi:BPMNDiagram></definitions>");
    // Three participant bands: two with top kinds and one with a bottom kind, all on the task
    // shape t_di.
    WizardErrors errors = new WizardErrors();
    I_Workflow workflow = importBpmn(file.toFile(), errors);
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    // The task's settings are read from its module as a MapProperty.
    MapProperty pay = ModuleSpecificBaseElement.getMapProperty(workflow.getModules().iterator().next());
    // Buyer and bank are in the top band, so there are two entries there and one at the bottom.
    assertEquals(2, ((ListProperty) pay.get("ParticipantsAtTop")).getPropertyArray().length);
    assertEquals(1, ((ListProperty) pay.get("ParticipantsAtBottom")).getPropertyArray().length);
  }

  @Test
  void multiInstanceTaskWithoutItsLoopSettingsChangesItsType() throws Exception {
    // the send task's multi-instance loop as an XPDL import stores it: the loop type, no loop settings
    I_Workflow workflow = invoice();
    // Throws NoSuchElementException if invoice.bpmn has no module named "Notify".
    I_WorkflowModule notify = workflow.getModules().stream().filter(m -> "Notify".equals(m.getName())).findFirst().get();
    // The loop settings are removed, while the loop type stays as set by the import.
    ModuleSpecificBaseElement.getMapProperty(notify).removeProperty("LoopCharacteristics");
    BPDViewImgGen view = new BPDViewImgGen();
    view.setModel(BPDToDrawModelConverter.convert(workflow));
    Task task = (Task) view.getModel().getDrawElementsByName("Notify").get(0);
    // the task's context menu: Change type to service task
    new ChangeTaskTypeAction(view, task, BPMNTaskType.Service).perform(null);
    assertEquals(BPMNTaskType.Service, task.getModuleSpecificDataObject().getTaskType());
    // The loop type stays multi-instance after the change of task type.
    assertEquals(BPMNLoopType.MultiInstance, task.getModuleSpecificDataObject().getLoopType());
  }

  /** An ARIS model of one function, the function with the models assigned to it. */
  private static String arisModel(String model, String function, String linkedModels) {
    // Builds one function definition and one model whose only occurrence points to it.
    // arisModel("Credit", "Score", null) gives "ObjDef.Score" and "Model.Credit" with no
    // LinkedModels attribute. The values go in unescaped, so only plain names are passed.
    return "<ObjDef ObjDef.ID=\"ObjDef." + function + "\" SymbolNum=\"ST_FUNC\"" + (linkedModels == null ? "" : " LinkedModels.IdRefs=\"" + linkedModels + "\"")
        + "><AttrDef AttrDef.Type=\"AT_NAME\"><AttrValue>" + function + "</AttrValue></AttrDef></ObjDef><Model Model.ID=\"Model." + model
        + "\" Model.Type=\"MT_EEPC\"><AttrDef AttrDef.Type=\"AT_NAME\"><AttrValue>" + model + "</AttrValue></AttrDef><ObjOcc ObjOcc.ID=\"ObjOcc."
        + function + "\" ObjDef.IdRef=\"ObjDef." + function + "\" SymbolNum=\"ST_FUNC\"><Position Pos.X=\"100\" Pos.Y=\"100\"/></ObjOcc></Model>";
  }

  @Test
  void arisFunctionWithAnAssignedModelLinksToItsWorkflow() throws Exception {
    // the ARIS import: the order's function has the credit model assigned; the shipping's has none
    Path file = Files.writeString(tmp.resolve("orders.aml"), "<AML><Group>" + arisModel("Order", "Check", "Model.Credit")
        + arisModel("Credit", "Score", null) + arisModel("Shipping", "Pack", null) + "</Group></AML>");
    // The reader is built with false and reads the file into a set of workflows.
    I_Workflows workflows = new ARISBPDReader(false).read(file.toFile());
    // The workflow is found by its model's name; it holds the single function Check.
    I_WorkflowModule check = workflows.getWorkflowById("Order").getModules().iterator().next();
    assertTrue(check.hasWorkflowLinks());
    // Check's LinkedModels value "Model.Credit" is the id of the Credit model, which becomes the
    // linked workflow's name.
    assertEquals("Credit", check.getWorkflowLinks().iterator().next().getWorkflowName());
    assertEquals(1, check.getWorkflowLinks().size());
    // Shipping's function has no LinkedModels attribute, so it has no links.
    assertFalse(workflows.getWorkflowById("Shipping").getModules().iterator().next().hasWorkflowLinks());
  }

  @Test
  void eventSettingsWithTheTimeoutFieldClearedApply() throws Exception {
    // the intermediate event's settings tab, its timeout field emptied, then applied
    BPMNIntermediateEvent event = new BPMNIntermediateEvent();
    IntermediateEventSettingsPane pane = new IntermediateEventSettingsPane();
    // The fields are filled from a new event, then the field named "Timeout" is cleared. find
    // returns null if no such component exists, and the cast then throws NullPointerException.
    pane.setUIFieldsFrom(event);
    ((JTextComponent) find(pane, "Timeout")).setText("");
    pane.setUIFieldsTo(event);
    // With the field empty, applying the settings leaves the event with 60 seconds.
    assertEquals(60, event.getTimeoutInSeconds());
  }

  @Test
  void classDiagramWithLinesEndingOnEachOtherSaves() throws Exception {
    // two associations between two classes, the end of each dragged onto the other line
    DrawModel classes = new DefaultDrawModel();
    DrawElement order = ConstraintsDiagramElementFactory.createDrawElement("cdClass", new Point(10, 10));
    DrawElement item = ConstraintsDiagramElementFactory.createDrawElement("cdClass", new Point(300, 10));
    AssociationConnectionLine first = new AssociationConnectionLine(order, item);
    // The second association runs from item to the first line, not to a shape.
    AssociationConnectionLine second = new AssociationConnectionLine(item, first);
    // The first line's end is set onto the second line, so the two lines end on each other.
    first.setAsTarget(second);
    List.of(order, item, first, second).forEach(classes::add);
    I_Workflow workflow = new DefaultWorkflow("Orders");
    DrawModelToConstraintsDiagramConverter.convert(classes, workflow);
    // Only the two classes become modules; the associations are not counted.
    assertEquals(2, workflow.getModules().size());
  }

  /** A variable of a workflow's deployment, with its local value and its value on the remote system "Prod". */
  private static DeploymentTableRow variable(String name, String local, String prod) {
    // Every row belongs to the module "Mapper".
    DeploymentTableRow row = new DeploymentTableRow();
    row.setModuleName("Mapper");
    row.setPropertyName(name);
    row.setLocalSystemValue(local);
    // Index 0 is the first remote system, "Prod" in both tables below.
    row.setRemoteSystemValue(new RemoteSystemValue(prod), 0);
    return row;
  }

  @Test
  void deploymentVariablesSortedTakeTheLocalValueIntoTheCellChosen() throws Exception {
    String out = underXvfb(DeploymentCase.class);
    // Currency keeps its Prod value USD, and Timeout gets its local value 30 in place of 60.
    assertTrue(out.contains("PROD VALUES: Currency=USD Timeout=30"), out);
  }

  /** In the child JVM, as the table's context menu needs a screen: a cell of the sorted table takes its local value. */
  static class DeploymentCase {
    public static void main(String[] args) throws Exception {
      IBISConfigurationSuite.handleLocales();
      // A model with one remote system, "Prod". Currency is row 0 and Timeout row 1.
      VariablesDeploymentTableModel variables = new VariablesDeploymentTableModel(new String[] {"Prod"});
      variables.appendRow(variable("Currency", "EUR", "USD"));
      variables.appendRow(variable("Timeout", "30", "60"));
      SwingUtilities.invokeAndWait(() -> {
        // The table is created and used on the event dispatch thread, and the wait returns once
        // the click is done.
        DeploymentTable table = new DeploymentTable(variables);
        // sorted by name downwards (two clicks on the header), Timeout shown first; its Prod cell takes the local value by its menu
        table.getRowSorter().toggleSortOrder(2);
        table.getRowSorter().toggleSortOrder(2);
        // Selects view row 0, column 4, which is Timeout's Prod cell.
        table.changeSelection(0, 4, false, false);
        for (Component item : table.getContextMenu().getComponents()) {
          // The menu item is found by its text from the language bundle, then clicked.
          if (item instanceof JMenuItem && BasePanel.getLangString("WorkflowDeployCopyValue").equals(((JMenuItem) item).getText())) {
            ((JMenuItem) item).doClick();
          }
        }
      });
      // Read by model rows. If the copy were applied by view row, it would land on Currency (model
      // row 0) and this check would show it.
      System.out.println("PROD VALUES: Currency=" + variables.getRow(0).getRemoteSystemValue(0).getValue() + " Timeout="
          + variables.getRow(1).getRemoteSystemValue(0).getValue());
      System.exit(0);
    }
  }

  /** The output of the class's main, run in a child JVM under an Xvfb of its own. */
  private static String underXvfb(Class<?> main) throws Exception {
    // try-with-resources closes the Xvfb when the method ends. Each main class gets its own log
    // file.
    try (Xvfb x = new Xvfb(70, tmp.resolve("xvfb-" + main.getSimpleName() + ".log").toFile())) {
      // Starts the java of the running JVM with user.home in the temporary directory and the class
      // path of the test run. The surefire property is used when it is set, and java.class.path
      // otherwise. getName gives the nested class's binary name, which the launcher accepts.
      ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
          "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
          "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()).redirectErrorStream(true);
      // The child draws on the Xvfb's display rather than any display the parent has.
      child.environment().put("DISPLAY", ":" + x.display);
      // Reads until the child's output ends, which is why each child main ends with System.exit.
      return new String(child.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void deploymentRowOfMultilineValuesKeepsOneHeightWhenPaintedAgain() throws Exception {
    // a query of two lines, on Prod the same, on Test of four lines: the row takes the height of the four
    VariablesDeploymentTableModel variables = new VariablesDeploymentTableModel(new String[] {"Prod", "Test"});
    // Two lines locally and on Prod. Test gets four lines below, and the row takes the height of
    // the four.
    DeploymentTableRow query = variable("Query", "select id\nfrom orders", "select id\nfrom orders");
    query.setRemoteSystemValue(new RemoteSystemValue("select id\nfrom orders\nwhere open\norder by id"), 1);
    variables.appendRow(query);
    // The first slot counts every setRowHeight(int, int) call. The second keeps the count after
    // the first paint.
    int[] heightsSet = {0, 0}; // the times a row height is set: in all, and by the first paint
    SwingUtilities.invokeAndWait(() -> {
      // Counts the calls to the per-row setRowHeight and passes them on unchanged.
      DeploymentTable table = new DeploymentTable(variables) {
        @Override
        public void setRowHeight(int row, int rowHeight) {
          heightsSet[0]++;
          super.setRowHeight(row, rowHeight);
        }
      };
      table.setSize(800, 200);
      // Laid out at 800x200 before painting, as a shown table would be.
      table.doLayout();
      BufferedImage image = new BufferedImage(800, 200, BufferedImage.TYPE_INT_ARGB);
      table.paint(image.getGraphics());
      // The count as it stands after the first paint.
      heightsSet[1] = heightsSet[0];
      table.paint(image.getGraphics());
    });
    // The second paint sets no row height again.
    assertEquals(heightsSet[1], heightsSet[0]); // painted again, the row keeps its height
  }

  /** The settings page of the XPDL export wizard, as the wizard shows it after its file page. */
  private static ExportXPDLSettingsPanel xpdlSettings(ExportXPDLWizard wizard) {
    // The page is taken from the wizard's deck by its key and cast to the settings panel type.
    ExportXPDLSettingsPanel settings = (ExportXPDLSettingsPanel) wizard.getDeck().getAddedPanel(ExportXPDLWizard.PANEL_XPDLSETTINGS);
    // Set up, then prepared for showing, in the order the wizard uses when it shows the page.
    settings.initialize();
    settings.prepareBeforeShow();
    return settings;
  }

  /** The component of the page by its name. */
  private static Component find(Component component, String name) {
    // Only I_IBISComponent parts have a component name, and the component itself is checked before
    // its children.
    if (component instanceof I_IBISComponent && name.equals(((I_IBISComponent) component).getComponentName())) {
      return component;
    }
    // A depth-first search that returns the first match. Components that are not containers have
    // no children.
    for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
      Component found = find(child, name);
      if (found != null) {
        return found;
      }
    }
    // Null when nothing in the tree has the name.
    return null;
  }

  @Test
  void xpdlExportWritesTheSettingsTakenLast() throws Exception {
    ExportXPDLWizard wizard = new ExportXPDLWizard(new LocalWorkflowTreeNode("root", "", importBpmn("claims.bpmn")));
    ExportXPDLSettingsPanel settings = xpdlSettings(wizard);
    // Next on the settings as they are; Back, paging ticked, Next again; Finish
    assertFalse(settings.validatePanel().existErrors());
    ((AbstractButton) find(settings, "Paging")).doClick();
    // Validated again, so the later settings are the ones taken.
    assertFalse(settings.validatePanel().existErrors());
    File file = tmp.resolve("claims.xpdl").toFile();
    // The export file is given under the literal key "property_export_file".
    wizard.getModel().setProperty("property_export_file", file.getPath());
    // Same reflective call as in exportBpmn: finishWizard must be declared in ExportXPDLWizard
    // itself.
    Method finish = ExportXPDLWizard.class.getDeclaredMethod("finishWizard");
    finish.setAccessible(true);
    finish.invoke(wizard);
    // Paging from the second validation reached the file, since the file has a Pages element.
    assertTrue(Files.readString(file.toPath()).contains("<Pages>"), file.toString());
  }

  @Test
  void xpdlExportScaleWithTwoPointsIsAnInputError() throws Exception {
    ExportXPDLSettingsPanel settings = xpdlSettings(new ExportXPDLWizard(new LocalWorkflowTreeNode("root", "", invoice())));
    // scaling ticked, the X factor typed with two points, which the field's digits-and-points filter lets through
    ((CheckBoxedGroupPanel) find(settings, "ExportXPDLSettings")).getCheckBox().doClick();
    ((JTextComponent) find(settings, "XScale")).setText("1.2.5");
    // Exactly one error, the X scale message. Any other error also makes this check fail.
    assertEquals(List.of("The scale factor for X coordinates must be greater than zero."), settings.validatePanel().getErrors());
  }

  /** The workflow as XPDL for the ITP vendor (its preset: bottom-left origin, scaled, connector graphics). */
  private static Document xpdlForItp(I_Workflow workflow) {
    // The preset is chosen by the name given in the constructor, and XPDL version 2.2 is set on
    // it.
    XPDLConversionSettings settings = new XPDLConversionSettings("ITP");
    settings.setXpdlVersion("2.2");
    XPDLDocumentFactory factory = new XPDLDocumentFactory(settings);
    // A fresh WizardProtocol is set as the report before the document is made.
    factory.setReport(new WizardProtocol());
    return factory.createXpdlDocumentFromWorkflow(workflow);
  }

  @Test
  void xpdlExportOfASubProcessKeepsActivitySetsBeforeActivities() throws Exception {
    // the claims with the policy check as a (collapsed) sub process
    File claims = tmp.resolve("claims-subprocess.bpmn").toFile();
    // Replaced as exact text: if claims.bpmn does not contain this element literally, the file
    // stays unchanged.
    Files.writeString(claims.toPath(), Files.readString(Path.of(DesignerJobsTest.class.getResource("claims.bpmn").toURI()))
        .replace("<userTask id=\"policy\" name=\"Check policy\"/>", "<subProcess id=\"policy\" name=\"Check policy\"/>"));
    WizardErrors errors = new WizardErrors();
    I_Workflow workflow = importBpmn(claims, errors);
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    // local-name() matches the element whatever its namespace. The first WorkflowProcess found is
    // the one checked.
    Element process = (Element) xpdlForItp(workflow).selectSingleNode("//*[local-name()='WorkflowProcess']");
    // The exact names and order of the process's child elements: any child added, missing or moved
    // fails.
    assertEquals(List.of("ProcessHeader", "ActivitySets", "Activities", "Transitions"), process.elements().stream().map(Element::getName).toList());
  }

  @Test
  void xpdlExportOfACallActivityImportsBackAsAReusableSubProcess() throws Exception {
    // the claims with the policy check calling another process, exported as XPDL and imported back
    File claims = tmp.resolve("claims-call.bpmn").toFile();
    // The same exact-text replacement as above, now turning the task into a call activity.
    Files.writeString(claims.toPath(), Files.readString(Path.of(DesignerJobsTest.class.getResource("claims.bpmn").toURI()))
        .replace("<userTask id=\"policy\" name=\"Check policy\"/>", "<callActivity id=\"policy\" name=\"Check policy\"/>"));
    WizardErrors errors = new WizardErrors();
    I_Workflow workflow = importBpmn(claims, errors);
    assertFalse(errors.existErrors(), errors.getErrorsAsString());
    // The XPDL is written to a file, because the importer below reads files.
    Path xpdl = Files.writeString(tmp.resolve("claims-call.xpdl"), xpdlForItp(workflow).asXML());
    XPDLWorkflowFactory importer = new XPDLWorkflowFactory();
    importer.setReport(new WizardProtocol());
    // The re-imported module named "Check policy". get() throws NoSuchElementException if it is
    // missing.
    I_WorkflowModule policy = importer.parseFile(xpdl.toFile()).getModules().stream().filter(m -> "Check policy".equals(m.getName())).findFirst().get();
    assertEquals("SubProcess", policy.getType());
    // Read with a null default, so a missing SubProcessType shows as null rather than "Reusable".
    assertEquals("Reusable", ModuleSpecificBaseElement.getMapProperty(policy).getStringPropertyValue("SubProcessType", null));
  }

  @Test
  void xpdlExportConnectorsStartAndEndAtTheirActivities() throws Exception {
    Document xpdl = xpdlForItp(importBpmn("claims.bpmn"));
    // Every Transition in the document, matched by local name.
    for (Node transition : xpdl.selectNodes("//*[local-name()='Transition']")) {
      // The transition's coordinates in document order: the first point is its start and the last
      // its end.
      List<Node> path = transition.selectNodes(".//*[local-name()='Coordinates']");
      String[] ends = {((Element) transition).attributeValue("From"), ((Element) transition).attributeValue("To")};
      for (int end = 0; end < 2; end++) {
        // The first Coordinates under the activity whose Id is the From (or To) id.
        Element activity = (Element) xpdl.selectSingleNode("//*[local-name()='Activity'][@Id='" + ends[end] + "']//*[local-name()='Coordinates']");
        // The first path point is checked against From and the last against To.
        Element point = (Element) path.get(end == 0 ? 0 : path.size() - 1);
        // Compared as text, so equal values written differently, such as "100" and "100.0", count
        // as different.
        assertEquals(activity.attributeValue("XCoordinate") + "," + activity.attributeValue("YCoordinate"),
            point.attributeValue("XCoordinate") + "," + point.attributeValue("YCoordinate"), transition.asXML());
      }
    }
  }

  /**
   * The BPMN designer's tool pane as DiagramDesignerPanel makes it for the BPMN editor, before the server's tool profile
   * picks its groups. A tool button needs a screen (it is a drag source), so the pane is built in a child JVM under its
   * own Xvfb ({@link #main}): each tool's name, which is also its tooltip, is a text.
   */
  @Test
  void everyToolOfTheBpmnToolPaneHasAName() throws Exception {
    // The Xvfb is closed when the try block ends.
    try (Xvfb x = new Xvfb(70, tmp.resolve("xvfb.log").toFile())) {
      // The child runs this class's own main. The class path comes from the surefire property or
      // the JVM's own.
      ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
          "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
          DesignerJobsTest.class.getName()).redirectErrorStream(true);
      child.environment().put("DISPLAY", ":" + x.display);
      String out = new String(child.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Only the lines the child printed with "TOOL " are kept; any other output is ignored.
      List<String> tools = out.lines().filter(line -> line.startsWith("TOOL ")).toList();
      // More than 70 tools are expected in the pane.
      assertTrue(tools.size() > 70, out); // selection, pools, flows, tasks, events, gateways, artifacts, ...
      // The text after the first '=' is the action command. For example, "TOOL x=Task" gives
      // "Task", while "TOOL x=" is blank and fails.
      tools.forEach(tool -> assertFalse(tool.substring(tool.indexOf('=') + 1).isBlank(), tool));
    }
  }

  /** In the child JVM: the BPMN tool pane's tools, one line each. */
  public static void main(String[] args) {
    // The text bundle is loaded first, so the tools' names are taken from it.
    IBISConfigurationSuite.handleLocales();
    // The pane is built on a new BPDEdit, with the tool-profile lookup overridden.
    BPDToolsPane pane = new BPDToolsPane(new BPDEdit()) {
      @Override
      public ToolProfilesManager.ToolProfile getLastUsedProfile() {
        // With no profile, the pane is printed before any profile picks its groups.
        return null; // the logged-in server's tool profile
      }
    };
    // One line per tool button: "TOOL", its identifier, '=', and its action command.
    pane.getToolButtonsContainer().getToolButtons().forEach(tool -> System.out.println("TOOL " + tool.getIdentifier() + "=" + tool.getActionCommand()));
    // Ends the child even if AWT threads are still running, so the parent's read of the output can
    // finish.
    System.exit(0);
  }
}
