/*
 * Manages a scrolling list of schema validation rows for a unit test breakpoint and converts
 * between those rows and UnitTestBreakPointSchemaValidation objects. The constructor builds an
 * AND/OR operator chooser, a row panel seeded with one empty row, and an add button. Each added or
 * removed row refreshes the layout and fires a property change. The operator chooser is shown only
 * while two or more rows exist. setBreakPoint and setSchemaReferences rebuild the rows from stored
 * data, filling a missing schema path from the adjacent modules, while getSchemaValidations reads
 * the rows back in display order.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointSchemaValidation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class SchemaValidationsComponent extends DialogPanel
{
  /**
   * Used to log repository lookup failures while rows are rebuilt from stored references.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(SchemaValidationsComponent.class);

  /**
   * Fired with null old and new values after every row addition or removal; subclasses can replace
   * it by overriding getEventName.
   */
  public static final String EVENT_SCHEMA_MODIFICATION = "SchemaValidationModification";
  
  /**
   * Every child is cast to SchemaValidationComponent by the readers below, so only such rows may
   * be added here.
   */
  private JPanel schemaComponentsPanel;

  /**
   * Hidden at creation and shown by checkConditionsOperatorVisibility once two or more rows exist.
   */
  private JPanel operatorPanel;

  /**
   * Created only in addAdditionalComponents, after createPanel has already added the first row, so
   * it is still null at that point.
   */
  private IBISJButton btnAddConditionComponent;
  private IBISJComboBox cmbOperator;

  private DrawPanelTechnicalWorkflowBase drawSurface;

  private DrawElement drawElement;

  private final VariableDefinitions variableDefinitions;


  /**
   * The three fields must be assigned before createPanel, because createConditionComponent passes
   * them to every new row, including the seeded one.
   */
  public SchemaValidationsComponent(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement, VariableDefinitions variableDefinitions)
  {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;
    this.variableDefinitions = variableDefinitions;

    createPanel();
  }

  public void addConditionComponent()
  {
    addConditionComponent(createConditionComponent());
  }

  protected String getEventName()
  {
    return EVENT_SCHEMA_MODIFICATION;
  }

  public void addConditionComponent(final SchemaValidationComponent conditionComponent)
  {
    // During construction the button does not exist yet, because createPanel adds the first row
    // before addAdditionalComponents runs.
    if (btnAddConditionComponent != null)
    {
      btnAddConditionComponent.setSelected(false);
    }
    getConditionComponentsPanel().add(conditionComponent);
    // Runs after the add so the count includes the new row; going from one row to two makes the
    // operator chooser appear.
    checkConditionsOperatorVisibility();
    // Invalidate, revalidate and repaint make the scroll pane lay out and redraw the changed list
    // of rows.
    getConditionComponentsPanel().invalidate();
    getConditionComponentsPanel().revalidate();
    getConditionComponentsPanel().repaint();
    
    // PropertyChangeSupport still notifies listeners when both values are null, so this always
    // signals a change.
    firePropertyChange(getEventName(), null, null);
  }

  /**
   * A null reference yields a blank row. Data-stream and variable settings are copied only when
   * their flags are true, so a false flag leaves the row's defaults.
   */
  private void addConditionComponent(UnitTestBreakPointSchemaValidation schemaReference, String fromModuleID, String toModuleID)
  {
    SchemaValidationComponent comp = createConditionComponent();

    if (schemaReference != null) {
      
      if (schemaReference.getUseDataStream()){
        comp.setUseDataStream(schemaReference.getUseDataStream());
        comp.setXPath(schemaReference.getXPath());
        comp.setNamespaces(schemaReference.getNamespaces());
      }
      if (schemaReference.getUseVariable()){
        comp.setUseVariable(schemaReference.getUseVariable());
        comp.setVariableName(schemaReference.getVariableName());
      }
      String repPath = schemaReference.getRepositoryPath();
      
      // A stored path keeps its stored validTo flag. Without one, the path is taken from the
      // modules and the condition is forced to true; if neither module supplies a schema, the path
      // becomes "".
      if (StringUtil.isSet(repPath)) {
        comp.setCondition(schemaReference.isValidTo());
      } else {
        // get it from Modules
        repPath = retrieveRepositoryPathByModule(fromModuleID, toModuleID);
        comp.setCondition(true);
      }
      
      // Local file paths are used unchanged; others are resolved in the repository as the current
      // user. On VelnonexException the row gets no repository path but is still added below.
      if (comp.isLocalFilePath(repPath)) {
        comp.setLocalFilePath(repPath);
      } else {
        try {
          RepositoryObject repObj = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getRepositoryObjectByPath(repPath, null);
          
          comp.setRepositoryPath(repObj.getPath()); 
          
        } catch (VelnonexException e) {
          // path maybe wrong
          Tracer.warn("addConditionComponent()", e);
        }
      }
    }

    addConditionComponent(comp);
  }

  protected void checkConditionsOperatorVisibility()
  {
    // For example, one row hides the chooser and two rows show it.
    operatorPanel.setVisible((schemaComponentsPanel.getComponentCount() >= 2));
  }

  protected void clearComponents()
  {
    // Does not fire the modification event or update operator visibility; setSchemaReferences adds
    // rows right afterwards, and those additions do both.
    getConditionComponentsPanel().removeAll();
  }

  public SchemaValidationComponent createConditionComponent()
  {
    final SchemaValidationComponent component = new SchemaValidationComponent(getDrawSurface(), getDrawElement(), getVariableDefinitions());
    // The listener captures this exact row, so deleting goes through removeConditionComponent and
    // updates visibility and events the same way an addition does.
    component.getDeleteConditionButton().addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        removeConditionComponent(component);
      }

    });
    return component;
  }

  protected void removeConditionComponent(SchemaValidationComponent cond)
  {
    getConditionComponentsPanel().remove(cond);
    checkConditionsOperatorVisibility();
    getConditionComponentsPanel().invalidate();
    getConditionComponentsPanel().revalidate();
    getConditionComponentsPanel().repaint();
    
    firePropertyChange(getEventName(), null, null);
  }

  private void createPanel()
  {
    // operator selection panel
    cmbOperator = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Operator");
    cmbOperator.addItem("AND");
    cmbOperator.addItem("OR");
    // The operator panel and row panel must exist before the seeding call below, since
    // checkConditionsOperatorVisibility reads both.
    operatorPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 5));
    operatorPanel.add(new JLabel(getLangString("DeMultiplexerEditorPanelConjunction")));
    operatorPanel.add(cmbOperator);
    operatorPanel.setVisible(false);

    schemaComponentsPanel = new JPanel();
    schemaComponentsPanel.setLayout(new RowLayout(0));
    schemaComponentsPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
    JScrollPane schemaComponentsPane = ScrollPaneFactory.createScrollPane(schemaComponentsPanel);
    schemaComponentsPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // With no horizontal scrollbar, rows fit the width and only scroll vertically within the
    // 300x112 preferred area.
    schemaComponentsPane.setPreferredSize(new Dimension(300, 112));

    // Seeds one empty row, so a fresh dialog always starts with a single validation; rows appear
    // as operator chooser, then rows, then the add button.
    addConditionComponent(createConditionComponent());
    addAsRow(operatorPanel);
    addAsRow(schemaComponentsPane);

    addAdditionalComponents();
  }

  /**
   * Overridable hook that runs last in createPanel; a subclass override that skips the button
   * leaves btnAddConditionComponent null, which addConditionComponent tolerates.
   */
  protected void addAdditionalComponents()
  {
    btnAddConditionComponent = IBISComponentFactory.createButton(getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.AddValidation")).withName(
        "AddValidation");
    btnAddConditionComponent.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        addConditionComponent();
      }
    });

    // The empty label fills the second cell so the button sits alone in its row.
    addAsRow(btnAddConditionComponent, new JLabel());
  }

  protected JPanel getConditionComponentsPanel()
  {
    return schemaComponentsPanel;
  }

  protected DrawElement getDrawElement()
  {
    return drawElement;
  }

  protected DrawPanelTechnicalWorkflowBase getDrawSurface()
  {
    return drawSurface;
  }

  protected VariableDefinitions getVariableDefinitions()
  {
    return variableDefinitions;
  }

  /**
   * Returns a new list with one entry per row, in panel order. Data-stream and variable fields are
   * set only when the row's flag is true, and the repository path is copied as the row holds it.
   */
  public List<UnitTestBreakPointSchemaValidation> getSchemaValidations()
  {
    List<UnitTestBreakPointSchemaValidation> schemaPathList = new ArrayList<UnitTestBreakPointSchemaValidation>();
    JPanel panel = getConditionComponentsPanel();

    for (int i = 0; i < panel.getComponentCount(); i++)
    {
      SchemaValidationComponent comp = (SchemaValidationComponent) panel.getComponent(i);
      UnitTestBreakPointSchemaValidation validation = new UnitTestBreakPointSchemaValidation();
      if (comp.getUseDataStream()) {
        validation.setUseDataStream(comp.getUseDataStream());
        validation.setXPath(comp.getXPath());
        validation.setNamespaces(comp.getNamespaces());
      }
      if (comp.getUseVariable()){
        validation.setUseVariable(comp.getUseVariable());
        validation.setVariableName(comp.getVariableName());
      }
      validation.setValidTo(comp.getCondition());

      if (comp.isLocalFilePath(comp.getRepositoryPath())) {
        validation.setRepositoryPath(comp.getRepositoryPath());
      } else {        
        String repPath = comp.getRepositoryPath();
        validation.setRepositoryPath(repPath);
      }

      schemaPathList.add(validation);
    }

    return schemaPathList;
  }

  /**
   * Tries the source module's output-check schema first, then the target module's input-check
   * schema, and returns the first non-empty one. Missing modules, missing ModuleData or unset
   * paths fall through, and "" is returned if neither matches.
   */
  private String retrieveRepositoryPathByModule(String fromModuleID, String toModuleID) 
  {
    I_Workflow currentWorkflow = getDrawSurface().getCurrentWorkflowTreeNode().getWorkflow();
    
    ServerModules serverModules = ServerModules.getInstance();
    I_WorkflowModule fromModule = currentWorkflow.getModuleById(fromModuleID);
    if (fromModule != null) {
      ModuleData modData = serverModules.getModuleData(fromModule);
      if (modData != null) {
        String repPath = modData.getSchemaForOutputMessageCheck();
        if (StringUtil.isSet(repPath)) {
          return repPath;
        }
      }
    } 
   
    // either from Module has nor modData or has modData but no repPath
    // check toModule
    I_WorkflowModule toModule = currentWorkflow.getModuleById(toModuleID);
    if (toModule != null) {
      ModuleData modData = serverModules.getModuleData(toModule);
      if (modData != null) {
        String repPath = modData.getSchemaForInputMessageCheck();
        if (StringUtil.isSet(repPath)) {
          return repPath;
        }
      }
    }
    return "";
  }
  
  public void setBreakPoint(UnitTestBreakPoint breakPoint)
  {
    // The breakpoint's module ids are passed on so that references without a path can be resolved
    // from the adjacent modules.
    setSchemaReferences(breakPoint.getSchemaReferences(), breakPoint.getFromModuleId(), breakPoint.getToModuleId());
  }

  /**
   * A null or empty operator, or a call made before the combo exists, leaves the selection
   * unchanged.
   */
  public void setOperator(String schemaConditionOperator)
  {
    if (cmbOperator == null){
      return;
    }
    if (StringUtil.isNotSet(schemaConditionOperator)){
      return;
    }
    cmbOperator.setSelectedItem(schemaConditionOperator);
  }

  /**
   * Returns "" before the combo exists, the selected item while the combo is visible, and "AND"
   * otherwise.
   */
  public String getOperator()
  {
    if (cmbOperator == null){
      return "";
    }
    if (cmbOperator.isVisible()){
      return (String)cmbOperator.getSelectedItem();
    }
    return "AND"; //TODO Make this "OR" if SchemaConditioNComponent is NOT the only one.
  }
  
  public void setSchemaReferences(List<UnitTestBreakPointSchemaValidation> schemaReferences, String fromModuleID, String toModuleID) 
  {
    // A null or empty list keeps the current rows, including the seeded empty one, instead of
    // clearing them.
    if (schemaReferences == null || schemaReferences.isEmpty())
    {
      return;
    }

    // Replaces all rows, one per reference in list order; each addition fires the modification
    // event.
    clearComponents();

    for (UnitTestBreakPointSchemaValidation schemaReference : schemaReferences)
    {
      addConditionComponent(schemaReference, fromModuleID, toModuleID);
    }
  }

  public boolean validateComponent()
  {
    JPanel panel = getConditionComponentsPanel();
    // Stops at the first row that fails; an empty panel counts as valid.
    for (int x = 0; x < panel.getComponentCount(); x++)
    {
      SchemaValidationComponent comp = (SchemaValidationComponent) panel.getComponent(x);
      if (!comp.validateComponent())
        return false;
    }
    return true;
  }

  public void updateContent()
  {
    JPanel panel = getConditionComponentsPanel();
    for (int x = 0; x < panel.getComponentCount(); x++)
    {
      SchemaValidationComponent comp = (SchemaValidationComponent) panel.getComponent(x);
      // Asks each row to refresh whatever depends on its repository path.
      comp.repositoryPathChanged();
    }
  }

}
