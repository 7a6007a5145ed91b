package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer;

import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorTextArea;
import com.velnonex.ibis.configuration.utils.options.DeploymentTableColors;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.RemoteSystemValue;
import com.velnonex.ibis.utils.StringComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Property Renderer to render for remote system cell columns. Supports single line and multiple line
 * text rendering. Multiline text is rendered in a JScrollPane/TextArea for proper text visibility.
 *
 */
public class RemoteSystemCellRenderer extends MultiColorLabel implements TableCellRenderer {

	/**
	 * Every difference check compares against this local value, so it must be set through
	 * setLocalPropertyValue before each cell is rendered.
	 */
	private String fOriginalValue = "";
	
	/* These UI elements are made class variables as they cant be
	 * re-initialized in the getTableCellRendererComponent() and fail. So
	 * we make one single instance of the required component
	 */
	JScrollPane scrollPane ;
	MultiColorLabel label = new MultiColorLabel();
	MultiColorTextArea multilineArea = new MultiColorTextArea();
	
	 /**
	   * This method is called each time a cell in a column
	   * using this renderer needs to be rendered.
	   */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		boolean singleLineFlag = false;		
		//To keep all the details of remote system and user group in decoded format(at backend)
		//to use for other operation(move, delete etc)
		/*Instead of passing only string, we passed remote system encoded format to get the
		*  proper information from Row at backend
		*/
		checkIfTargetSystemDataFromDiffUserGroup(value);

		/*
		 * Get the RemoteSystemValue and the value from that. RemoteSystemValue
		 * is the data holder class and all operations are performed on
		 * the object value rsValue. But the rendering is always done with the
		 * text string value.
		 */
		RemoteSystemValue rsValue = (RemoteSystemValue)value;
		// The marker suffix has already been stripped from this value by the call above.
		String text = rsValue.getValue();

		//This is currently not used.
		setToolTipText(null);
		
		//Check if the current cell value is modified
		boolean valueModified = rsValue.isValueModified();
		
		/*
		 * If value comprises \n assume that it is multline. Render with scrollable text box.
		 */
		if (null != fOriginalValue && fOriginalValue.contains("\n")){
			// Multiline mode is chosen from the local value, not the remote text; a null local
			// value always takes the single-line path.
			setTextValue(rsValue, text, multilineArea);		

			//Get the foreground and background of the text to be rendered
			Color fgColor;
			Color bgColor;

			fgColor = getRemoteSystemColumnForegroundColour(rsValue, fOriginalValue, isSelected);
			bgColor= getRemoteSystemColumnBackgroundColour(isSelected);

			// Colors the whole text from 0 to length - 1, for example 0 to 4 for a five-character
			// value.
			multilineArea.setColors(0,text.length() - 1, fgColor, bgColor);

			//Multiline area has two problems: a) Auto wrapped because of the set
			//column size. b) The background colour of the table extends till the
			//full column height even if there are few lines to be displayed		
			setAlternateRowBackground(table, row, text);
			
			//Check if the cell value is modified and accordingly set the alternate
			//foreground and background
			if (!text.equalsIgnoreCase(fOriginalValue)){
				// A difference in letter case alone counts as unmodified here.
				multilineArea.setValueModified(true);
				Point p = getRangeToColor(text, fOriginalValue);
				//Foreground and background color can be different only if rsValue of text is different on both source and remote system
				if (p.x < p.y){
					Color diffForegroundColor = WorkSpace.getColorProperty(DeploymentTableColors.DiffItemForeground);
					Color diffBackgroundColor = WorkSpace.getColorProperty(DeploymentTableColors.DiffItemBackground);

					multilineArea.setColors(p.x, p.y, diffForegroundColor, diffBackgroundColor);
					// Even and odd rows take the alternating table colors.
					multilineArea.setBackground(row % 2 == 0 ? TableColors.getDefaultTableColorSet().getEven() : TableColors.getDefaultTableColorSet().getOdd());
					multilineArea.setForeground(table.getForeground());
				}
			}
			//Add the text box to scroll pane to ensure the entire text is readable.
			scrollPane = new JScrollPane(multilineArea,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			
			// Row height is recalculated only for unmodified values.
			if(!valueModified){
				calculateSourceRowCell(table,row,column,false);
			}
			// A new scroll pane wraps the one shared text area on every call, and it is the scroll
			// pane that is rendered.
			return scrollPane;
		}else{
			//Single line text.

			//DO NOT CHANGE THIS WITH any jlabel as we require a single multicolour label
			//where the rendering of the text is control to aid in highlighting differences
			setTextValue(rsValue, text, this);

			//Get the foreground and background of the text to be rendered
			Color fgColor;
			Color bgColor;

			fgColor = getRemoteSystemColumnForegroundColour(rsValue, fOriginalValue, isSelected);
			bgColor= getRemoteSystemColumnBackgroundColour(isSelected);

			// This label is the component returned on the single-line path, so the colors go on it
			// directly.
			setColors(0,text.length() - 1, fgColor, bgColor);
			multilineArea.setBackground( row % 2 == 0 ? TableColors.getDefaultTableColorSet().getEven() : TableColors.getDefaultTableColorSet().getOdd());
			multilineArea.setForeground( table.getForeground());
			
			//Check if the cell value is modified and accordingly set the alternate
			//foreground and background
			if (!text.equalsIgnoreCase(fOriginalValue)){
				//Alternate foreground and background colors calculation

				Point p = getRangeToColor(text, fOriginalValue);
				//Foreground and background color can be different only if rsValue of text is different on both source and remote system
				if (p.x < p.y){
					Color diffForegroundColor = WorkSpace.getColorProperty(DeploymentTableColors.DiffItemForeground);
					Color diffBackgroundColor = WorkSpace.getColorProperty(DeploymentTableColors.DiffItemBackground);

					setColors(p.x, p.y, diffForegroundColor, diffBackgroundColor);
					multilineArea.setBackground(row % 2 == 0 ? TableColors.getDefaultTableColorSet().getEven() : TableColors.getDefaultTableColorSet().getOdd());
					multilineArea.setForeground(table.getForeground());
				}
			}
			// The single-line flag makes the row height a fixed 20 instead of a measured height.
			singleLineFlag = true;
			if(!valueModified){
				calculateSourceRowCell(table,row,column,singleLineFlag);
			}
			//multicolour label
			return this;

		}		
	}
	
	
		
