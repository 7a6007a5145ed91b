/*
 * Holds one module execution entry as a Swing tree node, with the workflow name as its user object
 * and getters named in DetailsTableModel's getter array. A positive child section id makes the
 * constructor add one "..." placeholder child with zero ids, which itself gets no child, so the
 * node looks expandable before its real children exist. DetailsTableModel.insertChilds later
 * clears and refills a node's children and sets isRealoadedFromServer on it.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node for a single module execution entry.
 */
public class DetailsTableNode extends DefaultMutableTreeNode {

  private static IBISTracer Tracer = IBISTracer.getTracer(DetailsTableNode.class);
  
  public String    workflowName               = "";
  protected String moduleName                 = "";
  protected String previous                   = "";
  protected String next                       = "";
  protected String message                    = "";

  protected String node                       = "";
  protected String workflowVersion            = "";
  
  protected long   starttime                    = 0;
  protected long   endtime                      = 0;
  protected long   duration                     = 0;
  public boolean    isRealoadedFromServer       = false;
  public boolean canRunParallel                 = false;
  public boolean childsRunAsync                 = false;
  
  public boolean isProcessing = false;
  
  /** section id = parentID */
  private long sectionID                     = 0;
  
  /** section id of child section (hierarchical) */
  private long childSectionID                 = 0;

  public DetailsTableNode( String workflowName,
                           String moduleName,
                           String previous,
                           String next,
                           String message,
                           
                           long starttime,
                           long endtime,
                           long duration,
                           
                           String node,
                           String workflowVersion,
                           
                           long sectionID,
                           long childSectionID,
                           boolean childSectionAsync,
                           boolean canRunParallel,
                           boolean isProcessing
                          ) 
  {
    // Built with no user object, which is then set to the workflow name so the tree shows that
    // name.
    super(null);

    setUserObject(workflowName);
    
    this.workflowName = workflowName;
    this.moduleName = moduleName;
    this.previous = previous;
    this.next = next;
    this.message = message;
    
    this.starttime = starttime;
    this.endtime = endtime;
    this.duration = duration;
    
    this.sectionID = sectionID;
    this.childSectionID = childSectionID;
    this.childsRunAsync = childSectionAsync;

    this.canRunParallel = canRunParallel;
    this.isProcessing = isProcessing;
    
    this.node =node;
    this.workflowVersion = workflowVersion;
    
    // For example, childSectionID 42 adds the placeholder, while 0 or a negative id leaves the
    // node without children.
    if (this.childSectionID > 0) {
      insert(new DetailsTableNode("...", // workflowName
                                  "",    // moduleName
                                  "",    // previous
                                  "",    // next
                                  "",    // message
                                  
                                  0,0,0,// starttime, endtime  duration
                                  "",    // node
                                  "",    // workflowVersion
                                  0, 0, false,  // sectionID childSectionID, childSectionAsynch
                                  false,false // canRunParallel ?, isprocessing ?
                                  ), 0 );
    }
  }
  
  @Override
  public String toString()
  {
    // The parts are joined without separators: workflow "wf", module "mod", section 3 and child 42
    // give "wfmod342".
    return workflowName + moduleName + sectionID + childSectionID;
  }
  
  public String getWorkflowName (){
    return workflowName;
  }
  public String getModuleName(){
    return moduleName;
  }
  public String getPrevious(){
    return previous;
  }
  public String getNext(){
    return next;
  }
  public String getMessage(){
    return message;
  }
  public String getNode(){
    return node;
  }
  public String getWorkflowVersion(){
    return workflowVersion;
  }
  /**
   * The odd spelling is the name listed in DetailsTableModel's getter array and must stay in sync
   * with it.
   */
  public long getStartime(){
    return starttime;
  }
  public long getEndtime(){
    return endtime;
  }
  public long getDuration(){
    return duration;
  }
  public long getSectionID(){
    return sectionID;
  }
  public long getChildSectionID(){
    return childSectionID;
  }
  
  /**
   * Returns DefaultMutableTreeNode's own children field rather than a copy, so it is null until a
   * first child is inserted.
   */
  public Vector getChildren(){
    return super.children;
  }

}
