package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramLinkableResources;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.event.ActionEvent;

/**
 * This class implements the action for a resource. With this action, the user
 * can open a dialog which displays the defined properties for this resource.
 */
public class ViewResourceSettingsAction extends AbstractToolsetAction {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ViewResourceSettingsAction.class);

	/**
	 * drawsurface on which the resources lie
	 */
	private DrawSurface drawSurface = null;

	/**
	 * linked resource of which the settings are shown
	 */
	private ResourceLinkValue resourceLinkValue = null;

	/**
	 * Creates a new action.
	 * 
	 * @param drawSurface
	 *            The drawsurface on which the resource to which this action
	 *            applies is contained
	 * @param resourceLinkParent
	 *            The parent element whose properties the dialog shall display
	 */
	public ViewResourceSettingsAction(DrawSurface drawSurface, ResourceLinkParentDrawElement resourceLinkParent) {
		// The resource link value resolves to null when the surface, the parent, or its resource
		// link is missing, and the dialog is still built with that null.
		this(drawSurface, getResourceLinkValue(drawSurface, resourceLinkParent));
	}

	/**
	 * This factory is for callers that only know a module by name and version, not by a draw
	 * element on the surface.
	 */
	public static ViewResourceSettingsAction createViewResourceSettingsAction(DrawSurface drawSurface,
			String moduleName, String moduleVersion) {

		I_WorkflowModule extSystem = SystemDiagramUtil.getConfiguredSystemDiagramModuleForTechnicalWorkflowModule(
				moduleName, moduleVersion, null);

		ResourceLinkValue resourceLinkValue = SystemDiagramToDrawModelConverter.createResourceLinkValue(extSystem);

		return new ViewResourceSettingsAction(drawSurface, resourceLinkValue);
	}

	private ViewResourceSettingsAction(DrawSurface drawSurface, ResourceLinkValue resourceLinkValue) {
		super();
		this.drawSurface = drawSurface;
		this.resourceLinkValue = resourceLinkValue;
		setName(getLangString("SystemDiagram.linkedresources.view.menu"));
	}

	public void perform(ActionEvent e) throws VelnonexException {
		String[] availableResourceTypes = getAvailableResourceTypes();

		// With no linkable resource types, the error is only traced and no dialog is shown to the
		// user.
		if (availableResourceTypes == null || availableResourceTypes.length == 0) {
			// no linkable resources available
			Tracer.error("Could not open the resources settings dialog. No resources exist!");
			return;
		}

		ViewResourceSettingsDialog dialog = new ViewResourceSettingsDialog(drawSurface, availableResourceTypes,
				resourceLinkValue);

		dialog.pack();
		dialog.pack();

		// The dialog is centered over its owner.
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
	}

	private static ResourceLinkValue getResourceLinkValue(DrawSurface drawSurface,
			ResourceLinkParentDrawElement resourceLinkParent) {
		// no draw surface or no parent -> return null
		if (drawSurface == null || resourceLinkParent == null)
			return null;

		ResourceLink resourceLink = resourceLinkParent.getAnchoredChildren().getResourceLink();
		if (resourceLink == null)
			return null;

		DrawElementValue drawElementValue = resourceLink.getDrawElementValue();
		// instanceof is also false for a null value, so this covers links that have no value.
		if (!(drawElementValue instanceof ResourceLinkValue))
			return null;

		return (ResourceLinkValue) drawElementValue;
	}

	private String[] getAvailableResourceTypes() {
		// The names are read from the shared registry on every perform, so the dialog reflects the
		// current registry contents.
		return SystemDiagramLinkableResources.getInstance().getLinkableResourceNames();
	}

}// end of class ViewResourceSettingsAction