	/**
	 * Sets the cleaned value in the Remote system cell.
	 * This only strips the @@@different@@@ marker and everything after it from the rsValue string
	 * 
	 * @param value
	 */
	private void checkIfTargetSystemDataFromDiffUserGroup(Object value) {
		if(value != null){
			String modifiedValue = ((RemoteSystemValue)value).getValue();
			// Everything from the marker onward is cut off; "sysA@@@different@@@grp" becomes
			// "sysA". The cut is written back into the value object.
			String differentUserGroupIdentification = "@@@different@@@";
			if(modifiedValue.contains(differentUserGroupIdentification)){
				modifiedValue = modifiedValue.substring(0, modifiedValue.indexOf(differentUserGroupIdentification));
				((RemoteSystemValue)value).setValue(modifiedValue);
			}
		}		
	}	
		
	/**
	 * Set the alternate row background
	 * 
	 * @param table
	 * @param row
	 * @param text
	 */
	private void setAlternateRowBackground(JTable table, int row, String text) {
		if (!text.equalsIgnoreCase(fOriginalValue)){
			//Alternate foreground and background colors calculation

			Point p = getRangeToColor(text, fOriginalValue);
			//Foreground and background color can be different only if rsValue of text is different on both source and remote system
			if (p.x < p.y){
				// Sets the row stripe on this renderer itself, and only when a non-empty diff
				// range exists.
				setBackground(row % 2 == 0 ? TableColors.getDefaultTableColorSet().getEven() : TableColors.getDefaultTableColorSet().getOdd());
				setForeground(table.getForeground());
		}
	}
	}

	/**
	* Sets and modifies the RemoteSystemValue to show on the UI
	* @param rsValue
	* @param text
	* @param comp
	*/
	private void setTextValue(RemoteSystemValue rsValue, String text, Component comp) {
		// Only JLabel and JTextArea targets are handled; for any other component neither the text
		// nor rsValue changes.
		if (comp instanceof JLabel){
			((JLabel)comp).setText(text);
			rsValue.setValue(text);
		}else if (comp instanceof JTextArea){
			((JTextArea)comp).setText(text);
			rsValue.setValue(text);
		}
		
	}

