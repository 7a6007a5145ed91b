// Stand-in for edtFTPj 2.x's com.enterprisedt.net.ftp.FTPInputStream, which the served edtFTPj 1.5.3 lacks and no
// registry serves: reads a remote file as a stream (RETR over a data connection of the client's connect mode).
package com.enterprisedt.net.ftp;

import java.io.FilterInputStream;
import java.io.IOException;

public class FTPInputStream extends FilterInputStream {
    private final FTPClient client;
    private final FTPDataSocket data;
    private boolean closed;

    public FTPInputStream(FTPClient client, String remoteFile) throws IOException, FTPException {
        this(client, client.control.createDataSocket(client.getConnectMode()), remoteFile);
    }

    private FTPInputStream(FTPClient client, FTPDataSocket data, String remoteFile) throws IOException, FTPException {
        super(open(client, data, remoteFile));
        this.client = client;
        this.data = data;
    }

    private static java.io.InputStream open(FTPClient client, FTPDataSocket data, String remoteFile) throws IOException, FTPException {
        FTPReply reply = client.control.sendCommand("RETR " + remoteFile);
        client.control.validateReply(reply, new String[] {"125", "150"});
        return data.getInputStream();
    }

    /** Closes the data connection and reads the server's transfer reply. */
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
            client.control.validateReply(client.control.readReply(), new String[] {"225", "226", "250", "426", "450"});
        } catch (FTPException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
