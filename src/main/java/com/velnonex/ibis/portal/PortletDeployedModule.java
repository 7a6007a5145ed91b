/*
 * Represents one row of a deployed-modules listing, which is either a portlet or a header row for
 * the archive that holds portlets, together with its deployment metadata and two UI flags. The
 * static parser reads an XML description of deployed archives. For each archive it builds a header
 * entry and then the archive's task-list, documentation and web-application entries sorted by
 * name. It groups these per archive in a TreeMap and flattens them, so the result is ordered by
 * archive name. The inner class copies the identifying fields of a module into a value object
 * whose equality decides when two modules count as the same.
 */
package com.velnonex.ibis.portal;

import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;

public class PortletDeployedModule
{
  /**
   * Codes stored in type by the parser: archive header rows get 0, task lists 2, documentation
   * portlets 6 and web application portlets 8.
   */
  public final static int TYPE_UNSET = 0;

  public final static int TYPE_TASKLIST = 2;

  public final static int TYPE_DOCUMENTATION_PORTLET = 6;
  public final static int TYPE_BPC_MONITOR_PORTLET = 7;

  public final static int TYPE_BPC_WEB_APPLICATION_PORTLET = 8;

  /**
   * Attribute read from child elements only when the archive is the "Process Instances" archive.
   */
  private static final String INSTANCE_ID = "instanceId";

  private static final String MODULE_TITLE = "title";

  private String archiveName;

  private boolean archiveDescrOnly = false; // if false, this entry is a
                                            // portlet - otherwise it describes
                                            // the archive holding the portlets

  private String name;

  private String title;

  private String id;

  private String uuid;

  private String comment;
  private Date deployedAt;
  private String deployUser;
  private String deployHost;
  private boolean deployedToPortal;

  private boolean selected = false;
  private boolean marked = false;

  /**
   * Both constructors overwrite this, so the initial 1 is never visible on a constructed instance.
   */
  private int type = 1;

  /**
   * The BPC fields are filled by the parser; the instance id is only read from XML for the
   * "Process Instances" archive and is an empty string otherwise.
   */
  private boolean isBPCModule;

  private boolean isBPCModuleInstance;

  private String bpcModuleInstanceId;

  private String bpcModuleInstanceType;

  private String bpcModuleName;

  /**
   * Full constructor; the parser uses it for task-list and web-application entries, which carry an
   * id from the XML.
   */
  public PortletDeployedModule(String archiveName, String name, String title,
      String id, String uuid, String comment, Date deployedAt, int type,
      String deployUser, String deployHost,boolean deployedToPortal)
  {
    super();
    this.archiveName = archiveName;
    this.name = name;
    this.title = title;
    this.id = id;
    this.uuid = uuid;
    this.comment = comment;
    this.deployedAt = deployedAt;
    this.type = type;
    this.deployUser = deployUser;
    this.deployedToPortal = deployedToPortal;
    this.deployHost = deployHost;
  }
  /**
   * Same as the full constructor but without an id, so id stays null; the parser uses it for
   * archive headers and documentation portlets.
   */
  public PortletDeployedModule(String archiveName, String name, String title,
       String uuid, String comment, Date deployedAt, int type,
      String deployUser, String deployHost,boolean deployedToPortal)
  {
    super();
    this.archiveName = archiveName;
    this.name = name;
    this.title = title;
    this.uuid = uuid;
    this.comment = comment;
    this.deployedAt = deployedAt;
    this.type = type;
    this.deployUser = deployUser;
    this.deployedToPortal = deployedToPortal;
    this.deployHost = deployHost;
  }

  
  public String getArchiveName()
  {
    return archiveName;
  }

