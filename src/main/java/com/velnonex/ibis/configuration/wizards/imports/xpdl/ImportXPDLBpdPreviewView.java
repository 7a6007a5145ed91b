/*
 * Shows an imported workflow's draw model on a BPD draw surface with selection, mouse-wheel
 * scrolling and zoom tools installed, while the base surface's bird-view and status-panel hooks do
 * nothing here.
 */
package com.velnonex.ibis.configuration.wizards.imports.xpdl;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.UnboundZoomTool;

public class ImportXPDLBpdPreviewView extends BPDBaseDrawSurface {

   private static final long serialVersionUID = -2664102946645766804L;

   public ImportXPDLBpdPreviewView(DrawModel model) {
      super();
      // The model, selection model and scaler are set before any tool is installed, so each tool
      // attaches to a surface that is already configured.
      setModel(model);
      setSelectionModel(new DefaultSelectionModel());
      setScaler(new DefaultScaler());

      SelectionTool tool = new SelectionTool();
      // Multi-select lets the selection tool hold several elements at once.
      tool.setMultiSelectEnabled(true);
      tool.install(this);
      MouseWheelScrollerTool scrollTool = new MouseWheelScrollerTool();
      scrollTool.install(this);
      UnboundZoomTool zoomTool = new UnboundZoomTool();
      zoomTool.install(this);
   }

   /**
    * No-op because the preview keeps no bird view to refresh.
    */
   @Override
   public void refreshBirdView() {
   }

   @Override
   public void updateStatusPanel() {
   }

   @Override
   public String getComponentName() {
      return "BpdPreviewView";
   }

}
