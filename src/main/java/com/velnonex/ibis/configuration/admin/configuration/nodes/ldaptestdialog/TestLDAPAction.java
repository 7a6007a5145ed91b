package com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog;

import com.velnonex.ibis.configuration.admin.configuration.nodes.IProcessUserClient;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ProcessUserClientLDAPImpl;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Action for executing the test and displaying a waiting dialog.
 */
public class TestLDAPAction extends AbstractToolsetAction{
   
   /**
    * Generated serial version SUID.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * The receiver of the result.
    */
   private final LDAPTestResultReceiver resultReceiver;
   
   /**
    * The tenant, on which the result should be filtered.
    */
   private final String tenant;
   
   /**
    * The type of the test.
    */
   private final LDAPTestResultDialog.LDAPTestType testType;
   
   /**
    * Default constructor.
    * 
    * @param theResultReceiver
    *           the callback object for spreading the result. {@link #resultReceiver}
    * @param theTenant
    *           The tenant on which the results are filtered. {@link #tenant}
    * @param theTestType
    *           the type of the test operation. {@link #testType}
    */
   public TestLDAPAction(LDAPTestResultReceiver theResultReceiver, String theTenant, LDAPTestResultDialog.LDAPTestType theTestType) {
      resultReceiver = theResultReceiver;
      tenant = theTenant;
      testType = theTestType;
   }
   
   /*
    * Overriding {@link com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)}.
    */
   @Override
   public void perform(ActionEvent event) throws VelnonexException {
      
      // The worker fills in its map property. If the worker fails, this result is never handed on.
      final LDAPTestResult result = new LDAPTestResult(null, testType);
      
      // create a worker thread, so that the gui won't be freezed during the lookup
      IBISWorkerThread wthread = new IBISWorkerThread() {
         
         /**
         * Overriding {@link java.lang.Thread#run()}.
         * 
         * @see com.velnonex.ibis.configuration.utils.IBISWorkerThread#run()
         */
         @Override
         public void run() {
            
            try {
               IProcessUserClient testClient = new ProcessUserClientLDAPImpl();
               MapProperty res = null;
               // Only userResult runs the user test. Any other type, including null, runs the role
               // test.
               if (LDAPTestResultDialog.LDAPTestType.userResult.equals(testType)) {
                  // The tenant is null when the tab hides its tenant field.
                  res = testClient.testUserConfiguration(null, tenant);
               }
               else {
                  res = testClient.testRoleConfiguration(null, tenant);
               }
               result.setMapProperty(res);
            } catch (VelnonexException ex) {
               // Failures are stored on the thread rather than thrown, and are checked after the
               // dialog returns.
               this.setException(ex);
            }
         }
      };
      
      // Without a configuration suite, the dialog has no parent frame.
      JFrame parent = null;
      if(BasePanel.myIBISConfigurationSuite != null){
         parent = BasePanel.myIBISConfigurationSuite.getParentFrame();
      }
      WorkerDialog workerDialog = new WorkerDialog(parent, wthread);
      // Not cancelable. The code after show reads the result and relies on the worker having
      // finished.
      workerDialog.setCancelable(false);
      workerDialog.setWorkerName(BasePanel.getLangString("ProcessUserLDAPTestConnection"));
      workerDialog.setWorkerInfo(BasePanel.getLangString("ProcessUserLDAPTestConnectionRunning"));
      // Display the waiting dialog at least 500 ms, so it do not flickers, if the test is too fast.
      workerDialog.setMinimumDisplayTime(500);
      workerDialog.show(parent);
      
      // On failure no result reaches the receiver. The exception carries an empty message and the
      // key errorIsShown.
      if(wthread.exceptionOccured()){
         throw new VelnonexException("", "errorIsShown");
      }
      
      // A null receiver means the result is discarded.
      if (resultReceiver != null) {
         resultReceiver.setLDAPTestResult(result);
      }
   }
}
