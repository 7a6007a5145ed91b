package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * a listener that is informed when certain action is performed/finished on a tool of
 * the tool controller
 */
public interface ToolListener {
    
  /**
   * called when a certain action of a tool has started
   * @param tool The tool on which an action has started
   */
  public void toolStarted(Tool tool);
  
  /**
   * called when a certain action of a tool has finished
   * @param tool The tool on which an action has finished
   */
  public void toolFinished(Tool tool);

}
