/*
 * Lists the property aliases that a WSDL definition carries as top-level extensibility elements,
 * one read-only row per alias. setWSDLDefinition stores the definition in the outer field and then
 * builds a fresh model whose constructor reads that field, so the field must be assigned first.
 * Each row resolves its linked property for the name and type columns and composes the alias
 * column from the alias's own message type, type or element and query.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.List;

import javax.swing.ListSelectionModel;

/**
 * An implementation of the <code>BaseTable</code> class that displays
 * correlation (or "aliased") properties.
 *
 */

public class CorrelationPropertiesTable extends BaseTable {
  private static final long serialVersionUID = 1L;

  private WSDLDefinition wsdlDefinition;

  /**
   * Creates a new empty properties table instance.
   */
  public CorrelationPropertiesTable() {
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  /**
   * Creates a new properties table instance for the given WSDL definition.
   */
  public CorrelationPropertiesTable(WSDLDefinition wsdlDefinition) {
    // Runs the no-argument constructor first so single selection is already in force when the
    // first model is installed.
    this();
    setWSDLDefinition(wsdlDefinition);
  }

  /**
   * Sets the WSDL definition to be used by this CorrelationPropertiesTable
   * instance.
   *
   * @param wsdlDefinition the wsdlDefinition
   */
  public final void setWSDLDefinition(WSDLDefinition wsdlDefinition) {
    this.wsdlDefinition = wsdlDefinition;

    // Replacing the model on every call is how rows are refreshed, since the model collects its
    // rows only in its constructor.
    setModel(new CorrelationPropertiesTableModel());

    // Widths are applied after the new model is installed so they act on the columns that belong
    // to it.
    getColumnModel().getColumn(0).setMinWidth(28);
    getColumnModel().getColumn(1).setMinWidth(20);
    // Preferred width is 80% of the table's current width, e.g. 500 pixels gives 400. A table not
    // yet laid out has width 0, which gives 0.
    getColumnModel().getColumn(2).setPreferredWidth((int) (getWidth() * 0.8));
  }

  /** {@inheritDoc} */
  @Override
  public AppendRowsAction getAppendRowAction() {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public EditRowAction getEditSelectedRowAction() {
    return null;
  }

  /**
   * Table model for a CorrelationPropertiesTable instance.
   *
   */
  private class CorrelationPropertiesTableModel extends AbstractBaseTableModel<PropertyAlias> {

    private static final long serialVersionUID = 1L;

    static final int COL_NAME = 0;
    static final int COL_TYPE = 1;
    static final int COL_ALIAS = 2;

    public CorrelationPropertiesTableModel() {
      super(new String[] {"Name", "Type", "Alias"});

      // A null definition, or one with no underlying definition, leaves the table with no rows.
      if ((wsdlDefinition != null) && (wsdlDefinition.getDefinition() != null)) {
        List<PropertyAlias> propertyAliasList = DefinitionUtil.getExtensibilityElements(
            wsdlDefinition.getDefinition().getExtensibilityElements(), PropertyAlias.class);
        rows.addAll(propertyAliasList);
        fireTableRowsInserted(0, propertyAliasList.size() - 1);
      }
    }

    @Override
    public Class<PropertyAlias> getRowClass() {
      return PropertyAlias.class;
    }

    @Override
    public Object getValueAt(PropertyAlias row, int columnIndex) {
      Property property = row.getProperty();

      // An alias whose property is unresolved shows an empty string in all three columns.
      if (property != null) {
        switch (columnIndex) {
          case COL_NAME:
            return property.getQName().getLocalPart();

          case COL_TYPE:
            return XmlUtil.getQNameString(property.getType());

          // The first of message type, type or element that is non-null wins. Message type also
          // adds its part, giving "MessageType <qname>, Part <part>".
          case COL_ALIAS:
            String aliasString = null;

            if (row.getMessageType() != null) {
              aliasString = "MessageType " + XmlUtil.getQNameString(row.getMessageType()) + ", Part " + row.getPart();
            } else if (row.getType() != null) {
              aliasString = "Type " + XmlUtil.getQNameString(row.getType());
            } else if (row.getElement() != null) {
              aliasString = "Element " + XmlUtil.getQNameString(row.getElement());
            }

            // The XPath query is appended only when one of the three alias kinds was found, so a
            // lone query still yields an empty cell.
            if ((aliasString != null) && (row.getQuery() != null)) {
              aliasString += ", XPath '" + row.getQuery().getQueryContent() + "'";
            }

            return (aliasString != null) ? aliasString : "";
        }
      }

      // Also reached for any column index other than 0, 1 or 2.
      return "";
    }
  }

  @Override
  public String getComponentName() {
    return "CorrelationProperties";
  }

}
