/*
 * Abstract wizard page that collects the export target file and, when versioning is licensed, a
 * tag to export. initializePanel places an optional tag table above a south panel holding subclass
 * settings and a file field. prepareElementsForModeNew fills the table from the server tag list
 * merged with subclass tag names and selects the initial tag. Choosing a tag rewrites the file
 * name by swapping a tag infix before the extension. savePanel stores the file path and the tag
 * under the public property keys, and validatePanel collects tag and file errors.
 */
package com.velnonex.ibis.configuration.wizards.exports;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.versioning.SelectTagTable;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.exports.panels.TagInputPanel;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public abstract class ExportWizardBaseFilePanel extends DefaultWizardBasePanel {

  /**
   * Model property keys written by savePanel, under which the chosen tag and file are read back
   * from the wizard model.
   */
  public static final String PROPERTY_KEY_EXPORTTAGNAME = "property_export_tagname";
  public static final String PROPERTY_KEY_EXPORTFILE = "property_export_file";

  private FileField fExportFileField;
  /**
   * Stays null without a versioning license; every method here that uses it other than the
   * selection listener checks for null first.
   */
  private TagInputPanel fTagInputPanel;

  public ExportWizardBaseFilePanel(String title) {
    setTitle(title);
  }
  
  @Override
  protected void initializePanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    // Without a versioning license no tag panel is built, so fTagInputPanel stays null.
    if (CurrentUser.hasVersioningLicensed()) {
      panel.add(createTagPanel(), BorderLayout.CENTER);
    }
    panel.add(createSouthPanel(), BorderLayout.SOUTH);
    addCentered(panel);
  }

  private Component createTagPanel() {
    String tagPanelTitle;
    // The tag panel title depends on whether the server has revisions enabled.
    if (ServerConfiguration.isRevisionEnabled()) {
      tagPanelTitle = getTagPanelTitleWithRevision();
    } else {
      tagPanelTitle = getTagPanelTitle();
    }
    DialogGroupPanel tagPanel = new DialogGroupPanel(tagPanelTitle, new BorderLayout(5, 5));
    fTagInputPanel = new TagInputPanel();
    fTagInputPanel.getSelectTagTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Intermediate events fire while the selection is still changing, so only the final event
        // rewrites the file name.
        if (e.getValueIsAdjusting()) {
          return;
        }
        SelectTagTable table = fTagInputPanel.getSelectTagTable();
        int selectedRow = table.getSelectedRow();
        
        
        // hack to handle single selection adjust event weirdness
        // when deselecting a row the event contains the row which is 
        // deselected in FirstRow when its selected LastRow
        int deselectedRow = -1;
        // Whichever end of the event range differs from the current selection is taken as the row
        // that lost selection. For example, a move from row 5 to row 2 gives first 2, last 5 and
        // selected 2, so row 5 is the deselected row.
        if (e.getFirstIndex() != selectedRow) deselectedRow = e.getFirstIndex();
        else deselectedRow = e.getLastIndex();
        
        // Column 1 of the table holds the tag name that is stripped from the old file name; the
        // new tag name is read only when a row is selected.
        String selectedTagName = table.getSelectedTagName();
        String fileName = getExportFileField().getFile();
        //remove old selected tag name
        if (deselectedRow != -1) fileName = removeTagNameFromExportFileName(fileName, (String) table.getValueAt(deselectedRow, 1));
        //add new selected tag name
        if (selectedRow != -1 && !selectedTagName.equals("HEAD")) fileName = addTagNameToExportFileName(fileName, selectedTagName);
        // The old tag is removed before the new one is added, so tags do not pile up: "wf.v1.zip"
        // with v2 selected becomes "wf.v2.zip", while selecting HEAD leaves "wf.zip".
        getExportFileField().setFilePath(fileName);
      }
    });
    tagPanel.add(fTagInputPanel, BorderLayout.CENTER);
    return tagPanel;
  }

  /**
   * Assigns fExportFileField as a side effect; the listener, savePanel and validatePanel read it
   * through getExportFileField, so an override must still set it.
   */
  protected DialogGroupPanel createChooseFilePanel() {
    DialogGroupPanel filePanel = new DialogGroupPanel(getLangString("Target"));
    fExportFileField = createExportFileField();
    filePanel.addAsRow(fExportFileField);
    return filePanel;
  }

  protected FileField createExportFileField() {
    FileField exportFileField = new FileField(getLangString("File")+":", 1);
    exportFileField.setFileChooserDialogTitle(getFileChooserTitle());
    exportFileField.setFileFilter(getFileChooserFilter());
    // The initial file name comes from the subclass; tag infixes are added to it later by the
    // selection listener.
    exportFileField.setFileName(getExportFileName());
    return exportFileField;
  }
  
  protected JPanel createSouthPanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.add(createAdditionalSettingsPanel(), BorderLayout.NORTH);
    panel.add(createChooseFilePanel(), BorderLayout.CENTER);
    return panel;
  }

  private Component createAdditionalSettingsPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    addAdditionalSettings(panel);
    return panel;
  }

  /**
   * overwrite and add additional settings to use in during export 
   * 
   * @param panel
   */
  protected void addAdditionalSettings(JPanel panel) {
    
  }
  
  @Override
  protected void prepareComponents() {

  }
  
  @Override
  public void prepareElementsForModeNew() {
    if (fTagInputPanel != null) {
      fTagInputPanel.setTagList(getTagList());
      fTagInputPanel.getSelectTagTable().setSelectedTagName(getInitialSelectedTagName());
    }
  }
	
  protected abstract String getExportFileName();
  protected abstract String getFileChooserTitle();
  protected abstract String getTagPanelTitle();
  protected abstract String getTagPanelTitleWithRevision();
  protected abstract List<String> getTagNames();
  
  /**
   * get file extension with e.g .zip prefix as in .zip 
   * 
   * @return file extension which is appended to file name
   */
  protected String getDefaultExportFileExtension() {
    // The add and remove helpers put a leading dot in front if an override returns the extension
    // without one.
    return ".zip";
  }
  
  protected FileField getExportFileField() {
    return fExportFileField;
  }
  
  /**
   * overwrite to set a custom file filter
   * 
   * @return the filter, defaults to a ZipFileFilter
   */
  protected FileFilter getFileChooserFilter() {
    return new ZipFileFilter();
  }
   
  public boolean isSetTagName() {
    // Without a tag panel the tag requirement counts as met.
    if (fTagInputPanel == null) return true;
    return fTagInputPanel.hasTagNames();
  }
  
  protected String getInitialSelectedTagName() {
    return "HEAD";
  }

  /**
   * When the server has no tag list for the user or group, a freshly constructed TagList is
   * returned and the local tag names are dropped.
   */
  private TagList getTagList() {
    TagList tagList = new TagList();
    TagList tagListServer = ServerTaglists.getInstance().getTaglist(getUserOrUserGroupName());
    TagList tagListLocal = new TagList();
    List<String> tagNames = getTagNames();
    if (tagNames != null && !tagNames.isEmpty()) {
      tagListLocal.setTagNames(tagNames);
    }
    if (tagListServer != null) {
      // The revision setting is passed through unchanged as the flag to addToTagList.
      if (ServerConfiguration.isRevisionEnabled()) {
        tagList = ServerTaglists.getInstance().addToTagList(tagListServer, tagListLocal, true);
      } else {
        tagList = ServerTaglists.getInstance().addToTagList(tagListServer, tagListLocal, false);
      }
    }
    return tagList;
  }
  
  protected abstract String getUserOrUserGroupName();
  
  protected String addTagNameToExportFileName(String fileName, String tagName) {
    String wfDefaultEnd = getDefaultExportFileExtension();
    if (!wfDefaultEnd.startsWith(".")) wfDefaultEnd = "." + wfDefaultEnd;
    // Only names ending in the extension change: "wf.zip" with tag "v1" gives "wf" + ".v1" +
    // ".zip" = "wf.v1.zip", while "wf.xml" is returned unchanged.
    if (fileName.endsWith(wfDefaultEnd)) {
      return fileName.substring(0, fileName.length() - wfDefaultEnd.length()) + "." + tagName +  wfDefaultEnd;
    }
    return fileName;
  }
  
  protected String removeTagNameFromExportFileName(String fileName, String tagName) {
    String wfDefaultEnd = getDefaultExportFileExtension();
    if (!wfDefaultEnd.startsWith(".")) wfDefaultEnd = "." + wfDefaultEnd;
    if (fileName.endsWith("." + tagName + wfDefaultEnd)) {
      // The cut is the tag length plus the extension length plus one for the dot. For "wf.v1.zip"
      // with "v1" that is 9 - (2 + 4) - 1 = 2, which leaves "wf" and gives "wf.zip".
      return fileName.substring(0, fileName.length() - (tagName.length() + wfDefaultEnd.length()) - 1) + wfDefaultEnd;
    }
    return fileName;
  }

  @Override
  public void savePanel() {
    // The file path is always saved, but the tag name only when a tag panel exists, so a reader
    // may find no tag property.
    getModel().setProperty(PROPERTY_KEY_EXPORTFILE, getExportFileField().getFile());
    if (fTagInputPanel != null) {
      getModel().setProperty(PROPERTY_KEY_EXPORTTAGNAME, fTagInputPanel.getTagName());
    }
  }
  
  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();

    // Any tag panel error is reduced to one localized message tied to the tag panel component.
    if (fTagInputPanel != null && fTagInputPanel.validatePanelWizardErrors().existErrors()) {
      errors.addError(getLangString("Revision.ErrorMessage.NoTagSelected.Export"), fTagInputPanel);
    }
    WizardErrors fileErrors = getExportFileField().validateFileFieldWizardErrors();
    // File field errors are copied one by one, and a null result counts as no errors.
    if (fileErrors != null) {
      for (String error : fileErrors.getErrors()) {
        errors.addError(error);
      }  
    }
    return errors;
  }
  
}
