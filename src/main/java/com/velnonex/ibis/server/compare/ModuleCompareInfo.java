/*
 * Compares one module's metadata on the local IBIS with the same module on a remote IBIS and
 * returns the differences as an XStream-serialized map. The module fields set through the setters
 * select the module. doFetchAndCompare loads the local metadata through ModuleCompareHelper and
 * fetches the remote metadata with a GET to "/modules". generateCompareMapData merges both into
 * group -> type -> list of per-module CompareResult lists. Local data is inserted first, then
 * server data is matched into it by module name, so the server pass depends on the local pass
 * having run.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.http.message.BasicNameValuePair;
import org.restlet.data.Method;

public class ModuleCompareInfo extends AbstractCompareInfo {

  /** LoggerManager */
  static final IBISTracer TRACER = IBISTracer.getTracer(ModuleCompareInfo.class);

  /**
   * Compare type stamped on every CompareResult built here, whether it comes from local or server
   * data.
   */
  private static final String TYPE = "moduleInfo";
  /**
   * moduleUser and sourceTag are used only by the local lookup; the remote request sends
   * userScope, type, group, name and version.
   */
  private String moduleGroup;
  private String moduleUser;
  private String moduleType;
  private String moduleName;
  private String moduleVersion;
  private String userScope;
  private String sourceTag;

  public String getSourceTag() {
    return sourceTag;
  }

  public void setSourceTag(String sourceTag) {
    this.sourceTag = sourceTag;
  }

  public String getModuleGroup() {
    return moduleGroup;
  }
  public void setModuleGroup(String moduleGroup) {
    this.moduleGroup = moduleGroup;
  }

  public String getModuleUser() {
    return moduleUser;
  }
  public void setModuleUser(String moduleUser) {
    this.moduleUser = moduleUser;
  }

  public String getModuleType() {
    return moduleType;
  }
  public void setModuleType(String moduleType) {
    this.moduleType = moduleType;
  }

  public String getModuleName() {
    return moduleName;
  }
  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public String getModuleVersion() {
    return moduleVersion;
  }
  public void setModuleVersion(String moduleVersion) {
    this.moduleVersion = moduleVersion;
  }

  public String getUserScope() {
    return userScope;
  }
  public void setUserScope(String userScope) {
    this.userScope = userScope;
  }

  @Override
  public CompareResponse doFetchAndCompare() throws VelnonexException {
    try {
      // The local side is read in-process; the remote side is read over REST, and only its
      // response body string takes part in the comparison.
      String sourceModuleData = new ModuleCompareHelper().getModuleInformation(moduleUser, moduleGroup, moduleType, moduleName, moduleVersion, sourceTag);
      CompareResponseData targetModuleData = new IBISRESTClient().callRemoteProcessEngine(createConnectionData());
      // Either argument may be null, and a null side simply contributes nothing to the merged map.
      String moduleCompareOutput = generateCompareMapData(sourceModuleData, targetModuleData.getResponseData());
      return prepareCompareResponse(moduleCompareOutput);
    } catch (XMLStreamException ex) {
      TRACER.error("Invalid data", ex);
      throw new VelnonexException("Invalid data", ex);
    } catch (Exception ex) {
      TRACER.error("Error while getting the data for module compare", ex);
      throw new VelnonexException("Error while getting the data for module compare", ex);
    }
  }

  /**
   * Prepares the CompareResponse Object
   * @param moduleCompareOutput
   * @return CompareResponse Object
   */
  private CompareResponse prepareCompareResponse(String moduleCompareOutput) {
    CompareResponse responseObject = new CompareResponse();
    responseObject.setResponseBody(moduleCompareOutput);
    // The compare area from the base class tags the response, so the caller can tell which kind of
    // comparison produced the body.
    responseObject.setResponseType(getCompareArea());
    return responseObject;
  }

  /**
   * Creates the connection data for the local or remote process engine
   * @return the connection data
   */
  private RemoteConnectionData createConnectionData() {
    RemoteConnectionData connectionData = new RemoteConnectionData();
    // The remote endpoint is the configured base URL plus "/modules", read with GET using the base
    // class's credentials and TLS store settings.
    connectionData.setUrl(getUrl() + "/modules");
    connectionData.setMethod(Method.GET);
    connectionData.setUserName(getUsername());
    connectionData.setPassword(getPassword());
    connectionData.setServerAuth(isServerAuth());
    connectionData.setClientAuth(isClientAuth());
    connectionData.setTrustStore(getTrustStore());
    connectionData.setKeyStore(getKeyStore());
    connectionData.setKeyStorePassword(getKeyStorePassword());
    // These values become request parameters and pick the module on the remote engine; a null
    // field is passed along as a null value.
    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    params.add(new BasicNameValuePair("userscope", userScope));
    params.add(new BasicNameValuePair("type", moduleType));
    params.add(new BasicNameValuePair("group", moduleGroup));
    params.add(new BasicNameValuePair("name", moduleName));
    params.add(new BasicNameValuePair("version", moduleVersion));
    connectionData.setParams(params);
    return connectionData;
  }

  /**
   * Creates map from the module metadata retrieved from the local and remote IBIS
   * @param moduleLocalData - module metadata retrieved from the local IBIS
   * @param moduleServerData - module metadata retrieved from the remote IBIS
   * @return the module compare metadata
   */
  public String generateCompareMapData(String moduleLocalData, String moduleServerData) {

    // The maps start empty so that a null input string leaves that side empty rather than null.
    HashMap<String, HashMap<String, HashMap<String, String>>> typeOfModulesLocal = new HashMap<String, HashMap<String, HashMap<String, String>>>();
    HashMap<String, HashMap<String, HashMap<String, String>>> typeOfModulesServer = new HashMap<String, HashMap<String, HashMap<String, String>>>();
    HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> result = new HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>>();

    if (null != moduleLocalData) {
      // The serialized data is expected to be type name -> module key -> attribute map; the
      // unchecked cast fails on the first wrong-typed access, not here.
      typeOfModulesLocal = (HashMap<String, HashMap<String, HashMap<String, String>>>) XStreamUtil.getDeserializedObjectWithStaxDriver(moduleLocalData);
    }

    if (null != moduleServerData) {
      typeOfModulesServer = (HashMap<String, HashMap<String, HashMap<String, String>>>) XStreamUtil.getDeserializedObjectWithStaxDriver(moduleServerData);
    }

    // Local data must go in first: the server pass finds existing rows by their local "Name" value
    // and fills in remote values beside them.
    if (null != typeOfModulesLocal && !typeOfModulesLocal.isEmpty()) {
      addLocalDataToMap(typeOfModulesLocal, result);
    }

    if (null != typeOfModulesServer && !typeOfModulesServer.isEmpty()) {
      addServerDataToMap(typeOfModulesServer, result);
    }

    // The result is serialized with the same StAX-based XStream helper used for reading, so the
    // caller gets XML text, not the map.
    return XStreamUtil.getSerializedObjectWithStaxDriver(result);
  }

  /**
   * Adds the local data to the map
   * @param typeOfModulesLocal
   * @param result
   */
  private void addLocalDataToMap(HashMap<String, HashMap<String, HashMap<String, String>>> typeOfModulesLocal,
      HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> result) {
    // The outer key is only used to reach the inner map; grouping in the result comes from the
    // WFGroupName and WFTypeName attributes, not from the map keys.
    for (Map.Entry<String, HashMap<String, HashMap<String, String>>> typeDetail : typeOfModulesLocal.entrySet()) {
      HashMap<String, HashMap<String, String>> nameOfModulesLocal = typeOfModulesLocal.get(typeDetail.getKey());
      for (Map.Entry<String, HashMap<String, String>> nameDetail : nameOfModulesLocal.entrySet()) {
        HashMap<String, String> moduleDetails = nameOfModulesLocal.get(nameDetail.getKey());
        String group = moduleDetails.get("WFGroupName");
        String type = moduleDetails.get("WFTypeName");
        // Three cases: no entry for the group yet, group present but type missing, or both
        // present, in which case this module's list is appended to the type's list.
        if (result.get(group) == null) {
          // Each module becomes one list of CompareResult rows holding only local values; remote
          // values are filled in later by the server pass.
          ArrayList<CompareResult> listCompareResult = generateCompareListObject(moduleDetails);
          ArrayList<ArrayList<CompareResult>> moduleNames = new ArrayList<ArrayList<CompareResult>>();
          moduleNames.add(listCompareResult);
          HashMap<String, ArrayList<ArrayList<CompareResult>>> typeModule = new HashMap<String, ArrayList<ArrayList<CompareResult>>>();
          typeModule.put(type, moduleNames);
          result.put(group, typeModule);
        } else if (result.get(group).get(type) == null) {
          ArrayList<CompareResult> listCompareResult = generateCompareListObject(moduleDetails);
          ArrayList<ArrayList<CompareResult>> moduleNAmes = new ArrayList<ArrayList<CompareResult>>();
          moduleNAmes.add(listCompareResult);
          result.get(group).put(type, moduleNAmes);
        } else if (result.get(group) != null && result.get(group).get(type) != null) {
          ArrayList<CompareResult> listCompareResult = generateCompareListObject(moduleDetails);
          result.get(group).get(type).add(listCompareResult);
        }
      }
    }
  }

  /**
   * Adds the server's data to map
   * @param typeOfModulesServer
   * @param result
   */
  private void addServerDataToMap(HashMap<String, HashMap<String, HashMap<String, String>>> typeOfModulesServer,
      HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> result) {
    // This mirrors the local pass, but each module goes through addServerDataIfDoesNotExist so
    // that it can merge into a matching local row list.
    for (Map.Entry<String, HashMap<String, HashMap<String, String>>> typeDetail : typeOfModulesServer.entrySet()) {
      HashMap<String, HashMap<String, String>> nameOfModulesServer = typeOfModulesServer.get(typeDetail.getKey());
      for (Map.Entry<String, HashMap<String, String>> nameDetail : nameOfModulesServer.entrySet()) {
        HashMap<String, String> moduleDetails = nameOfModulesServer.get(nameDetail.getKey());
        String group = moduleDetails.get("WFGroupName");
        String type = moduleDetails.get("WFTypeName");
        // The inner map key is passed along because the match uses the key rather than the
        // module's "Name" attribute.
        addServerDataIfDoesNotExist(result, nameDetail, moduleDetails, group, type);
      }
    }
  }

  /**
   * Adds the server data to map if the data does not already 
   * exist
   * @param result
   * @param nameDetail
   * @param moduleDetails
   * @param group
   * @param type
   */
  private void addServerDataIfDoesNotExist(HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> result,
      Map.Entry<String, HashMap<String, String>> nameDetail, HashMap<String, String> moduleDetails, String group,
      String type) {
    // With no group or no type yet, the server module cannot match any local module, so it is
    // stored as a server-only row list.
    if (result.get(group) == null) {
      ArrayList<CompareResult> listCompareResult = generateCompareListObjectServer(moduleDetails);
      ArrayList<ArrayList<CompareResult>> moduleNames = new ArrayList<ArrayList<CompareResult>>();
      moduleNames.add(listCompareResult);
      HashMap<String, ArrayList<ArrayList<CompareResult>>> typeModule = new HashMap<String, ArrayList<ArrayList<CompareResult>>>();
      typeModule.put(type, moduleNames);
      result.put(group, typeModule);
    } else if (result.get(group).get(type) == null) {
      ArrayList<CompareResult> listCompareResult = generateCompareListObjectServer(moduleDetails);
      ArrayList<ArrayList<CompareResult>> moduleNames = new ArrayList<ArrayList<CompareResult>>();
      moduleNames.add(listCompareResult);
      result.get(group).put(type, moduleNames);
    } else if (result.get(group) != null && result.get(group).get(type) != null) {
      // Search the type's row lists for a "Name" row whose local value equals this server module's
      // inner map key.
      ArrayList<ArrayList<CompareResult>> listCompareResultLocal = result.get(group).get(type);
      int i = 0;
      boolean resultExists = false;
      for (ArrayList<CompareResult> compareResults : listCompareResultLocal) {
        for (CompareResult compareResult : compareResults) {
          // Rows built from server data have no local result, so an earlier server-only list is
          // never matched and a second one with the same name is appended.
          if (null != compareResult.getLocalResult() && compareResult.getCompareName().equals("Name") &&
              compareResult.getLocalResult().equals(nameDetail.getKey())) {
            resultExists = true;
            break;
          }
        }
        if (resultExists) {
          break;
        }
        // i is incremented only after a list fails to match, so on a match it holds that list's
        // index; without a match it ends equal to the list size.
        i++;
      }
      // resultExists and i together decide whether remote values are merged into list i or a new
      // server-only list is appended.
      addFinalDataToMap(result, moduleDetails, group, type, listCompareResultLocal, resultExists, i);
    }
  }

  /**
   * Verifies whether the data needs to be added to the final
   * module compare results map
   * @param result
   * @param moduleDetails
   * @param group
   * @param type
   * @param listCompareResultLocal
   * @param resultExists
   * @param i
   */
  private void addFinalDataToMap(HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> result,
      HashMap<String, String> moduleDetails, String group, String type,
      ArrayList<ArrayList<CompareResult>> listCompareResultLocal, boolean resultExists,
      int i) {
    // The size check guards the index; when resultExists is true, i always points at the matched
    // list.
    if (resultExists && listCompareResultLocal.size() > i) {
      ArrayList<CompareResult> compareResults = listCompareResultLocal.get(i);
      for (CompareResult compareResult : compareResults) {
        // Only rows already present from the local side get remote values; server attributes with
        // no local row are not added.
        for (Map.Entry<String, String> key : moduleDetails.entrySet()) {
          if (compareResult.getCompareName().equals(key.getKey())) {
            compareResult.setRemoteResult(key.getValue());
            // Example: local Version "2" and server Version "3" give similar false, and local Name
            // "OrderFlow" with server Name "OrderFlow" gives true. A null local value gives false.
            compareResult.setSimilar((null != compareResult.getLocalResult() && compareResult.getLocalResult().equals(compareResult.getRemoteResult())) ? true : false);
            break;
          }
        }
      }
    }
    // Example: a server module in an existing group and type with no local counterpart becomes a
    // new row list holding only remote values.
    if (!resultExists) {
      ArrayList<CompareResult> listCompareResult = generateCompareListObjectServer(moduleDetails);
      result.get(group).get(type).add(listCompareResult);
    }
  }

  /**
   * Generates the list for the local compare data
   * @param moduleDetails
   * @return the list of compare results
   */
  private ArrayList<CompareResult> generateCompareListObject(HashMap<String, String> moduleDetails) {
    // The "Name" row is always placed first, followed by the other attributes in HashMap order.
    ArrayList<CompareResult> compareResultList = new ArrayList<CompareResult>();
    CompareResult compareLocalNameResult = new CompareResult();
    compareLocalNameResult.setCompareName("Name");
    compareLocalNameResult.setLocalResult(moduleDetails.get("Name"));
    compareLocalNameResult.setCompareType(TYPE);
    // Similarity is taken from whatever remote value the new row carries; the real comparison
    // happens when server data is merged in addFinalDataToMap.
    compareLocalNameResult.setSimilar((null != compareLocalNameResult.getRemoteResult() && compareLocalNameResult.getLocalResult().equals(compareLocalNameResult.getRemoteResult())) ? true : false);
    compareResultList.add(compareLocalNameResult);
    for (Map.Entry<String, String> details : moduleDetails.entrySet()) {
      if (!details.getKey().equals("Name")) {
        CompareResult compareResult = new CompareResult();
        compareResult.setCompareName(details.getKey());
        compareResult.setLocalResult(details.getValue());
        compareResult.setCompareType(TYPE);
        compareResult.setSimilar((null != compareResult.getRemoteResult() && compareResult.getLocalResult().equals(compareResult.getRemoteResult())) ? true : false);
        compareResultList.add(compareResult);
      }
    }
    return compareResultList;
  }

  /**
   * Generates the list from the server compare data
   * @param moduleDetails
   * @return the list of compare results
   */
  private ArrayList<CompareResult> generateCompareListObjectServer(HashMap<String, String> moduleDetails) {
    // Same row layout as the local builder, with "Name" first, but values go into the remote
    // result.
    ArrayList<CompareResult> compareResultList = new ArrayList<CompareResult>();
    CompareResult compareServerNameResult = new CompareResult();
    compareServerNameResult.setCompareName("Name");
    compareServerNameResult.setRemoteResult(moduleDetails.get("Name"));
    compareServerNameResult.setCompareType(TYPE);
    // Similarity depends on the row's local value, which this builder never sets.
    compareServerNameResult.setSimilar((null != compareServerNameResult.getLocalResult() && compareServerNameResult.getLocalResult().equals(compareServerNameResult.getRemoteResult())) ? true : false);
    compareResultList.add(compareServerNameResult);
    for (Map.Entry<String, String> details : moduleDetails.entrySet()) {
      if (!details.getKey().equals("Name")) {
        CompareResult compareResult = new CompareResult();
        compareResult.setCompareName(details.getKey());
        compareResult.setRemoteResult(details.getValue());
        compareResult.setCompareType(TYPE);
        compareResult.setSimilar((null != compareResult.getLocalResult() && compareResult.getLocalResult().equals(compareResult.getRemoteResult())) ? true : false);
        compareResultList.add(compareResult);
      }
    }
    return compareResultList;
  }
}
