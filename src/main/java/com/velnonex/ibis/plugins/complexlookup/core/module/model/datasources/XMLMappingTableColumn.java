/*
 * Extends a plain column with a remark, stored as a Remark attribute on the same Name element; a
 * missing attribute reads as empty, and asXML writes the attribute even when it is empty, so every
 * saved column carries it.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources;

import org.dom4j.Element;

public class XMLMappingTableColumn extends DBMappingTableColumn {

   private static final String ATTRIBUTE_NAME_REMARK = "Remark";

   private String fRemark = "";

   public XMLMappingTableColumn(String columnName) {
      this(columnName, "");
   }

   public XMLMappingTableColumn(String columnName, String remark) {
      super(columnName);

      this.setRemark(remark);
   }

   public XMLMappingTableColumn(Element columnElement) {
      super(columnElement);

      this.setRemark(columnElement.attributeValue(ATTRIBUTE_NAME_REMARK, ""));
   }

   @Override
   public Element asXML() {
      Element columnElement = super.asXML();

      columnElement.addAttribute(ATTRIBUTE_NAME_REMARK, this.getRemark());

      return columnElement;
   }

   public String getRemark() {
      return this.fRemark;
   }

   public void setRemark(String remark) {
      this.fRemark = remark;
   }

}
