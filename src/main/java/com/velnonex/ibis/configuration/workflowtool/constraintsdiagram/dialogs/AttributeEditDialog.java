/*
 * Edits one UMLAttribute: its name, comment, type, multiplicity, start value and, optionally,
 * visibility. When useForSCMappedDiagram is true, the visibility row is omitted and visibilityCB
 * stays null, multiplicity cannot be typed freely, and validateDialog rejects a name already used
 * by another attribute. The constructor builds the widgets and then fills them. validateDialog
 * only checks input; the attribute is changed only when getUpdatedUmlAttribute or
 * updateGivenUmlAttribute is called. Those methods also resolve the type link through
 * TypesAggregator.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.Visibilities;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AttributeEditDialog extends AbstractDialog {
	private static final long serialVersionUID = 1L;
	
	private final UMLAttribute umlAttribute;
	/**
	 * Used only for the duplicate-name check. Entries are compared to umlAttribute by identity, so
	 * the attribute being edited is skipped.
	 */
	private final List<UMLAttribute> allAttributes;
	private final boolean useForSCMappedDiagram;
	
	/**
	 * Fetched once in the constructor and given to the type box when the input pane is built.
	 */
	private final List<String> availableTypes;
	
	private IBISTranslatableTextField nameField;
	private IBISTranslatableTextArea commentField;
	private IBISJComboBox<String> typeCB;
	private IBISJComboBox multiplicityCB;
	/**
	 * Null whenever useForSCMappedDiagram is true, because createInputPane then creates no
	 * visibility row.
	 */
	private IBISJComboBox visibilityCB;
	private IBISJTextField startValueField;
	
	public AttributeEditDialog(final Component parent, final UMLAttribute umlAttribute, final List<UMLAttribute> allAttributes, final boolean useForSCMappedDiagram) {
		super(ComponentUtils.getDialog(parent));
		
		this.umlAttribute = umlAttribute;
		this.allAttributes = allAttributes;
		this.useForSCMappedDiagram = useForSCMappedDiagram;
		// Must be set before buildDialog, because createInputPane passes this list to the type
		// box.
		this.availableTypes = TypesAggregator.getInstance().getAllTypes();
	
		buildDialog();
		// Runs after buildDialog, because it writes into widgets that createInputPane creates.
		setFieldValues();
	}
	
	/**
	 * Writes the widget values into the attribute given to the constructor and returns that same
	 * object.
	 */
	public UMLAttribute getUpdatedUmlAttribute() {
		updateGivenUmlAttribute();
		return umlAttribute;
	}
	
	public void updateGivenUmlAttribute() {
		umlAttribute.setTranslatableName(nameField.getTranslatableText());
		umlAttribute.setTranslatableComment(commentField.getTranslatableText());
		// The box is editable, so this may be text the user typed rather than one of the listed
		// types.
		final String selectedType = typeCB.getSelectedItem();
		umlAttribute.setType(selectedType);
		// The result is used without a null check, so getTypeRefInfo must return an object even
		// for typed names. A type with both workflow and module set gets a link. Any other type
		// clears the link, so switching from a linked type to a plain one drops the old link.
		final TypesAggregator.TypeRefInfo typeRefInfo = TypesAggregator.getInstance().getTypeRefInfo(selectedType);
		if (typeRefInfo.isWorkflowAndModuleSet()) {
			umlAttribute.setTypeLink(new UMLAttribute.TypeLink(typeRefInfo.getWorkflowName(), typeRefInfo.getModuleId()));
		} else {
			umlAttribute.setTypeLink(null);
		}
		umlAttribute.setMultiplicity(multiplicityCB.getSelectedItemString());

		// In SC-mapped mode, the attribute keeps its existing visibility.
		if(visibilityCB != null) {
			umlAttribute.setVisibility(visibilityCB.getSelectedItemString());
		}
		
		umlAttribute.setStartValue(startValueField.getText());
	}
	
	private void setFieldValues() {
		nameField.setTranslatableText(new TranslatableText(umlAttribute.getTranslatableName()));
		commentField.setTranslatableText(new TranslatableText(umlAttribute.getTranslatableComment()));
		
		// A stored type missing from the list is appended so it can be selected. The box becomes
		// editable only after selection, so the user can then type new types.
		if (!availableTypes.contains(umlAttribute.getType())) {
			typeCB.addItem(umlAttribute.getType());
		}
		typeCB.setSelectedItem(umlAttribute.getType());
	    typeCB.setEditable(true);
	    
	    // This selection fails only when the box is non-editable (SC-mapped mode) and the stored
	    // value is not listed. For example, a stored "0..5" leaves a different item selected; the
	    // mismatch is then detected, and "0..5" is added and selected.
	    multiplicityCB.setSelectedItem(umlAttribute.getMultiplicity());
	    if (!multiplicityCB.getSelectedItemString().equals(umlAttribute.getMultiplicity())) {
	      multiplicityCB.addItem(umlAttribute.getMultiplicity());
	      multiplicityCB.setSelectedItem(umlAttribute.getMultiplicity());
	    }
	    
	    if(visibilityCB != null) {
	      visibilityCB.setSelectedItem(umlAttribute.getVisibility());
	    }
	    
	    startValueField.setText(umlAttribute.getStartValue());
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("ConstraintsDiagram.attribute.dialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return nameField;
	}

	@Override
	protected boolean validateDialog() {
		// The name is required in the default language; other languages are not checked.
		if (StringUtil.isNotSet(nameField.getDefaultLanguageEditorComponent().getText())) {
			nameField.requestFocusInWindow();
			IBISMessage.getInstance().showError(this,
					getLangString("ConstraintsDiagram.attribute.dialog.error.nameNotSet"));
			nameField.requestFocusInWindow();
			return false;
	    }
		
	    // Only in SC-mapped mode, the default-language name must differ exactly, case included,
	    // from every other attribute's getName(). Leaving an existing name unchanged passes,
	    // because the edited attribute itself is skipped.
	    if (useForSCMappedDiagram) {
	    	for (final UMLAttribute existingUmlAttribute : allAttributes) {
	    		if (existingUmlAttribute != umlAttribute && existingUmlAttribute.getName().equals(nameField.getDefaultLanguageEditorComponent().getText())) {
	    			IBISMessage.getInstance().showError(this,
	    					getLangString("ConstraintsDiagram.attribute.dialog.error.nameAlreadyExists"));
	    			nameField.requestFocusInWindow();
	    			return false;
	    		}
	    	}
	    }
		
		return true;
	}

	@Override
	protected JComponent createInputPane() {		
		// Rows are counted with currentRow so the optional visibility row moves later rows down.
		// With SC mapping, the rows are name 0, comment 1, type 2, multiplicity 3 and start value
		// 4. Without it, visibility takes row 2 and the rest move to 3 through 5.
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		
		int currentRow = 0;
		
		panel.add(new JLabel(getLangString("ConstraintsDiagram.attribute.dialog.label.name")), GridBagConstraintsFactory.create(currentRow, 0, GridBagConstraints.CENTER));
		nameField = IBISComponentFactory.createTranslatableTextField(new TranslatableText(""), 0).withName("AttributeName");
		panel.add(nameField, GridBagConstraintsFactory.create(currentRow, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));		
		currentRow++;
	    
	    panel.add(new JLabel(getLangString("ConstraintsDiagram.attribute.dialog.label.comment")), GridBagConstraintsFactory.create(currentRow, 0, GridBagConstraints.NORTH));
	    commentField = IBISComponentFactory.createTranslatableTextArea(new TranslatableText(""), 5, 35).withName("Comment");        
	    panel.add(commentField, GridBagConstraintsFactory.create(currentRow, 1, 1.0, 0.4, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 5, 5));
	    
	    if (!useForSCMappedDiagram) {
		    currentRow++;
	    
			panel.add(new JLabel(getLangString("ConstraintsDiagram.attribute.dialog.label.visibility")), GridBagConstraintsFactory.create(currentRow, 0, GridBagConstraints.CENTER));
		    visibilityCB = (IBISJComboBox) IBISComponentFactory.createComboBox(Visibilities.ALL).withName("Visibility");
		    panel.add(visibilityCB, GridBagConstraintsFactory.create(currentRow, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 5));
	    }
	  
	    currentRow++;
	    
	    panel.add(new JLabel(getLangString("ConstraintsDiagram.attribute.dialog.label.type")), GridBagConstraintsFactory.create(currentRow, 0, GridBagConstraints.CENTER));
	    typeCB = IBISComponentFactory.createComboBox(availableTypes).withName("AttributeType");
	    panel.add(typeCB, GridBagConstraintsFactory.create(currentRow, 1, 1.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 5, 5));		       
	    
	    currentRow++;
	    
	    panel.add(new JLabel(getLangString("ConstraintsDiagram.attribute.dialog.label.multiplicity")), GridBagConstraintsFactory.create(currentRow, 0, GridBagConstraints.CENTER));
	    multiplicityCB = (IBISJComboBox) IBISComponentFactory.createComboBox(UMLAttribute.MULTIPLICITIES).withName("Multiplicity");
	    panel.add(multiplicityCB, GridBagConstraintsFactory.create(currentRow, 1, 1.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 5, 5));
	    // Outside SC-mapped mode, any multiplicity can be typed. In SC-mapped mode only listed
	    // values, plus a stored one added by setFieldValues, can be chosen.
	    if (!useForSCMappedDiagram) {
	      multiplicityCB.setEditable(true);
	    }
	    
	    currentRow++;
	    
	    panel.add(new JLabel(getLangString("ConstraintsDiagram.attribute.dialog.label.startvalue")), GridBagConstraintsFactory.create(currentRow, 0, GridBagConstraints.CENTER));
	    startValueField = IBISComponentFactory.createTextField().withName("StartValue");
	    panel.add(startValueField, GridBagConstraintsFactory.create(currentRow, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 5, 0));
	    
	    return panel;
	}

	/** inherited */
	@Override
	public String getComponentName() {
		// This name is returned unchanged whether or not the dialog is in SC-mapped mode.
		return "AttributeEdit";
	}
}
