/*
 * Packages a selection of workflow variables for copy and paste between tables of variables,
 * parameters and assignments. The constructor merges the given definitions with the given values,
 * creating a definition for every value whose name has none, and keeps both lists in one data
 * holder. getTransferData converts that holder on request: as the holder itself for the variables
 * flavor, as variable-definition table rows, as assignment-overview rows that assign each value
 * statically to a variable of the same name, or as newline-separated text of names, types or
 * values chosen at construction.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTableRowTransferable;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.DefaultSingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 *
 * Variables Transferable implementation for copy/paste within the so-called 
 * variables context (maps/tables of variables/parameters/etc.).
 *
 */
public class VariablesTransferable implements Transferable, ClipboardOwner {

	public static final String  HUMAN_PRESENTABLE_NAME = "Variables";
	
	/**
	 * Flavor matching in this class compares human-presentable names only, so any requested flavor
	 * named "Variables" is served the raw data holder.
	 */
	protected static final DataFlavor variablesFlavor = 
		new DataFlavor (VariablesTransferable.class, HUMAN_PRESENTABLE_NAME);

	protected static final DataFlavor assignmentsOverviewTableRowFlavor = 
		AbstractBaseTableModel.getDataFlavorForRowClass(AssignmentsOverviewTableRow.class);

	protected static final DataFlavor variableDefinitionTableRowsFlavor = 
		AbstractBaseTableModel.getDataFlavorForRowClass(VariableDefinition.class);

	public static DataFlavor getDataFlavor() {
		return variablesFlavor;
	}
	
	/**
	 * Selector values for typeForStringSelection; any value other than the types or values
	 * constant falls back to variable names in text transfers.
	 */
	public static final int USE_VARIABLENAMES_FOR_STRINGSELECTION = 0;
	
	public static final int USE_VARIABLETYPES_FOR_STRINGSELECTION = 1;
	
	public static final int USE_VARIABLEVALUES_FOR_STRINGSELECTION = 2;

	private final VariablesTransferableData data;

	private final int typeForStringSelection;
	
	public VariablesTransferable(List<VariableDefinition> variableDefinitions,
			List<IBISProperty> variableValues,
			int typeForStringSelection) {
		super();
		this.data = initData(variableDefinitions, variableValues);
		this.typeForStringSelection = typeForStringSelection;
	}
	
	public static DataFlavor getVariableDefinitionTableRowsFlavor() {
		return variableDefinitionTableRowsFlavor;
	}
	
