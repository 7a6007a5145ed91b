/*
 * Base for operations that create or delete a connection manager entry. doProcess builds a
 * property handler from the Properties child element, serialises it to an XML string and passes it
 * to modifyObjectOnServer. The object name, object type and new object name given with it come
 * from the subclass.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

public abstract class AbstractConnectionManagerEntryProcessor extends AbstractISConfigurationProcessor {

   @Override
   protected void doProcess() throws Exception {
      IBISPropertyHandler handler = getPropertyHandler();
      modifyConnectionEntry(handler);
   }

   private void modifyConnectionEntry(IBISPropertyHandler handler) throws VelnonexException {
      String xml = handler.saveToString();
      // The subclass getters are called here, after the properties have been serialised.
      modifyObjectOnServer(getObjectName(), getObjectType(), getNewObjectName(), xml);
   }

   protected abstract String getObjectName();

   protected abstract String getNewObjectName();

   protected abstract String getObjectType();

   String getUserName() {
      return getTextFromChildElement("UserName");
   }

   IBISPropertyHandler getPropertyHandler() {
      // A missing Properties element gives an empty handler, so the server still receives a
      // serialised, empty property set. Each call builds a new handler.
      Element propertiesElement = getOperationContent().element("Properties");
      if (propertiesElement != null) {
         return new IBISPropertyHandler(propertiesElement);
      }
      return new IBISPropertyHandler();
   }
}
