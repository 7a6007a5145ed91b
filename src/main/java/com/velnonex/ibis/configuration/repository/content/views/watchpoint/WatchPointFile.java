package com.velnonex.ibis.configuration.repository.content.views.watchpoint;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.xsltext.Misc;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * This class represent the graphical content of a watchpoint file. <br/><br/>
 *
 * <p/>
 * <pre>
 * - watchpoint.zip
 *    - message.dat
 *    -	variables.xml
 * </pre>
 *
 */
public class WatchPointFile implements Closeable {

  /**
   * tracer
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(WatchPointFile.class);

  /**
   * These names are matched by suffix against the unzipped paths, and their order in
   * getWatchPointFileContentList pairs them with the streams in saveToRepository.
   */
  private static final String WATCH_POINT_ZIP_DATA_STREAM_FILE = "message.dat";
  private static final String WATCH_POINT_ZIP_VARIABLE_STREAM_FILE = "variables.xml";

  private File dataStreamFile = null;
  private IBISPropertyHandler variablesPropertyHandler = null;

  private RepositoryObject watchPointRepositoryObject = null;
  private File watchPointZipFile = null;
  private InputStream watchPointStream = null;

  private InputStream inputDataStream = null;

  private File temporaryDirectory = null;

  private String tagName = null;

  /**
   * @return The content files which have to contain the watch point file.
   */
  public static String[] getWatchPointFileContentList() {
    // Returns a new array on each call, so a caller that changes it does not affect later calls.
    // The order is data first, then variables.
    return new String[]{WATCH_POINT_ZIP_DATA_STREAM_FILE,
            WATCH_POINT_ZIP_VARIABLE_STREAM_FILE};
  }

  /**
   * Creates a watch point file for the given repository object.
   *
   * @param watchPointRepositoryObject repository object for a watchpoint file.
   */
  public WatchPointFile(RepositoryObject watchPointRepositoryObject) {
    this(watchPointRepositoryObject, null);
  }

  /**
   * Creates a watch point file for the given repository object.
   *
   * @param watchPointRepositoryObject repository object for a watchpoint file.
   */
  public WatchPointFile(RepositoryObject watchPointRepositoryObject, String tagName) {
    this.watchPointRepositoryObject = watchPointRepositoryObject;
    this.tagName = tagName;
  }

  /**
   * Creates a watch point file for the given File containing all the information from the watchpoint.
   *
   * @param watchPointFile file containing a zip file with the watchpoint information.
   */
  public WatchPointFile(File watchPointFile) {
    // Only one source is used when unzipping, with the zip file first, then the repository object,
    // then the stream.
    this.watchPointZipFile = watchPointFile;
  }

  /**
   * Creates a watch point file for the given inputStream.
   *
   * @param watchPointStream inputStream containing the watchpoint information.
   */
  public WatchPointFile(InputStream watchPointStream) {
    this.watchPointStream = watchPointStream;
  }

  /**
   * Creates a watch point file for the given inputStream.
   *
   * @param watchPointStream inputStream containing the watchpoint information.
   * @param tempDirectory    directory where the temporary files need to be located. If <code>null</code> it getTempDirectory() is called to create a directory.
   */
  public WatchPointFile(InputStream watchPointStream, File tempDirectory) {
    // close() deletes this directory recursively, including a directory passed in by the caller.
    this.watchPointStream = watchPointStream;
    this.temporaryDirectory = tempDirectory;
  }

  /**
   * Creates a watch point file for the given Object
   *
   * @param inputDataStream       - the input content of the message.dat of the watchpoint
   * @param initialVariablesStore - all variables of the graph execution runtime stored as IBISPropertyHandler.
   */
  public WatchPointFile(InputStream inputDataStream, IBISPropertyHandler initialVariablesStore) {
    // This form is meant for saving. The variables default to an empty handler so that
    // saveToRepository always has a variables entry. There is no zip source, so unzipping throws
    // CorruptWPF.
    this.inputDataStream = inputDataStream;
    if (initialVariablesStore != null)
      this.variablesPropertyHandler = initialVariablesStore;
    else
      this.variablesPropertyHandler = new IBISPropertyHandler();
  }

