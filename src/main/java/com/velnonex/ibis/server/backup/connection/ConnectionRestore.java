/*
 * Migrates connection configuration from a restored system archive into the data facade. The
 * constructor captures the recovery settings, the data facade and the temporary directory the
 * archive was unpacked to, and migrateConnectionData then reads the connection file from that
 * directory.
 */
package com.velnonex.ibis.server.backup.connection;

import com.velnonex.ibis.server.backup.ArchiveVersionGuard;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.config.ConnectionConfigMigrationHelper;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;

public class ConnectionRestore {

  private final RecoverySettings ctx;
  private final DataFacade df;
  private final String backupTempDir;

  public ConnectionRestore(ExecutionContext execCtx, RecoverySettings ctx, String backupTempDir) {
    this.ctx = ctx;
    this.df = execCtx.getDataFacade();
    this.backupTempDir = backupTempDir;
  }

  /**
   * Does nothing unless migration is requested and the archive is a system archive. The version
   * guard runs before the file is looked up, so an archive that does not qualify for migration
   * fails even if it has no connection file.
   */
  public void migrateConnectionData() throws VelnonexException, IOException {
    if (ctx.isDoMigration() && ctx.isSystemArchive()) {
      ArchiveVersionGuard.ensureBackupArchiveQualifiesForMigration(ctx.getSourceIbisVersion(), ctx.getTargetIbisVersion());
      String fileNameConnections = getConnectionsFilePath();
      File fileConnections = new File(fileNameConnections);
      // A missing or unreadable file is skipped silently rather than treated as an error.
      if (fileConnections.canRead()) {
        new ConnectionConfigMigrationHelper().setConnectionConfigurationFromFile(df, fileNameConnections);
      }
    }
  }

  /**
   * Builds the path backupTempDir/log/is_connection.xml using the platform separator. It is
   * protected so a subclass can point elsewhere.
   */
  protected String getConnectionsFilePath() {
    return backupTempDir + File.separator + "log" + File.separator + ConnectionManagerConstants.CONNECTION_LOG_FILE;
  }
}
