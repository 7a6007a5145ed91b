/*
 * Lays out an organigram by wrapping its draw model in the org-chart adapters and handing it to
 * OrgChartLayouter with a fixed set of settings. The workflow variant converts the workflow to a
 * draw model, lays that out, and converts the result back into the workflow.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDiagramLayouter;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.DrawModelToOrganigramConverter;
import com.velnonex.ibis.configuration.workflowtool.organigram.converter.OrganigramToDrawModelConverter;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.research.layouter.orgChart.OrgChartLayouter;

public class OrganigramLayouter extends AbstractDiagramLayouter {

    @Override
    public void layout(DrawModel drawModel) throws Exception {
         OrganigramDrawModelAdapter drawModelAdapter = new OrganigramDrawModelAdapter(drawModel);
         OrgChartLayouter layoutAlgorithm = new OrgChartLayouter(true, 30, 50, true, true, true, 35, 5, 1.0f);
         layoutAlgorithm.layoutModel(drawModelAdapter);
    }

    public void layout(I_Workflow workflow) throws Exception {
         DrawModel drawModel = OrganigramToDrawModelConverter.convert(workflow, false);
         layout(drawModel);
         // Must run after layout, so the model written back to the workflow is the laid-out one.
         DrawModelToOrganigramConverter.convert(drawModel, workflow);
    }
}
