/*
 * Edits the WS-AtomicTransaction mode of each operation of a WSDL binding in a one-panel wizard.
 * showPanel is the only way to create the panel, and it stores the binding on it before the wizard
 * shows it, because initializePanel lists the binding's operations in a form table and fills each
 * row with the stored mode. savePanel reads the table back into a map named WS-AtomicTransaction
 * that holds an Operations map of operation name to mode. showPanel copies the wizard's properties
 * to the caller's handler only when the wizard finishes.
 */
package com.velnonex.ibis.plugins.webservice.wsx.transaction.panels;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.form.FormTable;
import com.velnonex.ibis.configuration.form.XulListValue;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import javax.swing.JPanel;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;

/**
 * Panel for configuring WS-AtomicTransaction settings per binding operation
 * 
 * 
 */
public class TransactionPanel extends
   ModuleEditorWizardBasePanel {
   private static final IBISTracer Tracer = IBISTracer
         .getTracer(TransactionPanel.class);

   /**
    * Mode labels offered per operation; Never is also the default that initializePanel writes as a
    * literal when nothing is stored.
    */
   public static final class Transaction {
      public static final String Required = "Required";

      public static final String RequiresNew = "Requires New";

      public static final String NotSupported = "Not Supported";

      public static final String Supported = "Supported";

      public static final String Mandatory = "Mandatory";

      public static final String Never = "Never";
   }

   /**
    * Property names for the stored configuration, nested as WS-AtomicTransaction, then Operations,
    * then one entry per operation name.
    */
   public static final class Property {
      public static final String WSAtomicTransactionConfiguration = "WS-AtomicTransaction";

      public static final String WSAtomicTransactionActivated = "Activated";

      public static final String Operations = "Operations";
   }

   private Binding binding;

   private FormTable operationTable;

   /**
    * Private, so instances only come from showPanel, which sets binding right after construction.
    */
   private TransactionPanel() {
      super();
      setTitle(getLangString("WebServiceConnectorWSAtomicTransaction.Panel.Server.Title"));
      setDescription( getLangString("WebServiceConnectorWSAtomicTransaction.Panel.Server.Description"));
   }

   /**
    * displays the dialog
    * 
    * @param propertyHandler
    */
   public static void showPanel(IBISPropertyHandler propertyHandler, Binding binding) {
      Tracer.debug("showPanel");
      ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(
            propertyHandler);

      ModuleEditorWizard mew = new ModuleEditorWizard(modulePropertyHandler,
            WizardMode.EDIT);

      TransactionPanel panel = new TransactionPanel();
      panel.binding = binding;
      
      // add the panel to the wizard
      mew.addPanel(BasePanel.getLangString("WebServiceConnectorWSAtomicTransaction.Panel.Server.Title"),
            panel);
      mew.setFirst();
      mew.showAsDialog(BasePanel.getLangString("WebServiceConnectorWSAtomicTransaction.Panel.Server.Description"));

      // Changes made in the wizard reach propertyHandler only on finish; when the wizard is not
      // finished, setProperties is not called.
      if (mew.finished()) {
         propertyHandler.setProperties(modulePropertyHandler);
      }
   }

   /**
    * enables/disables the components depending of the users choice
    * 
    */
   public void enableDisable() {
      Tracer.debug("enableDisable:");
   }

   /**
    * initializes the panel
    * 
    */
   public void initializePanel() {
      Tracer.debug("initializePanel:");
      Form form = new Form();
      JPanel mainPanel = new JPanel();
      form.showForm(mainPanel, XmlUtilUI
            .getDocumentUI(this.getClass().getResourceAsStream("TransactionPanel.xml")));
      this.operationTable = (FormTable)form.getByName("OperationTable");
      // A missing configuration leaves operations null, so every operation below falls back to
      // Never.
      MapProperty atConfiguration = (MapProperty)getModel().get(Property.WSAtomicTransactionConfiguration);
      MapProperty operations = null;
      if (atConfiguration != null) {
         operations = (MapProperty)atConfiguration.get(Property.Operations);
      }
      
      int i = 0;
      for (Object bindingOperation : binding.getBindingOperations()) {
         BindingOperation operation = (BindingOperation)bindingOperation;
         // Row 0 is written without adding a row, so the loop relies on the form's table starting
         // with one row and adds another for each further operation.
         if (i > 0) {
             operationTable.addRow(0);
         }
         
         // Example: operations A and B with a stored Operations map of A=Required give rows
         // A=Required and B=Never.
         String transaction = operations != null ? operations.toProperties().getProperty(operation.getName(), "Never") : "Never";
         operationTable.getCellModel().setValueAt(operation.getName(), i, 0);
         Tracer.debug(":" + i + "--" + operationTable.getCellEditor(i, 1).hashCode() + " - " + operationTable.getValueAt(i, 1));
         XulListValue lv = new XulListValue(transaction, transaction);
         // The mode goes to the column-1 cell editor as a XulListValue whose two arguments are
         // both the mode string.
         operationTable.getCellEditor(i, 1).setValue(lv);
         i++;
      }
      
      
      
      
      
      activateListener();
      enableDisable();
      addCentered(mainPanel);
   }

   /**
    * activates the listeners
    * 
    */
   private void activateListener() {
      Tracer.debug("activateListener:");
   }

   /**
    * initializes the panel components
    */
   public void prepareComponents() {
      Tracer.debug("prepareComponents:");
      enableDisable();
   }

   /**
    * validates the panel inputs
    */
   public WizardErrors validatePanel() {
      return null;
   }

   /**
    * saves the user inputs to the model
    * 
    * 
    * 
    */
   public void savePanel() {
      Tracer.debug("savePanel:");
      // A fresh map is built, so the saved configuration holds only the Operations entry, with one
      // mode per table row.
      MapProperty operations = new MapProperty(Property.Operations);
      MapProperty wsATconf = new MapProperty(
            Property.WSAtomicTransactionConfiguration);
      wsATconf.setProperty(operations);
      for (int i = 0; i < operationTable.getCellModel().getRowCount(); i++) {
         // Column 1 must hold a XulListValue, otherwise the cast fails; column 0 becomes the key
         // through String.valueOf.
         operations.setProperty(
            new StringProperty(String.valueOf(operationTable.getCellModel()
                  .getValueAt(i, 0)), ((XulListValue)operationTable
                  .getCellModel().getValueAt(i, 1)).getValue()));
      }

      getModel().setProperty(wsATconf);
   }
}
