/*
 * Edits a map of named properties inside a property sheet. The table cell shows a read-only,
 * comma-joined summary of the properties' display values, and the edit button opens a dialog
 * holding its own property sheet. setValue copies each incoming property into myValue. editDialog
 * hands myValue's values to that dialog and, unless it is cancelled, rebuilds myValue from the
 * dialog's table model and fires a property change. The nested panel adds toolbar buttons, a
 * context menu and small add and rename dialogs whose actions change the sheet's table model
 * directly, rejecting empty or already used names.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetMetadataPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MultipleMetadataProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class MultipleMetadatadaEditor extends MapPropertyEditor{

	/**
	 * Keyed by property name, so of two properties with the same name only the later one is kept,
	 * in the position of the first; LinkedHashMap keeps the given order for both the summary text
	 * and the dialog.
	 */
	protected Map<String, IBISProperty> myValue = new LinkedHashMap<String, IBISProperty>();
	
	/**
	 * The text field is made non-editable so the value can only change through the dialog behind
	 * the visible edit button.
	 */
	public MultipleMetadatadaEditor(){
		super();
		getEditButton().setVisible(true);
		getEditButton().setEnabled(true);
		getTextField().setEditable(false);
		getTextField().setEnabled(true);
		getTextField().setVisible(true);
	}	
	
	@Override 
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Column 0 of a property sheet row holds the Item, whose property is cast to
		// MultipleMetadataProperty, so this renderer only works for rows of that type.
		MultipleMetadataProperty prop = (MultipleMetadataProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
		getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
		getTextField().setEditable(prop.isEditable());
		getTextField().setBorder(null);
		// setValue also replaces myValue, so painting a cell resets the editor's map to that
		// cell's value before the shared editor component is returned.
		setValue(value);
		return editor;
	}
	
	@Override
	public void setValue(Map<String, IBISProperty> map) {
		// Entries are stored as prop.copy() rather than prop, and the summary is built in the same
		// pass.
		myValue.clear();
		IBISProperty[] props = map.values().toArray(new IBISProperty[map.size()]);
		StringBuffer textToShow = new StringBuffer();
		String tmpStr = "";
		for (IBISProperty prop:props) {
			myValue.put(prop.getName(), prop.copy());
			tmpStr = prop.getDisplayValue();
			// Values StringUtil.isSet rejects are skipped. Display values "a", "" and "b" give "a,
			// b, ", and the trailing ", " is cut below to "a, b".
			if (StringUtil.isSet(tmpStr)) {
				textToShow = textToShow.append(prop.getDisplayValue()).append(", ");
			}			
		}
		// An empty buffer (no shown values) has length 0 and is left as is, so the field is
		// cleared.
		if (textToShow.length()>2) {
			textToShow.delete(textToShow.length() - 2, textToShow.length()); //remove last comma
		}
		getTextField().setText(new String(textToShow));
	}
	
	/**
	 * Returns the live map, not a snapshot; a later setValue or dialog edit changes what the
	 * caller holds.
	 */
	public Object getValue() {
		return myValue;
	}

	public String getComponentName() {	
		return "MultipleMetadatadaEditor";
	}
	
	@Override
	protected void editDialog() {
		// createDialog always builds a MapPropertyDialog, so the cast holds.
		final MultipleMetadatadaEditor.MapPropertyDialog myDialog = (MultipleMetadatadaEditor.MapPropertyDialog)createDialog();
		
		if (myValue!=null) {
			myDialog.setProperties(myValue.values().toArray(new IBISProperty[myValue.size()]));
		}
		myDialog.pack();
		myDialog.setLocationRelativeTo(getOwner());
		// isCanceled is read right after setVisible, so this relies on setVisible returning only
		// once the dialog is closed.
		myDialog.setVisible(true);
		
		// On cancel, myValue keeps its previous contents and no change event is fired.
		if (myDialog.isCanceled()) {
			return;
		}
		// The dialog's properties replace the map as they are, not copied, including additions,
		// renames and deletions made in the sheet.
		myValue.clear();
		IBISProperty[] props = myDialog.getProperties();
		for (IBISProperty prop:props) {
			myValue.put(prop.getName(), prop);
		}
		// The old value is passed as null, and myValue itself is the new value.
		firePropertyChange(null, myValue);
	}
	
	@Override
	public AbstractDialog createDialog() {
		// Passing true makes the sheet inside the dialog always editable from this editor.
		return new MultipleMetadatadaEditor.MapPropertyDialog(getOwner(), true);
	}
	
	// MapPropertyDialog	
	protected static class MapPropertyDialog extends AbstractDialog {
		private static final long serialVersionUID = 1L;

		// GUI-Inits
		protected PropertySheetMultipleMetadataPanel sheet;
		/**
		 * Assigned in the constructor before buildDialog, so createInputPane sees the caller's
		 * flag.
		 */
		protected boolean isEditable = true;
		
		public MapPropertyDialog(Component owner, boolean isEditable) {
			super(owner);
			this.isEditable = isEditable;
			buildDialog();
		}
		
		@Override
		protected JComponent createInputPane() {									
			// The same flag turns the panel's context menu, the modify feature and the table
			// itself on or off.
			sheet = new PropertySheetMultipleMetadataPanel(isEditable());						
			sheet.setDescriptionFeatureVisible(false);
			
			sheet.setBorder(INPUT_PANE_BORDER);
			sheet.setFeatureModifyEnabled(isEditable);
			sheet.getTable().setHeaderEnabled(true);
			sheet.getTable().setHeaderSortingEnabled(false);
			sheet.getTable().setEnabled(isEditable());
			
			return sheet;
		}
		
		protected boolean isEditable() {
			return isEditable;
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("PropertyEditorMapTitle");
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return null;
		}

		@Override
		protected boolean validateDialog() {
			return true;
		}

		@Override
		protected void installDialogSpecificListeners() {
			// Ending any open cell edit on OK commits a value still being typed into the table
			// model, so getProperties reads it back.
			okButton.addActionListener(new ActionListener() {				
				public void actionPerformed(ActionEvent e) {
					if (sheet.getTable().getCellEditor()!=null) {
						sheet.getTable().getCellEditor().stopCellEditing();
					}
				}
			});
		}

		/**
	     * Set properties
	     *
	     * @param properties The set of properties to display and edit
	     */
	    public void setProperties(IBISProperty[] properties) {
	    	((IBISPropertySheetTableModel)sheet.getTable().getModel()).setProperties(properties);
	    }
	    
	    /**
	     * Reads the current table model, so it reflects every change the panel's actions made
	     * since setProperties.
	     */
	    public IBISProperty[] getProperties() {
	    	return ((IBISPropertySheetTableModel)sheet.getTable().getModel()).getIBISProperties();
	    }
	    
	    public String getComponentName() {
	    	return "MapMetadataProperty";
	    }
	}	
	
	/**
	 * isMenuEnabled is set before addModificationsToUI, and the popup menu built later reads it.
	 */
	protected static class PropertySheetMultipleMetadataPanel extends IBISPropertySheetMetadataPanel {
		private boolean isMenuEnabled = true;
		private IBISJButton addButton;
		private IBISJButton removeButton;
		private static final long serialVersionUID = 1L;

		public PropertySheetMultipleMetadataPanel(boolean enabled) {
			isMenuEnabled = enabled;
			addModificationsToUI();
		}
		
		/**
		 * Type names offered by the add dialog; each name is handed to
		 * PropertyFactory.createProperty and also used as a language key by MyListCellRenderer.
		 */
		public static final String[] DEFAULT_SUPPORTEDTYPES = { "String", "Text", "Integer", "Double", "Date", "TimePeriod", "Cost", "Boolean", "ExternalDocument", 
				"I18NString","I18NText", "I18NDocumentExternal","LinkToObject"};
		
		/**
		 * the supported types, initialised with the default supported types
		 */
		public String[] supportedTypes = DEFAULT_SUPPORTEDTYPES;

		
		/**
		 * setText(null) comes after setAction, which would otherwise put the action's name on the
		 * button, so each button shows only its icon with a tooltip.
		 */
		private void addModificationsToUI() {

			getToolbarPanel().add(new JSeparator(JSeparator.VERTICAL));		
			
			addButton = IBISComponentFactory.createButton().withName("AddElementButton"); 
			addButton.setAction(new AddMultipleElementAction());
			addButton.setUI(new BlueishButtonUI());
			addButton.setText(null);
			addButton.setToolTipText(BasePanel.getLangString("PropertySheetPanelAddProperty"));
			getToolbarPanel().add(addButton);
									
			removeButton = IBISComponentFactory.createButton().withName("DelElementButton"); 
			// The toolbar delete button uses the base panel's DefaultDeletePropertyAction, while
			// the context menu uses getDeleteAction.
			removeButton .setAction(new IBISPropertySheetMetadataPanel.DefaultDeletePropertyAction());
			removeButton.setUI(new BlueishButtonUI());
			removeButton.setText(null);
			removeButton.setToolTipText(BasePanel.getLangString("PropertySheetPanelDeleteProperty"));
			getToolbarPanel().add(removeButton);									
		}
		
		@Override
		protected JPopupMenu getPopupMenu() {
			return new DefaultPropertySheetPopupMenu();
		}
		
		protected class DefaultPropertySheetPopupMenu extends ISPopupMenu {

			private static final long serialVersionUID = 1L;

			/**
			 * A new menu is built each time it is requested, so it reflects the selection at that
			 * moment; add is always enabled, and edit and delete only for a selected, editable
			 * property. With the menu disabled the menu stays empty.
			 */
			public DefaultPropertySheetPopupMenu() {
				if (isMenuEnabled) {
					IBISProperty property = getTable().getSelectedProperty();
					addActionMenuItem(getAddAction());
					addActionMenuItem(getEditItemAction(), property != null && property.isEditable());
					addActionMenuItem(getDeleteAction(), property != null && property.isEditable());
				}
			}
		}
		
		protected AbstractAction getDeleteAction() {
			return new DeleteMultipleElementAction();
		}
		
		protected class DeleteMultipleElementAction extends AbstractToolsetAction {

			private static final long	serialVersionUID	= 1L;

			public DeleteMultipleElementAction() {
				super(	BasePanel.getLangString("PropertySheetPanelDeleteProperty"),ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_metadata-del_16.png"));
				// The Delete key triggers this action through its accelerator.
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			}

			/** react on the JComponents action */
			public void perform( final ActionEvent e ) throws VelnonexException {

				// ask for confirmation before deleting
				if( IBISMessage.getInstance().showQuestion(PropertySheetMultipleMetadataPanel.this,
						BasePanel.getLangString("PropertySheetPanelDeleteDialogQuestion", new String[]{getTable().getSelectedProperty().getName()}),JOptionPane.YES_NO_OPTION) !=JOptionPane.YES_OPTION ){
					// Any answer other than yes, including closing the question, leaves the model
					// untouched.
					return;
				}

				try {
					// The selection is read again after the question, and removal goes through the
					// table model so the sheet and getProperties both drop it.
					IBISProperty metadataToDelete = getTable().getSelectedProperty();
					((IBISPropertySheetTableModel)getTable().getModel()).removeProperty(metadataToDelete);
					
				} catch (Exception t) {
					// Any failure while removing is rethrown as an VelnonexException with an empty
					// message.
					throw new VelnonexException("", t);
				}
			}
		}
		
		protected AbstractAction getEditItemAction() {
			return new DefaultRenameItemAction();
		}
		
		protected class DefaultRenameItemAction extends AbstractToolsetAction {
			private static final long serialVersionUID = 6982938988604274951L;

			public DefaultRenameItemAction() {
				super(BasePanel.getLangString("PropertySheetPanelRenameProperty"));
			}
			
			/** react on the JComponents action */
			public void perform( final ActionEvent event ) throws VelnonexException {
				
				// Renaming copies the property under a new name and swaps it into the model in
				// place of the original.
				IBISProperty oldValue = getTable().getSelectedProperty();
				DefaultEditItemDialog dialogDefault = getEditDialog(); 

				TranslatableText oldTranslatableText = new TranslatableText(oldValue.getName());
				// setPropertyName replaces the field's TranslatableText, so it must run before the
				// language names are added, or they would be dropped.
				dialogDefault.setPropertyName(oldValue.getName());
				if (oldValue.getNames() !=null && oldValue.getNames().size()>0){					
					Map<String, String> i18nNames = oldValue.getNames();
					
					for (Object okey:i18nNames.keySet() ){
						String langKey = (String) okey;
						dialogDefault.addTranslatableAttribute(langKey, i18nNames.get(langKey));
						oldTranslatableText.setAdditionalLanguageText(langKey, i18nNames.get(langKey));
					}
				}
				
				dialogDefault.pack();
				dialogDefault.pack();
				dialogDefault.setLocationRelativeTo(dialogDefault.getOwner());
				dialogDefault.setVisible(true);
				
				if (dialogDefault.isCanceled()) {
					return;
				}
				// The copy takes the trimmed default-language name. The loop below then copies
				// each language's text from the dialog field into the new property's names.
				IBISProperty newValue = oldValue.copy(dialogDefault.getPropertyName());
				IBISTranslatableTextField newTranslatablePropertyName = (IBISTranslatableTextField)dialogDefault.getFirstFocusComponent();
				if (newTranslatablePropertyName!=null && newTranslatablePropertyName.getTranslatableText().hasAdditionalLanguages()){
		    		/*labeltext to all languages*/	    		
		    		Set<String> additionalLanguages = newTranslatablePropertyName.getTranslatableText().getExistingLanguages();		    		
		    		Iterator<String> iter = additionalLanguages.iterator();
		    		while (iter.hasNext()) {
		    			String strLangKey = iter.next();
		    			newValue.setName(strLangKey, newTranslatablePropertyName.getTranslatableText().getLanguageText(strLangKey));
		    		}
		    	}
				
				// in case the name changed, remove the Property and add the new value, which has the new name
				((IBISPropertySheetTableModel)getTable().getModel()).removeProperty(oldValue);
				// oldValue is already removed, so keeping the same name finds no clash. A clash
				// with another property shows an error and puts oldValue back into the model.
				if (((IBISPropertySheetTableModel)getTable().getModel()).containsProperty(newValue.getName())) {
					dialogDefault.showError(dialogDefault.getFirstFocusComponent(), "PropertySheetPanelAddDialogErrorNameExists");
					((IBISPropertySheetTableModel)getTable().getModel()).addProperty(oldValue);
					return;
				}
				
				// The renamed copy is marked new before it is added in place of the removed
				// original.
				newValue.setNew(true);
				((IBISPropertySheetTableModel)getTable().getModel()).addProperty(newValue);				
			}
		}

		protected DefaultEditItemDialog getEditDialog() {
			return new DefaultEditItemDialog();
		}
		
		protected class DefaultEditItemDialog extends AbstractDialog {

			private static final long serialVersionUID = -2432630102105951724L;

			protected IBISTranslatableTextField myPropertyName;
			private String strOldName;
			
			/**
			 * strOldName lets validateDialog accept the unchanged name, and setPropertyName
			 * updates it when the rename action fills in the current name.
			 */
			public DefaultEditItemDialog() {
				super(PropertySheetMultipleMetadataPanel.this);

				buildDialog();
				// buildDialog() has to be called before, else myPropertyName is null. 
				strOldName = myPropertyName.getTranslatableText().getDefaultLanguageText();
				
			}

			public void addTranslatableAttribute(String langKey, String property) {
				myPropertyName.getTranslatableText().setAdditionalLanguageText(langKey, property);
			}
			

			@Override
			protected String getDialogTitle() {
				return getLangString("PropertySheetPanelEditDialogTitle");
			}

			@Override
			protected String getDialogDescription() {
				return null;
			}

			public void setPropertyName(String name) {
				myPropertyName.setTranslatableText(new TranslatableText(name));
				strOldName = name;
			}

			/**
			 * Trimmed, so "  Cost  " is read as "Cost" by validation and by the rename action.
			 */
			public String getPropertyName() {
				return myPropertyName.getTranslatableText().getDefaultLanguageText().trim();	
			}

			@Override
			protected JComponent getFirstFocusComponent() {
				return myPropertyName;
			}
			
			public JComponent getTranslatablePropertyName() {
				return myPropertyName;
			}

			@Override
			protected boolean validateDialog() {
				
				// A name that is empty after trimming is rejected, and the result of showError is
				// returned as the validation outcome.
				if (getPropertyName().length() == 0) {
					return showError(myPropertyName, "PropertySheetPanelAddDialogErrorNameEmpty");
				}
				
				// The duplicate check is skipped when the name equals the one the dialog was
				// opened with.
				if (!strOldName.equals(getPropertyName())) {
					if (((IBISPropertySheetTableModel)getTable().getModel()).containsProperty(getPropertyName())) {
						return showError(myPropertyName, "PropertySheetPanelAddDialogErrorNameExists");
					}
				}
				
				return true;
			}

			@Override
			protected JComponent createInputPane() {
				// Created here because the constructor reads this field right after buildDialog.
				myPropertyName = new IBISTranslatableTextField(new TranslatableText(""), 30, false); 
			    
				DialogPanel panel = new DialogPanel();
				panel.setBorder(INPUT_PANE_BORDER);
				
				panel.addAsRow("PropertySheetPanelAddDialogName", myPropertyName);
				
				return panel;
			}

			public String getComponentName() {
				return "EditDefaultProperty";
			}
		}
		
		@Override
		protected AbstractAction getAddAction() {
			return new AddMultipleElementAction();
		}
		
		protected class AddMultipleElementAction extends AbstractToolsetAction {
			private static final long	serialVersionUID	= 1L;

			public AddMultipleElementAction() {
				super(	BasePanel.getLangString("PropertySheetPanelAddProperty"), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_metadata-add_16.png"));
				// The Insert key triggers this action through its accelerator.
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
			}

			/** react on the JComponents action */
			public void perform( final ActionEvent event ) throws VelnonexException {

				AddMultiplePropertyDialog dialogDefault = getAddMetadataElementDialog();
				dialogDefault.pack();
				dialogDefault.setLocationRelativeTo(dialogDefault.getOwner());
				// The size is set after pack and after positioning, so the dialog is always 400 by
				// 350, but it is placed using its packed size.
				dialogDefault.setSize(400, 350);
				dialogDefault.setVisible(true);
				
				if (dialogDefault.isCanceled()) {
					return;
				}

				// The type comes from the list's raw selected value, not its translated label, and
				// is passed to PropertyFactory.
				IBISProperty prop = PropertyFactory.createProperty(dialogDefault.getPropertyType());
				prop.setName(dialogDefault.getPropertyName());
				IBISTranslatableTextField myTranslatablePropertyName = (IBISTranslatableTextField)dialogDefault.getFirstFocusComponent();
				if (myTranslatablePropertyName!=null && myTranslatablePropertyName.getTranslatableText().hasAdditionalLanguages()){
		    		/*labeltext to all languages*/	    		
		    		Set<String> additionalLanguages = myTranslatablePropertyName.getTranslatableText().getExistingLanguages();		    		
		    		Iterator<String> iter = additionalLanguages.iterator();
		    		while (iter.hasNext()) {
		    			String strLangKey = iter.next();
		    			prop.setName(strLangKey, myTranslatablePropertyName.getTranslatableText().getLanguageText(strLangKey));
		    		}
		    	}
				
				// The new property's value is reset before it is marked new and added to the table
				// model.
				MetadataManagerHelper.resetMetadataValue(prop);
				prop.setNew(true);
				
				((IBISPropertySheetTableModel)getTable().getModel()).addProperty(prop);
				
			}
		}

		protected AddMultiplePropertyDialog getAddMetadataElementDialog() {
			return new AddMultiplePropertyDialog();
		}
		
		protected class AddMultiplePropertyDialog extends AbstractDialog {

			private static final long serialVersionUID = 1L;	
			protected IBISTranslatableTextField myPropertyName;
			protected JList myPropertyType;

			public AddMultiplePropertyDialog() {					
				super(PropertySheetMultipleMetadataPanel.this);			
				
				buildDialog();
				
			}
			
			@Override
			protected String getDialogTitle() {			
				return getLangString("PropertySheetPanelAddDialogTitle");
			}

			@Override
			protected String getDialogDescription() {
				return getLangString("PropertySheetPanelAddDialogInfo");
			} 
			
			public String getPropertyType() {
				return (String)myPropertyType.getSelectedValue();
			}
			
			public String getPropertyName() {
				return myPropertyName.getTranslatableText().getDefaultLanguageText().trim();	
			}

			@Override
			protected JComponent getFirstFocusComponent() {
				return myPropertyName;
			}

			@Override
			protected boolean validateDialog() {
				
				// Unlike the rename dialog, no name is exempt here, since a new property must not
				// share a name with any existing one.
				if (getPropertyName().length() == 0) {
					return showError(myPropertyName, "PropertySheetPanelAddDialogErrorNameEmpty");
				}				
				if (((IBISPropertySheetTableModel)getTable().getModel()).containsProperty(getPropertyName())) {
					return showError(myPropertyName, "PropertySheetPanelAddDialogErrorNameExists");
				}			
				return true;
			}
			
			@Override
			protected JComponent createInputPane() {
				
				// A two-column grid: labels in column 0 take no extra width, the inputs in column
				// 1 take all of it, and only the type list row grows vertically.
				JPanel panel = new JPanel(new GridBagLayout());
				panel.setBorder(INPUT_PANE_BORDER);
				
				GridBagConstraints gbc = new GridBagConstraints();
				
				JLabel propertyNameLabel = new JLabel(BasePanel.getLangString("PropertySheetPanelAddDialogName"));
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.weightx = 0.0;
				gbc.weighty = 0.0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.anchor = GridBagConstraints.WEST;
				gbc.insets.bottom = 5;
				gbc.insets.right = 5;
				panel.add(propertyNameLabel, gbc);
				
				myPropertyName = IBISComponentFactory.createTranslatableTextField(new TranslatableText(""), 
						0).withName("PropertyName");														
				
				gbc.gridx = 1;
				gbc.gridy = 0;
				gbc.weightx = 1.0;
				gbc.weighty = 0.0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.anchor = GridBagConstraints.WEST;
				gbc.insets.bottom = 5;
				gbc.insets.right = 0;
				panel.add(myPropertyName, gbc);
				
				JLabel propertyTypeLabel = new JLabel(BasePanel.getLangString("PropertySheetPanelAddDialogType"));
				propertyTypeLabel.setAlignmentY(TOP_ALIGNMENT);
				gbc.gridx = 0;
				gbc.gridy = 1;
				gbc.weightx = 0.0;
				gbc.weighty = 0.0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.anchor = GridBagConstraints.NORTH;
				gbc.insets.bottom = 5;
				gbc.insets.right = 5;
				panel.add(propertyTypeLabel, gbc);
				
				myPropertyType = new JList(getSupportedPropertyTypes());
				myPropertyType.setVisibleRowCount(8);
				myPropertyType.setCellRenderer(new MyListCellRenderer());
				// preselect the type of the currently selected property
				if (getTable().getSelectedProperty()!=null) {
					// The type matching the selected property's class is preselected and scrolled
					// into view; with no selection the first entry, "String" by default, is
					// chosen.
					myPropertyType.setSelectedValue(PropertyFactory.getInstance().getTypeForClass(getTable().getSelectedProperty().getClass()), true);					
				} else {
					myPropertyType.setSelectedIndex(0);	
				}
				
				// Single selection makes getPropertyType return one type name.
				myPropertyType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
							
				gbc.gridx = 1;
				gbc.gridy = 1;
				gbc.weightx = 1.0;
				gbc.weighty = 1.0;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.anchor = GridBagConstraints.NORTH;
				gbc.insets.bottom = 5;
				gbc.insets.right = 0;
				panel.add(ScrollPaneFactory.createScrollPane(myPropertyType), gbc);									
				return panel;
			}
			
			protected String[] getSupportedPropertyTypes() {
				// Reads the enclosing panel's supportedTypes. That field starts as the same array
				// as DEFAULT_SUPPORTEDTYPES, so changing an element of one changes the other,
				// while assigning a new array to it does not.
				return supportedTypes;
			}
			
			private class MyListCellRenderer
		    	extends DefaultListCellRenderer {
				private static final long	serialVersionUID	= 1L;

				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

					// Only the shown text is translated; getSelectedValue still returns the raw
					// type name.
					setText(getLangString((String) value));
					return this;
				}
		    }

			public String getComponentName() {
				return "AddMultipleMetadataPropertyElement";
			}
		}
	}
}
