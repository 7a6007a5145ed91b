/*
 * Creates files by path and manages the connection behind them.
 */
package com.velnonex.ibis.plugins.vfs.api;

public interface VFSFileSystem {

    public VFSFile createFile(String path) throws VFSException;

    public void shutdown();

    public void testConnection() throws VFSException;

}
