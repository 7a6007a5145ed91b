package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.diagrams.organigram.OrganigramConverter;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class IBISWorkflowEngineLinks {

  static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);

  private final IBISWorkflowEngine myEngine;

  /**
   * Link of a system connector to a resource (module) of a workflow.
   * 
   * @param linkedSystemConnectorName
   *          The name of the system connector
   * @param workflowName
   *          The name of the linked workflow
   * @param linkedSystemResourceName
   *          The name of the linked resource
   */
  public final static class SystemConnectorResourceLink {

    private final String linkedSystemConnectorName;
    private final String workflowName;
    private final String linkedSystemResourceName;

    public SystemConnectorResourceLink(String linkedSystemConnectorName, String workflowName, String linkedSystemResourceName) {
      this.linkedSystemConnectorName = linkedSystemConnectorName;
      this.workflowName = workflowName;
      this.linkedSystemResourceName = linkedSystemResourceName;
    }

    /**
     * @return the name of the system connector
     */
    public String getLinkedSystemConnectorName() {
      return linkedSystemConnectorName;
    }

    /**
     * @return the name of the linked workflow
     */
    public String getWorkflowName() {
      return workflowName;
    }

    /**
     * @return the name of the linked resource
     */
    public String getLinkedSystemResourceName() {
      return linkedSystemResourceName;
    }

    @Override
    public String toString() {
      return "SystemConnectorResourceLink [linkedSystemConnectorName=" + linkedSystemConnectorName + ", workflowName=" + workflowName + ", linkedSystemResourceName="
          + linkedSystemResourceName + "]";
    }

  }

  /* <organigramName, <role/person pairs>> */
  private final Hashtable<String, Set<RoleAndPerson>> myOrganigramAssignments = new Hashtable<String, Set<RoleAndPerson>>();

  /* < person, << role,<organigramName>>>> - find for a person relevant assignments */
  private final Hashtable<String, Hashtable<String, Set<String>>> myPersonAssignments = new Hashtable<String, Hashtable<String, Set<String>>>();

  /* Hashtable<organigramName, Hashtable<portalUser, Hashtable<orgUnit, type>> */
  private final Hashtable<String, Hashtable<String, Hashtable<String, String>>> myOrganigramPersonCache = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();


  /**
   * Tells whether the given WF module type is an external system or a Visual
   * Rules Suite module of a system diagram.
   * 
   * @param workflowModuleType
   * @return true for an external system or Visual Rules Suite module type
   */
  public static boolean isSystemDiagramExternalSystemOrVRSuiteModuleType(final String workflowModuleType) {
    // Both type names are compared without regard to case. A null type throws.
    if (workflowModuleType.equalsIgnoreCase("sdExtSystem")) {
      return true;

    }

    return workflowModuleType.equalsIgnoreCase("sdVisualRulesSuite");
  }

  private void refreshInternalRolePersonAssignment(final String organigramName, Hashtable<String, Set<String>> newRoleAssignments, boolean deleteFlag, final String loginUser) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("refreshInternalRolePersonAssignment(organigramName=" + organigramName + ", newRoleAssignments.size = " + newRoleAssignments.size() + ", deleteFlag=" + deleteFlag
          + " ...)");
    }
    Set<RoleAndPerson> organigramAssignments = myOrganigramAssignments.get(organigramName);
    if (organigramAssignments == null) {
      organigramAssignments = new HashSet<RoleAndPerson>();
    }
    // With deleteFlag, every existing pair of this organigram is treated as gone. Roles that no
    // other organigram grants are then stripped from the users.
    if (deleteFlag) {
      newRoleAssignments = new Hashtable<String, Set<String>>();
    }
    boolean deleteThisAssignment;
    for (RoleAndPerson roleAndPerson : organigramAssignments) {
      final String role = roleAndPerson.getRole();
      final String person = roleAndPerson.getPerson();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Found role=" + role + ", person=" + person);
      }
      deleteThisAssignment = false;

      Set<String> tmpRoleAssignment = newRoleAssignments.get(role);
      if (tmpRoleAssignment == null) {
        deleteThisAssignment = true;
      }
      else {
        if (!tmpRoleAssignment.contains(person)) {
          deleteThisAssignment = true;
        }
      }
      if (deleteThisAssignment) {
        // Assignment must be deleted ...
        Hashtable<String, Set<String>> personAssignments = myPersonAssignments.get(person);
        if (personAssignments != null) {
          Set<String> roleAssignments = personAssignments.get(role);
          if (roleAssignments != null) {
            roleAssignments.remove(organigramName);
            // The process role is changed only when no organigram grants this role to the person
            // any more.
            if (roleAssignments.isEmpty()) {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("Delete assignment for role ...");
              }
              personAssignments.remove(role);
              if (personAssignments.isEmpty()) {
                myPersonAssignments.remove(person);
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("Delete assignment for person ...");
                }
              }
              IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(person);
              if (userEntity != null) {
                try {
                  String processRole = userEntity.getProcessRole();
                  int index = processRole.indexOf(role + "@@@");
                  if (index != -1) {
                    String tmpProcessRole = processRole;
                    // Cuts "role@@@" out of the process role string. Worked example: processRole
                    // "A@@@B@@@" and role "B" give index 4, so the text from 4 to 4 + 3 + 1 = 8 is
                    // dropped, leaving "A@@@". This match is case-sensitive.
                    processRole = tmpProcessRole.substring(0, index) + tmpProcessRole.substring((index + 3 + role.length()), tmpProcessRole.length());
                    if (Tracer.isDebugEnabled()) {
                      Tracer.debug("Delete user - process role assignment ...");
                    }
                    userEntity.setProcessRole(processRole);
                    UserRenamer userRenamer = new UserRenamer();
                    // The same name is passed as old and new name, and the entity carries the
                    // reduced process role. Failures are logged and the pass goes on with the next
                    // pair.
                    userRenamer.renameUserOrUserGroup(null, new ModelChangeContext(loginUser), person, person, userEntity);
                  }
                  else {
                    if (Tracer.isDebugEnabled()) {
                      Tracer.debug("Role not found in processRole=" + processRole);
                    }
                  }
                } catch (Exception ex) {
                  Tracer.error("Error during modifyObject ignored ...", ex);
                }
              }
              else {
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("userEntity == null");
                }
              }
            }
            else {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("roleAssignments.size()=" + roleAssignments.size());
              }
            }
          }
          else {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("roleAssignments == null");
            }
          }
        }
        else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("personAssignments == null");
          }
        }
      }
    }

    /* rebuild the role-person assignments from the new assignments */
    organigramAssignments.clear();
    Enumeration<String> newRoleKeys = newRoleAssignments.keys();
    while (newRoleKeys.hasMoreElements()) {
      final String roleString = newRoleKeys.nextElement();
      Set<String> persons = newRoleAssignments.get(roleString);
      if (persons != null) {
        for (String personString : persons) {
          organigramAssignments.add(new RoleAndPerson(roleString, personString));

          /* fill the person assignments */
          Hashtable<String, Set<String>> personAssignments = myPersonAssignments.get(personString);
          if (personAssignments == null) {
            personAssignments = new Hashtable<String, Set<String>>();
          }
          Set<String> roleAssignments = personAssignments.get(roleString);
          if (roleAssignments == null) {
            roleAssignments = new HashSet<String>();
          }
          // The set of organigram names works as a count per person and role. The role is taken
          // from the user only when the last organigram granting it is removed at the delete pass
          // above.
          roleAssignments.add(organigramName);
          personAssignments.put(roleString, roleAssignments);
          myPersonAssignments.put(personString, personAssignments);
          organigramAssignments.add(new RoleAndPerson(roleString, personString));
        }
      }
    }
    if (!organigramAssignments.isEmpty()) {
      myOrganigramAssignments.put(organigramName, organigramAssignments);
    }
  }

  /**
   * Collects the role to person assignments of the organigram and adds the
   * assigned roles to the process roles of the assigned users.
   * 
   * @param workflowData
   * @param deleteFlag
   * @param loginUser
   */
  public synchronized void updateOrganigramRolePersonAssignment(WorkflowData workflowData, boolean deleteFlag, final String loginUser) {
    /* Get list of modules */
    final Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
    final String organigramName = workflowData.getWorkflowName();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateOrganigramRolePersonAssignment(organigramName=" + organigramName + ", moduleList.size = " + moduleList.size() + ", deleteFlag=" + deleteFlag + " ...)");
    }
    IBISPropertyHandler tPH;
    String assignedRole;
    String assignedUser;
    WorkflowModuleData tmpModuleData;
    String moduleName;
    String moduleType;
    IBISUserEntity assignedUserEntity;
    String processRole;
    /* analyze modules ... */
    Hashtable<String, Set<String>> tmpRoleAssignments = new Hashtable<String, Set<String>>();
    try {
      for (int mCnt = 0; mCnt < moduleList.size(); mCnt++) {
        tmpModuleData = moduleList.elementAt(mCnt);
        moduleName = tmpModuleData.getModuleName();
        moduleType = tmpModuleData.getWorkflowModuleType();
        if (Tracer.isDebugEnabled()) {
          Tracer.debug(mCnt + ".) moduleName=" + moduleName + ", moduleType=" + moduleType);
        }
        // Only role modules carry a process role in their "assignment" property. Other module
        // types are passed over.
        if (moduleType.equalsIgnoreCase("orgRole") || moduleType.equalsIgnoreCase("orgChiefRole")) {
          tPH = tmpModuleData.getWFModulePropertyHandler();
          if (tPH != null) {
            assignedRole = tPH.getProperty("assignment");
            if (StringUtil.isNotSet(assignedRole)) {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("No assigned process role found");
              }
            }
            else {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("Found assigned role=" + assignedRole);
              }
              boolean assignedRoleFound;
              /*
               * Collect the persons linked to this role and add the role to
               * their process roles
               */
              Enumeration<String> outKeys = tmpModuleData.getModuleOutIds().keys();
              WorkflowModuleData xModuleData;
              String xModuleId;
              String objectOutKey;
              Set<String> tmpPersonAssignments = new HashSet<String>();
              while (outKeys.hasMoreElements()) {
                objectOutKey = outKeys.nextElement();
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("Found objectOutKey -> " + objectOutKey);
                }
                for (int xCnt = 0; xCnt < moduleList.size(); xCnt++) {
                  xModuleData = moduleList.elementAt(xCnt);
                  xModuleId = xModuleData.getModuleId();
                  // Outgoing connection keys are module ids. They are matched against every module
                  // of the diagram without regard to case, and the target's "assignment" property
                  // is taken as a user name.
                  if (xModuleId.equalsIgnoreCase(objectOutKey)) {
                    IBISPropertyHandler xPH = xModuleData.getWFModulePropertyHandler();
                    if (xPH == null) {
                      continue;
                    }
                    assignedUser = xPH.getProperty("assignment");
                    if (assignedUser != null && !assignedUser.equals("")) {
                      if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Found assigned user=" + assignedUser);
                      }
                      assignedUserEntity = IBISUserEngine.getInstance().getUser(assignedUser);
                      if (assignedUserEntity != null) {
                        assignedRoleFound = false;
                        processRole = assignedUserEntity.getProcessRole();
                        // StringTokenizer treats each '@' as a separate delimiter character and
                        // collapses runs of them, so "A@@@B@@@" yields the tokens A and B.
                        StringTokenizer st = new StringTokenizer(processRole, "@@@");
                        while (st.hasMoreTokens()) {
                          String tmpProcessRole = st.nextToken();
                          if (tmpProcessRole.equalsIgnoreCase(assignedRole)) {
                            assignedRoleFound = true;
                            break;
                          }
                        }
                        // With deleteFlag the user is still collected but nothing is added. The
                        // refresh then discards the collected pairs anyway.
                        if (!assignedRoleFound && !deleteFlag) {
                          /* We need to add the new assignment to the process role */
                          if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Create new user - process role assignment ...");
                          }
                          // Appending keeps the format in which every role ends with "@@@". That
                          // is the form the removal in refreshInternalRolePersonAssignment
                          // searches for.
                          assignedUserEntity.setProcessRole(processRole + assignedRole + "@@@");
                          try {
                            UserRenamer userRenamer = new UserRenamer();
                            userRenamer.renameUserOrUserGroup(null, new ModelChangeContext(loginUser), assignedUser, assignedUser, assignedUserEntity);
                          } catch (Exception ex) {
                            Tracer.error("Error during modifyObject ignored ...", ex);
                          }
                        }
                        tmpPersonAssignments.add(assignedUser);
                      }
                      else {
                        if (Tracer.isDebugEnabled()) {
                          Tracer.debug("assignedUserEntity == null");
                        }
                      }
                    }
                  }
                }
              }
              // Roles whose linked users cannot be resolved are left out.
              // refreshInternalRolePersonAssignment then treats their earlier pairs as removed.
              if (!tmpPersonAssignments.isEmpty()) {
                tmpRoleAssignments.put(assignedRole, tmpPersonAssignments);
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      // An exception ends the scan, but the assignments gathered so far are still handed to the
      // refresh. Pairs not reached yet count as deleted.
      Tracer.error("Exception ignored in updateOrganigramRolePersonAssignment ...", ex);
    }
    refreshInternalRolePersonAssignment(organigramName, tmpRoleAssignments, deleteFlag, loginUser);
  }

  public List<Unit> getUnitsAndRolesFromOrganigram(String portalUser) throws VelnonexException {
    List<Unit> roleAndUnitList = new ArrayList<Unit>();
    String unitNameTmp;
    String unitTypeTmp;
    String organigramName;
    if (portalUser != null) {
      Hashtable<String, String> unitList;
      Hashtable<String, Hashtable<String, String>> personCache;
      Enumeration<String> organigramNamesEnum = myOrganigramPersonCache.keys();
      while (organigramNamesEnum.hasMoreElements()) {
        organigramName = organigramNamesEnum.nextElement();
        personCache = myOrganigramPersonCache.get(organigramName);
        // A null portalUser returns an empty list. A unit named in several organigrams appears
        // once per organigram.
        unitList = personCache.get(portalUser);
        if (unitList != null) {
          Enumeration<String> unitNamesEnum = unitList.keys();
          while (unitNamesEnum.hasMoreElements()) {
            unitNameTmp = unitNamesEnum.nextElement();
            unitTypeTmp = unitList.get(unitNameTmp);
            Unit.Type unitType = Unit.Type.Unit;
            // Every type other than orgRole, including orgChiefRole, is reported as Type.Unit.
            if (unitTypeTmp.equalsIgnoreCase("orgRole")) {
              unitType = Unit.Type.Role;
            }
            roleAndUnitList.add(new Unit(unitNameTmp, unitType));
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("getUnitsAndRolesFromOrganigram: found unitName=" + unitNameTmp + ", unitType=" + unitType);
            }
          }
        }
      }
    }
    return roleAndUnitList;
  }


  public Vector<String> getOrganigramUnitsForUser(String user) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getOrganigramUnitsForUser(user=" + user + ")");
    }
    Vector<String> returnVector = new Vector<String>();
    String unitName;
    Hashtable<String, String> unitList;
    Hashtable<String, Hashtable<String, String>> personCache;
    String organigramName;
    Enumeration<String> organigramNamesEnum = myOrganigramPersonCache.keys();
    while (organigramNamesEnum.hasMoreElements()) {
      organigramName = organigramNamesEnum.nextElement();
      personCache = myOrganigramPersonCache.get(organigramName);
      // user must not be null while the cache holds any organigram, because Hashtable.get rejects
      // null keys. Duplicates across organigrams are kept.
      unitList = personCache.get(user);
      if (unitList != null) {
        Enumeration<String> unitNamesEnum = unitList.keys();
        while (unitNamesEnum.hasMoreElements()) {
          unitName = unitNamesEnum.nextElement();
          returnVector.add(unitName);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOrganigramUnitsForUser: found unitName=" + unitName);
          }
        }
      }
    }
    return returnVector;
  }

  public synchronized void updateOrganigramPersonUnitCache(WorkflowData workflowData, boolean deleteFlag) {
    // Rebuilds, or with deleteFlag removes, the cached person to unit mapping of one organigram. A
    // null workflow or a blank name does nothing.
    String organigramName = null;
    if (workflowData != null) {
      organigramName = workflowData.getWorkflowName();
    }
    if (StringUtils.isNotBlank(organigramName)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateOrganigramPersonUnitCache(organigramName=" + organigramName + ", deleteFlag=" + deleteFlag + ")");
      }
      try {
        // The old entry is dropped first, so deleteFlag, a missing root element or any exception
        // all leave no cache entry for this organigram.
        myOrganigramPersonCache.remove(organigramName);
        if (!deleteFlag) {
          Hashtable<String, WorkflowData> workflowTable = new Hashtable<String, WorkflowData>();
          Hashtable<String, Hashtable<String, String>> personCache = new Hashtable<String, Hashtable<String, String>>();
          // The name is known to be non-blank here. The table is keyed by the lower-case name.
          workflowTable.put((organigramName != null ? organigramName.toLowerCase() : null), workflowData);

          ByteArrayInputStream bais = new ByteArrayInputStream(IBISWorkflowEngineHelper.writeWorkflowAsXMLByteArray(workflowTable, new Hashtable<String, WorkflowGroupData>(), myEngine));
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // The organigram is serialised to XML, reshaped into a nested tree and parsed back, so
          // that nesting of elements expresses which units enclose a person.
          OrganigramConverter.convertOrganigramToHierarchicalForm(organigramName, bais, baos);
          Document organigram = XmlUtil.getDocument(baos.toByteArray());

          Element rootElement = organigram.getRootElement();
          if (rootElement != null) {
            analyzeOrganigramStructure(rootElement, new Vector<String>(), new Vector<String>(), personCache);
            myOrganigramPersonCache.put(organigramName, personCache);
          }
          else {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("updateOrganigramPersonUnitCache: rootElement == null");
            }
          }
        }
      } catch (Exception ex) {
        Tracer.error("Exception ignored in updateOrganigramPersonUnitCache ...", ex);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void analyzeOrganigramStructure(Element rootElement, Vector<String> callStack, Vector<String> callStackUnitType,
      Hashtable<String, Hashtable<String, String>> personCache) {
    /* Get list of elements in the tree for the root element */
    String orgUnitTmp;
    String orgUnitType;
    Element element;
    String elementName;
    // callStack and callStackUnitType are parallel stacks of the enclosing element names and
    // element types. A person records every level on them. Example: a person under elements named
    // Sales and Clerk maps Sales and Clerk to their element names. Elements without a name
    // attribute are skipped together with their whole subtree.
    Iterator it = rootElement.elementIterator();
    while (it.hasNext()) {
      element = (Element) it.next();
      elementName = element.getName();
      String name = null;
      Attribute nameAttribute = element.attribute("name");
      if (nameAttribute != null) {
        name = nameAttribute.getText();
      }
      if (elementName != null && name != null) {
        if (elementName.equalsIgnoreCase("orgPerson")) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("analyzeOrganigramStructure: found orgPerson name=" + name);
          }

          Hashtable<String, String> unitList = personCache.get(name);
          if (unitList == null) {
            unitList = new Hashtable<String, String>();
          }
          for (int cnt = 0; cnt < callStack.size(); cnt++) {
            orgUnitTmp = callStack.get(cnt);
            orgUnitType = callStackUnitType.get(cnt);
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("analyzeOrganigramStructure: " + cnt + ".) orgUnitStack=" + orgUnitTmp + ", orgUnitType=" + orgUnitType);
            }
            // Keys are unit names, so equal names from different branches keep only the last type
            // seen. A person found several times accumulates all its units.
            unitList.put(orgUnitTmp, orgUnitType);
          }
          personCache.put(name, unitList);
        }
        else {
          int size = callStack.size();
          callStack.add(name);
          callStackUnitType.add(elementName);
          analyzeOrganigramStructure(element, callStack, callStackUnitType, personCache);
          // size is an int, so this calls remove(index) and pops exactly the entry pushed above.
          // Passing the name would instead remove its first occurrence, which may be an outer
          // level of the same name.
          callStack.remove(size);
          callStackUnitType.remove(size);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  public static boolean isPartnerManagementInboundTypeInTWF(WorkflowData workflowData, String partnerModuleId) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("isPartnerManagementInboundTypeInTWF: workflowData=" + workflowData + ", partnerModuleId=" + partnerModuleId);
    }

    if (workflowData == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("isPartnerManagementInboundTypeInTWF: technicalWorkflowName not found, return false");
      }
      return false;
    }

    WorkflowFrameModulesContainer container = new WorkflowFrameModulesContainer();
    IBISWorkflowEngineHelper.analyzeLoopModuleList(container, workflowData);
    Hashtable<String, Element> loopModuleInputList = container.getLoopModuleInputList();

    if (!loopModuleInputList.isEmpty()) {
      String partnerManagementModuleId;
      Element pmWorkflowModuleElement;
      Enumeration<String> keys = loopModuleInputList.keys();
      while (keys.hasMoreElements()) {
        partnerManagementModuleId = keys.nextElement();
        pmWorkflowModuleElement = loopModuleInputList.get(partnerManagementModuleId);
        // A loop module without an element ends the whole search with false, even if a later
        // module is inbound.
        if (pmWorkflowModuleElement == null) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: pmWorkflowModuleElement == null, return false");
          }
          return false;
        }
        IBISPropertyHandler twfPH = null;
        /* Pick the inner loop-body property elements ... */
        Element propertiesElement = pmWorkflowModuleElement.element("Properties");
        if (propertiesElement != null) {
          twfPH = parseProperties(propertiesElement);
        }
        if (twfPH == null) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: twfPH == null, return ...");
          }
          continue;
        }

        // The property must be a MapProperty, otherwise the cast throws.
        MapProperty twfPMProperty = (MapProperty) twfPH.get("PartnerManagementConfiguration");
        if (twfPMProperty == null) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: twfPMProperty == null, return ...");
          }
          continue;
        }

        IBISProperty property = twfPMProperty.get("Type");
        if (property != null) {
          String typePM = property.getStringValue();
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: found typePM=" + typePM);
          }
          // The first loop module whose PartnerManagementConfiguration Type equals "inbound",
          // ignoring case, decides the result. partnerModuleId is only logged.
          if (typePM.equalsIgnoreCase("inbound")) {
            return true;
          }
        }
        else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: property Type == null");
          }
        }
      }
    }
    return false;
  }

  private static IBISPropertyHandler parseProperties(Element propertiesElement) {
    IBISPropertyHandler pHandler = new IBISPropertyHandler();
    pHandler.read(propertiesElement);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("parseProperties(...)  propertyHandler=" + pHandler);
    }
    return pHandler;
  }

  /**
   * Record assigning person to a role.<br/>
   * Only used internal in this class.
   */
  private static class RoleAndPerson {
    private final String role;
    private final String person;

    private RoleAndPerson(final String role, final String person) {
      this.person = person;
      this.role = role;
    }

    /**
     * @return the person
     */
    private String getPerson() {
      return person;
    }

    /**
     * @return the role
     */
    private String getRole() {
      return role;
    }
  }
}
