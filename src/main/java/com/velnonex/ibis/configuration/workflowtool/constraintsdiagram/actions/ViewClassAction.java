/*
 * Opens the class properties dialog for one element of a constraints diagram. perform gathers the
 * stereotypes known for the draw model and ensures the element's value carries a UMLClass. It
 * prepares a copy of the element's metadata, adding defaults when the workflow version is "head".
 * It then passes all of these to ClassViewDialog.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.ClassViewDialog;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.TypesAggregator;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * This action opens the class properties dialog. 
 *
 */
public class ViewClassAction extends AbstractToolsetAction {

    private ConstraintsDiagramDrawSurface drawSurface;
    private DrawElement drawElement;

    public ViewClassAction(DrawSurface drawSurface, DrawElement drawElement) {
        super(BasePanel.getLangString("BusinessWorkflowContextMenuViewModule"));
        // The cast fails at construction if the surface is not a constraints diagram surface.
        this.drawSurface = (ConstraintsDiagramDrawSurface) drawSurface;
        this.drawElement = drawElement;
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            return (drawSurface != null && drawElement != null);
        }
        return false;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
    	DrawModel drawModel = drawSurface.getModel();
        // The stereotypes offered in the dialog come from the whole draw model, not only from this
        // element.
        Vector<String> availableStereotypes = TypesAggregator.getInstance().getAllStereotypes(drawModel);

    	ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue) drawElement.getDrawElementValue();
		// The UML class is created lazily and attached to the value, so later invocations reuse
		// the same instance.
		UMLClass resourceClass = (UMLClass) drawElementValue.getUMLElement();
		if (resourceClass == null) {
		    resourceClass = new UMLClass(drawElementValue);
		    drawElementValue.setUMLElement(resourceClass);
		}
		// The dialog receives a copy, so default metadata added below is not written into the
		// element's stored metadata here.
		MapProperty metadata = drawElementValue.getMetadata().copy();
		
		// Without a tree node or workflow, the defaults are skipped and the dialog opens with the
		// copied metadata unchanged.
		if (drawSurface.getCurrentWorkflowTreeNode() != null &&
		        drawSurface.getCurrentWorkflowTreeNode().getWorkflow() != null) {
		    // Default metadata is applied only when the workflow version equals "head"; any other
		    // version, or null, keeps the copied metadata as it is.
		    if ("head".equals(drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getVersion())) {
		        MetadataManagerHelper.applyDefaultMetadata(drawElement, 
		                drawElementValue, metadata);
		    }
		}
		
		// open the view dialog
		ClassViewDialog dialog = new ClassViewDialog(drawSurface, resourceClass, 
				availableStereotypes, metadata, drawElement, drawElementValue);
		dialog.pack();
		// The dialog is positioned relative to its owner before it is shown.
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
    }
}
