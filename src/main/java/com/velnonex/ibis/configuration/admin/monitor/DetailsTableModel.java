/*
 * Builds a tree table of module execution entries for one workflow from a server XML response. The
 * constructor creates a placeholder root and fills it through insertChilds. insertChilds reads
 * each child element of the response root positionally into a DetailsTableNode, replaces the
 * parent's children and fires a structure change. Cells are read through the getter names, then
 * converted by MonitorHelper.parseType using internalClasses, so the start and end time columns
 * are parsed as dates while the reported column classes stay String. The first entry's workflow
 * name is recorded and resolved against the server workflow tree, first with the tag and then
 * without it.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.treetable.DynamicTreeTableModel;
import com.velnonex.ibis.configuration.utils.treetable.TreeTableModel;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.Element;

public class DetailsTableModel extends DynamicTreeTableModel {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DetailsTableModel.class);

  /**
   * A new array of ten localized names is built on every call, including each call to
   * getColumnCount and getColumnName.
   */
  private static String[] createColumnNames() {

    return new String[] { BasePanel.getLangString("is_workflowName"),        /*0*/
                          BasePanel.getLangString("is_moduleName"),          /*1*/
                          BasePanel.getLangString("is_previousModule"),      /*2*/
                          BasePanel.getLangString("is_nextModule"),          /*3*/
                          BasePanel.getLangString("is_message"),             /*4*/
                          BasePanel.getLangString("is_startTime"),           /*5*/
                          BasePanel.getLangString("is_endTime"),             /*6*/
                          BasePanel.getLangString("(is_endTime)-(is_startTime)"),           /*7*/
                          BasePanel.getLangString("is_node"),                /*8*/
                          BasePanel.getLangString("is_workflowVersion") };   /*9*/
  }

  /**
   * The column classes reported to the table: the tree column first, then nine String columns, one
   * for each of the ten names and getters.
   */
  private static final Class[]   classes                 = { TreeTableModel.class,   // The tree column
      String.class,
      String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, };

  /**
   * Same positions as classes, but with Date at indexes 5 and 6; getValueAt passes these class
   * names to parseType as the conversion type.
   */
  private static final Class[] internalClasses = { TreeTableModel.class,   // The tree column
      String.class,
      String.class, String.class, String.class, Date.class, Date.class, String.class, String.class, String.class, };

  /**
   * The base model calls these by name on each node, so they must match DetailsTableNode's methods
   * exactly, including the spelling getStartime.
   */
  private static final String[]  getterMethodNames        = { "getWorkflowName", "getModuleName", "getPrevious", "getNext", "getMessage", "getStartime", "getEndtime",
      "getDuration", "getNode", "getWorkflowVersion" };
  /**
   * Ten nulls, one for each column, keeping this array aligned with the getter names.
   */
  private static final String[]  setterMethodNames        = { null, null, null, null, null, null, null, null,
      null, null                };
  
  /**
   * The helper is fixed to the default locale at the time the model is created.
   */
  private final MonitorHelper _monitorHelper = new MonitorHelper(Locale.getDefault());
  
  public String                  workflow_Id;
  public String                  workflow_owner;
  public String                  workflow_tag;
  
  /**
   * Both collections are only filled by insertChilds, from the first inserted entry's workflow
   * name.
   */
  public TreeSet<String> allTreeTableListedWorkflows = new TreeSet<>();
  public Hashtable<String, I_Workflow> allUserVisibleWorkflows            = new Hashtable<>();

  /**
   * workflow_Id arrives as Object but is cast to String below, so any other type throws
   * ClassCastException. The root node has section ids of 0, so it gets no placeholder child.
   */
  public DetailsTableModel(Object workflow_Id, String workflow_owner, String workflow_tag, Document serverResponse) {
    super(new DetailsTableNode("root",                        // workflowName
                               "root",                        // moduleName
                               "root",                        // previous
                               "root",                        // next
                               "root",                        // message
                               0, 0, 0,                       // starttime, endtime  duration
                               "root",                        // node
                               "root",                        // workflowVersion
                               0, 0, false, false, false),      // sectionID, childSectionID, childSectionAsync, canRunParallel, isProcessing
                               createColumnNames(), getterMethodNames, setterMethodNames, classes);
    
    Tracer.debug("DetailsTableModel:");

    this.workflow_Id = (String) workflow_Id;
    this.workflow_owner = workflow_owner;
    this.workflow_tag = workflow_tag;
    // Runs last because it reads workflow_owner and workflow_tag, which must already be set.
    insertChilds((DetailsTableNode) getRoot(), serverResponse);
  }

  @Override
  public int getColumnCount() {
    return createColumnNames().length;
  }

  @Override
  public String getColumnName(int column) {
    return createColumnNames()[column];
  }

  @Override
  public Object getValueAt(Object node, int col) {
    try {
      // String.valueOf turns a null getter result into "null" and a long into decimal text, e.g.
      // the start time becomes its digits parsed with type java.util.Date. Any failure is logged
      // and the cell value becomes null.
      return _monitorHelper.parseType(String.valueOf(super.getValueAt(node, col)), internalClasses[col].getName());
    }
    catch (Throwable t) {
      Tracer.error("getValueAt:", t);
      return null;
    }
  }

  public void insertChilds(DetailsTableNode parentNode, Document serverResponse) {

    // A null response leaves the existing children in place and fires no event.
    if (serverResponse == null) return;
    boolean canRunParallel = false;
    // Only a case-insensitive "TRUE" enables parallel, and the flag is copied into every node
    // built from this response.
    String parallel = serverResponse.getRootElement().attributeValue("parallel");
    if (parallel != null) {
      if (parallel.equalsIgnoreCase("TRUE")) {
        canRunParallel = true;
      }
    }
    
    boolean isCurrentProcessing = false;
    String workflowName;
    String moduleName; 
    String previous;   
    String next;       
    String message;   
    long starttime;
    long endtime;  
    long duration;
    String node;     
    String workflowVersion; 
    long parent;
    long child;
    String childAttr;
    boolean childAsync = false;
    
    // Clearing first makes a reload replace the children, including any "..." placeholder that
    // DetailsTableNode added for a child section.
    parentNode.removeAllChildren();
    int i = 0;
    for (Iterator moduleListIterator = serverResponse.getRootElement().elementIterator(); moduleListIterator.hasNext();) {

      Element moduleExecution = (Element) moduleListIterator.next();
      // The mere presence of a processing attribute marks the entry, whatever its value.
      isCurrentProcessing = moduleExecution.attributeValue("processing") != null;
      
      // Fields are read by position, so each module element needs at least twelve children in this
      // order; fewer makes next() fail.
      Iterator columns = moduleExecution.elementIterator();
      workflowName  = ((Element)columns.next()).getText(); /*0*/
      moduleName  = ((Element)columns.next()).getText();   /*1*/
      previous  = ((Element)columns.next()).getText();     /*2*/
      next  = ((Element)columns.next()).getText();         /*3*/
      message  = ((Element)columns.next()).getText();      /*4*/
      // The start time must be numeric. An empty start time throws, while an empty end time,
      // duration, parent or child falls back to 0.
      starttime  = Long.valueOf(((Element)columns.next()).getText()); /*5*/
      String endtimeStr  = ((Element)columns.next()).getText();     /*6*/
      endtime = !endtimeStr.isEmpty() ? Long.valueOf(endtimeStr) : 0;
      String durationStr  = ((Element)columns.next()).getText();     /*7*/
      duration = !durationStr.isEmpty() ? Long.valueOf(durationStr) : 0;
      node  = ((Element)columns.next()).getText();         /*8*/
      workflowVersion  = ((Element)columns.next()).getText();   /*9*/
      
      // The eleventh element is this entry's section id.
      String parentAttr = ((Element)columns.next()).getText(); 
      parent = !parentAttr.isEmpty() ? Long.valueOf(parentAttr) : 0;
      
      childAttr  = ((Element)columns.next()).getText(); 
      childAsync = false;
      // a leading "A" marks an asynchronous child section
      if (childAttr.startsWith("A")) {
        // Strips the marker: "A42" becomes "42" with childAsync true and child 42, while "A" alone
        // becomes empty, so child is 0.
        int index = "A".length();
        childAttr = childAttr.substring(index);
        childAsync = true;
      }
      child = !childAttr.isEmpty() ? Long.valueOf(childAttr) : 0;
        
      // Inserting at the running index i keeps the document order of the entries.
      parentNode.insert(new DetailsTableNode(workflowName, 
                                             moduleName,
                                             previous, 
                                             next, 
                                             message, 
                                             starttime, 
                                             endtime,
                                             duration,
                                             node,
                                             workflowVersion,
                                             parent, 
                                             child, 
                                             childAsync,
                                             canRunParallel,
                                             isCurrentProcessing), i++);
    }
    // Set even when the response held no entries.
    parentNode.isRealoadedFromServer = true;

    // Only the first child's workflow name is recorded and resolved.
    if (parentNode.getChildCount() > 0) {
      DetailsTableNode firstChild = (DetailsTableNode)parentNode.getChildAt(0);
      if (firstChild != null) {
      this.allTreeTableListedWorkflows.add(firstChild.workflowName);

      I_Workflow visibleWorkflow = getUserVisibleWorkflow(firstChild.workflowName, workflow_owner, workflow_tag);
      if (visibleWorkflow != null) {
        if (Tracer.isDebugEnabled())
          Tracer.debug("add workflow to allUserVisibleWorkflows:" + firstChild.workflowName);
        allUserVisibleWorkflows.put(firstChild.workflowName, visibleWorkflow);
      }
      else
        Tracer.warn("no workflow found for:" + firstChild.workflowName);
      }
      else
        Tracer.warn("no child found.");
  
      // The structure change is only fired when at least one child was inserted.
      fireTreeStructureChanged(this, getPathToRoot(parentNode), null, null);
    } else
      Tracer.warn("no child nodes inserted.");
    
  }
  
  /**
   * The tagged identifier is tried first, then the same name with a null tag. null is returned
   * when neither node exists or neither carries workflow data.
   */
  private static I_Workflow getUserVisibleWorkflow(String workflowName, String workflowOwner, String workflowTag) {
    Tracer.debug("getUserVisibleWorkflow(workflowName=" + workflowName + ", workflowOwner=" + workflowOwner + ", workflowTag=" + workflowTag + ")");

    WorkflowTreeNode workflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(new WorkflowIdentifier(workflowName, workflowTag));
    if (workflowTreeNode != null && workflowTreeNode.isNodeWithWorkflowData()) {
      if (Tracer.isDebugEnabled())
        Tracer.debug("getUserVisibleWorkflow: found workflow; workflowName: '" + workflowName + "'; tag=" + workflowTag);
      return workflowTreeNode.getWorkflow();
    }else {
      workflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(new  WorkflowIdentifier(workflowName, null));
      
      if (workflowTreeNode != null && workflowTreeNode.isNodeWithWorkflowData()) {
        if (Tracer.isDebugEnabled())
          Tracer.debug("getUserVisibleWorkflow: found workflow - but only without the given tag=" + workflowTag + "; workflowName: '" + workflowName + "'");
        return workflowTreeNode.getWorkflow();
      }
      
    }
    
    return null;
  }

}
