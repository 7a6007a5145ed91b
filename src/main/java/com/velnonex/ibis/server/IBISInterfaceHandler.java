package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.VelnonexWrongUserOrPasswordException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * The IBISInterfaceHandler works as a middle man between the IBISController
 * and its callers. It catches Throwables from the IBISController and passes
 * them on as VelnonexExceptions. Calls are handed to a pool of executor threads,
 * so that a single executor thread can be stopped without affecting the
 * others.
 */
public class IBISInterfaceHandler extends IBISBaseInterfaceHandler implements I_IBISInterfaceHandler, Serializable
{
  static final IBISTracer Tracer = IBISTracer.getTracer(IBISInterfaceHandler.class);

  /**
   * Request queue shared by all handler instances. It is also the monitor that callers and
   * executor threads use, and requests are taken first in, first out by remove(0).
   */
  static Vector<InterfaceHandlerData> pool = new Vector<InterfaceHandlerData>();
  /**
   * Shared by every handler instance. The constructor resizes it to the configured thread count,
   * and stopThreads() sets it to null.
   */
  static InterfaceExecutorThread[] threads = new InterfaceExecutorThread[10];
  /**
   * Class-wide end flag read by call(). Executor threads have their own isEnd field, which hides
   * this one inside run().
   */
  static volatile boolean isEnd;

  /**
   * Each code selects one case in InterfaceExecutorThread.execute().
   */
  final static int LOGIN_USER = 1;  
  final static int LOGOUT_USER = 2;
  final static int GET_USER = 3;
  final static int SET_USER = 4;
  final static int SET_NEW_PASSWORD = 5;
  final static int CHECK_IF_EMAIL_EXISTS = 6;
  final static int GET_USER_LIST = 7;

  final static int GET_INPUT_MESSAGE_TYPES = 11;
  final static int GET_OUTPUT_MESSAGE_TYPES = 12;
  /**
   * No case in execute() handles this code; processMessage() runs in the calling thread instead.
   */
  final static int PROCESS_MESSAGE = 14;
  final static int CONVERT_MESSAGE = 15;
  final static int TEST_CONNECTION = 16;
  final static int TEST_WORKFLOW = 17;

  final static int UPLOAD_FILE = 19;
  final static int DOWNLOAD_FILE = 20;
  final static int SET_IBIS_PROPERTY = 21;
  final static int GET_IBIS_PROPERTY = 22;
  final static int CREATE_OBJECT = 23;
  final static int DELETE_OBJECT = 24;
  final static int MODIFY_OBJECT = 25;
  final static int GET_OBJECT = 26;
  final static int GET_OBJECT_LIST = 27;
  final static int LOGIN_USER_WITH_VERSION = 28;
  final static int SET_NEW_PASSWORD_FOR_OTHER_USER = 29;
  final static int LOGIN_USER_CLI = 30;
  final static int ROLLBACK_LICENSE_FILE = 31;

  /**
   * Stops all executor threads and releases queued callers. The steps run in order: flag and
   * interrupt the threads, wake queued callers, clear the queue so no thread picks up leftover
   * requests, then force-stop threads that have not finished.
   */
  static void stopThreads() {
    Tracer.warn("stopThreads:");
    // The class-wide end flag becomes true only if the controller reports a shutdown. Otherwise,
    // callers woken below go back to waiting.
    isEnd = IBISController.shutdownInProgress();

    if (threads != null) {
      for (InterfaceExecutorThread thread : threads) {
        if (thread != null) {
          thread.setEnd();
          thread.interrupt();
        }
      }
    }
    Tracer.warn("stopThreads: after interrupt and threads = null");

    // Each queued caller waits on its own data object. Marking it finished and notifying it lets
    // call() return without a result.
    synchronized (pool) {
      for (InterfaceHandlerData aPool : pool) {
        Object o = aPool;
        synchronized (o) {
          aPool.setExecutionFinished();
          o.notify();
        }
      }
      // Requests removed here are never executed.
      pool.clear();
    }

    if (threads != null) {
      for (InterfaceExecutorThread thread : threads) {
        // isFinished() is checked right after the interrupt, so a thread that is still on its way
        // out may be stopped as well.
        if (thread != null && !thread.isFinished()) {
          Tracer.debug("stopThreads: stop " + thread);
          try {
            // Thread.stop raises ThreadDeath in the executor. Its run() records it as an
            // VelnonexException and still notifies the waiting caller. Where the runtime does not
            // support stop(), the exception is logged and ignored.
            thread.stop();
          } catch (Throwable t) {
            Tracer.error("stopThreads: ignore", t);
          }
        }
      }
    }
    threads = null;
    Tracer.warn("stopThreads IBISInterfaceHandler: finished");
  }

