package com.velnonex.ibis.plugins.vfs.api.cifs;

import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFileSystem;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class CIFSFileSystem implements VFSFileSystem {

    private static final IBISTracer Tracer = IBISTracer.getTracer(CIFSFileSystem.class);
    private String baseURI;
    private NtlmPasswordAuthentication auth;
    private boolean isDFS;

    public CIFSFileSystem(String domain, String host, int port, String login, String password,boolean dfsHost) throws VFSException {
        Tracer.debug("jcifs.smb.client.disablePlainTextPasswords=" + Config.getProperty("jcifs.smb.client.disablePlainTextPasswords"));
        Tracer.debug("Domain: " + domain);
        Tracer.debug("Login: " + login);
        Tracer.debug("Host: " + host + " Port: " + port);
        isDFS = dfsHost;
        if (dfsHost) {
            auth = new NtlmPasswordAuthentication(domain, login, password);
            // The DFS base carries no port and no user part; authentication travels with each
            // SmbFile instead.
            baseURI = "smb://" + host;
        } else {
            baseURI = "smb://";
            try {
                if (StringUtil.isSet(domain)) {
                    baseURI += URLEncoder.encode(domain,"UTF-8");
                    baseURI += ";";
                }
                if (StringUtil.isSet(login)){
                    // URLEncoder turns a space into "+", which would stay a literal plus in the
                    // URL, so login and password swap it for %20: "a b" becomes "a+b" and then
                    // "a%20b". The domain gets no such swap.
                    baseURI += URLEncoder.encode(login,"UTF-8").replace("+", "%20");
                    if (StringUtil.isSet(password)){
                        baseURI += ":" + URLEncoder.encode(password,"UTF-8").replace("+", "%20");
                    }
                }
            } catch (UnsupportedEncodingException t) {
                throw new VFSException(t);
            }
            baseURI += "@";
            baseURI += host + ":" + String.valueOf(port);
        }
    }

    @Override
    public void shutdown() {
        //do nothing here.
    }

    @Override
    public CIFSFile createFile(String absPath) throws VFSException {
        // A null or empty path falls back to the share root "/".
        if (!StringUtil.isSet(absPath)){
            absPath = "/";
        }
        if (absPath.startsWith("/")){
            try {
                return new CIFSFile(this, getSmbFile(absPath), absPath);
            } catch (Throwable t){
                throw new VFSException(t);
            }
        } else {
            throw new VFSException("Path '" + absPath + "' must be absolute.");
        }

    }

    /**
     * The path is joined to the base with no separator, which is why callers must pass paths
     * beginning with "/".
     */
    protected SmbFile getSmbFile(String absPath) throws MalformedURLException {
        if (isDFS){
            return new SmbFile(baseURI + absPath, auth);
        } else {
            return new SmbFile(baseURI + absPath);
        }
    }

    @Override
    public void testConnection() throws VFSException {
        try {
            // Quick attempt to list files.
            getSmbFile("/").list();

            // The listing throws if the connection fails.
        } catch (Throwable t) {
            throw new VFSException(t);
        }
    }

    public boolean getDFS(){
        return isDFS;
    }
}
