/*
 * Writes the configuration facade's process-id max-range property into process_id.xml inside a
 * given pack directory. backupProcessId opens the file and hands the stream to
 * writePropertyInXmlFile, which serializes the property with IBISPropertyExternalizer over a
 * DataOutputStream. An I/O failure while opening the file is logged, and is also appended to the
 * archive error messages when the archive settings are not fail-on-error.
 */
package com.velnonex.ibis.server.backup.processid;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.cache.ispn.externalizer.IBISPropertyExternalizer;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Backs up the runtime ProcessId information from dataFacade and archives.
 */
public class ProcessIdBackup {

  private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
  
  /**
   * ProcessIdRestore builds its read path from this same constant, so renaming it changes both
   * sides together.
   */
  public static final String PROCESS_ID_FILE_NAME = "process_id.xml";
  
  private final DataFacade dataFacade;
  private final ArchiveSettings archiveSettings;

  public ProcessIdBackup(DataFacade dataFacade, ArchiveSettings archiveSettings) {
    this.dataFacade = dataFacade;
    this.archiveSettings = archiveSettings;
  }
  
  public void backupProcessId(File packDir) {
    File processIdFile = new File(packDir, PROCESS_ID_FILE_NAME);
    ConfigurationDataFacade cdf = dataFacade.getConfigurationDataFacade();
    // This may be null, and the file is then still created but left empty; the restore side
    // detects this through available() returning zero.
    IBISProperty processIdProperty = cdf.getProcessIdMaxRange();
    
    // Opening creates or truncates the file; a missing packDir surfaces as FileNotFoundException,
    // which this catch handles as an IOException.
    try(FileOutputStream fileOutputStream = new FileOutputStream(processIdFile)) {
      Tracer.info("Writing runtime ProcessId information in process_id.xml ..");
      writePropertyInXmlFile(fileOutputStream, processIdProperty);
    } catch (IOException ex) {
      Tracer.error("I/O error in output stream " + ex);
      if (!archiveSettings.isFailOnError()) {
        archiveSettings.appendErrorMessage("Error while writing runtime ProcessId information. Exception was:  " + ex.getMessage());
      }
    }
  }
  
  private void writePropertyInXmlFile(FileOutputStream fileOutputStream, IBISProperty processIdProperty) {
    // Closing the DataOutputStream also closes the FileOutputStream, so the caller's
    // try-with-resources closes an already closed stream.
    try(DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream)) {     
      if (processIdProperty != null) {
        IBISPropertyExternalizer propertyExternalizer = new IBISPropertyExternalizer();
        propertyExternalizer.writeObject(dataOutputStream, processIdProperty);
      }
    } catch (IOException ex) {
      // Write failures are only logged here, so they never reach the archive error messages in
      // backupProcessId.
      Tracer.error("Unable to write process id information : " + ex);
    }
  }
}
