/*
 * Registers PropertyTableStringRenderer for String values in the registry that PropertyTable
 * queries by value class.
 */
package com.velnonex.ibis.configuration.ui.table.property;

import com.l2fprod.common.propertysheet.PropertyRendererRegistry;

public class PropertyTableRendererRegistry extends PropertyRendererRegistry
{
  public PropertyTableRendererRegistry()
  {
    registerRenderer(String.class, PropertyTableStringRenderer.class);
  }
}
