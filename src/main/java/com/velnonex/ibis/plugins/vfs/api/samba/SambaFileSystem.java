/*
 * Opens an SMB session to one disk share with the smbj library and turns configured and
 * caller-supplied paths into paths inside that share. The constructor builds the client,
 * connection, authenticated session and share in that order, each step needing the one before.
 * From the "vfs.directory" property it takes the share name (the first path segment) and stores
 * the rest, up to the last slash before any '*', as dirName. createFile strips a leading share
 * name from absolute paths and hands this object and the access mask to each SambaFile. shutdown
 * closes what was opened, in reverse order.
 */
package com.velnonex.ibis.plugins.vfs.api.samba;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFileSystem;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;

/**
 * generic implementation of the {@link VFSFileSystem} interface to access a
 * SAMBA server
 */
public class SambaFileSystem implements VFSFileSystem {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(SambaFileSystem.class);
  
  /**
   * Share opened by the constructor; createFile reads its share name and SambaFile instances can
   * reach it through getDiskShare.
   */
  private DiskShare diskShare;
  /**
   * Directory below the share with no leading or trailing slash, for example "a/b"; empty when the
   * configured directory is the share itself or a wildcard sits directly under it.
   */
  private String dirName;
  private static final String FILE_SEPARATOR = "/";
  
  private Connection connection;
  private Session session;
  private SMBClient client;
  
  /**
   * Raw "AccessMask" property string, passed unchanged to every SambaFile this object creates.
   */
  private String accessMask;
  
  public SambaFileSystem(IBISPluginPropertyHandler propertyHandler,
          String login,
          String pass) throws VFSException {
    
    Tracer.debug("Domain: " + propertyHandler.getProperty("vfs.domain", ""));
    Tracer.debug("Login: " + login);
    Tracer.debug("Host: " + propertyHandler.getProperty("vfs.host", "") + " Port: " + propertyHandler.getIntProperty("vfs.port"));
    Tracer.debug("Directory: " + propertyHandler.getProperty("vfs.directory", ""));
    try {
      accessMask = propertyHandler.getProperty("AccessMask");
      SmbConfig smbConfig = SmbConfig.builder()
              .withEncryptData(propertyHandler.getBoolProperty("vfs.encryption", true))
              .build();
      client = new SMBClient(smbConfig);
      connection = client.connect(propertyHandler.getProperty("vfs.host", ""), propertyHandler.getIntProperty("vfs.port"));
      AuthenticationContext context = new AuthenticationContext(login, pass.toCharArray(), propertyHandler.getProperty("vfs.domain", ""));
      session = connection.authenticate(context);
      // With "/share/a/b", the name is "share", because the leading slash makes split element 0
      // empty.
      String shareName = getDirectory(propertyHandler.getProperty("vfs.directory", ""));
      diskShare = (DiskShare) session.connectShare(shareName);
      
      String directory = propertyHandler.getProperty("vfs.directory", "");
      // The trailing slash makes lastIndexOf("/") land after the last segment: "/share/a/b"
      // becomes "/share/a/b/", whose last slash is at index 10.
      directory = (directory.endsWith("/")) ? directory : directory + "/";
      
      // Start of the text after "share/": for "/share/a/b/" that is 1 + 5 + 1 = 7, so substring(7,
      // 10) gives "a/b".
      int shareIndex = directory.indexOf(shareName) + shareName.length() + 1;
      if (-1 != directory.indexOf("*")) {
        int lastIndex = directory.substring(0, directory.indexOf("*")).lastIndexOf("/");
        if (lastIndex >= shareIndex) {
          setDirName(directory.substring(shareIndex, lastIndex));
        } else {
          setDirName("");
        }
      } else {
        int lastIndex = directory.lastIndexOf("/");
        if (lastIndex >= shareIndex) {
          setDirName(directory.substring(shareIndex, lastIndex));
        } else {
          setDirName("");
        }
      }
    } catch (Exception ex) {
      Tracer.debug("IOException in SambaFileSystem() ");
      // Closes whatever was opened before the failure; fields still null are skipped by shutdown.
      shutdown();
      throw new VFSException(ex);
    }
  }
  
  @Override
  public void shutdown() {
    try {
      if (diskShare != null) {
        diskShare.close();
      }
      if (session != null) {
        session.close();
      }
      if (connection != null) {
        connection.close();
      }
      if (client != null) {
        client.close();
      }
    } catch (IOException ex) {
      Tracer.error(ex);
    }

  }
  
  @Override
  public SambaFile createFile(String absPath) throws VFSException {
    
    // A null or empty path is treated as the share root "/".
    if (!StringUtil.isSet(absPath)) {
      absPath = FILE_SEPARATOR;
    }
    
    if (!absPath.startsWith(FILE_SEPARATOR)) {
      throw new VFSException("Path '" + absPath + "' must be absolute.");
    }

    //relocate the path to samba base dir
    try {
      String path = absPath;
      String shareName = diskShare.getSmbPath().getShareName();
      // "/share/a/x.txt" becomes "/a/x.txt"; a path equal to "/share" stays as given.
      if (path.startsWith(FILE_SEPARATOR + shareName) && !path.equals(FILE_SEPARATOR + shareName)) {
        path = path.substring(path.indexOf(shareName) + shareName.length(), path.length());
      }
      return new SambaFile(this, path, accessMask);
    } catch (Exception t) {
      throw new VFSException(t);
    }

  }
  
  @Override
  public void testConnection() throws VFSException {
  }
  
  public DiskShare getDiskShare() {
    return diskShare;
  }
  
  public String getDirName() {
    return dirName;
  }
  
  /**
   * Returns the second split element, which is the share name. A value starting with '*' throws
   * VelnonexException.
   */
  private static String getDirectory(String strdirectory) throws VelnonexException {
    Tracer.debug("getDirectory()... " + strdirectory);
    // "/share/a" splits into "", "share", "a", so index 1 is the first segment after the leading
    // slash.
    String[] dir = strdirectory.split(FILE_SEPARATOR);
    if (dir.length > 0 && !strdirectory.startsWith("*")) {
      return dir[1];
    }
    throw new VelnonexException("DirectoryNotExist", strdirectory);
  }
  
  public void setDirName(String dirName) {
    this.dirName = dirName;
  }
  
}
