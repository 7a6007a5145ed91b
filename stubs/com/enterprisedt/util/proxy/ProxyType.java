// Stand-in for edtFTPj/PRO's com.enterprisedt.util.proxy.ProxyType, which no package registry serves: the kind of
// proxy an FTP client goes through.
package com.enterprisedt.util.proxy;

public enum ProxyType { NONE, HTTP }
