package com.velnonex.ibis.plugins.ftp;

import com.enterprisedt.net.ftp.FTPFile;
import com.jcraft.jsch.ChannelSftp;

/**
 * interface for different filefilter implemenations for ftp-lists
 */
public interface FTPFileFilter {

    /**
     * Checks if a file meets the condition.
     * @param file
     * @return true if the FTP-File meets the condition else false
     */
    boolean accept(FTPFile file);

    /**
     * Checks if a file meets the condition.
     * @param file
     * @return true if the Jsch-File meets the condition else false
     */
    boolean accept(ChannelSftp.LsEntry file);
}
