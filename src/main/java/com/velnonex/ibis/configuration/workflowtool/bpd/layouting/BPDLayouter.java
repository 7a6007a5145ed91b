/*
 * Runs the grid layouter over a BPD diagram with a fixed set of options. A workflow is laid out by
 * converting it to a draw model, laying that model out in place through the BPD model adapter, and
 * converting the result back into the same workflow.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.layouting;

import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDiagramLayouter;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.research.layouter.gridLayouter.GridLayouter;

import java.util.Properties;

public class BPDLayouter extends AbstractDiagramLayouter
{

  @Override
  public void layout(DrawModel drawModel) throws Exception
  {
    BPDDrawModelAdapter drawModelAdapter = new BPDDrawModelAdapter(drawModel);
    Properties props = new Properties();
    // rectify all edges
    props.setProperty("RectifyEdges", "1");
    // Numeric options are passed as strings because Properties holds only string values.
    props.setProperty("LayouterMaxTWFWidth", String.valueOf(-1));
    // synchronize pools
    props.setProperty("SynchronizePools", "1");
    // x-/y-distance values for the layouter
    props.setProperty("LayouterXDistanceGrid", String.valueOf(70));
    props.setProperty("LayouterYDistanceGrid", String.valueOf(0));
    // don't route message flows
    props.setProperty("LayouterBPMNRouteMessageFlow","0");

    GridLayouter gridLayouter = new GridLayouter(props);
    gridLayouter.layoutModel(drawModelAdapter);
  }

  public void layout(I_Workflow workflow) throws Exception
  {
    DrawModel drawModel = BPDToDrawModelConverter.convert(workflow);
    // Write-back comes last; if conversion or layout throws, the exception propagates and the
    // write-back step is skipped.
    layout(drawModel);
    DrawModelToBPDConverter.convert(drawModel, workflow);
  }
}
