package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.RolloverMenuButton;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.labels.NotificationLabel;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeConverter;
import com.velnonex.ibis.configuration.ui.util.TooltipExtractor;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.text.Document;

/**
 * Factory for the IBIS components.
 */
public final class IBISComponentFactory {
	
	private IBISComponentFactory() {
		//Do not allow instantiation
	}
	
	/**
	 * Holds a freshly built component until it gets a name. The field is private and has no
	 * getter, so withName is the only way to obtain the component, and every factory call must be
	 * finished with withName(...). Each factory method builds a new component per call; nothing is
	 * cached or shared between calls.
	 */
	public static class ComponentFacade<T extends I_IBISComponent>{
		
		private final T component;
		
		public ComponentFacade(T component){
			this.component = component;
		}
		
		/**
		 * Returns the same instance the facade was built with, not a copy. Calling it twice on one
		 * facade renames and returns the one object.
		 */
		public T withName(String componentName){
			component.setComponentName(componentName);
			return component;
		}
		
	}
	
	/**
	 * @return a {@link IBISJTextField}
	 * 
	 * @see IBISJTextField#IBISJTextField()
	 */
	public static ComponentFacade<IBISJTextField> createTextField(){
		IBISJTextField textField = new IBISJTextField();
		return new ComponentFacade<>(textField);
	}
	
	/**
	 * @param columns the preferred number of columns
	 * @return a {@link IBISJTextField}
	 * 
	 * @see IBISJTextField#IBISJTextField(int)
	 */
	public static ComponentFacade<IBISJTextField> createTextField(final int columns){
		IBISJTextField textField = new IBISJTextField(columns);
		return new ComponentFacade<>(textField);
	}
	
	/**
	 * @param text the text to be displayed, or null
	 * @return a {@link IBISJTextField}
	 * 
	 * @see IBISJTextField#IBISJTextField(String)
	 */
	public static ComponentFacade<IBISJTextField> createTextField(String text){
		IBISJTextField textField = new IBISJTextField(text);
		return new ComponentFacade<>(textField);
	}
	
	/**
	 * @param text the text to be displayed, or null
	 * @param columns the preferred number of columns
	 * @return a {@link IBISJTextField}
	 * 
	 * @see IBISJTextField#IBISJTextField(String, int)
	 */
	public static ComponentFacade<IBISJTextField> createTextField(String text, final int columns){
		IBISJTextField textField = new IBISJTextField(text, columns);
		return new ComponentFacade<>(textField);
	}
	
