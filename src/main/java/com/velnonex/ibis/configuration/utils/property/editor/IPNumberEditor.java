/*
 * Property-sheet editor and cell renderer for an IP address kept as a String. The table field is
 * read-only, and the edit button opens TextDialog. That dialog accepts the text only if
 * InetAddress.getByName can resolve it. On confirm the new string replaces myValue and a property
 * change is fired with the old and new values.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.InetAddress;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

public class IPNumberEditor extends ComplexEditor {
    
    private String myValue;

    public IPNumberEditor() {
        
        // The field only displays the value; editing happens in the dialog.
        getTextField().setEditable(false);
        getTextField().setBorder(null);
        getEditButton().setEnabled(true);
        getEditButton().setVisible(true);
        getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);
    }

	@Override
	public Object getValue() {
		return myValue;
	}

	@Override
	public void setValue(Object value) {
		// Values that are not Strings, including null, are ignored, so the previous value and text
		// stay in place.
		if (value instanceof String){
			this.myValue = (String)value;
			getTextField().setText(RendererHelper.convertToString(myValue));
		}
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table,
	            Object value, boolean isSelected, boolean hasFocus, int row,
	            int column) {
		// The renderer reuses this editor's own component; the table must be an
		// IBISPropertySheetTable, which supplies the row's background colour.
		setValue(value);
		getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
		return this.editor;
	}

	@Override
	protected void editDialog() {
	    TextDialog myDialog = (TextDialog) createDialog();
	    myDialog.setValue(this.myValue);
	    myDialog.pack();
	    myDialog.setLocationRelativeTo(getEditButton());
	    myDialog.setVisible(true);
	    if (myDialog.isCanceled()) {
	        return;
	    }	    
		// The old value is captured before setValue so the change event can report both.
		Object old = myValue;
	    setValue(myDialog.getValue());
		firePropertyChange(old, myValue);
	
	}
	
	public AbstractDialog createDialog() {
		return new TextDialog(getEditButton());
	}

	protected static class TextDialog extends AbstractDialog {
	
	    protected IBISJTextField myTextField;
	    
	    public TextDialog(Component owner){
	        super(owner);
	        buildDialog();
	    }
	
		@Override
		protected String getDialogTitle() {
	        return getLangString("PropertyEditorIPNumberTitle");	
		}
	
		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return this.myTextField;
		}

		/**
		 * getByName accepts literal addresses and also host names that resolve, and resolving a
		 * name can query DNS. On any exception an error message is shown and the dialog refuses to
		 * close.
		 */
		@Override
		protected boolean validateDialog() {
			try{
				InetAddress.getByName(this.myTextField.getText());				
			} catch(Exception ex){
				IBISMessage.getInstance().showErrorByKey(this, "PropertyEditorInvalidIPNumber");
				return false;
			}
			return true;
		}

		@Override
		protected JComponent createInputPane() {
			JPanel main = new JPanel();
	        JPanel panel = new JPanel(new BorderLayout());
	        panel.setBorder(INPUT_PANE_BORDER);
	        // Fifteen columns fit the longest dotted IPv4 form, such as 255.255.255.255.
	        this.myTextField = IBISComponentFactory.createTextField(15).withName("IPNumber");
	        panel.add(myTextField);
	        main.add(panel);
			return main;
		}
	
		public void setValue(String value) {
			this.myTextField.setText(value);
		}
	
		public String getValue() {
			return this.myTextField.getText();
		}
	
		@Override
		public String getComponentName() {
			return "Text";
		}
	}

	@Override
	protected void openDialog() {
	
	}
}
