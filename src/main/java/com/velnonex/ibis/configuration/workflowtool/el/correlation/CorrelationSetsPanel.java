/*
 * Stacks three tables, each under a title, for the correlation sets, properties and property
 * aliases of a workflow, and keeps them in step. setData detaches the two change listeners, loads
 * the workflow into all three tables and reattaches the listeners only for a non-null workflow.
 * When the properties or aliases model reports a change, its listener saves the correlation sets
 * and refreshes the other two tables. save writes the sets and then removes from each set any
 * property QName that the properties table no longer contains.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.el.ELDefinitionsToolPanePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.xml.namespace.QName;

/**
 * Special panel that contains the gui for editing the correlation sets of a
 * workflow.
 */
public class CorrelationSetsPanel extends JPanel implements ELDefinitionsToolPanePanel {

  private static final long serialVersionUID = 1L;

  static final IBISTracer TRACER = IBISTracer.getTracer(CorrelationSetsPanel.class);

  private I_Workflow workflow;
  private final DrawSurface drawSurface;
  private final boolean readOnly;

  private CorrelationSetsTable correlationSetsTable;
  private CorrelationPropertiesTable correlationPropertiesTable;
  private CorrelationPropertyAliasesTable correlationPropertyAliasesTable;

  /**
   * Created once in the constructor and reused, so setData can remove and re-add the same
   * instances.
   */
  private final TableModelListener correlationPropertiesTableModelListener;
  private final TableModelListener correlationPropertyAliasesTableModelListener;

  /**
   * Creates a new {@link CorrelationSetsPanel}.
   * 
   * @param drawSurface the draw surface
   * @param readOnly determines, if the view should be in read-only mode
   */
  public CorrelationSetsPanel(DrawSurface drawSurface, boolean readOnly) {

    this.drawSurface = drawSurface;
    this.readOnly = readOnly;

    initPanel();

    // view updating listeners
    this.correlationPropertiesTableModelListener = new TableModelListener() {
      // Sets are saved before the sets table is refreshed, so its state is written to the workflow
      // before that table reloads. The aliases table is then rebuilt, since its aliases hang off
      // the properties.
      public void tableChanged(TableModelEvent e) {
        TRACER.debug("correlationPropertiesTableModelListener: tableChanged");
        saveCorrelationSets();
        correlationSetsTable.refreshView();
        correlationPropertyAliasesTable.refreshView();
      }
    };
    this.correlationPropertyAliasesTableModelListener = new TableModelListener() {
      // Same sequence as the properties listener, but this one refreshes the properties table
      // instead of the aliases table.
      public void tableChanged(TableModelEvent e) {
        TRACER.debug("correlationPropertyAliasesTableModelListener: tableChanged");
        saveCorrelationSets();
        correlationSetsTable.refreshView();
        correlationPropertiesTable.refreshView();
      }
    };
  }

  private void initPanel() {
    setLayout(new BorderLayout());

    // top panel contains all three tables
    JPanel topPanel = new JPanel(new RowLayout());

    // top panel of the dialog: list of all correlation sets
    // create title panel
    DialogTitlePanel correlationSetsTitlePanel =
        new DialogTitlePanel(BasePanel.getLangString("CorrelationSetsPanel.CorrelationSets.Title"),
            BasePanel.getLangString("CorrelationSetsPanel.CorrelationSets.Description"));
    topPanel.add(correlationSetsTitlePanel, BorderLayout.NORTH);
    // create correlation sets table
    correlationSetsTable = new CorrelationSetsTable(readOnly);
    // Sizes the viewport to three rows, e.g. 48 pixels for a 16-pixel row height. Width 0 leaves
    // the width to the layout.
    int correlationSetsTableHeight = 3 * correlationSetsTable.getRowHeight();
    this.correlationSetsTable.setPreferredScrollableViewportSize(new Dimension(0, correlationSetsTableHeight));
    // add correlation sets table
    JPanel correlationSetsPanel = new JPanel(new BorderLayout());
    correlationSetsPanel.add(correlationSetsTable.getPanel(), BorderLayout.CENTER);
    correlationSetsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    topPanel.add(correlationSetsPanel);

    // middle panel of the dialog: list of all correlation properties
    // create title panel
    DialogTitlePanel propertiesTitlePanel =
        new DialogTitlePanel(BasePanel.getLangString("CorrelationSetsPanel.Properties.Title"), BasePanel.getLangString("CorrelationSetsPanel.Properties.Description"));
    // The separator divides this section from the one above; the first section has none.
    propertiesTitlePanel.add(new JSeparator(), BorderLayout.NORTH);
    topPanel.add(propertiesTitlePanel, BorderLayout.NORTH);
    // create properties table
    correlationPropertiesTable = new CorrelationPropertiesTable(drawSurface, readOnly);
    int correlationPropertiesTableHeight = 3 * correlationPropertiesTable.getRowHeight();
    correlationPropertiesTable.setPreferredScrollableViewportSize(new Dimension(0, correlationPropertiesTableHeight));
    // add properties table
    JPanel correlationPropertiesPanel = new JPanel(new BorderLayout());
    correlationPropertiesPanel.add(correlationPropertiesTable.getPanel(), BorderLayout.CENTER);
    correlationPropertiesPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    topPanel.add(correlationPropertiesPanel);

    // bottom panel of the dialog: list of all property aliases
    // create title panel
    DialogTitlePanel propertyAliasesTitlePanel =
        new DialogTitlePanel(BasePanel.getLangString("CorrelationSetsPanel.PropertyAliases.Title"), BasePanel.getLangString("CorrelationSetsPanel.PropertyAliases.Description"));
    propertyAliasesTitlePanel.add(new JSeparator(), BorderLayout.NORTH);
    topPanel.add(propertyAliasesTitlePanel, BorderLayout.NORTH);
    // create property aliases table
    correlationPropertyAliasesTable = new CorrelationPropertyAliasesTable(drawSurface, readOnly);
    int correlationPropertyAliasesTableHeight = 3 * correlationPropertyAliasesTable.getRowHeight();
    correlationPropertyAliasesTable.setPreferredScrollableViewportSize(new Dimension(0, correlationPropertyAliasesTableHeight));
    // add property aliases table
    JPanel correlationPropertyAliasesPanel = new JPanel(new BorderLayout());
    correlationPropertyAliasesPanel.add(correlationPropertyAliasesTable.getPanel(), BorderLayout.CENTER);
    correlationPropertyAliasesPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    topPanel.add(correlationPropertyAliasesPanel);

    // add top panel to panel
    add(topPanel, BorderLayout.CENTER);
  }