	/**
	 * @return an {@link IBISJButton}
	 * 
	 * @see IBISJButton#IBISJButton()
	 */
	public static ComponentFacade<IBISJButton> createButton(){
		IBISJButton button = new IBISJButton();
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param action the Action used to specify the new button
	 * @return an {@link IBISJButton}
	 * 
	 * @see IBISJButton#IBISJButton(Action)
	 */
	public static ComponentFacade<IBISJButton> createButton(final Action action){
		IBISJButton button = new IBISJButton(action);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param icon the Icon image to display on the button
	 * @return an {@link IBISJButton}
	 * 
	 * @see IBISJButton#IBISJButton(Icon)
	 */
	public static ComponentFacade<IBISJButton> createButton(final Icon icon){
		IBISJButton button = new IBISJButton(icon);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param text the string displayed on the button
	 * @return an {@link IBISJButton}
	 * 
	 * @see IBISJButton#IBISJButton(String)
	 */
	public static ComponentFacade<IBISJButton> createButton(final String text){
		IBISJButton button = new IBISJButton(text);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param text the string displayed on the button
	 * @param icon the Icon image to display on the button
	 * @return an {@link IBISJButton}
	 * 
	 * @see IBISJButton#IBISJButton(String, Icon)
	 */
	public static ComponentFacade<IBISJButton> createButton(final String text, final Icon icon){
		IBISJButton button = new IBISJButton(text, icon);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @return an {@link IBISJCheckBox}
	 * 
	 * @see IBISJCheckBox#IBISJCheckBox()
	 */
	public static ComponentFacade<IBISJCheckBox> createCheckBox(){
		IBISJCheckBox checkBox = new IBISJCheckBox();
		return new ComponentFacade<>(checkBox);
	}
	
	/**
	 * @param action the Action used to specify the new check box
	 * @return an {@link IBISJCheckBox}
	 * 
	 * @see IBISJCheckBox#IBISJCheckBox(Action)
	 */
	public static ComponentFacade<IBISJCheckBox> createCheckBox(final Action action){
		IBISJCheckBox checkBox = new IBISJCheckBox(action);
		return new ComponentFacade<>(checkBox);
	}
	
	/**
	 * @param icon the Icon image to display on the check box
	 * @return an {@link IBISJCheckBox}
	 * 
	 * @see IBISJCheckBox#IBISJCheckBox(Icon)
	 */
	public static ComponentFacade<IBISJCheckBox> createCheckBox(final Icon icon){
		IBISJCheckBox checkBox = new IBISJCheckBox(icon);
		return new ComponentFacade<>(checkBox);
	}
	
	/**
	 * @param text the text of the check box.
	 * @return an {@link IBISJCheckBox}
	 * 
	 * @see IBISJCheckBox#IBISJCheckBox(String)
	 */
	public static ComponentFacade<IBISJCheckBox> createCheckBox(final String text){
		IBISJCheckBox checkBox = new IBISJCheckBox(text);
		return new ComponentFacade<>(checkBox);
	}
	
	/**
	 * @param icon the Icon image to display on the check box.
	 * @param selected a boolean value indicating the initial selection state. If true the check box is selected
	 * @return an {@link IBISJCheckBox}
	 * 
	 * @see IBISJCheckBox#IBISJCheckBox(Icon, boolean)
	 */
	public static ComponentFacade<IBISJCheckBox> createCheckBox(final Icon icon, final boolean selected){
		IBISJCheckBox checkBox = new IBISJCheckBox(icon, selected);
		return new ComponentFacade<>(checkBox);
	}
	
	/**
	 * @param text the text of the check box.
	 * @param selected a boolean value indicating the initial selection state. If true the check box is selected
	 * @return an {@link IBISJCheckBox}
	 * 
	 * @see IBISJCheckBox#IBISJCheckBox(String, boolean)
	 */
	public static ComponentFacade<IBISJCheckBox> createCheckBox(final String text, final boolean selected){
		IBISJCheckBox checkBox = new IBISJCheckBox(text, selected);
		return new ComponentFacade<>(checkBox);
	}
	
	/**
	 * @param text the text of the check box.
	 * @param icon the Icon image to display on the check box.
	 * @return an {@link IBISJCheckBox}
	 * 
	 * @see IBISJCheckBox#IBISJCheckBox(String, Icon)
	 */
	public static ComponentFacade<IBISJCheckBox> createCheckBox(final String text, final Icon icon){
		IBISJCheckBox checkBox = new IBISJCheckBox(text, icon);
		return new ComponentFacade<>(checkBox);
	}
	
	/**
	 * @param text the text of the check box.
	 * @param icon the Icon image to display on the check box.
	 * @param selected a boolean value indicating the initial selection state. If true the check box is selected
	 * @return an {@link IBISJCheckBox}
	 * 
	 * @see IBISJCheckBox#IBISJCheckBox(String, Icon, boolean)
	 */
	public static ComponentFacade<IBISJCheckBox> createCheckBox(final String text, final Icon icon, final boolean selected){
		IBISJCheckBox checkBox = new IBISJCheckBox(text, icon, selected);
		return new ComponentFacade<>(checkBox);
	}
	
	/**
	 * @return a {@link IBISJComboBox}
	 * 
	 * @see IBISJComboBox#IBISJComboBox()
	 */
	public static <E> ComponentFacade<IBISJComboBox<E>> createComboBox(){
		IBISJComboBox<E> comboBox = new IBISJComboBox<>();
		return new ComponentFacade<>(comboBox);
	}
	
	/**
	 * Creates a {@link IBISJComboBox} typed for the given item class.
	 * The given class is only used for typing; a plain {@link IBISJComboBox} is always created.
	 * 
	 * @param itemClass the class of the items in the combo box
	 * @return a {@link IBISJComboBox}
	 * 
	 * @see IBISJComboBox#IBISJComboBox()
	 */
	@SuppressWarnings("unused")
	public static <E> ComponentFacade<IBISJComboBox<E>> createComboBox(final Class<E> itemClass){
		// itemClass is never read. It only lets the compiler infer E, so null is accepted.
		IBISJComboBox<E> comboBox = new IBISJComboBox<>();
		return new ComponentFacade<>(comboBox);
	}
	
	/**
	 * @param model the ComboBoxModel that provides the displayed list of items
	 * @return a {@link IBISJComboBox}
	 * 
	 * @see IBISJComboBox#IBISJComboBox(ComboBoxModel)
	 */
	public static <E> ComponentFacade<IBISJComboBox<E>> createComboBox(final ComboBoxModel<E> model){
		IBISJComboBox<E> comboBox = new IBISJComboBox<>(model);
		return new ComponentFacade<>(comboBox);
	}
	
	/**
	 * @param items an array of objects to insert into the combo box
	 * @return a {@link IBISJComboBox}
	 * 
	 * @see IBISJComboBox#IBISJComboBox(Object[])
	 */
	public static <E> ComponentFacade<IBISJComboBox<E>> createComboBox(final E[] items){
		IBISJComboBox<E> comboBox = new IBISJComboBox<>(items);
		return new ComponentFacade<>(comboBox);
	}
	
	/**
	 * @param items a list of objects to insert into the combo box
	 * @return a {@link IBISJComboBox}
	 * 
	 * @see IBISJComboBox#IBISJComboBox(List)
	 */
	public static <E> ComponentFacade<IBISJComboBox<E>> createComboBox(final List<E> items){
		IBISJComboBox<E> comboBox = new IBISJComboBox<>(items);
		return new ComponentFacade<>(comboBox);
	}
	
	/**
	 * @return a {@link IBISJWideComboBox}
	 * 
	 * @see IBISJWideComboBox
	 */
	public static <E> ComponentFacade<IBISJComboBox<E>> createWideComboBox(){
		// Declared as IBISJComboBox<E>, so callers need a cast to reach members specific to
		// IBISJWideComboBox.
		IBISJComboBox<E> comboBox = new IBISJWideComboBox<>();
		return new ComponentFacade<>(comboBox);
	}
	
	/**
	 * @return an editable {@link EncodingCombobox}
	 * 
	 * @see EncodingCombobox
	 */
	public static ComponentFacade<IBISJComboBox<String>> createEncodingComboBox() {
		IBISJComboBox<String> comboBox = new EncodingCombobox();
		// Editable, so the user can type an encoding name the list does not offer. The value read
		// back may be such free text.
		comboBox.setEditable(true);
		return new ComponentFacade<>(comboBox);
	}
	
	/**
	 * @return a {@link IBISJPanel}
	 * 
	 * @see IBISJPanel#IBISJPanel()
	 */
	public static ComponentFacade<IBISJPanel> createPanel(){
		IBISJPanel panel = new IBISJPanel();
		return new ComponentFacade<>(panel);
	}
	
	/**
	 * @param isDoubleBuffered a boolean, true for double-buffering, which uses additional memory space to achieve fast, flicker-free updates
	 * @return a {@link IBISJPanel}
	 * 
	 * @see IBISJPanel#IBISJPanel(boolean)
	 */
	public static ComponentFacade<IBISJPanel> createPanel(boolean isDoubleBuffered){
		IBISJPanel panel = new IBISJPanel(isDoubleBuffered);
		return new ComponentFacade<>(panel);		
	}
	
	/**
	 * @param layout the LayoutManager to use
	 * @return a {@link IBISJPanel}
	 * 
	 * @see IBISJPanel#IBISJPanel(LayoutManager)
	 */
	public static ComponentFacade<IBISJPanel> createPanel(final LayoutManager layout){
		IBISJPanel panel = new IBISJPanel(layout);
		return new ComponentFacade<>(panel);
	}
	
	/**
	 * @param layout the LayoutManager to use
	 * @param isDoubleBuffered a boolean, true for double-buffering, which uses additional memory space to achieve fast, flicker-free updates
	 * @return a {@link IBISJPanel}
	 * 
	 * @see IBISJPanel#IBISJPanel(LayoutManager, boolean)
	 */
	public static ComponentFacade<IBISJPanel> createPanel(final LayoutManager layout, final boolean isDoubleBuffered){
		IBISJPanel panel = new IBISJPanel(layout, isDoubleBuffered);
		return new ComponentFacade<>(panel);
	}
	
	/**
	 * @return a {@link IBISJRadioButton}
	 * 
	 * @see IBISJRadioButton#IBISJRadioButton()
	 */
	public static ComponentFacade<IBISJRadioButton> createRadioButton(){
		IBISJRadioButton radioButton = new IBISJRadioButton();
		return new ComponentFacade<>(radioButton);
	}
	
	/**
	 * @param action the Action used to specify the new radio button
	 * @return a {@link IBISJRadioButton}
	 * 
	 * @see IBISJRadioButton#IBISJRadioButton(Action)
	 */
	public static ComponentFacade<IBISJRadioButton> createRadioButton(final Action action){
		IBISJRadioButton radioButton = new IBISJRadioButton(action);
		return new ComponentFacade<>(radioButton);
	}
	
	/**
	 * @param icon the Icon image to display on the radio button
	 * @return a {@link IBISJRadioButton}
	 * 
	 * @see IBISJRadioButton#IBISJRadioButton(Icon)
	 */
	public static ComponentFacade<IBISJRadioButton> createRadioButton(final Icon icon){
		IBISJRadioButton radioButton = new IBISJRadioButton(icon);
		return new ComponentFacade<>(radioButton);
	}
	
	/** 
	 * @param text the string displayed on the radio button
	 * @return a {@link IBISJRadioButton}
	 * 
	 * @see IBISJRadioButton#IBISJRadioButton(String)
	 */
	public static ComponentFacade<IBISJRadioButton> createRadioButton(final String text){
		IBISJRadioButton radioButton = new IBISJRadioButton(text);
		return new ComponentFacade<>(radioButton);
	}

	/**
	 * @param icon the Icon image to display on the radio button.
	 * @param selected a boolean value indicating the initial selection state. If true the radio button is selected
	 * @return a {@link IBISJRadioButton}
	 * 
	 * @see IBISJRadioButton#IBISJRadioButton(Icon, boolean)
	 */
	public static ComponentFacade<IBISJRadioButton> createRadioButton(final Icon icon, final boolean selected){
		IBISJRadioButton radioButton = new IBISJRadioButton(icon, selected);
		return new ComponentFacade<>(radioButton);
	}
	
	/**
	 * @param text the string displayed on the radio button.
	 * @param selected a boolean value indicating the initial selection state. If true the radio button is selected
	 * @return a {@link IBISJRadioButton}
	 * 
	 * @see IBISJRadioButton#IBISJRadioButton(String, boolean)
	 */
	public static ComponentFacade<IBISJRadioButton> createRadioButton(final String text, final boolean selected){
		IBISJRadioButton radioButton = new IBISJRadioButton(text, selected);
		return new ComponentFacade<>(radioButton);
	}
	
	/**
	 * @param text the string displayed on the radio button.
	 * @param icon the Icon image to display on the radio button.
	 * @return a {@link IBISJRadioButton}
	 * 
	 * @see IBISJRadioButton#IBISJRadioButton(String, Icon)
	 */
	public static ComponentFacade<IBISJRadioButton> createRadioButton(final String text, final Icon icon){
		IBISJRadioButton radioButton = new IBISJRadioButton(text, icon);
		return new ComponentFacade<>(radioButton);
	}
	
	/**
	 * @param text the string displayed on the radio button.
	 * @param icon the Icon image to display on the radio button.
	 * @param selected a boolean value indicating the initial selection state. If true the radio button is selected
	 * @return a {@link IBISJRadioButton}
	 * 
	 * @see IBISJRadioButton#IBISJRadioButton(String, Icon, boolean)
	 */
	public static ComponentFacade<IBISJRadioButton> createRadioButton(final String text, final Icon icon, final boolean selected){
		IBISJRadioButton radioButton = new IBISJRadioButton(text, icon, selected);
		return new ComponentFacade<>(radioButton);
	}
	
	/**
	 * @return a {@link IBISJSpinner}
	 * 
	 * @see IBISJSpinner#IBISJSpinner()
	 */
	public static ComponentFacade<IBISJSpinner> createSpinner(){
		IBISJSpinner spinner = new IBISJSpinner();
		// The NumberEditor constructor throws an IllegalArgumentException unless the spinner's
		// model is a SpinnerNumberModel, so the no-argument IBISJSpinner must hold one. The
		// pattern "0" shows integer digits only, without grouping or fraction, so 12345 appears as
		// "12345". Unlike createSpinner(SpinnerModel), this overload sets no range tooltip.
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "0"));
		return new ComponentFacade<>(spinner);
	}
	
	/**
	 * @param model the SpinnerModel which defines this JSpinner
	 * @return a {@link IBISJSpinner}
	 * 
	 * @see IBISJSpinner#IBISJSpinner(SpinnerModel)
	 */
	public static ComponentFacade<IBISJSpinner> createSpinner(final SpinnerModel model){
		IBISJSpinner spinner = createIBISJSpinner(model);
		return new ComponentFacade<>(spinner);
	}
	
	/**
	 * Creates a {@link IBISJSpinner} for a network port.
	 * <li>Sets no digit grouping
	 * <li>Creates a custom tooltip with "min" and "max" of the port range.
	 * 
	 * @param defaultPortNumber the default port number to display.
	 * @return a {@link IBISJSpinner} prepared for a network port.
	 */
	public static ComponentFacade<IBISJSpinner> createPortSpinner(final int defaultPortNumber) {
		// SpinnerNumberModel throws an IllegalArgumentException unless 1 <= defaultPortNumber <=
		// 65535. A default of 0 or 70000 fails here, at creation.
		IBISJSpinner spinner = new IBISJSpinner(new SpinnerNumberModel(defaultPortNumber, 1, 65535, 1));
		spinner.disableDigitGrouping();
		// The bounds are written as literals rather than read from the model, as
		// createIBISJSpinner does. They must stay equal to the 1 and 65535 given to the model
		// above.
		spinner.setToolTipText(BasePanel.getLangString("Spinner.NumberModel.Tooltip", "1", "65535"));
		return new ComponentFacade<>(spinner);
	}

	/**
	 * Builds the spinner for createSpinner(SpinnerModel). Only a SpinnerNumberModel gets the range
	 * tooltip; a spinner with any other model type gets no tooltip here. The bounds are read once,
	 * so a later change to the model's minimum or maximum leaves the tooltip showing the old
	 * range.
	 */
	private static IBISJSpinner createIBISJSpinner(final SpinnerModel model) {
		IBISJSpinner spinner = new IBISJSpinner(model);
		if (model instanceof SpinnerNumberModel) {
			SpinnerNumberModel numberModel = (SpinnerNumberModel)model;
			// For a model with minimum 0 and maximum 100, the tooltip is built from the key with
			// the arguments "0" and "100".
			String min = String.valueOf(numberModel.getMinimum());
			String max = String.valueOf(numberModel.getMaximum());
			String tooltipText = BasePanel.getLangString("Spinner.NumberModel.Tooltip", min, max);
			spinner.setToolTipText(tooltipText);
		}
		return spinner;
	}

	/**
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see IBISJTextArea#IBISJTextArea()
	 */
	public static ComponentFacade<IBISJTextArea> createTextArea(){
		IBISJTextArea textArea = new IBISJTextArea();
		return new ComponentFacade<>(textArea);
	}
	
	/**
	 * @param doc the document to use
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see IBISJTextArea#IBISJTextArea(Document)
	 */
	public static ComponentFacade<IBISJTextArea> createTextArea(final Document doc){
		IBISJTextArea textArea = new IBISJTextArea(doc);
		return new ComponentFacade<>(textArea);
	}
	
	/**
	 * @param text the text to be displayed, or null
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see IBISJTextArea#IBISJTextArea(String)
	 */
	public static ComponentFacade<IBISJTextArea> createTextArea(final String text){
		IBISJTextArea textArea = new IBISJTextArea(text);
		return new ComponentFacade<>(textArea);
	}
	
	/**
	 * @param rows the number of rows >= 0
	 * @param columns the number of columns >= 0
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see IBISJTextArea#IBISJTextArea(int, int)
	 */
	public static ComponentFacade<IBISJTextArea> createTextArea(final int rows, final int columns){
		IBISJTextArea textArea = new IBISJTextArea(rows, columns);
		return new ComponentFacade<>(textArea);
	}
	
	/**
	 * @param text the text to be displayed, or null
	 * @param rows the number of rows >= 0
	 * @param columns the number of columns >= 0
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see IBISJTextArea#IBISJTextArea(String, int, int)
	 */
	public static ComponentFacade<IBISJTextArea> createTextArea(final String text, final int rows, final int columns){
		IBISJTextArea textArea = new IBISJTextArea(text, rows, columns);
		return new ComponentFacade<>(textArea);
	}
	
	/**
	 * @param doc the document to use
	 * @param text the text to be displayed, or null
	 * @param rows the number of rows >= 0
	 * @param columns the number of columns >= 0
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see IBISJTextArea#IBISJTextArea(Document, String, int, int)
	 */
	public static ComponentFacade<IBISJTextArea> createTextArea(final Document doc, final String text, final int rows, final int columns){
		IBISJTextArea textArea = new IBISJTextArea(doc, text, rows, columns);
		return new ComponentFacade<>(textArea);
	}
	
	/**
	 * Creates a {@link IBISJTextArea}
	 * prepared for editing by the TAB key - to jump to the next field instead of inserting a tabulator.
	 * 
	 * @param text the text to be displayed, or empty
	 * @param rows the number of rows >= 0
	 * @param columns the number of columns >= 0
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see IBISJTextArea#IBISJTextArea(String, int, int)
	 */
	public static ComponentFacade<IBISJTextArea> createTabTextArea(final String text, final int rows, final int columns){
		IBISJTextArea textArea = new IBISJTextArea(text, rows, columns);
		// With line wrap and word wrap, long text breaks at word boundaries inside the visible
		// width. This matters for the overloads that pass 0 columns.
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// The caret moves to the start after the text is in place, so a long initial text shows
		// from its first line. Position 0 is valid even for empty text.
		textArea.setCaretPosition(0);
		textArea.installTabToNextFieldHandling();
		return new ComponentFacade<>(textArea);
	}
	
	/**
	 * Creates an {@link IBISJTextArea} with empty text
	 * prepared for editing by the TAB key - to jump to the next field instead of inserting a tabulator.
	 * 
	 * @param rows the number of rows >= 0
	 * @param columns the number of columns >= 0
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see #createTabTextArea(String, int, int) see for the underlying implementation
	 */
	public static ComponentFacade<IBISJTextArea> createTabTextArea(final int rows, final int columns){
		// Empty text, not null, is passed, so moving the caret to 0 works on an empty document.
		return createTabTextArea("", rows, columns);
	}
	
	/**
	 * Creates an {@link IBISJTextArea} with empty text and no columns
	 * prepared for editing by the TAB key - to jump to the next field instead of inserting a tabulator.
	 * 
	 * @param rows the number of rows >= 0
	 * @return a {@link IBISJTextArea}
	 * 
	 * @see #createTabTextArea(String, int, int) see for the underlying implementation
	 */
	public static ComponentFacade<IBISJTextArea> createTabTextArea(final int rows){
		// Passing 0 columns sets no preferred column count.
		return createTabTextArea("", rows, 0);
	}
	
	/**
	 * @return a {@link IBISHTMLEditor}
	 * 
	 * @see IBISHTMLEditor#IBISHTMLEditor()
	 */
	public static ComponentFacade<IBISHTMLEditor> createHTMLEditor(){
		IBISHTMLEditor htmlEditor = new IBISHTMLEditor();
		return new ComponentFacade<>(htmlEditor);
	}
	
	/**
	 * @return a {@link IBISExternalDocumentEditor}
	 * 
	 * @see IBISExternalDocumentEditor#IBISExternalDocumentEditor()
	 */
	public static ComponentFacade<IBISExternalDocumentEditor> createExternalDocumentEditor(){
		IBISExternalDocumentEditor externalDocumentEditor = new IBISExternalDocumentEditor();
		return new ComponentFacade<>(externalDocumentEditor);
	}
	
	/**
	 * @return a {@link IBISTranslatableComboBox}
	 * 
	 * @see #createTranslatableComboBox(boolean)
	 */
	public static ComponentFacade<IBISTranslatableComboBox> createTranslatableComboBox() {
		// false keeps the additional languages in the dropdown.
		return createTranslatableComboBox(false);
	}
	
	/**
	 * @param ignoreAdditionalLanguages <code>true</code> indicates that only the default language will be included in the dropdown
	 * @return a {@link IBISTranslatableComboBox}
	 * 
	 * @see IBISTranslatableComboBox#IBISTranslatableComboBox(boolean)
	 */
	public static ComponentFacade<IBISTranslatableComboBox> createTranslatableComboBox(final boolean ignoreAdditionalLanguages) {
		IBISTranslatableComboBox translatableComboBox = new IBISTranslatableComboBox(ignoreAdditionalLanguages);
		return new ComponentFacade<>(translatableComboBox);
	}
	
	/**
	 * @param translatableText contains the information translated into specified languages
	 * @param ignoreAdditionalLanguages specifies whether additional languages should be ignored or not
	 * @return a {@link IBISTranslatableExternalDocumentEditor}
	 * 
	 * @see IBISTranslatableExternalDocumentEditor#IBISTranslatableExternalDocumentEditor(TranslatableText, boolean)
	 */
	public static ComponentFacade<IBISTranslatableExternalDocumentEditor> createTranslatableExternalDocument(final TranslatableText translatableText, final boolean ignoreAdditionalLanguages) {
		IBISTranslatableExternalDocumentEditor translatableExternalDocument = new IBISTranslatableExternalDocumentEditor(translatableText, ignoreAdditionalLanguages);
		return new ComponentFacade<>(translatableExternalDocument);
	}
	
	/**
	 * @param translatableText contains the information translated into specified languages
	 * @return a {@link IBISTranslatableExternalDocumentEditor}
	 * 
	 * @see #createTranslatableExternalDocument(TranslatableText, boolean)
	 */
	public static ComponentFacade<IBISTranslatableExternalDocumentEditor> createTranslatableExternalDocument(final TranslatableText translatableText) {
		// false keeps the additional languages available in the editor.
		return createTranslatableExternalDocument(translatableText, false);
	}

	/**
	 * @return a {@link IBISTranslatableTextField}
	 * 
	 * @see #createTranslatableTextField(int)
	 */
	public static ComponentFacade<IBISTranslatableTextField> createTranslatableTextField(){
		return createTranslatableTextField(0);
	}
	
	/**
	 * @param columns the preferred number of columns >= 0
	 * @return a {@link IBISTranslatableTextField}
	 * 
	 * @see #createTranslatableTextField(TranslatableText, int)
	 */
	public static ComponentFacade<IBISTranslatableTextField> createTranslatableTextField(final int columns){
		// A new TranslatableText is built per call, so two fields created this way never share one
		// text object.
		return createTranslatableTextField(new TranslatableText(""), columns);
	}
	
	/**
	 * @param translatableText contains the information translated into specified languages
	 * @param columns the preferred number of columns >= 0
	 * 
	 * @return a {@link IBISTranslatableTextField}
	 * 
	 * @see #createTranslatableTextField(TranslatableText, int, boolean)
	 */
	public static ComponentFacade<IBISTranslatableTextField> createTranslatableTextField(final TranslatableText translatableText, final int columns) {
		return createTranslatableTextField(translatableText, columns, false);
	}
	
	/**
	 * @param translatableText contains the information translated into specified languages
	 * @param columns the preferred number of columns >= 0
	 * @param ignoreAdditionalLanguages specifies whether additional languages should be ignored or not
	 * 
	 * @return a {@link IBISTranslatableTextField}
	 * 
	 * @see IBISTranslatableTextField#IBISTranslatableTextField(TranslatableText, int, boolean)
	 */
	public static ComponentFacade<IBISTranslatableTextField> createTranslatableTextField(final TranslatableText translatableText, final int columns, boolean ignoreAdditionalLanguages) {
		IBISTranslatableTextField translatableTextField = new IBISTranslatableTextField(translatableText, columns, ignoreAdditionalLanguages);
		return new ComponentFacade<>(translatableTextField);
	}
	
	/**
	 * @return a {@link IBISTranslatableTextArea}
	 * 
	 * @see #createTranslatableTextArea(TranslatableText)
	 */
	public static ComponentFacade<IBISTranslatableTextArea> createTranslatableTextArea(){
		// A fresh empty TranslatableText per call, not shared with other components.
		return createTranslatableTextArea(new TranslatableText(""));
	}
	
	/**
	 * @param rows the preferred number of rows >= 0
	 * @param columns the preferred number of columns >= 0
	 * @return a {@link IBISTranslatableTextArea}
	 * 
	 * @see #createTranslatableTextArea(TranslatableText, int, int)
	 */
	public static ComponentFacade<IBISTranslatableTextArea> createTranslatableTextArea(final int rows, final int columns){
		// A fresh empty TranslatableText per call, not shared with other components.
		return createTranslatableTextArea(new TranslatableText(""), rows, columns);
	}
	
	/**
	 * @param translatableText contains the information translated into specified languages
	 * @return a {@link IBISTranslatableTextArea}
	 * 
	 * @see #createTranslatableTextArea(TranslatableText, int, int, boolean)
	 */
	public static ComponentFacade<IBISTranslatableTextArea> createTranslatableTextArea(final TranslatableText translatableText){
		// Rows and columns 0 set no preferred size, and additional languages stay included.
		return createTranslatableTextArea(translatableText, 0, 0, false);
	}
	
	/**
	 * @param translatableText contains the information translated into specified languages
	 * @param rows the preferred number of rows >= 0
	 * @param columns the preferred number of columns >= 0
	 * 
	 * @return a {@link IBISTranslatableTextArea}
	 * 
	 * @see #createTranslatableTextArea(TranslatableText, int, int, boolean)
	 */
	public static ComponentFacade<IBISTranslatableTextArea> createTranslatableTextArea(final TranslatableText translatableText, final int rows, final int columns) {
		return createTranslatableTextArea(translatableText, rows, columns, false);
	}
	
	/**
	 * @param translatableText contains the information translated into specified languages
	 * @param rows the preferred number of rows >= 0
	 * @param columns the preferred number of columns >= 0
	 * @param ignoreAdditionalLanguages specifies whether additional languages should be ignored or not
	 * 
	 * @return a {@link IBISTranslatableTextArea}
	 * 
	 * @see IBISTranslatableTextArea#IBISTranslatableTextArea(TranslatableText, int, int, boolean)
	 */
	public static ComponentFacade<IBISTranslatableTextArea> createTranslatableTextArea(final TranslatableText translatableText, final int rows, final int columns, final boolean ignoreAdditionalLanguages) {
		IBISTranslatableTextArea translatableTextArea = new IBISTranslatableTextArea(translatableText, rows, columns, ignoreAdditionalLanguages);
		return new ComponentFacade<>(translatableTextArea);
	}
	
	/**
	 * @return a {@link IBISTranslatableHTMLEditor}
	 * 
	 * @see #createTranslatableHTMLEditor(TranslatableText)
	 */
	public static ComponentFacade<IBISTranslatableHTMLEditor> createTranslatableHTMLEditor(){
		// A fresh empty TranslatableText per call, not shared with other components.
		return createTranslatableHTMLEditor(new TranslatableText(""));
	}
	
	/**
	 * @param translatableText contains the information translated into specified languages
	 * @return a {@link IBISTranslatableHTMLEditor}
	 * 
	 * @see #createTranslatableHTMLEditor(TranslatableText, boolean)
	 */
	public static ComponentFacade<IBISTranslatableHTMLEditor> createTranslatableHTMLEditor(final TranslatableText translatableText){
		return createTranslatableHTMLEditor(translatableText, false);
	}
	
	/**
	 * Creates an {@link IBISTranslatableHTMLEditor} for the given translatable text.
	 * 
	 * @param translatableText contains the information translated into specified languages
	 * @param ignoreAdditionalLanguages specifies whether additional languages should be ignored or not
	 * 
	 * @return a {@link IBISTranslatableHTMLEditor}
	 */
	private static ComponentFacade<IBISTranslatableHTMLEditor> createTranslatableHTMLEditor(final TranslatableText translatableText,
			final boolean ignoreAdditionalLanguages){
		// This overload is private, so outside callers always get ignoreAdditionalLanguages false
		// through the public overloads.
		IBISTranslatableHTMLEditor translatableHtmlEditor = new IBISTranslatableHTMLEditor(translatableText, ignoreAdditionalLanguages);
		return new ComponentFacade<>(translatableHtmlEditor);
	}
	
	/**
	 * @return a {@link IBISHTMLComponent}
	 * 
	 * @see IBISHTMLComponent#IBISHTMLComponent()
	 */
	public static ComponentFacade<IBISHTMLComponent> createHTMLComponent(){
		IBISHTMLComponent htmlComponent = new IBISHTMLComponent();
		return new ComponentFacade<>(htmlComponent);
	}	

	/**
	 * Creates an {@link IBISHTMLComponent} with empty text. Prepared for editing by
	 * the TAB key - to jump to the next field instead of inserting a tabulator. 
	 * 
	 * @see #createTabHTMLComponent(String)
	 * 
	 * @return a {@link IBISHTMLComponent}
	 */
	public static ComponentFacade<IBISHTMLComponent> createTabHTMLComponent(){
		// Only this empty-text variant is public; the overload that takes text is private.
		return createTabHTMLComponent("");
	}
	
	/**
	 * Creates an {@link IBISHTMLComponent} with the given text. Prepared for editing by
	 * the TAB key - to jump to the next field instead of inserting a tabulator. 
	 * 
	 * @param text the text to be displayed, or empty
	 * @return a {@link IBISHTMLComponent}
	 */
	private static ComponentFacade<IBISHTMLComponent> createTabHTMLComponent(final String text){
		IBISHTMLComponent htmlComponent = new IBISHTMLComponent();
		// The text is set before the caret is moved. Position 0 is valid for any text length,
		// including empty.
		htmlComponent.setText(text);
		htmlComponent.setCaretPosition(0);
		// The tab handling from IBISJTextArea is applied to this HTML component through its static
		// form.
		IBISJTextArea.installTabToNextFieldHandling(htmlComponent);
		return new ComponentFacade<>(htmlComponent);
	}
	
	/**
	 * Creates an {@link IBISJToggleButton} without set text or Icon.
	 * 
	 * @return a {@link IBISJToggleButton}
	 * 
	 * @see IBISJToggleButton#IBISJToggleButton()
	 */
	public static ComponentFacade<IBISJToggleButton> createToggleButton(){
		IBISJToggleButton toggleButton = new IBISJToggleButton();
		return new ComponentFacade<>(toggleButton);
	}
	
	/**
	 * Creates an {@link IBISJToggleButton} where properties are taken from the {@link Action}.
	 * 
	 * @param action used to define the button's properties and the click event
	 * 
	 * @return a {@link IBISJToggleButton}
	 * 
	 * @see IBISJToggleButton#IBISJToggleButton(Action)
	 */
	public static ComponentFacade<IBISJToggleButton> createToggleButton(final Action action){
		IBISJToggleButton toggleButton = new IBISJToggleButton(action);
		return new ComponentFacade<>(toggleButton);
	}
	
	/**
	 * Creates an {@link IBISJToggleButton} with the specified image and without set text.
	 * 
	 * @param icon used to define the button's image
	 * 
	 * @return a {@link IBISJToggleButton}
	 * 
	 * @see IBISJToggleButton#IBISJToggleButton(Icon)
	 */
	public static ComponentFacade<IBISJToggleButton> createToggleButton(final Icon icon){
		IBISJToggleButton toggleButton = new IBISJToggleButton(icon);
		return new ComponentFacade<>(toggleButton);
	}
	
	/**
	 * Creates an {@link IBISJToggleButton} with the specified text and without set Icon.
	 * 
	 * @param text used to define the button's text
	 * 
	 * @return a {@link IBISJToggleButton}
	 * 
	 * @see IBISJToggleButton#IBISJToggleButton(String)
	 */
	public static ComponentFacade<IBISJToggleButton> createToggleButton(final String text){
		IBISJToggleButton toggleButton = new IBISJToggleButton(text);
		return new ComponentFacade<>(toggleButton);
	}
	
	/**
	 * Creates an {@link IBISJToggleButton} with the specified image and selection state and without set text.
	 * 
	 * @param icon used to define the button's image
	 * @param selected indicates if the toggle button is selected or not
	 * 
	 * @return a {@link IBISJToggleButton}
	 * 
	 * @see IBISJToggleButton#IBISJToggleButton(Icon, boolean)
	 */
	public static ComponentFacade<IBISJToggleButton> createToggleButton(final Icon icon, final boolean selected){
		IBISJToggleButton toggleButton = new IBISJToggleButton(icon, selected);
		return new ComponentFacade<>(toggleButton);
	}
		
	/**
	 * Creates an {@link IBISJToggleButton} with the specified text and selection state initiated and without set Icon.
	 * 
	 * @param text used to define the button's text
	 * @param selected indicates if the toggle button is selected or not
	 * 
	 * @return a {@link IBISJToggleButton}
	 * 
	 * @see IBISJToggleButton#IBISJToggleButton(String, boolean)
	 */
	public static ComponentFacade<IBISJToggleButton> createToggleButton(final String text, final boolean selected){
		IBISJToggleButton toggleButton = new IBISJToggleButton(text, selected);
		return new ComponentFacade<>(toggleButton);
	}
	
	/**
	 * Creates an {@link IBISJToggleButton} with the specified text and image.
	 * 
	 * @param text used to define the button's text
	 * @param icon used to define the button's image
	 * 
	 * @return a {@link IBISJToggleButton}
	 * 
	 * @see IBISJToggleButton#IBISJToggleButton(String, Icon)
	 */
	public static ComponentFacade<IBISJToggleButton> createToggleButton(final String text, final Icon icon){
		IBISJToggleButton toggleButton = new IBISJToggleButton(text, icon);
		return new ComponentFacade<>(toggleButton);
	}
	
	/**
	 * Creates an {@link IBISJToggleButton} with the specified text, image, and selection state.
	 * 
	 * @param text used to define the button's text
	 * @param icon used to define the button's image
	 * @param selected indicates if the toggle button is selected or not
	 * 
	 * @return a {@link IBISJToggleButton}
	 * 
	 * @see IBISJToggleButton#IBISJToggleButton(String, Icon, boolean)
	 */
	public static ComponentFacade<IBISJToggleButton> createToggleButton(final String text, final Icon icon, final boolean selected){
		IBISJToggleButton toggleButton = new IBISJToggleButton(text, icon, selected);
		return new ComponentFacade<>(toggleButton);
	}
	
	/**
	 * Creates an {@link IBISJToolBar} with the default orientation.
	 * 
	 * @return a {@link IBISJToolBar}
	 * 
	 * @see IBISJToolBar#IBISJToolBar()
	 */
	public static ComponentFacade<IBISJToolBar> createToolBar() {
		IBISJToolBar toolBar = new IBISJToolBar();
		return new ComponentFacade<>(toolBar);
	}

	/**
	 * Creates an {@link IBISJToolBar} with the specified orientation.
	 * 
	 * @param orientation the orientation value for this bar
	 * 
	 * @return a {@link IBISJToolBar}
	 * 
	 * @see IBISJToolBar#IBISJToolBar(int)
	 */
	public static ComponentFacade<IBISJToolBar> createToolBar(int orientation) {
		IBISJToolBar toolBar = new IBISJToolBar(orientation);
		return new ComponentFacade<>(toolBar);
	}

	/**
	 * Creates an {@link IBISJToolBar} with an associated name.
	 * 
	 * @param name the name of the this bar
	 * 
	 * @return a {@link IBISJToolBar}
	 * 
	 * @see IBISJToolBar#IBISJToolBar(String)
	 */
	public static ComponentFacade<IBISJToolBar> createToolBar(final String name) {
		IBISJToolBar toolBar = new IBISJToolBar(name);
		return new ComponentFacade<>(toolBar);
	}

	/**
	 * Creates an {@link IBISJToolBar} with the specified name and orientation.
	 * 
	 * @param name the name of the this bar
	 * @param orientation the orientation value of the bar
	 * 
	 * @return a {@link IBISJToolBar}
	 * 
	 * @see IBISJToolBar#IBISJToolBar(String, int)
	 */
	public static ComponentFacade<IBISJToolBar> createToolBar(final String name, int orientation) {
		IBISJToolBar toolBar = new IBISJToolBar(name, orientation);
		return new ComponentFacade<>(toolBar);
	}
	
	/**
	 * Creates an {@link IBISJDialog} without an owner.
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog()
	 */
	public static ComponentFacade<IBISJDialog> createDialog(){
		IBISJDialog dialog = new IBISJDialog();
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Dialog} as its owner.
	 * 
	 * @param owner dialog from which the dialog is displayed or null if this dialog has no owner
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Dialog)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Dialog owner){
		IBISJDialog dialog = new IBISJDialog(owner);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Frame} as its owner.
	 * 
	 * @param owner frame from which the dialog is displayed or null if this dialog has no owner
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Frame)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Frame owner){
		IBISJDialog dialog = new IBISJDialog(owner);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Window} as its owner.
	 * 
	 * @param owner window from which the dialog is displayed or null if this dialog has no owner
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Window)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Window owner){
		IBISJDialog dialog = new IBISJDialog(owner);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Dialog} as its owner and modality.
	 * 
	 * @param owner dialog from which the dialog is displayed or null if this dialog has no owner
	 * @param modal specifies whether dialog blocks user input to other top-level windows when shown
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Dialog, boolean)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Dialog owner, final boolean modal){
		IBISJDialog dialog = new IBISJDialog(owner, modal);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Dialog} as its owner and title.
	 * 
	 * @param owner dialog from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Dialog, String)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Dialog owner, final String title){
		IBISJDialog dialog = new IBISJDialog(owner, title);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Frame} as its owner and modality.
	 * 
	 * @param owner frame from which the dialog is displayed or null if this dialog has no owner
	 * @param modal specifies whether dialog blocks user input to other top-level windows when shown
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Frame, boolean)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Frame owner, final boolean modal){
		IBISJDialog dialog = new IBISJDialog(owner, modal);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Frame} as its owner and title.
	 * 
	 * @param owner frame from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Frame, String)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Frame owner, final String title){
		IBISJDialog dialog = new IBISJDialog(owner, title);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Window} as its owner and modality.
	 * 
	 * @param owner window from which the dialog is displayed or null if this dialog has no owner
	 * @param modalityType specifies whether dialog blocks input to other windows when shown
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Window, Dialog.ModalityType)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Window owner, final Dialog.ModalityType modalityType){
		IBISJDialog dialog = new IBISJDialog(owner, modalityType);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Window} as its owner and title.
	 * 
	 * @param owner window from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Window, String)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Window owner, final String title){
		IBISJDialog dialog = new IBISJDialog(owner, title);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Dialog} as its owner, title and modality.
	 * 
	 * @param owner dialog from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * @param modal specifies whether dialog blocks user input to other top-level windows when shown
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Dialog, String, boolean)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Dialog owner, final String title, final boolean modal){
		IBISJDialog dialog = new IBISJDialog(owner, title, modal);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Frame} as its owner, title and modality.
	 * 
	 * @param owner frame from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * @param modal specifies whether dialog blocks user input to other top-level windows when shown
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Frame, String, boolean)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Frame owner, final String title, final boolean modal){
		IBISJDialog dialog = new IBISJDialog(owner, title, modal);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the given (optional) {@link Window} as its owner, title and a specified modality.
	 * 
	 * @param owner window from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * @param modalityType specifies whether dialog blocks input to other windows when shown
	 * 
	 * @return a {@link IBISJDialog}
	 * 
	 * @see IBISJDialog#IBISJDialog(Window, String, Dialog.ModalityType)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Window owner, final String title, final Dialog.ModalityType modalityType){
		IBISJDialog dialog = new IBISJDialog(owner, title, modalityType);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the specified Dialog as its owner and with the specified title,
	 * modality and GraphicsConfiguration.
	 * 
	 * @param owner dialog from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * @param modal specifies whether dialog blocks user input to other top-level windows when shown
	 * @param gc the GraphicsConfiguration of the target screen device
	 * 
	 * @see IBISJDialog#IBISJDialog(Dialog, String, boolean, GraphicsConfiguration)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Dialog owner, final String title, final boolean modal, final GraphicsConfiguration gc){
		IBISJDialog dialog = new IBISJDialog(owner, title, modal, gc);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the specified Frame as its owner and with the specified title,
	 * modality and GraphicsConfiguration.
	 * 
	 * @param owner frame from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * @param modal specifies whether dialog blocks user input to other top-level windows when shown
	 * @param gc the GraphicsConfiguration of the target screen device
	 * 
	 * @see IBISJDialog#IBISJDialog(Frame, String, boolean, GraphicsConfiguration)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Frame owner, final String title, final boolean modal, final GraphicsConfiguration gc){
		IBISJDialog dialog = new IBISJDialog(owner, title, modal, gc);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJDialog} with the specified Window as its owner and with the specified title, modality
	 * and GraphicsConfiguration.
	 * 
	 * @param owner window from which the dialog is displayed or null if this dialog has no owner
	 * @param title the String to display in the dialog's title bar or null if the dialog has no title
	 * @param modalityType specifies whether dialog blocks input to other windows when shown
	 * @param gc the GraphicsConfiguration of the target screen device
	 * 
	 * @see IBISJDialog#IBISJDialog(Window, String, Dialog.ModalityType, GraphicsConfiguration)
	 */
	public static ComponentFacade<IBISJDialog> createDialog(final Window owner, final String title, final Dialog.ModalityType modalityType, final GraphicsConfiguration gc){
		IBISJDialog dialog = new IBISJDialog(owner, title, modalityType, gc);
		return new ComponentFacade<>(dialog);
	}
	
	/**
	 * Creates an {@link IBISJPasswordField} with empty text.
	 * 
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField()
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(){
		IBISJPasswordField password = new IBISJPasswordField();
		return new ComponentFacade<>(password);
	}
	
	/**
	 * Creates an empty {@link IBISJPasswordField} which will display the text with the specified number of columns.
	 * 
	 * @param columns the preferred number of columns
	 * 
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField(int)
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(final int columns){
		IBISJPasswordField password = new IBISJPasswordField(columns);
		return new ComponentFacade<>(password);
	}
	
	/**
	 * Creates an empty {@link IBISJPasswordField} which will display the text with the specified number of columns.
	 * 
	 * @param columns the preferred number of columns
	 * @param hintText Text to show as hint
	 * 
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField(int)
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(final int columns, final String hintText) {
		IBISJPasswordField password = new IBISJPasswordField(columns);
		// The hint is set on the built instance because the column-only constructor does not take
		// one.
		password.setHint(hintText);
		return new ComponentFacade<>(password);
	}
	
	/**
	 * Creates an {@link IBISJPasswordField} initialised with the specified text. The text field will have no columns set.
	 * 
	 * @param text the text to be displayed
	 *
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField(String)
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(final String text){
		IBISJPasswordField password = new IBISJPasswordField(text);
		return new ComponentFacade<>(password);
	}
	
	/**
	 * Creates an {@link IBISJPasswordField} initialised with the specified text and hint. The text field will have no columns set.
	 * 
	 * @param text the text to be displayed
	 * @param hint Text to show as hint
	 *
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField(String)
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(final String text, final String hint){
		IBISJPasswordField password = new IBISJPasswordField(text);
		// The hint is set after construction because the text-only constructor does not take one.
		password.setHint(hint);
		return new ComponentFacade<>(password);
	}
	
	/**
	 * Creates an {@link IBISJPasswordField} initialised with the specified text and number of columns.
	 * 
	 * @param text the text to be displayed
	 * @param columns columns the preferred number of columns
	 * 
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField(String, int)
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(final String text, final int columns) {
		IBISJPasswordField password = new IBISJPasswordField(text, columns);
		return new ComponentFacade<>(password);
	}
	
	/**
	 * Creates an {@link IBISJPasswordField} initialised with the specified text, number of columns and hint.
	 * 
	 * @param text the text to be displayed
	 * @param columns columns the preferred number of columns
	 * @param hint Text to show as hint
	 * 
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField(String, int)
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(final String text, final int columns, final String hint){
		IBISJPasswordField password = new IBISJPasswordField(text, columns);
		// The hint is set after construction because the text-and-columns constructor does not
		// take one.
		password.setHint(hint);
		return new ComponentFacade<>(password);
	}
	
	/**
	 * Creates a new password field, initialised with the specified text and columns. The document model can be
	 * specified to allow efficient editing of the password text.
	 * 
	 * @param doc the document model to be used
	 * @param text the string to be displayed, null allowed
	 * @param columns columns the preferred number of columns
	 * 
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField(Document, String, int)
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(final Document doc, final String text, final int columns) {
		IBISJPasswordField password = new IBISJPasswordField(doc, text, columns);
		return new ComponentFacade<>(password);
	}
	
	/**
	 * Creates a new password field, initialised with the specified text, columns and hint. The document model can be
	 * specified to allow efficient editing of the password text.
	 * 
	 * @param doc the document model to be used
	 * @param text the string to be displayed, null allowed
	 * @param columns columns the preferred number of columns
	 * @param hint Text to show as hint
	 * 
	 * @return a {@link IBISJPasswordField}
	 * 
	 * @see IBISJPasswordField#IBISJPasswordField(Document, String, int)
	 */
	public static ComponentFacade<IBISJPasswordField> createPasswordField(final Document doc, final String text, final int columns, final String hint) {
		IBISJPasswordField password = new IBISJPasswordField(doc, text, columns);
		// The hint is set after construction because the document constructor does not take one.
		password.setHint(hint);
		return new ComponentFacade<>(password);
	}

	/**
     * Creates a {@link IBISImageButton} with an image from the default ImageServer and without tooltip or action
     * listener.
     *
     * @param imageIconPath the String that determines the image to use
     * @return a {@link IBISImageButton}
     * @see ImageServer#getImageIcon(String)
     */
	public static ComponentFacade<IBISImageButton> createImageButton(final String imageIconPath) {
        // The image is looked up once, at creation, through the shared ImageServer instance, and
        // the button keeps that icon.
        IBISImageButton imageButton = new IBISImageButton(ImageServer.getInstance().getImageIcon(imageIconPath));
        return new ComponentFacade<>(imageButton);
    }

    /**
     * Creates a {@link IBISImageButton} with an image from the default ImageServer and tooltip text and without an
     * action listener.
     *
     * @param imageIconPath the String that determines the image to use
     * @param tooltipText the tooltip text
     * @return a {@link IBISImageButton}
     * @see ImageServer#getImageIcon(String)
     */
    public static ComponentFacade<IBISImageButton> createImageButton(
            final String imageIconPath, final String tooltipText) {
        IBISImageButton imageButton = new IBISImageButton(ImageServer.getInstance().getImageIcon(imageIconPath),
                tooltipText);
        return new ComponentFacade<>(imageButton);
    }

    /**
     * Creates a {@link IBISImageButton} with an image from the default ImageServer,
     * tooltip text and an action listener.
     *
     * @param imageIconPath the String that determines the image to use
     * @param tooltipText the tooltip text
     * @param actionListener the listener notified when the button is pressed
     * @return a {@link IBISImageButton}
     * @see ImageServer#getImageIcon(String)
	 */
    public static ComponentFacade<IBISImageButton> createImageButton(
            final String imageIconPath, final String tooltipText, final ActionListener actionListener) {
        IBISImageButton imageButton = new IBISImageButton(ImageServer.getInstance().getImageIcon(imageIconPath), tooltipText,
                actionListener);
        return new ComponentFacade<>(imageButton);
    }

    /**
	 * @return a {@link RolloverButton}
	 * 
	 * @see RolloverButton#RolloverButton()
	 */
	public static ComponentFacade<RolloverButton> createRolloverButton(){
		RolloverButton button = new RolloverButton();
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param action an Action
	 * @return a {@link RolloverButton}
	 * 
	 * @see RolloverButton#RolloverButton(Action)
	 */
	public static ComponentFacade<RolloverButton> createRolloverButton(final Action action){
		RolloverButton button = new RolloverButton(action);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param icon the Icon image to display on the button
	 * @return a {@link RolloverButton}
	 * 
	 * @see RolloverButton#RolloverButton(Icon)
	 */
	public static ComponentFacade<RolloverButton> createRolloverButton(final Icon icon){
		RolloverButton button = new RolloverButton(icon);
		return new ComponentFacade<>(button);
	}
	
	/** 
	 * @param text the string displayed on the button
	 * @return a {@link RolloverButton}
	 * 
	 * @see RolloverButton#RolloverButton(String)
	 */
	public static ComponentFacade<RolloverButton> createRolloverButton(final String text){
		RolloverButton button = new RolloverButton(text);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param icon the Icon image to display on the button
	 * @param border a Border
	 * @return a {@link RolloverButton}
	 * 
	 * @see RolloverButton#RolloverButton(Icon, Border)
	 */
	public static ComponentFacade<RolloverButton> createRolloverButton(final Icon icon, final Border border){
		RolloverButton button = new RolloverButton(icon, border);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param text the string displayed on the button
	 * @param icon the Icon image to display on the button
	 * @return a {@link RolloverButton}
	 * 
	 * @see RolloverButton#RolloverButton(String, Icon)
	 */
	public static ComponentFacade<RolloverButton> createRolloverButton(final String text, final Icon icon){
		RolloverButton button = new RolloverButton(text, icon);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @return a {@link RelocatableToolTipRolloverButton}
	 * 
	 * @see RelocatableToolTipRolloverButton#RelocatableToolTipRolloverButton()
	 */
	public static ComponentFacade<RelocatableToolTipRolloverButton> createRolloverButtonWithRelocatableTooltip(){
		RelocatableToolTipRolloverButton button = new RelocatableToolTipRolloverButton();
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param action an Action
	 * @return a {@link RelocatableToolTipRolloverButton}
	 * 
	 * @see RelocatableToolTipRolloverButton#RelocatableToolTipRolloverButton(Action)
	 */
	public static ComponentFacade<RelocatableToolTipRolloverButton> createRolloverButtonWithRelocatableTooltip(final Action action){
		RelocatableToolTipRolloverButton button = new RelocatableToolTipRolloverButton(action);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param icon the Icon image to display on the button
	 * @return a {@link RelocatableToolTipRolloverButton}
	 * 
	 * @see RelocatableToolTipRolloverButton#RelocatableToolTipRolloverButton(Icon)
	 */
	public static ComponentFacade<RelocatableToolTipRolloverButton> createRolloverButtonWithRelocatableTooltip(final Icon icon){
		RelocatableToolTipRolloverButton button = new RelocatableToolTipRolloverButton(icon);
		return new ComponentFacade<>(button);
	}
	
	/** 
	 * @param text the string displayed on the button
	 * @return a {@link RelocatableToolTipRolloverButton}
	 * 
	 * @see RelocatableToolTipRolloverButton#RelocatableToolTipRolloverButton(String)
	 */
	public static ComponentFacade<RelocatableToolTipRolloverButton> createRolloverButtonWithRelocatableTooltip(final String text){
		RelocatableToolTipRolloverButton button = new RelocatableToolTipRolloverButton(text);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param icon icon the Icon image to display on the button
	 * @param border a Border
	 * @return a {@link RelocatableToolTipRolloverButton}
	 * 
	 * @see RelocatableToolTipRolloverButton#RelocatableToolTipRolloverButton(Icon, Border)
	 */
	public static ComponentFacade<RelocatableToolTipRolloverButton> createRolloverButtonWithRelocatableTooltip(final Icon icon, final Border border){
		RelocatableToolTipRolloverButton button = new RelocatableToolTipRolloverButton(icon, border);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param text the string displayed on the button
	 * @param icon icon the Icon image to display on the button
	 * @return a {@link RelocatableToolTipRolloverButton}
	 * 
	 * @see RelocatableToolTipRolloverButton#RelocatableToolTipRolloverButton(String, Icon)
	 */
	public static ComponentFacade<RelocatableToolTipRolloverButton> createRolloverButtonWithRelocatableTooltip(final String text, final Icon icon){
		RelocatableToolTipRolloverButton button = new RelocatableToolTipRolloverButton(text, icon);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @return a {@link RolloverToggleButton}
	 * 
	 * @see RolloverToggleButton#RolloverToggleButton()
	 */
	public static ComponentFacade<RolloverToggleButton> createRolloverToggleButton(){
		RolloverToggleButton button = new RolloverToggleButton();
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param action an Action
	 * @return a {@link RolloverToggleButton}
	 * 
	 * @see RolloverToggleButton#RolloverToggleButton(Action)
	 */
	public static ComponentFacade<RolloverToggleButton> createRolloverToggleButton(final Action action){
		RolloverToggleButton button = new RolloverToggleButton(action);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param icon the Icon image to display on the button
	 * @return a {@link RolloverToggleButton}
	 * 
	 * @see RolloverToggleButton#RolloverToggleButton(Icon)
	 */
	public static ComponentFacade<RolloverToggleButton> createRolloverToggleButton(final Icon icon){
		RolloverToggleButton button = new RolloverToggleButton(icon);
		return new ComponentFacade<>(button);
	}
	
	/** 
	 * @param text the string displayed on the button
	 * @return a {@link RolloverToggleButton}
	 * 
	 * @see RolloverToggleButton#RolloverToggleButton(String)
	 */
	public static ComponentFacade<RolloverToggleButton> createRolloverToggleButton(final String text){
		RolloverToggleButton button = new RolloverToggleButton(text);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param icon icon the Icon image to display on the button
	 * @param border a Border
	 * @return a {@link RolloverToggleButton}
	 * 
	 * @see RolloverToggleButton#RolloverToggleButton(Icon, Border)
	 */
	public static ComponentFacade<RolloverToggleButton> createRolloverToggleButton(final Icon icon, final Border border){
		RolloverToggleButton button = new RolloverToggleButton(icon, border);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param text the string displayed on the button
	 * @param icon icon the Icon image to display on the button
	 * @return a {@link RolloverToggleButton}
	 * 
	 * @see RolloverToggleButton#RolloverToggleButton(String, Icon)
	 */
	public static ComponentFacade<RolloverToggleButton> createRolloverToggleButton(final String text, final Icon icon){
		RolloverToggleButton button = new RolloverToggleButton(text, icon);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param popupMenu the menu to show
	 * @return a {@link MenuButton}
	 * 
	 * @see MenuButton#MenuButton(JPopupMenu)
	 */
	public static ComponentFacade<MenuButton> createMenuButton(final JPopupMenu popupMenu) {
		MenuButton button = new MenuButton(popupMenu);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param buttonText the String to display
	 * @param popupMenu the menu to show
	 * @return a {@link MenuButton}
	 * 
	 * @see MenuButton#MenuButton(String, JPopupMenu)
	 */
	public static ComponentFacade<MenuButton> createMenuButton(final String buttonText, final JPopupMenu popupMenu) {
		MenuButton button = new MenuButton(buttonText, popupMenu);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param popupMenu the menu to show
	 * @return a {@link RolloverMenuButton}
	 * 
	 * @see RolloverMenuButton#RolloverMenuButton(JPopupMenu)
	 */
	public static ComponentFacade<RolloverMenuButton> createRolloverMenuButton(final JPopupMenu popupMenu) {
		RolloverMenuButton button = new RolloverMenuButton(popupMenu);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * @param buttonText the String to display
	 * @param popupMenu the menu to show
	 * @return a {@link RolloverMenuButton}
	 * 
	 * @see RolloverMenuButton#RolloverMenuButton(String, JPopupMenu)
	 */
	public static ComponentFacade<RolloverMenuButton> createRolloverMenuButton(final String buttonText, final JPopupMenu popupMenu) {
		RolloverMenuButton button = new RolloverMenuButton(buttonText, popupMenu);
		return new ComponentFacade<>(button);
	}
	
	/**
     * Creates a {@link IBISHighlightButton} with an image from the default ImageServer and with a tooltip.
     *
     * @param imageIconPath the String that determines the image to use
     * @param tooltipText the tooltip text
     * @return a {@link IBISHighlightButton}
     * @see ImageServer#getImageIcon(String)
     */
    public static ComponentFacade<IBISHighlightButton> createIBISHighlightableButton(
            final String imageIconPath, final String tooltipText) {
        // The image is looked up once, at creation, through the shared ImageServer instance.
        IBISHighlightButton button =
                new IBISHighlightButton(ImageServer.getInstance().getImageIcon(imageIconPath), tooltipText);
        return new ComponentFacade<>(button);
    }
	
	/**
	 * @return a {@link RolloverSplitButton}
	 * 
	 * @see RolloverSplitButton
	 */
	public static ComponentFacade<RolloverSplitButton> createRolloverSplitButton(){
		RolloverSplitButton splitButton = new RolloverSplitButton();
		return new ComponentFacade<>(splitButton);
	}
	
	/**
	 * Creates a new {@link InfoButtonWithBalloonTip}.
	 * 
	 * @param balloonTipText String
	 * 
	 * @return a new {@link InfoButtonWithBalloonTip}
	 * 
	 * @see InfoButtonWithBalloonTip#InfoButtonWithBalloonTip(String)
	 */
	public static ComponentFacade<InfoButtonWithBalloonTip> createInfoButtonWithBalloonTip(final String balloonTipText) {
		InfoButtonWithBalloonTip button = new InfoButtonWithBalloonTip(balloonTipText);
		return new ComponentFacade<>(button);
	}
	
	/**
	 * Creates a {@link IBISJTabbedPane} with a default TOP tab placement. 
	 * 
	 * @see #createTabbedPane(int)
	 * @see #createTabbedPane(int, int)
	 */
	public static ComponentFacade<IBISJTabbedPane> createTabbedPane(){
		IBISJTabbedPane tabbedPane = new IBISJTabbedPane();
		return new ComponentFacade<>(tabbedPane);
	}
	
	/**
	 * Creates an empty {@link IBISJTabbedPane} with a specified tab placement of either: TOP, BOTTOM, LEFT, or RIGHT.
	 *
	 * @param tabPlacement the placement for the tabs relative to the content
	 *
	 * @see #createTabbedPane()
	 * @see #createTabbedPane(int, int)
	 */
	public static ComponentFacade<IBISJTabbedPane> createTabbedPane(final int tabPlacement){
		IBISJTabbedPane tabbedPane = new IBISJTabbedPane(tabPlacement);
		return new ComponentFacade<>(tabbedPane);
	}
	
	/**
	 * Creates an empty TabbedPane with a specified tab placement and tab layout policy. Tab placement may be either:
	 * TOP, BOTTOM, LEFT, or RIGHT. Tab layout policy takes one of two values: WRAP_TAB_LAYOUT, or SCROLL_TAB_LAYOUT.
	 *
	 * @param tabPlacement the placement for the tabs relative to the content
	 * @param tabLayoutPolicy the policy for laying out tabs when all tabs will not fit on one run
	 *
	 * @see #createTabbedPane()
	 * @see #createTabbedPane(int)
	 */
	public static ComponentFacade<IBISJTabbedPane> createTabbedPane(final int tabPlacement, final int tabLayoutPolicy){
		IBISJTabbedPane tabbedPane = new IBISJTabbedPane(tabPlacement, tabLayoutPolicy);
		return new ComponentFacade<>(tabbedPane);
	}
	
	/**
	 * Creates a new {@link IBISColorComponent} with intial color set.
	 * 
	 * @param selectedColor initially selected color
	 * 
	 * @return new {@link IBISColorComponent} with selected color set
	 */
	public static ComponentFacade<IBISColorComponent> createColorComponent(final Color selectedColor) {
		IBISColorComponent colorComponent = new IBISColorComponent(selectedColor);
		return new ComponentFacade<>(colorComponent);
	}
	
	/**
	 * Creates an {@link IBISJMenuItem} without set text and icon.
	 * 
	 * @return a new {@link IBISJMenuItem}
	 * 
	 * @see IBISJMenuItem#IBISJMenuItem()
	 */
	public static ComponentFacade<IBISJMenuItem> createMenuItem(){
		IBISJMenuItem menuItem = new IBISJMenuItem();
		return new ComponentFacade<>(menuItem);
	}
	
	/**
	 * Creates an {@link IBISJMenuItem} with the properties of the specified Action.
	 * 
	 * @param action from which to set the menu items properties
	 * 
	 * @return a new {@link IBISJMenuItem}
	 * 
	 * @see IBISJMenuItem#IBISJMenuItem(Action)
	 */
	public static ComponentFacade<IBISJMenuItem> createMenuItem(final Action action){
		IBISJMenuItem menuItem = new IBISJMenuItem(action);
		return new ComponentFacade<>(menuItem);
	}
	
	/**
	 * Creates an {@link IBISJMenuItem} with set icon and no text.
	 * 
	 * @param icon to be set
	 * 
	 * @return a new {@link IBISJMenuItem}
	 * 
	 * @see IBISJMenuItem#IBISJMenuItem(Icon)
	 */
	public static ComponentFacade<IBISJMenuItem> createMenuItem(final Icon icon){
		IBISJMenuItem menuItem = new IBISJMenuItem(icon);
		return new ComponentFacade<>(menuItem);
	}
	
	/**
	 * Creates an {@link IBISJMenuItem} with set text and no icon.
	 * 
	 * @param text to be set
	 * 
	 * @return a new {@link IBISJMenuItem}
	 * 
	 * @see IBISJMenuItem#IBISJMenuItem(String)
	 */
	public static ComponentFacade<IBISJMenuItem> createMenuItem(final String text){
		IBISJMenuItem menuItem = new IBISJMenuItem(text);
		return new ComponentFacade<>(menuItem);
	}
	
	/**
	 * Creates an {@link IBISJMenuItem} with set text and icon.
	 * 
	 * @param text to be set
	 * @param icon to be set
	 * 
	 * @return a new {@link IBISJMenuItem}
	 * 
	 * @see IBISJMenuItem#IBISJMenuItem(String, Icon)
	 */
	public static ComponentFacade<IBISJMenuItem> createMenuItem(final String text, final Icon icon){
		IBISJMenuItem menuItem = new IBISJMenuItem(text, icon);
		return new ComponentFacade<>(menuItem);
	}
	
	/**
	 * Creates an {@link IBISJMenuItem} with set text and no icon. Additionally the mnemonic is specified
	 * draw the underline on the character for the menu item
	 * 
	 * @param text to be set
	 * @param mnemonic the keyboard character fixed to the menu item
	 * 
	 * @return a new {@link IBISJMenuItem}
	 * 
	 * @see IBISJMenuItem#IBISJMenuItem(String, int)
	 */
	public static ComponentFacade<IBISJMenuItem> createMenuItem(final String text, final int mnemonic){
		IBISJMenuItem menuItem = new IBISJMenuItem(text, mnemonic);
		return new ComponentFacade<>(menuItem);
	}
	
	/**
	 * Creates an {@link IBISJRadioButtonMenuItem} without set text and icon.
	 * 
	 * @return a new {@link IBISJRadioButtonMenuItem}
	 * 
	 * @see IBISJRadioButtonMenuItem#IBISJRadioButtonMenuItem()
	 */
	public static ComponentFacade<IBISJRadioButtonMenuItem> createRadioButtonMenuItem(){
		IBISJRadioButtonMenuItem rbMenuItem = new IBISJRadioButtonMenuItem();
		return new ComponentFacade<>(rbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJRadioButtonMenuItem} with the properties of the specified Action.
	 * 
	 * @param action from which to set the menu items properties
	 * 
	 * @return a new {@link IBISJRadioButtonMenuItem}
	 * 
	 * @see IBISJRadioButtonMenuItem#IBISJRadioButtonMenuItem(Action)
	 */
	public static ComponentFacade<IBISJRadioButtonMenuItem> createRadioButtonMenuItem(final Action action){
		IBISJRadioButtonMenuItem rbMenuItem = new IBISJRadioButtonMenuItem(action);
		return new ComponentFacade<>(rbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJRadioButtonMenuItem} with set icon and no text.
	 * 
	 * @param icon to be set
	 * 
	 * @return a new {@link IBISJRadioButtonMenuItem}
	 * 
	 * @see IBISJRadioButtonMenuItem#IBISJRadioButtonMenuItem(Icon)
	 */
	public static ComponentFacade<IBISJRadioButtonMenuItem> createRadioButtonMenuItem(final Icon icon){
		IBISJRadioButtonMenuItem rbMenuItem = new IBISJRadioButtonMenuItem(icon);
		return new ComponentFacade<>(rbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJRadioButtonMenuItem} with set text and no icon.
	 * 
	 * @param text to be set
	 * 
	 * @return a new {@link IBISJRadioButtonMenuItem}
	 * 
	 * @see IBISJRadioButtonMenuItem#IBISJRadioButtonMenuItem(String)
	 */
	public static ComponentFacade<IBISJRadioButtonMenuItem> createRadioButtonMenuItem(final String text){
		IBISJRadioButtonMenuItem rbMenuItem = new IBISJRadioButtonMenuItem(text);
		return new ComponentFacade<>(rbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJRadioButtonMenuItem} with set icon and its selection state and without set text.
	 * 
	 * @param icon  to be set
	 * @param selected indicates the selection state of the radio button menu item
	 * 
	 * @return a new {@link IBISJRadioButtonMenuItem}
	 * 
	 * @see IBISJRadioButtonMenuItem#IBISJRadioButtonMenuItem(Icon, boolean)
	 */
	public static ComponentFacade<IBISJRadioButtonMenuItem> createRadioButtonMenuItem(final Icon icon, final boolean selected){
		IBISJRadioButtonMenuItem rbMenuItem = new IBISJRadioButtonMenuItem(icon, selected);
		return new ComponentFacade<>(rbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJRadioButtonMenuItem} with set text and its selection state and without set icon.
	 * 
	 * @param text to be set
	 * @param selected indicates the selection state of the radio button menu item
	 * 
	 * @return a new {@link IBISJRadioButtonMenuItem}
	 * 
	 * @see IBISJRadioButtonMenuItem#IBISJRadioButtonMenuItem(String, boolean)
	 */
	public static ComponentFacade<IBISJRadioButtonMenuItem> createRadioButtonMenuItem(final String text, final boolean selected){
		IBISJRadioButtonMenuItem rbMenuItem = new IBISJRadioButtonMenuItem(text, selected);
		return new ComponentFacade<>(rbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJRadioButtonMenuItem} with set text and icon.
	 * 
	 * @param text to be set
	 * @param icon to be set
	 * 
	 * @return a new {@link IBISJRadioButtonMenuItem}
	 * 
	 * @see IBISJRadioButtonMenuItem#IBISJRadioButtonMenuItem(String, Icon)
	 */
	public static ComponentFacade<IBISJRadioButtonMenuItem> createRadioButtonMenuItem(final String text, final Icon icon){
		IBISJRadioButtonMenuItem rbMenuItem = new IBISJRadioButtonMenuItem(text, icon);
		return new ComponentFacade<>(rbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJRadioButtonMenuItem} with set icon, text and its selection state.
	 * 
	 * @param text to be set
	 * @param icon to be set
	 * @param selected indicates the selection state of the radio button menu item
	 * 
	 * @return a new {@link IBISJRadioButtonMenuItem}
	 * 
	 * @see IBISJRadioButtonMenuItem#IBISJRadioButtonMenuItem(String, Icon, boolean)
	 */
	public static ComponentFacade<IBISJRadioButtonMenuItem> createRadioButtonMenuItem(final String text, final Icon icon,
			final boolean selected){
		IBISJRadioButtonMenuItem rbMenuItem = new IBISJRadioButtonMenuItem(text, icon, selected);
		return new ComponentFacade<>(rbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} without set text and icon.
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem()
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem();
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} with the properties of the specified Action.
	 * 
	 * @param action from which to set the menu items properties
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem(Action)
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(final Action action){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem(action);
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} with the properties of the specified AbstractToolsetAction and its selection state.
	 * 
	 * @param action from which to set the menu items properties
	 * @param selected indicates the selection state of the check box menu item
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem(AbstractToolsetAction, boolean)
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(final AbstractToolsetAction action,
			final boolean selected){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem(action, selected);
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} with set icon and no text.
	 * 
	 * @param icon to be set
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem(Icon)
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(final Icon icon){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem(icon);
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} with set text and no icon.
	 * 
	 * @param text to be set
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem(String)
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(final String text){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem(text);
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} with set icon and its selection state and without set text.
	 * 
	 * @param icon  to be set
	 * @param selected indicates the selection state of the check box menu item
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem(Icon, boolean)
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(final Icon icon, final boolean selected){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem(icon, selected);
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} with set text and its selection state and without set icon.
	 * 
	 * @param text to be set
	 * @param selected indicates the selection state of the check box menu item
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem(String, boolean)
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(final String text, final boolean selected){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem(text, selected);
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} with set text and icon.
	 * 
	 * @param text to be set
	 * @param icon to be set
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem(String, Icon)
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(final String text, final Icon icon){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem(text, icon);
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJCheckBoxMenuItem} with set icon, text and its selection state.
	 * 
	 * @param text to be set
	 * @param icon to be set
	 * @param selected indicates the selection state of the check box menu item
	 * 
	 * @return a new {@link IBISJCheckBoxMenuItem}
	 * 
	 * @see IBISJCheckBoxMenuItem#IBISJCheckBoxMenuItem(String, Icon, boolean)
	 */
	public static ComponentFacade<IBISJCheckBoxMenuItem> createCheckBoxMenuItem(final String text, final Icon icon,
			final boolean selected){
		IBISJCheckBoxMenuItem cbMenuItem = new IBISJCheckBoxMenuItem(text, icon, selected);
		return new ComponentFacade<>(cbMenuItem);
	}
	
	/**
	 * Creates an {@link IBISJLabel} without set image and text.
	 * 
	 * @return a new {@link IBISJLabel}
	 * 
	 * @see IBISJLabel#IBISJLabel()
	 */
	public static ComponentFacade<IBISJLabel> createLabel(){
		IBISJLabel label = new IBISJLabel();
		return new ComponentFacade<>(label);
	}
	
	/**
	 * Creates an {@link IBISJLabel} with set image and no set text.
	 * 
	 * @param image from which to set
	 * 
	 * @return a new {@link IBISJLabel}
	 * 
	 * @see IBISJLabel#IBISJLabel(Icon)
	 */
	public static ComponentFacade<IBISJLabel> createLabel(final Icon image){
		IBISJLabel label = new IBISJLabel(image);
		return new ComponentFacade<>(label);
	}
	
	/**
	 * Creates an {@link IBISJLabel} with set text and no set image.
	 * 
	 * @param text
	 * 
	 * @return a new {@link IBISJLabel}
	 * 
	 * @see IBISJLabel#IBISJLabel(String)
	 */
	public static ComponentFacade<IBISJLabel> createLabel(final String text){
		IBISJLabel label = new IBISJLabel(text);
		return new ComponentFacade<>(label);
	}

	/**
	 * Creates an {@link IBISJLabel} with set image and its horizontal alignment and no set text.
	 * 
	 * @param image from which to set
	 * @param horizontalAlignment indicates the alignment
	 * 
	 * @return a new {@link IBISJLabel}
	 * 
	 * @see IBISJLabel#IBISJLabel(Icon, int)
	 */
	public static ComponentFacade<IBISJLabel> createLabel(final Icon image, final int horizontalAlignment){
		IBISJLabel label = new IBISJLabel(image, horizontalAlignment);
		return new ComponentFacade<>(label);
	}
	
	/**
	 * Creates an {@link IBISJLabel} with set text and its horizontal alignment and no set image.
	 * 
	 * @param text
	 * @param horizontalAlignment indicates the alignment
	 * 
	 * @return a new {@link IBISJLabel}
	 * 
	 * @see IBISJLabel#IBISJLabel(String, int)
	 */
	public static ComponentFacade<IBISJLabel> createLabel(final String text, final int horizontalAlignment){
		IBISJLabel label = new IBISJLabel(text, horizontalAlignment);
		return new ComponentFacade<>(label);
	}
	
	/**
	 * Creates an {@link IBISJLabel} with set text, image and its horizontal alignment.
	 * 
	 * @param text
	 * @param image from which to set
	 * @param horizontalAlignment indicates the alignment
	 * 
	 * @return a new {@link IBISJLabel}
	 * 
	 * @see IBISJLabel#IBISJLabel(String, Icon, int)
	 */
	public static ComponentFacade<IBISJLabel> createLabel(final String text, final Icon image, final int horizontalAlignment){
		IBISJLabel label = new IBISJLabel(text, image, horizontalAlignment);
		return new ComponentFacade<>(label);
	}
	
	/**
	 * Creates a {@link NotificationLabel} with no text.
	 * 
	 * @return a new {@link NotificationLabel}
	 * 
	 * @see NotificationLabel#NotificationLabel()
	 */
	public static ComponentFacade<NotificationLabel> createNotificationLabel(){
		NotificationLabel label = new NotificationLabel();
		return new ComponentFacade<>(label);
	}
	
	/**
	 * Creates a new {@link MultilineLabel} with no text.
	 * 
	 * @return new {@link MultilineLabel}
	 * 
	 * @see MultilineLabel
	 */
	public static ComponentFacade<MultilineLabel> createMultilineLabel() {
		MultilineLabel label = new MultilineLabel();
		return new ComponentFacade<>(label);
	}
	
	/**
	 * Creates an {@link IBISJSplitPane} with orientation={@link JSplitPane#HORIZONTAL_SPLIT}.
	 * 
	 * @see IBISJSplitPane#IBISJSplitPane(int)
	 */
	public static ComponentFacade<IBISJSplitPane> createHorizontalSplitPane() {
		IBISJSplitPane splitPane = new IBISJSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		return new ComponentFacade<>(splitPane);
	}
	
	/**
	 * Creates an {@link IBISJSplitPane} with orientation={@link JSplitPane#HORIZONTAL_SPLIT} and two components.
	 * 
	 * @param leftComponent the left component in the split pane
	 * @param rightComponent the right component in the split pane
	 * 
	 * @see IBISJSplitPane#IBISJSplitPane(int)
	 */
	public static ComponentFacade<IBISJSplitPane> createHorizontalSplitPane(final Component leftComponent,
			final Component rightComponent){
		IBISJSplitPane splitPane = new IBISJSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// With HORIZONTAL_SPLIT, the left component sits beside the right one, and both are
		// attached after the pane is built.
		splitPane.setLeftComponent(leftComponent);
		splitPane.setRightComponent(rightComponent);
		return new ComponentFacade<>(splitPane);
	}
	
	/**
	 * Creates an {@link IBISJSplitPane} with orientation={@link JSplitPane#VERTICAL_SPLIT} and two components.
	 * 
	 * @param topComponent the top component in the split pane
	 * @param bottomComponent the bottom component in the split pane
	 * 
	 * @see IBISJSplitPane#IBISJSplitPane(int)
	 */
	public static ComponentFacade<IBISJSplitPane> createVerticalSplitPane(final Component topComponent,
			final Component bottomComponent){
		IBISJSplitPane splitPane = new IBISJSplitPane(JSplitPane.VERTICAL_SPLIT);
		// With VERTICAL_SPLIT, the top component sits above the bottom one, and both are attached
		// after the pane is built.
		splitPane.setTopComponent(topComponent);
		splitPane.setBottomComponent(bottomComponent);
		return new ComponentFacade<>(splitPane);
	}
	
	/**
	 * Creates an {@link IBISJSplitPane} with orientation={@link JSplitPane#VERTICAL_SPLIT}.
	 * 
	 * @see IBISJSplitPane#IBISJSplitPane(int)
	 */
	public static ComponentFacade<IBISJSplitPane> createVerticalSplitPane() {
		IBISJSplitPane splitPane = new IBISJSplitPane(JSplitPane.VERTICAL_SPLIT);
		return new ComponentFacade<>(splitPane);
	}
	
	/**
	 * Creates a {@link IBISJProgressBar} in horizontal orientation.
	 * 
	 * @return new {@link IBISJProgressBar} in horizontal orientation
	 */
	public static ComponentFacade<IBISJProgressBar> createHorizontalProgressBar() {
		IBISJProgressBar progressBar = new IBISJProgressBar();
		// The orientation is set explicitly after construction, so the bar is horizontal whatever
		// the IBISJProgressBar constructor defaults to.
		progressBar.setOrientation(IBISJProgressBar.HORIZONTAL);
		return new ComponentFacade<>(progressBar);
	}
	
	/**
	 * Creates a {@link IBISJProgressBar} in horizontal orientation with bounds set.
	 * 
	 * @param minimum for the progress bar
	 * @param maximum for the progress bar
	 * 
	 * @return new {@link IBISJProgressBar} in horizontal orientation and bounds set
	 */
	public static ComponentFacade<IBISJProgressBar> createHorizontalProgressBar(final int minimum, final int maximum) {
		IBISJProgressBar progressBar = new IBISJProgressBar(minimum, maximum);
		// The orientation is set explicitly after construction, so the bar is horizontal whatever
		// the IBISJProgressBar constructor defaults to.
		progressBar.setOrientation(IBISJProgressBar.HORIZONTAL);
		return new ComponentFacade<>(progressBar);
	}
	
	/**
	 * Creates a {@link ToolbarButton} from an {@link AbstractToolsetAction}, a tooltip text, an icon and an icon
	 * for the selected state.<br>
	 * The tooltip text set to the created {@link ToolbarButton} results from {@link #createButtonTooltipText(IBISJButton)}.
	 * 
	 * @param action basic Action to create the Button for
	 * @param toolTipText tooltip text for the created Button
	 * @param iconForIcon icon for the created Button
	 * @param iconForSelectedState icon for the selected state of the created Button
	 * 
	 * @return created Button with all data set
	 */
	public static ComponentFacade<ToolbarButton> createToolbarButton(final AbstractToolsetAction action, final String toolTipText,
			final Icon iconForIcon, Icon iconForSelectedState){
		ToolbarButton toolbarButton = new ToolbarButton(action, toolTipText, iconForIcon, iconForSelectedState);
		// The base text is the tooltip the constructor stored on this instance, because
		// createButtonTooltipText reads getAction() and getToolTipText() from it. This line must
		// therefore run after construction, and the combined text replaces that base. Running it a
		// second time would start from the already combined text.
		toolbarButton.setToolTipText(createButtonTooltipText(toolbarButton)); // Remark: using the "toolbarButton" instance
		return new ComponentFacade<>(toolbarButton);
	}
	
	/**
	 * Creates a {@link ToolbarButton} from an {@link AbstractToolsetAction} and one icon used both as icon and
	 * for the selected state.<br>
	 * The tooltip text set to the created {@link ToolbarButton} results from {@link #createButtonTooltipText(IBISJButton)}.
	 * 
	 * @param action basic Action to create the Button for
	 * @param iconForIconAndSelectedState for the created Button
	 * 
	 * @return created Button with all data set
	 */
	public static ComponentFacade<ToolbarButton> createToolbarButton(final AbstractToolsetAction action, final Icon iconForIconAndSelectedState){
		// The one icon is passed for both the normal and the selected state, so the button looks
		// the same when selected.
		ToolbarButton toolbarButton = new ToolbarButton(action, iconForIconAndSelectedState, iconForIconAndSelectedState);
		// As in the other overload, the base is whatever tooltip the constructor derived. No
		// tooltip text is passed in here, so the action alone supplies it.
		toolbarButton.setToolTipText(createButtonTooltipText(toolbarButton)); // Remark: using the "toolbarButton" instance
		return new ComponentFacade<>(toolbarButton);
	}
	
	/**
	 * Creates a {@link ToolbarButton} with an icon but no action.
	 * 
	 * @param icon for the created Button
	 * 
	 * @return created Button with icon set
	 */
	public static ComponentFacade<ToolbarButton> createToolbarButton(final Icon icon){
		ToolbarButton toolbarButton = new ToolbarButton(icon);
		return new ComponentFacade<>(toolbarButton);
	}
	
	/**
	 * Creates a {@link ToolbarButton} with text but no icon or action.
	 * 
	 * @param text for the button
	 * 
	 * @return created Button with text set
	 */
	public static ComponentFacade<ToolbarButton> createToolbarButton(final String text){
		ToolbarButton toolbarButton = new ToolbarButton(text);
		return new ComponentFacade<>(toolbarButton);
	}
	
	/**
	 * Creates a tooltip text combining the buttons tooltip and the accelerator description.
	 * 
	 * @param button from that the data is taken to compute the tooltip
	 * 
	 * @return the formatted tooltip text
	 */
	public static String createButtonTooltipText(final IBISJButton button) {
		// Reads the button's action and tooltip as they are at call time. Later changes to either
		// are not reflected unless this is called again.
		return createButtonTooltipText(button.getAction(), button.getToolTipText());
	}
	
	/**
	 * Creates a tooltip text combining the buttons tooltip and the accelerator description.
	 * 
	 * @param action Action used to compute the tooltip
	 * @param toolTipText the base for the final text
	 * 
	 * @return the formatted tooltip text
	 */
	public static String createButtonTooltipText(final Action action, final String toolTipText) {
		// The result is the prepared tooltip, then one space, then the converted accelerator in
		// parentheses. The accelerator part is added only when the action is non-null and carries
		// an accelerator. For a prepared tooltip "Open" and an accelerator converted to the text
		// K, the result is "Open (K)".
		String spacer = " ";
		
		// combine a descriptive tooltip with the corresponding Accelerator description
		String tooltip = new TooltipExtractor(Optional.ofNullable(action)).prepareTooltipText(toolTipText);
		
		if (null == action) {
			// no accelerator has to be described
			return tooltip;
		}
		// The value stored under ACCELERATOR_KEY must be a KeyStroke or null. Any other type makes
		// this cast throw a ClassCastException, so every Action passed here is bound by that rule.
		KeyStroke acceleratorKey = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
		if (null == acceleratorKey) {
			// no accelerator
			return tooltip;
		}
		// The converter uses the JVM default locale read at each call. The accelerator text
		// follows the locale current when the tooltip is built, not when it is later shown.
		KeyStrokeConverter converter = new KeyStrokeConverter(Locale.getDefault());
		String accelerator = "(" + converter.keyStroke2String(acceleratorKey) + ")";
		return String.join(spacer, tooltip, accelerator);
	}
	
}
