/*
 * Serves report metadata and report values as JSON for GET requests on the reportdata route.
 * handle splits the remaining request path. A two-element path lists every report the caller's
 * user and tenant may see, through getAllReports. A longer path runs the named report through
 * getReportData. Both methods ask the workflow engine for a flat list of module-name and
 * property-text pairs and parse each pair into a ReportConfig before the JSON builders shape the
 * output. Nothing is kept between requests.
 */
package com.velnonex.ibis.server.rest.report;

import com.google.common.annotations.VisibleForTesting;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISChartHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.GroupData;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;

public class ReportListRestlet extends AbstractVelnonexRestlet implements WadlDescribable{
	    private static final IBISTracer Tracer = IBISTracer.getTracer(ReportRestlet.class);


		/**
		 * Only GET writes a body. Any exception is logged and turned into a 500 with a custom
		 * error body. This includes the index error raised when the split path has neither exactly
		 * two nor at least three elements.
		 */
		@Override
	    public void handle(Request request, Response response){
	    	Tracer.debugf("handle()");
	        //Get the current ProcessUserContext
	        ProcessUserContext userContext = getUserContext(request);

	        try {
	            Method method = request.getMethod();
	            if (method.equals(Method.GET)) {
	            	
	            	Tracer.debug("handle: getRemainingPart = " + request.getResourceRef().getRemainingPart());
	        		final Reference ref = new Reference(request.getRootRef(), request.getResourceRef());
	        		// Rebuilding the reference against the root gives the path below the
	        		// application root. The flags keep that path decoded and drop the query, so
	        		// lang never reaches the split below.
	        		String path = ref.getRemainingPart(true, false);
	        		// get language
	        		String lang = request.getResourceRef().getQueryAsForm().getFirstValue("lang", false, "en");
	        			        		
	        		/**
	        		 * Calling .../reportdata returns the list of all reports.
	        		 * Calling .../reportdata/SpawnReport, i.e. with a report name appended,
	        		 * returns all the values corresponding to that report
	        		 */
	        		final JSONObject reportResponse;
	        		// Worked example: /reportdata splits into an empty string and reportdata, two
	        		// elements, so the list branch runs. /reportdata/SpawnReport gives three
	        		// elements, and the third is the report ID. A trailing slash adds nothing,
	        		// because String.split drops trailing empty strings. Segments past the third
	        		// are ignored.
	        		final String[] reportList = path.split("/");
	        		if(reportList.length == 2) {
	        			// .../reportdata
	        			reportResponse = getAllReports(request,userContext.getUserName(),userContext.getTenantName(), lang);
	        		}else {
	        			// .../reportdata/SpawnReport
	        			//where reportList[2] contains SpawnReport
	        			String reportId = reportList[2];
	        			// lang is used only by the list branch and is not passed here.
	        			reportResponse = getReportData(request,userContext.getUserName(),userContext.getTenantName(), reportId);
	        		}
	        		response.setEntity(new JsonRepresentation(reportResponse));
	        		
	            }
	        } catch (Exception e) {
	            Tracer.error(e);
	            response.setStatus(Status.SERVER_ERROR_INTERNAL);
	            showCustomErrorMessage(response,e,response.getStatus().getCode());
	        }
	    }

