/*
 * Gives the SSH client fixed answers for two queries: a directory existence check always reports
 * true, and a file detail lookup always returns null.
 */
package com.velnonex.ibis.plugins.vfs.api.ftp;

import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;

public class IBISSSHFTPClient extends SSHFTPClient {

    /**
     * always true for SSHFTPClient.
     */
    public boolean existsDirectory(String remoteDirectory) {
        return true;
    }

    /**
     * Not supported by SSHFTPClient.
     */
    public FTPFile fileDetails(String remotePath) {
        return null;
    }
}
