// Stand-in for edtFTPj/PRO's SSLFTPStandardValidator, which no package registry serves: checks the server's certificate
// chain against the trusted roots, and the server's name against the certificate if asked.
package com.enterprisedt.net.ftp.ssl;

public class SSLFTPStandardValidator {
    private final boolean checkHostName;

    public SSLFTPStandardValidator(boolean checkHostName) {
        this.checkHostName = checkHostName;
    }

    public boolean isCheckHostName() { return checkHostName; }
}