		/**
		 * Builds {"Report": [...]} with one entry per configured report, carrying its id, its type
		 * group and its name translated into lang. When the engine supplies no reports, the result
		 * is an empty object with no Report key.
		 */
		private JSONObject getAllReports(Request request, String user, String tenant, String lang) throws VelnonexException {
			final JSONObject resultObject = new JSONObject();
			final JSONArray reportList = new JSONArray();
			final List<String> reports = new ArrayList<>();
			final List<ReportConfig> reportConfigs = new ArrayList<>();
			// The engine fills the passed list in place. Entries alternate between a module name
			// and that module's report property text, and the loop reads them two at a time.
			IBISController.getInstance().getWorkflowEngine().addReportsForPortalObjectList(request,reports,user,tenant);
			Tracer.debugf("getResponse: reports.size = " + reports.size());//$NON-NLS-1$
			for(int i = 0;i < reports.size();i+=2){
				String moduleName = reports.get(i);
				ReportConfig config = new ReportConfig( new IBISPropertyHandler(new StringReader(reports.get(i+1))));
				config.setID(moduleName);
				reportConfigs.add(config);				
			}
			if (!reportConfigs.isEmpty()) {
				for (ReportConfig reportConfig : reportConfigs) {
					JSONObject eachReport = new JSONObject();
					String id = reportConfig.getID();
					eachReport.put("id", id);
					eachReport.put("type", ReportConfig.getReportTypeGroup(reportConfig));
					eachReport.put("name", reportConfig.getTranslatableName().getText(lang));
					// Only reports that define show values get the config block.
					// getReportConfigDataAsJson wraps its data in its own myConfigData key, so the
					// value ends up nested as myConfigData.myConfigData.
					if(!(reportConfig.getDataConfig().getShowValueElements().isEmpty())){
						eachReport.put("myConfigData", getReportConfigDataAsJson(reportConfig));
					}
					reportList.put(eachReport);				
				}
				resultObject.put("Report", reportList);
			}

			return resultObject;
		}
		
		/**
		 * Loads the same pair list as getAllReports but queries the database only for the first
		 * report whose module name equals reportId and that has show values. If nothing matches,
		 * the empty object created up front is returned, not an error.
		 */
		private JSONObject getReportData(Request request, String user, String tenant,
				String reportId) throws VelnonexException {
			JSONObject reportData = new JSONObject();
			final List<String> reports = new ArrayList<>();
			IBISController.getInstance().getWorkflowEngine().addReportsForPortalObjectList(request,reports,user,tenant);
			Tracer.debugf("getResponse: reports.size = " + reports.size());//$NON-NLS-1$
			for(int i = 0;i < reports.size();i+=2){
				String moduleName = reports.get(i);
				ReportConfig config = new ReportConfig( new IBISPropertyHandler(new StringReader(reports.get(i+1))));
				config.setID(moduleName);
				// A matching report without show values is skipped and the scan continues, so a
				// later pair with the same module name can still answer.
				if(StringUtils.equals(moduleName,reportId)){
					if(!(config.getDataConfig().getShowValueElements().isEmpty())){
						ReportData data = null;
						IBISChartHandler chartHandler = new IBISChartHandler();
						data =  chartHandler.retrieveDBResult(config);
	        			reportData = getReportDataAsJSON(data);
	        			break;
		        	}	
				}				
			}
			return reportData;
		}
		
		/**
		 * Shapes query results as {"Report Values": [...]} with one object per group. Each object
		 * holds the group value under the config's group title, plus a values array. Worked
		 * example: with calculation elements viewed as Count and Sum and values 3 and 7, values
		 * becomes [{"Count":3},{"Sum":7}].
		 */
		@SuppressWarnings("unchecked")
		@VisibleForTesting
		JSONObject getReportDataAsJSON(ReportData data) {
			JSONObject eachObject;
			JSONArray tempArray;
			JSONObject tempObj;
			JSONObject reportData = new JSONObject();
			JSONArray diagramValues = new JSONArray();
			for (GroupData groupData : data.getGroupsAsGroupData()) {
				eachObject = new JSONObject();
				tempArray = new JSONArray();
				// Calculation elements and values are paired by index, so getValues must hold at
				// least as many entries as there are calculation elements.
				for (int i = 0; i < groupData.getMyCalculationElements().size(); i++) {
					tempObj = new JSONObject();
					tempObj.put(groupData.getMyCalculationElements().get(i).getViewName(), groupData.getValues().get(i));
					tempArray.put(tempObj);
				}
				// Date groups are written with date, time, milliseconds and a colon-separated zone
				// offset. Any other group uses its toString.
				if(groupData.getGroup() instanceof Date){
					FastDateFormat fulldateFormatter = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
					String formattedDate = fulldateFormatter.format(groupData.getGroup());
					eachObject.put(data.getMyConfig().getGroupTitle(), formattedDate);
				}else {
					eachObject.put(data.getMyConfig().getGroupTitle(), groupData.getGroup().toString());
				}				
				eachObject.put("values", tempArray);
				diagramValues.put(eachObject);
			}
			reportData.put("Report Values", diagramValues);
			return reportData;
		}		
		
