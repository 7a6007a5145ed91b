/*
 * Property editor that shows a jump target as the text of a flat button and opens a dialog for
 * picking a workflow and a node when the button is clicked. The dialog lists server and local
 * workflows in two tabs above a draw surface. Choosing a tree entry sets the editor's shared
 * _workflowName field and loads that workflow's diagram, and adding a diagram element to the
 * selection records its label and id. If the dialog is not canceled, the editor stores the
 * combined target string and fires a property change.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.plugins.workflowconnector.TechnicalWorkflowDrawSurface;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorTree;
import com.l2fprod.common.beans.editor.AbstractPropertyEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class XulJumpEditor extends AbstractPropertyEditor
{
  /**
   * Holds the current value as a workflow name and node text joined by a comma, as built by
   * getJumpTarget.
   */
  private String _moduleName;
  
  /**
   * Written by the dialog's tree listeners and read by getJumpTarget; it lives on the editor, so
   * it keeps its last value across dialog openings.
   */
  private String _workflowName;
  
  public XulJumpEditor() {
    // The editor component of AbstractPropertyEditor; because it is set non-opaque below, the
    // white background set next is not painted.
    editor = new JButton();
    ((JButton)editor).setBorder(null);
    ((JButton)editor).setBackground(Color.WHITE);
    ((JButton)editor).setHorizontalAlignment(SwingConstants.LEFT);
    ((JButton)editor).setOpaque(false);
    editor.setFont(editor.getFont().deriveFont(Font.PLAIN));
    ((JButton)editor).addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent ae)
      {
        // The current value is handed in so the dialog can preselect that workflow and node; the
        // value is replaced only if the dialog reports it was not canceled.
        ModuleSelectionDialog dlg = new ModuleSelectionDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(),_moduleName);
        dlg.setVisible(true);
        if (! dlg.isCanceled())
        {
          _moduleName = dlg.getJumpTarget();
          // Null is passed for both old and new values, so listeners learn only that something
          // changed and must read getValue.
          firePropertyChange(null,null);
        }
      } 
    });
  }

  public Object getValue ()
  {
    return _moduleName;
  }

  public void setValue (Object value)
  {
    _moduleName = (String) value;
    if (value != null)
      ((JButton)editor).setText(_moduleName);
  }

  
  class ModuleSelectionDialog extends AbstractDialog{
    
    protected static final int SERVER_TAB_IDX = 0;
    protected static final int LOCAL_TAB_IDX = 1;
    
    private JPanel _panel;
    /** stored jump target in the form workflowname,nodename */
    private String _target = "";
    /**
     * Assigned in createInputPane; setVisible dereferences it.
     */
    private JSplitPane _splitter;
    

    public ModuleSelectionDialog (JFrame parent, String target){
      super(parent);
      // A null target keeps the empty default, so createInputPane finds no comma and preselects
      // nothing.
      if (target!=null)
        _target = target;
      
      buildDialog();
    }
    
    /** @return the stored jump target in the form workflowname,nodename  */
    public String getJumpTarget()
    {
      // Example: workflow Orders with a selected element labelled Check and id 12 gives
      // Orders,Check(12).
      return _workflowName + "," + _target;
    }
    
    @Override
    protected String getDialogTitle ()
    {
      return BasePanel.getLangString("XulPJumpEditorTitle");
    }
    
    @Override
    protected String getDialogDescription ()
    {
      return BasePanel.getLangString("XulJumpEditorDescription");
    }
    
    @Override
    protected JComponent getFirstFocusComponent ()
    {
      return _panel;
    }
    
    @Override
    protected boolean validateDialog ()
    {
      return true;
    }
    
    @Override
    public void setVisible (boolean b)
    {
      // Example: on a 1920 by 1080 screen the dialog is placed at (240, 30) with size 1440 by
      // 1020, three quarters wide, centred horizontally and 30 pixels clear at the top and bottom.
      Dimension dim = getToolkit().getScreenSize();
      Point loc = new Point((int)(dim.width*0.125), 30);
      Dimension size = new Dimension ((int)(dim.width*0.75), dim.height-60);
      setLocation(loc);
      setSize(size);
      super.setVisible(b);
      // A proportional divider location depends on the split pane's current size, so it is set
      // after the dialog has been sized and shown.
      _splitter.setDividerLocation(0.5);
    }
    
    @Override
    protected JComponent createInputPane ()
    {
      _panel = new JPanel (new BorderLayout());
      // Each element added to the selection model replaces _target with the element's
      // default-language name followed by its id in parentheses, the form the preselection code
      // below parses.
      final TechnicalWorkflowDrawSurface technicalWorkflowDrawSurface = new TechnicalWorkflowDrawSurface(){
        @Override
        public void drawElementAdded (SelectionModel pSelectionModel, DrawElement pDrawElement)
        {
          super.drawElementAdded(pSelectionModel, pDrawElement);
          DrawElementValue value = pDrawElement.getDrawElementValue();
          if (value != null)
          {
            _target = value.getName().getDefaultLanguageText() + 
                      "(" + value.getId() + ")";
          }
        }
      }; 
      SelectionTool selectionTool = new SelectionTool();
      selectionTool.install(technicalWorkflowDrawSurface);
      technicalWorkflowDrawSurface.installViewTools();
      
      //Server Workflow - Tree
      WorkflowConnectorTree serverWorkflowsTree = new WorkflowConnectorTree(
          getLangString("WorkflowFromUser") + CurrentUser.getName());
      serverWorkflowsTree.setServerWorkflowsToTree( CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
      serverWorkflowsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
        public void valueChanged (TreeSelectionEvent e)
        {
          // The last node of the selected path is used as the workflow name, both for the stored
          // target and for the lookup.
          _workflowName = e.getPath().getLastPathComponent().toString();
          WorkflowTreeNode wtn = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(_workflowName);
          // When no workflow is found for the name, the surface is emptied instead of keeping the
          // previous diagram.
          if (wtn == null)
            technicalWorkflowDrawSurface.setModel(null);
          else
          {
            DrawModel model = TechnicalWorkflowToDrawModelConverter.convert(wtn.getWorkflow(),TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram);
            technicalWorkflowDrawSurface.setModel(model);
          }
          technicalWorkflowDrawSurface.repaintDrawSurface();
        }
      });
      
      //Local Workflow-Tree
      final WorkflowConnectorTree localWorkflowsTree = new WorkflowConnectorTree(getLangString(WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS));
      localWorkflowsTree.setLocalWorkflowsToTree();
      localWorkflowsTree.getSelectionModel().addTreeSelectionListener( new TreeSelectionListener() {
        public void valueChanged (TreeSelectionEvent e)
        {
          _workflowName = e.getPath().getLastPathComponent().toString();
          // This lookup uses the local workflow tree.
          WorkflowTreeNode wtn = localWorkflowsTree.getWorkflowTreeNode(_workflowName);
          if (wtn == null)
            technicalWorkflowDrawSurface.setModel(null);
          else
          {
            DrawModel model = TechnicalWorkflowToDrawModelConverter.convert(wtn.getWorkflow(),TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
            technicalWorkflowDrawSurface.setModel(model);
          }
          technicalWorkflowDrawSurface.repaintDrawSurface();
        }
      });
      
      //Server-Local-Tab
      JTabbedPane workflowTreesTabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
      workflowTreesTabbedPane.addTab( BasePanel.getLangString("ServerWorkflowTree"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SERVER), ScrollPaneFactory.createScrollPane(serverWorkflowsTree));
      workflowTreesTabbedPane.addTab( BasePanel.getLangString("LocalWorkflowTree"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_LOCAL), ScrollPaneFactory.createScrollPane(localWorkflowsTree));
      
      //Workflow-Surface-Panel
      JScrollPane technicalWorkflowDrawSurfaceScrollPane = ScrollPaneFactory.createScrollPane(technicalWorkflowDrawSurface);
      technicalWorkflowDrawSurfaceScrollPane.setBorder(BorderFactory.createEtchedBorder());
      
      String workflowName= null, nodeId=null;
      // For preselection, a stored target such as Orders,Check(12) is split so that the text
      // before the comma is the workflow name and the text between the first '(' and the last ')'
      // is the node id, here Orders and 12.
      int commaIdx = _target.indexOf(',');
      if (commaIdx >= 0)
      {
        workflowName = _target.substring(0,commaIdx);
        commaIdx = _target.indexOf('(');
        if (commaIdx >= 0)
          nodeId = _target.substring(commaIdx+1, _target.lastIndexOf(')'));
        //select the workflow
        WorkflowTreeNode defaultNode = localWorkflowsTree.getWorkflowTreeNode(workflowName);
        // The local tree is searched first, so a name present in both trees opens on the local
        // tab.
        if (defaultNode != null)
        {
          workflowTreesTabbedPane.setSelectedIndex(LOCAL_TAB_IDX);
          localWorkflowsTree.showTreeNode(defaultNode);
        }
        else 
        {
          defaultNode = serverWorkflowsTree.getWorkflowTreeNode(workflowName);
          if (defaultNode != null)
          {
            workflowTreesTabbedPane.setSelectedIndex(SERVER_TAB_IDX);
            serverWorkflowsTree.showTreeNode(defaultNode);
          }
        }
        //scroll to the specified target
        if (nodeId != null && technicalWorkflowDrawSurface.getModel() != null)
        {
          // This step runs only if the surface already holds a model here; the element with the
          // stored id then becomes the only selection and is scrolled into view.
          DrawElement de = technicalWorkflowDrawSurface.getModel().getDrawElementById(nodeId);
          technicalWorkflowDrawSurface.getSelectionModel().removeAll();
          technicalWorkflowDrawSurface.getSelectionModel().add(de);
          technicalWorkflowDrawSurface.repaint();
          technicalWorkflowDrawSurface.scrollToDrawElementAlternative(de);
        }
      }

      // Trees go on top and the diagram below; the divider is placed at half height in setVisible.
      _splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      _splitter.setTopComponent(workflowTreesTabbedPane);
      _splitter.setBottomComponent(technicalWorkflowDrawSurfaceScrollPane);
  
      _panel.add (_splitter, BorderLayout.CENTER);
      
      return _panel;
    }

    
    @Override
    public String getComponentName ()
    {
      return "ModuleSelection";      
    }
  }

}
