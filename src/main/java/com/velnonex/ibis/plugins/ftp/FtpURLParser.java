package com.velnonex.ibis.plugins.ftp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

class FtpURLParser {
    private static final String PROTOCOL_FTP = "ftp://";
    private static final Set<String> SUPPORTED_PROTOCOLS = Set.of(FTPStatics.PROTOCOL_FTPS, FTPStatics.PROTOCOL_SFTP, FTPStatics.PROTOCOL_FTP);

    FtpURL parseUrl(String serverName, boolean isImplicitSSL) {
        final URI uri = getURI(serverName);
        // Upper-casing lets "sftp" or "Sftp" match the constants, so the returned protocol is
        // always upper-case.
        final String protocol = getProtocol(uri.getScheme().toUpperCase());
        final int port = getPort(uri, protocol, isImplicitSSL);
        final boolean isFTP = protocol.equals(FTPStatics.PROTOCOL_FTP);
        final boolean isFTPS = protocol.equals(FTPStatics.PROTOCOL_FTPS);
        final boolean isSFTP = protocol.equals(FTPStatics.PROTOCOL_SFTP);

        return new FtpURL(uri.getHost(), port, protocol, isFTP, isFTPS, isSFTP);
    }

    private URI getURI(String serverName) {
        try {
            final URI uri = new URI(serverName);

            if (uri.getHost() != null) {
                return uri;
            } else {
                // no scheme given, FTP is assumed
                return new URI(PROTOCOL_FTP + serverName);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL: " + serverName, e);
        }
    }

    private String getProtocol(final String scheme) {
        if (SUPPORTED_PROTOCOLS.contains(scheme)) {
            return scheme;
        } else {
            throw new IllegalArgumentException("Invalid protocol: " + scheme + ". Only FTP, FTPS, and SFTP are allowed.");
        }
    }

    private int getPort(URI uri, String protocol, boolean isImplicitSSL) {
        final int port = uri.getPort();

        if (port == -1) {
            if (FTPStatics.PROTOCOL_SFTP.equals(protocol)) {
                return FTPStatics.DEFAULT_PORT_SFTP;
            } else if (isImplicitSSL && FTPStatics.PROTOCOL_FTPS.equals(protocol)) {
                return FTPStatics.DEFAULT_PORT_FTPS_IMPL;
            } else {
                return FTPStatics.DEFAULT_PORT_FTP;
            }
        } else {
            return port;
        }
    }

    protected static FtpURLParser createFTPServerNameURLParser(){
        return new FtpURLParser();
    }

}
