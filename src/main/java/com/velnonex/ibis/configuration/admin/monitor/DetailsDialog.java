/*
 * Shows the processing details of one workflow instance as an expandable tree table, with a
 * diagram of the selected row's workflow beneath it when every user-visible workflow has a row.
 * The constructor polls the details once and builds the table model, the tree and the panels;
 * doShow then opens the dialog, or returns false when there are no rows. Selecting a row draws
 * that row's workflow and selects its module in the diagram. Clicking a module in the diagram
 * selects the matching row. Error navigation walks the tree depth first and uses the shared
 * isSelected flag to stop every level of the search once a node with a message is reached.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.SelectNextErrorAction;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModuleRenderer;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorChooseModulePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Document;

public class DetailsDialog extends JDialog
{
   /**
    * Each debug message is built only after isDebugEnabled is checked, so no string is
    * concatenated when debugging is off.
    */
   private static final IBISTracer Tracer = IBISTracer.getTracer(DetailsDialog.class);

   // table columns
   private static final int WORKFLOW_NAME_COL = 0;
   /**
    * These are view indices. Removing column 9 from the view leaves the columns before it in
    * place, so indices 0, 1 and 4 keep pointing at the same columns.
    */
   private static final int MODULE_NAME_COL = 1;
   private static final int ERRORMESSAGE_COL = 4;
   /**
    * This column is removed from the view in the constructor, so it can only be read through
    * detailsTree.getModel().
    */
   private static final int WORKFLOW_VERSION = 9;

   private final DetailsTree detailsTree;
   
   private final Object _id;
   /**
    * The owner, name, module id and status of the reported module are kept so the module renderer
    * can mark that one module with its own status.
    */
   private final String _statusWorkflowOwner;
   private final String _statusWorkflowName;
   /**
    * Holds only the id part of the combined name-and-id string, which is the form the diagram
    * renderer compares against.
    */
   private final String _statusModuleId;
   private final String _statusWorkflowTag;
   private final ProcessStatus _statusModuleStatus;
   private final Component _callingComponent;
   /**
    * getRow reads this viewport to find which rows are on screen.
    */
   public JScrollPane scrollableDetailsTable;
   
   private TechnicalWorkflowDrawSurface technicalWorkflowDrawSurface;
   
   /**
    * Name of the workflow drawn in the surface, or null when none is drawn; a selection in the
    * same workflow reuses the drawing instead of converting the workflow again.
    */
   private String workflowInDisplay;
   
   /**
    * Set to true by checkOrSelectNextError as soon as a node with a message is found; every open
    * loop in the recursion tests it and stops, so it must be false before each search starts.
    */
   private boolean isSelected = false;
   
   /**
    * Created on first use by getNextErrorAction and reused for every popup after that.
    */
   private SelectNextErrorAction selectNextErrorAction;
   /**
    * Refresh button.
    */
   public IBISJButton refreshButton;

   /** Constructor for DetailsDialog.
    * 
    * @param callingComponent - the component that invoked this dialog
    * @param id - the id of the workflow instance
    * @param statusWorkflowOwner - owner of the workflow
    * @param statusWorkflowName - start workflow name (not tag-name)
    * @param statusWorkflowTag - optional tag
    * @param statusModuleNameAndId - combined Name and ID for this module
    * @param statusModuleStatus - status of this module 
    */
   public DetailsDialog(JFrame owner, Component callingComponent, PollMonitorDetails poller, Object id, String statusWorkflowOwner, String statusWorkflowName, String statusWorkflowTag, String statusModuleNameAndId,
		ProcessStatus statusModuleStatus)
   {
      super(owner);

      setTitle(poller.getDetailsTitle());
      setBackground(Color.white);      
      _callingComponent = callingComponent;
      _id = id;
      _statusWorkflowOwner = statusWorkflowOwner;
      _statusWorkflowName = statusWorkflowName;
      _statusWorkflowTag = statusWorkflowTag;
      _statusModuleId = WorkflowConnectorChooseModulePanel.getModuleId(statusModuleNameAndId);
      _statusModuleStatus = statusModuleStatus;

      PollMonitorDetails _poller = poller;
      // The details are polled once here; the response is the only data the table model gets at
      // construction.
      Document response = _poller.pollDetails(_id, _statusWorkflowTag);
      
      DetailsTableModel myTreeTableModel = new DetailsTableModel(_id, _statusWorkflowOwner, _statusWorkflowTag, response );
      detailsTree = new DetailsTree(myTreeTableModel, _id, this );

      // Hides the version column from the user; showWorkflowDiagram still reads it from the model.
      detailsTree.removeColumn(detailsTree.getColumnModel().getColumn(WORKFLOW_VERSION));

      detailsTree.addMouseListener(new MouseAdapter()
        {
        	@Override
          public void mouseClicked(MouseEvent e)
          {
            // A double click on a non-empty error message cell shows the full text in a message
            // box and then makes the dialog visible again.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2)
            {
               int row = detailsTree.rowAtPoint(e.getPoint());
               int col = detailsTree.columnAtPoint(e.getPoint());
               String info = detailsTree.getValueAt(row, col).toString();

               if (col == ERRORMESSAGE_COL && StringUtil.isSet(info))
               {
                  IBISMessage.getInstance().showInformation(DetailsDialog.this, info, "Details");
                  setVisible(true);
               }
            }
            // A right click on a non-empty error message cell opens a popup that offers the
            // next-error action.
            if (SwingUtilities.isRightMouseButton(e))
            {
              int row = detailsTree.rowAtPoint(e.getPoint());
              int col = detailsTree.columnAtPoint(e.getPoint());
              String info = detailsTree.getValueAt(row, col).toString();
              
              if (col == ERRORMESSAGE_COL && StringUtil.isSet(info))
              {
                 ISPopupMenu popupMenu = createPopupMenu();
                 popupMenu.show(e);
              }
            }
          }
        });

      // Events that are still adjusting are skipped, so the diagram is redrawn once for each final
      // selection.
      detailsTree.getSelectionModel().addListSelectionListener(
        new ListSelectionListener()
          {
        	@Override
            public void valueChanged(ListSelectionEvent e)
            {
              if (!e.getValueIsAdjusting())
              {
                DetailsDialog.this.showWorkflowDiagram();
              }
            }
          });

      // read table and test if all workflows are listed (have a table row) else hide drawSurface
      boolean hideDiagram = detailsTree.treeModel.allUserVisibleWorkflows.keySet().size() != detailsTree.treeModel.allTreeTableListedWorkflows.size();
      
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(createMainPanel(hideDiagram), BorderLayout.CENTER);
      panel.add(createButtonsPanel(), BorderLayout.SOUTH);

      getContentPane().add(panel);
      panel.setBackground(Color.white);

      // This selection fires the selection listener, so the first error's workflow is drawn before
      // the dialog is shown.
      selectFirstErrorMessageByDefault();
   }

   /**
    * A new menu is built on every right click, so the action's canUseAction check runs against the
    * current selection.
    */
   private ISPopupMenu createPopupMenu() {
		ISPopupMenu popupMenu = new ISPopupMenu();
		popupMenu.addOrNotActionMenuItem(getNextErrorAction());
		return popupMenu;
	}
   
    /**
     * canUseAction adds a dry run to the base check: it searches below the selected row without
     * selecting anything. selectNextError runs the same search in selection mode.
     */
    private AbstractToolsetAction getNextErrorAction() {
    	if(selectNextErrorAction == null){
    		selectNextErrorAction = new SelectNextErrorAction()
            {
        	    @Override
				public boolean canUseAction()
        	    {
        		if(super.canUseAction())
        		{
        		return DetailsDialog.this.checkOrSelectNextErrorMessage(false);
        		}
        		else
        		return false;
        	    }
        	    @Override
				public void selectNextError() throws VelnonexException
        	    {
        		DetailsDialog.this.checkOrSelectNextErrorMessage(true);
        	    }

         };
     }

    	return selectNextErrorAction;
   }
    
    /**
     * The search starts at the root. The root's message is "root", which the search does not treat
     * as an error, so it descends into the children.
     */
    public void selectFirstErrorMessageByDefault() {
    	 // receive tree model
       TreeNode rootTreeNode = (TreeNode) detailsTree.getTree().getModel().getRoot();
        // create the root path
         TreePath parent = new TreePath(rootTreeNode);
        // start in selection mode
        checkOrSelectNextError(parent, true);
	}
     
     /**
      * Searches depth first from parent for a node with a message. In selection mode it expands
      * nodes and selects the match; in check mode it only loads child data. In check mode the
      * result tells whether a match was found. In selection mode the caller tests isSelected
      * rather than the returned value.
      */
     boolean checkOrSelectNextError(TreePath parent, boolean isNextErrorCall)
       {
        boolean hasNextErrors = false;
        DetailsTableNode parentNode = (DetailsTableNode) parent.getLastPathComponent();
				// The starting node itself counts as a match when it has a message other than
				// "root".
				if(StringUtil.isSet(parentNode.getMessage()) && !("root").equals(parentNode.getMessage()))
    {
				    isSelected = true;
				    if(isNextErrorCall)
				    detailsTree.selectPath(parent);
        return true;
         }
         else
         {
        // Selection mode expands the path visibly so the match can be selected; check mode loads
        // the children without changing what is shown.
        if(isNextErrorCall)        
				    detailsTree.expandPath(parent, false, false);
        else
         	  detailsTree.loadChildNodeData(parent);
        
       
				if(parentNode.getChildCount() >= 0) {
					// The loop stops as soon as any deeper call has set isSelected, which also
					// ends every enclosing loop.
					Enumeration e = parentNode.children();
				    while (e.hasMoreElements() && !isSelected) {
				        // get next child
				        DetailsTableNode childTreeNode = (DetailsTableNode) e.nextElement();
				        TreePath childTreePath = parent.pathByAddingChild(childTreeNode);
				        if(StringUtil.isSet(childTreeNode.getMessage()))
		    {
						    isSelected = true;
						    if(isNextErrorCall)
				        {
						        detailsTree.selectPath(childTreePath);
						        return hasNextErrors;
        }
				        else
				        {
				        hasNextErrors = true;
				        return hasNextErrors;
				        }
    }
    else
				        hasNextErrors = checkOrSelectNextError(childTreePath, isNextErrorCall);
       	  
				        }
    }
       }
				    return hasNextErrors;
      }
       
       /**
        * Scans the rows below the current selection and runs the tree search from each row,
        * stopping at the first row where a match is found. With row 5 selected, rows 6 up to the
        * last row are tried. Nothing is searched when no row is selected. The row count is re-read
        * on every pass, so rows added by expanding nodes are scanned as well.
        */
       boolean checkOrSelectNextErrorMessage(boolean selectRow)
       {
    	   int currentSelectedRow = detailsTree.getSelectedRow();
    	   boolean hasMoreError = false;
    	   
				    for(int i = currentSelectedRow + 1; i < detailsTree.getRowCount(); i++)
				    {
				    	if(currentSelectedRow > -1)
				    {
				    		// Each row starts with isSelected cleared so that an earlier match
				    		// does not stop this row's search.
				    		isSelected = false;
    	    hasMoreError = checkOrSelectNextError(detailsTree.getTree().getPathForRow(i),  selectRow);
				    		if(isSelected)
				    	  break;
    		}
    }
				  // After a dry run, the originally selected row's path is selected again so that
				  // the selection stays on the row the user chose.
				  if(!selectRow) {
			TreePath currentPath = detailsTree.getTree().getPathForRow(currentSelectedRow);
    	   detailsTree.selectPath(currentPath);
    }
				    return hasMoreError;
        }

   /** Shows the dialog; returns false if no detail data is available.
    *  
    */
    public boolean doShow()
    {
       // Nothing is packed or shown when the poll returned no rows.
       if (detailsTree.getRowCount() == 0)
       {
    	  if (Tracer.isDebugEnabled())
    	    Tracer.debug("no detail data available for wfId=" + _id + " tag=" + _statusWorkflowTag);
          // no details available
          return false;
       }
       
       // pack must run before setLocationRelativeTo so the dialog is centred using its final size.
       pack();
       setLocationRelativeTo(_callingComponent);
       setVisible(true);
       
       KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
       // From here on, key events whose source is the diagram are sent to the table, so the
       // table's key actions also work while the diagram has focus.
       manager.addKeyEventDispatcher(new KeyEventsDispatcher(manager, technicalWorkflowDrawSurface, detailsTree));
       
       // When the selected workflow is already drawn, only the module selection and scrolling are
       // redone.
       showWorkflowDiagram();
       return true;
   }

   /**
    * We use this KeyEventDispatcher in order redirect all KeyEvents (from the TW-drawing panel) to the table of
    * the DetailsDialog. This is necessary to enable KeyEvent-activated Action for the table, even
    * if the user has changed the focus to the drawing panel by clicking on the canvas, and has not clicked on
    * the table.
    */
   private static class KeyEventsDispatcher implements KeyEventDispatcher {

      private final KeyboardFocusManager manager;
      private final JComponent fromComponent;
      private final JComponent toComponent;

      public KeyEventsDispatcher(KeyboardFocusManager manager, JComponent fromComponent, JComponent toComponent) {
         this.manager = manager;
         this.fromComponent = fromComponent;
         this.toComponent = toComponent;
      }

      @Override
      public boolean dispatchKeyEvent(KeyEvent e) {
         // Returning true consumes the event so it is not handed to the diagram as well; other
         // events go on through normal dispatch.
         if (e.getSource() == fromComponent) {
            manager.redispatchEvent(toComponent, e);
            return true; // consume the event
         }
         return false;
      }
   }

   /** this method constructs the upper main panel
    * 
    */
   private JPanel createMainPanel(boolean hideDiagram)
   {
	  int defaultVisibleTableRows;
	  // The table gets twice the rows when it does not share the space with the diagram.
	  if(hideDiagram)
	  defaultVisibleTableRows = 32;
	  else
      defaultVisibleTableRows =  16;

      // The preferred size is 90% of the calling component. For example, a 1000 by 800 caller
      // gives 900 by 720; if 16 rows take 320 pixels, the diagram gets max(400, 720 - 320) = 400.
      int preferredWidth = (int)(_callingComponent.getSize().width * 0.9);  // 90%
      int preferredHeight = (int)(_callingComponent.getSize().height * 0.9);  // 90%
      int preferredTableHeight = ComponentUtils.determineTableHeight(detailsTree, defaultVisibleTableRows);
      int preferredDiagramHeight =  Math.max(400, preferredHeight-preferredTableHeight);

      // The surface is created even when the diagram is hidden, because showWorkflowDiagram,
      // showModule and the key dispatcher all use it.
      technicalWorkflowDrawSurface = new TechnicalWorkflowDrawSurface();
      technicalWorkflowDrawSurface.installTools();
      // Module shapes are drawn with the renderer that adds a status marker from this dialog's
      // table.
      technicalWorkflowDrawSurface.setDrawElementRenderer(TechnicalWorkflowModule.class, new TWFModuleRenderer());
      JScrollPane technicalWorkflowDrawSurfaceScrollPane = ScrollPaneFactory.createScrollPane(technicalWorkflowDrawSurface);
      technicalWorkflowDrawSurfaceScrollPane.setBorder(BorderFactory.createEtchedBorder());
      technicalWorkflowDrawSurfaceScrollPane.setPreferredSize(new Dimension(preferredWidth, preferredDiagramHeight));

      scrollableDetailsTable = ScrollPaneFactory.createScrollPane(detailsTree);
      scrollableDetailsTable.setPreferredSize(new Dimension(preferredWidth, preferredTableHeight));
      scrollableDetailsTable.getViewport().setBackground(Color.white);
     
      JPanel panel = new JPanel(new BorderLayout());
      
      if(hideDiagram)
      {
    	  panel.add(scrollableDetailsTable, BorderLayout.CENTER);
      
      }
      else
      {
   
    	  // Only the split pane shows the diagram; when it is hidden the surface is never added to
    	  // the dialog.
    	  IBISJSplitPane splitPane = IBISComponentFactory.createVerticalSplitPane(scrollableDetailsTable, technicalWorkflowDrawSurfaceScrollPane).withName("Background");
    	  panel.add(splitPane, BorderLayout.CENTER);
      }

      return panel;
   }
 
   /** this method constructs the lower panel with the buttons
    * 
    */
   private JPanel createButtonsPanel()
   {
	   IBISJButton _okay = IBISComponentFactory.createButton(new AbstractAction(BasePanel.getLangString("Ok"))
         {
        	@Override
            public void actionPerformed(ActionEvent e)
            {
             // dispose releases the dialog's window resources.
             DetailsDialog.this.dispose();
            }
         }).withName("OK");

      refreshButton = IBISComponentFactory.createButton(new AbstractAction(BasePanel.getLangString("Refresh"))
        {
		  public void actionPerformed(ActionEvent e)
          {
			// Stops the table from rebuilding its columns from the model during the reload, so the
			// version column stays hidden.
			detailsTree.setAutoCreateColumnsFromModel(false);

			// Refresh only acts when a row is selected; with no selection it does nothing.
			int currentSelectedRow = detailsTree.getSelectedRow();
			if(currentSelectedRow > -1)
			{
				// The selected node and its parent are remembered as name paths and looked up
				// again after rejectProcessingsStates, instead of keeping references to the nodes.
				String[] selectedPath = TreeUtil.convertToTreePath((DetailsTableNode)detailsTree.getTree().getPathForRow(currentSelectedRow).getLastPathComponent());
				String[] selectedParentPath = TreeUtil.convertToTreePath((DetailsTableNode)((DetailsTableNode)detailsTree.getTree().getPathForRow(currentSelectedRow).getLastPathComponent()).getParent());
				detailsTree.rejectProcessingsStates();
				// The grandparent, the parent and then the selected node itself (only if
				// getChildSectionID is positive) are marked as not reloaded and expanded again, in
				// that order.
				DetailsTableNode selectedNode = (DetailsTableNode)TreeUtil.findTreeNodeByNames(detailsTree.getTree(), selectedPath).getParent().getParent();
				if(selectedNode != null)
				{
					selectedNode.isRealoadedFromServer = false;
					detailsTree.expandPath(TreeUtil.getTreePath(selectedNode), false, false);
				}
				selectedNode = (DetailsTableNode)TreeUtil.findTreeNodeByNames(detailsTree.getTree(), selectedParentPath);
				if(selectedNode != null)
				{
					selectedNode.isRealoadedFromServer = false;
					detailsTree.expandPath(TreeUtil.getTreePath(selectedNode), false, false);
    }
				selectedNode = (DetailsTableNode)TreeUtil.findTreeNodeByNames(detailsTree.getTree(), selectedPath);
				if(selectedNode != null && selectedNode.getChildSectionID() > 0)
				{
					selectedNode.isRealoadedFromServer = false;
					detailsTree.expandPath(TreeUtil.getTreePath(selectedNode), false, false);
    }
				// The row is reselected by its name path after the reload.
				detailsTree.selectPath(selectedPath);
    }
          }
		}).withName("Refresh");
      
      IBISJButton expandAllButton = IBISComponentFactory.createButton(new AbstractAction(BasePanel.getLangString("ExpandAll"))
        {
    	@Override
        public void actionPerformed(ActionEvent e)
          {
     			// Expands every node of the tree table.
     			detailsTree.expandAll();
          }
        }).withName("ExpandAll");

      JPanel panel = new JPanel();
      panel.add(_okay);
      panel.add(refreshButton);
      panel.add(expandAllButton);      
      return panel;
   }

   
   /**
    * Has three cases: the selected row's workflow is already drawn, so only the module is
    * selected; it is found among the user-visible workflows, so it is converted and drawn; or it
    * is not found, so the diagram is cleared.
    */
   private void showWorkflowDiagram()
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("showWorkflowDiagram()");

      int selectedRow = detailsTree.getSelectedRow();

      if (selectedRow >= 0)
      {
         String workflowName = detailsTree.getValueAt(selectedRow, WORKFLOW_NAME_COL).toString();
         String moduleNameAndId = detailsTree.getValueAt(selectedRow, MODULE_NAME_COL).toString();
         
         if(workflowName.equals(workflowInDisplay))
         {
             if (Tracer.isDebugEnabled())
           	    Tracer.debug("showWorkflowDiagram(): The workflow '" + workflowName + "' is already in display.");
           showModule(moduleNameAndId);
         }
         else if (detailsTree.treeModel.allUserVisibleWorkflows.containsKey(workflowName))
         {
         if (Tracer.isDebugEnabled())
        	 Tracer.debug("showWorkflowDiagram(): Displaying the workflow '" + workflowName + "'.");

         I_Workflow workflow = detailsTree.treeModel.allUserVisibleWorkflows.get(workflowName);
         // The workflow from the map is drawn unless the hidden version column names a specific
         // version. In that case this version is downloaded from the server and converted instead.
         DrawModel drawModel = TechnicalWorkflowToDrawModelConverter.convert(workflow, TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram);
         String workflowVersion = detailsTree.getModel().getValueAt(selectedRow, WORKFLOW_VERSION).toString();
         if(!workflowVersion.isEmpty())
         {
        	 workflow = ServerWorkflows.getInstance().downloadWorkflowVersion(workflowName, _statusWorkflowOwner, getOwnerGroupType(workflow), workflowVersion);
        	 drawModel = TechnicalWorkflowToDrawModelConverter.convert(workflow, TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram);
         
         }
         Tracer.debug("drawModel:" +drawModel );
         technicalWorkflowDrawSurface.setModel(drawModel);
         // The surface reports this identifier through getCurrentWorkflowIdentifier.
         technicalWorkflowDrawSurface.setCurrentWorkflowIdentifier(new WorkflowIdentifier(workflowName, _statusWorkflowTag));
         technicalWorkflowDrawSurface.repaint();
         // Set only after the model is in place, so a later selection in the same workflow takes
         // the first branch.
         workflowInDisplay = workflowName;
         showModule(moduleNameAndId);
         
         }
         else
         {
             if (Tracer.isDebugEnabled())
          	    Tracer.debug("showWorkflowDiagram(): The workflow to display '" + workflowName + "' could not be found in user-map:" + detailsTree.treeModel.allUserVisibleWorkflows.keySet());            
             
          // Clearing workflowInDisplay makes the next selection convert and draw its workflow
          // again.
          technicalWorkflowDrawSurface.setModel(null);

          workflowInDisplay = null;
         }
      }

   }
   
   /**
    * Returns true when the server lists the workflow's owner as a user group or a super user
    * group. It returns false for a single user, for any other owner and for a null workflow.
    */
   private boolean getOwnerGroupType(I_Workflow workflow)
   {
	   if(workflow != null)
	   {
		   WorkflowAndModuleOwner owner = ServerWorkflows.getInstance().getOwner(workflow.getName());
		   if(owner.isUser()) return false;
		   else if(owner.isUserGroup()) return true;
		   else if(owner.isSuperUserGroup()) return true;
	   }
	   return false;
   }
   
   /**
    * Selects the module of TWF which is currently shown in the details table.
    */
   private void showModule(String moduleNameAndId)
   {
	  if (Tracer.isDebugEnabled())
		  Tracer.debug("showModule(moduleNameAndId="+moduleNameAndId+")");
	  String moduleId = WorkflowConnectorChooseModulePanel.getModuleId(moduleNameAndId);

	  if (StringUtil.isSet(moduleId) )
	  {
		  DrawElement drawElement = technicalWorkflowDrawSurface.getModel().getDrawElementById( moduleId );
		  if (drawElement != null)
		  {
		      // in this case we have to select the inbound rfc
			  if (drawElement instanceof ELDrawElement)
			  {
				  ELDrawElement elDrawElement = (ELDrawElement) drawElement;
				  // An EL element stands for its inbound child when the row's string starts with
				  // the element's identifier followed by "@@@Begin"; a string starting with
				  // "endLoop@@@Begin" selects its outbound child instead. Both tests read the
				  // original element, so the first reassignment does not affect the second.
				  if (moduleNameAndId.startsWith(elDrawElement.getWorkflowModuleIdentifier() + "@@@Begin"))
					  drawElement = elDrawElement.getInboundChild();
				  // for the loop we select the post loop function
				  if (moduleNameAndId.startsWith("endLoop@@@Begin"))
					  drawElement = elDrawElement.getOutboundChild();
		      }
		      if (drawElement instanceof PartnerManagement)
		      {
		    	 // For partner management, both the "PartnerManagement@@@Begin" prefix and the
		    	 // "endLoop@@@Begin" prefix select its child element.
		    	 if (moduleNameAndId.startsWith("PartnerManagement@@@Begin"))
		    		 drawElement = ((PartnerManagement) drawElement).getChild();
		    	 // for the loop we select the inner loop function
		    	 if (moduleNameAndId.startsWith("endLoop@@@Begin"))
		    		 drawElement = ((PartnerManagement) drawElement).getChild();
		      }

			  // The old selection is cleared first so that only the shown module stays
			  // highlighted.
			  technicalWorkflowDrawSurface.getSelectionModel().removeAll();
			  technicalWorkflowDrawSurface.getSelectionModel().add(drawElement);
			  technicalWorkflowDrawSurface.repaint();
              technicalWorkflowDrawSurface.scrollToDrawElement(drawElement);
		  }
		  else
		  {
			  if (Tracer.isDebugEnabled())
				  Tracer.debug("Could not find the draw element for the module with the id:"+moduleId);
		  }
	  }
	  else
	  {
		  if (Tracer.isDebugEnabled())
			  Tracer.debug("Could not extract the module id from:"+moduleNameAndId);
	  }
   }

   private class TechnicalWorkflowDrawSurface extends DrawPanelTechnicalWorkflowTestBase
   {
      /**
       * Stays NONE until showWorkflowDiagram sets the first drawn workflow.
       */
      private WorkflowIdentifier currentWorkflowIdentifier = WorkflowIdentifier.NONE;

      public TechnicalWorkflowDrawSurface()
      {
         super();
         // Starting with an empty model and an empty selection model means calls made before any
         // workflow is drawn work on empty data.
         setModel(new DefaultDrawModel());
         setSelectionModel(new DefaultSelectionModel());
         setScaler(new DefaultScaler());
      }

      /**
       * Installs the default tools
       */
      public void installTools()
      {
         // The selection tool connects clicks in the diagram back to the table; the other two
         // tools handle zooming and mouse-wheel scrolling.
         Tool selectionTool = new DrawSurfaceSelectionTool();
         selectionTool.install(this);

         Tool zoomTool = new ZoomTool();
         zoomTool.install(this);

         Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
         mouseWheelScrollerTool.install(this);
      }

      /** returns the workflow that is displayed in the drawSurface.
       */
      @Override
      public WorkflowIdentifier getCurrentWorkflowIdentifier()
      {
         return currentWorkflowIdentifier;
      }

      public void setCurrentWorkflowIdentifier(WorkflowIdentifier currentWorkflowIdentifier)
      {
         this.currentWorkflowIdentifier = currentWorkflowIdentifier;
      }

      @Override
      public boolean isServerMode()
      {
         // Always true, since this surface only shows workflows as they run on the server.
         return true;
      }

      /** not used
       */
      @Override
      public void updateCommentView()
      {
      }

      /** not used
       */
      @Override
      public void updateStatusPanel()
      {
      }

      /** do nothing
       */
      @Override
      public void refreshBirdView()
      {
      }

      @Override
      public String getComponentName() {
         return "TechnicalWorkflowDetails";
      }
   }




   /**
    * Turns a click on the diagram into a table selection. The screen point is converted to model
    * coordinates, the element under it is found, and the table row with the drawn workflow and
    * that element's id is selected and scrolled into view. A double click also expands that row.
    */
   private class DrawSurfaceSelectionTool extends AbstractTool
   {
      private final MouseHandler mouseHandler = new MouseHandler();

      @Override
      public void install(DrawSurface drawSurface)
      {
         drawSurface.addMouseListener(mouseHandler);
      }

      @Override
      public void uninstall(DrawSurface drawSurface)
      {
         drawSurface.removeMouseListener(mouseHandler);
      }

      protected class MouseHandler extends MouseAdapter
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            // An event that another listener has already consumed is ignored.
            if (e.isConsumed())
            {
               return;
            }

            if (Tracer.isDebugEnabled())
               Tracer.debug("DrawSurfaceSelectionTool - mouseClicked");
            DrawSurface drawSurface = (DrawSurface) e.getSource();
            Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
            DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);
            if (drawElement != null)
            {
               DrawElementValue drawElementValue = drawElement.getDrawElementValue();
               if (drawElementValue != null)
               {
                  // The row is looked up with the name of the drawn workflow, so a module id is
                  // matched only within that workflow.
                  int tableRow = getRow(workflowInDisplay, drawElementValue.getId());

                  if(tableRow >= 0)
                  {
                     detailsTree.getSelectionModel().setSelectionInterval(tableRow, tableRow);
                     detailsTree.scrollRectToVisible(detailsTree.getCellRect(tableRow, 0, true));
                     if (e.getClickCount() == 2)
                     {
                        // Before the double-clicked row is expanded, the processing states are
                        // rejected and the row is expanded with its children.
                        detailsTree.rejectProcessingsStates();
                        TreePath selectedPath = detailsTree.getTree().getPathForRow(tableRow);
                        detailsTree.expandPath( selectedPath, true, false);                        
                     }
                  }
               }
            }
         }
      }
   }
   
   /**
    * Returns the row whose workflow and module match, preferring rows near the current view;
    * returns -1 when either argument is not set or no row matches. For example, with the view
    * starting at row 20 and a visible row count of 10, rows 20 to 29 are tried first, then 20 down
    * to 0, then 30 to the last row.
    */
   private int getRow(String workflowName, String moduleId)
   {
      if (StringUtil.isNotSet(workflowName) || StringUtil.isNotSet(moduleId))
         return -1;

      TableModel detailsTableModel = detailsTree.getModel();
      
      int visibleRows = detailsTree.getTree().getVisibleRowCount();
      // Maps the top edge of the viewport to the nearest tree row, which is where the search
      // starts.
      int viewableStartRow = detailsTree.getTree().getClosestRowForLocation(1, scrollableDetailsTable.getViewport().getViewRect().y);
      int rowCount = detailsTree.getTree().getRowCount();
      
      for (int row = viewableStartRow; row < (viewableStartRow + visibleRows) && row < rowCount; row++)
      {
         if(isDetailsTableRowWithGivenWorkflowAndModule(row, detailsTableModel, workflowName, moduleId))
         {
            if (Tracer.isDebugEnabled())
               Tracer.debug("getRow: return row "+row+" in ViewPort");
            return row;
         }
      }

      for (int row = viewableStartRow; row >= 0; row--)
      {
         if(isDetailsTableRowWithGivenWorkflowAndModule(row, detailsTableModel, workflowName, moduleId))
         {
            if (Tracer.isDebugEnabled())
               Tracer.debug("getRow: return row "+row+" ABOVE ViewPort");
            return row;
         }
      }

      for (int row = viewableStartRow + visibleRows; row < rowCount; row++)
      {
         if(isDetailsTableRowWithGivenWorkflowAndModule(row, detailsTableModel, workflowName, moduleId))
         {
            if (Tracer.isDebugEnabled())
               Tracer.debug("getRow: return row "+row+" BELOW ViewPort");
            return row;
         }
      }

      if (Tracer.isDebugEnabled())
         Tracer.debug("getRow: no row found with workflow="+workflowName+" and moduleId="+moduleId);
      return -1;
   }

   /**
    * The workflow name must match exactly and the module column must contain the id in brackets.
    * For example, module id M7 matches a cell "Send (M7)" but not "Send M7".
    */
   private boolean isDetailsTableRowWithGivenWorkflowAndModule(int row, TableModel detailsTableModel, String workflowName, String moduleId)
   {
      String tableWorkflowName = (String) detailsTableModel.getValueAt(row, WORKFLOW_NAME_COL);
      String tableModuleNameAndId = (String) detailsTableModel.getValueAt(row, MODULE_NAME_COL);
      return (
            tableWorkflowName != null && tableModuleNameAndId != null
            && tableWorkflowName.equals(workflowName)
            && tableModuleNameAndId.contains("(" + moduleId + ")")
            );
   }
   
   /**
    * Gives each drawn module a status marker. A module with no row in the table gets no status.
    * The reported module of the reported workflow gets the status passed to the dialog, and every
    * other module with a row is shown as FINISHED.
    */
   private class TWFModuleRenderer extends TechnicalWorkflowModuleRenderer
   {
      @Override
      protected boolean showTestModePoints()
      {
         return true;
      }

      @Override
      protected ProcessStatus getTestState(String moduleId)
      {
 
    	   // The row search is run for every module that is drawn, so a large table makes
    	   // rendering slower.
    	   if( getRow(workflowInDisplay, moduleId) == -1)
    		   return null;
    	   
         if (StringUtil.isSet(workflowInDisplay) &&
             workflowInDisplay.equals(DetailsDialog.this._statusWorkflowName) &&
             StringUtil.isSet(moduleId) &&
             moduleId.equals(_statusModuleId))
         {
            return _statusModuleStatus;
         }
         return ProcessStatus.FINISHED;
      }
   }

}
