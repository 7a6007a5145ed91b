/*
 * Sends LDAP user or role configuration tests to the server and returns the reply as a
 * MapProperty. Both public methods pass a fixed test name to testConfiguration. That method
 * serializes the connection settings through getConnectionConfigurationString and sends them with
 * the current user's name through the IBISClient singleton. It then parses the returned text as a
 * dom4j document and converts its root element. When null is passed, the serializer starts from an
 * empty handler, and it adds the client under "clientLDAPKey" when one is given.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import org.dom4j.Document;

/**
 * 
 * Tests LDAP user and role configurations on the server.
 * 
 *
 */
public class ProcessUserClientLDAPImpl
   implements IProcessUserClient{

   /**
    * {@inheritDoc}
    * 
    * @see com.velnonex.ibis.configuration.admin.configuration.nodes.IProcessUserClient#testUserConfiguration(com.velnonex.ibis.utils.IBISPropertyHandler, java.lang.String)
    */
   @Override
   public MapProperty testUserConfiguration(IBISPropertyHandler connectionConfiguration, String client) throws VelnonexException {
      return testConfiguration("testLDAPUserConfiguration", connectionConfiguration, client);
   }

   /**
    * {@inheritDoc}
    * 
    * @see com.velnonex.ibis.configuration.admin.configuration.nodes.IProcessUserClient#testRoleConfiguration(com.velnonex.ibis.utils.IBISPropertyHandler, java.lang.String)
    */
   @Override
   public MapProperty testRoleConfiguration(IBISPropertyHandler connectionConfiguration, String client) throws VelnonexException {
      return testConfiguration("testLDAPRoleConfiguration", connectionConfiguration, client);
   }

   private MapProperty testConfiguration(String configurationType, IBISPropertyHandler connectionConfiguration, String client) throws VelnonexException {
      // The request name joins the prefix and the test name, for example
      // "TestConfiguration@@@testLDAPRoleConfiguration" for a role test.
      String resultString = IBISClient.getInstance().getObject(CurrentUser.getName(), "TestConfiguration@@@" + configurationType, getConnectionConfigurationString(connectionConfiguration, client));
      Document doc = XmlUtil.parseTextAsDocumentThrowing(resultString);
      // The cast expects the root element to convert to a MapProperty; any other property type
      // ends in a ClassCastException.
      return (MapProperty) PropertyHelper.fromElement(doc.getRootElement());
   }
   
   private String getConnectionConfigurationString(IBISPropertyHandler connectionConfiguration, String client) {
      if (connectionConfiguration == null) {
         connectionConfiguration = new IBISPropertyHandler();
      }
      if (client != null) {
         // A non-null handler passed in is changed in place, so the caller's handler still holds
         // the clientLDAPKey entry after the call.
         connectionConfiguration.setProperty(new StringProperty("clientLDAPKey", client));
      }
      if (connectionConfiguration != null) {
         return connectionConfiguration.saveToString();
      }
      return "";
   }

}
