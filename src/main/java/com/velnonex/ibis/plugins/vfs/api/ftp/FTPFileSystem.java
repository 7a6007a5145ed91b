/*
 * Wraps an FTP client and creates IBISFTPFile objects that share it. The client must already be
 * connected, because the constructor sends SYST (and possibly HELP), then pwd, before any file is
 * made. It picks a listing parser from the SYST reply, registers it on the client and records the
 * starting directory. The static block runs once per class load. Only when debug tracing is on, it
 * raises the FTP library's logging to DEBUG through log4j and attaches the application's
 * appenders. shutdown sends QUIT only while the client is still connected, and it logs any error
 * instead of throwing it.
 */
package com.velnonex.ibis.plugins.vfs.api.ftp;

import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFileFactory;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFileSystem;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;

public class FTPFileSystem implements VFSFileSystem {

    private static final IBISTracer Tracer = IBISTracer.getTracer(FTPFileSystem.class);
    private final ProFTPClient client;
    private FTPFileFactory ftpFileFactory;
    private String system;
    private final String startDir;
    private static org.apache.logging.log4j.core.Logger ftpLogger;

    static { //fixing FTP logging
       System.setProperty("edtftp.log.log4j", "true");
       if (Tracer.isDebugEnabled()){
           Logger.setLevel(Level.DEBUG);
           ftpLogger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger("com.enterprisedt");
           ftpLogger.setLevel(org.apache.logging.log4j.Level.DEBUG);

           org.apache.logging.log4j.core.Logger ibisLogger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger("com.velnonex.ibis");
           Collection<Appender> ibisAppenders = ibisLogger.getAppenders().values();
           // Each appender of the "com.velnonex.ibis" logger is also added to the library logger,
           // so FTP protocol output lands in the same places as the application's own log.
           for (Appender ibisAppender : ibisAppenders){
               Tracer.debug("Apply appender from ibis logging...");
               ftpLogger.addAppender(ibisAppender);
           }
       }
    }

    public FTPFileSystem(ProFTPClient client) throws VFSException {
        this.client = client;
        system = determineSystem();
        // The checks run in order. First an exact, case-insensitive "MARK_III"; then the
        // substrings "OS/400" and "GXS", both case-sensitive. Any other reply is handed to the
        // library factory as a system name. If the factory rejects that name, the UNIX parser is
        // used, and only a failure there aborts construction.
        if ("MARK_III".equalsIgnoreCase(system)){
            ftpFileFactory = new FTPFileFactory(new MarkIIIFTPFileParser());
        } else if (system != null && system.indexOf("OS/400") != - 1){
            ftpFileFactory = new FTPFileFactory(new OS400FTPFileParser());
        } else if (system != null && system.indexOf("GXS") != - 1) {
            ftpFileFactory = new FTPFileFactory(new GSXFTPFileParser());
        } else {
            try {
                ftpFileFactory = new FTPFileFactory(system);
            } catch (FTPException ex) {
                Tracer.debug("Failed finding correct parser for " + system, ex);
                try {
                    ftpFileFactory = new FTPFileFactory("UNIX");
                } catch (FTPException ex2) {
                    throw new VFSException("Unable to init UNIX parser for " + system, ex2);
                }
            }
        }
        // The chosen factory is set on the shared client, so every later listing through it uses
        // this parser.
        client.setFTPFileFactory(ftpFileFactory);
        try {
            // The working directory right after login is kept as the start directory. Any failure
            // is turned into a VFS exception by IBISFTPFile.
            startDir = client.pwd();
            if (Tracer.isDebugEnabled()){
                Tracer.debug("Start directory: " + startDir);
            }
        } catch (Exception ex) {
            throw IBISFTPFile.translateException(ex);
        }
    }

    @Override
    public IBISFTPFile createFile(String absPath) throws VFSException {
        if (!StringUtil.isSet(absPath)){
            absPath = "/";
        }
        if (absPath.startsWith("/")){
            // Files are created with no parent; only the shared client and the path tie them to
            // this file system.
            return new IBISFTPFile(this, null, absPath);
        } else {
            throw new VFSException("Path '" + absPath + "' must be absolute.");
        }
    }

    public ProFTPClient getFTPClient(){
        return client;
    }

    String getSystem(){
        return system;
    }

    String getStartDir(){
        return startDir;
    }

    @Override
    public void shutdown() {
        Tracer.debug("shutdown");

        if (client != null){
            try {
                if (client.connected()){
                    client.quit();
                }
            } catch (Throwable t) {
                Tracer.debug(t);
            }
        }
    }

    @Override
    public void testConnection() throws VFSException {
        //good enough!
    }

    private String determineSystem() throws VFSException {
        Tracer.debug("getSystem");
        String system = null;
        try {
            // Replies 200, 213 and 215 are accepted as the system string.
            system = client.quote("SYST", new String[]{"200","213","215"});
        } catch (FTPException ex) {
            // A 502 reply means SYST is not supported, so HELP is tried. A reply containing "GXS"
            // sets the system to "GXS", which the constructor maps to the GSX parser. Any other
            // FTP error is only logged and leaves the system null, while non-FTP exceptions abort
            // the constructor.
            if (502 == ex.getReplyCode()){
                //SYST not implemented, try to detect GXS via HELP.
                try {
                    String help = client.quote("HELP", new String[]{"214"});
                    if (help != null && help.indexOf("GXS") != -1) {
                        system = "GXS";
                    }
                } catch (Throwable t) {
                    Tracer.debug(t);
                }
            } else {
                Tracer.debug(ex);
            }
        } catch (Exception ex) {
            throw IBISFTPFile.translateException(ex);
        }
        if (Tracer.isDebugEnabled()){
            Tracer.debug("System: '" + system + "'");
        }
        return system;
    }

    FTPFileFactory getFTPFileFactory() throws VFSException{
        return ftpFileFactory;
    }
}
