/*
 * Shows the chosen top-level schema element's qualified name in a read-only text field and lets
 * the browse button pick another through XsdElementSelectionDialog. The current choice is passed
 * into the dialog and is replaced only when the dialog closes without being canceled. Without a
 * schema document the button does nothing.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;

import javax.swing.JTextField;

/**
 * Component containing a text field displaying the selected element's qualified name and a button,
 * that opens an {@link XsdElementSelectionDialog} when clicked on this button
 * 
 */
public class BrowsableXsdElementSelectionComponent extends BrowsableTextComponent {
	
	private static final long serialVersionUID = 1L;
	
	private XsdDocument xsdDocument;
	private XsdElement selectedXsdElement;
	
	/**
	 * Chains to the no-argument constructor first so the text field and tooltip are set up, then
	 * stores the document.
	 */
	public BrowsableXsdElementSelectionComponent(XsdDocument xsdDocument){
		this();
		this.xsdDocument = xsdDocument;
	}
	
	public BrowsableXsdElementSelectionComponent() {
		super(new JTextField(), BasePanel.getLangString("XsdElementSelectionDialog.Tooltip"));
		getTextComponent().setEditable(false);
	}

	@Override
	protected void browseButtonActionPerformed() {
		// No schema means nothing to browse, so the click is ignored without feedback.
		if(xsdDocument == null){
			return;
		}
		
		final XsdElementSelectionDialog dialog = new XsdElementSelectionDialog(BasePanel.myIBISConfigurationSuite, xsdDocument);
		dialog.setSelectedXsdElement(selectedXsdElement);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		dialog.setVisible(true);
		
		// On cancel the previous selection and text stay as they were; otherwise the dialog's
		// choice, which may be null, replaces them.
		if(!dialog.isCanceled()){
			setSelectedXsdElement(dialog.getSelectedXsdElement());
		}
	}
	
	public void setXsdDocument(final XsdDocument xsdDocument){
		this.xsdDocument = xsdDocument;
	}
	
	public XsdDocument getXsdDocument(){
		return xsdDocument;
	}
	
	/**
	 * Keeps the field and the shown text in step; a null element clears the text to an empty
	 * string.
	 */
	public void setSelectedXsdElement(final XsdElement selectedXsdElement){
		this.selectedXsdElement = selectedXsdElement;
		if(selectedXsdElement != null){
			getTextComponent().setText(selectedXsdElement.getQName().toString());
		}
		else{
			getTextComponent().setText("");
		}
	}
	
	public XsdElement getSelectedXsdElement(){
		return selectedXsdElement;
	}
	
	/**
	 * Whatever the caller asks, the text field stays read-only, so the value changes only through
	 * the browse dialog or setSelectedXsdElement; the superclass call still receives the requested
	 * flag.
	 */
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		getTextComponent().setEditable(false);
	}

}