  public void setArchiveName(String archiveName)
  {
    this.archiveName = archiveName;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getUuid()
  {
    return this.uuid;
  }

  public void setUuid(String uuid)
  {
    this.uuid = uuid;
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  public java.util.Date getDeployedAt()
  {
    return this.deployedAt;
  }

  public void setDeployedAt(java.util.Date attribute)
  {
    this.deployedAt = attribute;
  }

  public String getBpcModuleInstanceId()
  {
    return bpcModuleInstanceId;
  }

  public void setBpcModuleInstanceId(String bpcModuleInstanceId)
  {
    this.bpcModuleInstanceId = bpcModuleInstanceId;
  }

  public boolean isBPCModuleInstance()
  {
    return isBPCModuleInstance;
  }

  public void setBPCModuleInstance(boolean isBPCModuleInstance)
  {
    this.isBPCModuleInstance = isBPCModuleInstance;
  }

  public boolean isBPCModule()
  {
    return isBPCModule;
  }

  public void setBPCModule(boolean isBPCModule)
  {
    this.isBPCModule = isBPCModule;
  }

  public String getBpcModuleInstanceType()
  {
    return this.bpcModuleInstanceType;
  }

  public void setBpcModuleInstanceType(String string)
  {
    this.bpcModuleInstanceType = string;
  }

  public String getBpcModuleName()
  {
    return this.bpcModuleName;
  }

  public void setBpcModuleName(String string)
  {
    this.bpcModuleName = string;
  }

  public boolean isArchiveDescrOnly()
  {
    return archiveDescrOnly;
  }

  public void setArchiveDescrOnly(boolean archiveDescrOnly)
  {
    this.archiveDescrOnly = archiveDescrOnly;
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }

  /**
   * Returns an immutable empty list for null input and a new empty ArrayList when parsing yields
   * no document; otherwise returns all archives' rows, each archive's header first and then its
   * sorted portlets.
   */
  public static List<PortletDeployedModule> addToPortletDeployedModulesArray(
      String xmlRepresentation)
  {
    if (xmlRepresentation == null)
      return Collections.emptyList();

    // TreeMap keeps archives in natural string order, e.g. archives "B" then "A" come out as A's
    // header, A's portlets, B's header, B's portlets.
    Map<String, List<PortletDeployedModule>> portletsGroupedByArchiveName = new TreeMap<>();
    Document modulesXml = XmlUtil.parseTextAsDocument(xmlRepresentation);
    if (modulesXml == null)
      return new ArrayList<>();

    Element modulesTag = modulesXml.getRootElement();
    List<Element> archives = modulesTag.elements("archive");

    if (archives != null)
    {
      for (Element archiveElement : archives)
      {
        // deployTime is read as milliseconds since the epoch; a non-numeric value makes
        // Long.parseLong throw NumberFormatException out of this method.
        String deployedAt = archiveElement.attributeValue("deployTime");
        String deployUser = archiveElement.attributeValue("deployUser");
        String deployHost = archiveElement.attributeValue("deployHost");
        String deployedToPortalStr = archiveElement.attributeValue("deployedToPortal");
        
        boolean deployedToPortal = false;
        // Only the text "true", in any letter case, gives true; a missing or other value leaves it
        // false.
        if(deployedToPortalStr != null) deployedToPortal = Boolean.parseBoolean(deployedToPortalStr);
        
        // Each archive needs a name child element; its text becomes the archive name, name and
        // title of the header row and the grouping key.
        Element archiveElementName = archiveElement.element("name");
        String archName = archiveElementName.getText();

        Date deployDate = null;
        if (deployedAt != null)
          deployDate = new Date(Long.parseLong(deployedAt));
        // entry describing the archive itself, listed before its portlets
        PortletDeployedModule groupPortletsEntry = new PortletDeployedModule(
            archName, archName, archName, "", "", deployDate, 0, deployUser,
            deployHost,deployedToPortal);
        groupPortletsEntry.setArchiveDescrOnly(true);
        // The header is flagged as a BPC module only when the archive name equals "Process
        // Instances", ignoring case.
        groupPortletsEntry
            .setBPCModule("Process Instances".equalsIgnoreCase(archName));

        List<PortletDeployedModule> modules = new ArrayList<>();

        // The three child sections are optional; a missing section contributes no rows.
        Element tlElems = archiveElement.element("taskLists");
        if (tlElems != null)
        {
          List<Element> taskListElemList = tlElems.elements("taskList");
          if (taskListElemList != null)
          {
            for (Element tasklistElement : taskListElemList)
            {
              String name = tasklistElement.attributeValue("name");
              String title = tasklistElement.attributeValue("title");
              // Every row of the "Process Instances" archive is flagged as a module instance and
              // takes its id from the instanceId attribute.
              boolean isBPCModuleInstance = "Process Instances"
                  .equalsIgnoreCase(archName);
              String bpcModuleInstanceId = isBPCModuleInstance ? tasklistElement
                  .attributeValue(INSTANCE_ID) : "";
              String id = tasklistElement.attributeValue("id");
              // Task lists have an id but an empty uuid and comment.
              PortletDeployedModule pdm = new PortletDeployedModule(archName,
                  name, title, id, "", "", deployDate, TYPE_TASKLIST,
                  deployUser, deployHost,deployedToPortal);
              pdm.setBPCModuleInstance(isBPCModuleInstance);
              pdm.setBpcModuleInstanceId(bpcModuleInstanceId);
              pdm.setBpcModuleName(title);
              // Each section sets its own fixed instance type string: "interaction",
              // "documentation" or "inubitwebapp".
              pdm.setBpcModuleInstanceType("interaction");
              modules.add(pdm);
            }
          }
        }

        Element docElems = archiveElement.element("documentationPortlets");
        if (docElems != null)
        {
          List<Element> docElemList = docElems.elements("documentationPortlet");
          if (docElemList != null)
          {
            for (Element documentationPortletElement : docElemList)
            {
              String name = documentationPortletElement.attributeValue("name");
              String title = documentationPortletElement
                  .attributeValue("title");
              boolean isBPCModuleInstance = "Process Instances"
                  .equalsIgnoreCase(archName);
              String bpcModuleInstanceId = isBPCModuleInstance ? documentationPortletElement
                  .attributeValue(INSTANCE_ID) : "";
              // Documentation portlets pass no id, so their id stays null, and they get empty uuid
              // and comment.
              PortletDeployedModule pdm = new PortletDeployedModule(archName,
                  name, title, "", "", deployDate, TYPE_DOCUMENTATION_PORTLET,
                  deployUser, deployHost,deployedToPortal);
              pdm.setBPCModuleInstance(isBPCModuleInstance);
              pdm.setBpcModuleInstanceId(bpcModuleInstanceId);
              pdm.setBpcModuleName(title);
              pdm.setBpcModuleInstanceType("documentation");
              modules.add(pdm);
            }
          }
        }

        Element wamElems = archiveElement.element("webApplicationModules");
        if (wamElems != null)
        {
          List<Element> waEelementList = wamElems.elements("webApplicationModule");
          if (waEelementList != null && waEelementList.size() > 0)
          {
            for (Element webAppElement : waEelementList)
            {
              String  name = webAppElement.attributeValue("name");
              String title = webAppElement.attributeValue("title");
              boolean isBPCModuleInstance = "Process Instances".equalsIgnoreCase(archName);
              String bpcModuleInstanceId = isBPCModuleInstance ? webAppElement.attributeValue(INSTANCE_ID) : "";
              String id = webAppElement.attributeValue("id");
              String uuid = webAppElement.attributeValue("uuid");
              
              // Web application portlets are the only rows that take a uuid from the XML, which
              // their unique descriptor may use for identity.
              PortletDeployedModule pdm = new PortletDeployedModule(archName,   name, title, id, uuid, "", deployDate, TYPE_BPC_WEB_APPLICATION_PORTLET, deployUser, deployHost, deployedToPortal);
              pdm.setBPCModuleInstance(isBPCModuleInstance);
              pdm.setBpcModuleInstanceId(bpcModuleInstanceId);
              pdm.setBpcModuleName(title);
              pdm.setBpcModuleInstanceType("inubitwebapp");
              modules.add(pdm); 
              
            }
          }
        }

        // Rows are ordered by name, and by title only when names tie; a null key reached by a
        // comparison throws NullPointerException.
        List<PortletDeployedModule> sortedList = modules.stream()
            .sorted(Comparator.comparing(PortletDeployedModule::getName).thenComparing(PortletDeployedModule::getTitle))
            .collect(Collectors.toList());
        // The header is inserted after sorting so it always stays first in its archive's group.
        sortedList.add(0, groupPortletsEntry);
        // A second archive with the same name replaces the group stored for the first one.
        portletsGroupedByArchiveName.put(groupPortletsEntry.getArchiveName(), sortedList);
      }
    }

    // Flattens the groups in the TreeMap's archive-name order into one list.
    return portletsGroupedByArchiveName.values()
      .stream()
      .flatMap(Collection::stream)
      .collect(Collectors.toList());
  }

  public int getType()
  {
    return type;
  }

  public boolean isMarked()
  {
    return marked;
  }

  public void setMarked(boolean strong)
  {
    this.marked = strong;
  }

  public String getDeployUser()
  {
    return deployUser;
  }

  public void setDeployUser(String deployUser)
  {
    this.deployUser = deployUser;
  }

  public boolean isDeployedToPortal()
  {
    return deployedToPortal;
  }

  public void setDeployedToPortal(boolean deployedToPortal)
  {
    this.deployedToPortal = deployedToPortal;
  }

  /**
   * Container with the fields that identify a portlet module when comparing
   * modules. Web application portlets are identified by ID and UUID, all
   * others by name, title and type.
   */
  public class PortletDeploymentModuleUniqueEntry
  {
    /**
     * Values are copied when the descriptor is created, so later setter calls on the module do not
     * change an existing descriptor.
     */
    String theName, theTitle, theID, theUUID;
    int theType;

    /**
     * Reads the enclosing module's fields; instances are only created through getUniqueDescriptor.
     */
    PortletDeploymentModuleUniqueEntry()
    {
      super();
      theName = name;
      theTitle = title;
      theType = type;
      theID = id;
      theUUID = uuid;
    }

    public String getTheID()
    {
      return theID;
    }

    public void setTheID(String theID)
    {
      this.theID = theID;
    }

    public String getTheUUID()
    {
      return theUUID;
    }

    public void setTheUUID(String theUUID)
    {
      this.theUUID = theUUID;
    }

    public String getTheName()
    {
      return theName;
    }

    public void setTheName(String theName)
    {
      this.theName = theName;
    }

    public String getTheTitle()
    {
      return theTitle;
    }

    public void setTheTitle(String theTitle)
    {
      this.theTitle = theTitle;
    }

    public int getTheType()
    {
      return theType;
    }

    public void setTheType(int theType)
    {
      this.theType = theType;
    }

    /**
     * A descriptor whose name is exactly "Web Application" (case-sensitive) hashes id and uuid, as
     * 31 * (31 + id hash) + uuid hash with null counting as 0; all others hash name, title and
     * type.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      if (theName != null && theName.equals("Web Application"))
      {
        result = prime * result + (theID == null ? 0 : theID.hashCode());
        result = prime * result + (theUUID == null ? 0 : theUUID.hashCode());
      }
      else
      {
        result = prime * result + ((theName == null) ? 0 : theName.hashCode());
        result = prime * result
            + ((theTitle == null) ? 0 : theTitle.hashCode());
        result = prime * result + theType;
      }
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Compares runtime classes, so only descriptors of this inner class can be equal.
      if (getClass() != obj.getClass())
        return false;
      PortletDeploymentModuleUniqueEntry other = (PortletDeploymentModuleUniqueEntry) obj;

      // For the "Web Application" name, a null uuid or id makes the descriptor unequal to
      // everything except itself, which the identity check above already handles.
      if (theName != null && theName.equals("Web Application"))
      {
        if (theUUID == null)
          return false;
        if (theID == null)
          return false;
        return theUUID.equals(other.theUUID) && theID.equals(other.theID);
      }
      else
      {
        return checkForOtherModuleUniqueEntry(other);
      }
    }

    /**
     * Null-safe field comparison: two null names or two null titles count as equal, and type must
     * match exactly.
     */
    private boolean checkForOtherModuleUniqueEntry(
        PortletDeploymentModuleUniqueEntry other)
    {
      if (theName == null)
      {
        if (other.theName != null)
          return false;
      }
      else if (!theName.equals(other.theName))
        return false;
      if (theTitle == null)
      {
        if (other.theTitle != null)
          return false;
      }
      else if (!theTitle.equals(other.theTitle))
        return false;
      if (theType != other.theType)
        return false;
      return true;
    }

  }

  /**
   * Returns a fresh snapshot on every call; two snapshots of an unchanged module are equal by
   * value but are different objects.
   */
  public PortletDeploymentModuleUniqueEntry getUniqueDescriptor()
  {
    return new PortletDeploymentModuleUniqueEntry();
  }

  public String getDeployHost()
  {
    return deployHost;
  }

  public void setDeployHost(String deployHost)
  {
    this.deployHost = deployHost;
  }

  @Override
  public String toString()
  {
    // Produces the class's canonical name, a colon, then archive name and name, e.g.
    // "com.velnonex.ibis.portal.PortletDeployedModule:Process Instances/x".
    return this.getClass().getCanonicalName() + ":" + this.archiveName + "/"
        + this.getName();
  }
}