	/**
	 * Logic Explanation: Compute the actual required height of the text box that needs to be
	 * rendered and set it as the row height of the table.
	 * 
	 * @param table
	 * @param row
	 * @param column
	 * @param singleLineFlg
	 */
	private void calculateSourceRowCell(JTable table, int row, int column,boolean singleLineFlg) {
		
		// The measurement depends on the text set on the multiline area earlier in this render
		// call.
		int preferrableHeight = getPreferrableHeight(table,column);
		
		//Get the heights of all columns in the current row
		List<Integer> sourceAndTargetColHeight = getSourceRowColHeight(table,row,column);
		
		int specificRowMaximumHeight =  getSpecificRowMaximumHeight(column,preferrableHeight,sourceAndTargetColHeight,singleLineFlg);
		
		generateCompleteDeployTableHeight(table,row,specificRowMaximumHeight);
		
	}
	/**
	 * Generate Preferrable Height of a particular cell in a row
	 * @param table
	 * @param column
	 * @return
	 */
	private int getPreferrableHeight(JTable table,int column) {
		/*
		 * This fails if getText() of multiline is not set which is set above
		 */
		int sourceColumnWidth = table.getTableHeader().getColumnModel().getColumn(column).getWidth();
			
		setSize(new Dimension(sourceColumnWidth, 100));
		
		return multilineArea.getPreferredSize().height;
	}
	
