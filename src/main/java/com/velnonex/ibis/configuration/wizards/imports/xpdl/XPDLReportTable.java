/*
 * Shows the results of an XPDL import as a Swing table with three columns: a narrow icon column
 * for the result type, a description column, and a column for the affected module. The nested
 * model turns each WizardProtocolResult into cell values. Its sort comparator reads the same
 * values, so rows sort by what is displayed. The table's renderer takes the icon name from the
 * model's type column and shows it as a scaled icon with a localized tooltip.
 */
package com.velnonex.ibis.configuration.wizards.imports.xpdl;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportDetailsTable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportDetailsTableModel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class XPDLReportTable extends ReportDetailsTable {

	private static final long serialVersionUID = 6401444886183451320L;
	/**
	 * Used as both the minimum and maximum width of the type column, which fixes that column at
	 * this width.
	 */
	public final static int COLUMN_MAX_WIDTH = 30;
	public final static int IMAGE_WIDTH = 16;
	public final static int IMAGE_HEIGHT = 16;
	public final static int COLUMN_MIN_WIDTH = 200;
	
	
	public XPDLReportTable(){
		super();	
		// The model is set before the column model is used, because column indexes 0 and 1 below
		// refer to the columns built from this model's names.
		this.setModel(new XPDLReportTableModel());
		
		//Set width of type column
		this.getColumnModel().getColumn(0).setMaxWidth(COLUMN_MAX_WIDTH);
		this.getColumnModel().getColumn(0).setMinWidth(COLUMN_MAX_WIDTH);
		
		//Set min width of description column
		this.getColumnModel().getColumn(1).setMinWidth(COLUMN_MIN_WIDTH);
		
		//Use the TableCellRenderer to display an icon instead of a String in the column with type information
		this.getColumnModel().getColumn(0).setCellRenderer(new TableCellRenderer() {
			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				//Set icon as label
				String iconName = (String) value;
				JLabel label = new JLabel(ImageServer.getInstance().getScaledImageIcon(iconName,IMAGE_WIDTH,IMAGE_HEIGHT));
				
				//Set tooltip text for label
				String tooltipTextKey = "";
				// The three checks are independent and run in order, so a later match wins. For
				// example, a name containing both "error" and "information" gets the Information
				// tooltip.
				if(iconName.contains("error")){
					tooltipTextKey = "ValidateDiagram.table.col.type.Error";
				}
				if(iconName.contains("warning")){
					tooltipTextKey = "ValidateDiagram.table.col.type.Warning";
				}
				if(iconName.contains("information")){
					tooltipTextKey = "ValidateDiagram.table.col.type.Information";
				}
				// When no keyword matched, the key stays empty and the label gets no tooltip.
				if(StringUtil.isSet(tooltipTextKey)){
					label.setToolTipText(BasePanel.getLangString(tooltipTextKey));
				}
				
				return label;
			}
		});
		
	}
	
	/**
	 * No right click action is needed
	 */
	@Override
	public void doRightClickAction(MouseEvent evt) {
	}
	
	/**
	 * Model implementation of the table containing WizardProtocolResult entries
	 *
	 */
	public static class XPDLReportTableModel extends AbstractBaseTableModel<WizardProtocolResult>{

		private static final long serialVersionUID = 1049940192746647535L;
		public final static int COLUMN_TYPE = 0;
		public final static int COLUMN_DESCRIPTION = 1;
		public final static int COLUMN_LINK = 2;
		public final static int COLUMN_MODULE_ID = 3;
		
		/**
		 * The titles are looked up when each model is built. There are three, matching the type,
		 * description and module columns.
		 */
		private static String[] getColumnNames(){
			String[] columns = {
					BasePanel.getLangString("ReportDetailsTable.ColumnType"),
					BasePanel.getLangString("ReportDetailsTable.ColumnDescription"),
					BasePanel.getLangString("XPDLReportTableModel.ColumnTitle.AffectedModule")
					};
			return columns;
		}
		
		
		public XPDLReportTableModel() {
			super(getColumnNames());
		}

		@Override
		public Class<WizardProtocolResult> getRowClass() {
			return WizardProtocolResult.class;
		}

		@Override
		public Object getValueAt(WizardProtocolResult row, int column) {
			switch(column){
				case COLUMN_TYPE:
					return ReportDetailsTableModel.getColumnTypeIcon(row.getResultType());
				case COLUMN_DESCRIPTION:
					return row.getDescription();
				case COLUMN_LINK:
					// A result with no affected element shows localized not-applicable text
					// instead of failing on null.
					if(row.getAffectedElement() == null){
						return BasePanel.getLangString("XPDLReportTableModel.ColumnValue.NotApplicable");
					} else {
						return row.getAffectedElement().getModule();
					}
				case COLUMN_MODULE_ID:
					// With no affected element this column gives an empty string.
					return row.getAffectedElement() != null ? row.getAffectedElement().getModuleId() : "";
			}
			// Any column without a case falls through to an empty string.
			return "";
		}
		
		@Override
		 public Comparator<WizardProtocolResult> getSortComparator(int column, Integer sortOrder){
			
			return new AbstractTableSortComparator<WizardProtocolResult>(column, sortOrder) {
				
				@Override
				public Object getColumnValue(WizardProtocolResult row, int column) {
					// Sorting compares displayed values, so the type column sorts by icon name and
					// the module column by module value.
					return XPDLReportTableModel.this.getValueAt(row, column);
				}
			}; 
		}
		
	}

}