  public void writeObject(ObjectOutputStream out) throws IOException {
  }

  public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
  }

  /**
   * Set Context marker
   *
   * @param context
   *          Set Method that gets the context marker
   */
  @Override
  public void setContext(IBISContext context) {
    // The context must not be null, because its user name is read for the log before it is stored.
    Tracer.log("IBISInterfaceHandler.setContext ---> userName = " + context.getUserName());
    myContext = context;
  }

  /**
   * Public no-argument constructor. Creates the shared pool of executor
   * threads if it does not exist yet; all calls are executed by these threads.
   */
  public IBISInterfaceHandler() {
    //A stopped executor thread only stops the user request it is executing.

    int priority = ServerConfiguration.getGUIThreadsPriority();
    int count = ServerConfiguration.getGUIThreadsCount();

    // If the configured count differs from the current array length, every old thread is told to
    // end and is interrupted, and a new empty array of that size replaces the old one. The old
    // threads leave once they finish their current request or find the queue empty.
    if (count != threads.length) {
      for (int i = 0; i < threads.length; i++) {
        if (threads[i] != null) {
          threads[i].setEnd();
          threads[i].interrupt();
          threads[i] = null;
        }
      }
      threads = new InterfaceExecutorThread[count];
    }

    // Locking on the array and testing slot 0 lets only one constructor start the threads; an
    // empty slot 0 means the array is not filled yet. The lock is the current array object, so it
    // changes when the array is replaced above.
    synchronized (threads) {
      if (threads[0] == null) {
        Tracer.debug("'instance initializer': default constructor, priority = " + priority);
        for (int i = 0; i < threads.length; i++) {
          threads[i] = new InterfaceExecutorThread();
          threads[i].setName(NamedThreadFactory.createThreadName("IFH-" + i));
          threads[i].setPriority(priority);
          threads[i].start();
        }
      }
    }

    Tracer.log("IBISInterfaceHandler.IBISInterfaceHandler");
  }

  /**
   * login
   *
   * @param email String
   * @param password String
   * @return Long indicating the user id.
   */
  @Override
  public long loginUser(String email, String password) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.loginUser");
    Long userId = (Long) call(new InterfaceHandlerData(new String[]{email, password}, LOGIN_USER));
    Tracer.log("IBISInterfaceHandler.loginUser ---> userId = " + userId);
    return userId.longValue();
  }

  /**
   * @param email EmailAddress
   */
  @Override
  public void logoutUser(String email) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.logoutUser");
    call(new InterfaceHandlerData(new String[]{email}, LOGOUT_USER));
  }

  /**
   * getUser to return the persistent user
   *
   * @return Returns the user
   */
  @Override
  public IBISUserEntity getUser(String email) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.getUser");
    return (IBISUserEntity) call(new InterfaceHandlerData(new String[]{email}, GET_USER));
  }

  /**
   * setUser
   *
   * @param newUser SerializableUser the new users data (identified by the loginName)
   */
  @Override
  public void setUser(IBISUserEntity newUser) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.setUser");
    call(new InterfaceHandlerData(new Object[]{newUser}, SET_USER));
  }

  @Override
  public void setNewPassword(String email, String oldPassword,
                             String newPassword1, String newPassword2) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.setNewPassword");
    call(new InterfaceHandlerData(new String[]{email, oldPassword,
            newPassword1, newPassword2}, SET_NEW_PASSWORD));
  }

  @Override
  public Boolean checkIfEmailExists(String email) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.checkIfEmailExists");
    return (Boolean) call(new InterfaceHandlerData(new String[]{email}, CHECK_IF_EMAIL_EXISTS));
  }

  @Override
  public Vector getUserList(String email) {
    Tracer.log("IBISInterfaceHandler.getUserList");
    try {
      // An VelnonexException is logged and turned into a null return value instead of being thrown.
      return (Vector) call(new InterfaceHandlerData(new String[]{email}, GET_USER_LIST));
    } catch (VelnonexException ex) {
      Tracer.error("getUserList: ignore, never happened", ex);
      return null;
    }
  }

  /**
   * @param email The (default) email address of the user who connects
   * @param filter A filter string to reduce the number of IO plugins
   * @return String[] the available input message types
   */
  @Override
  public String[] getInputMessageTypes(String email, String filter) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.getInputMessageTypes");
    return (String[]) call(new InterfaceHandlerData(new String[]{email, filter}, GET_INPUT_MESSAGE_TYPES));
  }

  /**
   * @param email The (default) email address of the user who connects
   * @param filter A filter string to reduce the number of IO plugins
   * @return String[] the available output message types
   */
  @Override
  public String[] getOutputMessageTypes(String email, String filter) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.getOutputMessageTypes");
    return (String[]) call(new InterfaceHandlerData(new String[]{email, filter}, GET_OUTPUT_MESSAGE_TYPES));
  }

  /**
   * Executed directly by the IBISController, not by an executor thread.
   */
  @Override
  public byte[] processMessage(String email, String workflowName, String connectorName, byte[] inputMessages,
                               OutputStream outputStream2, String variablesAsString) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.processMessage");
    return IBISController.getInstance().processMessage(email, workflowName, connectorName, inputMessages,
            outputStream2, variablesAsString);
  }

  /**
   * @param email The (default) email address of the user who connects
   * @param inputMessages The message
   * @param variablesAsString The variables
   * @return byte[] The converted message
   */
  @Override
  public byte[] convertMessage(String email, byte[] inputMessages, String variablesAsString) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.convertMessage");
    return (byte[]) call(new InterfaceHandlerData(new Object[]{email, inputMessages, variablesAsString}, CONVERT_MESSAGE));
  }

  /**
   * @param email The (default) email address of the user who connects
   * @param pluginName Name of the plugin
   * @param propertiesAsXMLString Properties as XML string
   */
  @Override
  public void testConnection(String email, String pluginName,
                             String propertiesAsXMLString) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.testConnection");
    call(new InterfaceHandlerData(new String[]{email, pluginName,
            propertiesAsXMLString}, TEST_CONNECTION));
  }

  /**
   * @param email The (default) email address of the user who connects
   * @param worklfowName The workflow name
   * @param workflowAsXMLString The workflow as XML String
   * @param inputMessage The input message
   * @return Vector The test result
   */
  @Override
  public Vector testWorkflow(String email, String worklfowName, String workflowAsXMLString,
                             byte[] inputMessage, String variablesAsString) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.testWorkflow");
    return (Vector) call(new InterfaceHandlerData(new Object[]{email, worklfowName,
            workflowAsXMLString, inputMessage, variablesAsString}, TEST_WORKFLOW));
  }

  @Override
  public void uploadFile(String email, String workflowName, String connectorName,
                         String fileName, String fileType,
                         byte[] uploadMessage) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.uploadFile");
    call(new InterfaceHandlerData(new Object[]{email, workflowName, connectorName, fileName, fileType, uploadMessage}, UPLOAD_FILE));
  }

  @Override
  public byte[] downloadFile(String email, String workflowName, String connectorName,
                             String fileName, String fileType) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.downloadFile");
    return (byte[]) call(new InterfaceHandlerData(new String[]{email, workflowName, connectorName, fileName, fileType}, DOWNLOAD_FILE));
  }

  @Override
  public void setIBISProperty(String email, String propertyName,
                              String propertyValue) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.setIBISProperty");
    call(new InterfaceHandlerData(new String[]{email, propertyName, propertyValue}, SET_IBIS_PROPERTY));
  }

  @Override
  public String getIBISProperty(String email, String propertyName) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.getIBISProperty");
    return (String) call(new InterfaceHandlerData(new String[]{email, propertyName}, GET_IBIS_PROPERTY));
  }

  @Override
  public void createObject(String user, String objectName, String objectType,
                           String dataXMLString)
    throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.createObject");
    call(new InterfaceHandlerData(new String[]{user, objectName, objectType, dataXMLString}, CREATE_OBJECT));
  }

  @Override
  public void deleteObject(String user, String objectName, String objectType)
    throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.deleteObject");
    call(new InterfaceHandlerData(new String[]{user, objectName, objectType}, DELETE_OBJECT));
  }

  @Override
  public void modifyObject(String user, String objectName, String objectType,
                           String newObjectName,
                           String dataXMLString) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.modifyObject");
    call(new InterfaceHandlerData(new String[]{user, objectName, objectType, newObjectName, dataXMLString}, MODIFY_OBJECT));
  }

  @Override
  public String getObject(String user, String objectName, String objectType) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.getObject");
    return (String) call(new InterfaceHandlerData(new String[]{user, objectName, objectType}, GET_OBJECT));
  }

  @Override
  public Vector getObjectList(String user, String objectName, String objectType) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.getObjectList");
    return (Vector) call(new InterfaceHandlerData(new String[]{user, objectName, objectType}, GET_OBJECT_LIST));
  }

  @Override
  public long loginUserWithVersion(String email, String password, String version)
    throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.loginUserWithVersion");
    Long userId = (Long) call(new InterfaceHandlerData(new String[]{email, password, version}, LOGIN_USER_WITH_VERSION));
    Tracer.log("IBISInterfaceHandler.loginUserWithVersion ---> userId = " + userId);
    return userId.longValue();
  }

  @Override
  public void setNewPasswordForOtherUser(String executionUser, String userName,
                                         String newPassword) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.setNewPasswordForOtherUser");
    call(new InterfaceHandlerData(new String[]{executionUser, userName, newPassword}, SET_NEW_PASSWORD_FOR_OTHER_USER));
  }

  @Override
  public long loginUserCli(String email, String password) throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.loginUser");
    Long userId = (Long) call(new InterfaceHandlerData(new String[]{email, password}, LOGIN_USER_CLI));
    Tracer.log("IBISInterfaceHandler.loginUser ---> userId = " + userId);
    return userId.longValue();
  }

  @Override
  public void rollbackLicenseFile(String email, String fileName, String fileType)
    throws VelnonexException {
    Tracer.log("IBISInterfaceHandler.rollbackLicenseFile");
    call(new InterfaceHandlerData(new String[]{email, fileName, fileType}, ROLLBACK_LICENSE_FILE));
  }

  /**
   * Queues a request and blocks the caller until an executor thread marks it finished. If isEnd is
   * already set, the request is not queued, the wait is skipped and the return value is null.
   */
  private Object call(InterfaceHandlerData data) throws VelnonexException {

    if (Tracer.isDebugEnabled()) Tracer.debug("call: number of threads: " + threads.length);
    data.context = getContext();

    synchronized (pool) {
      if (!isEnd) {
        pool.add(data);
        // notify() wakes one idle executor. A thread that wakes to an empty queue waits again.
        pool.notify();
      }
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("call: after add to pool, wait for call result...");
    synchronized (data) {
      // Looped because wait() can return before the request is finished, through a notify from
      // stopThreads() or a spurious wakeup.
      while (!data.isExecutionFinished && !isEnd) {
        try {
          data.wait();
        } catch (InterruptedException ex) {
          Tracer.error("call:", ex);
        }
      }
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("call: after call execute");
    // An exception raised in the executor thread is thrown again here, in the calling thread.
    if (data.isException()) {
      throw data.getException();
    }
    return data.getReturnValue();
  }

  //******************************************************************************
  //
  //  -------------------------- IBISInterfaceHandlerData ----------------------
  //
  //******************************************************************************
  /**
   * This data class saves the arguments of the call and receives the result
   * of the execution of the call when this is finished.
   */
  static class InterfaceHandlerData {

    Object[] arguments;
    int method;
    IBISContext context;
    VelnonexException exception;
    /**
     * Set by setReturnValue, setException and setExecutionFinished. It is volatile because the
     * executor thread writes it and the caller reads it.
     */
    volatile boolean isExecutionFinished;
    Object returnValue;

    public InterfaceHandlerData(Object[] arguments, int method) {
      this.arguments = arguments;
      this.method = method;
    }

    public void setArguments(Object[] arguments) {
      this.arguments = arguments;
    }

    /**
     * Throws ClassCastException if the argument is not a String. byte[] and IBISUserEntity
     * arguments are read with getO() instead.
     */
    public String getS(int i) {
      return (String) arguments[i];
    }

    public Object getO(int i) {
      return arguments[i];
    }

    /**
     * This method is to be called from within the executor thread to
     * notify a exception thrown while executing the IFH call.
     *
     * @param exception the exception
     */
    public void setException(VelnonexException exception) {
      Tracer.debug("setException:");
      this.exception = exception;
      // Setting the flag does not wake the caller. The executor's finally block calls notifyAll()
      // on this object.
      isExecutionFinished = true;
    }

    /**
     * This method returns any (checked) exception thrown while executing
     * a IBISInterfaceHandler callout
     *
     * @return VelnonexException
     */
    public VelnonexException getException() {
      Tracer.debug("getException:");
      return exception;
    }

    /**
     * This method is called to get the arguments of the
     * IBISInterfaceHandler method call
     *
     * @return Object[]
     */
    public Object[] getArguments() {
      return arguments;
    }

    /**
     * Getter for reference to the method to execute
     *
     * @return The constant to decide the method to execute
     */
    public int getMethod() {
      return method;
    }

    /**
     * This method returns true if an exception was thrown while performing
     * the execution finished notified by this data, false otherwise
     *
     * @return boolean
     */
    public boolean isException() {
      return exception != null;
    }

    /**
     * This method is to be called from within the executor thread to
     * notify a return value of the IBISInterfaceHandler method call
     */
    public void setReturnValue(Object returnValue) {
      this.returnValue = returnValue;
      this.isExecutionFinished = true;
    }

    public Object getReturnValue() {
      Tracer.debug("getReturnValue:");
      return returnValue;
    }

    /**
     * this method is called when the execution of the call has ended
     */
    public void setExecutionFinished() {
      this.isExecutionFinished = true;
    }
  }

  //******************************************************************************
  //
  //  ------------------------ IBISInterfaceThread ----------------------
  //
  //******************************************************************************

  /**
   * This is the thread that executes all of the call methods taken from the
   * pool.
   */
  class InterfaceExecutorThread extends Thread {

    /**
     * Hides the class-wide isEnd. Only setEnd() sets it, and it is checked before each request and
     * while waiting on an empty queue.
     */
    private volatile boolean isEnd = false;
    private volatile boolean finished = false;

    InterfaceHandlerData data;

    public void setEnd() {
      Tracer.debug("setEnd invoked on thread " + getName());
      isEnd = true;
    }

    @Override
    public void run() {
      Tracer.debug("run: start");
      // After setEnd(), the thread finishes the request in hand and leaves here. A controller
      // shutdown ends the loop the same way.
      while (!isEnd && !IBISController.shutdownInProgress()) {
        // Cleared so that a request from the previous round is not reused.
        data = null;
        synchronized (pool) {
          // Rechecked after every wakeup, because another executor may have taken the request
          // first.
          while (pool.isEmpty()) {
            try {
              if (!isEnd) {
                pool.wait();
              } else {
                Tracer.debug("run: InterfaceExecutorThread finished, thread  = " + getName());
                finished = true;
                return;
              }
            } catch (InterruptedException e) {
              Tracer.debug("run: interrupt");
              // An interrupt without setEnd() is ignored, and the thread waits again.
              if (isEnd) {
                Tracer.debug("run: interrupt, InterfaceExecutorThread finished, thread  = " + getName());
                finished = true;
                return;
              }
            }
          }
          data = pool.remove(0);
        }
        try {
          Tracer.debug("run: request execution in thread");

          // Binds the calling user to this thread for the request. Argument 0 is the user's email
          // for every code except SET_USER, where it is an IBISUserEntity.
          if (data.getMethod() != SET_USER) {
            IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(data.getS(0)));
          } else {
            IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(((IBISUserEntity) data.getO(0)).getEmail()));
          }
          execute();
          Tracer.debug("run: request execution OK");
        } catch (ThreadDeath ex) {
          // ThreadDeath comes from Thread.stop() in stopThreads(). The finally block still runs
          // before the return and wakes the caller.
          Tracer.debug("run: ThreadDeath, thread stopped: " + ex);
          data.setException(new VelnonexException("IError", ex));
          Tracer.debug("run: interface executor thread finished, thread  = " + Thread.currentThread());
          return;
        } catch (OutOfMemoryError ex) {
          // Garbage is collected before logging so that the memory report and the log call have
          // room to run.
          Runtime.getRuntime().gc();
          data.setException(new VelnonexException("OutOfMemoryError", ex));
          try {
            IBISUtilsHandler.printMemoryStatistic("After free memory");
            Tracer.error("run: module execution with OutOfMemoryError", ex);
          } catch (OutOfMemoryError ex2) {
            // If logging itself runs out of memory, the request is given up and the loop moves on.
            // The finally block still marks it finished and notifies the caller first.
            continue;
          }
        } catch (Throwable ex) {
          data.setException(new VelnonexException("IError", ex));
          Tracer.error("run: module execution with Throwable", ex);
        } finally {
          // Runs on every path, including the return and continue above, so the caller waiting in
          // call() is always woken. This is the only place the executor side calls notify.
          synchronized (data) {
            if (Tracer.isDebugEnabled()) Tracer.debug("run: finally, data synchronized, notify");
            data.setExecutionFinished();
            data.notifyAll();
          }
        }
      }
      Tracer.debug("run: interface executor executor thread finished, thread  = " + getName());
      finished = true;
    }

    public boolean isFinished() {
      Tracer.debug("isFinished: finished = " + finished);
      return finished;
    }

    /**
     * If the owner user name of the context is different from the IBIS user
     * name, then we get the owner user name
     *
     * @param userName The IBIS user name
     * @return The owner user name (could be null)
     */
    private String getSuParentUserName(String userName) {
      // Returns the context's user name only when it differs, ignoring case, from userName.
      // Returns null if the context, userName or the context's user name is null, or if the names
      // match. The context is the one of the handler that queued the current request.
      String suParentUserName = null;
      IBISContext context = data.context;
      if ((context != null) && (userName != null) && (context.getUserName() != null) &&
        !context.getUserName().equalsIgnoreCase(userName)) {
        suParentUserName = context.getUserName();
        if (Tracer.isDebugEnabled()) Tracer.debug("getSuParentUserName: suParentUserName=" + context.getUserName());
      }
      return suParentUserName;
    }

    /**
     * Runs the request held in data and stores the result or the VelnonexException in it. Other
     * throwables propagate to run().
     */
    private void execute() {
      Tracer.debug("execute:");
      try {
        // A code with no case here sets nothing, so the caller gets null as its return value.
        switch (data.getMethod()) {
          case LOGIN_USER:
            long userId = IBISUserEngine.getInstance().loginUser(getSuParentUserName(data.getS(0)), data.getS(0),
              data.getS(1));
            data.setReturnValue(new Long(userId));
            return;
          case LOGOUT_USER:
            IBISUserEngine.getInstance().logoutUser(data.getS(0));
            return;
          case GET_USER:
            data.setReturnValue(IBISUserEngine.getInstance().getUserWithCheck(data.getS(0)));
            return;
          case SET_USER:
            IBISUserEngine.getInstance().setUser((IBISUserEntity) data.getO(0));
            return;
          case SET_NEW_PASSWORD:
            IBISUserEngine.getInstance().setNewPassword(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1),
              data.getS(2), data.getS(3));
            return;
          case CHECK_IF_EMAIL_EXISTS:
            boolean returnValue = IBISUserEngine.getInstance().isUserOrUserGroup(data.getS(0));
            data.setReturnValue(returnValue);
            return;
          case GET_USER_LIST:
            data.setReturnValue(IBISUserEngine.getInstance().getUserAndGroupsListForUser(data.getS(0)));
            return;
          case GET_INPUT_MESSAGE_TYPES:
            data.setReturnValue(IBISController.getInstance().getInputMessageTypes(data.getS(0), data.getS(1)));
            return;
          case GET_OUTPUT_MESSAGE_TYPES:
            data.setReturnValue(IBISController.getInstance().getOutputMessageTypes(data.getS(0), data.getS(1)));
            return;
          case CONVERT_MESSAGE:
            data.setReturnValue(IBISController.getInstance().convertMessage(data.getS(0), (byte[]) data.getO(1), data.getS(2)));
            return;
          case TEST_CONNECTION:
            IBISController.getInstance().testConnection(data.getS(0), data.getS(1), data.getS(2));
            return;
          case TEST_WORKFLOW:
            data.setReturnValue(IBISController.getInstance().testWorkflow(data.getS(0), data.getS(1),
              data.getS(2), (byte[]) data.getO(3), data.getS(4)));
            return;
          case SET_IBIS_PROPERTY:
            IBISController.getInstance().setIBISProperty(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2));
            return;
          case GET_IBIS_PROPERTY:
            data.setReturnValue(IBISController.getInstance().getIBISProperty(data.getS(0), data.getS(1)));
            return;
          case DOWNLOAD_FILE:
            data.setReturnValue(IBISController.getInstance().downloadFile(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2), data.getS(3), data.getS(4)));
            return;
          case UPLOAD_FILE:
            IBISController.getInstance().uploadFile(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2), data.getS(3), data.getS(4),
              (byte[]) data.getO(5));
            return;
          case CREATE_OBJECT:
            IBISController.getInstance().createObject(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2), data.getS(3));
            return;
          case DELETE_OBJECT:
            IBISController.getInstance().deleteObject(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2));
            return;
          case MODIFY_OBJECT:
            IBISController.getInstance().modifyObject(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2), data.getS(3), data.getS(4));
            return;
          case GET_OBJECT:
            data.setReturnValue(IBISController.getInstance().getObject(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2)));
            return;
          case GET_OBJECT_LIST:
            data.setReturnValue(IBISController.getInstance().getObjectList(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2)));
            return;
          case LOGIN_USER_WITH_VERSION:
            long userIdWithVersion = IBISUserEngine.getInstance().loginUserWithVersion(
              getSuParentUserName(data.getS(0)), data.getS(0), data.getS(1), data.getS(2));
            data.setReturnValue(new Long(userIdWithVersion));
            return;
          case SET_NEW_PASSWORD_FOR_OTHER_USER:
            IBISUserEngine.getInstance().setNewPasswordForOtherUser(data.getS(0), data.getS(1), data.getS(2));
            return;
          case LOGIN_USER_CLI:
            long userIdCli = IBISUserEngine.getInstance().loginUserCli(getSuParentUserName(data.getS(0)), data.getS(0),
              data.getS(1));
            data.setReturnValue(new Long(userIdCli));
            return;
          case ROLLBACK_LICENSE_FILE:
            IBISController.getInstance().rollbackLicenseFile(data.getS(0), data.getS(1), data.getS(2));
            return;
        }
      } catch (VelnonexWrongUserOrPasswordException ex) {
        // The caller always receives the generic instance, not the exception thrown here.
        data.setException(VelnonexWrongUserOrPasswordException.getGenericException());
      } catch (VelnonexException ex) {
        data.setException(ex);
      }
    }
  }
}
