/*
 * Converts between the server's internal workflow data and the external REST model objects, in
 * both directions, and also answers user, role, process and server-information queries. On the
 * read side, a workflow is looked up by name, version or tag, turned into a Model header by
 * getModel, and each module becomes a Node through getNode. getNode in turn fills in connections,
 * links, properties and views. On the write side, createModel builds a DefaultWorkflow from the
 * incoming Model in three passes, serialises it to XML and uploads it as a file. The two object
 * factories and the type mapping are created once in the constructor and shared by every
 * conversion method.
 */
package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.base.I18N;
import com.velnonex.ibis.external.base.Metadata;
import com.velnonex.ibis.external.base.ModelType;
import com.velnonex.ibis.external.base.ProcessStatus;
import com.velnonex.ibis.external.base.Properties;
import com.velnonex.ibis.external.base.Property;
import com.velnonex.ibis.external.booleanResult.Result;
import com.velnonex.ibis.external.model.Connection;
import com.velnonex.ibis.external.model.Link;
import com.velnonex.ibis.external.model.Model;
import com.velnonex.ibis.external.model.ModelList;
import com.velnonex.ibis.external.model.Node;
import com.velnonex.ibis.external.model.ObjectFactory;
import com.velnonex.ibis.external.model.Versions;
import com.velnonex.ibis.external.process.ProcessList;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.user.Role;
import com.velnonex.ibis.external.user.RoleList;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.external.user.UserList;
import com.velnonex.ibis.external.user.UserType;
import com.velnonex.ibis.plugins.configuration.processors.system.GetClusterInformationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.system.GetServerInformationProcessor;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ModuleTypeMapping;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.ContainerProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowTransition;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.dom4j.Element;
import org.restlet.Request;

