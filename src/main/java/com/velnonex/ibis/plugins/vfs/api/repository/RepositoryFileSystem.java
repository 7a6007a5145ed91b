/*
 * Provides VFS access to an IBIS repository through one workspace handler, which every file it
 * creates shares and which is logged off when the file system shuts down.
 */
package com.velnonex.ibis.plugins.vfs.api.repository;

import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFileSystem;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.StringUtil;

public class RepositoryFileSystem implements VFSFileSystem {

    private final IBISWorkspaceHandler wsh;

    public RepositoryFileSystem(IBISWorkspaceHandler wsh) {
        this.wsh = wsh;
    }

    @Override
    public void testConnection() throws VFSException {
    }

    @Override
    public void shutdown() {
        // Logging off ends the session for every file created by this file system.
        if (this.wsh != null) {
            this.wsh.logoff();
        }
    }

    public IBISWorkspaceHandler getWorkspaceHandler() {
        return this.wsh;
    }

    @Override
    public RepositoryFile createFile(String absPathParam) throws VFSException {
        String absPath = absPathParam;
        // A null or empty path is treated as the top level "/".
        if (!StringUtil.isSet(absPath)) {
            absPath = "/";
        }
        if (!absPath.startsWith("/")) {
            throw new VFSException("Path '" + absPath + "' must be absolute.");
        }
        // No repository lookup happens here, so creating a file for a path that does not exist
        // succeeds.
        return new RepositoryFile(this, absPath);
    }
}
