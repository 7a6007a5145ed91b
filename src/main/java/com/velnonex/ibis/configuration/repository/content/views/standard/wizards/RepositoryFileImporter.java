/*
 * Imports one local file or directory into a repository directory for the current user. A caller
 * builds the importer with the source file and the target directory path, may set the name, type,
 * encoding, comments, anonymous flag, watch-point variables and content through the setters, and
 * then calls doImport. For a file, doImport fetches the existing repository object or builds a new
 * RepositoryFile, sets its path and saves the content. Names ending in ".wpf" go through
 * WatchPointRepositoryUtil. Any other file is updated or created through GenericRepositoryAccess.
 * For a directory, doImport makes sure the target directory exists and hands the upload of its
 * contents to a RepositoryDirectoryUploadDialog.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.actions.RepositoryDirectoryUploadDialog;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class RepositoryFileImporter {

   private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryFileImporter.class);

   private File fFileToImport;
   /**
    * Overrides the repository name when set; otherwise the source file's own name is used.
    */
   private String fFileName;
   private String fMimeType;
   private String fEncoding;
   private String fRepositoryDirectoryPath;
   /**
    * Passed along as the commit comment on save, while fComment only becomes the description of a
    * newly built object.
    */
   private String fCommitComment;
   private String fComment;
   private boolean fAnonymous;
   private IBISPropertyHandler fWpfVariables;
   /**
    * When set, this stream is saved instead of the bytes of fFileToImport.
    */
   private InputStream fRepositoryFileInputStream;

   /**
    * Every optional field gets a default first, so doImport works with only the file and target
    * path given.
    */
   public RepositoryFileImporter(File fileToImport, String repositoryDirectoryPath) {
      fFileToImport = null;
      fFileName = "";
      fMimeType = "";
      fEncoding = "";
      fRepositoryDirectoryPath = "";
      fCommitComment = "";
      fComment = "";
      fWpfVariables = null;
      fAnonymous = false;
      fRepositoryFileInputStream = null;

      fFileToImport = fileToImport;
      fRepositoryDirectoryPath = repositoryDirectoryPath;
   }

   public void doImport() throws VelnonexException {
      // A null source file makes the import a silent no-op rather than an error.
      if (fFileToImport == null) return;

      if (fFileToImport.isDirectory()) {
         addRepositoryDirectory();
      } else {
         addRepositoryFile();
      }
   }

   private void addRepositoryFile() throws VelnonexException {
      try {
         // For an existing object, the mime type, encoding, anonymous flag and comment given here
         // are ignored, because getRepositoryObject returns the fetched object unchanged.
         RepositoryObject repObj = getRepositoryObject(getParentPath(), getFileName(),
                                                       fMimeType, fEncoding, fAnonymous,
                                                       fComment);
         // Path is parent plus name, e.g. parent "/a" and name "x.xml" give "/a/x.xml".
         repObj.setPath(getParentPath() + "/" + repObj.getName());
         // The suffix check is case-sensitive, so "X.WPF" takes the ordinary save path.
         if (repObj.getName().endsWith(".wpf")) {
            // use watch point save function for wpf files in order to transfer variables to repository
            WatchPointRepositoryUtil.saveToRepository(repObj, getFileContent(), fWpfVariables, fCommitComment);
         }
         else {
            addRepositoryFile(repObj, getParentPath(), getFileContent(), fCommitComment);
         }
      } catch (FileNotFoundException e) {
         Tracer.error("Failed to write repository file: ", e);
         throw new VelnonexException("IError", e);
      }
   }

   private void addRepositoryDirectory() throws VelnonexException {
      RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
              CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
      // The directory name honours a name set through setFileName, and an existing directory is
      // reused rather than recreated.
      if (!client.existsChild(getParentPath(), getFileName())) {
         client.createDirectory(getParentPath(), getFileName());
      }
      //calculate parameters for remote RepositoryDirectoryUploadDialog and open a temporary one
      String newParentPath = getParentPath() + "/" + getFileName();

      RepositoryDirectoryUploadDialog dirUpload = new RepositoryDirectoryUploadDialog(BasePanel.myIBISConfigurationSuite, client, newParentPath, fFileToImport, fAnonymous);
      dirUpload.setLocationRelativeToOwner();
      dirUpload.setVisible(true);
   }

   private void addRepositoryFile(RepositoryObject repositoryObject, String parentPath, InputStream content, String commitComment) throws VelnonexException {
      RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
              CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
      // The existence check picks between updating the stored object and creating a new child
      // under parentPath.
      if (client.existsChild(parentPath,
              repositoryObject.getName())) {
         GenericRepositoryAccess.getInstance(CurrentUser.getName()).saveRepositoryObject(repositoryObject, content, commitComment);
      } else {
         GenericRepositoryAccess.getInstance(CurrentUser.getName()).saveNewRepositoryObject(repositoryObject, parentPath, content, commitComment);
      }
   }

   private RepositoryObject getRepositoryObject(String repositoryDirectoryPath, final String fileName, String mimeType, String encoding, boolean isAnonymousReadable, String comment) throws VelnonexException {
      RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
              CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
      // An existing child is fetched by its full path and returned as it is.
      if (client.existsChild(repositoryDirectoryPath, fileName)) {
         return client.getObject(repositoryDirectoryPath + "/" + fileName);
      }

      // A new object is only built locally here; nothing is stored until the caller saves it.
      RepositoryFile repFile = new RepositoryFile(fileName);
      repFile.setAnonymousReadable(isAnonymousReadable);
      repFile.setContentEncoding(encoding);
      repFile.setContentType(mimeType);
      repFile.setDescription(comment);
      return repFile;
   }

   private String getParentPath() {
      return fRepositoryDirectoryPath;
   }

   private InputStream getFileContent() throws FileNotFoundException {
      // Without a preset stream, each call opens a new FileInputStream on the source file.
      if (fRepositoryFileInputStream == null)
         return new FileInputStream(fFileToImport);
      else return fRepositoryFileInputStream;
  }

   private String getFileName() {
      if (StringUtil.isSet(fFileName)) {
         return fFileName;
      } else {
         return fFileToImport.getName();
      }
   }

   public void setFileName(String fileName) {
      fFileName = fileName;
   }

   public void setMimeType(String mimeType) {
      fMimeType = mimeType;
   }

   public void setEncoding(String encoding) {
      fEncoding = encoding;
   }

   public void setAnonymous(boolean anonymous) {
      fAnonymous = anonymous;
   }

   public void setWpfVariables(IBISPropertyHandler fWpfVariables) {
      this.fWpfVariables = fWpfVariables;
   }

   public void setCommitComment(String commitComment) {
      fCommitComment = commitComment;
   }

   public void setComment(String comment) {
      fComment = comment;
   }

   public void setContent(InputStream repositoryFileInputStream) {
      fRepositoryFileInputStream = repositoryFileInputStream;
   }

}
