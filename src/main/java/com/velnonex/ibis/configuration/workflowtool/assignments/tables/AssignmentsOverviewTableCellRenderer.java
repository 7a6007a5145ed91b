/*
 * Renders the source and target cells of the assignments overview table as a localized label plus
 * an icon chosen by the assignment's From or To type, and turns the text red with a tooltip when
 * the row fails validation. For each cell it reads the row's assignment and the table's
 * AssignmentParams, builds the text in a StringBuilder, and adds any XPath at the end. A pending
 * selection-block reason held by the table then replaces the validator's result. Foreground,
 * tooltip, alternating background, icon and text are set again on every call, because
 * DefaultTableCellRenderer paints every cell with this same component.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.tables;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.ui.table.TableColorSet;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.BasicAssignmentValidator;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromMetaDataProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowOutputVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class AssignmentsOverviewTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Each icon is loaded once, when the renderer is built, and reused for every cell it paints.
	 */
	private final Icon fromInputDataStreamIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-input-datastream_16.png");
	private final Icon fromOutputDataStreamIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-output-datastream_16.png");
	private final Icon fromNullValueIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16);
	private final Icon fromVariableIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-var_16.png");
	private final Icon fromModulePropertyIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-moduleprop_16.png");
	private final Icon fromStaticValueIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-static-value_16.png");
	private final Icon fromExpressionIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-expr_16.png");
	private final Icon fromPartnerLinkIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-partnerlink_16.png");
	private final Icon fromBpmRuleIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-rule_16.png");
	private final Icon fromWFOutputVarIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_from-wf_output-var_16.png");

	private final Icon toVariableIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_to-var_16.png");
	private final Icon toInputDataStreamIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_to-input-datastream_16.png");
	private final Icon toOutputDataStreamIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_to-datastream_16.png");
	private final Icon toModulePropertyIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_to-moduleprop_16.png");
	private final Icon toPartnerLinkIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_to-partnerlink_16.png");
	private final Icon toWFInputVarIcon = ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_to-wf_output-var_16.png");

	/**
	 * Colour set for the alternating even and odd backgrounds chosen near the end of the method.
	 */
	private final TableColorSet defaultTableColorSet = TableColors.getDefaultTableColorSet();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// DefaultTableCellRenderer returns this same component, so c is this renderer. The text
		// and colours that the super call derives from the raw value are overwritten below.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// The cast assumes the renderer is installed only on an AbstractAssignmentsOverviewTable.
		// That table supplies the row model, the params and the selection-block state used below.
		AbstractAssignmentsOverviewTable assignmentsOverviewTable = (AbstractAssignmentsOverviewTable) table;

		AssignmentsOverviewTableRow assignment = assignmentsOverviewTable.getTM().getRow(row);
		AssignmentParams assignmentParams = assignmentsOverviewTable.getAssignmentParams();
		// A fresh validator is built from the current params for every painted cell.
		BasicAssignmentValidator basicAssignmentValidator = new BasicAssignmentValidator(assignmentParams);

		// The selected row in local mode counts as being edited. No validation error is computed
		// for its cells, and the selection-block override further down is skipped as well.
		boolean isRowCurrentlyBeingEdited = (row == table.getSelectedRow() && assignmentParams.isLocalMode());

		Icon displayIcon = null;
		StringBuilder displayTextBuilder = new StringBuilder();
		// Only the cases that carry an XPath set this. It is appended once after the switches, so
		// it always ends the text.
		String xPathString = null;

		String validationError = null;

		if (column == 0 && value != null) { // From column

			I_SingleAssignment.From from = (I_SingleAssignment.From)value;

			switch (from.getType()) {
				case INPUT_DATASTREAM: {
					FromInputDataStream fromIS = (FromInputDataStream) from;
					// The label keeps a trailing space so that the XPath suffix added later is
					// separated from it.
					displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.InputDataStream")).append(" ");
					if (StringUtil.isSet(fromIS.getXPath())) {
						xPathString = fromIS.getXPath();
					}
					displayIcon = fromInputDataStreamIcon;
					break;
				}
				case OUTPUT_DATASTREAM: {
					displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.OutputDataStream"));
					displayIcon = fromOutputDataStreamIcon;
					break;
				}
				case NULL_VALUE: {
					displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.NullValue"));
					displayIcon = fromNullValueIcon;
					break;
				}
				case EXPRESSION: {
					FromExpression fromExpr = (FromExpression) from;
					displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XPath")).append(" "); 
					displayTextBuilder.append(fromExpr.getStringValue()); 
					displayIcon = fromExpressionIcon;
					break;
				}
				case XSLT: {
					FromXslt fromXslt = (FromXslt) from;
					if (fromXslt.isTransformationSourceUseDataStream()) {
						displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XsltOnDataStream")); 
					} else if (StringUtil.isSet(fromXslt.getTransformationSourceXPath())) {
						// Here the XPath is passed as an argument to the localized pattern rather
						// than appended as a suffix.
						displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XsltOnXPath", 
								fromXslt.getTransformationSourceXPath()));
					} else {
						displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XsltOnEmptyDoc")); 
					}
					// XSLT sources share the expression icon.
					displayIcon = fromExpressionIcon;
					break;
				}
				case MODULE_PROPERTY: {
					FromModuleProperty fromMP = (FromModuleProperty) from;
					displayTextBuilder.append(fromMP.getName());
					displayIcon = fromModulePropertyIcon;
					break;
				}
				case STATIC_VALUE: {
					FromStaticValue fromSV = (FromStaticValue) from;
					displayTextBuilder.append(fromSV.getDisplayValue(-1));
					displayIcon = fromStaticValueIcon;
					break;
				}
				case VARIABLE: {
					FromVariable fromV = (FromVariable) from;
					// A variable without a name still renders, with the not-configured message in
					// place of the name.
					if (StringUtil.isSet(fromV.getName())) {
						displayTextBuilder.append(fromV.getName()).append(" ");
					} else {
						displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.SourceVarNotConfigured")).append(" ");
					}
					if (StringUtil.isSet(fromV.getXPath())) {
						xPathString = fromV.getXPath();
					}
					displayIcon = fromVariableIcon;
					break;
				}
				case PARTNERLINK: {
					FromPartnerLink fromPL = (FromPartnerLink) from;
					// A null partner link prints as "PartnerLink " with nothing after it. A role
					// suffix is added only for the myRole and partnerRole endpoint values.
					displayTextBuilder.append("PartnerLink ").append(fromPL.getPartnerLink() != null ? fromPL.getPartnerLink() : "");
					if (fromPL.getEndpointReference() != null) {
						if (fromPL.getEndpointReference() == FromPartnerLink.EndpointReferenceValue.myRole) {
							displayTextBuilder.append(" (").append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.EPR.myRole")).append(")"); 
						} else if (fromPL.getEndpointReference() == FromPartnerLink.EndpointReferenceValue.partnerRole) {
							displayTextBuilder.append(" (").append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.EPR.partnerRole")).append(")"); 
						}
					}
					displayIcon = fromPartnerLinkIcon;
					break;
				}
				case BUSINESS_RULE: {
					FromBpmRule fromBR = (FromBpmRule) from;
					displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.BusinessRule")); 
					// The rule name is looked up by UUID within the workflow's tag. If the lookup
					// throws VelnonexException, the cell shows only the business rule label.
					if (StringUtil.isSet(fromBR.getRuleUUID())) {
						String tagName = ((AssignmentsOverviewTable) table).getAssignmentParams().getWorkflow().getTag();
						try {
							BpmRule bpmRule = BpmRuleAccess.getInstance().get(fromBR.getRuleUUID(), tagName);
							displayTextBuilder.append(" ").append(bpmRule.getName());
						} catch(VelnonexException e) {
							// nothing to do
						}
					}
					displayIcon = fromBpmRuleIcon;
					break;
				}
				case METADATA_PROPERTY: {
					FromMetaDataProperty fromMD = (FromMetaDataProperty) from;
					displayTextBuilder.append(fromMD.getName());
					// Metadata properties share the module property icon.
					displayIcon = fromModulePropertyIcon;
					break;
				}
				case WORKFLOW_OUTPUT_VARIABLE: {
					FromWorkflowOutputVariable fromWfOutputVar = (FromWorkflowOutputVariable) from;
					displayTextBuilder.append(fromWfOutputVar.getName());
					displayIcon = fromWFOutputVarIcon;
					break;
				}
                case WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE: {
                    // Shows the bracketed label with the static value icon. The default value
                    // itself is not printed.
                    displayTextBuilder.append("[").append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.WorkflowInputVariableDefaultValue")).append("] ");
                    displayIcon = fromStaticValueIcon;
                    break;
                }
                // Any type not listed leaves the text empty and the icon null.
                default:
                    break;
            }

			// The validator is given the whole row, but only its From-part error is shown in this
			// column.
			if (!isRowCurrentlyBeingEdited) {
				validationError = basicAssignmentValidator.getValidationErrorForFromPart(assignment);
			}

		} else if (column == 1 && value != null) { // To column

			I_SingleAssignment.To to = (I_SingleAssignment.To)value;

			switch (to.getType()) {
				case INPUT_DATASTREAM: {
					ToInputDataStream toIDS = (ToInputDataStream) to;
					displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.InputDataStream")).append(" ");
					if (StringUtil.isSet(toIDS.getXPath())) {
						xPathString = toIDS.getXPath();
					}
					displayIcon = toInputDataStreamIcon;
					break;
				}
				case OUTPUT_DATASTREAM: {
					displayTextBuilder.append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.OutputDataStream"));
					displayIcon = toOutputDataStreamIcon;
					break;
				}
				case MODULE_PROPERTY: {
					ToModuleProperty toMP = (ToModuleProperty) to;
					displayTextBuilder.append(toMP.getName());
					displayIcon = toModulePropertyIcon;
					break;
				}
				case VARIABLE: {
					ToVariable toV = (ToVariable) to;
					displayTextBuilder.append(toV.getName()).append(" ");
					if (StringUtil.isSet(toV.getXPath())) {
						xPathString = toV.getXPath();
					}
					displayIcon = toVariableIcon;
					break;
				}
				case PARTNERLINK: {
					ToPartnerLink toPL = (ToPartnerLink) to;
					displayTextBuilder.append("PartnerLink ").append(toPL.getPartnerLink() != null ? toPL.getPartnerLink() : "");
					displayIcon = toPartnerLinkIcon;
					break;
				}
				case WORKFLOW_INPUT_VARIABLE: {
					ToWorkflowInputVariable toWfInVar = (ToWorkflowInputVariable) to;
					displayTextBuilder.append(toWfInVar.getName()).append(" ");
					displayIcon = toWFInputVarIcon;
					break;
				}
				case NOTHING: {
					// A NOTHING target renders as a dash with no icon.
					displayTextBuilder.append("-").append(" ");
					displayIcon = null;
					break;
				}
				default:
					break;
			}

			if (!isRowCurrentlyBeingEdited) {
				// Only the To-part error is shown in this column.
				validationError = basicAssignmentValidator.getValidationErrorForToPart(assignment);
			}
		}

		// Example: a VARIABLE source named "order" with XPath "/a/b" ends up as "order (" followed
		// by the XPath label, a space, "/a/b" and ")".
		if (xPathString != null) {
			displayTextBuilder.append("(").append(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XPath")).append(" "); 
			displayTextBuilder.append(xPathString).append(")");
		}

		// if the row selection currently can't be changed because there was a validation error
		// in the from or to part of the currently selected row, display this error in the
		// originating cell (or in every cell of the selected row if no origin column is known)
		if (!isRowCurrentlyBeingEdited && row == table.getSelectedRow() 
				&& assignmentsOverviewTable.isDisableRowSelectionChange() 
				&&(assignmentsOverviewTable.getDisableRowSelectionChangeOriginColIndex() == column 
				|| assignmentsOverviewTable.getDisableRowSelectionChangeOriginColIndex() == -1)) {

			// The stored reason replaces whatever the validator returned for this cell.
			validationError = assignmentsOverviewTable.getDisableRowSelectionChangeReason();
		}

		// The table's default colour set is switched off on every paint. The background is then
		// chosen by this renderer below.
		assignmentsOverviewTable.setDefaultTableColorSetEnabled(false);

		if (validationError != null) {
			// An error gives red text with the message as the tooltip. Otherwise the text is black
			// and the tooltip is cleared, so nothing carries over to the next cell painted with
			// this component.
			setForeground(Color.RED);
			setToolTipText(validationError);
		} else {
			setForeground(Color.BLACK);
			setToolTipText(null);
		}

		// Even and odd rows alternate, each with its own selected variant. For example, row 3
		// unselected gets getOdd(), and row 4 selected gets getSelectedEven().
		if (row % 2 == 0) {
			setBackground(isSelected ? defaultTableColorSet.getSelectedEven() : defaultTableColorSet.getEven());
		} else {
			setBackground(isSelected ? defaultTableColorSet.getSelectedOdd() : defaultTableColorSet.getOdd());
		}

		setIcon(displayIcon);
		// setValue replaces the text taken from the raw value with the built label. For any other
		// column, or a null value, the label is empty.
		setValue(displayTextBuilder.toString());

		return c;
	}

}
