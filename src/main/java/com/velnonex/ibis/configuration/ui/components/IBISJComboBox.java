package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.ui.components.componentsui.HintTextFieldUI;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchFieldColors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A {@link JComboBox} crafted for iBIS usage e.g. it provides auto complete (if the combo box is set to be an edit mode and the editor component is a text field)
 */
public class IBISJComboBox<E extends Object> extends JComboBox<E> implements I_IBISComponent, I_IBISMandatoryComponent {

	private static final int PREFERRED_HEIGHT = 20;

	/** simple name of this combo box */
	private String componentName = "";

	// -----------------------------------------------------------------------------
	// Auto-Complete fields:

	/** Remember whether the auto complete lookup shall be case sensitive or not */
	private boolean autoCompleteCaseSensitive = false;

	/** Shall the text be rendered red when the model contains no matching entry? */
	private boolean autoCompleteWithHighlightWhenNotFound = false;

	/**
	 * <code>true</code> shall internally disable auto complete listener at certain places
	 * e.g. while we perform auto complete or when we set the selected item
	 */
	private boolean disableAutoCompleteTextFieldContent = false;

	/**
	 * Indicates whether the auto complete listeners have already been installed (to avoid double installations)
	 */
	private boolean autoCompleteListenersInstalled = false;

	private boolean layingOut = false;
	private boolean adjustPopupWidthToLongestEntry = false;

	private boolean isMandatory = false;

