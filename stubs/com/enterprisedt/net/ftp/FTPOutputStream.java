// Stand-in for edtFTPj 2.x's com.enterprisedt.net.ftp.FTPOutputStream, which the served edtFTPj 1.5.3 lacks and no
// registry serves: writes a remote file as a stream (STOR, or APPE to append, over a data connection).
package com.enterprisedt.net.ftp;

import java.io.FilterOutputStream;
import java.io.IOException;

public class FTPOutputStream extends FilterOutputStream {
    private final FTPClient client;
    private final FTPDataSocket data;
    private boolean closed;

    public FTPOutputStream(FTPClient client, String remoteFile) throws IOException, FTPException {
        this(client, remoteFile, false);
    }

    public FTPOutputStream(FTPClient client, String remoteFile, boolean append) throws IOException, FTPException {
        this(client, client.control.createDataSocket(client.getConnectMode()), remoteFile, append);
    }

    private FTPOutputStream(FTPClient client, FTPDataSocket data, String remoteFile, boolean append) throws IOException, FTPException {
        super(open(client, data, remoteFile, append));
        this.client = client;
        this.data = data;
    }

    private static java.io.OutputStream open(FTPClient client, FTPDataSocket data, String remoteFile, boolean append) throws IOException, FTPException {
        FTPReply reply = client.control.sendCommand((append ? "APPE " : "STOR ") + remoteFile);
        client.control.validateReply(reply, new String[] {"125", "150"});
        return data.getOutputStream();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /** Closes the data connection and checks the server's transfer reply. */
    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            super.close();
        } finally {
            data.close();
        }
        try {
            client.control.validateReply(client.control.readReply(), new String[] {"226", "250"});
        } catch (FTPException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