  /**
   * @return The input data stream of the watch point file, which contains the data set.
   *
   * @throws VelnonexException in case of a wrong file structure or missing entries.
   */
  public File getDataStreamFile() throws VelnonexException {
    // After one successful unzip, both the data file and the variables are set, so later calls do
    // not unzip again.
    if (this.dataStreamFile == null)
      unzipFileContent();
    return this.dataStreamFile;
  }

  /**
   * @return The content of {@link #getDataStreamFile()} as {@link String}.
   *
   * @throws VelnonexException in case of a wrong file structure or missing file.
   */
  public String getDataStreamFileContent() throws VelnonexException {
    if (this.dataStreamFile == null)
      getDataStreamFile();
    try {
      return FileUtils.readFileToString(this.dataStreamFile, ServerConfiguration.getServerEncoding());
    } catch (IOException e) {
      throw new VelnonexException("", e);
    }
  }

  /**
   * @return The variables content of the watch point file, which contains the variables.
   *
   * @throws VelnonexException in case of a wrong file structure or missing entries.
   */
  public IBISPropertyHandler getVariables() throws VelnonexException {
    // With the save constructor the handler is never null, so this returns the given variables
    // without unzipping.
    if (this.variablesPropertyHandler == null)
      unzipFileContent();
    return this.variablesPropertyHandler;
  }

  /**
   * Unzip the content of the watchpoint file.
   *
   * @throws VelnonexException thrown if the watchpoint content could not be unzipped or is missing entries.
   */
  private void unzipFileContent() throws VelnonexException {
    // unzip file
    String[] unzippedFileNames = null;
    if (this.watchPointZipFile != null) {
      unzippedFileNames = FileUtil.unzipFiles(this.watchPointZipFile, getWatchPointFileContentList(), getTemporaryDirectory());
    } else if (this.watchPointRepositoryObject != null) {
      // get content from repository
      File tmpZipFile = downloadContentToTmpZipFile();
      // unzip file
      unzippedFileNames = FileUtil.unzipFiles(tmpZipFile, getWatchPointFileContentList(), getTemporaryDirectory());
      // delete the tmp ziped file
      FileUtil.delete(tmpZipFile);
    } else if (this.watchPointStream != null) {
      unzippedFileNames = FileUtil.unzipFiles(this.watchPointStream, getWatchPointFileContentList(), getTemporaryDirectory());
    }
    // Exactly two extracted entries are required. A missing source, a missing entry or an extra
    // entry all give CorruptWPF.
    if (unzippedFileNames == null || unzippedFileNames.length != 2) {
      throw new VelnonexException("WatchPointFile.Error.CorruptWPF");
    }
    for (String unzippedFileName : unzippedFileNames) {
      File unzippedFile = new File(unzippedFileName);
      // Names are matched by suffix, so an entry in a sub-path that ends in the expected name is
      // also accepted.
      if (unzippedFileName.endsWith(WATCH_POINT_ZIP_DATA_STREAM_FILE)) {
        this.dataStreamFile = unzippedFile;
      } else if (unzippedFileName.endsWith(WATCH_POINT_ZIP_VARIABLE_STREAM_FILE)) {
        this.variablesPropertyHandler = new IBISPropertyHandler(unzippedFile);
      }
    }
  }

