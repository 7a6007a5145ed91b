package com.velnonex.ibis.server.services.defaults;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.ModuleNameWithVersion;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the download service request of the ibis server in the default case.
 *
 */
public class DefaultDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler
{

    /** the tracer */
    private static final IBISTracer Tracer = IBISTracer.getTracer( DefaultDownloadServiceRequestHandler.class );

    /** Download configuration form! */
    private static final String DOWNLOAD_CONFIGURATION_FORM = "config.form";

    /** Download configuration report! */
    private static final String DOWNLOAD_CONFIGURATION_REPORT = "config.report";

    /** Download module! */
    private static final String DOWNLOAD_MODULE = "module";

    /** Download module properties! */
    private static final String DOWNLOAD_USER_MODULE_PROPERTIES_WAS_USER_FORMAT = "user_format";
    /** Download module properties of a specific group! */
    private static final String DOWNLOAD_GROUP_MODULE_PROPERTIES_WAS_USER_FORMAT_GROUP = "user_format_group_";
    /** Download plugins! */
    private static final String DOWNLOAD_PLUGIN = "plugin";
    /** string that is added to the filetype parameter of the ibis request for detecting the group format */
    private static final String FILE_TYPE_PART_GROUP = "_group_";

    /** file extension - to be used for file extension checks */
    public static final String FILE_EXTENSION_XML = ".xml";

    /** Download jar libraries */
    private static final String DOWNLOAD_LIBRARY = "jar_library";

    /** Compare with path to distinguish between server architectures */
    private static final String SERVER = "server";

    /**
     * Creates a new instance of this class.
     *
     * @param request - the request (must not be null)
     * @throws VelnonexException if instantiation fails
     */
    public DefaultDownloadServiceRequestHandler ( DownloadServiceRequest request ) throws VelnonexException
    {
        super ( request );
    }

