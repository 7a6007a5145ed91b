package com.velnonex.ibis.configuration.tasklist;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.Element;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.ssl.SslContextFactory;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

/**
 * wrapper that handles all communication
 * with the TaskList at the server in IBIS
 */
public class TaskCommunication {

   static final IBISTracer Tracer = IBISTracer.getTracer(TaskCommunication.class);

   /**
    * These credentials are static and so are shared by all instances. Once user is null, whether
    * through resetLogin or a failed request, the next handleRest prompts again.
    */
   private static String user;
   private static String authUser;
   private static String password;
   private Client client;
   /**
    * Holds exactly the two directives added in the constructor.
    */
   private List<CacheDirective> cacheDirectives = new ArrayList<CacheDirective>( 2 );

   public static void resetLogin()
   {
     password = null;
     user = null;
   }

   public static String getUser()
   {
     return user;
   }

   /**
    * Every request goes through one Restlet client supporting HTTP and HTTPS. Any failure while
    * building the SSL context becomes a RuntimeException, so no instance exists without it.
    */
   public TaskCommunication(){
      cacheDirectives.add( CacheDirective.noCache() );
      cacheDirectives.add( CacheDirective.noStore() );

      List<Protocol> protocols = new ArrayList<Protocol>();
      protocols.add(Protocol.HTTP);
      protocols.add(Protocol.HTTPS);
      client = new Client(new Context(), protocols);
      if (RelaxedHostNameVerifier.isEnabled()) {
         client.getContext().getAttributes().put("hostnameVerifier", new RelaxedHostNameVerifier());
      }

      try
      {
         //initialize SSL-Context with trustmanager from SSLConfigUtil for https connections
         final TrustManager[] trustManagers = SSLConfigUtil.getServerAuthTrustManagers();
         final SSLContext sslContext = SSLContext.getInstance("SSL");
         sslContext.init(null, trustManagers, new SecureRandom());
         // Ignores Restlet's parameters and always returns the context built above, so HTTPS uses
         // the trust managers from SSLConfigUtil.
         SslContextFactory sslContextFactory = new SslContextFactory()
         {
           @Override
           public void init(Series<Parameter> parameters)
           { }

           @Override
            public SSLContext createSslContext() throws Exception
            {
              return sslContext;
            }
         };
         client.getContext().getAttributes().put("sslContextFactory", sslContextFactory);
      }
      catch( Throwable t )
      {
         Tracer.error( t );
         throw new RuntimeException( t );
      }
   }

   private void login()
   {
      // Prompts only on the first call, or after credentials were cleared.
      if (user == null)
      {
        final IBISJTextField loginField = IBISComponentFactory.createTextField().withName("LoginName");
        loginField.setMandatory(true);
        loginField.setHint(BasePanel.getLangString("HintUserNameNotSet"));
        final IBISJPasswordField passwordField = IBISComponentFactory.createPasswordField().withName("Password");
        passwordField.setMandatory(true);
        passwordField.setDefaultHint();
        final JPanel panel = new JPanel(new PropertyLayout());
        panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
        panel.add(new JLabel(BasePanel.getLangString("LoginName")));
        panel.add(loginField);
        panel.add(new JLabel(BasePanel.getLangString("Password")));
        panel.add(passwordField);

        // Portal credentials are used only if a portal exists and the answer is OK. Any other
        // answer falls back to the IS user's own credentials.
        if (ServerConfiguration.isPortalAvailable() && IBISMessage.getInstance().showQuestion(BasePanel.getLangString("TaskPortalLogin"), JOptionPane.OK_CANCEL_OPTION, panel) == JOptionPane.OK_OPTION)
        {
          Tracer.info( "Tasklist - use portal user." );
          user = authUser = loginField.getText();
          password = new String(passwordField.getPassword());
        }
        else
        {
          Tracer.info( "Tasklist - use velnonex IS user." );
          // Marks IS mode. user stays null here and is filled in below.
          authUser = "__velnonex_IS_";
          password = CurrentUser.isHijacker() ? CurrentUser.getHijackerPassword() : CurrentUser.getPassword();
        }
      }
      // Runs on every IS-mode call. authUser is rebuilt from the bare prefix rather than
      // appended to, so the prefix never stacks and always follows the current name.
      if (authUser.startsWith("__velnonex_IS_"))
      {
        String userName = CurrentUser.getName();
        authUser = "__velnonex_IS_" + userName;
        user = userName;
      }
   }

