/*
 * Manages plugin and driver jar libraries for the current user. Every operation except
 * getLibraryDetails first checks the user's role against the profile engine, then dispatches on
 * LibraryType to the matching facade call: ext jars for PLUGIN, system jars for DRIVER. Deletion
 * removes the facade entry and then the jar's copy under the web application's WEB-INF/lib
 * directory, whose path is derived from the class path manager's main path. The facade, user
 * context and profile engine are fixed at construction and shared by all calls.
 */
package com.velnonex.ibis.server.libraries;

import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.comm.ibissoap.UserContext;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class LibrariesImpl implements Libraries
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(LibrariesImpl.class);

    private final ConfigurationDataFacade facade;
    private final UserContext userContext;
    private final IBISProfileEngine profileEngine;

    public static final String DELETE_DELIMETER = "@@@";

    public LibrariesImpl(ConfigurationDataFacade configDataFacade, UserContext userContext, IBISProfileEngine profileEngine)
    {
        facade = configDataFacade;
        this.userContext = userContext;
        this.profileEngine = profileEngine;
    }

    @Override
    public Set<String> getLibraries(LibraryType libraryType) throws VelnonexException
    {
        // Throws before any lookup if the user's role lacks the right for this type.
        abortIfUserIsNotPermittedToManage(libraryType);
        switch (libraryType)
        {
            case PLUGIN:
                return facade.getLibExtJarFileNames();
            case DRIVER:
                return facade.getLibSystemJarFileNames();
            default:
                throw new VelnonexException("getLibraries(): Unsupported library type: " + libraryType);
        }
    }

    /**
     * Wraps the single string from a new CompareHelper in a one-element set; unlike the other
     * operations it performs no permission check.
     */
    @Override
    public Set<String> getLibraryDetails()
    {
        CompareHelper compareHelper = new CompareHelper();
        String response = compareHelper.getLibrariesDetailsFromResponse();
        Set<String> responseSet = new HashSet<>();
        responseSet.add(response);
        return responseSet;
    }

    @Override
    public boolean libraryExists(String libraryName, LibraryType libraryType) throws VelnonexException
    {
        // deleteLibraries calls this once per name, so the permission check also runs once per
        // name there.
        abortIfUserIsNotPermittedToManage(libraryType);
        boolean exists;
        switch (libraryType)
        {
            case PLUGIN:
                exists = facade.existsLibExtJar(libraryName);
                break;
            case DRIVER:
                exists = facade.existsLibSystemJar(libraryName);
                break;
            default:
                throw new VelnonexException("uploadLibrary(): Unsupported library type: " + libraryType);
        }
        return exists;
    }

    @Override
    public void uploadLibrary(String libraryName, LibraryType libraryType, InputStream libraryStream) throws VelnonexException
    {
        // The guard avoids building the message string when debug tracing is off.
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("uploadLibrary(): " + libraryName);
        }
        // Runs before the try, so a permission failure propagates directly instead of being logged
        // and wrapped as a read error.
        abortIfUserIsNotPermittedToManage(libraryType);
        try
        {
            switch (libraryType)
            {
                case PLUGIN:
                    // The whole stream is read into a byte array before the facade receives it, so
                    // memory use grows with the jar size.
                    facade.uploadLibExtJar(libraryName, IOUtils.toByteArray(libraryStream));
                    break;
                case DRIVER:
                    facade.uploadLibSystemJar(libraryName, IOUtils.toByteArray(libraryStream));
                    break;
                default:
                    throw new VelnonexException("uploadLibrary(): Unsupported library type: " + libraryType);
            }
        }
        catch (IOException e)
        {
            // Read failures are logged and rethrown as VelnonexException with the cause attached.
            Tracer.warn("uploadJarLibrary()", e);
            throw new VelnonexException("IError", e);
        }
        finally
        {
            // Closes the stream after both success and a read failure; errors from closing are
            // ignored.
            IOUtils.closeQuietly(libraryStream);
        }
    }

    /**
     * Works in two passes so that one missing name aborts the call before anything is removed; for
     * {"a.jar", "b.jar"} with b.jar absent, abortOnNonExistingLibrary throws in the first pass and
     * a.jar stays. An empty set does nothing.
     */
    @Override
    public void deleteLibraries(Set<String> libraryNames, LibraryType libraryType) throws VelnonexException
    {
        // first check that all files exist
        for (String libraryName : libraryNames)
        {
            String[] library = libraryName.split(DELETE_DELIMETER);
            if (!libraryExists(library[0], libraryType))
            {
                abortOnNonExistingLibrary(library[0], libraryType);
            }
        }
        // now start deleting
        for (String libraryName : libraryNames)
        {
            String[] library = libraryName.split(DELETE_DELIMETER);
            // Deletions in this pass are not rolled back, so names removed before a later one
            // throws stay removed.
            switch (libraryType)
            {
                case PLUGIN:
                    deletePluginJar(library[0]);
                    break;
                case DRIVER:
                    deleteDriverJar(library[0]);
                    break;
                default:
                    throw new VelnonexException("deleteLibrary(): Unsupported library type: " + libraryType);
            }
        }
    }

    /**
     * Removes the system jar through the facade, then deletes its copy under WEB-INF/lib if
     * present; a failed file delete is only logged, so the call still succeeds once the facade
     * entry is gone.
     */
    private void deleteDriverJar(String libraryName) throws VelnonexException
    {
        abortIfUserIsNotPermittedToManage(LibraryType.DRIVER);
        if (facade.existsLibSystemJar(libraryName))
        {
            facade.removeLibSystemJar(libraryName);
            // With a main path of /opt/ibis/bin/, the text before the first "bin" is /opt/ibis/,
            // so the copy is looked up in /opt/ibis/webapps/ibis/WEB-INF/lib/.
            String libDirPath = ServerComponentRegistry.getInstance().getClassPathManager().getMainPath();
            //ibis\bin\
            String webappLibPath =
                    libDirPath.substring(0,
                            libDirPath.indexOf("bin")) + "webapps" + File.separator + "ibis" + File.separator + "WEB-INF"
                            + File.separator + "lib" + File.separator;

            File libFile = new File(webappLibPath + libraryName);
            if (libFile.exists())
            {
                boolean delete = libFile.delete();
                if (!delete)
                {
                    Tracer.error("Unable to delete library file :" + libFile);
                }
            }

        }
        else
        {
            abortOnNonExistingLibrary(libraryName, LibraryType.DRIVER);
        }
    }

    /**
     * Follows the same steps as deleteDriverJar for ext jars, except that the web-app copy is only
     * touched when the main path is non-null and contains "bin", and an IOException from
     * deleteIfExists is logged instead of thrown.
     */
    private void deletePluginJar(String libraryName) throws VelnonexException
    {
        abortIfUserIsNotPermittedToManage(LibraryType.PLUGIN);
        if (facade.existsLibExtJar(libraryName))
        {
            facade.removeLibExtJar(libraryName);
            String libDirPath = ServerComponentRegistry.getInstance().getClassPathManager().getMainPath();
            // ibis\bin\
            if (null != libDirPath && libDirPath.contains("bin"))
            {
                String webappLibPath =
                        libDirPath.substring(0,
                                libDirPath.indexOf("bin")) + "webapps" + File.separator + "ibis" + File.separator + "WEB-INF"
                                + File.separator + "lib" + File.separator;
                try
                {
                    Files.deleteIfExists(Paths.get(webappLibPath + libraryName));
                }
                catch (IOException e)
                {
                    Tracer.error("Failed to delete the Plugin-jar file", e);
                }
            }
        }
        else
        {
            abortOnNonExistingLibrary(libraryName, LibraryType.PLUGIN);
        }
    }

    /**
     * Maps DRIVER to the system configuration right and PLUGIN to the plugin management right,
     * reading the role from the context's current user on every call.
     */
    private void abortIfUserIsNotPermittedToManage(LibraryType libraryType) throws VelnonexException
    {
        String userRole = userContext.getUser().getRole();
        if (libraryType.equals(LibraryType.DRIVER))
        {
            if (!profileEngine.hasUseRightForSystemConfiguration(userRole))
            {
                throw new VelnonexException("InvalidPermissionsForDriverManagement");
            }
        }
        else if (libraryType.equals(LibraryType.PLUGIN))
        {
            if (!profileEngine.hasUseRightToManagePlugins(userRole))
            {
                throw new VelnonexException("InvalidPermissionsForPluginManagement");
            }
        }
    }

    /**
     * Throws a type-specific not-found error that carries the library name; callers rely on it
     * throwing for both types.
     */
    private void abortOnNonExistingLibrary(String libraryName, LibraryType libraryType) throws VelnonexException
    {
        if (libraryType.equals(LibraryType.DRIVER))
        {
            throw new VelnonexException("DriverFileNotFound", libraryName);
        }
        else if (libraryType.equals(LibraryType.PLUGIN))
        {
            throw new VelnonexException("PluginFileNotFound", libraryName);
        }
    }
}
