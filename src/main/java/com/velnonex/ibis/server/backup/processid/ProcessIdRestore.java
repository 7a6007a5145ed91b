/*
 * Reads process_id.xml from an extracted backup directory and puts its property back as the
 * configuration facade's process-id max range. The constructor fixes the path using
 * ProcessIdBackup's file-name constant. restoreProcessId opens the file and lets
 * readPropertyFromXmlFile deserialize it with IBISPropertyExternalizer. It stores the result only
 * when both facade and property are non-null. A missing file is warned about and skipped, other
 * errors are logged, and no exception leaves the method.
 */
package com.velnonex.ibis.server.backup.processid;

import com.velnonex.ibis.server.cache.ispn.externalizer.IBISPropertyExternalizer;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Restores the runtime ProcessId information into dataFacade.
 */
public class ProcessIdRestore {

  private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
  
  private final File backupProcessIdFile;
  private final DataFacade dataFacade;

  public ProcessIdRestore(DataFacade dataFacade, File backupTmpDir) {
    this.dataFacade = dataFacade;
    backupProcessIdFile = new File(backupTmpDir, ProcessIdBackup.PROCESS_ID_FILE_NAME);
  }

  public void restoreProcessId() {

    Tracer.info("Trying to read runtime ProcessId information in process_id.xml ..");
    
    try(FileInputStream fileInputStream = new FileInputStream(backupProcessIdFile)) {
      IBISProperty processIdProperty = readPropertyFromXmlFile(fileInputStream);

      ConfigurationDataFacade cdf = dataFacade.getConfigurationDataFacade();
      // A null property comes from an empty file or a read error; in both cases the existing max
      // range is left unchanged.
      if (null != cdf && null != processIdProperty) {
        cdf.setProcessIdMaxRange(processIdProperty);
      }
    } catch (FileNotFoundException ex) {
      // Backups written without this file end up here, and the restore is skipped with warnings
      // only.
      Tracer.warn("Unable to find process_id.xml file in backup zip .. " + ex.getMessage());
      Tracer.warn("Migration/Restore ProcessId is skipped ..");
    } catch (IOException exception) {
      Tracer.error("I/O error in input stream " + exception);
    }
  }

  protected static IBISProperty readPropertyFromXmlFile(FileInputStream fileInputStream) {
    IBISProperty ibisProperty = null;
    // Closing this wrapper also closes the caller's FileInputStream, which the caller's
    // try-with-resources then closes again.
    try(DataInputStream dataInputStream = new DataInputStream(fileInputStream)) {
      // An empty file, written when the backed-up property was null, skips deserialization, so
      // null is returned.
      if (dataInputStream.available() != 0) {
        IBISPropertyExternalizer propertyExternalizer = new IBISPropertyExternalizer();
        ibisProperty = propertyExternalizer.readObject(dataInputStream);
      }
    } catch (IOException ex) {
      Tracer.error("Unable to read property file .." + ex.getMessage());
    }
    return ibisProperty;
  }
}
