/*
 * Holds one named application profile, whose settings come in a server part (command path,
 * parameter, Data and Modal flags) and a client part (command path, parameter, use flag). A
 * profile is either created with defaults from a name alone, or filled from two dom4j documents:
 * the parse methods copy element text and attributes into the fields and keep the defaults for
 * anything missing. getServerDocument and getClientDocument rebuild XML in the same
 * Profile/Path/Parameter shape, so a saved profile parses back to the same values.
 * defaultClientDoc supplies an operating-system-specific client document when no client settings
 * are stored.
 */
package com.velnonex.ibis.configuration.profiles.application;

import com.velnonex.ibis.configuration.IBISSystemProperties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * The model of an ApplicationProfile
 *
 */
public class ApplicationProfile
{
   /**
    * These element and attribute names are shared by the parse methods and the document builders,
    * so renaming one makes previously stored documents unreadable.
    */
   private static final String ELEMENT_NAME_PATH = "Path";
   private static final String ELEMENT_NAME_PARAMETER = "Parameter";
   private static final String ATTRIBUTE_NAME_DATA = "Data";
   private static final String ATTRIBUTE_NAME_MODAL = "Modal";
   private static final String ATTRIBUTE_NAME_USE = "use";

   private String profileName = "";

   private String serverPath = "";
   private String serverParameter = "";
   /**
    * Defaults to true only for profiles built from a name alone; a parsed server document without
    * a Data attribute sets it to false instead.
    */
   private boolean serverUseData = true;
   private boolean serverUseModal = false;

   private String clientPath = "";
   private String clientParameter = "";
   /**
    * When true, ApplicationProfileHelper.runProfile uses the client path and parameter in place of
    * the server ones.
    */
   private boolean useClient = false;

   /**
    *
    * Creates an ApplicationProfile with the given name
    *
    * @param profileName
    */
   public ApplicationProfile(String profileName)
   {
      this.profileName = profileName;
   }

   /**
    *
    * Creates a new ApplicationProfile with the given name and parses the
    * given documents
    *
    * @param profileName
    * @param serverDoc
    * @param clientDoc
    */
   public ApplicationProfile(String profileName, Document serverDoc, Document clientDoc)
   {
      // Server settings are parsed before client settings; each parse returns early on a null
      // document, leaving that part at its defaults.
      this.profileName = profileName;
      parseServerDocument(serverDoc);
      parseClientDocument(clientDoc);
   }

   /**
    *
    * @return the document representing the client configuration
    */
   public Document getClientDocument()
   {
      Element clientProfile = DocumentHelper.createElement("Profile");
      Element clientPath = clientProfile.addElement(ELEMENT_NAME_PATH);
      // Both Path and Parameter carry the same use attribute, but parsing reads it only from Path,
      // so the Parameter copy has no effect when read back.
      clientPath.addText(getClientPath()).addAttribute(ATTRIBUTE_NAME_USE, String.valueOf(getUseClient()));

      Element clientParameter = clientProfile.addElement(ELEMENT_NAME_PARAMETER);
      clientParameter.addText(getClientParameter()).addAttribute(ATTRIBUTE_NAME_USE, String.valueOf(getUseClient()));
      return DocumentHelper.createDocument(clientProfile);
   }

   /**
    *
    * @param profileName
    * @return the default client document for the current operating system,
    *         or null if there is none for the given profile
    */
   public static Document defaultClientDoc(String profileName)
   {
      String os = IBISSystemProperties.getOperationSystemName();
      // Linux gets the same xdg-open document for every profile name; other systems get a default
      // only for Browser and Generic Application.
      if ("Linux".equals(os))
         return createClientDoc("/bin/sh -c", "xdg-open \"{File}\"");
      else
      {
         if (ApplicationProfileHelper.PROFILE_BROWSER.equals(profileName))
         {
            return createClientDoc("explorer", "\"{File}\"");
         }
         else if (ApplicationProfileHelper.PROFILE_GENERIC_APPLICATION.equals(profileName))
            return createClientDoc("rundll32", "SHELL32.DLL,ShellExec_RunDLL  \"{File}\"");
         // With a null client document, the profile keeps empty client fields and useClient false,
         // so the server command is used.
         return null;
      }
   }

   /**
    *
    * @param path
    * @param parameter
    * @return a client document with the given path and parameter
    */
   private static Document createClientDoc(String path, String parameter)
   {
      Element clientProf = DocumentHelper.createElement("Profile");
      // use is written as "true" so that these default commands take effect once parsed.
      clientProf.addElement(ELEMENT_NAME_PATH).addText(path).addAttribute(ATTRIBUTE_NAME_USE, String.valueOf(true));
      clientProf.addElement(ELEMENT_NAME_PARAMETER).addText(parameter).addAttribute(ATTRIBUTE_NAME_USE, String.valueOf(true));
      return DocumentHelper.createDocument(clientProf);
   }

   /**
    *
    * @return the parameter for the client command
    */
   public String getClientParameter()
   {
      return clientParameter;
   }

   /**
    *
    * @return the path to the client command
    */
   public String getClientPath()
   {
      return clientPath;
   }

   /**
    *
    * @return the name of this profile
    */
   public String getName()
   {
      return profileName;
   }

