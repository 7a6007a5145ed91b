/*
 * Cell editor contract that also exposes its Swing component and a plain value to read and write.
 */
package com.velnonex.ibis.configuration.form;

import javax.swing.JComponent;
import javax.swing.table.TableCellEditor;

public interface FormTableCellEditor extends TableCellEditor {

	JComponent getFormComponent();	
	
	void setValue(Object value);
	
	Object getValue();
	
}
