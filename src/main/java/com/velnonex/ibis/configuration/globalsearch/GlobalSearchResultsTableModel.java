/*
 * Supplies the cell values of the global search results table, picking for each column a property
 * that depends on the concrete result subclass of the row. Column 0 is mostly the name, column 1
 * the type and column 2 the owner, while columns 3 to 6 carry values only for some result kinds;
 * variable mapping rows take their source and target values through
 * GlobalSearchVariableMappingHelper. Diagram type strings become localized directory labels via
 * getTypeInfo. Every cell is read-only, and getAllRows hands out the model's own row list.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.globalsearch.result.DiagramContentResult;
import com.velnonex.ibis.server.globalsearch.result.DiagramResult;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.ModulePropertiesResult;
import com.velnonex.ibis.server.globalsearch.result.ReportResult;
import com.velnonex.ibis.server.globalsearch.result.TagResult;
import com.velnonex.ibis.server.globalsearch.result.VariableMappingResult;
import com.velnonex.ibis.server.globalsearch.result.VariablesResult;

import java.util.List;

public class GlobalSearchResultsTableModel extends AbstractBaseTableModel<GlobalSearchResult> {

    /**
     * Plain column indexes 0 to 6, used as the case labels in getValueAt.
     */
    private static final int COLUMN_ONE = 0;
    private static final int COLUMN_TWO = 1;
    private static final int COLUMN_THREE = 2;
    private static final int COLUMN_FOUR = 3;
    private static final int COLUMN_FIVE = 4;
    private static final int COLUMN_SIX = 5;
    private static final int COLUMN_SEVEN = 6;

    /**
     * The headers go to the base model unchanged; getValueAt answers only indexes 0 to 6, so any
     * further header would show empty cells.
     */
    public GlobalSearchResultsTableModel(String[] tableHeaders) {
        super(tableHeaders);
    }

    @Override
    public Class<GlobalSearchResult> getRowClass() {
        return GlobalSearchResult.class;
    }

    @Override
    public Object getValueAt(GlobalSearchResult row, int columnIndex) {

        switch (columnIndex) {
            case COLUMN_ONE:
                // A variable mapping row shows the helper's rendering of its source rather than a
                // name.
                if(row instanceof VariableMappingResult) {

                    VariableMappingResult vmr = (VariableMappingResult) row;
                    return GlobalSearchVariableMappingHelper.getSourceValue(vmr.getSource());

                }
                return row.getName();
            case COLUMN_TWO:

                if(row instanceof ModulePropertiesResult) {
                    ModulePropertiesResult mpr = (ModulePropertiesResult) row;
                    return mpr.getModulePropertyValue();
                }
                // Diagram types pass through getTypeInfo, so for example "bpd" is shown as the
                // localized BPDDirectory label.
                if(row instanceof DiagramResult){
                    return getTypeInfo(row.getType());
                }
                if(row instanceof ReportResult) {
                    ReportResult reportResult = (ReportResult) row;
                    return reportResult.getReportType();
                }
                // For variable mappings the type shown is that of the source, rendered by the
                // helper.
                if(row instanceof VariableMappingResult) {

                    VariableMappingResult vmr = (VariableMappingResult) row;

                    return GlobalSearchVariableMappingHelper.getSourceType(vmr.getSource().getType());

                }
                return row.getType();
            case COLUMN_THREE:

                if(row instanceof ModulePropertiesResult) {
                    ModulePropertiesResult mpr = (ModulePropertiesResult) row;
                    return mpr.getModuleName();
                }
                if(row instanceof VariableMappingResult) {
                    VariableMappingResult vmr = (VariableMappingResult) row;
                    return GlobalSearchVariableMappingHelper.getTargetValue(vmr.getTarget());
                }
                return row.getOwner();

            // Cases 3 to 5 have no break: a row matched by none of their checks falls into the
            // later cases, whose type checks are all among those already tried, so it reaches the
            // break and gets an empty string.
            case COLUMN_FOUR:
                if(row instanceof ModulePropertiesResult) {
                    return row.getType();
                }
                if(row instanceof VariablesResult){
                    VariablesResult variablesResult = (VariablesResult)row;
                    return variablesResult.getVariableWorfklowName();
                }
                if(row instanceof DiagramContentResult){
                    DiagramContentResult diagramContentResult = (DiagramContentResult)row;
                    return diagramContentResult.getContentWorkflowName();
                }
                if(row instanceof TagResult){
                    TagResult tagResult = (TagResult)row;
                    return tagResult.getObjectName();
                }
                if(row instanceof VariableMappingResult) {
                    VariableMappingResult vmr = (VariableMappingResult) row;
                    return GlobalSearchVariableMappingHelper.getTargetType(vmr.getTarget().getType());
                }
            case COLUMN_FIVE:
                if(row instanceof ModulePropertiesResult) {

                    return row.getOwner();
                }
                if(row instanceof DiagramContentResult){
                    // Content rows show their diagram type, localized the same way as column 1 of
                    // a diagram row.
                    return getTypeInfo(row.getDiagramType());
                }
                if(row instanceof TagResult){
                    return ((TagResult)row).getVersion();
                }
                if(row instanceof VariableMappingResult) {
                    VariableMappingResult vmr = (VariableMappingResult) row;
                    return vmr.getModuleName();
                }
            case COLUMN_SIX:
                if(row instanceof VariableMappingResult) {
                    VariableMappingResult vmr = (VariableMappingResult) row;
                    return vmr.getWorkflowName();
                }
            case COLUMN_SEVEN:
                if(row instanceof VariableMappingResult) {
                    return row.getOwner();
                }
                // Reached by rows with no value in their column; control leaves the switch and the
                // method returns an empty string.
                break;

            // Any index outside 0 to 6, including -1, yields an empty string.
            default:
                return "";
        }

        return "";
    }

    /**
     * Lowercases before matching, so "ProcessMap" and "processmap" both give the
     * ProcessMapDirectory label; an unmatched type such as "Custom" is returned in its original
     * case. The type must not be null, since toLowerCase is called on it.
     */
    private String getTypeInfo(String type) {
        String tempType = type.toLowerCase();
        switch(tempType){
            case "technical":
                return BasePanel.getLangString("TechnicalDirectory");
            case "organigram":
                return BasePanel.getLangString("OrganigramDirectory");
            case "systemdiagram":
                return BasePanel.getLangString("SystemDiagramDirectory");
            case "constraintsdiagram":
                return BasePanel.getLangString("ConstraintsDiagramDirectory");
            case "bpd":
                return BasePanel.getLangString("BPDDirectory");
            case "processmap":
                return BasePanel.getLangString("ProcessMapDirectory");
            default :
                return type;
        }
     }

    /**
     * No cell can be edited, whatever the row or column.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * @return all the rows of the model.
     */
    public List<GlobalSearchResult> getAllRows() {
        // Returns the inherited rows list itself, not a copy, so callers read the model's live
        // list and any change they make to it changes the model.
        return rows;
    }


}
