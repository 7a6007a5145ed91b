/*
 * Brings up the server components in one test JVM in the order of the real start, leaving out
 * checkLicense. It lays out the ibis_root folder, installs the secret keys and binds the three
 * JDBC data sources in a Tomcat naming context. It then creates the runtime, initialises the data
 * facade, server configuration and user engine, and attaches the repository and the REST
 * applications. Startup steps of other classes are reached through call, which invokes declared
 * methods by name and parameter count. The static root is the once-per-JVM flag, which is why
 * start is synchronized, and rest drives requests straight into the RESTComponent.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.cluster.event.ISClusterEventManager;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.log.LogsDBDataSource;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.rest.DefaultRestletApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.diagram.DiagramRestletApplication;
import com.velnonex.ibis.server.rest.health.HealthRestletApplication;
import com.velnonex.ibis.server.rest.log.LogRestletApplication;
import com.velnonex.ibis.server.rest.metrics.MetricsRestletApplication;
import com.velnonex.ibis.server.rest.model.ModelRestletApplication;
import com.velnonex.ibis.server.rest.module.ModuleRestletApplication;
import com.velnonex.ibis.server.rest.partnermanagement.PartnerManagementRestletApplication;
import com.velnonex.ibis.server.rest.process.ProcessRestletApplication;
import com.velnonex.ibis.server.rest.readiness.ReadinessRestletApplication;
import com.velnonex.ibis.server.rest.report.ReportRestletApplication;
import com.velnonex.ibis.server.rest.repository.RepositoryRestletApplication;
import com.velnonex.ibis.server.rest.system.SystemRestletApplication;
import com.velnonex.ibis.server.rest.task.TaskRestletApplication;
import com.velnonex.ibis.server.rest.user.UserRestletApplication;
import com.velnonex.ibis.server.rest.webapp.WebAppRestletApplication;
import com.velnonex.ibis.servlets.IBISServerStart;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;
import javax.naming.Context;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.representation.Representation;
import org.restlet.routing.Route;
import org.restlet.routing.TemplateRoute;

/**
 * Test code only: builds the server parts that IBISRuntime.startup builds after its licence check
 * (which it does not pass), once per JVM, in a server folder laid out as the README's start lays
 * it out, and calls the REST applications as the servlet at /ibis/rest does.
 */
public final class BehindLicenceCheck {

  /** root's password, initialRootUserPassword of the template's conf/ibis.xml */
  public static final String ROOT_PASSWORD = "ibisroot";

  /**
   * Set only at the end of a successful start, so a start that throws leaves it null and the next
   * call begins again from a deleted folder.
   */
  private static Path root;

  private BehindLicenceCheck() {
  }