  /**
   * Creates a tmp zip file containing the content of the repository object. <br/>
   * The file is saved in the {@link #getTempDirectory()}. The caller is responsible for deleting the returned file.
   *
   * @return The tmp zip file
   *
   * @throws VelnonexException if there happens an error during saving the repository object to tmp directory.
   */
  private File downloadContentToTmpZipFile() throws VelnonexException {
    // create file
    File tmpZipFile = new File(getTempDirectory() + File.separator + Misc.guid());
    // save content to tmp file
    InputStream is = null;
    try (FileOutputStream tmpZipFileOut = new FileOutputStream(tmpZipFile)) {
      is = GenericRepositoryAccess.getInstance().getInputStream(watchPointRepositoryObject.getPath(), tagName);
      IBISPluginStreamUtils.readStream(is, tmpZipFileOut);
    } catch (IOException e) {
      TRACER.warn("downloadContentToTmpZipFile()", e);
      throw new VelnonexException("WatchPointFile.Error.DownloadRepositoryObject", e, watchPointRepositoryObject.getPath());
    } finally {
      // The repository stream is closed here because it is opened inside the try-with-resources
      // block, not declared as one of its resources.
      FileUtil.close(is);
    }
    return tmpZipFile;
  }

  /**
   * Returns the temporary directory, creating its location on first use. This temporary directory is removed by {@link #close()}
   *
   * @return the temporary directory
   */
  private File getTemporaryDirectory() {
    if (temporaryDirectory == null)
      temporaryDirectory = new File(getTempDirectory(), "WPF_" + Misc.guid());
    return temporaryDirectory;
  }

  /**
   * @return The tmp directory of the system.
   */
  protected String getTempDirectory() {
    return System.getProperty("java.io.tmpdir");
  }

  /**
   * Saves the current content to the repositoryObject.
   *
   * @param repositoryObject
   * @param existsRepositoryObject indicates if the repository object exists.
   * @param comment
   * @throws VelnonexException
   */
  public void saveToRepository(RepositoryObject repositoryObject, boolean existsRepositoryObject, String comment) throws VelnonexException {
    if (repositoryObject == null)
      throw new IllegalArgumentException("Repository object is null!");
    // create zip file
    File zipFile = new File(getTemporaryDirectory(), "watchpoint_tmp.zip");
    // The streams are paired by position with getWatchPointFileContentList, so data goes to
    // message.dat and the variables go to variables.xml. Swapping either list swaps the entries.
    FileUtil.zipFiles(zipFile, new InputStream[]{this.inputDataStream, this.variablesPropertyHandler.getInputStream()}, getWatchPointFileContentList());
    // save zip file to repository

    try (InputStream zipInputStream = new FileInputStream(zipFile)) {
      // Chooses between updating an existing object and creating one under its parent path. The
      // caller must know which case applies.
      if (existsRepositoryObject) {
        GenericRepositoryAccess.getInstance(CurrentUser.getName()).saveRepositoryObject(repositoryObject, zipInputStream, comment);
      } else {
        GenericRepositoryAccess.getInstance(CurrentUser.getName()).saveNewRepositoryObject(repositoryObject, repositoryObject.getParentPath(), zipInputStream, comment);
      }
    } catch (IOException ex) {
      TRACER.error("saveToRepository()", ex);
      throw new VelnonexException("WatchPointFile.Error.RepositoryObjectSaveFailed", ex, repositoryObject.getPath());
    } finally {
      // The temporary zip is deleted whether or not the save succeeded. A failed delete is only
      // logged.
      try {
        Files.deleteIfExists(zipFile.toPath());
      } catch (IOException e) {
        TRACER.warn("Unable to delete :" + e.getMessage());
      }
    }
  }

  /**
   * @return <code>true</code> if all data of the file are valid.
   */
  public boolean isValidContent() {
    // Returns early when both parts are already loaded. Otherwise it unzips, which fills the
    // fields and the temp directory as a side effect.
    if (this.variablesPropertyHandler != null && this.dataStreamFile != null)
      return true;
    try {
      unzipFileContent();
      return true;
    } catch (VelnonexException e) {
      return false;
    }
  }

  /**
   * Clean up all temporary files and files.
   */
  @Override
  public void close() {
    // Delete failures are logged at debug level only and never thrown, so close() is safe to call
    // in a finally block.
    if (getTemporaryDirectory().exists()) {
      try {
        IBISFileHandler.deleteDirectoryRecursive(getTemporaryDirectory().getAbsolutePath());
      } catch (Exception ex) {
        TRACER.debug("close()", ex);
      }
    }
  }
}
