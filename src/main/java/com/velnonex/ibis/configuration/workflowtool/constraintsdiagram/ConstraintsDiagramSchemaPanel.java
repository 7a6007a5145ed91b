/*
 * Adapts the general workflow schemas panel for constraints diagrams. It disables schema
 * selection, hides the edit and delete buttons, and clears the unloadReferencedSchemasUponSetData
 * flag. It watches the XSD tree's "model" property so that one ConstraintDiagramXsdEventListener
 * stays attached to the schema of the current tree model and is detached from the previous one.
 * The draw surface passed in must be a ConstraintsDiagramDrawSurface, because
 * getConstraintsDiagramDrawSurface casts it.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdEventListener;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTree;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeModel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter.UMLDrawModelToXsdDocumentAdapter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.schema.WorkflowSchemasPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ConstraintsDiagramSchemaPanel extends WorkflowSchemasPanel {

	private static final long serialVersionUID = 1L;

	final static IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramSchemaPanel.class);

	private final XsdTreeModelChangeListener xsdTreeModelChangeListener;

	final XsdEventListener constraintDiagramXsdEventListener;


	public ConstraintsDiagramSchemaPanel(DrawSurface drawSurface, boolean readOnly) {
		super(drawSurface, readOnly);
		schemasComboBox.setEnabled(false);
		editSchemaPropertiesBt.setVisible(false);
		deleteSchemaBt.setVisible(false);
		unloadReferencedSchemasUponSetData = false;
		xsdTreeModelChangeListener = new XsdTreeModelChangeListener();
		XsdTree xsdTree = schemaXmlPanel.getSchemaComponent().getXsdTree();
		xsdTree.addPropertyChangeListener("model", xsdTreeModelChangeListener);
		// This listener is created once and then reused, so the instance removed from an old
		// schema is the same one that gets added to the new schema.
		constraintDiagramXsdEventListener = new ConstraintDiagramXsdEventListener();
	}

    @Override
    public void setData(I_Workflow workflow) {
        super.setData(workflow);

        if (!readOnly && getConstraintsDiagramDrawSurface().hasXsdMapping()) {
        }
    }

	/**
	 * Throws ClassCastException if the panel was built with any other kind of DrawSurface.
	 */
	ConstraintsDiagramDrawSurface getConstraintsDiagramDrawSurface() {
    	return (ConstraintsDiagramDrawSurface) drawSurface;
    }

	public class XsdTreeModelChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {

			// Remove the listener from the old model.
			if (evt.getOldValue() != null && evt.getOldValue() instanceof XsdTreeModel) {

				// Detaching from the old schema first means a replaced model no longer notifies
				// this panel.
				XsdTreeModel oldXsdTreeModel = (XsdTreeModel) evt.getOldValue();
				oldXsdTreeModel.getSchema().removeEventListener(constraintDiagramXsdEventListener);
			}

			// Add the listener for the current model.
			if (evt.getNewValue() != null && evt.getNewValue() instanceof XsdTreeModel) {

				// When the model is replaced by null, nothing is added, so no schema holds the
				// listener until a new model arrives.
				XsdTreeModel currentXsdTreeModel = (XsdTreeModel) evt.getNewValue();
				currentXsdTreeModel.getSchema().addEventListener(constraintDiagramXsdEventListener);
			}
		}

	}

	/**
	 * Receives XSD events from whichever schema the current tree model holds and traces each one
	 * at debug level.
	 */
	public class ConstraintDiagramXsdEventListener implements XsdEventListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void eventOccured(XsdEvent event) {
			Tracer.debug("### XsdEvent occured ### event: " + event);

			boolean drawSurfaceXsdEditingInProgress = true;

			UMLDrawModelToXsdDocumentAdapter adapter =
				getConstraintsDiagramDrawSurface().getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter();
			
			if (!drawSurfaceXsdEditingInProgress) {

				XsdBit xsdBit = getParentTopLevelXsdBit(event.getBit());
				if (xsdBit != null) {
					ClassDrawElement drawElement = null;
					adapter.adaptDrawElementToXsdBit(drawElement, xsdBit);
				} else {
					adapter.adaptDrawModelToXsdDocument();
				}
			}
		}

		private XsdBit getParentTopLevelXsdBit(XsdBit xsdBit) {
			return null;
		}
    }

	/**
	 * Identifies this panel as a component, separate from the "ConstraintDiagramEdit" name that
	 * the edit surface reports.
	 */
	@Override
	public String getComponentName() {
		return "ConstraintsDiagramSchema";
	}
}