  /** Starts the parts behind the licence check once per JVM and returns the server's folder (ibis_root). */
  public static synchronized Path start() throws Exception {
    if (root != null) {
      return root;
    }
    // Everything from the previous run is deleted first, so the layout starts from an empty
    // folder.
    Path ibisRoot = Path.of("target", "behind-licence-check", "ibis_root").toAbsolutePath(); // the last run's is replaced
    delete(ibisRoot);
    // Only the parent is created here; the ibis_root folder itself is left to layOut.
    Files.createDirectories(ibisRoot.getParent());

    // IBISServerStart.main: the folder, the key file, the three data sources in the web app's JNDI
    call(IBISServerStart.class, null, "layOut", ibisRoot);
    // The logs database that the tests expect below log/dbh2 needs this folder.
    Files.createDirectories(ibisRoot.resolve("log"));
    // PropertyHelper is pointed at conf, where layOut wrote secret_key.properties.
    System.setProperty("secretkey.path", ibisRoot.resolve("conf").toString());
    // When PropertyHelper holds no key yet, the two Base64 values are read from that file and
    // installed by hand: SecretKey as a DESede key and SecretAesKey as an AES key.
    if (PropertyHelper.getSecretKey() == null) { // PropertyHelper was loaded before, in this JVM: the keys of the file
      Properties keys = new Properties();
      try (Reader in = Files.newBufferedReader(ibisRoot.resolve("conf/secret_key.properties"))) {
        keys.load(in);
      }
      PropertyHelper.setSecretKey(new SecretKeySpec(Base64.getDecoder().decode(keys.getProperty("SecretKey")), "DESede/CBC/PKCS5Padding"));
      PropertyHelper.setSecretAesKey(new SecretKeySpec(Base64.getDecoder().decode(keys.getProperty("SecretAesKey")), "AES"));
    }
    // These two properties make a new InitialContext use Tomcat's java URL context, which resolves
    // names through the context bound to the class loader below.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
    System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
    NamingContext naming = new NamingContext(new Hashtable<>(), "ibis-test");
    // The data sources go under comp/env/jdbc, so lookups of java:comp/env/jdbc/IBISDB and the two
    // others find them.
    Context jdbc = naming.createSubcontext("comp").createSubcontext("env").createSubcontext("jdbc");
    jdbc.bind("IBISDB", new IBISDataSource());
    jdbc.bind("IBISJCRDB", new IBISDataSource());
    jdbc.bind("IBISLOGSDB", new LogsDBDataSource());
    ContextBindings.bindContext("ibis-test", naming, null);
    // Binding the test class's loader makes lookups from this loader see the context; it has to
    // follow bindContext, which registers the name it refers to.
    ContextBindings.bindClassLoader("ibis-test", null, BehindLicenceCheck.class.getClassLoader());

    // IBISServletContextListener.contextInitialized
    DefaultEnvironment.init();
    IBISController.setIBISRootDirectory(ibisRoot.toString());
    IBISRuntime runtime = new IBISRuntime(null) {
      @Override
      public void shutdown() {
        // kept up: with no licence, each getLicense asks the runtime to shut down
      }
    };
    runtime.init();

    // IBISRuntime.startup, less the tracing and logging set-up and less checkLicense
    call(IBISRuntime.class, runtime, "configureDataSources");
    // call uses getDeclaredMethods and setAccessible, so these runtime steps are reached whatever
    // their visibility. They run in startup's order: data sources, data facade, node name for
    // thread names, cluster event manager, facade initialisation, server configuration and user
    // engine.
    DataFacade dataFacade = (DataFacade) call(IBISRuntime.class, runtime, "getDataFacade");
    NamedThreadFactory.initialize(dataFacade.getConfigurationDataFacade().getNodeName());
    ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
    // The cast requires the data facade to be a CacheDataFacade. The cluster event manager is
    // built on its cache manager and registered before dataFacade.initialize runs.
    registry.setISClusterEventManager(new ISClusterEventManager(((CacheDataFacade) dataFacade).getCacheManager()));
    dataFacade.initialize();
    call(IBISRuntime.class, runtime, "initializeServerConfiguration", dataFacade);
    call(IBISRuntime.class, runtime, "initializeUserEngine", dataFacade);

    // IBISController.startScheduler: the controller, the tagging engine, the repository, the REST applications
    IBISController.getInstance();
    registry.setTaggingEngine(new IBISTaggingEngine(dataFacade.getUserTagsFacade()));
    // The controller created by the getInstance call above supplies the temp file factory. The
    // tagging engine has to be registered first, because it is read back from the registry here
    // together with the profile engine.
    RepositoryHandler repositoryHandler = new RepositoryHandler(IBISController.getTmpFileFactory(), dataFacade,
        IBISUserEngine.getInstance(), registry.getTaggingEngine(), registry.getProfileEngine());
    repositoryHandler.init();
    registry.setRepositoryHandler(repositoryHandler);
    // Each application is attached under its path; health and healthcheck each get their own
    // HealthRestletApplication instance.
    RESTComponent rest = RESTComponent.getInstance();
    rest.attachRestlet("/task", new TaskRestletApplication());
    rest.attachRestlet("/report", new ReportRestletApplication());
    rest.attachRestlet("/model", new ModelRestletApplication());
    rest.attachRestlet("/process", new ProcessRestletApplication());
    rest.attachRestlet("/user", new UserRestletApplication());
    rest.attachRestlet("/system", new SystemRestletApplication());
    rest.attachRestlet("/log", new LogRestletApplication());
    rest.attachRestlet("/partnermanagement", new PartnerManagementRestletApplication());
    rest.attachRestlet("/metrics", new MetricsRestletApplication());
    rest.attachRestlet("/webapp", new WebAppRestletApplication());
    rest.attachRestlet("/diagrams", new DiagramRestletApplication());
    rest.attachRestlet("/", new DefaultRestletApplication());
    rest.attachRestlet("/healthcheck", new HealthRestletApplication());
    rest.attachRestlet("/health", new HealthRestletApplication());
    rest.attachRestlet("/repository", new RepositoryRestletApplication());
    rest.attachRestlet("/modules", new ModuleRestletApplication());
    rest.attachRestlet("/ready", new ReadinessRestletApplication());

    // RestletServlet (ServerServlet): the routes below the servlet's path, the component started
    for (Route route : rest.getDefaultHost().getRoutes()) {
      ((TemplateRoute) route).getTemplate().setPattern("/ibis/rest" + ((TemplateRoute) route).getTemplate().getPattern());
    }
    // The route patterns were rewritten with the /ibis/rest prefix just before, so the component
    // starts with the paths that rest() sends.
    rest.setServerInitialized(true);
    rest.start();
    root = ibisRoot;
    return root;
  }

  /** Sends a request through RESTComponent.handle as to http://127.0.0.1:8000/ibis/rest + path, with a Basic login unless user is null. */
  public static Response rest(Method method, String path, String user, String password, Representation entity) {
    // URL, host, root and base references are set together to the same local host and port, so the
    // rewritten routes match and each application sees only the part after its own path.
    Request request = new Request(method, "http://127.0.0.1:8000/ibis/rest" + path, entity);
    request.setHostRef("http://127.0.0.1:8000");
    request.setRootRef(new org.restlet.data.Reference("http://127.0.0.1:8000/ibis/rest"));
    request.getResourceRef().setBaseRef("http://127.0.0.1:8000");
    request.getClientInfo().setAddress("127.0.0.1");
    // With a null user no challenge response is attached, and the request arrives without
    // credentials.
    if (user != null) {
      request.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, user, password));
    }
    Response response = new Response(request);
    // The component handles the request directly, with no network hop, and fills in the response
    // that is returned.
    RESTComponent.getInstance().handle(request, response);
    return response;
  }

  /** calls the method of type named name that takes args.length arguments */
  private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
    // Only methods declared on type itself are searched, matched by name and parameter count
    // alone, not by parameter types; the first match is invoked.
    for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        try {
          return method.invoke(target, args);
        } catch (InvocationTargetException e) {
          // The invoked method's own exception is rethrown unwrapped, so callers see the startup
          // failure itself rather than InvocationTargetException.
          throw (Exception) e.getCause();
        }
      }
    }
    // Thrown when no declared method has that name and count, for example after a startup step is
    // renamed.
    throw new NoSuchMethodException(name);
  }

  private static void delete(Path dir) {
    // A missing folder makes Files.walk throw IOException, which the catch treats as nothing to
    // delete.
    try (Stream<Path> files = Files.walk(dir)) {
      // Reverse order puts each path after its children, so files and subfolders go before the
      // folders holding them; the results of File.delete are ignored.
      files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    } catch (IOException e) {
      // none there
    }
  }
}
