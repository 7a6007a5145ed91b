/*
 * Builds the HTML tooltip shown over a BPD diagram element. The tooltip is a table whose first row
 * is the bold caption. Only when the element has a value do optional rows follow, for its name,
 * id, custom task stereotype, repository image path, comment, and cost and time period metadata.
 * Each optional row is added only when its source data is set, so an element without a value gets
 * just the caption row.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.TooltipTool;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.CostProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;

import java.util.ArrayList;

/**
 * Tooltip tool for BPD diagrams; it overrides only the text formatting of its base TooltipTool.
 */
public class BPDTooltipTool extends TooltipTool
{
	@Override
	protected String getFormattedTooltipText(DrawSurface drawSurface, DrawElement drawElement, String tooltipCaption)
	{
		// The custom task tool under "Stereotype" is fetched up front, but its display name is
		// read only when the stereotype row is written.
		ToolProfilesManager.Tool tool = ToolProfilesManager.getInstance().getTool("BPD_Task_Custom", "Stereotype");
		StringBuffer resultBuffer = new StringBuffer();
		// The table is 400 wide, and every two-column row splits it into a 30% label cell and a
		// 70% value cell.
		resultBuffer.append("<html>").
				append("<table width=400>");
		resultBuffer.append("<tr>").
				append("<td colspan=2><b>").append(tooltipCaption).append("</b></td>").
				append("</tr>");
		
		DrawElementValue drawElementValue = drawElement.getDrawElementValue();
		
		//details are only shown for elements with a value
		if (drawElementValue != null)
		{
			if (drawElementValue.hasName())
			{
				// The name cell is filled from getTooltipHeader with the surface, not read
				// straight from the value.
				resultBuffer.append("<tr>").
						append("<td width=30%>").append(BasePanel.getLangString("twf.module.tooltip.name")).append("</td>").
						append("<td width=70%>").append(getTooltipHeader(drawSurface, drawElementValue)).append("</td>").
						append("</tr>");
			}

			String moduleId = drawElementValue.getId();
			// An id that StringUtil.isSet rejects leaves out the id row.
			if (StringUtil.isSet(moduleId))
			{
				resultBuffer.append("<tr>").
						append("<td width=30%>").append(BasePanel.getLangString("twf.module.tooltip.id")).append("</td>").
						append("<td width=70%>").append(moduleId).append("</td>").
						append("</tr>");
			}
			
			// The stereotype row depends on the caption being the localized text for the key
			// "BPD_Task_Custom", not on the element's type, so it disappears if the caption
			// differs from that translation.
			if (StringUtil.isSet(tooltipCaption)
					&& BasePanel.getLangString("BPD_Task_Custom").equals(tooltipCaption))
			{
				resultBuffer.append("<tr>").
						append("<td width=30%>").append(BasePanel.getLangString("NewCustomTaskDialog.Label.Stereotype") + ":").append("</td>").
						append("<td width=70%>").append(tool.getDisplayName()).append("</td>").
						append("</tr>");
			}
			
			// Only RepositoryImage elements get an image path row, and only when the path they
			// derive from the value is set.
			if (drawElement instanceof RepositoryImage)
			{
				String repositoryPath = ((RepositoryImage)drawElement).getRepositoryImagePath(drawElementValue);
				if (StringUtil.isSet(repositoryPath))
				{
					resultBuffer.append("<tr>").
							append("<td width=30%>").append(BasePanel.getLangString("RepositoryImage.Designer.Tooltip.Label")).append("</td>").
							append("<td width=70%>").append(repositoryPath).append("</td>").
							append("</tr>");
				}
			}

			// Comments show only when the CommentVisible workspace option is on. The text is taken
			// in the surface's language and passed through StringUtil.encodeCR before it is
			// inserted.
			boolean isCommentVisible = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.CommentVisible);
			if (isCommentVisible && drawElementValue.hasComment()) 
			{
				resultBuffer.append("<tr>").
						append("<td colspan=2><i>").
						append(StringUtil.encodeCR(drawElementValue.getComment().getText(drawSurface.getLanguage()))).
						append("</i></td>").
						append("</tr>");			
				
			}
			if (drawElementValue.hasMetadata())
			{
				// Metadata properties are first sorted into cost and time period lists, so each
				// kind gets one heading row followed by its entries in property-array order.
				// Properties of any other type are not shown.
				ArrayList<CostProperty> costPropertyList = new ArrayList<CostProperty>();
				ArrayList<TimePeriodProperty> timePeriodPropertyList = new ArrayList<TimePeriodProperty>();
				
				for (IBISProperty metaDataProperty : drawElementValue.getMetadata().getPropertyArray())
				{
					if (metaDataProperty instanceof CostProperty)
					{
						costPropertyList.add((CostProperty)metaDataProperty);
					}
					else if (metaDataProperty instanceof TimePeriodProperty)
					{
						timePeriodPropertyList.add((TimePeriodProperty)metaDataProperty);
					}
				}
				
				// An empty list skips its heading as well, so a heading never appears without
				// entries below it.
				if (!costPropertyList.isEmpty())
				{
					resultBuffer.append("<tr>").
							append("<td colspan=2><b>").
							append(BasePanel.getLangString("GeneralModulePropertiesDialog.tab.metadata")).
							append(" (").
							append(BasePanel.getLangString("Cost")).
							append(")").
							append("</b></td>").
							append("</tr>");
						
					for (CostProperty costProperty : costPropertyList)
					{
						resultBuffer.append("<tr>").
								append("<td width=30%>").append(costProperty.getName()).append("</td>").
								append("<td width=70%>").append(costProperty.getValue()).append("</td>").
								append("</tr>");
					}
				}

				if (!timePeriodPropertyList.isEmpty())
				{
					resultBuffer.append("<tr>").
							append("<td colspan=2><b>").
							append(BasePanel.getLangString("GeneralModulePropertiesDialog.tab.metadata")).
							append(" (").
							append(BasePanel.getLangString("TimePeriod")).
							append(")").
							append("</b></td>").
							append("</tr>");
						
					// Time period values are formatted through PropertyHelper, whereas cost values
					// are appended as getValue returns them.
					for (TimePeriodProperty timePeriodProperty : timePeriodPropertyList)
					{
						resultBuffer.append("<tr>").
								append("<td width=30%>").append(timePeriodProperty.getName()).append("</td>").
								append("<td width=70%>").append(PropertyHelper.getStringFormattedValue(timePeriodProperty)).append("</td>").
								append("</tr>");
					}
				}
			}
		}
		// The closing tags are appended in every case, including when the element has no value.
		resultBuffer.append("</table>").
				append("</html>");
		
		return resultBuffer.toString();
	}
}
