package com.velnonex.ibis.utils;

import com.velnonex.ibis.server.IBISController;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility Class to handle ibis specfic classes.
 *
 */
public class IBISClassPathManager {
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISClassPathManager.class );

    public static final String EXT_DIRNAME = "ext";
    public static final String SYSTEM_DIRNAME = "system";
    private static final String IBIS_ROOT_PROPERTY = "${ibis.root.directory}";

    private static final Class<?>[] PARAMETERS = new Class[] {URL.class};

    private final Set<File> paths = new HashSet<File>();
    private final Set<URL> systemClassLoaderUrls = new HashSet<URL>();

    private String mainPath;
    private final String systemPath;

    private URLClassLoader mainClassLoader;
    private ClassLoader parentClassLoader;

    private final LinkedList<Thread> threads = new LinkedList<Thread>(); 
    

    /**
     * The ClassPath Manager is responsible for handling
     * the classpath and updating existing classloaders.
     * @param path the system libraries directory
     */
    public IBISClassPathManager(String path){
        File libExtDir = new File(path);
        systemPath = createDir(libExtDir);
        updateSystemClassLoader();
        // Only jars lying directly in the parent of the given directory are taken, except
        // ibis.jar; the name match ignores case.
        File[] files = libExtDir.getParentFile().listFiles(new FileFilter(){
            public boolean accept(final File pathname) {
                return pathname.isFile()
                        && pathname.getName().toLowerCase().endsWith(".jar")
                        && !pathname.getName().toLowerCase().equals("ibis.jar");
            }
        });
        // listFiles returns null if the parent cannot be read; then nothing is added.
        if(files != null && files.length > 0){
            try {
                URL[] urls = new URL[files.length];
                for (int i = 0; i < files.length; i++) {
                    // If ibis_tools.jar is among them, the constructor stops here and none of
                    // these jars are added. The system directory has already been processed above.
                    if(files[i].getName().toLowerCase().equals("ibis_tools.jar")){
                        return;
                    }
                    urls[i] = files[i].toURI().toURL();
                }
                ClassLoader sysloader = ClassLoader.getSystemClassLoader();
                updateClassLoader(urls, sysloader);
            } catch (MalformedURLException ex) {
                Tracer.error("IBISClassPathManager:",ex);
            }
        }
    }

    /**
     * Creates a new ibis context class path binder
     *
     * @param pluginPath plugin jars directory
     * @param driverPath driver jars directory
     * @param ibis_root ibis root
     */
    public IBISClassPathManager(String pluginPath, String driverPath, String ibis_root) {
        // Plugin and driver directories are resolved against the parent of ibis_root, not against
        // ibis_root itself.
        String parent = new File(ibis_root).getParent();
        mainPath = createDir(new File(parent, pluginPath));
        paths.add(new File(mainPath));
        systemPath = createDir(new File(parent, driverPath));
        // The parent loader must be captured before updatePluginClassLoader, which builds the
        // plugin loader on top of it.
        parentClassLoader = Thread.currentThread().getContextClassLoader();
        updatePluginClassLoader();
        updateSystemClassLoader();
    }

    /**
     * Returns the absolute path even when mkdirs fails; the failure is only logged.
     */
    private String createDir(File dir) {
        Tracer.debug("createDir: ");
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                Tracer.debug("createDir: created classpath dir = " + dir.getAbsolutePath());
            } else {
                Tracer.error("createDir: could not create dynamic libraries directory: "
                        + dir);
            }
        }
        return dir.getAbsolutePath();
    }

    /**
     * Gets the path containing the plugin jars which is used
     * to add new plugins at runtime
     */
    public String getMainPath() {
        Tracer.debug("getMainPath: ");
        return mainPath;
    }

    /**
     * returns the plugin topmost ClassLoader
     * which can be used to load classes defined in
     * a plugin.
     * @return URLClassLoader
     */
    public ClassLoader getMainClassLoader() {
        Tracer.debug("getMainClassLoader: ");
        return mainClassLoader;
    }

    /**
     * returns the system classpath extension path.
     * @return a string representing a valid path
     */
    public String getSystemClassPathPath() {
        Tracer.debug("getSystemClassPathPath: ");
        return systemPath;
    }

    /**
     * adds the given class path entries to the plugin class loader
     */
    public void addPaths(String classPath, String ibis_root) {
        Tracer.debug("setClassPath: classPath = " + classPath + ", ibis_root = " + ibis_root);

        // A null or blank class path changes nothing and does not rebuild anything.
        if (classPath == null || classPath.trim().isEmpty()) {
            return;
        }
        // Both ':' and ';' separate entries.
        StringTokenizer stok = new StringTokenizer(classPath, ":;");
        String elem;
        while (stok.hasMoreTokens()) {
            elem = stok.nextToken();
            Tracer.debug("addPaths: single path: " + elem);

            // Only a leading placeholder is replaced. With ibis_root "/opt/ibis",
            // "${ibis.root.directory}/lib/a.jar" becomes "/opt/ibis/lib/a.jar".
            if (elem.startsWith(IBIS_ROOT_PROPERTY)) {
                elem = ibis_root + elem.substring(IBIS_ROOT_PROPERTY.length());
            }
            File file = new File(elem);
            // Entries that do not exist are dropped silently.
            if (file.exists()) {
                paths.add(file);
            }
        }
        // Passes every plugin URL collected so far, not only the ones added by this call.
        updateClassLoader(getPluginUrls(), mainClassLoader);
    }

    public void addThread(Thread thread) {
        threads.add(thread);
    }

    public void removeThread(Thread thread) {
        threads.remove(thread);
    }

    /**
     * Uses the paths defined by #addPaths() to adjust the classpath
     */
    public void updatePluginClassLoader() {
        Tracer.debug("updatePluginClassLoader: ");
        // Replaces the loader with a new one over all current paths. Callers holding the previous
        // loader keep it.
        mainClassLoader = new IBISURLClassLoader(getPluginUrls(),
                parentClassLoader);
        // Only threads registered before this call get the new context loader.
        for (Thread thread : threads) {
            thread.setContextClassLoader(mainClassLoader);
        }
    }

    /**
     * Builds the current ClassPath through all driver jars and adds them to the
     * original system class loader.
     */
    public void updateSystemClassLoader() {
        Tracer.debug("updateSystemClassLoader: ");
        updateClassLoader(getSystemUrls(), ClassLoader.getSystemClassLoader());
    }

    /**
     * A URL that fails is logged and the remaining URLs are still processed. JDBC drivers are
     * rescanned once at the end, even when the array is empty.
     */
    private static void updateClassLoader(URL[] urls,
            ClassLoader classLoader) {
        Tracer.debug("updateClassLoader: ");
        for (URL url : urls) {
            try {
                addURL(url, classLoader);
            } catch (IOException ex) {
                Tracer.error("updateClassLoader: ", ex);
            }
        }
        reloadJdbcDriver();
    }

    /**
     * Reloads the JDBC driver services and instantiates each available driver.
     */
    private static void reloadJdbcDriver() {
        // Uses the current thread's context class loader to find drivers.
        ServiceLoader<Driver> driverServiceLoader = ServiceLoader.load(Driver.class);
        driverServiceLoader.reload();
        Iterator<Driver> driver = driverServiceLoader.iterator();
        // hasNext can also throw ServiceConfigurationError; that ends the scan. Errors from next
        // skip only one provider.
        try {
            while (driver.hasNext()) {
                try {
                    driver.next();
                } catch (ServiceConfigurationError e) {
                    Tracer.warn("Could not load jdbc driver. Trying the next one.", e);
                }
            }
        } catch (ServiceConfigurationError e) {
            Tracer.error("Could not load jdbc driver.", e);
        }
    }

    /**
     * Collects the system path libraries not yet added to the system class loader.
     *
     * @return url array suitable for URLClassLoader
     */
    private URL[] getSystemUrls() {
        Tracer.debug("getSystemUrls: ");
        Set<URL> urls = new HashSet<URL>();
        getUrls(urls, new File(systemPath));
        // Returns only URLs not handed out before and records them. If the first call yields the
        // directory and a.jar, a later call after b.jar appears yields only b.jar.
        urls.removeAll(systemClassLoaderUrls);
        systemClassLoaderUrls.addAll(urls);
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * The set removes duplicates when several paths hold the same library.
     */
    private URL[] getPluginUrls() {
        Tracer.debug("getPluginUrls: ");
        Set<URL> urls = new HashSet<URL>();
        for (File path : paths) {
            getUrls(urls, path);
        }
        Tracer.debug("getPluginUrls: urls.size() = " + urls.size());
        return urls.toArray(new URL[urls.size()]);
    }

    private static void getUrls(Set<URL> urls, File path) {
        Tracer.debug("getUrls: ");
        try {
            Tracer.debug("getUrls: add to classpath: " + path.getAbsolutePath());
            // The path itself is always added, even if it does not exist, so a directory of loose
            // classes is covered too.
            urls.add(path.toURI().toURL());
            if (path.isDirectory()) {
                String[] files = path.list();
                File tmp;
                // Only files directly inside the directory count, not subdirectories. The .jar or
                // .zip suffix is matched ignoring case.
                for (String file : files) {
                    if (file.toLowerCase().endsWith(".jar")
                            || file.toLowerCase().endsWith(".zip")) {
                        tmp = new File(path, file);
                        Tracer.debug("getUrls: found library: "
                                + tmp.getAbsolutePath());
                        urls.add(tmp.toURI().toURL());
                    }
                }
            }
        } catch (MalformedURLException ex) {
            Tracer.error("getUrls: ", ex);
        }

    }

    /**
     * Adds a URL to the given classloader
     *
     * @param u
     * @throws java.io.IOException
     */
    private static void addURL(URL u, ClassLoader classLoader) throws IOException {
        Tracer.debug("addURL: url = " + u);

        // Any Throwable is turned into an IOException so the caller can log it and move on to the
        // next URL.
        try {
            if (classLoader instanceof IBISURLClassLoader) {
                ((IBISURLClassLoader) classLoader).addURL(u);
            } else {
                Method method = URLClassLoader.class.getDeclaredMethod("addURL", PARAMETERS);
                method.setAccessible(true);
                method.invoke(classLoader, u);
            }

        } catch (Throwable t) {
            Tracer.error("addURL: ", t);
            throw new IOException("Error, could not add URL to system classloader");
        }
    }

    /**
     * Returns the paths of ibis.jar or ibis_tools.jar in
     * <ems>/conf/deploy/.
     *
     * @param names string array containing name of the needed library
     *            (ibis_tools.jar or ibis.jar) ignorecase
     * @return string array containing absolute paths of the libraries
     */
    public static String[] getSystemLibrariesPath(String[] names) {
        Tracer.debug("getSystemLibrariesPath:");
        if (Tracer.isDebugEnabled()) {
            for (int i = 0; i < names.length; i++) {
                Tracer.debug("getSystemLibrariesPath: names[" + i + "] = " + names[i]);
            }
        }
        // The result has the same length as names. Any name other than the two known jars leaves
        // null at that index.
        String[] sysPaths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            if ("ibis.jar".equalsIgnoreCase(names[i])) {
                sysPaths[i] = IBISController.getIBISRootDirectory() + File.separator + "conf" + File.separator + "deploy" + File.separator + "ibis.jar";
            } else if ("ibis_tools.jar".equalsIgnoreCase(names[i])) {
                sysPaths[i] = IBISController.getIBISRootDirectory() + File.separator + "conf" + File.separator + "deploy" + File.separator + "ibis_tools.jar";
            }
        }
        return sysPaths;
    }

    /**
     * Loads the jars added about lib dir to the given classloader
     *
     * @param ibis_root is the jar ibis.jar
     * @param urlClassLoader
     * @return a set with all added jars
     * @throws IOException
     */
    public static Set<URL> extendClasspathAboutIBISLibDir(File ibis_root, ClassLoader urlClassLoader) throws IOException {
        Tracer.info("- extendClasspathAboutIBIS: libdir = " + ibis_root.getCanonicalFile().getParentFile().getCanonicalPath());
        Set<URL> urls = new HashSet<URL>();
        // ibis_root is a file, so lib is looked up beside it. ext and system under lib are
        // scanned; their directory URLs are returned even if missing.
        File libDir = new File(ibis_root.getParentFile(), "lib");
        getUrls(urls, new File(libDir, IBISClassPathManager.EXT_DIRNAME));
        getUrls(urls, new File(libDir, IBISClassPathManager.SYSTEM_DIRNAME));
        Tracer.info("- extendClasspathAboutIBIS: new libs = " + urls);
        updateClassLoader(urls.toArray(new URL[urls.size()]), urlClassLoader);
        return urls;
    }

    /**
     * URLClassLoader exposing addURL.
     */
    private static class IBISURLClassLoader extends URLClassLoader {

        /**
         * @param urls
         * @param parent
         */
        public IBISURLClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        /**
         * Overridden as public so this class can call the otherwise protected addURL.
         */
        @Override
        public void addURL(URL url) {
            super.addURL(url);
        }
    }
}
