/*
 * Paints BPD elements with the default rendering first. In a BPD view, for elements with workflow
 * links, it then overlays the process-status image that the QueueManagerProcessInformations
 * instance reports for the element's id. ExternalDocumentPainter draws last. The two lookups turn
 * a NullPointerException into a traced error and an empty result, so painting carries on.
 * Subclasses also get helpers that add or remove a collapsible element's label in the surface
 * model.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class BaseBPDDrawElementRenderer extends DefaultDrawElementRenderer {
	
	private static IBISTracer Tracer = IBISTracer.getTracer(BaseBPDDrawElementRenderer.class);
	
	/**
	 * If process informations exist for the element, its graphical representation
	 * additionally shows the image of the process status.
	 */
	@Override
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		
		// The cast requires every element painted by this renderer to carry a BPDDrawElementValue.
		// Any other value type throws ClassCastException.
		BPDDrawElementValue drawElementValue = (BPDDrawElementValue) getDrawElement().getDrawElementValue();
		
		//only elements with workflow links are displayed with informations about the processes
		if( (getDrawSurface() instanceof BPDView) && drawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()){
			
			String drawElementId = drawElementValue.getId();
			
			//search if informations over the process exist
			if(existProcessInformations(drawElementId)){
				
				ProcessStatus processStatus = getProcessStatus(drawElementId);
				
				if (processStatus != null) {
					SvgPainter painter = processStatus.getImage();
					
					//display the informations
					if(painter != null){
						// The status image is drawn with its origin at the element's horizontal
						// centre; a width of 120 puts it at x = 60. Translating back afterwards
						// restores the origin, so the external document painting is not shifted.
						int xAdd = getDrawElement().getBounds().width/2;
						int yAdd = 0;
						g.translate( xAdd, yAdd );
						painter.paint((Graphics2D)g);
						g.translate(-xAdd, -yAdd );
					}
				}
			}
		}
		ExternalDocumentPainter.paint(g, getDrawElement(), this);
	}
	
	private static boolean existProcessInformations(String drawElementId){
		
		boolean result;
		// A NullPointerException from getting the instance or from the lookup is logged and
		// treated as no information. paintComponent then skips the status overlay.
		try {
			
			QueueManagerProcessInformations qmProcessInformations = QueueManagerProcessInformations.getInstance();
			result = qmProcessInformations.existProcessInformations(drawElementId);			
		} 
		catch (NullPointerException ex) {	
				
			Tracer.error("Could not get the process informations.");
			result = false;
		}
		
		return result;
	}
	
	private static ProcessStatus getProcessStatus(String drawElementId) {
		
		ProcessStatus result;
		try {
			
			QueueManagerProcessInformations qmProcessInformations = QueueManagerProcessInformations.getInstance();
			result = qmProcessInformations.getProcessStatus(drawElementId);			
		} 
		catch (NullPointerException ex) {
	
			Tracer.error("Could not get the workflow panel.");		
			result = null;
		}
		return result;
	}
	
	/**
	 * Shows or hides the label of a CollapsibleDrawElement
	 */
	protected void showOrHideLabelOfCollapsibleDrawElement() {
		if (getDrawElement() instanceof CollapsibleDrawElement) {
			if (getDrawElement() instanceof LabeledDrawElement) {
				ElementLabel subProcessLabel = ((LabeledDrawElement) getDrawElement()).getLabel();
				if (subProcessLabel != null) {
					// Expanded elements get their label added to the model unless it is already
					// there. Collapsed elements have it removed if present, so repeated calls
					// never add a duplicate.
					if (((CollapsibleDrawElement) getDrawElement()).isExpanded()) {
						if (!getDrawSurface().getModel().hasDrawElement(subProcessLabel)) {
							getDrawSurface().getModel().add(subProcessLabel);
						}
					} else {
						if (getDrawSurface().getModel().hasDrawElement(subProcessLabel)) {
							getDrawSurface().getModel().remove(subProcessLabel);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hides the label of a CollapsibleSubProcess
	 */
	protected void hideLabelOfCollapsibleSubProcess() {
		if (getDrawElement() instanceof CollapsibleDrawElement) {
			if (getDrawElement() instanceof LabeledDrawElement) {
				ElementLabel subProcessLabel = ((LabeledDrawElement) getDrawElement()).getLabel();
				// Removes the label whether the element is expanded or not, without the presence
				// check used in the method above.
				getDrawSurface().getModel().remove(subProcessLabel);
			}
		}
	}

}
