/*
 * Paints the additional-settings icon for the module that owns an AdditionalSettingsIndicator. The
 * icon appears only if the module's plugin supports additional settings and the module is hovered,
 * has properties, or is incomplete. The incomplete variant is chosen for a Throw module whose
 * FaultName is set in none of three places: the module's own properties, a variable or
 * system-property mapping, or the module's default properties. The defaults come from local or
 * server module data, depending on the draw surface's mode. When rendered with hint 1, an outline
 * in the selection colour is added.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Objects;

/**
 * Renderer for the AdditionalSettingsIndicator
 * 
 * 
 */

public class AdditionalSettingsIndicatorRenderer extends DefaultDrawElementRenderer
{
	/**
	 * Both painters are static, so the SVG files are loaded once and shared by every renderer
	 * instance.
	 */
	public static SvgPainter addSettingsPainter = SvgUtil.createSvgPainterWithWarning("13x13/colored/modeling-area_settings_additional_13.svg");
	public static SvgPainter addSettingsIncPainter = SvgUtil.createSvgPainterWithWarning("13x13/colored/modeling-area_settings-additional_incomplete_14.svg");

	public AdditionalSettingsIndicatorRenderer()
	{
		super(true);
	}

	@Override
	public void paintDrawElement(Graphics2D g)
	{
		// The renderer must be attached to an AdditionalSettingsIndicator, or this cast throws
		// ClassCastException.
		AdditionalSettingsIndicator additionalSettingsIndicator = (AdditionalSettingsIndicator) getDrawElement();
		TechnicalWorkflowModule technicalWorkflowModule = additionalSettingsIndicator.getParent();
		TechnicalWorkflowDrawElementValue twfDrawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule
		.getDrawElementValue();
		
		ModuleData moduleData = twfDrawElementValue.getModuleData();
		
		int drawElementWidth = (int) additionalSettingsIndicator.getWidth();
		int drawElementHeight = (int) additionalSettingsIndicator.getHeight();
		// top-left position (Point(x,y)) that centers the indicator in this renderer
		int x = (getWidth() - drawElementWidth) / 2;
		int y = (getHeight() - drawElementHeight) / 2;
		
		boolean isIncomplete = isIncomplete(moduleData, twfDrawElementValue);
		// Assumes the draw surface is a DrawPanelTechnicalWorkflowBase; EL mode decides below
		// whether Rethrow has additional settings.
		boolean isELMode = ((DrawPanelTechnicalWorkflowBase) getDrawSurface()).isELMode();
		
		// Hovering only reveals the icon temporarily; stored properties or an incomplete state
		// keep it visible. An unsupported plugin is never painted.
		if ((technicalWorkflowModule.isHovered()
				|| twfDrawElementValue.hasProperties()
				|| isIncomplete)
				&& isModuleWithAdditionalSettings(moduleData, isELMode))
		{
			// The painters draw at the origin, so the graphics context is shifted to the centred
			// position and shifted back afterwards, leaving later painting unaffected.
			g.translate(x, y);
			if(isIncomplete)
			{
				addSettingsIncPainter.paint(g);
			}
			else
			{
				addSettingsPainter.paint(g);
			}
			g.translate(-x, -y);

			// Rendering hint 1 selects the selection colour. The outline is drawn only when that
			// colour differs from the general colour.
			Color paintColor = getRenderingHint() == 1 ? Colors.workflowSelectionColor : Colors.workflowGeneralColor;

			if (!Objects.equals(paintColor, Colors.workflowGeneralColor))
			{
				g.setColor(paintColor);
				g.drawOval(x, y, drawElementWidth, drawElementHeight);
			}
		}
	}
	
	private boolean isIncomplete(ModuleData moduleData,
			TechnicalWorkflowDrawElementValue twfDrawElementValue)
	{
		// Only Throw modules are checked; every other plugin counts as complete.
		if (moduleData.isPlugin("Throw"))
			return isIncompleteThrowModule(moduleData, twfDrawElementValue);
		
		return false;
	}
	
