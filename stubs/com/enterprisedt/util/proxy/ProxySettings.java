// Stand-in for edtFTPj/PRO's com.enterprisedt.util.proxy.ProxySettings, which no package registry serves: the proxy an
// FTP client connects through. With type HTTP, connections are tunnelled with HTTP CONNECT (Basic proxy login if a
// user is set); with NONE they go straight to the server.
package com.enterprisedt.util.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ProxySettings {
    private ProxyType proxyType = ProxyType.NONE;
    private String proxyAddress;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;

    public void setProxyType(ProxyType proxyType) { this.proxyType = proxyType; }
    public void setProxyAddress(String proxyAddress) { this.proxyAddress = proxyAddress; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }
    public void setProxyUserName(String proxyUserName) { this.proxyUserName = proxyUserName; }
    public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }

    /** Opens a connection to host:port, through the proxy when one is set. */
    public Socket connect(String host, int port, int timeout) throws IOException {
        // Every type other than HTTP connects directly here, whereas edtFTPj/PRO also connects
        // through SOCKS proxies.
        if (proxyType != ProxyType.HTTP) {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), timeout);
            return s;
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress(proxyAddress, proxyPort), timeout);
        if (timeout > 0) s.setSoTimeout(timeout);
        StringBuilder request = new StringBuilder("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\nHost: ")
                .append(host).append(':').append(port).append("\r\n");
        if (proxyUserName != null) {
            String login = proxyUserName + ":" + (proxyPassword == null ? "" : proxyPassword);
            request.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.ISO_8859_1))).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = s.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = s.getInputStream();
        String status = readLine(in);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].startsWith("2")) {
            s.close();
            throw new IOException("Proxy " + proxyAddress + ":" + proxyPort + " refused the tunnel to " + host + ":" + port + ": " + status);
        }
        while (!readLine(in).isEmpty()) {
            // skip the response headers
        }
        return s;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') line.append((char) c);
        return line.toString();
    }
}
