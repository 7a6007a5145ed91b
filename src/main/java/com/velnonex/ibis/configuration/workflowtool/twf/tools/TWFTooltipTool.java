/*
 * Builds the HTML tooltip text for elements of a technical workflow diagram. The getTooltipText
 * override picks a path by element type. Modules get a table of name, id, comment and ForEach
 * settings. Module transitions, and labels that belong to them, get a configuration table built
 * from properties keyed by the target module's decorated name. Any other element is handed to the
 * base tool. Elements without a value are variable or scheduler indicators: the first lists the
 * parent module's data assignments, and the second asks the server for the module's active
 * properties and then adds schedule rows from the private scheduler helpers. Every builder opens
 * with the HTML and 400-wide table constants and closes them again before returning.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.TooltipTool;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.IfChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntilChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileChild;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowConnectionLineLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicator;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Every tooltip this tool produces is a single HTML table framed by the constants below, with two
 * logical columns, so that captions can span both columns through colspan=2.
 */
public class TWFTooltipTool extends TooltipTool {
   
  //property key for subjob interval of scheduler indicator
  private static final String PROP_SUB_JOB = "SUB_JOB";

	/**
	 * start HTML tag
	 */
	private static final String HTML_START = "<html>";

	/**
	 * close HTML tag
	 */
	private static final String HTML_CLOSE = "</html>";

	/**
	 * close table tag
	 */
	private static final String HTML_TABLE_CLOSE = "</table>";

	/**
	 * start table specified with a width of 400
	 */
	private static final String HTML_TABLE_WIDTH = "<table width=400>";

	/**
	 * start table row tag
	 */
	private static final String HTML_TR_START = "<tr>";

	/**
	 * close table row tag
	 */
	private static final String HTML_TR_CLOSE = "</tr>";

	/**
	 * start table data tag
	 */
	private static final String HTML_TD_START = "<td>";

	/**
	 * close table data tag
	 */
	private static final String HTML_TD_CLOSE = "</td>";

	/**
	 * close i and td tag
	 */
	private static final String HTML_I_TD_CLOSE = "</i></td>";

	/**
	 * close b and td tag
	 */
	private static final String HTML_B_TD_CLOSE = "</b></td>";

	/**
	 * close td and start td tag
	 */
	private static final String HTML_TD_CLOSE_TD_START = "</td><td>";

	/**
	 * no wrap table data start tag
	 */
	private static final String HTML_TD_NOWRAP = "<td nowrap>";

	/**
	 * colspan=2 italic table data start tag
	 */
	private static final String HTML_COLSPAN_I = "<td colspan=2><i>";

	/**
	 * colspan=2 bold table data start tag
	 */
	private static final String HTML_COLSPAN_B = "<td colspan=2><b>";

	/**
	 * Nowrap and italic table data
	 */
	private static final String HTML_COLSPAN_NOWRAP = "<td colspan='2' nowrap><i>";

    /**
     * Which status string is used depends only on the IsSchedulerSuspended flag returned by the
     * server, not on the locally held module properties.
     */
    private static final String STATUS_ACTIVE = "Status : Active";
    private static final String STATUS_INACTIVE = "Status : Inactive";
	
