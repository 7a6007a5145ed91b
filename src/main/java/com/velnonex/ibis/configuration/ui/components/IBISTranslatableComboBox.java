/*
 * Combo box that edits a TranslatableText: the selected item supplies the default-language text,
 * and the superclass adds a button for translations. The item listener copies a selected
 * TranslatableText's values in full; for any other item, its string becomes the default-language
 * text. While the translation dialog is open, isEditable reports false for an editable box whose
 * selection is a TranslatableText. Most other methods pass straight through to the wrapped combo
 * box.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.TranslatableText;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Collection;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;

public class IBISTranslatableComboBox extends IBISAbstractTranslatableComponent {

	private static final long serialVersionUID = 1L;
	
	private IBISJComboBox<Object> defaultComboBox;
	private boolean translationDialogIsBeingShown = false;

	protected IBISTranslatableComboBox(boolean ignoreAdditionalLanguages) {
		// The text starts out empty until an item is selected or set.
		super(new TranslatableText(""), ignoreAdditionalLanguages);
		defaultComboBox = IBISComponentFactory.<Object>createComboBox().withName("DefaultComboBox");
		defaultComboBox.addItemListener(e -> {
			// Only SELECTED events update the text. Deselection events are ignored.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (e.getItem() instanceof TranslatableText) {
					translatableText.setValues(((TranslatableText) e.getItem()));
				} else {
					translatableText.setDefaultLanguageText(e.getItem().toString());
				}
			}
		});
		add(defaultComboBox, BorderLayout.CENTER);
		// The translation button is added after the combo box so both share this container.
		addTranslatableButton(this);
	}
	
	public void setHint(String hint) {
		defaultComboBox.setHint(hint);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		defaultComboBox.setEnabled(enabled);
	}
	
	@Override
	protected void showTranslationDialog() {
		// The flag is true only for the duration of the superclass call, which is when isEditable
		// reads it.
		translationDialogIsBeingShown = true;
		super.showTranslationDialog();
		translationDialogIsBeingShown = false;
	}
	
	@Override
	public boolean isEditable() {
		// For example, an editable box with a TranslatableText selected reports false only while
		// the dialog is open. At any other time it reports the combo box's own editable state.
		if (defaultComboBox.isEditable() && translationDialogIsBeingShown && (defaultComboBox.getSelectedItem() instanceof TranslatableText)) {
			return false;
		} else {
			return defaultComboBox.isEditable();
		}
	}

	@Override
	public void setEditable(boolean editable) {
		
		defaultComboBox.setEditable(editable);
	}
	
	@Override
	public TranslatableText getTranslatableText() {
		// Every read overwrites the default-language text with the combo box's current selected
		// item string, so it reflects what the box shows at call time.
		translatableText.setDefaultLanguageText(((IBISJComboBox)defaultComboBox).getSelectedItemString());
		return translatableText;
	}

	@Override
	public JComponent getDefaultLanguageEditorComponent() {
		// The editor component is preferred first, then a DefaultListCellRenderer, and the combo
		// box itself is the last fallback.
		if (defaultComboBox.getEditor() != null && defaultComboBox.getEditor().getEditorComponent() instanceof JComponent) {
			return (JComponent) defaultComboBox.getEditor().getEditorComponent();
		}
		if (defaultComboBox.getRenderer() instanceof DefaultListCellRenderer) {
			return ((DefaultListCellRenderer) defaultComboBox.getRenderer());
		}
		return defaultComboBox;
	}

	@Override
	public JComponent createDialogEditorComponent() {
		return (JComponent) IBISComponentFactory.createTextField().withName("TranslatableIBISComboBox");
	}
	
	@Override
	public JComponent decorateDialogEditorComponent(JComponent editor) {
		// The dialog editor gets a fixed preferred size of 400 by 22 pixels.
		editor.setPreferredSize(new Dimension(400, 22));
		return editor;
	}
	
	@Override
	public String getComponentName() {
		return defaultComboBox.getComponentName();
	}

	@Override
	public void setComponentName(String componentName) {
		defaultComboBox.setComponentName(componentName);
	}
	
	@Override
	public void refreshDefaultLanguageTextFieldText() {
		// Pushes the stored default-language text back into the box through string matching.
		this.setSelectedItem(this.translatableText.getDefaultLanguageText());
	}
	
	public int getItemCount() {
		return defaultComboBox.getItemCount();
	}
	
	public ComboBoxModel getModel() {
		return defaultComboBox.getModel();
	}
	
	public void setModel(DefaultComboBoxModel defaultComboBoxModel) {
		defaultComboBox.setModel(defaultComboBoxModel);
	}
	
	public void setStringItems(Collection<String> defaultLanguageTextItems) {
		// Replaces the whole model. Items keep the collection's iteration order.
		defaultComboBox.setModel(new DefaultComboBoxModel<>(defaultLanguageTextItems.toArray()));
	}

	public void setItems(Collection<TranslatableText> items) {
		defaultComboBox.setModel(new DefaultComboBoxModel<>(items.toArray()));
	}
	
	public void setSelectedIndex(int i) {
		defaultComboBox.setSelectedIndex(i);
	}

	public int getSelectedIndex() {
		return defaultComboBox.getSelectedIndex();
	}
	
	public void setSelectedItem(String itemDefaultLanguageText) {
		// The first item whose toString equals the text wins. For instance, with items "A" and
		// "B", asking for "B" selects index 1.
		for (int i = 0; i < defaultComboBox.getItemCount(); i++) {
			if (itemDefaultLanguageText.equals(defaultComboBox.getItemAt(i).toString())) {
				defaultComboBox.setSelectedIndex(i);
				return;
			}
		}
		// With no match, the string is offered directly. A non-editable JComboBox keeps its
		// current selection in that case, while an editable one shows the string.
		defaultComboBox.setSelectedItem(itemDefaultLanguageText);
	}
	
	public String getSelectedItemString() {
		return ((IBISJComboBox)defaultComboBox).getSelectedItemString();
	}
	
	public void setMandatory(boolean isMandatory) {
		defaultComboBox.setMandatory(isMandatory);
	}
	
	public boolean isMandatory() {
		return defaultComboBox.isMandatory();
	}

	
}
