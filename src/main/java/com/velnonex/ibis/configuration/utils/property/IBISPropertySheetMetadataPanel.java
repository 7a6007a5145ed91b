/*
 * A metadata editor built on the shared property sheet panel, adding a popup menu and actions to
 * add, edit, delete, export, import and deploy metadata properties. Add and edit actions open
 * dialogs, check the typed name against the table model, and then put a property marked new into
 * that model. The edit action also records each rename in a map keyed by the old default-language
 * name. Outside callers read that map and the deletion set, then clear both with
 * clearPropertiesToRenameOrDelete. The dirty flag is set from outside and only blocks the export
 * of a single selected property.
 */
package com.velnonex.ibis.configuration.utils.property;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.metadataregistry.MetadataClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.wizards.deployments.metadata.MetadataDeploymentWizard;
import com.velnonex.ibis.configuration.wizards.imports.metadata.ImportMetadataWizard;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheet;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class IBISPropertySheetMetadataPanel extends IBISPropertySheetPanel implements PropertySheet{

	/**
	 * Message keys offered in the add dialog's type list. The renderer shows each one translated,
	 * and the raw key is passed to PropertyFactory.createProperty.
	 */
	private static final String[] DEFAULT_SUPPORTED_TYPES = { "String", "Text", "Integer", "Double",
   "Date", "TimePeriod", "Cost", "Boolean", "ExternalDocument", "I18NString", "I18NText",
   "I18NDocumentExternal", "LinkToObject", "MultipleMetadata" };

	/**
	 * Filled only through addToDelete and emptied only by clearPropertiesToRenameOrDelete; its
	 * getter returns this set itself, so a caller's changes alter the panel's state.
	 */
	private final Set<TranslatableText> deletionList = new HashSet<TranslatableText>();
	/**
	 * While true, the export-by-name action shows a warning and exports nothing; nothing in this
	 * class sets it back to false.
	 */
	private boolean isDirty;
	/**
	 * Maps an old default-language name to the full new name with its translations. Chained
	 * renames leave one entry per step: renaming A to B and then B to C stores A→B and B→C.
	 */
	private final Map<String, TranslatableText> mapToRenameProperties = new HashMap<String, TranslatableText>();


	/**
	 * Uses an anonymous table whose component name is "DefaultProperties", unlike this panel's own
	 * name "IBISPropertyMetadataSheet".
	 */
	public IBISPropertySheetMetadataPanel() {
		this(new IBISPropertySheetTable() {


			@Override
			public String getComponentName() {
				return "DefaultProperties";
			}

		});
	}


	public IBISPropertySheetMetadataPanel(IBISPropertySheetTable table) {
		super(table);
	}

	public void setDirty(boolean dirty){
		isDirty = dirty;
	}

	@Override
	public String getComponentName() {
		return "IBISPropertyMetadataSheet";
	}

	/**
	 * Returns the live map rather than a copy, so the caller sees edits made later and can modify
	 * the pending renames.
	 */
	public Map<String, TranslatableText> getPropertiesToRename(){
		return mapToRenameProperties;
	}

	public Set<TranslatableText> getPropertiesToDelete(){
		return deletionList;
	}

	/**
	 * Empties both the pending deletions and the pending renames in one call.
	 */
	public void clearPropertiesToRenameOrDelete(){
		deletionList.clear();
		mapToRenameProperties.clear();
	}

	/**
	 * Overwrites any earlier entry for the same old name.
	 */
	public void addToRename(String oldName, TranslatableText newName){
		mapToRenameProperties.put(oldName, newName);
	}

	public void addToDelete(TranslatableText tt){
		deletionList.add(tt);
	}

	@Override
	protected JPopupMenu getPopupMenu() {
		return new DefaultPropertySheetPopupMenu();
	}

	public AbstractAction getExportAction(){
		return new DefaultExportAction();
	}

	public AbstractAction getExportBySelectedNameAction() {
		return new DefaultExportBySelectedNameAction();
	}

	public AbstractAction getDeployBySelectedNameAction() {
		return new DefaultDeployBySelectedNameAction();
	}

	public AbstractAction getDeployAction(){
		return new DefaultDeployAction();
	}

	public AbstractAction getImportAction(){
		return new DefaultImportAction();
	}

	protected AbstractAction getEditAction() {
		return new DefaultEditPropertyAction();
	}

	@Override
	protected AbstractAction getDeleteAction() {
		 return new DefaultDeletePropertyAction();
	}

	@Override
	protected AbstractAction getAddAction() {
		 return new DefaultAddPropertyAction();
	}

	protected DefaultAddPropertyDialog getAddMetadataDialog(){
		 return new DefaultAddPropertyDialog();
	}

	protected static class DefaultExportAction extends AbstractToolsetAction{

		/**
		 * This default action exports all metadata.
		 */
		public DefaultExportAction() {
			super(BasePanel.getLangString("PropertySheetPanelExportProperty"));
		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			// save file
			Frame parent = BasePanel.myIBISConfigurationSuite.getParentFrame();
			// Only this whole-set export adds the zip filter; the single-property export below
			// does not.
			IBISFileChooser fileChooser = new IBISFileChooser();
			fileChooser.addChoosableFileFilter(new ZipFileFilter());
			// Proposes "metadata.zip" in the chooser's current directory as the default target.
			fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), "metadata.zip"));
			// Any result other than approve, such as cancel or an error, ends the action with no
			// export.
			int returnval = fileChooser.showSaveDialog(parent);
			if (returnval != IBISFileChooser.APPROVE_OPTION){
				return;
			}
			File file = fileChooser.getSelectedFile();
			// Stops here if FileUtil reports that the chosen path cannot be written.
			if (!FileUtil.isFileWritable(parent, file.getAbsolutePath())){
				return;
			}

			// The client is built from the current user's name, client UID and additional user
			// group.
			MetadataClient client = new MetadataClient(IBISClient.getInstance(),
					CurrentUser.getName(),
					CurrentUser.getClientUID(),
					CurrentUser.getUsedAdditionalUserGroup());
			MultipartDownloadThread exportThread = client.exportMetadata(file);
			// The download runs on its own thread, so perform returns before the file has been
			// written.
			exportThread.start();
		}

	}

	protected static class DefaultImportAction extends AbstractToolsetAction {

		/**
		 * This default action imports metadata from one or several files.
		 */
		public DefaultImportAction() {
			super(BasePanel.getLangString("PropertySheetPanelImportProperty"));
		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			ImportMetadataWizard wizard = new ImportMetadataWizard();
			wizard.showWizard();
		}

	}

	/**
	 * Built new each time the popup opens, so item states match the selection at that moment.
	 */
	protected class DefaultPropertySheetPopupMenu extends ISPopupMenu{

		public DefaultPropertySheetPopupMenu(){
			super();

			// When modification is disabled, the menu is returned with no items at all.
			if(!featureModifyEnabled){
				return;
			}

			// Most items below are enabled only if a property is selected and editable; copy needs
			// only a selection, and add is always enabled.
			IBISProperty property = getTable().getSelectedProperty();

			addActionMenuItem(getAddAction());
			addActionMenuItem(getEditAction(), property != null && property.isEditable());
			addSeparator();
			addActionMenuItem(getCopyAction(), property != null);
			// Hook for subclasses; its items go after copy and before the separator that precedes
			// delete.
			appendOtherContextMenuItems();
			addSeparator();

			addActionMenuItem(getDeleteAction(), property != null && property.isEditable());
			addSeparator();
			addActionMenuItem(getExportBySelectedNameAction(), property != null && property.isEditable());
			addActionMenuItem(getDeployBySelectedNameAction(), property != null && property.isEditable());
		}

		protected void appendOtherContextMenuItems(){
			//do nothing
		}
	}

	protected class DefaultExportBySelectedNameAction extends AbstractToolsetAction {

		/**
		 * This default action exports the selected metadata (one metadata ).
		 */
		public DefaultExportBySelectedNameAction(){
			super(BasePanel.getLangString("PropertySheetPanelExportProperty"));

		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {

			// Stops with an information message while the panel is marked dirty.
			if(isDirty){
				IBISMessage.getInstance().showInformation(BasePanel.getLangString("ExportMetadataDirtyWarning"));
				return;
			}

			Frame parent = BasePanel.myIBISConfigurationSuite.getParentFrame();
			// Assumes a property is selected; the popup menu enables this item only when one is
			// selected and editable.
			String propertyName = getTable().getSelectedProperty().getName();

			IBISFileChooser fileChooser = new IBISFileChooser();
			// Proposes a zip named after the property, e.g. "Cost.zip", in the chooser's current
			// directory.
			File defaultZipFile = new File(fileChooser.getCurrentDirectory(), propertyName + ".zip");
			fileChooser.setSelectedFile(defaultZipFile);
			int returnval = fileChooser.showSaveDialog(parent);
			if (returnval != IBISFileChooser.APPROVE_OPTION){
				return;
			}

			File selectedFile = fileChooser.getSelectedFile();
			if (!FileUtil.isFileWritable(parent, selectedFile.getAbsolutePath())){
				return;
			}

			// A one-element set, so the client exports only this property's name.
			Set<String> metadataToSave = new HashSet<String>();
			metadataToSave.add(propertyName);
			MetadataClient client = new MetadataClient(IBISClient.getInstance(),
					CurrentUser.getName(),
					CurrentUser.getClientUID(),
					CurrentUser.getUsedAdditionalUserGroup());
			MultipartDownloadThread exportThread = client.exportMetadata( selectedFile, metadataToSave);
			exportThread.start();
		}

	}

	/**
	 * Deploys only the selected property's name; with no selection the list stays empty and no
	 * wizard opens.
	 */
	private class DefaultDeployBySelectedNameAction extends AbstractToolsetAction {

		public DefaultDeployBySelectedNameAction(){
			super(BasePanel.getLangString("PropertySheetPanelDeployProperty"));
		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			List<String> metaDataListToDeploy = new LinkedList<String>();
			//get the selected property
			IBISProperty selectedProperty = getTable().getSelectedProperty();
			if(selectedProperty != null){
				//add the metadataname to the selected metadata list
				metaDataListToDeploy.add(selectedProperty.getName());
			}

			//if no property is selected nothing happen
			if(!metaDataListToDeploy.isEmpty()){
				//call metadata deployment wizard
				MetadataDeploymentWizard wizard = new MetadataDeploymentWizard(metaDataListToDeploy);
				wizard.showWizard();
			}
		}
	}


	/**
	 * Hands the deployment wizard a fixed one-entry list holding a literal string instead of a
	 * selected name.
	 */
	private static class DefaultDeployAction extends AbstractToolsetAction {

		public DefaultDeployAction(){
			super(BasePanel.getLangString("PropertySheetPanelDeployProperty"));
		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			List<String> emptyList = new LinkedList<String>();
			emptyList.add("@@@");
			MetadataDeploymentWizard wizard = new MetadataDeploymentWizard(emptyList);
			wizard.showWizard();
		}

	}

   /**
    * Renames a property and edits its translations by swapping in a copy, then records the rename
    * for later processing.
    */
   protected class DefaultEditPropertyAction extends AbstractToolsetAction {

      public DefaultEditPropertyAction() {
         super(BasePanel.getLangString("PropertySheetPanelEditProperty"));
      }

      @Override
      public void perform(ActionEvent event) throws VelnonexException {
       //Get Old Property
         IBISProperty oldValue = getTable().getSelectedProperty();

         // Obtained through an overridable factory so subclasses can supply their own edit dialog.
         DefaultEditPropertyDialog dialogDefault = getEditDialog();

		// Captures the name and translations before the edit, because the rename map is keyed by
		// this old default-language text.
		TranslatableText oldTranslatableText = new TranslatableText(oldValue.getName());
		dialogDefault.setPropertyName(oldValue.getName());

         // Seeds both the dialog field and the saved old text with each language entry of the
         // existing property.
         if(oldValue.getNames() != null && !oldValue.getNames().isEmpty()){
             Map<String,String> i18nNames = oldValue.getNames();
             for (String langKey : i18nNames.keySet()) {
                 dialogDefault.addTranslatableAttribute(langKey, i18nNames.get(langKey));
                 oldTranslatableText.setAdditionalLanguageText(langKey, i18nNames.get(langKey));
          }

         }

         dialogDefault.pack();
         dialogDefault.pack();
         dialogDefault.setLocationRelativeTo(dialogDefault.getOwner());
         dialogDefault.setVisible(true);
         // A cancelled dialog leaves the model and the rename map untouched.
         if (dialogDefault.isCanceled()) {
            return;
         }

         // The copy carries the new default name; its other language names remain as copy produced
         // them unless replaced below.
         IBISProperty newValue = oldValue.copy(dialogDefault.getPropertyName());
         IBISTranslatableTextField newTranslatablePropertyName = (IBISTranslatableTextField) dialogDefault.getFirstFocusComponent();
		 TranslatableText newTranslatableText = newTranslatablePropertyName.getTranslatableText();
         // Language names are replaced only when the edited text has additional languages;
         // otherwise the copy's names are left alone.
         if(newTranslatablePropertyName.getTranslatableText().hasAdditionalLanguages()){
        	Set<String> additionalLanguages = newTranslatablePropertyName.getTranslatableText().getExistingLanguages();
           // Clears old language names first, so a language removed in the dialog does not survive
           // on the copy.
           if(newValue.getNames() != null){
        	   newValue.getNames().clear();
           }
			for (String strLangKey : additionalLanguages) {
				newValue
						.setName(
								strLangKey,
								newTranslatablePropertyName.getTranslatableText()
										.getLanguageText(strLangKey));
			}
         }
		((IBISPropertySheetTableModel) getTable().getModel()).removeProperty(oldValue);
		// The old property has just been removed, so keeping the same name passes this check. A
		// clash with another property restores the old property and shows an error.
		if (((IBISPropertySheetTableModel) getTable().getModel()).containsProperty(
		            newValue.getName())) {
		      dialogDefault.showError(dialogDefault.getFirstFocusComponent(),
		            "PropertySheetPanelAddDialogErrorNameExists");
		            ((IBISPropertySheetTableModel) getTable().getModel()).addProperty(
		            oldValue);
		            return;
		         }
		// The replacement is flagged new and added to the model, so the table holds the renamed
		// copy instead of the original.
		newValue.setNew(true);
		((IBISPropertySheetTableModel) getTable().getModel()).addProperty(
		         newValue);
		// Recorded even when only the translations changed, for example "Cost" → "Cost" with a new
		// language entry.
		mapToRenameProperties.put(oldTranslatableText.getDefaultLanguageText(), newTranslatableText);
      }

      protected DefaultEditPropertyDialog getEditDialog() {
         return new DefaultEditPropertyDialog();
      }

      /**
       * Single-field dialog holding the property name as a translatable text.
       */
      protected class DefaultEditPropertyDialog extends AbstractDialog {

         private static final int COLUMNS = 30;

         protected IBISTranslatableTextField myPropertyName;
         /**
          * The name before editing; the constructor sets it from the empty field, then
          * setPropertyName replaces it.
          */
         private String strOldName;

         public DefaultEditPropertyDialog() {
            super(IBISPropertySheetMetadataPanel.this);
            buildDialog();
            // buildDialog must run first, because it creates myPropertyName via createInputPane.
            strOldName = myPropertyName.getTranslatableText().getDefaultLanguageText();
         }

         public void addTranslatableAttribute(String langKey, String property){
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

         public String getPropertyName() {
            // Trimmed, so a name of only spaces counts as empty during validation.
            return myPropertyName.getTranslatableText().getDefaultLanguageText().trim();
         }

         public void setPropertyName(String name){
        	 this.myPropertyName.setTranslatableText(new TranslatableText(name));
        	 strOldName = name;
         }

         @Override
         protected JComponent getFirstFocusComponent() {
            return myPropertyName;
         }

         public JComponent getTranslatablePropertyName(){
        	 return myPropertyName;
         }

         /**
          * Returning false from showError keeps the dialog open for correction.
          */
         @Override
         protected boolean validateDialog() {
            if (getPropertyName().isEmpty()) {
               return showError(myPropertyName,
               "PropertySheetPanelAddDialogErrorNameEmpty");
            }

            // The duplicate check applies only if the name changed. The old property is still in
            // the model while the dialog is open, so an unchanged name would otherwise match
            // itself.
            if (!strOldName.equals(getPropertyName())){

            	if(((IBISPropertySheetTableModel) getTable().getModel()).containsProperty(getPropertyName())){
            		return showError(myPropertyName,
                       "PropertySheetPanelAddDialogErrorNameExists");
            	}
            }

            return true;
         }

         @Override
         protected JComponent createInputPane() {

            // Created with 30 columns and an empty initial text, which setPropertyName then
            // replaces.
            myPropertyName = new IBISTranslatableTextField(new TranslatableText(""), COLUMNS, false);

            DialogPanel panel = new DialogPanel();
            panel.setBorder(INPUT_PANE_BORDER);
            panel.addAsRow("PropertySheetPanelAddDialogName", myPropertyName);

            return panel;
         }

         @Override
         public String getComponentName() {
            return "EditDefaultProperty";
         }
      }
   }

	/**
	 * Changes only the label, the metadata icon and the Delete key accelerator; deleting is done
	 * by the inherited action.
	 */
	protected class DefaultDeletePropertyAction extends
			IBISPropertySheetPanel.DefaultDeletePropertyAction {

		public DefaultDeletePropertyAction() {
			super(
					BasePanel.getLangString("PropertySheetPanelDeleteProperty"),
					ImageServer
							.getInstance()
							.getImageIcon(
									"16x16/colored/context-menu_metadata-del_16.png"));
			// A modifier mask of 0 binds the plain Delete key.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}
	}

   /**
    * Creates a property of the chosen type with the typed name and translations, clears its value,
    * and adds it to the model.
    */
   private  class DefaultAddPropertyAction extends IBISPropertySheetPanel.DefaultAddPropertyAction {

	   /**
	    * Fixed dialog size applied after packing: 400 pixels wide, 376 high.
	    */
	   private static final int WIDTH = 400;
		private static final int HEIGHT = 376;

      public DefaultAddPropertyAction() {
         super(BasePanel.getLangString("PropertySheetPanelAddProperty"),
               	ImageServer.getInstance()
						.getImageIcon("16x16/colored/context-menu_metadata-add_16.png") );
         putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
      }

      @Override
      public void perform(ActionEvent event) throws VelnonexException {
         // Uses the overridable factory, so subclasses can supply a different type list or layout.
         DefaultAddPropertyDialog dialogDefault = getAddMetadataDialog();

         dialogDefault.pack();
         dialogDefault.setLocationRelativeTo(dialogDefault.getOwner());
			// The position was computed from the packed size before this resize, so the dialog is
			// not re-centred for 400 by 376.
			dialogDefault.setSize(WIDTH, HEIGHT);
         dialogDefault.setVisible(true);
         if (dialogDefault.isCanceled()) {
            return;
         }

         // The type is the untranslated key chosen in the list, for example "Integer", which
         // PropertyFactory turns into a property instance.
         IBISProperty prop = PropertyFactory.createProperty(dialogDefault.getPropertyType());
         prop.setName(dialogDefault.getPropertyName());

         // The dialog's first focus component is its name field; each additional language text
         // from it is copied onto the new property.
         IBISTranslatableTextField myTranslatablePropertyName = (IBISTranslatableTextField) dialogDefault.getFirstFocusComponent();
         if(myTranslatablePropertyName != null){
            if(myTranslatablePropertyName.getTranslatableText().hasAdditionalLanguages()){


               Set<String> additionalLanguages = myTranslatablePropertyName.getTranslatableText().getExistingLanguages();
					for (String strLangKey : additionalLanguages) {
						prop.setName(strLangKey, myTranslatablePropertyName.getTranslatableText()
						      .getLanguageText(strLangKey));
					}
            }
         }

         // Clears the new property's value through the helper before it goes into the table.
         MetadataManagerHelper.resetMetadataValue(prop);

         // Flags the property as new and adds it to the table model without any further duplicate
         // check; validateDialog already refused existing names.
         prop.setNew(true);
         ((IBISPropertySheetTableModel) getTable().getModel()).addProperty(prop);
      }
   }

   /**
    * Dialog with a name field and a single-choice type list; validation blocks empty or existing
    * names.
    */
   protected class DefaultAddPropertyDialog extends AbstractDialog {

      protected IBISTranslatableTextField myPropertyName;
      /**
       * Holds message keys rather than display text; the renderer translates them only for
       * display.
       */
      protected JList<String> myPropertyType;

      public DefaultAddPropertyDialog() {
         super(IBISPropertySheetMetadataPanel.this);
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

      /**
       * Returns the selected key, e.g. "Boolean", not its translated label.
       */
      public String getPropertyType() {
         return myPropertyType.getSelectedValue();
      }

      public String getPropertyName() {
         return myPropertyName.getTranslatableText().getDefaultLanguageText().trim();
      }

      @Override
      protected JComponent getFirstFocusComponent() {
         return myPropertyName;
      }

      /**
       * Unlike the edit dialog, any existing name is refused, because a new property has no old
       * name to keep.
       */
      @Override
      protected boolean validateDialog() {
         if (getPropertyName().isEmpty()) {
            return showError(myPropertyName,
            "PropertySheetPanelAddDialogErrorNameEmpty");
         }

         if (((IBISPropertySheetTableModel) getTable().getModel()).containsProperty(
               getPropertyName())) {
            return showError(myPropertyName,
            "PropertySheetPanelAddDialogErrorNameExists");
         }
         return true;
      }

      @Override
      protected JComponent createInputPane() {
         // Two-column GridBag: labels in column 0, inputs in column 1, which takes all the extra
         // width.
         JPanel panel = new JPanel(new GridBagLayout());
         panel.setBorder(INPUT_PANE_BORDER);
         GridBagConstraints gbc = new GridBagConstraints();
         JLabel propertyNameLabel = new JLabel(BasePanel.getLangString("PropertySheetPanelAddDialogName"));

         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.weightx = 0;
         gbc.weighty = 0;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.anchor = GridBagConstraints.WEST;
         gbc.insets.bottom = 5;
         gbc.insets.right = 5;
         panel.add(propertyNameLabel, gbc);

         myPropertyName = IBISComponentFactory.createTranslatableTextField(new TranslatableText("") , 0).withName("PropertyName");
         gbc.gridx = 1;
         gbc.gridy = 0;
         gbc.weightx = 1;
         gbc.weighty = 0;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.anchor = GridBagConstraints.WEST;
         gbc.insets.bottom = 5;
         gbc.insets.right = 0;
         panel.add(myPropertyName, gbc);

         JLabel propertyTypeLabel = new JLabel(BasePanel.getLangString("PropertySheetPanelAddDialogType"));
         propertyTypeLabel.setAlignmentY(TOP_ALIGNMENT);
         gbc.gridx = 0;
         gbc.gridy = 1;
         gbc.weightx = 0;
         gbc.weighty = 0;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.anchor = GridBagConstraints.NORTH;
         gbc.insets.bottom = 0;
         gbc.insets.right = 5;
         panel.add(propertyTypeLabel, gbc);

         // Built from the overridable type list, showing eight rows before it scrolls.
         myPropertyType = new JList<String>(getSupportedPropertyTypes());
         myPropertyType.setVisibleRowCount(8);
         myPropertyType.setCellRenderer(new MyListCellRenderer());
         // Preselects the selected property's type, mapped from its class by PropertyFactory; with
         // no selection the first entry, "String" in the default list, is chosen.
         if (getTable().getSelectedProperty() != null) {
            myPropertyType.setSelectedValue(PropertyFactory.getInstance().getTypeForClass(
                  getTable().getSelectedProperty().getClass()), true);
         } else {
            myPropertyType.setSelectedIndex(0);
         }
         myPropertyType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         gbc.gridx = 1;
         gbc.gridy = 1;
         gbc.weightx = 1;
         // The type list is the only cell with vertical weight and fills both ways, so it takes
         // the dialog's extra height.
         gbc.weighty = 1;
         gbc.fill = GridBagConstraints.BOTH;
         gbc.anchor = GridBagConstraints.NORTH;
         gbc.insets.bottom = 5;
         gbc.insets.right = 0;
         panel.add(ScrollPaneFactory.createScrollPane(myPropertyType), gbc);

         return panel;
      }

      /**
       * Hook for subclasses to offer other type keys; each one must be a key PropertyFactory
       * accepts and getLangString can translate.
       */
      protected String[] getSupportedPropertyTypes() {
         return DEFAULT_SUPPORTED_TYPES;
      }

      @Override
      public String getComponentName() {
         return "AddDefaultMetadataProperty";
      }

      /**
       * Shows each type key through getLangString while the list model keeps the raw key.
       */
      private class MyListCellRenderer extends DefaultListCellRenderer {

         @Override
         public Component getListCellRendererComponent(JList list, Object value,
               int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Replaces the text the superclass set from the raw value with its translation; the
            // colours and borders set by the superclass stay as they are.
            setText(getLangString((String) value));
            return this;
         }
      }
   }
}
