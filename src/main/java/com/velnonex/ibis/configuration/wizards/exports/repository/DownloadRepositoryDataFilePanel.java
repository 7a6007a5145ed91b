/*
 * Wizard page where the user picks the local target for downloading one or more repository objects
 * and, with a versioning license, a tag. initializePanel builds an optional tag table above a file
 * field. prepareElementsForModeNew then fills the tag list and a default path, validatePanel
 * checks the choice, and savePanel writes the tag name, target path and zip flag into the wizard
 * model under the three public keys. A single object targets a file named after it; several
 * objects target a folder, or a zip file once the zip checkbox is ticked. Selecting a tag rewrites
 * a .zip path so that the tag name sits before the extension.
 */
package com.velnonex.ibis.configuration.wizards.exports.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.versioning.SelectTagTable;
import com.velnonex.ibis.configuration.wizards.exports.panels.TagInputPanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DownloadRepositoryDataFilePanel extends DefaultWizardBasePanel {

  /**
   * Keys under which savePanel stores its values in the wizard model; DownloadRepositoryDataWizard
   * reads the zip flag and the export file path back with these keys when it finishes.
   */
  public static final String PROPERTY_KEY_ZIPEXPORT = "zip_export";

  public static final String PROPERTY_KEY_TAGNAME = "tag_name";

  public static final String PROPERTY_KEY_EXPORTFILE = "export_file";

  private static final String FILE_EXTENSION_ZIP = ".zip";

  private TagInputPanel fTagInputPanel;

  private FileField fExportFileField;

  /**
   * Only the first node is used, as context for building the tag list, so the list must not be
   * empty when the tag panel exists.
   */
  private List<RepositoryTreeNode> fSelectedNodes;

  private List<RepositoryObject> fSelectedRepositoryObjects;

  /**
   * Created for every selection but only added to the panel when more than one object is
   * downloaded, so for a single object it stays unselected and savePanel stores false.
   */
  private IBISJCheckBox fCkbZipFiles;

  public DownloadRepositoryDataFilePanel(String pTitle, List<RepositoryTreeNode> pNodes, List<RepositoryObject> pRepositoryObjectList) {
    fSelectedNodes = pNodes;
    fSelectedRepositoryObjects = pRepositoryObjectList;
    setTitle(pTitle);
  }
    
  private Component createChooseFilePanel() {
    DialogGroupPanel filePanel = new DialogGroupPanel(getLangString("ExportRepositoryDataFilePanel.Panel.RepositoryData"));
    fCkbZipFiles = IBISComponentFactory.createCheckBox(getLangString("DownloadRepositoryDataFilePanel.Checkbox.DownloadedFileAsZip"))
        .withName("ZipFiles");
    fCkbZipFiles.addItemListener(new ItemListener() {
      
      private final ZipFileFilter zipFileFilter = new ZipFileFilter();
      
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Path as it stands before either branch changes it.
        File selectedFile = new File(getExportFileField().getFile());
        if (e.getStateChange() == ItemEvent.SELECTED) {
          // Zip mode turns the current folder or non-zip file into a default archive path and
          // makes the field a typed, .zip-filtered file choice.
          setZipFilePath(selectedFile);
          getExportFileField().setFileFilter(zipFileFilter);
          getExportFileField().setFolderSelectableOnly(false);
          getExportFileField().setEditable(true);
        }
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          // Folder-only mode cannot hold a file path, so a path that is not an existing folder is
          // reduced to its parent folder.
          if (!selectedFile.isDirectory() && selectedFile.getParent() != null) {
            getExportFileField().setFilePath(selectedFile.getParent());
          }
          getExportFileField().removeFileFilter(zipFileFilter);
          getExportFileField().setFolderSelectableOnly(true);
          getExportFileField().setEditable(false);
        }
      }
    });
    fExportFileField = new FileField(getLangString("Target") + ":", 1);
    if (fSelectedRepositoryObjects.size() == 1) {
      fExportFileField.setFileChooserDialogTitle(BasePanel.getLangString("Repository.DownloadFile.FileChooserTitle.Single"));
    } else {
      fExportFileField.setFileChooserDialogTitle(BasePanel.getLangString("Repository.DownloadFile.FileChooserTitle.Multiple"));
    }
    // Several objects go into one folder, so the field accepts only folders and cannot be typed
    // into until zip mode is turned on.
    if (fSelectedRepositoryObjects.size() > 1) {
      fExportFileField.setFolderSelectableOnly(true);
      fExportFileField.setEditable(false);
    }
    filePanel.addAsRow(fExportFileField);
    if (fSelectedRepositoryObjects.size() > 1) {
      filePanel.addAsRow(fCkbZipFiles);
    }
    return filePanel;
  }

  FileField getExportFileField() {
    return fExportFileField;
  }


  private Component createTagPanel() {
    DialogGroupPanel tagPanel = new DialogGroupPanel(ServerConfiguration.isRevisionEnabled() ? getLangString("WorkflowExport.dialog.tagsTitle.Revision") : getLangString("WorkflowExport.dialog.tagsTitle"), new BorderLayout(5, 5));
    fTagInputPanel = new TagInputPanel();
    // add change listener to the tag input table
    // this listener will change the file path so that it ends with .tagname.zip
    fTagInputPanel.getSelectTagTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Only the final event of a selection change is handled, so the path is rewritten once.
        if (e.getValueIsAdjusting()) { return; }

        SelectTagTable table = fTagInputPanel.getSelectTagTable();

        // The event range spans both the old and the new row, and the end that is not the current
        // selection is taken as the row that lost it. Example: moving from row 2 to row 4 gives
        // first 2, last 4 and selected 4, so row 2 is the deselected row.
        int selectedRow = table.getSelectedRow();
        int deselectedRow = -1;
        if (e.getFirstIndex() != selectedRow) {
          deselectedRow = e.getFirstIndex();
        } else {
          deselectedRow = e.getLastIndex();
        }

        String selectedTagName = table.getSelectedTagName();
        String fileName = getExportFileField().getFile();

        if (deselectedRow != -1) {
          // Column 1 holds the tag name. The old tag is cut off together with its leading dot:
          // "out.v1.zip" with tag "v1" has length 10 and keeps 10 - (2 + 4) - 1 = 3 characters,
          // giving "out.zip".
          String tagName = (String) table.getValueAt(deselectedRow, 1);
          if (tagName != null && fileName.endsWith(tagName + FILE_EXTENSION_ZIP)) {
            fileName = fileName.substring(0, fileName.length() - (tagName.length() + FILE_EXTENSION_ZIP.length()) - 1) + FILE_EXTENSION_ZIP;
            getExportFileField().setFilePath(fileName);
          }
        }

        // The new tag goes before the extension of the already stripped name, so "out.zip" with
        // tag "v2" becomes "out.v2.zip"; paths not ending in .zip are left alone.
        if (selectedRow != -1 && fileName.endsWith(FILE_EXTENSION_ZIP)) {
          fileName = fileName.substring(0, fileName.length() - FILE_EXTENSION_ZIP.length()) + "." + selectedTagName + FILE_EXTENSION_ZIP;
          getExportFileField().setFilePath(fileName);
        }
      }
    });

    tagPanel.add(fTagInputPanel, BorderLayout.CENTER);
    return tagPanel;
  }


  @Override
  public String getDescription() {
    if (fSelectedRepositoryObjects.size() == 1) {
      return getLangString("DownloadRepositoryDataFilePanel.Description.Single");
    } else {
      return getLangString("DownloadRepositoryDataFilePanel.Description.Multiple");
    }
  }

  /**
   * Folder used for the overwrite check: the chosen path itself, or its parent when the path is
   * not an existing directory.
   */
  private File getExportDirectory() {
    File selectedFile = fExportFileField.getSelectedFile();
    if (!selectedFile.isDirectory()) {
      selectedFile = selectedFile.getParentFile();
    }
    return selectedFile;
  }

  @Override
  protected void initializePanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    // Without a versioning license fTagInputPanel stays null, which the other methods check before
    // using it.
    if (CurrentUser.hasVersioningLicensed()) {
      panel.add(createTagPanel(), BorderLayout.CENTER);
    }
    panel.add(createChooseFilePanel(), BorderLayout.SOUTH);
    addCentered(panel);
  }
  
  /**
   * Returns true as soon as the name of any object already exists as an entry in the folder; an
   * empty list gives false.
   */
  private boolean isOverwriting(File pDirectory, List<RepositoryObject> pRepositoryObjects) {
    for (RepositoryObject repositoryObject : pRepositoryObjects) {
      File fileToTest = new File(pDirectory , repositoryObject.getName());
      if (fileToTest.exists()) {
        return true;
      }
    }
    return false;
  }

  /**
   * enables the HEAD tag when the selected repository objects lie inside the global node
   */
  @Override
  protected void prepareComponents() {
    if (fTagInputPanel != null && fSelectedRepositoryObjects.size() > 0) {
      // the first selected object decides whether we are inside the global node
      if (fSelectedRepositoryObjects.get(0).insideGlobal()) {
        fTagInputPanel.enableTagHead();
      }
    }
  }

  @Override
  public void prepareElementsForModeNew() {
    if (fTagInputPanel != null) {
      // The tag list is built from all selected objects, with the first tree node as context.
      fTagInputPanel.setTagList(
          RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(
              fSelectedRepositoryObjects, fSelectedNodes.get(0)));
    }
    // For a single object the default path ends in its name; for several it is just the last
    // chooser folder with a trailing separator.
    String wfDefaultEnd = "";
    if (isSingleDownload()) {
      wfDefaultEnd = fSelectedRepositoryObjects.get(0).getName();
      fExportFileField.setFileName(wfDefaultEnd);
    }
    String initialPath = IBISFileChooser.getLastDirectory().getAbsolutePath() + File.separator;
    fExportFileField.setFilePath(initialPath + wfDefaultEnd);
  }
  
  @Override
  public void savePanel() {
    if (fTagInputPanel != null) {
      // Without a tag panel no tag name is written.
      getModel().setProperty(PROPERTY_KEY_TAGNAME, fTagInputPanel.getTagName());
    }

    getModel().setProperty(PROPERTY_KEY_EXPORTFILE, fExportFileField.getFile());
    getModel().setProperty(PROPERTY_KEY_ZIPEXPORT, fCkbZipFiles.isSelected());
  }

  /**
   * Does nothing unless zip mode is on. An existing .zip file is kept as it is. An existing other
   * file or a folder yields repository.download.zip in that folder, and a path that does not exist
   * falls back to the last chooser folder. Example: the folder /tmp/out becomes
   * /tmp/out/repository.download.zip.
   */
  void setZipFilePath(
      File pSelectedFile) {
    if(!fCkbZipFiles.isSelected()) {
      return;
    }
    String filePath = IBISFileChooser.getLastDirectory().getAbsolutePath() + File.separator;
    // check if the selected path is a file
    if (pSelectedFile.isFile()) {
      // keep an already selected zip file, otherwise use its folder
      if(!pSelectedFile.getName().endsWith(FILE_EXTENSION_ZIP)) {
        filePath = pSelectedFile.getParent() + File.separator;
      } else {
        return;
      }
    } else if (pSelectedFile.isDirectory()){
      filePath = pSelectedFile.getAbsolutePath() + File.separator;
    }
    fExportFileField.setFilePath(filePath + "repository.download" + FILE_EXTENSION_ZIP);
  }

  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();
    // Tag errors are merged into one entry that points at the first faulty component, while file
    // field errors are added one by one without a component.
    if (fTagInputPanel != null) {
      WizardErrors tagErrors = fTagInputPanel.validatePanelWizardErrors();
      if (tagErrors.existErrors()) {
        errors.addError(tagErrors.getErrorsAsString(), tagErrors.getFirstErrorComponent());
      }
    }
    WizardErrors fileErrors = fExportFileField.validateFileFieldWizardErrors();
    if (fileErrors != null) {
      for (String error : fileErrors.getErrors()) {
        errors.addError(error);
      }
    }
    
    // The zip and overwrite checks apply only when more than one object is downloaded.
    if (isMultiDownlod()) {
      // In zip mode the target must be a path to a file, not a folder, and must end in .zip.
      if (fCkbZipFiles.isSelected()) {
        File file = getExportFileField().getSelectedFile();
        if (file == null) {
          errors.addError(getLangString("DownloadRepositoryDataFilePanel.Error.FileNameMissing"), getExportFileField());
        } else if(file.isDirectory()) {
          errors.addError(getLangString("DownloadRepositoryDataFilePanel.Error.SelectAFile"), getExportFileField());
        } else if (!file.getName().endsWith(FILE_EXTENSION_ZIP)) {
          errors.addError(getLangString("DownloadRepositoryDataFilePanel.Error.SelectAZipFile"), getExportFileField());
        }
      } else {
        // check if files exist --> answer NO means DO NOT OVERWRITE
        if (isOverwriting(getExportDirectory(), fSelectedRepositoryObjects)) {
          int result = JOptionPane.showConfirmDialog(this, BasePanel.getLangString("SaveAsQuestion_OverwriteFile"), 
              BasePanel.getLangString("SaveAsQuestion_FileExists"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          // Any answer other than Yes, including closing the dialog, adds an error so that the
          // page cannot be finished.
          if (JOptionPane.YES_OPTION != result) {
            errors.addError(getLangString("DownloadRepositoryDataFilePanel.Error.DoNotOverwriteFile"), getExportFileField());
          }
        }
      }
    }
    
    return errors;
  }

  /**
   * Both count checks tolerate null; an empty list is neither a single nor a multi download.
   */
  private boolean isSingleDownload() {
    return fSelectedRepositoryObjects != null && fSelectedRepositoryObjects.size() == 1;
  }
  
  private boolean isMultiDownlod() {
    return fSelectedRepositoryObjects != null && fSelectedRepositoryObjects.size() > 1;
  }
}
