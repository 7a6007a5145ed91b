package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.keymanager.KeyManagerUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class IBISWorkflowEngineLinks {

	/** The tracer */
	static final IBISTracer Tracer = 
		IBISTracer.getTracer (IBISWorkflowEngineLinks.class);

	private final IBISWorkflowEngine myEngine;

	  /**
	   * Filled by initializeProtocolPartnerManagementDefinition.
	   */
	  private final Map<String,String> protocolPartnerManagementDefinitions = 
	      new HashMap<String,String> ();

	  /**
	   * Looked up with lowercased connector names.
	   */
	  private final Hashtable<String,String> mySCSystemResourceNames = 
	      new Hashtable<String,String> (); // SC -> systemRessource names
	  // SC -> system resource properties
	  private final Hashtable<String,MapProperty> mySCSystemResources = 
	      new Hashtable<String,MapProperty> ();

	  /**
	   * Workflow names are compared ignoring case when searching for links in other diagrams.
	   */
	  private Hashtable<String,Vector<String>> mySCLinksForSystemResourceWF = 
	    new Hashtable<String,Vector<String>> (); // systemResourceWFName -> linked system connector names

	  /**
	   * Check if PartnerId exists in Partners. 
	   * Only if deletePartner==true partnersProperty is modified by deleting Partner to partnerId 
	   * @return true if exists, false if not
	   */
	  private boolean checkExistsOrDeletePartnerEntry (String partnerId, 
	      ListProperty partnersProperty, boolean deletePartner)
	  {
	    if (Tracer.isDebugEnabled ())
        Tracer.debug ("checkExistsOrDeletePartnerEntry(partnerId="+partnerId+
            ", deletePartner="+deletePartner+" ...)");
	    // A missing partner list counts as "not found" and is never created here.
	    if (partnersProperty == null)
	    {
	      if (Tracer.isDebugEnabled ())
	        Tracer.debug ("checkExistsOrDeletePartnerEntry: partnersProperty == null,"+
	            " partnerId does not exist; return false");
	      return false; // partner does not exist here
	    }
	    // check Partners
	    for (int cntX = 0; cntX < partnersProperty.size (); cntX++)
	    {
	      IBISProperty property = partnersProperty.get (cntX);
	      String propertyName = property.getName ();
	      if (propertyName.equalsIgnoreCase ("Partner"))
	      {
	        MapProperty partnerMap = (MapProperty)property;
	        // check Fields
	        MapProperty fieldsMap = (MapProperty)partnerMap.get ("Fields");
	        if (fieldsMap != null)
	        {
	          String foundId = (String)fieldsMap.get ("Id").getValue ();
	          String foundName = (String)fieldsMap.get ("Name").getValue ();
	          if (foundId.equalsIgnoreCase (partnerId)) {
	            if (Tracer.isDebugEnabled ())
	              Tracer.debug ("checkExistsOrDeletePartnerEntry: foundId="+foundId+", foundName="+foundName);
	            if (deletePartner)
	              partnersProperty.removeProperty (cntX); // delete partner
	            return (true); // partner found here
	          }
	        } else {
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("checkExistsOrDeletePartnerEntry: fieldsMap == null");
	        }
	      }
	    }
	    if (Tracer.isDebugEnabled ())
	      Tracer.debug ("checkExistsOrDeletePartnerEntry: return false");
	    return (false); // partner does not exist here
	  }

	  /**
	   * Update Partner with the given id and its settings from the update element
	   */
	  private void updatePartnerAndSettings (String updatePartnerId, Element updateElement, ListProperty partnersProperty, 
	      MapProperty pMProperties)
	  {
	    MapProperty originalFieldsMap = null;
	    ListProperty originalReferencedTWFsMap = null;
	    // check Partners
	    for (int cntX = 0; cntX < partnersProperty.size (); cntX++)
	    {
	      IBISProperty property = partnersProperty.get (cntX);
	      String propertyName = property.getName ();
	      if (propertyName.equalsIgnoreCase ("Partner"))
	      {
	        MapProperty partnerMap = (MapProperty)property;
	        // check Fields
	        MapProperty fieldsMap = (MapProperty)partnerMap.get ("Fields");
	        if (fieldsMap != null)
	        {
	          String foundId = (String)fieldsMap.get ("Id").getValue ();
	          String foundName = (String)fieldsMap.get ("Name").getValue ();
	          if (foundId.equalsIgnoreCase (updatePartnerId)) {
	            if (Tracer.isDebugEnabled ())
	              Tracer.debug ("updatePartnerAndSettings: foundId="+foundId+", foundName="+foundName);
	            originalFieldsMap = (MapProperty)partnerMap.get ("Fields");// original before update
	            originalReferencedTWFsMap = (ListProperty)partnerMap.get ("ReferencedTWFs");// original before update
	          }
	        }
	        else {
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("updatePartnerAndSettings: fieldsMap == null");
	        }
	      }
	    }
	    // When no partner matches updatePartnerId, the updates below act only on these fresh maps,
	    // which are never added to partnersProperty, so the update has no effect there.
	    if (originalFieldsMap == null)
	      originalFieldsMap = new MapProperty ("Fields");
	    if (originalReferencedTWFsMap == null)
	      originalReferencedTWFsMap = new ListProperty ("ReferencedTWFs");
	    // update name of fieldsMap in ReferencedTWFs and other parameters
	    List<Element> partnerList = updateElement.elements ();
	    for (Element node : partnerList) 
	    {
	      String name = null;
	      String nodeName = node.getName ();
	      Attribute nameAttribute = node.attribute("name");
	      if (nameAttribute != null)
	        name = nameAttribute.getText ();
	      if (Tracer.isDebugEnabled ())
	        Tracer.debug ("updatePartnerAndSettings: nodeName="+nodeName+", name="+name);
	      if (name != null && 
	          (nodeName.equalsIgnoreCase ("Property") &&
	              (name.equalsIgnoreCase ("Partner"))))
	      {
	        List<Element> propertyList = node.elements ();
	        for (Element node2 : propertyList) 
	        {
	          String nodeName2 = node2.getName ();
	          Attribute nameAttribute2 = node2.attribute("name");
	          String name2 = null;
	          if (nameAttribute2 != null)
	            name2 = nameAttribute2.getText ();
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("updatePartnerAndSettings: nodeName2="+nodeName2+", name2="+name2);
	          if (name2 != null && name2.equalsIgnoreCase ("Fields"))
	          {
	            List<Element> propertyList3 = node2.elements ();
	            for (Element node3 : propertyList3) 
	            {
	              String name3 = null;
	              Attribute nameAttribute3 = node3.attribute("name");
	              if (nameAttribute3 != null)
	                name3 = nameAttribute3.getText ();
	              if ((node3 != null) && (name3 != null))
	              {
	                if (Tracer.isDebugEnabled ())
		                Tracer.debug ("updatePartnerAndSettings: return name3="+name3+", value3="+node3.getText ());
	                // Of the Fields children, only Name is applied; Id and any other field in the
	                // update are ignored.
	                if (name3.equalsIgnoreCase ("Name"))
	                  updatePartnerSettings (updatePartnerId, originalFieldsMap,
	                      node3.getText (), null, null, null);
	              }
	            }
	          } // collect Fields
	          if (name2 != null && name2.equalsIgnoreCase ("ReferencedTWFs"))
	          { // collect ReferencedTWFs
	            ListProperty updateReferencedTWFsMap = new ListProperty ("ReferencedTWFs");
	            updateReferencedTWFsMap.setValueFromElement (node2);
	            // Each ReferencedTWFs block is merged twice, first the ProtocolSettings section
	            // and then the AdditionalParameterSettings section. Other sections are not copied.
	            updatePartnerSettings (updatePartnerId, originalFieldsMap,
	                null, originalReferencedTWFsMap, updateReferencedTWFsMap,
	                "ProtocolSettings");
	            updatePartnerSettings (updatePartnerId, originalFieldsMap,
	                null, originalReferencedTWFsMap, updateReferencedTWFsMap,
	                "AdditionalParameterSettings");
	          }
	        }
	      }
	    } // collect Partner
	  }


	  private void updatePartnerSettings (String partnerId, MapProperty originalFieldsMap,
	      String newPartnerName, ListProperty originalReferencedTWFsMap,
	      ListProperty updateReferencedTWFsMap, String propertyTypeInReferencedTWFs)
	  {
	    if (Tracer.isDebugEnabled ())
	      Tracer.debug ("updatePartnerSettings(partnerId="+partnerId+
	          ", newPartnerName="+newPartnerName+", propertyTypeInReferencedTWFs="+propertyTypeInReferencedTWFs+" ...)");
	    // A non-null newPartnerName selects rename mode, and the ReferencedTWFs arguments are then
	    // ignored. Otherwise newPartnerName must be null and both ReferencedTWFs lists must be
	    // non-null.
	    if (newPartnerName != null)
	    { // update Partner name
	      IBISProperty properties[] = originalFieldsMap.getPropertyArray ();
	      for (int cntX = 0; cntX < properties.length; cntX++)
	      {
	        if (properties[cntX].getName ().equalsIgnoreCase ("Name"))
	        {
	          // Every case-insensitive "Name" entry is renamed, but only when its value actually
	          // differs.
	          if (!properties[cntX].getValue ().equals (newPartnerName))
	          {
	            String partnerNameOriginal = (String)properties[cntX].getValue ();
	            properties[cntX].setValue (newPartnerName);
	            if (Tracer.isDebugEnabled ())
	              Tracer.debug ("updatePartnerSettings: update partnerNameOriginal="+partnerNameOriginal+
	                  " to partnerName="+newPartnerName);
	          }
	        }
	      }
	    } // update Partner name
	    else
	    { // update Partner settings from modified update Partner settings
	        // Merge mode: only property names already in the original section are replaced. Update
	        // names with no original counterpart, and update ReferencedTWFs with no matching
	        // referencableTWFId, are dropped. Example: original ProtocolSettings {A, B}, update
	        // {b, C}: B is replaced by the update's b, and C is not added.
	        for (int cntX = 0; cntX < updateReferencedTWFsMap.size (); cntX++)
	        {
	          IBISProperty property2 = updateReferencedTWFsMap.get (cntX);
	          String propertyName2 = property2.getName ();
	          if (propertyName2.equalsIgnoreCase ("ReferencedTWF"))
	          {
	            MapProperty referencedTWF = (MapProperty)property2;
	            String referencableTWFId = referencedTWF.getAttribute ("referencableTWFId");
	            MapProperty map = (MapProperty)referencedTWF.get (propertyTypeInReferencedTWFs);
	            if (map != null)
	            { // for all properties
	              List<String> propertyNames = map.getPropertyNames ();
	              for (String propertyName : propertyNames)
	              {
	                IBISProperty newProperty = map.get (propertyName);
	                if (Tracer.isDebugEnabled ())
	                  Tracer.debug ("updatePartnerSettings: update propertyName="+propertyName+
	                      ", referencableTWFId="+referencableTWFId);
	                // find original
	                for (int cntY = 0; cntY < originalReferencedTWFsMap.size (); cntY++)
	                {
	                  IBISProperty property2Original = originalReferencedTWFsMap.get (cntY);
	                  String propertyName2Original = property2Original.getName ();
	                  if (propertyName2Original.equalsIgnoreCase ("ReferencedTWF"))
	                  {
	                    MapProperty referencedTWFOriginal = (MapProperty)property2Original;
	                    String referencableTWFIdOriginal = referencedTWFOriginal.getAttribute ("referencableTWFId");
	                    // Matching is case-insensitive on referencableTWFId, so an update entry
	                    // reaches every original ReferencedTWF whose id differs only in case.
	                    if (referencableTWFIdOriginal.equalsIgnoreCase (referencableTWFId))
	                    { // found
	                      MapProperty mapOriginal = (MapProperty)referencedTWFOriginal.get (propertyTypeInReferencedTWFs);
	                      if (mapOriginal != null)
	                      { // for all properties
	                        List<String> listOriginal = mapOriginal.getPropertyNames ();
	                        // check original, only the first match is replaced
	                        for (String propertyNameOriginal : listOriginal)
	                        { // for all properties
	                          if (propertyNameOriginal.equalsIgnoreCase (propertyName))
	                          { // replace original at propertyName with update
	                            // The original is removed before the update is set, and the loop
	                            // breaks right after, so the name list is not walked further once
	                            // the map has changed.
	                            mapOriginal.removeProperty (propertyNameOriginal);
	                            mapOriginal.setProperty (newProperty);
	                            if (Tracer.isDebugEnabled ())
	                              Tracer.debug ("updatePartnerSettings: update propertyNameOriginal="+propertyNameOriginal);
	                            break;
	                          }
	                        }
	                      } // for all properties
	                    } // found
	                  }
	                }
	              } // for all properties
	            }
	          }
	        }
	    } // update Partner settings from modified Partner
	  }


	  // add Partner and PartnerSettings
	  private void addPartnerAndSettings (Element newPartnerAndSettingsListElement, 
	      ListProperty partnersProperty, MapProperty pMProperties)
	  {
	    // collect Property
	    List<Element> partnerList = newPartnerAndSettingsListElement.elements ();
	    for (Element node : partnerList) 
	    {
	      String name = null;
	      String nodeName = node.getName ();
	      Attribute nameAttribute = node.attribute("name");
	      if (nameAttribute != null)
	        name = nameAttribute.getText ();
	      if (Tracer.isDebugEnabled ())
	        Tracer.debug ("addPartnerAndSettings: nodeName="+nodeName+", name="+name);
	      if (name != null && 
	          (nodeName.equalsIgnoreCase ("Property") &&
	              (name.equalsIgnoreCase ("Partner"))))
	      {
	        List<Element> propertyList = node.elements ();
	        MapProperty newPartnerProperty = new MapProperty ("Partner");
	        for (Element node2 : propertyList) 
	        {
	          String name2 = null;
	          String nodeName2 = node2.getName ();
	          Attribute nameAttribute2 = node2.attribute("name");
	          if (nameAttribute2 != null)
	            name2 = nameAttribute2.getText ();
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("addPartnerAndSettings: nodeName2="+nodeName2+", name2="+name2);
	          if (name2 != null && name2.equalsIgnoreCase ("Fields"))
	          {
	            MapProperty newFieldsProperty = new MapProperty ("Fields");
	            // Fields and ReferencedTWFs are rebuilt from the element as new properties rather
	            // than merged with existing data.
	            newFieldsProperty.setValueFromElement (node2);
	            newPartnerProperty.setProperty (newFieldsProperty);
	          }
	          if (name2 != null && name2.equalsIgnoreCase ("ReferencedTWFs"))
	          {
	            ListProperty newFieldsProperty = new ListProperty ("ReferencedTWFs");
	            newFieldsProperty.setValueFromElement (node2);
	            newPartnerProperty.setProperty (newFieldsProperty);
	          }
	        }
	        // New partners are appended with no check for an existing id. A Partner element
	        // without Fields or ReferencedTWFs still adds an empty Partner map.
	        partnersProperty.addProperty (newPartnerProperty);
	      }
	    }
	    // Partners is removed and then set again, so pMProperties always ends up holding the list
	    // passed in, with the new partners added.
	    pMProperties.removeProperty ("Partners");
	    pMProperties.setProperty (partnersProperty);
	  }

	  /**
	   * Returns the text of the first Id under the Fields of the first Partner property that has
	   * one. Returns null when there is no such element; the text is returned as is, even if
	   * empty.
	   */
	  private String getPartnerIdFromElement (Element elementData)
	  {
	    // collect Property  
	    List<Element> partnerList = elementData.elements ();
	    for (Element node : partnerList) 
	    {
	      String name = null;
	      String nodeName = node.getName ();
	      Attribute nameAttribute = node.attribute("name");
	      if (nameAttribute != null)
	        name = nameAttribute.getText ();
	      if (Tracer.isDebugEnabled ())
	        Tracer.debug ("getPartnerIdFromElement: nodeName="+nodeName+", name="+name);
	      if (name != null && 
	          (nodeName.equalsIgnoreCase ("Property") &&
	              (name.equalsIgnoreCase ("Partner"))))
	      {
	        List<Element> propertyList = node.elements ();
	        for (Element node2 : propertyList) 
	        {
	          String name2 = null;
	          String nodeName2 = node2.getName ();
	          Attribute nameAttribute2 = node2.attribute("name");
	          if (nameAttribute2 != null)
	            name2 = nameAttribute2.getText ();
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("getPartnerIdFromElement: nodeName2="+nodeName2+", name2="+name2);
	          if (name2 != null && name2.equalsIgnoreCase ("Fields"))
	          {
	            List<Element> propertyList3 = node2.elements ();
	            for (Element node3 : propertyList3) 
	            {
	              String name3 = null;
	              Attribute nameAttribute3 = node3.attribute("name");
	              if (nameAttribute3 != null)
	                name3 = nameAttribute3.getText ();
	              if (Tracer.isDebugEnabled ())
	                Tracer.debug ("getPartnerIdFromElement: name3="+name3);
	              if ((name3 != null) && (name3.equalsIgnoreCase ("Id")))
	              {
	                if (Tracer.isDebugEnabled ())
	                  Tracer.debug ("getPartnerIdFromElement: return partnerId="+node3.getText ());
	                return (node3.getText ());
	              }
	            }
	          }
	        }
	      }
	    }
	    return (null);
	  }

	  /**
	   * Every exception from updateWorkflowData is only logged, so callers cannot tell whether the
	   * workflow was updated.
	   */
	  private void updateWorkflowDataIgnoreExceptions (ModelChangeContext context, 
	      WorkflowData wData, String suParentUserName)
	  {
	    try {
	      updateWorkflowData (context, wData, suParentUserName);
	    }
	    catch (Exception ex)
	    {
	      // ignore
	      Tracer.error ("updateWorkflowData: exception ignored ...", ex);
	    }
	  }

	  private void updateWorkflowData (ModelChangeContext context, 
	      WorkflowData wData, String suParentUserName) throws VelnonexException
	      {
	    // A one-entry table keyed by the lowercased workflow name, so only this workflow is copied
	    // and updated.
	    Hashtable<String,WorkflowData> workflowTable = new Hashtable<String,WorkflowData> ();
	    workflowTable.put (wData.getWorkflowName ().toLowerCase (), wData);
	    IBISUserEntity userE = IBISUserEngine.getInstance()
	        .getUserOrUserGroupWithCheck (wData.getUser ());
	    // The update works on a copy built from the engine's current workflow groups for the
	    // workflow's user or user group.
	    WorkflowsAndGroupsContainer parsedWorkflowsContainer =
	        myEngine.copyWorkflowTableBeforeUpdateWorkflows (
	            workflowTable, myEngine.getWorkflowGroups (), userE);
	    WorkflowUpdater workflowUpdater = new WorkflowUpdater ();
	    workflowUpdater.updateWorkflowsNoDelete (suParentUserName,
	        userE, parsedWorkflowsContainer, true,
	        true,
	        true,
	        context,
	        true,
	        null,
	        false,
	        false,
	        null);
	      }
	  
	  
	  /**
	   * The definitions map is handed to KeyManagerUtil together with the partner management
	   * config document parsed from the configuration XML string.
	   */
	  private void initializeProtocolPartnerManagementDefinition ()
	  {
	      KeyManagerUtil.initializeProtocolPartnerManagementDefinition (
	          this.protocolPartnerManagementDefinitions,
	          KeyManagerUtil.getPartnerManagementConfigDocument (
	              ServerComponentRegistry.getInstance().getDataFacade ().
	              getConfigurationDataFacade ().getPartnermanagementConfigXMLString ()));
	  }

	  /**
	   * Immutable result of getFirstSystemResourceLinkForSystemConnector: the linked connector
	   * name (lowercased), the other system diagram that links it, and the resource name (null if
	   * none is recorded).
	   */
	  public static final class SystemConnectorResourceLink
	  {
	    private final String linkedSystemConnectorName;
	    private final String workflowName;
	    private final String linkedSystemResourceName;
	    
	    public SystemConnectorResourceLink (String linkedSystemConnectorName, String workflowName,
	        String linkedSystemResourceName)
	    {
	      this.linkedSystemConnectorName = linkedSystemConnectorName;
	      this.workflowName = workflowName;
	      this.linkedSystemResourceName = linkedSystemResourceName;
	    }

	    public String getLinkedSystemConnectorName ()
	    {
	      return linkedSystemConnectorName;
	    }

	    public String getWorkflowName ()
	    {
	      return workflowName;
	    }

	    public String getLinkedSystemResourceName ()
	    {
	      return linkedSystemResourceName;
	    }

	    @Override
	    public String toString () {
	      return "SystemConnectorResourceLink [linkedSystemConnectorName="
	          + this.linkedSystemConnectorName + ", workflowName=" + this.workflowName
	          + ", linkedSystemResourceName=" + this.linkedSystemResourceName + "]";
	    }
	    
	  }

	  /**
	   * Find out if given system connectors are linked in other system diagrams.
	   * @param systemDiagramWorkflowData system diagram workflow whose modules are checked
	   * @return the first link found in another system diagram or null
	   */
	  public synchronized SystemConnectorResourceLink getFirstSystemResourceLinkForSystemConnector (
	      WorkflowData systemDiagramWorkflowData)
	  {
	    Vector<WorkflowModuleData> wfModuleList = systemDiagramWorkflowData.getModuleList ();
	    final String systemResourceWorkflowName = systemDiagramWorkflowData.getWorkflowName ();
	    
	    // This debug block only lists the known connector keys; it does not affect the result.
	    if (Tracer.isDebugEnabled ())
	    {
	      Tracer.debug ("getFirstSystemResourceLinkForSystemConnector(systemResourceWorkflowName=" +
	          systemResourceWorkflowName + ", moduleList.size = "+wfModuleList.size ()+" ...)");
	      Enumeration<String> keys = this.mySCSystemResources.keys ();
	      while (keys.hasMoreElements ())
	      {
	        String scNameTmp = keys.nextElement ();
	        if (Tracer.isDebugEnabled ())
	          Tracer.debug ("... found linkedSCName="+scNameTmp);
	      }
	    }
	    try
	    {
	      for (int mCnt = 0; mCnt < wfModuleList.size (); mCnt++)
	      { // check all modules
	        WorkflowModuleData wfModuleData = wfModuleList.elementAt (mCnt);
	        if (Tracer.isDebugEnabled ())
	          Tracer.debug (mCnt+".) moduleName="+wfModuleData.getModuleName ()+
	              ", moduleType="+wfModuleData.getWorkflowModuleType ());
	        if (isSystemDiagramExternalSystemOrVRSuiteModuleType (wfModuleData))
	        { // system connectors
	          IBISPropertyHandler wfModulePH = wfModuleData.getWFModulePropertyHandler ();
	          if (wfModulePH == null)
	          {
	            if (Tracer.isDebugEnabled ())
	              Tracer.debug ("wfModulePH == null");
	          }
	          else
	          {
	            ListProperty resourcesLinkedProperty =
	              (ListProperty) wfModulePH.get ("ResourcesLinked");
	            // Modules without a ResourcesLinked list are skipped.
	            if (resourcesLinkedProperty != null)
	              for (int cnt = 0; cnt < resourcesLinkedProperty.size(); cnt++)
	              { // check all linked system resources
	                IBISProperty property = resourcesLinkedProperty.get(cnt);
	                // Connector names are lowercased before lookup, so mySCSystemResources and
	                // mySCSystemResourceNames are expected to hold lowercase keys.
	                String linkedSCName = property.getStringValue();
	                if (linkedSCName != null)
	                {
	                  linkedSCName = linkedSCName.toLowerCase ();
	                  if (Tracer.isDebugEnabled ())
	                    Tracer.debug (cnt+".) found linkedSCName="+linkedSCName);
	                  // check linked modules of system diagrams
	                  if (this.mySCSystemResources.get (linkedSCName) != null)
	                  {
	                    // The resource name may be null even when the resource map entry exists;
	                    // it is passed into the link as is.
	                    final String linkedSystemResourceName = this.mySCSystemResourceNames.get(linkedSCName);
	                    if (Tracer.isDebugEnabled ())
	                      Tracer.debug ("linkedSystemResourceName="+linkedSystemResourceName);
	                    Enumeration<String> systemResourceWFKeys = mySCLinksForSystemResourceWF.keys ();
	                    while (systemResourceWFKeys.hasMoreElements ())
	                    { // check if found in other system diagrams
	                      String workflowName = systemResourceWFKeys.nextElement ();
	                      if (Tracer.isDebugEnabled ())
	                        Tracer.debug ("Check systemResourceWF ... "+workflowName);
	                      
	                      // test if not current workflow
	                      if (!workflowName.equalsIgnoreCase (systemResourceWorkflowName))
	                      {
	                        Vector<String> linkModuleListRead = mySCLinksForSystemResourceWF.get (workflowName);
	                        for (int mCntR = 0; mCntR < linkModuleListRead.size (); mCntR++)
	                        { // check all modules of other system diagrams
	                          String moduleNameR = linkModuleListRead.elementAt (mCntR);
	                          if (Tracer.isDebugEnabled ())
	                            Tracer.debug ("systemResourceWF="+workflowName+": "+mCntR+".) linkedSCName="+moduleNameR);
	                          if (moduleNameR.equalsIgnoreCase (linkedSCName))
	                          { // system module is already linked to one system resource workflow
	                            // Returns on the first hit. The order follows the module list and
	                            // then the Hashtable key enumeration, which has no defined order
	                            // across diagrams.
	                            return new SystemConnectorResourceLink (linkedSCName, workflowName, linkedSystemResourceName);
	                          }
	                        } // check all modules of other system diagrams
	                      } // test if not current workflow
	                    } // check if found in other system diagrams
	                  }
	                  else {
	                    if (Tracer.isDebugEnabled ())
	                      Tracer.debug (linkedSCName+" not already linked in other system diagrams");
	                  }
	                }
	                else {
	                  if (Tracer.isDebugEnabled ())
	                    Tracer.debug ("linkedSCName == null");
	                }
	              } // check all linked system resources
	          } // wfModulePH != null
	        } // system connectors
	      } // check all modules
	    }
	    catch (Exception ex)
	    { // ignore exception
	      Tracer.error ("Exception ignored in getFirstSystemResourceLinkForSystemConnector ...", ex);
	    }
	    return (null);
	  }
	  
	  /**
	   * Check module type of the given module for system connectors
	   * @param wfModuleData module to check
	   * @return true if the module type is an external system or VR suite module type
	   */
	  public static boolean isSystemDiagramExternalSystemOrVRSuiteModuleType (WorkflowModuleData wfModuleData)
	  {
	    // Delegates to the overload that takes the module type.
	    return isSystemDiagramExternalSystemOrVRSuiteModuleType (wfModuleData.getWorkflowModuleType ());
	  }

}
