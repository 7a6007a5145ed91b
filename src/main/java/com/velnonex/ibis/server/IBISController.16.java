package com.velnonex.ibis.server;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.connectionController.IBISConnectionController;
import com.velnonex.ibis.server.data.EDIUserData;
import com.velnonex.ibis.server.data.EDIUserMetadata;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.NameChecker;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IBISController implements Serializable
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);
  private ThreadLocal<ThreadLocalData> threadLocalData;
  private boolean myFreeDiscSpaceIsOK = false;
  private long myFreeDiscSpaceLastReadTime = 0L;
  private long myMinimumFreeBytesOnDisk = 0L;
  
  private ServerComponentRegistry registry;

  private EDIUserMetadata extractMetaDataForRuleName(String ruleName)
  {
      List<EDIUserMetadata> ruleMetaData= getInstance().getLoggerInstance().logsDAO.getEDIUserMetadata(ruleName);
      if(ruleMetaData.isEmpty())
        ruleMetaData.add(new EDIUserMetadata(ruleName, new EDIUserData(), Long.parseLong("0")));
      
      return ruleMetaData.get(0);
  }

  private boolean isSchemaExistsForRuleName(String srcRuleNameWithExtension)
  {
    boolean result=false;
    String srcRuleName = srcRuleNameWithExtension.substring(0,srcRuleNameWithExtension.length()-4);
    String[] schemasNameWithPostfix = {"-longTags.xsd","-longTags-rd.xsd","-longTags-vb.xsd","-shortTags.xsd","-shortTags-rd.xsd","-shortTags-vb.xsd"};
    for(String schemaNameWithPostfix:schemasNameWithPostfix)
    {
      if(registry.getDataFacade().getEDIDataFacade().existsSchema(srcRuleName+schemaNameWithPostfix))
      {
        result=true;
        break;
      }
    }
    return result;
  }

  public String extractAndCheckSwitchUserGroup(String userName, String objectName) throws VelnonexException
  {
    String switchUserGroup = extractSwitchUserGroup(objectName);
    if(null!= switchUserGroup)
    {
      IBISUserEngine.getInstance().throwExceptionIfUserHasNotGivenAdditionalUserGroup(userName, switchUserGroup);
    }
    return switchUserGroup;
  }


  protected String extractSwitchUserGroup(String objectName)
  {
    String switchUserGroup = null;
    if(null!= objectName)
    {
      int indexSwitchUserGroup = objectName.indexOf("@@@SwitchUserGroup");
      if(indexSwitchUserGroup!=-1)
      {
        switchUserGroup = objectName.substring(indexSwitchUserGroup+"@@@SwitchUserGroup".length(), objectName.length());
        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("getObjectList: switchUserGroup="+switchUserGroup);
        }
      }
    }
    return switchUserGroup;
  }


  public String stripSwitchUserGroupFromObjectName(String objectName)
  {
    String strippedObjectName = objectName;
    if(null!= objectName)
    {
      int indexSwitchUserGroup = objectName.indexOf("@@@SwitchUserGroup");
      if(indexSwitchUserGroup!=-1)
      {
        strippedObjectName = objectName.substring(0,indexSwitchUserGroup);
        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("getObjectList: modified objectName="+strippedObjectName);
        }
      }
    }
    return strippedObjectName;
  }

  
  public static String encodeSwitchUserGroup(String source,String switchUserGroupName)
  {
    return source+"@@@SwitchUserGroup"+switchUserGroupName;
  }
  
  private void addModuleObjectListForPluginType(Vector<String> returnVector, String userName, String objectName)
  {
    String[] data = objectName.split("###");
    String params = data[0];
    String[] requestParams = params.split("@@@");
    String pluginTypeName = requestParams[0];
    String wfNameToLinkTo = requestParams[1];
    ModelDataFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    WorkflowData dataOfWFToLinkTo = mdf.getWorkflowData(new WorkflowName(NameChecker.check(wfNameToLinkTo)));    
    String userOfWFToLinkTo = (dataOfWFToLinkTo != null ? dataOfWFToLinkTo.getUser() : "");
    IBISUserEntity user = IBISUserEngine.getInstance().getUser(userName);
    Set<String> allowedUserAndUserGroupList;
    
    //If the owner of the WF to which the module shall be linked is one of the user's additional usergroups,
    //then only that owner (and if existing, its usergroup) is checked.
    //Otherwise the user, his usergroup and super usergroup (and his additional usergroups) are checked.
    if (user.hasAdditionalUserGroups() && user.getAdditionalUserGroups().contains(userOfWFToLinkTo))
    {
      allowedUserAndUserGroupList = new HashSet<String>();
      allowedUserAndUserGroupList.add(userOfWFToLinkTo);
      IBISUserEntity groupOfWFToLinkTo = IBISUserEngine.getInstance().getUserGroup(userOfWFToLinkTo);
      if (groupOfWFToLinkTo != null && StringUtil.isSet(groupOfWFToLinkTo.getUserGroup()))
      {
        allowedUserAndUserGroupList.add(groupOfWFToLinkTo.getUserGroup());
      }
    }
    else
    {
      allowedUserAndUserGroupList = new HashSet<String>(IBISUserEngine.getInstance().getUserAndUserGroupAndSuperUserGroup(userName));
      if (user.hasAdditionalUserGroups() && !userName.equals(userOfWFToLinkTo))
      {
        allowedUserAndUserGroupList.addAll(IBISUserEngine.getInstance().getAdditionalGroupsForUser(userName));
      }
    }

    
    Map<String,String> cachedWorkflowNameModulePropertyValues = new HashMap<String,String>();
    for (String userOrGroupName : allowedUserAndUserGroupList)
    {
      Set<WorkflowData> workflowDataList = mdf.getWorkflowsForUser(userOrGroupName);
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("addModuleObjectListForPluginType: Checking " + workflowDataList.size() + " workflows of user '" + userOrGroupName + "' if they contain a workflow connector link to workflow '" + wfNameToLinkTo + "'");
      }
      findLinkingWorkFlows(returnVector, pluginTypeName, wfNameToLinkTo,workflowDataList, cachedWorkflowNameModulePropertyValues);
    }
  }

  
  private void findLinkingWorkFlows(Vector<String> returnVector, String pluginTypeName, String wfNameToLinkTo, Collection<WorkflowData> workflowDataList,Map<String, String> cachedWorkflowNameModulePropertyValues)
  {
    ModelDataFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    for (WorkflowData wfData : workflowDataList)
    {         
      if ("technical".equals(wfData.getWorkflowType()) ) // this will add technical only
      {
        for (WorkflowModuleData wfModuleData : wfData.getModuleList())
        {
          if(pluginTypeName.equals(wfModuleData.getPluginName()))
          {            
            String workflowNameModulePropertyValue = null;
            if(cachedWorkflowNameModulePropertyValues.containsKey(wfModuleData.getModuleName()))
            {
              workflowNameModulePropertyValue = cachedWorkflowNameModulePropertyValues.get(wfModuleData.getModuleName());
            }
            else
            {
              IBISPropertyHandler mProps = mdf.getModuleProperties(wfModuleData.getModuleNameObject());
              if(mProps!= null)
              {
                workflowNameModulePropertyValue = mProps.getProperty("WorkflowName");
              }
              cachedWorkflowNameModulePropertyValues.put(wfModuleData.getModuleName(), workflowNameModulePropertyValue);
            }
            if(wfNameToLinkTo.equals(workflowNameModulePropertyValue))
            {
              returnVector.add(wfData.getWorkflowName()+"@@@"+wfModuleData.getModuleNameAndId());
            }
          }
        }
      }
    }
  }

  /* sets the given thread local data for the current Thread
   */
  public void setCurrentThreadLocalData(ThreadLocalData threadLocalData)
  {
    if(this.threadLocalData == null)
    {
      initThreadLocalDataObject();
    }
    this.threadLocalData.set(threadLocalData);
  }  
  
  public ThreadLocalData getCurrentThreadThreadLocalData()
  {
    if(this.threadLocalData == null)
    {
      initThreadLocalDataObject();
    }
    return this.threadLocalData.get();
  }
  
  private void initThreadLocalDataObject()
  {
    threadLocalData = new ThreadLocal<ThreadLocalData>()
    {
      @Override
      protected ThreadLocalData initialValue()
      {
        return new ThreadLocalData();
      }
    };    
  }
  
  private void destroyThreadLocalDataObject()
  {
    if(threadLocalData!= null)
    {
      threadLocalData.remove();
      threadLocalData = null;
    }
  }

  public void checkFreeDiscSpace() throws VelnonexException
  {
    if(myMinimumFreeBytesOnDisk == 0)
    {
      myMinimumFreeBytesOnDisk = ServerConfiguration.getFreeDiscSpaceInMB() * 1024 * 1024;
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("checkFreeDiscSpace: myMinimumFreeMBOnDisk="+myMinimumFreeBytesOnDisk);
      }
    }
    long currentTime = System.currentTimeMillis();
    if( !(myFreeDiscSpaceIsOK) || currentTime-myFreeDiscSpaceLastReadTime > 60000)
    {
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("checkFreeDiscSpace: begin ...");
      }
      try
      {
        File ibisHomeDirOrDriveToCheck = new File(IBISController.getIBISRootDirectory());
        long freeBytesOnDisk = ibisHomeDirOrDriveToCheck.getUsableSpace();
        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("checkFreeDiscSpace: freeBytes limit="+myMinimumFreeBytesOnDisk+", freeBytesOnDisk="+freeBytesOnDisk);
        }
        myFreeDiscSpaceIsOK=(freeBytesOnDisk > myMinimumFreeBytesOnDisk);
        myFreeDiscSpaceLastReadTime = currentTime;
      }
      catch(Exception ex)
      {
        if(Tracer.isDebugEnabled())
        {
          Tracer.debug("checkFreeDiscSpace: exception ignored ...", ex);
        }
        myFreeDiscSpaceIsOK=true;
      }
      if(Tracer.isDebugEnabled())
      {
        Tracer.debug("checkFreeDiscSpace: end ... myFreeDiscSpaceIsOK="+myFreeDiscSpaceIsOK);
      }
    }
    if(!(myFreeDiscSpaceIsOK))
    {
      throw new VelnonexException("NotEnoughSpaceOnDisk", (myMinimumFreeBytesOnDisk/1024/1024) + "MB" );
    }
  }

  public boolean isMaintenanceMode(){
    return ServerConfiguration.isMaintenanceMode() || getNodeConfiguration().isLocalMaintenanceMode();
  }

  private void retryFaultyWebservice(String modulename) throws VelnonexException {
    Tracer.debugf("retryFaultyWebservice: for Module:", modulename);
    ModelDataFacade mdf =  ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    GlobalModuleData moduleData = mdf.getModuleData(new ModuleName(modulename));
    WorkflowData workflowData = mdf.getWorkflowData(new WorkflowName(moduleData.getWorkflowName()));
    //unregister first, then register again
    getListenerEngineInstance().unregisterWebService(new WorkflowModuleData(moduleData), moduleData.getWorkflowName());
    getListenerEngineInstance().registerWebService(new WorkflowModuleData(moduleData), workflowData, true);
  }

  private String checkConnection(String objectName) throws VelnonexException, IOException
  {
    URL urlServer = null;
    int httpResponseCode=0;
    String url = objectName;

    if (url.contains("ldap"))
    {
        return "";
    }
    else
    {
        urlServer = new URL(url);
        HttpURLConnection connection = null;
        connection = (HttpURLConnection) urlServer.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);

        try
        {
             httpResponseCode = connection.getResponseCode();
             if(connection!= null)
             {
                 connection.disconnect();
             }
        }
        catch (Exception e) {}

        if(httpResponseCode == 404 || httpResponseCode == 503 || httpResponseCode == 0 )
        {
            return "503";
        }
        else if(httpResponseCode == 200)
        {
            try
            {
               ProcessUserSystemInterface processUserInterface = ProcessUserSystemFactory.getInstance().newInterface("TestConnection");

               if (processUserInterface != null)
               {
                  processUserInterface.testProcessUserSystemConnection();
               }
               return  "";
            }
            catch(VelnonexExternalException e)
            {
                return "401";
            }

        }
        return "503";
    }
  }

  private void updateConnectionManager(String propertyName,IBISProperty newProp)
  {
    if(Tracer.isDebugEnabled())
    {
      Tracer.debug("UpdateConnectionManager");
    }

    if ( (   propertyName.equals("PortalServer")
          || propertyName.equals("ProcessUserServer")
          || "SMTPProperties".equals(propertyName)
          || "MonitoringSMTPProperties".equals(propertyName))
          && newProp instanceof MapProperty)
    {
      LinkedHashMap<String,IBISProperty> newValueMap = ((LinkedHashMap<String,IBISProperty>) newProp.getValue());
      for(Map.Entry<String,IBISProperty> entrySet:newValueMap.entrySet())
      {
        String newKey = entrySet.getKey();
        storeConnectionProperties(propertyName, newKey);
      }
    }
  }

  private void storeConnectionProperties(String propertyName, String newKey)
  {
    if ("SMTPProperties".equals(propertyName) && "ErrorActive".equals(newKey))
    {
      IBISConnectionController.workflowErrorEmailConnections();
    }
    else if ("MonitoringSMTPProperties".equals(propertyName) && "MonitoringActive".equals(newKey))
    {
      IBISConnectionController.monitoringEmailConnections();
    }
    else if ((propertyName.equals("PortalServer")) && (newKey.equals("PortalServerType")))
    {
      IBISConnectionController.displayPortalConnections();
    }
    else if ((propertyName.equals("ProcessUserServer")) && (newKey.equals("ProcessUserType")))
    {
      IBISConnectionController.displayProcessUserConnection();
    }
  }
  
}
