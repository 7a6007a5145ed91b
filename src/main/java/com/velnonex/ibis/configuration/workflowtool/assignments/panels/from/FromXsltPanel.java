/*
 * Edits an XSLT stylesheet used as an assignment source, together with its transformer factory and
 * the input it runs on. showData copies a FromXslt into working fields (name, content, used
 * parameters, factory, execution source), and getCurrentFromData writes them back, creating a
 * FromXslt with a GUID name when none exists. The edit button opens the XSLT editor, or a
 * non-modal viewer in read-only mode, and fills it with sample data. That data comes from test
 * results when they are available and from the test-mode input otherwise. Confirmed edits replace
 * the content and used parameters and mark the parent as changed.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.XSLTEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.XSLTEditorNonModalDialog;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * @see I_SingleAssignment.From.Type#XSLT
 */
public class FromXsltPanel
                            extends AbstractAssignmentSourceOrTargetPanel
                            implements AssignmentSourcePanel
{
  private static final long serialVersionUID = 1L;

  public final static IBISTracer Tracer = IBISTracer.getTracer(FromXsltPanel.class);

  /**
   * Null until showData, a confirmed edit or getCurrentFromData supplies one; clearData sets it
   * back to null.
   */
  private FromXslt fromXslt;

  /**
   * Chooses whether the stylesheet runs on the data stream or on an XPath selection, and provides
   * the sample source document for the editor.
   */
  private final ExecuteOnOptionsPanel executeXSLTOnOptionsPanel;

  /**
   * Holds transformer factory class names; the renderer below shows display names instead.
   */
  private final IBISJComboBox transformerFactoryComboBox;

  /**
   * This name and the content are working copies that only getCurrentFromData writes into
   * fromXslt.
   */
  private String stylesheetName;
  private String stylesheetContent;

  /**
   * The parameters the editor reports as used; null after clearData.
   */
  private Set<String> usedParams;

  public FromXsltPanel(final AbstractAssignmentPanel parentPanel)
  {
    super(parentPanel,  I_SingleAssignment.From.Type.XSLT,
        BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Xslt")); //$NON-NLS-1$

    // Created before the button, because the button's listener reads it.
    executeXSLTOnOptionsPanel = new ExecuteOnOptionsPanel(parentPanel, this);

    add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Stylesheet"))); //$NON-NLS-1$

    // The caption is chosen once, from the read-only state at construction time.
    IBISJButton srcVariableEditXSLT = IBISComponentFactory
        .createButton(
                getParentPanel().isReadOnly() ?
                     BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.ViewXSLT") :
                     BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.EditXSLT"))
        .withName("SrcVariableEditXSLT");
    srcVariableEditXSLT.addActionListener(new ActionListener()
    {
      /** @see ActionListener#actionPerformed(ActionEvent) */
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        final AssignmentExecutionData executionData;
        // Execution data is used only when a result manager exists and holds a result; it is then
        // taken for the source side of the current row.
        if (FromXsltPanel.this.getTestResultManager() != null && FromXsltPanel.this.getTestResultManager().isResultAvailable())
        {
          executionData = FromXsltPanel.this.getTestResultManager().getExecutionDataOnSourceSide(getParentPanel().getCurrentRowIndex());
        }
        else
        {
          executionData = null;
        }

        // The options panel picks the source document from the execution data, which may be null.
        Document srcDocument = executeXSLTOnOptionsPanel.getSelectedOptionExecutionDataDocument(executionData);
        IBISPropertyHandler variableValues = null;
        // Variable values come from the execution data when there is some, and otherwise from the
        // test-mode input panel of the parent dialog.
        if (executionData != null)
        {
          variableValues = executionData.getWorkflowSystemProperties();
        }
        else
        {
          // no execution data available
          variableValues = FromXsltPanel.this.getParentPanel().getParentDialog().getTestModeInputDataPanel().getData().getWorkflowSystemProperties();
        }

        Document targetDocument = getParentPanel().getSampleXmlForTargetContentType();

        // Only variables are offered when not in EL mode and the execution source is the empty
        // document.
        final boolean showOnlyVariables = !isElMode() && executeXSLTOnOptionsPanel.isExecutionSourceUseEmptyDoc();

        // In read-only mode a viewer opens, and nothing it does is taken back into this panel.
        if (getParentPanel().isReadOnly())
        {
          XSLTEditorNonModalDialog viewerDialog =
              new XSLTEditorNonModalDialog(
                                           getParentPanel().getParentDialog(),
                                           getSelectedTransformerFactory()
                                          );

          viewerDialog.setData(
                               stylesheetContent,
                               getAssignmentParams().getWorkflow(),
                               getAssignmentParams().isLocalMode(),
                               getAssignmentParams().getVariables(),
                               variableValues,
                               getAssignmentParams().getWorkflowSchemas(),
                               showOnlyVariables,
                               srcDocument,
                               targetDocument
                              );

          // Both dialogs forbid editing variable definitions.
          viewerDialog.getMapperPanel().getSourcePanel().getVariableInstanceTable()
              .setAllowEditOfVariableDefinitions(false);

          viewerDialog.setReadOnly();
          viewerDialog.saveAndShowFrame();

        }
        else
        {
          // The editor's result is read as soon as saveAndShowFrame returns.
          XSLTEditorDialog dialog =
              new XSLTEditorDialog(
                                   getParentPanel().getParentDialog(),
                                   getSelectedTransformerFactory()
                                  );

          dialog.setData(
                         stylesheetContent,
                         getAssignmentParams().getWorkflow(),
                         getAssignmentParams().isLocalMode(),
                         getAssignmentParams().getVariables(),
                         variableValues,
                         getAssignmentParams().getWorkflowSchemas(),
                         showOnlyVariables,
                         srcDocument,
                         targetDocument
                        );

          dialog.getMapperPanel().getSourcePanel().getVariableInstanceTable()
              .setAllowEditOfVariableDefinitions(false);
          // Lets the sample source XML be edited inside the editor.
          dialog.getMapperPanel().getSourcePanel().getXmlPanel().setEditable(true);
          
          dialog.pack();
          dialog.pack();
          dialog.setLocationRelativeToOwner();
          dialog.saveAndShowFrame();

          // A cancelled edit leaves content, used parameters and the changed state as they were.
          if (!dialog.isCanceled())
          {
            try
            {
              // The edited stylesheet is parsed only to see whether it imports or includes others;
              // if so, all variables are passed as transformer parameters.
              Document stylesheetDoc = XmlUtil.getDocument(new StringReader(dialog.getXSLString()));
              boolean hasToUseAllVariablesAsTransformerParams
                  = XsltUtil.containsImportsOrIncludes(stylesheetDoc);
              // A FromXslt made here gets the previous content; the edited content reaches it only
              // through getCurrentFromData.
              if (fromXslt == null)
              {
                stylesheetName = Misc.guid();
                fromXslt = new FromXslt(stylesheetName, stylesheetContent, executeXSLTOnOptionsPanel.getExecutionSourceXPath());
              }
              fromXslt.setAllVariablesAsTransformerParams(hasToUseAllVariablesAsTransformerParams);
            } catch (VelnonexException ex)
            {
              Tracer.debug("Error parsing stylesheet", ex);
            }
            stylesheetContent = dialog.getXSLString();
            usedParams = dialog.getUsedParams();
            // Tells the parent that the assignment has been edited.
            getParentPanel().setChanged();
          }

        }

      }
    });
    add(srcVariableEditXSLT);


    // display names of the selectable transformer factories
    final Map<String, String> transformerFactoriesMap = new HashMap<>();
    transformerFactoriesMap.put(
        "com.saxonica.config.EnterpriseTransformerFactory",
        "Saxon 10 (XSLT 3.0 default)"
    );

    add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XsltTransformerFactory"))); //$NON-NLS-1$

    // The single option; clearData selects this same class name.
    String[] transformerFactoryOptions = {
        "com.saxonica.config.EnterpriseTransformerFactory",
    };

    transformerFactoryComboBox =
                (IBISJComboBox) IBISComponentFactory.createComboBox(transformerFactoryOptions).withName("TransformerFactory");
    transformerFactoryComboBox.setRenderer(new DefaultListCellRenderer()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(
                                                    JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus)
      {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Only the displayed text changes; the selected item stays the class name that
        // getSelectedTransformerFactory returns.
        setText(transformerFactoriesMap.get(value));

        return this;
      }
    });
    add(transformerFactoryComboBox);

    add(executeXSLTOnOptionsPanel, "FullRow");
  }

  private boolean isElMode()
  {
    // EL mode applies only when the parent is an EditAssignmentPanel.
    return getParentPanel() instanceof EditAssignmentPanel && ((EditAssignmentPanel) getParentPanel()).isElMode();
  }

  private String getSelectedTransformerFactory()
  {
    return transformerFactoryComboBox.getSelectedItem().toString();
  }

  @Override
  public void clearData()
  {
    fromXslt = null;

    // An empty name and content lead getCurrentFromData to create a new FromXslt with a fresh GUID
    // name once fromXslt is null.
    stylesheetName = "";
    stylesheetContent = "";

    executeXSLTOnOptionsPanel.clearData();

    usedParams = null;

    transformerFactoryComboBox.setSelectedItem("com.saxonica.config.EnterpriseTransformerFactory");
  }

  @Override
  public I_SingleAssignment.From getCurrentFromData()
  {
    // Read first, because both branches use it.
    String xPath = executeXSLTOnOptionsPanel.getExecutionSourceXPath();

    if (fromXslt != null)
    {
      fromXslt.setStylesheetName(stylesheetName);
      fromXslt.setStylesheetContent(stylesheetContent);
      fromXslt.setTransformationSourceXPath(xPath);
    }
    else
    {
      // The GUID is also stored in the field, so later calls keep the same stylesheet name.
      stylesheetName = Misc.guid();
      fromXslt = new FromXslt(stylesheetName, stylesheetContent, xPath);
    }
    // Factory, data-stream flag and used parameters are written on every call, whether or not the
    // FromXslt was just created.
    fromXslt.setTransformerFactory(getSelectedTransformerFactory());
    fromXslt.setTransformationSourceUseDataStream(executeXSLTOnOptionsPanel.isExecutionSourceUseDataStream());
    fromXslt.setUsedParams(usedParams);
    return fromXslt;
  }

  @Override
  public void showData(final I_SingleAssignment.From from)
  {
    fromXslt = (FromXslt) from;

    stylesheetName = fromXslt.getStylesheetName();

    transformerFactoryComboBox.setSelectedItem(fromXslt.getTransformerFactory());
    stylesheetContent = fromXslt.getStylesheetContent();

    // The data stream is used only if the FromXslt asks for it and the parent is not in
    // no-data-stream mode; otherwise the stored XPath is shown.
    if (fromXslt.isTransformationSourceUseDataStream() && (!getParentPanel().isNoDataStreamUsageMode()))
    {
      executeXSLTOnOptionsPanel.setExecutionSourceUseDataStream();
    }
    else
    {
      executeXSLTOnOptionsPanel.setExecutionSourceXPath(fromXslt.getTransformationSourceXPath());
    }

    usedParams = fromXslt.getUsedParams();
  }

  @Override
  public void refreshVariableList()
  {
    executeXSLTOnOptionsPanel.refreshVariableList();
  }

  @Override
  public void setReadOnly()
  {
    // The edit button stays active, because in read-only mode it opens the viewer.
    executeXSLTOnOptionsPanel.setReadOnly();
    transformerFactoryComboBox.setEnabled(false);


  }


  @Override
  public QName getSchemaBaseType()
  {
    // Always anyType, whatever the stylesheet produces.
    return XsdConstants.QNAME_XSD_ANYTYPE;
  }

}
