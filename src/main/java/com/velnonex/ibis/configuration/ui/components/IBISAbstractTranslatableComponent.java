package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.OverlayUtil;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Base panel for text editors whose text has per-language variants. An overlaid translation button
 * opens a dialog with one tab per configured language.
 */
public abstract class IBISAbstractTranslatableComponent extends JPanel implements I_IBISTranslatableComponent {

	protected static final Image TRANSLATABLE_IMAGE = 
		ImageServer.getInstance().getImage("14x14/colored/context-menu_diff-added_14.png");

	protected TranslatableText translatableText;
	
	protected JButton translationButton;
	
	private boolean ignoreAdditionalLanguages = false;
	
	private static final String SPACE =" ";
	
	private static final int ONE = 1;

	/**
	 * Constructor 
	 * @param translatableText
	 * @param ignoreAdditionalLanguages
	 */
	protected IBISAbstractTranslatableComponent(TranslatableText translatableText, boolean ignoreAdditionalLanguages) {
		super(new BorderLayout());
		
		setBackground(Colors.backgroundColor);
		this.translatableText = translatableText;
		this.ignoreAdditionalLanguages = ignoreAdditionalLanguages;
	}

	/** 
	 * @see I_IBISTranslatableComponent#getName()
	 */
	public String getName() {
		// An explicitly set name wins. Otherwise the name is built from the parent's name, with
		// "null" when there is no parent.
		if (StringUtil.isSet(super.getName())) {
			return super.getName();
		}
		String parentName = "null";
		if (getParent() != null) {
			parentName = getParent().getName();
		}
		return parentName + "." + getComponentName() + ".TranslatableComponent";
	}
	
	
	/** 
	 * Also enables or disables the translation button.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// translationButton stays null when addTranslatableButton did not create it, so both
		// setters must guard.
		if (translationButton != null) {
			translationButton.setEnabled(enabled);
		}
	}

	public void requestFocus() {
		// Focus goes to the default-language editor when the subclass provides one.
		if (getDefaultLanguageEditorComponent() != null) {
			getDefaultLanguageEditorComponent().requestFocus();
		} else {
			super.requestFocus();
		}
	}
	
	/**
	 * Special configurable enabled of the
	 * translation button.
	 * 
	 * @param enabled Default: true
	 */
	public void setTranslationButtonEnabled(boolean enabled) {
		if (translationButton != null) {
			translationButton.setEnabled(enabled);
		}
		
	}

	
	/**
	 * Accessor to dynamic internal parameter: ignoreAdditionalLanguages
	 *
	 * @return ignoreAdditionalLanguages
	 */
	protected boolean isIgnoreAdditionalLanguages() {
		return ignoreAdditionalLanguages;
	}
	
