package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base for restore readers. It loads the context variables file of an archive.
 */
public abstract class AbstractRestoreReader {

    /**
     * Read context environment variables.
     *
     * @param wfspFile the file to be restored
     * @return the {@link IBISPropertyHandler} object holding context variables.
     * @throws VelnonexException If the file cannot be read.
     */
    public IBISPropertyHandler readVariables(File wfspFile) throws VelnonexException {

        final IBISPropertyHandler wfspPh = new IBISPropertyHandler();

        FileInputStream wfspFis = null;
        try {

            // An IOException from opening or reading is wrapped as "ReadFileError" with the file's
            // absolute path.
            wfspFis = new FileInputStream(wfspFile);
            wfspPh.read(wfspFis);

        } catch (IOException ex) {
            throw new VelnonexException("ReadFileError", ex, wfspFile.getAbsolutePath());
        } finally {
            // Runs on success and on failure. If opening failed, wfspFis is still null here.
            IBISPluginStreamUtils.close(wfspFis);
        }

        return wfspPh;
    }
}