    /**
     * This handler can handle all cases, as the handleDownload method throws an exception if the request cannot
     * be handled.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean canHandleRequest ()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UploadDownloadServiceResponse handleDownload () throws VelnonexException
    {

        // Every branch below either returns a response or throws, which is why canHandleRequest
        // can always return true.
        if ( Tracer.isDebugEnabled () )
        {
            Tracer.debug ( "handleDownload(" + getRequestID () + "): " + getRequest () );
        }

        String fileName = getRequest ().getFileName ();
        String fileType = getRequest ().getFileType ();

        String userName = getRequest ().getUserName ();

        byte[] content = null;

        // The constant-first equals calls tolerate a null file type; from the startsWith call
        // onward, fileType must be non-null.
        if ( DOWNLOAD_CONFIGURATION_FORM.equals ( fileType ) )
        {

            // read config/form/<formName>
            File formDirectory = new File ( IBISController.getIBISConfDirectory (), "form" );
            // Uses the raw file name, unlike the report branch; resolveInDirectory still keeps the
            // result inside the form directory.
            String fileNameToRead = getRequest ().getRawFileName ();
            content = DefaultUploadDownloadUtil.getFileContent ( resolveInDirectory ( formDirectory, fileNameToRead ) );
            return new UploadDownloadServiceResponse ( content );

        }
        else if ( DOWNLOAD_CONFIGURATION_REPORT.equals ( fileType ) )
        {

            // read config/report/<reportName>
            File reportDirectory = new File ( IBISController.getIBISConfDirectory (), "report" );
            content = DefaultUploadDownloadUtil.getFileContent ( resolveInDirectory ( reportDirectory, fileName ) );
            return new UploadDownloadServiceResponse ( content );

        }
        else if ( fileType.startsWith( DOWNLOAD_USER_MODULE_PROPERTIES_WAS_USER_FORMAT ) )
        {
            String userOrUserGroupName = getUserOrUserGroupNameFromFileTypeParameter(fileType, userName);
            return downloadModuleProperties(fileName, userName, userOrUserGroupName);
        }
        else if ( DOWNLOAD_MODULE.equals ( fileType ) )
        {

            // read module/<fileName>
            File moduleDirectory = new File ( IBISController.getIBISRootDirectory (), "module" );
            // Only the resolved path is passed on; the bytes come from the workflow engine rather
            // than straight from the file.
            File moduleFile = resolveInDirectory ( moduleDirectory, fileName );
            content = getWorkflowEngine().getLicensedModules(moduleFile.getAbsolutePath());
            return new UploadDownloadServiceResponse ( content );

        }
        else if ( DOWNLOAD_LIBRARY.equals ( fileType ) )
        {

            // read webapps/ibis/WEB-INF/lib/<fileName>
            fileName = getRequest ().getRawFileName ();

            String libDirPath = ServerComponentRegistry.getInstance()
                        .getClassPathManager().getMainPath();
            String webappLibPath = null;

            // Takes the first occurrence of "bin" anywhere in the path, even inside a longer name,
            // and checks it before "server". For example, "/opt/x/bin/lib" gives
            // "/opt/x/webapps/ibis/WEB-INF/lib/".
            if(libDirPath.indexOf("bin") > -1)
            {
                webappLibPath = libDirPath.substring(0, libDirPath.indexOf("bin")) +
                                "webapps" + File.separator +
                                "ibis" + File.separator +
                                "WEB-INF" + File.separator +
                                "lib" + File.separator;
            }
            else if(libDirPath.indexOf(SERVER) > -1)
            {
                // For example, "/opt/server/lib" gives
                // "/opt/server/process_engine/webapps/ibis/WEB-INF/lib/".
                webappLibPath = libDirPath.substring(0, libDirPath.indexOf(SERVER)) +
                                SERVER + File.separator +
                                "process_engine" + File.separator +
                                "webapps" + File.separator +
                                "ibis" + File.separator +
                                "WEB-INF" + File.separator +
                                "lib" + File.separator;

            }

            // If the main path contains neither marker, webappLibPath is still null here and this
            // constructor throws a NullPointerException.
            File downloadDirectory = new File ( webappLibPath );
            File moduleFile = resolveInDirectory ( downloadDirectory, fileName );
            content = DefaultUploadDownloadUtil.getFileContent ( moduleFile );
            return new UploadDownloadServiceResponse ( content );

        }
        else if ( DOWNLOAD_PLUGIN.equals ( fileType ) )
        {

            // The plugin list depends on the runtime mode; it is sent as UTF-8 bytes.
            String pluginXmlContent = getPluginEngine ().getPluginsAsXMLString( IBISController.isServerRunTimeMode ());
            content = StringUtil.getBytesUTF8(pluginXmlContent);
            return new UploadDownloadServiceResponse ( content );

        }
        else
        {

            // fail if there is no support for this server - request
            Tracer.error ( "handleDownload: Unsupported server call! request=[" + getRequest () + "]" );
            throw new VelnonexException ( "Unsupported server call!" );
        }

    }

    /**
     * Download the module properties according to the file name(with the clientUID) and user and user group names
     * parameters
     * @param fileNameWithClientUID the file name including the toolset client UID
     * @param userName the user name
     * @param userOrUserGroupName the user or user group name
     * @return the response containing the module properties document
     * @throws VelnonexException if the module properties cannot be found
     */
    private UploadDownloadServiceResponse downloadModuleProperties(String fileNameWithClientUID, String userName, String userOrUserGroupName) throws VelnonexException
    {
        if(Tracer.isDebugEnabled())
        {
            Tracer.debug("downloadModuleProperties(fileName=" + fileNameWithClientUID + ", userName=" + userName +  ", userOrUserGroupName=" + userOrUserGroupName + ")");
        }

        // The client UID must be stripped first, so the tag and version markers are parsed from
        // the bare "name.xml..." form.
        String fileNameWithVersion = ClientUID.removeToolsetClientUID(fileNameWithClientUID);
        ModuleNameWithVersion moduleNameWithVersion;
        // ".@#@." marks a tag name, which is first turned into a concrete version; other names are
        // parsed directly as "name.xml" or "name.xml.@@@.version".
        if(fileNameWithVersion.contains(".@#@."))
        {
            moduleNameWithVersion = getModuleNameWithVersionTagFromFileNameParameter(fileNameWithVersion);
        }
        else
        {
            moduleNameWithVersion = getModuleNameWithVersionFromFileNameParameter(fileNameWithVersion);

        }
        IBISPropertyHandler handler;
        // A head reference reads the current properties; any other reference reads the properties
        // stored for that version.
        if(moduleNameWithVersion.isHead())
        {
            handler = getModelDataFacade().getModuleProperties( moduleNameWithVersion.getModuleNameObject());
        }
        else
        {
            handler = getModelDataFacade().getModulePropertiesForVersion( moduleNameWithVersion.getModuleNameObject(), moduleNameWithVersion.getVersion(), false);
        }

        // A missing module or version is reported as FileWasNotFound with the module name.
        if (handler == null)
        {
            throw new VelnonexException("FileWasNotFound", moduleNameWithVersion.getModuleName());
        }

        byte[] content = XmlUtil.documentToByteArray( handler.getDocument() );
        return new UploadDownloadServiceResponse( content );
    }

