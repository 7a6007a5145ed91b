/*
 * Serves as the base panel for one side of an assignment, source or target. A panel is built with
 * either a From type or a To type plus a label, and starts hidden at 340 by 150. It reaches the
 * assignment parameters, the test result manager and the parent dialog through the parent panel.
 * By default a panel is valid when no error message is produced, and its property category is
 * derived from its schema base type. Display errors are collected and handed out once.
 * openXPathAssistant sets up the XPath assistant from the parameters, seeds it with a source
 * document, and writes the chosen namespaces back.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultManager;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.AbstractAssignmentsDialog;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public abstract class AbstractAssignmentSourceOrTargetPanel extends IBISJPanel implements AssignmentSourceOrTargetPanel
{

   private static final long serialVersionUID = 1L;

   protected static final IBISTracer Tracer = IBISTracer.getTracer(AbstractAssignmentSourceOrTargetPanel.class);
   /**
    * Placeholder text that subclasses put first in their selectors and treat as no selection.
    */
   protected final String pleaseChooseString = AbstractAssignmentsDialog.getPleaseChooseString();

   private final AbstractAssignmentPanel parentPanel;
   private final I_SingleAssignment.To.Type toType;
   private final I_SingleAssignment.From.Type fromType;
   private final String itemLabel;

   /**
    * Created lazily by addShowDataError; null means no error has been recorded.
    */
   private Map<String, Component> showDataErrorsMap = null;


   public AbstractAssignmentSourceOrTargetPanel(AbstractAssignmentPanel parentPanel, I_SingleAssignment.From.Type fromType, String itemLabel)
   {
      super(new PropertyLayout());

      this.parentPanel = parentPanel;
      this.fromType = fromType;
      // Exactly one of fromType and toType is non-null, depending on the constructor used.
      this.toType = null;
      this.itemLabel = itemLabel;

      // init
      initSizeAndHide();
   }


   public AbstractAssignmentSourceOrTargetPanel(AbstractAssignmentPanel parentPanel, I_SingleAssignment.To.Type toType, String itemLabel)
   {
      super(new PropertyLayout());

      this.parentPanel = parentPanel;
      this.toType = toType;
      this.fromType = null;
      this.itemLabel = itemLabel;

      // init
      initSizeAndHide();
   }


   private void initSizeAndHide()
   {
      setPreferredSize(new Dimension(340, 150));
      // Panels start hidden; the owner is expected to show the panel for the chosen type.
      setVisible(false);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public AbstractAssignmentPanel getParentPanel()
   {
      return parentPanel;
   }


   public AssignmentTestResultManager getTestResultManager()
   {
      return getParentPanel().getTestResultManager();
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public AssignmentParams getAssignmentParams()
   {
      return parentPanel.getAssignmentParams();
   }


   public I_SingleAssignment.From.Type getFromType()
   {
      return fromType;
   }


   public I_SingleAssignment.To.Type getToType()
   {
      return toType;
   }


   @Override
   public String getItemLabel()
   {
      return itemLabel;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isPanelDataValid()
   {
      // Final, so validity always follows getInvalidPanelDataErrorMsg; subclasses change that
      // method instead.
      return getInvalidPanelDataErrorMsg() == null;
   }


   /**
    * Changes the target property category
    * 
    * @param propertyCategory the target property category as String
    */
   public void targetPropertyCategoryChanged(String propertyCategory)
   {

   }


   /**
    * Gets the error message that explains what needs to be fixed to make the panel's data valid. <code>null</code>
    * means that the panel's data is valid.
    * 
    * @return error message as {@link String} or <code>null</code>
    */
   @Override
   public String getInvalidPanelDataErrorMsg()
   {
      return null;
   }


   /**
    * Must be implemented in subclasses to decide what is to happen when variables were added or removed in the workflow.
    * By default does nothing.
    */
   @Override
   public void refreshVariableList()
   {
   }


   /**
    * Gets the property category that affects this panel. The default implementation uses the
    * {@link #getSchemaBaseType()} to determine the property category.
    * 
    * @return the property category that affects this panel as {@link String}
    */
   @Override
   public String getPropertyCategory()
   {
      PropertyFactory pFactory = PropertyFactory.getInstance();
      // Derived from getSchemaBaseType. A subclass whose getSchemaBaseType relies on
      // getPropertyCategory must also override this method, or the two calls recurse.
      return pFactory.getTypeForClass(pFactory.getClassForSchemaType(getSchemaBaseType()));
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public Document getSampleXmlForContentType()
   {
      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public String getSampleStringForContentType()
   {
      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public Document getValueForXPathExecution(AssignmentExecutionData data)
   {
      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void panelActivated()
   {

   }


   @Override
   public Map<String, Component> getShowDataErrors()
   {
      if (showDataErrorsMap == null)
      {
         // With nothing recorded, an immutable empty map is returned.
         return Collections.emptyMap();
      }

      // A copy is returned and the stored map is cleared, so each error is reported once and a
      // second call returns an empty map until new errors are added.
      Map<String, Component> showDataErrorsMapCopy = new HashMap<String, Component>(showDataErrorsMap);
      showDataErrorsMap.clear();
      return showDataErrorsMapCopy;
   }


   public void addShowDataError(String translatedErrorMsg, Component component)
   {
      if (showDataErrorsMap == null)
      {
         showDataErrorsMap = new HashMap<String, Component>();
      }
      // Keyed by message text, so adding the same message twice keeps only the later component.
      showDataErrorsMap.put(translatedErrorMsg, component);
   }


   public String openXPathAssistant(String xPath, String sampleXmlCachingID, Document sampleDoc, boolean hideSrcDocPanel)
   {
      XPathAssistantDialog.Builder dialogBuilder = new XPathAssistantDialog.Builder();
      dialogBuilder.setXPath(xPath) //
         .setXPathNamespaces(getAssignmentParams().getNamespaces()) //
         .setXPathVersion(getAssignmentParams().getWorkflow().getXPathVersion());

      dialogBuilder.setSchemas(getAssignmentParams().getAllSchemas()).setVariables(getAssignmentParams().getVariables());

      dialogBuilder.setUseEmptySrcDoc(hideSrcDocPanel);

      AssignmentExecutionData executionData = null;
      // With test results available, the current row's source-side execution data supplies the
      // variable values, and example values are turned off.
      if (getTestResultManager() != null && getTestResultManager().isResultAvailable())
      {
         executionData = getTestResultManager().getExecutionDataOnSourceSide(getParentPanel().getCurrentRowIndex());
         dialogBuilder.setVariableValues(executionData.getWorkflowSystemProperties());

         dialogBuilder.setDisableVariableExampleValues(true);
      }

      // The source document comes first from this panel's value in the execution data, then from
      // the parent's cache under the caching ID, then from sampleDoc. If all are null, no source
      // document is set.
      if (!hideSrcDocPanel)
      {
         Document srcDocToSet = null;
         if (executionData != null)
         {
            srcDocToSet = getValueForXPathExecution(executionData);
         }
         if (srcDocToSet == null)
         {
            srcDocToSet = getParentPanel().getFromSampleXmlCache(sampleXmlCachingID);
         }
         if (srcDocToSet == null)
         {
            srcDocToSet = sampleDoc;
         }

         if (srcDocToSet != null)
         {
            dialogBuilder.setSrcDocument(srcDocToSet);
         }
      }

      dialogBuilder.setXPathVersionOriginDescription(BasePanel.getLangString("XPathAssistantDialog.DefinedInWorkflowSettings"));

      XPathAssistantDialog selector = dialogBuilder.build(getParentPanel().getParentDialog(), true);

      selector.pack();
      selector.setLocationRelativeTo(selector.getOwner());
      selector.saveAndShowFrame();

      // The dialog's source document is cached only when the dialog was not cancelled and no test
      // data was used, so test-run documents never replace the user's cached sample.
      if (!hideSrcDocPanel && !selector.isCanceled() && executionData == null)
      {
         getParentPanel().putInSampleXmlCache(sampleXmlCachingID, selector.getSrcDocument());
      }

      String newXPath = selector.getXPath();

      // A null result or a cancel returns the XPath passed in unchanged, so callers detect edits
      // by comparing strings.
      if (newXPath == null || selector.isCanceled())
      {
         newXPath = xPath;
      }

      // The namespaces in the parent's assignment parameters are replaced as a whole, cleared and
      // then refilled, and listeners are told through fireNamespacesChanged.
      if (!selector.isCanceled() && selector.getNamespaces() != null)
      {
         getAssignmentParams().getNamespaces().clear();
         getAssignmentParams().getNamespaces().putAll(selector.getNamespaces());
         getParentPanel().fireNamespacesChanged();
      }

      Tracer.debugf("newXPath in the XPath Assistant-----> %s", newXPath);
      return newXPath;
   }
}
