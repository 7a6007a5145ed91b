/*
 * Draws one shared action button in every cell of a compare table column, whatever the cell value.
 * CompareResultButtonCellEditor reuses the same button so that a click fires its Action.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CompareResultButtonCellRenderer extends DefaultTableCellRenderer{

	private final IBISJButton actionButton;

    /**
     * The label is the DiagramCompare text. The string flag is parsed with Boolean.parseBoolean,
     * so anything other than true in any letter case, null included, turns the text blue.
     */
    public CompareResultButtonCellRenderer(Action action, String isSimilar) {
    	actionButton =  IBISComponentFactory.createButton(action).withName(BasePanel.getLangString("DiagramCompare"));
    	actionButton.setText(BasePanel.getLangString("DiagramCompare"));
    	if (!Boolean.parseBoolean(isSimilar)) {
			actionButton.setForeground(Color.blue);
    	}
    }
    
    /**
     * Uses the XmlPanelDiffWith label for module compares and the RepositoryContentCompare label
     * otherwise; the text color is left unchanged.
     */
    public CompareResultButtonCellRenderer(Action action, boolean isModuleCompare) {
    	 if (isModuleCompare) {
    		 actionButton =  IBISComponentFactory.createButton(action).withName(BasePanel.getLangString("XmlPanelDiffWith"));
    		 actionButton.setText(BasePanel.getLangString("XmlPanelDiffWith"));
    	 } else {
    		 actionButton =  IBISComponentFactory.createButton(action).withName(BasePanel.getLangString("RepositoryContentCompare"));
    		 actionButton.setText(BasePanel.getLangString("RepositoryContentCompare"));
    	 }
	}

	@Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
        return actionButton;
    }

    public IBISJButton getActionButton() {
        return actionButton;
    }
}
