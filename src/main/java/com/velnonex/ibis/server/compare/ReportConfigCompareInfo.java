/*
 * Compares one report's configuration on the local IS with the same report on a remote IS and
 * returns a serialized list of per-report CompareResult lists. doFetchAndCompare loads the local
 * data through CompareHelper and fetches the remote data with a GET to the compare area's
 * "/detail" path. generateInfoInCompareResultObject builds one row list for each local report. It
 * then walks the server reports, either merging their fields into the matching local list or
 * adding a server-only list. A name-indexed map shared between the two passes is what links server
 * reports to local lists.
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

public class ReportConfigCompareInfo extends AbstractCompareInfo {

  /** LoggerManager */
  static final IBISTracer TRACER = IBISTracer.getTracer(ReportConfigCompareInfo.class);
  /**
   * Compare type set on rows built from full report field lists.
   */
  private static final String REPORT_CONTENT = "reportInfo";
  private String reportName;
  private String reportGroup;
  private String reportUser;
  private String reportUserScope;

  public String getReportName() {
    return reportName;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  public String getReportGroup() {
    return reportGroup;
  }

  public void setReportGroup(String reportGroup) {
    this.reportGroup = reportGroup;
  }

  public String getReportUser() {
    return reportUser;
  }

  public void setReportUser(String reportUser) {
    this.reportUser = reportUser;
  }

  public void setReportUserScope(String reportUserScope) {
    this.reportUserScope = reportUserScope;
  }

  public String getReportUserScope() {
    return reportUserScope;
  }

  @Override
  public CompareResponse doFetchAndCompare() throws VelnonexException {

    try {
      String sourceReportData = new CompareHelper().getReportConfigData(getUsername(), getReportName(), getReportGroup(), getReportUser(), getReportUserScope(), true);
      CompareResponseData targetReportData = new IBISRESTClient().callRemoteProcessEngine(createConnectionData());

      // The remote body is passed as a string and may be a plain-text refusal instead of
      // serialized report data.
      String reportCompareOutputData = generateInfoInCompareResultObject(sourceReportData, targetReportData.getResponseData());
      return prepareCompareResponse(reportCompareOutputData);

    } catch (XMLStreamException ex) {
      TRACER.error("Invalid data", ex);
      throw new VelnonexException("Invalid data", ex);
    } catch (Exception ex) {
      TRACER.error("Error while getting the data for report compare", ex);
      throw new VelnonexException("Error while getting the data for report compare", ex);
    }
  }

  /**
   * Prepares the CompareResponse Object
   * @param reportCompareOutputData
   * @return CompareResponse Object
   */
  private CompareResponse prepareCompareResponse(String reportCompareOutputData) {
    CompareResponse responseObject = new CompareResponse();
    responseObject.setResponseBody(reportCompareOutputData);
    responseObject.setResponseType(getCompareArea());
    return responseObject;
  }

  /**
   * Creates the connection data for the local or remote process engine
   * @return the connection data
   */
  private RemoteConnectionData createConnectionData() {

    RemoteConnectionData connectionData = new RemoteConnectionData();
    // Append the compare area and detail suffix
    connectionData.setUrl(getUrl() + "/" + getCompareArea() + "/detail");
    connectionData.setMethod(Method.GET);
    connectionData.setUserName(getUsername());
    connectionData.setPassword(getPassword());
    connectionData.setServerAuth(isServerAuth());
    connectionData.setClientAuth(isClientAuth());
    connectionData.setTrustStore(getTrustStore());
    connectionData.setKeyStore(getKeyStore());
    connectionData.setKeyStorePassword(getKeyStorePassword());

    // Report Config Info Variables
    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    params.add(new BasicNameValuePair("reportName", reportName));
    params.add(new BasicNameValuePair("reportGroup", reportGroup));
    params.add(new BasicNameValuePair("reportUser", reportUser));
    params.add(new BasicNameValuePair("reportScope", reportUserScope));
    connectionData.setParams(params);
    return connectionData;
  }

  /**
   * Creates the report info for the local IS and remote IS
   * @param reportLocalData - Report data retrieved from the local IS
   * @param reportServerData - Report data retrieved from the Remote IS
   * @return the report info data
   */
  public String generateInfoInCompareResultObject(String reportLocalData, String reportServerData) {

    HashMap<String, HashMap<String, String>> reportFileLocalInfo;

    // The local data is expected to be report name -> field name -> value; a null local string is
    // not guarded here and fails inside the outer try.
    reportFileLocalInfo = (HashMap<String, HashMap<String, String>>) XStreamUtil.getDeserializedObjectWithStaxDriver(reportLocalData);
    // When the remote side denies read access, its message is returned unchanged as the response
    // body, with no comparison done.
    if (reportServerData.contains("do not have access to read Report info")){
      return reportServerData;
    }
    HashMap<String, HashMap<String, String>> reportFileServerInfo = (HashMap<String, HashMap<String, String>>) XStreamUtil.getDeserializedObjectWithStaxDriver(reportServerData);
    // The map indexes the same row lists that go into reportCompareResult, so the server pass can
    // update rows in place by report name.
    Map<String, List<CompareResult>> reportCompareResultWithReportName = new HashMap<String, List<CompareResult>>();
    List<List<CompareResult>> reportCompareResult = new ArrayList<List<CompareResult>>();

    // A fresh row list is created for each local report; createCompareResultSource fills it and
    // registers it in both collections.
    for (String key : reportFileLocalInfo.keySet()) {
      List<CompareResult> listResult = new ArrayList<CompareResult>();
      createCompareResultSource(reportFileLocalInfo, reportFileServerInfo, reportCompareResult, key, listResult, reportCompareResultWithReportName);
    }

    // Must run after the local pass, because it uses the name-indexed map to decide between
    // merging into a list and adding a server-only one.
    getReportServerData(reportFileLocalInfo, reportFileServerInfo, reportCompareResult, reportCompareResultWithReportName);
    // Only the list of row lists is serialized, so report names are not keyed in the output; order
    // follows HashMap iteration, local reports first.
    return XStreamUtil.getSerializedObjectWithStaxDriver(reportCompareResult);
  }

  /**
   * Filters the report data retrieved from the remote IS
   * @param reportFileLocalInfo
   * @param reportFileServerInfo
   * @param reportCompareResult
   * @param reportCompareResultWithReportName
   */
  private void getReportServerData(HashMap<String, HashMap<String, String>> reportFileLocalInfo,
      HashMap<String, HashMap<String, String>> reportFileServerInfo, List<List<CompareResult>> reportCompareResult,
      Map<String, List<CompareResult>> reportCompareResultWithReportName) {
    for (String key : reportFileServerInfo.keySet()) {
      List<CompareResult> listResult = new ArrayList<CompareResult>();
      // A report with no local list exists only on the server.
      if (null == reportCompareResultWithReportName.get(key)) {
        // The arguments are passed in swapped order, so inside createCompareResultTarget the
        // server fields become the remote values and local values are looked up from the local
        // map.
        createCompareResultTarget(reportFileServerInfo, reportFileLocalInfo, reportCompareResult, key, listResult);
      } else {
        List<CompareResult> reportResult = reportCompareResultWithReportName.get(key);
        // Each server field is either reconciled with an existing row or added as a new row.
        for (String keys : reportFileServerInfo.get(key).keySet()) {
          getMatchedServerData(reportFileLocalInfo, reportFileServerInfo, key, reportResult, keys);
        }
      }
    }
  }

  /**
   * @param reportFileLocalInfo
   * @param reportFileServerInfo
   * @param key
   * @param reportResult
   * @param keys
   */
  private void getMatchedServerData(HashMap<String, HashMap<String, String>> reportFileLocalInfo,
      HashMap<String, HashMap<String, String>> reportFileServerInfo, String key, List<CompareResult> reportResult,
      String keys) {
    boolean found = false;
    for (CompareResult compareResult : reportResult) {
      if (compareResult.getCompareName().equals(keys)) {
        found = true;
        // The report key came from the local map, so its local entry is present here.
        if (reportFileLocalInfo.get(key) != null) {
          // Similarity is set again only when the local value already equals the server value,
          // which makes it true; rows with differing values keep the flag from the local pass.
          if (compareResult.getLocalResult().equals(reportFileServerInfo.get(key).get(keys))) {
            compareResult.setSimilar(reportFileServerInfo.get(key).get(keys).equals(reportFileLocalInfo.get(key).get(keys)));
          }
        }
      }
    }
    // Example: a server-only field "pages" = "5" becomes a row with only a remote value and
    // similar false; it gets no compare type.
    if (!found) {
      CompareResult compareResult = new CompareResult();
      compareResult.setCompareName(keys);
      compareResult.setRemoteResult(reportFileServerInfo.get(key).get(keys));
      compareResult.setSimilar(false);
      reportResult.add(compareResult);
    }
  }

  /**
   * Adds the local information to a list
   * @param reportFileLocalInfo
   * @param reportFileServerInfo
   * @param reportCompareResult
   * @param key
   * @param listResult
   * @param reportCompareResultWithReportName
   */
  private void createCompareResultSource(HashMap<String, HashMap<String, String>> reportFileLocalInfo,
      HashMap<String, HashMap<String, String>> reportFileServerInfo,
      List<List<CompareResult>> reportCompareResult,
      String key, List<CompareResult> listResult,
      Map<String, List<CompareResult>> reportCompareResultWithReportName) {
    // Each local field of the report becomes one row, with missing values normalised to "".
    HashMap<String, String> files = reportFileLocalInfo.get(key);

    for (String inf : files.keySet()) {
      CompareResult data = new CompareResult();
      data.setCompareType(REPORT_CONTENT);
      data.setCompareName(inf);
      data.setLocalResult(files.get(inf) == null ? "" : files.get(inf));
      // The remote value defaults to "" so that the equals call below never compares against null
      // when the server lacks this report.
      data.setRemoteResult(data.getRemoteResult() == null ? "" : data.getRemoteResult());
      // When the server has the report, its value for the same field is used, or "" if the field
      // is absent.
      if (reportFileServerInfo.get(key) != null) {
        data.setRemoteResult(reportFileServerInfo.get(key).get(inf) == null ? "" : reportFileServerInfo.get(key).get(inf));
        data.setLocalResult(data.getLocalResult() == null ? "" : data.getLocalResult());
      }
      // Example: local format "pdf" with server format "csv" gives false; a field missing on both
      // sides gives "" and "", so true.
      data.setSimilar(data.getLocalResult().equals(data.getRemoteResult()));
      listResult.add(data);
    }
    // The same list object goes into both collections, so later in-place updates show up in the
    // serialized output.
    reportCompareResult.add(listResult);
    reportCompareResultWithReportName.put(key, listResult);
  }

  /**
   * Creates a list from the filtered data retrieved from the remote IS
   * @param reportFileLocalInfo
   * @param reportFileServerInfo
   * @param reportCompareResult
   * @param key
   * @param listResult
   */
  private void createCompareResultTarget(HashMap<String, HashMap<String, String>> reportFileLocalInfo,
      HashMap<String, HashMap<String, String>> reportFileServerInfo,
      List<List<CompareResult>> reportCompareResult, String key,
      List<CompareResult> listResult) {
    // Reached with the server map as the first argument, so these are the server report's fields.
    HashMap<String, String> files = reportFileLocalInfo.get(key);

    for (String inf : files.keySet()) {
      CompareResult data = new CompareResult();
      data.setCompareType(REPORT_CONTENT);
      data.setCompareName(inf);
      // Server values fill the remote result, with null normalised to "".
      data.setRemoteResult(files.get(inf) == null ? "" : files.get(inf));
      data.setLocalResult(data.getLocalResult() == null ? "" : data.getLocalResult());
      if (reportFileServerInfo.get(key) != null) {
        // A report handled here has no local entry, so this branch is skipped and the local value
        // stays "".
        data.setLocalResult(reportFileServerInfo.get(key).get(inf) == null ? "" : reportFileServerInfo.get(key).get(inf));
        data.setRemoteResult(data.getRemoteResult() == null ? "" : data.getRemoteResult());
      }
      // Example: a server-only report field "format" = "pdf" gives local "", remote "pdf", similar
      // false; only an empty server value compares as similar.
      data.setSimilar(data.getLocalResult().equals(data.getRemoteResult()));
      listResult.add(data);
    }
    // Server-only lists are not added to the name-indexed map.
    reportCompareResult.add(listResult);
  }

}
