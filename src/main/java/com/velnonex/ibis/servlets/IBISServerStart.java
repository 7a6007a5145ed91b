/*
 * Prepares the root folder, points the key and logging configuration at it, then builds and runs
 * an embedded Tomcat with one web application and blocks until a shutdown command arrives. main
 * runs the steps in a fixed order: lay out the root if needed, set system properties before Tomcat
 * or the web application reads them, configure server and context, register URL handlers, start,
 * wait, stop. layOut and bean are helpers used only by main.
 */
package com.velnonex.ibis.servlets;

import java.io.File;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Stream;

import javax.crypto.KeyGenerator;

import com.velnonex.ibis.protocols.VelnonexURLHandler;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the server: an embedded Tomcat on localhost with the web application of src/main/webapp at
 * /ibis, whose listener IBISServletContextListener starts the server in the folder ibis_root.
 * When that folder has no conf/ibis.xml (it does not exist, or is empty), it is laid out from the
 * template ibis_root on the class path, with a conf/secret_key.properties of fresh random keys; the
 * system property secretkey.path names the conf folder unless it is set.
 * The data sources the server looks up are beans that it initializes itself from the Database map of
 * conf/ibis.xml (H2 by default). The server stops the node by sending the shutdown command to the
 * shutdown port (the HTTP port + 5) that it reads from the MBean Catalina:type=Server. When the web
 * application fails to start (the server refused to start), Tomcat stops at once and the exit code is 1.
 *
 * Usage: IBISServerStart [root folder, default ibis_root] [HTTP port, default 8000]
 */
public class IBISServerStart {

  public static void main(String[] args) throws Exception {
    // Relative paths resolve against the working directory; making it absolute keeps the paths
    // handed to Tomcat and the system properties valid wherever they are read. Example: no
    // arguments and working directory /srv give /srv/ibis_root on port 8000.
    Path root = Paths.get(args.length > 0 ? args[0] : "ibis_root").toAbsolutePath();
    // A non-numeric second argument ends main with NumberFormatException before anything is
    // started.
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
    if (Files.notExists(root.resolve("conf/ibis.xml"))) {
      layOut(root);
    }
    // Runs for an existing root as well; createDirectories does nothing when the folder is already
    // there.
    Files.createDirectories(root.resolve("log"));
    // Set before Tomcat starts so the web application sees it; a value given with -D on the
    // command line is left as it is.
    if (System.getProperty("secretkey.path") == null) {
      System.setProperty("secretkey.path", root.resolve("conf").toString());
    }
    if (System.getProperty("log4j.configurationFile") == null) {
      System.setProperty("log4j.configurationFile", root.resolve("conf/log4j2.xml").toString());
    }

    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(root.resolve("tomcat").toString());
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address", "localhost");
    // With port 8000 the shutdown port is 8005, where await() listens for the shutdown command.
    tomcat.getServer().setPort(port + 5);
    tomcat.getServer().setParentClassLoader(IBISServerStart.class.getClassLoader()); // not the system one (exec:java)
    tomcat.getEngine().setName("Catalina");
    // Turns on JNDI so that the resources added below can be looked up by the web application.
    tomcat.enableNaming();

    Context ctx = tomcat.addWebapp("/ibis", new File("src/main/webapp").getAbsolutePath());
    ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
    ApplicationParameter rootParameter = new ApplicationParameter();
    rootParameter.setName("ibis.root.directory");
    rootParameter.setValue(root.toString());
    // With override set to false, a value for the same parameter in the web application's
    // descriptor cannot replace this root.
    rootParameter.setOverride(false);
    ctx.addApplicationParameter(rootParameter);
    NamingResourcesImpl resources = ctx.getNamingResources();
    // Each resource is created by BeanFactory from the class given as type; both IBISDB names use
    // the same class.
    resources.addResource(bean("jdbc/IBISDB", "com.velnonex.ibis.server.IBISDataSource"));
    resources.addResource(bean("jdbc/IBISJCRDB", "com.velnonex.ibis.server.IBISDataSource"));
    resources.addResource(bean("jdbc/IBISLOGSDB", "com.velnonex.ibis.server.log.LogsDBDataSource"));

    // the JVM asks Tomcat's URL handler factory first: it hands the repository and module URL
    // schemes to the Handler classes that the web application installs its handlers in
    TomcatURLStreamHandlerFactory.getInstance().addUserFactory(protocol ->
        VelnonexURLHandler.REPOSITORY_SCHEME.equals(protocol) ? new com.velnonex.ibis.protocols.inubitrepository.Handler()
        : VelnonexURLHandler.MODULE_SCHEME.equals(protocol) ? new com.velnonex.ibis.protocols.inubitmodule.Handler() : null);

    // A failing web application shows in the context's state, which is read right after start.
    tomcat.start();
    boolean started = ctx.getState().isAvailable();
    if (started) {
      // Blocks until the shutdown command arrives on the shutdown port.
      tomcat.getServer().await();
    }
    tomcat.stop();
    tomcat.destroy();
    // Exit code 0 after a normal shutdown, 1 when the web application was not available after
    // start.
    System.exit(started ? 0 : 1);
  }

  /**
   * Builds a JNDI resource that Tomcat's BeanFactory fills by instantiating the class given as
   * type.
   */
  private static ContextResource bean(String name, String type) {
    ContextResource resource = new ContextResource();
    resource.setName(name);
    resource.setType(type);
    resource.setProperty("factory", "org.apache.naming.factory.BeanFactory");
    return resource;
  }

  /**
   * copies the template ibis_root of the class path (a folder or a jar) to root, less the files and
   * folders that root already has, and writes conf/secret_key.properties with fresh random keys
   * unless root has one
   */
  private static void layOut(Path root) throws Exception {
    // Fails with a NullPointerException when the template folder is not on the class path.
    URI uri = IBISServerStart.class.getResource("/ibis_root").toURI();
    // A resource inside a jar needs an open zip file system before Paths.get can turn its URI into
    // a Path; that file system stays open for the rest of the run.
    if ("jar".equals(uri.getScheme())) {
      FileSystems.newFileSystem(uri, Collections.emptyMap());
    }
    Path template = Paths.get(uri);
    try (Stream<Path> files = Files.walk(template)) {
      // Files.walk yields each folder before its contents, so folders are created in root before
      // the files inside them are copied.
      for (Path file : (Iterable<Path>) files::iterator) {
        // relativize gives a path of the template's file system; going through a string lets it
        // resolve against the default file system, e.g. conf/ibis.xml in the jar becomes
        // root/conf/ibis.xml.
        Path target = root.resolve(template.relativize(file).toString());
        // Existing files and folders are left unchanged; the walk's first entry, the template
        // itself, maps to root and creates it only when root does not exist yet.
        if (Files.notExists(target)) {
          Files.copy(file, target);
        }
      }
    }
    if (Files.exists(root.resolve("conf/secret_key.properties"))) {
      return; // kept: the stored passwords are ciphered with its keys
    }
    Properties keys = new Properties();
    // Keys are stored in Base64 so the properties file holds text only; both generators use their
    // provider's default key size since none is set.
    keys.setProperty("SecretKey", Base64.getEncoder().encodeToString(KeyGenerator.getInstance("DESede").generateKey().getEncoded()));
    keys.setProperty("SecretAesKey", Base64.getEncoder().encodeToString(KeyGenerator.getInstance("AES").generateKey().getEncoded()));
    try (Writer out = Files.newBufferedWriter(root.resolve("conf/secret_key.properties"))) {
      keys.store(out, "the keys that cipher the stored passwords");
    }
  }
}
