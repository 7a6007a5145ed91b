/*
 * Lets the user pick a module property as one side of an assignment, shows its display value
 * read-only, and optionally takes an XPath into the property's XML value. The constructors call
 * buildDialog. Typing or choosing in the editable combo box runs
 * handleModulePropertyNameSelectionChanged, which refreshes the value field, enables the XPath
 * area only for XML or special-value properties, and marks the parent panel changed and validates
 * it. On focus loss the XPath is compiled against the workflow's namespaces and XPath version. The
 * browse button feeds a document built from the selected property into the inherited XPath
 * assistant. Properties are looked up by name, from the parent's assignment parameters when
 * editing and from execution data when testing.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentHelper;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromModulePropertyPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToModulePropertyPanel;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public abstract class AbstractAssignmentModulePropertyPanel extends AbstractAssignmentSourceOrTargetPanel
{

   private static final long serialVersionUID = 1L;

   protected IBISJComboBox modulePropertyNameSelector;
   protected IBISJTextField modulePropertyValueField;
   protected JLabel xPathLabel;
   protected IBISJTextArea xPathField;
   protected Component xPathComponent;

   /**
    * Kept as a separate reference because the base class field of the same name is private;
    * buildDialog null-checks it before reading the assignment parameters.
    */
   private final AbstractAssignmentPanel parentPanel;


   public AbstractAssignmentModulePropertyPanel(AbstractAssignmentPanel parent, I_SingleAssignment.From.Type fromType)
   {
      super(parent, fromType, BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.ModuleProperty"));
      parentPanel = parent;

      // buildDialog runs inside the constructor, so a subclass override of it runs before that
      // subclass's own field initializers.
      buildDialog();
   }


   public AbstractAssignmentModulePropertyPanel(AbstractAssignmentPanel parent, I_SingleAssignment.To.Type toType)
   {
      super(parent, toType, BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.ModuleProperty"));
      parentPanel = parent;

      buildDialog();
   }


   protected void buildDialog()
   {
      add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ModuleProperty")));

      boolean includeRetryProps = false;
      // Retry properties are offered only when this is a From or To module property panel, its
      // parent is an EditAssignmentPanel, and assignment parameters exist; in every other case the
      // list omits them.
      if ((this instanceof FromModulePropertyPanel || this instanceof ToModulePropertyPanel) && getParentPanel() instanceof EditAssignmentPanel && null != parentPanel && null != parentPanel.getAssignmentParams())
      {
         includeRetryProps = true;
      }
      // The items come from the visible property names of the parent's module properties, so the
      // assignment parameters must already be set when the panel is built.
      modulePropertyNameSelector = (IBISJComboBox) IBISComponentFactory.createComboBox(AssignmentHelper.getVisibleModulePropertyNames(getModuleProperties(), includeRetryProps)).withName("ModulePropertyName");
      // Editable, so a name that is not in the list can be typed; getSelectedModuleProperty then
      // returns whatever the lookup gives for that text, possibly null.
      modulePropertyNameSelector.setEditable(true);

      // Listening on the editor's document rather than on item selection means every keystroke
      // re-runs the selection handling. changedUpdate is left empty because attribute changes do
      // not alter the text.
      DocumentListener modulePropertyNameDocListener = new DocumentListener()
      {
         /**
          * {@inheritDoc}
          */
         @Override
         public void changedUpdate(DocumentEvent e)
         {
         }


         /**
          * {@inheritDoc}
          */
         @Override
         public void insertUpdate(DocumentEvent e)
         {
            handleModulePropertyNameSelectionChanged();
         }


         /**
          * {@inheritDoc}
          */
         @Override
         public void removeUpdate(DocumentEvent e)
         {
            handleModulePropertyNameSelectionChanged();
         }
      };
      ((JTextField) modulePropertyNameSelector.getEditor().getEditorComponent()).getDocument().addDocumentListener(modulePropertyNameDocListener);
      add(modulePropertyNameSelector);

      add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Value")));
      modulePropertyValueField = IBISComponentFactory.createTextField().withName("ModulePropertyValue");
      // Only handleModulePropertyNameSelectionChanged and clearData write this field; the user
      // never edits it.
      modulePropertyValueField.setEditable(false);
      add(modulePropertyValueField);

      xPathLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XPath"));
      add(xPathLabel);

      xPathField = IBISComponentFactory.createTextArea().withName("xPath");
      // Any insertion or removal in the XPath text marks the parent panel changed, including
      // programmatic setText calls.
      xPathField.getDocument().addDocumentListener(new DocumentListener()
      {
         @Override
         public void changedUpdate(DocumentEvent e)
         {
         }


         @Override
         public void insertUpdate(DocumentEvent e)
         {
            getParentPanel().setChanged();
         }


         @Override
         public void removeUpdate(DocumentEvent e)
         {
            getParentPanel().setChanged();
         }
      });
      xPathField.addFocusListener(new FocusListener()
      {
         @Override
         public void focusGained(FocusEvent e)
         {
         }


         @Override
         public void focusLost(FocusEvent e)
         {
            // An empty XPath is not checked. A compile error only shows a message, and the invalid
            // text stays in the field.
            if (StringUtil.isSet(xPathField.getText()))
            {
               String xPathErrors = XPathUtil.getXPathCompileErrors(xPathField.getText(), getAssignmentParams().getNamespaces(), getAssignmentParams().getWorkflow().getXPathVersion());
               if (xPathErrors != null)
               {
                  IBISMessage.getInstance().showError(getParentPanel().getParentDialog(), BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.XPathInvalid"), xPathErrors);
               }
            }
         }
      });

      // The browse button opens the assistant with no caching ID and with the source document
      // panel shown, seeded with the selected property's XML.
      xPathComponent = new BrowsableTextComponent(xPathField, BasePanel.getLangString("XMLModuleBtn"), new AbstractAction()
      {
         private static final long serialVersionUID = 1L;


         public void actionPerformed(ActionEvent e)
         {
            String currentXPath = xPathField.getText();
            Document modulePropertyXMLValue = getModulePropertyXMLValue();
            // Null means the selected property is neither XML nor a special-value property, and
            // the button then does nothing.
            if (modulePropertyXMLValue != null)
            {
               String newXPath = openXPathAssistant(currentXPath, null, modulePropertyXMLValue, false);
               // openXPathAssistant returns the old XPath on cancel, so a cancelled dialog leaves
               // the field and the changed flag untouched.
               if (!currentXPath.equals(newXPath))
               {
                  Tracer.debugf("currentXPath and newXPath are not same. newXPath ::: %s  and currentXPath::: %s", newXPath, currentXPath);
                  xPathField.setText(newXPath);
                  getParentPanel().setChanged();
               }
            }
         }

      });

      // The text component is wrapped in a scroll pane whose scroll bars are both switched off.
      JScrollPane scroll = new JScrollPane(((BrowsableTextComponent) xPathComponent).getTextComponent());
      scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
      ((BrowsableTextComponent) xPathComponent).add(scroll);

      xPathComponent.setPreferredSize(new Dimension(20, 20));
      add(xPathComponent);
   }


   protected void handleModulePropertyNameSelectionChanged()
   {
      IBISProperty moduleProperty = getSelectedModuleProperty();
      modulePropertyValueField.setText(moduleProperty != null ? moduleProperty.getDisplayValue() : "");

      // In read-only mode the enabled state is left alone, so the disabling done by setReadOnly
      // stays in force.
      if (!getParentPanel().isReadOnly())
      {
         xPathField.setEnabled(isModulePropertyWithXMLValueSelected());
         // For example, switching from an XML property with "/a/b" to a plain string property
         // disables the area and empties it. That setText also fires the XPath document listener,
         // which marks the panel changed.
         if (!xPathField.getText().isEmpty() && !xPathField.isEnabled())
         {
            xPathField.setText("");
         }
      }

      getParentPanel().setChangedAndValidate();
   }


   /**
    * specify if the selected module property was defined as a complex type (=XML Value)
    * 
    * @return <code>true</code> if the selected module property is of type complex,
    *         <code>false</code> if the selected module property is of an other type
    */
   protected boolean isModulePropertyWithXMLValueSelected()
   {
      IBISProperty moduleProperty = getSelectedModuleProperty();
      if (moduleProperty == null)
      {
         return true; // enable xpath if no module property is active, so that the user can enter an other (not selectable) value
      }

      // Special-value properties count as XML because getModulePropertyXMLValue can wrap them in
      // an element.
      return moduleProperty instanceof XMLDocumentProperty || AssignmentHandler.isPropertyWithSpecialValue(moduleProperty);
   }


   /**
    * With no matching property this returns an empty document, so the assistant still opens. An
    * XML property yields a clone of its document, and a special-value property yields a new
    * document around its element. Any other type yields null.
    */
   protected Document getModulePropertyXMLValue()
   {
      IBISProperty moduleProperty = getSelectedModuleProperty();
      if (moduleProperty == null)
      {
         return DocumentHelper.createDocument();
      }

      if (moduleProperty instanceof XMLDocumentProperty)
      {
         // Cloning gives the assistant a copy rather than the property's own document.
         return (Document) ((XMLDocumentProperty) moduleProperty).documentValue().clone();
      }
      else if (AssignmentHandler.isPropertyWithSpecialValue(moduleProperty))
      {
         return DocumentHelper.createDocument(PropertyHelper.toElement(moduleProperty));
      }
      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public Document getValueForXPathExecution(AssignmentExecutionData data)
   {
      // Unlike getModulePropertyXMLValue, this reads the property from the execution data under
      // the selected name and returns an XML property's document itself, without cloning it.
      IBISProperty moduleProperty = data.getModuleProperties().get(getSelectedModulePropertyName());
      if (moduleProperty == null)
      {
         return DocumentHelper.createDocument();
      }
      if (moduleProperty instanceof XMLDocumentProperty)
      {
         return ((XMLDocumentProperty) moduleProperty).documentValue();
      }
      else if (AssignmentHandler.isPropertyWithSpecialValue(moduleProperty))
      {
         return DocumentHelper.createDocument(PropertyHelper.toElement(moduleProperty));
      }
      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void clearData()
   {
      // The placeholder is inserted at index 0 only if it is not already there, so repeated clears
      // do not stack copies. An empty combo box gets no placeholder.
      if (modulePropertyNameSelector.getItemCount() > 0)
      {
         if (!pleaseChooseString.equals(modulePropertyNameSelector.getItemAt(0)))
         {
            modulePropertyNameSelector.insertItemAt(pleaseChooseString, 0);
         }
         modulePropertyNameSelector.setSelectedIndex(0);
      }

      modulePropertyValueField.setText("");
      xPathField.setText("");
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void setReadOnly()
   {
      modulePropertyNameSelector.setEnabled(false);
      xPathField.setEnabled(false);
   }


   @Override
   public String getInvalidPanelDataErrorMsg()
   {
      String errorMsg = null;

      String selectedModulePropertyName = getSelectedModulePropertyName();
      // Both an empty name and the placeholder count as no selection; the subclass supplies the
      // message key.
      if (StringUtil.isNotSet(selectedModulePropertyName) || pleaseChooseString.equals(selectedModulePropertyName))
      {
         errorMsg = BasePanel.getLangString(getModulePropertyEmptyErrorMsgKey());
      }

      return errorMsg;
   }


   /**
    * Language String Key to be returned from {@link #getInvalidPanelDataErrorMsg()} if no module property was selected
    * 
    * @return Language String Key as {@link String}
    */
   protected abstract String getModulePropertyEmptyErrorMsgKey();


   /**
    * {@inheritDoc}
    */
   @Override
   public String getPropertyCategory()
   {
      // The name "Password" always maps to the "Password" category, even when no property of that
      // name exists.
      if ("Password".equals(getSelectedModulePropertyName()))
      {
         return "Password";
      }

      IBISProperty moduleProperty = getSelectedModuleProperty();
      if (moduleProperty != null)
      {
         return moduleProperty.getRawCategory();
      }
      // Null when the typed or selected name matches no module property.
      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public QName getSchemaBaseType()
   {
      // Maps category to class to schema type. The base class maps the other way, from schema type
      // to category, so overriding both methods here keeps them from calling each other endlessly.
      PropertyFactory pFactory = PropertyFactory.getInstance();
      return pFactory.getSchemaTypeForClass(pFactory.getClassForType(getPropertyCategory()));
   }


   /**
    * Gets the name of the selected module property
    * 
    * @return name of the selected module property as {@link String}
    */
   public String getSelectedModulePropertyName()
   {
      return modulePropertyNameSelector.getSelectedItemString();
   }


   /**
    * Gets the selected module property. If no module property is selected <code>null</code> will be returned
    * 
    * @return either the module property that is selected currently, or <code>null</code> if no single module property is
    *         selected
    */
   public IBISProperty getSelectedModuleProperty()
   {
      // Null when the name is not a key of the module properties, for example the placeholder or
      // freely typed text.
      return getModuleProperties().get(getSelectedModulePropertyName());
   }


   /**
    * Gets the {@link IBISPropertyHandler} with all module properties that are available for the assignments
    * 
    * @return module properties
    */
   protected IBISPropertyHandler getModuleProperties()
   {
      return getAssignmentParams().getModuleProperties();
   }
}