public class ModelBridge
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(ModelBridge.class);
  /**
   * Suffix appended to every "not found" exception message built in this class.
   */
  private static final String NOT_FOUND = "could not be found!";

  private ObjectFactory modelFactory;
  private com.velnonex.ibis.external.base.ObjectFactory baseFactory;
  /**
   * Used in both directions: getInternal maps an incoming Node type to a module type in
   * createModel, and getExternal maps module data back to a Node type in getNode and
   * getNodeForGlobalModuleData.
   */
  private ModuleTypeMapping typeMapping;

  public ModelBridge()
  {
    modelFactory = new com.velnonex.ibis.external.model.ObjectFactory();
    baseFactory = new com.velnonex.ibis.external.base.ObjectFactory();
    typeMapping = new ModuleTypeMapping();
  }

  /**
   * Returns only model headers, without nodes. When businessUser is given, the workflows visible
   * to that portal user are used and userOrGroup is ignored. Otherwise the workflows of
   * userOrGroup are used. In both branches each workflow goes through getModelIfExist, so a
   * business workflow that cannot be converted is left out of the list instead of failing the
   * whole call.
   */
  public ModelList getModelList(Request request, String userOrGroup, String businessUser) throws VelnonexException
  {
    ObjectFactory modelFactory = new com.velnonex.ibis.external.model.ObjectFactory();
    ModelList modelList = modelFactory.createModelList();
    IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
    if (businessUser != null)
    {
      Collection<WorkflowData> workflows = workflowEngine.getWorkflowsForPortalUser(request, businessUser, null).values();
      for (WorkflowData workflowData : workflows)
      {
        Model modelIfExist = getModelIfExist(workflowData);
        if (modelIfExist != null)
        {
          modelList.getModels().add(modelIfExist);
        }
      }
    }
    else
    {
      List<WorkflowData> modelListVector = workflowEngine.getWorkflowsForUserOrUserGroup(userOrGroup);
      for (WorkflowData workflowData : modelListVector)
      {
        Model modelIfExist = getModelIfExist(workflowData);
        if (modelIfExist != null)
        {
          modelList.getModels().add(modelIfExist);
        }
      }
    }
    return modelList;
  }
  
  /**
   * Returns the model for the workflow data, or null if a business workflow cannot be converted.
   */
  private Model getModelIfExist(WorkflowData workflowData){
      // The type is read before the conversion so the catch block can decide whether the failure
      // may be ignored.
      String workflowType = workflowData.getWorkflowType();
      try{
          return getModel(workflowData);
      }
      catch(IllegalArgumentException ex){
          // An IllegalArgumentException from getModel is swallowed only for the "business" type;
          // for any other type it propagates to the caller.
          if("business".equals(workflowType))
          {
              return null;
          }
          //The type is not business and there is no model this seems to be something really bad
          throw ex;
      }
      
  }

  /**
   * Reads the version history stored under an internal object type as an XML string, then maps
   * each Version child element to a Versions.Version entry, keeping document order.
   */
  public Versions getModelVersions(String user, String modelName) throws VelnonexException, DatatypeConfigurationException
  {
    // internal type
    String objectType = "workflow_user_version";
    String versionsString = IBISController.getInstance().getObject(null, user, modelName, objectType);
    Element versionsElement = XmlUtil.parseTextAsElement(versionsString);

    Versions versionsObject = new Versions();
    versionsObject.setLastVersion(versionsElement.elementText("LastVersion"));
    @SuppressWarnings("unchecked")
    List<Element> versionList = versionsElement.elements("Version");
    for (Element v : versionList)
    {
      Versions.Version versionObject = new Versions.Version();
      String comment = v.elementText("CheckinComment");
      // A comment is copied only when it is non-empty and does not start with
      // "DefaultCommitComment"; otherwise the version is returned with no comment at all.
      if (StringUtil.isSet(comment) && !comment.startsWith("DefaultCommitComment"))
      {
        versionObject.setComment(comment);
      }
      versionObject.setUser(v.elementText("CheckinUser"));
      // The stored "dd.MM.yyyy HH:mm:ss" timestamp is rewritten into the xsd dateTime form,
      // because newXMLGregorianCalendar only accepts lexical xsd values and throws
      // IllegalArgumentException on anything else.
      String xsdDateTime = Formatter.changeDateFormat(v.elementText("DateTime"), "dd.MM.yyyy HH:mm:ss|yyyy-MM-dd'T'HH:mm:ss");
      XMLGregorianCalendar c = DatatypeFactory.newInstance().newXMLGregorianCalendar(xsdDateTime);
      versionObject.setDateTime(c);
      versionObject.setVersion(v.elementText("Number"));
      versionsObject.getVersions().add(versionObject);
    }
    return versionsObject;
  }

  /**
   * Chooses one of three lookups. With no version and no tag, it returns the current data. With no
   * version but a tag, it returns the data for that tag. With a version, it asks the version
   * engine, passing the tag through even when it is null. The result may be null, which callers
   * must handle.
   */
  private WorkflowData getWorkflowData(String modelName, String version, String tag)
  {
    IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
    WorkflowName workflowName = new WorkflowName(modelName);
    if (version == null)
    {
      // no version provided get the actual model data
      if (tag != null)
      {
        return workflowEngine.getWorkflowDataForTag(workflowName.getName(), tag);
      }
      return workflowEngine.getWorkflowData(workflowName.getName());
    }
    // has version get the output for the specified version
    return workflowEngine.getVersionEngine().getWorkflowDataForVersionAndTag(workflowName, version, tag);
  }

  /**
   * Throws if the model or the user cannot be found. If the user is found but lacks view rights or
   * role rights, an empty Model is returned and the refusal is only logged, not thrown. The single
   * deep flag switches properties, metadata, connections, connection properties and links on or
   * off together.
   */
  public Model getModelByName(String modelName, String version, String tag, boolean deep, boolean view, String user) throws VelnonexException
  {
    WorkflowData workflowData = getWorkflowData(modelName, version, tag);
    if (workflowData == null)
    {
      throw new VelnonexException("The model with the name '" + modelName + "'" + NOT_FOUND);
    }

    IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
    if (userEntity == null)
    {
      throw new VelnonexException("The user provided with name '" + user + "'" + NOT_FOUND);
    }
    String userRole = userEntity.getRole();
    String workflowOwner = workflowData.getUser();
    // Both checks must pass: view rights depend on the owner relationship, and role rights depend
    // on the workflow type.
    if (hasUserViewRights(user, workflowOwner, userRole) && hasUserRoleRights(userRole, workflowData.getWorkflowType()) )
    {
      Model model = getModel(workflowData);
      for (WorkflowModuleData moduleData : workflowData.getModuleList())
      {
        model.getNodes().add(getNode(moduleData, deep, deep, deep, deep, deep, view));
      }
      return model;
    }
    Tracer.info("The requested diagram '" + modelName + "' does not have necessary view rights or roles rights for user '" + user + "'");
    return new Model();
  }

  /**
   * Grants view rights when any one of these holds: the user owns the workflow, has the "System
   * Administrator" role, is in the owner's group or super group, or has the owner as an additional
   * user group.
   */
  private boolean hasUserViewRights(String user, String workflowOwner, String userRole){
      return (user.equals(workflowOwner)
              || ("System Administrator".equals(userRole) || IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroup(user, workflowOwner)) 
              || IBISUserEngine.getInstance().hasUserAdditionalUserGroupWithoutUserCheck(user, workflowOwner));
  }
  /**
   * An empty role grants access without consulting the profile engine. Otherwise a new profile
   * engine is created on each call, and the single workflow type is checked against three rights,
   * any one of which is enough.
   */
  private boolean hasUserRoleRights(String userRole, String wfType){
	  if(userRole.isEmpty())return true;
	  String[] wfTypes = {wfType};
	  IBISProfileEngine profileEngine = IBISProfileEngine.createFromDefaultDataFacade();
	  return profileEngine.hasUseRightForViewingGroupWorkflows(userRole, wfTypes)
			  || profileEngine.hasUseRightForViewingSuperGroupWorkflows(userRole, wfTypes)
			  || profileEngine.hasUseRightForCreatingGroupWorkflows(userRole, wfTypes);
  }
  
  

  /**
   * Writes incoming external properties into an internal property handler. A property whose first
   * content item is a String is set directly from its name, value and type. A property with empty
   * content or nested content, such as the nested Property objects produced by getProperty for
   * containers, is marshalled to XML and parsed back through PropertyHelper.fromElement so that
   * its structure is rebuilt.
   */
  @SuppressWarnings({ "rawtypes" })
  private void fillProperties(List<Property> source, IBISPropertyHandler target) throws JAXBException
  {
    for (Property property : source)
    {
      if (property.getContent().isEmpty() || !(property.getContent().get(0) instanceof String))
      {
        // A JAXB context and marshaller are created anew for every structured property.
        JAXBContext jc = JAXBContext.newInstance(Property.class);
        Marshaller m = jc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        m.marshal(property, output);
        Element propertyAsElement = XmlUtil.parseTextAsElement(output.toString());
        IBISProperty p = PropertyHelper.fromElement(propertyAsElement);
        target.setProperty(p);
      }
      else
      {
        target.setProperty(property.getName(), property.getContent().get(0).toString(), property.getType());
      }
    }
  }

  /**
   * Builds the workflow in three passes because a node may refer to a parent or a connection
   * target that appears later in the node list. The first pass creates all modules, the second
   * sets parents, and the third adds transitions. The result is written as a single free workflow
   * into "workflow.xml" in the storage area of the user's group.
   */
  public void createModel(String user, String workflowGroup, Model model) throws VelnonexException, JAXBException
  {
    Tracer.info("createModel(user: " + user + ", workflowGroup: " + workflowGroup + ", model: " + model.getName() + ")");
    // A single counter supplies both the missing link ids and all watch point ids for the whole
    // model. For example, two id-less links where the second has a fromId get link ids 1 and 2,
    // and the watch point gets id 3.
    long generatedLinkIds = 0;
    I_Workflow workflow = new DefaultWorkflow(model.getName());
    workflow.setGroupByName(workflowGroup);
    workflow.setType(model.getType().value());
    HashMap<I_WorkflowModule, List<Connection>> connectionsPerModule = new HashMap<I_WorkflowModule, List<Connection>>();
    
    // Keyed by the decimal string of the node id, the same form used later for parent and target
    // lookups.
    HashMap<String,I_WorkflowModule> modulesById = new HashMap<String,I_WorkflowModule>();
    
    for (Node node : model.getNodes())
    {
      I_WorkflowModule module = workflow.createModule(node.getId() + "", typeMapping.getInternal(node));
      modulesById.put(module.getId(), module);
      module.setName(node.getName());
      Properties properties = node.getProperties();
      if (properties != null)
      {
        fillProperties(properties.getProperties(), module.getProperties());
      }
      Metadata metaData = node.getMetadata();
      if (metaData != null)
      {
        fillProperties(metaData.getProperties(), module.getMetadata());
      }
      if (node.getConnections() != null)
      {
        // Connections are only recorded here and are turned into transitions in the third pass,
        // once every target module exists.
        connectionsPerModule.put(module, node.getConnections());
      }
      for (Link link : node.getLinks())
      {
        long id;
        if (link.getId() != null)
        {
          id = link.getId();
        }
        else
        {
          id = ++generatedLinkIds;
        }
        I_WorkflowLink workflowLink = module.addWorkflowLink(id + "");
        workflowLink.setWorkflowName(link.getModelName());
        workflowLink.setOwnerWorkflow(workflow);
        workflowLink.setWorkflowType(link.getModelType().value());
        // A watch point is added only when fromId is present; toId is converted to text as it is.
        if (link.getFromId() != null)
        {
          workflowLink.addWatchPoint(++generatedLinkIds + "", link.getFromId() + "", link.getToId() + "");
        }
      }
      com.velnonex.ibis.external.model.View view = node.getView();
      if (view != null)
      {
        module.setStyleSheet(viewToStyleSheet(view));
      }
    }
    
    // Runs after all modules exist, so a parent listed after its child can still be found.
    for(Node node : model.getNodes()){
        if(node.getParentId() != null){
            modulesById.get(node.getId()+"").setParent(modulesById.get(node.getParentId()+""));
        }
    }

    for (Entry<I_WorkflowModule, List<Connection>> entry : connectionsPerModule.entrySet())
    {
      I_WorkflowModule module = entry.getKey();
      for (Connection connection : entry.getValue())
      {
        // The target module is resolved through the same string-id map that was filled in the
        // first pass.
        I_WorkflowModule outgoing = modulesById.get(connection.getTargetId() + "");
        I_WorkflowTransition transition = new DefaultWorkflowTransition(connection.getId() + "");
        transition.setSource(module);
        transition.setTarget(outgoing);
        transition.setType(connection.getType());
        if (connection.getName() != null)
        {
          transition.setName(connection.getName());
        }
        if (connection.getProperties() != null)
        {
          fillProperties(connection.getProperties().getProperties(), transition.getProperties());
        }
        // The transition is added to its source module before its style sheet is attached.
        module.addTransition(transition);

        if (connection.getView() != null)
        {
          transition.setStyleSheet(viewToStyleSheet(connection.getView()));
        }
      }
    }
    // The writer serialises into memory so that the same bytes can be traced and then uploaded.
    DefaultWorkflowsWriter workflowsWriter = new DefaultWorkflowsWriter();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    I_Workflows workflows = new DefaultWorkflows();
    workflows.addFreeWorkflow(workflow);
    workflowsWriter.write(workflows, output);
    // The full XML is logged only when debug tracing is enabled.
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug(output.toString());
    }
    // The upload target name is derived from the user's group. getUserWithCheck is used here,
    // unlike the plain lookup used elsewhere in this class.
    String userGroup = IBISUserEngine.getInstance().getUserWithCheck(user).getUserGroup();
    ServerComponentRegistry.getInstance().getFileManager().uploadFile(null, user, null, null, "workflow.xml", "user_workflow_group_" + userGroup, output.toByteArray());
  }

  /**
   * Scans the modules in list order and compares module ids as strings. The first match is
   * converted with the same flag handling as getModelByName; if nothing matches, an exception is
   * thrown.
   */
  public Node getNodeByModel(String modelName, String version, String tag, String moduleId, boolean deep, boolean view) throws VelnonexException
  {
    WorkflowData workflowData = getWorkflowData(modelName, version, tag);
    for (WorkflowModuleData moduleData : workflowData.getModuleList())
    {
      if (moduleData.getModuleId().equals(moduleId))
      {
        return getNode(moduleData, deep, deep, deep, deep, deep, view);
      }
    }
    throw new VelnonexException("The module with the id '" + moduleId + "' in the model '" + modelName + "'" + NOT_FOUND);
  }

  /**
   * The transition map is keyed by target module id, optionally followed by "#" and a suffix. For
   * example, the key "12#2" yields target id 12. The entry keyed "0" is never emitted as a
   * connection. The connection id and the key prefix are parsed as Long, so non-numeric text
   * throws NumberFormatException.
   */
  private void addConnectionsToNode(Node node, Map<String, I_WorkflowTransition> transitionMap, boolean properties, boolean view)
  {
    for (Entry<String, I_WorkflowTransition> transitionEntry : transitionMap.entrySet())
    {
      I_WorkflowTransition transition = transitionEntry.getValue();
      if (!"0".equals(transitionEntry.getKey()))
      {
        Connection connection = new Connection();
        if (StringUtil.isSet(transition.getName()))
        {
          connection.setName(transition.getName());
        }
        connection.setId(Long.valueOf(transition.getConnectionID()));
        connection.setType(transition.getType());
        String key = transitionEntry.getKey();
        // the target id is the part of the key before '#'
        if (key.indexOf('#') >= 0)
        {
          key = key.substring(0, key.indexOf('#'));
        }
        connection.setTargetId(Long.valueOf(key));
        // Properties are attached only when requested and not empty, so an empty property set is
        // omitted rather than sent as an empty element.
        if (properties && transition.getProperties() != null && !transition.getProperties().isEmpty())
        {
          connection.setProperties(getProperties(transition.getProperties()));
        }
        node.getConnections().add(connection);

        // A view is produced only when the transition has junctures, so a straight connection gets
        // no view even when views are requested.
        if (view && transition.getStyleSheet() != null && !transition.getStyleSheet().getJunctures().isEmpty())
        {
          connection.setView(styleSheetToView(transition.getStyleSheet()));
        }

      }
    }
  }

  /**
   * Output links carry no id. If a link has several watch points, each one overwrites the previous
   * from and to ids, so the Link ends up with those of the last watch point.
   */
  private void addLinksToNode(Node node, Collection<DefaultWorkflowLink> links)
  {
    for (DefaultWorkflowLink workflowLink : links)
    {
      Link link = new Link();
      link.setModelName(workflowLink.getWorkflowName());
      link.setModelType(ModelType.fromValue(workflowLink.getWorkflowType()));
      if (workflowLink.getWatchPoints() != null)
      {
        for (I_WorkflowWatchPoint watchPoint : workflowLink.getWatchPoints())
        {
          link.setFromId(Long.parseLong(watchPoint.getFrom()));
          link.setToId(Long.parseLong(watchPoint.getTo()));
        }
      }
      node.getLinks().add(link);
    }
  }

  /**
   * Only a caller whose userOrGroup equals the module's owner may read a global module; anyone
   * else gets "Access not allowed!".
   */
  public Node getNodeByName(String name, String userOrGroup) throws VelnonexException
  {
    GlobalModuleData moduleData = IBISController.getInstance().getWorkflowEngine().getModuleData(name);
    if (!moduleData.getUser().equals(userOrGroup))
    {
      throw new VelnonexException("Access not allowed!");
    }
    return getNodeForGlobalModuleData(moduleData);
  }

  /**
   * Reads the module's own property handler by name and owner and converts it with getProperties.
   */
  private Properties getModulePropertiesByName(String name, String userOrGroup) throws VelnonexException
  {
    return getProperties(IBISController.getInstance().getPropertyHandlerForModule(name, userOrGroup, null));
  }

  /**
   * Each output flag works independently. Name, plain comment, id and parent id are set only when
   * their source text is set. The scope-out key becomes parentId, which mirrors the setParent step
   * in createModel. Language names become I18N entries, and language comments are appended after
   * the plain comment.
   */
  @SuppressWarnings("unused")
  private Node getNode(WorkflowModuleData moduleData, boolean outputProperties, boolean outputMetadata, boolean outputConnections, boolean outputConnectionProperties, boolean outputLinks, boolean view) throws VelnonexException
  {
    Node node = modelFactory.createNode();
    if (StringUtil.isSet(moduleData.getModuleName()))
    {
      node.setName(moduleData.getModuleName());
    }
    node.setType(typeMapping.getExternal(moduleData));
    if (StringUtil.isSet(moduleData.getComment()))
    {
      com.velnonex.ibis.external.base.Comment comment = new com.velnonex.ibis.external.base.Comment();
      comment.setValue(moduleData.getComment());
      node.getComments().add(comment);
    }
    if (StringUtil.isSet(moduleData.getModuleId()))
    {
      // Module ids are decimal strings, matching how createModel writes node.getId(), so ids
      // survive a round trip.
      node.setId(Long.valueOf(moduleData.getModuleId()));
    }
    if (StringUtil.isSet(moduleData.getScopeOutKey()))
    {
        node.setParentId(Long.parseLong(moduleData.getScopeOutKey()));
    }
    if (outputMetadata && moduleData.getMetadata() != null)
    {
      node.setMetadata(getMetaData(moduleData.getMetadata()));
    }
    if (outputProperties)
    {
      IBISPropertyHandler workflowProperties = moduleData.getWFModulePropertyHandler();
      Properties props = null;
      
      // Properties stored on the workflow module take precedence. Only when these are absent, and
      // the external type starts with "tw", are the module's own properties loaded by name and
      // owner.
      if (workflowProperties != null)
      {
          props = getProperties(workflowProperties);
      }
      else if (node.getType().startsWith("tw"))
      {
          props = getModulePropertiesByName(moduleData.getModuleName(),moduleData.getUser());
      }
      
      // An empty result is left unset, so the Node carries no properties element.
      if (props != null && !props.getProperties().isEmpty())
      {
        node.setProperties(props);
      }
    }

    for (Entry<String, String> languageNameEntry : moduleData.getLanguageNames().entrySet())
    {
      I18N i18n = new I18N();
      i18n.setLang(languageNameEntry.getKey().toString());
      i18n.setValue(languageNameEntry.getValue().toString());
      node.getI18NS().add(i18n);
    }

    for (Entry<String, String> languageCommentEntry : moduleData.getLanguageComments().entrySet())
    {
      com.velnonex.ibis.external.base.Comment comment = new com.velnonex.ibis.external.base.Comment();
      comment.setLang(languageCommentEntry.getKey().toString());
      comment.setValue(languageCommentEntry.getValue().toString());
      node.getComments().add(comment);
    }

    if (outputConnections)
    {
      addConnectionsToNode(node, moduleData.getModuleOutIds(), outputConnectionProperties, view);
    }
    if (view)
    {
      StyleSheet styleSheet = moduleData.getStyleSheet();
      if (styleSheet != null)
      {
        node.setView(styleSheetToView(styleSheet));
      }
    }
    if (outputLinks)
    {
      addLinksToNode(node, moduleData.getWorkflowLinkList());
    }
    return node;
  }
  
  /**
   * Global modules have no id, connections, links, metadata or view; besides name, type and
   * comment, only the module properties of "tw" types are filled in.
   */
  private Node getNodeForGlobalModuleData(GlobalModuleData globalModuleData) throws VelnonexException
  {
    Node node = modelFactory.createNode();
    if (StringUtil.isSet(globalModuleData.getModuleName()))
    {
      node.setName(globalModuleData.getModuleName());
    }
    node.setType(typeMapping.getExternal(globalModuleData));
    if (StringUtil.isSet(globalModuleData.getComment()))
    {
      com.velnonex.ibis.external.base.Comment comment = new com.velnonex.ibis.external.base.Comment();
      comment.setValue(globalModuleData.getComment());
      node.getComments().add(comment);
    }

    if (node.getType().startsWith("tw"))
    {
    	Properties props = getModulePropertiesByName(globalModuleData.getModuleName(),globalModuleData.getUser());
    	if (props != null && !props.getProperties().isEmpty())
  	  {
        node.setProperties(props);
  	  }
    }
    
    return node;
  }

  /**
   * With junctures, the returned view has no position of its own and one child view per juncture,
   * in order. Without junctures, the view carries only the position. The long casts are exact
   * because Point holds int coordinates.
   */
  private com.velnonex.ibis.external.model.View styleSheetToView(StyleSheet styleSheet)
  {
    com.velnonex.ibis.external.model.View view = new com.velnonex.ibis.external.model.View();

    if (!styleSheet.getJunctures().isEmpty())
    {
      for (Point p : styleSheet.getJunctures())
      {
        com.velnonex.ibis.external.model.View v = new com.velnonex.ibis.external.model.View();
        v.setX((long) p.getX());
        v.setY((long) p.getY());
        view.getViews().add(v);
      }
    }
    else
    {
      view.setX((long) styleSheet.getPosition().getX());
      view.setY((long) styleSheet.getPosition().getY());
    }
    return view;
  }

  /**
   * The inverse of styleSheetToView. Here both the position and the child views are applied if
   * both are present, whereas styleSheetToView only ever writes one of them.
   */
  private StyleSheet viewToStyleSheet(com.velnonex.ibis.external.model.View view)
  {
    StyleSheet styleSheet = new StyleSheet();
    if (view.getX() != null)
    {
      styleSheet.getPosition().setLocation(view.getX(), view.getY());
    }
    if (view.getViews() != null)
    {
      for (com.velnonex.ibis.external.model.View v : view.getViews())
      {
        Point p = new Point();
        p.setLocation(v.getX(), v.getY());
        styleSheet.getJunctures().add(p);
      }
    }
    return styleSheet;
  }

  /**
   * Converts each internal property in list order; getMetaData does the same but wraps the result
   * in a Metadata object.
   */
  private Properties getProperties(IBISPropertyHandler propertyHandler)
  {
    Properties properties = baseFactory.createProperties();
    for (IBISProperty ibisProperty : propertyHandler.getPropertyList())
    {
      properties.getProperties().add(getProperty(ibisProperty));
    }
    return properties;
  }

  private Metadata getMetaData(IBISPropertyHandler propertyHandler)
  {
    Metadata metaData = baseFactory.createMetadata();
    for (IBISProperty ibisProperty : propertyHandler.getPropertyList())
    {
      metaData.getProperties().add(getProperty(ibisProperty));
    }
    return metaData;
  }

  /**
   * The type name comes from the PropertyFactory registry, falling back to the simple class name.
   * A container yields nested Property objects as its content, built recursively, while any other
   * property yields its string value. fillProperties tells these two shapes apart by the first
   * content item.
   */
  private Property getProperty(IBISProperty ibisProperty)
  {
    Property property = baseFactory.createProperty();
    property.setName(ibisProperty.getName());
    String type = PropertyFactory.getInstance().getTypeForClass(ibisProperty.getType());
    if (type == null)
    {
      type = ibisProperty.getType().getSimpleName();
    }
    property.setType(type);
    String value = ibisProperty.getStringValue();
    if (ibisProperty instanceof ContainerProperty)
    {
      for (IBISProperty ibisSubProperty : ((ContainerProperty) ibisProperty).getPropertyArray())
      {
        property.getContent().add(getProperty(ibisSubProperty));
      }
    }
    else
    {
      property.getContent().add(value);
    }
    return property;
  }

  /**
   * Fills in only the header fields. ModelType.fromValue is the conversion that getModelIfExist
   * guards against for business workflows. The plain comment comes before any language comments,
   * and the version is set only when it is non-empty.
   */
  private Model getModel(WorkflowData workflowData)
  {
    Model model = modelFactory.createModel();
    model.setName(workflowData.getWorkflowName());
    model.setType(ModelType.fromValue(workflowData.getWorkflowType()));
    model.setGroup(workflowData.getWorkflowGroupName());
    if (StringUtil.isSet(workflowData.getComment()))
    {
      com.velnonex.ibis.external.base.Comment comment = new com.velnonex.ibis.external.base.Comment();
      comment.setValue(workflowData.getComment());
      model.getComments().add(comment);
    }
    for (Entry<String, String> languageCommentEntry : workflowData.getLanguageComments().entrySet())
    {
      com.velnonex.ibis.external.base.Comment comment = new com.velnonex.ibis.external.base.Comment();
      comment.setLang(languageCommentEntry.getKey().toString());
      comment.setValue(languageCommentEntry.getValue().toString());
      model.getComments().add(comment);
    }
    if (StringUtil.isSet(workflowData.getVersion()))
    {
      model.setVersion(workflowData.getVersion());
    }

    return model;
  }

  public ProcessList getProcessByWorkflowName(String user, String workflowName) throws DatatypeConfigurationException, VelnonexException
  {
    // The running processes are refreshed first so that the queue log read next reflects current
    // states.
    IBISTransactionManager.getInstance().fillRunningProcesses();
    return getProcess(IBISController.getInstance().getLoggerInstance().logsDAO.getQueueLogData(workflowName));
  }

  /**
   * Same as the name-based overload, but selects queue log entries by process id.
   */
  public ProcessList getProcessByWorkflowName(String user, long processId) throws DatatypeConfigurationException, VelnonexException
  {
    IBISTransactionManager.getInstance().fillRunningProcesses();
    return getProcess(IBISController.getInstance().getLoggerInstance().logsDAO.getQueueLogData(processId));
  }

  /**
   * Maps each queue log entry to a Process, using the next start time as the stop time. The node
   * id is taken from the combined module name-and-id file name.
   */
  private ProcessList getProcess(Collection<QueueData> queueDatas) throws DatatypeConfigurationException
  {
    ProcessList processList = new ProcessList();
    for (QueueData queueData : queueDatas)
    {
      com.velnonex.ibis.external.process.Process process = new com.velnonex.ibis.external.process.Process();
      process.setGlobalProcessId(queueData.getGlobalPId());
      process.setName(queueData.getWorkflowName());
      process.setProcessId(queueData.getProcessId());
      process.setStart(queueData.getStartTime());
      process.setStop(queueData.getNextStartTime());
      process.setStatus(getProcessStatus(queueData.getStatus()));
      if (StringUtil.isSet(queueData.getTagName()))
      {
        process.setTag(queueData.getTagName());
      }
      process.setOwner(queueData.getOwner());
      String moduleId = IBISFileHandler.getModuleIdFromFileName(queueData.getModuleNameAndId());
      process.setNodeId(Long.valueOf(moduleId));
      // For "Task Generator" entries whose file name does not end in ".xml", the task is the part
      // after the last separator. For example, "/in/job42.txt" gives "job42.txt". With no
      // separator, lastIndexOf returns -1, so the whole name is kept.
      if ("Task Generator".equals(queueData.getModuleType()))
      {
        String fileName = queueData.getFileName();
        if (!fileName.endsWith(".xml"))
        {
          fileName = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1);
          process.setTask(fileName);
        }
      }
      processList.getProcesses().add(process);
    }
    return processList;
  }

  /**
   * Only -15, -10 and -5 are mapped explicitly; every other value, including 0 and positive
   * numbers, becomes QUEUING.
   */
  private ProcessStatus getProcessStatus(int status)
  {
    if (status == -15)
    {
      return ProcessStatus.ERROR;
    }
    else if (status == -10)
    {
      return ProcessStatus.WAITING;
    }
    else if (status == -5)
    {
      return ProcessStatus.PROCESSING;
    }
    else
    {
      return ProcessStatus.QUEUING;
    }
  }

  public UserList getProcessEngineUsers(boolean showFullDetails)
  {
    return getUsers(IBISUserEngine.getInstance().getUsersList(), UserType.PROCESS_ENGINE_USER, showFullDetails);
  }

  public UserList getProcessUsers(String tenant) throws VelnonexException
  {
    try
    {
      // A new interface is obtained for the tenant on each call; only the message of an external
      // exception is carried over into the VelnonexException.
      ProcessUserSystemInterface pusInterface = ProcessUserSystemFactory.getInstance().newInterface(tenant);
      List<User> listOfUsers = pusInterface.getUserList();
      UserList ul = new UserList();
      ul.getUser().addAll(listOfUsers);
      return ul;
    }
    catch (VelnonexExternalException e)
    {
      throw new VelnonexException(e.getMessage());
    }
  }

  public User getProcessUserById(String tenant, String id) throws VelnonexException
  {
    try
    {
      ProcessUserSystemInterface pusInterface = ProcessUserSystemFactory.getInstance().newInterface(tenant);
      // The given id is used as the user name in the lookup.
      return pusInterface.getUserByName(id);
    }
    catch (VelnonexExternalException e)
    {
      throw new VelnonexException(e.getMessage());
    }
  }

  /**
   * Engine users always come first. Users from the process user system are appended unless the
   * configured server type is exactly the string "false".
   */
  public UserList getAllUsers(String tenant, boolean showFullDetails) throws VelnonexException
  {
    UserList technical = getProcessEngineUsers(showFullDetails);
    if (!"false".equals(ServerConfiguration.getProcessUserServerType()))
    {
      technical.getUser().addAll(getProcessUsers(tenant).getUser());
    }
    return technical;
  }

  /**
   * Skips entities of type "system". First and last names are set only when present. The
   * full-details branch maps role to title, inverts active into inactive, and reads the "Telefon"
   * attribute into telephone.
   */
  private UserList getUsers(Collection<IBISUserEntity> users, UserType type, boolean showFullDetails)
  {
    UserList userList = new UserList();
    for (IBISUserEntity ibisUserEntity : users)
    {
      if (!ibisUserEntity.getUserType().equals("system"))
      {
        User user = new User();
        user.setId(ibisUserEntity.getUserName());
        user.setEmail(ibisUserEntity.getEmail());
        user.setType(type);
        String firstName = ibisUserEntity.getAttr("FirstName");
        if (StringUtil.isSet(firstName))
        {
          user.setFirstName(firstName);
        }
        String lastName = ibisUserEntity.getAttr("LastName");
        if (StringUtil.isSet(lastName))
        {
          user.setLastName(lastName);
        }
        if (showFullDetails)
        {
          user.setTitle(ibisUserEntity.getRole());
          user.setInactive(!ibisUserEntity.isActive());
          user.setProcessRole(ibisUserEntity.getProcessRole());
          user.setUserGroup(ibisUserEntity.getUserGroup());
          user.setComment(ibisUserEntity.getAttr("Comment"));
          user.setFax(ibisUserEntity.getAttr("Fax"));
          user.setSms(ibisUserEntity.getAttr("Sms"));
          user.setTelephone(ibisUserEntity.getAttr("Telefon"));
        }

        userList.getUser().add(user);
      }
    }
    return userList;
  }

  public RoleList getPortalRoles(String tenant, String user) throws VelnonexException
  {
    RoleList roleList = new RoleList();
    try
    {
      ProcessUserSystemInterface pusInterface = ProcessUserSystemFactory.getInstance().newInterface(tenant);
      // A null user lists every role in the tenant; otherwise only that user's roles are listed.
      for (String roleName : user == null ? pusInterface.getAllRoles() : pusInterface.getAllRolesForUser(user))
      {
        Role role = new Role();
        role.setName(roleName);
        roleList.getRole().add(role);
      }
      return roleList;
    }
    catch (VelnonexExternalException e)
    {
      throw new VelnonexException(e.getMessage());
    }
  }

  public UserList getUsersForRole(String tenant, String role) throws VelnonexException
  {
    UserList userList = new UserList();
    // A null role returns an empty list without contacting the process user system.
    if (role != null)
    {
      try
      {
        ProcessUserSystemInterface pusInterface = ProcessUserSystemFactory.getInstance().newInterface(tenant);
        List<User> listOfUsers = pusInterface.getAllUsersForRole(role);
        userList.getUser().addAll(listOfUsers);
      }
      catch (VelnonexExternalException e)
      {
        throw new VelnonexException(e.getMessage());
      }
    }
    return userList;
  }

  public Result isUserInRole(String tenant, String user, String role) throws VelnonexException
  {
    Result r = new Result();
    // If either argument is null, the result is false and the process user system is not
    // contacted.
    if (user != null && role != null)
    {
      try
      {
        ProcessUserSystemInterface pusInterface = ProcessUserSystemFactory.getInstance().newInterface(tenant);
        r.setValue(pusInterface.isUserInRole(user, role));
      }
      catch (VelnonexExternalException e)
      {
        throw new VelnonexException(e.getMessage());
      }
    }
    else
    {
      r.setValue(false);
    }
    return r;
  }
  /**
   * Returns the text form of the current server version.
   */
  public String getIsVersion(){
      IBISVersion isVersion = IBISVersion.getActualVersion();
      return isVersion.toString();     
  }
  /**
   * Delegates to the cluster information processor for the given user and returns its text
   * unchanged.
   */
  public String getClusterInfo(String user) throws VelnonexException{
      GetClusterInformationProcessor gip = new GetClusterInformationProcessor();
      String clusterinfo = "";
        clusterinfo = gip.getClusterInfoToRest(user);      
      return clusterinfo;
  }
  
  /**
   * Returns the server configuration map as produced by the server information processor.
   */
  public Map<String, String> getServerInfo(){
	  GetServerInformationProcessor gip = new GetServerInformationProcessor();
      return gip.getServerConfigInformation();
  }
  
  /**
   * Returns the memory statistics text produced by the utilities handler.
   */
  public String getFreeMemory(){
      String freeMemory = "";
      freeMemory =  IBISUtilsHandler.getMemoryStatisticToRest();
    return freeMemory; 
    }

}