	/** 
	 * Check for given languages by the user.
	 * 
	 * @return True if at least one additional language was defined.
	 */
	private boolean existAdditionalLanguages() {
		// Expects the Languages property to be a LanguagesProperty. A null or empty language array
		// counts as no additional languages.
		LanguagesProperty additionalLanguagesProperty = 
			ServerConfiguration.getProperty(ServerConfiguration.Languages);
		
		String[] additionalLanguages = additionalLanguagesProperty.getLanguages();
		if (additionalLanguages != null && additionalLanguages.length > 0) {
			// At least one additional language was detected.
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * This method adds the translation button as an overlay on the given component.
	 *  
	 * @param toComponent Component the translation button is attached to
	 */
	protected void addTranslatableButton(JComponent toComponent) {
		// The button is created only when additional languages are configured and not ignored;
		// otherwise translationButton remains null.
		if (!isIgnoreAdditionalLanguages() && existAdditionalLanguages()) {
			translationButton = new RolloverButton(new ImageIcon(TRANSLATABLE_IMAGE));
			translationButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			translationButton.setPreferredSize(new Dimension(11, 11));
			translationButton.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					showTranslationDialog();
				}
			});
			OverlayUtil.attachOverlay(translationButton, toComponent, 2, -2, 2);
		}
	}
	
	
	/**
	 * This method shows the internal TranslatableDialog of this class for
	 * the current component (this).
	 * 
	 * If the dialog was not canceled, the default language text is refreshed.
	 * 
	 * @see TranslatableDialog
	 */
	protected void showTranslationDialog() {
		TranslatableDialog dialog = new TranslatableDialog(this);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		// The cancel check below is meaningful only once the dialog has been closed.
		dialog.setVisible(true);
		
		if (!dialog.isCanceled()) {		
			// Changes on the main textfiled are made!
			refreshDefaultLanguageTextFieldText();			
		}
	}
	
	/** 
	 * Called after the translation dialog was confirmed, so that the
	 * default language text is shown in the component.
	 * 
	 * @see I_IBISTranslatableComponent
	 */
	public abstract void refreshDefaultLanguageTextFieldText();
	

	/**
	 * 
	 * Dialog class to display in this the decorate JComponent to own tabbedPane tab.
     * This components of the tab depends on the base component and the edit flaq
	 *
	 *
	 */
	static class TranslatableDialog extends AbstractDialog {
		
		/**
		 * Dialog that edits the component's TranslatableText in place: one tab for the default
		 * text, then one per language.
		 */
		private I_IBISTranslatableComponent translatableDecorator;
		
		private TranslatableText translatableText;
		
		private JComponent defaultLanguageField;
		
		private Hashtable<String, JComponent> additionalLanguageFields;
		
		private boolean editable;
		
		
		/**
		 * Public constructor.
		 * 
		 * @param translatableComponent
		 */
		public TranslatableDialog(I_IBISTranslatableComponent translatableComponent) {
			super((Component)translatableComponent);
			translatableDecorator = translatableComponent;
			translatableText = translatableComponent.getTranslatableText();
			// Assigned before buildDialog because the overridden title, description, button and
			// input pane methods read editable and translatableText.
			editable = translatableComponent.isEditable();
			buildDialog();
		}
		

		@Override
		protected String getDialogTitle() {
			// Choose edit ot view title depending on the editable flag.
			if (editable) {
				return getLangString("TranslatableTextComponent.dialog.edit.title");
			} else {
				return getLangString("TranslatableTextComponent.dialog.view.title");
			}
		}

		@Override
		protected String getDialogDescription() {
			// Choose edit ot view description depending on the editable flag.
			if (editable) {
				return getLangString("TranslatableTextComponent.dialog.edit.description");
			} else {
				return getLangString("TranslatableTextComponent.dialog.view.description");
			}
		}

		@Override
		protected JComponent createButtonPane() {
			// Overwrite standard button pane, only a single OK button makes sense if dialog is NOT editable.
			if (editable) {
				return super.createButtonPane();
			}

			// Creates only the single OK button.
			okAction = new AbstractDialog.OkAction();
			okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
			return new DialogButtonsPanel(okButton);
			
		}
		

		@Override
		protected JComponent getFirstFocusComponent() {
			return defaultLanguageField;
		}


		/**
		 * Rewrites the whole TranslatableText on OK: the default text always, then every
		 * additional text after clearing. A blank editor is stored as a single space so the
		 * language stays recorded; createInputPane turns that space back into an empty field.
		 * Always accepts.
		 */
		@Override
		protected boolean validateDialog() {
			// Set the defalt text, even if it has not been changed.
			translatableText.setDefaultLanguageText(getText(defaultLanguageField));
			
			// Remove all existing additional texts to set the new ones.
			translatableText.removeAllAdditionalLanguageTexts();
			
			// Check with all additional languages and their text field components.
			if (additionalLanguageFields != null && !additionalLanguageFields.isEmpty()) {
				Set<String> languageKeys = additionalLanguageFields.keySet();
				String languageText;
				JComponent additionalLanguageField;
				for (String languageKey : languageKeys) {
					additionalLanguageField = additionalLanguageFields.get(languageKey);
					languageText = getText(additionalLanguageField);
					// The last argument is true for text areas, HTML editors and external document
					// editors.
					if (StringUtil.isSet(languageText)) {
						// So set additional language test. 
						// Use specialized methods to set html text, if component is based on iBisEditor.
						translatableText.setAdditionalLanguageText(languageKey, languageText,
								((additionalLanguageField instanceof IBISJTextArea)
								 || (additionalLanguageField instanceof IBISHTMLEditor)
								 || (additionalLanguageField instanceof IBISExternalDocumentEditor)));
						
					} else {
						// Set an empty space to indicate, that here is a additional language with a
						// empty text.
						translatableText.setAdditionalLanguageText(languageKey, SPACE);
					}
				}
			}
			
			return true;
		}

		
		@Override
		protected JComponent createInputPane() {
			
			// Define the tabbed pane for the dialog.
			LanguagesProperty additionalLanguagesProperty = 
				ServerConfiguration.getProperty(ServerConfiguration.Languages);
			String[] additionalLanguages = additionalLanguagesProperty.getLanguages();
			IBISJTabbedPane commentsTabPane = IBISComponentFactory.createTabbedPane(ONE, ONE)
					.withName("Comments");
			commentsTabPane.setBorder(INPUT_PANE_BORDER);
			
			// Add a tab for the default language for which the text is already filled in
			// if it exists.
			defaultLanguageField = translatableDecorator.createDialogEditorComponent();
			setText(defaultLanguageField, translatableText.getDefaultLanguageText());
			setEditable(defaultLanguageField, editable);
			commentsTabPane.addTab("Default", null, translatableDecorator.decorateDialogEditorComponent(defaultLanguageField));

			// Add tabs for every configured additional language.
			additionalLanguageFields = new Hashtable<String, JComponent>();
			for (String languageKey : additionalLanguages) {
				// The tab title is the language's display name in the default locale, e.g. key
				// "de" shows as "German" in an English locale.
				Locale languageLocale = new Locale(languageKey);

				JComponent languageFieldEditor = translatableDecorator.createDialogEditorComponent();
				setEditable(languageFieldEditor, editable);
				
				// Check orientation direction of the language (e.g. Arabic)
				ComponentOrientation componentOrientation = ComponentOrientation.getOrientation(languageLocale);
				languageFieldEditor.setComponentOrientation(componentOrientation);

				commentsTabPane.addTab(languageLocale.getDisplayLanguage(), null, 
						translatableDecorator.decorateDialogEditorComponent(languageFieldEditor));
				// Keyed by the raw configured key, which must match the keys stored in the
				// TranslatableText for the fill-in pass below.
				additionalLanguageFields.put(languageKey, languageFieldEditor);
			}
			
			// Fill in the texts of the already existing additional languages.
			if (translatableText.hasAdditionalLanguages()) {
				// A stored language that is no longer configured gets an editor in
				// additionalLanguageFields but no tab. Its text is therefore invisible yet still
				// written back by validateDialog.
				for (String languageKey : translatableText.getExistingLanguages()) {
					Locale languageLocale = new Locale(languageKey);
					
					String languageTextValue = translatableText.getLanguageText(languageKey);
					if (additionalLanguageFields.containsKey(languageKey)) {
						// Set language text on existing rich text editor on the dialog. 
						JComponent languageFieldEditor = additionalLanguageFields.get(languageKey);
	
						// Create an empty value in dialog, if there is actually no additional language text for this language.
						if (languageTextValue.length() == ONE && languageTextValue.contains(SPACE)) {
							// This is how we create an empty text field in the dialog text box. Quite a workaround
							setText(languageFieldEditor, languageTextValue.trim());
						} else {
							setText(languageFieldEditor, languageTextValue);
						}
					} else {
						// In some exceptional cases it might be, that a additional language was defined, but the
						// former configuration does not contain this language. So add it.
						JComponent languageFieldEditor = translatableDecorator.createDialogEditorComponent();
						setEditable(languageFieldEditor, editable);
						setText(languageFieldEditor, languageTextValue);

						// Check orientation direction of the language (e.g. Arabic).
						ComponentOrientation componentOrientation = ComponentOrientation.getOrientation(languageLocale);
						languageFieldEditor.setComponentOrientation(componentOrientation);

						
						additionalLanguageFields.put(languageKey, languageFieldEditor);
					}
				}
			}
			
			return commentsTabPane;
		}

		
		/**
		 * Retrive the text from the intern existing components
		 * 
		 * @param fromComponent Based on IbisTextComponent
		 * @return Text
		 */
		public String getText(JComponent fromComponent) {
			// Plain text components are trimmed, so whitespace-only input becomes empty and is
			// saved as the space marker. HTML and external document text is returned untrimmed.
			// Any other component type throws IllegalArgumentException.
			if (fromComponent instanceof JTextComponent){
				return ((JTextComponent) fromComponent).getText().trim();
			} else if (fromComponent instanceof IBISHTMLEditor) {
				return ((IBISHTMLEditor)fromComponent).getHTML();
			} else if(fromComponent instanceof IBISExternalDocumentEditor){
				return ((IBISExternalDocumentEditor)fromComponent).getText();
			}
			throw new IllegalArgumentException("Unknown editor given!");
		}
		
		
		/**
		 * Sets the text on the intern existing components
		 * 
		 * @param toComponent Based on IbisTextComponent
		 * @param text Text
		 */
		public void setText(JComponent toComponent, String text) {
			// Supports the same three editor types as getText; anything else throws.
			if (toComponent instanceof JTextComponent){
				((JTextComponent) toComponent).setText(text);
			} else if (toComponent instanceof IBISHTMLEditor) {
				((IBISHTMLEditor)toComponent).setText(text);
			} else if(toComponent instanceof IBISExternalDocumentEditor){
				((IBISExternalDocumentEditor)toComponent).setText(text);
			} else {
				throw new IllegalArgumentException("Unknown editor given!");
			}
		}
		
		/**
		 * Sets the editable flag on the intern existing components
		 * 
		 * @param fromComponent Based on IbisTextComponent
		 * @param editable flag.
		 */
		public void setEditable(JComponent fromComponent, boolean editable){
			if (fromComponent instanceof JTextComponent){
				((JTextComponent) fromComponent).setEditable(editable);
			} else if (fromComponent instanceof IBISHTMLEditor){
				((IBISHTMLEditor)fromComponent).setEditable(editable);
			} else if(fromComponent instanceof IBISExternalDocumentEditor) {
				((IBISExternalDocumentEditor)fromComponent).setEditable(editable);
			} else {
				throw new IllegalArgumentException("Unknown editor given!");
			}
		}

		public String getComponentName() {
			return "Translatable";
		}

		
	}
}