   /**
    *
    * @return the document representing the server configuration
    */
   public Document getServerDocument()
   {
      Element serverProfile = DocumentHelper.createElement("Profile");

      // The flags are written as "true"/"false" strings, which parseServerDocument reads back with
      // Boolean.parseBoolean.
      serverProfile.addAttribute(ATTRIBUTE_NAME_DATA, String.valueOf(getUseData()));
      serverProfile.addAttribute(ATTRIBUTE_NAME_MODAL, String.valueOf(getUseModal()));


      Element serverPath = serverProfile.addElement(ELEMENT_NAME_PATH);
      serverPath.addText(getServerPath());

      Element serverParameter = serverProfile.addElement(ELEMENT_NAME_PARAMETER);
      serverParameter.addText(getServerParameter());

      return DocumentHelper.createDocument(serverProfile);
   }

   /**
    *
    * @return the parameter for the server command
    */
   public String getServerParameter()
   {
      return serverParameter;
   }

   /**
    *
    * @return the path to the server command
    */
   public String getServerPath()
   {
      return serverPath;
   }

   /**
    * 
    * @return whether the client specific command should be used
    */
   public boolean getUseClient()
   {
      return useClient;
   }

   /**
    *
    * @return whether the file should be parsed and server side data be inserted
    */
   public boolean getUseData()
   {
      return serverUseData;
   }

   /**
    *
    * @return whether the Application should wait
    *         until the process has been terminated
    */
   public boolean getUseModal()
   {
      return serverUseModal;
   }

   /**
    *
    * sets the client specific settings
    *
    * @param clientDoc
    */
   private void parseClientDocument(Document clientDoc)
   {
      if (clientDoc == null)
      {
         return;
      }
      // A null document or root leaves every client field unchanged.
      Element profileElement = clientDoc.getRootElement();
      if (profileElement == null)
      {
         return;
      }

      setClientPath(profileElement.element(ELEMENT_NAME_PATH));
      setClientParameter(profileElement.element(ELEMENT_NAME_PARAMETER));
   }

   /**
    * sets the server specific settings
    *
    * @param serverDoc
    */
   private void parseServerDocument(Document serverDoc)
   {
      if (serverDoc == null)
      {
         return;
      }
      Element profileElement = serverDoc.getRootElement();
      if (profileElement == null)
      {
         return;
      }


      // A missing attribute falls back to "false"; parseBoolean yields true only for "true" in any
      // letter case, so a value such as "yes" also reads as false.
      setUseData(Boolean.parseBoolean(profileElement.attributeValue(ATTRIBUTE_NAME_DATA, FALSE_STRING)));
      setUseModal(Boolean.parseBoolean(profileElement.attributeValue(ATTRIBUTE_NAME_MODAL, FALSE_STRING)));
      setServerPath(profileElement.element(ELEMENT_NAME_PATH));
      setServerParameter(profileElement.element(ELEMENT_NAME_PARAMETER));
   }

   /**
    * Each Element overload ignores an absent element, keeping the current value, and otherwise
    * delegates to the public String setter.
    */
   private void setClientParameter(Element parameterElement)
   {
      if (parameterElement == null)
      {
         return;
      }
      setClientParameter(parameterElement.getText());
   }

   /**
    *
    * @param clientParameter
    */
   public void setClientParameter(String clientParameter)
   {
      this.clientParameter = clientParameter;
   }

   private void setClientPath(Element pathElement)
   {
      if (pathElement == null)
      {
         return;
      }
      // useClient is taken from the Path element alone; a missing use attribute turns the client
      // command off even if a path text is present.
      setUseClient(Boolean.parseBoolean(pathElement.attributeValue(ATTRIBUTE_NAME_USE, FALSE_STRING)));
      setClientPath(pathElement.getText());
   }

   /**
    *
    * @param clientPath
    *           the path to the client specific application
    */
   public void setClientPath(String clientPath)
   {
      this.clientPath = clientPath;
   }

   private void setServerParameter(Element parameterElement)
   {
      if (parameterElement == null)
      {
         return;
      }
      setServerParameter(parameterElement.getText());
   }

   /**
    * 
    * @param serverParameter
    */
   public void setServerParameter(String serverParameter)
   {
      this.serverParameter = serverParameter;
   }

   private void setServerPath(Element pathElement)
   {
      if (pathElement == null)
      {
         return;
      }
      setServerPath(pathElement.getText());
   }

   /**
    *
    * @param serverPath
    */
   public void setServerPath(String serverPath)
   {
      this.serverPath = serverPath;
   }

   /**
    *
    * @param useData
    */
   public void setUseData(boolean useData)
   {
      serverUseData = useData;
   }

   /**
    *
    * @param useModal
    *           set true to wait for the process to terminate
    */
   public void setUseModal(boolean useModal)
   {
      serverUseModal = useModal;
   }

   /**
    *
    * @param useClient
    *           set true to use the client profile
    */
   public void setUseClient(boolean useClient)
   {
      this.useClient = useClient;
   }

   @Override
   public String toString()
   {
      // The display text is the profile name alone, so two profiles with the same name print
      // identically.
      return getName();
   }

   /**
    * Default passed to attributeValue so that absent flag attributes parse as false.
    */
   static final String FALSE_STRING = "false";
   final static String PROFILE = "Profile";

}