  @Override
  public void setData(I_Workflow workflow) {
    this.workflow = workflow;
    // Both listeners are detached before loading so that the change events fired while the tables
    // fill do not trigger saves and refreshes.
    this.correlationPropertiesTable.getModel().removeTableModelListener(correlationPropertiesTableModelListener);
    this.correlationPropertyAliasesTable.getModel().removeTableModelListener(correlationPropertyAliasesTableModelListener);

    // The aliases table installs a new model in setData, so listeners must be attached after these
    // calls to reach the current models.
    this.correlationSetsTable.setData(workflow);
    this.correlationPropertiesTable.setData(workflow);
    this.correlationPropertyAliasesTable.setData(workflow);

    // all data has been loaded --> start listening
    if (workflow != null) {
      // Listeners are only reattached when a workflow is loaded; after clear they stay detached.
      this.correlationPropertiesTable.getModel().addTableModelListener(correlationPropertiesTableModelListener);
      this.correlationPropertyAliasesTable.getModel().addTableModelListener(correlationPropertyAliasesTableModelListener);
    }
  }

  @Override
  public void save() {
    // Does nothing without a workflow or in read-only mode.
    if (this.workflow != null && !readOnly) {
      saveCorrelationSets();
      // Runs after the sets are saved, so the pruning applies to the saved sets.
      removeDeletedPropertiesFromCorrelationSets();
    }
  }

  /**
   * Repeats the guard because the table listeners call this method directly.
   */
  private void saveCorrelationSets() {
    if (this.workflow != null && !readOnly) {
      this.correlationSetsTable.saveCorrelationSets();
    }
  }

  /**
   * Collects the QNames of all properties still in the properties table. For each set, it removes
   * every property not among them, through the iterator so that removal during iteration is
   * allowed. Example: a set holding a and b, with only a left in the table, keeps a. Needs a
   * non-null workflow, which save checks.
   */
  private void removeDeletedPropertiesFromCorrelationSets() {
    List<QName> correlationPropertyQNames = new ArrayList<QName>();
    for (CorrelationPropertyWrapper correlationProperty : this.correlationPropertiesTable.getEntries()) {
      correlationPropertyQNames.add(correlationProperty.getProperty().getQName());
    }
    for (CorrelationSet correlationSet : workflow.getCorrelationSets().getCorrelationSets()) {
      for (Iterator<QName> propertyIterator = correlationSet.getProperties().iterator(); propertyIterator.hasNext();) {
        QName property = propertyIterator.next();
        if (!correlationPropertyQNames.contains(property)) {
          TRACER.debugf("removing property '%s' from CorrelationSet '%s', it doesn't exist anymore", property, correlationSet);
          propertyIterator.remove();
        }
      }
    }
  }

  @Override
  public void clear() {
    // Setting a null workflow empties the tables and leaves the listeners detached.
    setData(null);
  }
}
