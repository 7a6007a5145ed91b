package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

/**
 * getFileList must return a modifiable list, because FileCounter sorts it in place.
 */
public interface IFileListWildcard {

    /**
     * Returns a list of all files contained in the current directory
     *
     * @return the file names
     * @throws com.velnonex.ibis.utils.VelnonexException
     */
    List<String> getFileList() throws VelnonexException;

    /**
     * Must return true if the counter is cached
     * @return true if the counter is cached
     */
    boolean isCounterCached();
}
