/*
 * Parsed server address: host, resolved port, upper-case protocol, exactly one true protocol flag.
 */
package com.velnonex.ibis.plugins.ftp;

record FtpURL(String host, int port, String protocol, boolean isFTP, boolean isFTPS, boolean isSFTP) {}
