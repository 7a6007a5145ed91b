/*
 * Wraps a PropertyTable in a TableDecorator placed in the centre of a BorderLayout panel. Custom
 * column headers are used only when both are non-empty; otherwise the model's localized defaults
 * apply. Losing focus stops any running cell edit, and setProperties replaces the table's rows
 * with the given array.
 */
package com.velnonex.ibis.configuration.ui.table.property;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class PropertyTablePanel extends IBISJPanel
{
  private PropertyTable propertyTable;

  public PropertyTablePanel()
  {
    this("", "");
  }

  public PropertyTablePanel(String propertyKeyHeaderValue, String propertyValueHeaderValue)
  {
    super(new BorderLayout(5, 5));
    initializePanel(createTableModel(propertyKeyHeaderValue, propertyValueHeaderValue));
  }

  private PropertyTableModel createTableModel(String propertyKeyHeaderValue, String propertyValueHeaderValue)
  {
    // isEmpty is true for null and "", so the no-argument constructor, which passes two empty
    // strings, gets the default headers.
    if (StringUtils.isEmpty(propertyKeyHeaderValue) || StringUtils.isEmpty(propertyValueHeaderValue))
    {
      return new PropertyTableModel();
    }
    return new PropertyTableModel(propertyKeyHeaderValue, propertyValueHeaderValue);
  }

  private void initializePanel(PropertyTableModel tableModel)
  {
    propertyTable = new PropertyTable(tableModel);
    TableDecorator decorator = new TableDecorator(propertyTable);
    add(decorator, BorderLayout.CENTER);
    addFocusListener();
    propertyTable.setPropertyRendererRegistry(new PropertyTableRendererRegistry());
  }

  private void addFocusListener()
  {
    addFocusListener(new FocusListener()
    {
      @Override
      public void focusGained(FocusEvent e)
      {
      }
      @Override
      public void focusLost(FocusEvent e)
      {
        // Ends any open cell edit when focus leaves the panel.
        propertyTable.stopCellEditing();
      }
    });
  }

  @Override
  public String getComponentName()
  {
    return "PropertyTable";
  }

  public void setProperties(IBISProperty[] properties)
  {
    PropertyTableModel model = (PropertyTableModel) propertyTable.getBaseTableModel();
    // Arrays.asList gives a fixed-size list backed by the given array.
    model.setRows(Arrays.asList(properties));
  }
}
