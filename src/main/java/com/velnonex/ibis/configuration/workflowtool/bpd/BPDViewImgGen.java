/*
 * Builds a BPD draw surface with a fresh draw model and selection model, then attaches five
 * interaction tools to it: tooltips, selection, context menu, zoom and mouse-wheel scrolling. The
 * tools are created with the instance and installed in the constructor once both models are set.
 * destructor() first runs the base teardown, then uninstalls each tool and finally nulls the tool
 * fields, so it must be the last call made on the surface.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDTooltipTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.utils.IBISTracer;

public class BPDViewImgGen extends BPDBaseDrawSurface
{
  private static final IBISTracer TRACER= IBISTracer.getTracer(BPDViewImgGen.class);
  
  private Tool  tooltipTool            = new BPDTooltipTool();
  private Tool  selectionTool          = new SelectionTool();
  private Tool  contextMenuTool        = new BPDContextMenuViewTool();
  
  private Tool  zoomTool = new ZoomTool();
  private Tool  mouseWheelScrollerTool = new MouseWheelScrollerTool();

  /**
   * standard constructor
   */
  public BPDViewImgGen(){
    setModel(new DefaultDrawModel());
    setSelectionModel(new DefaultSelectionModel());

    installTools();
  }

  @Override
  public void destructor(){
    if (TRACER.isDebugEnabled())
      TRACER.debug("destructor()");

    super.destructor();

    // Uninstalling must come before the fields are cleared; reversing these two steps would call
    // uninstall on null references.
    uninstallTools();
    cleanToolsReferences();
  }

  protected void installTools(){
    //tooltips
    tooltipTool.install(this);
    // selection
    selectionTool.install(this);
    //show the context menu
    contextMenuTool.install(this);
    // zoom
    zoomTool.install(this);
    mouseWheelScrollerTool.install(this);

  }

  /**
   * Detaches the same five tools that installTools() attached, in the same order, passing this
   * surface to each.
   */
  protected void uninstallTools(){
    tooltipTool.uninstall(this);
    selectionTool.uninstall(this);
    contextMenuTool.uninstall(this);
    zoomTool.uninstall(this);
    mouseWheelScrollerTool.uninstall(this);
  }

  private void cleanToolsReferences(){
    tooltipTool = null;
    selectionTool = null;
    contextMenuTool = null;
    zoomTool = null;
    mouseWheelScrollerTool = null;
  }
}
