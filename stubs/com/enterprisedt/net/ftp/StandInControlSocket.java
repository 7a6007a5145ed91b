// Part of the edtFTPj/PRO stand-ins (not in the served edtFTPj 1.5.3): a control connection over a socket the client
// opened itself (through a proxy, or under TLS), which can be switched to TLS (AUTH) and opens its data connections
// through the client's channel (proxy tunnel, TLS protection).
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StandInControlSocket extends FTPControlSocket {

    /** How the client opens and protects data connections. */
    public interface Channel {
        Socket open(String host, int port) throws IOException;
        Socket protect(Socket socket) throws IOException;
    }

    private final Channel channel;

    public StandInControlSocket(InetAddress remoteAddr, Socket socket, int timeout, String encoding, FTPMessageListener listener,
            Channel channel) throws IOException, FTPException {
        super(remoteAddr, socket, timeout, encoding, listener);
        this.channel = channel;
    }

    /** Switches the control connection to TLS (after AUTH was accepted). */
    public void startTLS(SSLSocketFactory factory, String host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) factory.createSocket(controlSock, host, port, true);
        ssl.setUseClientMode(true);
        ssl.startHandshake();
        controlSock = ssl;
        initStreams();
    }

    public FTPReply command(String command, String... expected) throws IOException, FTPException {
        return validateReply(sendCommand(command), expected);
    }

    @Override
    protected FTPDataSocket newPassiveDataSocket(String host, int port) throws IOException {
        return new FTPPassiveDataSocket(channel.protect(channel.open(host, port)));
    }

    @Override
    protected FTPDataSocket newActiveDataSocket(int port) throws IOException {
        return new FTPActiveDataSocket(new ServerSocket(port)) {
            @Override
            protected void acceptConnection() throws IOException {
                super.acceptConnection();
                acceptedSock = channel.protect(acceptedSock);
            }
        };
    }
}
