/*
 * Swing toolset action that sends the diagrams selected in a workflow tree to the server for
 * validation and shows what comes back. perform builds a "Validate" XML request from the selected
 * nodes, serializes it into memory and passes the stream to the blocking client's testWorkflow. A
 * missing, empty or blank first result counts as success. Otherwise the first result is parsed as
 * XML and shown in ValidationResultsDialog. The cancelable flag decides whether success messages
 * are suppressed and whether the dialog keeps a cancel button, whose outcome callers read through
 * isCanceled. canPerform and canUseAction gate the action on the selection, the user's management
 * rights and a server configuration property.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.validation.XmlValidationPanelWrapper;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class WorkflowValidationAction extends AbstractToolsetAction
{
  private static final IBISTracer TRACER = IBISTracer.getTracer( WorkflowValidationAction.class );

  private final AbstractBaseTree<WorkflowTreeNode> workflowTree;
  /**
   * When true, success messages are suppressed and the results dialog keeps the inherited cancel
   * button, so the caller can learn through isCanceled whether the user backed out.
   */
  private final boolean cancelable;
  /**
   * Only ever set to true, in showResultsInPanel, so once canceled this instance reports canceled
   * for all later runs.
   */
  private boolean canceled = false;

  /**
   * Optional tag sent as the request root's tagName attribute, but only when it is non-null,
   * non-empty and not "Head" in any letter case.
   */
  protected String tagName;
  
  public WorkflowValidationAction( final AbstractBaseTree<WorkflowTreeNode> workflowTree, final boolean cancelable )
  {
    // No tag name, so the request root gets no tagName attribute.
    this( workflowTree, cancelable, null );
  }
  
  public WorkflowValidationAction(final AbstractBaseTree<WorkflowTreeNode> workflowTree, final boolean cancelable, final String tagName )
  {
    super( BasePanel.getLangString( "WorkflowValidate" ) );
    this.workflowTree = workflowTree;
    this.cancelable = cancelable;
    this.tagName = tagName;
  }


  public AbstractBaseTree<WorkflowTreeNode> getWorkflowTree()
  {
    return this.workflowTree;
  }


  @Override
  public void perform( final ActionEvent event ) throws VelnonexException
  {
    // The request is built before the client check and reflects the tree selection at the moment
    // the action fires.
    Document validationDocument = createInputDocument();
    
    I_IBISClientInterface client = IBISClient.getBlockingInstance();
    // Without a client instance the action ends silently, with no message to the user.
    if( client == null ) {
      return;
    }
    FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
    // The request is serialized into an in-memory buffer so that the client can be handed an input
    // stream over it.
    XmlUtil.documentToOutputStream( validationDocument, stream );
    try
    {
      // Only VelnonexException from this call is caught here; parse failures of the answer are
      // handled inside showResultsInPanel.
      List<String> results = client.testWorkflow( CurrentUser.getName(), "Diagrams@@@Validate", "", stream.getInputStream(),
          new IBISPropertyHandler() );
      showResultsInPanel( results );
    }
    catch( VelnonexException ex )
    {
      TRACER.error( "Could not validate", ex );
      IBISMessage.getInstance().showError( getWorkflowTree(), ex );
    }
  }


  private ArrayList<WorkflowTreeNode> getWorkflowTreeNodes()
  {
    final ArrayList<WorkflowTreeNode> workflowTreeNodes = new ArrayList<WorkflowTreeNode>();
    List<WorkflowTreeNode> selectedNodes = getWorkflowTree().getSelectedNodes();
    // explore fills workflowTreeNodes from the selection, and that filled list becomes the
    // request's Diagram entries.
    LocalWorkflowDeleteAction.explore( selectedNodes, workflowTreeNodes );
    return workflowTreeNodes;
  }


  private void showResultsInPanel( List<String> results )
  {
    // No findings: a message is shown only in non-cancelable mode, so cancelable callers see
    // nothing and canceled stays unchanged.
    if( results == null || results.isEmpty() )
    {
      if (!cancelable) {
        IBISMessage.getInstance().showSuccess( getWorkflowTree(), getLangString("ValidationWorkflow.result.success.message") );
        }
    }
    else
    {
      // Only the first result string is used; any further entries are ignored.
      String resultString = results.get( 0 );
      if( StringUtil.isSet( resultString ) )
      {
        try
        {
          // The text is turned into bytes in the server encoding and parsed; any encoding or parse
          // failure falls into the catch below and is shown as an error.
          Document document = XmlUtil.getDocument( resultString.getBytes( ServerConfiguration.getServerEncoding() ) );

          ValidationResultsDialog validationResultsDialog = new ValidationResultsDialog( BasePanel.myIBISConfigurationSuite, document, cancelable );
          validationResultsDialog.pack();
          validationResultsDialog.setLocationRelativeToOwner();
          validationResultsDialog.setVisible(true);
          // The canceled state is read after setVisible returns, and only in cancelable mode.
          if(cancelable && validationResultsDialog.isCanceled()){
            canceled = true;
  }
        }
        catch( Exception ex )
        {
          IBISMessage.getInstance().showError( getWorkflowTree(), ex );
        }
      }
      else {
        // A blank first result is treated the same as an empty list.
        if (!cancelable) {
        IBISMessage.getInstance().showSuccess( getWorkflowTree(), getLangString("ValidationWorkflow.result.success.message") );
      }
    }
    }
  }


  /**
   * Builds the validation request listing every selected diagram with its user and user group.
   */
  protected Document createInputDocument()
  {
    ArrayList<WorkflowTreeNode> workflowTreeNodes = getWorkflowTreeNodes();
    Document validationDocument = DocumentFactory.getInstance().createDocument();
    Element rootElement = validationDocument.addElement( "Validate" );
    // Example: tagName "head" adds no attribute, while "Draft" produces tagName="Draft" on the
    // root.
    if( tagName != null && !tagName.equalsIgnoreCase( "" ) && !tagName.equalsIgnoreCase( "Head" ) )
    {
      rootElement.addAttribute( "tagName", tagName );
    }
    // Each node becomes a Diagram element with the workflow name as text; for example, user "u1"
    // with a null group gives <Diagram User="u1">name</Diagram>.
    for( WorkflowTreeNode workflowTreeNode : workflowTreeNodes )
    {
      I_Workflow workflow = workflowTreeNode.getWorkflow();
      Element el = rootElement.addElement( "Diagram" );
      el.addText( workflow.getName() );
      String user = workflowTreeNode.getUser();
      String userGroup = workflowTreeNode.getUserGroup();
      if( user != null && !user.isEmpty() )
      {
        el.addAttribute( "User", user );
      }
      if( userGroup != null && !userGroup.isEmpty() )
      {
        el.addAttribute( "UserGroup", userGroup );
      }
    }
    return validationDocument;
  }


  /**
   * Shows the server's result document in an XML tree panel; in non-cancelable mode its only
   * button is the cancel action relabelled as Ok.
   */
  private static class ValidationResultsDialog extends AbstractDialog
  {
    private final transient Document document;
    private final boolean cancelable;


    public ValidationResultsDialog( final Component owner, final Document document, final boolean cancelable )
    {
      super( owner );
      this.document = document;
      this.cancelable = cancelable;
      buildDialog();
    }


    @Override
    protected JComponent getFirstFocusComponent()
    {
      return null;
    }


    @Override
    protected boolean validateDialog()
    {
      // There is no input to check, so confirming is always allowed.
      return true;
    }


    @Override
    protected String getDialogTitle()
    {
      return getLangString( "ValidationWorkflow.result.error.title" );
    }


    @Override
    protected String getDialogDescription()
    {
      return "";
    }


    @Override
    protected String getCancelButtonLabelKey()
    {
      // In non-cancelable mode this and the next two overrides swap the label, mnemonic and icon
      // keys so that the cancel action appears as an Ok button.
      return cancelable ? super.getCancelButtonLabelKey() : "Ok";
    }


    @Override
    protected String getCancelButtonLabelMnemonicKey()
    {
      return cancelable ? super.getCancelButtonLabelMnemonicKey() : "Ok_MNEMONIC";
    }


    @Override
    protected String getCancelButtonImageIconName()
    {
      return cancelable ? super.getCancelButtonImageIconName() : "16x16/colored/submit_16.png";
    }


    @Override
    protected JComponent createButtonPane()
    {
      if( cancelable )
      {
        return super.createButtonPane();
      }
      else
      {
        // Assigns the inherited cancelAction and cancelButton fields and builds a pane with that
        // single button.
        cancelAction = new CancelAction();
        cancelButton = IBISComponentFactory.createButton( cancelAction ).withName( "Cancel" );
        return new DialogButtonsPanel( cancelButton );
      }
    }


    @Override
    protected JComponent createInputPane()
    {
      final XmlPanel editor = XmlValidationPanelWrapper.createWrappedXmlPanel();
      // Rows are not merged or flattened, dragging is off, and the open, save, save-as and new
      // menu items are disabled, while editing stays enabled.
      editor.getTreeComponent().getTreeModel().setDistinct( false );
      editor.getTreeComponent().getTreeModel().setValuesAsRows( false );
      editor.getTreeComponent().setDrag( false );
      editor.setOpenItemEnable( false );
      editor.setSaveItemEnable( false );
      editor.setSaveAsItemEnable( false );
      editor.setEditableItemEnable( true );
      editor.setEditable( true );
      editor.setNeuItemEnable( false );
      editor.setPreferredSize( new Dimension( 600, 500 ) );
      // Namespace prefixes are collected from the result document and given to the panel.
      NamespaceAware nsa = new NamespaceAware();
      nsa.parse( document );
      editor.setNamespaceAware( nsa );
      JPanel panel = new JPanel( new BorderLayout() );
      panel.setBorder( INPUT_PANE_BORDER );
      panel.add( editor, BorderLayout.CENTER );
      return panel;
    }


    @Override
    public String getComponentName()
    {
      return "ValidationResults";
    }
  }
  
  
  public boolean isCanceled() {
    return canceled;
  }

  @Override
  public boolean canPerform()
  {
    // Enabled only when the base class allows it, at least one node is selected, and the current
    // user has management rights for every selected node; one node without rights disables it.
    if( super.canPerform() && getWorkflowTree().getSelectedNodeCount() > 0 )
    {
      List<WorkflowTreeNode> selectedNodes = getWorkflowTree().getSelectedNodes();
      for( WorkflowTreeNode node : selectedNodes )
      {
        if( !BaseWorkflowTree.hasCurrentUserManagementRightsForNode( node ) )
        {
          return false;
        }
      }
      return true;
    }
    else
    {
      return false;
    }
  }


  @Override
  public boolean canUseAction()
  {
    if( super.canUseAction() )
    {
      // The action is offered only when the server property ValidationWorkflow is set.
      return ServerConfiguration.getProperty( ServerConfiguration.ValidationWorkflow ).isSet();
    }
    else
    {
      return false;
    }
  }

}