	private VariablesTransferableData initData(List<VariableDefinition> variableDefinitions,
			List<IBISProperty> variableValues) {
		/*
		 * add variables for those property/ies that do not have a variable definition yet
		 */
		// create lists
		List<VariableDefinition> varDefsToUse = new ArrayList<VariableDefinition>();
		// Inputs are copied into new lists so that generated definitions never modify the caller's
		// lists; null inputs become empty lists.
		if (variableDefinitions != null) {
			varDefsToUse.addAll(variableDefinitions);
		}
		List<IBISProperty> varValuesToUse = new ArrayList<IBISProperty>();
		if (variableValues != null) {
			varValuesToUse.addAll(variableValues);
		}
		// put existing variable names in a set
		Set<String> varDefsVariableNames = new HashSet<String>();
		for (VariableDefinition varDef : varDefsToUse) {
			varDefsVariableNames.add(varDef.getName());
		}
		
		// now loop through var values and create "missing" var defs
		for (IBISProperty varValue : varValuesToUse) {
			// Adding the name after creating a definition keeps duplicate values from producing
			// two definitions, e.g. definitions [a] with values [a, b, b] yield definitions [a,
			// b].
			if (!varDefsVariableNames.contains(varValue.getName())) {
				varDefsToUse.add(WorkflowVariableDefinitionFactory.newInstance(varValue));
				varDefsVariableNames.add(varValue.getName());
			}
		}
		
		// create transferable data
		return new VariablesTransferableData(varDefsToUse, varValuesToUse);
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException, IOException {
		
		// Checks run in this order, so the three named flavors are tested before any text flavor
		// is considered.
		if (flavor.getHumanPresentableName().equals(HUMAN_PRESENTABLE_NAME)) {
			return data;
		}
		else if (flavor.getHumanPresentableName().equals(
					variableDefinitionTableRowsFlavor.getHumanPresentableName())) {
			// The rows are a fresh copy of the definition list, passed without additional data.
			ArrayList<VariableDefinition> rows = new ArrayList<VariableDefinition>(data.getVariableDefinitions());
			BaseTableRowTransferable<VariableDefinition> tableRowTransferable = 
				new BaseTableRowTransferable<VariableDefinition>(VariableDefinition.class, rows, null);
			return tableRowTransferable.getTransferData(flavor);
		}
		else if (flavor.getHumanPresentableName().equals(
					assignmentsOverviewTableRowFlavor.getHumanPresentableName())) {
			ArrayList<AssignmentsOverviewTableRow> rowsForTransferData = 
				new ArrayList<AssignmentsOverviewTableRow>();
			IBISPropertyHandler variableValuesAsPropertyHandler = 
				data.getVariableValuesAsPropertyHandler();
			List<VariableDefinition> variableDefinitions = data.getVariableDefinitions();
			// One row per definition, generated ones included; whatever the handler returns for a
			// name is passed on, and createFromStaticValueWithVariableData treats null as an empty
			// value.
			for (VariableDefinition variableDefinition : variableDefinitions) {
				IBISProperty variableValue = variableValuesAsPropertyHandler.get(
						variableDefinition.getName());
				FromStaticValue from =  
					createFromStaticValueWithVariableData(variableDefinition, variableValue);
				// The target variable carries the definition's name and comment, so each row
				// assigns the copied value back to a variable of the same name.
				I_SingleAssignment.To to = new ToVariable(variableDefinition.getName(), null, 
						variableDefinition.getComment());
				I_SingleAssignment assignment = new DefaultSingleAssignment(from, to);
				AssignmentsOverviewTableRow row = new AssignmentsOverviewTableRow(assignment);
				rowsForTransferData.add(row);
			}
			// The definitions travel with the rows as additional data; the remaining arguments are
			// left empty or null.
			AssignmentsOverviewTable.AssignmentCopyActionAdditionalData additionalData = 
				new AssignmentsOverviewTable.AssignmentCopyActionAdditionalData("", variableDefinitions, null, null, null);
			BaseTableRowTransferable<AssignmentsOverviewTableRow> tableRowTransferable = 
				new BaseTableRowTransferable<AssignmentsOverviewTableRow>(AssignmentsOverviewTableRow.class, 
						rowsForTransferData, additionalData);
			return tableRowTransferable.getTransferData(flavor);
		}
		else if (flavor.isFlavorTextType()) {
			// Only definitions that have a stored value contribute a line, and masked values
			// contribute their display value instead of their string value.
			if (typeForStringSelection == USE_VARIABLEVALUES_FOR_STRINGSELECTION) {
				IBISPropertyHandler varValuesPH = data.getVariableValuesAsPropertyHandler();
				List<String> varValuesList = new ArrayList<String>();
				for (VariableDefinition varDef : data.getVariableDefinitions()) {
					if (varValuesPH.containsProperty(varDef.getName())) {
						IBISProperty varValueProperty = varValuesPH.get(varDef.getName());
						if (PropertyHelper.isPropertyValueToBeMasked(varValueProperty)) {
							varValuesList.add(varValueProperty.getDisplayValue());
						}
						else {
							varValuesList.add(varValueProperty.getStringValue());
						}
					}
				}
				return StringUtil.implode("\n", varValuesList);
			}
			else if (typeForStringSelection == USE_VARIABLETYPES_FOR_STRINGSELECTION) {
				List<String> varTypesList = new ArrayList<String>();
				for (VariableDefinition varDef : data.getVariableDefinitions()) {
					// Each definition contributes one line holding its type name as rendered by
					// XmlUtil.getQNameString.
					varTypesList.add(XmlUtil.getQNameString(
							varDef.getVariableType().getTypeName()));
				}
				return StringUtil.implode("\n", varTypesList);
			}
			else { // use variable names as string selection
				List<String> varDefsVariableNames = new ArrayList<String>();
				for (VariableDefinition varDef : data.getVariableDefinitions()) {
					varDefsVariableNames.add(varDef.getName());
				}
				return StringUtil.implode("\n", varDefsVariableNames);
			}
		} 
		else {
			// Reached for any flavor that is neither one of the three named flavors nor a text
			// flavor.
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * Builds the static source of one assignment row: a document when the variable's base type is
	 * the any-element QName, otherwise a string.
	 */
	private FromStaticValue createFromStaticValueWithVariableData(
			VariableDefinition variableDefinition, IBISProperty variableValue) {
		FromStaticValue from;
		if (variableDefinition.getVariableType().getBaseType().equals(
				XsdConstants.QNAME_IS_ANYELEMENT)) {
			Document document;
			if (variableValue instanceof XMLDocumentProperty) {
				// The document is cloned so the assignment does not share the variable's document
				// object; a value that is not an XML document property becomes a new empty
				// document.
				document = (Document) ((XMLDocumentProperty)variableValue).
					documentValue().clone();
			}
			else {
				document = DocumentHelper.createDocument();
			}
			from = new FromStaticValue(document);
		}
		else {
			/*
			 * deep cloning is not necessary here: string values are immutable
			 */
			String stringValue = variableValue != null ? 
					variableValue.getStringValue() : "";
			from = new FromStaticValue(stringValue);
			from.setPasswordOrMaskedString(PropertyHelper.isPropertyValueToBeMasked(variableValue));
		}
		return from;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// Lists the same four flavor families that isDataFlavorSupported accepts.
		return new DataFlavor[] {
				variablesFlavor, variableDefinitionTableRowsFlavor,
				assignmentsOverviewTableRowFlavor, DataFlavor.stringFlavor
		};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Mirrors the dispatch in getTransferData: the three named flavors by presentable name,
		// plus any text flavor.
		return flavor.getHumanPresentableName().equals(HUMAN_PRESENTABLE_NAME) 
		|| flavor.getHumanPresentableName().equals(
				variableDefinitionTableRowsFlavor.getHumanPresentableName())
		|| flavor.getHumanPresentableName().equals(
				assignmentsOverviewTableRowFlavor.getHumanPresentableName())
		|| flavor.isFlavorTextType();
	}
	
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
	
	/**
	 * Holder passed to receivers of the variables flavor; it keeps the references to the lists it
	 * is given without copying them.
	 */
	public static class VariablesTransferableData implements Serializable {

		private static final long serialVersionUID = 1L;

		private final List<VariableDefinition> variableDefinitions;
		private final List<IBISProperty> variableValues;
		

		public VariablesTransferableData(List<VariableDefinition> variableDefinitions,
				List<IBISProperty> variableValues) {
			super();
			this.variableDefinitions = variableDefinitions;
			this.variableValues = variableValues;
		}
		
		public List<VariableDefinition> getVariableDefinitions() {
			return variableDefinitions;
		}
		
		public List<IBISProperty> getVariableValues() {
			return variableValues;
		}
		
		/**
		 * A new handler is filled from the value list on each call, so getTransferData builds one
		 * per conversion.
		 */
		public IBISPropertyHandler getVariableValuesAsPropertyHandler() {
			IBISPropertyHandler varValuesPH = new IBISPropertyHandler();
			for (IBISProperty varValue : variableValues) {
				varValuesPH.setProperty(varValue);
			}
			return varValuesPH;
		}
	}

}
