/*
 * Shows the chosen schema type in a read-only text field and lets the browse button pick another
 * through XsdTypeSelectionDialog, optionally limited to simple types. The limit is fixed at
 * construction and handed to each dialog it opens. The current choice is preselected and replaced
 * only when the dialog is not canceled, and without a schema document the button does nothing.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.JTextField;

/**
 * Component containing a text field displaying the selected type's name and a button,
 * that opens an {@link XsdTypeSelectionDialog} when clicked on this button
 * 
 */
public class BrowsableXsdTypeSelectionComponent extends BrowsableTextComponent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fixed per instance: both public constructors end up passing false, so only the protected
	 * constructors used by subclasses can set true.
	 */
	private final boolean onlySimpleTypes;
	private XsdDocument xsdDocument;
	private XsdType selectedXsdType;
	
	/**
	 * Chains through the no-argument constructor, so the simple-types-only flag ends up false.
	 */
	public BrowsableXsdTypeSelectionComponent(XsdDocument xsdDocument){
		this();
		this.xsdDocument = xsdDocument;
	}
	
	protected BrowsableXsdTypeSelectionComponent(XsdDocument xsdDocument, boolean onlySimpleTypes){
		this(onlySimpleTypes);
		this.xsdDocument = xsdDocument;
	}
	
	public BrowsableXsdTypeSelectionComponent() {
		this(false);
	}
	
	protected BrowsableXsdTypeSelectionComponent(boolean onlySimpleTypes) {
		super(new JTextField(), BasePanel.getLangString("XsdTypeSelectionDialog.Tooltip"));
		this.onlySimpleTypes = onlySimpleTypes;
	
		getTextComponent().setEditable(false);
	}

	@Override
	protected void browseButtonActionPerformed() {
		if(xsdDocument == null){
			return;
		}
		
		final XsdTypeSelectionDialog dialog = new XsdTypeSelectionDialog(BasePanel.myIBISConfigurationSuite, xsdDocument, onlySimpleTypes);
		dialog.setSelectedXsdType(selectedXsdType);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		dialog.setVisible(true);
		
		// On cancel the previous type and text stay; otherwise the dialog's choice, possibly null,
		// replaces them.
		if(!dialog.isCanceled()){
			setSelectedXsdType(dialog.getSelectedXsdType());
		}
	}
	
	public void setXsdDocument(XsdDocument xsdDocument){
		this.xsdDocument = xsdDocument;
	}
	
	public XsdDocument getXsdDocument(){
		return xsdDocument;
	}
	
	/**
	 * A type whose name passes StringUtil.isSet is shown by its qualified name; any other type
	 * falls back to its toString, and null clears the text.
	 */
	public void setSelectedXsdType(XsdType selectedXsdType){
		this.selectedXsdType = selectedXsdType;
		if(selectedXsdType != null){
			if(StringUtil.isSet(selectedXsdType.getName())){
				getTextComponent().setText(selectedXsdType.getQName().toString());
			}
			else{
				getTextComponent().setText(selectedXsdType.toString());
			}
		}
		else{
			getTextComponent().setText("");
		}
	}
	
	public XsdType getSelectedXsdType(){
		return selectedXsdType;
	}
	
	/**
	 * The text field stays read-only regardless of the flag, so the type changes only through the
	 * dialog or setSelectedXsdType.
	 */
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		getTextComponent().setEditable(false);
	}

}
