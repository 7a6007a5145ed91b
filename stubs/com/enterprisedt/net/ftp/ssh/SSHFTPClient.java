// Stand-in for edtFTPj/PRO's com.enterprisedt.net.ftp.ssh.SSHFTPClient, which no package registry serves: an SFTP client
// on the served JSch (password login; host keys as JSch's known-hosts file says, or any if none is set).
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import java.util.Date;

public class SSHFTPClient {
    private final JSch jsch = new JSch();
    private String remoteHost;
    private int remotePort = 22;
    private String user;
    private String password;
    private String knownHosts;
    private Session session;
    private ChannelSftp sftp;

    public void setRemoteHost(String host) { remoteHost = host; }
    public void setRemotePort(int port) { remotePort = port; }
    public void setAuthentication(String user, String password) { this.user = user; this.password = password; }
    public void setKnownHosts(String file) { knownHosts = file; }

    public void connect() throws FTPException {
        try {
            if (knownHosts != null) jsch.setKnownHosts(knownHosts);
            session = jsch.getSession(user, remoteHost, remotePort);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", knownHosts != null ? "yes" : "no");
            session.connect();
            sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
        } catch (JSchException e) {
            throw new FTPException("SFTP connection to " + remoteHost + ":" + remotePort + " failed: " + e.getMessage());
        }
    }

    public boolean connected() { return sftp != null && sftp.isConnected(); }

    public void quit() {
        if (sftp != null) sftp.disconnect();
        if (session != null) session.disconnect();
        sftp = null;
        session = null;
    }

    public boolean existsDirectory(String remoteDirectory) throws FTPException {
        SftpATTRS attrs = stat(remoteDirectory);
        return attrs != null && attrs.isDir();
    }

    /** The details of one remote path, or null if it does not exist. */
    public FTPFile fileDetails(String remotePath) throws FTPException {
        SftpATTRS attrs = stat(remotePath);
        if (attrs == null) return null;
        String name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        return new FTPFile(attrs.toString(), name, attrs.getSize(), attrs.isDir(), new Date(attrs.getMTime() * 1000L));
    }

    private SftpATTRS stat(String path) throws FTPException {
        if (!connected()) throw new FTPException("Not connected");
        try {
            return sftp.stat(path);
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return null;
            throw new FTPException(e.getMessage());
        }
    }
}
