/*
 * Seeds a freshly created executable BPD with a single start event named "Start". Its position
 * comes from the snap grid size, and it is given its module-specific map property.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.bpd;

import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificBaseElement;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.Point;

public class ExecutableBPDInitializer {

	private final I_Workflow newWorkflow;

	public ExecutableBPDInitializer(I_Workflow newWorkflow){
		this.newWorkflow = newWorkflow;
	}

	public void initDiagram(){
		int originPos = Snapper.getInstance().getSnapToGridSize() * 2;

		I_WorkflowModule startEvent = newWorkflow.createModule(null, "StartEvent");
		startEvent.setName("Start");
		Point startEventPos = new Point(originPos + 25, 150);
		//shifting the start event vertically relative to the grid
		startEventPos.y = startEventPos.y - 23 + startEventPos.y % 5;
		startEvent.getStyleSheet().getPosition().setLocation(startEventPos);
		startEvent.getProperties().setProperty(ModuleSpecificBaseElement.getMapProperty(startEvent));
	}

}
