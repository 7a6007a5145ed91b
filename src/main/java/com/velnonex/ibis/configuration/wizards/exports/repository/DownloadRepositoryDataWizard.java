/*
 * Downloads the selected repository objects, or one given version of a single object, and writes
 * them to the target chosen on the wizard's only page. finishWizard reads the target path and the
 * zip flag saved by DownloadRepositoryDataFilePanel and downloads every object into a fresh
 * temporary folder in the user's workspace. It then zips the files into the target, copies one
 * file to it, or copies several into it as a folder. The temporary folder is deleted at the end
 * whether or not the download worked.
 */
package com.velnonex.ibis.configuration.wizards.exports.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>DownloadRepositoryDataWizard</code>
 */

public class DownloadRepositoryDataWizard extends ExportWizard {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DownloadRepositoryDataWizard.class);
  
  private static final String PANEL_CHOOSE_DESTINATION = "RepositoryFileDownloadDestinationWizardPanel";
  /**
   * Objects to download when no version is given.
   */
  private final List<RepositoryObject> repositoryObjectList;
  /**
   * When set, only this version's object is downloaded, and the version's name is passed as the
   * version to fetch.
   */
  private final transient  RepositoryVersion repositoryVersion;
  
  public DownloadRepositoryDataWizard(List<RepositoryObject> pRepositoryObjectList, 
      RepositoryVersion pRepositoryVersion, List<RepositoryTreeNode> pSelectedRepositoryTreeNodes) {
    repositoryObjectList = pRepositoryObjectList;
    repositoryVersion = pRepositoryVersion;
    String title = BasePanel.getLangString("DownloadRepositoryDataFilePanel.Title"); //NOI18N
    addPanel(PANEL_CHOOSE_DESTINATION, new DownloadRepositoryDataFilePanel(title, pSelectedRepositoryTreeNodes, pRepositoryObjectList));
  }

  @Override
  protected Dimension getWizardSize() {
    // Taller with a versioning license because the page then also shows the tag table.
    if (CurrentUser.hasVersioningLicensed()) {
      return new Dimension(500, 400);
    } else {
      return new Dimension(500, 180);
    }
  }

  @Override
  protected void finishWizard() {

    String repositoryObjectVersion = null;
    List<RepositoryObject> repObjList = new ArrayList<RepositoryObject>();
    // A given version replaces the selection, so only its object is fetched, under the version
    // name; otherwise every listed object is fetched with a null version.
    if (repositoryVersion != null) {
      repObjList.add(repositoryVersion.getObject());
      repositoryObjectVersion = repositoryVersion.getName();
    } else {
      repObjList = repositoryObjectList;
    }
    
    // An empty string and false are the defaults if the page stored nothing.
    String downloadDirAndFileName = getModel().getProperty(DownloadRepositoryDataFilePanel.PROPERTY_KEY_EXPORTFILE, "");
    boolean zipExport = getModel().getBoolProperty(DownloadRepositoryDataFilePanel.PROPERTY_KEY_ZIPEXPORT, false);
    String downloadDir = WorkSpace.getDirectoryUserTmp() + "repository.download" + File.separator;
    File destDir = new File(downloadDir);
    try {
      // Clears a leftover temporary entry; a failure, such as a folder that is not empty, is only
      // logged and the download still goes ahead.
      Files.deleteIfExists(destDir.toPath());
    } catch (IOException e1) {
      Tracer.warn("Unable to delete :" + e1.getMessage());
    }
    destDir.mkdir();
    try {
      RepositoryClient itsClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), 
          CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
      boolean success = true;
      for (RepositoryObject repositoryObject : repObjList) {
        File fileToDownload = new File(downloadDir, repositoryObject.getName());
        MultipartDownloadThread dlThread = itsClient.downloadData(fileToDownload, repositoryObject.getPath(), repositoryObjectVersion);

        MultipartDownloadDialog progressUpdateDialog = new MultipartDownloadDialog(BasePanel.myIBISConfigurationSuite, 
            dlThread,
            "Repository.DownloadFile.DialogTitle",
            "Repository.DownloadFile.DialogDescription");

        progressUpdateDialog.setSize(new Dimension(480, 180));
        progressUpdateDialog.setLocationRelativeToOwner();
        progressUpdateDialog.setVisible(true);
        // Every download is attempted, and success stays true only if all dialogs report success.
        success &= progressUpdateDialog.wasSuccessful();
      }

      if(success) {
        // copy file to selected path
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("Successfully downloaded to [" + destDir + "]");
          Tracer.debug("Export file [" + downloadDirAndFileName + "]");
        }
        // get handle on workspace folder where the files are
        File[] downloadedFiles = new File(downloadDir).listFiles();

        // Zip mode packs the regular files into the target archive. Without it, a single file is
        // copied to the target path itself, and several files are copied by name into the target
        // path as a folder.
        if (zipExport) {
          // copy all files into zip archive
          File zipFile = new File(downloadDirAndFileName);
          List<String> filePathList = new ArrayList<String>();
          for (File fileToZip : downloadedFiles) {
            if (fileToZip.isFile()) {
              filePathList.add(fileToZip.getAbsolutePath());
            } 
          }
          FileUtil.zipFiles(zipFile, filePathList.toArray(new String[filePathList.size()]));
        } else if (downloadedFiles.length == 1) {
          File targetFile = new File(downloadDirAndFileName);
          FileUtil.copyFileWithException(downloadedFiles[0], targetFile);
        } else {
          for (File downloadedFile : downloadedFiles) {
            File targetFile = new File(downloadDirAndFileName, downloadedFile.getName());
            FileUtil.copyFileWithException(downloadedFile, targetFile);
          }
        }

      }
    } catch (Exception ex) {
      Tracer.error("Could not download the repository file.", ex);
      IBISMessage.getInstance().showError(ex);
    } finally {
      // The temporary folder is removed in every case, so only the copies at the target remain.
      FileUtil.deleteDirectory(destDir);
    }
  }

  @Override
  public String getComponentName() {
    return "RepositoryDataDownload";
  }

}