		/**
		 * Flattens a report's layout and data definition into {"myConfigData": {...}} for the list
		 * response. Name, description, title, size and types are copied as they stand. The XAxis,
		 * YAxis and ConditionElement arrays hold table.column strings from the group-by,
		 * show-value and condition elements, in the order the data config returns them.
		 */
		@SuppressWarnings("unchecked")
		@VisibleForTesting
		JSONObject getReportConfigDataAsJson(ReportConfig reportConfig) {
			JSONObject reportDataList = new JSONObject();
			JSONObject reportConfigData = new JSONObject();
	        reportConfigData.put("Name", reportConfig.getName());
	        reportConfigData.put("Description", reportConfig.getDescription());
	        reportConfigData.put("Title", reportConfig.getTitle());		
	        reportConfigData.put("Height", reportConfig.getHeight());
	        reportConfigData.put("Width", reportConfig.getWidth());
	        reportConfigData.put("ReportType", reportConfig.getReportType());
	        reportConfigData.put("MajorType", reportConfig.getMajorType());
	        // Group and data titles are added only for bar, line and area types, compared
	        // case-insensitively. Any other or null type omits both keys.
	        if(StringUtils.equalsIgnoreCase(reportConfig.getReportType(), "Barchart") || 
					StringUtils.equalsIgnoreCase(reportConfig.getReportType(), "LineChart") || 
					StringUtils.equalsIgnoreCase(reportConfig.getReportType(), "AreaChart")){
	        	reportConfigData.put("GroupTitle", reportConfig.getGroupTitle());
	        	reportConfigData.put("DataTitle", reportConfig.getDataTitle());       	
	        }

	        // The array variable is replaced before each section so the three lists stay separate.
	        // A group-by on table ORDERS, column STATUS, is written as ORDERS.STATUS.
	        JSONArray simpleArray = new JSONArray();
	        for (GroupByElement eachGroupValue : reportConfig.getDataConfig().getGroupByElements()) {
	        	simpleArray.put(eachGroupValue.getTableName()+"."+eachGroupValue.getColumnName());	        	
			}
	        reportConfigData.put("XAxis", simpleArray);		
	        simpleArray = new JSONArray();
	        for (ShowValueElement eachShowValue : reportConfig.getDataConfig().getShowValueElements()) {
	        	simpleArray.put(eachShowValue.getTableName()+"."+eachShowValue.getColumnName());	        	
			}
			reportConfigData.put("YAxis", simpleArray);
			simpleArray = new JSONArray();
			for (ConditionElement eachConditionElement : reportConfig.getDataConfig().getConditionElements()) {
				simpleArray.put(eachConditionElement.getTableName()+"."+eachConditionElement.getColumnName());	        	
			}
			reportConfigData.put("ConditionElement", simpleArray);
			reportDataList.put("myConfigData", reportConfigData);
			return reportDataList;
		} 		
	    
		/**
		 * {@inheritDoc}
		 */
		@Override
		public ResourceInfo getResourceInfo(final ApplicationInfo applicationInfo) {
			return getResourceInfo();
		}

		/**
		 * The WADL description carries only the ReportList identifier. Both getResourceInfo
		 * overloads return this same minimal object.
		 */
		public ResourceInfo getResourceInfo() {
			ResourceInfo result = new ResourceInfo();
			result.setIdentifier("ReportList");
			
			
			return result;
		}

}
