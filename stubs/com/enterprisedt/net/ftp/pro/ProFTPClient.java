// Stand-in for edtFTPj/PRO's com.enterprisedt.net.ftp.pro.ProFTPClient, which no package registry serves: the served
// edtFTPj 1.5.3 FTPClient that connects through a proxy (ProxySettings) and has the look-ups of the later edtFTPj
// (exists, existsFile, existsDirectory, fileDetails, several parser locales, network buffer size).
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.StandInControlSocket;
import com.enterprisedt.util.proxy.ProxySettings;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.util.Locale;

public class ProFTPClient extends FTPClient {
    private final ProxySettings proxySettings = new ProxySettings();

    public ProxySettings getProxySettings() { return proxySettings; }

    @Override
    public void connect() throws IOException, FTPException {
        String host = getRemoteHost() != null ? getRemoteHost() : getRemoteAddr().getHostAddress();
        Socket socket = secureControl(proxySettings.connect(host, getRemotePort(), getTimeout()), host);
        InetAddress address = getRemoteAddr() != null ? getRemoteAddr() : socket.getInetAddress();
        initialize(new StandInControlSocket(address, socket, getTimeout(), getControlEncoding(), getMessageListener(),
                new StandInControlSocket.Channel() {
                    public Socket open(String dataHost, int port) throws IOException {
                        return proxySettings.connect(dataHost, port, getTimeout());
                    }

                    public Socket protect(Socket s) throws IOException {
                        return protectData(s, host);
                    }
                }));
    }

    /** The control connection as the protocol needs it before the greeting (plain FTP: as it is). */
    protected Socket secureControl(Socket socket, String host) throws IOException {
        return socket;
    }

    /** A data connection as the protocol needs it (plain FTP: as it is). */
    protected Socket protectData(Socket socket, String host) throws IOException {
        return socket;
    }

    protected StandInControlSocket controlSocket() { return (StandInControlSocket) control; }

    public boolean existsFile(String remoteFile) throws IOException, FTPException {
        try {
            size(remoteFile);
            return true;
        } catch (FTPException e) {
            return false;
        }
    }

    public boolean existsDirectory(String remoteDirectory) throws IOException, FTPException {
        String current = pwd();
        try {
            chdir(remoteDirectory);
            return true;
        } catch (FTPException e) {
            return false;
        } finally {
            chdir(current);
        }
    }

    public boolean exists(String remotePath) throws IOException, FTPException {
        return existsFile(remotePath) || existsDirectory(remotePath);
    }

    /** The listing entry of one file, or null if there is none. */
    public FTPFile fileDetails(String remotePath) throws IOException, FTPException, ParseException {
        FTPFile[] files = dirDetails(remotePath);
        String name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        for (FTPFile f : files) if (files.length == 1 || name.equals(f.getName())) return f;
        return null;
    }

    public void setParserLocales(Locale[] locales) {
        // Only the first locale is used here, whereas edtFTPj tries each given locale in turn when
        // parsing listing dates.
        if (locales != null && locales.length > 0) setParserLocale(locales[0]);
    }

    public void setNetworkBufferSize(int size) {
        setTransferBufferSize(size);
    }
}
