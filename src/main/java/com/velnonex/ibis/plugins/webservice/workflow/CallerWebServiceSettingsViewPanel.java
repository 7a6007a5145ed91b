/*
 * A read-only form of the caller settings panel. After the edit panel builds its components, the
 * constructor disables all of them and then turns the endpoint address URI options menu button
 * back on only when the inherited check allows it. Title and description come from view-specific
 * language keys. The description is chosen by checking EL mode first and partner link use second.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class CallerWebServiceSettingsViewPanel extends CallerWebServiceSettingsEditPanel
{
   private static final long serialVersionUID = 1L;


   public CallerWebServiceSettingsViewPanel(DrawPanelTechnicalWorkflowBase drawSurface,
                                            I_Workflow workflow,
                                            MapProperty webServiceSettings,
                                            IBISPropertyHandler moduleProperties,
                                            ModuleData moduleData,
                                            TechnicalWorkflowModule wfModule)
   {
      super(drawSurface, workflow, webServiceSettings, moduleProperties, moduleData, wfModule);
      // This has to follow super so that every component the edit panel created is already in
      // place to be disabled.
      ComponentUtils.setEnableComponents(this, false);
      // Re-enabled after the blanket disable; reversing the two calls would leave this button
      // always off.
      uriOptionsMenuButton.setEnabled(isEnableEndpointAddressUriOptionsMenu());
   }

   @Override
   protected String getTitle()
   {
      return getLangString("WebServiceSettingsDialog.Caller.Title");
   }

   /**
    * Get the description.
    * The description depends on whether we are in EL mode and whether a partner link is used.
    * @return the description
    */
   @Override
   protected String getDescription()
   {
      // EL mode takes precedence, so when both EL mode and a partner link apply, the EL
      // description is shown.
      if (isELMode())
      {
         return getLangString("WebServiceSettingsDialog.Caller.View.DescriptionEL");
      }
      else if (isUsePartnerLink())
      {
         return getLangString("WebServiceSettingsDialog.Caller.View.DescriptionWithPartnerLink");
      }
      else
      {
         return getLangString("WebServiceSettingsDialog.Caller.View.Description");
      }
   }

   @Override
   protected boolean isReadOnly()
   {
      return true;
   }

   @Override
   public String getComponentName()
   {
      return "ViewCallerWebServiceSettings";
   }
}
