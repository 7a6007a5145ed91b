/*
 * Constants shared by the VFS connector: a resource bundle handle, protocol and data style names,
 * the string keys under which workflow variables and node properties are stored, the allowed
 * values for some of those keys, and two typed limit properties. Every field of an interface is
 * implicitly public, static and final, so each one is a single shared constant. Changing a key's
 * text changes which stored entry that key names.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.util.Locale;

/**
 *
 * <p>
 * Node Statics for VFS Connector
 * </p>
 *
 */
public interface VFSStatics {


    /**
     * Built once when the interface is first initialized, then shared by every class that reads
     * it.
     */
    static final ResourceManager RES = ResourceManager.getInstance(VFSStatics.class, "bundle");

    static final String PLUGIN_NAME = "VFS Connector";
    //Protocols
    static final String PROTOCOL_CIFS = "cifs";
    static final String PROTOCOL_REPOSITORY = "repository";
    static final String PROTOCOL_FTP = "ftp";
    static final String PROTOCOL_SAMBA = "samba";
    static final String PROTOCOL_SAMBA2 = "samba2";

    // style constants
    static final String STYLE_DATA = "DATA";
    static final String STYLE_XML = "XML";
    static final String STYLE_ZIP = "ZIP";


    //Keys for workflow variables
    static final String PROTOCOL = "vfs.protocol";
    static final String DOMAIN = "vfs.domain";
    static final String HOST = "vfs.host";
    static final String PORT = "vfs.port";
    static final String ANONYMOUS = "vfs.anonymous";
    static final String EXECUTIONUSER = "vfs.executionUser";

    static final String LOGIN = "vfs.login";
    static final String PASSWORD = "vfs.password";

    static final String DFS = "vfs.dfs";

    /**
     * The explicit public here and below changes nothing, since interface fields are public
     * anyway.
     */
    public static final String PROPERTY_KEY_ALIAS = "Alias";
    public static final String PROPERTY_KEY_IS_ALIAS_SELECTED = "IsAliasSelected";

    static final String FILE = "vfs.file";
    static final String DIRECTORY = "vfs.directory";

    static final String STYLE = "vfs.dataStyle";

    static final String FTP_MODE = "vfs.ftp.mode";
    static final String FTP_MODE_ACTIVE = "active";
    static final String FTP_MODE_PASSIVE = "passive";
    /**
     * FTP_MODE_DEFAULT and FTP_TYPE_DEFAULT hold the same text "default", so a plain string
     * comparison cannot tell the two apart.
     */
    static final String FTP_MODE_DEFAULT = "default";

    static final String FTP_TYPE = "vfs.ftp.type";
    static final String FTP_TYPE_BINARY = "binary";
    static final String FTP_TYPE_ASCII = "ascii";
    static final String FTP_TYPE_DEFAULT = "default";

    static final String FTP_ENCODING = "vfs.ftp.encoding";
    static final String FTP_ENCODING_DEFAULT = "ISO-8859-1";

    static final String FTP_LOCALE = "vfs.ftp.locale";
    /**
     * Locale.ENGLISH.toString() gives "en". Because this is a method call, the value is not a
     * compile-time constant: it is set when the interface initializes and is not copied into other
     * classes at compile time.
     */
    static final String FTP_LOCALE_DEFAULT = Locale.ENGLISH.toString();

    // FTP network speed
    static final String FTP_NETWORK_SPEED = "vfs.ftp.speed";
    static final String FTP_NETWORK_ENABLE_SPEED = "vfs.ftp.speed.enable";

    static final String DIRECTORY_MODE = "vfs.directoryMode";
    static final String REGEXP_MODE = "vfs.regexpMode";

    static final String INVERT_SELECTION = "vfs.invertSelection";

    /**
     * Unlike most keys here, this one has no "vfs." prefix. The WFV_ and ACCESS_MASK keys below
     * also have none.
     */
    static final String MAX_FILES_PER_CALL = "MaxFileNumbers";
    /**
     * These two fields hold property objects that pair a key with a value, 1 and "10MB", rather
     * than bare strings. They are created at interface initialization and shared by every user.
     */
    static final IntegerProperty LIMIT_NUMBER = new IntegerProperty("vfs.numberLimit", 1);
    static final FileSizeProperty LIMIT_SIZE = new FileSizeProperty("vfs.sizeLimit", "10MB");

    static final String PROPERTY_KEY_CHECKNOTEXISTSXML = "CheckNotExistsXML";

    /**
     * Holds the same text as CHECK_NOT_EXISTS, and PROPERTY_KEY_CHECKNOTEXISTSXML matches
     * CHECK_NOT_EXISTS_XML. Either name therefore reaches the same entry.
     */
    public static final String PROPERTY_KEY_CHECKNOTEXISTS = "CheckNotExists";
    static final String DIRECTORIES = "vfs.directories";
    static final String ASCENDING = "vfs.ascending";

    static final String DELETE = "vfs.delete";
    static final String DELETE_DIRECTORIES = "vfs.deleteDirectories";
    static final String FORCE_DIRECTORY_DELETION = "vfs.forceDirectoryDelete";

    // sort options
    static final String SORT = "vfs.sort";
    static final String SORT_ALPHA = "alpha";
    static final String SORT_TIME = "time";
    static final String SORT_UNSORTED = "unsorted";

    static final String APPEND = "vfs.append";
    static final String OVERWRITE = "vfs.overwrite";

    static final String MKDIRS = "vfs.mkDirs";

    static final String CURRENT_TIMESTAMP = "vfs.current.lastModified";
    static final String SOURCE_TIMESTAMP = "vfs.source.lastModified";

    static final String PERMISSIONS = "vfs.permissions";

    // zip steuerung
    static final String ZIP_ENCODING = "vfs.zip.encoding";
    static final String XML_DATA = "vfs.xml.data";


    /**
     * Names of workflow variables grouped by read and write, each giving a file's size, date, name
     * or directory.
     */
    static final String WFV_READ_FILE_SIZE = "ReadFileSize";
    static final String WFV_READ_FILE_DATE = "ReadFileDate";
    static final String WFV_READ_FILE_NAME = "ReadFileName";

    static final String WFV_WRITE_FILE_NAME = "WriteFileName";
    static final String WFV_WRITE_FILE_DATE = "WriteFileDate";
    static final String WFV_WRITE_FILE_SIZE = "WriteFileSize";
    static final String WFV_WRITE_FILE_DIR = "WriteFileDir";

    public static final String CHECK_NOT_EXISTS = "CheckNotExists";
    public static final String CHECK_NOT_EXISTS_XML = "CheckNotExistsXML";

    /**
     * The two constants that follow are the values this key can hold.
     */
    static final String ACCESS_MASK = "AccessMask";
    static final String ACCESS_MASK_GENERIC_WRITE = "GENERIC_WRITE";
    static final String ACCESS_MASK_MAXIMUM_ALLOWED = "MAXIMUM_ALLOWED";


    static final String ENABLE_ENCRYPTION =  "vfs.encryption";
    static final String SAFE_WRITING = "vfs.output.file.safe.writing";


}
