/*
 * Lets the user pick an existing constraints diagram from the server workflow tree and hands it to
 * an XML panel as an XSD document. Call userInteraction first: it collects all workflows of type
 * "constraintsdiagram" and, if there are any, shows a dialog built on a filtered workflow tree. It
 * keeps that dialog only when the user did not cancel, and otherwise shows an information message.
 * load then reads the selection from the kept dialog. It takes the XSD of the first linked schema,
 * or generates one from the diagram, and records where the document lives. getLocationURI depends
 * on that state, so it is only meaningful after load.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoaderHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator.ConstraintsDiagramToSchemaConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator.ConverterOptions;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.DiagramTypesFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeModel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.net.URI;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class ResourceDiagramLoader implements XmlPanelLoader {
  private static final IBISTracer Tracer = IBISTracer.getTracer(ResourceDiagramLoader.class);

  /**
   * Writes generated or unparsable schemas to a temporary recover file; its recover file becomes
   * the location whenever no repository schema URI is known.
   */
  public XmlPanelLoaderHelper recoverHelper = new XmlPanelLoaderHelper();

  /**
   * Set by userInteraction; null means the user was not offered a choice or canceled, and load
   * then returns an empty container.
   */
  private ResourceDiagramLoaderDialog dialog;
  /**
   * Only used to name the workflow in the warning logged when its schema cannot be parsed.
   */
  private String resourceDiagramName = "";

  /**
   * Non-null only when the first linked schema of the loaded diagram has a parsed XSD document;
   * null selects the recover file as location.
   */
  private URI resourceDiagramRepositorySchemaURI;

  @Override
  public String getMenuEntry() {
    return BasePanel.getLangString("ConstraintsDiagram.xmlPanelLoader.menu");
  }

  @Override
  public Icon getMenuIcon() {
    return DiagramPopupHelper.RESOURCEDIAGRAM_IMAGEICON;
  }

  @Override
  public void userInteraction() {
    // Cleared first so a confirmed dialog from an earlier call cannot be loaded again after this
    // call finds no diagrams or is canceled.
    dialog = null;

    Collection<I_Workflow> resourceDiagrams =
        BasePanel.getWorkflowPanel().getServerWorkflowTree()
        .getAllWorkflows(new String[] { "constraintsdiagram" });
    // A null or empty collection skips the dialog entirely and leaves dialog null.
    if (resourceDiagrams != null && !resourceDiagrams.isEmpty()) {
      dialog = new ResourceDiagramLoaderDialog(BasePanel.myIBISConfigurationSuite);
      dialog.setPreferredSize(new Dimension(500, 500));
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.setVisible(true);
      // isCanceled is read right after setVisible returns, so load later sees either a confirmed
      // dialog or null.
      if (dialog.isCanceled()) {
        dialog = null;
      }
    }
    else {
      IBISMessage.getInstance().showInformation(
          BasePanel.getLangString("ConstraintsDiagram.xmlPanelLoader.noExistingDiagrams"));
    }
  }

  @Override
  public void userInteraction(Component parentComponent) {
    dialog = null;

    Collection<I_Workflow> resourceDiagrams =
        BasePanel.getWorkflowPanel().getServerWorkflowTree()
        .getAllWorkflows(new String[] { "constraintsdiagram" });
    if (resourceDiagrams != null && !resourceDiagrams.isEmpty()) {
      // The parent component must be a Frame; any other component type makes this cast throw a
      // ClassCastException.
      dialog = new ResourceDiagramLoaderDialog((Frame) parentComponent);
      dialog.setPreferredSize(new Dimension(500, 500));
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.setVisible(true);
      if (dialog.isCanceled()) {
        dialog = null;
      }
    }
    else {
      // Same message as the no-argument variant, but anchored on the given parent component.
      IBISMessage.getInstance().showInformation(
          parentComponent,
          BasePanel.getLangString("ConstraintsDiagram.xmlPanelLoader.noExistingDiagrams"));
    }
  }

  @Override
  public DataContainer load() throws VelnonexException {
    DefaultDataContainer result = new DefaultDataContainer();
    if (dialog == null) {
      return result;
    }

    // The tree's lead selection at the time load runs decides which diagram is used.
    I_Workflow selectedWorkflow = dialog.getSelectedDiagram();
    resourceDiagramName = selectedWorkflow.getName();
    // Reset so a schema URI from a previous load does not survive when this diagram has no parsed
    // schema.
    resourceDiagramRepositorySchemaURI = null;

    Document schemaDocument;
    if (!selectedWorkflow.getSchemas().isEmpty()) {

      // Only the first schema from the iterator is used, even when the workflow has several.
      WorkflowSchema workflowSchema = selectedWorkflow.getSchemas().getSchemasIterator().next();
      // A null XSD document means parsing failed; the errors are logged, an empty document is used
      // instead and the URI stays null.
      if (workflowSchema.getXsdDocument() != null) {
        resourceDiagramRepositorySchemaURI = workflowSchema.getSchemaURI();
        schemaDocument =
            workflowSchema.getXsdDocument().getXmlDefinition();
      }
      else {
        Tracer.warn("Could not load schema from workflow '" + resourceDiagramName + "': "
              + workflowSchema.getXsdParsingErrors());
        schemaDocument = DocumentHelper.createDocument();
      }
    }
    else {
      // With no linked schema, an XSD is generated from the diagram itself using the converter's
      // default options for this workflow.
      ConverterOptions converterOptions =
          ConverterOptions.getDefaultForWorkflow(selectedWorkflow);

      schemaDocument = new ConstraintsDiagramToSchemaConverter(converterOptions)
          .createXsdDocument(selectedWorkflow, "", null)
          .getXmlDefinition();
    }
    result.setDataAsDocument(schemaDocument);

    // Only documents without a repository URI are written to the temp recover file, which gives
    // getLocationURI a target for them.
    if (resourceDiagramRepositorySchemaURI == null) {
      recoverHelper.writeRecoverFileInTemp(result.getDataAsDocument().getDocument());
    }

    result.setActiveMimeType(getMimeType());
    // getLocationURI reads the URI field set above, so this must come after the schema branch.
    result.setLocation(getLocationURI());
    result.setDocumentName(getDocumentName());
    return result;
  }

  @Override
  public boolean isLicenced() {
    return CurrentUser.canUsePlugin("Resource Diagram Designer");
  }

  private String getMimeType() {
    return "application/x-xsd+xml";
  }

  @Override
  public URI getLocationURI() {
    return resourceDiagramRepositorySchemaURI != null
        ? resourceDiagramRepositorySchemaURI
          : recoverHelper.getRecoverFile();
  }

  @Override
  public String getDocumentName() {
    // The name is always the dialog title text, never the selected diagram's name.
    return BasePanel.getLangString("ConstraintsDiagram.xmlPanelLoader.dialog.title");
  }

  private static class ResourceDiagramLoaderDialog extends AbstractDialog {

    private ResourceDiagramLoaderTree tree;

    public ResourceDiagramLoaderDialog(Frame owner) {
      super(owner);
      buildDialog();
    }

    @Override
    protected String getDialogTitle() {
      return BasePanel.getLangString("ConstraintsDiagram.xmlPanelLoader.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
      return BasePanel.getLangString("ConstraintsDiagram.xmlPanelLoader.dialog.description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return tree;
    }

    /**
     * Rejects a selection that is not a workflow node, such as a folder, and reports the error on
     * the tree.
     */
    @Override
    protected boolean validateDialog() {
      WorkflowTreeNode workflowTreeNode = tree.getSelectedWorkflowTreeNode();
      if (workflowTreeNode == null) {
        return showError(tree, "ConstraintsDiagram.xmlPanelLoader.dialog.noDiagramSelected");
      }
      return true;
    }

    @Override
    protected JComponent createInputPane() {
      // The tree label is the localized prefix plus the current user's name, and the tree is
      // filled with server workflows visible to that user, group and super group.
      tree = new ResourceDiagramLoaderTree(getLangString("WorkflowFromUser") + CurrentUser.getName());
      tree.setServerWorkflowsToTree(
          CurrentUser.getName(),
          CurrentUser.getGroup(),
          CurrentUser.getSuperGroup());

      JPanel panel = new JPanel(new BorderLayout());
      panel.add(ScrollPaneFactory.createScrollPane(tree), BorderLayout.CENTER);
      return panel;
    }

    /**
     * Returns null when nothing is selected or when the selected node is not a workflow.
     */
    public I_Workflow getSelectedDiagram() {
      WorkflowTreeNode workflowTreeNode = tree.getSelectedWorkflowTreeNode();
      if (workflowTreeNode != null) {
        return workflowTreeNode.getWorkflow();
      }
      return null;
    }

    @Override
    public String getComponentName() {
      return "ResourceDiagramLoader";
    }
  }

  private static class ResourceDiagramLoaderTree extends BaseWorkflowTree {

    public ResourceDiagramLoaderTree(String treeName) {
      super(treeName);

      WorkflowTreeModel workflowTreeModel = getTM();
      // The leaf filter lets workflow nodes show as leaves in this tree.
      workflowTreeModel.setLeafFilter(new WorkflowsLeafFilter());
      workflowTreeModel.setFilter(new DiagramTypesFilter(StringUtil.remainder(
          new String[] { "constraintsdiagram" },
          I_Workflow.ALL_TYPES)));
    }

    public WorkflowTreeNode getSelectedWorkflowTreeNode() {
      // Only the lead selection counts; it is returned only when it is a WorkflowTreeNode that
      // reports isWorkflow.
      TreePath treePath = getLeadSelectionPath();
      if (treePath != null) {
        Object selectedNodeObject = treePath.getLastPathComponent();
        if (selectedNodeObject instanceof WorkflowTreeNode) {
          final WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) selectedNodeObject;
          if (workflowTreeNode.isWorkflow()) {
            return workflowTreeNode;
          }
        }
      }
      return null;
    }

    @Override
    public String getComponentName() {
      return "ResourceDiagramLoader";
    }
  }

  private static class WorkflowsLeafFilter implements TreeLeafFilter {

    @Override
    public boolean isLeaf(TreeNode treeNode) {
      if (treeNode instanceof ServerWorkflowTreeNode) {
        // A server node that is a workflow counts as a leaf even if it has children; every other
        // node keeps its own leaf status.
        return ((ServerWorkflowTreeNode) treeNode).isWorkflow() || treeNode.isLeaf();
      }
      return treeNode.isLeaf();
    }
  }
}
