/*
 * Draws cells of a global search results table. Each cell shows text and an icon taken from the
 * row's result object, not from the cell value. Variable results show their name and an icon
 * chosen from their system, global, module and input/output flags. Diagram content results show
 * their name on one line with no icon, and any other result shows an empty cell. Each renderer
 * instance loads its icons once, when it is created.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.server.globalsearch.result.DiagramContentResult;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.VariablesResult;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GlobalSearchResultVariableCellRenderer extends DefaultTableCellRenderer {

    private final Icon variableIcon = ImageServer.getInstance().getImageIcon("14x14/colored/variable_14.png");
    private final Icon inputVariableIcon = ImageServer.getInstance().getImageIcon("14x14/colored/variable_input_14.png");
    private final Icon outputVariableIcon = ImageServer.getInstance().getImageIcon("14x14/colored/variable_output_14.png");
    private final Icon inputOutputVarIcon = ImageServer.getInstance()
            .getImageIcon("14x14/colored/variable_input-output_14.png");

    private final Icon moduleVariableIcon = ImageServer.getInstance().getImageIcon("14x14/colored/module-variable_14.png");
    private final Icon moduleInputVariableIcon = ImageServer.getInstance()
            .getImageIcon("14x14/colored/module-variable_input_14.png");
    private final Icon moduleOutputVariableIcon = ImageServer.getInstance()
            .getImageIcon("14x14/colored/module-variable_output_14.png");
    private final Icon moduleInputOutputVarIcon = ImageServer.getInstance()
            .getImageIcon("14x14/colored/module-variable_input-output_14.png");

    private final Icon systemVarIcon = ImageServer.getInstance().getImageIcon("14x14/colored/system-variable_14.png");
    private final Icon globalVariableIcon = ImageServer.getInstance()
            .getImageIcon("14x14/colored/module-variable_global_14.png");

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        // The superclass call applies selection colours, focus border and font, and returns this
        // renderer, so the setIcon and setValue calls below change the returned component.
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The casts require a GlobalSearchResultsTable backed by a GlobalSearchResultsTableModel;
        // any other table throws ClassCastException.
        GlobalSearchResultsTable assignmentsOverviewTable = (GlobalSearchResultsTable) table;
        GlobalSearchResult searchResult = ((GlobalSearchResultsTableModel) assignmentsOverviewTable.getModel())
                .getRow(table.convertRowIndexToModel(row));

        // The defaults matter because one renderer is reused for every cell. Without them, a row
        // with no matching type would keep the previous cell's icon and text.
        Icon displayIcon = null;
        String displayText = "";

        if (searchResult instanceof VariablesResult) {
            VariablesResult varSearchResult = (VariablesResult) searchResult;

            // determine the displayed icon and the text
            displayIcon = getDisplayIcon(varSearchResult);

            displayText = varSearchResult.getName();
        }

        if (searchResult instanceof DiagramContentResult) {
            DiagramContentResult diagramContentResult = (DiagramContentResult) searchResult;

            // Runs of line breaks collapse to one space, so "a\n\nb" is shown as "a b" in the
            // single-line cell.
            displayText = diagramContentResult.getName().replaceAll("\\n+", " ");
        }

        setIcon(displayIcon);
        setValue(displayText);

        return component;
    }

    /**
     * Precedence runs system, then global, then module variables split by direction, then plain
     * variables split by direction. A variable with no flags keeps the plain variable icon. For
     * example, a module variable that is both input and output gets the module input-output icon,
     * and a non-module output-only variable gets the output icon.
     */
    private Icon getDisplayIcon(VariablesResult variablesResult) {
        Icon displayIcon = variableIcon;

        if (variablesResult.isSystemVariable()) {
            displayIcon = this.systemVarIcon;
        } else if (variablesResult.isGlobalVariable()) {
            displayIcon = this.globalVariableIcon;
        } else if (variablesResult.isModuleVariable()) {

            // The both-directions test must come first; otherwise the input-only branch would
            // catch input-output variables.
            if (variablesResult.isInputVariable() && variablesResult.isOutputVariable()) {
                displayIcon = this.moduleInputOutputVarIcon;
            } else if (variablesResult.isInputVariable()) {
                displayIcon = this.moduleInputVariableIcon;
            } else if (variablesResult.isOutputVariable()) {
                displayIcon = this.moduleOutputVariableIcon;
            } else {
                displayIcon = this.moduleVariableIcon;
            }
        }

        else if (variablesResult.isInputVariable() && variablesResult.isOutputVariable()) {
            displayIcon = this.inputOutputVarIcon;
        } else if (variablesResult.isInputVariable()) {
            displayIcon = this.inputVariableIcon;
        } else if (variablesResult.isOutputVariable()) {
            displayIcon = this.outputVariableIcon;
        }

        return displayIcon;
    }

}
