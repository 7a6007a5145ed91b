/*
 * Static wrappers around the process-user system from ProcessUserSystemFactory. Each call asks the
 * factory for a new interface, passing null. Every failure is logged and rethrown as a
 * VelnonexException with an empty message that wraps the cause. User lists are returned as XML
 * built by encodeListOfStrings, which is public and can also be used on its own.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Helper class for the PortalAccessServer 
 */
public class PortalAccessServerHelper
{

  static final IBISTracer Tracer = IBISTracer.getTracer (PortalAccessServerHelper.class); 
  
  /**
   * returns a list of all portal specific users in the system
   *
   * @return if successful: a list of portal users as XML string
   * @throws VelnonexException
   */
  public static String getPortalUserList()
          throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug ("getPortalUserList()");

    String returnXMLString = "";
    
    try
    {
      // roleList holds the user names returned by getAllUsers.
      List<String> roleList = ProcessUserSystemFactory.getInstance ().newInterface (null).getAllUsers ();

      returnXMLString = encodeListOfStrings(roleList);
      
    }
    catch (Exception ex)
    {
      Tracer.error("getPortalUserList: exception caught ...", ex);
      throw new VelnonexException ("", ex);
    }
    
    return returnXMLString;
  }
  
  /**
   * creates a portal role if it does not exist yet
   *
   * @param roleName - name of the new portal role
   * @param description 
   * @return the result of the role creation
   * @throws VelnonexException
   */
  public static String createPortalRole(String roleName, String description)
          throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug ("createPortalRole()");

    String roleCreated = "";
    
    try
    {
      //ToDo: check User permission(s) ......
      roleCreated = ProcessUserSystemFactory.getInstance ().newInterface (null).createRoleIfNotExisting (roleName, description);
      
    }
    catch (Exception ex)
    {
      Tracer.error("createPortalRole: exception caught ...", ex);
      throw new VelnonexException ("", ex);
    }
    
    return roleCreated;
  }
  
  /**
   * assigns a specified role to users
   *
   * @param roleName - name of the portal role
   * @param users - list of user names 
   * @throws VelnonexException
   */
  public static void assignPortalRoleToUsers(String roleName, List<String> users)
          throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug ("assignPortalRoleToUsers()");

    try
    {
      //ToDo: check User permission(s) ......
      ProcessUserSystemFactory.getInstance ().newInterface (null).assignRoleToUsers(roleName, users);
      
    }
    catch (Exception ex)
    {
      Tracer.error("assignPortalRoleToUsers: exception caught ...", ex);
      throw new VelnonexException ("", ex);
    }
  }

  /**
   * Builds a List root element with one item child per string, in list order. For example,
   * ["u1","u2"] gives List containing item "u1" and then item "u2", and an empty list gives a List
   * element with no children. The document is written with the default format and returned as a
   * string, and a null list throws a NullPointerException in the loop.
   */
  public static String encodeListOfStrings(List<String> stringList)
          throws Exception
  {
    Document returnDocument = DocumentHelper.createDocument();
    Element returnRootNode = returnDocument.addElement("List");

    for (String str : stringList)
    {
      Element userElement = returnRootNode.addElement("item");
      userElement.addText(str);
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XMLWriter writer = new XMLWriter(baos, XmlUtil.createDefaultFormat());
    writer.write(returnDocument);
    writer.flush();

    // The bytes are decoded with the server encoding, so that encoding must be the one the writer
    // used for the bytes, or non-ASCII text changes.
    return baos.toString(ServerConfiguration.getServerEncoding());
  }
  
}
