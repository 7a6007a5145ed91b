package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * The constructor opens inputStream on the backup file; close() closes it.
 */
public abstract class AbstractReader implements Reader, Closeable {

    protected IBISTracer Tracer;
    protected File tableBackupFile;
    protected FileInputStream inputStream;

    /* row chunk sizes after which a commit is done */
    public static final int ROWS_CHUNK_LIMIT_SMALL = 2000;
    /**
     * DatabaseImporter executes its batch and commits once every ROWS_CHUNK_LIMIT_BIG rows.
     */
    public static final int ROWS_CHUNK_LIMIT_BIG = 5000;

    /**
     * Opens an input stream on the given table backup file.
     *
     * @throws VelnonexException if the file cannot be opened
     */
    public AbstractReader(File tableBackupFile, IBISTracer Tracer) throws VelnonexException  {
        this.tableBackupFile = tableBackupFile;
        this.Tracer = Tracer;
        init();
    }

    private void init() throws VelnonexException {
        try {
            inputStream = new FileInputStream(tableBackupFile);
        }
        catch (FileNotFoundException e) {
            throw new VelnonexException("Failed to init reader for archive file " + tableBackupFile.getAbsolutePath(), e);
        }
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(inputStream);
    }

    /**
     * Only the last extension is removed: "SYSLOG.csv" gives "SYSLOG", "a.b.csv" gives "a.b".
     */
    protected String getTableName() {
        String fileName = tableBackupFile.getName();
        return FilenameUtils.removeExtension(fileName);
    }
}
