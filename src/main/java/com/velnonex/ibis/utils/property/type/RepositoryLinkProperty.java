/*
 * Stores a link as a plain value. Element text is stored unchanged when read, the string value is
 * written back as element content, and serialization is always enabled.
 */
package com.velnonex.ibis.utils.property.type;

public class RepositoryLinkProperty extends IBISProperty {
   private static final long serialVersionUID = 1L;
    
   /**
    * default constructor.
    */
   public RepositoryLinkProperty() {
       this.setType(RepositoryLinkProperty.class);
   }
   

   @Override
protected void setValueFromElementText(String elementText)throws IllegalValueException {
       this.setValue(elementText);
   }

@Override
protected String getStringForSerializationElementContent() {
       return getStringValue();
   }

@Override
protected boolean isWillBeSerialized() {
       return true;
   }
   
}