	/**
	 * logic explanation: generate the preferred size of deployment table and enable
	 * scrolling if required such that any value at any height can be viewed
	 * @param table
	 * @param row
	 * @param specificRowMaximumHeight
	 */
	private void generateCompleteDeployTableHeight(JTable table, int row, int specificRowMaximumHeight) {
		
		// The row height is updated only when it changes. setRowHeight revalidates the table, so
		// updating it every time would cause repeated rendering.
		if (table.getRowHeight(row) != specificRowMaximumHeight){
			table.setRowHeight(row, specificRowMaximumHeight);
			
			//Set the minimum height as sum of heights of each row
			int height = 0;
			// The new viewport height is the sum of all row heights; rows of 20, 45 and 20 give
			// 85.
			for (int rowID = 0; rowID < table.getRowCount();rowID++){
				height += table.getRowHeight(rowID);
			}
			// The current viewport width is kept; only the height changes.
			table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width, height));
		}
	}
	
	/**
	 * Logic Explanation: Determine the maximum height of the row from the heights of its columns.
	 * @param column
	 * @param preferrableHeight
	 * @param sourceAndTargetColHeight
	 * @param singleLineFlg
	 * @return
	 */
	private int getSpecificRowMaximumHeight(int column,int preferrableHeight,List<Integer>  sourceAndTargetColHeight,boolean singleLineFlg) {
		
		// The list is padded with zeros so that set(column) is valid. For column 3, an empty list
		// becomes [0, 0, 0, 0].
		while( sourceAndTargetColHeight.size() <= column){
			sourceAndTargetColHeight.add(0);
		}
		// Arrive at the actual required height
		if( singleLineFlg ) {
			// A single line always gets 20. A multiline area gets its measured height plus 5, so
			// 48 becomes 53.
			preferrableHeight = 20;
		} else {
			preferrableHeight += 5;
		}
			
		sourceAndTargetColHeight.set(column,preferrableHeight);
		
		int specificRowMaximumHeight = preferrableHeight;
		
		// The row takes the tallest column height recorded, and never goes below this cell's own
		// height.
		for (Integer columnHeight : sourceAndTargetColHeight) {
			if(columnHeight > specificRowMaximumHeight*(1)){
				specificRowMaximumHeight = columnHeight; 
			}
		}
		return specificRowMaximumHeight;
		
	}
	
	private List<Integer> getSourceRowColHeight(JTable table,int row,int column){
		// The heights are kept on the table, so the renderers of all its columns share them.
		@SuppressWarnings("unchecked")
		List<List<Integer>>  sourceRowColHeight = (List<List<Integer>>) table.getClientProperty(RemoteSystemCellRenderer.class);
		if (sourceRowColHeight == null) {
			sourceRowColHeight = new  ArrayList<List<Integer>>();
			table.putClientProperty(RemoteSystemCellRenderer.class, sourceRowColHeight);
		}
		
		while ( sourceRowColHeight.size() <= row) {
			// The argument is only the initial capacity; the new list starts empty.
			sourceRowColHeight.add(new ArrayList<Integer>(column));
		}
		return sourceRowColHeight.get(row);
	}
		
	
	/**
	 * This method compares column string and original string
	 * and returns the range which should be colored differently to highlight the text
	 * @param text
	 * @param target
	 */
	protected Point getRangeToColor(String text, String target){
		StringComparator comp = new StringComparator(100, text,target);
		StringComparator.ComparatorDiff diff = comp.compare();
		
		String stringComparatorDiffString = diff.getFormattedExpectedDiff();
		// The brackets in the formatted diff mark the differing part. A missing bracket makes
		// indexOf return -1.
		int startIdx = stringComparatorDiffString.indexOf('[');
		int endIdx = stringComparatorDiffString.indexOf(']');
		// Example: "ab[cd]" gives a start of 2, and the end becomes 5 - 1 = 4.
		--endIdx;  //Need to decr, else endidx will point to ']' char instead the actual cell value
		return(new Point(startIdx,endIdx));
	}
	
	/**
	 * Sets the respective local property values
	 * @param localPropertyValue
	 */
	public void setLocalPropertyValue(String localPropertyValue){
		fOriginalValue = localPropertyValue;
	}

	/**
	 * Get the appropriate background color for the remote system column for
	 * non-modified item column.
	 *
	 * @param isSelected
	 * @return
	 */
	private Color getRemoteSystemColumnBackgroundColour(boolean isSelected) {
		if(isSelected)
			return WorkSpace.getColorProperty(DeploymentTableColors.DefaultItemSelectedBackground);
		else 
			return WorkSpace.getColorProperty(DeploymentTableColors.DefaultItemBackground); 
	}

	/**
	 * Get the appropriate foreground color based on the remote property
	 * context. Depending on the parameter values the color for newly added
	 * remote items/ non-modified remote items and modified remote items are
	 * considered
	 *
	 * @param rsValue
	 * @param localPropertyValue
	 * @param isSelected
	 * @return
	 */
	private Color getRemoteSystemColumnForegroundColour(RemoteSystemValue rsValue, String localPropertyValue, boolean isSelected) {
		// A new item gets the new-item color even if its value differs. The check below is
		// case-sensitive, so a value that differs only in case still gets the modified color.
		Color fgColor;
		//Check if the PM is newly added. ==> If yes, show with different colour
		if (rsValue.getIsNew())
			fgColor = getNewItemForegroundColor(isSelected);
		else {
			//If the property value matches the local property value,
			//then are the same table.
			if (rsValue.getValue().equals(localPropertyValue))
				fgColor = getDefaultForegroundColor(isSelected);
			else fgColor = getModifiedItemForegroundColor(isSelected);
		}
		return fgColor;
	}

	/**
	 * Get the foreground color for modified items based on the whether the
	 * item is selected in the table cell
	 *
	 * @param selected
	 * @return
	 */
	private Color getModifiedItemForegroundColor(boolean selected) {
		if(selected)
			return WorkSpace.getColorProperty(DeploymentTableColors.ModifiedItemSelectedForeground);
		return WorkSpace.getColorProperty(DeploymentTableColors.ModifiedItemForeground);
	}

	/**
	 * Get the foreground color for newly added items based on the whether the
	 * item is selected in the table cell
	 *
	 * @param selected
	 * @return
	 */
	private Color getNewItemForegroundColor(boolean selected) {
		if(selected)
			return WorkSpace.getColorProperty(DeploymentTableColors.NewItemSelectedForeground);
		return WorkSpace.getColorProperty(DeploymentTableColors.NewItemForeground);
	}

	/**
	 * Get the foreground color for non-modified items based on the whether the
	 * item is selected in the table cell
	 *
	 * @param selected
	 * @return
	 */
	private Color getDefaultForegroundColor(boolean selected) {
		if(selected)
			return WorkSpace.getColorProperty(DeploymentTableColors.DefaultItemSelectedForeground);
		return WorkSpace.getColorProperty(DeploymentTableColors.DefaultItemForeground);
	}
}