	/**
	 * The checks run in a fixed order: module, then transition, then connection label. A label
	 * whose parent line is a ModuleTransition shows the same text as the line itself. Labels of
	 * any other line, and all other element kinds, fall through to the base tool.
	 */
	@Override
	protected String getTooltipText(DrawSurface drawSurface, DrawElement drawElement) {
		if (drawElement instanceof TechnicalWorkflowModule) {
			TechnicalWorkflowDrawElementValue drawElementValue =
					(TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
			// A module without module data yields an empty string rather than the base tool's
			// text. Otherwise the plugin name becomes the bold caption row.
			ModuleData moduleData = drawElementValue.getModuleData();
			return (moduleData == null) ? "" : getFormattedTooltipText(drawSurface, drawElement,
					moduleData.getPluginName());
		}

		if (drawElement instanceof ModuleTransition) {
			// The static overload returns null when no configuration case matches, and that null
			// is passed on unchanged.
			return getTooltipText(drawSurface, (ModuleTransition) drawElement);
		}

		if (drawElement instanceof ConnectionLineLabel) {
			LabeledConnectionLine labeledConnectionLine =
					((ConnectionLineLabel) drawElement).getParent();

			if (labeledConnectionLine instanceof ModuleTransition) {
				return getTooltipText(drawSurface, (ModuleTransition) labeledConnectionLine);
			}
		}

		// The base tool handles every element that is neither a module nor a transition nor a
		// transition label.
		return super.getTooltipText(drawSurface, drawElement);
	}

	/**
	 * Builds the tooltip along two exclusive paths. An element that has a value gets name, id,
	 * comment and ForEach rows. An element without a value is treated as a variables or scheduler
	 * indicator. Both paths end at the same closing table and html tags, so the result stays well
	 * formed even when the scheduler lookup fails part way.
	 */
	@Override
	protected String getFormattedTooltipText(DrawSurface drawSurface,
			DrawElement drawElement, String tooltipCaption) {
		// The caption row always comes first. The remaining rows are added only when their source
		// value is present.
		final StringBuilder resultBuffer = new StringBuilder();
		resultBuffer.append(HTML_START).append(HTML_TABLE_WIDTH);

		// write element caption, e.g. module name
		resultBuffer.append("<tr>").append("<td colspan=2><b>")
				.append(tooltipCaption).append("</b></td>").append("</tr>");

		// A null value means the element is an indicator shape rather than a module. That case is
		// handled by the else branch further down.
		DrawElementValue drawElementValue = drawElement.getDrawElementValue();

		if (drawElementValue != null) {
			// The name row uses a 30/70 column split and resolves the name text in the draw
			// surface's current language.
			if (drawElementValue.hasName()) {
				resultBuffer.append("<tr>")
						.append("<td width=30%>")
						.append(BasePanel.getLangString("twf.module.tooltip.name"))
						.append("</td>").append("<td width=70%>")
						.append(drawElementValue.getName().getText(drawSurface.getLanguage())).append("</td>")
						.append("</tr>");
			}

			// The id row is left out when StringUtil.isSet rejects the id, for example when it is
			// null.
			String moduleId = drawElementValue.getId();

			if (StringUtil.isSet(moduleId)) {
				resultBuffer.append("<tr>")
						.append("<td width=30%>")
						.append(BasePanel.getLangString("twf.module.tooltip.id")).append("</td>")
						.append("<td width=70%>").append(moduleId).append("</td>")
						.append("</tr>");
			}

			// Both workspace options must be true for the comment row to appear. Turning off
			// either the global diagram option or the TWF-specific one hides comments here.
			final boolean isAllDiagramCommentVisible = WorkSpace.getBooleanProperty(
					WorkbenchDiagramDesignerOptions.CommentVisible);
			final boolean isTWFCommentVisible = WorkSpace.getBooleanProperty(
					WorkbenchDiagramDesignerOptions.CommentVisibleTWF);

			// The comment text goes through StringUtil.encodeCR instead of escapeHtml, unlike the
			// other free-text values in this class.
			if (isAllDiagramCommentVisible && isTWFCommentVisible &&
					(drawElementValue.getComment() != null)) {
				resultBuffer.append(HTML_TR_START)
						.append("<td colspan=2><i>")
						.append(StringUtil.encodeCR(drawElementValue.getComment().getText(drawSurface.getLanguage())))
						.append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
			}

			// in case of the ELChild add ForEach variables informations
			if (drawElementValue instanceof TechnicalWorkflowDrawElementValue
					&& ForEach.isInboundChild(drawElement)) {
				// The ForEach settings live on the parent EL element, not on the child. The cast
				// to ELChild relies on ForEach.isInboundChild having matched just above.
				final TechnicalWorkflowDrawElementValue childsParentValue =
						(TechnicalWorkflowDrawElementValue) ((ELChild) drawElement).getParent()
								.getDrawElementValue();
				// Each of the four ForEach keys is optional, and a missing key leaves its local
				// variable null.
				MapProperty forEachProperties = childsParentValue.getProperties();

				// variable name
				String variableName = null;

				// The variable name is used exactly as stored. The three values below are first
				// formatted by formatDeMuxConfig and then escaped.
				if (forEachProperties.containsProperty("ForEach.VariableName")) {
					variableName = forEachProperties.get("ForEach.VariableName").getStringValue();
				}

				// start counter value
				String startCounterValue = null;

				if (forEachProperties.containsProperty("ForEach.StartCounterValue")) {
					startCounterValue =
							StringUtil.escapeHtml(TechnicalWorkflowConnectionLineLabelRenderer.formatDeMuxConfig(
							forEachProperties.get("ForEach.StartCounterValue")));
				}

				// final counter value
				String finalCounterValue = null;

				if (forEachProperties.containsProperty("ForEach.FinalCounterValue")) {
					finalCounterValue =
							StringUtil.escapeHtml(TechnicalWorkflowConnectionLineLabelRenderer.formatDeMuxConfig(
							forEachProperties.get("ForEach.FinalCounterValue")));
				}

				// completion condition
				String completionCondition = null;

				if (forEachProperties.containsProperty("ForEach.CompletionCondition")) {
					completionCondition =
							StringUtil.escapeHtml(TechnicalWorkflowConnectionLineLabelRenderer.formatDeMuxConfig(
							forEachProperties.get("ForEach.CompletionCondition")));
				}

				// The whole configuration block, header included, depends on the variable name
				// being set. For example, if only ForEach.StartCounterValue is present, no ForEach
				// rows are written at all.
				if (StringUtil.isSet(variableName)) {
					resultBuffer.append(HTML_TR_START).append("<td colspan='2'><br/><b>")
							.append(BasePanel.getLangString("el.foreach.settings.tooltip.label.configuration"))
							.append(HTML_B_TD_CLOSE).append(HTML_TR_CLOSE);

					if (StringUtil.isSet(variableName)) {
						resultBuffer.append(HTML_TR_START).append(HTML_TD_NOWRAP)
								.append(BasePanel.getLangString(
								"el.foreach.settings.tooltip.label.variablename")).append(HTML_TD_CLOSE_TD_START)
								.append(variableName)
								.append(HTML_TD_CLOSE).append(HTML_TR_CLOSE);
					}

					// The start value, final value and completion condition each add a row only
					// when they are set, and always in this order.
					if (StringUtil.isSet(startCounterValue)) {
						resultBuffer.append(HTML_TR_START).append(HTML_TD_NOWRAP)
								.append(BasePanel.getLangString(
								"el.foreach.settings.tooltip.label.startCounterValue"))
								.append(HTML_TD_CLOSE_TD_START)
								.append(startCounterValue).append(HTML_TD_CLOSE)
								.append(HTML_TR_CLOSE);
					}

					if (StringUtil.isSet(finalCounterValue)) {
						resultBuffer.append(HTML_TR_START).append(HTML_TD_NOWRAP)
								.append(BasePanel.getLangString(
								"el.foreach.settings.tooltip.label.finalCounterValue"))
								.append(HTML_TD_CLOSE_TD_START)
								.append(finalCounterValue).append(HTML_TD_CLOSE)
								.append(HTML_TR_CLOSE);
					}

					if (StringUtil.isSet(completionCondition)) {
						resultBuffer.append(HTML_TR_START).append(HTML_TD_NOWRAP)
								.append(BasePanel.getLangString(
								"el.foreach.settings.tooltip.label.completionCondition"))
								.append(HTML_TD_CLOSE_TD_START)
								.append(completionCondition).append(HTML_TD_CLOSE)
								.append(HTML_TR_CLOSE);
					}
				}
			}
		} else {
			// we have either a VariablesIndicator, a SchedulerIndicator...
			if (drawElement instanceof VariablesIndicator) {
				// A VariablesIndicator has no value of its own, so its assignments are read from
				// the parent module's value.
				TechnicalWorkflowModule technicalWorkflowModule =
						((VariablesIndicator) drawElement).getParent();
				final TechnicalWorkflowDrawElementValue technicalWfDrawElementValue =
						(TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
				I_Assignments assignments = technicalWfDrawElementValue.getDataAssignments();

				// Each assignment becomes one italic, non-wrapping row holding its escaped
				// toString text. With no assignments, only the caption row is left between the
				// table tags.
				if (!assignments.isEmpty()) {
					for (I_SingleAssignment assign : assignments.getAssignmentList()) {
						String assignString = StringUtil.escapeHtml(assign.toString());

						resultBuffer.append(HTML_TR_START)
								.append(HTML_COLSPAN_NOWRAP)
								.append(assignString)
								.append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
					}
				}
			} else if (drawElement instanceof SchedulerIndicator) {
                // A SchedulerIndicator also reads its data from the parent module.
                TechnicalWorkflowModule technicalWorkflowModule = ((SchedulerIndicator)drawElement).getParent();
                final TechnicalWorkflowDrawElementValue technicalWfDrawElementValue = (TechnicalWorkflowDrawElementValue)technicalWorkflowModule.getDrawElementValue();
                // Nothing beyond the caption is added unless the parent value exists, has a
                // property handler, and that handler holds a SCHEDULER property.
                if (null != technicalWfDrawElementValue && null != technicalWfDrawElementValue.getModulePropertyHandler() && 
                		technicalWfDrawElementValue.getModulePropertyHandler().containsProperty("SCHEDULER")) {
                    // This flag comes from the local module properties. It is later combined with
                    // module activity and the local suspended flag.
                    boolean isSchedulerActive = technicalWfDrawElementValue.getModulePropertyHandler().isSchedulerActive();
                    try {
                        // Asks the server, for the current user and this module, for its active
                        // module properties. The returned string is turned into bytes with the
                        // server encoding and parsed into a separate handler. Any exception in
                        // this block is caught and printed. Rows appended before the failure stay
                        // in the result, and the table is still closed afterwards.
                        String activeModuleProperties = IBISClient.getInstance().getObject(CurrentUser.getName(), technicalWfDrawElementValue.getModuleData().getModuleName(),
                        		"getActiveModuleProperties");
                        ModulePropertyHandler ph = new ModulePropertyHandler(new ByteArrayInputStream(activeModuleProperties.getBytes(ServerConfiguration.getServerEncoding())));
                        // A server flag of true selects the inactive status and false selects the
                        // active one.
                        boolean isSchedulerInActiveInManager = ph.getBoolProperty("IsSchedulerSuspended");
                        if (isSchedulerInActiveInManager)
                            resultBuffer.append(STATUS_INACTIVE);
                        else
                            resultBuffer.append(STATUS_ACTIVE);
                        // The detailed schedule needs all four conditions: non-empty local
                        // properties, an active scheduler, an active module, and a locally
                        // unsuspended scheduler. For example, if the server reports not suspended
                        // but the local IsSchedulerSuspended is true, the tooltip shows the active
                        // status and no schedule rows.
                        boolean isModuleActive = technicalWfDrawElementValue.getModuleData().isActive();
                        boolean isSchedulerSuspended = technicalWfDrawElementValue.getModulePropertyHandler().getBoolProperty("IsSchedulerSuspended");
                        ModulePropertyHandler propertyHandler = technicalWfDrawElementValue.getModulePropertyHandler();
                        if (!propertyHandler.isEmpty() && isSchedulerActive && isModuleActive && !isSchedulerSuspended) {
                            resultBuffer.append(getSchedulerInformation(propertyHandler));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();                
                    }
                }
            }
		}

		// Closes the table and HTML on every path through the method.
		resultBuffer.append(HTML_TABLE_CLOSE).append(HTML_CLOSE);

		return resultBuffer.toString();
	}

    /**
     * Combines the three schedule sections in a fixed order: days, then start time and interval,
     * then time frame.
     */
    private StringBuilder getSchedulerInformation(ModulePropertyHandler propertyHandler) {
        final StringBuilder schedulerInformation = new StringBuilder();
        schedulerInformation.append(getSchedulerDays(propertyHandler));
        schedulerInformation.append(getSchedulerInterval(propertyHandler));
        schedulerInformation.append(getSchedulerTimeFrame(propertyHandler));
        return schedulerInformation;
    }

    /**
     * The time-frame row substitutes START_DATE and END_DATE into the localized
     * SchedulerEditorShortInfoTimeframe text. A missing key becomes an empty string, so the row is
     * always written.
     */
    private StringBuilder getSchedulerTimeFrame(ModulePropertyHandler propertyHandler) {
        final StringBuilder schedulerTimeFrame = new StringBuilder();
        LinkedList<String> foo1 = new LinkedList<String>();
        // The list holds the start date at index 0 and the end date at index 1, matching the order
        // in which they are passed to getLangString.
        foo1.add(propertyHandler.containsProperty("START_DATE") ? propertyHandler.getProperty("START_DATE") : "");
        foo1.add(propertyHandler.containsProperty("END_DATE") ? propertyHandler.getProperty("END_DATE") : "");
        schedulerTimeFrame.append(HTML_TR_START)
            .append(HTML_COLSPAN_NOWRAP)
            .append(IBISUtilsHandler.getLangString("SchedulerEditorShortInfoTimeframe", foo1.get(0), foo1.get(1)))
            .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        return schedulerTimeFrame;
    }

    private StringBuilder getSchedulerInterval(ModulePropertyHandler propertyHandler) {
        final StringBuilder schedulerInterval = new StringBuilder();
        // The start-time row is always written, using START_TIME read without a containsProperty
        // check.
        schedulerInterval.append(HTML_TR_START)
            .append(HTML_COLSPAN_NOWRAP)
            .append(IBISUtilsHandler.getLangString("SchedulerEditorShortInfoStartTime", propertyHandler.getProperty("START_TIME")))
            .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);

        // Adds an empty row after the start time. The interval block below ends with the same kind
        // of row.
        schedulerInterval.append(HTML_TR_START).append(HTML_TR_CLOSE);
        // check if there is a interval to show
        if (propertyHandler.containsProperty(PROP_SUB_JOB)) {
            LinkedList<String> timeInfo = new LinkedList<String>();
            // The three values are passed to the localized text by position: end time point, then
            // ALL, then the unit name. Missing keys become empty strings.
            timeInfo.add(propertyHandler.containsProperty("END_TIME_POINT") ? propertyHandler.getProperty("END_TIME_POINT") : "");
            timeInfo.add(propertyHandler.containsProperty("ALL") ? propertyHandler.getProperty("ALL") : "");
            // use langString for the time unit
            if (propertyHandler.getProperty(PROP_SUB_JOB).contains("MINUTE"))
                timeInfo.add(IBISUtilsHandler.getLangString("Minutes"));
            else if (propertyHandler.getProperty(PROP_SUB_JOB).contains("SECOND"))
                timeInfo.add(IBISUtilsHandler.getLangString("Seconds"));
            else
                timeInfo.add(IBISUtilsHandler.getLangString("Hours"));

            schedulerInterval.append(HTML_TR_START)
                .append(HTML_COLSPAN_NOWRAP)
                .append(IBISUtilsHandler.getLangString("SchedulerEditorShortInfoIntervall", timeInfo.get(0), timeInfo.get(1), timeInfo.get(2)))
                .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
            schedulerInterval.append(HTML_TR_START).append(HTML_TR_CLOSE);
        }
        return schedulerInterval;
    }

    /**
     * WEEK takes precedence over MONTH. When neither key is present, a single daily row is
     * written.
     */
    private StringBuilder getSchedulerDays(ModulePropertyHandler propertyHandler) {
        final StringBuilder schedulerDays = new StringBuilder();
        if (propertyHandler.containsProperty("WEEK")) {
            getSchedulerWeekDays(propertyHandler, schedulerDays);
        } else if (propertyHandler.containsProperty("MONTH")) {
            schedulerDays.append(HTML_TR_START)
                .append(HTML_COLSPAN_NOWRAP)
                .append(IBISUtilsHandler.getLangString("SchedulerEditorShortInfoMonth"))
                .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
            // The MONTH value is split on spaces, and the loop writes every number from 0 to 31
            // found among the pieces, each followed by a space. Output is in ascending order, with
            // duplicates printed once and pieces outside that range dropped. For example, "15 3
            // 15" yields "3 15 ".
            List<String> choosenDays = StringUtil.explode(" ", propertyHandler.getProperty("MONTH"));
            for (int i=0;i <=31; i++) {
                if (choosenDays.contains(String.valueOf(i))) schedulerDays.append(String.valueOf(i)).append(" ");
            }
            // An empty row ends the month section, as it does the week and daily sections.
            schedulerDays.append(HTML_TR_START).append(HTML_TR_CLOSE);
        } else {
            // if neither weekdays nor month days are selected the scheduler is running daily
            schedulerDays.append(HTML_TR_START)
                .append(HTML_COLSPAN_NOWRAP)
                .append(IBISUtilsHandler.getLangString("SchedulerEditorShortInfoDaily"))
                .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
            schedulerDays.append(HTML_TR_START).append(HTML_TR_CLOSE);
        }
        return schedulerDays;
    }

    /**
     * Appends into the caller's builder instead of returning a new one. After the week header, one
     * row is written for each day name found as a substring of WEEK. The rows always run Monday to
     * Sunday, whatever the order in the property; for example, "FRIDAY MONDAY" gives a Monday row
     * and then a Friday row.
     */
    private void getSchedulerWeekDays(ModulePropertyHandler propertyHandler,
                     final StringBuilder schedulerDays) {
        schedulerDays.append(HTML_TR_START)
                .append(HTML_COLSPAN_NOWRAP)
                .append(IBISUtilsHandler.getLangString("SchedulerEditorShortInfoWeek"))
                .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        if (propertyHandler.getProperty("WEEK").contains("MONDAY")) {
            schedulerDays.append(HTML_TR_START)
                    .append(HTML_COLSPAN_NOWRAP)
                    .append(IBISUtilsHandler.getLangString("Monday"))
                    .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        }
        if (propertyHandler.getProperty("WEEK").contains("TUESDAY")) {
            schedulerDays.append(HTML_TR_START)
                    .append(HTML_COLSPAN_NOWRAP)
                    .append(IBISUtilsHandler.getLangString("Tuesday"))
                    .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        }
        if (propertyHandler.getProperty("WEEK").contains("WEDNESDAY")) {
            schedulerDays.append(HTML_TR_START)
                    .append(HTML_COLSPAN_NOWRAP)
                    .append(IBISUtilsHandler.getLangString("Wednesday"))
                    .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        }
        if (propertyHandler.getProperty("WEEK").contains("THURSDAY")) {
            schedulerDays.append(HTML_TR_START)
                    .append(HTML_COLSPAN_NOWRAP)
                    .append(IBISUtilsHandler.getLangString("Thursday"))
                    .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        }
        if (propertyHandler.getProperty("WEEK").contains("FRIDAY")) {
            schedulerDays.append(HTML_TR_START)
                    .append(HTML_COLSPAN_NOWRAP)
                    .append(IBISUtilsHandler.getLangString("Friday"))
                    .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        }
        if (propertyHandler.getProperty("WEEK").contains("SATURDAY")) {
            schedulerDays.append(HTML_TR_START)
                    .append(HTML_COLSPAN_NOWRAP)
                    .append(IBISUtilsHandler.getLangString("Saturday"))
                    .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        }
        if (propertyHandler.getProperty("WEEK").contains("SUNDAY")) {
            schedulerDays.append(HTML_TR_START)
                    .append(HTML_COLSPAN_NOWRAP)
                    .append(IBISUtilsHandler.getLangString("Sunday"))
                    .append(HTML_I_TD_CLOSE).append(HTML_TR_CLOSE);
        }
        // Closes the week section with an empty row, like the other day variants.
        schedulerDays.append(HTML_TR_START).append(HTML_TR_CLOSE);
    }

	/**
	 * Checks the transition's source against the EL child kinds in the order While, Switch, If,
	 * RepeatUntil. It then tries the module-to-module cases and returns null when none applies.
	 */
	private static String getTooltipText(DrawSurface drawSurface, ModuleTransition connectionLine) {
		final DrawElement source = connectionLine.getSource();
		final DrawElement target = connectionLine.getTarget();

		// is this connection the From or To connection of a While child element?
		if (While.isInboundChild(source)) {
			return getELChildConfigurationTooltip(drawSurface,
					"twf.module.tooltip.WhileConfig",
					(WhileChild) source, target);
		}

		// is this connection the From, Default, or To connection of a Switch
		// child element?
		if (Switch.isInboundChild(source)) {
			return getELChildConfigurationTooltip(drawSurface,
					"twf.module.tooltip.SwitchConfig",
					(SwitchChild) source, target);
		}

		// is this connection the From, Then, or To connection of a If child
		// element?
		if (If.isInboundChild(source)) {
			return getELChildConfigurationTooltip(drawSurface,
					"twf.module.tooltip.IfConfig",
					(IfChild) source, target);
		}

		// is this connection the From, Else or To connection of a Repeat
		// Until child element?
		if (RepeatUntil.isInboundChild(source)) {
			return getELChildConfigurationTooltip(drawSurface,
					"twf.module.tooltip.RepeatUntilConfig",
					(RepeatUntilChild) source, target);
		}

		// Both ends must be modules, and their values are cast to
		// TechnicalWorkflowDrawElementValue without a check.
		if (source instanceof TechnicalWorkflowModule
				&& target instanceof TechnicalWorkflowModule) {

			final TechnicalWorkflowDrawElementValue sourceValue =
					(TechnicalWorkflowDrawElementValue) source.getDrawElementValue();
			final TechnicalWorkflowDrawElementValue targetValue =
					(TechnicalWorkflowDrawElementValue) target.getDrawElementValue();

			// The checks on the source plugin win over the check on the target. A Demultiplexer
			// feeding a Multiplexer therefore shows the demultiplexer configuration, not the
			// multiplexer description.
			if (sourceValue.isPlugin("Demultiplexer")) {
				return getConfigurationTooltip(drawSurface,
						BasePanel.getLangString("twf.module.tooltip.DemuxConfig"),
						sourceValue,
						targetValue);
			}

			if (sourceValue.isPlugin("Splitter")) {
				return getConfigurationTooltip(drawSurface,
						BasePanel.getLangString("twf.module.tooltip.SplitterConfig"),
						sourceValue,
						targetValue);
			}

			if (targetValue.isPlugin("Multiplexer")) {
				return getMuxConfigurationTooltip(
						BasePanel.getLangString("twf.module.tooltip.MuxConfig"),
						sourceValue,
						targetValue);
			}
		}

		return null;
	}

	/**
	 * The branch properties are stored on the EL child's parent element. That parent's value
	 * becomes the source for getConfigurationTooltip, and the other end of the line becomes the
	 * target. The i18n key is resolved to caption text here.
	 */
	private static String getELChildConfigurationTooltip(
			DrawSurface drawSurface, String i18n, ELChild child, DrawElement other) {
		TechnicalWorkflowDrawElementValue childsParentValue =
				(TechnicalWorkflowDrawElementValue) child.getParent().getDrawElementValue();
		TechnicalWorkflowDrawElementValue otherValue =
				(TechnicalWorkflowDrawElementValue) other.getDrawElementValue();

		return getConfigurationTooltip(drawSurface,
				BasePanel.getLangString(i18n), childsParentValue, otherValue);
	}

	/**
	 * Creates a Tooltip for a connection to a Multiplexer, showing the
	 * description of the connection - if set.
	 * 
	 * @param configType used as header for the tooltip
	 * @param sourceValue DrawElementValue of the prior module
	 * @param targetValue DrawElementValue of the multiplexer
	 * @return the tooltip as html String
	 */
	private static String getMuxConfigurationTooltip(String configType,
			TechnicalWorkflowDrawElementValue sourceValue, TechnicalWorkflowDrawElementValue targetValue) {
		// Unlike getConfigurationTooltip, the properties are read from the Multiplexer (the
		// target), and the key is built from the source module's decorated name.
		final StringBuilder resultBuffer = new StringBuilder();

		resultBuffer.append(HTML_START).append(HTML_TABLE_WIDTH);

		// write element caption, e.g. module name
		resultBuffer.append(HTML_TR_START).append(HTML_COLSPAN_B)
				.append(configType).append(HTML_B_TD_CLOSE).append(HTML_TR_CLOSE);

		// The Multiplexer keeps one description per incoming module, under "<module>_Description",
		// as its editor stores it and the connection's label reads it.
		if (targetValue != null) {

			// get source module name
			final String moduleKey = ModulePropertiesHelper.getDecoratedModuleName(sourceValue);

			// fill in description property
			IBISProperty descriptionProperty = targetValue.getProperties()
					.get(moduleKey + "_Description");

			// Without a stored description, the tooltip contains only the caption row.
			if (descriptionProperty != null) {
				resultBuffer.append(HTML_TR_START)
						.append(HTML_COLSPAN_I)
						.append(StringUtil.escapeHtml(descriptionProperty.getStringValue()))
						.append(HTML_I_TD_CLOSE)
						.append(HTML_TR_CLOSE);
			}
		}

		resultBuffer.append(HTML_TABLE_CLOSE).append(HTML_CLOSE);

		return resultBuffer.toString();
	}

	/**
	 * 
	 * @param configType used as header for the tooltip
	 * @param sourceValue DrawElementValue which has a property pointing to the
	 *        module corresponding to {@code targetValue}
	 * @param targetValue DrawElementValue of the module the connection points to
	 * @return the tooltip as html String
	 */
	private static String getConfigurationTooltip(DrawSurface drawSurface, String configType,
			TechnicalWorkflowDrawElementValue sourceValue, TechnicalWorkflowDrawElementValue targetValue) {
		// Looks up properties on the source under "<decorated target name>@@@<suffix>". The
		// processing order row always appears. Then either the default-output row, or the XML
		// splitting row, or the condition and decision-rule rows follow. The description row comes
		// last. If targetValue is null, only the caption is written.
		final StringBuilder resultBuffer = new StringBuilder();

		resultBuffer.append(HTML_START).append(HTML_TABLE_WIDTH);

		// write element caption, e.g. module name
		resultBuffer.append(HTML_TR_START).append(HTML_COLSPAN_B)
				.append(configType).append(HTML_B_TD_CLOSE).append(HTML_TR_CLOSE);

		/* *******************************************************************
		 * NOW ADD PROCESSING ORDER, DEMUX CONFIG, CONDITION TO TOOLTIP
		 */

		if (targetValue != null) {
			// get target module name
			final String moduleKey = ModulePropertiesHelper.getDecoratedModuleName(targetValue);

			// fill in processing order property
			IBISProperty processingOrderProperty = sourceValue.getProperties()
					.get(moduleKey + "@@@ProcessingOrder");

			// processing order might not be set yet -> use "1" as default
			String processingOrder = processingOrderProperty == null
					? "1" : processingOrderProperty.getStringValue();

			// A transition with no stored ProcessingOrder shows 1 in this row.
			resultBuffer.append(HTML_TR_START)
					.append("<td width=40%>")
					.append(BasePanel.getLangString("twf.module.tooltip.ProcessingOrder"))
					.append(HTML_TD_CLOSE)
					.append("<td width=60%>")
					.append(processingOrder)
					.append(HTML_TD_CLOSE)
					.append(HTML_TR_CLOSE);

			// check if we have the default output
			IBISProperty otherwiseProperty = sourceValue.getProperties()
					.get("DefaultOutput");

			// DefaultOutput names a single target, and a match hides the splitting, condition and
			// rule rows. For example, if DefaultOutput equals B's key, the line to B shows only
			// the default-output row, while the line to C may show its condition.
			if ((otherwiseProperty != null) && otherwiseProperty.getStringValue().equals(moduleKey)) {
				resultBuffer.append(HTML_TR_START).
						append("<td colspan=2>")
						.append(BasePanel.getLangString("twf.module.tooltip.DefaultOutput"))
						.append(HTML_TD_CLOSE).append(HTML_TR_CLOSE);
			} else {
				// Check if there is an XML splitter configuration
				IBISProperty xmlSplitting = sourceValue.getProperties()
						.get(moduleKey + "@@@XMLSplitting");

				// An XML splitting entry takes the place of both the DeMuxInput condition and the
				// routing rule rows.
				if (xmlSplitting != null) {
					// Branch has been split by a XML splitter
					resultBuffer.append(HTML_TR_START).
							append(HTML_TD_START)
							.append(BasePanel.getLangString("twf.module.tooltip.XmlSplitting"))
							.append(HTML_TD_CLOSE_TD_START).append(xmlSplitting.getStringValue())
							.append(HTML_TD_CLOSE).append(HTML_TR_CLOSE);
				} else {

					// The condition and the routing rule are looked up independently, so a
					// transition can show both rows, either one, or neither.
					IBISProperty deMuxConfigProperty = sourceValue.getProperties()
							.get(moduleKey + "@@@DeMuxInput");

					// Check if there is a "From" configuration
					if (deMuxConfigProperty != null) {
						resultBuffer.append(HTML_TR_START).
								append(HTML_TD_START).
								append(BasePanel.getLangString("twf.module.tooltip.Condition"))
								.append(HTML_TD_CLOSE_TD_START)
								.append(StringUtil.escapeHtml(TechnicalWorkflowConnectionLineLabelRenderer.formatDeMuxConfig(deMuxConfigProperty)))
								.append(HTML_TD_CLOSE).append(HTML_TR_CLOSE);
					}

					final IBISProperty ruleUsageConfigProperty =
							sourceValue.getProperties().get(moduleKey
									+ "@@@RoutingRule");

					if (ruleUsageConfigProperty != null) {
						// Formatting the routing rule needs the tag of the workflow currently open
						// on the draw surface.
						final String tagName = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

						resultBuffer.append(HTML_TR_START)
								.append(HTML_TD_START)
								.append(BasePanel.getLangString("twf.module.tooltip.DecisionRule"))
								.append(HTML_TD_CLOSE_TD_START)
								.append(StringUtil.escapeHtml(TechnicalWorkflowConnectionLineLabelRenderer.formatRoutingRuleConfig(
								ruleUsageConfigProperty, tagName)))
								.append(HTML_TD_CLOSE)
								.append(HTML_TR_CLOSE);
					}
				}
			}

			// fill in description property
			IBISProperty descriptionProperty = sourceValue.getProperties()
					.get(moduleKey + "@@@Description");

			// The description row is added after the routing rows regardless of which branch above
			// was taken.
			if (descriptionProperty != null) {
				resultBuffer.append(HTML_TR_START).
						append(HTML_COLSPAN_I)
						.append(StringUtil.escapeHtml(descriptionProperty.getStringValue()))
						.append(HTML_I_TD_CLOSE)
						.append(HTML_TR_CLOSE);
			}
		}

		resultBuffer.append(HTML_TABLE_CLOSE).append(HTML_CLOSE);

		return resultBuffer.toString();
	}
}
