/*
 * Runtime entry point of the HL7 TCP/IP connector; it hands work to HL7TCPIPConnectorImpl. execute
 * always uses the single impl created in the constructor. testConnection and
 * getSystemConnectionIdentifier each build a fresh impl, so they never share state with the
 * execute instance. The nested Options and Defaults classes hold the property keys and default
 * values that the wizard panel reads and writes.
 */
package com.velnonex.ibis.plugins.hl7tcpip;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The basic connector - provides only the public methods
 * and binds the implementation
 */
public class HL7TCPIPConnector implements I_IBIS_SC_PluginInterface
{
   /**
    * Created once per connector and reused by every execute call on this instance.
    */
   private HL7TCPIPConnectorImpl mImpl = null;

   /**
    * Creates a new HL7 TCP/IP Connector Object
    */
   public HL7TCPIPConnector()
   {
      mImpl = new HL7TCPIPConnectorImpl();
   }

   @Override
   public void execute( InputStream[] inputMessages,
         InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
         throws VelnonexException
   {
      mImpl.execute( inputMessages, propertyMessages, outputMessages, propertyOutputMessages );
   }

   @Override
   public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException
   {
      // A new impl for each test keeps test state apart from mImpl.
      HL7TCPIPConnectorImpl impl = new HL7TCPIPConnectorImpl();
      impl.testConnection(propertyHandler);
   }
   
   @Override
   public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler)
      throws VelnonexException
   {
      HL7TCPIPConnectorImpl impl = new HL7TCPIPConnectorImpl();
      return impl.getSystemConnectionIdentifier(moduleId, moduleName, propertyHandler);
   }

   @Override
   public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler)
         throws VelnonexException
   {
      // The map has a single "serverUrl" entry holding only the Host property; the port is not
      // included.
      final HashMap<String, String> serverDetails = new HashMap<String,String>();
      serverDetails.put("serverUrl", propertyHandler.getProperty( Options.HOST ));
      return serverDetails;
   }

   /**
    * Keys used by the wizard panel in savePanel and setFields, and read here at run time.
    */
   public static final class Options
   {
      public static final String HOST = "Host";
      public static final String PORT = "Port";
      public static final String HL7TOXML = "HL7ToXml";
   }

   /**
    * PORT is an int, whereas the stored Port property is read back as text and parsed in
    * setFields.
    */
   public static final class Defaults
   {
      public static final String HOST = "localhost";
      public static final int PORT = 60000;
      public static final boolean CONVERT_HL7_TO_XML = true;
   }
}