   public Response handleRest( String uri, Method method, InputStream inputStream, boolean message )
   {
      try
      {
         // The server URL's "servlet/IBISSoapServlet" is replaced by "rest", so
         // ".../servlet/IBISSoapServlet" plus "/task/tasks" becomes ".../rest/task/tasks".
         String url = CurrentUser.getConnectionData().getServerURL().replace("servlet/IBISSoapServlet", "rest") + uri;

         Request request = new Request(method, url);

         login();

         request.setCacheDirectives( cacheDirectives );
         ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, authUser, password);
         request.setChallengeResponse(authentication);
         if ( inputStream != null )
         {
            request.setEntity(new InputRepresentation( inputStream ));
         }

         Response response = client.handle(request);

         // With message=false a failed status is simply returned and the credentials are kept.
         // With true the server's text, or else the status description, is shown and the login is
         // discarded.
         if ( !response.getStatus().isSuccess()
               && message )
         {
            Representation entity = response.getEntity();
            String errorMsg = entity != null ? entity.getText() : null;
            if ( errorMsg != null )
            {
              IBISMessage.getInstance().showInformationHTML( null, errorMsg, url);
            }
            else
            {
              IBISMessage.getInstance().showInformation(response.getStatus().getDescription());
            }

            password = null;
            user = null;
         }
         return response;
      }
      catch ( Throwable t )
      {
         // Any exception clears the login and is rethrown unchecked. The dialog appears only when
         // message is true.
         Tracer.error( t );
         if (message)
         {
           IBISMessage.getInstance().showError( t );
         }
         password = null;
         user = null;
         throw new RuntimeException( t );
      }
   }

   /**
    * is called when the user confirms the task-form on the client-side
    * the result/form is send to the IBIS
    *
    * @param resultAsBytes The task form all execution data the user entered.
    */
   public void pushResult(Element activeTask, Document form, byte[] resultAsBytes){
      Tracer.debug( "pushResult(_activeTask=..., form=..., resultAsBytes=...)" );

      String dir = TaskPanel.getFileName( activeTask );
      String role = TaskPanel.getUnitName( activeTask );
      final String uid = activeTask.elementText( "Name" );
      boolean isTestModeTask = activeTask.attribute( "test" ) != null;

      InputStream data;

      // Raw bytes take precedence over the form document.
      if (resultAsBytes == null){
         data = XmlUtil.documentToInputStream(form);
      }
      else{
         data = new ByteArrayInputStream(resultAsBytes);
      }

      // Test-mode tasks are answered to the workflow test running on the current diagram surface,
      // not over REST. The cast assumes that surface is a technical workflow test panel.
      if ( isTestModeTask )
      {
         DrawPanelTechnicalWorkflowTestBase panel = (DrawPanelTechnicalWorkflowTestBase) BasePanel.getWorkflowPanel().getCurrentDiagramSurface();

         // If the model has no element named uid, nothing is sent.
         if (panel.getModel().getDrawElementsByName( uid ) != null )
         {
           Tracer.debug("Send task response in workflow test mode: " + activeTask.attributeValue("test"));

           WorkflowIdentifier id = panel.getCurrentWorkflowIdentifier();
           // Fields are joined with "@@@", e.g. "tasktest@@@" + id + "@@@" + uid + "@@@" + role +
           // "@@@" + dir.
           panel.continueWorkflowTest(id, "tasktest@@@" + id.getId(false) + "@@@" + uid + "@@@" + role + "@@@" + dir, data);
         }
      }
      else
      {
         //Lock the Task and send the data.
         login();
         handleRest( "/task/tasks/" + dir + "?path=@locked&value=" + user, Method.PUT, null, true);
         // The lock PUT is issued before the submit. The lock is addressed by file name and the
         // submit by the task's id attribute.
         handleRest( "/task/submit/" + activeTask.attributeValue("id"), Method.POST, data, true);
      }
   }

   /**
    * removes the locked-Tag from the task.
    *
    * @param dir_wf = string object field, workflow directory
    * @param role = string object field, role
    */
   public void unlockTask(String dir_wf, String role){
      // An empty value clears the lock. role is used only for tracing. With message=false no
      // dialog is shown, but errors are still thrown.
      Tracer.debug( "unlockTask(fileName=" + dir_wf + ", roleName=" + role + ")" );
      //Release the Task.
      handleRest( "/task/tasks/" + dir_wf + "?path=@locked&value=", Method.PUT, null, false);
   }


   /**
    * Method to kill a task in velnonex. It sends a modify object command
    */
   void killTask( String directory, String unit_name, String unit_type )
   {
      Tracer.debug( "killTask(fileName=" + directory + ", unitName=" + unit_name + ")" );
      // Does nothing without a client. A failed cancel is only logged.
      I_IBISClientInterface ibisClient = IBISClient.getInstance();
      if( ibisClient != null )
      {
         try
         {
            ibisClient.modifyObject(CurrentUser.getName(), directory, "task_cancel_form", unit_type, unit_name );
         }
         catch( VelnonexException ex )
         {
            Tracer.log( ex );
         }
      }
   }


   /**
    * downloads the input data of the task and locks the task
    * @param dir_wf = string object field, workflow directory
    * @param role = string object field, role
    * @return the form
    */
   public byte[] pollData(String dir_wf, String role) throws VelnonexException
   {
      Tracer.debug( "pollData(fileName=" + dir_wf + ", roleName=" + role + ")" );

      // create output stream
      ByteArrayOutputStream outstream = new ByteArrayOutputStream(  );

      // Without a client an empty array is returned. The input is downloaded before the task is
      // locked.
      I_IBISClientInterface ibisClient = IBISClient.getInstance();
      if( ibisClient != null )
      {
         ibisClient.downloadFile( CurrentUser.getName(), dir_wf + "@@@.input", "form@@@" + role, outstream );
         ibisClient.modifyObject( CurrentUser.getName(), dir_wf, "task_lock", "", role );
      }
      return outstream.toByteArray(  );
   }

   /**
    * decodes the response from the server by a string stream
    * @param response the response to decode
    * @return the decoded response in an InputStream
    * @throws IOException if something went wrong
    */
   protected InputStream decode( Response response ) throws IOException
   {
     // Expects the response to carry an entity.
     return response.getEntity().getStream();
   }

   /**
    * Polls and locks a task depending on a given workflow directory name
    *
    * @param dir_wf
    *           is a string field filled with the workflow name that corresponds
    *           to the workflow running at the IBIS
    * @return the form document
    */
   Document pollForm(String dir_wf, String role)
   {
      // A failed lock shows no dialog, but fetching the form does. Parse errors are rethrown
      // unchecked.
      Tracer.debug( "pollForm(fileName=" + dir_wf + ", roleName=" + role + ")" );

      //Lock the Task
      login();
      handleRest( "/task/tasks/" + dir_wf + "?path=@locked&value=" + user, Method.PUT, null, false);
      //Get the Form
      Response response = handleRest( "/task/data/" + dir_wf, Method.GET, null, true);

      try
      {
         return XmlUtil.getDocument( decode(response) );
      }
      catch (Throwable t)
      {
        throw new RuntimeException(t);
      }
   }

   /**
    * Polls the tasklist at the IBIS.
    *
    * @return a document containing all tasks for the current user
    */
   Document pollTasklist(){
      // Task texts follow the JVM default locale's language. Sorted by unit ascending and
      // expiration descending.
      Tracer.debug( "pollTasklist()" );
      //Get TaskList
      Response response = handleRest( "/task/tasks" + "?lang=" + Locale.getDefault().getLanguage() + "&unitSorting=ascending&expirationSorting=descending", Method.GET, null, true );

      try
      {
         return XmlUtil.getDocument(decode(response));
      }
      catch (Throwable t)
      {
         throw new RuntimeException(t);
      }
   }

   /**
    * Searches the Tasklist for the first Task to display in a Popup.
    *
    * @param tasklist = XML document object
    * @return the task element, or null if there is none
    */
   public Element getFirstPopupTask( Document tasklist, String user ){
      Tracer.debug( "getFirstPopupTask(tasklist=..., userName" + user + ")" );
      // Popup tasks that are unlocked or locked by this user, preferring those whose executeUser
      // is this user. Only if none exists are tasks without executeUser considered.
      Element task = (Element)tasklist.selectSingleNode( "//Task[@popup='true' and (not(@locked) or @locked='" + user + "') and @executeUser='" + user + "']" );
      if ( task == null )
      {
         task = (Element)tasklist.selectSingleNode( "//Task[@popup='true' and (not(@locked) or @locked='" + user + "') and not(@executeUser)]" );
      }

      return task;
   }

   /**
    * Waits on a tasks-response which is directed to a certain user.
    *
    * @param user = the user which is the expected responder
    * @param timeout = timeout in ms
    * @return the last polled tasklist, or null if no tasklist could be read.
    */
   public Document waitOnResponseTask( String user, long timeout )
   {
      Tracer.debug( "waitOnResponseTask(userName=" + user + ", timeoutMillis=" + timeout + ")" );
      // Holds the start time, not the remaining time.
      long timeLeft = System.currentTimeMillis();

      int WAIT_UNTIL_NEXT_CALL = 1000;
      do
      {
         //wait 1 second
         try
         {
            // Sleeps before each poll, so even a timeout of 0 waits one second and polls once.
            Thread.sleep(WAIT_UNTIL_NEXT_CALL);
         }
         catch (InterruptedException e)
         {
         }

         Document doc = pollTasklist( );
         if (doc == null)
         {
           return null;
         }
         Element task = (Element) doc.selectSingleNode("//Task[@popup='true' and (not(@locked) or @locked='" + user + "') and @executeUser='" + user + "']");

         if (task != null)
         {
           return doc;
         }

         // Checked only after a poll. With timeout 2500 the polls run at about 1 s, 2 s and 3 s,
         // and the last doc is returned even without a matching task, so callers must check it
         // themselves.
         if ((System.currentTimeMillis() - timeLeft) < timeout)
         {
           continue;
         }
         else
         {
           return doc;
         }
      }
      while (true);
   }

}
