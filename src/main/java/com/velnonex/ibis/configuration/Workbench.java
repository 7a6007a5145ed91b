/*
 * Starts the desktop client. It applies Mac OS X adjustments, initialises the default environment
 * and marks the server configuration as started from the workbench. It then reads optional
 * command-line arguments and resolves the install directory, which initialises the workspace. Next
 * it seeds the login URL list, loads locales, prints build and runtime information and sets the
 * SAX driver. Finally it builds and shows the configuration suite on the event dispatch thread.
 */
package com.velnonex.ibis.configuration;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.io.File;

import javax.swing.SwingUtilities;

public class Workbench
{

    private static final IBISTracer TRACER = IBISTracer.getTracer( Workbench.class );

    public static void main (String[] args)
    {
        prepareForMacOSX();
        DefaultEnvironment.init();
        ServerConfiguration.setInitializedFromWorkbench( true );

        File toolsetInstallDirectory = null;
        if ( args.length > 1 ) {
            if ( "-url".equals( args[0] )) {
                String parameterURL = args[1];
                // A URL that already contains "Servlet" is used as given; otherwise the servlet
                // path is appended.
                if ( ! parameterURL.contains( "Servlet" )) {
                    parameterURL = parameterURL + "/ibis/servlet/IBISSoapServlet";
                }
                CurrentUser.getConnectionData().setServerURL( parameterURL );
            }
            if ( args.length > 3 && "-installdir".equals( args[2])) {
                toolsetInstallDirectory = new File( args[3] );
            }
        }

        IBISTracer.disableLogging();

        // Without -installdir, "../client" relative to the working directory is tried first, then
        // the working directory's parent. From /opt/app/bin this gives /opt/app/client if it
        // exists, else /opt/app.
        if ( toolsetInstallDirectory == null ) {
            toolsetInstallDirectory = new File( "../client" ).getAbsoluteFile();
            if ( ! toolsetInstallDirectory.exists() ) {
                // Fall back to the parent of the current working directory
                toolsetInstallDirectory = new File( "" ).getAbsoluteFile().getParentFile();
            }
        }

        // WorkSpace has to be initialised before its properties are read below and before
        // printWorkbenchInformation asks for its application data directory.
        WorkSpace.init( toolsetInstallDirectory );

        // The current URL, possibly set by -url, is added only when no server URLs are stored yet,
        // so a first start has one entry to log in with.
        if ( ((ListProperty) WorkSpace.getProperty( SystemUserOptions.ServerURLs )).isEmpty()) {
            IBISConfigurationSuite.addUrlToUrlList4Login( CurrentUser.getUrl() );
        }

        // Locales are handled before any getLangString lookup, so the title and build strings come
        // from the chosen language.
        IBISConfigurationSuite.handleLocales();

        final String toolsetTitle = IBISConfigurationSuite.getLangString( "ToolsetTitle-velnonex" );
        printWorkbenchInformation( toolsetInstallDirectory, toolsetTitle );

        IBISSystemProperties.setIBISInternalSaxDriver( "org.apache.xerces.parsers.SAXParser" );

        // The suite is built on the event dispatch thread, after all the static setup above has
        // finished on the main thread.
        SwingUtilities.invokeLater( () -> {

            IBISConfigurationSuite configurationSuite = new IBISConfigurationSuite();
            configurationSuite.createAndShowGUI( toolsetTitle );
        });
    }

    private static void prepareForMacOSX()
    {
        MacOSXPreparer macOSXPreparer = new MacOSXPreparer();
        macOSXPreparer.adjust();
    }

    /**
     * Besides printing to standard output, this fills the suite's static build branch and build
     * time fields.
     */
    private static void printWorkbenchInformation( File toolsetInstallDirectory, String toolsetTitle )
    {
        System.out.println( "Starting " + toolsetTitle + "  ..." );
        System.out.println( "Using the JDK from " + IBISSystemProperties.getJavaVendor() + " Version " + IBISSystemProperties.getJavaVersion() + " for " + IBISSystemProperties.getOperationSystemName() );
        System.out.println( "Using working directory " + WorkSpace.getSystemUserApplicationDataDirectory() );
        System.out.println( "Server URL is " + CurrentUser.getUrl() + " --- InstallDirectory = " + toolsetInstallDirectory );

        if( TRACER.isDebugEnabled()) {
            TRACER.debug( "Server URL is " + CurrentUser.getUrl() + " --- InstallDirectory = " + toolsetInstallDirectory );
        }

        IBISConfigurationSuite.myClientBuildBranch = IBISConfigurationSuite.getLangString( "BuildBranch" );
        // A single space from the language resources means no value: the branch becomes "Head" and
        // the time becomes "N.D.".
        if ( " ".equals( IBISConfigurationSuite.myClientBuildBranch )) {
            IBISConfigurationSuite.myClientBuildBranch = "Head";
        }

        IBISConfigurationSuite.myClientBuildTime = IBISConfigurationSuite.getLangString( "BuildTimeStamp" );
        if ( " ".equals( IBISConfigurationSuite.myClientBuildTime )) {
            IBISConfigurationSuite.myClientBuildTime = "N.D.";
        }

        System.out.println( "Build branch:     " + IBISConfigurationSuite.myClientBuildBranch );
        System.out.println( "Build time stamp: " + IBISConfigurationSuite.myClientBuildTime );

        if ( TRACER.isDebugEnabled() ) {
            TRACER.debug( "Build branch:     " + IBISConfigurationSuite.myClientBuildBranch );
            TRACER.debug( "Build time stamp: " + IBISConfigurationSuite.myClientBuildTime );
        }
    }

}