	private final transient ItemListener mandatoryStyleItemListener = e -> {
		// Only SELECTED events restyle; the paired DESELECTED event would just repeat the work.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			styleMandatory();
		}
	};

	private final transient DocumentListener mandatoryStyleDocumentListener = new DocumentListener() {

		@Override
		public void removeUpdate(DocumentEvent e) {
			styleMandatory();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			styleMandatory();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			styleMandatory();
		}

	};

	// -----------------------------------------------------------------------------

	public IBISJComboBox() {
		super();
		init();
	}

	public IBISJComboBox(ComboBoxModel<E> aModel) {
		super(aModel);
		init();
	}

	public IBISJComboBox(E[] items) {
		super(items);
		init();
	}

	public IBISJComboBox(List<E> items) {
		// toArray yields an Object[]; the unchecked cast works because the array only reaches the
		// Object-based model.
		this((E[]) items.stream().toArray());
	}

	private void init() {
		this.setBackground(Colors.backgroundColor);
		// Only the editor present at construction gets the auto complete document; replacing the
		// editor later is not handled here.
		setAutoCompleteDocument();

		setFont(new FontManager().getSmallerFont(1));
	}

	@Override
	public Dimension getPreferredSize() {
		// The height is fixed at 20 regardless of the font; only the width comes from the UI.
		return new Dimension(super.getPreferredSize().width, PREFERRED_HEIGHT);
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	@Override
	public String getName() {
		// An explicitly set name wins. Otherwise, for example, parent "form" and component name
		// "country" give "form.country.ComboBox"; without a parent the prefix is "null".
		if (StringUtil.isSet(super.getName())) {
			return super.getName();
		}

		String parentName = "null";
		if (getParent() != null) {
			parentName = getParent().getName();
		}
		return parentName + "." + getComponentName() + ".ComboBox";
	}

	@Override
	public void setSelectedItem(Object anObject) {
		// while setting the selected item in a combo box we still want to disable the automatic text field changes (by our auto complete implementation)
		disableAutoCompleteTextFieldContent = true;
		super.setSelectedItem(anObject);
		disableAutoCompleteTextFieldContent = false;
	}

	@Override
	public void setSelectedIndex(int anIndex) {
		// On an empty model every index is ignored, including -1.
		if (getModel().getSize() > 0) {
			super.setSelectedIndex(anIndex);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled && isEditable()) {
			installAutoCompleteListeners();
			installMandatoryStyleListener();
		} else {
			removeMandatoryStyleListener();
		}
		// Restyle after every enable or editable change, since the editor background depends on
		// both.
		styleMandatory();
	}

	@Override
	public void setEditable(boolean isEditable) {
		super.setEditable(isEditable);
		if (isEnabled() && isEditable) {
			installAutoCompleteListeners();
			installMandatoryStyleListener();
		} else {
			removeMandatoryStyleListener();
		}
		styleMandatory();
	}

	private void removeMandatoryStyleListener() {
		Document document = getDocument();
		if (document != null) {
			document.removeDocumentListener(mandatoryStyleDocumentListener);
		}
	}

	private void installMandatoryStyleListener() {
		Document document = getDocument();
		if (document != null) {
			// The document listener follows isMandatory only when setEnabled or setEditable runs.
			// setMandatory itself manages only the item listener.
			if (isMandatory()) {
				// remove listener just to be sure it's not installed twice
				document.removeDocumentListener(mandatoryStyleDocumentListener);
				document.addDocumentListener(mandatoryStyleDocumentListener);
			} else {
				document.removeDocumentListener(mandatoryStyleDocumentListener);
			}
		}

	}

	private Document getDocument() {
		if (isEditorComponentATextField()) {
			return ((JTextField) getEditorComponent().get()).getDocument();
		} else {
			return null;
		}
	}

	@Override
	public void doLayout() {
		// The flag is reset in finally, so an exception thrown during layout cannot leave getSize
		// stuck returning the real width.
		try {
			layingOut = true;
			super.doLayout();
		} finally {
			layingOut = false;
		}
	}

	@Override
	public Dimension getSize() {
		Dimension dim = super.getSize();
		// Outside layout, callers such as the popup see at least the preferred width, so the popup
		// can fit the longest entry. During doLayout the real width is kept so the children stay
		// inside the visible box.
		if (!adjustPopupWidthToLongestEntry || layingOut) {
			return dim;
		}
		dim.width = Math.max(dim.width, getPreferredSize().width);
		return dim;
	}

	public void setHint(String hint) {
		// A non-text-field editor ignores the hint, and getHint then returns "".
		if (isEditorComponentATextField()) {
			((JTextField) getEditorComponent().get()).setUI(new HintTextFieldUI(hint, false));

		}
	}

	public String getHint() {
		if (isEditorComponentATextField()) {
			TextUI ui = ((JTextField) getEditorComponent().get()).getUI();
			if (ui instanceof HintTextFieldUI) {
				return ((HintTextFieldUI) ui).getHint();
			}
		}
		return "";
	}

	private void setAutoCompleteDocument() {
		if (isEditorComponentATextField()) {
			JTextField textField = (JTextField) getEditorComponent().get();
			textField.setDocument(new AutoCompleteDocument());
		}
	}

	private void installAutoCompleteListeners() {
		// Once added, these listeners are never removed; the flag keeps repeated
		// setEnabled/setEditable calls from adding duplicates.
		if (!autoCompleteListenersInstalled) {
			addActionListener(new AutoCompleteLookupActionListener());
			addPopupMenuListener(new AutoCompletePopupMenuListener());
			autoCompleteListenersInstalled = true;
		}
	}

	public boolean isAutoCompleteCaseSensitive() {
		return autoCompleteCaseSensitive;
	}

	public void setAutoCompleteCaseSensitive(boolean autoCompleteLookupCaseSensitive) {
		this.autoCompleteCaseSensitive = autoCompleteLookupCaseSensitive;
	}

	public boolean isAutoCompleteWithHighlightWhenNotFound() {
		return autoCompleteWithHighlightWhenNotFound;
	}

	public void setAutoCompleteWithHighlightWhenNotFound(boolean autoCompleteWithHighlightWhenNotFound) {
		this.autoCompleteWithHighlightWhenNotFound = autoCompleteWithHighlightWhenNotFound;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E getSelectedItem() {
		return (E) super.getSelectedItem();
	}

	public String getSelectedItemString() {
		// An editable box returns the typed text even when it matches no entry; otherwise it
		// returns the selection's toString, or "" for no selection.
		if (isEditable() && isEditorComponentATextField()) {
			return getEditorComponent()//
					.filter(JTextField.class::isInstance)//
					.map(JTextField.class::cast)//
					.map(JTextField::getText)//
					.orElse("");
		}
		return Optional.ofNullable(getSelectedItem())//
				.map(Object::toString)//
				.orElse("");
	}

	/**
	 * Indicates whether the popup width must be adjusted to the width of the longest
	 * entry
	 */
	public void setAdjustPopupWidthToLongestEntry(boolean value) {
		this.adjustPopupWidthToLongestEntry = value;
	}

	void autoCompleteTextFieldContent() {
		// Empty text is not looked up. Removing text never runs auto complete, so backspacing does
		// not refill the field.
		if (disableAutoCompleteTextFieldContent || !isEditable()) {
			return;
		}
		if (!isEditorComponentATextField()) {
			return;
		}
		JTextField textField = (JTextField) getEditorComponent().get();
		String textFieldContent = textField.getText();
		if (textFieldContent.isEmpty()) {
			return;
		}

		// setText below replaces the document content, which calls
		// AutoCompleteDocument.insertString and thus this method again. The flag stops that
		// re-entry.
		disableAutoCompleteTextFieldContent = true;
		findAndSetMatchingEntry(textField);
		disableAutoCompleteTextFieldContent = false;
	}

	private void findAndSetMatchingEntry(JTextField textField) {
		for (int i = 0; i < getModel().getSize(); i++) {
			Object modelElement = getModel().getElementAt(i);
			// Only String entries take part in auto complete; other element types are skipped.
			if (!(modelElement instanceof String)) {
				continue;
			}
			if (setValueInTextFieldIfModelElementMatches(textField, modelElement)) {
				return;
			}
		}
	}

	private boolean setValueInTextFieldIfModelElementMatches(JTextField textField, Object modelElement) {
		String textFieldContent = textField.getText();
		if (isMatchingElement((String) modelElement, textFieldContent)) {
			// An exact match leaves the text untouched, so the caret and selection are not reset.
			if (modelElement.toString().equals(textFieldContent)) {
				return true;
			}
			// Example: the user typed "ab" and the entry is "abcd". The text becomes "abcd" with
			// "cd" (offsets 2 to 4) selected, so the next keystroke overwrites the proposed
			// completion.
			textField.setText(modelElement.toString());
			textField.setSelectionStart(textFieldContent.length());
			textField.setSelectionEnd(modelElement.toString().length());
			return true;
		}
		return false;
	}

	private boolean isMatchingElement(String modelElement, String textFieldContent) {
		// && binds tighter than ||, so exactly one of the two prefix checks applies, depending on
		// case sensitivity.
		return isAutoCompleteCaseSensitive() && modelElement.startsWith(textFieldContent) || !isAutoCompleteCaseSensitive() && modelElement.toLowerCase().startsWith(textFieldContent.toLowerCase());
	}

	public void setFirstItemSelected() {
		if (!indexOutOfBounds(0)) {
			setSelectedIndex(0);
		}
	}

	public void setItemSelected(int index) {

		// Out-of-range indexes fall back to the first item; on an empty model nothing is selected.
		if (indexOutOfBounds(index)) {
			setFirstItemSelected();
		} else {
			setSelectedIndex(index);
		}
	}

	private boolean indexOutOfBounds(int index) {
		return !(index >= 0 && index < this.getItemCount());
	}

	/**
	 * Document to recognize changes to the text field content
	 */
	class AutoCompleteDocument extends PlainDocument {

		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

			// first let the regular document insert the string:
			super.insertString(offs, str, a);

			// now trigger auto complete lookup implementation:
			autoCompleteTextFieldContent();

			// update text field foreground color
			if (!isPopupVisible()) {
				updateTextFieldTextColor();
			}

		}

		@Override
		public void remove(int offs, int len) throws BadLocationException {
			super.remove(offs, len);

			// update text field foreground color
			if (!isPopupVisible()) {
				updateTextFieldTextColor();
			}
		}
	}

	/**
	 * If some action triggers the IBISJComboBox we want to update the auto complete text.
	 */
	class AutoCompleteLookupActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent evt) {
			// e.g.: somebody pressed the combo box's button and thus triggered the combo box's action:
			if (thisOrTextFieldHasFocus()) {
				autoCompleteTextFieldContent();
			}
		}

	}

	/**
	 * Checks whether the combo box OR it's (if the combo box is editable) text field component currently owns the focus
	 * 
	 * @return true if one of them owns the focus
	 */
	boolean thisOrTextFieldHasFocus() {
		if (isFocusOwner()) {
			return true;
		}
		return getEditorComponent()//
				.map(Component::isFocusOwner)//
				.orElse(false);
	}

	/**
	 * {@link PopupMenuListener} to automatically switch the color of the JComboBox item
	 */
	class AutoCompletePopupMenuListener implements PopupMenuListener {

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			// we do not want to render the autocomplete in red while the popup is showing!
			if (isEditable() && isAutoCompleteWithHighlightWhenNotFound()) {
				setEditorComponentForeground(Color.black);
			}
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			// as soon as the popup disappears make the text field red if the entered value does not exist
			updateTextFieldTextColor();
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			// nothing to do
		}

	}

	void updateTextFieldTextColor() {
		if (isEditable() && isAutoCompleteWithHighlightWhenNotFound()) {
			String value = getEditorComponent()//
					.filter(JTextField.class::isInstance)//
					.map(JTextField.class::cast)//
					.map(JTextField::getText)//
					.orElse("");

			Color color = Color.red;
			// if combo box model contains the value, set it to black:
			if (modelContains(value)) {
				color = Color.black;
			}

			setEditorComponentForeground(color);
		}
	}

	private boolean modelContains(String lookupText) {
		// This is a whole-value match, not a prefix match, and only String entries count. A partly
		// typed prefix therefore stays red.
		return IntStream.range(0, getModel().getSize())//
				.mapToObj(i -> getModel().getElementAt(i))//
				.filter(String.class::isInstance)//
				.map(Object::toString)//
				.anyMatch(modelElementString -> isMatchingValue(modelElementString, lookupText));
	}

	private boolean isMatchingValue(String modelElementString, String lookupText) {
		if (isAutoCompleteCaseSensitive() && modelElementString.equals(lookupText)) {
			return true;
		}

		return modelElementString.equalsIgnoreCase(lookupText);

	}

	@Override
	public boolean isMandatory() {
		return isMandatory;
	}

	@Override
	public void setMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
		if (isMandatory) {
			// removing the listener just to be sure it's not installed twice
			removeItemListener(mandatoryStyleItemListener);
			addItemListener(mandatoryStyleItemListener);
		} else {
			removeItemListener(mandatoryStyleItemListener);
		}
		styleMandatory();
	}

	private void styleMandatory() {
		Color background = getMandatoryBackgroundColor();
		getEditorComponent()//
				.ifPresent(component -> component.setBackground(background));
	}

	private Color getMandatoryBackgroundColor() {
		// A mandatory box is highlighted while its text (editable) or selection is empty.
		if (isMandatory() && StringUtil.isNotSet(getSelectedItemString())) {
			return WorkSpace.getColorProperty(WorkbenchFieldColors.MandatoryFieldBackground);
		}
		// we create a new combobox to get the default background
		Optional<Component> editorComponent = new IBISJComboBox<>().getEditorComponent();
		if (editorComponent.isPresent()) {
			return editorComponent.get().getBackground();
		}
		return new IBISJComboBox<>().getBackground();
	}

	private void setEditorComponentForeground(Color foregroundColor) {
		if (isEditorComponentATextField()) {
			getEditorComponent()//
					.ifPresent(component -> component.setForeground(foregroundColor));
		}
	}

	private boolean isEditorComponentATextField() {
		return getEditorComponent()//
				.filter(JTextField.class::isInstance)//
				.isPresent();
	}

	private Optional<Component> getEditorComponent() {
		// The editor can be null, for instance while the UI is being installed.
		if (getEditor() == null) {
			return Optional.empty();
		}
		Component editorComponent = getEditor().getEditorComponent();
		return Optional.ofNullable(editorComponent);
	}

}