    /**
     * Get the moduleNameWithVersion object based on the the tagName given in the file name parameter of the request,
     * i.e. moduleName.xml.@#@.tagName, then retrieve the moduleNameWithVersion object based on the id of the tag name
     * @param fileNameWithVersion the file name containing the tag name
     * @return the module name with the version belonging to the tag
     * @throws VelnonexException if no version is found for the tag
     */
    ModuleNameWithVersion getModuleNameWithVersionTagFromFileNameParameter(String fileNameWithVersion) throws VelnonexException
    {
        //contains tag name without version
        String[] moduleNameSplit = fileNameWithVersion.split(".@#@.", 2);
        // The split pattern is a regex, so its dots match any character. The limit of 2 leaves any
        // later marker inside the tag name. The caller only gets here when the literal marker is
        // present, so index 1 exists.
        String moduleName = moduleNameSplit[0];
        String tagName = moduleNameSplit[1];
        // The part before the first ".xml" is the module name: "Orders.xml.@#@.release" gives
        // module "Orders" and tag "release". A name without ".xml" makes substring throw.
        String moduleVersion = getModelDataFacade().getModuleVersionForTag(new ModuleName(moduleName.substring(0,moduleName.indexOf(FILE_EXTENSION_XML))), tagName, false);

        if(moduleVersion == null)
        {
            throw new VelnonexException("getModulePropertiesForTag: moduleName ='" + moduleName + "'not found");
        }

        // The name is rebuilt in the explicit-version form so both request styles share one
        // parser. Version "1.2" gives "Orders.xml.@@@.1.2".
        String moduleNameWithObtainedVersion = moduleName + ".@@@." + moduleVersion;
        return getModuleNameWithVersionFromFileNameParameter(moduleNameWithObtainedVersion);
    }

    /**
     * Get the moduleNameWithVersion object based on the file name parameter of the request,
     * i.e. moduleName.xml.@@@.1.1 or moduleName.xml
     * @param fileNameWithVersion the file name, optionally with version
     * @return the module name with version
     */
    ModuleNameWithVersion getModuleNameWithVersionFromFileNameParameter(String fileNameWithVersion)
    {
        String moduleNameWithVersionString;
        //removes ".xml" from "moduleName.xml.@@@.1.1"
        if(fileNameWithVersion.contains(".@@@."))
        {
            // A literal replace of every ".xml.@@@.": "Orders.xml.@@@.1.1" becomes
            // "Orders.@@@.1.1".
            moduleNameWithVersionString = fileNameWithVersion.replace(FILE_EXTENSION_XML + ".@@@.", ".@@@.");
        }
        else
        {
            // Only a trailing ".xml" is removed: "Orders.xml" becomes "Orders", and a name without
            // it stays unchanged.
            moduleNameWithVersionString = StringUtils.removeEnd(fileNameWithVersion, FILE_EXTENSION_XML);
        }

        return new ModuleNameWithVersion(moduleNameWithVersionString);
    }

    /**
     * Get the userGroup or the user from the filetype parameter, e.g. user_format_group_MyUserGroup, it will return MyUserGroup, or user_format, it will return user
     * parameter
     * @param fileTypeWithUserGroupName the file type parameter
     * @param userName the user name
     * @return the user group name or the user name
     */
    String getUserOrUserGroupNameFromFileTypeParameter(String fileTypeWithUserGroupName, String userName)
    {
        if(fileTypeWithUserGroupName.startsWith(DOWNLOAD_GROUP_MODULE_PROPERTIES_WAS_USER_FORMAT_GROUP))
        {
            // The prefix check guarantees that "_group_" is found, so index is never -1.
            // "user_format_group_Sales" gives "Sales", and a bare prefix gives an empty name.
            int index = fileTypeWithUserGroupName.indexOf(FILE_TYPE_PART_GROUP);
            return fileTypeWithUserGroupName.substring(index + FILE_TYPE_PART_GROUP.length(), fileTypeWithUserGroupName.length());
        }
        return userName;
    }

    /**
     * Resolves the given file name relative to the given directory and makes sure the result lies within it.
     *
     * @param directory the base directory
     * @param fileName the file name relative to the directory
     * @return the resolved file
     * @throws VelnonexException if the file name points outside of the directory or cannot be resolved
     */
    private static File resolveInDirectory ( File directory, String fileName ) throws VelnonexException
    {
        File file = new File ( directory, fileName );
        try
        {
            // Canonical paths resolve ".." and symbolic links before the containment check.
            String basePath = directory.getCanonicalPath ();
            if ( !basePath.endsWith ( File.separator ) )
            {
                // The trailing separator keeps a sibling such as "form2/x" from passing as inside
                // "form".
                basePath = basePath + File.separator;
            }
            // A name that resolves to the directory itself, such as "" or ".", lacks the trailing
            // separator and is rejected as well.
            if ( !file.getCanonicalPath ().startsWith ( basePath ) )
            {
                // An escaping path is reported the same way as a missing file.
                throw new VelnonexException ( "FileWasNotFound", fileName );
            }
        }
        catch ( IOException e )
        {
            // Only canonicalization can raise the IOException here.
            throw new VelnonexException ( "Cannot read file [" + fileName + "]!", e );
        }
        return file;
    }

    /** Shortcut for using WorkflowEngine of{@link ServerComponentRegistry#getWorkflowEngine()} */
    private IBISWorkflowEngine getWorkflowEngine()
    {
        return ServerComponentRegistry.getInstance().getWorkflowEngine();
    }

    private ModelDataFacade getModelDataFacade()
    {
        return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    }


    /** Shortcut for using PluginEngine of {@link ServerComponentRegistry#getPluginEngine()} */
    private IBISPluginEngine getPluginEngine()
    {
        return ServerComponentRegistry.getInstance().getPluginEngine();
    }

}