	/**
	 * checks if the given throw module is valid
	 * this will not be the case if no fault name was set
	 * 
	 * @return true if something is missing
	 */
	private boolean isIncompleteThrowModule(ModuleData moduleData, TechnicalWorkflowDrawElementValue twfDrawElementValue)
	{
		MapProperty wfModulePropertiesMap = twfDrawElementValue.getProperties();
		IBISProperty faultNameProperty = wfModulePropertiesMap.get("FaultName");
		
		// All three sources must lack FaultName for the module to be incomplete. For example, a
		// Throw module with no FaultName property but a data assignment targeting the module
		// property FaultName counts as complete.
		if (faultNameProperty == null 
			&& !variableMappingsOverwriteGivenModuleProperty(twfDrawElementValue, "FaultName")
			&& !isGivenModulePropertyIsSet(moduleData, "FaultName"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks given module's default properties if the wanted property is set.
	 * 
	 * @return true if given module and property is found and set
	 */
	private boolean isGivenModulePropertyIsSet(ModuleData moduleData, String modulePropertyName)
	{
		// A null handler, meaning no module properties were found, counts as the property not
		// being set.
		IBISPropertyHandler modulePropertyHandler = getModuleProperties(moduleData);
		
		if (modulePropertyHandler != null 
			&& modulePropertyHandler.get(modulePropertyName) != null)
		{
			return true;
		}
		return false;
	}

	private IBISPropertyHandler getModuleProperties(ModuleData moduleData)
	{
		boolean localMode = ((DrawPanelTechnicalWorkflowBase) getDrawSurface()).localMode();
		
		IBISPropertyHandler modulePropertyHandler;
		
		// Local properties are used only in local mode and only when the module is known locally;
		// in every other case, including local mode with an unknown module, server module data is
		// used.
		if (localMode
				&& LocalModules.getInstance().getModuleData(moduleData.getModuleKey()) != null)
		{
			modulePropertyHandler = LocalModules.getInstance().getModulePropertyHandler(moduleData);
		}
		else
		{
			modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(moduleData);
		}
		return modulePropertyHandler;
	}
	
	/**
	 * checks if a variable mapping or a system property mapping overwrites the given module property
	 * 
	 * @param twfDrawElementValue
	 * @param modulePropertyName
	 * @return true if the module property is overwritten
	 */
	private boolean variableMappingsOverwriteGivenModuleProperty(
			TechnicalWorkflowDrawElementValue twfDrawElementValue, String modulePropertyName)
	{
		if (twfDrawElementValue.hasDataAssignments())
		{
			for (I_SingleAssignment singleAssignment : twfDrawElementValue.getDataAssignments().
					getAssignmentList())
			{
				// The cast is guarded by the target-type check, so only module-property targets
				// are inspected for a matching name.
				if (singleAssignment.getToType() == I_SingleAssignment.To.Type.MODULE_PROPERTY
						&& ((ToModuleProperty) singleAssignment.getTo()).getName().equals(modulePropertyName))
					return true;
			}
		}
		if (twfDrawElementValue.hasSystemPropertiesMapping())
		{
			// A mapping entry for the name counts as an overwrite even if other mappings are
			// present.
			if (twfDrawElementValue.getSystemPropertiesMapping().get(modulePropertyName) != null)
				return true;
		}
		return false;
	}
	
	/**
	 * checks whether the module's plugin has additional settings
	 */
	public static boolean isModuleWithAdditionalSettings(ModuleData moduleData, boolean isELMode)
	{
		// Each check returns as soon as one plugin name matches. Rethrow has additional settings
		// only outside EL mode, so a Rethrow module in EL mode falls through to the final check.
		if (moduleData.isPlugin("Reply"))
			return true;
		if(moduleData.isPlugin("Compensate Scope"))
			return true;
		if(moduleData.isPlugin("Validate"))
			return true;
		if(moduleData.isPlugin("Wait"))
			return true;
		if(moduleData.isPlugin("Throw"))
			return true;
		if (moduleData.isPlugin("Rethrow") && !isELMode)
			return true;

		return moduleData.isPlugin("Web Services Connector", "Receive", "OnMessage", "Invoke");
	}
}
